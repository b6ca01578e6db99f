/*
 * Requests the user's purchased magazines and subscriptions and binds the JSON body with Gson to
 * GetPurchasesResponse. A parsed result goes to the dedicated listener through onCallFinished. An
 * empty or null body, or one that Gson turns into null, is reported through
 * onCallNeedsToBeSentAgain with the retry count given at construction, so any retry is up to the
 * listener. Nothing is reported when no listener is set.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;

public class GetPurchasesApiCall extends AbstractGenericAPICall<GetPurchasesApiCall.GetPurchasesResponse> {

    public static final int RETRY_LIMIT = 3;
    private GetPurchasesApiCallListener mGetPurchasesApiCallListener;
    /**
     * Only echoed back to the listener so it can count attempts; this class never changes it.
     */
    private int mNrOfRetries;

    public GetPurchasesApiCall (Context context, int nrOfRetries) {

        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/purchased");
        mNrOfRetries = nrOfRetries;
    }

    /**
     * Listener to be notified when call completed
     * @param listener
     */
    public void setGetPurchasesApiCallListener(GetPurchasesApiCallListener listener) {
        mGetPurchasesApiCallListener = listener;
    }

    /**
     * Interface do be implemented by GetPurchasesApiCall listener
     */
    public interface GetPurchasesApiCallListener extends GenericApiCallListener<GetPurchasesResponse> {
        /**
         * Called instead of onCallFinished when no usable body came back; numberOfRetries is the
         * count passed to the constructor.
         */
        void onCallNeedsToBeSentAgain(String urlString, int numberOfRetries);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int responseCode) {
        if (response != null && !"".equals(response)) {
            Gson gson = new Gson();
            // Gson returns null for a body that is the JSON literal null, which falls through to
            // the retry branch.
            GetPurchasesResponse result = gson.fromJson(response, GetPurchasesResponse.class);

            if (result != null) {
                if (mGetPurchasesApiCallListener != null) {
                    mGetPurchasesApiCallListener.onCallFinished(getUrlString(), result, responseCode);
                }
            } else {
                if (mGetPurchasesApiCallListener != null) {
                    mGetPurchasesApiCallListener.onCallNeedsToBeSentAgain(getUrlString(), mNrOfRetries);
                }
            }

        } else {
            if (mGetPurchasesApiCallListener != null) {
                mGetPurchasesApiCallListener.onCallNeedsToBeSentAgain(getUrlString(), mNrOfRetries);
            }
        }
    }

    /**
     * Gson binds these fields by name, so they must match the JSON keys id, quantity, type and
     * price_id.
     */
    public static class Subscription {
        private int id;
        private int quantity;
        private String type;
        private int price_id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getPrice_id() {
            return price_id;
        }

        public void setPrice_id(int price_id) {
            this.price_id = price_id;
        }
    }

    public static class GetPurchasesResponse {

        /**
         * Initialized to empty lists, so a body missing either key leaves an empty list rather
         * than null, because Gson builds this class through its no-argument constructor.
         */
        private ArrayList<CoverItem> magazines = new ArrayList<>();
        private ArrayList<Subscription> subscriptions = new ArrayList<>();

        public ArrayList<CoverItem> getMagazines() {
            return magazines;
        }

        public void setMagazines(ArrayList<CoverItem> magazineIds) {
            this.magazines = magazineIds;
        }

        public ArrayList<Subscription> getSubscriptions() {
            return subscriptions;
        }

        public void setSubscriptions(ArrayList<Subscription> subscriptions) {
            this.subscriptions = subscriptions;
        }

        /**
         * Lists the magazine ids, then each subscription as id and price id, for example "  - 7 |
         * 3 ".
         */
        public String toString() {

            StringBuffer result = new StringBuffer();
            result.append("Purchased magazine ids:\n");
            for (CoverItem cover: magazines) {
                result.append("  - " + cover.getMagId() + "\n");
            }
            result.append("Purchased subscription ids:\n");
            for (Subscription sub: subscriptions) {
                result.append("  - " + sub.getId() + " | " + sub.getPrice_id() + " \n");
            }
            return result.toString();
        }
    }
}
