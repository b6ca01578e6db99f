/*
 * Shows the subscription offers for one magazine. It builds a bulleted description and picks a
 * headline based on whether only already bought offers are listed. A RecyclerView is filled by
 * SubscriptionAdapter from the product list and store product info that PaymentHandler returns for
 * the magazine id. The cover item and the only-bought flag are read once from the intent extras in
 * onCreate, and the cover item is then reused for tracking and for the group id passed on. A
 * separate section leads to ProvidersActivity, either directly or after an Auth0 login when the
 * configuration enables it, and two buttons open the terms and privacy pages in WebViewActivity.
 */
package com.zenratra.keosklib.cover.newstorefront;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.TextView;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.WebViewActivity;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;

public class SubscriptionActivity extends Activity {

    /**
     * Intent extra flag: when true, the screen lists only offers that match stored subscriptions,
     * with purchase clicks disabled and the providers section hidden.
     */
    public static final String ONLY_BOUGHT_PRICES = "only_bought_prices";

    /**
     * Intent extra holding the serialized CoverItem; it is required, since onCreate and every
     * button handler dereference it without a check.
     */
    public static final String COVER_ITEM_EXTRA = "coverItem";

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SubscriptionAdapter mAdapter;

    private CoverItem mCoverItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Turns each newline-separated line of the description into its own bullet item with a
        // 20-pixel gap.
        String subscribeDescription = getString(R.string.subscribeDescription);
        SpannableString spannableString = new SpannableString(subscribeDescription);
        int pos = subscribeDescription.indexOf("\n");
        int start = 0;

