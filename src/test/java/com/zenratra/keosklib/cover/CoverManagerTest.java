/*
 * Robolectric tests that drive the CoverManager storefront against the local StubServer, from the
 * menu to downloads, deeplinks and the article index. setUp creates a fresh database user under a
 * random app id, then sets the app token, the Google payment provider and the stub's app settings.
 * start() creates both services and registers their binders, so the activity's bind calls reach
 * real instances, and then sets up the activity. Click and dialog helpers idle the main looper, so
 * posted work runs before the asserts. tearDown clears the temp rows of the stub's three issues
 * and resets the switches that tests change.
 */
package com.zenratra.keosklib.cover;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.WebViewActivity;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.cover.newstorefront.NewStorefrontFragment;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.mainmenu.DownloadsActivity;
import com.zenratra.keosklib.mainmenu.RecommendationsActivity;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storefront as the startup leaves it after authentication: app settings from the server's
 * data, a user as onAuthentified creates it, and both services bound.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverManagerTest {

    /**
     * The order in which the storefront lists the stub server's full set of issues. start() waits
     * for it by default, and awaitCovers compares exact strings, so the order matters.
     */
    private static final String ALL = "ext-102,ext-201,ext-101";

    private Application mApp;
    private CoverManager mActivity;
    private ActivityController<CoverManager> mController;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        // A random app id gives each test its own user, so purchases made by earlier tests in the
        // shared database do not count here.
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mApp, "app-" + UUID.randomUUID());
        // what the startup takes from the manifest
        AppConfig.getInstance(mApp).setAppToken("placeholder-app-token");
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        // null keeps the stub's settings JSON unchanged, with no publisher website override.
        settings(null);
    }

    @After
    public void tearDown() {
        // a loading dialog belongs to this test's looper; the database outlives the test
        Util.stopLoadingAnimation();
        for (String magId : new String[]{"101", "102", "201"}) {
            // Issues 101, 102 and 201 are the magazine ids behind ext-101, ext-102 and ext-201. A
            // temp row left by one test's download would otherwise still be there for the next
            // test's checks.
            DatabaseManager.getInstance().getDAOFactory().getTempDAO(mApp).delete(magId);
        }
        StubServer.setEmptyLists(false);
        // The settings are cleared, so the next setUp builds them again from the stub's JSON
        // through settings().
        AppConfig.getInstance().setAppSettings(null);
    }

    /** The settings an accepted app token would bring, with the publisher's website if given. */
    private void settings(String weblink) {
        // The JSON is parsed into a tree so that one property can be added before Gson maps it to
        // AuthenticationAppSettings.
        JsonObject json = new JsonParser().parse(StubServer.appSettingsJson()).getAsJsonObject();
        if (weblink != null) {
            json.addProperty("weblink_url", weblink);
        }
        AppConfig.getInstance(mApp).setAppSettings(new Gson().fromJson(json, AuthenticationAppSettings.class));
    }

    /** Starts the storefront; Android creates the services and hands their binders to it. */
    private void start(Intent intent, String covers) throws Exception {
        // Both services are created before the activity, so Robolectric can already answer the
        // activity's bindService calls with the binder each service's onBind returns.
        for (Class<? extends Service> type : new Class[]{MagazineDownloadService.class, CoverTasksService.class}) {
            Intent bind = new Intent(mApp, type);
            Service service = Robolectric.buildService(type, bind).create().get();
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(mApp, type), service.onBind(bind));
        }
        // setup() takes the activity through create, start and resume. By the time it returns, the
        // activity has bound the services and asked for its covers.
        mController = Robolectric.buildActivity(CoverManager.class, intent).setup();
        mActivity = mController.get();
        // null skips the wait, for tests that don't need the list. An empty string instead waits
        // for a loaded but empty list.
        if (covers != null) {
            awaitCovers(covers);
        }
    }

    private void start() throws Exception {
        start(new Intent(mApp, CoverManager.class), ALL);
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private CoverItemList covers() {
        // Returns the list held by the fragment tagged "CurrentFragment". awaitCovers treats a
        // null list as not loaded yet.
        return ((NewStorefrontFragment) mActivity.getSupportFragmentManager().findFragmentByTag("CurrentFragment")).getCoverItemList();
    }

    /**
     * A linear search by external id. It returns null when the current list lacks that id; after
     * switching to "Specials", for example, only ext-201 is found.
     */
    private CoverItem cover(String extId) {
        for (CoverItem cover : covers().getCoverItems()) {
            if (cover.getMagazineExternalId().equals(extId)) {
                return cover;
            }
        }
        return null;
    }

    /** Waits until the storefront shows these issues (external ids). */
    private void awaitCovers(final String extIds) throws Exception {
        Await.until("covers " + extIds, new Await.Condition() {
            public boolean holds() {
                // ids starts as null while there is no list, so the check fails, and as "" for a
                // loaded list. Thus awaitCovers("") matches only a list that has loaded empty.
                String ids = covers() == null ? null : "";
                for (int i = 0; ids != null && i < covers().getCoverItems().size(); i++) {
                    // Example: covers ext-102, ext-201, ext-101 build "ext-102,ext-201,ext-101",
                    // which equals ALL.
                    ids += (i == 0 ? "" : ",") + covers().getCoverItems().get(i).getMagazineExternalId();
                }
                return extIds.equals(ids);
            }
        });
    }

    private static void await(final Object viewOrFile) throws Exception {
        Await.until(viewOrFile + " shown or deleted", new Await.Condition() {
            public boolean holds() {
                // A File is waited on until it no longer exists; any other object is cast to View
                // and waited on until it is VISIBLE.
                return viewOrFile instanceof File ? !((File) viewOrFile).exists() : ((View) viewOrFile).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Clicks an entry; menu entries have their handlers wired in layout/main.xml. */
    private void click(int id) {
        view(id).performClick();
        // Idling runs the work the click posted to the main looper, such as dialogs and view
        // updates, before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The title of the dialog CoverManager just showed. */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is dismissed before its title is read, so it is not still showing during the
        // test's later steps.
        dialog.dismiss();
        return shadowOf(dialog).getTitle().toString();
    }

    /** The menu asks with androidx dialogs. */
    private static androidx.appcompat.app.AlertDialog question() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Idling after the positive button lets the dialog's handler finish its posted work before
        // the asserts.
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheServersCoversOrNoneAndThePublishersWebsite() throws Exception {
        // The website points at a stub page, so the website tab has a URL to load and compare.
        settings(StubServer.BASE_URL + "/pages/about");
        start();
        // One archive item for each id in ALL.
        assertEquals(3, ((RecyclerView) view(R.id.storefront_view_archive)).getAdapter().getItemCount());
        // ext-102, first in ALL, is titled "Summer Issue" and is the issue the storefront
        // features.
        assertEquals("Summer Issue", text(R.id.storefront_view_title));

        // the e-paper list comes first; the website tab shows the publisher's page
        ViewFlipper pages = (ViewFlipper) view(R.id.new_storefront_flipper_container);
        // Child 1 holds the e-paper list and child 0 the WebView, as the two asserts around the
        // click show.
        assertEquals(1, pages.getDisplayedChild());
        click(R.id.new_storefront_toolbar_website);
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(StubServer.BASE_URL + "/pages/about", shadowOf((WebView) pages.getChildAt(0)).getLastLoadedUrl());

        StubServer.setEmptyLists(true);
        // A second activity starts while the stub serves empty lists, and it waits for the loaded
        // empty list, so the hidden cover reflects the server's answer.
        start(new Intent(mApp, CoverManager.class), "");
        assertEquals(0, ((RecyclerView) view(R.id.storefront_view_archive)).getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.storefront_view_cover).getVisibility());
    }

    @Test
    public void menuShowsTheShopGroupsWithTheirAdsAndTheCurrentIssue() throws Exception {
        start();
        View ad = view(R.id.storefront_view_ad);
        // The ad and the shop arrow are awaited because they become visible only after loading;
        // the menu's group list is opened after both.
        await(ad);
        await(view(R.id.menu_shop_arrow));

        // two groups: the shop entry unfolds them below "all issues"
        click(R.id.menu_shop);
        RecyclerView groups = (RecyclerView) view(R.id.menu_shop_groups_recycler_view);
        // A RecyclerView binds no rows until it is measured and laid out. The 1000x2000 box fits
        // all three rows, "all issues" and the two groups, so getChildAt can reach them.
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);
        assertEquals(3, groups.getChildCount());
        groups.getChildAt(2).performClick(); // "Specials"
        awaitCovers("ext-201");
        assertEquals("Garden Special", text(R.id.storefront_view_title));
        // The ad view's tag holds the ad image reference. Ending in ad_group_2.png shows that the
        // ad followed the switch to the second group.
        assertTrue(((String) ad.getTag()).endsWith("ad_group_2.png"));

        // the current issue opens once it is bought
        click(R.id.menu_current_issue);
        // Before any purchase, the current-issue entry starts no activity.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // The purchase is recorded for magazine 201, the current issue of the chosen group. After
        // it, the same click starts the viewer with that CoverItem.
        DatabaseFacade.addPurchase(null, mApp, "EUR", 1.99, true, "com.zenratra.keosk.issue201", "receipt", "201");
        click(R.id.menu_current_issue);
        assertEquals("201", ((CoverItem) shadowOf(mActivity).getNextStartedActivity().getSerializableExtra("coverItem")).getMagId());
    }

    @Test
    public void menuEntriesLeadWhereTheySay() throws Exception {
        // null skips waiting for the covers, since the menu checks do not depend on them.
        start(new Intent(mApp, CoverManager.class), null);
        click(R.id.menu_downloads);
        assertEquals(DownloadsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.menu_recommendations);
        assertEquals(RecommendationsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // FAQ, about and privacy each open WebViewActivity with a URL extra under the stub's
        // /pages/ path.
        for (int entry : new int[]{R.id.menu_faq, R.id.menu_about, R.id.menu_privacy}) {
            click(entry);
            Intent page = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("com.zenratra.startup.URL_STRING").startsWith(StubServer.BASE_URL + "/pages/"));
        }
        click(R.id.menu_share);
        // Share starts a chooser. The real share intent is nested in EXTRA_INTENT and carries the
        // Play Store link for this package.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + mApp.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.menu_bookmarks);
        assertEquals(View.VISIBLE, view(R.id.bookmark_layout).getVisibility());

        // max saved issues, stored on OK
        click(R.id.menu_max_downloads);
        // List position 1 is the choice that stores 20, as the next assert shows. The value is
        // written only when OK is pressed.
        question().getListView().performItemClick(null, 1, 1);
        confirm();
        assertEquals(20, mApp.getSharedPreferences("MyDataDocument", 0).getInt("maxDownloads", 0));
        assertEquals("20 >", text(R.id.menu_max_downloads_number));

        // clear storage keeps the covers folder only
        File stray = new File(Paths.getPath(mApp, Paths.PathType.APP_ROOT, null), "stray");
        assertTrue(stray.createNewFile());
        click(R.id.menu_clear_storage);
        confirm();
        // The stray file is polled until it is gone, so the check holds even if clearing finishes
        // after confirm returns.
        await(stray);
        assertTrue(new File(Paths.getPath(mApp, Paths.PathType.COVERS, null)).isDirectory());

        // the switches; auto download off turns mobile auto download off too
        AppConfig config = AppConfig.getInstance();
        // The first click turns auto download on and reveals the mobile option. Its switch then
        // turns mobile download on as well.
        click(R.id.menu_auto_download_switch);
        assertEquals(View.VISIBLE, view(R.id.menu_auto_download_mobile).getVisibility());
        click(R.id.menu_auto_download_mobile_switch);
        assertTrue(config.isAutoDownloadEnabled() && config.isAutoDownloadMobileEnabled());
        // Turning auto download off again must clear both flags, including the mobile one set just
        // before.
        click(R.id.menu_auto_download_switch);
        assertFalse(config.isAutoDownloadEnabled() || config.isAutoDownloadMobileEnabled());
        click(R.id.menu_app_diagnosis_switch);
        assertTrue(config.isGoogleAnalyticsOptOut());

        // the version label flips to the app id and back
        String version = text(R.id.menu_version);
        assertEquals("1.0", version);
        click(R.id.menu_version);
        assertEquals(DatabaseFacade.getActiveUser(null, mApp).getAppID(), text(R.id.menu_version));
        click(R.id.menu_version);
        assertEquals(version, text(R.id.menu_version));

        // restore purchases asks, then starts the restore at the payment service
        click(R.id.menu_restore);
        confirm();
        String actions = "";
        // Every started service intent is drained and its action collected, since the restore need
        // not be the first one. The joined string serves as the failure message.
        for (Intent service; (service = shadowOf(mApp).getNextStartedService()) != null; ) {
            actions += service.getAction() + " ";
        }
        assertTrue(actions, actions.contains(Constants.PaymentServiceActions.START_RESTORE.getActionString()));
    }

    /** The storefront with ext-101 (free) selected in its archive. */
    private void startWithTheFreeIssueSelected() throws Exception {
        start();
        RecyclerView archive = (RecyclerView) view(R.id.storefront_view_archive);
        archive.measure(0, 0);
        // A 3000-wide layout binds all three archive holders. Position 2 is ext-101, last in ALL.
        archive.layout(0, 0, 3000, 600);
        archive.findViewHolderForAdapterPosition(2).itemView.performClick(); // ext-101, free
    }

    @Test
    public void downloadsFromTheStorefrontWithinTheLimitsStopsAndDeletes() throws Exception {
        startWithTheFreeIssueSelected();

        // the progress shows on the cover; stop
        ProgressBar progress = (ProgressBar) view(R.id.storefront_view_progress);
        view(R.id.storefront_view_download).performClick();
        // Progress and the stop button are checked right after the click, before any idling.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.storefront_view_stop).getVisibility());
        click(R.id.storefront_view_stop);
        assertEquals(View.GONE, progress.getVisibility());

        // at most three at once
        view(R.id.storefront_view_download).performClick();
        // With ext-101 already started, ext-102 and ext-201 make three downloads. The fourth
        // press, for ext-102 again, must bring the download_limit alert.
        mActivity.onDownloadButtonPressed(cover("ext-102"));
        mActivity.onDownloadButtonPressed(cover("ext-201"));
        mActivity.onDownloadButtonPressed(cover("ext-102"));
        assertEquals(mActivity.getString(R.string.download_limit), alert());
        ShadowLooper.idleMainLooper();
        // After idling, the bar's maximum equals ext-101's download size, so progress counts
        // against that issue's size.
        assertEquals(cover("ext-101").getDownloadSize(), progress.getMax());
        View delete = view(R.id.storefront_view_delete);
        // The delete button shows once the download completes, and by then the progress bar is
        // hidden.
        await(delete);
        assertEquals(View.GONE, progress.getVisibility());

        // the saved-issues limit; offline
        mApp.getSharedPreferences("MyDataDocument", 0).edit().putInt("maxDownloads", 1).commit();
        mActivity.onDownloadButtonPressed(cover("ext-102"));
        assertEquals(mActivity.getString(R.string.out_of_space_dialog), alert());
        mApp.getSharedPreferences("MyDataDocument", 0).edit().putInt("maxDownloads", 100).commit();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, only this one request sees the device as offline. The network is
        // restored before the alert is read, and no temp row is written for 201.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mActivity.onDownloadButtonPressed(cover("ext-201"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(mActivity.getString(R.string.internet_off), alert());
        assertTrue(DatabaseManager.getInstance().getDAOFactory().getTempDAO(mApp).select("201").isEmpty());

        // Deleting ext-101 brings back its download button and empties the downloaded list. Its
        // magazine folder is polled until it is gone.
        delete.performClick();
        assertEquals(View.VISIBLE, view(R.id.storefront_view_download).getVisibility());
        assertTrue(DatabaseFacade.getDownloadedCoverItems(null, mApp).getCoverItems().isEmpty());
        await(new File(Paths.getPath(mApp, Paths.PathType.MAGAZINE, "101")));
    }

    @Test
    public void aStoppedDownloadStaysStoppedUntilDownloadIsPressedAgain() throws Exception {
        startWithTheFreeIssueSelected();
        view(R.id.storefront_view_download).performClick();
        click(R.id.storefront_view_stop);

        // leaving and coming back does not start it again
        mController.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(mActivity.getDownloadInProgressList().toString(), mActivity.getDownloadInProgressList().contains("101"));
        assertEquals(View.VISIBLE, view(R.id.storefront_view_download).getVisibility());

        // Download runs it once and completes
        view(R.id.storefront_view_download).performClick();
        // A frequency of 1 shows the press queued issue 101 exactly once, with no duplicate entry.
        assertEquals(1, Collections.frequency(mActivity.getDownloadInProgressList(), "101"));
        await(view(R.id.storefront_view_delete));
        assertEquals(View.VISIBLE, view(R.id.storefront_view_read).getVisibility());
    }

    @Test
    public void aDownloadThatBrokeOffRunsOnceWhenDownloadIsPressedAgain() throws Exception {
        startWithTheFreeIssueSelected();
        StubServer.setFailing(true);
        view(R.id.storefront_view_download).performClick();
        // The failing stub breaks the download off; waiting for the in-progress list to empty
        // shows the failure was handled.
        Await.until("the break", new Await.Condition() {
            public boolean holds() {
                return mActivity.getDownloadInProgressList().isEmpty();
            }
        });
        StubServer.setFailing(false);

        // a slow server keeps the download running while the list is looked at
        StubServer.setAnswerDelay(1000);
        view(R.id.storefront_view_download).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(mActivity.getDownloadInProgressList(), "101"));
        StubServer.setAnswerDelay(0);
        await(view(R.id.storefront_view_delete));
        assertTrue(mActivity.getDownloadInProgressList().isEmpty());
    }

    @Test
    public void aDeeplinkOpensItsIssueAtItsPage() throws Exception {
        // The deeplink flag is set before start. The extras name the issue by external id and give
        // the page as a string, which the viewer receives as the int 2.
        AppConfig.getInstance().setIsStartedFromDeeplink(true);
        start(new Intent(mApp, CoverManager.class).putExtra("mag_ext_id", "ext-201").putExtra("page", "2"), null);
        Await.until("the viewer", new Await.Condition() {
            public boolean holds() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("201", ((CoverItem) viewer.getSerializableExtra("coverItem")).getMagId());
        assertEquals(2, viewer.getIntExtra("page", 0));
    }

    @Test
    public void theArticleIndexOfAStorefrontCoverReachesTheStorefront() throws Exception {
        start();
        // what reaches the storefront is noted on the way
        final Map<String, Object> reached = new HashMap<String, Object>();
        final MagazineOverviewInterface storefront = mActivity.mMagazineOverviewInterface;
        // A proxy stands in for the activity's MagazineOverviewInterface. It records each called
        // method's name with its first argument (or "" when there are none) and forwards the call
        // to the real object, so the storefront still receives it.
        mActivity.mMagazineOverviewInterface = (MagazineOverviewInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MagazineOverviewInterface.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        reached.put(method.getName(), args == null ? "" : args[0]);
                        return method.invoke(storefront, args);
                    }
                });
        mActivity.onArticleIndexRequest(cover("ext-101"));
        // its own id: an index stored for ext-101 within the cache time would answer for it
        CoverItem unknown = new CoverItem("999", 0, "Unknown", null, 0, 0, 0, null, null, null, null, null, false, "ext-999", null);
        mActivity.onArticleIndexRequest(unknown);
        // Each method name keeps only its latest argument. The wait ends once both the finished
        // and the failed callback have been seen.
        Await.until("the index and the failure", new Await.Condition() {
            public boolean holds() {
                return reached.containsKey("onArticleIndexDownloadFinished") && reached.containsKey("onArticleIndexDownloadFailed");
            }
        });
        ArticlesOverviewApiCall.ArticlesOverviewResponse index =
                (ArticlesOverviewApiCall.ArticlesOverviewResponse) reached.get("onArticleIndexDownloadFinished");
        // The finished index belongs to ext-101 and holds at least one fixed article.
        assertEquals("ext-101", index.getArticleSummaryList().getExternalId());
        assertTrue(index.getArticleSummaryList().getArticleCountFixed() > 0);
    }

    // ---- storefront and covers ----

    @Test
    public void aGroupWithoutIssuesShowsNoCover() throws Exception {
        start();
        await(view(R.id.menu_shop_arrow));
        click(R.id.menu_shop);
        RecyclerView groups = (RecyclerView) view(R.id.menu_shop_groups_recycler_view);
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);
        // Empty lists are switched on after the rows are bound but before the click, so only the
        // group's load comes back empty.
        StubServer.setEmptyLists(true);
        groups.getChildAt(2).performClick(); // "Specials", now without issues
        awaitCovers("");
        assertEquals(View.GONE, view(R.id.storefront_view_cover).getVisibility());
    }

    @Test
    public void anIssueWithoutItsCoverImagesOpens() throws Exception {
        start();
        // The CoverItem has null in several constructor slots. Reading it must still start the
        // viewer for magazine 101.
        mActivity.onReadMagazineRequest(new CoverItem("101", 7, "Spring Issue", null, 4, 0, 0, null, null, null, null, null, false, "ext-101", null));
        assertEquals("101", ((CoverItem) shadowOf(mActivity).getNextStartedActivity().getSerializableExtra("coverItem")).getMagId());
    }

    @Test
    public void aRecreatedStorefrontShowsOneOverview() throws Exception {
        start();
        // After recreate the old instance is gone, so mActivity is fetched again. Exactly one
        // fragment may then sit in main_container.
        mController.recreate();
        mActivity = mController.get();
        ShadowLooper.idleMainLooper();
        int overviews = 0;
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            overviews += fragment.getId() == R.id.main_container ? 1 : 0;
        }
        assertEquals(1, overviews);
    }

    @Test
    public void aDownloadAskedForByBroadcastKeepsTheLimitsOfATap() throws Exception {
        start();
        // A maxDownloads of 0 allows no saved issue. The download broadcast for ext-101 must meet
        // the same check as a tap, showing out_of_space and starting nothing.
        mApp.getSharedPreferences("MyDataDocument", 0).edit().putInt("maxDownloads", 0).commit();
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(CoverManager.COVER_MANAGER_BROADCAST_ACTION_DOWNLOAD)
                .putExtra(CoverManager.COVER_MANAGER_BROADCAST_COVER_ITEM, cover("ext-101")));
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.out_of_space_dialog), alert());
        assertTrue(mActivity.getDownloadInProgressList().isEmpty());
    }
}
