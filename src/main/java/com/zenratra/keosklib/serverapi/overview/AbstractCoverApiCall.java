package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.net.HttpURLConnection;

/**
 * A GET of cover data whose JSON answer Gson turns into ResponseObject. The listener gets
 * onCallFinished with the parsed answer, or onCallAborted: with connectionFailed true when no
 * answer came at all, false for an error status or an unreadable body.
 */
public abstract class AbstractCoverApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> {

    private static final String LOG_TAG = AbstractCoverApiCall.class.getSimpleName();

    /**
     * Gson needs the concrete class at run time, because ResponseObject is erased.
     */
    private final Class<ResponseObject> mResponseClass;

    public AbstractCoverApiCall(Context context, String path, Class<ResponseObject> responseClass) {
        super(context);
        mResponseClass = responseClass;
        setUrlString(Util.getServerUrlBase() + path);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String responseString, int statusCode) {
        if (getGenericListener() == null) {
            return;
        }
        // no status: the request never got an answer
        if (statusCode <= 0) {
            // No status means no body either, so no error message is passed.
            getGenericListener().onCallAborted(getUrlString(), true, statusCode, null);
            return;
        }
        // Statuses of 400 and above are errors. Lower statuses, 3xx included, go on to parsing.
        if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, Util.parseErrorJson(responseString));
            return;
        }
        ResponseObject response = null;
        try {
            // Gson returns null for an empty or missing body instead of throwing.
            response = new Gson().fromJson(responseString, mResponseClass);
        } catch (JsonParseException e) {
            Log.e(LOG_TAG, "unreadable answer from " + getUrlString() + ": " + e.getMessage());
        }
        // Null covers both a body Gson could not read and an empty body.
        if (response == null) {
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, null);
        } else {
            getGenericListener().onCallFinished(getUrlString(), response, statusCode);
        }
    }
}
