/*
 * Checks that DownloadsActivity lists the issues recorded as downloaded for the active user, and
 * that its delete and cover taps become local broadcasts. Each run uses a fresh user and stores
 * two issues with the downloaded helper. It registers one receiver per action; each receiver
 * appends what it gets to mReceived, and the delete receiver also removes the download row, as the
 * app's CoverManager does. The test then lays out the list and reads its titles. It confirms a
 * delete through the dialog and then taps the remaining cover, checking the broadcasts' order and
 * payloads and that the screen finishes.
 */
package com.zenratra.keosklib.mainmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

    private Context mContext;
    /**
     * Broadcasts in the order they arrive; the test reads index 0 as the delete and index 1 as the
     * open, so the delete has to happen first.
     */
    private final List<Intent> mReceived = new ArrayList<Intent>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // a user of its own, so only this test's downloads are listed
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mContext, "app-" + UUID.randomUUID());
    }

    /** A downloaded issue as the download service records it. */
    private void downloaded(String magId, String title) {
        // Builds the CoverItem with Gson from JSON, with external id "ext-" plus the id and empty
        // cover URLs. The id and title are pasted in unescaped, so they must hold no quotes.
        CoverItem coverItem = new Gson().fromJson("{\"magazine_id\": \"" + magId + "\", \"magazine_external_id\": \"ext-" + magId
                + "\", \"owner_id\": 7, \"magazine_title\": \"" + title + "\", \"description\": \"\","
                + " \"xsmall_cover_img_url\": \"\", \"small_cover_img_url\": \"\", \"medium_cover_img_url\": \"\","
                + " \"large_cover_img_url\": \"\", \"xlarge_cover_img_url\": \"\"}", CoverItem.class);
        // Two rows are written: the magazine attribute row with the title, and the download row
        // that ties the issue to the active user with the current time.
        DatabaseFacade.addMagazineAttribute(mContext, coverItem);
        DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mContext)
                .insert(DatabaseFacade.getActiveUserID(mContext), magId, System.currentTimeMillis());
    }

    private void receive(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory("cover_manager_category");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceived.add(intent);
                // Removing the row here is what makes the list, reloaded after the broadcast, drop
                // the deleted issue.
                if (intent.getAction().equals("cover_manager_action_delete")) {
                    // what CoverManager.onUnloadButtonPressed does to the rows
                    CoverItem coverItem = (CoverItem) intent.getSerializableExtra("cover_manager_cover_item");
                    DownloadInterface downloads = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context);
                    downloads.delete(DatabaseFacade.getActiveUserID(context), coverItem.getMagId());
                }
            }
        }, filter);
    }

    private static List<String> titles(RecyclerView list) {
        // Measuring and laying out in a 1000 by 4000 pixel frame makes the RecyclerView bind its
        // rows, so getChildCount and getChildAt see them in row order.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.downloads_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsDownloadedIssuesAndOpensOrDeletesThemThroughBroadcasts() throws Exception {
        // Random suffixes keep these magazine ids apart from rows left by other runs in the same
        // database.
        String first = "d1-" + UUID.randomUUID();
        String second = "d2-" + UUID.randomUUID();
        downloaded(first, "Spring Issue");
        downloaded(second, "Summer Issue");
        receive("cover_manager_action_open");
        receive("cover_manager_action_delete");

        // The activity reads the download rows while it is being set up, so the rows and receivers
        // must exist before this call.
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.downloads_recycler_view);
        List<String> titles = titles(list);
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Spring Issue") && titles.contains("Summer Issue"));

        // delete asks first, then sends the delete broadcast and lists again
        int row = titles.indexOf("Summer Issue");
        // The index from titles is usable as a child index because titles reads the children in
        // order.
        list.getChildAt(row).findViewById(R.id.downloads_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this issue?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the main looper by 200 ms so the broadcast is delivered and the list reloads
        // before the checks below.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("cover_manager_action_delete", mReceived.get(0).getAction());
        assertEquals(second, ((CoverItem) mReceived.get(0).getSerializableExtra("cover_manager_cover_item")).getMagId());
        // Layout runs again so the rows of the reloaded list are bound before they are counted.
        titles = titles(list);
        assertEquals(1, titles.size());

        // a tap on a cover sends the open broadcast and closes the screen
        list.getChildAt(0).findViewById(R.id.downloads_image_view).performClick();
        // Idling the looper delivers the open broadcast, which becomes entry 1 after the earlier
        // delete.
        ShadowLooper.idleMainLooper();
        assertEquals("cover_manager_action_open", mReceived.get(1).getAction());
        assertEquals(first, ((CoverItem) mReceived.get(1).getSerializableExtra("cover_manager_cover_item")).getMagId());
        assertTrue(activity.isFinishing());
    }
}
