/*
 * Reads screen size facts from the resources' current configuration.
 */
package com.zenratra.keosklib.util;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen size classes.
 */
public final class Dimensions {

    private Dimensions() {
    }

    public static int getSmallestWidthDpi(Resources resources) {
        return resources.getConfiguration().smallestScreenWidthDp;
    }

    /**
     * Only the size bits of screenLayout are compared, so large and xlarge screens count as
     * tablets while normal and small ones do not.
     */
    public static boolean isTablet(Resources resources) {
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
