package com.zenratra.keosklib.viewer.pages;

import android.content.Intent;

import com.zenratra.keosklib.viewer.TestMagazineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * In landscape at 640 x 400 dp the viewer shows two pages per spread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class DoublePageFragmentTest {

    private static TestMagazineHost host(String extId) {
        Intent intent = new Intent().putExtra(TestMagazineHost.EXTRA_ISSUE, extId);
        return Robolectric.buildActivity(TestMagazineHost.class, intent).setup().get();
    }

    /**
     * Which pages a spread holds, shown by its configuration and its zoom-scene and article marks
     * (2 = left page, 1 = right page).
     */
    private static String spread(TestMagazineHost host, int position) {
        DoublePageFragment fragment = host.showSpread(position);
        return fragment.getDoublePageConfiguration() + " " + fragment.getZoomToolPagesIndicator() + " " + fragment.getSmarticleButtonIndicator();
    }

    @Test
    public void issueStartingWithOnePageHasTheCoverAloneOnTheRight() {
        // ext-101: scenes and articles on pages 1 and 3
        TestMagazineHost host = host("ext-101");
        // Spread 0 holds page 1 on the right, so both marks are 1. Spread 1 holds pages 2 and 3,
        // with page 3 on the right, so both are 1. Spread 2 holds a page with neither.
        assertEquals("RIGHT_ONLY 1 1", spread(host, 0));
        assertEquals("BOTH 1 1", spread(host, 1));
        assertEquals("LEFT_ONLY 0 0", spread(host, 2));
    }

    @Test
    public void issueStartingWithTwoPagesPairsFromTheFirstPage() {
        // ext-102: scenes on pages 2 and 5, an article on page 2
        TestMagazineHost host = host("ext-102");
        // Pages pair as 1-2, 3-4 and 5-6. Page 2 is a right page, so it gives 1. Page 5 is a left
        // page, so it gives 2.
        assertEquals("BOTH 1 1", spread(host, 0));
        assertEquals("BOTH 0 0", spread(host, 1));
        assertEquals("BOTH 2 0", spread(host, 2));
    }
}
