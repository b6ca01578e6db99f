package com.zenratra.keosklib.magazine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MagazineContentXmlTest {

    /**
     * As MagazineDownload reads the unpacked "xml" file.
     */
    private static MagazineContent read(String extId) throws Exception {
        InputStream in = new FileInputStream("stubs/server/data/issues/" + extId + "/xml");
        try {
            MagazineContent content = new Persister(new MagazineXmlDownloader.CustomEnumMatcher()).read(MagazineContent.class, in, false);
            content.setUpContentBoxRelations();
            return content;
        } finally {
            in.close();
        }
    }

    @Test
    public void servedIssueXmlParsesIntoPagesAndZoomScenes() throws Exception {
        MagazineContent content = read("ext-101");

        assertEquals(3141592653L, Long.parseLong(content.getCrc()));
        assertEquals(1, content.getGroupId());
        assertEquals(7, content.getOwnerId());
        assertEquals(4, content.getPageCount());
        assertFalse(content.getSettings().startsWith2Pages());

        List<MagazinePage> pages = content.getPageList();
        assertEquals(4, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            assertEquals(i + 1, pages.get(i).getPageNumber());
        }
        MagazinePage first = pages.get(0);
        assertEquals("pages/1.png", first.getImage());
        assertTrue(first.hasArticle());
        assertEquals(2, first.getScenesList().size());
        MagazinePageScene scene = first.getScenesList().get(1);
        assertEquals(40, scene.getSceneX());
        assertEquals(420, scene.getSceneY());
        assertEquals(520, scene.getSceneWidth());
        assertEquals(320, scene.getSceneHeight());
        assertNull(pages.get(1).getScenesList());
    }

    @Test
    public void enumSettingsAreMatchedFromTheirLowerCaseForm() throws Exception {
        assertTrue(read("ext-102").getSettings().startsWith2Pages());
    }

    @Test(expected = Exception.class)
    public void unknownEnumValueIsRejected() throws Exception {
        String xml = "<magazine crc=\"1\" groupId=\"1\" ownerId=\"7\" pageCount=\"0\"><settings firstSpread=\"three-pages\"/></magazine>";
        new Persister(new MagazineXmlDownloader.CustomEnumMatcher()).read(MagazineContent.class, xml, false);
    }

    @Test
    public void pagesAreOrderedByNumber() throws Exception {
        String xml = "<magazine crc=\"1\" groupId=\"1\" ownerId=\"7\" pageCount=\"2\"><pages>"
                + "<page number=\"2\" image=\"b\" width=\"1\" height=\"1\"/><page number=\"1\" image=\"a\" width=\"1\" height=\"1\"/>"
                + "</pages></magazine>";
        MagazineContent content = MagazineXmlDownloader.parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(1, content.getPageList().get(0).getPageNumber());
        assertEquals("a", content.getPageList().get(0).getImage());
    }
}
