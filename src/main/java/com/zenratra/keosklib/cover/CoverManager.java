/*
 * Runs the app's main storefront screen: it hosts one overview fragment, a side-drawer menu and
 * the viewer launches, and it binds two services whose callbacks it forwards to that fragment
 * through mMagazineOverviewInterface. onCreate must run in order: it sets the layout, adds the
 * fragment, reads deeplink extras, creates the service connections and binds, then builds the menu
 * in init, because the connection callbacks and init both read the views and fields set before
 * them. Issue downloads are tracked as magazine ids in mDownloadInProgress and persisted in the
 * Temp table so runPendingDownloads can resume them once the download service connects. Tiles send
 * open, delete and download requests as local broadcasts, and viewer results under request code
 * 101 can relaunch the viewer in another mode.
 */
package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.AbstractConnectionMonitoringActivity;
import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.WebViewActivity;
import com.zenratra.keosklib.bookmark.BookmarkCustomView;
import com.zenratra.keosklib.bookmark.BookmarkListItem;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment.TypeOfFragment;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.cover.interfaces.MenuGroupsDelegateInterface;
import com.zenratra.keosklib.cover.newstorefront.NewStorefrontFragment;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.download.UnloadDownloadedMagazine;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.mainmenu.DownloadsActivity;
import com.zenratra.keosklib.mainmenu.RecommendationsActivity;
import com.zenratra.keosklib.payment.Constants.PaymentResponseActions;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.PaymentResponseHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.GroupsAdApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Paths.MediaNotMountedException;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.MagazineViewer;

import database.Bookmark;
import database.Download;
import database.Magazine;
import database.MagazineCoverAttributes;
import database.Purchase;
import database.Temp;
import database.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the data source and callback target for the overview fragment, the cover tasks
 * service, the magazine download service and the drawer's group rows. Nearly every callback
 * dereferences mMagazineOverviewInterface without a check, so it relies on setFragment having run
 * in onCreate before any service connects or any broadcast arrives.
 */
