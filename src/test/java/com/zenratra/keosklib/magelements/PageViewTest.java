/*
 * Checks that a page image saved encrypted in an issue folder is decrypted and shown by a
 * double-page spread, and that the load progress view is visible during loading and hidden once
 * the bitmap is set. The test fills the folder and launches TestMagazineHost with the issue id and
 * folder path. It then shows spread 0, marks its right page and makes that page visible to the
 * progress handler before calling preload and load. It finds the ImageView through the recursive
 * pageView helper, pumps the main looper until a drawable appears, and then expects unload to
 * clear it.
 */
package com.zenratra.keosklib.magelements;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.viewer.TestMagazineHost;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class PageViewTest {

    /**
     * Depth-first search that returns the first PageView found below the group, or null when the
     * whole tree holds none.
     */
    private static PageView pageView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof PageView) {
                return (PageView) child;
            }
            // A subtree that holds a PageView is searched twice, once for the null test and once
            // for the return; a subtree without one is passed over and the loop goes on to the
            // next sibling.
            if (child instanceof ViewGroup && pageView((ViewGroup) child) != null) {
                return pageView((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void pageImageIsReadFromTheIssuesEncryptedFilesWhileTheProgressShows() throws Exception {
        // the issue's files as the download leaves them: encrypted
        File issueDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issue");
        // The pages folder has to exist before FileOutputStream can create pages/1.png in it.
        new File(issueDir, "pages").mkdirs();
        OutputStream out = Encryption.getEncryptedOutputStream(new FileOutputStream(new File(issueDir, "pages/1.png")));
        out.write(Files.readAllBytes(new File("stubs/server/data/issues/ext-101/pages/1.png").toPath()));
        // Closing ends the encrypted stream so the whole image is on disk before the page loads
        // it.
        out.close();
        Intent intent = new Intent().putExtra(TestMagazineHost.EXTRA_ISSUE, "ext-101").putExtra(TestMagazineHost.EXTRA_PATH, issueDir.getPath());
        TestMagazineHost host = Robolectric.buildActivity(TestMagazineHost.class, intent).setup().get();
        DoublePageFragment fragment = host.showSpread(0);
        fragment.setRightPage();
        host.getLoadProgressHandler().setRightPageVisible(true);

        fragment.preload();
        fragment.load();
        ImageView image = (ImageView) pageView(fragment.getZoomScrollView()).getChildAt(0);
        // This check runs right after load and before the looper is pumped, so it sees the state
        // while the image is still pending.
        assertEquals(View.VISIBLE, host.progressView.getVisibility());
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for at most 5000 ms, idling the main looper each round so the result
        // posted by the background load reaches the ImageView; on timeout the next assertion
        // fails.
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // A width of 60 pixels shows that the bitmap was decoded from the decrypted file content.
        assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, host.progressView.getVisibility());

        fragment.unload();
        assertNull(image.getDrawable());
    }
}
