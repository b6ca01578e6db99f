/*
 * Lets the user activate magazine subscriptions, either by entering a provider code (PAK) or, when
 * AppConfig enables Auth0, by showing the Auth0 account state. Without Auth0, loadProvidersList
 * fetches the providers. showProvidersList or showLoginView then fills the layout, and the login
 * or reassign buttons pass the typed code to PaymentHandler. PaymentHandler reports back through
 * the three listener callbacks at the end of the class. With Auth0, an ID token's payload is
 * decoded, its subscription group ids are stored through Util, and PaymentHandler validates the
 * metadata. Opening the profile page sets a flag so the next onResume renews the tokens.
 * mSelectedProvider must be set by showLoginView before any form button handler runs, and
 * mProviders must be loaded before a non-Auth0 logout.
 */
package com.zenratra.keosklib.cover.newstorefront;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.VoidCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.google.gson.Gson;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.WebViewActivity;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionListProviders;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity shows the product activation state
 *
 */
public class ProvidersActivity extends Activity implements PaymentHandler.PaymentHandlerInstanceListener {

    /**
     * Key for the intent extra and saved-state entry that names the group whose login form opens
     * directly. onSaveInstanceState writes it from the selected provider, so a restored activity
     * reopens the same form.
     */
    public static final String EXTRA_GROUP_ID = "group_id";
    /**
     * Intent extra carrying an Auth0 ID token (a JWT). With valid stored credentials, onCreate
     * shows the activation view when this is present and the logout view when it is absent.
     */
    public static final String EXTRA_ID_TOKEN = "id_token";
    private ProvidersAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Result of the last successful provider fetch. It is null until the loadProvidersList
     * callback runs, and showProvidersList and the non-Auth0 logout iterate over it.
     */
    private List<MagazineProductsApiCall.MagazineProductExtsub> mProviders;
    /**
     * Provider whose login form is showing, set only in showLoginView. The form button handlers
     * and onCodeAlreadyAssigned read it. onPrintAboValidationSuccess uses its null state to choose
     * between the success view and reloading the list.
     */
    private MagazineProductsApiCall.MagazineProductExtsub mSelectedProvider = null;
    private PaymentHandler mPaymentHandler;

    private String mGroupId = null;
    /**
     * ID token taken from the intent in onCreate and decoded by showAuth0Activation.
     */
    private String mIdToken = null;
    /**
     * Auth0 credentials store backed by shared preferences. It is created in onCreate when Auth0
     * is enabled, or lazily by showAuth0Activation and showAuth0Login; profileButtonClicked needs
     * it to be non-null.
     */
    private SecureCredentialsManager manager;
    private Auth0 mAuth0;
    /**
     * Set when the profile web page is opened so the next onResume renews the tokens and re-reads
     * the subscription metadata; onResume clears it before starting.
     */
    private boolean mRefreshTheIdToken = false;
    /**
     * Cleared just before the token-refresh path starts a metadata validation, so that
     * validation's success callback does not show the success view. onPrintAboValidationSuccess
     * sets it back to true after each Auth0 success, so only one result is suppressed.
     */
    private boolean mCanShowSuccessView = true;
    /**
     * Guards against submitting the same code twice. loginButtonClicked sets it, and each of the
     * three PaymentHandler result callbacks clears it.
     */
    private boolean mIsLoggingIn = false;

    /**
     * Saved-state keys used only to restore the text typed into the code fields after the activity
     * is recreated.
     */
    private static final String EXTRA_PAK_CODE = "pak_code";
    private static final String EXTRA_PAK_CODE_PARAM = "pak_code_param";

