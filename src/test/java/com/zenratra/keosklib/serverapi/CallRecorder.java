package com.zenratra.keosklib.serverapi;

import com.zenratra.keosklib.Await;

/**
 * Test listener: keeps what an API call reported and waits for it.
 */
public class CallRecorder<T> implements AbstractGenericAPICall.GenericApiCallListener<T> {

    /**
     * Set by the thread that reports the call and read by the test thread through Await; volatile
     * makes those writes visible there.
     */
    public volatile boolean finished;
    public volatile boolean aborted;
    public volatile boolean sendAgain;
    public volatile T response;
    public volatile int statusCode;
    public volatile String error;

    @Override
    public void onCallFinished(String url, T responseObject, int code) {
        response = responseObject;
        statusCode = code;
        // Set last, so a test that sees finished also sees response and statusCode.
        finished = true;
    }

    @Override
    public void onCallAborted(String url, boolean doCancel, int code, String errorString) {
        statusCode = code;
        error = errorString;
        aborted = true;
    }

    @Override
    public void onCallNeedsToBeSentAgain(String url) {
        sendAgain = true;
    }

    /** Runs the call on the thread pool, as the app does, and waits for its report. */
    public CallRecorder<T> run(AbstractGenericAPICall<T> call) throws Exception {
        call.setListener(this);
        call.executeOnThreadPool();
        Await.until("a report of " + call.getUrlString(), new Await.Condition() {
            @Override
            public boolean holds() {
                // Any report ends the wait, an abort too, so callers check which flag is set.
                return finished || aborted || sendAgain;
            }
        });
        return this;
    }
}
