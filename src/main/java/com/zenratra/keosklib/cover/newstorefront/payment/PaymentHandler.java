/*
 * Coordinates a magazine store's payment work for callers that supply an activity. It caches each
 * magazine's server product list together with the store prices looked up for it, starts
 * purchases, code validations and provider logins or logouts, and forwards the outcomes to
 * registered listeners. Product lists come in through addMagazineProducts, which keys them by
 * magazine id, clears the busy mark kept by external id and asks the payment dispatcher for
 * prices. Price replies come back by broadcast to a shared receiver, which is counted and
 * unregistered once every query is answered. Validation calls share one retry map, capped at three
 * resends per kind, and keep their inputs in fields so that a resend or a reassign prompt can
 * reuse them.
 */
package com.zenratra.keosklib.cover.newstorefront.payment;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.PaymentResponseHandler;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionMagazineApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionProvidersApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionResponseListener;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.serverapi.promo.PromoCodeActivationApiCall;
import com.zenratra.keosklib.serverapi.promo.PromoCodeResponseListener;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("unused")
public class PaymentHandler {

    /**
     * Supplies the activity that every call here uses. It is asked again at each use rather than
     * stored, so the handler follows whichever activity the passer returns at that moment.
     */
    public interface ActivityPasser {
        public Activity getActivity();
    }

    /**
     * When set, this takes over code and provider validation: the start methods pass their inputs
     * to it and make no server call and no field update of their own.
     */
    public interface PaymentHandlerPrintAboValidationInterface {
        public void onStartPrintAboValidation(String pakCode, String optionalParam);
    }

    /**
     * A single slot that receives purchase results and price lookup results; setting a new
     * listener replaces the old one.
     */
    public interface PaymentHandlerPurchaseListener {
        public void onPurchaseSuccess(int subscriptionId);

        public void onProductsReceivedSuccess(String magID);

        public void onProductsReceivedFailed();
    }

    /**
     * Any number of these may be registered. They get the outcomes of code, provider and promo
     * validation, and a promo success is also reported through onPrintAboValidationSuccess.
     */
    public interface PaymentHandlerInstanceListener {
        public void onPrintAboValidationSuccess();

        public void onPrintAboValidationError(String error);

        /**
         * Receives the stored code and optional parameter, so the caller can start the same
         * validation again with codeReassign set to true.
         */
        public void onCodeAlreadyAssigned(String error, boolean retry, String pakCode, String optionalPakParam);
    }

    private static final String LOG_TAG = PaymentHandler.class.getSimpleName();

    /**
     * The instance shared through getInstance; instances made by getNewInstance are separate from
     * it and from each other.
     */
    private static PaymentHandler sPaymentHandler;

    /**
     * Holds the last code, or the user id for provider validation, stored by a start method;
     * onCodeAlreadyAssigned reads it back.
     */
    private String mPakCode;
    private String mPakExtMagId;
    private String mPakProviderId;

    private String mPromoCode;
    private String mPromoCodeExtMagId;

    /**
     * Holds the optional code parameter or, for provider validation, the password.
     */
    private String mOptionalPakParam;

    private String mOptionalPromoParam;

    private boolean mActionStarted = false;

    /**
     * Sent with validation calls. It goes back to false on success, on a finished call and on
     * every failure, except an already-assigned reply that allows reassignment.
     */
    private boolean mCodeReassign = false;

    /**
     * Resend counts keyed by AUTH_RETRY_PAK_TAG and AUTH_RETRY_PROMO_TAG, so promo retries and
     * other validation retries are counted apart; each final reply sets its counter back to 0.
     */
    private HashMap<String, Integer> mAuthRetry = new HashMap<>();

    public static final String AUTH_RETRY_PAK_TAG = "pakAuthRetry";

    public static final String AUTH_RETRY_PROMO_TAG = "promoAuthRetry";

    /**
     * Created on the first purchase and reused afterwards. It is registered on each startPurchase
     * and unregistered when that purchase finishes or fails.
     */
    private PaymentBroadcastReceiver mPurchaseBroadcastReceiver;

    private PaymentBroadcastReceiver mProductsBroadcastReceiver;

    /**
     * The application context captured when the products receiver was registered;
     * releaseProductsReceiver unregisters with it, so it does not depend on which activity the
     * passer returns later.
     */
    private Context mProductsReceiverContext;

