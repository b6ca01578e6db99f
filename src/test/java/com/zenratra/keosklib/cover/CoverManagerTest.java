package com.zenratra.keosklib.cover;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import org.robolectric.shadows.ShadowAlertDialog;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.zenratra.keosklib.WebViewActivity;
import com.zenratra.keosklib.mainmenu.DownloadsActivity;
import com.zenratra.keosklib.mainmenu.RecommendationsActivity;
import com.zenratra.keosklib.payment.Constants.PaymentServiceActions;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.io.File;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.newstorefront.NewStorefrontFragment;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storefront as the startup leaves it after authentication: app settings from the server's
 * data, a user as onAuthentified creates it, and both services bound.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverManagerTest {

    private Application mApp;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mApp, "app-" + UUID.randomUUID());
        // what the startup takes from the manifest before it starts the storefront
        AppConfig.getInstance(mApp).setAppToken("placeholder-app-token");
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        settings(null);
    }

    @After
    public void tearDown() {
        // a loading dialog still up belongs to this test's looper
        Util.stopLoadingAnimation();
        // the database outlives the test: no pending download of these issues stays behind
        for (String magId : new String[]{"101", "102", "201"}) {
            DatabaseManager.getInstance().getDAOFactory().getTempDAO(mApp).delete(magId);
        }
        StubServer.setEmptyLists(false);
        AppConfig.getInstance().setAppSettings(null);
    }

    /** The settings an accepted app token would bring, with the publisher's website if given. */
    private void settings(String weblink) {
        JsonObject json = new JsonParser().parse(StubServer.appSettingsJson()).getAsJsonObject();
        if (weblink != null) {
            json.addProperty("weblink_url", weblink);
        }
        AppConfig.getInstance(mApp).setAppSettings(new Gson().fromJson(json, AuthenticationAppSettings.class));
    }

    /** Android creates the services and hands their binders to the activity that binds them. */
    private void runService(Class<? extends Service> type) {
        Intent intent = new Intent(mApp, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, type), service.onBind(intent));
    }

    private CoverManager start(Intent intent) throws Exception {
        runService(MagazineDownloadService.class);
        runService(CoverTasksService.class);
        return Robolectric.buildActivity(CoverManager.class, intent).setup().get();
    }

    private static String text(CoverManager activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static NewStorefrontFragment storefront(CoverManager activity) {
        return (NewStorefrontFragment) activity.getSupportFragmentManager().findFragmentByTag("CurrentFragment");
    }

    private static String covers(CoverManager activity) {
        CoverItemList list = storefront(activity).getCoverItemList();
        if (list == null) {
            return null;
        }
        StringBuilder ids = new StringBuilder();
        for (CoverItem cover : list.getCoverItems()) {
            ids.append(ids.length() == 0 ? "" : ",").append(cover.getMagazineExternalId());
        }
        return ids.toString();
    }

    /** Waits until the storefront shows these issues (external ids). */
    private static void awaitCovers(final CoverManager activity, final String extIds) throws Exception {
        Await.until("covers " + extIds, new Await.Condition() {
            public boolean holds() {
                return extIds.equals(covers(activity));
            }
        });
    }

    private static void awaitVisible(final View view) throws Exception {
        Await.until("view shown", new Await.Condition() {
            public boolean holds() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Clicks a menu entry; its onClick handler is wired in layout/main.xml. */
    private static void click(CoverManager activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static CoverItem cover(CoverManager activity, String extId) {
        for (CoverItem cover : storefront(activity).getCoverItemList().getCoverItems()) {
            if (cover.getMagazineExternalId().equals(extId)) {
                return cover;
            }
        }
        return null;
    }

    /** The title of the dialog CoverManager just showed. */
    private static String alert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getTitle().toString();
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void showsTheServersCoversAndThePublishersWebsite() throws Exception {
        settings(StubServer.BASE_URL + "/pages/about");
        CoverManager activity = start(new Intent(mApp, CoverManager.class));
        awaitCovers(activity, "ext-102,ext-201,ext-101");
        RecyclerView archive = (RecyclerView) activity.findViewById(R.id.storefront_view_archive);
        assertEquals(3, archive.getAdapter().getItemCount());
        assertEquals("Summer Issue", text(activity, R.id.storefront_view_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storefront_view_cover).getVisibility());

        // the e-paper list comes first; the website tab shows the publisher's page
        ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.new_storefront_flipper_container);
        assertEquals(1, pages.getDisplayedChild());
        activity.findViewById(R.id.new_storefront_toolbar_website).performClick();
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(StubServer.BASE_URL + "/pages/about", shadowOf((WebView) pages.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyServerListShowsNoCover() throws Exception {
        StubServer.setEmptyLists(true);
        CoverManager activity = start(new Intent(mApp, CoverManager.class));
        awaitCovers(activity, "");
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.storefront_view_archive)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.storefront_view_cover).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.storefront_view_read).getVisibility());
    }

    @Test
    public void menuShowsTheShopGroupsWithTheirAdsAndTheCurrentIssue() throws Exception {
        CoverManager activity = start(new Intent(mApp, CoverManager.class));
        awaitCovers(activity, "ext-102,ext-201,ext-101");
        View ad = activity.findViewById(R.id.storefront_view_ad);
        awaitVisible(ad);
        awaitVisible(activity.findViewById(R.id.menu_shop_arrow));

        // two groups: the shop entry unfolds them below "all issues"
        click(activity, R.id.menu_shop);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_shop_child).getVisibility());
        RecyclerView groups = (RecyclerView) activity.findViewById(R.id.menu_shop_groups_recycler_view);
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);
        assertEquals(3, groups.getChildCount());
        assertEquals("Specials", ((TextView) groups.getChildAt(2)).getText().toString());
        groups.getChildAt(2).performClick();
        awaitCovers(activity, "ext-201");
        assertEquals("Garden Special", text(activity, R.id.storefront_view_title));
        assertTrue(((String) ad.getTag()).endsWith("ad_group_2.png"));

        // the current issue opens only once it is bought
        click(activity, R.id.menu_current_issue);
        assertNull(shadowOf(activity).getNextStartedActivity());
        DatabaseFacade.addPurchase(null, mApp, "EUR", 1.99, true, "com.zenratra.keosk.issue201", "receipt", "201");
        click(activity, R.id.menu_current_issue);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("201", ((CoverItem) viewer.getSerializableExtra("coverItem")).getMagId());
    }

    @Test
    public void menuEntriesLeadWhereTheySay() throws Exception {
        CoverManager activity = start(new Intent(mApp, CoverManager.class));
        ShadowActivity screen = shadowOf(activity);
        click(activity, R.id.menu_downloads);
        assertEquals(DownloadsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.menu_recommendations);
        assertEquals(RecommendationsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        for (int entry : new int[]{R.id.menu_faq, R.id.menu_about, R.id.menu_privacy}) {
            click(activity, entry);
            Intent page = screen.getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("com.zenratra.startup.URL_STRING").startsWith(StubServer.BASE_URL + "/pages/"));
        }
        click(activity, R.id.menu_share);
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + mApp.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        click(activity, R.id.menu_bookmarks);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmark_layout).getVisibility());

        // max saved issues: the choice is stored on OK
        click(activity, R.id.menu_max_downloads);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        confirm();
        assertEquals(20, mApp.getSharedPreferences("MyDataDocument", 0).getInt("maxDownloads", 0));
        assertEquals("20 >", text(activity, R.id.menu_max_downloads_number));

        // clear storage keeps the covers folder and removes the rest
        final File stray = new File(Paths.getPath(mApp, Paths.PathType.APP_ROOT, null), "stray");
        assertTrue(stray.createNewFile());
        click(activity, R.id.menu_clear_storage);
        confirm();
        Await.until("storage cleared", new Await.Condition() {
            public boolean holds() {
                return !stray.exists();
            }
        });
        assertTrue(new File(Paths.getPath(mApp, Paths.PathType.COVERS, null)).isDirectory());

        // the switches; auto download off turns mobile auto download off too
        AppConfig config = AppConfig.getInstance();
        click(activity, R.id.menu_auto_download_switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_auto_download_mobile).getVisibility());
        click(activity, R.id.menu_auto_download_mobile_switch);
        assertTrue(config.isAutoDownloadEnabled() && config.isAutoDownloadMobileEnabled());
        click(activity, R.id.menu_auto_download_switch);
        assertFalse(config.isAutoDownloadEnabled() || config.isAutoDownloadMobileEnabled());
        click(activity, R.id.menu_app_diagnosis_switch);
        assertTrue(config.isGoogleAnalyticsOptOut());

        // the version label flips to the app id and back
        String version = text(activity, R.id.menu_version);
        click(activity, R.id.menu_version);
        assertEquals(DatabaseFacade.getActiveUser(null, mApp).getAppID(), text(activity, R.id.menu_version));
        click(activity, R.id.menu_version);
        assertEquals(version, text(activity, R.id.menu_version));

        // restore purchases asks first, then starts the restore at the payment service
        click(activity, R.id.menu_restore);
        confirm();
        Intent service;
        String actions = "";
        while ((service = shadowOf(mApp).getNextStartedService()) != null) {
            actions += service.getAction() + " ";
        }
        assertTrue(actions, actions.contains(PaymentServiceActions.START_RESTORE.getActionString()));
    }

    @Test
    public void downloadsFromTheStorefrontWithinTheLimitsStopsAndDeletes() throws Exception {
        final CoverManager activity = start(new Intent(mApp, CoverManager.class));
        awaitCovers(activity, "ext-102,ext-201,ext-101");
        RecyclerView archive = (RecyclerView) activity.findViewById(R.id.storefront_view_archive);
        archive.measure(0, 0);
        archive.layout(0, 0, 3000, 600);
        archive.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("Spring Issue", text(activity, R.id.storefront_view_title));

        // a download shows its progress on the cover and can be stopped
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.storefront_view_progress);
        activity.findViewById(R.id.storefront_view_download).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.getMax() > 0);
        click(activity, R.id.storefront_view_stop);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storefront_view_download).getVisibility());

        // at most three at once
        activity.findViewById(R.id.storefront_view_download).performClick();
        activity.onDownloadButtonPressed(cover(activity, "ext-102"));
        activity.onDownloadButtonPressed(cover(activity, "ext-201"));
        activity.onDownloadButtonPressed(cover(activity, "ext-102"));
        assertEquals(activity.getString(R.string.download_limit), alert());
        final View delete = activity.findViewById(R.id.storefront_view_delete);
        awaitVisible(delete);
        assertEquals(View.GONE, progress.getVisibility());

        // the saved-issues limit, and no download while offline
        mApp.getSharedPreferences("MyDataDocument", 0).edit().putInt("maxDownloads", 1).commit();
        activity.onDownloadButtonPressed(cover(activity, "ext-102"));
        assertEquals(activity.getString(R.string.out_of_space_dialog), alert());
        mApp.getSharedPreferences("MyDataDocument", 0).edit().putInt("maxDownloads", 100).commit();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.onDownloadButtonPressed(cover(activity, "ext-201"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(activity.getString(R.string.internet_off), alert());
        assertTrue(DatabaseManager.getInstance().getDAOFactory().getTempDAO(mApp).select("201").isEmpty());

        // delete removes the issue again
        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storefront_view_download).getVisibility());
        assertTrue(DatabaseFacade.getDownloadedCoverItems(null, mApp).getCoverItems().isEmpty());
        final File folder = new File(Paths.getPath(mApp, Paths.PathType.MAGAZINE, "101"));
        Await.until("the issue's files deleted", new Await.Condition() {
            public boolean holds() {
                return !folder.exists();
            }
        });
    }

    @Test
    public void aDeeplinkOpensItsIssueAtItsPage() throws Exception {
        AppConfig.getInstance().setIsStartedFromDeeplink(true);
        Intent intent = new Intent(mApp, CoverManager.class).putExtra("mag_ext_id", "ext-201").putExtra("page", "2");
        final CoverManager activity = start(intent);
        Await.until("the viewer", new Await.Condition() {
            public boolean holds() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("201", ((CoverItem) viewer.getSerializableExtra("coverItem")).getMagId());
        assertEquals(2, viewer.getIntExtra("page", 0));
        assertFalse(AppConfig.getInstance().getIsStartedFromDeeplink());
    }

    @Test
    public void theArticleIndexOfAStorefrontCoverReachesTheStorefront() throws Exception {
        CoverManager activity = start(new Intent(mApp, CoverManager.class));
        awaitCovers(activity, "ext-102,ext-201,ext-101");
        final ArticlesOverviewApiCall.ArticlesOverviewResponse[] index = {null};
        final boolean[] failed = {false};
        activity.setDefaultViewFragment(new NewStorefrontFragment() {
            @Override
            public void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse response) {
                index[0] = response;
            }

            @Override
            public void onArticleIndexDownloadFailed() {
                failed[0] = true;
            }
        });
        activity.onArticleIndexRequest(cover(activity, "ext-101"));
        CoverItem unknown = new CoverItem(cover(activity, "ext-101"));
        unknown.setMagazineExternalId("ext-999");
        activity.onArticleIndexRequest(unknown);
        Await.until("the index and the failure", new Await.Condition() {
            public boolean holds() {
                return index[0] != null && failed[0];
            }
        });
        assertEquals("ext-101", index[0].getArticleSummaryList().getExternalId());
        assertTrue(index[0].getArticleSummaryList().getArticleCountFixed() > 0);
    }
}
