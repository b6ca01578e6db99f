/*
 * Startup activity that reads its configuration from its own manifest meta-data, copies it into
 * AppConfig, authenticates the app and then launches CoverManager before closing itself. onCreate
 * picks the layout and captures deeplink parameters. onStart posts a 100 ms delayed task that
 * loads the meta-data, prepares the web view and either starts an Authentificator or, when
 * offline, calls onAuthentified directly. The Authentificator listener callbacks drive the rest:
 * onAuthentified initialises the user database, optionally restores Auth0 credentials, fires
 * background API calls, starts CoverManager and finishes, while token warnings pause that flow
 * until dismissed and token expiry leaves only a way to close.
 */
package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.messaging.MessagingDispatcher;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.LaunchPurchaseSynchronizer;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall;
import com.zenratra.keosklib.serverapi.overview.MagazineListSizeApiCall;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Implements AuthentificatorListener, so the Authentificator started in onStart reports back
 * through onAuthentified, onAborted, onAppTokenExpired and onAppTokenWarning, each of which
 * decides whether startup continues or ends.
 */
@SuppressLint("NewApi")
public class CoverManagerStartup extends Activity implements Authentificator.AuthentificatorListener {

    private static final String LOG_TAG = "CoverManagerStartup";
    /**
     * Keys looked up in this activity's manifest meta-data; getMetaData requires the app token and
     * payment provider keys, and the boolean keys fall back to false when absent.
     */
    private static final String APP_TOKEN_META_DATA = "com.zenratra.startup.appToken";
    private static final String PAYMENT_PROVIDER_META_DATA = "com.zenratra.startup.paymentProvider";
    private static final String USES_OWA_TRACKING_META_DATA = "com.zenratra.startup.usesOWATracking";
    private static final String CRITTERCISM_API_KEY_META_DATA = "com.zenratra.startup.crittercismAppId";
    private static final String PAK_ONLY_META_DATA = "com.zenratra.viewer.isPakOnly";
    private static final String USE_AUTH0_META_DATA = "com.zenratra.startup.useAuth0";
    /**
     * Read on its own in onCreate, because the layout must be chosen before the delayed
     * getMetaData call in onStart runs.
     */
    private static final String USE_SPLASH_SCREEN_META_DATA = "com.zenratra.viewer.useSplash";

    /**
     * Filled from the launch URI's "mag_ext_id" and "page" query parameters and forwarded to
     * CoverManager only when AppConfig marks the start as a deeplink.
     */
    private String mDeeplinkMagId;
    private String mDeeplinkPage;

    private String mAppToken;
    private Constants.PaymentProvider mPaymentProvider;

    private RelativeLayout mWebViewLayout;
    private WebView mWebView;
    private Button mCloseWebViewButton;
    /**
     * Set by onAppTokenWarning; while true, onAuthentified stops right after the user
     * initialisation, so nothing else starts until the warning is dismissed, which clears the flag
     * and calls onAuthentified again.
     */
    private boolean mAppTokenWarningReceived;
    /**
     * Hands this activity to PaymentHandler.getInstance in onResume and in both Auth0 branches of
     * onAuthentified.
     */
    private PaymentHandler.ActivityPasser mActivityPasser;

    private boolean mIsPakOnly;

    // whether this is the first launch, also of the premium app
    private boolean mIsFirstLaunch = false;

    /**
     * Stays false unless the tracking meta-data key is present; onStart then enables OWATracking
     * only when it is true.
     */
    private boolean mUsesOWATracking = false;
    private boolean mUseAuth0 = false;

    // app id from the authentication step
    private String mAppID = null;

