/*
 * Shows a video in a WebView with JavaScript enabled. load sizes the WebView to 16:9 from a width
 * in dp and builds a small HTML page holding an iframe for EMBED_URL plus the video id. The
 * optional listener is told when the WebView reports that the page has finished loading.
 */
package com.zenratra.keosklib.viewer.smarticle.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenratra.keosklib.util.Util;

/**
 * A YouTube video of an article, played in its embedded player, 16:9.
 */
public class YoutubeView extends FrameLayout {

    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    public interface OnVideoLoadedListener {
        void onVideoLoaded(YoutubeView youtubeView);
    }

    private final String mVideoId;
    private final WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public YoutubeView(Context context, String videoId) {
        super(context);
        mVideoId = videoId;
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the player for a width in dp; the listener (may be null) hears when it has loaded.
     */
    public void load(int widthDp, final OnVideoLoadedListener listener) {
        // Integer arithmetic truncates: a width of 320 gives 180, and 300 gives 168 (2700 / 16 =
        // 168.75).
        int heightDp = widthDp * 9 / 16;
        // The WebView's own height goes through Util.dpToPx, while the iframe below uses heightDp
        // unchanged as its HTML height.
        mWebView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(heightDp)));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A null listener is allowed and is simply not called.
                if (listener != null) {
                    listener.onVideoLoaded(YoutubeView.this);
                }
            }
        });
        String html = "<html><body style=\"margin:0\"><iframe width=\"100%\" height=\"" + heightDp + "\" src=\""
                + EMBED_URL + mVideoId + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
        // The embed address serves as the base URL for the inline page; no history URL is given.
        mWebView.loadDataWithBaseURL(EMBED_URL, html, "text/html", "UTF-8", null);
    }
}
