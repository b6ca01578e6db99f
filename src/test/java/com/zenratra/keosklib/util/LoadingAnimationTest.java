/*
 * Starts the loading indicator on a freshly set-up activity, finds it as the latest dialog, and
 * checks that its view sits inside a DefaultAnimation. It then stops the indicator again.
 */
package com.zenratra.keosklib.util;

import android.app.Activity;
import android.app.Dialog;

import com.zenratra.keosklib.util.animation.DefaultAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingAnimationTest {

    @Test
    public void startShowsTheIndicatorAndStopRemovesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Util.startLoadingAnimation(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In the dialog's layout, the grandparent of the custom_loading_dialog view is the
        // DefaultAnimation.
        assertTrue(dialog.getWindow().getDecorView().findViewById(com.zenratra.keosklib.R.id.custom_loading_dialog)
                .getParent().getParent() instanceof DefaultAnimation);

        // Stopping takes no activity, yet the dialog found above is no longer showing.
        Util.stopLoadingAnimation();
        assertFalse(dialog.isShowing());
    }
}
