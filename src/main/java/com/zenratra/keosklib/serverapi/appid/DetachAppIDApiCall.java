/*
 * Sends a POST with the device uuid and its app id to the detach endpoint and hands the listener
 * the new app id from the JSON answer, a resend request for an empty body, or an abort for an
 * error status or an unreadable body.
 */
package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

/**
 * Detaches this device (its uuid) from its app id; the server answers with a new app id for a
 * new local user.
 */
public class DetachAppIDApiCall extends AbstractGenericAPICall<DetachAppIDApiCall.DetachAppIDResponse> {

    public DetachAppIDApiCall(Context context, String uuid, String appID) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/appid/detach");
        setPutParamDataType(PutParamDataType.POST);
        getPutParameters().put("uuid", uuid);
        getPutParameters().put("app_id", appID);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int responseCode) {
        if (getGenericListener() == null) {
            return;
        }
        // An empty body asks for a resend whatever the status code was.
        if (response == null || response.isEmpty()) {
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        } else if (responseCode == 200) {
            try {
                // Gson fills the key field from the JSON key "key"; an unparseable body is
                // reported as aborted with the 200 status.
                getGenericListener().onCallFinished(getUrlString(), new Gson().fromJson(response, DetachAppIDResponse.class), responseCode);
            } catch (JsonParseException e) {
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, "Failed to parse response");
            }
        } else {
            // Any non-200 status with a body is passed on with the message parsed from the error
            // JSON.
            getGenericListener().onCallAborted(getUrlString(), false, responseCode, Util.parseErrorJson(response));
        }
    }

    public static class DetachAppIDResponse {

        private String key;

        /**
         * The new app id.
         */
        public String getKey() {
            return key;
        }
    }
}
