/*
 * Connects to Google Play's in-app billing service and turns the library's payment requests into
 * calls on it. Binding starts in onCreateHook. Each request is wrapped in a BillingTask and passed
 * to runWithBillingService: while a binding exists but no connection yet, the task is queued, and
 * onServiceConnected later posts it to the background handler; otherwise the task runs at once on
 * the calling thread. mBillingService and the queue are shared and guarded by the queue's monitor.
 * A purchase keeps its product id in the preferences from startPurchase until
 * postPurchaseFinished, so handlePurchasIntentResult can name the product when the result intent
 * lacks one.
 */
package com.zenratra.keosklib.payment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * The Google Play back end: talks to Play's in-app billing service (In-app Billing Version 3).
 * Requests that arrive before the billing service is bound wait for it. Every answer is posted
 * to the service thread, as the base class expects.
 */
public class GooglePaymentService extends AbstractPaymentService {

    private static final String LOG_TAG = "GooglePaymentService";

    /**
     * Passed with every billing call; isBillingSupported is asked about this version.
     */
    private static final int BILLING_API_VERSION = 3;

    /**
     * Values of the RESPONSE_CODE entry in returned Bundles and in the purchase result intent.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Key of the status code in every Bundle the billing service returns and in the purchase
     * result intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /** Keys in the concrete service preferences. */
    private static final String PAYMENT_USER_ID_KEY = "paymentUserID";
    /**
     * Written by startPurchase before the buy intent is requested, used by
     * handlePurchasIntentResult when the purchase data is missing or unreadable, and removed by
     * postPurchaseFinished.
     */
    private static final String PURCHASE_PRODUCT_ID_KEY = "purchaseProductID";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; read and written only
     * while holding the monitor of mTasksWaitingForBillingService.
     */
    private IInAppBillingService mBillingService = null;
    /**
     * True when bindService accepted the binding, so requests wait for the connection instead of
     * failing at once; false again after onDestroyHook.
     */
    private boolean mBillingServiceBound = false;
    /**
     * Tasks that arrived while bound but not connected; the list also serves as the lock for
     * mBillingService.
     */
    private final ArrayList<BillingTask> mTasksWaitingForBillingService = new ArrayList<>();

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Publishing the binder and draining the queue under the same lock
            // runWithBillingService checks means a concurrent request either sees the service or
            // is queued before the drain, so no task is lost.
            synchronized (mTasksWaitingForBillingService) {
                mBillingService = IInAppBillingService.Stub.asInterface(service);
                for (BillingTask task : mTasksWaitingForBillingService) {
                    getBackgroundTaskHandler().post(task);
                }
                // Cleared so a later reconnection does not post the same tasks again.
                mTasksWaitingForBillingService.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mTasksWaitingForBillingService) {
                // While still bound, later requests are queued again until the next
                // onServiceConnected.
                mBillingService = null;
            }
        }
    };

    /**
     * One request to the billing service. execute runs on the background thread with the bound
     * service; onFailed answers when there is none or the call fails. Both end with the callback.
     */
    private abstract class BillingTask implements Runnable {

        abstract void execute(IInAppBillingService service) throws RemoteException;

        abstract void onFailed(String errorMessage);

        @Override
        public void run() {
            // The reference is copied under the lock so a disconnect during execute cannot null it
            // mid-call.
            IInAppBillingService service;
            synchronized (mTasksWaitingForBillingService) {
                service = mBillingService;
            }
            // Reached when binding failed, after onDestroyHook, or when a queued task runs after a
            // disconnect.
            if (service == null) {
                onFailed("Google Play billing is not available.");
                return;
            }
            // Only RemoteException is caught; getOwnedPurchases throws one for a non-OK response
            // code, so those also end in onFailed.
            try {
                execute(service);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "billing request failed: " + e);
                onFailed("Google Play billing request failed: " + e.getMessage());
            }
        }
    }

    /**
     * Runs the task directly when the service is connected or no binding exists; for example, if
     * bindService returned false, run finds no service and onFailed answers immediately.
     */
    private void runWithBillingService(BillingTask task) {
        synchronized (mTasksWaitingForBillingService) {
            if (mBillingService == null && mBillingServiceBound) {
                mTasksWaitingForBillingService.add(task);
                return;
            }
        }
        task.run();
    }

    @Override
    protected void onCreateHook() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, as bindService requires on current
        // Android releases, and limits it to the Play Store app.
        intent.setPackage("com.android.vending");
        // False when the Play Store is missing or refuses, in which case every billing task fails
        // at once.
        mBillingServiceBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        Log.i(LOG_TAG, "billing service bound: " + mBillingServiceBound);
    }

    @Override
    protected void onDestroyHook() {
        // Guarded because unbindService throws IllegalArgumentException for a connection that was
        // never registered.
        if (mBillingServiceBound) {
            unbindService(mServiceConnection);
            mBillingServiceBound = false;
        }
    }

    /**
     * Play's billing gives no user id, so one is made per installation and kept.
     */
    private String getPaymentUserIDValue() {
        String id = getSharedPreferences().getString(PAYMENT_USER_ID_KEY, null);
        // The first call creates a random id and commits it synchronously; every later call
        // returns the same id until the app's preferences are cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            getSharedPreferences().edit().putString(PAYMENT_USER_ID_KEY, id).commit();
        }
        return id;
    }

    private static String itemType(Constants.PurchaseType purchaseType) {
        // Every purchase type other than SUBSCRIPTION maps to "inapp".
        return purchaseType == Constants.PurchaseType.SUBSCRIPTION ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
    }

    @Override
    protected void checkBillingSupported() {
        runWithBillingService(new BillingTask() {
            @Override
            void execute(IInAppBillingService service) throws RemoteException {
                // Only the "inapp" type is checked; an unsupported answer still reports SUCCESS
                // with supported false, while FAILED is kept for no service or a RemoteException.
                final boolean supported = service.isBillingSupported(BILLING_API_VERSION, getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onBillingSupportedFinished(supported, ResponseStatus.SUCCESS, null);
                    }
                });
            }

            @Override
            void onFailed(final String errorMessage) {
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onBillingSupportedFinished(false, ResponseStatus.FAILED, errorMessage);
                    }
                });
            }
        });
    }

    @Override
    protected void getPaymentUserID() {
        // Needs no billing service, so it is answered without runWithBillingService.
        final String paymentUserID = getPaymentUserIDValue();
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onPaymentSystemUserIDReceived(paymentUserID, ResponseStatus.SUCCESS, null);
            }
        });
    }

    @Override
    protected void getProductInformation(final ArrayList<ProductInfoQuery> productInfoQueries) {
        runWithBillingService(new BillingTask() {
            @Override
            void execute(IInAppBillingService service) throws RemoteException {
                final ArrayList<ProductInfo> productInfos = new ArrayList<>();
                final HashSet<String> invalidProducts = new HashSet<>();
                // getSkuDetails takes one item type per call, so the queries are split by type;
                // for example, two in-app queries and one subscription query give two calls, and a
                // type with no queries is skipped.
                for (String type : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                    ArrayList<String> skus = new ArrayList<>();
                    for (ProductInfoQuery query : productInfoQueries) {
                        if (itemType(query.purchaseType).equals(type)) {
                            skus.add(query.productID);
                        }
                    }
                    if (skus.isEmpty()) {
                        continue;
                    }
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle skuDetails = service.getSkuDetails(BILLING_API_VERSION, getPackageName(), type, querySkus);
                    int responseCode = skuDetails.getInt(RESPONSE_CODE);
                    // A non-OK code for either type fails the whole request; the return stops
                    // execute, so no success is posted and any in-app results gathered so far are
                    // dropped.
                    if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                        onFailed("Google Play billing response code " + responseCode);
                        return;
                    }
                    // Every requested id is first marked invalid and removed once Play returns
                    // details for it; asking for A and B and getting details only for A leaves
                    // {B}, and an entry that cannot be parsed leaves its id invalid.
                    invalidProducts.addAll(skus);
                    for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
                        try {
                            JSONObject json = new JSONObject(details);
                            productInfos.add(new ProductInfo(json.getString("productId"), json.getString("price"), json.getString("type")));
                            invalidProducts.remove(json.getString("productId"));
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "unreadable product details: " + details);
                        }
                    }
                }
                // With an empty query list both types are skipped, and empty results are posted as
                // SUCCESS.
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onProductInformationReceived(productInfos, invalidProducts, ResponseStatus.SUCCESS, null);
                    }
                });
            }

            @Override
            void onFailed(final String errorMessage) {
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onProductInformationReceived(new ArrayList<ProductInfo>(), new HashSet<String>(), ResponseStatus.FAILED, errorMessage);
                    }
                });
            }
        });
    }

    @Override
    protected void startPurchase(final String productID, final Constants.PurchaseType purchaseType) {
        // Committed before the request so the id is on disk when the activity result comes back.
        getSharedPreferences().edit().putString(PURCHASE_PRODUCT_ID_KEY, productID).commit();
        runWithBillingService(new BillingTask() {
            @Override
            void execute(IInAppBillingService service) throws RemoteException {
                String type = itemType(purchaseType);
                // The per-installation payment user id is sent as the developer payload.
                Bundle buyIntentBundle = service.getBuyIntent(BILLING_API_VERSION, getPackageName(), productID, type, getPaymentUserIDValue());
                int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The service thread launches the intent with this request code, and
                            // its result returns through handlePurchasIntentResult.
                            onPurchaseIntentReceived(pendingIntent, Constants.PURCHASE_INTENT_REQUEST_CODE);
                        }
                    });
                } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    // the owned receipt, so the restore that follows can verify it
                    ProductVerificationInfo owned = null;
                    // If several receipts carry this product id the last one is kept; with no
                    // match, only the product id is reported, still with alreadyBought true.
                    for (ProductVerificationInfo info : getOwnedPurchases(service, type)) {
                        if (productID.equals(info.productID)) {
                            owned = info;
                        }
                    }
                    postPurchaseFinished(owned != null ? owned : newProductVerificationInfo(productID, null, null), true, ResponseStatus.SUCCESS, null);
                } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                    postPurchaseFinished(newProductVerificationInfo(productID, null, null), false, ResponseStatus.CANCELLED, null);
                } else {
                    postPurchaseFinished(newProductVerificationInfo(productID, null, null), false, ResponseStatus.FAILED,
                            "Google Play billing response code " + responseCode);
                }
            }

            @Override
            void onFailed(String errorMessage) {
                postPurchaseFinished(newProductVerificationInfo(productID, null, null), false, ResponseStatus.FAILED, errorMessage);
            }
        });
    }

    @Override
    protected void handlePurchasIntentResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests are ignored and leave the stored product id in place.
        if (requestCode != Constants.PURCHASE_INTENT_REQUEST_CODE) {
            Log.i(LOG_TAG, "activity result of another request: " + requestCode);
            return;
        }
        String productID = getSharedPreferences().getString(PURCHASE_PRODUCT_ID_KEY, null);
        // No data counts as a user cancel, while data without a RESPONSE_CODE extra counts as OK;
        // for example, RESULT_OK plus purchase data with no code is a success.
        int responseCode = data != null ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_USER_CANCELED;
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        String signature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                // The product id from the purchase data replaces the stored one.
                productID = new JSONObject(purchaseData).getString("productId");
                postPurchaseFinished(newProductVerificationInfo(productID, purchaseData, signature), false, ResponseStatus.SUCCESS, null);
            } catch (JSONException e) {
                // The stored id is reported, which is null if no purchase was started.
                postPurchaseFinished(newProductVerificationInfo(productID, null, null), false, ResponseStatus.FAILED, "Unreadable purchase data.");
            }
        } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // Reported as bought with whatever data and signature the intent carried, possibly
            // null.
            postPurchaseFinished(newProductVerificationInfo(productID, purchaseData, signature), true, ResponseStatus.SUCCESS, null);
        } else if (resultCode == Activity.RESULT_CANCELED || responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            postPurchaseFinished(newProductVerificationInfo(productID, null, null), false, ResponseStatus.CANCELLED, null);
        } else {
            postPurchaseFinished(newProductVerificationInfo(productID, null, null), false, ResponseStatus.FAILED,
                    "Google Play billing response code " + responseCode);
        }
    }

    @Override
    protected void restorePurchases() {
        runWithBillingService(new BillingTask() {
            @Override
            void execute(IInAppBillingService service) throws RemoteException {
                // In-app receipts come first, then subscriptions; a failure in either aborts the
                // whole restore through onFailed.
                final ArrayList<ProductVerificationInfo> purchases = getOwnedPurchases(service, ITEM_TYPE_INAPP);
                purchases.addAll(getOwnedPurchases(service, ITEM_TYPE_SUBS));
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onRestoreFinished(purchases, ResponseStatus.SUCCESS, null);
                    }
                });
            }

            @Override
            void onFailed(final String errorMessage) {
                getServiceThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onRestoreFinished(new ArrayList<ProductVerificationInfo>(), ResponseStatus.FAILED, errorMessage);
                    }
                });
            }
        });
    }

    /**
     * The receipts Play holds for this user, page by page.
     */
    private ArrayList<ProductVerificationInfo> getOwnedPurchases(IInAppBillingService service, String type) throws RemoteException {
        ArrayList<ProductVerificationInfo> purchases = new ArrayList<>();
        // A null token asks for the first page; the loop follows each returned token until a page
        // returns none.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(BILLING_API_VERSION, getPackageName(), type, continuationToken);
            int responseCode = owned.getInt(RESPONSE_CODE);
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                // Thrown as RemoteException so BillingTask.run turns it into onFailed.
                throw new RemoteException("Google Play billing response code " + responseCode);
            }
            ArrayList<String> productIDs = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The three lists are read at the same index, so the id, data and signature at
            // position i form one receipt.
            for (int i = 0; i < productIDs.size(); i++) {
                purchases.add(newProductVerificationInfo(productIDs.get(i), purchaseData.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
        return purchases;
    }

    private ProductVerificationInfo newProductVerificationInfo(String productID, String receipt, String signature) {
        // Every verification info carries this installation's payment user id.
        return new ProductVerificationInfo(productID, receipt, signature, getPaymentUserIDValue());
    }

    private void postPurchaseFinished(final ProductVerificationInfo info, final boolean alreadyBought, final ResponseStatus status, final String errorMessage) {
        // Removed for every outcome, success or not, before the answer is posted.
        getSharedPreferences().edit().remove(PURCHASE_PRODUCT_ID_KEY).commit();
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onPurchaseFinished(info, alreadyBought, status, errorMessage);
            }
        });
    }
}
