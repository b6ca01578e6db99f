package com.zenratra.keosklib.viewer.scrollview.content;

import android.graphics.Rect;

/**
 * Content of a ZoomScrollView that wants to know what part of it is on screen and at which scale.
 */
public interface ZoomContentInterface {

    /**
     * @param visibleRect the visible part, in the content's coordinates at the given scale
     */
    void drawRegion(Rect visibleRect, float scale);

    /**
     * Containers pass the same scale on to each child that implements this.
     */
    void onScaleChanged(float scale);
}
