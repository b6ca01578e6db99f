/*
 * Downloads the free issue ext-101 from the stub server before each test. It then opens
 * MagazineViewer with the intent the storefront uses and drives it through page turns, zoom, the
 * zoom tool, back navigation, the paths for a locked issue, and bookmarks. Setup creates a new
 * user, fetches the issue's info and binds MagazineDownloadService directly. It records the issue
 * in the temp and attribute tables and waits for the download-complete callback. Helpers fetch
 * info, open the viewer at a page, replace the bookmarks flag, run the main looper for a fixed
 * time and send a double tap; the after step clears the app settings.
 */
package com.zenratra.keosklib.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a landscape 640x400 dp screen, and the spread counts and page numbers
 * asserted below are taken on that screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class MagazineViewerTest {

    private Context mContext;
    private CoverItem mCoverItem;

    @Before
    public void downloadTheFreeIssue() throws Exception {
        StubServer.start();
        StubServer.reset();
        mContext = RuntimeEnvironment.getApplication();
        // A random app id gives each test a user of its own in the database.
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mContext, "app-" + UUID.randomUUID());
        mCoverItem = info("ext-101");
        // as CoverManager starts a download
        Intent intent = new Intent(mContext, MagazineDownloadService.class);
        // The service is built and bound through Robolectric and its binder, so startDownload can
        // be called on it directly.
        MagazineDownloadService service = ((MagazineDownloadService.MagazineDownloadBinder) Robolectric
                .buildService(MagazineDownloadService.class, intent).create().get().onBind(intent)).getService();
        // Before startDownload, the issue is put in the temp table with its owner and download
        // size, and its attributes are stored.
        DatabaseManager.getInstance().getDAOFactory().getTempDAO(mContext).insert("101", mCoverItem.getOwnerId(), mCoverItem.getDownloadSize());
        DatabaseFacade.addMagazineAttribute(mContext, mCoverItem);
        // Set only from magazineDownloadComplete. A stopped or interrupted download does not end
        // the wait below.
        final boolean[] complete = new boolean[1];
        service.addProgressUpdateListener(new ProgressUpdate() {
            @Override public void updateProgress(String magId, int current, int max, boolean start) { }
            @Override public void magazineDownloadStopped(String magId) { }
            @Override public void magazineDownloadRestarted(String magId) { }
            @Override public void magazineDownloadInterupted(String magId) { }
            @Override public void magazineDownloadComplete(String magId, int bytesReceived) { complete[0] = true; }
        });
        service.startDownload(mCoverItem);
        Await.until("issue downloaded", new Await.Condition() {
            @Override
            public boolean holds() {
                return complete[0];
            }
        });
    }

    @After
    public void tearDown() {
        // Tests that call bookmarks replace the app settings; clearing them here keeps that change
        // out of the next test.
        AppConfig.getInstance().setAppSettings(null);
    }

    /** The app settings an accepted app token brings, with the server's bookmarks setting. */
    private static void bookmarks(String enabled) {
        // Starts from the stub's app settings JSON and overrides only the "bookmarks" property,
        // with "Y" or "N".
        JsonObject json = new JsonParser().parse(StubServer.appSettingsJson()).getAsJsonObject();
        json.addProperty("bookmarks", enabled);
        AppConfig.getInstance().setAppSettings(new Gson().fromJson(json, AuthenticationAppSettings.class));
    }

    private static CoverItem info(String extId) throws Exception {
        // The issue's info is read from the stub's info endpoint and deserialised straight into a
        // CoverItem.
        URL info = new URL(StubServer.BASE_URL + "/clientapi/v1/magazines/" + extId + "/info");
        return new Gson().fromJson(new InputStreamReader(info.openStream(), "UTF-8"), CoverItem.class);
    }

    /** The viewer as CoverManager.launchMagazineIntent starts it. */
    private MagazineViewer open(int page) {
        // A page of -1 is passed when no page was remembered, and the tests then expect the viewer
        // on page 1.
        Intent intent = MagazineOverviewAbstract.getMagazineViewerIntent(mContext, mCoverItem)
                .putExtra("coverItem", mCoverItem).putExtra("page", page)
                .putExtra("openMenuArchive", false).putExtra("openedFromSwitch", false);
        MagazineViewer viewer = Robolectric.buildActivity(MagazineViewer.class, intent).setup().get();
        settle();
        return viewer;
    }

    private static void settle() {
        // Twenty steps of 50 ms advance the main looper by one second in all, running the posted
        // and delayed work that falls into each step.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void doubleTap(ZoomScrollView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each row is downTime, eventTime and action. The rows give a tap from 0 to 50 ms and a
        // second from 150 to 200 ms, both at the same point, which together form one double tap.
        for (long[] event : new long[][]{{t, t, MotionEvent.ACTION_DOWN}, {t, t + 50, MotionEvent.ACTION_UP},
                {t + 150, t + 150, MotionEvent.ACTION_DOWN}, {t + 150, t + 200, MotionEvent.ACTION_UP}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(event[0], event[1], (int) event[2], x, y, 0));
        }
        settle();
    }

    @Test
    public void readsSpreadsZoomsAndReturnsToTheStorefrontAtThePageLeft() {
        MagazineViewer viewer = open(-1);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.magazine_viewer_pager);
        // four pages: the cover alone, pages 2-3, page 4 alone
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, viewer.returnCurrentMagazinePage());

        // page turn
        viewer.scrollToNextPage();
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, viewer.returnCurrentMagazinePage());

        // a double tap on page 2 (no zoom scene there) zooms in, a second one back out
        DoublePageFragment spread = (DoublePageFragment) pager.getAdapter().instantiateItem(pager, 1);
        ZoomScrollView zoom = spread.getZoomScrollView();
        // The scale at which the spread fits, taken before any zoom. The second double tap must
        // restore it to within 0.001.
        float fitScale = zoom.getScale();
        doubleTap(zoom, 170, 200);
        assertTrue(zoom.getScale() > fitScale);
        assertFalse(viewer.isInZoomTool());
        doubleTap(zoom, 170, 200);
        assertEquals(fitScale, zoom.getScale(), 0.001f);

        // the zoom tool on the spread's scene (page 3): the toolbar gets out of the way
        viewer.openZoomTool(ZoomScrollView.ZoomToolSceneMove.USE_FIRST_POSITION);
        settle();
        assertTrue(viewer.isInZoomTool());
        assertFalse(viewer.findViewById(R.id.magazine_toolbar).isShown());
        assertTrue(spread.getScale() > 0.5f);
        spread.closeZoomTool(true);
        settle();
        assertFalse(viewer.isInZoomTool());

        // back: the storefront's result, the page remembered
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertFalse(result.getBooleanExtra("ActionReloadGrid", true));
        assertFalse(result.hasExtra("ActionOnCloseExtra"));
        // The page left on is stored under the issue's id "101". The open call below reads it
        // back, as the storefront does.
        assertEquals(2, MagazineOverviewAbstract.getPreferencesMagPage(mContext, "101"));

        // opened again (CoverManager.onReadMagazineRequest) it shows the remembered spread; the switch
        // asks the storefront for the article reader on the spread's pages
        viewer = open(MagazineOverviewAbstract.getPreferencesMagPage(mContext, "101"));
        assertEquals(2, viewer.returnCurrentMagazinePage());
        viewer.findViewById(R.id.magazine_toolbar_switch).performClick();
        result = shadowOf(viewer).getResultIntent();
        // 5 is the close action that asks for the article reader; the same value is expected when
        // a locked issue with articles is opened.
        assertEquals(5, result.getIntExtra("ActionOnCloseExtra", -1));
        assertEquals("101", ((CoverItem) result.getSerializableExtra("ActionLaunchViewerCoverItem")).getMagId());
        assertEquals(2, result.getIntExtra("ActionLaunchViewerPage", -1));
        assertArrayEquals(new int[]{2, 3}, result.getIntArrayExtra("pagesToCheck"));
    }

    @Test
    public void aLockedIssueNotDownloadedOpensItsTeaserOrItsBuyView() throws Exception {
        // with articles: the storefront is asked for the article reader, which shows the teaser
        mCoverItem = info("ext-102");
        MagazineViewer viewer = open(-1);
        assertEquals(5, shadowOf(viewer).getResultIntent().getIntExtra("ActionOnCloseExtra", -1));

        // without: the buy view over the viewer (the startup sets the payment provider)
        AppConfig.getInstance(mContext).setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        mCoverItem = info("ext-201");
        viewer = open(-1);
        assertFalse(viewer.isFinishing());
        assertTrue(viewer.findViewById(R.id.magazine_viewer_buy_close_button).isShown());
    }

    @Test
    public void bookmarksThePageOnScreenOnceAndTurnsBackToIt() {
        bookmarks("N");
        // With bookmarks off, the toolbar has no bookmarks button, so findViewById gives null.
        assertNull(open(-1).findViewById(R.id.magazine_toolbar_bookmarks));
        bookmarks("Y");
        MagazineViewer viewer = open(-1);
        viewer.jumpToMagazinePage(3);
        viewer.findViewById(R.id.magazine_toolbar_bookmarks).performClick();
        viewer.findViewById(R.id.bookmark_add).performClick();
        // A second add on the same page must not create a second bookmark.
        viewer.findViewById(R.id.bookmark_add).performClick();
        // the spread 2-3 is bookmarked by its first page, once, and listed
        assertEquals(1, DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(mContext).select("101", 2).size());
        LinearLayout list = (LinearLayout) viewer.findViewById(R.id.bookmark_list);
        assertEquals(1, list.getChildCount());

        // Moving to page 1 first makes the list entry's jump visible: the entry brings the viewer
        // back to page 2 and closes the list.
        viewer.jumpToMagazinePage(1);
        list.getChildAt(0).performClick();
        assertEquals(2, viewer.returnCurrentMagazinePage());
        assertFalse(list.isShown());
    }
}
