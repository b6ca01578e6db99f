/*
 * Sends a PUT to the issue's promotion_code endpoint with the code and an optional code parameter,
 * then maps the HTTP status to PromoCodeResponseListener. 200 and 204 succeed, and 462, 463 and
 * 465 each have their own callback. For every other status, 0 asks for a resend, 400 and above
 * aborts with the server's error text, and anything else finishes with a null result. Nothing is
 * reported unless a listener was set.
 */
package com.zenratra.keosklib.serverapi.promo;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Redeems a promotion code for one issue.
 */
public class PromoCodeActivationApiCall extends AbstractGenericAPICall<Void> {

    private static final String LOG_TAG = PromoCodeActivationApiCall.class.getSimpleName();

    private static final int SUCCESS = 204;
    private static final int SUCCESS2 = 200;
    private static final int TRY_AGAIN_LATER = 462;
    private static final int CODE_INVALID_FOR_MAGAZINE = 463;
    private static final int MAX_READERS_REACHED = 465;

    private PromoCodeResponseListener mPromoCodeResponseListener;

    public PromoCodeActivationApiCall(Context context, String magazineExternalId, String code, String codeParam) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + magazineExternalId + "/promotion_code");
        setRequestMethod("PUT");

        // the base class sends the form values as they are, so they are encoded here
        try {
            // If encoding fails, neither value is added. UTF-8 is always present in Java, so that
            // branch is not expected to run.
            getPutParameters().put("code", URLEncoder.encode(code, "UTF-8"));
            if (codeParam != null) {
                getPutParameters().put("code_param", URLEncoder.encode(codeParam, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "code could not be encoded: " + e.getLocalizedMessage());
        }
    }

    /**
     * The listener hears every outcome, the generic ones included.
     */
    public void setPromoCodeResponseListener(PromoCodeResponseListener promoCodeResponseListener) {
        mPromoCodeResponseListener = promoCodeResponseListener;
        setListener(promoCodeResponseListener);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int responseCode) {
        if (mPromoCodeResponseListener == null) {
            return;
        }
        // Parsed before the switch so each error callback shares the same text. The success and
        // resend paths ignore it.
        String errorMsg = Util.parseErrorJson(response);

        switch (responseCode) {
            case SUCCESS:
            case SUCCESS2:
                mPromoCodeResponseListener.onSuccess();
                break;
            case TRY_AGAIN_LATER:
                mPromoCodeResponseListener.onTryAgainLater(errorMsg);
                break;
            case CODE_INVALID_FOR_MAGAZINE:
                mPromoCodeResponseListener.onCodeInvalidForMagazine(errorMsg);
                break;
            case MAX_READERS_REACHED:
                mPromoCodeResponseListener.onMaxReadersReached(errorMsg);
                break;
            default:
                // Status 0 has to be tested before the 400 check. Otherwise it would fall through
                // to onCallFinished as a plain result.
                if (responseCode == 0) {
                    // no answer at all (no connection): the caller may send it again
                    mPromoCodeResponseListener.onCallNeedsToBeSentAgain(getUrlString());
                } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    mPromoCodeResponseListener.onCallAborted(getUrlString(), false, responseCode, errorMsg);
                } else {
                    // Reached by other statuses below 400, for example 201 or 302, which are
                    // reported as finished with no result.
                    mPromoCodeResponseListener.onCallFinished(getUrlString(), null, responseCode);
                }
        }
    }
}
