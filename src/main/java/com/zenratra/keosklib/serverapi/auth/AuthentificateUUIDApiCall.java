/*
 * Authenticates the app with a POST to the auth endpoint and can attach extra metadata encoded as
 * Base64 JSON. The JSON reply is parsed into a UUIDResponse, which adds a key field. Each status
 * code maps to exactly one callback of the dedicated listener, and then the generic listener gets
 * either the result or an abort when nothing could be parsed. Both constructors reset the
 * process-wide cookie handler before they set the request parameters.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.util.Base64;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;

public class AuthentificateUUIDApiCall extends AbstractGenericAPICall<AuthentificateUUIDApiCall.UUIDResponse>
{
	private AuthentificateUUIDApiCallListener mAuthentificateUUIDApiCallListener;

	public AuthentificateUUIDApiCall(String appId, String udid, String resolutionId, String language, String clientOs) {
        super(null);

		// Cookies are kept only for the server that sent them. Setting the default handler
		// replaces any earlier one for the whole process.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));

		setUrlString(Util.getServerUrlBase()+"/clientapi/v2/auth/app");
		setPutParamDataType(PutParamDataType.POST);
		getPutParameters().put("app_token", appId);
		getPutParameters().put("device_type", "iPad");
		getPutParameters().put("resolution", resolutionId);
		getPutParameters().put("language", language);
        getPutParameters().put("client_os", clientOs);
        getPutParameters().put("udid", udid);
    }

	/**
	 * Builds the same request as the other constructor, plus an app_metadata parameter built from
	 * o.
	 */
	public AuthentificateUUIDApiCall(String appId, String udid, String resolutionId, String language, String clientOs, Map<String, Object> o) {
		super(null);

		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));

		setUrlString(Util.getServerUrlBase()+"/clientapi/v2/auth/app");
		setPutParamDataType(PutParamDataType.POST);
		getPutParameters().put("app_token", appId);
		getPutParameters().put("device_type", "iPad");
		getPutParameters().put("resolution", resolutionId);
		getPutParameters().put("language", language);
		getPutParameters().put("client_os", clientOs);
		getPutParameters().put("udid", udid);

		// Convert general metadata to json string here
		String json = "";
		String converted = "";
		try {
			json = new Gson().toJson(o);
			// The map is serialized to JSON, then encoded as UTF-8 bytes and finally as Base64
			// with DEFAULT flags, which inserts line breaks into longer output.
			converted = Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If the encoding step throws, app_metadata is sent as an empty string.
		getPutParameters().put("app_metadata", converted);
	}

	@Override
	protected boolean shouldDownloadData() {
		return true;
	}

	@Override
	protected void onResponseReceived(String responseString, int statusCode) {

        // Java field names cannot start with a digit, so this key is renamed before parsing to a
        // name that a Gson-mapped field can match.
        responseString = responseString.replace("3dz_google_analytics_id", "threedz_google_analytics_id");

		Gson gson = new Gson();
		UUIDResponse res = gson.fromJson(responseString, UUIDResponse.class);
        if (res != null) {
            if (mAuthentificateUUIDApiCallListener != null) {
                // Notify listener
                switch (statusCode) {
                    case 200:
                        // A 200 counts as a warning only when warning_date is present and
                        // non-empty; otherwise it is a plain success.
                        if(res.getWarning_date() != null && !"".equals(res.getWarning_date())) mAuthentificateUUIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), res, statusCode);
                        else mAuthentificateUUIDApiCallListener.onSuccess(getUrlString(), res, statusCode);
                        break;

                    // Statuses not listed, 404 included, are reported as errors.
                    case 400:
                        mAuthentificateUUIDApiCallListener.onNotValidated(getUrlString(), res, statusCode);
                        break;

                    case 410:
                        mAuthentificateUUIDApiCallListener.onAppTokenExpired(getUrlString(), res, statusCode);
                        break;
                    case 500:
                        mAuthentificateUUIDApiCallListener.onError(getUrlString(), res, statusCode);
                        break;
                    case 403:
                        mAuthentificateUUIDApiCallListener.onAppTokenInvalid(getUrlString(), res, statusCode);
                        break;
                    default:
                        mAuthentificateUUIDApiCallListener.onError(getUrlString(), res, statusCode);
                        break;
                }
            }

            // Called after the dedicated callback for every parsed response, whatever the status.
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), res, statusCode);
            }
        } else {
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, "Failed to parse response");
            }
        }
    }

	/**
	 * key is set only by Gson from the response body.
	 */
	public static class UUIDResponse extends GenericAuthentificatorApiCallResponse {
		private String key;
		public String getKey()
		{
			return key;
		}

	}

	public void setAuthentificateUUIDApiCallListener(AuthentificateUUIDApiCallListener authentificateUUIDApiCallListener) {
		mAuthentificateUUIDApiCallListener = authentificateUUIDApiCallListener;
	}

	/**
	 * Declares only the shared authentication callbacks; nothing is added for this call.
	 */
	public interface AuthentificateUUIDApiCallListener extends GenericAuthentificatorListener<UUIDResponse> {

	}
}
