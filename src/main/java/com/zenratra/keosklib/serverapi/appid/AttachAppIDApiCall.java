package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

/**
 * Moves this device (its uuid) to an app id the server gave out before, i.e. to another local
 * user that has the same store account.
 */
public class AttachAppIDApiCall extends AbstractGenericAPICall<AttachAppIDApiCall.AttachAppIDResponse> {

    public AttachAppIDApiCall(Context context, String uuid, String appID) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/appid/attach");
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
        // Without a listener the answer is dropped.
        if (getGenericListener() == null) {
            return;
        }
        // An empty body asks for a resend even with status 200, since it is checked before the
        // status.
        if (response == null || response.isEmpty()) {
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        } else if (responseCode == 200) {
            // On 200 the body is not read. The listener gets an empty response object.
            getGenericListener().onCallFinished(getUrlString(), new AttachAppIDResponse(), responseCode);
        } else {
            getGenericListener().onCallAborted(getUrlString(), false, responseCode, Util.parseErrorJson(response));
        }
    }

    /**
     * The server's acceptance; the app reads nothing from it.
     */
    public static class AttachAppIDResponse {
    }
}
