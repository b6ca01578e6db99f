/*
 * Drives SmarticleActivity, the article reader, against the stub server, each test with a fresh
 * user and the server's app settings. Reader intents are built from the issue info the server
 * returns, the same way the storefront builds them. The tests cover opening, swiping and switching
 * to the page viewer, teaser buy views, and results that arrive while the reader is paused. They
 * also cover a failed call after its article is gone, and an empty article list. Some tests hold
 * AsyncTask work in a list and run it later on threads of their own, to fix the order of events.
 */
package com.zenratra.keosklib.viewer.smarticle;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.MagazineViewerBuyView;
import com.zenratra.keosklib.viewer.smarticle.article.ArticleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmarticleActivityTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Start and reset the stub server so earlier tests' switches, such as dropping or empty
        // lists, do not carry over.
        StubServer.start();
        StubServer.reset();
        mContext = RuntimeEnvironment.getApplication();
        // A random identifier for each test, so stored data from one test is not read by another.
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mContext, "app-" + UUID.randomUUID());
        AppConfig.getInstance(mContext).setAppSettings(new Gson().fromJson(StubServer.appSettingsJson(), AuthenticationAppSettings.class));
    }

    /** The article reader as CoverManager.launchMagazineIntent starts it. */
    private SmarticleActivity open(String extId) throws Exception {
        return open(extId, new Intent());
    }

    private SmarticleActivity open(String extId, Intent extras) throws Exception {
        return Robolectric.buildActivity(SmarticleActivity.class, intent(extId, extras)).setup().get();
    }

    /**
     * Fetches the issue's info from the stub server and turns it into the CoverItem the reader
     * intent carries.
     */
    private Intent intent(String extId, Intent extras) throws Exception {
        URL info = new URL(StubServer.BASE_URL + "/clientapi/v1/magazines/" + extId + "/info");
        CoverItem coverItem = new Gson().fromJson(new InputStreamReader(info.openStream(), "UTF-8"), CoverItem.class);
        // page -1 and the two false flags are the fixed extras; the caller's extras are added last
        // and so replace any of these keys.
        Intent intent = MagazineOverviewAbstract.getMagazineViewerIntent(mContext, coverItem, MagazineOverviewAbstract.ViewerType.SMARTICLE)
                .putExtra("coverItem", coverItem).putExtra("page", -1)
                .putExtra("openMenuArchive", false).putExtra("openedFromSwitch", false).putExtras(extras);
        return intent;
    }

    private static void awaitArticle(final SmarticleActivity activity, final String articleId) throws Exception {
        // Polls until the reader's current article is the expected one; the article id labels the
        // wait.
        Await.until(articleId, new Await.Condition() {
            @Override
            public boolean holds() {
                return articleId.equals(activity.getCurrentArticleId());
            }
        });
    }

    @Test
    public void readsArticlesSwipesAndSwitchesToThePageViewer() throws Exception {
        final SmarticleActivity activity = open("ext-101");
        // the issue's article list opens at its first article, with its text and image
        awaitArticle(activity, "art-101-1");
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
        // ext-101's list holds two articles.
        assertEquals(2, pager.getAdapter().getCount());
        // The cover image loads in the background, so the test waits for a drawable rather than
        // checking it at once.
        Await.until("cover image", new Await.Condition() {
            @Override
            public boolean holds() {
                return ((ImageView) activity.findViewById(R.id.article_cover_image)).getDrawable() != null;
            }
        });
        assertEquals("Planting in March", ((TextView) activity.findViewById(R.id.article_title)).getText().toString());

        // swipe to the next article
        pager.beginFakeDrag();
        // Drags left by 0.6 of the pager's width, more than half a page, so the pager settles on
        // the next article.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        Await.until("second article", new Await.Condition() {
            @Override
            public boolean holds() {
                // the frames that settle the pager (Robolectric draws none)
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // Advances the pager's settle animation by hand, since no frames are drawn.
                pager.computeScroll();
                return "art-101-2".equals(activity.getCurrentArticleId());
            }
        });
        // Reaching the second article stores 3 as the issue's reading position, the same page the
        // switch below asks the page viewer to open.
        assertEquals(3, MagazineOverviewAbstract.getPreferencesMagPage(mContext, "101"));

        // the page viewer: the storefront relaunches in PDF mode at the article's page
        activity.findViewById(R.id.magazine_toolbar_switch).performClick();
        // Switching finishes the reader with a result intent for the storefront instead of
        // starting the page viewer itself.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4, result.getIntExtra("ActionOnCloseExtra", -1));
        assertEquals(3, result.getIntExtra("ActionLaunchViewerPage", -1));
        assertNotNull(result.getSerializableExtra("ActionLaunchViewerCoverItem"));
    }

    /**
     * Each open call builds a separate reader; both must land on art-101-2, one from the article
     * id extra and one from the page list.
     */
    @Test
    public void opensTheArticleTheStorefrontOrThePageViewerAsksFor() throws Exception {
        // a bookmarked article (CoverManager.readSmarticle)
        awaitArticle(open("ext-101", new Intent().putExtra(SmarticleActivity.ARTICLE_ID_EXTRA, "art-101-2")), "art-101-2");
        // switched from the page viewer on page 4: the only article there
        awaitArticle(open("ext-101", new Intent().putExtra("pagesToCheck", new int[]{4, -1})), "art-101-2");
    }

    @Test
    public void teaserArticleOfAnUnpaidIssueShowsTheBuyView() throws Exception {
        final SmarticleActivity activity = open("ext-102");
        // inside the article, below its teaser text
        Await.until("buy view", new Await.Condition() {
            @Override
            public boolean holds() {
                // The container may not exist yet while the article is being built, hence the null
                // check.
                View items = activity.findViewById(R.id.article_items_container);
                return items != null && shownBuyView((ViewGroup) items);
            }
        });
    }

    /** The background calls started from now on wait in the list instead of running. */
    private static List<Runnable> holdBackgroundCalls() {
        // Collects each Runnable handed to AsyncTask's executor, so the background calls neither
        // run nor finish until the test runs them.
        final List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        return held;
    }

    @Test
    public void articleListArrivingWhilePausedOpensItsArticleOnResume() throws Exception {
        // the background calls wait until the reader is paused
        final List<Runnable> held = holdBackgroundCalls();
        // setup() takes the reader through create, start and resume, so the pause that follows
        // comes after the calls were started but before any returned.
        ActivityController<SmarticleActivity> controller = Robolectric.buildActivity(SmarticleActivity.class, intent("ext-101", new Intent())).setup();
        controller.pause();
        // Clears the override before the held calls run, so nothing they start is held again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable command : held) {
            // Each held call runs on its own thread and is joined before the next, so they finish
            // one at a time and in the order they were started.
            Thread thread = new Thread(command);
            thread.start();
            thread.join();
        }
        // Delivers the posted results while the reader is still paused.
        ShadowLooper.idleMainLooper();

        // Only on resume is the article that arrived during the pause expected to open.
        controller.resume();
        awaitArticle(controller.get(), "art-101-1");
    }

    @Test
    public void articleWhoseContentFailsAfterTheReaderClosedIsDroppedQuietly() throws Exception {
        // the background calls wait: the reader shows no article of its own
        final List<Runnable> held = holdBackgroundCalls();
        SmarticleActivity activity = open("ext-101");
        // The reader's own calls are dropped unrun, so only the article added below loads
        // anything.
        held.clear();
        ArticleFragment article = new ArticleFragment();
        article.setCoverItem(activity.getCoverItem());
        article.setArticleSummary(new Gson().fromJson("{\"external_id\": \"art-101-1\"}", ArticleSummary.class));
        // Added without a container, so the fragment has no view of its own.
        activity.getSupportFragmentManager().beginTransaction().add(article, "article").commitNow();
        // no stored copy, and the connection drops
        DatabaseFacade.deleteArticles(mContext, "101");
        StubServer.setDropping(true);
        article.preload(activity, true);
        // Waits until the preload's content call is handed to the executor; until then there is
        // nothing to run.
        Await.until("content call", new Await.Condition() {
            @Override
            public boolean holds() {
                return !held.isEmpty();
            }
        });

        // the reader closes while the call is on its way
        activity.getSupportFragmentManager().beginTransaction().remove(article).commitNow();
        // The fragment is removed before its held call runs, so the call's failure comes back to a
        // fragment no longer attached.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Thread thread = new Thread(held.get(0));
        thread.start();
        thread.join();
        ShadowLooper.idleMainLooper();

        // The call did reach the server, so the missing toast means the failure was dropped, not
        // that nothing was tried.
        assertFalse(StubServer.recordedRequests("/clientapi/v2/articles/art-101-1").isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void issueWithAnEmptyArticleListOffersItsPages() throws Exception {
        // The stub server answers the issue's article list with an empty list.
        StubServer.setEmptyLists(true);
        // not the overview an earlier test stored
        DatabaseFacade.deleteArticles(mContext, "101");
        SmarticleActivity activity = open("ext-101");
        Await.until("error dialog", new Await.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(mContext.getString(R.string.smarticle_load_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no articles, the reader shows the error dialog and selects no article.
        assertNull(activity.getCurrentArticleId());
    }

    /**
     * Looks only at the group's direct children, and counts a buy view only when it and its
     * parents are visible.
     */
    private static boolean shownBuyView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof MagazineViewerBuyView && group.getChildAt(i).isShown()) {
                return true;
            }
        }
        return false;
    }
}
