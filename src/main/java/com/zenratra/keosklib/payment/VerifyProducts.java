/*
 * Starts one ProductVerificationApiCall per receipt, all at once, and sorts each receipt into the
 * verified or unverified list as its answer comes. Completion is detected by count: once the two
 * lists together hold as many entries as there are receipts, the listener gets both lists. An
 * empty receipt list reports at once. A call that asks to be sent again is re-sent from the
 * main-thread Handler after 2 s with its retry count plus one; past the limit, the receipt counts
 * as unverified. The lists are changed without locks, relying on answers arriving on the main
 * thread.
 */
package com.zenratra.keosklib.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductVerificationInfo;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationApiCallListener;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationResponse;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;

/**
 * Verifies a list of store receipts with the server, one call each, and reports once every
 * receipt has an answer. A call without an answer is sent again up to 3 times, 2 s apart.
 */
public class VerifyProducts {

    private static final String LOG_TAG = "VerifyProducts";

    /**
     * A re-send is scheduled only while the retry count handed back is below 3.
     */
    private static final int RETRY_LIMIT = 3;
    private static final long RETRY_DELAY_MS = 2000;

    public interface VerifyProductsListener {
        void onProductVerificationFinished(ArrayList<ProductVerificationInfo> verifiedProducts,
                                           ArrayList<ProductVerificationInfo> unverifiedProducts);
    }

    private final Context mContext;
    private final ArrayList<ProductVerificationInfo> mProducts;
    private final Constants.PaymentProvider mPaymentProvider;
    private final String mExternalMagId;
    private final boolean mIsRestore;

    private final ArrayList<ProductVerificationInfo> mVerifiedProducts = new ArrayList<>();
    private final ArrayList<ProductVerificationInfo> mUnverifiedProducts = new ArrayList<>();

    /**
     * This handler is bound to the main looper, so re-sends are scheduled from the main thread
     * whichever thread reports the need.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener must be set before verify is called: an empty product list finishes inside
     * verify, and a listener set later would miss it.
     */
    private VerifyProductsListener mListener;

    public VerifyProducts(Context context, ArrayList<ProductVerificationInfo> products, Constants.PaymentProvider paymentProvider,
                          String externalMagId, boolean isRestore) {
        mContext = context;
        mProducts = products;
        mPaymentProvider = paymentProvider;
        mExternalMagId = externalMagId;
        mIsRestore = isRestore;
    }

    public void setListener(VerifyProductsListener listener) {
        mListener = listener;
    }

    public void verify() {
        // With no products no call is made and no answer ever comes, so the listener has to be
        // told here.
        if (mProducts.isEmpty()) {
            finish();
            return;
        }
        for (ProductVerificationInfo product : mProducts) {
            // Every receipt starts at retry count 0. The calls run on the thread pool, so their
            // answers can come in any order.
            send(product, 0);
        }
    }

    private void send(ProductVerificationInfo product, int nrOfRetries) {
        ProductVerificationApiCall call = new ProductVerificationApiCall(mContext, product, mPaymentProvider, mExternalMagId, mIsRestore, nrOfRetries);
        call.setProductVerificationApiCallListener(new Listener(product));
        call.executeOnThreadPool();
    }

    /** Every answer arrives on the main thread. */
    private void onAnswer(ProductVerificationInfo product, boolean verified) {
        if (verified) {
            mVerifiedProducts.add(product);
        } else {
            mUnverifiedProducts.add(product);
        }
        // For 3 receipts answered verified, unverified, verified, the sizes go 1+0, 1+1, 2+1, and
        // only the third answer calls finish.
        if (mVerifiedProducts.size() + mUnverifiedProducts.size() == mProducts.size()) {
            finish();
        }
    }

    private void finish() {
        if (mListener != null) {
            mListener.onProductVerificationFinished(mVerifiedProducts, mUnverifiedProducts);
        }
    }

    private class Listener implements ProductVerificationApiCallListener {

        private final ProductVerificationInfo mProduct;

        Listener(ProductVerificationInfo product) {
            mProduct = product;
        }

        @Override
        public void onCallFinished(String url, ProductVerificationResponse response, int statusCode) {
            Log.i(LOG_TAG, "product verified: " + mProduct.productID + "; verified: " + (response != null && response.isVerified()));
            // A missing response counts as not verified.
            onAnswer(mProduct, response != null && response.isVerified());
        }

        @Override
        public void onCallAborted(String url, boolean isCancelled, int statusCode, String errorMessage) {
            Log.i(LOG_TAG, "product verification failed: " + mProduct.productID + "; status code: " + statusCode + "; error: " + errorMessage);
            // An aborted call is final: the receipt is counted unverified and is not sent again.
            onAnswer(mProduct, false);
        }

        @Override
        public void onCallNeedsToBeSentAgain(String url) {
            // This form carries no retry count, so it delegates with this listener's stored values
            // and a count of 0.
            onCallNeedsToBeSentAgain(url, mProduct, mPaymentProvider, mExternalMagId, mIsRestore, 0);
        }

        @Override
        public void onCallNeedsToBeSentAgain(String url, final ProductVerificationInfo productVerificationInfo, Constants.PaymentProvider paymentProvider,
                                             String externalMagId, boolean isRestore, final int nrOfRetries) {
            // A reported count of 2 posts a send with 3 after 2000 ms; a reported count of 3 ends
            // that receipt as unverified.
            if (nrOfRetries < RETRY_LIMIT) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send(productVerificationInfo, nrOfRetries + 1);
                    }
                }, RETRY_DELAY_MS);
            } else {
                // A receipt that gave up still goes through onAnswer, so finish fires once every
                // receipt has an answer.
                onAnswer(mProduct, false);
            }
        }
    }
}
