/*
 * Tests PaymentHandler's code validation and its loading of store prices against StubServer and
 * the billing Stub. Each test gets a handler from getNewInstance whose instance listener turns
 * each validation outcome into an event string, and awaitEvents waits for a given number of them.
 * A promotion or print subscription code is refused until the server knows it; once a code is
 * accepted, the handler starts a purchase synchronization. The price test fetches an issue's
 * products, hands them to the handler and runs the payment service it starts until the store
 * prices are cached.
 */
package com.zenratra.keosklib.cover.newstorefront.payment;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentHandlerTest {

    private Activity mActivity;
    private PaymentHandler mHandler;
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        IInAppBillingService.Stub.reset();
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mHandler = PaymentHandler.getNewInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return mActivity;
            }
        });
        // Success, error and already-assigned are recorded as accepted, refused and assigned.
        mHandler.addPaymentHandlerInstanceListener(new PaymentHandler.PaymentHandlerInstanceListener() {
            @Override
            public void onPrintAboValidationSuccess() {
                mEvents.add("accepted");
            }

            @Override
            public void onPrintAboValidationError(String error) {
                mEvents.add("refused");
            }

            @Override
            public void onCodeAlreadyAssigned(String error, boolean retry, String pakCode, String optionalPakParam) {
                mEvents.add("assigned");
            }
        });
    }

    private void awaitEvents(final int count) throws Exception {
        Await.until(count + " answers", new Await.Condition() {
            public boolean holds() {
                // Waits for exactly count events; an extra event would keep the condition unmet.
                return mEvents.size() == count;
            }
        });
    }

    private void assertSyncStarted() {
        // Takes the next started-service intent off the record, so each check consumes one start.
        Intent service = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals(Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString(), service.getAction());
    }

    @Test
    public void codesAreRefusedUntilTheServerKnowsThemAndAnAcceptedCodeSyncsThePurchases() throws Exception {
        mHandler.startPromoCodeValidation("SPRING-2027", null, "ext-102");
        awaitEvents(1);
        assertEquals("refused", mEvents.get(0));
        // A refused code starts no service, so the record is still empty.
        assertNull(shadowOf(mActivity.getApplication()).getNextStartedService());

        StubServer.registerPromotionCode("ext-102", "SPRING-2027");
        mHandler.startPromoCodeValidation("SPRING-2027", null, "ext-102");
        awaitEvents(2);
        assertEquals("accepted", mEvents.get(1));
        // An accepted code starts the SYNCHRONIZE_PURCHASES service action.
        assertSyncStarted();

        // Print subscription codes go through startPrintAboValidation for issue ext-201 and are
        // refused until the code is registered for provider pr-2.
        mHandler.startPrintAboValidation("M-4711", null, "ext-201", false);
        awaitEvents(3);
        assertEquals("refused", mEvents.get(2));

        StubServer.registerPrintSubscriptionCode("pr-2", "M-4711", null);
        mHandler.startPrintAboValidation("M-4711", null, "ext-201", false);
        awaitEvents(4);
        assertEquals("accepted", mEvents.get(3));
        assertSyncStarted();
    }

    @Test
    public void storePricesOfAnIssuesProductsReachTheCache() throws Exception {
        // A cover with just magazine id 102, external id ext-102 and for_sale true is enough for
        // the products call.
        CoverItem summer = new Gson().fromJson("{\"magazine_id\": \"102\", \"magazine_external_id\": \"ext-102\", \"for_sale\": true}", CoverItem.class);
        MagazineProductsApiCall productsCall = new MagazineProductsApiCall(mActivity, summer);
        final MagazineProductsApiCall.MagazineProductsResponse[] products = new MagazineProductsApiCall.MagazineProductsResponse[1];
        productsCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<MagazineProductsApiCall.MagazineProductsResponse>() {
            public void onCallFinished(String url, MagazineProductsApiCall.MagazineProductsResponse response, int statusCode) {
                products[0] = response;
            }

            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
            }

            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        // The call runs on the thread pool, and its listener stores the response that the wait
        // below checks for.
        productsCall.executeOnThreadPool();
        Await.until("the products", new Await.Condition() {
            public boolean holds() {
                return products[0] != null;
            }
        });

        // Set before the products are added, so the answer for 102 is heard.
        mHandler.setPaymentHandlerPurchaseListener(new PaymentHandler.PaymentHandlerPurchaseListener() {
            public void onPurchaseSuccess(int subscriptionId) {
            }

            public void onProductsReceivedSuccess(String magID) {
                mEvents.add("prices " + magID);
            }

            public void onProductsReceivedFailed() {
                mEvents.add("no prices");
            }
        });
        // Adding the products makes the handler start the payment service for their store prices,
        // and awaitPrices runs it.
        mHandler.addMagazineProducts(products[0]);
        final ServiceController<?>[] service = new ServiceController<?>[1];
        awaitPrices(mHandler, service);
        List<String> prices = new ArrayList<String>();
        for (AbstractPaymentService.ProductInfoResult result : mHandler.getProductInfo("102")) {
            // Each entry reads productID=price, for example com.zenratra.keosk.issue102=2.99 €.
            prices.add(result.productInfo.productID + "=" + result.productInfo.price);
        }
        assertTrue(prices.toString(), prices.contains("com.zenratra.keosk.issue102=2.99 €"));

        // another screen's handler loads them later; this handler heard its own answer only
        PaymentHandler other = PaymentHandler.getNewInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return mActivity;
            }
        });
        // The second handler shares the same service controller, so its command goes to the
        // instance already created.
        other.addMagazineProducts(products[0]);
        awaitPrices(other, service);
        // Only mHandler has the purchase listener, and it was told once, for 102.
        assertEquals("[prices 102]", mEvents.toString());
        // The service is created in awaitPrices and destroyed here, since this class has no
        // tearDown to do it.
        service[0].destroy();
    }

    /** Runs the payment service the handler starts until the handler holds the store prices of 102. */
    private void awaitPrices(final PaymentHandler handler, final ServiceController<?>[] service) throws Exception {
        Await.until("the store prices", new Await.Condition() {
            public boolean holds() throws Exception {
                Intent intent = shadowOf(mActivity.getApplication()).getNextStartedService();
                // An intent without a component is skipped; only the first service intent creates
                // the controller, and later ones reuse it.
                if (intent != null && intent.getComponent() != null) {
                    if (service[0] == null) {
                        service[0] = Robolectric.buildService(
                                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                    }
                    // Every command uses start id 1.
                    service[0].withIntent(intent).startCommand(0, 1);
                }
                // Done when the handler's product info for 102 exists and is not empty.
                return handler.getProductInfo("102") != null && !handler.getProductInfo("102").isEmpty();
            }
        });
    }
}
