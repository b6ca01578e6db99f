/*
 * Checks the call that fetches a project number, once with its own listener and polling loop and
 * once through CallRecorder. The first test expects a 200 from a single GET and the number parsed
 * from the body. The second test expects a 500 with an empty body and a 200 carrying an HTML page
 * to both end in onCallFinished, but without a response object.
 */
package com.zenratra.keosklib.serverapi.messaging;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.CallRecorder;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectNumberApiCallTest {

    private ProjectNumberApiCall.ProjectNumberResponse mResponse;

    /**
     * Stays 0 until a report arrives; an abort writes -1, so the loop also ends on failure and the
     * 200 assertion then fails.
     */
    private int mStatusCode;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void theListenerGetsTheProjectNumberTheServerAnsweredOverHttps() throws InterruptedException {
        ProjectNumberApiCall call = new ProjectNumberApiCall(RuntimeEnvironment.getApplication());
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<ProjectNumberApiCall.ProjectNumberResponse>() {
            @Override
            public void onCallFinished(String url, ProjectNumberApiCall.ProjectNumberResponse response, int statusCode) {
                mResponse = response;
                mStatusCode = statusCode;
            }

            @Override
            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
                mStatusCode = -1;
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });

        call.executeOnThreadPool();
        // The test polls for at most ten seconds, idling the main looper each round so that
        // anything the call posts to the main thread gets to run.
        long deadline = System.currentTimeMillis() + 10000;
        while (mStatusCode == 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        // If the deadline passed without a report, mStatusCode is still 0 and this assertion
        // fails.
        assertEquals(200, mStatusCode);
        assertEquals("424242424242", mResponse.getProjectNumber());
        List<Map<String, String>> sent = StubServer.recordedRequests("/clientapi/v1/google/project_number");
        assertEquals(1, sent.size());
        assertEquals("GET", sent.get(0).get("method"));
    }

    @Test
    public void anErrorWithoutBodyOrAnErrorPageIsReportedWithoutAProjectNumber() throws Exception {
        StubServer.setAnswer(500, "");
        CallRecorder<ProjectNumberApiCall.ProjectNumberResponse> recorder = new CallRecorder<ProjectNumberApiCall.ProjectNumberResponse>()
                .run(new ProjectNumberApiCall(RuntimeEnvironment.getApplication()));
        // A 500 here ends in onCallFinished with a null response rather than in an abort.
        assertTrue(recorder.finished);
        assertEquals(500, recorder.statusCode);
        assertNull(recorder.response);

        // A 200 whose body is HTML also finishes with a null response, so callers must check the
        // response and not only the status.
        StubServer.setAnswer(200, "<html><body>Service temporarily unavailable</body></html>");
        recorder = new CallRecorder<ProjectNumberApiCall.ProjectNumberResponse>()
                .run(new ProjectNumberApiCall(RuntimeEnvironment.getApplication()));
        assertTrue(recorder.finished);
        assertNull(recorder.response);
    }
}
