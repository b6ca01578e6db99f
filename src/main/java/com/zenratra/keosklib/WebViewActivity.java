package com.zenratra.keosklib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenratra.keosklib.util.Log;

/**
 * Shows one web page in the app (FAQ, about, privacy, terms, provider pages). The page's address
 * comes in the extra URL_STRING; without one the activity closes at once. Links open inside.
 */
public class WebViewActivity extends Activity {

    private static final String LOG_TAG = WebViewActivity.class.getSimpleName();

    public static final String URL_STRING = "com.zenratra.startup.URL_STRING";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String urlString = getIntent().getStringExtra(URL_STRING);
        // An empty address is treated like a missing one. The activity finishes before any layout
        // is set, so nothing is shown.
        if (urlString == null || urlString.isEmpty()) {
            Log.e(LOG_TAG, "no page to show");
            finish();
            return;
        }

        setContentView(R.layout.web_view_activity);
        mWebView = (WebView) findViewById(R.id.web_view_activity_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links in this view instead of handing them to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(urlString);
    }

    public void closeButtonClicked(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // mWebView is null when onCreate finished early. Otherwise back first walks the page
        // history.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
