/*
 * Builds one of four requests, chosen by constructor: logout (GET), unlinking a provider's code
 * (DELETE), uploading app metadata (PUT with a Base64 JSON value), or linking a code to a provider
 * (PUT with code parameters). Every call goes to the network. The response is dispatched by HTTP
 * status to a PrintAboConnectionResponseListener. Unmapped statuses go to the generic listener
 * with a null result.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class links the current device of current user with provider/subscription/code provided in constructor with
 * the user's Keosk account.
 */
public class PrintAboConnectionProvidersApiCall extends AbstractGenericPrintAboConnApiCall<Void>{

    // constants

    private static final int CODE_ALREADY_ASSIGNED = 464;
    /**
     * Server statuses that onPrintAboConnApiCallResponseReceived maps to separate listener
     * methods; 200 and 204 both count as success.
     */
    private static final int RESOURCE_NOT_FOUND = 404;
    private static final int CODE_INVALID_FOR_MAGAZINE = 463;
    private static final int TRY_AGAIN_LATER = 462;
    private static final int OPERATION_FAILED = 461;
    private static final int SUCCES = 204;
    private static final int SUCCES2 = 200;

    // member
    private PrintAboConnectionResponseListener mAboConnectionResponseListener;

    /**
     * A null providerId builds the logout GET; otherwise it builds a DELETE on that provider's
     * code resource.
     */
    public PrintAboConnectionProvidersApiCall(Context context, String providerId) {
        super(context);

        if (providerId == null) { // logout
            setUrlString(Util.getServerUrlBase() + "/clientapi/v1/auth0/logout");
            setRequestMethod("GET");
        }
        else {//unlink
            setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsub/providers/" + providerId + "/code");
            setRequestMethod("DELETE");
        }
    }


    public PrintAboConnectionProvidersApiCall(Context context) {
        super(context); // logout
            setUrlString(Util.getServerUrlBase() + "/clientapi/v1/auth0/logout");
            setRequestMethod("GET");
    }

    /**
     * The map is serialized to JSON, encoded as UTF-8 and then as Base64 with the DEFAULT flag,
     * which inserts line breaks. If encoding fails, an empty value is sent.
     */
    public PrintAboConnectionProvidersApiCall(Context context, Map<String, Object> metaData ) {
        super(context);
        String result = "";
        try {
            result = new Gson().toJson(metaData);
            result = Base64.encodeToString(result.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "";
        }
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/auth0/validate/metadata");
        setRequestMethod("PUT");
        getPutParameters().put("app_metadata", result);
    }

    /**
     * Links a code to a provider with a PUT. code and the optional codeParam are URL-encoded, so
     * "a b" becomes "a+b". code_param is sent only when codeParam is non-null, and reassign_code
     * only when deleteOldAndConnect is true.
     */
    public PrintAboConnectionProvidersApiCall(Context context, String providerId, String code, String codeParam, boolean deleteOldAndConnect) {
        super(context);

        String urlEncodedCode = "";
        String urlEncodedCodeParam = "";

        try {
            urlEncodedCode = URLEncoder.encode(code, "UTF-8");
            if (codeParam != null) {
                urlEncodedCodeParam = URLEncoder.encode(codeParam, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // On failure the parameters stay empty strings.
            e.printStackTrace();
        }

        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsub/providers/" + providerId + "/code");
        setRequestMethod("PUT");

        getPutParameters().put("code", urlEncodedCode);
        if(codeParam != null) {
            getPutParameters().put("code_param", urlEncodedCodeParam);
        }
        if (deleteOldAndConnect) {
            getPutParameters().put("reassign_code", "true");
        }
    }

    public void setPrintAboConnResponseListener(PrintAboConnectionResponseListener printAboConnResponseListener) {
        this.mAboConnectionResponseListener = printAboConnResponseListener;
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String response, int responseCode) {

        // Parsed for every status, although the 464 branch reads the body itself.
        String errorMsg = Util.parseErrorJson(response);

        switch (responseCode) {
            case SUCCES:
            case SUCCES2:
                // For the mapped statuses the listener is called without a null check, so
                // setPrintAboConnResponseListener must be called before the response arrives.
                mAboConnectionResponseListener.onSuccess();
                break;
            case RESOURCE_NOT_FOUND:
                mAboConnectionResponseListener.onResourceNotFound(errorMsg);
                break;
            case CODE_INVALID_FOR_MAGAZINE:
                mAboConnectionResponseListener.onCodeInvalidForMagazine(errorMsg);
                break;
            case CODE_ALREADY_ASSIGNED:
                boolean reusable = false;
                String code = null;
                JSONObject obj = null;
                try {
                    // If the body is not JSON or lacks a key, the listener is still called with
                    // the values read so far, defaulting to a null code and false.
                    obj = new JSONObject(response);
                    code = obj.getString("error");
                    reusable = obj.getBoolean("code_reassignment_allowed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAboConnectionResponseListener.onCodeAlreadyAssigned(code, reusable);
                break;
            case TRY_AGAIN_LATER:
                mAboConnectionResponseListener.onTryAgainLater(errorMsg);
                break;
            case OPERATION_FAILED:
                mAboConnectionResponseListener.onOperationFailed(errorMsg);
                break;
            // Other statuses go to the generic listener with a null result, and only when one is
            // set.
            default :
                if (getGenericListener() != null) {
                    getGenericListener().onCallFinished(getUrlString(), null, responseCode);
                    break;
                }
        }
    }
}
