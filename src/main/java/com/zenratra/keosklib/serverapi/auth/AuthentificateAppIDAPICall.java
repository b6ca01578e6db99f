/*
 * Authenticates the app against the server's auth endpoint with a POST that carries the app token
 * and device details. The response body is parsed with Gson into an AppIDResponse. Its status code
 * is routed to one callback of the dedicated listener, and then the generic listener receives the
 * parsed result, or an abort when parsing yields nothing. A 204 skips parsing and reaches only the
 * dedicated listener.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class AuthentificateAppIDAPICall extends AbstractGenericAPICall<AuthentificateAppIDAPICall.AppIDResponse> {

    private AuthentificateAppIDApiCallListener mAuthentificateAppIDApiCallListener;

	public AuthentificateAppIDAPICall(String appId, String udid, String magazineServerId, String resolutionId, String language, String clientOs) {
        super(null);

		// Installs a process-wide cookie handler that keeps cookies only from the server that set
		// them, so a session cookie from this call is sent with later HttpURLConnection requests.
		// Each new instance replaces the previous handler and its stored cookies.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));

		setUrlString(Util.getServerUrlBase()+"/clientapi/v2/auth/app");
		setPutParamDataType(PutParamDataType.POST);
		getPutParameters().put("app_token", appId);
		// The device type is always sent as "iPad".
		getPutParameters().put("device_type", "iPad");
		getPutParameters().put("resolution", resolutionId);
		getPutParameters().put("language", language);
        getPutParameters().put("client_os", clientOs);
        getPutParameters().put("udid", udid);
	}

    @Override
    protected boolean shouldDownloadData() {
        // Authentication is never served from a cache; every call goes to the server.
        return true;
    }

    @Override
    protected void onResponseReceived(String responseString, int statusCode) {
        // A 204 carries no body, so the dedicated listener gets a null response and the generic
        // listener is not called.
        if (statusCode == 204) // "No Content"
        {
            if (mAuthentificateAppIDApiCallListener != null) {
                mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), null, statusCode);
            }
            return;
        }

        Gson gson = new Gson();
        // A null or empty body makes Gson return null, which leads to the abort branch below.
        AppIDResponse res = gson.fromJson(responseString, AppIDResponse.class);
        if (res != null) {
            if (mAuthentificateAppIDApiCallListener != null) {
                // Notify listener
                switch (statusCode) {
                    case 200:
                        // Every 200 is reported as a success with an expiration warning; no
                        // warning date is checked here.
                        mAuthentificateAppIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), res, statusCode);
                        break;
                    case 204:
                        mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), res, statusCode);
                        break;

                    case 400:
                        mAuthentificateAppIDApiCallListener.onNotValidated(getUrlString(), res, statusCode);
                        break;
                    case 404:
                        mAuthentificateAppIDApiCallListener.onAppIDInvalid(getUrlString(), res, statusCode);
                        break;
                    case 410:
                        mAuthentificateAppIDApiCallListener.onAppTokenExpired(getUrlString(), res, statusCode);
                        break;
                    case 500:
                        mAuthentificateAppIDApiCallListener.onError(getUrlString(), res, statusCode);
                        break;
                    case 403:
                        mAuthentificateAppIDApiCallListener.onAppTokenInvalid(getUrlString(), res, statusCode);
                        break;
                }
            }

            // Runs after the dedicated callback for any parsed status, including codes that have
            // no case above.
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), res, statusCode);
            }
        } else {
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, "Failed to parse response");
            }
        }
    }

    public static class AppIDResponse extends GenericAuthentificatorApiCallResponse {
        
    }

    public void setAuthentificateAppIDApiCallListener(AuthentificateAppIDApiCallListener authentificateAppIDApiCallListener) {
        mAuthentificateAppIDApiCallListener = authentificateAppIDApiCallListener;
    }

    /**
     * Adds a callback for status 404 to the shared authentication callbacks.
     */
    public interface AuthentificateAppIDApiCallListener extends GenericAuthentificatorListener<AppIDResponse> {

        public void onAppIDInvalid(String urlString, AppIDResponse response,
                                   int statusCode);
    }
}
