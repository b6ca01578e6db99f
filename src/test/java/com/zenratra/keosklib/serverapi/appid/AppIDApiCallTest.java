/*
 * Tests the app-id detach and attach calls against the stub server, which each test starts and
 * resets first. The private run helper installs a listener that copies the outcome into two
 * fields. It then blocks until the status code turns non-zero, so one test can chain several calls
 * and check each result before sending the next. The single test detaches an id, attaches the
 * returned key under another uuid, then expects an id the server never issued to be refused with
 * 404.
 */
package com.zenratra.keosklib.serverapi.appid;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppIDApiCallTest {

    /**
     * Typed as Object because run is generic; the test casts it to the response class of the call
     * it just ran.
     */
    private Object mResponse;
    /**
     * Zero means no report yet, and run waits on exactly this value, so every listener path must
     * set something else.
     */
    private int mStatusCode;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    private <T> void run(AbstractGenericAPICall<T> call) throws Exception {
        // Both fields are cleared first, so a result left by the previous call in the same test
        // cannot end the wait at once.
        mStatusCode = 0;
        mResponse = null;
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<T>() {
            @Override
            public void onCallFinished(String url, T response, int statusCode) {
                mResponse = response;
                mStatusCode = statusCode;
            }

            @Override
            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
                mStatusCode = statusCode;
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
                // -1 only marks a resend request so the wait still ends; no assertion expects it.
                mStatusCode = -1;
            }
        });
        call.executeOnThreadPool();
        Await.until("the app id answer", new Await.Condition() {
            @Override
            public boolean holds() {
                return mStatusCode != 0;
            }
        });
    }

    @Test
    public void detachGivesANewAppIdThatCanBeAttachedAgainAndAnUnknownOneCannot() throws Exception {
        run(new DetachAppIDApiCall(RuntimeEnvironment.getApplication(), "uuid-1", "app-old"));
        assertEquals(200, mStatusCode);
        String newAppID = ((DetachAppIDApiCall.DetachAppIDResponse) mResponse).getKey();
        assertNotNull(newAppID);
        // recordedRequests gives one map per request to the path, with the HTTP method under
        // "method" and each sent parameter under its own name.
        Map<String, String> sent = StubServer.recordedRequests("/clientapi/v1/appid/detach").get(0);
        assertEquals("POST", sent.get("method"));
        assertEquals("uuid-1", sent.get("uuid"));
        assertEquals("app-old", sent.get("app_id"));

        run(new AttachAppIDApiCall(RuntimeEnvironment.getApplication(), "uuid-2", newAppID));
        assertEquals(200, mStatusCode);
        assertNotNull(mResponse);

        // The 404 is caught whether it arrives through onCallFinished or onCallAborted, since both
        // paths store the status code.
        run(new AttachAppIDApiCall(RuntimeEnvironment.getApplication(), "uuid-2", "app-unknown"));
        assertEquals(404, mStatusCode);
    }
}
