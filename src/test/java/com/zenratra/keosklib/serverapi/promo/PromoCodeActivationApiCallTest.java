/*
 * Redeems promotion codes against the stub server and checks what reaches the listener. The helper
 * redeem runs the call on the thread pool and turns each listener callback into a short text in a
 * one-element array. It then waits with Await until a callback has fired. The tests compare that
 * text, so one string covers success, each kind of refusal and an abort.
 */
package com.zenratra.keosklib.serverapi.promo;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeActivationApiCallTest {

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void aPromotionCodeIsRefusedUntilRegisteredForTheIssue() throws Exception {
        assertEquals("invalid for magazine: This code is not valid for this issue.", redeem("ext-102", "SUMMER 26"));

        StubServer.registerPromotionCode("ext-102", "SUMMER 26");
        assertEquals("success", redeem("ext-102", "SUMMER 26"));
        // Index 1 is the second request to this path. The first redeem above, which was refused,
        // is recorded as index 0.
        Map<String, String> sent = StubServer.recordedRequests("/clientapi/v1/magazines/ext-102/promotion_code").get(1);
        assertEquals("PUT", sent.get("method"));
        // The space in the code arrives as a plus, which is the form-URL encoding of a space.
        assertEquals("SUMMER+26", sent.get("code"));
    }

    @Test
    public void anUnknownIssueReachesTheListenerAsAnAbortWithTheServersText() throws Exception {
        // An unknown issue does not come through onCodeInvalidForMagazine. It comes through
        // onCallAborted, with the 404 status and the server's text.
        assertEquals("aborted 404: No issue ext-999.", redeem("ext-999", "SUMMER 26"));
    }

    /** Runs the call as PaymentHandler does (only the promotion listener set) and tells its outcome. */
    private String redeem(String magazineExternalId, String code) throws Exception {
        // An array, so the anonymous listener can write to it. It stays null until a callback
        // fires, which is what the wait below tests; a later callback would overwrite the first.
        final String[] outcome = new String[1];
        PromoCodeActivationApiCall call = new PromoCodeActivationApiCall(RuntimeEnvironment.getApplication(), magazineExternalId, code, null);
        call.setPromoCodeResponseListener(new PromoCodeResponseListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onTryAgainLater(String error) {
                outcome[0] = "try again: " + error;
            }

            @Override
            public void onCodeInvalidForMagazine(String error) {
                outcome[0] = "invalid for magazine: " + error;
            }

            @Override
            public void onMaxReadersReached(String error) {
                outcome[0] = "max readers: " + error;
            }

            @Override
            public void onCallFinished(String url, Void response, int statusCode) {
                outcome[0] = "finished " + statusCode;
            }

            @Override
            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
                outcome[0] = "aborted " + statusCode + ": " + errorString;
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
                outcome[0] = "send again";
            }
        });
        call.executeOnThreadPool();
        // Blocks until some callback sets the outcome. The call's URL names it in the wait's
        // description.
        Await.until("an outcome of " + call.getUrlString(), new Await.Condition() {
            @Override
            public boolean holds() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }
}
