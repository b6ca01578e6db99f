package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Base of the article calls (overview, content, share links): hands every response to
 * onArticleApiCallResponseReceived.
 */
public abstract class AbstractGenericArticleApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> {

    public AbstractGenericArticleApiCall(Context context) {
        super(context);
    }

    @Override
    protected void onResponseReceived(String responseString, int statusCode) {
        // Nothing is filtered here. Subclasses also see error statuses and empty bodies.
        onArticleApiCallResponseReceived(responseString, statusCode);
    }

    /**
     * The body ("" when nothing was received or the call was declined) and the HTTP status.
     */
    protected abstract void onArticleApiCallResponseReceived(String response, int statusCode);
}
