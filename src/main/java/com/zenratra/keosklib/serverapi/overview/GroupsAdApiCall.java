/*
 * Requests the storefront ad map and hands it to the generic listener. A status of 400 or higher,
 * or an empty body, aborts with the parsed server error. Otherwise Gson reads the body as one flat
 * JSON object with string values. A body it can't read is logged and reported as an abort, with
 * the parse message as the error text.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Fetches the storefront ads: group id to ad image URL.
 */
public class GroupsAdApiCall extends AbstractGenericOverviewApiCall<HashMap<String, String>> {

    private static final String LOG_TAG = GroupsAdApiCall.class.getSimpleName();

    public GroupsAdApiCall(Context context) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/groups/ads");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String response, int responseCode) {
        if (getGenericListener() == null) {
            return;
        }
        // Errors and empty answers are aborts: the listener takes a finished map as non-null.
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST || "".equals(response)) {
            getGenericListener().onCallAborted(getUrlString(), false, responseCode, Util.parseErrorJson(response));
            return;
        }
        try {
            // A JSON object whose values are nested objects or arrays throws here and ends in the
            // abort branch below.
            HashMap<String, String> ads = new Gson().fromJson(response,
                    new TypeToken<HashMap<String, String>>() { }.getType());
            getGenericListener().onCallFinished(getUrlString(), ads, responseCode);
        } catch (JsonParseException e) {
            Log.e(LOG_TAG, "ads could not be parsed: " + e.getLocalizedMessage());
            getGenericListener().onCallAborted(getUrlString(), false, responseCode, e.getLocalizedMessage());
        }
    }
}
