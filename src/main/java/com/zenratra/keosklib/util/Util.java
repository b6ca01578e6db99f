/*
 * Static helpers shared across the app: URLs built from the server base string resource,
 * connection checks, screen measures and unit conversions, the single loading dialog, slide
 * animations, button colours from the server's app settings, and small parsing helpers. Methods
 * that take no context get one through getAppContext. The loading dialog and the Auth0 group ids
 * are static state kept for the whole process, and only startLoadingAnimation and
 * stopLoadingAnimation change the dialog.
 */
package com.zenratra.keosklib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.util.animation.AbstractLoadingAnimation;
import com.zenratra.keosklib.util.animation.DefaultAnimation;
import com.zenratra.keosklib.util.animation.RaschAnimation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers used all over the app: server addresses, connection state, sizes, the loading dialog.
 */
public final class Util {

    private static final String LOG_TAG = Util.class.getSimpleName();

    private static final String RASCH_LOADING_INDICATOR = "rasch";

    private static final int ANIMATION_DURATION_MS = 300;

    /**
     * The one loading dialog shown at a time; it keeps its activity referenced until
     * stopLoadingAnimation clears it.
     */
    private static Dialog sLoadingDialog;

    private static ArrayList<String> sAuth0GroupIds;

    private Util() {
    }

    /**
     * The running application's context, for the helpers that are not handed one.
     */
    public static Context getAppContext() {
        try {
            // Asks the platform's ActivityThread class, through reflection, for the current
            // Application; any failure, such as the method not being found, surfaces as
            // IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application context", e);
        }
    }

    public static String getServerUrlBase() {
        return getAppContext().getString(R.string.server_url_base);
    }

    public static String getStatisticsServerUrlBase() {
        return getAppContext().getString(R.string.statistics_server_url_base);
    }

    public static String getMagazineZipFileUrl(String magazineExternalId) {
        // Example: id abc gives the server base followed by /clientapi/v1/magazines/abc/zip; the
        // id is inserted as given, without encoding.
        return getServerUrlBase() + "/clientapi/v1/magazines/" + magazineExternalId + "/zip";
    }

    public static String getMagazineContentXmlUrl() {
        return getServerUrlBase() + "/clientapi/v1/magazines/xml";
    }

    public static String getMagazineSearchPath(String magId) {
        return getServerUrlBase() + "/clientapi/v1/magazines/" + magId + "/search";
    }

    public static String getDatabaseName() {
        return "keosk-db";
    }

    public static boolean checkForInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as not connected.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void checkForInternetConnection(CheckForInternetConnection.InternetConnectionListener listener) {
        new CheckForInternetConnection(listener).executeOnThreadPool();
    }