public class CoverManager extends AbstractConnectionMonitoringActivity implements ProgressUpdate, MagazineOverviewDatasource,
        CoverTasksService.CoverTasksListener,
        MenuGroupsDelegateInterface {

    /**
     * Each constant carries a dotted key string that getDataString returns unchanged.
     */
    public enum MetaDataStrings {
        MAIN_MENU_META_DATA("com.zenratra.cover.menu.main"),
        MINE_MENU_META_DATA("com.zenratra.cover.menu.mine"),
        SETTINGS_MENU_META_DATA("com.zenratra.cover.menu.settings");

        String mDataStrings;

        MetaDataStrings(String dataStrings) {
            this.mDataStrings = dataStrings;
        }

        public String getDataString() {
            return mDataStrings;
        }
    }

    /**
     * Equals the result of List.indexOf when an element is absent, and is also the fallback for a
     * missing "ActionOnCloseExtra", which then lands in the default case of the result switch.
     */
    public static final int INVALID_INDEX = -1;

    /**
     * Fallback for the "maxDownloads" preference when it was never saved; verifySpaceSize,
     * manageMemoryButtonClicked and maximumDownloadsButtonClicked all read it with this default.
     */
    public static final int DEFAULT_MAX_DOWNLOAD = 100;

    private static final String LOG_TAG = "com.zenratra.keosklib.cover.CoverManager";

    /**
     * onDownloadButtonPressed refuses a new download once mDownloadInProgress holds this many ids;
     * runPendingDownloads and magazineDownloadRestarted add ids without checking it.
     */
    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 3;

    public static final int DOWNLOAD_CATEGORY_ID = Integer.MAX_VALUE;

    /**
     * Passed as the category id when branded covers arrive in onBrandedCoversDownloadFinished.
     */
    public static final int BRANDED_APP_CATEGORY_ID = Integer.MIN_VALUE;

    /**
     * Tag given to every storefront fragment that setFragment puts into the main container.
     */
    private static final String CURRENT_FRAGMENT = "CurrentFragment";

    /**
     * Extras key under which a broadcast carries the CoverItem that mCoverItemBroadcastReceiver
     * reads.
     */
    public static final String COVER_MANAGER_BROADCAST_COVER_ITEM = "cover_manager_cover_item";

    public static final String COVER_MANAGER_BROADCAST_CATEGORY = "cover_manager_category";

    /**
     * The three action strings below choose which handler mCoverItemBroadcastReceiver calls: open
     * reads, delete unloads, download starts a download.
     */
    public static final String COVER_MANAGER_BROADCAST_ACTION_OPEN = "cover_manager_action_open";

    public static final String COVER_MANAGER_BROADCAST_ACTION_DELETE = "cover_manager_action_delete";

    public static final String COVER_MANAGER_BROADCAST_ACTION_DOWNLOAD = "cover_manager_action_download";

    /**
     * Matches the literal "maxDownloads" key used with the "MyDataDocument" preferences in this
     * class.
     */
    public static final String MAX_DOWNLOADS = "maxDownloads";

    /**
     * Static so getMenuGroups can return it without an instance; null until the first groups call
     * in init finishes, then rebuilt as a new list on each finish, holding only groups that have
     * at least one latest issue.
     */
    private static ArrayList<GroupWithLatestIssueDownloadApiCall.Group> mMenuGroups;

    /**
     * Set true in onServiceConnected and false on disconnect or unbind; loadData and
     * downloadMagazineProducts check it before touching mCoverDownloadService.
     */
    private boolean mCoverDownloadServiceIsBound;

    private CoverTasksService mCoverDownloadService;

    /**
     * Written by CoverPaymentResponseHandler when the billing support check finishes; false until
     * then.
     */
    public boolean mBillingSupported = false;

    /**
     * Counts resends of the article index call; shared by every ArticlesOverviewResponseListener
     * and reset to 0 when a call finishes or aborts.
     */
    private int mAuthentificateRetryCounter = 0;

    /**
     * Together with the next field, holds a product request made while the cover tasks service was
     * unbound; completeMagazineProductsDownload replays it and clears it.
     */
    private String mMagazineProductRequestedForMagId;

    private CoverItem mMagazineProductRequestedForCoverItem;

    /**
     * Holds the choice in the maximum-downloads dialog until OK saves it; seeded with the current
     * value so OK without a new choice keeps it.
     */
    private int mNewMaxMagazines;

    protected int mSelectedCategoryIndex;

    /**
     * The current storefront fragment; replaced by setFragment and setDefaultViewFragment, and
     * every overview update goes through it.
     */
    protected MagazineOverviewInterface mMagazineOverviewInterface;

    private MagazineInterface mMagazineDatabase;

    private DownloadInterface mDownloadDatabase;

    private MagazineCoverAttributesInterface mMagazineCoverAttributes;

    private BroadcastReceiver mCoverItemBroadcastReceiver;

    /**
     * Starts null, set to DEFAULT in onCreate after the first fragment is created, and to GROUP
     * while a single group is shown; reloads on connection or authentication only happen in
     * DEFAULT.
     */
    private AbstractDefaultViewFragment.TypeOfFragment mFragmentType;

    /**
     * Magazine ids of downloads this activity considers running; the same list object is passed to
     * the overview through downloadInProgressList and getDownloadInProgressList.
     */
    private ArrayList<String> mDownloadInProgress;

    private MagazineDownloadService mMagazineDownloadService;

    private boolean mMagazineDownloadServiceIsBound;

    private ServiceConnection mMagazineDownloadServiceConnection;

    private ServiceConnection mCoverDownloadServiceConnection;

    /**
     * True while the menu's version row shows the app version name, false while it shows the
     * active user's app id; versionButtonClicked flips it.
     */
    private boolean mShowVersionInMenu = true;

    /**
     * Copy of the cover last opened in the viewer; downloadMagazineProducts uses it when a request
     * names its magazine id.
     */
    private CoverItem mCurrentlyViewedMagazineCoverItem;

    private PaymentResponseHandler mPaymentResponseHandler;

    /**
     * Pages list taken from a viewer result and attached to every later viewer launch until a
     * newer result replaces it.
     */
    private int[] mPagesToCheck;

    private DrawerLayout mDrawer;

    private TextView mCategoryTitle;

    private BookmarkCustomView mBookmarkView;

    /**
     * Ad strings keyed by group id, filled when the groups ad call finishes; null before that.
     */
    private HashMap<String, String> mAdsMap;

    /**
     * Null means the storefront shows all groups; a group id means showGroupCovers loaded that
     * single group, which changes how covers reload and which ads are shown.
     */
    private String mLoadedGroupId = null;

    private RecyclerView mMenuShopRecyclerView;

    private RecyclerView.LayoutManager mMenuShopLayoutManager;

    private MenuGroupsAdapter mMenuShopAdapter;

    /**
     * Magazine external id from the "mag_ext_id" extra, requested from the cover tasks service
     * while AppConfig's deeplink flag is set.
     */
    private String mDeeplinkMagId;

    /**
     * Viewer page for a deeplink; 1 when extras exist but "page" is missing or not an integer, and
     * the int default 0 when the launch had no extras.
     */
    private int mDeeplinkPage;

    private CoverItemList mMagazineProductRequestedForCoverItemList = null;

    /**
     * Article overview list returned by the viewer; forwarded to the next launch only when its
     * external id matches that launch's magazine.
     */
    private ArticleSummaryList mArticleSummaryList;

    private String mArticleToOpen;

    private boolean mOpenSmarticleFromSwitch;

    /**
     * Set when a viewer launch starts and cleared in onActivityResult, so a second open request
     * before the viewer returns starts no second viewer.
     */
    private boolean mMagazineOpenEventHandled = false;

    private RelativeLayout mMainToolbar;

    /**
     * -1 until a cover request larger than one page arrives; purchase synchronization then reloads
     * that many covers instead of one page.
     */
    private int mCurrentDownloadedCoversNumber = -1;

    /**
     * May return null before the first groups call in init has finished.
     */
    public static ArrayList<GroupWithLatestIssueDownloadApiCall.Group> getMenuGroups() {
        return mMenuGroups;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The remaining steps depend on each other's order: views must exist before the drawer and
        // toolbar are used, and the fragment must exist before any service or broadcast callback
        // reaches it.
        super.onCreate(bundle);

        // ensure portrait orientation on smaller devices
        if (!Dimensions.isTablet(getResources())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // synchronize purchases (restore) once
        PaymentDispatcher.synchronizePurchases(this);
        mPaymentResponseHandler = new CoverPaymentResponseHandler(this);
        // The handler created above receives the three payment broadcasts below; onDestroy
        // unregisters it through PaymentDispatcher.
        IntentFilter paymentResponseActionsBroadcastFilter = new IntentFilter();
        paymentResponseActionsBroadcastFilter
                .addAction(PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
        paymentResponseActionsBroadcastFilter
                .addAction(PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString());
        paymentResponseActionsBroadcastFilter
                .addAction(PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
        PaymentDispatcher.registerBroadcastReceiver(this, mPaymentResponseHandler,
                paymentResponseActionsBroadcastFilter);

        // Must precede every findViewById call in this class, including those in init and the
        // service callbacks.
        setContentView(R.layout.main);
        mMainToolbar = (RelativeLayout) findViewById(R.id.main_toolbar);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Only onDrawerSlide does work; the other three callbacks are left empty.
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                View container = findViewById(R.id.main_container);
                View toolbar = findViewById(R.id.main_toolbar);
                // Shifts the content and toolbar by the opened part of the drawer, so they move
                // with it; a drawer 300 px wide at slideOffset 0.5 moves both by 150 px.
                container.setTranslationX(slideOffset * drawerView.getWidth());
                toolbar.setTranslationX(slideOffset * drawerView.getWidth());
                // Keeps the drawer drawn above the shifted content while it slides.
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // On first creation the fragment is added, because the container is still empty; on
        // re-creation from saved state it replaces the restored one.
        setFragment(ft, bundle != null);
        // The first category is selected on every creation, including re-creation from saved
        // state.
        mSelectedCategoryIndex = 0;

        if (mMagazineOverviewInterface != null) {
            mMagazineOverviewInterface.setDataSource(this);
        }

        // Deeplink extras are read here without checking AppConfig's deeplink flag, whereas
        // onNewIntent only reads them when the flag is set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String deeplinkMagId = extras.getString("mag_ext_id");
            if (deeplinkMagId != null) {
                mDeeplinkMagId = deeplinkMagId;
            }
            String deeplinkPage = extras.getString("page");
            mDeeplinkPage = 1;
            // For example "12" gives page 12, while "", "abc" or a missing value leave the page at
            // 1.
            if (deeplinkPage != null && !deeplinkPage.equals("") && Util.isInteger(deeplinkPage)) {
                mDeeplinkPage = Integer.parseInt(deeplinkPage);
            }
        }

        // Set after setFragment, so the first fragment is created while mFragmentType is still
        // null and receives no explicit type.
        mFragmentType = AbstractDefaultViewFragment.TypeOfFragment.DEFAULT;
        mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(CoverManager.this);
        mMagazineCoverAttributes = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(CoverManager.this);
        mMagazineDatabase = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(CoverManager.this);

        // Must exist before the services connect, since runPendingDownloads and the progress
        // callbacks read this list.
        mDownloadInProgress = new ArrayList<String>();

        // initialize toolbar title
        mCategoryTitle = (TextView) mMainToolbar.findViewById(R.id.category_title_text_view);
        mCategoryTitle.setTypeface(CustomFonts
                .getCustomFont(this, CustomFonts.CustomFontsType.OSWALD_REGULAR_FONT));

        AppConfig.getInstance();

        // On connection this activity registers as progress listener, marks the service bound and
        // immediately resumes downloads recorded in the Temp table.
        mMagazineDownloadServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleans up only if a connection was recorded; the listener is reset to null
                // before the reference is dropped.
                if (mMagazineDownloadServiceIsBound) {
                    // Detach our existing connection.
                    mMagazineDownloadService.addProgressUpdateListener(null);
                    mMagazineDownloadService = null;
                    mMagazineDownloadServiceIsBound = false;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mMagazineDownloadService = ((MagazineDownloadService.MagazineDownloadBinder) service)
                        .getService();
                mMagazineDownloadService.addProgressUpdateListener(CoverManager.this);
                mMagazineDownloadServiceIsBound = true;
                runPendingDownloads();
            }
        };

        // The bound flag is set before loadData because loadData does nothing while the flag is
        // false.
        mCoverDownloadServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (mCoverDownloadServiceIsBound) {
                    // Detach our existing connection.
                    mCoverDownloadService.addListener(null);
                    mCoverDownloadService = null;
                    mCoverDownloadServiceIsBound = false;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mCoverDownloadService = ((CoverTasksService.CoverTasksBinder) service).getService();
                mCoverDownloadService.addListener(CoverManager.this);
                mCoverDownloadServiceIsBound = true;
                loadData();
                // A deeplink launch asks for the linked cover as soon as the service is available;
                // onCoverInfoDownloadFinished then opens it.
                if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
                    mCoverDownloadService.downloadCoverInfo(mDeeplinkMagId);
                }
            }
        };

        // establish connection to  services
        doBindService();

        // The CoverItem is read from the extras before the action is checked, so every broadcast
        // must carry extras; an action other than the three known ones is ignored.
        mCoverItemBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                CoverItem coverItem = (CoverItem) bundle.get(COVER_MANAGER_BROADCAST_COVER_ITEM);
                if (intent.getAction().equals(COVER_MANAGER_BROADCAST_ACTION_OPEN)) {
                    onReadMagazineRequest(coverItem);
                } else if (intent.getAction().equals(COVER_MANAGER_BROADCAST_ACTION_DELETE)) {
                    onUnloadButtonPressed(coverItem);
                } else if (intent.getAction().equals(COVER_MANAGER_BROADCAST_ACTION_DOWNLOAD)) {
                    onDownloadButtonPressed(coverItem);
                }
            }
        };

        // register broadcast receiver
        IntentFilter coverItemBroadcastFilter = new IntentFilter();
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app's process
        // arrive; onDestroy unregisters it.
        coverItemBroadcastFilter.addCategory(COVER_MANAGER_BROADCAST_CATEGORY);
        coverItemBroadcastFilter.addAction(COVER_MANAGER_BROADCAST_ACTION_DELETE);
        coverItemBroadcastFilter.addAction(COVER_MANAGER_BROADCAST_ACTION_DOWNLOAD);
        coverItemBroadcastFilter.addAction(COVER_MANAGER_BROADCAST_ACTION_OPEN);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCoverItemBroadcastReceiver,
                coverItemBroadcastFilter);

        // Builds the drawer menu from the stored app settings; it runs again on every
        // configuration change.
        init();
    }

    /**
     * Always creates a new NewStorefrontFragment. Replace is used when switching and on
     * re-creation, add for the first fragment. commitAllowingStateLoss lets the transaction run
     * even after the state has been saved.
     */
    public void setFragment(FragmentTransaction ft, boolean animated) {
        // A new fragment is built on every call; the animated flag only chooses replace (true)
        // over add (false), and onCreate passes true only when restoring saved state.
        AbstractDefaultViewFragment fragment = new NewStorefrontFragment();

        if (mFragmentType != null) {
            fragment.setTypeOfFragment(mFragmentType);
        }

        if (animated) {
            ft.replace(R.id.main_container, fragment, CURRENT_FRAGMENT);
        } else {
            ft.add(R.id.main_container, fragment, CURRENT_FRAGMENT);
        }

        // The overview pointer moves to the new fragment at once, although the commit only
        // schedules the transaction, so calls made right after this method reach a fragment that
        // is not yet attached.
        mMagazineOverviewInterface = fragment;
        ft.commitAllowingStateLoss();

        if (mMagazineOverviewInterface != null) {
            mMagazineOverviewInterface.setDataSource(this);
        }
    }

    /**
     * Requests the first page of all covers, or the first page of the loaded group; does nothing
     * until the cover tasks service is bound.
     */
    private void loadData() {
        if (mCoverDownloadServiceIsBound) {
            downloadPartialBrandedAppCovers(NewStorefrontFragment.COVERS_PAGE_LENGTH, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pending deeplink is requested again on every resume until a finished or aborted cover
        // info call clears AppConfig's flag; after onNewIntent this is where the new link is
        // fetched.
        if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
            if (mCoverDownloadService != null) {
                mCoverDownloadService.downloadCoverInfo(mDeeplinkMagId);
            }
        }

        PaymentDispatcher.getPaymentSystemUserID(this);

        // Guards the list before runPendingDownloads reads it.
        if (mDownloadInProgress == null) {
            mDownloadInProgress = new ArrayList<String>();
        }

        // Returns at once while the download service is still unconnected, which is usual on the
        // first resume; the connection callback runs it again.
        runPendingDownloads();

        mMagazineOverviewInterface.onRefreshRequestWithContext(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);

        if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String deeplinkMagId = extras.getString("mag_ext_id");
                if (deeplinkMagId != null) {
                    mDeeplinkMagId = deeplinkMagId;
                }
                String deeplinkPage = extras.getString("page");
                mDeeplinkPage = 1;
                if (deeplinkPage != null && !deeplinkPage.equals("")
                        && Util.isInteger(deeplinkPage)) {
                    mDeeplinkPage = Integer.parseInt(deeplinkPage);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the switch below so a relaunch in another viewer mode is allowed to
        // start.
        mMagazineOpenEventHandled = false;

        mMagazineOverviewInterface.onRefreshRequest();

        // 101: result of the magazine viewer
        if (requestCode == 101) {
            if (resultCode == RESULT_OK && data != null) {

                if (data.getBooleanExtra("ActionReloadGrid", false)) {
                    mMagazineOverviewInterface.dataSetChanged(mFragmentType);
                }

                // Actions 3, 4 and 5 relaunch the viewer in default, PDF or smarticle mode; a
                // missing value gives INVALID_INDEX and no relaunch.
                int action = data.getIntExtra("ActionOnCloseExtra", INVALID_INDEX);
                boolean openArchive = data.getBooleanExtra("StartActivityFromArchive", false);
                // Stored before the switch so launchMagazineIntent can attach it when the
                // relaunched magazine matches.
                mArticleSummaryList = (ArticleSummaryList) data.getSerializableExtra("articleOverviewList");
                CoverItem cItem = null;
                int page = 0;
                switch (action) {

                    case 5: // relaunch in smarticle mode
                        cItem = (CoverItem) data
                                .getSerializableExtra("ActionLaunchViewerCoverItem");
                        // When the result names no page, the page saved in the viewer's
                        // preferences for this magazine is used.
                        page = data.getIntExtra("ActionLaunchViewerPage",
                                MagazineViewer.getPreferencesMagPage(this, cItem.getMagId()));

                        // Cases 5 and 3 refresh the pages list from the result; case 4 keeps
                        // whatever an earlier result stored, and those values are still attached
                        // to the launch.
                        mPagesToCheck = data.getIntArrayExtra("pagesToCheck");
                        String smarticleArticleExternalId = data.getStringExtra("ActionLaunchViewerArticleExternalId");
                        mOpenSmarticleFromSwitch = data.getBooleanExtra("openedFromSwitch", false);
                        mArticleToOpen = data.getStringExtra("ArticleToOpen");

                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PDF_READINGMODE_CLICK, cItem, page, null);
                        toMagazine(page, smarticleArticleExternalId, cItem, MagazineOverviewAbstract.ViewerType.SMARTICLE, openArchive);
                        break;
                    case 4: // relaunch in pdf mode
                        cItem = (CoverItem) data
                                .getSerializableExtra("ActionLaunchViewerCoverItem");
                        page = data.getIntExtra("ActionLaunchViewerPage",
                                MagazineViewer.getPreferencesMagPage(this, cItem.getMagId()));
                        String pdfArticleExternalId = data.getStringExtra("ActionLaunchViewerArticleExternalId");

                        toMagazine(page, pdfArticleExternalId, cItem, MagazineOverviewAbstract.ViewerType.PDF, openArchive);
                        break;
                    case 3: // relaunch in default mode
                        cItem = (CoverItem) data
                                .getSerializableExtra("ActionLaunchViewerCoverItem");
                        page = data.getIntExtra("ActionLaunchViewerPage",
                                MagazineViewer.getPreferencesMagPage(this, cItem.getMagId()));
                        mPagesToCheck = data.getIntArrayExtra("pagesToCheck");
                        String articleExternalId = data.getStringExtra("ActionLaunchViewerArticleExternalId");

                        toMagazine(page, articleExternalId, cItem, MagazineOverviewAbstract.ViewerType.DEFAULT, openArchive);
                        break;
                    default:
                        break;
                }

            }
        } else {

            // Every other request code is a purchase flow result and goes to the payment
            // dispatcher.
            PaymentDispatcher.handlePurchaseIntentResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void downloadPartialBrandedAppCovers(int initialCoversNumber, boolean showLoading) {
        if (showLoading) {
            Util.startLoadingAnimation(CoverManager.this);
        }
        // Only counts above one page are remembered; with a page length of N, a request for 3N
        // stores 3N while a request for N keeps the earlier value.
        if (initialCoversNumber > NewStorefrontFragment.COVERS_PAGE_LENGTH ) {
            mCurrentDownloadedCoversNumber = initialCoversNumber;
        }
        // With no group loaded all covers are requested from 0 up to the given count; with a group
        // loaded only the first page of that group is requested, whatever count was asked for.
        if (mLoadedGroupId == null) {
            mCoverDownloadService.downloadCovers(-1, "-1",
                0, initialCoversNumber);
        } else {
            mCoverDownloadService.downloadPreviousIssuesCovers(mLoadedGroupId, 0,NewStorefrontFragment.COVERS_PAGE_LENGTH,false);
        }
    }

    @Override
    public int getMagazineNumberInCategory() {
        SharedPreferences regPrefs = getSharedPreferences("MyDataDocument",
                Context.MODE_PRIVATE);
        // -1 marks a size that was never stored; the user is told the data could not be loaded and
        // 0 is returned.
        int magazinesSize = regPrefs.getInt("magazineListSize", -1);
        if (magazinesSize == -1) {
            Toast.makeText(getApplicationContext(),
                    R.string.internet_data_load_error, Toast.LENGTH_SHORT).show();
            return 0;
        }
        return magazinesSize;
    }

    @Override
    public void toggleMenu() {
        // Tracks the menu button and then opens or closes the drawer through menuHandler.
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MENUBUTTON_CLICK, null, 0, null);
        menuHandler(null);
    }

    // /////////////////////////////////////////////////////////////////////////
    // ACTION HANDLERS
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onStopButtonPressed(CoverItem coverItem) {
        // Ignores covers whose id is not in the running list; the id stays in the list here and is
        // removed only when magazineDownloadStopped is called.
        if (mDownloadInProgress.indexOf(coverItem.getMagId()) == INVALID_INDEX
                || mDownloadInProgress.size() == 0) {
            return;
        }
        mMagazineDownloadService.stopDownload(coverItem.getMagId());
        mMagazineOverviewInterface.downloadStopped(coverItem.getMagId());
    }

    @SuppressLint("NewApi")
    @Override
    public void onUnloadButtonPressed(CoverItem coverItem) {
        // Only the exception path below stops this loading animation.
        Util.startLoadingAnimation(CoverManager.this);
        UnloadDownloadedMagazine deleteAsyncronus = new UnloadDownloadedMagazine();

        try {
            // The path is resolved before anything is deleted, so unmounted storage aborts the
            // unload with the database untouched.
            String magDir =  Paths.getPath(this, Paths.PathType.MAGAZINE,
                    String.valueOf(coverItem.getMagId()));

            // remove from downloaded table(in DB)
            mDownloadDatabase.delete(DatabaseFacade.getActiveUserID(this), coverItem.getMagId());
            // remove from magazine table(in DB)
            mMagazineDatabase.delete(coverItem.getMagId());
            // delete the magazine files
            deleteAsyncronus.executeOnThreadPool(magDir, CoverManager.this.getCacheDir(),
                    coverItem.getMagId());
            // The overview is updated as soon as the file deletion has been handed to the thread
            // pool, not when it completes.
            if (mMagazineOverviewInterface != null) {
                mMagazineOverviewInterface.onUnloadFinished(coverItem.getMagId());
                mMagazineOverviewInterface.dataSetChanged(mFragmentType);
            }

            // The menu's downloads entry disappears once no download rows remain.
            updateMenuDownloadsButtonVisibility();

        } catch (MediaNotMountedException e) {
            e.printStackTrace();
            Util.stopLoadingAnimation();
        }
    }

    @Override
    public void onDownloadButtonPressed(final CoverItem coverItem) {

        // Three outcomes: below the limit with room the download starts, with the saved-issue
        // limit reached the tile is reset, and with three downloads running a dialog appears; for
        // example a fourth tap while three ids are listed shows the limit dialog.
        if (mDownloadInProgress.size() < MAX_SIMULTANEOUS_DOWNLOADS) {
            // verifySpaceSize returns true when the saved-issue limit is reached and has already
            // shown its own dialog.
            if (!verifySpaceSize(null)) {
                // A second tap on a cover already downloading does nothing.
                if (!mDownloadInProgress.contains(coverItem.getMagId())) {
                    // The Temp row makes the download resumable by runPendingDownloads, and the
                    // attribute row inserted next is what runPendingDownloads reads to rebuild the
                    // CoverItem.
                    DatabaseManager.getInstance().getDAOFactory().getTempDAO(getApplicationContext())
                            .insert(coverItem.getMagId(), coverItem.getOwnerId(),
                                    coverItem.getDownloadSize());
                    // add to download list
                    mDownloadInProgress.add(coverItem.getMagId());
                    // insert coverItem information in DB
                    insertAttributesInDatabase(coverItem);
                    downloadMagazine(coverItem);
                }

            } else { // if not enough space on storage
                // Resets the tile and refreshes, since no download was started.
                mMagazineOverviewInterface.downloadStopped(coverItem.getMagId());
                mMagazineOverviewInterface.onRefreshRequest();
            }

        } else { // if download limit exceeds
            showAlertDialog(getString(R.string.download_limit), null, getString(R.string.ok_btn_label), null,
                    null, null, null, null, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // The tile is reset only after the dialog closes, whether by OK or by
                            // dismissing it.
                            mMagazineOverviewInterface.downloadStopped(coverItem.getMagId());
                            mMagazineOverviewInterface.onRefreshRequest();
                        }
                    });

        }
    }

    // //////////////////////////////////////////
    // SETUP NEW MAGAZINES
    // //////////////////////////////////////////

    private void displayCoverItems(int categoryID,
                                   CoverItemList categoryCoverItemList, CoverItemList readCoverItemList, final boolean includeDownloads) {
        // Both overview calls receive the same category list, then the loading animation stops.
        mMagazineOverviewInterface.onCoverflowDownload(categoryCoverItemList);
        mMagazineOverviewInterface.onUndevidedCoverflowDownload(categoryCoverItemList);
        Util.stopLoadingAnimation();
    }

    public void createCoverflowFragment() {
        // Replaces the current fragment with a new storefront fragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        setFragment(ft, true);

        if (mMagazineOverviewInterface != null) {
            mMagazineOverviewInterface.setDataSource(this);
        }
    }

    @Override
    public void popRemainingFragments() {
        // Pops only the top back stack entry, and the pop is carried out asynchronously.
        getSupportFragmentManager().popBackStack();
    }

    // ////////////////////////////////////////////////
    // HELPER METHODS
    // ////////////////////////////////////////////////

    /**
     * Sets the type of the current fragment and passes it on to the overview.
     *
     * @param types - the value of type
     */
    @Override
    public void setFragmentType(TypeOfFragment types) {
        // The overview must already be set, as it is dereferenced without a check.
        mFragmentType = types;
        mMagazineOverviewInterface.setTypeOfFragment(mFragmentType);
    }

    /**
     * Creates a `CoverItemList` from purchased items using their stored cover attributes.
     *
     * @param list - A list of `Purchase` objects
     * @return CoverItem array objects
     */
    private CoverItemList makePurchasedCoverList(List<Purchase> list) {
        // Each purchase needs at least one stored attribute row, since only the first row is read
        // and get(0) throws on an empty list.
        List<CoverItem> magazineCoverItems = new ArrayList<CoverItem>();
        for (int i = 0; i < list.size(); i++) {
            Purchase item = list.get(i);
            List<MagazineCoverAttributes> coverAttributes = mMagazineCoverAttributes
                    .select(item.getMagID());
            CoverItem coverItem = new CoverItem(coverAttributes.get(0));
            coverItem.setHasIndex(coverAttributes.get(0).getHasIndex());
            coverItem.setGroupId(coverAttributes.get(0).getGroupID());
            magazineCoverItems.add(coverItem);
        }
        return new CoverItemList(magazineCoverItems);
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered before the services are unbound and before
        // super.onDestroy runs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCoverItemBroadcastReceiver);
        PaymentDispatcher.unregisterBroadcastReceiver(this, mPaymentResponseHandler);

        Util.stopLoadingAnimation();
        doUnbindService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed so it triggers nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests the products of a magazine, or remembers the request until the cover tasks service is bound.
     *
     * @param coverItem A CoverItem object of appropriate magazine
     * @param magID     A magazine's id as a String object
     */
    private void downloadMagazineProducts(CoverItem coverItem, String magID, boolean showLoading) {
        if (mCoverDownloadServiceIsBound) {
            // A magazine id only works when it matches the cover last opened in the viewer;
            // otherwise the given cover is used, and with neither nothing is requested.
            if (magID != null && mCurrentlyViewedMagazineCoverItem != null
                    && mCurrentlyViewedMagazineCoverItem.getMagId().equals(magID)) {
                if (showLoading) {
                    Util.startLoadingAnimation(CoverManager.this);
                }
                mCoverDownloadService.downloadMagazineProduct(mCurrentlyViewedMagazineCoverItem);
            } else if (coverItem != null) {
                if (showLoading) {
                    Util.startLoadingAnimation(CoverManager.this);
                }
                mCoverDownloadService.downloadMagazineProduct(coverItem);
            }
        } else {
            // While unbound both values are stored, overwriting any earlier pending request, so
            // only the latest one is replayed.
            mMagazineProductRequestedForCoverItem = coverItem;
            mMagazineProductRequestedForMagId = magID;
        }
    }

    /**
     * If the variables mMagazineProductRequestedForCoverItem or mMagazineProductRequestedForMagId were set before because the cover tasks service was not bound yet this activity will complete the process of downloading the magazine
     * products and then reset mMagazineProductRequestedForCoverItem or mMagazineProductRequestedForMagId.
     */
    private void completeMagazineProductsDownload() {
        // A pending cover takes precedence over a pending id; the replay runs with the loading
        // animation shown.
        if (mMagazineProductRequestedForCoverItem != null) {
            downloadMagazineProducts(mMagazineProductRequestedForCoverItem, null, true);
            mMagazineProductRequestedForCoverItem = null;
        } else if (mMagazineProductRequestedForMagId != null) {
            downloadMagazineProducts(null, mMagazineProductRequestedForMagId, true);
            mMagazineProductRequestedForMagId = null;
        }
    }

    private void readMagazine(final CoverItem coverItem, int page) {
        // The copy is stored first so product requests by magazine id can find this cover while
        // the viewer is open.
        mCurrentlyViewedMagazineCoverItem = new CoverItem(coverItem);
        toMagazine(page, coverItem);
    }

    private void readSmarticle(String arcticleID, CoverItem coverItem) {
        mCurrentlyViewedMagazineCoverItem = new CoverItem(coverItem);
        // Page -1 is passed since the viewer is opened at an article rather than at a page.
        toMagazine(-1, arcticleID, coverItem, MagazineOverviewAbstract.ViewerType.SMARTICLE, false);
    }

    private void toMagazine(int page, final CoverItem coverItem) {
        // Opens the viewer type chosen by getMagazineViewerIntent for this cover, with no article
        // and no archive menu.
        launchMagazineIntent(MagazineOverviewAbstract.getMagazineViewerIntent(this, coverItem), page, null, coverItem, false);
    }

    private void toMagazine(int page, String articleId, final CoverItem coverItem, MagazineOverviewAbstract.ViewerType viewerType, boolean openMenuArchive) {
        launchMagazineIntent(MagazineOverviewAbstract.getMagazineViewerIntent(this, coverItem, viewerType), page, articleId, coverItem, openMenuArchive);
    }

    private void launchMagazineIntent(Intent magazineIntent, int page, String articleId, final CoverItem coverItem, boolean openMenuArchive) {
        // The mode-specific extras below are taken from fields stored by earlier results or
        // bookmark clicks; they are not cleared after use, so they reach every later launch until
        // overwritten.
        magazineIntent.putExtra("coverItem", coverItem);
        magazineIntent.putExtra("page", page);
        magazineIntent.putExtra("openMenuArchive", openMenuArchive);
        if (articleId != null) {
            magazineIntent.putExtra("ArticleIdExtra", articleId);
        }
        // For example a list returned for magazine A is not attached when magazine B is opened.
        if (mArticleSummaryList != null
                && mArticleSummaryList.getExternalId().equals(coverItem.getMagazineExternalId())) {
            magazineIntent.putExtra("articleOverviewList", mArticleSummaryList);
        }
        if (mPagesToCheck != null) {
            magazineIntent.putExtra("pagesToCheck", mPagesToCheck);
        }
        if (mArticleToOpen != null) {
            magazineIntent.putExtra("ArticleToOpen", mArticleToOpen);
        }
        magazineIntent.putExtra("openedFromSwitch", mOpenSmarticleFromSwitch);

        // Request code 101 is what onActivityResult checks to recognise the viewer's result.
        if (!mMagazineOpenEventHandled) {
            startActivityForResult(magazineIntent, 101);
            mMagazineOpenEventHandled = true;
        }
    }

    private void showAlertDialog(String title, String message,
                                 String positiveBtnText, String negativeBtnText, String neutralBtnText,
                                 DialogInterface.OnClickListener positiveBtnListener,
                                 DialogInterface.OnClickListener negativeBtnListener,
                                 DialogInterface.OnClickListener neutralBtnListener,
                                 DialogInterface.OnDismissListener onDismissListener) {
        // Each button is added only when its text is non-null, and any listener may be null.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(title);
        if (message != null) {
            alertDialog.setMessage(message);
        }
        if (positiveBtnText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveBtnText, positiveBtnListener);
        }
        if (negativeBtnText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtnText, negativeBtnListener);
        }
        if (neutralBtnText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralBtnText, neutralBtnListener);
        }
        if (onDismissListener != null) {
            alertDialog.setOnDismissListener(onDismissListener);
        }
        alertDialog.setIcon(R.mipmap.ic_launcher);


        // Skips showing the dialog when the activity is already finishing.
        if (!this.isFinishing()) {
            alertDialog.show();
        }
    }

    public void downloadMagazine(CoverItem coverItem) {
        // Without a connection the download is undone: the Temp row and the running id are removed
        // so runPendingDownloads will not retry it, and the tile is marked as failed.
        if (!Util.checkForInternetConnection()) {
            showAlertDialog(getString(R.string.internet_off), null, getString(R.string.ok_btn_label), null,
                    null, null, null, null, null);

            DatabaseManager.getInstance().getDAOFactory().getTempDAO(getApplicationContext()).delete(coverItem.getMagId());
            mDownloadInProgress.remove(coverItem.getMagId());
            mMagazineOverviewInterface.downloadFailedNoInternetConnection(coverItem.getMagId());
            return;
        }

        mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);

        // While the download service is not connected nothing is started here, though the id stays
        // in the running list.
        if (mMagazineDownloadService != null) {
            mMagazineDownloadService.startDownload(coverItem);
            mMagazineDownloadService.addProgressUpdateListener(CoverManager.this);
        }

        // set download in progress/downloader
        mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
    }

    private void doBindService() {
        // Each service is started before it is bound, so it keeps running after this activity
        // unbinds; BIND_AUTO_CREATE creates it if needed.
        Intent magazineDownloadServiceIntent = new Intent(CoverManager.this, MagazineDownloadService.class);
        startService(magazineDownloadServiceIntent);
        bindService(magazineDownloadServiceIntent, mMagazineDownloadServiceConnection,
                Context.BIND_AUTO_CREATE);

        Intent coverTasksServiceIntent = new Intent(CoverManager.this, CoverTasksService.class);
        startService(coverTasksServiceIntent);
        bindService(coverTasksServiceIntent, mCoverDownloadServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // Both services were bound in onCreate, so both are unbound even if not connected (yet).
        if (mMagazineDownloadServiceConnection != null) {
            if (mMagazineDownloadService != null) {
                // The listener is removed before unbinding so progress callbacks stop reaching
                // this activity.
                mMagazineDownloadService.removeListener(this);
            }

            unbindService(mMagazineDownloadServiceConnection);
            mMagazineDownloadServiceIsBound = false;
        }

        if (mCoverDownloadServiceConnection != null) {
            if (mCoverDownloadService != null) {
                mCoverDownloadService.removeListener(this);
            }

            unbindService(mCoverDownloadServiceConnection);
            mCoverDownloadServiceIsBound = false;
        }
    }

    @Override
    public void runPendingDownloads() {
        // Needs the connected download service; it is called from onResume and again from the
        // download service connection.
        if (mMagazineDownloadService == null) {
            return;
        }
        // Reads every Temp row; each needs at least one stored attribute row, since only the first
        // is used and get(0) throws on an empty list.
        List<Temp> list = DatabaseManager.getInstance().getDAOFactory().getTempDAO(getApplicationContext())
                .select(null);
        for (int i = 0; i < list.size(); i++) {

            MagazineCoverAttributes attributes = mMagazineCoverAttributes.select(list.get(i).getMagID())
                    .get(0);
            CoverItem coverItem = new CoverItem(attributes);
            // Ids already running are skipped; no check against MAX_SIMULTANEOUS_DOWNLOADS is
            // made, so every pending row is started.
            if (!mDownloadInProgress.contains(coverItem.getMagId())) {
                mDownloadInProgress.add(coverItem.getMagId());
                downloadMagazine(coverItem);
            }
        }
    }

    private void insertAttributesInDatabase(CoverItem coverItem) {
        // A null cover is ignored.
        if (coverItem != null) {
            DatabaseFacade.addMagazineAttribute(this, coverItem);
        }

    }

    private void init() {

        AppConfig config = AppConfig.getInstance(this);
        AuthenticationAppSettings appSettings = config.getAppSettings();

        // Without stored app settings the menu keeps the visibility set in the layout and no
        // groups or ads calls are made.
        if (appSettings == null) {
            return;
        }

        // Share
        View shareParent = findViewById(R.id.menu_share);
        // Only the exact value "Y" shows the share entry.
        if (appSettings.getShare_function_main_menu() != null && appSettings.getShare_function_main_menu().equals("Y")) {
            shareParent.setVisibility(View.VISIBLE);
        } else {
            shareParent.setVisibility(View.GONE);
        }

        // Downloads
        updateMenuDownloadsButtonVisibility();

        // Bookmarks
        View bookmarksParent = findViewById(R.id.menu_bookmarks);
        if (appSettings.isBookmarksEnabled()) {
            bookmarksParent.setVisibility(View.VISIBLE);

            mBookmarkView = (BookmarkCustomView) findViewById(R.id.bookmark_layout);
            mBookmarkView.setListener(new BookmarkListItem.BookmarkActionCallback() {
                @Override
                public void bookmarkClicked(Bookmark bookmark, CoverItem coverItem) {
                    if (bookmark.getArticleId() != null) {
                        mArticleToOpen = bookmark.getArticleId();
                        readSmarticle(bookmark.getArticleId(), coverItem);
                    } else {
                        readMagazine(coverItem, bookmark.getPage());
                    }
                    mBookmarkView.hide();
                }

                @Override
                public void bookmarkDeleted() {
                }

                @Override
                public void bookmarkAdded() {
                }
            });
            mBookmarkView.setMagazineHeaderVisibility(false);
        } else {
            bookmarksParent.setVisibility(View.GONE);
        }

        // Download Recommendations
        View appRecommendationsParent = findViewById(R.id.menu_recommendations);
        if (appSettings.getRecommendations() != null) {
            appRecommendationsParent.setVisibility(View.VISIBLE);
        } else {
            appRecommendationsParent.setVisibility(View.GONE);
        }

        // FAQ
        View faqParent = findViewById(R.id.menu_faq);
        if (appSettings.getFaqURL() != null) {
            faqParent.setVisibility(View.VISIBLE);
        } else {
            faqParent.setVisibility(View.GONE);
        }

        // About
        View aboutParent = findViewById(R.id.menu_about);
        if (appSettings.getAboutUrl() != null) {
            aboutParent.setVisibility(View.VISIBLE);
        } else {
            aboutParent.setVisibility(View.GONE);
        }

        // Privacy
        View privacyParent = findViewById(R.id.menu_privacy);
        if (appSettings.getPrivacyUrl() != null) {
            privacyParent.setVisibility(View.VISIBLE);
        } else {
            privacyParent.setVisibility(View.GONE);
        }

        // Restore Purchases
        View restorePurchaseParent = findViewById(R.id.menu_restore);
        if (appSettings.isHas_paid_content()) {
            restorePurchaseParent.setVisibility(View.VISIBLE);
        } else {
            restorePurchaseParent.setVisibility(View.GONE);
        }

        // Switches
        Switch appDiagnosisSwitch = (Switch) findViewById(R.id.menu_app_diagnosis_switch);
        Switch autoDownloadSwitch = (Switch) findViewById(R.id.menu_auto_download_switch);
        Switch autoDownloadMobileSwitch = (Switch) findViewById(R.id.menu_auto_download_mobile_switch);

        // A checked diagnosis switch means the analytics opt-out flag is set.
        appDiagnosisSwitch.setChecked(config.isGoogleAnalyticsOptOut());
        autoDownloadSwitch.setChecked(config.isAutoDownloadEnabled());

        View autoDownloadMobileParent = findViewById(R.id.menu_auto_download_mobile);
        // The mobile-data option is only offered while auto-download is on.
        if (config.isAutoDownloadEnabled()) {
            autoDownloadMobileParent.setVisibility(View.VISIBLE);
        } else {
            autoDownloadMobileParent.setVisibility(View.GONE);
        }
        autoDownloadMobileSwitch.setChecked(config.isAutoDownloadMobileEnabled());

        // setTrackTintList exists from API 23; older devices keep the default track colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{-android.R.attr.state_checked}, // unchecked
            };

            int[] colors = new int[]{
                    Color.GREEN,
                    ContextCompat.getColor(getApplicationContext(), R.color.colorMenuSeparator),
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            appDiagnosisSwitch.setTrackTintList(colorStateList);
            autoDownloadSwitch.setTrackTintList(colorStateList);
            autoDownloadMobileSwitch.setTrackTintList(colorStateList);
        }

        // Shop Groups
        GroupWithLatestIssueDownloadApiCall groupsApiCall = new GroupWithLatestIssueDownloadApiCall(getActivity());
        groupsApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse>>() {
            @Override
            public void onCallFinished(String callId, List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse> result, int errorCode) {
                // A new list replaces the static one on each finish, and a group is listed only if
                // its latest issues are not empty.
                mMenuGroups = new ArrayList<>();
                for (GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse response : result) {
                    if (response.getLatest_issues().size() > 0) {
                        mMenuGroups.add(response.getGroup());
                    }
                }

                // Update shop hierarchy label
                TextView shopArrowTextView = (TextView) findViewById(R.id.menu_shop_arrow);
                // The arrow appears for two or more groups, the same threshold at which
                // shopButtonClicked expands the group list instead of showing the storefront.
                if (mMenuGroups.size() > 1) {
                    shopArrowTextView.setVisibility(View.VISIBLE);
                } else {
                    shopArrowTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCallAborted(String callId, boolean connectionFailed, int errorCode, String clientErrorMessage) {

            }

            @Override
            public void onCallNeedsToBeSentAgain(String callId) {

            }
        });
        groupsApiCall.executeOnThreadPool();

        //GROUPS AD
        GroupsAdApiCall groupsAdApiCall = new GroupsAdApiCall(getActivity());
        groupsAdApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<HashMap<String, String>>() {
            @Override
            public void onCallFinished(String callId, HashMap<String, String> result, int errorCode) {
                // With no group loaded all ads go to the overview; with a group loaded only that
                // group's ad is sent, and a group without an ad leaves the current list unchanged.
                mAdsMap = result;
                if (mMagazineOverviewInterface != null) {
                    if (mLoadedGroupId == null) {
                        mMagazineOverviewInterface.setAdsList(new ArrayList<String>(mAdsMap.values()));
                    } else {
                        String ad = mAdsMap.get(mLoadedGroupId);
                        if (ad != null) {
                            List<String> ads = new ArrayList<>();
                            ads.add(ad);
                            mMagazineOverviewInterface.setAdsList(ads);
                        }
                    }
                }
            }

            @Override
            public void onCallAborted(String callId, boolean connectionFailed, int errorCode, String clientErrorMessage) {

            }

            @Override
            public void onCallNeedsToBeSentAgain(String callId) {

            }
        });
        groupsAdApiCall.executeOnThreadPool();

        // Show either the app version or the app id as version text depending on "mShowVersionInMenu"
        TextView versionTextView = (TextView) findViewById(R.id.menu_version);
        // Only the initial text is chosen here; versionButtonClicked switches it later.
        if (mShowVersionInMenu) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                versionTextView.setText(version);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        } else {
            User user = DatabaseFacade.getActiveUser(null, getActivity());
            // With no active user the version row keeps its previous text.
            if (user != null)
                versionTextView.setText(user.getAppID());
        }

        // Powered-by credit, hidden when disabled in the app settings
        TextView poweredByTextView = (TextView) findViewById(R.id.menu_powered_by);
        // The credit row is shown unless the app settings disable it.
        if (appSettings.isPoweredByDisabled()) {
            poweredByTextView.setVisibility(View.GONE);
        } else {
            poweredByTextView.setVisibility(View.VISIBLE);
        }
    }

    private void updateMenuDownloadsButtonVisibility() {
        View downloadsParent = findViewById(R.id.menu_downloads);
        // Counts download rows across the whole table, not per user.
        List<Download> downloads = mDownloadDatabase.selectAll();
        if (downloads.size() > 0) {
            downloadsParent.setVisibility(View.VISIBLE);
        } else {
            downloadsParent.setVisibility(View.GONE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the menu before the framework handles the change; the groups and ads calls are
        // sent again as well.
        init();
        super.onConfigurationChanged(newConfig);
    }

    private boolean verifySpaceSize(DialogInterface.OnClickListener clickListener) {

        SharedPreferences regPrefs = getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        // Example: with the default limit of 100 and 100 downloaded issues the dialog appears and
        // true is returned.
        int maxDownloads = regPrefs.getInt("maxDownloads", DEFAULT_MAX_DOWNLOAD);

        CoverItemList downloadedMagazines = DatabaseFacade.getDownloadedCoverItems(null, this);

        DialogInterface.OnClickListener nullOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        if (maxDownloads <= downloadedMagazines.getCoverItems().size()) {

            String yesLabel = getString(R.string.yes);
            String noLabel = getString(R.string.no);
            String manageSpaceDialogTitle = getString(R.string.out_of_space_dialog);

            // The yes button does nothing and the no button runs clickListener, which
            // onDownloadButtonPressed passes as null; neither answer starts the download.
            showAlertDialog(manageSpaceDialogTitle, null, yesLabel, noLabel,
                    null, nullOnClickListener, clickListener, null, null);
            return true;
        }
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ProgressUpdater INTERFACE IMPLEMENTATION
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void updateProgress(String magId, int currentFileCount, int maxFileCount, boolean startProgressBar) {
        // Progress is dropped while no download is listed, for example after an interruption
        // cleared the list.
        if (mDownloadInProgress.size() == 0) {
            return;
        }
        mMagazineOverviewInterface.onUpdateProgress(magId, currentFileCount, maxFileCount,
                startProgressBar);
    }

    @Override
    public void magazineDownloadStopped(String magID) {
        // Removes the id and resets the tile; this is the removal that onStopButtonPressed relies
        // on.
        mDownloadInProgress.remove(magID);
        mMagazineOverviewInterface.downloadStopped(magID);
    }

    @Override
    public void magazineDownloadRestarted(String magID) {
        // add to download list
        if (!mDownloadInProgress.contains(magID)) {
            // Adds the id only once, then hands the list to the overview and refreshes.
            mDownloadInProgress.add(magID);
        }
        mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
        mMagazineOverviewInterface.onRefreshRequest();
    }

    @Override
    public void magazineDownloadInterupted(String magID) {
        // clear download list
        mDownloadInProgress.clear();
        mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
        mMagazineOverviewInterface.downloadFailedNoInternetConnection(magID);
    }

    @Override
    public void magazineDownloadComplete(String magID, int bytesReceived) {
        // remove from download list
        mDownloadInProgress.remove(magID);
        // remove progress bar and set download complete
        mMagazineOverviewInterface.downloadFinished(magID);
        updateMenuDownloadsButtonVisibility();
    }

    @Override
    public void onReadMagazineRequest(CoverItem coverItem) {
        // Resumes at the page saved in the viewer's preferences for this magazine.
        int page = MagazineViewer.getPreferencesMagPage(this,
                coverItem.getMagId());

        readMagazine(coverItem, page);
    }

    @Override
    public void onReadSmarticleRequest(final CoverItem coverItem, String articleId) {
        readSmarticle(articleId, coverItem);
    }

    @Override
    public void onShowGroupPressed(final String groupID) {
        // Unlike showGroupCovers, this leaves mLoadedGroupId and the fragment type unchanged.
        mCoverDownloadService.downloadPreviousIssuesCovers(groupID, 0, 0, false);
    }

    @Override
    public void onMagazineProductRequested(CoverItem coverItem, boolean showLoading) {
        downloadMagazineProducts(coverItem, null, showLoading);
    }

    public void onFragmentIsVisible(AbstractDefaultViewFragment fragment, TypeOfFragment type) {
        // The type is stored even for DEFAULT; other types receive the list from
        // createCoverItemList.
        mFragmentType = type;
        if (mFragmentType != TypeOfFragment.DEFAULT) {
            fragment.onCoverflowDownload(createCoverItemList(type));
        }
    }

    @Override
    public ArrayList<String> getDownloadInProgressList() {
        return mDownloadInProgress;
    }

    // ////////////////////////////////////////////////
    // COVER DOWNLOAD LISTENER IMPLEMENTATION
    // ////////////////////////////////////////////////

    @Override
    public void onBrandedCoversDownloadFinished(CoverItemList covers) {
        // After the covers are shown, a product request made while the service was unbound is
        // replayed.
        Util.stopLoadingAnimation();
        displayCoverItems(BRANDED_APP_CATEGORY_ID, covers, null, false);

        // check if magazine products were requested before the service was bound
        completeMagazineProductsDownload();
    }

    @Override
    public void onBrandedCoversDownloadAborted(boolean connectionFailed) {
        Util.stopLoadingAnimation();
        String clientErrorMessage = getString(R.string.internet_data_load_error);
        // A connection failure produces no toast; other failures show the data load error.
        if (!connectionFailed) {
            Toast.makeText(this, clientErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCoverInfoDownloadFinished(CoverItem coverItem) {
        Util.stopLoadingAnimation();

        // An empty external id counts as no result and ends the deeplink.
        if (coverItem != null && !"".equals(coverItem.getMagazineExternalId())) {
            if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
                // The flag is cleared before reading, so a further cover info result for the same
                // link does not open the viewer again.
                AppConfig.getInstance().setIsStartedFromDeeplink(false);
                readMagazine(coverItem, mDeeplinkPage);
            }
        } else {
            // No result ends the deeplink as a failure does.
            AppConfig.getInstance().setIsStartedFromDeeplink(false);
        }
    }

    @Override
    public void onCoverInfoDownloadAborted(boolean connectionFailed) {
        Util.stopLoadingAnimation();
        // An aborted call also ends the deeplink, so onResume stops requesting it.
        AppConfig.getInstance().setIsStartedFromDeeplink(false);
        String clientErrorMessage = getString(R.string.download_failed);
        if (!connectionFailed) {
            Toast.makeText(this, clientErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setDefaultViewFragment(AbstractDefaultViewFragment fragment) {
        // Lets the fragment register itself as the overview target.
        mMagazineOverviewInterface = fragment;
    }

    @Override
    public void onPreviousIssuesCoversDownloadFinished(CoverItemList covers) {
        Util.stopLoadingAnimation();
        // Group covers go to the overview's group handler, not to displayCoverItems.
        mMagazineOverviewInterface.onGroupCoversDownloadFinished(covers);
    }

    @Override
    public void onPreviousIssuesCoversDownloadAborted(boolean connectionFailed) {
        Util.stopLoadingAnimation();
        String clientErrorMessage = getString(R.string.internet_data_load_error);
        if (!connectionFailed) {
            Toast.makeText(this, clientErrorMessage, Toast.LENGTH_SHORT).show();
        }

        // The overview is told of the failure whether or not a toast was shown.
        mMagazineOverviewInterface.onGroupCoversDownloadFailed();
    }

    // //////////////////////////
    // MAGAZINE PRODUCT LISTENER IMPLEMENTATION
    // //////////////////////////

    // Magazine products callback
    @Override
    public void onMagazineProductsReceived(
            MagazineProductsApiCall.MagazineProductsResponse magazineProductsResponse) {
        // Passes product results straight to the overview.
        mMagazineOverviewInterface.onMagazineProductsRecived(magazineProductsResponse);
    }

    // Magazine products callback
    @Override
    public void onMagazineProductsDownloadAborted(boolean connectionFailed, CoverItem coverItem) {
        mMagazineOverviewInterface.onMagazineProductsDownloadAborted(coverItem);
    }


    @Override
    public CoverItemList createCoverItemList(TypeOfFragment type) {

        // Builds a new empty list whatever the type.
        ArrayList<CoverItem> currentItems = new ArrayList<CoverItem>();

        return new CoverItemList(currentItems);

    }


    @Override
    public void onArticleIndexRequest(CoverItem coverItem) {
        // Requests the article list for the cover's magazine; results come back through
        // ArticlesOverviewResponseListener.
        ArticlesOverviewApiCall call = new ArticlesOverviewApiCall(this,
                coverItem.getMagazineExternalId(), coverItem.getMagId());
        call.setListener(new ArticlesOverviewResponseListener());
        call.executeOnThreadPool();
    }


    @Override
    public void setCategoryTitle(String title) {
        if (title != null) {
            // Titles are upper-cased using the device locale; null clears the title.
            mCategoryTitle.setText(title.toUpperCase(Locale.getDefault()));
        } else {
            mCategoryTitle.setText("");
        }
    }

    public void hideMainToolbar() {
    }

    @Override
    public void onGridStateChanged(boolean isGrid) {
    }

    @Override
    public int getCurrentPage() {
        // Always reports page 0.
        return 0;
    }

    @Override
    public void showMenuToggleButton() {
    }

    public void showMainToolbar() {
    }

    @Override
    public void hideMenuToggleButton() {
    }

    @Override
    public void onZoomToolClicked() {
    }

    @Override
    public void onBuyButtonPressed(CoverItem coverItem) {
    }

    @Override
    protected void onConnectionLost() {
        // Only informs the user; data reloads when onConnectionEstablished runs.
        Toast.makeText(this, R.string.internet_connection_lost_title, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onConnectionEstablished() {
        // Reloads only in the all-groups view, so a shown group is not replaced by the first page
        // of all covers.
        if (mFragmentType == TypeOfFragment.DEFAULT) {
            loadData();
        }
    }

    @Override
    protected void onAuthentificationSucceeded() {
        if (mFragmentType == TypeOfFragment.DEFAULT) {
            loadData();
        }
    }

    @Override
    protected void onAuthentificationSucceededWithAppTokenWarning(Date expiryDate, String expireInfoUrl, String message) {
        if (mFragmentType == TypeOfFragment.DEFAULT) {
            loadData();
        }
    }

    @Override
    protected void onAuthentificationAppTokenExpired(Date expireDate, String expireInfoUrl, String message) {
    }

    @Override
    protected void onAuthentificationAborted(boolean retryPossible, String reason) {

    }

    @Override
    public void showAllGroupsCovers() {
        // Clears the group first so later reloads and ad updates treat the storefront as showing
        // all groups.
        mLoadedGroupId = null;
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_SHOPGROUP_CLICK, null, 0, null);
        setFragmentType(TypeOfFragment.DEFAULT);
        Util.startLoadingAnimation(CoverManager.this);
        mCoverDownloadService.downloadCovers(-1, "-1", 0, NewStorefrontFragment.COVERS_PAGE_LENGTH);
        if (mMagazineOverviewInterface != null && mAdsMap != null) {
            mMagazineOverviewInterface.setAdsList(new ArrayList<String>(mAdsMap.values()));
        }
        // Called from the drawer, so toggleMenu closes it; it also records a menu button event.
        toggleMenu();
        mMagazineOverviewInterface.showEpaperList();
    }

    @Override
    public void showGroupCovers(String groupId) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_SHOPGROUP_CLICK, null, 0, null);
        // Stored before the request so the ads lookup below and later reloads use this group.
        mLoadedGroupId = groupId;
        setFragmentType(TypeOfFragment.GROUP);
        Util.startLoadingAnimation(CoverManager.this);
        mCoverDownloadService.downloadPreviousIssuesCovers(groupId, 0, 0, false);
        if (mMagazineOverviewInterface != null && mAdsMap != null) {
            String ad = mAdsMap.get(mLoadedGroupId);
            if (ad != null) {
                List<String> ads = new ArrayList<>();
                ads.add(ad);
                mMagazineOverviewInterface.setAdsList(ads);
            } else {
                // A group without an ad clears the overview's ad list.
                mMagazineOverviewInterface.setAdsList(null);
            }
        }
        toggleMenu();
        mMagazineOverviewInterface.showEpaperList();
    }

    /**
     * Forwards article index results to the overview and resends the call at most three times when
     * asked to.
     */
    private class ArticlesOverviewResponseListener implements
            AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse> {

        @Override
        public void onCallFinished(
                String callId,
                ArticlesOverviewApiCall.ArticlesOverviewResponse response,
                int statusCode) {
            mAuthentificateRetryCounter = 0;
            // Results with no articles are dropped, so the overview receives neither a finish nor
            // a failure.
            if (response != null && response.getArticleSummaryList() != null &&
                    response.getArticleSummaryList().getArticleCountFixed() > 0) {
                mMagazineOverviewInterface.onArticleIndexDownloadFinished(response);
            }
        }

        @Override
        public void onCallAborted(String callId, boolean connectionFailed,
                                  int errorCode, String clientErrorMessage) {
            mAuthentificateRetryCounter = 0;
            mMagazineOverviewInterface.onArticleIndexDownloadFailed();
        }

        @Override
        public void onCallNeedsToBeSentAgain(String callId) {
            // With the counter at 0, 1 and 2 the call is resent; the fourth request aborts with
            // connectionFailed true and resets the counter.
            if (mAuthentificateRetryCounter < 3) {
                mMagazineOverviewInterface.onArticleIndexCallNeedsToBeSentAgain();
                mAuthentificateRetryCounter++;
            } else {
                String errorMessage = getString(R.string.internet_error);
                onCallAborted(callId, true, 0, errorMessage);
            }
        }

    }

    private class CoverPaymentResponseHandler extends PaymentResponseHandler {

        public CoverPaymentResponseHandler(Activity activity) {
            super(activity);
        }

        @Override
        protected void onBillingSupportedFinished(boolean billingSupported) {
            super.onBillingSupportedFinished(billingSupported);
            // Stored after the base handler has processed the result.
            mBillingSupported = billingSupported;
        }

        @Override
        protected void onPurchaseSynchronizationFinished() {
            super.onPurchaseSynchronizationFinished();
            // reload the covers already shown, or the first page
            if (mCurrentDownloadedCoversNumber > 0
                    && mCurrentDownloadedCoversNumber > NewStorefrontFragment.COVERS_PAGE_LENGTH) {
                downloadPartialBrandedAppCovers(mCurrentDownloadedCoversNumber, false);
            } else {
                downloadPartialBrandedAppCovers(NewStorefrontFragment.COVERS_PAGE_LENGTH, false);
            }
        }
    }

    @Override
    public Activity getActivity() {
        // Returns this activity for interfaces and API calls that need it.
        return this;
    }

    @Override
    public void onStartTextOnlyActivity() {
    }

    @Override
    public void setStartActivityFromArchive(boolean flag) {
    }

    @Override
    public void replaceFragments(Fragment fragment, boolean replace) {
    }

    public void menuHandler(View view) {
        // Closes the drawer when open; otherwise refreshes the bookmarks entry and opens it.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            // The bookmarks entry follows whether bookmarks exist, overriding init's setting; when
            // bookmarks are disabled mBookmarkView is null and the entry stays hidden.
            if (mBookmarkView != null) {
                View bookmarksParent = findViewById(R.id.menu_bookmarks);
                if (mBookmarkView.hasBookmarks()) {
                    bookmarksParent.setVisibility(View.VISIBLE);
                } else {
                    bookmarksParent.setVisibility(View.GONE);
                }
            }
            mDrawer.openDrawer(Gravity.START);
        }
    }

    public void shareButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_SHARE_CLICK, null, 0, null);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Builds a store listing link from this app's package name and offers it through the
        // system chooser.
        String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        sendIntent.putExtra(Intent.EXTRA_TEXT, appUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share app"));
    }

    public void shopButtonClicked(View view) {
        // With fewer than two groups, or before groups are loaded, the drawer closes and the
        // storefront list is shown.
        if (mMenuGroups == null || mMenuGroups.size() < 2) {
            menuHandler(view);

            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_SHOP_CLICK, null, 0, null);
            mMagazineOverviewInterface.showEpaperList();
        } else {
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_GROUPTOGGLE_CLICK, null, 0, null);
            View shopChild = findViewById(R.id.menu_shop_child);
            TextView shopArrowTextView = (TextView) findViewById(R.id.menu_shop_arrow);

            if (shopChild.getVisibility() == View.VISIBLE) {
                // Hide content
                shopChild.setVisibility(View.GONE);
                shopArrowTextView.setText(getResources().getText(R.string.threedz_arrow_down));
            } else {
                // Show content

                // Show all groups into the menu
                if (mMenuShopRecyclerView == null) {
                    // The recycler and adapter are built once, from mMenuGroups as it is at this
                    // moment.
                    mMenuShopRecyclerView = (RecyclerView) findViewById(R.id.menu_shop_groups_recycler_view);
                    mMenuShopLayoutManager = new LinearLayoutManager(this);
                    mMenuShopRecyclerView.setLayoutManager(mMenuShopLayoutManager);

                    mMenuShopAdapter = new MenuGroupsAdapter(mMenuGroups, this, this);
                    mMenuShopRecyclerView.setAdapter(mMenuShopAdapter);
                }

                shopChild.setVisibility(View.VISIBLE);
                shopArrowTextView.setText(getResources().getText(R.string.threedz_arrow_up));
            }
        }
    }

    public void currentIssueButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_LATESTISSUE_CLICK, null, 0, null);
        // Closes the drawer before the overview jumps to the current issue.
        menuHandler(null);
        mMagazineOverviewInterface.showCurrentIssue();
    }

    public void downloadsButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_DOWNLOADEDISSUES_CLICK, null, 0, null);
        Intent downloadsActivityIntent = new Intent(CoverManager.this, DownloadsActivity.class);
        startActivity(downloadsActivityIntent);
    }

    public void bookmarksButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_BOOKMARKS_CLICK, null, 0, null);
        // Only reachable when bookmarks are enabled, since menuHandler hides this entry while
        // mBookmarkView is null.
        mBookmarkView.show();
        mBookmarkView.loadData(this);

        toggleMenu();
    }

    public void recommendationsButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_APPRECOMMENDATIONS_CLICK, null, 0, null);
        Intent recommendationsActivityIntent = new Intent(CoverManager.this, RecommendationsActivity.class);
        startActivity(recommendationsActivityIntent);
    }

    public void restorePurchasesButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_RESTORE_CLICK, null, 0, null);
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setMessage(R.string.RestorePurchasesAlertMessageKey);
        dialog.setPositiveButton(R.string.YesKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Restoring runs only after the user confirms; No just closes the dialog.
                PaymentDispatcher.restorePurchases(getApplicationContext());
            }
        });
        dialog.setNegativeButton(R.string.NoKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialog.show();
    }

    public void manageMemoryButtonClicked(View view) {
        View manageMemoryChild = findViewById(R.id.menu_manage_memory_child);
        TextView manageMemoryArrowTextView = (TextView) findViewById(R.id.menu_manage_memory_arrow);

        if (manageMemoryChild.getVisibility() == View.VISIBLE) {
            // Hide content
            manageMemoryChild.setVisibility(View.GONE);
            // The arrow text switches between two single-letter strings, one for the closed state
            // and one for the open state.
            manageMemoryArrowTextView.setText("Y");
        } else {
            // Show content
            SharedPreferences regPrefs = getSharedPreferences("MyDataDocument",
                    Context.MODE_PRIVATE);
            // The current limit is read each time the section opens, so a value saved meanwhile is
            // shown.
            int maxDownloads = regPrefs.getInt("maxDownloads", CoverManager.DEFAULT_MAX_DOWNLOAD);
            TextView maxDownloadsNumberTextView = (TextView) findViewById(R.id.menu_max_downloads_number);
            maxDownloadsNumberTextView.setText(String.valueOf(maxDownloads) + " >");
            manageMemoryArrowTextView.setText("y");
            manageMemoryChild.setVisibility(View.VISIBLE);
        }
    }

    public void maximumDownloadsButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_SAVEISSUES_CLICK, null, 0, null);
        final SharedPreferences preferences = getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);

        int currentMaxDownloads = preferences.getInt("maxDownloads", DEFAULT_MAX_DOWNLOAD);

        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setTitle(R.string.MaxNoOfSavedIssuesKey);
        final String[] magazines = getResources().getStringArray(R.array.max_magazines);
        mNewMaxMagazines = currentMaxDownloads;
        // The current value is found among the dialog's strings; a value not in the array gives -1
        // and no item is preselected.
        int checkedItem = Arrays.asList(magazines).indexOf(Integer.toString(currentMaxDownloads));
        dialog.setSingleChoiceItems(R.array.max_magazines, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the choice is remembered here; nothing is saved until OK.
                mNewMaxMagazines = Integer.valueOf(magazines[which]);
            }
        });
        dialog.setNegativeButton(R.string.CancelKey, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.OkKey, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferences.Editor editor = preferences.edit();
                // commit writes synchronously, so verifySpaceSize sees the new limit straight
                // away.
                editor.putInt("maxDownloads", mNewMaxMagazines);
                editor.commit();

                // Update the UI with the new selected value
                TextView maxDownloadsNumberTextView = (TextView) findViewById(R.id.menu_max_downloads_number);
                maxDownloadsNumberTextView.setText(String.valueOf(mNewMaxMagazines) + " >");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears storage on a worker thread and stops the loading animation on completion; its single
     * argument must be a File.
     */
    private class DeleteAsyncronus extends
            AsyncTaskThreadPool<Object, Void, Void> {
        File dir;

        @Override
        protected Void doInBackground(Object... dirs) {

            dir = (File) dirs[0];
            // Magazines are cleared before the history, and both run off the main thread.
            deleteMagazinesExceptDownloaded(dir);
            deleteHistory();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Util.stopLoadingAnimation();
        }
    }

    private void deleteMagazinesExceptDownloaded(File dir) {

        // Downloaded magazines survive; other magazine rows and their articles are deleted, the
        // cache is emptied and the remaining files are removed by clear.
        List<Download> downloaded = mDownloadDatabase.selectAll();
        List<Magazine> magsInDatabase = mMagazineDatabase.selectAll();

        List<Object> downloadedIDList = new ArrayList<Object>();
        List<String> downloadedMagPathList = new ArrayList<String>();
        for (int i = 0; i < downloaded.size(); i++) {

            downloadedIDList.add(downloaded.get(i).getMagID());
            try {
                downloadedMagPathList.add(i, Paths.getPath(this, Paths.PathType.MAGAZINE,
                        String.valueOf(downloaded.get(i).getMagID())));
            } catch (MediaNotMountedException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < magsInDatabase.size(); i++) {
            // Ids are compared with List.contains, which relies on equals between the ids of
            // download rows and magazine rows.
            if (!downloadedIDList.contains(magsInDatabase.get(i).getMagID())) {

                // delete magazine's articles from the database
                DatabaseFacade.deleteArticles(this, magsInDatabase.get(i).getMagID());
                // delete magazine from the database
                mMagazineDatabase.delete(magsInDatabase.get(i).getMagID());
            }
        }
        Paths.deleteFilesAndFolders(CoverManager.this.getCacheDir());

        try {
            clear(dir, downloadedMagPathList);
        } catch (MediaNotMountedException e) {
            e.printStackTrace();
        }

    }

    private void deleteHistory() {

        DatabaseManager.getInstance().getDAOFactory().getMagazineViewedDAO(getActivity()).deleteAll();
    }

    private void clear(File dir, List<String> downloadedMagPathList) throws MediaNotMountedException {
        // A directory whose absolute path exactly matches a downloaded magazine path is skipped
        // with everything in it.
        if (!downloadedMagPathList.contains(dir.getAbsolutePath())) {
            // Offline, the covers directory and its contents are kept whole.
            if ((dir.getAbsolutePath().equals(Paths.getPath(this, Paths.PathType.COVERS, null)))
                    && !Util.checkForInternetConnection()) {
                return;
            }
            if (dir.isDirectory()) {

                File[] children = dir.listFiles();
                // Children go first because File.delete removes a directory only when it is empty;
                // for example the root stays when a downloaded magazine folder remains inside it.
                for (File child : children) {
                    clear(child, downloadedMagPathList);
                }
            }
            // Online, the covers directory itself is kept while its contents were deleted above.
            if (!dir.getAbsolutePath().equals(Paths.getPath(this, Paths.PathType.COVERS, null))) {
                dir.delete();
            }
        }
    }

    public void autoDownloadButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_AUTODOWNLOAD_TOGGLE, null, 0, null);
        Switch autoDownloadSwitch = (Switch) view;
        Switch autoDownloadMobileSwitch = (Switch) findViewById(R.id.menu_auto_download_mobile_switch);
        View autoDownloadMobileParent = findViewById(R.id.menu_auto_download_mobile);

        AppConfig config = AppConfig.getInstance(this);
        // Saves the switch state before updating the dependent mobile-data row.
        config.setAutoDownload(autoDownloadSwitch.isChecked());

        if (autoDownloadSwitch.isChecked()) {
            autoDownloadMobileParent.setVisibility(View.VISIBLE);
        } else {
            autoDownloadMobileParent.setVisibility(View.GONE);
            // Turning auto-download off also turns off download over mobile data, and the mobile
            // switch is then synced from the config.
            config.setAutoDownloadMobile(false);
        }
        autoDownloadMobileSwitch.setChecked(config.isAutoDownloadMobileEnabled());
    }

    public void autoDownloadMobileButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_MOBILEDATA_TOGGLE, null, 0, null);
        Switch autoDownloadMobileSwitch = (Switch) view;

        AppConfig config = AppConfig.getInstance(this);
        // Saves the mobile-data switch state as is.
        config.setAutoDownloadMobile(autoDownloadMobileSwitch.isChecked());
    }

    public void clearStorageButtonClicked(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_CLEANMEMORY_CLICK, null, 0, null);
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setMessage(R.string.ClearStorageQuestionKey);

        dialog.setPositiveButton(R.string.OkKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    Util.startLoadingAnimation(CoverManager.this);
                    // The app root folder is created or resolved on the main thread and passed to
                    // DeleteAsyncronus; unmounted storage stops the animation instead.
                    new DeleteAsyncronus().executeOnThreadPool(Paths.createFolder(Paths.getPath(CoverManager.this,
                            Paths.PathType.APP_ROOT, null)));

                } catch (MediaNotMountedException e) {
                    e.printStackTrace();
                    Util.stopLoadingAnimation();
                }

            }
        });
        dialog.setNegativeButton(R.string.CancelKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // do nothing
            }
        });
        dialog.show();
    }

    public void appDiagnosisButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_DIAGNOSIS_TOGGLE, null, 0, null);
        Switch appDiagnosisSwitch = (Switch) view;
        AppConfig config = AppConfig.getInstance(this);
        // The checked state is stored as the analytics opt-out flag.
        config.setGoogleAnalyticsOptOut(appDiagnosisSwitch.isChecked());
    }

    public void faqAndSupportButtonClicked(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_TERMS_CLICK, null, 0, null);
        AppConfig config = AppConfig.getInstance();
        AuthenticationAppSettings appSettings = config.getAppSettings();
        // init hides this entry when the URL is null, so the menu only offers it with a URL set.
        String faqAndSupportUrlString = appSettings.getFaqURL();
        showWebView(faqAndSupportUrlString);
    }

    public void aboutButtonClicked(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_IMPRINT_CLICK, null, 0, null);
        AppConfig config = AppConfig.getInstance();
        AuthenticationAppSettings appSettings = config.getAppSettings();
        // init hides this entry when the about URL is null.
        String aboutUrlString = appSettings.getAboutUrl();
        showWebView(aboutUrlString);
    }

    public void privacyButtonClicked(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_PRIVACY_CLICK, null, 0, null);
        AppConfig config = AppConfig.getInstance();
        AuthenticationAppSettings appSettings = config.getAppSettings();
        // init hides this entry when the privacy URL is null.
        String privacyUrlString = appSettings.getPrivacyUrl();
        showWebView(privacyUrlString);
    }

    public void poweredByButtonClicked(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_CREDIT_CLICK, null, 0, null);
        // Opens a fixed credit page in WebViewActivity.
        showWebView("https://www.vendor.example");
    }

    public void versionButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAINMENU_VERSION_CLICK, null, 0, null);
        TextView versionTextView = (TextView) findViewById(R.id.menu_version);

        // Shows the opposite of the current mode, then flips the flag; for example with the
        // version shown, a tap shows the app id and sets the flag to false.
        if (!mShowVersionInMenu) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                versionTextView.setText(version);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        } else {
            User user = DatabaseFacade.getActiveUser(null, getActivity());
            if (user != null)
                versionTextView.setText(user.getAppID());
        }

        // Flipped even when the text could not be changed.
        mShowVersionInMenu = !mShowVersionInMenu;
    }

    private void showWebView(String urlString) {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        // WebViewActivity reads the address from this extra key.
        webViewIntent.putExtra("com.zenratra.startup.URL_STRING", urlString);
        startActivity(webViewIntent);
    }

}
