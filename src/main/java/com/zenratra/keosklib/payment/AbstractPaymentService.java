/*
 * Connects app payment requests to a store-specific billing implementation inside an Android
 * Service. Command intents name an action, and handleCommand posts the matching abstract operation
 * to one background HandlerThread. The subclass reports results through the on...Received and
 * on...Finished methods, and each of these turns its result into a local broadcast. Magazine ids
 * for a product wait in shared preferences, keyed by product id plus a suffix, until the store
 * answers. A purchase that succeeds is verified with the server, stored through DatabaseFacade,
 * and followed by a purchase synchronization that rewrites the active user's registered purchases
 * from the server's list.
 */
package com.zenratra.keosklib.payment;

import static android.os.Process.THREAD_PRIORITY_DEFAULT;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.Constants.PaymentResponseActions;
import com.zenratra.keosklib.payment.Constants.PaymentServiceActions;
import com.zenratra.keosklib.payment.Constants.PaymentServiceExtras;
import com.zenratra.keosklib.payment.Constants.ProductInfoExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseFinishedExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.VerifyProducts.VerifyProductsListener;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall.GenericApiCallListener;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall.GetPurchasesApiCallListener;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall.GetPurchasesResponse;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall.Subscription;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationApiCallListener;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationResponse;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the store operations and the create and destroy hooks. This base class owns
 * the threads, the stored magazine ids, the price and purchase maps, and every broadcast sent back
 * to the app, so subclasses only call the protected on... methods with their results.
 */
public abstract class AbstractPaymentService extends Service {

    /**
     * Three separate preference files are used. The first maps product ids to magazine ids for
     * product-info queries, and the second does the same for purchases in flight. The third
     * belongs to the subclass and is reached through getSharedPreferences().
     */
    private static final String                     PRODUCT_INFO_SHARED_PREFERENCES_NAME        = "ProductInfoPersistentData";
    private static final String                     PURCHASE_SHARED_PREFERENCES_NAME            = "PurchasePersistentData";
    private static final String                     CONCRETE_SERVICE_SHARED_PREFERENCES_NAME    = "ConcreteServicePaymentPersistentData";
    
    /**
     * A suffix is appended to a product id to form a key, so both ids for one product sit side by
     * side in the same file. For example, product "p1" is stored under "p1MagazineIDSuffix" and
     * "p1ExternalMagazineIDSuffix".
     */
    private static final String                     MAGAZINE_ID_SUFFIX                          = "MagazineIDSuffix";
    private static final String                     EXTERNAL_MAGAZINE_ID_SUFFIX                 = "ExternalMagazineIDSuffix";

    /**
     * Runs on the HandlerThread created in onCreate. Every command's work is posted here, so the
     * subclass's store calls run one at a time, in the order the commands arrived.
     */
    private Handler                                 mBackgroundTasksHandler                      = null;
    /**
     * Created in onCreate without a looper argument, so it is bound to the thread that ran
     * onCreate, which is the main thread for a Service. Purchase-sync results are applied through
     * it.
     */
    private Handler                                 mServiceThreadHandler                        = null;

    private SharedPreferences                       mSharedPreferencesForProductInfo            = null;
    private SharedPreferences                       mSharedPreferencesForPurchase               = null;
    private SharedPreferences                       mConcreteServiceSharedPreferences           = null;

    private static final String                     LOG_TAG                                     = "AbstractPaymentService";

    private PaymentServiceBinder                    mBinder                                     = null;
    
    /**
     * Gate for synchronizePurchases. It is set when a sync starts and cleared on each path that
     * ends one in GetPurchasesListener. A sync request made while it is set returns at once and
     * sends no broadcast.
     */
    private boolean                                 mPurchaseSynchronizationInProgress          = false;
    
    /**
     * Price per product id, taken from the last successful product-info result. It is cleared at
     * the start of onProductInformationReceived and at the end of onPurchaseFinished, so a
     * purchase finds its price only if no other product-info answer arrived in between.
     */
    private HashMap<String, String>                 mProductPriceForProductId                   = null;
    
    /**
     * Filled by START_PURCHASE. Each map is cleared before its single put, so each holds at most
     * one entry: the values for the most recently started purchase. ProductVerificationListener
     * reads them back by product id.
     */
    private HashMap<String, String>                 mMagazineTitleForProductId                  = null;
    private HashMap<String, String>                 mSubscriptionIdForProductId                 = null;
    private HashMap<String, String>                 mOwnerIdForProductId                        = null;
    
    /**
     * Maps a payment user id to true while an attach or detach server call for it runs. A missing
     * entry, or false, lets onPaymentSystemUserIDReceived start such a call. Each listener of
     * those calls removes the entry.
     */
    private HashMap<String, Boolean>                mPaymentUserIDAppIDRequestInProgress        = null;
    
    /**
     * Binder for clients in the same process. getService hands them this service instance
     * directly, with no IPC layer in between.
     */
    public class PaymentServiceBinder extends Binder {
        public AbstractPaymentService getService() {
            return AbstractPaymentService.this;
        }
    }
    
    /**
     * Outcome reported by subclasses. Most callbacks handle SUCCESS and fold everything else into
     * a failure with an error message. onPurchaseFinished gives CANCELLED its own extra, and
     * onPaymentSystemUserIDReceived sends a broadcast with no extras for it.
     */
    public enum ResponseStatus {
        SUCCESS,
        FAILED,
        CANCELLED
    }
    
    /**
     * One product to look up, plus the magazine ids to pair with its answer. It is static and
     * Serializable so that an ArrayList of these can travel as the PRODUCT_INFO_QUERIES_ARRAYLIST
     * extra read in handleCommand.
     */
    public static class ProductInfoQuery implements Serializable {

		private static final long serialVersionUID = 1L;

		public ProductInfoQuery(String magazineID, String externalMagazineID,
				String productID, PurchaseType purchaseType) {
			super();
			this.productID = productID;
			this.magazineID = magazineID;
			this.externalMagazineID = externalMagazineID;
			this.purchaseType = purchaseType;
		}

		public String magazineID = null;
		public String externalMagazineID= null;
		public String productID = null;
		public PurchaseType purchaseType = null;
		
		@Override
		public String toString() {
			return "productID: " + productID + "; magazineID: " +  magazineID +"; external magID: " + externalMagazineID + "; purchase type: " + purchaseType;
		}
	}
    
    /**
     * One product entry returned by the store through a subclass. onProductInformationReceived
     * compares its type with "inapp" to choose which product's stored magazine ids are used, so
     * type must not be null there.
     */
    public class ProductInfo implements Serializable {
		
    	private static final long serialVersionUID = 1L;

		public ProductInfo(String productID, String price, String type) {
			super();
			this.productID = productID;
			this.price = price;
			this.type = type;
		}
		
		public String productID = null;
		public String price = null;
		public String type = null;
		
		@Override
		public String toString() {
			return "productID: " + productID + "; price: " +  price;
		}
	}
    
