package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Base of the overview calls (list size, groups, ads): hands every response to
 * onOverviewApiCallResponseReceived.
 */
public abstract class AbstractGenericOverviewApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> {

    public AbstractGenericOverviewApiCall(Context context) {
        super(context);
    }

    @Override
    protected void onResponseReceived(String responseString, int statusCode) {
        // Nothing is filtered here. Subclasses also see error statuses and empty bodies.
        onOverviewApiCallResponseReceived(responseString, statusCode);
    }

    /**
     * The body ("" when nothing was received or the call was declined) and the HTTP status.
     */
    protected abstract void onOverviewApiCallResponseReceived(String response, int responseCode);
}
