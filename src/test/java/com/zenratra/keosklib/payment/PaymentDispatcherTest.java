/*
 * Each test chooses a payment provider through use, which also registers a RecordingReceiver for
 * every PaymentResponseActions action, and then calls PaymentDispatcher. Services that the
 * dispatcher starts are run by draining Robolectric's started-service queue in runStartedServices,
 * which keeps one ServiceController per class in mServices. Every wait polls through Await and
 * calls runStartedServices on each round, because a running service may start further commands.
 * setUp resets StubServer and the purchases recorded in IInAppBillingService.Stub, and gives each
 * test a new user. tearDown waits until AsyncTask's pool and the main looper stay quiet, then
 * unregisters the receiver and destroys the services.
 */
package com.zenratra.keosklib.payment;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.Constants.PaymentResponseActions;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The payment jobs as the app runs them: calls through PaymentDispatcher, the services started as
 * Android starts them, the answers caught by a receiver registered through the dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentDispatcherTest {

    private static final String ISSUE_102 = "com.zenratra.keosk.issue102";
    private static final String MONTHLY = "com.zenratra.keosk.monthly.30days";

    private Application mApp;
    /**
     * One controller per service class, created at its first start; later intents for that class
     * reuse it, so one service instance receives several startCommand calls.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Incremented before each startCommand, so start ids begin at 1 and differ across all services
     * in a test.
     */
    private int mStartId;
    private RecordingReceiver mReceiver;

    /** Writes down every answer, e.g. "userId:..." or "purchaseFailed:cancelled". */
    static class RecordingReceiver extends PaymentBroadcastReceiver {
        /**
         * Events in arrival order; the tests only check with contains, so their order is not
         * asserted.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The arguments of the latest product info callback; they stay null until one arrives.
         */
        ArrayList<ProductInfoResult> productInfoResults;
        HashSet<String> invalidProducts;

        @Override
        protected void onPaymentSystemUserIDRetrievalFinished(String userID) {
            events.add("userId:" + userID);
        }

        @Override
        protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
            events.add("userIdFailed:" + errorMessage);
        }

        @Override
        protected void onPurchaseSynchronizationFinished() {
            events.add("syncFinished");
        }

        @Override
        protected void onProductInfosRetrievalFinished(ArrayList<ProductInfoResult> results, HashSet<String> invalid) {
            productInfoResults = results;
            invalidProducts = invalid;
            events.add("products");
        }

        @Override
        protected void onPurchaseFinished(String magazineID, String productID) {
            events.add("purchaseFinished:" + magazineID + ":" + productID);
        }

        @Override
        protected void onPurchaseFailed(boolean wasCancelled, boolean alreadyBought, String errorMessage) {
            // A cancellation records no message, so "purchaseFailed:cancelled" cannot be confused
            // with a failure that has text; alreadyBought is not recorded.
            events.add(wasCancelled ? "purchaseFailed:cancelled" : "purchaseFailed:" + errorMessage);
        }

        @Override
        protected void onRestoreFinished(boolean hasPurchases) {
            events.add("restoreFinished:" + hasPurchases);
        }

        @Override
        protected void onRestoreFailed(String errorMessage) {
            events.add("restoreFailed:" + errorMessage);
        }

        @Override
        protected void onBillingSupportedFinished(boolean billingIsSupported) {
            events.add("billingSupported:" + billingIsSupported);
        }
    }

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        // Clears the purchases recorded by earlier tests, so a test starts with nothing owned in
        // Play.
        IInAppBillingService.Stub.reset();
        mApp = RuntimeEnvironment.getApplication();
        // A random user name gives each test its own active user, so purchase and payment-user
        // rows from other tests are not seen.
        DatabaseFacade.initUser(null, mApp, "app-" + UUID.randomUUID());
    }

    @After
    public void tearDown() throws Exception {
        // If setUp stopped before mApp was set, there is nothing to wait for or release.
        if (mApp == null) {
            return;
        }
        // lets the syncs and server calls a test started end, so they don't write into the next test
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counts consecutive quiet checks, and 20 are needed in a row, since one idle check can
        // fall between a task ending and the next being queued. Any busy check resets the count:
        // quiet, quiet, busy gives 0.
        final int[] quietChecks = {0};
        Await.until("payment work done", new Await.Condition() {
            @Override
            public boolean holds() throws Exception {
                // Pending service starts run first, so the work they queue counts as activity in
                // this check.
                runStartedServices();
                boolean quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                        && shadowOf(Looper.getMainLooper()).isIdle();
                quietChecks[0] = quiet ? quietChecks[0] + 1 : 0;
                return quietChecks[0] >= 20;
            }
        });
        // Null when use was never reached, in which case no receiver was registered.
        if (mReceiver != null) {
            PaymentDispatcher.unregisterBroadcastReceiver(mApp, mReceiver);
        }
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
    }

    private void use(PaymentProvider provider) {
        // The provider is set before any dispatcher call in the test, so those calls are routed by
        // it.
        AppConfig.getInstance(mApp).setPaymentProvider(provider);
        mReceiver = new RecordingReceiver();
        IntentFilter filter = new IntentFilter();
        // Adds every response action, so any answer the services broadcast reaches the receiver.
        for (PaymentResponseActions action : PaymentResponseActions.values()) {
            filter.addAction(action.getActionString());
        }
        PaymentDispatcher.registerBroadcastReceiver(mApp, mReceiver, filter);
    }

    /** Runs the service commands the app sent, one running service per class, as Android does. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes the intent from the shadow's queue, so each command runs
        // once.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Robolectric lists the bind to Play's billing service here as well
            if (intent.getComponent() == null) {
                continue;
            }
            // The service class is loaded from the component's class name; asSubclass throws if
            // that class is not a Service.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = mServices.get(serviceClass);
            if (service == null) {
                // create runs onCreate once for the class; later intents only deliver another
                // command.
                service = Robolectric.buildService(serviceClass, intent).create();
                mServices.put(serviceClass, service);
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    private void awaitEvent(final String event) throws Exception {
        Await.until(event, new Await.Condition() {
            @Override
            public boolean holds() throws Exception {
                runStartedServices();
                // The event is checked after the services run, because the answer may come from
                // the command that just ran.
                return mReceiver.events.contains(event);
            }
        });
    }

    private void awaitPurchased(final String magId) throws Exception {
        Await.until("issue " + magId + " purchased", new Await.Condition() {
            @Override
            public boolean holds() throws Exception {
                runStartedServices();
                // Polls the purchase table, which is written after the service's work finishes.
                return DatabaseFacade.wasMagazinePurchased(null, mApp, magId);
            }
        });
    }

    /** What Play's purchase screen answers for a product the stand-in owns once the test recorded it. */
    private Intent purchaseScreenResult(String productId) throws Exception {
        // Recording first makes getPurchases list the product. The data and signature are taken
        // from the same index of their lists, so they belong to the same purchase.
        IInAppBillingService.Stub.recordPurchase(productId);
        Bundle owned = IInAppBillingService.Stub.asInterface(null).getPurchases(3, mApp.getPackageName(), "inapp", null);
        int index = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").indexOf(productId);
        // A RESPONSE_CODE of 0 is the success code of Play billing results.
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(index))
                .putExtra("INAPP_DATA_SIGNATURE", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(index));
    }

    private void buyIssue102() {
        PaymentDispatcher.startPurchase(mApp, "102", "ext-102", ISSUE_102, "Summer Issue", 0, 7, PurchaseType.SINGLE_ISSUE);
    }

    @Test
    public void noneAsksTheDummyServiceWhichCannotReadTheUserId() throws Exception {
        use(PaymentProvider.NONE);
        PaymentDispatcher.getPaymentSystemUserID(mApp);

        // NONE is routed to DummyPaymentService, and this is the failure text it sends.
        awaitEvent("userIdFailed:Google user id cannot be read.");
        // The controller map gets an entry only when runStartedServices ran a start for that
        // class.
        assertTrue(mServices.containsKey(DummyPaymentService.class));
    }

    @Test
    public void allFreeStartsNoServiceForAnyCall() {
        use(PaymentProvider.ALL_FREE);
        PaymentDispatcher.getPaymentSystemUserID(mApp);
        PaymentDispatcher.synchronizePurchases(mApp);
        PaymentDispatcher.checkBillingSupported(mApp);
        PaymentDispatcher.getProductInformation(mApp, new ArrayList<ProductInfoQuery>());
        PaymentDispatcher.handlePurchaseIntentResult(mApp, Constants.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_OK, null);
        buyIssue102();
        PaymentDispatcher.restorePurchases(mApp);

        // Null means none of the seven calls queued a service start.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void googleSupportsBillingAndGivesAUserIdThatIsKeptOnTheActiveUser() throws Exception {
        use(PaymentProvider.GOOGLE);
        PaymentDispatcher.checkBillingSupported(mApp);
        PaymentDispatcher.getPaymentSystemUserID(mApp);

        awaitEvent("billingSupported:true");
        // The expected event contains the stored id, so the wait for the stored value has to come
        // before building that event string.
        Await.until("the payment user id stored", new Await.Condition() {
            @Override
            public boolean holds() throws Exception {
                runStartedServices();
                return DatabaseFacade.getActiveUser(null, mApp).getPaymentUserID() != null;
            }
        });
        awaitEvent("userId:" + DatabaseFacade.getActiveUser(null, mApp).getPaymentUserID());
    }

    @Test
    public void googleStorePricesOfAnIssuesProductsReachTheReceiver() throws Exception {
        use(PaymentProvider.GOOGLE);
        // The third product id is unknown to billing and is expected only among the invalid
        // products.
        ArrayList<ProductInfoQuery> queries = new ArrayList<>(Arrays.asList(
                new ProductInfoQuery("102", "ext-102", ISSUE_102, PurchaseType.SINGLE_ISSUE),
                new ProductInfoQuery("102", "ext-102", MONTHLY, PurchaseType.SUBSCRIPTION),
                new ProductInfoQuery("102", "ext-102", "com.zenratra.keosk.unknown", PurchaseType.SINGLE_ISSUE)));
        PaymentDispatcher.getProductInformation(mApp, queries);

        awaitEvent("products");
        Map<String, String> prices = new HashMap<>();
        // Every result carries the magazine ids of the query it answers, which the loop checks for
        // each one.
        for (ProductInfoResult result : mReceiver.productInfoResults) {
            assertEquals("102", result.magazineID);
            assertEquals("ext-102", result.externalMagazineID);
            prices.put(result.productInfo.productID, result.productInfo.price);
        }
        assertEquals("2.99 €", prices.get(ISSUE_102));
        assertEquals("4.99 €", prices.get(MONTHLY));
        assertEquals(new HashSet<>(Arrays.asList("com.zenratra.keosk.unknown")), mReceiver.invalidProducts);
    }

    @Test
    public void anUnpaidPurchaseEndsNotCompletedAndStoresNothing() throws Exception {
        use(PaymentProvider.GOOGLE);
        buyIssue102();

        // With nothing recorded in Play, the purchase ends as cancelled and no verify request
        // reaches the server.
        awaitEvent("purchaseFailed:cancelled");
        assertFalse(DatabaseFacade.wasMagazinePurchased(null, mApp, "102"));
        assertTrue(StubServer.recordedRequests("/clientapi/v1/purchases/verify").isEmpty());
    }

    @Test
    public void aPurchaseRecordedInPlayIsVerifiedWithTheServerAndStored() throws Exception {
        use(PaymentProvider.GOOGLE);
        // Recording the product before the purchase lets the purchase flow find it owned and go on
        // to verification.
        IInAppBillingService.Stub.recordPurchase(ISSUE_102);
        buyIssue102();

        awaitEvent("purchaseFinished:102:" + ISSUE_102);
        awaitPurchased("102");
        List<Map<String, String>> verified = StubServer.recordedRequests("/clientapi/v1/purchases/verify");
        assertEquals(1, verified.size());
        // The verify request body has to name the bought product in its product_id field.
        assertTrue(verified.get(0).get("body").contains("\"product_id\":\"" + ISSUE_102 + "\""));
    }

    @Test
    public void restoreIsEmptyWithNothingOwnedAndReverifiesARecordedPurchase() throws Exception {
        use(PaymentProvider.GOOGLE);
        PaymentDispatcher.restorePurchases(mApp);
        // With nothing owned, restore reports false and stores no purchase.
        awaitEvent("restoreFinished:false");
        assertFalse(DatabaseFacade.wasMagazinePurchased(null, mApp, "102"));

        IInAppBillingService.Stub.recordPurchase(ISSUE_102);
        PaymentDispatcher.restorePurchases(mApp);
        awaitEvent("restoreFinished:true");
        awaitPurchased("102");
        // The first restore owned nothing and sent no verify request, so get(0) comes from the
        // second restore and has to carry the restore flag.
        assertTrue(StubServer.recordedRequests("/clientapi/v1/purchases/verify").get(0).get("body").contains("\"restore\":true"));
    }

    @Test
    public void synchronizingReplacesTheRegisteredPurchasesWithTheServersList() throws Exception {
        // Registers issue 201 before the sync while the server knows only ISSUE_102. The sync is
        // expected to store 102 and drop 201.
        DatabaseFacade.addPurchase(null, mApp, "", 0, true, "", "", "201");
        StubServer.recordPurchase(ISSUE_102);
        use(PaymentProvider.GOOGLE);
        PaymentDispatcher.synchronizePurchases(mApp);

        awaitEvent("syncFinished");
        assertTrue(DatabaseFacade.wasMagazinePurchased(null, mApp, "102"));
        assertFalse(DatabaseFacade.wasMagazinePurchased(null, mApp, "201"));
    }

    @Test
    public void aNewPurchaseVerifiedAfterThePricesIsCountedAsABuyAndAnEmptyVerificationFails() throws Exception {
        use(PaymentProvider.GOOGLE);
        // Prices are fetched first. The result intent carries no magazine id, so the finished
        // event reports MAGAZINE_ID_NOT_FOUND in its place.
        PaymentDispatcher.getProductInformation(mApp, new ArrayList<>(Arrays.asList(
                new ProductInfoQuery("102", "ext-102", ISSUE_102, PurchaseType.SINGLE_ISSUE))));
        awaitEvent("products");
        PaymentDispatcher.handlePurchaseIntentResult(mApp, Constants.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_OK, purchaseScreenResult(ISSUE_102));

        // The event text puts MAGAZINE_ID_NOT_FOUND where a magazine id would be and the product
        // id after the colon.
        awaitEvent("purchaseFinished:MAGAZINE_ID_NOT_FOUND:" + ISSUE_102);
        // The buy is counted through a statistics request. The wait scans the recorded track_event
        // requests for the type code of MAGAZINE_BOUGHT.
        Await.until("the buy counted", new Await.Condition() {
            @Override
            public boolean holds() throws Exception {
                runStartedServices();
                for (Map<String, String> event : StubServer.recordedRequests("/1.0/api/track_event.php")) {
                    if (event.get("type").equals(String.valueOf(Statistics.StatisticsEventType.MAGAZINE_BOUGHT.getTypeCode()))) {
                        return true;
                    }
                }
                return false;
            }
        });

        // a verification answered with JSON null
        StubServer.setAnswer(200, "null");
        // The same purchase result is sent again, now answered with a response whose parsing
        // fails.
        PaymentDispatcher.handlePurchaseIntentResult(mApp, Constants.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_OK, purchaseScreenResult(ISSUE_102));
        awaitEvent("purchaseFailed:Failed to parse response");
    }
}