    /**
     * Wires keyboard submit on both code fields, recovers the group id and typed codes, and
     * registers with PaymentHandler. It then either picks an Auth0 view or starts loading the
     * provider list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_providers);

        TextView.OnEditorActionListener codeInputActionListener =
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done or Go on either field submits like the login button. Returning
                        // false leaves the event unconsumed, so the framework's default action
                        // handling still applies.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                            // A null view is fine because loginButtonClicked never reads its
                            // parameter.
                            loginButtonClicked(null);
                        }
                        return false;
                    }
                };
        EditText codeEdit = (EditText) findViewById(R.id.providers_login_code_edit);
        codeEdit.setOnEditorActionListener(codeInputActionListener);
        EditText codeParamEdit = (EditText) findViewById(R.id.providers_login_code_param_edit);
        codeParamEdit.setOnEditorActionListener(codeInputActionListener);

        mGroupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
        //support app restoring
        if (mGroupId == null) {
            // Saved state is consulted only when the intent carries no group id. The codes exist
            // there only if a provider form was open when the state was saved.
            if (savedInstanceState != null) {
                mGroupId = savedInstanceState.getString(EXTRA_GROUP_ID);
                String codeString = savedInstanceState.getString(EXTRA_PAK_CODE);
                if (codeString != null) {
                    codeEdit.setText(codeString);
                }
                String codeParamString = savedInstanceState.getString(EXTRA_PAK_CODE_PARAM);
                if (codeParamString != null) {
                    codeParamEdit.setText(codeParamString);
                }
            }
        }

        // The passer lets PaymentHandler reach this activity. Registering as listener routes
        // validation results to the callbacks below until onDestroy removes it.
        mPaymentHandler = PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return ProvidersActivity.this;
            }
        });
        mPaymentHandler.addPaymentHandlerInstanceListener(this);

        // In Auth0 mode the provider list is never loaded here. Without valid stored credentials,
        // onCreate prepares neither Auth0 view.
        if (AppConfig.getInstance().getUseAuth0()) {
            //Setup auth0
            mAuth0 = new Auth0(this);
            mAuth0.setOIDCConformant(true);
            AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
            manager = new SecureCredentialsManager(this, apiClient, new SharedPreferencesStorage(this));

            // A missing token means the user is already signed in, so the account view is shown; a
            // token from the intent is decoded and validated first.
            if (manager.hasValidCredentials()) {
                mIdToken = getIntent().getStringExtra(EXTRA_ID_TOKEN);
                if (mIdToken == null) {
                    showAuth0Logout();
                } else {
                    showAuth0Activation();
                }
            }
        } else {
            loadProvidersList();
        }
    }

    /**
     * Set the static instance
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Hands this activity to PaymentHandler again on every resume; the returned instance is
        // not stored.
        PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return ProvidersActivity.this;
            }
        });

        if (AppConfig.getInstance().getUseAuth0()) {
            // True only after profileButtonClicked opened the profile page, so this runs when the
            // user comes back from it.
            if (mRefreshTheIdToken) {
                mRefreshTheIdToken = false;
                Log.d("auth0", "refresh");
                manager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                    @Override
                    public void onSuccess(final Credentials oldCredentials) {
                        AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
                        // Renews the session with the stored refresh token, requesting the openid,
                        // offline_access and read:profile scopes, so the returned credentials
                        // include a new ID token to decode.
                        apiClient.renewAuth(oldCredentials.getRefreshToken()).addParameter("scope", "openid offline_access read:profile")
                                .start(new BaseCallback<Credentials, AuthenticationException>() {
                                    @Override
                                    public void onSuccess(Credentials newCredentials) {
                                        try {
                                            // Decode the JWT
                                            String[] parts = newCredentials.getIdToken().split("\\.");
                                            String base64Desc = parts[1];
                                            byte[] decValue = Base64.decode(base64Desc.replaceAll("-", "+").replaceAll("_", "/"), Base64.DEFAULT);
                                            String descString = new String(decValue, "UTF-8");

                                            Gson gson = new Gson();
                                            // Gson parses into raw maps: nested objects come back
                                            // as Map and arrays as ArrayList, which is why the
                                            // casts below work.
                                            Map descMap = gson.fromJson(descString, Map.class);

                                            Set<Map.Entry> entrys = descMap.entrySet();
                                            for (Map.Entry entry : entrys) {
                                                // Only the first claim whose key ends in
                                                // app_metadata is used; the loop breaks after it. If
                                                // no claim matches, the stored group ids are left
                                                // unchanged.
                                                if (!((String) entry.getKey()).endsWith("app_metadata")) {
                                                    continue;
                                                }

                                                ArrayList gids = new ArrayList<>();
                                                Map amap = (Map) entry.getValue();
                                                if (amap.containsKey("subscriptions")) {
                                                    ArrayList<Map> subscriptionList = (ArrayList<Map>) amap.get("subscriptions");
                                                    // Collects the gid of every subscription that has
                                                    // one. For example, [{gid:"a"},{x:1},{gid:"b"}]
                                                    // yields ["a","b"]. Without a subscriptions key, an
                                                    // empty list is stored.
                                                    for (Map m : subscriptionList) {
                                                        // If the subscription includes the group id, add it
                                                        if (m.containsKey("gid")) {
                                                            gids.add(m.get("gid"));
                                                        }
                                                    }
                                                    // Validate the subscription with the server
                                                    mCanShowSuccessView = false;
                                                    mPaymentHandler.startAppMetadataValidation(amap);
                                                }
                                                Util.setAuth0GroupIds(gids);
                                                break;
                                            }

                                            // The renewed credentials replace the stored ones
                                            // before the account view is rebuilt from the new
                                            // group ids.
                                            manager.saveCredentials(newCredentials);
                                            // showAuth0Logout changes views, so it is posted to
                                            // the UI thread from this network callback.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showAuth0Logout();
                                                }
                                            });
                                        } catch (UnsupportedEncodingException e) {
                                            // Only the UTF-8 string conversion declares this
                                            // exception. Resetting the group ids to null makes
                                            // showAuth0Logout list no groups.
                                            Log.d("auth0", e.toString());
                                            Util.setAuth0GroupIds(null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(AuthenticationException error) {
                                    }
                                });
                    }

                    @Override
                    public void onFailure(CredentialsManagerException error) {
                        // When the stored credentials cannot be read, only the spinner is stopped.
                        // The refresh flag is already cleared, so no retry happens until the
                        // profile is opened again.
                        Util.stopLoadingAnimation();
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mSelectedProvider != null) {
            savedInstanceState.putString(EXTRA_GROUP_ID, mSelectedProvider.getGroup_id());

            EditText codeEdit = (EditText) findViewById(R.id.providers_login_code_edit);
            EditText codeParamEdit = (EditText) findViewById(R.id.providers_login_code_param_edit);
            String codeString = codeEdit.getText().toString();
            String codeParamString = codeParamEdit.getText().toString();
            if (!codeString.equals("")) {
                savedInstanceState.putString(EXTRA_PAK_CODE, codeString);
            }
            if (!codeParamString.equals("")) {
                savedInstanceState.putString(EXTRA_PAK_CODE_PARAM, codeParamString);
            }
        }
    }

    /**
     * Unregister the payment listener
     */
    @Override
    protected void onDestroy() {
        // Removed so PaymentHandler no longer calls back into this activity once it is destroyed.
        mPaymentHandler.removePaymentHandlerInstanceListener(this);
        super.onDestroy();
    }

