package com.zenratra.keosklib.magazine;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * One page of an issue: its image file inside the issue folder, its size in pixels, and its
 * zoom scenes in those pixels.
 */
@Root(name = "page", strict = false)
public class MagazinePage {

    /**
     * Number, image, width and height are required, so a page missing one of them fails the parse
     * of the whole issue.
     */
    @Attribute(name = "number")
    private int mPageNumber;

    @Attribute(name = "image")
    private String mImage;

    @Attribute(name = "width")
    private int mWidth;

    @Attribute(name = "height")
    private int mHeight;

    /**
     * Optional; a page without this attribute reads as false.
     */
    @Attribute(name = "showTexts", required = false)
    private boolean mShowTexts;

    @Attribute(name = "hasArticle", required = false)
    private boolean mHasArticle;

    /**
     * Optional; without a scenes element Simple XML leaves this field null, so callers must check
     * before iterating.
     */
    @ElementList(name = "scenes", entry = "scene", required = false)
    private List<MagazinePageScene> mScenesList;

    /**
     * Simple XML creates the page through this constructor and then fills the annotated fields.
     */
    public MagazinePage() {
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * The page image's path relative to the issue folder.
     */
    public String getImage() {
        return mImage;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean showTexts() {
        return mShowTexts;
    }

    public boolean hasArticle() {
        return mHasArticle;
    }

    /**
     * Null when the page has no zoom scenes.
     */
    public List<MagazinePageScene> getScenesList() {
        return mScenesList;
    }
}
