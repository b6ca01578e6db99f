/*
 * Holds app-wide settings in one process-wide instance: plain fields kept only in memory and
 * filled in by the code that starts the app or receives the server's app settings, plus user
 * switches stored as booleans in the private app_config preferences. getInstance creates the
 * instance on first use. getInstance(Context) also stores the application context that
 * getPreferences opens the preferences with; without that call the context comes from
 * Util.getAppContext. The memory fields start as null or false in each new process, while the
 * preference values outlive restarts.
 */
package com.zenratra.keosklib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;

/**
 * The app-wide settings: the startup's meta-data and the server's app settings in memory, the
 * user's switches in the preferences.
 */
public class AppConfig {

    public enum ShareType {
        HTML5, FLASH, APPSTORE
    }

    private static final String PREFERENCES_NAME = "app_config";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_AUTO_DOWNLOAD_MOBILE = "auto_download_mobile";
    private static final String KEY_ANALYTICS_OPT_OUT = "google_analytics_opt_out";
    private static final String KEY_PREMIUM_APP_LAUNCHED = "premium_app_launched";

    /**
     * Created lazily; both getInstance methods are synchronized on the class, so threads asking at
     * once get the same object.
     */
    private static AppConfig sInstance;

    private Context mContext;
    private String mAppToken;
    private Constants.PaymentProvider mPaymentProvider;
    private boolean mIsPakOnly;
    private boolean mUseAuth0;
    private boolean mIsStartedFromDeeplink;
    /**
     * Null until the server's app settings are set; Util reads it for the loading indicator and
     * button colours and falls back to defaults while it is null.
     */
    private AuthenticationAppSettings mAppSettings;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (sInstance == null) {
            sInstance = new AppConfig();
        }
        return sInstance;
    }

    public static synchronized AppConfig getInstance(Context context) {
        // The application context is kept rather than the one passed in, so this long-lived object
        // does not keep an activity alive; a later call replaces it.
        getInstance().mContext = context.getApplicationContext();
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        Context context = mContext != null ? mContext : Util.getAppContext();
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getAppToken() {
        return mAppToken;
    }

    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    public Constants.PaymentProvider getPaymentProvider() {
        return mPaymentProvider;
    }

    public void setPaymentProvider(Constants.PaymentProvider paymentProvider) {
        mPaymentProvider = paymentProvider;
    }

    public boolean isPakOnly() {
        return mIsPakOnly;
    }

    public void setIsPakOnly(boolean isPakOnly) {
        mIsPakOnly = isPakOnly;
    }

    public boolean getUseAuth0() {
        return mUseAuth0;
    }

    public void setUseAuth0(boolean useAuth0) {
        mUseAuth0 = useAuth0;
    }

    public boolean getIsStartedFromDeeplink() {
        return mIsStartedFromDeeplink;
    }

    public void setIsStartedFromDeeplink(boolean isStartedFromDeeplink) {
        mIsStartedFromDeeplink = isStartedFromDeeplink;
    }

    public AuthenticationAppSettings getAppSettings() {
        return mAppSettings;
    }

    public void setAppSettings(AuthenticationAppSettings appSettings) {
        mAppSettings = appSettings;
    }

    /**
     * True only the first time it is asked on this install.
     */
    public boolean isPremiumAppFirstLaunch() {
        // Reading the flag also sets it. The first call finds no stored value, stores true and
        // returns true; every later call, even after a restart, returns false. apply() writes in
        // the background, but the in-memory preferences see the new value at once.
        SharedPreferences preferences = getPreferences();
        boolean firstLaunch = !preferences.getBoolean(KEY_PREMIUM_APP_LAUNCHED, false);
        if (firstLaunch) {
            preferences.edit().putBoolean(KEY_PREMIUM_APP_LAUNCHED, true).apply();
        }
        return firstLaunch;
    }

    public boolean isGoogleAnalyticsOptOut() {
        return getPreferences().getBoolean(KEY_ANALYTICS_OPT_OUT, false);
    }

    public void setGoogleAnalyticsOptOut(boolean optOut) {
        getPreferences().edit().putBoolean(KEY_ANALYTICS_OPT_OUT, optOut).apply();
    }

    public boolean isAutoDownloadEnabled() {
        return getPreferences().getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    public void setAutoDownload(boolean enabled) {
        getPreferences().edit().putBoolean(KEY_AUTO_DOWNLOAD, enabled).apply();
    }

    public boolean isAutoDownloadMobileEnabled() {
        return getPreferences().getBoolean(KEY_AUTO_DOWNLOAD_MOBILE, false);
    }

    public void setAutoDownloadMobile(boolean enabled) {
        getPreferences().edit().putBoolean(KEY_AUTO_DOWNLOAD_MOBILE, enabled).apply();
    }
}
