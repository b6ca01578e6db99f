/*
 * Checks that AbstractConnectionMonitoringActivity reports losing and regaining the network
 * through its callbacks. A recording subclass turns each callback into a word in a list. setOnline
 * switches the shadowed active network and broadcasts the change. The single test compares the
 * recorded sequence, and the requests the StubServer saw, with what is expected.
 */
package com.zenratra.keosklib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connection loss and return as CoverManager's base class reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractConnectionMonitoringActivityTest {

    /**
     * Each override only appends a fixed word, so one string comparison checks both which
     * callbacks fired and in what order.
     */
    public static class RecordingActivity extends AbstractConnectionMonitoringActivity {

        final List<String> mEvents = new ArrayList<String>();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme has to be set before super.onCreate for it to apply to the activity being
            // created.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }

        protected void onConnectionLost() {
            mEvents.add("lost");
        }

        protected void onConnectionEstablished() {
            mEvents.add("established");
        }

        protected void onAuthentificationSucceeded() {
            mEvents.add("authenticated");
        }

        protected void onAuthentificationSucceededWithAppTokenWarning(Date date, String url, String message) {
            mEvents.add("warned");
        }

        protected void onAuthentificationAppTokenExpired(Date date, String url, String message) {
            mEvents.add("expired");
        }

        protected void onAuthentificationAborted(boolean retryPossible, String reason) {
            mEvents.add("aborted");
        }
    }

    private ConnectivityManager mConnectivity;

    @Before
    public void setUp() {
        StubServer.start();
        // Reset after start, so the request count checked at the end covers only this test.
        StubServer.reset();
        AppConfig.getInstance().setAppToken("placeholder-token");
        mConnectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(RecordingActivity activity, boolean online) {
        // Passing null as the active network info makes the device look offline; otherwise a
        // connected Wi-Fi network is reported.
        shadowOf(mConnectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Setting the shadow's network info alone notifies no one; the broadcast is what tells the
        // activity to look again.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast now, so each call's callbacks have run
        // before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lossAndReturnAreReportedAndTheRefusedAppTokenEndsTheRetriedAuthentication() throws Exception {
        final RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();

        setOnline(activity, false);
        setOnline(activity, false); // no change, nothing reported
        setOnline(activity, true);
        // The third event follows the server's answer, which comes from background work that
        // idleMainLooper alone does not wait for.
        Await.until("the authentication's outcome", new Await.Condition() {
            public boolean holds() {
                return activity.mEvents.size() == 3;
            }
        });

        // There are exactly three events because the second offline switch adds nothing, and
        // authentication ends in aborted rather than in authenticated, warned or expired.
        assertEquals("[lost, established, aborted]", activity.mEvents.toString());
        // Exactly one request reached the app authentication path before the abort was reported.
        assertEquals(1, StubServer.recordedRequests("/clientapi/v2/auth/app").size());
    }
}
