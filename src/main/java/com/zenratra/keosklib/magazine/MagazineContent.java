package com.zenratra.keosklib.magazine;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An issue as its XML describes it: checksum, group, owner, settings and pages.
 * <pre>
 * &lt;magazine crc="..." groupId=".." ownerId=".." pageCount=".."&gt;
 *   &lt;settings firstSpread="single-page|two-pages"/&gt;
 *   &lt;pages&gt;&lt;page number="1" image="pages/1.png" width=".." height=".."&gt;
 *     &lt;scenes&gt;&lt;scene x=".." y=".." width=".." height=".."/&gt;&lt;/scenes&gt;&lt;/page&gt;...&lt;/pages&gt;
 * &lt;/magazine&gt;
 * </pre>
 */
@Root(name = "magazine", strict = false)
public class MagazineContent {

    /**
     * Simple XML attributes are required by default, so a document missing any of these four fails
     * to parse.
     */
    @Attribute(name = "crc")
    private String mCrc;

    @Attribute(name = "groupId")
    private int mGroupId;

    @Attribute(name = "ownerId")
    private int mOwnerId;

    @Attribute(name = "pageCount")
    private int mPageCount;

    /**
     * Optional; when absent the field keeps this default, so getSettings() is not null.
     */
    @Element(name = "settings", required = false)
    private MagazineSettings mSettings = new MagazineSettings();

    /**
     * Likewise an issue without pages keeps an empty list.
     */
    @ElementList(name = "pages", entry = "page", required = false)
    private List<MagazinePage> mPageList = new ArrayList<MagazinePage>();

    public MagazineContent() {
    }

    /**
     * Orders the pages by their number, so that list index i holds page i + 1, as the viewer
     * reads them.
     */
    public void setUpContentBoxRelations() {
        // Numbers 3, 1, 2 give page 1 at index 0. With gaps, as 1 and 3, index 1 holds page 3.
        Collections.sort(mPageList, new Comparator<MagazinePage>() {
            @Override
            public int compare(MagazinePage lhs, MagazinePage rhs) {
                // Integer.compare, not subtraction, so extreme numbers cannot overflow.
                return Integer.compare(lhs.getPageNumber(), rhs.getPageNumber());
            }
        });
    }

    /**
     * The checksum, a decimal number.
     */
    public String getCrc() {
        return mCrc;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public MagazineSettings getSettings() {
        return mSettings;
    }

    public List<MagazinePage> getPageList() {
        return mPageList;
    }
}
