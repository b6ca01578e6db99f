/*
 * Builds a JSON body from the receipt data, payment provider, issue id and restore flag, sends it
 * to the purchase-verify endpoint, and routes the answer to ProductVerificationApiCallListener.
 * The constructor keeps its inputs and the retry count. When no body comes back, the listener gets
 * every value it needs to build the same call again. A 200 with a readable body ends in
 * onCallFinished with the parsed verdict. Any other status, or a body that doesn't parse, ends in
 * onCallAborted.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductVerificationInfo;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

/**
 * Sends a store receipt to the server, which checks it and unlocks the bought issue or
 * subscription. An empty answer asks the listener to send the call again.
 */
public class ProductVerificationApiCall extends AbstractGenericAPICall<ProductVerificationApiCall.ProductVerificationResponse> {

    private final ProductVerificationInfo mProductVerificationInfo;
    private final Constants.PaymentProvider mPaymentProvider;
    private final String mExternalMagId;
    private final boolean mIsRestore;
    /**
     * Passed back unchanged in onCallNeedsToBeSentAgain. This class never changes it, so any
     * counting up or limit is left to whoever builds the next call.
     */
    private final int mNrOfRetries;

    private ProductVerificationApiCallListener mProductVerificationApiCallListener;

    public ProductVerificationApiCall(Context context, ProductVerificationInfo productVerificationInfo, Constants.PaymentProvider paymentProvider,
                                      String externalMagId, boolean isRestore, int nrOfRetries) {
        super(context);
        mProductVerificationInfo = productVerificationInfo;
        mPaymentProvider = paymentProvider;
        mExternalMagId = externalMagId;
        mIsRestore = isRestore;
        mNrOfRetries = nrOfRetries;

        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/purchases/verify");
        // With the JSON data type, the whole body goes in as a single put parameter keyed by that
        // type's string form, which is set at the end of the constructor.
        setPutParamDataType(PutParamDataType.JSON);
        JsonObject body = new JsonObject();
        body.addProperty("product_id", productVerificationInfo.productID);
        body.addProperty("receipt", productVerificationInfo.receipt);
        body.addProperty("signature", productVerificationInfo.signature);
        body.addProperty("user_id", productVerificationInfo.userID);
        // A null provider is added as a JSON null, the same way as any other null field in this
        // body.
        body.addProperty("provider", paymentProvider != null ? paymentProvider.toString() : null);
        body.addProperty("mag_ext_id", externalMagId);
        body.addProperty("restore", isRestore);
        getPutParameters().put(PutParamDataType.JSON.toString(), body.toString());
    }

    public void setProductVerificationApiCallListener(ProductVerificationApiCallListener listener) {
        mProductVerificationApiCallListener = listener;
        // The listener is kept twice: here for this class's own callbacks, and in the base class
        // through setListener.
        setListener(listener);
    }

    public interface ProductVerificationApiCallListener extends GenericApiCallListener<ProductVerificationResponse> {
        void onCallNeedsToBeSentAgain(String url, ProductVerificationInfo productVerificationInfo, Constants.PaymentProvider paymentProvider,
                                      String externalMagId, boolean isRestore, int nrOfRetries);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int responseCode) {
        // With no listener set the response is dropped, because every outcome is reported only
        // through it.
        if (mProductVerificationApiCallListener == null) {
            return;
        }
        // no answer at all (network error): the caller decides whether to send again
        if (response == null || response.isEmpty()) {
            mProductVerificationApiCallListener.onCallNeedsToBeSentAgain(getUrlString(), mProductVerificationInfo, mPaymentProvider,
                    mExternalMagId, mIsRestore, mNrOfRetries);
            return;
        }
        // Any status other than 200, 2xx included, aborts with the server's error text.
        if (responseCode != 200) {
            mProductVerificationApiCallListener.onCallAborted(getUrlString(), false, responseCode, Util.parseErrorJson(response));
            return;
        }
        try {
            ProductVerificationResponse result = new Gson().fromJson(response, ProductVerificationResponse.class);
            // a blank or JSON null body parses to no response: unreadable as well
            if (result == null) {
                mProductVerificationApiCallListener.onCallAborted(getUrlString(), false, responseCode, "Failed to parse response");
                return;
            }
            mProductVerificationApiCallListener.onCallFinished(getUrlString(), result, responseCode);
        } catch (JsonParseException e) {
            // A malformed body and a null parse result share the same fixed message, so the
            // listener can't tell the two apart.
            mProductVerificationApiCallListener.onCallAborted(getUrlString(), false, responseCode, "Failed to parse response");
        }
    }

    /**
     * The server's verdict and the receipt it checked; field names are the server's JSON keys.
     */
    public static class ProductVerificationResponse {

        /**
         * Gson leaves this false when the key is missing, so an answer without verified reads as
         * not verified.
         */
        private boolean verified;
        private ProductVerificationInfo product_verification_info;

        public boolean isVerified() {
            return verified;
        }

        public ProductVerificationInfo getProductVerificationInfo() {
            return product_verification_info;
        }
    }
}
