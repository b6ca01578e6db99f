/*
 * Turns the payment reply broadcasts into typed callbacks. onReceive matches the intent action
 * against the PaymentResponseActions strings, reads that reply's extras from the bundle and calls
 * one protected hook. The hooks do nothing here and are meant to be overridden by a subclass. In
 * most replies an error-message extra takes priority over success data, and in most replies a
 * missing extras bundle is reported through the failure hook with a fixed message. Instances
 * receive only after PaymentDispatcher.registerBroadcastReceiver has registered them with a filter
 * for these actions.
 */
package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.BillingSupportedExtras;
import com.zenratra.keosklib.payment.Constants.PaymentResponseActions;
import com.zenratra.keosklib.payment.Constants.PaymentSystemUserIDExtras;
import com.zenratra.keosklib.payment.Constants.ProductInfoExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseFinishedExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseIntentReceivedExtras;
import com.zenratra.keosklib.payment.Constants.RestoreFinishedExtras;

import java.util.ArrayList;
import java.util.HashSet;

public class PaymentBroadcastReceiver extends BroadcastReceiver {
	protected void onPaymentSystemUserIDRetrievalFinished(String userID) {
		// Override to handle result.
	}
	
	protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
		// Override to handle result.
	}
	
	protected void onPurchaseSynchronizationStarted() {
		// Override to handle result.
	}
	
	protected void onPurchaseSynchronizationFinished() {
		// Override to handle result.
	}
	
	protected void onPurchaseSynchronizationFailed(String errorMessage) {
		// Override to handle result.
	}
	
	/**
	 * Either argument can be null when its extra is missing, since getSerializable returns null
	 * for an absent key.
	 */
	protected void onProductInfosRetrievalFinished(ArrayList<ProductInfoResult> productInfoResults, HashSet<String> invalidProductIDs) {
		// Override to handle result.
	}
	
	protected void onProductInfosRetrievalFailed(String errorMessage) {
		// Override to handle result.
	}
	
	/**
	 * When the extras are missing, pendingIntent is null and requestCode is 0, the getInt default.
	 */
	protected void onPurchaseIntentReceived(PendingIntent pendingIntent, int requestCode) {
		// Override to handle result.
	}
	
	protected void onPurchaseFinished(String magazineID, String productID) {
		// Override to handle result.
	}
	
	/**
	 * @param wasCancelled	If true, message can be ignored.
	 */
	protected void onPurchaseFailed(boolean wasCancelled, boolean alreadyBought, String errorMessage) {
		// Override to handle result.
	}
	
	protected void onRestoreStarted() {
		// Override to handle result.
	}
	
	protected void onRestoreFinished(boolean hasPurchases) {
		// Override to handle result.
	}
	
	protected void onRestoreFailed(String errorMessage) {
		// Override to handle result.
	}
	
	protected void onBillingSupportedFinished(boolean billingIsSupported) {
		// Override to handle result.
	}
	
	protected void onBillingSupportedFailed(String errorMessage) {
		// Override to handle result.
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// When an error message is present it wins. Otherwise the ID is passed on even if its
		// extra is missing, in which case the hook receives null.
		if (PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String errorMessage = bundle.getString(PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
				if (errorMessage != null) { // Failed.
					onPaymentSystemUserIDRetrievalFailed(errorMessage);
				} else { // Received ID.
					String paymentSystemUserID = bundle.getString(PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString());
					onPaymentSystemUserIDRetrievalFinished(paymentSystemUserID);
				}
			} else { // Failed ("bundle is null").
				onPaymentSystemUserIDRetrievalFailed("Intent extras bundle is missing.");
			}
		} else if (PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString().equals(intent.getAction())) {
			onPurchaseSynchronizationStarted();
		} else if (PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString().equals(intent.getAction())) {
			// Unlike the other finished replies, a missing bundle counts as success here, because
			// errorMessage stays null and onPurchaseSynchronizationFinished runs.
			Bundle bundle = intent.getExtras();
			String errorMessage = null; 
			if (bundle != null) {
				errorMessage = bundle.getString(BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
			}
			if (errorMessage != null) { // Failed.
				onPurchaseSynchronizationFailed(errorMessage);
			} else { // Succeeded.
				onPurchaseSynchronizationFinished();
			}
		} else if (PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String errorMessage = bundle.getString(BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
				if (errorMessage != null) { 
					// Failed with error message.
					onBillingSupportedFailed(errorMessage);
				} else { // Succeeded.
					// Defaults to false, so a success reply that lacks SUPPORTED_BOOLEAN reads as
					// billing not supported.
					boolean billingIsSupported = bundle.getBoolean(BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), false);
					onBillingSupportedFinished(billingIsSupported);
				}
			} else { // Failed with No bundle.
				onBillingSupportedFailed("Intent extras bundle is missing.");
			}
		} else if (PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String errorMessage = bundle.getString(ProductInfoExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
			
				if (errorMessage != null) { // Failed.
					onProductInfosRetrievalFailed(errorMessage);
				} else { // Success.
					// The casts are unchecked. A value of another class under the key throws
					// ClassCastException here, while a missing value passes through as null.
					@SuppressWarnings("unchecked")
					ArrayList<ProductInfoResult> productInfoResults = (ArrayList<ProductInfoResult>)bundle.getSerializable(ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString());
					@SuppressWarnings("unchecked")
					HashSet<String> invalidProductIDs = (HashSet<String>)bundle.getSerializable(ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString());
					
					onProductInfosRetrievalFinished(productInfoResults, invalidProductIDs);
				}
			} else { // Failed.
				onProductInfosRetrievalFailed("Intent extras bundle is missing.");
			}
		} else if (PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			// With no extras bundle this branch calls no hook at all.
			if (bundle != null) {
				PendingIntent pendingIntent = bundle.getParcelable(PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString());
				int requestCode = bundle.getInt(PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString());
				onPurchaseIntentReceived(pendingIntent, requestCode);
			}
		} else if (PaymentResponseActions.PURCHASE_FINISHED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String errorMessage = bundle.getString(PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString()); // String
				boolean wasCancelled = bundle.getBoolean(PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), false); // Boolean
				boolean alreadyBought = bundle.getBoolean(PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), false); // Boolean
		
				// The order of the checks sets priority. A bundle holding ALREADY_BOUGHT=true plus
				// an error message reports (false, true, null) and the message is dropped.
				// Cancellation counts only when both of those are absent.
				if (alreadyBought) {
					onPurchaseFailed(false, true, null);
				} else if (errorMessage != null) {
					onPurchaseFailed(false, false, errorMessage);
				} else if (wasCancelled) {
					onPurchaseFailed(true, false, null);
				} else {	
					// Success is inferred from the absence of all three failure extras, and either
					// ID is null if its extra is missing.
					String productId = bundle.getString(PurchaseFinishedExtras.PRODUCT_ID.getExtraString());
					String magazineID = bundle.getString(PurchaseFinishedExtras.MAGAZINE_ID.getExtraString());
					
					onPurchaseFinished(magazineID, productId);
				}
			} else {
				onPurchaseFailed(false, false, "Intent extras bundle is missing.");
			}
		} else if (PaymentResponseActions.RESTORE_STARTED.getActionString().equals(intent.getAction())) {
			onRestoreStarted();
		} else if (PaymentResponseActions.RESTORE_FINISHED.getActionString().equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			String errorMessage = null; 
			if (bundle != null) {
				errorMessage = bundle.getString(RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
			}
			if (errorMessage != null) { // Failed.
				onRestoreFailed(errorMessage);
			} else if (bundle == null) { // Failed with No bundle.
				onRestoreFailed("Intent extras bundle is missing.");
			} else { // Succeeded.
				// getBoolean defaults to false, so a reply without HAS_PURCHASES reports that
				// there are no purchases.
				boolean hasPurchases = bundle.getBoolean(RestoreFinishedExtras.HAS_PURCHASES.getExtraString());  
				onRestoreFinished(hasPurchases);
			}
		} 
	}
}
