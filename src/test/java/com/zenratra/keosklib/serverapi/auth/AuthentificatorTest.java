/*
 * Runs the Authentificator against the stub server and watches its listener for success or abort.
 * newAuthentificator stores the app token in AppConfig before building the instance. It records
 * onAuthentified and onAborted into volatile fields, because the callbacks can come from another
 * thread than the test. awaitAbort blocks until an abort reason appears. One test follows a fresh
 * install: the uuid is stored by the time authentificate returns, the token is refused, and no app
 * id is saved. The other test shows a 404 answer ending in an abort with the server's error text.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.content.Context;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthentificatorTest {

    private volatile String mAbortReason;
    /**
     * Boxed, so null means no abort has been seen; assertFalse unboxes it, which only works once
     * awaitAbort has returned.
     */
    private volatile Boolean mRetryPossible;
    private volatile boolean mAuthentified;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    private Authentificator newAuthentificator() {
        // Set before the instance is built; the test later expects this exact value as the sent
        // app_token parameter.
        AppConfig.getInstance().setAppToken("placeholder-token");
        Authentificator authentificator = new Authentificator();
        authentificator.setListener(new Authentificator.AuthentificatorListener() {
            @Override
            public void onAuthentified(String uuidServer) {
                mAuthentified = true;
            }

            // Token warning and expiry callbacks are left empty because these tests only look at
            // success and abort.
            @Override
            public void onAppTokenWarning(Date expiryDate, String expireInfoUrl, String message) {
            }

            @Override
            public void onAppTokenExpired(Date expireDate, String expireInfoUrl, String message) {
            }

            @Override
            public void onAborted(boolean retryPossible, String reason) {
                mRetryPossible = retryPossible;
                mAbortReason = reason;
            }
        });
        return authentificator;
    }

    private void awaitAbort() throws Exception {
        Await.until("the authentication aborted", new Await.Condition() {
            @Override
            public boolean holds() {
                // Only the reason is polled; onAborted sets mRetryPossible just before it in the
                // same callback.
                return mAbortReason != null;
            }
        });
    }

    @Test
    public void aNewInstallStoresItsUuidAndHearsTheServerRefuseTheAppToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Authentificator authentificator = newAuthentificator();

        // A fresh Robolectric app has no stored uuid, so this check shows that authentificate is
        // the step that creates it.
        assertNull(Authentificator.getUUID(context));
        assertTrue(authentificator.authentificate(context));
        // The uuid is readable as soon as authentificate returns true, before the server's answer,
        // which awaitAbort then waits for.
        String uuid = Authentificator.getUUID(context);
        assertNotNull(uuid);

        awaitAbort();
        assertFalse(mRetryPossible);
        assertEquals("The app token is not valid for this server.", mAbortReason);
        assertFalse(mAuthentified);
        // A refused token must leave no app id under APP_ID_KEY in the "MyDataDocument"
        // preferences.
        assertNull(context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString(Authentificator.APP_ID_KEY, null));

        List<Map<String, String>> sent = StubServer.recordedRequests("/clientapi/v2/auth/app");
        // Exactly one request was sent, so the refusal is not retried.
        assertEquals(1, sent.size());
        assertEquals("POST", sent.get(0).get("method"));
        assertEquals("placeholder-token", sent.get(0).get("app_token"));
        // The stored uuid reaches the server under the parameter name "udid".
        assertEquals(uuid, sent.get(0).get("udid"));
    }

    @Test
    public void anAnswerWithAnotherStatusAbortsTheAuthentication() throws Exception {
        // A 404 with a JSON error body replaces the normal answer; its error field is expected as
        // the abort reason, with no retry offered.
        StubServer.setAnswer(404, "{\"error\": \"Resource not found\"}");
        newAuthentificator().authentificate(RuntimeEnvironment.getApplication());

        awaitAbort();
        assertFalse(mRetryPossible);
        assertEquals("Resource not found", mAbortReason);
        assertFalse(mAuthentified);
    }
}