    public static int getDeviceDiagonalSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by pixels per inch give each side in inches. Example: 1080 x 1920 at 400
        // dpi gives 2.7 and 4.8 inches, a diagonal of about 5.51, which rounds to 6.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return (int) Math.round(Math.sqrt(width * width + height * height));
    }

    public static boolean deviceIsInPortrait(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A square screen counts as portrait.
        return metrics.heightPixels >= metrics.widthPixels;
    }

    public static int dpToPx(int dp) {
        // Uses the system's display metrics, not a context's. The cast drops the fraction, so 3 dp
        // at density 1.5 is 4.5 and becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int convertDpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float pxToDp(int px) {
        // Example: 100 px at density 2.5 gives 40.0 dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The real size takes the whole display; otherwise the app's window area.
     */
    public static int getScreenWidth(Context context, boolean realSize) {
        return getDisplayMetrics(context, realSize).widthPixels;
    }

    public static int getScreenHeight(Context context, boolean realSize) {
        return getDisplayMetrics(context, realSize).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context, boolean realSize) {
        // The real size needs an Activity for its window manager; for any other context, or when
        // realSize is false, the resources' metrics are used.
        if (!realSize || !(context instanceof Activity)) {
            return context.getResources().getDisplayMetrics();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * The indicator that the app settings choose; the default one otherwise.
     */
    public static AbstractLoadingAnimation getLoadingIndicator(Context context) {
        AuthenticationAppSettings settings = AppConfig.getInstance().getAppSettings();
        // With no settings yet, or any indicator value other than rasch, the default animation is
        // used.
        if (settings != null && RASCH_LOADING_INDICATOR.equals(settings.getLoadingIndicator())) {
            return new RaschAnimation(context);
        }
        return new DefaultAnimation(context);
    }

    /**
     * Shows the loading indicator in a dialog over the activity until stopLoadingAnimation.
     */
    public static void startLoadingAnimation(Activity activity) {
        // Nothing is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Any earlier dialog is dismissed first, so only one is ever tracked in sLoadingDialog.
        stopLoadingAnimation();
        AbstractLoadingAnimation animation = getLoadingIndicator(activity);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(animation);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background leaves only the indicator view visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        animation.startAnimation();
        sLoadingDialog = dialog;
    }

    public static void stopLoadingAnimation() {
        if (sLoadingDialog != null) {
            try {
                // dismiss throws IllegalArgumentException when the dialog's window is no longer
                // attached, for example after its activity was destroyed; that case is logged, and
                // the reference is cleared either way.
                sLoadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "loading dialog already gone", e);
            }
            sLoadingDialog = null;
        }
    }

    /**
     * Slides the view by fractions of its own size; shows it at the start or hides it at the end.
     */
    public static void translateAnimation(final View view, float fromX, float toX, float fromY, float toY,
                                          final boolean showAtStart, final boolean hideAtEnd,
                                          final Animation.AnimationListener listener) {
        // RELATIVE_TO_SELF makes the values fractions of the view's own width and height: fromX 0
        // to toX 1 slides the view right by its full width.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_DURATION_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (showAtStart) {
                    view.setVisibility(View.VISIBLE);
                }
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE at the end also removes the view from layout; the caller's listener runs
                // after this visibility change.
                if (hideAtEnd) {
                    view.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        // An animation only advances while its view is drawn, so a GONE view is made visible
        // before starting; onAnimationStart sets it again.
        if (showAtStart) {
            view.setVisibility(View.VISIBLE);
        }
        view.startAnimation(animation);
    }

    public static void setNewStorefrontPrimaryButtonColor(TextView button) {
        AuthenticationAppSettings settings = AppConfig.getInstance().getAppSettings();
        if (settings != null) {
            setButtonColors(button, settings.getPrimaryButtonColour(), settings.getPrimaryButtonColourSelected(),
                    settings.getPrimaryTextColour());
        }
    }

    public static void setNewStorefrontSecondaryButtonColor(TextView button) {
        AuthenticationAppSettings settings = AppConfig.getInstance().getAppSettings();
        if (settings != null) {
            setButtonColors(button, settings.getSecondaryButtonColour(), settings.getSecondaryButtonColourSelected(),
                    settings.getSecondaryTextColour());
        }
    }

    private static void setButtonColors(TextView button, String colour, String selectedColour, String textColour) {
        // A null colour leaves the background unchanged; a null selected colour gives a background
        // with no pressed or selected look.
        if (colour != null) {
            StateListDrawable background = new StateListDrawable();
            if (selectedColour != null) {
                // StateListDrawable uses the first state set that matches, so pressed and selected
                // are added before the empty set, which matches every state; adding the default
                // first would hide them.
                background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(selectedColour)));
                background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.parseColor(selectedColour)));
            }
            // Color.parseColor reads forms such as #RRGGBB and throws IllegalArgumentException for
            // text it cannot read.
            background.addState(new int[]{}, new ColorDrawable(Color.parseColor(colour)));
            button.setBackground(background);
        }
        if (textColour != null) {
            button.setTextColor(Color.parseColor(textColour));
        }
    }

    public static void setAuth0GroupIds(ArrayList<String> groupIds) {
        // The list is kept as given, not copied, until it is replaced; getAuth0GroupIds returns
        // that same list, or null before any set.
        sAuth0GroupIds = groupIds;
    }

    public static ArrayList<String> getAuth0GroupIds() {
        return sAuth0GroupIds;
    }

    /**
     * Extra parameters of the Auth0 web login: the login page in the device's language.
     */
    public static Map<String, Object> getAuth0Parameters(Resources resources) {
        Map<String, Object> parameters = new HashMap<>();
        // The language code of the configuration's locale, for example de for German.
        parameters.put("ui_locales", resources.getConfiguration().locale.getLanguage());
        return parameters;
    }

    /**
     * The "error" text of a JSON error body; null where the body has none.
     */
    public static String parseErrorJson(String responseBody) {
        try {
            JsonElement element = JsonParser.parseString(responseBody);
            if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // Example: {"error":"bad token"} gives bad token, while {"error":null} or a body
                // without the key gives null. A non-object error value makes getAsString throw;
                // that case, like non-JSON or null text, is caught as RuntimeException, logged,
                // and gives null.
                if (object.has("error") && !object.get("error").isJsonNull()) {
                    return object.get("error").getAsString();
                }
            }
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "no JSON error in: " + responseBody);
        }
        return null;
    }

    public static boolean isInteger(String value) {
        try {
            // Examples: 12 and -7 give true; 1.5, an empty string, null and 3000000000, which is
            // beyond int range, give false.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String urlDecodeStr(String value) {
        try {
            // A plus sign and %20 both decode to a space; malformed escapes such as %zz, or a null
            // value, return the input unchanged.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
            return value;
        }
    }
}
