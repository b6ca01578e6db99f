package com.zenratra.keosklib.cover.newstorefront;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.CallRecorder;
import com.zenratra.keosklib.serverapi.overview.CoverInfoApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.MagazineViewerBuyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buy view of an issue (ext-102) and the buy screens it and the storefront start, with Google
 * billing over its stand-in and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyScreensTest {

    private Application mApp;
    private Activity mHost;
    private MagazineViewerBuyView mBuyView;
    private MagazineProductsApiCall.MagazineProductsResponse mProducts;
    private final List<String> mEvents = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        IInAppBillingService.Stub.reset();
        mApp = RuntimeEnvironment.getApplication();
        DatabaseFacade.initUser(null, mApp, "app-" + UUID.randomUUID());
        AppConfig.getInstance(mApp).setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        AppConfig.getInstance().setUseAuth0(false);
    }

    @After
    public void tearDown() throws Exception {
        // lets the calls and services a test started end before the next test
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] quietChecks = {0};
        Await.until("buy work done", new Await.Condition() {
            public boolean holds() throws Exception {
                runStartedServices();
                boolean quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                        && shadowOf(Looper.getMainLooper()).isIdle();
                quietChecks[0] = quiet ? quietChecks[0] + 1 : 0;
                return quietChecks[0] >= 20;
            }
        });
        for (ActivityController<? extends Activity> activity : mActivities) {
            activity.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
    }

    /** Runs the service commands the app sent, one running service per class, as Android does. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // the bind to Play's billing service
            }
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = mServices.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create();
                mServices.put(serviceClass, service);
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    private void await(String what, final Await.Condition condition) throws Exception {
        Await.until(what, new Await.Condition() {
            public boolean holds() throws Exception {
                runStartedServices();
                return condition.holds();
            }
        });
    }

    private void awaitVisible(final Activity activity, final int id) throws Exception {
        await(activity.getResources().getResourceEntryName(id) + " shown", new Await.Condition() {
            public boolean holds() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mActivities.add(controller);
        return controller.get();
    }

    /** Starts the activity that the given one started last. */
    private <T extends Activity> T startedBy(Activity activity, Class<T> activityClass) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return start(activityClass, intent);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The viewer's buy panel of ext-102, fed as MagazineOverviewAbstract.showRightMenuWithBuy feeds it. */
    private void openBuyView() throws Exception {
        CoverItem cover = new CallRecorder<CoverItem>().run(new CoverInfoApiCall(mApp, "ext-102")).response;
        mHost = start(Activity.class, null);
        mBuyView = (MagazineViewerBuyView) mHost.getLayoutInflater().inflate(R.layout.magazine_viewer_buy_layout, null);
        mBuyView.setActivity(mHost);
        mBuyView.setCoverItem(cover);
        mHost.setContentView(mBuyView);

        final PaymentHandler handler = PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
            public Activity getActivity() {
                return mHost;
            }
        });
        handler.setPaymentHandlerPurchaseListener(new PaymentHandler.PaymentHandlerPurchaseListener() {
            public void onPurchaseSuccess(int subscriptionId) {
                mEvents.add("purchased");
            }

            public void onProductsReceivedSuccess(String magID) {
                mBuyView.setMagazineProducts(handler.getMagazineProducts(magID));
            }

            public void onProductsReceivedFailed() {
                mEvents.add("no prices");
            }
        });
        mProducts = new CallRecorder<MagazineProductsApiCall.MagazineProductsResponse>().run(new MagazineProductsApiCall(mHost, cover)).response;
        handler.addMagazineProducts(mProducts);
        mBuyView.setMagazineProducts(mProducts);
        awaitVisible(mHost, R.id.magazine_viewer_buy_single_button);
    }

    @Test
    public void storePricesReachTheBuyViewAndTheSubscriptionScreenListsTheOffers() throws Exception {
        openBuyView();
        assertEquals("Buy for 2.99 €", text(mBuyView.findViewById(R.id.magazine_viewer_buy_single_button)));
        assertEquals(View.VISIBLE, mBuyView.findViewById(R.id.magazine_viewer_buy_subscribe_button).getVisibility());
        assertEquals("Connect", text(mBuyView.findViewById(R.id.magazine_viewer_buy_pak_button)));

        mBuyView.findViewById(R.id.magazine_viewer_buy_subscribe_button).performClick();
        SubscriptionActivity subscriptions = startedBy(mHost, SubscriptionActivity.class);
        RecyclerView offers = (RecyclerView) subscriptions.findViewById(R.id.subscribe_recycler_view);
        assertEquals(1, offers.getChildCount());
        assertEquals("Monthly for 4.99 €", text(offers.getChildAt(0)));
        assertEquals(View.VISIBLE, subscriptions.findViewById(R.id.subscription_extsub).getVisibility());

        // Connect opens the login form of the group's provider
        mBuyView.findViewById(R.id.magazine_viewer_buy_pak_button).performClick();
        ProvidersActivity providers = startedBy(mHost, ProvidersActivity.class);
        awaitVisible(providers, R.id.providers_login);
        assertEquals("Monthly Print", text(providers.findViewById(R.id.providers_title)));
    }

    @Test
    public void buyingWithoutPayingCompletesNothing() throws Exception {
        openBuyView();
        PaymentBroadcastReceiver finished = new PaymentBroadcastReceiver() {
            @Override
            protected void onPurchaseFailed(boolean wasCancelled, boolean alreadyBought, String errorMessage) {
                mEvents.add("failed, cancelled " + wasCancelled);
            }
        };
        PaymentDispatcher.registerBroadcastReceiver(mApp, finished,
                new IntentFilter(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString()));

        mBuyView.findViewById(R.id.magazine_viewer_buy_single_button).performClick();
        await("the purchase to end", new Await.Condition() {
            public boolean holds() {
                return !mEvents.isEmpty();
            }
        });
        PaymentDispatcher.unregisterBroadcastReceiver(mApp, finished);
        assertEquals("[failed, cancelled true]", mEvents.toString());
        assertFalse(DatabaseFacade.wasMagazinePurchased(null, mApp, "102"));
        assertTrue(StubServer.recordedRequests("/clientapi/v1/purchases/verify").isEmpty());
    }

    @Test
    public void theProvidersScreenListsTheProvidersAndRefusesAnUnregisteredCode() throws Exception {
        // the storefront's account button starts it so when Auth0 is off
        ProvidersActivity providers = start(ProvidersActivity.class, new Intent(mApp, ProvidersActivity.class));
        awaitVisible(providers, R.id.providers_list);
        RecyclerView list = (RecyclerView) providers.findViewById(R.id.providers_not_activated_recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("Monthly", text(list.getChildAt(0)));
        assertEquals("Specials", text(list.getChildAt(1)));

        list.getChildAt(1).performClick();
        assertEquals("Specials Club", text(providers.findViewById(R.id.providers_title)));
        assertEquals(View.GONE, providers.findViewById(R.id.providers_login_code_param_edit).getVisibility());
        ((EditText) providers.findViewById(R.id.providers_login_code_edit)).setText("club-0");
        providers.findViewById(R.id.providers_login_button).performClick();

        awaitVisible(providers, R.id.providers_error_view);
        assertEquals("This code is not valid.", text(providers.findViewById(R.id.providers_error_text)));
        assertEquals(View.GONE, providers.findViewById(R.id.providers_success_view).getVisibility());
        assertEquals("code=club-0", StubServer.recordedRequests("/clientapi/v1/extsub/providers/pr-2/code").get(0).get("body"));

        // a linked provider leaves the list of those not activated
        StubServer.registerPrintSubscriptionCode("pr-2", "club-7", null);
        ((EditText) providers.findViewById(R.id.providers_login_code_edit)).setText("club-7");
        providers.findViewById(R.id.providers_login_button).performClick();
        awaitVisible(providers, R.id.providers_success_view);
        providers = start(ProvidersActivity.class, new Intent(mApp, ProvidersActivity.class));
        awaitVisible(providers, R.id.providers_logout_list);
        list = (RecyclerView) providers.findViewById(R.id.providers_not_activated_recycler_view);
        assertEquals(1, list.getChildCount());
        assertEquals("Monthly", text(list.getChildAt(0)));
    }

    @Test
    public void thePromotionCodeScreenRefusesAnUnregisteredCodeAndRedeemsARegisteredOne() throws Exception {
        openBuyView();
        mBuyView.findViewById(R.id.magazine_viewer_buy_promo_code_button).performClick();
        PromotionCodeActivity promotion = startedBy(mHost, PromotionCodeActivity.class);
        EditText code = (EditText) promotion.findViewById(R.id.promotions_login_code_edit);

        code.setText("NOPE");
        promotion.findViewById(R.id.promotions_login_button).performClick();
        awaitVisible(promotion, R.id.promotions_error_view);
        assertEquals(View.GONE, promotion.findViewById(R.id.promotions_success_view).getVisibility());

        StubServer.registerPromotionCode("ext-102", "SUMMER");
        code.setText("SUMMER");
        promotion.findViewById(R.id.promotions_login_button).performClick();
        awaitVisible(promotion, R.id.promotions_success_view);
        // the purchases synchronized after it hold the issue
        await("issue 102 unlocked", new Await.Condition() {
            public boolean holds() {
                return DatabaseFacade.wasMagazinePurchased(null, mApp, "102");
            }
        });

        // a bought subscription, once synchronized, is recognised as owned
        StubServer.recordPurchase("com.zenratra.keosk.monthly.30days");
        PaymentDispatcher.synchronizePurchases(mApp);
        await("the subscription owned", new Await.Condition() {
            public boolean holds() {
                mBuyView.setMagazineProducts(mProducts);
                return mBuyView.findViewById(R.id.magazine_viewer_buy_my_subscription_button).getVisibility() == View.VISIBLE;
            }
        });
    }
}
