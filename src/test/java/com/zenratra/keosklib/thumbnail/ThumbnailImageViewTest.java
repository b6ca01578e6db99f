/*
 * Measures a ThumbnailImageView under a grid cell's measure specs, first without a drawable and
 * then with a 300x400 bitmap.
 */
package com.zenratra.keosklib.thumbnail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailImageViewTest {

    @Test
    public void measuresBeforeAndAfterItsThumbnailIsSet() {
        ThumbnailImageView view = new ThumbnailImageView(RuntimeEnvironment.getApplication());
        // Width is only a ceiling (AT_MOST 400) while height is fixed (EXACTLY 200), so the
        // measured width comes from the drawable's shape.
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        int height = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);

        // a grid lays the cell out before the thumbnail arrives
        view.measure(width, height);
        // With no drawable yet, the exact height is still taken.
        assertEquals(200, view.getMeasuredHeight());

        // a 3:4 thumbnail at height 200 is 150 wide
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        view.measure(width, height);
        assertEquals(150, view.getMeasuredWidth());
    }
}