    /**
     * Pairs one ProductInfo with the magazine ids resolved for it. A list of these is sent as the
     * PRODUCT_INFO_RESULTS_ARRAYLIST extra. toString dereferences productInfo, so it needs a
     * non-null productInfo.
     */
    public class ProductInfoResult implements Serializable {
    		
		private static final long serialVersionUID = 1L;

		public ProductInfoResult(String magazineID, String externalMagazineID, ProductInfo productInfo) {
			super();
			this.magazineID = magazineID;
			this.externalMagazineID = externalMagazineID;
			this.productInfo = productInfo;
		}
		
		public ProductInfo productInfo = null;
		public String magazineID = null;
		public String externalMagazineID = null;
		
		@Override
		public String toString() {
			return "magazineID: " + magazineID + "; external magID: " + externalMagazineID + "; product info: " + productInfo.toString();
		}
	}
    
    /**
     * Purchase data reported by the store. The product id and receipt are stored with the purchase
     * record. The whole object is sent to the server for verification, both for single purchases
     * and in restores.
     */
    public static class ProductVerificationInfo implements Serializable {
    	
		private static final long serialVersionUID = 1L;

		public ProductVerificationInfo(String productID, String receipt, String signature, String userID) {
			super();
			this.productID = productID;
			this.receipt = receipt;
			this.signature = signature;
			this.userID = userID;
		}
		
		public String productID = null;
		public String receipt = null;
		public String signature = null;
		public String userID = null;
		
		@Override
		public String toString() {
			return "productID: " + productID + "; receipt: " +  receipt + "; signature: " + signature+ "; user id:" + userID;
		}

	}
    
    /**
     * Builds all the state that handleCommand, the callbacks and the binder depend on. Android
     * runs onCreate before any onStartCommand or onBind, so those methods use the fields without
     * null checks. onCreateHook runs last, so the subclass sees handlers, maps and preferences
     * already set up.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	mPurchaseSynchronizationInProgress = false;
    	
    	mProductPriceForProductId = new HashMap<String, String>();
    	
    	mMagazineTitleForProductId = new HashMap<String, String>();
    	mSubscriptionIdForProductId = new HashMap<String, String>();
    	mOwnerIdForProductId = new HashMap<String, String>();
    	
        mBinder = new PaymentServiceBinder();
        
        // The thread is started before getLooper() is called, because a Looper exists only once
        // the HandlerThread is running. The looper is stopped in onDestroy.
        HandlerThread thread = new HandlerThread("PaymentServiceHandlerThread",
                THREAD_PRIORITY_DEFAULT);
        thread.start();
        mBackgroundTasksHandler = new Handler(thread.getLooper());
        
        // A Handler made with the no-argument constructor takes the current thread's Looper. Here
        // that is the main thread, because onCreate runs there.
        mServiceThreadHandler = new Handler();
        
        mSharedPreferencesForProductInfo            = getSharedPreferences(PRODUCT_INFO_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        mSharedPreferencesForPurchase               = getSharedPreferences(PURCHASE_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        mConcreteServiceSharedPreferences           = getSharedPreferences(CONCRETE_SERVICE_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        
        // Called once with the application context. Later code in this class uses the no-argument
        // AppConfig.getInstance() to read the payment provider when purchases are verified and
        // restores run.
        AppConfig.getInstance(getApplicationContext());
        
        mPaymentUserIDAppIDRequestInProgress = new HashMap<String, Boolean>();
        
        // Called after every field is set, so subclass initialisation can already post work or
        // read preferences.
        onCreateHook();
        
    }
    
    /**
     * Lets a subclass post its own work onto the same serial background thread that runs the store
     * operations.
     */
    protected Handler getBackgroundTaskHandler() {
        return mBackgroundTasksHandler;
    }
    
    /**
     * Returns the main-thread handler. GetPurchasesListener posts its database rewrite through it,
     * so that rewrite never runs on the network callback thread.
     */
    protected synchronized Handler getServiceThreadHandler() {
    	
    	return mServiceThreadHandler;
    	
    }
    
    /**
     * A no-argument overload that returns the subclass's own preference file. That file is
     * separate from the product-info and purchase files used here, so subclass keys cannot clash
     * with the product-id keys.
     */
    protected synchronized SharedPreferences getSharedPreferences() {
        return mConcreteServiceSharedPreferences;
    }

