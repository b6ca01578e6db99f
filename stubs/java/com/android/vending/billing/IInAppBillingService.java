/*
 * Stand-in for Google Play's in-app billing (In-app Billing Version 3): the AIDL interface
 * com.android.vending.billing.IInAppBillingService that the Play Store app serves to
 * GooglePaymentService. There is no Play Store here, so Stub.asInterface hands out one in-process
 * store, whatever binder the bind gave.
 *
 * It answers unpaid: it owns nothing, and a purchase is not completed (getBuyIntent answers
 * USER_CANCELED, the answer of a purchase screen left without paying). Only a test's own call to
 * Stub.recordPurchase makes it own a product; an owned product is then ITEM_ALREADY_OWNED and is
 * listed by getPurchases. Its product list is built from the products the app asks about, at the
 * prices the backend's product lists give (GET /clientapi/v1/magazines/branded_app and
 * /clientapi/v1/magazines/{extId}/products). Only the members GooglePaymentService calls.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenratra.keosklib.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;

        private static final StandInStore sStore = new StandInStore();

        public static IInAppBillingService asInterface(IBinder binder) {
            return sStore;
        }

        /** Test only: the user owns this product from now on, as if paid in Play. */
        public static void recordPurchase(String sku) {
            synchronized (sStore) {
                sStore.mOwned.put(sku, System.currentTimeMillis());
            }
        }

        /** Test only: forgets owned products and the product list. */
        public static void reset() {
            synchronized (sStore) {
                sStore.mOwned.clear();
                sStore.mProducts.clear();
            }
        }

        private static final class StandInStore extends Stub {

            // sku -> purchase time, in order of purchase
            private final Map<String, Long> mOwned = new LinkedHashMap<>();
            // sku -> {type, price}: the products the app asked about
            private final Map<String, String[]> mProducts = new HashMap<>();

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return RESULT_OK;
            }

            @Override
            public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                ArrayList<String> details = new ArrayList<>();
                Map<String, String[]> backendProducts = null;
                for (String sku : skus) {
                    if (!mProducts.containsKey(sku)) {
                        if (backendProducts == null) {
                            backendProducts = readBackendProducts();
                        }
                        if (backendProducts.containsKey(sku)) {
                            mProducts.put(sku, backendProducts.get(sku));
                        }
                    }
                    String[] product = mProducts.get(sku);
                    if (product != null && product[0].equals(type)) {
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", product[0])
                                    .put("price", product[1]).toString());
                        } catch (JSONException e) {
                            throw new RemoteException(e.toString());
                        }
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", mOwned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
                return answer;
            }

            @Override
            public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (Map.Entry<String, Long> owned : mOwned.entrySet()) {
                    String[] product = mProducts.get(owned.getKey());
                    String ownedType = product != null ? product[0] : "inapp";
                    if (ownedType.equals(type)) {
                        try {
                            data.add(new JSONObject().put("orderId", "GPA.stand-in." + owned.getValue())
                                    .put("packageName", packageName).put("productId", owned.getKey())
                                    .put("purchaseTime", owned.getValue()).put("purchaseState", 0)
                                    .put("purchaseToken", "stand-in-token-" + owned.getKey()).toString());
                        } catch (JSONException e) {
                            throw new RemoteException(e.toString());
                        }
                        items.add(owned.getKey());
                        // the stand-in signs nothing
                        signatures.add("");
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }

            /** Every product of the backend's issues: sku -> {"inapp"|"subs", display price}. */
            private static Map<String, String[]> readBackendProducts() throws RemoteException {
                Map<String, String[]> products = new HashMap<>();
                try {
                    JSONArray covers = new JSONObject(get("/clientapi/v1/magazines/branded_app?offset=0&count=0")).getJSONArray("magazines");
                    for (int i = 0; i < covers.length(); i++) {
                        String extId = covers.getJSONObject(i).getString("magazine_external_id");
                        JSONArray items = new JSONObject(get("/clientapi/v1/magazines/" + extId + "/products")).getJSONArray("products");
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.getJSONObject(j);
                            String type = item.optString("type");
                            boolean subscription = type.equals("subscription") || type.equals("autorenewable-subscription");
                            products.put(item.getString("product_id"), new String[]{subscription ? "subs" : "inapp", item.getString("price") + " €"});
                        }
                    }
                } catch (IOException | JSONException e) {
                    throw new RemoteException(e.toString());
                }
                return products;
            }

            private static String get(String path) throws IOException {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(Util.getServerUrlBase() + path).openConnection();
                try {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    return out.toString("UTF-8");
                } finally {
                    connection.disconnect();
                }
            }
        }
    }
}
