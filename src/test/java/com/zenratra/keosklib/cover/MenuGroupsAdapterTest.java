/*
 * Checks that MenuGroupsAdapter puts one row ahead of the groups it is given and that a click on
 * each row reaches the delegate. Two groups are parsed from JSON, and each row is created, bound
 * and clicked in turn; the collected titles and delegate calls are then compared in row order.
 */
package com.zenratra.keosklib.cover;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenratra.keosklib.cover.interfaces.MenuGroupsDelegateInterface;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The menu's shop groups as CoverManager shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuGroupsAdapterTest {

    @Test
    public void aFirstRowForAllIssuesThenOneRowPerGroupEachHandingItsChoiceOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gson fills the list from JSON, with the TypeToken keeping the element type; the groups
        // carry ids 1 and 2 and external ids grp-1 and grp-2.
        ArrayList<GroupWithLatestIssueDownloadApiCall.Group> groups = new Gson().fromJson(
                "[{\"id\": \"1\", \"external_id\": \"grp-1\", \"title\": \"Monthly\"},"
                        + " {\"id\": \"2\", \"external_id\": \"grp-2\", \"title\": \"Specials\"}]",
                new TypeToken<ArrayList<GroupWithLatestIssueDownloadApiCall.Group>>() {
                }.getType());
        final List<String> choices = new ArrayList<String>();
        MenuGroupsAdapter adapter = new MenuGroupsAdapter(groups, activity, new MenuGroupsDelegateInterface() {
            public void showAllGroupsCovers() {
                choices.add("all");
            }

            public void showGroupCovers(String groupId) {
                choices.add(groupId);
            }
        });

        // Two groups give three rows: the leading row plus one per group.
        assertEquals(3, adapter.getItemCount());
        List<String> titles = new ArrayList<String>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // A new holder per position, with view type 0 for every row, so each title read comes
            // from its own binding.
            MenuGroupsAdapter.GroupViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, position);
            titles.add(((TextView) holder.itemView).getText().toString());
            holder.itemView.performClick();
        }

        assertEquals("[All issues, Monthly, Specials]", titles.toString());
        // The leading row calls showAllGroupsCovers, and the others pass the group's id, 1 and 2,
        // not its external id.
        assertEquals("[all, 1, 2]", choices.toString());
    }
}