    /**
     * Number of price query batches sent while the products receiver is registered and not yet
     * answered.
     */
    private int mProductInfoQueries = 0;

    /**
     * Keyed by magazine id, not by external magazine id.
     */
    private HashMap<String, PaymentHandlerProductAndInfoObject> mProductAndInfoHashMap = new HashMap<>();

    private ActivityPasser mActivityPasser;

    private PaymentHandlerPrintAboValidationInterface mAboValidationListener;

    private PaymentHandlerPurchaseListener mListener;

    private ArrayList<PaymentHandlerInstanceListener> mListeners;

    /**
     * External magazine ids whose product lists are being fetched. Being a list, the same id added
     * twice needs two removals before it stops counting as busy.
     */
    private ArrayList<String> mCurrentWorkingProductMagId = new ArrayList<>();

    private PaymentHandler() {
        mListeners = new ArrayList<>();
    }

    private void setActivityPasser(ActivityPasser passer) {
        mActivityPasser = passer;
    }

    /**
     * Replaces the passer on every call, so the last caller's passer serves all users of the
     * shared instance, including replies to calls started earlier.
     */
    public static PaymentHandler getInstance(ActivityPasser activityPasser) {
        if (sPaymentHandler == null) {
            sPaymentHandler = new PaymentHandler();
        }
        sPaymentHandler.setActivityPasser(activityPasser);
        return sPaymentHandler;
    }

    /**
     * Gives independent state: its own caches, listeners, retry counts and receivers.
     */
    public static PaymentHandler getNewInstance(ActivityPasser activityPasser) {
        PaymentHandler paymentHandler = new PaymentHandler();
        paymentHandler.setActivityPasser(activityPasser);
        return paymentHandler;
    }

    public void addPaymentHandlerInstanceListener(PaymentHandlerInstanceListener listener) {
        // Null and already registered listeners are ignored, with sameness judged by equals.
        if (listener != null && mListeners.indexOf(listener) == -1) {
            mListeners.add(listener);
        }
    }

    public void removePaymentHandlerInstanceListener(PaymentHandlerInstanceListener listener) {
        if (listener != null && mListeners.indexOf(listener) != -1) {
            mListeners.remove(listener);
        }
    }

    public void setPaymentHandlerPurchaseListener(PaymentHandlerPurchaseListener listener) {
        mListener = listener;
    }

