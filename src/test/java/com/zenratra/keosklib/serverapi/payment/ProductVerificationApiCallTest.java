/*
 * Sends a product verification for one issue's receipt to the stub server and checks both a
 * verified answer and an aborted call. The helper verify builds the call with a fixed signature,
 * user, provider and magazine. It records whatever the listener reports in three fields and blocks
 * in Await until a status code arrives. The test then reads those fields and the requests the stub
 * recorded.
 */
package com.zenratra.keosklib.serverapi.payment;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductVerificationInfo;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProductVerificationApiCallTest {

    private ProductVerificationApiCall.ProductVerificationResponse mResponse;
    private String mAbortMessage;
    /**
     * Zero means no answer yet. Both onCallFinished and onCallAborted set it from the server's
     * status, and that ends the wait in verify.
     */
    private int mStatusCode;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    /**
     * Turns the stub's failure mode off after each test, so a test that ends with the server
     * failing does not carry that state into the next one.
     */
    @After
    public void switchFailingOff() {
        StubServer.setFailing(false);
    }

    private void verify(String productID, String receipt) throws Exception {
        // Reset before every call because the wait below ends on a non-zero code. Without the
        // reset, the second verify would see the 200 left by the first and return at once.
        mStatusCode = 0;
        ProductVerificationInfo info = new ProductVerificationInfo(productID, receipt, "sig", "user-1");
        ProductVerificationApiCall call = new ProductVerificationApiCall(RuntimeEnvironment.getApplication(), info,
                Constants.PaymentProvider.GOOGLE, "ext-102", false, 0);
        call.setProductVerificationApiCallListener(new ProductVerificationApiCall.ProductVerificationApiCallListener() {
            @Override
            public void onCallFinished(String url, ProductVerificationApiCall.ProductVerificationResponse response, int statusCode) {
                mResponse = response;
                mStatusCode = statusCode;
            }

            @Override
            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
                mAbortMessage = errorString;
                mStatusCode = statusCode;
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url, ProductVerificationInfo productVerificationInfo,
                                                 Constants.PaymentProvider paymentProvider, String externalMagId, boolean isRestore, int nrOfRetries) {
            }
        });
        call.executeOnThreadPool();
        Await.until("the verification answer", new Await.Condition() {
            @Override
            public boolean holds() {
                return mStatusCode != 0;
            }
        });
    }

    @Test
    public void theServerVerifiesTheReceiptItWasSentAndAFailingServerAbortsTheCall() throws Exception {
        verify("com.zenratra.keosk.issue102", "{\"productId\":\"com.zenratra.keosk.issue102\"}");

        assertEquals(200, mStatusCode);
        assertTrue(mResponse.isVerified());
        assertEquals("com.zenratra.keosk.issue102", mResponse.getProductVerificationInfo().productID);
        // The stub keeps every request sent to this path. Index 0 is the first verify, whose
        // method and body are checked.
        List<Map<String, String>> sent = StubServer.recordedRequests("/clientapi/v1/purchases/verify");
        assertEquals("PUT", sent.get(0).get("method"));
        assertTrue(sent.get(0).get("body").contains("\"provider\":\"GOOGLE\""));

        // With the stub failing, the call ends through onCallAborted with status 503 and an error
        // text instead of through a response.
        StubServer.setFailing(true);
        verify("com.zenratra.keosk.issue102", "receipt");
        assertEquals(503, mStatusCode);
        assertNotNull(mAbortMessage);
    }
}
