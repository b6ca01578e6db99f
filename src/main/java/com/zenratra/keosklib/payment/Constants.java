/*
 * Defines the string protocol shared by PaymentDispatcher, the payment services and
 * PaymentBroadcastReceiver. Requests go out as intents carrying a PaymentServiceActions action and
 * PaymentServiceExtras keys. Replies come back as broadcasts carrying a PaymentResponseActions
 * action and the keys of one of the per-response *Extras enums. Each enum wraps its literal and
 * exposes it through a getter, because both sides match on that string alone and never on the
 * constant name. For example, PRODUCT_INFOS_RETRIEVED is sent and matched as a string ending in
 * PRODUCT_INFO.
 */
package com.zenratra.keosklib.payment;

public class Constants {
	public static final int PURCHASE_INTENT_REQUEST_CODE = 3001;
	public static final String MAGAZINE_ID_NOT_FOUND = "MAGAZINE_ID_NOT_FOUND";
	
	/**
	 * Read from AppConfig by PaymentDispatcher: ALL_FREE turns every dispatcher request into a
	 * no-op, GOOGLE routes requests to GooglePaymentService, and NONE routes them to
	 * DummyPaymentService.
	 */
	public enum PaymentProvider {
		NONE,
		ALL_FREE,
		GOOGLE
	}
	
	/**
	 * Each PaymentDispatcher request method puts exactly one of these actions on the intent it
	 * passes to startService.
	 */
	public enum PaymentServiceActions {
		GET_PAYMENT_SYSTEM_USER_ID("com.zenratra.payment.action.GET_PAYMENT_SYSTEM_USER_ID"),
		SYNCHRONIZE_PURCHASES("com.zenratra.payment.action.SYNCHRONIZE_PURCHASES"),
		GET_PRODUCT_INFO("com.zenratra.payment.action.GET_PRODUCT_INFO"),
		START_PURCHASE("com.zenratra.payment.action.START_PURCHASE"),
		HANDLE_PURCHASE_INTENT_RESULT("com.zenratra.payment.action.HANDLE_PURCHASE_INTENT_RESULT"),
		START_RESTORE("com.zenratra.payment.action.START_RESTORE"),
		CHECK_BILLING_SUPPORTED("com.zenratra.payment.action.CHECK_BILLING_SUPPORTED");
		
		private final String mAction;
		
		PaymentServiceActions(String action) {
			mAction = action;
		}
		
		public String getActionString() {
			return mAction;
		}
	}
	
	public enum PurchaseType {
		SINGLE_ISSUE,
		SUBSCRIPTION,
	}
	
	/**
	 * START_PURCHASE carries the first seven keys, with SUBSCRIPTION_ID and OWNER_ID stored as
	 * strings. GET_PRODUCT_INFO carries the queries list, and HANDLE_PURCHASE_INTENT_RESULT
	 * carries the last three keys.
	 */
	public enum PaymentServiceExtras {
		PRODUCT_ID("PRODUCT_ID"),
		PURCHASE_TYPE("PURCHASE_TYPE"),
		MAGAZINE_ID("MAGAZINE_ID"),
		EXTERNAL_MAGAZINE_ID("EXTERNAL_MAGAZINE_ID"),
		MAGAZINE_TITLE("MAGAZINE_TITLE"),
		SUBSCRIPTION_ID("SUBSCRIPTION_ID"),
		OWNER_ID("OWNER_ID"),
		
		PRODUCT_INFO_QUERIES_ARRAYLIST("PRODUCT_INFO_QUERIES_ARRAYLIST"),
	
		PURCHASE_INTENT_RESULT_REQUEST_CODE("PURCHASE_INTENT_RESULT_REQUEST_CODE"),
		PURCHASE_INTENT_RESULT_CODE("PURCHASE_INTENT_RESULT_CODE"),
		PURCHASE_INTENT_RESULT_DATA("PURCHASE_INTENT_RESULT_DATA");
		
		
		private final String mExtra;
		
		PaymentServiceExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}
	
