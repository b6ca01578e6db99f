package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Base of the print-subscription calls (providers, linking codes, Auth0): hands every response to
 * onPrintAboConnApiCallResponseReceived.
 */
public abstract class AbstractGenericPrintAboConnApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> {

    public AbstractGenericPrintAboConnApiCall(Context context) {
        super(context);
    }

    @Override
    protected void onResponseReceived(String responseString, int statusCode) {
        // Every status reaches the subclass unchanged, errors included; this class does no
        // filtering.
        onPrintAboConnApiCallResponseReceived(responseString, statusCode);
    }

    /**
     * The body ("" when nothing was received) and the HTTP status.
     */
    protected abstract void onPrintAboConnApiCallResponseReceived(String response, int responseCode);
}
