package com.zenratra.keosklib.serverapi.pak;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

/**
 * Outcomes of linking or unlinking a print subscription; statuses the calls don't map go to
 * onCallFinished.
 */
public interface PrintAboConnectionResponseListener extends AbstractGenericAPICall.GenericApiCallListener<Void> {

    // 200, 204
    void onSuccess();

    // 404
    void onResourceNotFound(String error);

    // 463
    void onCodeInvalidForMagazine(String error);

    // 464
    void onCodeAlreadyAssigned(String error, boolean reassignAllowed);

    // 462
    void onTryAgainLater(String error);

    // 461
    void onOperationFailed(String error);
}
