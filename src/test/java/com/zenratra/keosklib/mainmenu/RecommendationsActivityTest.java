/*
 * Checks RecommendationsActivity against the app settings held in AppConfig. The settings JSON
 * from StubServer is parsed into AuthenticationAppSettings and stored before the activity is
 * built. The first test reads the second row's texts, waits for its icon to load as a
 * RoundedBitmapDrawable, and expects a tap on its download button to start an ACTION_VIEW intent
 * with the store link. The second test edits the JSON so that the first link is empty and the
 * second has a market scheme. With Robolectric told to check that activities resolve, it expects a
 * hidden button and no started activity.
 */
package com.zenratra.keosklib.mainmenu;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.stubserver.StubServer;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsActivityTest {

    @After
    public void tearDown() {
        // AppConfig outlives the test
        AppConfig.getInstance().setAppSettings(null);
    }

    @Test
    public void listsTheRecommendedAppsOfTheSettingsAndOpensTheirStoreLink() throws Exception {
        // The server has to be running both for appSettingsJson and for the icon requests the rows
        // make later.
        StubServer.start();
        // the settings an accepted app token would bring, parsed as the app parses them
        AuthenticationAppSettings settings = new Gson().fromJson(StubServer.appSettingsJson(), AuthenticationAppSettings.class);
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setAppSettings(settings);

        // The list is filled from AppConfig while the activity is set up, so the settings must be
        // stored before this.
        RecommendationsActivity activity = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recommendations_recycler_view);
        // Layout binds the rows; the settings JSON holds two recommendations, the same two indexes
        // that the second test edits.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Keosk Weather", ((TextView) row.findViewById(R.id.recommendation_title)).getText().toString());
        assertEquals("Forecasts for your town.", ((TextView) row.findViewById(R.id.recommendation_description)).getText().toString());

        // the icon comes from the server and gets round corners
        final ImageView icon = (ImageView) row.findViewById(R.id.recommendation_image_view);
        // The icon loads asynchronously, so the test waits for the rounded drawable instead of
        // checking once.
        Await.until("rounded icon", new Await.Condition() {
            @Override
            public boolean holds() {
                return icon.getDrawable() instanceof RoundedBitmapDrawable;
            }
        });

        View button = row.findViewById(R.id.recommendation_download_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The shadow records the intent that the click started, so its action and data can be
        // checked without opening anything.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenratra.weather", started.getDataString());
    }

    @Test
    public void aStoreLinkThatIsEmptyOrThatNoAppOpensLeavesTheListRunning() throws Exception {
        StubServer.start();
        // Parsed into a mutable JSON tree so the link fields can be overwritten before Gson binds
        // them to AuthenticationAppSettings.
        JsonObject json = new JsonParser().parse(StubServer.appSettingsJson()).getAsJsonObject();
        JsonArray recommendations = json.getAsJsonArray("recommendations");
        // An empty link is expected to hide that row's download button.
        recommendations.get(0).getAsJsonObject().addProperty("recommendation_play_store_link", "");
        // No activity resolves this link while activity checking is on.
        recommendations.get(1).getAsJsonObject().addProperty("recommendation_play_store_link", "market://details?id=com.zenratra.weather");
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setAppSettings(new Gson().fromJson(json, AuthenticationAppSettings.class));
        // no store app on this device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        RecommendationsActivity activity = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recommendations_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // Row 0 holds the recommendation whose link was set empty above.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.recommendation_download_button).getVisibility());
        list.getChildAt(1).findViewById(R.id.recommendation_download_button).performClick();
        // Null means the click on the unresolvable link started nothing, and the test reaching
        // this line shows the activity kept running.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