        // Each span covers start up to, but not including, the newline. For "Ab\nCd", pos is 2,
        // which gives a bullet over [0,2) and moves start to 3; the next indexOf then returns -1.
        while (pos != -1) {
            spannableString.setSpan(new BulletSpan(20), start, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = pos + 1;
            pos = subscribeDescription.indexOf("\n", start);
        }

        // The text after the last newline gets a bullet only when start is below length minus one.
        // For "Ab\nCd", start 3 is below 4, so [3,5) is bulleted. For "Ab\n", start equals the
        // length, so no empty span is added.
        if (start < subscribeDescription.length() - 1) {
            spannableString.setSpan(new BulletSpan(20), start, subscribeDescription.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView description = (TextView) findViewById(R.id.subscribe_description);
        description.setText(spannableString);

        Bundle extras = getIntent().getExtras();
        mCoverItem = (CoverItem) extras.getSerializable(COVER_ITEM_EXTRA);
        // When the extra is missing it defaults to false, which lists offers not yet matched by a
        // stored subscription.
        boolean onlyBoughtPrices = extras.getBoolean(ONLY_BOUGHT_PRICES, false);

        TextView headline = (TextView) findViewById(R.id.subscribe_headline);

        if (onlyBoughtPrices) {
            headline.setText(getResources().getText(R.string.subscribeYourSubscriptionDetails));
        } else {
            headline.setText(getResources().getText(R.string.subscribeHeadline));
        }

        // The ActivityPasser gives the shared handler this activity; the handler then supplies
        // both the server product list and the store product info for the magazine id.
        PaymentHandler paymentHandler = PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {

            @Override
            public Activity getActivity() {
                return SubscriptionActivity.this;
            }
        });

        // Both results go to the adapter, which keeps only subscription products that appear in
        // both and have a price. The response is also dereferenced below for getExtsub, so it must
        // not be null.
        MagazineProductsApiCall.MagazineProductsResponse response =
                    paymentHandler.getMagazineProducts(mCoverItem.getMagId());

        ArrayList<AbstractPaymentService.ProductInfoResult> productInfoResults =
                    paymentHandler.getProductInfo(mCoverItem.getMagId());

        mRecyclerView = (RecyclerView) findViewById(R.id.subscribe_recycler_view);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new SubscriptionAdapter(mCoverItem, this, response, productInfoResults, onlyBoughtPrices);
        mRecyclerView.setAdapter(mAdapter);

        // The providers section is visible only when the response has an extsub entry and the
        // screen is not in only-bought mode; otherwise it is removed from layout.
        View pakLayout = findViewById(R.id.subscription_extsub);

        if ((response.getExtsub() != null) && !onlyBoughtPrices) {
            pakLayout.setVisibility(View.VISIBLE);
        } else {
            pakLayout.setVisibility(View.GONE);
        }
    }

    protected void onResume() {
        super.onResume();
        // Passes this activity to PaymentHandler.getInstance again on each resume and discards the
        // returned instance.
        PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return SubscriptionActivity.this;
            }
        });
    }

    public void closeButtonClicked(View view) {

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_CLOSE_CLICK,
                mCoverItem, 0, null);

        finish();
    }

    public void termsOfServiceButtonClicked(View view) {

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_TERMS_CLICK,
                mCoverItem, 0, null);

        showWebView(AppConfig.getInstance().getAppSettings().getTerms_of_service_url());
    }

    public void privacyPolicyButtonClicked(View view) {

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_PRIVACY_CLICK,
                mCoverItem, 0, null);
        showWebView(AppConfig.getInstance().getAppSettings().getPrivacyUrl());
    }

    /**
     * Every path here opens ProvidersActivity with the cover's group external id; the Auth0 path
     * adds a web login first when no valid stored credentials exist.
     */
    public void pakButtonClicked(View view) {

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_PAK_CLICK,
                mCoverItem, 0, null);

        if (AppConfig.getInstance().getUseAuth0()) {

            // init auth0
            Auth0 auth0 = new Auth0(this);
            // These Auth0 objects are created anew on every click, with credentials kept in
            // shared-preferences storage through SecureCredentialsManager.
            auth0.setOIDCConformant(true);
            auth0.setLoggingEnabled(false);

            AuthenticationAPIClient authenticationAPIClient = new AuthenticationAPIClient(auth0);
            final SecureCredentialsManager credentialsManager =
                    new SecureCredentialsManager(this, authenticationAPIClient, new SharedPreferencesStorage(this));

            // When stored valid credentials exist, the web login is skipped, and only group_id is
            // put in the intent, with no id_token extra.
            if (credentialsManager.hasValidCredentials()) {
                Intent intent = new Intent(SubscriptionActivity.this, ProvidersActivity.class);
                intent.putExtra("group_id", mCoverItem.getGroupExternalId());
                startActivity(intent);
            } else {
                // Both failure callbacks clear the Auth0 group ids through
                // Util.setAuth0GroupIds(null); only the dialog variant also shows the dialog it
                // receives.
                AuthCallback authCallback = new AuthCallback() {

                    @Override
                    public void onFailure(@NonNull Dialog dialog) {
                        com.zenratra.keosklib.util.Log.d("auth0", "login failed");
                        dialog.show();
                        Util.setAuth0GroupIds(null);
                    }

                    @Override
                    public void onFailure(AuthenticationException exception) {
                        com.zenratra.keosklib.util.Log.d("auth0", "login failed " + exception);
                        Util.setAuth0GroupIds(null);
                    }

                    @Override
                    public void onSuccess(@NonNull final Credentials credentials) {
                        // Credentials are saved before navigating, so a later click can take the
                        // hasValidCredentials path. ProvidersActivity then receives the id token
                        // along with the group id.
                        credentialsManager.saveCredentials(credentials);
                        Intent intent = new Intent(SubscriptionActivity.this, ProvidersActivity.class);
                        intent.putExtra("id_token", credentials.getIdToken());
                        intent.putExtra("group_id", mCoverItem.getGroupExternalId());
                        startActivity(intent);
                    }
                };

                // login to your own auth0 account
                WebAuthProvider.init(auth0)
                        .withScheme(getResources().getString(R.string.com_auth0_scheme))
                        .withScope(getResources().getString(R.string.com_auth0_scope))
                        .withAudience(getResources().getString(R.string.com_auth0_audience))
                        .withParameters(Util.getAuth0Parameters(getResources()))
                        .start(this, authCallback);
            }
        } else {
            // Without Auth0, the providers screen opens directly with just the group id.
            Intent intent = new Intent(SubscriptionActivity.this, ProvidersActivity.class);
            intent.putExtra("group_id", mCoverItem.getGroupExternalId());
            startActivity(intent);
        }
    }

    /**
     * Shared by the terms and privacy buttons; the URL from AppConfig is passed under this fixed
     * extra key.
     */
    private void showWebView(String url) {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("com.zenratra.startup.URL_STRING", url);
        this.startActivity(webViewIntent);
    }
}