    /**
     * Binding never starts any work; work is started only by command intents through
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * Every start request goes straight to handleCommand, which reads the intent's extras on this
     * thread and then queues the actual work.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	handleCommand(intent, startId);
        // With START_NOT_STICKY, the system does not recreate the service after killing its
        // process unless start requests are still pending. Queued background work that has not run
        // yet is then lost.
        return android.app.Service.START_NOT_STICKY;
    }
    
    protected abstract void onCreateHook();

    /**
     * Runs the subclass hook first, while the background looper still accepts posts.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        onDestroyHook();

        // quitSafely lets messages already due run to completion but drops delayed ones. After
        // this, posts to the background handler no longer run.
        mBackgroundTasksHandler.getLooper().quitSafely();
    }

    protected abstract void onDestroyHook();
    
    /**
     * Starts a server fetch of the active user's purchases and subscriptions, at most one at a
     * time. The STARTED broadcast goes out at once. The FINISHED intent is built now and carried
     * through the listener and every retry, so failure extras land on that same intent. The first
     * call passes retry count 0.
     */
    private void synchronizePurchases() {
    	
    	// Re-entry guard. A second request while a sync runs is dropped, not queued, and receives
    	// no broadcast of its own.
    	if (mPurchaseSynchronizationInProgress) {
    		
    		return;
    		
    	} else {
    		
    		mPurchaseSynchronizationInProgress = true;
    		
    	}
    	
    	Intent broadcast = new Intent(PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    	
		broadcast = new Intent(PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
		
        // The second argument is the retry count. onCallNeedsToBeSentAgain compares it with the
        // limit and raises it by one per retry.
        GetPurchasesApiCall call = new GetPurchasesApiCall(this, 0);
        call.setGetPurchasesApiCallListener(new GetPurchasesListener(broadcast));
        call.executeOnThreadPool();
    }
    
    /**
     * Receives the purchases fetch result. It holds the FINISHED intent, and each retry builds a
     * new listener with that same intent. Each path that ends the sync clears
     * mPurchaseSynchronizationInProgress.
     */
    private class GetPurchasesListener implements GetPurchasesApiCallListener {
    	
    	private final Intent mBroadcast;
    	
    	public GetPurchasesListener(Intent broadcast) {
    		
    		mBroadcast = broadcast;
    		
    	}

		@Override
		public void onCallFinished(String url, final GetPurchasesResponse response,
				int statusCode) {
			
			Log.i(LOG_TAG, "purchased magazines received: url: " + url + "; statusCode: "
					+ statusCode + "; response: " + response);
			
			// The database work and the flag reset are posted to the main-thread handler. They
			// therefore run one runnable at a time there, not on the thread that delivered this
			// callback.
			getServiceThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					
					if (response != null) {
						
						// Registered purchases for the active user are deleted before the server's
						// list is inserted, so local registered purchases are replaced, not
						// merged. With a null response this branch is skipped and the stored data
						// stays as it was.
						DatabaseFacade.deleteRegisteredPurchasesForActiveUser(null, AbstractPaymentService.this);
						
						ArrayList<CoverItem> purchases = response.getMagazines();
						ArrayList<Subscription> subscriptions = response.getSubscriptions();
						
						DatabaseFacade.DatabaseResponse databaseResponse = new DatabaseFacade.DatabaseResponse();
						
						for (CoverItem cover : purchases) {
							
							// Each magazine from the server is stored as a purchase flagged true,
							// with empty product id and receipt, and its magazine attributes are
							// saved too. Only the purchase save's status is checked and logged.
							DatabaseFacade.addPurchase(databaseResponse, AbstractPaymentService.this, "", 0, true, "", "", cover.getMagId() );
							DatabaseFacade.addMagazineAttribute(AbstractPaymentService.this, cover);
							
							if (databaseResponse.status == DatabaseFacade.Status.SUCCESS) {
								
								Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + cover.getMagId());
								
							} else {
								
								Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + cover.getMagId()  + "; errorMessage:" + databaseResponse.message);
							
							}
							
						}
						
						// Subscriptions use a separate response object. Only successful saves are
						// logged, and failures are not reported in the broadcast.
						DatabaseFacade.DatabaseResponse subscriptionDatabaseResponse = new DatabaseFacade.DatabaseResponse();
						
						for (Subscription subscription : subscriptions) {
							
							DatabaseFacade.addSubscription(AbstractPaymentService.this, subscriptionDatabaseResponse, subscription);
							
							if (subscriptionDatabaseResponse.status == DatabaseFacade.Status.SUCCESS) {
								
								Log.i(LOG_TAG, "subscription saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; price id: " + subscription.getPrice_id());
								
							}
							
						}
						
					} else {
						
						Log.i(LOG_TAG, "purchases not received: reponse was null");
						
						// A null response still sends FINISHED, but with the error extra, so
						// receivers can tell it apart from a successful sync.
						mBroadcast.putExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase synchronization failed due to empty response.");
						
					}
					
					LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
					
					// Cleared only after the broadcast. A receiver that asks for a new sync as
					// soon as it hears FINISHED can therefore still be turned away.
					mPurchaseSynchronizationInProgress = false;
					
				}
			});

		}

		/**
		 * Unlike onCallFinished, this path does not post to the main thread. It attaches the
		 * server's error message, broadcasts, and frees the gate on the calling thread.
		 */
		@Override
		public void onCallAborted(String url, boolean isCancelled, final int statusCode,
				final String errorMessage) {
			
			Log.i(LOG_TAG, "failed to get purchases: url: " + url + "; cancelled: " + isCancelled
					+ "; statusCode: " + statusCode + "; errorMessage: " + errorMessage);
			
			mBroadcast.putExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
			
			LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
			
			mPurchaseSynchronizationInProgress = false;
			
		}

		@Override
		public void onCallNeedsToBeSentAgain(String url, final int nrOfRetries) {
			
			// Retry counts start at 0, and each retry passes nrOfRetries+1 after a 2000 ms delay.
			// Take a limit of L: calls counted 0 to L-1 schedule another attempt, and the call
			// counted L gives up. That makes at most L retries after the first call.
			if (nrOfRetries < GetPurchasesApiCall.RETRY_LIMIT) {
			
				Log.i(LOG_TAG, "failed to get purchases: call needs to be sent again: url: " + url);
				
				// A new Timer thread is created for each retry. The task runs on that thread, not
				// on the background handler, and cancels the timer so its thread ends after it.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					 
					  @Override
					  public void run() {
					    
					    timer.cancel();
					    
					    Log.i(LOG_TAG, "failed to get purchases: retrying for the " + (nrOfRetries+1) + " time");
					    
					    // The retry count is raised by one and the same FINISHED intent is handed
					    // on. The gate stays set across retries, so no other sync can start in
					    // between.
					    GetPurchasesApiCall call = new GetPurchasesApiCall(AbstractPaymentService.this, nrOfRetries+1);
				        call.setGetPurchasesApiCallListener(new GetPurchasesListener(mBroadcast));
				        call.executeOnThreadPool();
					    
					  }
					  
				}, 2000);
			
			} else {
				
				// Once retries are used up, the sync ends like an abort: an error extra, the
				// FINISHED broadcast, and the gate cleared.
				Log.i(LOG_TAG, "failed to get purchases: retry limit reached (3) and call won't be sent again: url: " + url);
				
				mBroadcast.putExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase synchronization retried 3 times without success.");
				
				LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
				
				mPurchaseSynchronizationInProgress = false;
			
			}
			
		}

		/**
		 * The overload without a retry count only clears the gate, so a later sync request can
		 * start. No FINISHED broadcast is sent on this path.
		 */
		@Override
		public void onCallNeedsToBeSentAgain(String url) {
			
			mPurchaseSynchronizationInProgress = false;
		}
    	
    }

    /**
     * Stores each query's magazine and external magazine ids, keyed by product id, before asking
     * the store. onProductInformationReceived can then pair the store's answer with them. A later
     * query for the same product id overwrites the earlier ids.
     */
    private void startProductInformationFetching(ArrayList<ProductInfoQuery> productInfoQueries) {
        for (ProductInfoQuery productInfoQuery : productInfoQueries) {
        	// commit() writes synchronously. That is acceptable here because this runs on the
        	// background handler thread, not the main thread.
        	mSharedPreferencesForProductInfo.edit().putString(productInfoQuery.productID + MAGAZINE_ID_SUFFIX, productInfoQuery.magazineID).commit();
        	mSharedPreferencesForProductInfo.edit().putString(productInfoQuery.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, productInfoQuery.externalMagazineID).commit();
        }

        // The abstract store lookup. The subclass answers later through
        // onProductInformationReceived.
        getProductInformation(productInfoQueries);
    }
    
    /**
     * Saves the ids in the purchase file, which is separate from the product-info file, under the
     * product id. onPurchaseFinished reads them back and then removes them. After that it hands
     * off to the abstract two-argument overload.
     */
    private void startPurchase(String magazineID, String externalMagazineID, String productID, PurchaseType purchaseType) {
    	
    	mSharedPreferencesForPurchase.edit().putString(productID + MAGAZINE_ID_SUFFIX, magazineID).commit();
    	mSharedPreferencesForPurchase.edit().putString(productID + EXTERNAL_MAGAZINE_ID_SUFFIX, externalMagazineID).commit();
    	
        startPurchase(productID, purchaseType);
        
    }
    
    /**
     * Implemented per store. It must end by calling onProductInformationReceived with the valid
     * products, the invalid ids and a status.
     */
    protected abstract void getProductInformation(
            ArrayList<ProductInfoQuery> productInfoQueries);
    
    /**
     * Turns a store answer into PRODUCT_INFOS_RETRIEVED. On success, every valid product gets a
     * ProductInfoResult, and its price is kept for the purchase flow. Any other status sends only
     * the error message.
     */
    protected void onProductInformationReceived(ArrayList<ProductInfo> productInfos, HashSet<String> invalidProducts, ResponseStatus status, String errorMessage) {
    	
    	Intent broadcast = new Intent(PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
    	
    	// Cleared before the status check, so a failed lookup leaves no prices from an earlier
    	// answer behind.
    	mProductPriceForProductId.clear();
    	
    	switch (status) {
        
	        case SUCCESS:
			
	        	Log.i(LOG_TAG, "product info received:");
	    		Log.i(LOG_TAG, "    valid products:");
	    		for (ProductInfo productInfo : productInfos) {
	    			Log.i(LOG_TAG, "    " + productInfo.toString());
	    		}
	    		Log.i(LOG_TAG, "    invalid products:");
	    		for (String productID : invalidProducts) {
	    			Log.i(LOG_TAG, "    " + productID);
	    		}
	    		
	    		ArrayList<ProductInfoResult> results = new ArrayList<ProductInfoResult>();
	        	
	        	String magazineID = null;
	        	String externalMagazineID = null;
	
	    		// One magazine id pair is chosen for the whole answer: the stored ids of the last
	    		// product whose type is "inapp". For example, with products A (inapp), B (subs)
	    		// and C (inapp), C's ids are attached to all three results.
	    		for (ProductInfo productInfo : productInfos) {
	    			if (productInfo.type.equals("inapp")) {
			    		magazineID = mSharedPreferencesForProductInfo.getString(productInfo.productID + MAGAZINE_ID_SUFFIX, null);
			    		externalMagazineID = mSharedPreferencesForProductInfo.getString(productInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, null);
	    			}
	    		}
	    		
	    		// Falls back to the literal "MAGAZINE_ID_NOT_FOUND" when no product is "inapp" or
	    		// nothing was stored for it. The extra therefore never carries null ids.
	    		if (magazineID == null) {
	    			magazineID = "MAGAZINE_ID_NOT_FOUND";
	    		}
	    		
	    		if (externalMagazineID == null) {
	    			externalMagazineID = "MAGAZINE_ID_NOT_FOUND";
	    		}
	    		
	    		for (ProductInfo productInfo : productInfos) {
		    		ProductInfoResult result = new ProductInfoResult(magazineID, externalMagazineID, productInfo);
		    		// Prices are kept for every valid product, whatever its type.
		    		// onPurchaseFinished later reads the price of the product being bought from
		    		// here.
		    		mProductPriceForProductId.put(productInfo.productID, productInfo.price);
		    		results.add(result);
	    		}
	    		
	    		broadcast.putExtra(ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString(), results);
	    		broadcast.putExtra(ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString(), invalidProducts);
	    		
	    		break;
	    		
	        // FAILED and CANCELLED both land here. The broadcast carries only the error message,
	        // with no result list and no invalid-product set.
	        default:
        	
				Log.i(LOG_TAG, "failed to get product infos: " + errorMessage);
				broadcast.putExtra(ProductInfoExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
			
				break;
			
    	}
    	
    	LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
    	
    }
    
    /**
     * Implemented per store. It reports back through onBillingSupportedFinished.
     */
    protected abstract void checkBillingSupported();
    
    /**
     * Forwards the store's PendingIntent and request code to the app so that it can launch the
     * purchase UI. The app returns the outcome as a HANDLE_PURCHASE_INTENT_RESULT command with the
     * same request code, which ends up in handlePurchasIntentResult.
     */
    protected void onPurchaseIntentReceived(final PendingIntent pendingIntent, final int requestCode) {
    	
		Log.i(LOG_TAG, "purchase intent received");
		
		Intent broadcast = new Intent(PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
		broadcast.putExtra(Constants.PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString(), pendingIntent);
		broadcast.putExtra(Constants.PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString(), requestCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		
	}

	/**
	 * Ends a store purchase flow. It recovers the magazine ids saved by startPurchase and
	 * broadcasts PURCHASE_FINISHED, either at once or after server verification. It then removes
	 * the saved ids whatever the status. A SUCCESS status requires a non-null
	 * productVerificationInfo, because its product id is read without a check.
	 */
	protected void onPurchaseFinished(ProductVerificationInfo productVerificationInfo, boolean alreadyBought, ResponseStatus status, String errorMessage) {
		
		Log.i(LOG_TAG, "purchase finished: " + productVerificationInfo + "; alreadyBought: " + alreadyBought + "; status: " + status.toString() + "; errorMessage: " + errorMessage);
		
		Intent broadcast = new Intent(PaymentResponseActions.PURCHASE_FINISHED.getActionString());
		
		// Restore purchased magazine id
        String magazineID = null;
        String externalMagazineID = null;
        
        // With no verification info, the lookup is skipped and both ids become the
        // "MAGAZINE_ID_NOT_FOUND" fallback.
        if (productVerificationInfo != null) {
	        magazineID = mSharedPreferencesForPurchase.getString(productVerificationInfo.productID + MAGAZINE_ID_SUFFIX, null);
	        externalMagazineID = mSharedPreferencesForPurchase.getString(productVerificationInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, null);
        }
        
        if (magazineID == null) {
        	magazineID = "MAGAZINE_ID_NOT_FOUND";
        }
        
        if (externalMagazineID == null) {
        	externalMagazineID = "MAGAZINE_ID_NOT_FOUND";
        }
		
		switch (status) {
	    
	        case SUCCESS:
			
	        	broadcast.putExtra(PurchaseFinishedExtras.PRODUCT_ID.getExtraString(), productVerificationInfo.productID);
	        	broadcast.putExtra(PurchaseFinishedExtras.MAGAZINE_ID.getExtraString(), magazineID);
	        	
				// A new purchase is verified with the server: external magazine id, restore flag
				// false, retry count 0. The broadcast is then sent by the listener. An
				// already-owned product is broadcast at once, and a restore is started through
				// PaymentDispatcher.
				if (!alreadyBought) {
					
					ProductVerificationApiCall call = new ProductVerificationApiCall(this, productVerificationInfo, AppConfig.getInstance().getPaymentProvider(), externalMagazineID, false, 0);
			        // The price is read from the map here because the map is cleared at the end of
			        // this method, before verification answers. Without a price, the listener
			        // records no buy statistic.
			        call.setProductVerificationApiCallListener(new ProductVerificationListener(broadcast, productVerificationInfo, magazineID, mProductPriceForProductId.get(productVerificationInfo.productID)));
			        call.executeOnThreadPool();
					
				} else {
					
					LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
					
					PaymentDispatcher.restorePurchases(getApplicationContext());
					
				}
		        	
	        	break;
	        	
	        // A cancelled purchase carries only the cancelled flag. There is no error message and
	        // no product or magazine id.
	        case CANCELLED:
	    		
	        	broadcast.putExtra(PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), true);
	        	
	        	LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
	        	
	        	break;
	        
	        // Any other status reports the error together with alreadyBought, so receivers can
	        // tell a failure on an owned product apart from one on a new product.
	        default:
	    		
	        	broadcast.putExtra(PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
	        	broadcast.putExtra(PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), alreadyBought);
	        	
	        	LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
	        	
	    		break;
		
		}
        
        // Remove from preferences 
        if (productVerificationInfo != null) {
	        // Removed for every status, including SUCCESS before verification completes. This is
	        // why the magazine id is passed to ProductVerificationListener directly.
	        mSharedPreferencesForPurchase.edit().remove(productVerificationInfo.productID + MAGAZINE_ID_SUFFIX).commit();
	        mSharedPreferencesForPurchase.edit().remove(productVerificationInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX).commit();
        }
		
		// Prices last for one purchase attempt. A new product-info request is needed before the
		// next purchase can record a buy statistic.
		mProductPriceForProductId.clear();
		
	}

	/**
	 * Implemented per store. It must end with onPurchaseFinished, or with onPurchaseIntentReceived
	 * if the store needs a UI step first.
	 */
	protected abstract void startPurchase(String productID, PurchaseType purchaseType);
	
	/**
	 * Implemented per store. It reports back through onRestoreFinished.
	 */
	protected abstract void restorePurchases();
	
	/**
	 * On SUCCESS, every restored product is verified with the server as a restore. The
	 * RESTORE_FINISHED broadcast is held back until verification ends, and the broadcast is final
	 * so that the listener can still add extras to it. Any other status broadcasts the error at
	 * once, with no verification and no sync.
	 */
	protected void onRestoreFinished(ArrayList<ProductVerificationInfo> productVerficationInfos, ResponseStatus status, String errorMessage) {
		
		Log.i(LOG_TAG, "restore finished: status: " + status.toString() + "; errorMessage: " + errorMessage);
		
		final Intent broadcast = new Intent(PaymentResponseActions.RESTORE_FINISHED.getActionString());
		
		switch (status) {
	        
	        case SUCCESS:
			
	        	Log.i(LOG_TAG, "    verification infos:");
	    		for (ProductVerificationInfo productVerificationInfo : productVerficationInfos) {
	    			Log.i(LOG_TAG, "    " + productVerificationInfo.toString());
	    		}
	    		
	    		//Inform whether there are any purchases
				boolean hasPurchases = !(productVerficationInfos.size() <= 0);
				// true when the list has at least one entry. An empty list still goes through
				// verification, so the broadcast and sync still happen.
				broadcast.putExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), hasPurchases);
	    		
	    		// Verification runs with no external magazine id and with the restore flag set to
	    		// true, unlike the single-purchase path.
	    		VerifyProducts verifyProducts = new VerifyProducts(this, productVerficationInfos, AppConfig.getInstance().getPaymentProvider(), null, true);
	    		verifyProducts.setListener(new VerifyProductsListener() {
					
					@Override
					public void onProductVerificationFinished(
							ArrayList<ProductVerificationInfo> verifiedProducts,
							ArrayList<ProductVerificationInfo> unverifiedProducts) {
						
						try {
						
							Log.i(LOG_TAG, "product verification finished: verified products: " + verifiedProducts.toString() + "; unverified products: " + unverifiedProducts.toString());
							
							// Any unverified product adds the error extra. This marks the restore
							// as failed for receivers and also suppresses the success toast below.
							if (unverifiedProducts.size() != 0) {
								
								broadcast.putExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "There were unverified products");
								
							}
							
						} catch (Exception e) {
							
							Log.e(LOG_TAG, "product verification finished, but exception was thrown: " + e.getLocalizedMessage());
							
						} finally {
							
							// The finally block makes sure the broadcast, the toast check and the
							// sync run even if logging the lists throws, for example on a null
							// list.
							LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
							
							//Let the user know that the restore is done, unless a product failed.
							if (!broadcast.hasExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString())) {
								Toast toast = Toast.makeText(AbstractPaymentService.this, AbstractPaymentService.this.getString(R.string.restore_successfull), Toast.LENGTH_SHORT);
								toast.show();
							}
							
							// Refreshes local purchases from the server after each verified
							// restore, whether it succeeded or not.
							synchronizePurchases();
							
						}
						
					}
					
				});
	    		
	    		verifyProducts.verify();

	    		break;
	        
	        default:
	        	
				broadcast.putExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
				
				LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
				
				break;
	    		
		
		}
		
	}
	
	/**
	 * SUCCESS carries the supported flag as a Boolean extra. Any other status carries only the
	 * error message, so receivers must check for the error extra before reading the flag.
	 */
	protected void onBillingSupportedFinished(boolean supported, ResponseStatus status, String errorMessage) {
		
		Log.i(LOG_TAG, "billing supported: " + supported + "; status: " + status.toString() + "; errorMessage: " + errorMessage);
		
		Intent broadcast = new Intent(PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
		
		switch (status) {
	        
	        case SUCCESS:
			
	        	broadcast.putExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), Boolean.valueOf(supported));
	    		
	        	break;
	        	
	        default:
	        	
	        	broadcast.putExtra(Constants.BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
	    		
	        	break;
	    		
		
		}
		
		LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
		
	}
	
	/**
	 * Implemented per store. It reports back through onPaymentSystemUserIDReceived.
	 */
	protected abstract void getPaymentUserID();
    
    /**
     * Links the store's user id to a local user. If the active user has no payment id, it is
     * stored in place. If the id differs, the device's app id is either attached on the server to
     * another local user already linked to this payment id, or detached on the server, and a new
     * user is created with the returned key. Those server paths return early and leave the
     * broadcast and sync to their listeners. Every other path broadcasts at the end.
     */
    protected void onPaymentSystemUserIDReceived(final String paymentUserID, ResponseStatus status, String errorMessage) {
    	
    	final Intent broadcast = new Intent(PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());
    	
    	User activeUser;
    	
    	switch (status) {
        
	        case SUCCESS:
	        	
	        	// Read before the in-progress check. It may be null, in which case no linking is
	        	// done and only the id is broadcast.
	        	activeUser = DatabaseFacade.getActiveUser(null, this);
	    		
	    		broadcast.putExtra(Constants.PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString(), paymentUserID);
	    		
	    		Boolean requestInProgress = mPaymentUserIDAppIDRequestInProgress.get(paymentUserID);
	    		
	    		// A repeated result for the same payment id, while an attach or detach call is
	    		// still running, skips the linking and just broadcasts the id.
	    		if ((requestInProgress == null) || !requestInProgress) {
	    			
	    			if (activeUser != null) {
	    				
	    				String activeUserPaymentUserId = activeUser.getPaymentUserID();
	    				
		    			// Linking runs only when the active user's payment id is missing or
		    			// differs. Matching ids fall through to the plain broadcast.
		    			if ((activeUserPaymentUserId == null) || !activeUserPaymentUserId.equals(paymentUserID)) {
		    				    				
		    				// No payment id yet: the local user is updated with no server call,
		    				// then the broadcast and a sync follow before the return.
		    				if (activeUserPaymentUserId == null) {
		    					
		    					//Keep the same app id and attach it to the payment system user id
		    					
		    					DatabaseFacade.updateUser(null, this, activeUser.getId(), null, null, null, null, paymentUserID);
		    							    					
		    					LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		    					
		    					//Sync purchases
		    					synchronizePurchases();
		    					
		    				} else {
		    					
		    					// Looks for another local user already bound to this payment user
		    					// id, to decide between switching to it (attach) and creating a
		    					// fresh user (detach).
		    					final User otherExistingUser = DatabaseFacade.selectUser(null, this, 0, null, null, paymentUserID);
		    					
		    					// This device's UUID is attached on the server to that user's app
		    					// id. The active user is switched only once the server answers
		    					// with a response.
		    					if (otherExistingUser != null) {
		    						
		    						//Attach app id to other existing user id
		    						AttachAppIDApiCall call = new AttachAppIDApiCall(this, Authentificator.getUUID(this), otherExistingUser.getAppID());
		    						
		    						call.setListener(new GenericApiCallListener<AttachAppIDApiCall.AttachAppIDResponse>() {
		    							
		    							@Override
		    							public void onCallNeedsToBeSentAgain(String url) {
		    								
		    								try {
			    								
			    								Log.i(LOG_TAG, "failed attaching app id: call needs to be sent again");
			    								
			    								broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id: call must be sent again");
			    								
			    								mPaymentUserIDAppIDRequestInProgress.remove(paymentUserID);
			    								
		    								} catch (Exception e) {
		    									
		    									Log.e(LOG_TAG, "failed attaching app id: call needs to be sent again: exception occurred: " + e.getLocalizedMessage());
		    									
		    								} finally {
		    								
			    								LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
			    								
			    								synchronizePurchases();
			    							
		    								}
		    								
		    							}
		    							
		    							@Override
		    							public void onCallFinished(String url, AttachAppIDApiCall.AttachAppIDResponse response, int statusCode) {
		    							
		    								try {
			    								
			    								if (response != null) {
			    								
			    									// The active-user switch happens only in this
			    									// branch. A null response leaves the current user
			    									// active and adds an error extra instead.
			    									Log.i(LOG_TAG, "succeeded attaching app id:" + otherExistingUser.getAppID());
			    									
			    									//Success, hence switch to other existing user			    									
			    									DatabaseFacade.setActiveUserID(AbstractPaymentService.this, otherExistingUser.getId());
			    									
			    								} else {
		    										
		    										Log.i(LOG_TAG, "failed attaching app id:" + otherExistingUser.getAppID() + "; message: response was null");
		    										
		    										broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id; message: response was null");
		    										
		    									}
			    								
			    								// Removed on each of this listener's three paths, so
			    								// a later result for the same payment id can start
			    								// linking again.
			    								mPaymentUserIDAppIDRequestInProgress.remove(paymentUserID);
		    									
		    								} catch (Exception e) {
		    									
		    									Log.e(LOG_TAG, "failed attaching app id: exception occurred: " + e.getLocalizedMessage());
		    									
		    								} finally {
	    									
		    									// Broadcast and sync happen on every attach outcome.
		    									// The sync then works for whichever user is active
		    									// at that point.
		    									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
		    								
		    									synchronizePurchases();
		    								
		    								}
		    								
		    								
		    							}
		    							
		    							@Override
		    							public void onCallAborted(String url, boolean isCancelled,
		    									int statusCode, String errorMessage) {
		    								
		    								try {
			    								
			    								Log.i(LOG_TAG, "failed attaching app id:" + otherExistingUser.getAppID() + "; cancelled: " + isCancelled + "; status code: " + statusCode + "; message: " + errorMessage);
			    								
			    								broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id: " + errorMessage);
			    								
			    								mPaymentUserIDAppIDRequestInProgress.remove(paymentUserID);
			    								
		    								} catch (Exception e) {
		    								
		    									Log.e(LOG_TAG, "failed attaching app id: call aborted: exception occurred: " + e.getLocalizedMessage());
		    									
		    								} finally {
		    									
		    									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
		    									
		    									synchronizePurchases();
		    								
		    								}
		    								
		    							}
		    							
		    						});
		    						
		    						// The call is queued before the in-progress mark is set just
		    						// below. The mark blocks repeated linking for this payment id
		    						// until a listener removes it.
		    						call.executeOnThreadPool();
		    						
		    						mPaymentUserIDAppIDRequestInProgress.put(paymentUserID, true);
		    						
		    					} else {
		    					
		    						//Detach current app id from old payment user id and get new app id
		    						DetachAppIDApiCall call = new DetachAppIDApiCall(this, Authentificator.getUUID(this), DatabaseFacade.getActiveUser(null, this).getAppID());
		    						
		    						// No local user has this payment id. The current app id is
		    						// detached on the server, and the key in the response becomes
		    						// the app id of a new default user linked to the payment id.
		    						call.setListener(new GenericApiCallListener<DetachAppIDApiCall.DetachAppIDResponse>() {
		    							
		    							@Override
		    							public void onCallNeedsToBeSentAgain(String url) {
		    								
		    								try {
			    							
			    								Log.i(LOG_TAG, "failed detaching app id: call needs to be sent again");
			    								
			    								broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id: call must be sent again");
			    								
			    								mPaymentUserIDAppIDRequestInProgress.remove(paymentUserID);
		    								
		    								} catch (Exception e) {
		    									
		    									Log.e(LOG_TAG, "failed detaching app id: call needs to be sent again: exception occurred: " + e.getLocalizedMessage());
		    									
		    								} finally {
		    								
			    								LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
			    								
			    								synchronizePurchases();
		    								
		    								}
		    								
		    							}
		    							
		    							@Override
		    							public void onCallFinished(String url, DetachAppIDApiCall.DetachAppIDResponse response,
		    									int statusCode) {
		    							
		    								try {
			    								
			    								if (response != null) {
			    								
			    									// The new user is created only when a response
			    									// arrived. On a null response, the existing user
			    									// remains and an error extra is added.
			    									Log.i(LOG_TAG, "succeeded detaching app id, received new app id:" + response.getKey());
				    									
				    								//Success, hence create new user with new app id and payment user id
				    								DatabaseFacade.insertDefaultUser(null, AbstractPaymentService.this, response.getKey(), paymentUserID, true);
				    								
				    							} else {
			    									
			    									Log.i(LOG_TAG, "failed detaching app id; message: response was null");
			    									
			    									broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id; message: response was null");
			    									
			    								}
			    								
			    								mPaymentUserIDAppIDRequestInProgress.remove(paymentUserID);
		    									
		    								} catch (Exception e) {
		    								
		    									Log.e(LOG_TAG, "failed detaching app id due to exception: " + e.getLocalizedMessage());
		    									
		    								} finally {
		    									
		    									// As with attach, every detach outcome broadcasts
		    									// and syncs, success or failure.
		    									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
		    									
		    									synchronizePurchases();
		    								
		    								}
		    								
		    							}
		    							
		    							@Override
		    							public void onCallAborted(String url, boolean isCancelled,
		    									int statusCode, String errorMessage) {
		    								
		    								try {
	    									
			    								Log.i(LOG_TAG, "failed detaching app id; cancelled: " + isCancelled + "; status code: " + statusCode + "; message: " + errorMessage);
			    								
			    								broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id: " + errorMessage);
			    								
			    								mPaymentUserIDAppIDRequestInProgress.remove(paymentUserID);
		    								
		    								} catch (Exception e) {
		    									
		    									Log.e(LOG_TAG, "failed detaching app id: cancelled: exception occurred: " + e.getLocalizedMessage());
		    									
		    								} finally {
		    								
			    								LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
			    								
			    								synchronizePurchases();
		    								
		    								}
		    								
		    							}
		    							
		    						});
		    						
		    						call.executeOnThreadPool();
		    						
		    						mPaymentUserIDAppIDRequestInProgress.put(paymentUserID, true);
		    					    							    					
		    					}
		    					
		    				}
		    				
		    				//The broadcast has already been sent or will be sent by the api call listener
		    				return;
		    				
		    			}
	    		
	    			}
	    			
	    		}
	    		
	    		// Reached when no server work was started: a request was already in progress,
	    		// there was no active user, or the ids already matched. The broadcast then carries
	    		// the id with no error.
	    		break;
	    		
	        // Failure sends only the error message. The payment user id extra is not set in this
	        // case.
	        case FAILED:
	        	
	        	broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
	        	    	    		
	    		break;

			// CANCELLED ends up here, and the broadcast goes out with no extras.
			default:
				break;
    	
    	}
    	
    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    	
    }
    
    /**
     * Runs on the thread that delivered onStartCommand. It reads the extras here and posts the
     * store work to the background handler, so that the subclass calls run in order off that
     * thread. Actions that match none of the branches are ignored, and the intent must not be
     * null.
     */
    private void handleCommand(Intent intent, int startId) {
    	
        String action = intent.getAction();

        if (PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString().equals(action)) {

            mBackgroundTasksHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                        	Log.i(LOG_TAG, "get payment user id");
                        	getPaymentUserID();
                        }
                    });

        } else if (PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString().equals(action)) {

            mBackgroundTasksHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                        	Log.i(LOG_TAG, "synchronize purchases");
                        	synchronizePurchases();
                        }
                    });

        } else if (PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString().equals(action)) {

            mBackgroundTasksHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                        	Log.i(LOG_TAG, "check billing supported");
                        	checkBillingSupported();
                        }
                    });

        } else if (PaymentServiceActions.GET_PRODUCT_INFO.getActionString().equals(action)) {

            // Needs the extras bundle. The unchecked cast expects an ArrayList of
            // ProductInfoQuery. A missing list posts nothing, so no PRODUCT_INFOS_RETRIEVED
            // broadcast follows.
            Bundle intentExtras = intent.getExtras();
            final ArrayList<ProductInfoQuery> productInfoQueries =
                    (ArrayList<ProductInfoQuery>) intentExtras.getSerializable(PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString());

            if (productInfoQueries != null) {

                mBackgroundTasksHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						for (ProductInfoQuery productInfoQuery : productInfoQueries) {
	                			
							Log.i(LOG_TAG, "get product info for product id: " + productInfoQuery.productID + "; magazine id: " + productInfoQuery.magazineID);
	
	                	}
						
						startProductInformationFetching(productInfoQueries);
						
					}
					
				});
            }
            
        } else if (PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString().equals(action)) {

            Bundle intentExtras = intent.getExtras();
            final int requestCode = intentExtras.getInt(PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString());
            final int resultCode = intentExtras.getInt(PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString());
            // The result Intent may be null. The log guards for that, and
            // handlePurchasIntentResult receives it unchanged.
            final Intent data = intentExtras.getParcelable(PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString());

            mBackgroundTasksHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					Log.i(LOG_TAG, "handle purchase intent result: request code: " + requestCode + "; resultCode: " + resultCode + "; data: " + (data != null ? data.toString() : ""));
					
					handlePurchasIntentResult(requestCode, resultCode, data);
					
				}
				
			});
            
        } else if (PaymentServiceActions.START_PURCHASE.getActionString().equals(action)) {

            Bundle intentExtras = intent.getExtras();
            final String productID = intentExtras.getString(PaymentServiceExtras.PRODUCT_ID.getExtraString());
            final String magazineID = intentExtras.getString(PaymentServiceExtras.MAGAZINE_ID.getExtraString());
            final String externalMagazineID = intentExtras.getString(PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString());
            final String magazineTitle = intentExtras.getString(PaymentServiceExtras.MAGAZINE_TITLE.getExtraString());
            final String subscriptionID = intentExtras.getString(PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString());
            final String ownerID = intentExtras.getString(PaymentServiceExtras.OWNER_ID.getExtraString());
            // Cast from the Serializable extra. It may be null, and is passed to startPurchase
            // without a check.
            final PurchaseType purchaseType = (PurchaseType) intentExtras.getSerializable(PaymentServiceExtras.PURCHASE_TYPE.getExtraString());
            
            // The three maps are reset before the null check on productID. A null product id
            // therefore leaves entries under a null key and starts no purchase.
            mMagazineTitleForProductId.clear();
        	mMagazineTitleForProductId.put(productID, magazineTitle);
        	mSubscriptionIdForProductId.clear();
        	mSubscriptionIdForProductId.put(productID, subscriptionID);
        	mOwnerIdForProductId.clear();
        	mOwnerIdForProductId.put(productID, ownerID);

            if (productID != null) {
                mBackgroundTasksHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {

                            	Log.i(LOG_TAG, "start purchase of product id: " + productID + "; magazine id: " + magazineID);
                            	
                            	startPurchase(magazineID, externalMagazineID, productID, purchaseType); 
                            	
                            }
                        });
            }
            
        } else if (PaymentServiceActions.START_RESTORE.getActionString().equals(action)) {

        	// RESTORE_STARTED is sent on the calling thread before the restore is queued, so
        	// receivers see it before RESTORE_FINISHED.
        	Intent broadcast = new Intent(PaymentResponseActions.RESTORE_STARTED.getActionString());
        	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            mBackgroundTasksHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                        	Log.i(LOG_TAG, "restore purchases");
                        	restorePurchases();
                        }
                    });

        }
        
    }
    
    /**
     * Implemented per store. It receives the outcome of the purchase UI launched from
     * onPurchaseIntentReceived and should end with onPurchaseFinished.
     */
    protected abstract void handlePurchasIntentResult(int requestCode, int resultCode, Intent data);
    
    /**
     * Handles the server's verification of one new purchase. It carries the PURCHASE_FINISHED
     * intent, the verification info, the magazine id and the price captured in onPurchaseFinished.
     * Each final path stores a purchase record, sends that intent and starts a sync.
     */
    private class ProductVerificationListener implements ProductVerificationApiCallListener {

    	private final Intent mBroadcast;
    	private final ProductVerificationInfo mProductVerificationInfo;
    	private final String mMagId;
    	private final String mProductPrice;

		public ProductVerificationListener(Intent broadcast, ProductVerificationInfo productVerificationInfo, String magId, String productPrice) {
			super();
			mBroadcast = broadcast;
			mProductVerificationInfo = productVerificationInfo;
			mMagId = magId;
			mProductPrice = productPrice;
		}

		@Override
		public void onCallFinished(String url,
				final ProductVerificationResponse response, int statusCode) {
			
			// Uses the response before the try block: the call reports a missing response as
			// aborted, so it is never null here.
			Log.i(LOG_TAG, "product verification finished: url: " + url + "; verified: " + response.isVerified() + "; productID : " + response.getProductVerificationInfo().productID);
			
			try {
			
				// An unverified purchase still gets a record, with its verified flag false, plus
				// an error extra on the broadcast.
				if (!response.isVerified()) {
		        	
		        	Log.i(LOG_TAG, "purchase was not verified for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; product verification info: " + response.getProductVerificationInfo().toString());
		        	
		        	mBroadcast.putExtra(PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase was not verified");
		        	
		        }
		        
		        DatabaseFacade.DatabaseResponse databaseResponse = new DatabaseFacade.DatabaseResponse();
		        
		        // The record stores the server's verified flag together with the captured product
		        // id and receipt. The failure paths below store empty strings instead.
		        DatabaseFacade.addPurchase(databaseResponse, AbstractPaymentService.this, "", 0, response.isVerified(), mProductVerificationInfo.productID, mProductVerificationInfo.receipt, mMagId);
		        
		        if (databaseResponse.status == DatabaseFacade.Status.SUCCESS) {
		        	
		        	String productID = response.getProductVerificationInfo().productID;
		        	
		        	// These are looked up in the single-entry maps filled by START_PURCHASE. They
		        	// are found only if no other purchase was started since this one.
		        	String magazineTitle = mMagazineTitleForProductId.get(productID);
		        	String subscriptionID = mSubscriptionIdForProductId.get(productID);
		        	String ownerID = mOwnerIdForProductId.get(productID);
		        	String productPrice = mProductPrice;
		        	
		        	// The buy statistic is recorded only for a verified purchase whose price was in
		        	// the map when the store flow ended; onPurchaseFinished clears the map as soon
		        	// as the verification is started, so the price travels with this listener.
		        	if (productPrice != null && response.isVerified()) {
		        		
		        		Statistics.getInstance().magazineBuyEvent(AbstractPaymentService.this, mMagId, ownerID, subscriptionID);
		        		
		        	}
		        	
			        Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; product verification info: " + response.getProductVerificationInfo().toString());
			        
		        } else {
		        	
		        	Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; errorMessage:" + databaseResponse.message + "; product verification info: " + response.getProductVerificationInfo().toString());
		        
		        }
		        
			} catch (Exception e) {
				
				Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
				
			} finally {
		        
		        // In the finally block, so the app receives PURCHASE_FINISHED and local purchases
		        // are re-synced even if saving the purchase throws.
		        LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
		        
		        synchronizePurchases();
		        
			}
	        
		}

		/**
		 * Verification failed outright. An unverified record with empty product id and receipt is
		 * stored, the server's error message goes on the broadcast, and a sync follows.
		 */
		@Override
		public void onCallAborted(String url, boolean isCancelled, int statusCode, final String errorMessage) {
			
			try {
			
				Log.i(LOG_TAG, "product verification failed: url: " + url + "; errorMessage: " + errorMessage + "; statusCode: " + statusCode + "; cancelled: " + isCancelled);
				
				mBroadcast.putExtra(PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
		        
		        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
		        
		        DatabaseFacade.addPurchase(response, AbstractPaymentService.this, "", 0, false, "", "", mMagId);
		        
		        if (response.status == DatabaseFacade.Status.SUCCESS) {
		        	
			        Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId);
			        
		        } else {
		        	
		        	Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; errorMessage:" + response.message);
		        
		        }
		        
			} catch (Exception e) {
				
				Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
				
			} finally {
		        
		        LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
		        
		        synchronizePurchases();
		        
			}
	        
		}

		@Override
		public void onCallNeedsToBeSentAgain(String url) {
			
		}

		/**
		 * Retries verification with the same arguments after 2000 ms. Calls counted 0, 1 and 2
		 * schedule another attempt, and the call counted 3 gives up. That is at most three
		 * retries, and four calls in all.
		 */
		@Override
		public void onCallNeedsToBeSentAgain(String url,
				final ProductVerificationInfo productVerificationInfo,
				final PaymentProvider paymentProvider, final String externalMagId,
				final boolean isRestore, final int nrOfRetries) {
			
			if (nrOfRetries < 3) {
			
				Log.i(LOG_TAG, "product verification failed: call needs to be sent again: url: " + url);
				
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					 
					  @Override
					  public void run() {
					    
					    timer.cancel();
					    
					    Log.i(LOG_TAG, "product verification failed: retrying for the " + (nrOfRetries+1) + " time");
					    
					    // The restore flag and external magazine id are passed on unchanged, so a
					    // retry verifies exactly what the first call did.
					    ProductVerificationApiCall call = new ProductVerificationApiCall(AbstractPaymentService.this, productVerificationInfo, paymentProvider, externalMagId, isRestore, nrOfRetries+1);
				        // The magazine id, price and broadcast go to the new listener, because the
				        // purchase preferences and prices were already cleared.
				        call.setProductVerificationApiCallListener(new ProductVerificationListener(mBroadcast, productVerificationInfo, mMagId, mProductPrice));
				        call.executeOnThreadPool();
					    
					  }
					  
				}, 2000);
			
			} else {
				
				try {
					
					Log.i(LOG_TAG, "product verification failed: retry limit reached (3) and call won't be sent again: url: " + url);
					
					// After the last retry, the result is the same as an abort: an unverified
					// record, this fixed error message, the broadcast and a sync.
					mBroadcast.putExtra(PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Product verification call retried 3 times without success.");
			        
			        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
			        
			        DatabaseFacade.addPurchase(response, AbstractPaymentService.this, "", 0, false, "", "", mMagId);
			        
			        if (response.status == DatabaseFacade.Status.SUCCESS) {
			        	
				        Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId);
				        
			        } else {
			        	
			        	Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; errorMessage:" + response.message);
			        
			        }
			        
				} catch (Exception e) {
					
					Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
					
				} finally {
			        
			        LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
			        
			        synchronizePurchases();
		        
				}
				
			}
			
		}
		
    }

}
