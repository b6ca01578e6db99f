/*
 * Serves as the payment service that PaymentDispatcher selects for provider NONE. Purchase,
 * product-info, restore and lifecycle methods do nothing, so no reply follows them. The user ID
 * request always reports FAILED with a null ID, and the billing check always reports SUCCESS with
 * billing supported. Both replies are posted to the service thread handler, so each runs after the
 * request method has returned.
 */
package com.zenratra.keosklib.payment;

import android.content.Intent;

import java.util.ArrayList;

public class DummyPaymentService extends AbstractPaymentService {

	@Override
	protected void getProductInformation(
			ArrayList<ProductInfoQuery> productInfoQueries) {
	}

	@Override
	protected void handlePurchasIntentResult(int requestCode, int resultCode,
			Intent purchaseIntentData) {
	}

	@Override
	protected void startPurchase(String magazineID, Constants.PurchaseType purchaseType) {
	}

	@Override
	protected void onDestroyHook() {

	}

	@Override
	protected void getPaymentUserID() {
		getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onPaymentSystemUserIDReceived(
                        null,
                        ResponseStatus.FAILED,
                        "Google user id cannot be read.");
            }
		});
	}

	@Override
	protected void restorePurchases() {
	}


	@Override
	protected void onCreateHook() {
	}
	
	@Override
	protected void checkBillingSupported() {
		getServiceThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				// A SUCCESS status with a true flag and no error, so callers treat billing as
				// available.
				onBillingSupportedFinished(true,
							ResponseStatus.SUCCESS, null);
			}
		});
	}
}
