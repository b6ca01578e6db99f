package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An element shown with a page (link, video, gallery); it lies above the page or below it.
 */
public abstract class MagazineElement extends FrameLayout {

    /**
     * This is fixed at construction; it decides whether the element lies above or below the page.
     */
    private final boolean mAboveMagazine;

    public MagazineElement(Context context, boolean aboveMagazine) {
        super(context);
        mAboveMagazine = aboveMagazine;
    }

    public boolean isAboveMagazine() {
        return mAboveMagazine;
    }
}
