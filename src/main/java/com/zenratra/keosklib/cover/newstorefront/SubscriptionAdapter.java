/*
 * Builds the list of subscription purchase buttons for one magazine. The constructor filters the
 * server's product list down to subscription products that have a priced entry in the store
 * product info. Depending on the only-bought flag, it keeps either the products matched by a
 * stored subscription or the ones that are not. onBindViewHolder turns each kept product into a
 * localized label and stores its product info and subscription id in the holder. The holder's
 * click listener, attached only when clicks are enabled, reads those fields to log a tracking
 * event and start the purchase through PaymentHandler.
 */
package com.zenratra.keosklib.cover.newstorefront;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Util;

import database.Subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> {

    /**
     * False in only-bought mode, in which case holders are created without a click listener and
     * the list is display-only.
     */
    private boolean mClickEnabled;
    private Activity mActivity;
    private CoverItem mCoverItem;

    /**
     * The same list that was passed to the constructor; onBindViewHolder searches it again to find
     * the price for each kept product.
     */
    private ArrayList<AbstractPaymentService.ProductInfoResult> mProductInfoResults;
    /**
     * Filtered products in display order; item positions and getItemCount come from this list.
     */
    private ArrayList<MagazineProductsApiCall.MagazineProductItem> mProducts;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        /**
         * Written in onBindViewHolder and read by the click listener, so they always refer to the
         * item most recently bound to this holder.
         */
        public int mSubscriptionId;
        public AbstractPaymentService.ProductInfoResult mProductInfoResult;

        public SubscriptionViewHolder(TextView textView, boolean clickEnabled) {
            super(textView);
            mTextView = textView;

            // Button styling is applied to every holder, whether or not it is clickable.
            Util.setNewStorefrontSecondaryButtonColor(mTextView);

            if (!clickEnabled) {
                return;
            }

            mTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Scans the kept products for the bound product id and logs an event by
                    // quantity in days. For example, 30 logs the one-month event, and both 360 and
                    // 365 log the twelve-month event; any other quantity logs nothing.
                    for (MagazineProductsApiCall.MagazineProductItem productItem : mProducts) {

                        if (productItem.getProduct_id().equals(mProductInfoResult.productInfo.productID)) {

                            switch (productItem.getQuantity()) {

                                case 7:
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_7DAYS_CLICK,
                                            mCoverItem, 0, null);
                                    break;
                                case 30:
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_1MONTH_CLICK,
                                            mCoverItem, 0, null);
                                    break;
                                case 60:
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_2MONTHS_CLICK,
                                            mCoverItem, 0, null);
                                    break;
                                case 90:
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_3MONTHS_CLICK,
                                            mCoverItem, 0, null);
                                    break;
                                case 180:
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_6MONTHS_CLICK,
                                            mCoverItem, 0, null);
                                    break;
                                case 365:      /* fall through */
                                case 360:
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.SUBSCRIPTION_12MONTHS_CLICK,
                                            mCoverItem, 0, null);
                                    break;
                            }
                        }
                    }

                    // Starts the purchase through the shared handler with the adapter's activity.
                    // It uses the ids stored by the last bind together with the cover item's
                    // magazine id, title and owner.
                    PaymentHandler paymentHandler = PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {

                        @Override
                        public Activity getActivity() {
                            return mActivity;
                        }
                    });

                    paymentHandler.startPurchase(mProductInfoResult.magazineID, mCoverItem.getMagazineExternalId(),
                            mProductInfoResult.productInfo.productID, mCoverItem.getTitle(),
                            mSubscriptionId, mCoverItem.getOwnerId(),
                            Constants.PurchaseType.SUBSCRIPTION);
                }
            });
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public SubscriptionAdapter(CoverItem coverItem, Activity activity, MagazineProductsApiCall.MagazineProductsResponse response,
                               ArrayList<AbstractPaymentService.ProductInfoResult> productInfoResults,
                               boolean onlyBoughtPrices) {
        mProductInfoResults = productInfoResults;
        mActivity = activity;
        mCoverItem = coverItem;

        mClickEnabled = !onlyBoughtPrices;

        // Stored subscriptions from the database decide whether a product counts as already
        // bought.
        List<Subscription> subscriptions = DatabaseFacade.getSubscriptions(activity);
        mProducts = new ArrayList<>();

        // A product is added once for each product-info entry with its id that passes the checks
        // below, so every kept product has at least one matching info entry.
        for (MagazineProductsApiCall.MagazineProductItem productItem : response.getProducts()) {

            for (AbstractPaymentService.ProductInfoResult productInfoResult : productInfoResults) {

                if (productInfoResult.productInfo.productID.equals(productItem.getProduct_id())) {

                    // Products whose store price is null or empty are dropped.
                    if (productInfoResult.productInfo.price == null || "".equals(productInfoResult.productInfo.price)) {
                        continue;
                    }

                    // Only the "subscription" and "autorenewable-subscription" types are kept;
                    // getType must return non-null here.
                    if (!productItem.getType().equals("subscription") && !productItem.getType().equals("autorenewable-subscription")) {
                        continue;
                    }

                    boolean subscriptionOfProduct = false;

                    // A product counts as bought when any stored subscription's price id equals
                    // its subscription id; for example, subscription id 12 matches a stored price
                    // id of 12.
                    for (Subscription subscription : subscriptions) {
                        if (productItem.getSubscriptionId() == subscription.getPriceID().intValue()) {
                            subscriptionOfProduct = true;
                            break;
                        }
                    }

                    // In only-bought mode this keeps bought products; otherwise it keeps the ones
                    // not bought.
                    if (subscriptionOfProduct == onlyBoughtPrices) {
                        mProducts.add(productItem);
                    }
                }
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // inflate the cardView
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_item, parent, false);

        // Create a new view
        SubscriptionViewHolder vh = new SubscriptionViewHolder((TextView) cardView, mClickEnabled);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(SubscriptionViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        MagazineProductsApiCall.MagazineProductItem productItem = mProducts.get(position);

        // The label stays empty only if no info entry matches, which the constructor's filter
        // rules out for the products it kept.
        String buttonText = "";

        for (AbstractPaymentService.ProductInfoResult productInfoResult : mProductInfoResults) {

            if (productInfoResult.productInfo.productID.equals(productItem.getProduct_id())) {

                // The default label is name plus price, and known quantities replace it with a
                // localized template. For example, quantity 90 uses the quarterly label with the
                // price filled in, while 7 or 60 keep the default.
                buttonText = productItem.getName() + " " + productInfoResult.productInfo.price;

                switch (productItem.getQuantity()) {
                    case 30:
                        buttonText = mActivity.getResources().getString(R.string.new_storefront_buy_label_monthly,
                                productInfoResult.productInfo.price);
                        break;
                    case 90:
                        buttonText = mActivity.getResources().getString(R.string.new_storefront_buy_label_quarterly,
                                productInfoResult.productInfo.price);
                        break;
                    case 180:
                        buttonText = mActivity.getResources().getString(R.string.new_storefront_buy_label_halfyearly,
                                productInfoResult.productInfo.price);
                        break;
                    case 360:      /* fall through */
                    case 365:
                        buttonText = mActivity.getResources().getString(R.string.new_storefront_buy_label_yearly,
                                productInfoResult.productInfo.price);
                        break;
                }

                // A non-empty trial period wraps the label built so far, with the trial period as
                // the first format argument and the label as the second.
                if (productItem.getTrialPeriod() != null && !productItem.getTrialPeriod().equals("")) {
                    buttonText = String.format(mActivity.getResources().getString(R.string.new_storefront_free_trial_label),
                            productItem.getTrialPeriod(), buttonText);
                }

                // If several info entries share the product id, the last one determines the text
                // and the stored fields.
                holder.mProductInfoResult = productInfoResult;
                holder.mSubscriptionId = productItem.getSubscriptionId();
            }
        }

        holder.mTextView.setText(buttonText);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mProducts.size();
    }
}
