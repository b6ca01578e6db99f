package com.zenratra.keosklib.cover.newstorefront.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.util.AppConfig;

/**
 * The storefront's website tab: the publisher's website from the app settings, browsed inside
 * the app.
 */
public class NewStorefrontWebView extends WebView {

    public NewStorefrontWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The publisher's website is loaded as a normal page, so its scripts are allowed to run.
        getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside this view instead of handing them to a
        // browser app.
        setWebViewClient(new WebViewClient());

        AuthenticationAppSettings appSettings = AppConfig.getInstance().getAppSettings();
        // Without app settings or a weblink URL, nothing is loaded and the view stays blank.
        if (appSettings != null && appSettings.getWeblinkUrl() != null) {
            loadUrl(appSettings.getWeblinkUrl());
        }
    }

    /**
     * Goes one page back if there is one; false when the website is at its first page.
     */
    public boolean onBackPressed() {
        // The view's own history decides; false lets the caller handle Back itself.
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }
}
