/*
 * Writes an issue's xml file encrypted into the magazine folder for id 101, as the unpacked
 * download leaves it. It then checks that MagazineOfflineCheck decrypts and parses the file into
 * content with four pages and the expected CRC string. Id 102 has no folder and gives null.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MagazineOfflineCheckTest {

    @Test
    public void downloadedIssueXmlIsReadFromItsEncryptedFileAndAMissingOneGivesNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as the issue ZIP is unpacked: every file encrypted in the issue's folder
        File issueDir = Paths.createFolder(Paths.getPath(context, Paths.PathType.MAGAZINE, "101"));
        OutputStream out = Encryption.getEncryptedOutputStream(new FileOutputStream(new File(issueDir, "xml")));
        out.write(Files.readAllBytes(new File("stubs/server/data/issues/ext-101/xml").toPath()));
        out.close();

        // The id "101" selects the folder written above; the other arguments are the same in both
        // calls, so only the id differs between the found and the missing case.
        MagazineContent content = new MagazineOfflineCheck(context).getMagazineXml(false, 0, "101", 7, 0, 0);

        assertEquals(4, content.getPageList().size());
        assertEquals("3141592653", content.getCrc());
        assertNull(new MagazineOfflineCheck(context).getMagazineXml(false, 0, "102", 7, 0, 0));
    }
}