    /**
     * Sets up crash reporting, the window and layout, and the deeplink state; the configuration
     * and authentication work is deferred to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // requestWindowFeature must run before setContentView, otherwise the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean useSplash = false;
        try {
            ActivityInfo ai = this.getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Object splashValue = ai.metaData.get(USE_SPLASH_SCREEN_META_DATA);
            // A missing key yields null and therefore false; a present value is unboxed from
            // Boolean.
            useSplash = splashValue != null && ((boolean) splashValue);
        } catch (PackageManager.NameNotFoundException e) {
            // should not happen
        }

        // PaymentHandler obtains the activity through this passer, which always returns this
        // startup activity.
        mActivityPasser = new PaymentHandler.ActivityPasser(){
            @Override
            public Activity getActivity() {
                return CoverManagerStartup.this;
            }
        };

        if (useSplash) {
            setContentView(R.layout.startup_screen_splash);
        } else {
            setContentView(R.layout.startup_screen);
        }

        // For a launch URI carrying mag_ext_id=123 and page=4, the fields become "123" and "4" and
        // the deeplink flag is set; a missing or empty mag_ext_id leaves the flag untouched even
        // if page is present.
        final Uri data = this.getIntent().getData();
        if (data != null) {
            mDeeplinkMagId = data.getQueryParameter("mag_ext_id");
            mDeeplinkPage = data.getQueryParameter("page");
            if (mDeeplinkMagId != null && !mDeeplinkMagId.equals("")) {
                AppConfig.getInstance().setIsStartedFromDeeplink(true);
            }
        }

        // send cached offline tracking
        if (Util.checkForInternetConnection()) {
            // Tracking cached while offline is sent only when a connection is available at
            // creation time.
            Statistics.getInstance().sendOfflineTracking(this);
        }
    }

    /**
     * Each onStart schedules the configuration and authentication sequence again, so returning to
     * this activity repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The Handler is created on the main thread, so the task runs on the UI thread about 100
        // ms later, after the layout set in onCreate is in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without the required app token and payment provider meta-data, the activity
                // finishes without authenticating or starting CoverManager.
                if (getMetaData()) {

                    AppConfig config = AppConfig.getInstance();
                    config.setAppToken(mAppToken);
                    config.setPaymentProvider(mPaymentProvider);
                    config.setIsPakOnly(mIsPakOnly);
                    config.setUseAuth0(mUseAuth0);

                    if (mUsesOWATracking) {
                        OWATracking.getInstance().setEnabled(true);
                    }

                    mWebViewLayout = (RelativeLayout) findViewById(R.id.web_view_layout);
                    mWebView = (WebView) findViewById(R.id.web_view);
                    // JavaScript is enabled for the pages shown by showWebView on token warnings
                    // and expiry.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Store app details links are handed to the system through an
                            // ACTION_VIEW intent and the WebView does not load them; every other
                            // URL is loaded in the same WebView.
                            if (url.contains("http://play.google.com/store/apps/details?id=")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            } else {
                                view.loadUrl(url);
                                return false;
                            }
                        }
                    });

                    sendSessionTracking();
                    mCloseWebViewButton = (Button) findViewById(R.id.close_web_view_button);


                    if (Util.checkForInternetConnection()) {
                        Authentificator auth = new Authentificator();
                        auth.setListener(CoverManagerStartup.this);
                        // authentificate returns whether this is the first launch; when it returns
                        // false, the premium app's first-launch flag is used instead, so
                        // mIsFirstLaunch is true if either reports a first launch.
                        mIsFirstLaunch = auth.authentificate(CoverManagerStartup.this);
                        boolean premiumAppIsFirstLaunch = AppConfig.getInstance().isPremiumAppFirstLaunch();
                        if (!mIsFirstLaunch) {
                            mIsFirstLaunch = premiumAppIsFirstLaunch;
                        }
                    } else {
                        // Offline, the Authentificator is skipped and onAuthentified receives the
                        // current mAppID; on a fresh start that is null, so the user
                        // initialisation is skipped and only the remaining startup runs.
                        onAuthentified(mAppID);
                    }
                } else {
                    finish();
                }
            }
        }, 100);

    }

    /**
     * getInstance is called with the passer on every resume; the returned instance is not kept
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PaymentHandler.getInstance(mActivityPasser);
    }

    /**
     * Returns the Intent to the CoverManager Activity including the extras of the passed activity.
     *
     * Use the extras to pass data to the CoverManager Activity, e.g. open a given Magazine or Issue
     *
     * @param activity - Activity to get the extras from
     * @return - Intent to the CoverManager
     */
    public static Intent getCoverManagerIntent(Activity activity, boolean addIntentExtras){
        // When addIntentExtras is true, every extra of the intent that launched the given activity
        // is copied onto the CoverManager intent.
        Intent intent = CoverManagerStartup.getCoverManagerIntent(activity);
        if (intent != null && addIntentExtras) {
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        return intent;
    }

    /**
     * Returns the Intent to the CoverManger Template
     *
     * @param context - Used to get the Class from the Application Package
     * @return Instance of the Intent
     */
    public static Intent getCoverManagerIntent(Context context) {
        // The implementation is located in the real CoverManager Implementation
        Intent intent = new Intent(context, CoverManager.class);
        // With SINGLE_TOP, a CoverManager already at the top of the task receives the intent
        // through onNewIntent instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Continues startup after authentication, and is also called offline and again after a token
     * warning is dismissed.
     */
    @Override
    public void onAuthentified(final String appID) {
        // Only the first non-null appID initialises the user database; later calls pass the stored
        // mAppID, so the initialisation runs once per activity instance.
        if (mAppID == null && appID != null) {
            mAppID = appID;
            DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
            DatabaseFacade.initUser(response, this, appID);
            // A failed user initialisation is only logged, and startup continues.
            if (response.status != DatabaseFacade.Status.SUCCESS) {
                Log.e(LOG_TAG, response.message);
            }
        }
        if (!mAppTokenWarningReceived) {
            if (AppConfig.getInstance().getUseAuth0()) {
                Auth0 auth0 = new Auth0(this);
                auth0.setOIDCConformant(true);
                AuthenticationAPIClient authenticationClient = new AuthenticationAPIClient(auth0);
                // Credentials are kept in SharedPreferences through SharedPreferencesStorage and
                // renewed through the authentication client.
                final SecureCredentialsManager secureCredentialsManager = new SecureCredentialsManager(this, authenticationClient, new SharedPreferencesStorage(this));

                if (secureCredentialsManager.hasValidCredentials()) {
                    // The loading animation started here is stopped by the failure paths below,
                    // including the payment validation error callbacks.
                    Util.startLoadingAnimation(this);
                    secureCredentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                        @Override
                        public void onSuccess(Credentials payload) {
                            String authInfo = payload.getIdToken();

                            try {
                                // The ID token is a JWT of the form header.payload.signature; for
                                // "aaa.bbb.ccc" the payload "bbb" is taken and its base64url
                                // characters '-' and '_' are mapped to '+' and '/' so
                                // Base64.DEFAULT can decode it.
                                String decodedJson = authInfo.split("\\.")[1].replaceAll("-","+").replaceAll("_","/");
                                String dataString = new String(Base64.decode(decodedJson,Base64.DEFAULT),"UTF-8");

                                // Untyped Gson parsing turns nested JSON objects into maps and
                                // arrays into ArrayLists, which is what the casts below rely on.
                                Map<String, Object> authData = new Gson().fromJson(dataString, Map.class);
                                for(Map.Entry<String,Object> entry : authData.entrySet()) {
                                    // Matching by suffix accepts a namespaced claim whose name
                                    // ends in app_metadata; the break below means only the first
                                    // such claim is processed.
                                    if (entry.getKey().endsWith("app_metadata")) {
                                        ArrayList subs = new ArrayList();
                                        Map<String, Object> appMeta = (Map<String, Object>) entry.getValue();
                                        if (appMeta.containsKey("subscriptions")) {
                                            ArrayList<Map<String, Object>> subscriptions = (ArrayList<Map<String, Object>>) appMeta.get("subscriptions");
                                            // Collects the gid of each subscription entry; entries
                                            // without a gid are skipped.
                                            for (Map<String, Object> sub: subscriptions) {
                                                if (sub.containsKey("gid")) {
                                                    subs.add(sub.get("gid"));
                                                }
                                            }
                                            // The listener is added before validation starts so
                                            // the outcome is observed; a success triggers purchase
                                            // synchronisation, while an error or an already
                                            // assigned code stops the animation and clears the
                                            // group ids.
                                            PaymentHandler paymentHandler = PaymentHandler.getInstance(mActivityPasser);
                                            paymentHandler.addPaymentHandlerInstanceListener(
                                                    new PaymentHandler.PaymentHandlerInstanceListener() {
                                                        @Override
                                                        public void onPrintAboValidationError(String error) {
                                                            Util.stopLoadingAnimation();
                                                            Util.setAuth0GroupIds(null);
                                                        }

                                                        @Override
                                                        public void onPrintAboValidationSuccess() {
                                                            LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this, true);
                                                        }

                                                        @Override
                                                        public void onCodeAlreadyAssigned(String activationCode, boolean isPrintAbo, String issueName, String assignedDate) {
                                                            Util.stopLoadingAnimation();
                                                            Util.setAuth0GroupIds(null);
                                                        }
                                                    }
                                            );
                                            paymentHandler.startAppMetadataValidation(appMeta);
                                        }

                                        // Runs right after validation is started, even when there
                                        // is no subscriptions key, in which case the group id list
                                        // is empty; an error callback can later reset it to null.
                                        Util.setAuth0GroupIds(subs);
                                        break;
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.d("auth0", e.toString());
                                secureCredentialsManager.clearCredentials();
                                Util.stopLoadingAnimation();
                                Util.setAuth0GroupIds(null);
                            }

                        }

                        @Override
                        public void onFailure(CredentialsManagerException error) {
                            // A failed credential retrieval clears the stored credentials so later
                            // launches take the logout branch instead.
                            secureCredentialsManager.clearCredentials();
                            Util.stopLoadingAnimation();
                            Util.setAuth0GroupIds(null);
                        }
                    });
                } else {
                    // no valid credentials: log out from auth0
                    if (AppConfig.getInstance().getUseAuth0()) {
                        // Without valid credentials, a logout is started through PaymentHandler;
                        // only a successful validation result triggers purchase synchronisation,
                        // and the other outcomes are ignored.
                        PaymentHandler paymentHandler = PaymentHandler.getInstance(mActivityPasser);
                        paymentHandler.addPaymentHandlerInstanceListener(
                                new PaymentHandler.PaymentHandlerInstanceListener() {
                                    @Override
                                    public void onPrintAboValidationError(String error) {}

                                    @Override
                                    public void onPrintAboValidationSuccess() {
                                        LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this, true);
                                    }

                                    @Override
                                    public void onCodeAlreadyAssigned(String activationCode, boolean isPrintAbo, String issueName, String assignedDate) {}
                                }
                        );
                        paymentHandler.startLogoutFromAuth0();
                    }
                }
            }

            // API Call to get magazine list size
            MagazineListSizeApiCall magazineListSizeApiCall = new MagazineListSizeApiCall(getApplicationContext(), "magazineListSize");
            // Runs in the background; its result is not awaited before CoverManager starts.
            magazineListSizeApiCall.executeOnThreadPool();

            // API Call to get GCM key
            ProjectNumberApiCall projectNumberApiCall = new ProjectNumberApiCall(getApplicationContext());
            projectNumberApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<ProjectNumberApiCall.ProjectNumberResponse>() {
                @Override
                public void onCallFinished(String sendToCall, ProjectNumberApiCall.ProjectNumberResponse apiResponse, int statusCode) {
                    // Cloud messaging registration starts only for a non-empty project number;
                    // aborted calls and retry requests are ignored.
                    if (apiResponse != null && apiResponse.getProjectNumber() != null && !apiResponse.getProjectNumber().equals("")) {
                        Log.d(LOG_TAG, "projectNumberapiCall = " + apiResponse.getProjectNumber() + " ; status code = " + statusCode);
                        MessagingDispatcher.startRegisterToCloudMessaging(getApplicationContext(), apiResponse.getProjectNumber());
                    }
                }
                @Override
                public void onCallAborted(String sendToCall, boolean fatalError, int statusCode, String message) {

                }

                @Override
                public void onCallNeedsToBeSentAgain(String sendToCall) {

                }
            });
            projectNumberApiCall.executeOnThreadPool();
            // CoverManager is started before this activity finishes, carrying over the launch
            // intent's extras.
            Intent intent = getCoverManagerIntent(this, true);
            if (intent != null) {
                // These putExtra calls run after the copied extras, so deeplink values replace any
                // same-named extras from the launch intent.
                if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
                    intent.putExtra("mag_ext_id", mDeeplinkMagId);
                    intent.putExtra("page", mDeeplinkPage);
                }
                startActivity(intent);
            }
            // start tracking
            TrackingManager.getInstance().initTracker();

