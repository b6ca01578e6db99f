/*
 * Hosts the new storefront screen: a custom toolbar with menu, website/epaper tabs and a login
 * button sits above a ViewFlipper whose child 0 is a NewStorefrontWebView and whose child 1 is the
 * epaper tab. onCreateView wires the views, picks the starting tab from the app settings,
 * registers with the hosting CoverManager activity, and either shows the login button at once
 * (Auth0) or fetches providers first. Cover, download and refresh callbacks arrive through
 * NewStorefrontEpaperListener and are forwarded to the storefront view when it exists. A shared
 * PaymentHandler is fetched lazily, given one listener that chains product-list requests magazine
 * by magazine, and that listener is removed in onDestroy.
 */
package com.zenratra.keosklib.cover.newstorefront;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.newstorefront.customviews.NewStorefrontDefaultView;
import com.zenratra.keosklib.cover.newstorefront.customviews.NewStorefrontWebView;
import com.zenratra.keosklib.cover.newstorefront.interfaces.NewStorefrontEpaperListener;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionListProviders;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import database.Purchase;

import java.util.ArrayList;
import java.util.List;

public class NewStorefrontFragment extends AbstractDefaultViewFragment implements NewStorefrontEpaperListener {

    public static int COVERS_PAGE_LENGTH=30;

    /**
     * Stays null until the providers call in onCreateView finishes, and that call runs only when
     * Auth0 is off; setPakButtonVisibility reads it to decide whether the storefront view may
     * still hide the login button.
     */
    private List<MagazineProductsApiCall.MagazineProductExtsub> mProviders = null;

    private ViewFlipper mViewFlipper;
    private RelativeLayout mToolbar;
    private LinearLayout mToolbarMidleContainer;
    private TextView mMenuButtonTextView;
    private Button mMenuButtonImage;

    private Button mWebsiteSwitchButton;
    private Button mEpaperSwitchButton;
    private TextView mLoginButton;

    private NewStorefrontDefaultView mStorefrontView;
    /**
     * Both fields are set together in initPaymentHandler; the same listener object is registered
     * as instance and purchase listener, so both must be removed together in onDestroy.
     */
    private PaymentHandler mPaymentHandler;
    private NewStorefrontPaymentHandlerInstanceListener mPaymentHandlerInstanceListener;
    /**
     * Used by the product listener to refresh the view only when products arrive for the centered
     * magazine, and by showCurrentIssue to open that issue.
     */
    private CoverItem mCenterCoverItem;
    /**
     * Last list delivered by onCoverflowDownload or onGroupCoversDownloadFinished; null before the
     * first delivery, and setPurchasedCovers skips a null list.
     */
    private CoverItemList mCoverItemList;

    // Cleared again in onDestroyView
    private Context mContext;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        
        // ADJUST_RESIZE makes the window shrink its content when the soft keyboard opens instead
        // of letting the keyboard cover it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View rootView = inflater.inflate(R.layout.new_storefront_fragment_container, container, false);
        
        mToolbar=rootView.findViewById(R.id.new_storefront_toolbar);
        mContext=getContext();
        mMenuButtonImage=mToolbar.findViewById(R.id.new_storefront_toolbar_menu_image);
        mMenuButtonTextView=mToolbar.findViewById(R.id.new_storefront_toolbar_menu_textview);
        mToolbarMidleContainer=(LinearLayout) mToolbar.findViewById(R.id.new_storefront_toolbar_middle_container);
        mWebsiteSwitchButton=mToolbar.findViewById(R.id.new_storefront_toolbar_website);
        mEpaperSwitchButton=mToolbar.findViewById(R.id.new_storefront_toolbar_epaper);
        mLoginButton=mToolbar.findViewById(R.id.new_storefront_toolbar_login);

        // Called before any callback can need mPaymentHandler, so later handlers such as
        // onMagazineProductsDownloadAborted can use it without a null check.
        initPaymentHandler();

        //hides the standard KEOSK toolbar
        ((CoverManager) getActivity() ).hideMainToolbar();

        mViewFlipper=rootView.findViewById(R.id.new_storefront_flipper_container);

        mStorefrontView =(NewStorefrontDefaultView) mViewFlipper.findViewById(R.id.new_storefront_epaper_fragment);
        // The data source comes from the base class; registering this fragment as epaper listener
        // routes the view's requests back here.
        mStorefrontView.setDataSource(mMagazineOverviewDatasource);
        mStorefrontView.setEpaperListener(NewStorefrontFragment.this);

