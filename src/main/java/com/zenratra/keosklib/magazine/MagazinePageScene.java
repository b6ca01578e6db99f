/*
 * Holds one zoom scene read from a scene element: its x, y, width and height, all in the pixels of
 * its page. Attributes or children not mapped here are skipped, because the root is not strict.
 */
package com.zenratra.keosklib.magazine;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A zoom scene: a rectangle of a page, in the page's pixels.
 */
@Root(name = "scene", strict = false)
public class MagazinePageScene {

    @Attribute(name = "x")
    private int mSceneX;

    @Attribute(name = "y")
    private int mSceneY;

    @Attribute(name = "width")
    private int mSceneWidth;

    @Attribute(name = "height")
    private int mSceneHeight;

    public MagazinePageScene() {
    }

    public int getSceneX() {
        return mSceneX;
    }

    public int getSceneY() {
        return mSceneY;
    }

    public int getSceneWidth() {
        return mSceneWidth;
    }

    public int getSceneHeight() {
        return mSceneHeight;
    }
}
