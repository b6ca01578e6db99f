/*
 * Inflates an ImageGallery from its layout, feeds it a gallery item with two image URLs from the
 * stub server, and pages through them. After each change it waits for the matching bitmap and
 * checks the counter text and the current item. It also checks that the previous button is hidden
 * on the first image and the next button is hidden on the last. The two served images differ in
 * width, 200 and 64 pixels, which is how the test tells which one is on screen.
 */
package com.zenratra.keosklib.viewer.smarticle.helper;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.article.ArticleItem;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {

    private static final String FIRST = StubServer.BASE_URL + "/clientapi/v1/images/article_101.png";
    private static final String SECOND = StubServer.BASE_URL + "/clientapi/v1/images/recommendation_1.png";

    @Test
    public void showsItsImagesOneAtATimeAndReportsTheShownOne() throws Exception {
        StubServer.start();
        // A gallery item whose two child items point at FIRST and SECOND, in that order.
        ArticleItem galleryItem = new Gson().fromJson("{\"type\": 4, \"items\": [{\"type\": 2, \"url\": \"" + FIRST
                + "\"}, {\"type\": 2, \"url\": \"" + SECOND + "\"}]}", ArticleItem.class);
        // Inflated without a parent; the layout's root is the gallery itself.
        final ImageGallery gallery = (ImageGallery) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.smarticle_image_gallery, null);
        TextView counter = (TextView) gallery.findViewById(R.id.image_gallery_counter);

        gallery.setArticleItem(galleryItem);
        // 200 pixels is the width of the first served image.
        awaitImageOfWidth(gallery, 200);
        assertEquals(FIRST, gallery.getCurrentArticleItem().getUrl());
        assertEquals("1 / 2", counter.getText().toString());
        // On the first image there is no previous image to go to.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.image_gallery_previous).getVisibility());

        gallery.findViewById(R.id.image_gallery_next).performClick();
        // The second served image is 64 pixels wide.
        awaitImageOfWidth(gallery, 64);
        assertEquals(SECOND, gallery.getCurrentArticleItem().getUrl());
        assertEquals("2 / 2", counter.getText().toString());
        // On the last image the next button is hidden.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.image_gallery_next).getVisibility());

        gallery.findViewById(R.id.image_gallery_previous).performClick();
        // Checked at once, without waiting for the image, since the current item is set when the
        // button is pressed.
        assertEquals(FIRST, gallery.getCurrentArticleItem().getUrl());
    }

    /**
     * A BitmapDrawable alone does not show which image loaded, so the wait also requires the
     * expected bitmap width.
     */
    private void awaitImageOfWidth(final ImageGallery gallery, final int width) throws Exception {
        Await.until("image " + width + " px wide", new Await.Condition() {
            @Override
            public boolean holds() {
                return gallery.getImageView().getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) gallery.getImageView().getDrawable()).getBitmap().getWidth() == width;
            }
        });
    }
}
