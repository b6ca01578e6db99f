package com.zenratra.keosklib.serverapi.promo;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Outcomes of redeeming a promotion code; other errors go to onCallAborted, a missing answer to
 * onCallNeedsToBeSentAgain.
 */
public interface PromoCodeResponseListener extends AbstractGenericAPICall.GenericApiCallListener<Void> {

    // 200, 204: the issue is unlocked
    void onSuccess();

    // 462
    void onTryAgainLater(String error);

    // 463
    void onCodeInvalidForMagazine(String error);

    // 465
    void onMaxReadersReached(String error);
}
