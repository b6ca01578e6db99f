/*
 * Turns a user action into an APP_EVENT for Statistics, once initTracker has taken the application
 * context. The content string joins the enum name, the page number and the label with semicolons.
 * The issue's owner id and magazine id go along when a cover is given. With no context, or with
 * the analytics opt-out set, the event is dropped without being queued.
 */
package com.zenratra.keosklib.tracking;

import android.content.Context;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Util;

/**
 * The app's event tracking: each user action goes to the statistics server, unless the user opted
 * out of analytics.
 */
public class TrackingManager {

    /**
     * The constant's name is sent as it is, so renaming a constant changes what the server
     * receives.
     */
    public enum TrackingEventType {
        ACCOUNT_CLICK,
        ARTICLE_NEXTARTICLE_SWIPE,
        ARTICLE_PREVIOUSARTICLE_SWIPE,
        COUPON_ACTIVATE_CLICK,
        COUPON_CLOSE_CLICK,
        DOWNLOADEDISSUES_CLOSE_CLICK,
        DOWNLOADEDISSUES_COVER_CLICK,
        DOWNLOADEDISSUES_DELETE_CLICK,
        EPAPERTAB_CLICK,
        INLINESTOREFRONT_CLOSE_CLICK,
        INLINESTOREFRONT_COUPON_CLICK,
        INLINESTOREFRONT_PAK_CLICK,
        INLINESTOREFRONT_SINGLEPURCHASE_CLICK,
        INLINESTOREFRONT_SUBSCRIPTION_CLICK,
        MAINMENU_APPRECOMMENDATIONS_CLICK,
        MAINMENU_AUTODOWNLOAD_TOGGLE,
        MAINMENU_BOOKMARKS_CLICK,
        MAINMENU_CLEANMEMORY_CLICK,
        MAINMENU_CREDIT_CLICK,
        MAINMENU_DIAGNOSIS_TOGGLE,
        MAINMENU_DOWNLOADEDISSUES_CLICK,
        MAINMENU_GROUPTOGGLE_CLICK,
        MAINMENU_IMPRINT_CLICK,
        MAINMENU_LATESTISSUE_CLICK,
        MAINMENU_MOBILEDATA_TOGGLE,
        MAINMENU_PRIVACY_CLICK,
        MAINMENU_RESTORE_CLICK,
        MAINMENU_SAVEISSUES_CLICK,
        MAINMENU_SHARE_CLICK,
        MAINMENU_SHOPGROUP_CLICK,
        MAINMENU_SHOP_CLICK,
        MAINMENU_TERMS_CLICK,
        MAINMENU_VERSION_CLICK,
        MENUBUTTON_CLICK,
        PAK_CLOSE_CLICK,
        PAK_LOGIN_CLICK,
        PAK_LOGOUT_CLICK,
        PAK_PASSWORDRESET_CLICK,
        PAK_PROFILE_CLICK,
        PAK_REGISTER_CLICK,
        PDF_READINGMODE_CLICK,
        SUBSCRIPTION_12MONTHS_CLICK,
        SUBSCRIPTION_1MONTH_CLICK,
        SUBSCRIPTION_2MONTHS_CLICK,
        SUBSCRIPTION_3MONTHS_CLICK,
        SUBSCRIPTION_6MONTHS_CLICK,
        SUBSCRIPTION_7DAYS_CLICK,
        SUBSCRIPTION_CLOSE_CLICK,
        SUBSCRIPTION_PAK_CLICK,
        SUBSCRIPTION_PRIVACY_CLICK,
        SUBSCRIPTION_TERMS_CLICK,
        WEBSITETAB_CLICK
    }

    private static TrackingManager sInstance;

    /**
     * Null until initTracker runs. trackEvent uses it as the gate for sending.
     */
    private Context mContext;

    private TrackingManager() {
    }

    public static synchronized TrackingManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrackingManager();
        }
        return sInstance;
    }

    public void initTracker() {
        mContext = Util.getAppContext();
    }

    /**
     * Sends the event with the issue it concerns, if any; nothing before initTracker.
     */
    public void trackEvent(TrackingEventType type, CoverItem coverItem, int page, String label) {
        // The opt-out is checked on each call, so changing the setting takes effect from the next
        // event.
        if (mContext == null || AppConfig.getInstance(mContext).isGoogleAnalyticsOptOut()) {
            return;
        }
        // For example, MENUBUTTON_CLICK on page 3 with a null label gives "MENUBUTTON_CLICK;3;".
        String content = type.name() + ";" + page + ";" + (label == null ? "" : label);
        // Without a cover, the owner id and magazine id are both null.
        Statistics.getInstance().sendEvent(mContext, coverItem == null ? null : String.valueOf(coverItem.getOwnerId()),
                coverItem == null ? null : coverItem.getMagId(), Statistics.StatisticsEventType.APP_EVENT, content);
    }
}