    /**
     * Called if the close button is clicked.
     * @param view
     */
    public void closeButtonClicked(View view) {
        // Records the close event before finishing.
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_CLOSE_CLICK, null,
                0, null);
        finish();
    }

    /**
     * Called from the UI if the login button is clicked.
     * @param view
     */
    public void loginButtonClicked(View view) {
        // Ignores a second submit while a validation is running, such as a button tap followed by
        // Done on the keyboard.
        if (mIsLoggingIn) {
            return;
        }
        Util.startLoadingAnimation(this);
        mIsLoggingIn = true;
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_LOGIN_CLICK, null,
                0, null);

        EditText codeEdit = (EditText) findViewById(R.id.providers_login_code_edit);
        String pakUserCode = codeEdit.getText().toString();
        String pakUserCodeParam = null;
        // The second field is read only when the provider defines a parameter name; otherwise null
        // is passed as the parameter.
        if (mSelectedProvider.getCodeParamName() != null && !mSelectedProvider.getCodeParamName().equals("")) {
            codeEdit = (EditText) findViewById(R.id.providers_login_code_param_edit);
            pakUserCodeParam = codeEdit.getText().toString();
        }
        // The last argument false marks a normal login rather than a reassignment. The result
        // arrives through onPrintAboValidationSuccess, onPrintAboValidationError or
        // onCodeAlreadyAssigned.
        mPaymentHandler.startProviderPrintAboValidation(pakUserCode, pakUserCodeParam,
                mSelectedProvider.getProviderId(), false);
    }

    /**
     * Called from the UI if the "forget password" button is clicked.
     * @param view
     */
    public void forgetPasswordButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_PASSWORDRESET_CLICK, null,
                0, null);
        // Opens the provider's reset page inside WebViewActivity.
        String forgetPasswordUrl = mSelectedProvider.getForget_password_url();
        showWebView(forgetPasswordUrl);
    }

    /**
     * Called from the UI if the register button is clicked. Starts the PAK registration process.
     *
     * @param view
     */
    public void registerButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_REGISTER_CLICK, null,
                0, null);
        String url = mSelectedProvider.getWebButtonUrl();
        showWebView(url);
    }

    /**
     * Used after onCodeAlreadyAssigned has shown its choice. It hides the error layer and resends
     * the same code and parameter with the reassign flag set to true.
     */
    public void reassignCodeButtonClicked(View view) {
        Util.startLoadingAnimation(this);
        findViewById(R.id.providers_error_view).setVisibility(View.GONE);

        EditText codeEdit = (EditText) findViewById(R.id.providers_login_code_edit);
        String pakUserCode = codeEdit.getText().toString();
        String pakUserCodeParam = null;
        if (mSelectedProvider.getCodeParamName() != null && !mSelectedProvider.getCodeParamName().equals("")) {
            codeEdit = (EditText) findViewById(R.id.providers_login_code_param_edit);
            pakUserCodeParam = codeEdit.getText().toString();
        }
        mPaymentHandler.startProviderPrintAboValidation(pakUserCode, pakUserCodeParam,
                mSelectedProvider.getProviderId(), true);

    }

    /**
     * Called from the UI if the logout button is clicked. Starts the logout process for all groups that are activated
     * @param view
     */
    public void logoutButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_LOGOUT_CLICK, null,
                0, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.PAK_pakLogoutKey);

        alert.setPositiveButton(R.string.YesKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {

                // In Auth0 mode, PaymentHandler's logout starts first, then the hosted Auth0
                // session is ended in the browser. Stored credentials are cleared only if that
                // succeeds.
                if (AppConfig.getInstance().getUseAuth0()) {
                    mPaymentHandler.startLogoutFromAuth0();
                    // mAuth0 is created on demand with the same OIDC setting used in onCreate.
                    if (mAuth0 == null) {
                        mAuth0 = new Auth0(ProvidersActivity.this);
                        mAuth0.setOIDCConformant(true);
                    }
                    WebAuthProvider.logout(mAuth0)
                            .withScheme(getString(R.string.com_auth0_scheme))
                            .start(ProvidersActivity.this, new VoidCallback() {
                                @Override
                                public void onSuccess(Void payload) {
                                    //Successful log out - clear the credentials
                                    AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
                                    // Builds a credentials manager over SharedPreferencesStorage
                                    // and clears the saved credentials, so hasValidCredentials no
                                    // longer reports a session.
                                    SecureCredentialsManager credentialsManager = new SecureCredentialsManager(ProvidersActivity.this, apiClient, new SharedPreferencesStorage(ProvidersActivity.this));
                                    credentialsManager.clearCredentials();
                                }

                                @Override
                                public void onFailure(Auth0Exception error) {
                                    //Log out canceled, keep the user logged in
                                }
                            });

                } else {
                    //End the session for all activated groups
                    Set<String> groupIds = new HashSet<>();
                    // Needs mProviders from a completed loadProvidersList.
                    for (int i = 0; i < mProviders.size(); i++) {
                        MagazineProductsApiCall.MagazineProductExtsub mpe = mProviders.get(i);
                        if (mpe.isActivated()) {
                            groupIds.add(mpe.getProviderId());
                        }
                    }
                    for (String groupId : groupIds) {
                        mPaymentHandler.startLogout(groupId);
                    }
                }
            }
        });

        alert.setNegativeButton(R.string.NoKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Profile button click
     * @param view
     */
    public void profileButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_PROFILE_CLICK, null,
                0, null);

        //auth0
        manager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
            @Override
            public void onSuccess(Credentials credentials) {
                // Set before the page opens so onResume renews the tokens when the user returns.
                mRefreshTheIdToken = true;
                String url = getString(R.string.com_auth0_profile);
                // The access token is appended directly to the profile URL from resources.
                url = url + credentials.getAccessToken();
                Log.d("aiuth0", "view profile");
                Intent intent = new Intent(ProvidersActivity.this, WebViewActivity.class);
                intent.putExtra("com.zenratra.startup.URL_STRING", url);
                startActivity(intent);
            }

            @Override
            public void onFailure(CredentialsManagerException error) {
            }
        });
    }


    /**
     * Success view is shown after a successful validation
     */
    @Override
    public void onPrintAboValidationSuccess() {

        // In Auth0 mode, the success view appears unless this result belongs to the refresh
        // revalidation, and the flag is reset on every success.
        if (AppConfig.getInstance().getUseAuth0()) {
            if (mCanShowSuccessView) {
                View successView = findViewById(R.id.providers_success_view);
                successView.setVisibility(View.VISIBLE);
            }
            mCanShowSuccessView = true;
        } else {
            // Without Auth0, an open form shows the success layer. With no form open, the list is
            // reloaded so it reflects the new activation states.
            if (mSelectedProvider != null) {
                //Show the success message
                View successView = findViewById(R.id.providers_success_view);
                successView.setVisibility(View.VISIBLE);
            } else {
                loadProvidersList();
            }
        }
        Util.stopLoadingAnimation();
        mIsLoggingIn = false;
    }

    @Override
    public void onPrintAboValidationError(String errorMessage) {
        // text2 is hidden because it belongs to the code-assigned layout. The plain error text and
        // its OK button are shown instead.
        View errorView = findViewById(R.id.providers_error_view);
        TextView text2TextView = (TextView) findViewById(R.id.providers_error_text2);
        text2TextView.setVisibility(View.GONE);
        TextView errorTextView = (TextView) findViewById(R.id.providers_error_text);
        errorTextView.setText(errorMessage);
        errorTextView.setVisibility(View.VISIBLE);
        final View errorReassignButton = findViewById(R.id.providers_error_ok_button);
        errorReassignButton.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);

        Util.stopLoadingAnimation();
        mIsLoggingIn = false;
    }

    /**
     * Shows the layout for a code already bound elsewhere: the provider headline as title, the
     * message split into headline and body, and the reassign button container. It relies on
     * mSelectedProvider being set.
     */
    @Override
    public void onCodeAlreadyAssigned(String errorMessage, boolean canOffer, String oldExtId, String newExtId) {
        View errorView = findViewById(R.id.providers_error_view);
        TextView errorTextView = (TextView) findViewById(R.id.providers_error_text);
        errorTextView.setVisibility(View.GONE);

        TextView titleTextView = (TextView) findViewById(R.id.providers_error_title);
        titleTextView.setText(mSelectedProvider.getLoginpage_headline());
        titleTextView.setVisibility(View.VISIBLE);

        TextView errorTitleTextView = (TextView) findViewById(R.id.providers_error_text_headline);
        TextView errorTextView2 = (TextView) findViewById(R.id.providers_error_text2);
        errorTextView2.setVisibility(View.VISIBLE);

        // The message is split after its first dot. For example, "Code in use. Move it?" gives the
        // headline "Code in use." and the body " Move it?". With no dot, or a dot at index 0, the
        // whole message goes into the body.
        int posFirstDot = errorMessage.indexOf(".");
        if (posFirstDot > 0) {
            posFirstDot = posFirstDot + 1;
            errorTitleTextView.setText(errorMessage.substring(0, posFirstDot));
            errorTextView2.setText(errorMessage.substring(posFirstDot));
            errorTitleTextView.setVisibility(View.VISIBLE);
        } else {
            errorTextView2.setText(errorMessage);
        }

        findViewById(R.id.providers_error_button_container).setVisibility(View.VISIBLE);

        errorView.setVisibility(View.VISIBLE);

        Util.stopLoadingAnimation();
        mIsLoggingIn = false;
    }

    /**
     * Decodes mIdToken from the intent, stores its subscription group ids, and starts server
     * validation of the metadata. The success view is made visible right after validation starts,
     * without waiting for its callback.
     */
    private void showAuth0Activation() {
        Util.startLoadingAnimation(this);
        // Creates the Auth0 client and credentials manager if onCreate did not, with logging
        // enabled.
        if (mAuth0 == null) {
            mAuth0 = new Auth0(this);
            mAuth0.setOIDCConformant(true);
            mAuth0.setLoggingEnabled(true);
            AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
            manager = new SecureCredentialsManager(this, apiClient, new SharedPreferencesStorage(this));
        }
        try {
        // Decode the JWT
        String[] parts = mIdToken.split("\\.");
        String base64Desc = parts[1];
        byte[] decValue = Base64.decode(base64Desc.replaceAll("-", "+").replaceAll("_", "/"), Base64.DEFAULT);
        String descString = new String(decValue, "UTF-8");

            Gson gson = new Gson();
            Map descMap = gson.fromJson(descString, Map.class);

            Set<Map.Entry> entrys = descMap.entrySet();
            for (Map.Entry entry : entrys) {
                if (!((String) entry.getKey()).endsWith("app_metadata")) {
                    Util.stopLoadingAnimation();
                    continue;
                }

                ArrayList gids = new ArrayList<>();
                Map amap = (Map) entry.getValue();
                if (amap.containsKey("subscriptions")) {
                    ArrayList<Map> subscriptionList = (ArrayList<Map>) amap.get("subscriptions");
                    for (Map m : subscriptionList) {
                        // If the subscription includes the group id, add it
                        if (m.containsKey("gid")) {
                            gids.add(m.get("gid"));
                        }
                    }
                    // Validate the subscription with the server
                    mPaymentHandler.startAppMetadataValidation(amap);
                } else {
                    Util.stopLoadingAnimation();
                }
                Util.setAuth0GroupIds(gids);
                break;
            }

            //Show the success message
            View successView = findViewById(R.id.providers_success_view);
            successView.setVisibility(View.VISIBLE);

        } catch (UnsupportedEncodingException e) {
            Log.d("auth0", e.toString());
            Util.setAuth0GroupIds(null);
            Util.stopLoadingAnimation();
        }
    }

    /**
     * Starts the hosted Auth0 login. closeButtonClicked finishes the activity when valid
     * credentials already exist, but execution continues to the login request.
     */
    private void showAuth0Login() {

            if (mAuth0 == null) {
                mAuth0 = new Auth0(this);
                mAuth0.setOIDCConformant(true);
                mAuth0.setLoggingEnabled(true);
                AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
                manager = new SecureCredentialsManager(this, apiClient, new SharedPreferencesStorage(this));
            }
            if (manager.hasValidCredentials()) {
                closeButtonClicked(null);
            }

            Util.startLoadingAnimation(this);

            // The two failure callbacks clear the stored group ids, and the dialog overload also
            // shows the dialog it receives. Success decodes the token, stores the gids and saves
            // the credentials.
            AuthCallback callback = new AuthCallback() {

                @Override
                public void onFailure(@NonNull final Dialog dialog) {
                    // Show error Dialog to user
                    Log.d("auth0", "login failed");
                    dialog.show();
                    Util.setAuth0GroupIds(null);

                }

                @Override
                public void onFailure(final AuthenticationException exception) {
                    Log.d("auth0", "login failed " + exception);
                    Util.setAuth0GroupIds(null);
                }

                @Override
                public void onSuccess(@NonNull final Credentials credentials) {
                    // Store credentials and do Auth0 calls
                    try {
                        String[] parts = credentials.getIdToken().split("\\.");
                        String base64Desc = parts[1];
                        byte[] decValue = Base64.decode(base64Desc.replaceAll("-", "+").replaceAll("_", "/"), Base64.DEFAULT);
                        String descString = new String(decValue, "UTF-8");

                        Gson gson = new Gson();
                        Map descMap = gson.fromJson(descString, Map.class);

                        Set<Map.Entry> entrys = descMap.entrySet();
                        for (Map.Entry entry : entrys) {
                            if (!((String) entry.getKey()).endsWith("app_metadata")) {
                                continue;
                            }

                            ArrayList gids = new ArrayList<>();
                            Map amap = (Map) entry.getValue();
                            if (amap.containsKey("subscriptions")) {
                                ArrayList<Map> subscriptionList = (ArrayList<Map>) amap.get("subscriptions");
                                for (Map m : subscriptionList) {
                                    // If the subscription includes the group id, add it
                                    if (m.containsKey("gid")) {
                                        gids.add(m.get("gid"));
                                    }
                                }
                            }
                            // Unlike the other two decoding paths, this one stores the group ids
                            // first and starts validation even when the metadata has no
                            // subscriptions key.
                            Util.setAuth0GroupIds(gids);
                            mPaymentHandler.startAppMetadataValidation(amap);
                            break;
                        }

                        AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
                        SecureCredentialsManager credentialsManager = new SecureCredentialsManager(ProvidersActivity.this, apiClient, new SharedPreferencesStorage(ProvidersActivity.this));
                        // Saves the new credentials after the group ids have been extracted from
                        // them.
                        credentialsManager.saveCredentials(credentials);
                    } catch (UnsupportedEncodingException e) {
                        Log.d("auth0", e.toString());
                        Util.setAuth0GroupIds(null);
                    }

                }
            };

            // Scheme, scope and audience come from string resources, and any extra authorize
            // parameters come from Util.
            WebAuthProvider.login(mAuth0)
                    .withScheme(getString(R.string.com_auth0_scheme))
                    .withScope(getString(R.string.com_auth0_scope))
                    .withAudience(getString(R.string.com_auth0_audience))
                    .withParameters(Util.getAuth0Parameters(getResources()))
                    .start(this, callback);

    }

    /**
     * Replaces the login and registration layers with the account view. It lists the titles of
     * menu groups whose external id is among the stored Auth0 group ids.
     */
    private void showAuth0Logout() {

        findViewById(R.id.providers_login).setVisibility(View.GONE);
        findViewById(R.id.providers_registration).setVisibility(View.GONE);

        ArrayList<String> gids = Util.getAuth0GroupIds();
        String activatedGroupNames = "";

        if (gids != null) {
            for (String gid : Util.getAuth0GroupIds()) {
                // Each gid is matched against CoverManager's menu groups by external id, and gids
                // with no match are skipped. For example, gid "a" and a group with external id "a"
                // titled "Weekly" add "\n•    Weekly".
                for (GroupWithLatestIssueDownloadApiCall.Group g : CoverManager.getMenuGroups()) {
                    if (g.getExternal_id().equals(gid)) {
                        activatedGroupNames = activatedGroupNames + "\n•    " + g.getTitle();
                        break;
                    }
                }
            }
        }
        TextView titleTextView = (TextView) findViewById(R.id.providers_logout_title);
        TextView logoutTextView = (TextView) findViewById(R.id.providers_logout_description);

        // An empty list shows the Auth0 hint as the title and hides the description.
        if (activatedGroupNames.length() > 0) {
            titleTextView.setText(getResources().getString(R.string.PAK_loggedin_list_key));
            logoutTextView.setText(activatedGroupNames);
            logoutTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setText(getResources().getString(R.string.auth0_hint));
            logoutTextView.setVisibility(View.GONE);
        }
        findViewById(R.id.providers_profile_button).setVisibility(View.VISIBLE);
        findViewById(R.id.providers_logout_list).setVisibility(View.VISIBLE);

        TextView titleView = (TextView) findViewById(R.id.providers_title);
        titleView.setText(R.string.PAK_your_account_key);
    }

    /**
     * Splits mProviders into activated and not-activated entries. Activated group names form the
     * logout description, and the rest fill the recycler list of providers still to log in to.
     */
    private void showProvidersList() {

        findViewById(R.id.providers_login).setVisibility(View.GONE);
        findViewById(R.id.providers_registration).setVisibility(View.GONE);

        boolean isActivated = false;
        boolean hasNotActivated = false;
        List<MagazineProductsApiCall.MagazineProductExtsub> providersWithoutLogin = new ArrayList<>();
        String activatedGroupNames = "";
        // For example, providers A (activated) and B (not activated) show the logout layer with
        // "\n•    " followed by A's group name, and a list containing only B.
        for (int i = 0; i < mProviders.size(); i++) {
            MagazineProductsApiCall.MagazineProductExtsub mpe = mProviders.get(i);
            if (mpe.isActivated()) {
                isActivated = true;
                activatedGroupNames = activatedGroupNames + "\n•    " + mpe.getGroup_name();
            } else {
                providersWithoutLogin.add(mpe);
                hasNotActivated = true;
            }
        }

        if (isActivated) {
            //Show the logout layer
            findViewById(R.id.providers_logout_list).setVisibility(View.VISIBLE);
            TextView logoutTextView = (TextView) findViewById(R.id.providers_logout_description);
            logoutTextView.setText(activatedGroupNames);
        } else {
            //Hide the logout layer
            findViewById(R.id.providers_logout_list).setVisibility(View.GONE);
        }

        // The recycler and its adapter are set up only when at least one provider is not
        // activated; the adapter receives this activity.
        if (hasNotActivated) {
            //Show the alternative login layer
            findViewById(R.id.providers_list).setVisibility(View.VISIBLE);
            mRecyclerView = (RecyclerView) findViewById(R.id.providers_not_activated_recycler_view);
            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new ProvidersAdapter(providersWithoutLogin, this);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            //hide the alternative login layer
            findViewById(R.id.providers_list).setVisibility(View.GONE);
        }

        TextView titleView = (TextView) findViewById(R.id.providers_title);
        titleView.setText(R.string.PAK_your_account_key);
    }

    /**
     * Fills the login form from the provider's fields and records the provider as selected. It is
     * called from loadProvidersList when a group id was requested.
     */
    public void showLoginView(MagazineProductsApiCall.MagazineProductExtsub provider) {
        mSelectedProvider = provider;
        findViewById(R.id.providers_list).setVisibility(View.GONE);
        findViewById(R.id.providers_logout_list).setVisibility(View.GONE);
        findViewById(R.id.providers_login).setVisibility(View.VISIBLE);
        View registrationView = findViewById(R.id.providers_registration);
        registrationView.setVisibility(View.VISIBLE);

        TextView titleView = (TextView) findViewById(R.id.providers_title);
        titleView.setText(mSelectedProvider.getLoginpage_headline());

        //Set the title
        TextView loginTitleTextView = (TextView) findViewById(R.id.providers_login_title);
        loginTitleTextView.setText(mSelectedProvider.getLoginpage_form_title());

        //Set the label for user code
        TextView loginCodeTextView = (TextView) findViewById(R.id.providers_login_code);
        loginCodeTextView.setText(mSelectedProvider.getCodeName());

        //Set up the EditText for the user code
        EditText loginCodeEditText = (EditText) findViewById(R.id.providers_login_code_edit);
        loginCodeEditText.setInputType(mSelectedProvider.getCodeInputType());

        //Show the label and EditText only if needed
        if (mSelectedProvider.getCodeParamName() != null && !mSelectedProvider.getCodeParamName().equals("")) {
            TextView loginCodeParamTextView = (TextView) findViewById(R.id.providers_login_code_param);
            loginCodeParamTextView.setText(mSelectedProvider.getCodeParamName());
            loginCodeParamTextView.setVisibility(View.VISIBLE);
            EditText loginCodeParamEditText = (EditText) findViewById(R.id.providers_login_code_param_edit);
            loginCodeParamEditText.setVisibility(View.VISIBLE);
            //Set up the EditText for the user code parameter
            loginCodeParamEditText.setInputType(mSelectedProvider.getCodeParamInputType());
        }

        //Set up the button label
        TextView loginButtonTextView = (TextView) findViewById(R.id.providers_login_button);
        loginButtonTextView.setText(mSelectedProvider.getLoginpage_button_label());

        //Show the forget password button
        if (mSelectedProvider.getForget_password_url() != null && !mSelectedProvider.getForget_password_url().equals("")) {
            TextView forgetPasswordTextView = (TextView) findViewById(R.id.providers_login_forget);
            forgetPasswordTextView.setText(mSelectedProvider.getForget_password_label() + " \u2192");
            forgetPasswordTextView.setVisibility(View.VISIBLE);
        }

        //Set the description text
        TextView loginDescription = (TextView) findViewById(R.id.providers_login_description);
        loginDescription.setText(mSelectedProvider.getDescription());

        //Handle the (optional) registration form
        if (mSelectedProvider.getWebButtonUrl() != null && !mSelectedProvider.getWebButtonUrl().equals("")) {
            registrationView.setVisibility(View.VISIBLE);
            TextView registrationTitleTextView = (TextView) findViewById(R.id.providers_registration_title);
            registrationTitleTextView.setText(mSelectedProvider.getHeadline());
            TextView registrationDescriptionTextView = (TextView) findViewById(R.id.providers_registration_description);
            registrationDescriptionTextView.setText(mSelectedProvider.getWebDescription());
            TextView registrationButtonTextView = (TextView) findViewById(R.id.providers_registration_button);
            registrationButtonTextView.setText(mSelectedProvider.getWebButton());
        } else {
            registrationView.setVisibility(View.GONE);
        }
    }

    /**
     * Show a web view window with the url
     *
     * @param url
     */
    private void showWebView(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // WebViewActivity reads the URL under this extra key, and profileButtonClicked uses the
        // same key.
        intent.putExtra("com.zenratra.startup.URL_STRING", url);
        startActivity(intent);
    }

    /*
    Loads the providers list, then shows either the login view of the requested group or the list of providers.
    */
    private void loadProvidersList() {
        // The request runs on a thread pool, and the listener stops the spinner in every outcome.
        Util.startLoadingAnimation(this);
        PrintAboConnectionListProviders apiCall = new PrintAboConnectionListProviders(this);
        apiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<MagazineProductsApiCall.MagazineProductExtsub>>() {
            @Override
            public void onCallFinished(String callerTag, List<MagazineProductsApiCall.MagazineProductExtsub> result,
                                       int cachePolicy) {
                Util.stopLoadingAnimation();
                mProviders = result;
                // When a group id was requested, only the first provider with that group id gets
                // its form opened. If none matches, the spinner stops and no provider form is
                // opened.
                if (mGroupId != null) {
                    //Go straight to the input mode of the specified group
                    for (int i = 0; i < result.size(); i++) {
                        MagazineProductsApiCall.MagazineProductExtsub thisProvider = result.get(i);
                        if (thisProvider.getGroup_id().equals(mGroupId)) {
                            showLoginView(thisProvider);
                            break;
                        }
                    }
                } else {
                    showProvidersList();
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String callerTag) {
                // Both the retry case and the abort case only stop the spinner; mProviders keeps
                // its previous value.
                Util.stopLoadingAnimation();
            }

            @Override
            public void onCallAborted(String callerTag, boolean errorSetByServer, int errorCode,
                                      String errorDescription) {
                Util.stopLoadingAnimation();
            }

        });
        apiCall.executeOnThreadPool();
    }

}
