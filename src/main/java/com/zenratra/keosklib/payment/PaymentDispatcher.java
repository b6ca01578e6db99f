/*
 * Serves as the static entry point for payment requests. Each request method builds an intent with
 * one PaymentServiceActions action and its extras, targets the service class chosen from
 * AppConfig's payment provider, and starts it with startService. Results arrive later as
 * broadcasts to the PaymentBroadcastReceiver instances registered here through
 * LocalBroadcastManager. Under ALL_FREE every request and registration method returns without
 * doing anything. No state is kept, and the provider is read from AppConfig again on each call.
 */
package com.zenratra.keosklib.payment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.Constants.PaymentServiceActions;
import com.zenratra.keosklib.payment.Constants.PaymentServiceExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.util.AppConfig;

import java.util.ArrayList;

public class PaymentDispatcher {
	
	public static final boolean hasPaymentProvider() {
		// Returns true for both NONE and GOOGLE. NONE still counts as a provider, and its requests
		// are routed to DummyPaymentService.
		return AppConfig.getInstance().getPaymentProvider() != Constants.PaymentProvider.ALL_FREE;
	}
	
	
	/** Call this method from onCreate(), onResume(),... etc. methods of activities using the payment lib.
	 *  to ensure that onReceive() will be called. */
	public static final void registerBroadcastReceiver(Context context, PaymentBroadcastReceiver receiver, IntentFilter intentFilter) {
		// LocalBroadcastManager delivers to this receiver only the broadcasts sent through the
		// same manager within the app's process.
		if (hasPaymentProvider()) LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
	}
	
	/** Call this method from onPause(), onStop()... etc. methods of activities using the payment lib. */
	public static final void unregisterBroadcastReceiver(Context context, PaymentBroadcastReceiver receiver) {
		// This is skipped under ALL_FREE just as registration is, so the two stay paired as long
		// as the provider does not change between the calls.
		if (hasPaymentProvider()) LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
	
	
	/** Asks the payment service for the payment system user ID. */
	public static final void getPaymentSystemUserID(Context context) {
		if (hasPaymentProvider()) {
			try {
				Intent serviceIntent = new Intent(PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString());
				serviceIntent.setClass(
						context, 
						getPaymentServiceClass()
				);
				context.startService(serviceIntent);
			} catch (IllegalStateException e) { 
				e.printStackTrace();
			}
		}
	}
	
	public static final void synchronizePurchases(Context context) {
		if (hasPaymentProvider()) {
			try {
				Intent serviceIntent = new Intent(PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString());
				serviceIntent.setClass(
						context, 
						getPaymentServiceClass()
				);
				context.startService(serviceIntent);
			} catch (IllegalStateException e) { 
				e.printStackTrace();
			}
		}
	}
	
	public static final void checkBillingSupported(Context context) {
		if (hasPaymentProvider()) {
			try {
				Intent intent = new Intent(PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString());
				intent.setClass(
						context, 
						getPaymentServiceClass()
				);
				context.startService(intent);
			} catch (IllegalStateException e) { 
				e.printStackTrace();
			}
		}
	}
	
	public static final void getProductInformation(Context context, ArrayList<ProductInfoQuery> productInfoQueries) {
		if (hasPaymentProvider()) {
			try {
				Intent intent = new Intent(PaymentServiceActions.GET_PRODUCT_INFO.getActionString());
				intent.setClass(
						context, 
						getPaymentServiceClass()
				);
				// The whole query list travels as one extra under PRODUCT_INFO_QUERIES_ARRAYLIST.
				intent.putExtra(PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString(), productInfoQueries);
				context.startService(intent);
			} catch (IllegalStateException e) { 
				e.printStackTrace();
			}
		}
	}
	
	/** Forwards the result of a purchase intent (e.g. from onActivityResult()) to the payment service. */
	public static final void handlePurchaseIntentResult(Context context, int requestCode, int resultCode, Intent data) {
		if (hasPaymentProvider()) {
			try {
				Intent serviceIntent = new Intent(PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString());
				serviceIntent.setClass(
						context, 
						getPaymentServiceClass()
				);
				// The three values from the activity result are passed through unchanged as
				// separate extras.
				serviceIntent.putExtra(PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString(), requestCode);
				serviceIntent.putExtra(PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString(), resultCode);
				serviceIntent.putExtra(PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString(), data);
				context.startService(serviceIntent);
			}catch (IllegalStateException e) { 
				e.printStackTrace();
			}
		}
	}
	
	/** Starts an in-app purchase; subscription and owner IDs are passed on as strings. */
	public static final void startPurchase(Context context, String magazineId, String externalMagazineId, String productId, 
										   String magazineTitle, int subscriptionId, int ownerId, PurchaseType purchaseType) {
		if (hasPaymentProvider()) {
			try {
				Intent serviceIntent = new Intent(PaymentServiceActions.START_PURCHASE.getActionString());
				serviceIntent.setClass(
						context, 
						getPaymentServiceClass()
				);
				serviceIntent.putExtra(PaymentServiceExtras.MAGAZINE_ID.getExtraString(), magazineId);
				serviceIntent.putExtra(PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString(), externalMagazineId);
				serviceIntent.putExtra(PaymentServiceExtras.PRODUCT_ID.getExtraString(),productId);
				serviceIntent.putExtra(PaymentServiceExtras.MAGAZINE_TITLE.getExtraString(), magazineTitle);
				// The numbers are sent as strings, so a subscriptionId of 42 arrives as "42". The
				// service must read these two extras with getStringExtra, because getIntExtra
				// would return its default.
				serviceIntent.putExtra(PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString(), String.valueOf(subscriptionId));
				serviceIntent.putExtra(PaymentServiceExtras.OWNER_ID.getExtraString(), String.valueOf(ownerId));
				// The enum value is stored as a Serializable extra.
				serviceIntent.putExtra(PaymentServiceExtras.PURCHASE_TYPE.getExtraString(), purchaseType); // SINGLE_ISSUE, SUBSCRIPTION
				context.startService(serviceIntent);
			} catch (IllegalStateException e) { 
				e.printStackTrace();
			}
		}
	}
	
	/** Triggers onRestoreFinished() in the PaymentBroadcastReceiver when finished (if implemented, is invoked). */
	public static final void restorePurchases(Context context) {
		if (hasPaymentProvider()) {
			try {
				Intent intent = new Intent(PaymentServiceActions.START_RESTORE.getActionString());
				intent.setClass(
						context, 
						getPaymentServiceClass()
				);
				context.startService(intent);
			} catch (IllegalStateException e) { 
				e.printStackTrace();
			}
		}
	}
	
	
	/*****************************************************************************************
	 * 										Internal methods
	 *****************************************************************************************/
	
	private static final Class<?> getPaymentServiceClass() {
		// Only ALL_FREE falls to the default branch. Every caller above first checks
		// hasPaymentProvider(), which excludes ALL_FREE.
		switch (AppConfig.getInstance().getPaymentProvider()) {
			case GOOGLE:
				return GooglePaymentService.class;
			case NONE:
				return DummyPaymentService.class;
			default:
				return null;
		}
	}
}