	/**
	 * PaymentBroadcastReceiver.onReceive compares the incoming action against each of these nine
	 * strings in turn and drops any action that matches none.
	 */
	public enum PaymentResponseActions {
		SYNCHRONIZE_PURCHASES_STARTED("com.zenratra.payment.response.SYNCHRONIZATION_STARTED"),
		SYNCHRONIZE_PURCHASES_FINISHED("com.zenratra.payment.response.SYNCHRONIZATION_FINISHED"),
		PRODUCT_INFOS_RETRIEVED("com.zenratra.payment.response.PRODUCT_INFO"),
		PURCHASE_INTENT_RECEIVED("com.zenratra.payment.response.PURCHASE_INTENT_RECEIVED"),
		PURCHASE_FINISHED("com.zenratra.payment.response.PURCHASE_FINISHED"),
		RESTORE_STARTED("com.zenratra.payment.response.RESTORE_STARTED"),
		RESTORE_FINISHED("com.zenratra.payment.response.RESTORE_FINISHED"),
		BILLING_SUPPORTED_FINISHED("com.zenratra.payment.response.BILLING_SUPPORTED_FINISHED"),
		PAYMENT_SYSTEM_USER_ID_RECEIVED("com.zenratra.payment.response.PAYMENT_SYSTEM_USER_ID_RECEIVED");
		
		private final String mAction;
		
		PaymentResponseActions(String action) {
			mAction = action;
		}
		
		public String getActionString() {
			return mAction;
		}
	} 
	
	/**
	 * SUPPORTED_BOOLEAN is read only when no error message is present, and it defaults to false
	 * when absent. The FAILED_WITH_ERROR_MESSAGE literal here is identical in all six response
	 * extras enums, so the same key string names the error in every reply.
	 */
	public enum BillingSupportedExtras {
		SUPPORTED_BOOLEAN("SUPPORTED_BOOLEAN"),
		FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");
		
		private final String mExtra;
		
		BillingSupportedExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}
	
	public enum ProductInfoExtras {
		PRODUCT_INFO_RESULTS_ARRAYLIST("PRODUCT_INFO_RESULTS_ARRAYLIST"),
		INVALID_PRODUCTS_SET("INVALID_PRODUCTS_SET"),
		FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");
		
		private final String mExtra;
		
		ProductInfoExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}
	
	/**
	 * PURCHASE_INTENT holds a PendingIntent read with getParcelable, and REQUEST_CODE holds an int
	 * read with getInt.
	 */
	public enum PurchaseIntentReceivedExtras {
		PURCHASE_INTENT("PURCHASE_INTENT"),
		REQUEST_CODE("REQUEST_CODE");
		
		private final String mExtra;
		
		PurchaseIntentReceivedExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}
	
	/**
	 * The receiver checks ALREADY_BOUGHT first, then FAILED_WITH_ERROR_MESSAGE, then
	 * PURCHASE_CANCELLED. It reads the two IDs only when none of the three is set.
	 */
	public enum PurchaseFinishedExtras {
		PRODUCT_ID("PRODUCT_ID"),
		MAGAZINE_ID("MAGAZINE_ID"),
		FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE"),
		PURCHASE_CANCELLED("PURCHASE_CANCELLED"), // Boolean.
		ALREADY_BOUGHT("ALREADY_BOUGHT");
		
		private final String mExtra;
		
		PurchaseFinishedExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}
	
	/**
	 * HAS_PURCHASES is read only when there is no error message, and it defaults to false.
	 */
	public enum RestoreFinishedExtras {
		FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE"),
		HAS_PURCHASES("HAS_PURCHASES");
		
		private final String mExtra;
		
		RestoreFinishedExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}
	
	public enum PaymentSystemUserIDExtras {
		PAYMENT_SYSTEM_USER_ID("PAYMENT_SYSTEM_USER_ID"),
		FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");
		
		private final String mExtra;
		
		PaymentSystemUserIDExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}

	/**
	 * The receiver reads this reply's error through BillingSupportedExtras' constant. Both
	 * constants hold the same string, so they address the same extra.
	 */
	public enum SynchronizePurchasesExtras {
		FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");
		
		private final String mExtra;
		
		SynchronizePurchasesExtras(String extra) {
			mExtra = extra;
		}
		
		public String getExtraString() {
			return mExtra;
		}
	}
}