            // if payment system user ID is retrieved use this as callback to close the startup activity, otherwise finish it right away
            if (PaymentDispatcher.hasPaymentProvider()) {
                IntentFilter filer = new IntentFilter();
                filer.addAction(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());
                PaymentBroadcastReceiver psUserIDBroadcastReceiver = new PaymentBroadcastReceiver() {
                    @Override
                    protected void onPaymentSystemUserIDRetrievalFinished(String result) {
                        // On a first launch purchases are restored; otherwise they are
                        // synchronised, then the receiver unregisters itself and the activity
                        // finishes.
                        if (mIsFirstLaunch) {
                            PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
                        } else {
                            LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this, false);
                        }
                        PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);

                        finish();
                    }

                    @Override
                    protected void onPaymentSystemUserIDRetrievalFailed(String error) {
                        PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);

                        // && binds tighter than ||, so this reads as GOOGLE, or NONE combined with
                        // pak-only; for any other provider a failed ID lookup only finishes the
                        // activity.
                        if (AppConfig.getInstance().getPaymentProvider() == Constants.PaymentProvider.GOOGLE
                                || AppConfig.getInstance().getPaymentProvider() == Constants.PaymentProvider.NONE && AppConfig.getInstance().isPakOnly()) {
                            if (mIsFirstLaunch) {
                                PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
                            } else {
                                LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this, false);
                            }
                        }

                        finish();
                    }
                };
                // The receiver is registered before the ID is requested, so the result broadcast
                // cannot arrive before anything listens for it.
                PaymentDispatcher.registerBroadcastReceiver(CoverManagerStartup.this, psUserIDBroadcastReceiver, filer);
                PaymentDispatcher.getPaymentSystemUserID(CoverManagerStartup.this);
            } else {
                // Without a payment provider nothing is awaited, and the activity finishes right
                // after starting CoverManager.
                finish();
            }
        }
    }

    @Override
    public void onAborted(boolean fatalError, String errorMessage) {
        // A fatal error returns without showing a dialog or finishing the activity.
        if (fatalError) {
            return;
        } else {
            // non-fatal error - leave the app open by giving the user the chance to close it
            String title = getString(R.string.error);
            // The error text is followed by a blank line and the close prompt, e.g. "Timeout"
            // becomes "Timeout", an empty line, then the close_app string.
            String message = errorMessage + "\n\n" + getString(R.string.close_app);
            String positiveText = getString(R.string.close);
            android.content.DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }};
            android.content.DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
            createAndShowAlertDialog(title, message, positiveText, positiveListener, cancelListener);
        }
    }

    @Override
    public void onAppTokenExpired(Date expirationDate, String webPageURLString, String errorMessage) {
        // User should not be able to open the app, so leave only the ability to close it
        if (webPageURLString != null && !"".equals(webPageURLString)) {
            // The touch listener consumes every event and finishes on ACTION_UP, so the button
            // acts as a plain exit.
            showWebView(fixURL(webPageURLString), getString(R.string.exit), new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        finish();
                    }
                    return true;
                }
            });
        } else {
            String title = getString(R.string.warning);
            String positiveText = getString(R.string.exit);
            android.content.DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }};
            android.content.DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
            createAndShowAlertDialog(title, errorMessage, positiveText, positiveListener, cancelListener);
        }
    }

    @Override
    public void onAppTokenWarning(Date expirationDate, String webPageURLString, String errorMessage) {
        // Blocks the rest of onAuthentified until the user dismisses the warning through the
        // button, the dialog button or cancellation.
        mAppTokenWarningReceived = true;
        if (webPageURLString != null && !"".equals(webPageURLString)) {
            showWebView(fixURL(webPageURLString), getString(R.string.close), new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Clearing the flag first lets the repeated onAuthentified call continue
                        // past the warning check.
                        mAppTokenWarningReceived = false;
                        onAuthentified(mAppID);
                    }
                    return true;
                }
            });
        } else {
            String title = getString(R.string.warning);
            String positiveText = getString(R.string.close);
            android.content.DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAppTokenWarningReceived = false;
                    onAuthentified(mAppID);
                }};
            android.content.DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mAppTokenWarningReceived = false;
                    onAuthentified(mAppID);
                }
            };
            createAndShowAlertDialog(title, errorMessage, positiveText, positiveListener, cancelListener);
        }
    }

    /**
     * Builds a dialog with the launcher icon and one positive button; cancelling through the back
     * key goes to cancelListener.
     */
    private void createAndShowAlertDialog(String title, String message, String positiveText, android.content.DialogInterface.OnClickListener positiveListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setOnCancelListener(cancelListener);
        // Showing a dialog while the activity is finishing can fail on its window token, so it is
        // skipped then.
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void showWebView(String url, String buttonText, View.OnTouchListener buttonOnTouchListener) {
        // Makes the overlay visible and reuses the close button for the caller's action and label.
        mWebViewLayout.setVisibility(View.VISIBLE);
        String fixedURL = fixURL(url);
        mWebView.loadUrl(fixedURL);
        mCloseWebViewButton.setText(buttonText);
        mCloseWebViewButton.setOnTouchListener(buttonOnTouchListener);
    }

    private String fixURL(String url) {
        if (!url.startsWith("http"))
            url = "http://" + url;
        return url;
    }

    /**
     * Gathers the device and app data of the session; nothing is sent from here.
     */
    private void sendSessionTracking() {
        boolean deviceOrientationPortrait = Util.deviceIsInPortrait(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int intScreenHeight = metrics.heightPixels;
        int intScreenWidth = metrics.widthPixels;

        String str = getResources().getConfiguration().locale.getCountry();
        str = getResources().getConfiguration().locale.getDisplayLanguage();

        String appVersion = "";
        // If the version lookup fails, the error is logged and appVersion stays an empty string.
        try {
            appVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Returns true only when both the app token and the payment provider are present; the other
     * fields are then set from their keys, with false for missing booleans.
     */
    private boolean getMetaData() {
        // the configuration is read from the meta data of this activity
        boolean result = false;

        try {

            ActivityInfo ai = this.getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            Object appToken = bundle.get(APP_TOKEN_META_DATA);
            Object paymentProvider = bundle.get(PAYMENT_PROVIDER_META_DATA);
            Object apiKey = bundle.get(CRITTERCISM_API_KEY_META_DATA);
            Object usesOWATracking = bundle.get(USES_OWA_TRACKING_META_DATA);
            Object isPakOnly = bundle.get(PAK_ONLY_META_DATA);
            Object useAuth0 = bundle.get(USE_AUTH0_META_DATA);
            if (appToken != null && paymentProvider != null) {
                result = true;
                mAppToken = (String) appToken;
                // The meta-data string must match a PaymentProvider constant name exactly;
                // otherwise valueOf throws IllegalArgumentException, which the catch below does
                // not handle.
                mPaymentProvider = Constants.PaymentProvider.valueOf((String) paymentProvider);
                mIsPakOnly = (isPakOnly == null) ? false : (boolean) isPakOnly;
                // Stored here and copied into AppConfig by onStart, where onAuthentified reads it
                // to decide whether the Auth0 steps run.
                mUseAuth0 = (useAuth0 == null) ? false : (boolean) useAuth0;
                if (usesOWATracking != null) {
                    mUsesOWATracking = (boolean) usesOWATracking;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
}
