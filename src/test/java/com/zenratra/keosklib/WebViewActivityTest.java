/*
 * Starts WebViewActivity twice. With the URL extra, the WebView must have loaded exactly that URL;
 * with no extra, the activity must finish itself during setup.
 */
package com.zenratra.keosklib;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app web page the menu and the account screens open.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsThePageOfTheExtraAndClosesWithoutOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("com.zenratra.startup.URL_STRING", "https://localhost:8443/faq");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view_activity_web_view);
        // The shadow records the last URL handed to loadUrl, so this checks that the page was
        // requested, not that it was rendered.
        assertEquals("https://localhost:8443/faq", shadowOf(webView).getLastLoadedUrl());

        WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // isFinishing is true once finish() has been called, which is how a missing URL shows up.
        assertTrue(empty.isFinishing());
    }
}
