package com.zenratra.keosklib.cover.newstorefront.interfaces;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;

/**
 * What the e-paper cover list asks of the storefront screen around it.
 */
public interface NewStorefrontEpaperListener {

    void setCenterCoverItem(CoverItem coverItem);

    CoverItemList getCoverItemList();

    /** Loads the products and store prices of the covers still lacking them, one at a time. */
    void downloadMagazineProductsList(CoverItemList coverItemList);

    PaymentHandler getmPaymentHandler();

    void initPaymentHandler();

    /** Shows or hides the account (print subscription) button. */
    void setPakButtonVisibility(int visibility);

    void hideMenu();
}
