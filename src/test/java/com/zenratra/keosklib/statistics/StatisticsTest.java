/*
 * Drives statistics through TrackingManager and Statistics against the stub server and counts the
 * requests the stub records on each tracking path. One test follows a session from its visit and
 * first event to the pings and the close after the session timeout. One takes the network away so
 * events land in the offline tracking table, then uploads the table with a delayed answer, showing
 * that a row queued during the upload survives. One checks that the analytics opt-out neither
 * sends nor queues anything.
 */
package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;

import database.OfflineTracking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private static final String VISIT = "/1.0/api/track_visit.php";
    private static final String EVENT = "/1.0/api/track_event.php";
    private static final String CLOSE = "/1.0/api/track_close.php";
    private static final String IMPORT = "/1.0/api/track_import.php";

    private Context mContext;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        mContext = RuntimeEnvironment.getApplication();
        TrackingManager.getInstance().initTracker();
    }

    private static int count(String path) {
        return StubServer.recordedRequests(path).size();
    }

    @Test
    public void aVisitOpensTheSessionInWhichEventsAndTheCloseAreSent() throws Exception {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MENUBUTTON_CLICK, null, 0, "menu");

        Await.until("the event", new Await.Condition() {
            public boolean holds() {
                return count(EVENT) == 1;
            }
        });
        // Only the event was asked for, yet one visit request was sent too; it opens the session
        // whose id the event carries.
        assertEquals(1, count(VISIT));
        Map<String, String> event = StubServer.recordedRequests(EVENT).get(0);
        String sessionId = event.get("sid");
        assertTrue(sessionId.startsWith("sid-"));
        assertEquals(String.valueOf(Statistics.StatisticsEventType.APP_EVENT.getTypeCode()), event.get("type"));
        // The content is sent URL-encoded. Decoded, it is the event type, the number and the label
        // joined by semicolons.
        assertEquals("MENUBUTTON_CLICK;0;menu", URLDecoder.decode(event.get("content"), "UTF-8"));

        // Advances the main looper's clock by the session timeout, so the delayed session work
        // runs: pings are sent and the session is closed.
        ShadowLooper.idleMainLooper(Statistics.SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        Await.until("the pings and the close", new Await.Condition() {
            public boolean holds() {
                return count(CLOSE) == 1 && count("/1.0/api/track_ping.php") > 0;
            }
        });
        // The close names the session in parameter "s" and the event names it in "sid"; both must
        // hold the same id.
        assertEquals(sessionId, StubServer.recordedRequests(CLOSE).get(0).get("s"));
    }

    @Test
    public void offlineEventsWaitInTheQueueAndAreUploadedOnceOnlineWithoutLosingTheLaterOnes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the event below goes into the offline table instead of being
        // sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Statistics.getInstance().magazineDownloadedEvent(mContext, "101", "7");

        final OfflineTrackingInterface queue = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(mContext);
        assertEquals(1, queue.select().size());
        assertEquals(0, count(VISIT) + count(EVENT));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Each stub answer is delayed by 1000 ms. This keeps the import request open long enough
        // for the next event to be queued while the upload runs.
        StubServer.setAnswerDelay(1000);
        Statistics.getInstance().sendOfflineTracking(mContext);

        Await.until("the upload", new Await.Condition() {
            public boolean holds() {
                return count(IMPORT) == 1;
            }
        });
        // queued while the upload is under way: it is not in the file and stays for the next one
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Statistics.getInstance().magazineDownloadedEvent(mContext, "102", "7");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Await.until("the uploaded event left the queue", new Await.Condition() {
            public boolean holds() {
                // Waits until the uploaded row is deleted. The queue held two rows once the second
                // event was queued.
                return queue.select().size() < 2;
            }
        });
        List<OfflineTracking> left = queue.select();
        // The queue is read first and then emptied, so the leftover row is checked without staying
        // in the table.
        queue.deleteAll();
        assertEquals(1, left.size());
        assertEquals("102", left.get(0).getMagID());
        String lines = StubServer.recordedRequests(IMPORT).get(0).get("lines");
        // magazineDownloadedEvent was given "101" and then "7", yet the line starts with 7, then
        // 101, then the download event's type code, all joined by bars.
        assertTrue(lines, lines.startsWith("7|101|" + Statistics.StatisticsEventType.MAGAZINE_DOWNLOADED.getTypeCode() + "|"));
    }

    @Test
    public void withTheAnalyticsOptOutNoEventIsSent() throws Exception {
        AppConfig.getInstance(mContext).setGoogleAnalyticsOptOut(true);

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MENUBUTTON_CLICK, null, 0, null);
        // Nothing is expected, so there is no event to wait for. A short sleep and a run of the
        // main looper give background and posted work the chance to send before the counts are
        // checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertEquals(0, count(VISIT) + count(EVENT));
        List<?> queued = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(mContext).select();
        assertEquals(0, queued.size());
    }
}
