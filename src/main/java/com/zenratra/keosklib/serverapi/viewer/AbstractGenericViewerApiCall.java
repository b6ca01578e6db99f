package com.zenratra.keosklib.serverapi.viewer;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Base of the viewer calls (search): hands every response to onViewerApiCallResponseReceived.
 */
public abstract class AbstractGenericViewerApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> {

    public AbstractGenericViewerApiCall(Context context) {
        super(context);
    }

    @Override
    protected void onResponseReceived(String responseString, int statusCode) {
        // Every status reaches the subclass unchanged, errors included; the subclass decides what
        // counts as a failure.
        onViewerApiCallResponseReceived(responseString, statusCode);
    }

    /**
     * The body ("" when nothing was received or the call was declined) and the HTTP status.
     */
    protected abstract void onViewerApiCallResponseReceived(String response, int responseCode);
}