    public void removePaymentHandlerPurchaseListener(PaymentHandlerPurchaseListener listener) {
        // A newer listener set in the meantime stays.
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * Stores or replaces the product list of the magazine, clears its busy mark and starts a price
     * lookup for it. A null response is ignored. The busy mark is removed by external id while the
     * cache is keyed by magazine id, so both ids of the response's cover item matter.
     */
    public void addMagazineProducts(MagazineProductsApiCall.MagazineProductsResponse response) {
        if (response != null) {
            PaymentHandlerProductAndInfoObject item = mProductAndInfoHashMap.get(response.getCoverItem().getMagId());
            Log.i(LOG_TAG, "addMagazineProducts: " + response.getCoverItem().getMagId());
            if (item != null) {
                item.setMagazineProducts(response);
            } else {
                PaymentHandlerProductAndInfoObject newItem = new PaymentHandlerProductAndInfoObject();
                newItem.setMagazineProducts(response);
                mProductAndInfoHashMap.put(response.getCoverItem().getMagId(), newItem);
            }
            removeProductProcessingForMag(response.getCoverItem().getMagazineExternalId());
            getPrices(response);
        }
    }

    public MagazineProductsApiCall.MagazineProductsResponse getMagazineProducts(String magId) {
        // Returns null when nothing is cached for the magazine.
        PaymentHandlerProductAndInfoObject item = mProductAndInfoHashMap.get(magId);
        if (item != null) {
            return item.getMagazineProducts();
        }
        return null;
    }

    public ArrayList<AbstractPaymentService.ProductInfoResult> getProductInfo(String magId) {
        // Returns the cached list itself, so changes made to it by the caller show up in the
        // cache; null when the magazine is unknown.
        PaymentHandlerProductAndInfoObject item = mProductAndInfoHashMap.get(magId);
        if (item != null) {
            return item.getProductInfos();
        }
        return null;
    }

    /**
     * Returns all for sale {@link CoverItem}s whose magazine products are neither loaded nor being loaded.
     */
    public CoverItemList getMagazineProductToDownloadList(CoverItemList itemList) {
        CoverItemList magazineProductsToDownloadList = new CoverItemList();
        // A null input gives an empty list with no index copied.
        if (itemList == null) {
            return magazineProductsToDownloadList;
        }

        magazineProductsToDownloadList.setIndex(itemList.getIndex());

        for (int i = 0; i < itemList.getCoverItems().size(); i++) {
            if (itemList.getCoverItems().get(i).isForSale()) {
                PaymentHandlerProductAndInfoObject item = mProductAndInfoHashMap.get(itemList.getCoverItems().get(i).getMagId());
                // A magazine counts as done once its product list is stored, even if its prices
                // have not arrived. For example, a for-sale item whose external id was passed to
                // setProductProcessingForMag is left out until addMagazineProducts clears that
                // mark.
                if ((item == null || item.getMagazineProducts() == null) && mCurrentWorkingProductMagId.indexOf(itemList.getCoverItems().get(i).getMagazineExternalId()) == -1) {
                    magazineProductsToDownloadList.getCoverItems().add(itemList.getCoverItems().get(i));
                }
            }
        }

        return magazineProductsToDownloadList;
    }

    /**
     * Call this before fetching a magazine's product list, so getMagazineProductToDownloadList
     * does not offer it again while the fetch runs.
     */
    public void setProductProcessingForMag(String extMagId) {
        mCurrentWorkingProductMagId.add(extMagId);
    }

    public void removeProductProcessingForMag(String extMagId) {
        if (mCurrentWorkingProductMagId.indexOf(extMagId) >= 0) {
            mCurrentWorkingProductMagId.remove(extMagId);
        }
    }

    public void setPrintAboValidationListener(PaymentHandlerPrintAboValidationInterface listener) {
        mAboValidationListener = listener;
    }

    /**
     * Registers the purchase receiver for the intent-received and finished actions before the
     * dispatcher starts the purchase, so a reply cannot arrive before anyone listens. The receiver
     * is reused, so it is first pointed at the current activity.
     */
    public void startPurchase(String magID, String externalMagID, String productID, String duration, int subscriptionId, int sortOrder, Constants.PurchaseType purchaseType) {
        if (mPurchaseBroadcastReceiver == null) {
            mPurchaseBroadcastReceiver = new PaymentHandlerReceiver(mActivityPasser.getActivity());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
        filter.addAction(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
        ((PaymentHandlerReceiver) mPurchaseBroadcastReceiver).setActivity(mActivityPasser.getActivity());
        PaymentDispatcher.registerBroadcastReceiver(mActivityPasser.getActivity(), mPurchaseBroadcastReceiver, filter);
        PaymentDispatcher.startPurchase(mActivityPasser.getActivity(), magID, externalMagID, productID, duration, subscriptionId, sortOrder, purchaseType);
    }

    /**
     * Keeps the inputs in fields so that onCallNeedsToBeSentAgain can resend them; each final
     * reply of the promo listener stops the loading animation and clears these fields.
     */
    public void startPromoCodeValidation(String promoCode, String optionalParams, String extMagId) {
        Util.startLoadingAnimation(mActivityPasser.getActivity());
        mPromoCodeExtMagId = extMagId;
        mPromoCode = promoCode;
        mOptionalPromoParam = optionalParams;
        PromoCodeActivationApiCall apiCall = new PromoCodeActivationApiCall(mActivityPasser.getActivity(), mPromoCodeExtMagId, promoCode, optionalParams);
        apiCall.setPromoCodeResponseListener(new PaymentHandlerPromoCodeListener());
        apiCall.executeOnThreadPool();
    }

    public void startPrintAboValidation(final String pakCode, final String optionalPakParams, final String extMagId, final boolean codeReassign) {
        Util.startLoadingAnimation(mActivityPasser.getActivity());

        // With a validation listener set, only the code and optional parameter are passed on; the
        // extra magazine id and codeReassign flag are not stored.
        if (mAboValidationListener != null) {
            mAboValidationListener.onStartPrintAboValidation(pakCode, optionalPakParams);
        } else {
            mPakExtMagId = extMagId;
            mPakCode = pakCode;
            mOptionalPakParam = optionalPakParams;
            mCodeReassign = codeReassign;
            PrintAboConnectionMagazineApiCall apiCall = new PrintAboConnectionMagazineApiCall(mActivityPasser.getActivity(), mPakExtMagId, pakCode, optionalPakParams, mCodeReassign);
            // The resend runnable captures this method's arguments rather than the fields, so a
            // resend repeats exactly this call even if another validation has since overwritten
            // the fields.
            PaymentHandlerPrintAboConnectionListener listener = new PaymentHandlerPrintAboConnectionListener(new Runnable() {
                @Override
                public void run() {
                    startPrintAboValidation(pakCode, optionalPakParams, extMagId, codeReassign);
                }
            });
            apiCall.setPrintAboConnResponseListener(listener);
            apiCall.setListener(listener);

            apiCall.executeOnThreadPool();
        }
    }

    /**
     * The user id and password travel in the same fields and listener arguments as a code and its
     * optional parameter, so onCodeAlreadyAssigned hands back the user id and password here.
     */
    public void startProviderPrintAboValidation(final String userId, final String password, final String providerId, final boolean codeReassign) {
        Util.startLoadingAnimation(mActivityPasser.getActivity());

        if (mAboValidationListener != null) {
            mAboValidationListener.onStartPrintAboValidation(userId, password);
        } else {
            mPakProviderId = providerId;
            mPakCode = userId;
            mOptionalPakParam = password;
            mCodeReassign = codeReassign;
            PrintAboConnectionProvidersApiCall apiCall = new PrintAboConnectionProvidersApiCall(mActivityPasser.getActivity(), mPakProviderId, userId, password, mCodeReassign);
            PaymentHandlerPrintAboConnectionListener listener = new PaymentHandlerPrintAboConnectionListener(new Runnable() {
                @Override
                public void run() {
                    startProviderPrintAboValidation(userId, password, providerId, codeReassign);
                }
            });
            apiCall.setPrintAboConnResponseListener(listener);
            apiCall.setListener(listener);

            apiCall.executeOnThreadPool();
        }
    }

    /**
     * Starts no loading animation, bypasses the validation listener and stores no fields; a resend
     * reuses the same response map.
     */
    public void startAppMetadataValidation(final Map<String, Object> responseData) {
        PrintAboConnectionProvidersApiCall apiCall = new PrintAboConnectionProvidersApiCall(mActivityPasser.getActivity(), responseData);
        PaymentHandlerPrintAboConnectionListener listener = new PaymentHandlerPrintAboConnectionListener(new Runnable() {
            @Override
            public void run() {
                startAppMetadataValidation(responseData);
            }
        });
        apiCall.setPrintAboConnResponseListener(listener);
        apiCall.setListener(listener);

        apiCall.executeOnThreadPool();
    }

    /**
     * Shares the validation listener and its retry counter, but stores no inputs of its own.
     */
    public void startLogoutFromAuth0() {
        Util.startLoadingAnimation(mActivityPasser.getActivity());

        PrintAboConnectionProvidersApiCall apiCall = new PrintAboConnectionProvidersApiCall(mActivityPasser.getActivity());
        PaymentHandlerPrintAboConnectionListener listener = new PaymentHandlerPrintAboConnectionListener(new Runnable() {
            @Override
            public void run() {
                startLogoutFromAuth0();
            }
        });
        apiCall.setPrintAboConnResponseListener(listener);
        apiCall.setListener(listener);

        apiCall.executeOnThreadPool();
    }

    /**
     * Stores the provider id in the same field that provider validation uses.
     */
    public void startLogout(final String providerId) {
        Util.startLoadingAnimation(mActivityPasser.getActivity());

        mPakProviderId = providerId;
        PrintAboConnectionProvidersApiCall apiCall = new PrintAboConnectionProvidersApiCall(mActivityPasser.getActivity(), mPakProviderId);
        PaymentHandlerPrintAboConnectionListener listener = new PaymentHandlerPrintAboConnectionListener(new Runnable() {
            @Override
            public void run() {
                startLogout(providerId);
            }
        });
        apiCall.setPrintAboConnResponseListener(listener);
        apiCall.setListener(listener);

        apiCall.executeOnThreadPool();
    }

    /**
     * Every final reply stops the animation, sets the promo retry count to 0 and clears the stored
     * promo inputs; error texts go to the instance listeners.
     */
    private class PaymentHandlerPromoCodeListener implements PromoCodeResponseListener {

        @Override
        public void onSuccess() {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            // Purchases are refreshed through the dispatcher before listeners are told of the
            // success.
            PaymentDispatcher.synchronizePurchases(mActivityPasser.getActivity());
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationSuccess();
                }
            }
            resetValues();
        }

        @Override
        public void onTryAgainLater(String error) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(error);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), error, Toast.LENGTH_SHORT).show();

            }
            resetValues();
        }

        @Override
        public void onCodeInvalidForMagazine(String error) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(error);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
            resetValues();
        }

        @Override
        public void onMaxReadersReached(String error) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(error);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
            resetValues();
        }

        @Override
        public void onCallAborted(String requestName, boolean isNetworkError, int errorCode, String errorMsg) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(errorMsg);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
            resetValues();
        }

        @Override
        public void onCallNeedsToBeSentAgain(String requestName) {
            // A missing count is taken as 0. Counts go 0 to 1, 1 to 2 and 2 to 3 with a resend
            // each time, so the fourth request in a row ends in onCallAborted with the internet
            // error text.
            int retries;

            if (mAuthRetry.get(AUTH_RETRY_PROMO_TAG) == null) {
                retries = 0;
            } else {
                retries = mAuthRetry.get(AUTH_RETRY_PROMO_TAG);
            }
            if (retries < 3) {
                retries++;
                mAuthRetry.put(AUTH_RETRY_PROMO_TAG, retries);
                // If a final reply has already cleared the stored inputs, nothing is resent,
                // though the count has still gone up.
                if (mPromoCode != null) {
                    startPromoCodeValidation(mPromoCode, mOptionalPromoParam, mPromoCodeExtMagId);
                }
            } else {
                // Ends as a network abort, which resets the count and the stored inputs.
                onCallAborted(requestName, true, 0, mActivityPasser.getActivity().getString(R.string.internet_error));
            }
        }

        @Override
        public void onCallFinished(String requestName, Void response, int responseCode) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            resetValues();
        }

        private void resetValues() {
            mPromoCode = null;
            mOptionalPromoParam = null;
            mPromoCodeExtMagId = null;
        }
    }

    /**
     * Handles the responses of print subscription code validation and provider login/logout calls.
     */
    private class PaymentHandlerPrintAboConnectionListener implements PrintAboConnectionResponseListener {

        // Starts the same call again with its own data.
        private final Runnable mResend;

        /**
         * The runnable comes from the start method that made the call, so it carries that call's
         * own arguments.
         */
        PaymentHandlerPrintAboConnectionListener(Runnable resend) {
            mResend = resend;
        }

        /**
         * The stored code and provider fields are left as they are. Purchases are refreshed before
         * listeners hear of the success, and the animation is stopped last.
         */
        @Override
        public void onSuccess() {
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mCodeReassign = false;

            PaymentDispatcher.synchronizePurchases(mActivityPasser.getActivity());
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationSuccess();
                }
            }
            Util.stopLoadingAnimation();
        }

        @Override
        public void onOperationFailed(String error) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(error);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onTryAgainLater(String error) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(error);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCodeInvalidForMagazine(String error) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(error);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCodeAlreadyAssigned(String errorMsg, boolean reassignPossible) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            if (reassignPossible) {
                if (mListeners != null) {
                    for (PaymentHandlerInstanceListener listener : mListeners) {
                        listener.onCodeAlreadyAssigned(errorMsg, reassignPossible, mPakCode, mOptionalPakParam);
                    }
                }
            } else {
                mCodeReassign = false;
                if (mListeners != null) {
                    for (PaymentHandlerInstanceListener listener : mListeners) {
                        listener.onPrintAboValidationError(errorMsg);
                    }
                } else {
                    Toast.makeText(mActivityPasser.getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onResourceNotFound(String error) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(error);
                }
            } else {
                Toast.makeText(mActivityPasser.getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCallAborted(String requestName, boolean isNetworkError, int errorCode, String errorMsg) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;

            if (mListeners != null) {
                for (PaymentHandlerInstanceListener listener : mListeners) {
                    listener.onPrintAboValidationError(errorMsg);
                }
            } else {
                // Falls back to a general load error text rather than the server's message.
                Toast.makeText(mActivityPasser.getActivity(), mActivityPasser.getActivity().getResources().getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String requestName) {
            // A missing count is taken as 0. Counts go 0 to 1, 1 to 2 and 2 to 3 with a resend
            // each time, so the fourth request in a row gives up.
            int retries;

            if (mAuthRetry.get(AUTH_RETRY_PAK_TAG) == null) {
                retries = 0;
            } else {
                retries = mAuthRetry.get(AUTH_RETRY_PAK_TAG);
            }
            // At most 3 automatic resends, tracked apart from the promo counter. Each resend starts
            // the call that asked for it again.
            if (retries < 3) {
                retries++;
                mAuthRetry.put(AUTH_RETRY_PAK_TAG, retries);
                mActionStarted = false;
                mResend.run();
            } else {
                // Ends as a network abort, which reports the internet error text to listeners and
                // resets the count.
                onCallAborted(requestName, true, 0, mActivityPasser.getActivity().getString(R.string.internet_error));
            }
        }

        @Override
        public void onCallFinished(String requestName, Void response, int responseCode) {
            mCodeReassign = false;
            Util.stopLoadingAnimation();
            mActionStarted = false;
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
        }
    }

    /**
     * Serves both purchase replies and price replies. Each instance is registered only for the
     * actions of its own use, so a purchase receiver gets no price broadcasts and the reverse.
     */
    private class PaymentHandlerReceiver extends PaymentResponseHandler {

        public PaymentHandlerReceiver(Activity a) {
            super(a);
        }

        @Override
        protected void onPurchaseFinished(String magazineID, String productID) {
            // The receiver is unregistered once the purchase is done; the next startPurchase
            // registers it again.
            PaymentDispatcher.unregisterBroadcastReceiver(mActivityPasser.getActivity(), mPurchaseBroadcastReceiver);

            if (mListener != null) {
                // Stays -1 when prices or the product list for the magazine are missing, or when
                // no listed product has the purchased product id.
                int subscriptionId = -1;
                if (getProductInfo(magazineID) != null && getMagazineProducts(magazineID) != null) {
                    for (MagazineProductsApiCall.MagazineProductItem item : getMagazineProducts(magazineID).getProducts()) {
                        if (item.getProduct_id().equals(productID)) {
                            subscriptionId = item.getSubscriptionId();
                            break;
                        }
                    }
                }
                mListener.onPurchaseSuccess(subscriptionId);

            }
        }

        @Override
        protected void onPurchaseFailed(boolean cancelled, boolean restored, String errorMessage) {
            // The base class handles the failure first; then the receiver is unregistered as on
            // success. The purchase listener is not called.
            super.onPurchaseFailed(cancelled, restored, errorMessage);
            PaymentDispatcher.unregisterBroadcastReceiver(mActivityPasser.getActivity(), mPurchaseBroadcastReceiver);
        }

        @Override
        protected void onProductInfosRetrievalFinished(ArrayList<AbstractPaymentService.ProductInfoResult> productInfoResults, HashSet<String> invalidMagazineIDs) {
            // Released before the null check, so every reply lowers the pending count exactly
            // once.
            releaseProductsReceiver();
            if (productInfoResults == null) {
                return;
            }

            String addedMag = null;
            for (AbstractPaymentService.ProductInfoResult result : productInfoResults) {
                Log.i(LOG_TAG, "product info received: magazine id: " + result.magazineID + "; product id: " + result.productInfo.productID + "; price: " + result.productInfo.price);
                // Results for magazines without a cache entry are not stored, but they can still
                // set the magazine id that is reported.
                PaymentHandlerProductAndInfoObject item = mProductAndInfoHashMap.get(result.magazineID);
                if (item != null) {
                    boolean add = true;
                    // A product id already present for the magazine is not added twice within one
                    // reply or across replies.
                    for (AbstractPaymentService.ProductInfoResult alreadyAddedResult : item.getProductInfos()) {
                        if (alreadyAddedResult.productInfo.productID.equals(result.productInfo.productID)) {
                            add = false;
                        }
                    }
                    if (add) {
                        item.addProductInfo(result);
                    }
                }
                // Only the first result's magazine id is reported, even when one reply holds
                // several magazines.
                if (addedMag == null) {
                    addedMag = result.magazineID;
                }
            }
            // An empty result list counts as failure; any result counts as success for the first
            // magazine.
            if (productInfoResults.size() == 0) {
                if (mListener != null) {
                    mListener.onProductsReceivedFailed();
                }
            } else {
                if (mListener != null) {
                    mListener.onProductsReceivedSuccess(addedMag);
                }
            }
        }

        @Override
        protected void onProductInfosRetrievalFailed(String reason) {
            // Failed replies also release the receiver, keeping the pending count in step.
            releaseProductsReceiver();
            if (mListener != null) {
                mListener.onProductsReceivedFailed();
            }
        }
    }

    /**
     * Pairs one magazine's server product list with the store price results looked up for it; both
     * are kept in mProductAndInfoHashMap.
     */
    public class PaymentHandlerProductAndInfoObject {
        MagazineProductsApiCall.MagazineProductsResponse magazineProducts;
        ArrayList<AbstractPaymentService.ProductInfoResult> productInfos = new ArrayList<>();

        PaymentHandlerProductAndInfoObject() {
        }

        public MagazineProductsApiCall.MagazineProductsResponse getMagazineProducts() {
            return magazineProducts;
        }

        public void setMagazineProducts(MagazineProductsApiCall.MagazineProductsResponse magazineProducts) {
            this.magazineProducts = magazineProducts;
        }

        public ArrayList<AbstractPaymentService.ProductInfoResult> getProductInfos() {
            return productInfos;
        }

        public void setProductInfos(ArrayList<AbstractPaymentService.ProductInfoResult> productInfos) {
            this.productInfos = productInfos;
        }

        public void addProductInfo(AbstractPaymentService.ProductInfoResult productInfo) {
            // An equal entry is removed before adding, so it moves to the end of the list instead
            // of being listed twice.
            if (productInfos.indexOf(productInfo) != -1) {
                productInfos.remove(productInfo);
            }
            productInfos.add(productInfo);
        }

        public void clearProductInfos() {
            productInfos.clear();
        }

    }

    private void getPrices(MagazineProductsApiCall.MagazineProductsResponse magazineProducts) {
        // A response without products reports failure and sends no query; the pending count is not
        // raised, so no reply is expected for it.
        if (magazineProducts.getProducts() == null) {
            if (mListener != null) {
                mListener.onProductsReceivedFailed();
            }
            return;
        }

        String magId = magazineProducts.getCoverItem().getMagId();
        String extMagId = magazineProducts.getCoverItem().getMagazineExternalId();

        PaymentHandlerProductAndInfoObject item = mProductAndInfoHashMap.get(magId);
        if (item != null) {
            // Clears old prices so results from an earlier product list are not kept with the new
            // one.
            item.clearProductInfos();
        }

        ArrayList<AbstractPaymentService.ProductInfoQuery> productInfoQueryArrayList = new ArrayList<>(magazineProducts.getProducts().size());
        for (MagazineProductsApiCall.MagazineProductItem item1 : magazineProducts.getProducts()) {
            // Only the types "subscription" and "autorenewable-subscription" map to SUBSCRIPTION;
            // any other type, for example a single issue, stays SINGLE_ISSUE.
            Constants.PurchaseType purchaseType = Constants.PurchaseType.SINGLE_ISSUE;
            if (item1.getType().equals("subscription") || item1.getType().equals("autorenewable-subscription")) {
                purchaseType = Constants.PurchaseType.SUBSCRIPTION;
            }
            productInfoQueryArrayList.add(new AbstractPaymentService.ProductInfoQuery(magId, extMagId, item1.getProduct_id(), purchaseType));
        }
        // The products receiver is created and registered once while this handler has product
        // queries unanswered; later calls reuse it, which avoids stacking duplicate receivers on
        // the same action. releaseProductsReceiver unregisters it once every query is answered.
        if (mProductsBroadcastReceiver == null) {
            mProductsBroadcastReceiver = new PaymentHandlerReceiver(mActivityPasser.getActivity());
            mProductsReceiverContext = mActivityPasser.getActivity().getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
            PaymentDispatcher.registerBroadcastReceiver(mActivityPasser.getActivity(), mProductsBroadcastReceiver, filter);
        }
        // Raised once per batch; each finished or failed price reply lowers it through
        // releaseProductsReceiver.
        mProductInfoQueries++;
        PaymentDispatcher.getProductInformation(mActivityPasser.getActivity(), productInfoQueryArrayList);
    }

    private void releaseProductsReceiver() {
        // For example, two getPrices calls raise the count to 2; the first reply lowers it to 1
        // and keeps the receiver, and the second lowers it to 0 and unregisters it. The count is
        // then set back to 0, so the next getPrices registers a fresh receiver and starts counting
        // from 1.
        if (--mProductInfoQueries <= 0 && mProductsBroadcastReceiver != null) {
            PaymentDispatcher.unregisterBroadcastReceiver(mProductsReceiverContext, mProductsBroadcastReceiver);
            mProductsBroadcastReceiver = null;
            mProductInfoQueries = 0;
        }
    }
}
