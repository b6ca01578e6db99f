/*
 * Loads a served image through ArticleImageViewController over a gray placeholder with a fade to
 * half opacity. It expects the placeholder to stay in place until the download completes. The
 * downloaded bitmap then replaces it in the controller's own ImageView at the requested alpha.
 */
package com.zenratra.keosklib.viewer.smarticle.article;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArticleImageViewControllerTest {

    @Test
    public void theServedImageReplacesThePlaceholderInItsOwnViewAtTheFadeAlpha() throws Exception {
        StubServer.start();
        ArticleImageViewController controller = new ArticleImageViewController(RuntimeEnvironment.getApplication());
        final ImageView imageView = controller.getImageView();
        // A ColorDrawable placeholder, so the test can tell it apart from the BitmapDrawable of
        // the loaded image.
        imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
        controller.setImageUrl(StubServer.BASE_URL + "/clientapi/v1/images/article_101.png");
        controller.fadeInImageAfterLoadedToAlpha(0.5f, false);

        controller.downloadImage();
        // The download runs in the background, so right after the call the placeholder is still
        // shown.
        assertTrue(imageView.getDrawable() instanceof ColorDrawable);
        Await.until("the image is loaded", new Await.Condition() {
            @Override
            public boolean holds() {
                return imageView.getDrawable() instanceof BitmapDrawable;
            }
        });

        BitmapDrawable image = (BitmapDrawable) imageView.getDrawable();
        // The served article_101.png is 200 pixels wide.
        assertEquals(200, image.getBitmap().getWidth());
        // Half of the full alpha of 255 is 127.5, which the drawable holds as 128.
        assertEquals(128, image.getAlpha());
    }
}
