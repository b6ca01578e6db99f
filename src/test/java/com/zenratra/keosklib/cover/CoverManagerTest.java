package com.zenratra.keosklib.cover;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.newstorefront.NewStorefrontFragment;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storefront as the startup leaves it after authentication: app settings from the server's
 * data, a user as onAuthentified creates it, and both services bound.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverManagerTest {

    private Application mApp;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mApp, "app-" + UUID.randomUUID());
        // what the startup takes from the manifest before it starts the storefront
        AppConfig.getInstance(mApp).setAppToken("placeholder-app-token");
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        settings(null);
    }

    @After
    public void tearDown() {
        StubServer.setEmptyLists(false);
        AppConfig.getInstance().setAppSettings(null);
    }

    /** The settings an accepted app token would bring, with the publisher's website if given. */
    private void settings(String weblink) {
        JsonObject json = new JsonParser().parse(StubServer.appSettingsJson()).getAsJsonObject();
        if (weblink != null) {
            json.addProperty("weblink_url", weblink);
        }
        AppConfig.getInstance(mApp).setAppSettings(new Gson().fromJson(json, AuthenticationAppSettings.class));
    }

    /** Android creates the services and hands their binders to the activity that binds them. */
    private void runService(Class<? extends Service> type) {
        Intent intent = new Intent(mApp, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, type), service.onBind(intent));
    }

    private CoverManager start(Intent intent) throws Exception {
        runService(MagazineDownloadService.class);
        runService(CoverTasksService.class);
        return Robolectric.buildActivity(CoverManager.class, intent).setup().get();
    }

    private static String text(CoverManager activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static NewStorefrontFragment storefront(CoverManager activity) {
        return (NewStorefrontFragment) activity.getSupportFragmentManager().findFragmentByTag("CurrentFragment");
    }

    /** Waits until the storefront got a cover list, and gives its external ids. */
    private static String covers(final CoverManager activity) throws Exception {
        Await.until("covers", new Await.Condition() {
            public boolean holds() {
                return storefront(activity).getCoverItemList() != null;
            }
        });
        StringBuilder ids = new StringBuilder();
        for (CoverItem cover : storefront(activity).getCoverItemList().getCoverItems()) {
            ids.append(ids.length() == 0 ? "" : ",").append(cover.getMagazineExternalId());
        }
        return ids.toString();
    }

    @Test
    public void showsTheServersCoversAndThePublishersWebsite() throws Exception {
        settings(StubServer.BASE_URL + "/pages/about");
        CoverManager activity = start(new Intent(mApp, CoverManager.class));
        assertEquals("ext-102,ext-201,ext-101", covers(activity));
        RecyclerView archive = (RecyclerView) activity.findViewById(R.id.storefront_view_archive);
        assertEquals(3, archive.getAdapter().getItemCount());
        assertEquals("Summer Issue", text(activity, R.id.storefront_view_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storefront_view_cover).getVisibility());

        // the e-paper list comes first; the website tab shows the publisher's page
        ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.new_storefront_flipper_container);
        assertEquals(1, pages.getDisplayedChild());
        activity.findViewById(R.id.new_storefront_toolbar_website).performClick();
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(StubServer.BASE_URL + "/pages/about", shadowOf((WebView) pages.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void anEmptyServerListShowsNoCover() throws Exception {
        StubServer.setEmptyLists(true);
        CoverManager activity = start(new Intent(mApp, CoverManager.class));
        assertEquals("", covers(activity));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.storefront_view_archive)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.storefront_view_cover).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.storefront_view_read).getVisibility());
    }
}
