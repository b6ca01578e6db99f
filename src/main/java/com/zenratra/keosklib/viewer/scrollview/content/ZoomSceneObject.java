package com.zenratra.keosklib.viewer.scrollview.content;

import com.zenratra.keosklib.magazine.MagazinePageScene;

/**
 * A zoom scene of a spread: the scene, the side of the spread it lies on, and its "i/n" label.
 * The page number is not needed once the side is known.
 */
public class ZoomSceneObject {

    public enum Page {
        LEFT, RIGHT
    }

    /**
     * All fields are final and set once in the constructor, so an object never changes after it is
     * made.
     */
    private final MagazinePageScene mMagazineScene;
    private final Page mPage;
    private final String mZoomToolSceneDisplayText;

    public ZoomSceneObject(int pageNumber, MagazinePageScene magazineScene, Page page, String zoomToolSceneDisplayText) {
        mMagazineScene = magazineScene;
        mPage = page;
        mZoomToolSceneDisplayText = zoomToolSceneDisplayText;
    }

    public Page getPage() {
        return mPage;
    }

    public MagazinePageScene getMagazineScene() {
        return mMagazineScene;
    }

    /**
     * The label is returned as it was passed in; this class does not format it.
     */
    public String getZoomToolSceneDisplayText() {
        return mZoomToolSceneDisplayText;
    }
}
