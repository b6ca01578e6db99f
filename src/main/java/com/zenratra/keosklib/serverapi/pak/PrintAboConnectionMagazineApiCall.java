/*
 * Sends a PUT to the issue's extsub/code endpoint with the code, an optional code parameter and an
 * optional reassign flag. It then maps the HTTP status to one callback on
 * PrintAboConnectionResponseListener. The mapped statuses call that listener directly, so
 * setPrintAboConnResponseListener has to be called before a response arrives. Statuses outside the
 * mapped set go to the generic listener's onCallFinished with no result.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a print-subscription code, entered at an issue, with the user's account; the server finds
 * the provider the code belongs to.
 */
public class PrintAboConnectionMagazineApiCall extends AbstractGenericPrintAboConnApiCall<Void> {

    private static final String LOG_TAG = PrintAboConnectionMagazineApiCall.class.getSimpleName();

    /**
     * These are the statuses the switch maps. 461 to 464 are server-specific codes outside the
     * standard HTTP set.
     */
    private static final int SUCCESS = 204;
    private static final int SUCCESS2 = 200;
    private static final int RESOURCE_NOT_FOUND = 404;
    private static final int OPERATION_FAILED = 461;
    private static final int TRY_AGAIN_LATER = 462;
    private static final int CODE_INVALID_FOR_MAGAZINE = 463;
    private static final int CODE_ALREADY_ASSIGNED = 464;

    private PrintAboConnectionResponseListener mAboConnectionResponseListener;

    /**
     * codeReassign asks the server to move a code already linked with another account.
     */
    public PrintAboConnectionMagazineApiCall(Context context, String magazineExternalId, String code, String codeParam, boolean codeReassign) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + magazineExternalId + "/extsub/code");
        setRequestMethod("PUT");

        // the base class sends the form values as they are, so they are encoded here
        try {
            // UTF-8 is always available in Java, so the catch is not expected to run. URLEncoder
            // turns spaces into '+' and reserved characters into %XX sequences.
            getPutParameters().put("code", URLEncoder.encode(code, "UTF-8"));
            if (codeParam != null) {
                getPutParameters().put("code_param", URLEncoder.encode(codeParam, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "code could not be encoded: " + e.getLocalizedMessage());
        }
        if (codeReassign) {
            // Sent only when true, so a plain link request carries just the code fields.
            getPutParameters().put("reassign_code", "true");
        }
    }

    public void setPrintAboConnResponseListener(PrintAboConnectionResponseListener printAboConnResponseListener) {
        mAboConnectionResponseListener = printAboConnResponseListener;
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String response, int responseCode) {
        // Parsed once, before the switch, so every error callback gets the same server message.
        // The success case ignores it.
        String errorMsg = Util.parseErrorJson(response);

        switch (responseCode) {
            case SUCCESS:
            case SUCCESS2:
                mAboConnectionResponseListener.onSuccess();
                break;
            case RESOURCE_NOT_FOUND:
                mAboConnectionResponseListener.onResourceNotFound(errorMsg);
                break;
            case OPERATION_FAILED:
                mAboConnectionResponseListener.onOperationFailed(errorMsg);
                break;
            case TRY_AGAIN_LATER:
                mAboConnectionResponseListener.onTryAgainLater(errorMsg);
                break;
            case CODE_INVALID_FOR_MAGAZINE:
                mAboConnectionResponseListener.onCodeInvalidForMagazine(errorMsg);
                break;
            case CODE_ALREADY_ASSIGNED:
                // the body also tells whether the code may be moved to this account
                boolean reassignAllowed = false;
                try {
                    // optBoolean gives false when the key is missing, so only an explicit true
                    // offers reassignment. A body that isn't JSON also leaves it false.
                    reassignAllowed = new JSONObject(response).optBoolean("code_reassignment_allowed", false);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "464 without JSON: " + response);
                }
                mAboConnectionResponseListener.onCodeAlreadyAssigned(errorMsg, reassignAllowed);
                break;
            default:
                // Any other status, such as 401 or 500, reaches the generic listener with a null
                // result and the raw status for the caller to judge.
                if (getGenericListener() != null) {
                    getGenericListener().onCallFinished(getUrlString(), null, responseCode);
                }
        }
    }
}
