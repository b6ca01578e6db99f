/*
 * Covers the calls that link print subscriptions: listing providers, entering or removing a
 * provider code, entering a code at an issue, and the Auth0 metadata check and logout. The
 * provider list uses CallRecorder. The other calls go through the private run helper, which sets
 * both the linking listener and the generic listener to one object. Whichever callback fires
 * becomes a short outcome string, so each test compares one string per call.
 * StubServer.registerPrintSubscriptionCode makes a code valid, so the same request can be shown
 * failing before and succeeding after. Requests are checked through the method and parameters that
 * the stub server recorded.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.CallRecorder;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintAboConnectionApiCallsTest {

    private Context mContext;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theProvidersAreListedWithTheirActivation() throws Exception {
        // The provider entries reuse the product type from the payment package.
        CallRecorder<List<MagazineProductsApiCall.MagazineProductExtsub>> recorder =
                new CallRecorder<List<MagazineProductsApiCall.MagazineProductExtsub>>().run(new PrintAboConnectionListProviders(mContext));

        assertTrue(recorder.finished);
        assertEquals(2, recorder.response.size());
        assertEquals("pr-1", recorder.response.get(0).getProviderId());
        assertEquals("Postcode", recorder.response.get(0).getCodeParamName());
        // A provider starts out not activated; the next test shows the flag turning true once a
        // code is linked.
        assertFalse(recorder.response.get(0).isActivated());
    }

    @Test
    public void aProviderCodeIsRefusedUntilRegisteredThenLinksAndUnlinks() throws Exception {
        // Before the code is registered, the request is refused and the server's message arrives
        // through onOperationFailed; the code holds a space and an ampersand, and it must reach
        // the server intact to match once registered.
        assertEquals("failed: This code is not valid.", run(new PrintAboConnectionProvidersApiCall(mContext, "pr-1", "A 1&2", "1010", false)));

        // Registers exactly the values the call sends, so the identical request below succeeds.
        StubServer.registerPrintSubscriptionCode("pr-1", "A 1&2", "1010");
        assertEquals("success", run(new PrintAboConnectionProvidersApiCall(mContext, "pr-1", "A 1&2", "1010", false)));
        assertTrue(new CallRecorder<List<MagazineProductsApiCall.MagazineProductExtsub>>()
                .run(new PrintAboConnectionListProviders(mContext)).response.get(0).isActivated());

        // The form with only a provider id unlinks the subscription.
        assertEquals("success", run(new PrintAboConnectionProvidersApiCall(mContext, "pr-1")));
        // Index 2, because the refused link and the accepted link went to this path first, and the
        // unlink is the third request, sent as DELETE.
        assertEquals("DELETE", StubServer.recordedRequests("/clientapi/v1/extsub/providers/pr-1/code").get(2).get("method"));
        // Unlinking a second time finds nothing linked and arrives through onResourceNotFound.
        assertEquals("not found: No subscription of pr-1 is linked.", run(new PrintAboConnectionProvidersApiCall(mContext, "pr-1")));
    }

    @Test
    public void aCodeEnteredAtAnIssueLinksOnlyItsOwnGroupsProvider() throws Exception {
        StubServer.registerPrintSubscriptionCode("pr-2", "club-7", null);

        // At issue "ext-102" the code is refused as belonging to another magazine; at "ext-201"
        // the same code links.
        assertEquals("invalid for magazine: This code is for another magazine.",
                run(new PrintAboConnectionMagazineApiCall(mContext, "ext-102", "club-7", null, false)));
        assertEquals("success", run(new PrintAboConnectionMagazineApiCall(mContext, "ext-201", "club-7", null, true)));
        Map<String, String> sent = StubServer.recordedRequests("/clientapi/v1/magazines/ext-201/extsub/code").get(0);
        assertEquals("PUT", sent.get("method"));
        // The final true argument of the call reaches the server as the reassign_code parameter.
        assertEquals("true", sent.get("reassign_code"));
    }

    @Test
    public void theAuth0MetadataIsCheckedAndTheLogoutAnswered() throws Exception {
        // The app metadata is built as nested maps, and the call is expected to send it as one
        // JSON string in the app_metadata_json parameter.
        Map<String, Object> metadata = new HashMap<>();
        List<Map<String, String>> subscriptions = new ArrayList<>();
        Map<String, String> subscription = new HashMap<>();
        subscription.put("gid", "grp-2");
        subscriptions.add(subscription);
        metadata.put("subscriptions", subscriptions);

        assertEquals("success", run(new PrintAboConnectionProvidersApiCall(mContext, metadata)));
        // The expected JSON is compact, and each map holds only one key, so HashMap ordering
        // cannot change the string.
        assertEquals("{\"subscriptions\":[{\"gid\":\"grp-2\"}]}",
                StubServer.recordedRequests("/clientapi/v1/auth0/validate/metadata").get(0).get("app_metadata_json"));

        // The form taking only a context is the logout, which is expected as a GET.
        assertEquals("success", run(new PrintAboConnectionProvidersApiCall(mContext)));
        assertEquals("GET", StubServer.recordedRequests("/clientapi/v1/auth0/logout").get(0).get("method"));
    }

    /** Runs a linking call as PaymentHandler does (both listeners set) and tells its outcome. */
    private String run(AbstractGenericAPICall<Void> call) throws Exception {
        // A one-element array lets the anonymous listener write a result that the wait condition
        // and the return statement can read, since captured locals must be effectively final.
        final String[] outcome = new String[1];
        // Every callback, whether linking-specific or generic, writes the same slot, so any one of
        // them ends the wait.
        PrintAboConnectionResponseListener listener = new PrintAboConnectionResponseListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onResourceNotFound(String error) {
                outcome[0] = "not found: " + error;
            }

            @Override
            public void onCodeInvalidForMagazine(String error) {
                outcome[0] = "invalid for magazine: " + error;
            }

            @Override
            public void onCodeAlreadyAssigned(String error, boolean reassignAllowed) {
                outcome[0] = "already assigned: " + error;
            }

            @Override
            public void onTryAgainLater(String error) {
                outcome[0] = "try again: " + error;
            }

            @Override
            public void onOperationFailed(String error) {
                outcome[0] = "failed: " + error;
            }

            @Override
            public void onCallFinished(String url, Void response, int statusCode) {
                outcome[0] = "finished: " + statusCode;
            }

            @Override
            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
                outcome[0] = "aborted: " + errorString;
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
                outcome[0] = "send again";
            }
        };
        // The helper accepts only these two call types; anything else passed here would fail the
        // cast.
        if (call instanceof PrintAboConnectionProvidersApiCall) {
            ((PrintAboConnectionProvidersApiCall) call).setPrintAboConnResponseListener(listener);
        } else {
            ((PrintAboConnectionMagazineApiCall) call).setPrintAboConnResponseListener(listener);
        }
        // The generic listener is set too, so a plain finish, abort or resend shows up as its own
        // outcome instead of leaving the wait unanswered.
        call.setListener(listener);
        call.executeOnThreadPool();
        Await.until("an outcome of " + call.getUrlString(), new Await.Condition() {
            @Override
            public boolean holds() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }
}
