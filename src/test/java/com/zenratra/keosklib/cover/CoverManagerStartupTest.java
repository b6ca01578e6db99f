/*
 * Drives CoverManagerStartup, the launcher activity, through its startup outcomes. These are the
 * StubServer refusing the app token and the token missing from the manifest meta-data. They also
 * include a successful authentication that hands over to CoverManager and starts purchase restore
 * or sync, and a token warning page or expiry dialog. Except for the refusal, the outcomes are
 * entered by calling the launcher's callbacks directly. launch and awaitFinished advance the main
 * looper and start the services the launcher requests. tearDown waits for the AsyncTask pool to
 * stay idle so background work can't leak into the next test.
 */
package com.zenratra.keosklib.cover;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.webkit.WebView;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.Constants.PaymentServiceActions;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: the licence check the server refuses, and the startup behind it, entered through
 * the public callbacks the Authentificator calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverManagerStartupTest {

    private Application mApp;
    private final List<String> mServiceActions = new ArrayList<>();
    /**
     * Services built by awaitFinished are kept here so tearDown can destroy them after background
     * work has ended.
     */
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        // this test's app, not one an earlier test left in the singleton
        AppConfig.getInstance(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // CoverManager clears it once the issue is open; no CoverManager runs here
        AppConfig.getInstance().setIsStartedFromDeeplink(false);
        // lets the syncs and server calls end, so they don't write into the next test
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counts consecutive checks that found the pool idle; any busy check sets it back to zero.
        final int[] quiet = {0};
        Await.until("background work done", new Await.Condition() {
            public boolean holds() {
                quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
                // With Await's 10 ms sleep plus looper idling, twenty idle checks in a row take at
                // least 200 ms. This catches a task that queues another just after the pool looked
                // empty.
                return quiet[0] >= 20;
            }
        });
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
    }

    /** Starts the launcher and lets its posted startup (100 ms after onStart) run. */
    private CoverManagerStartup launch(Intent intent) {
        CoverManagerStartup startup = Robolectric.buildActivity(CoverManagerStartup.class, intent).setup().get();
        // 200 ms covers the launcher's 100 ms delay, and an idleMainLooper call without a duration
        // would not run a delayed post.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return startup;
    }

    private Intent launcherIntent() {
        return mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
    }

    /** Runs the payment services the launcher starts, as Android would, until it finishes. */
    private void awaitFinished(final CoverManagerStartup startup) throws Exception {
        Await.until("the launcher to finish", new Await.Condition() {
            public boolean holds() throws Exception {
                Intent intent;
                // Robolectric only records startService calls, so draining the queue on each poll
                // starts every service requested since the last check.
                while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                    // An intent without an explicit component can't be mapped to a service class,
                    // so it is skipped and its action is not recorded.
                    if (intent.getComponent() != null) {
                        mServiceActions.add(intent.getAction());
                        mServices.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                                .asSubclass(Service.class), intent).create().startCommand(0, 1));
                    }
                }
                return startup.isFinishing();
            }
        });
    }

    @Test
    public void theRefusedAppTokenShowsTheServersTextAndClosingItEndsTheApp() throws Exception {
        final CoverManagerStartup startup = launch(launcherIntent());
        Await.until("the error dialog", new Await.Condition() {
            public boolean holds() {
                // The dialog appears only after the server's answer arrives on background work, so
                // the test polls rather than checking once.
                return ShadowDialog.getLatestDialog() != null;
            }
        });

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The server's text is followed by a blank line and the request to close the app.
        assertEquals("The app token is not valid for this server.\n\nPlease close the app.",
                shadowOf(dialog).getMessage().toString());
        // The app token was sent as a form field in the body of the first recorded auth request.
        assertTrue(StubServer.recordedRequests("/clientapi/v2/auth/app").get(0).get("body")
                .contains("app_token=placeholder-app-token"));
        // While the dialog is only showing, the activity stays open; pressing its button is what
        // ends it.
        assertFalse(startup.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(startup.isFinishing());
    }

    @Test
    public void withoutTheAppTokenMetaDataTheLauncherClosesAtOnce() throws Exception {
        Bundle metaData = mApp.getPackageManager().getActivityInfo(
                launcherIntent().getComponent(), PackageManager.GET_META_DATA).metaData;
        String token = metaData.getString("com.zenratra.startup.appToken");
        // Removing the key from this Bundle is what makes the launcher find no token, and the
        // finally block puts it back for later tests.
        metaData.remove("com.zenratra.startup.appToken");
        try {
            CoverManagerStartup startup = launch(launcherIntent());
            assertTrue(startup.isFinishing());
            assertNull(ShadowDialog.getLatestDialog());
            // No auth request was recorded: without a token the launcher closes before contacting
            // the server and without showing a dialog.
            assertTrue(StubServer.recordedRequests("/clientapi/v2/auth/app").isEmpty());
        } finally {
            metaData.putString("com.zenratra.startup.appToken", token);
        }
    }

    @Test
    public void behindTheCheckTheStorefrontStartsAndTheFirstLaunchRestoresLaterOnesSync() throws Exception {
        // The deep link's query parameters are expected to be passed on unchanged as string
        // extras, so page stays the string "3".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://keosk.example/open?mag_ext_id=ext-102&page=3"));
        CoverManagerStartup startup = launch(link);
        // Calling onAuthentified directly skips the server check, which the StubServer refuses, as
        // the first test shows.
        startup.onAuthentified("app-1");
        awaitFinished(startup);

        Intent storefront = shadowOf(startup).getNextStartedActivity();
        assertEquals(CoverManager.class.getName(), storefront.getComponent().getClassName());
        assertEquals("ext-102", storefront.getStringExtra("mag_ext_id"));
        assertEquals("3", storefront.getStringExtra("page"));
        assertEquals("app-1", DatabaseFacade.getActiveUser(null, mApp).getAppID());
        // This first launch restores purchases and does not synchronize them; the second launch
        // below expects the reverse.
        assertTrue(mServiceActions.contains(PaymentServiceActions.START_RESTORE.getActionString()));
        assertFalse(mServiceActions.contains(PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString()));
        // Background work writes these preferences after the launcher finishes, so they are
        // polled: a stored list size of 3 and a registration id with the checked prefix.
        Await.until("list size and push registration", new Await.Condition() {
            public boolean holds() {
                return mApp.getSharedPreferences("MyDataDocument", 0).getInt("magazineListSize", -1) == 3
                        && mApp.getSharedPreferences("messaging", 0).getString("registration_id", "").startsWith("424242424242:");
            }
        });

        // the next start is no first launch any more
        mServiceActions.clear();
        // Reset so the second start is a plain launch rather than another deep link.
        AppConfig.getInstance().setIsStartedFromDeeplink(false);
        CoverManagerStartup second = launch(launcherIntent());
        second.onAuthentified("app-1");
        awaitFinished(second);
        assertNull(shadowOf(second).getNextStartedActivity().getStringExtra("mag_ext_id"));
        // The list of actions is passed as the failure message, so a wrong flow shows which
        // services were started.
        assertTrue(mServiceActions.toString(), mServiceActions.contains(PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString()));
        assertFalse(mServiceActions.contains(PaymentServiceActions.START_RESTORE.getActionString()));
    }

    @Test
    public void aTokenWarningPageHoldsTheStartupUntilClosedAndAnExpiryDialogEndsTheApp() throws Exception {
        CoverManagerStartup startup = launch(launcherIntent());
        // The warning comes before onAuthentified, so the storefront must wait until the page is
        // closed.
        startup.onAppTokenWarning(new Date(), "keosk.example/renew", "Renew soon.");
        startup.onAuthentified("app-1");

        assertEquals(View.VISIBLE, startup.findViewById(R.id.web_view_layout).getVisibility());
        assertEquals("http://keosk.example/renew",
                shadowOf((WebView) startup.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertNull(shadowOf(startup).getNextStartedActivity());
        Button close = (Button) startup.findViewById(R.id.close_web_view_button);
        assertEquals("Close", close.getText().toString());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (0, 0) is dispatched instead of performClick; that alone closes
        // the page and starts the storefront.
        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNotNull(shadowOf(startup).getNextStartedActivity());
        awaitFinished(startup);

        CoverManagerStartup expired = launch(launcherIntent());
        // A null url still produces the dialog, and its Exit button is what ends the app.
        expired.onAppTokenExpired(new Date(), null, "The licence has expired.");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals("The licence has expired.", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(expired.isFinishing());
    }
}