        // The built in menu can be used instead of the custom Android Menu (the hamburger Button)
        if(AppConfig.getInstance().getAppSettings()!=null){
            if(AppConfig.getInstance().getAppSettings().useHamburgerButton()) {
                mMenuButtonImage.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.THREE_DZ_FONT));
                mMenuButtonImage.setVisibility(View.VISIBLE);
            }else {
                mMenuButtonTextView.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.LATO_REGULAR));
                mMenuButtonTextView.setVisibility(View.VISIBLE);
            }
        }else{
            //by default if not set inside the app settings
            mMenuButtonImage.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.THREE_DZ_FONT));
            mMenuButtonImage.setVisibility(View.VISIBLE);
        }
        

        // Shared by both menu buttons since only one of them is shown at a time.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CoverManager) getActivity()).toggleMenu();
            }
        };
        mMenuButtonImage.setOnClickListener(onClickListener);
        mMenuButtonTextView.setOnClickListener(onClickListener);


        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPakButtonClicked();
            }
        });

        // Each branch acts only when the other tab is on screen, so tapping the active tab neither
        // switches nor tracks an event. The chosen button gets the underline flag OR-ed in, while
        // the other button's paint flags are reset to 0, which clears every paint flag, not only
        // the underline.
        View.OnClickListener switchButtonClickListener= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v==mWebsiteSwitchButton){
                    if(mViewFlipper.getDisplayedChild()==1){
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.WEBSITETAB_CLICK, null, 0, null);
                        mViewFlipper.setDisplayedChild(0);
                        mWebsiteSwitchButton.setPaintFlags(mWebsiteSwitchButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        mWebsiteSwitchButton.setTextColor(Color.parseColor("#3d3d3d"));
                        mEpaperSwitchButton.setPaintFlags(0);
                        mEpaperSwitchButton.setTextColor(Color.parseColor("#9E9E9E"));
                    }
                }
                if(v==mEpaperSwitchButton){
                    if(mViewFlipper.getDisplayedChild()==0){
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.EPAPERTAB_CLICK, null, 0, null);
                        mViewFlipper.setDisplayedChild(1);
                        mEpaperSwitchButton.setPaintFlags(mEpaperSwitchButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        mEpaperSwitchButton.setTextColor(Color.parseColor("#3d3d3d"));
                        mWebsiteSwitchButton.setPaintFlags(0);
                        mWebsiteSwitchButton.setTextColor(Color.parseColor("#9E9E9E"));
                    }
                }
            }
        };

        // Defaults used when no app settings exist: start on the epaper tab and hide the website
        // button.
        String startWithView = "Epaper";
        boolean weblinkAvailable = false;
        AuthenticationAppSettings authAppSettings = AppConfig.getInstance().getAppSettings();

        if (authAppSettings != null) {
            startWithView = authAppSettings.getStartWithView();
            weblinkAvailable = authAppSettings.getWeblinkUrl() != null;
        }
        // Tabs appear only for a non-null start view on a DEFAULT fragment. With no settings,
        // startWithView stays "Epaper", so the tabs still show but only the epaper button is
        // visible, since weblinkAvailable stays false.
        if (startWithView != null && mTypeOfFragment == TypeOfFragment.DEFAULT) {

            mWebsiteSwitchButton.setOnClickListener(switchButtonClickListener);
            mEpaperSwitchButton.setOnClickListener(switchButtonClickListener);

            if(weblinkAvailable) {
                mWebsiteSwitchButton.setVisibility(View.VISIBLE);
            }
            mEpaperSwitchButton.setVisibility(View.VISIBLE);

            // Only the exact value "Webview" selects the web child; any other value, such as
            // "Epaper", selects child 1.
            if(startWithView.equals("Webview")){
                mViewFlipper.setDisplayedChild(0);
                mWebsiteSwitchButton.setPaintFlags(mWebsiteSwitchButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mWebsiteSwitchButton.setTextColor(Color.parseColor("#3d3d3d"));
                mEpaperSwitchButton.setTextColor(Color.parseColor("#9E9E9E"));
            }else{
                mViewFlipper.setDisplayedChild(1);
                mEpaperSwitchButton.setPaintFlags(mEpaperSwitchButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mEpaperSwitchButton.setTextColor(Color.parseColor("#3d3d3d"));
                mWebsiteSwitchButton.setTextColor(Color.parseColor("#9E9E9E"));
            }
            mToolbarMidleContainer.setVisibility(View.VISIBLE);
        }else{
            // Non-default fragments or a null start view always show the epaper child, with the
            // whole tab bar hidden.
            mViewFlipper.setDisplayedChild(1);
            mToolbarMidleContainer.setVisibility(View.GONE);
            mEpaperSwitchButton.setPaintFlags(mEpaperSwitchButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        getContext().getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);

        // The activity is cast to CoverManager throughout this class; this check turns a wrong
        // host into an explicit RuntimeException before onFragmentIsVisible reports this fragment
        // and its type.
        if (!(getActivity() instanceof CoverManager)) {
            throw new RuntimeException("The getActivity() function should return a instance of CoverManager");
        }
        ((CoverManager) getActivity()).onFragmentIsVisible( this, mTypeOfFragment);

        // With Auth0 the login button is shown immediately. Otherwise it is made visible only in
        // onCallFinished; the abort and resend callbacks do nothing, so on failure the button
        // keeps its layout visibility.
        if (AppConfig.getInstance().getUseAuth0()) {
            mLoginButton.setVisibility(View.VISIBLE);
        } else {
            PrintAboConnectionListProviders preCall = new PrintAboConnectionListProviders(mContext);
            preCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<MagazineProductsApiCall.MagazineProductExtsub>>() {
                @Override
                public void onCallNeedsToBeSentAgain(String requestTag) {
                }

                @Override
                public void onCallAborted(String requestTag, boolean isConnectionError, int errorCode, String errorMessage) {
                }

                @Override
                public void onCallFinished(String requestTag, List<MagazineProductsApiCall.MagazineProductExtsub> response, int statusCode) {
                    // Stored even when null or empty; setPakButtonVisibility then still lets the
                    // storefront view toggle the button.
                    mProviders = response;
                    mLoginButton.setVisibility(View.VISIBLE);
                }
            });
            preCall.executeOnThreadPool();
        }
        return rootView;
    }

    /**
     * Runs its body at most once per fragment instance. The ActivityPasser looks up the activity
     * each time the handler calls it, so the handler always gets the fragment's current activity,
     * or null while detached.
     */
    public void initPaymentHandler() {
        if (mPaymentHandler == null) {
            mPaymentHandlerInstanceListener = new NewStorefrontPaymentHandlerInstanceListener();
            mPaymentHandler=(PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
                @Override
                public Activity getActivity() {
                    return NewStorefrontFragment.this.getActivity();
                }
            }));
            mPaymentHandler.addPaymentHandlerInstanceListener(mPaymentHandlerInstanceListener);
            mPaymentHandler.setPaymentHandlerPurchaseListener(mPaymentHandlerInstanceListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The returned instance is discarded; mPaymentHandler keeps the reference set in
        // initPaymentHandler, and this call only hands getInstance a passer that points at this
        // fragment.
        PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return NewStorefrontFragment.this.getActivity();
            }
        });
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // From here on, onPakButtonClicked and showCurrentIssue get a null context, so they depend
        // on the view being alive.
        mContext = null;
    }

    /**
     * Tracks the click, then either opens ProvidersActivity directly (no Auth0) or goes through
     * Auth0: stored valid credentials open it without a token, otherwise a web login runs first
     * and its success opens it with the id token.
     */
    public void onPakButtonClicked() {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.ACCOUNT_CLICK, null, 0, null); 
        
        if (AppConfig.getInstance().getUseAuth0()) {
            Auth0 account = new Auth0(mContext);
            account.setOIDCConformant(true);
            account.setLoggingEnabled(true);
            AuthenticationAPIClient auth0Client = new AuthenticationAPIClient(account);
            // Credentials are kept in the library's SharedPreferencesStorage, so a login saved in
            // onSuccess is seen by hasValidCredentials on the next click.
            final SecureCredentialsManager credentialsManager = new SecureCredentialsManager(mContext, auth0Client, new SharedPreferencesStorage(mContext));
            if(credentialsManager.hasValidCredentials()){
                Intent providerIntent = new Intent(mContext, ProvidersActivity.class);
                startActivity(providerIntent);
            }else{
                // Both failure paths clear the stored Auth0 group ids, so a failed login leaves no
                // group ids set.
                AuthCallback callback = new AuthCallback() {
                    @Override
                    public void onFailure(@NonNull final Dialog dialog) {
                        Log.d("auth0", "login failed");
                        // The dialog variant shows the error dialog that the library hands in.
                        dialog.show();
                        Util.setAuth0GroupIds(null);
                    }

                    @Override
                    public void onFailure(final AuthenticationException exception) {
                        Log.d("auth0", "login failed " + exception);
                        Util.setAuth0GroupIds(null);
                    }

                    @Override
                    public void onSuccess(@NonNull Credentials credentials) {
                        // The credentials are saved before the activity starts, so a later click
                        // takes the hasValidCredentials branch and skips the web login.
                        credentialsManager.saveCredentials(credentials);
                        Intent providerIntent = new Intent(mContext, ProvidersActivity.class);
                        providerIntent.putExtra("id_token",credentials.getIdToken());
                        startActivity(providerIntent);
                    }
                };
                // The scheme, scope, audience and extra parameters all come from app resources;
                // start casts mContext to Activity, so it needs the fragment's context to be an
                // Activity.
                WebAuthProvider.init(account)
                        .withScheme(getResources().getString(R.string.com_auth0_scheme))
                        .withScope(getResources().getString(R.string.com_auth0_scope))
                        .withAudience(getResources().getString(R.string.com_auth0_audience))
                        .withParameters(Util.getAuth0Parameters(getResources()))
                        .start((Activity) mContext, callback);
            }
        } else {
            Intent providerIntent = new Intent(mContext, ProvidersActivity.class);
            startActivity(providerIntent);
        }
    }

    /**
     * Prefers the fragment's own context and falls back to alterContext only when detached. Each
     * cover whose mag id equals a purchase's mag id is marked not for sale; nothing changes if the
     * database read fails or either list is null. Example: purchases for A and C over covers A, B,
     * C leave only B for sale. Cover mag ids must be non-null, because equals is called on them.
     */
    private void setPurchasedCovers(CoverItemList coiL, Context alterContext) {
        Context tempContext = alterContext;
        if (getContext() != null) {
            tempContext = getContext();
        }
        DatabaseFacade.DatabaseResponse dbResponse=new DatabaseFacade.DatabaseResponse();
        List<Purchase> purchasesList= DatabaseFacade.getPurchases(dbResponse,tempContext);
        if(dbResponse.status == DatabaseFacade.Status.SUCCESS && purchasesList != null && coiL != null) {
            // Mark purchased covers as no longer for sale
            List<CoverItem> coI = coiL.getCoverItems();
            for (Purchase purchase : purchasesList) {
                for (CoverItem cover : coI) {
                    if (cover.getMagId().equals(purchase.getMagID())) {
                        cover.setForSale(false);
                    }
                }
            }
        }
    }

    /**
     * The handler filters the list down to covers still needing products; only the first is
     * requested and marked as processing by its external id. The listener below calls this method
     * again after every result, so products load one magazine at a time until the filtered list is
     * empty.
     */
    public void downloadMagazineProductsList(CoverItemList coverItemList) {
        initPaymentHandler();
        CoverItemList magProductToDownload=(mPaymentHandler.getMagazineProductToDownloadList(coverItemList));
        if(magProductToDownload.getCoverItems().size()>0){
            mMagazineOverviewDatasource.onMagazineProductRequested(magProductToDownload.getCoverItems().get(0), false);
            mPaymentHandler.setProductProcessingForMag(magProductToDownload.getCoverItems().get(0).getMagazineExternalId());
        }
    }

    public PaymentHandler getmPaymentHandler() {
        return mPaymentHandler;
    }

    /**
     * Ignored when Auth0 is on. Otherwise the view may toggle the button only while no providers
     * are known; once providers arrive, it stays visible.
     */
    @Override
    public void setPakButtonVisibility(int nvisibility) {
        if(!AppConfig.getInstance().getUseAuth0()) {
            if (mProviders == null || mProviders.size() <= 0) {
                mLoginButton.setVisibility(nvisibility);
            }
        }
    }
    
    @Override
    public void setCenterCoverItem(CoverItem mCenterCoverItem) {
        this.mCenterCoverItem = mCenterCoverItem;
    }

    @Override
    public CoverItemList getCoverItemList() {
        return this.mCoverItemList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared handler outlives this fragment, so its listeners are taken back here.
        if (mPaymentHandler != null) {
            mPaymentHandler.removePaymentHandlerInstanceListener(mPaymentHandlerInstanceListener);
            mPaymentHandler.removePaymentHandlerPurchaseListener(mPaymentHandlerInstanceListener);
        }

        //shows the standard KEOSK toolbar again in case the parent activity is left leaving this fragment
        ((CoverManager) getActivity()).showMainToolbar();
    }

    /**
     * Back presses reach the web view only while child 0 is shown; returning false lets the caller
     * handle back on the epaper tab.
     */
    @Override
    public boolean onBackPressed() {
        boolean webviewConsumedBackPress = false;
        if (mViewFlipper.getDisplayedChild() == 0) {
            //webview is active notify it about the back press and check if the journey should be ended
            NewStorefrontWebView webView = (NewStorefrontWebView) mViewFlipper.getChildAt(0);
            if (webView != null){
                webviewConsumedBackPress = webView.onBackPressed();
            }
        }
        return webviewConsumedBackPress;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCoverflowDownload(CoverItemList coverItemList) {
        // The list is stored before the null check, so refresh and product chaining work even if
        // the view is missing.
        mCoverItemList=coverItemList;
        if(mStorefrontView !=null){
            mStorefrontView.setFragmentType(mTypeOfFragment);
            mStorefrontView.onCoverflowDownload(coverItemList);
        }
    }
    @Override
    public void downloadInProgressList(ArrayList<String> downloadsInProgressList) {
        if(mStorefrontView !=null){
            mStorefrontView.downloadInProgressList(downloadsInProgressList);
        }
    }

    @Override
    public void downloadFailedNoInternetConnection(String magId) {
        if(mStorefrontView !=null){
            mStorefrontView.downloadFailedNoInternetConnection(magId);
        }
    }

    @Override
    public void downloadFailedXmlCorrupt(String magId) {
        if(mStorefrontView !=null){
            mStorefrontView.downloadFailedXmlCorrupt(magId);
        }
    }

    @Override
    public void downloadFinished(String magId) {
        if(mStorefrontView !=null){
            mStorefrontView.downloadFinished(magId);
        }
    }

    @Override
    public void downloadStopped(String magId) {
        if(mStorefrontView !=null){
            mStorefrontView.downloadStopped(magId);
        }
    }

    @Override
    public void onUnloadFinished(String magId) {
        if(mStorefrontView !=null){
            mStorefrontView.onUnloadFinished(magId);
        }
    }

    @Override
    public void onRefreshRequest() {
        // Passing null means that when the fragment is detached, the database read gets a null
        // context; onRefreshRequestWithContext supplies a fallback for that case.
        setPurchasedCovers(mCoverItemList, null);
        if(mStorefrontView !=null){
            mStorefrontView.onRefreshRequest();
        }
    }


    @Override
    public void onRefreshRequestWithContext(Context alterContext) {
        setPurchasedCovers(mCoverItemList, alterContext);
        if(mStorefrontView !=null){
            mStorefrontView.onRefreshRequest();
        }
    }

    @Override
    public void onUpdateProgress(String magId, int progress, int max, boolean startProgressBar) {
        if(mStorefrontView !=null){
            mStorefrontView.onUpdateProgress(magId, progress, max);
        }
    }

    @Override
    public void hideMenu() {

    }

    @Override
    public void onGroupCoversDownloadFinished(CoverItemList coverItemList) {
        // Unlike onCoverflowDownload, this also resets the view to the start: it centers the first
        // cover, scrolls the archive to position 0 and hides the left button.
        mCoverItemList=coverItemList;

        if(mStorefrontView !=null){
            mStorefrontView.setFragmentType(mTypeOfFragment);
            mStorefrontView.onCoverflowDownload(coverItemList);

            // An empty group list centers no cover.
            CoverItem centerCover=coverItemList.getCoverItems().isEmpty() ? null : coverItemList.getCoverItems().get(0);
            mStorefrontView.setCenterCover(centerCover);
            mStorefrontView.archiveScrollToPosition(0);
            mStorefrontView.setArchiveButtonsVisibility();
            mStorefrontView.setLeftButtonBisibility(false);
        }
    }

    @Override
    public void onGroupCoversDownloadFailed() {
    }

    /**
     * The handler receives the response even when it is null; the processing mark is cleared only
     * for a non-null response, whose cover supplies the external id.
     */
    @Override
    public void onMagazineProductsRecived(MagazineProductsApiCall.MagazineProductsResponse response) {
        initPaymentHandler();
        mPaymentHandler.addMagazineProducts(response);
        if(response!=null) {
            mPaymentHandler.removeProductProcessingForMag(response.getCoverItem().getMagazineExternalId());
        }
        if(mStorefrontView !=null){
            mStorefrontView.onMagazineProductsReceived(response);
        }
    }

    /**
     * Clearing the mark lets the same magazine be requested again later; this relies on
     * initPaymentHandler having run in onCreateView.
     */
    @Override
    public void onMagazineProductsDownloadAborted(CoverItem coverItem) {
        if(coverItem!=null) {
            mPaymentHandler.removeProductProcessingForMag(coverItem.getMagazineExternalId());
        }
    }

    /**
     * Switches to the epaper tab, centers the first cover and opens it for reading if it is not
     * for sale or the database records it as purchased; with no covers, only the tab switches.
     */
    @Override
    public void showCurrentIssue() {
        mViewFlipper.setDisplayedChild(1);
        mEpaperSwitchButton.setPaintFlags(mEpaperSwitchButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mEpaperSwitchButton.setTextColor(Color.parseColor("#3d3d3d"));
        mWebsiteSwitchButton.setPaintFlags(0);
        mWebsiteSwitchButton.setTextColor(Color.parseColor("#9E9E9E"));
        if (mCoverItemList != null && mCoverItemList.getCoverItems().size() > 0) {
            CoverItem cI = mCoverItemList.getCoverItems().get(0);
            this.setCenterCoverItem(cI);
            mStorefrontView.setCenterCover(cI);
            // indexOf of the list's own first element yields 0, so the archive always scrolls to
            // the start.
            int coverIndex = mCoverItemList.getCoverItems().indexOf(cI);
            mStorefrontView.archiveScrollToPosition(coverIndex);
            // The read request passes mCenterCoverItem, which setCenterCoverItem has just set to
            // cI.
            if (!cI.isForSale() || DatabaseFacade.wasMagazinePurchased(null, mContext, cI.getMagId()) ) {
                mMagazineOverviewDatasource.onReadMagazineRequest(mCenterCoverItem);
            }
        }
    }

    /**
     * Same tab styling as showCurrentIssue, but leaves the centered cover and scroll position
     * unchanged.
     */
    @Override
    public void showEpaperList() {
        mViewFlipper.setDisplayedChild(1);
        mEpaperSwitchButton.setPaintFlags(mEpaperSwitchButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mEpaperSwitchButton.setTextColor(Color.parseColor("#3d3d3d"));
        mWebsiteSwitchButton.setPaintFlags(0);
        mWebsiteSwitchButton.setTextColor(Color.parseColor("#9E9E9E"));
    }


    @Override
    public void setAdsList(List<String> ads) {
        // Unlike the other forwarders, this has no null check on the storefront view.
        mStorefrontView.setAdsList(ads);
    }

    @Override
    public void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse downloadResponse) {
        //unused
    }

    @Override
    public void onArticleIndexCallNeedsToBeSentAgain() {
        //unused
    }

    @Override
    public void onArticleIndexDownloadFailed() {
        //unused
    }

    /**
     * Both product callbacks restart downloadMagazineProductsList, so a failure for one magazine
     * does not stop the rest of the chain; the view is refreshed only when the finished magazine
     * is the centered one.
     */
    private class NewStorefrontPaymentHandlerInstanceListener implements PaymentHandler.PaymentHandlerInstanceListener, PaymentHandler.PaymentHandlerPurchaseListener {

        @Override
        public void onProductsReceivedSuccess(String magId) {
            // magId must be non-null, because equals is called on it.
            if (mCenterCoverItem != null && magId.equals(mCenterCoverItem.getMagId())) {
                mStorefrontView.onRefreshRequest();
            }
            downloadMagazineProductsList(mCoverItemList);
        }

        @Override
        public void onProductsReceivedFailed() {
            downloadMagazineProductsList(mCoverItemList);
        }

        @Override
        public void onPurchaseSuccess(int purchaseId) {
            // Unused
        }

        @Override
        public void onCodeAlreadyAssigned(String magId, boolean needsToWait, String currentReadingGroupId, String code) {
            // Unused
        }

        @Override
        public void onPrintAboValidationError(String code) {
            // Unused
        }

        @Override
        public void onPrintAboValidationSuccess() {
            // Unused
        }

    }
}
