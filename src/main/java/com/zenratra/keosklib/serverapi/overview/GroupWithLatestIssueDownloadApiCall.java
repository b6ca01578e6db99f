/*
 * Requests the group list with each group's latest issues from a fixed URL, and turns the JSON
 * answer into a list of GroupWithLatestIssueResponse for the generic listener. All outcomes go
 * through the response handler. With no listener it does nothing. A status of 400 or more, or an
 * empty body, goes to onCallAborted with the server's error text. A body that Gson can read goes
 * to onCallFinished, and a parse failure is logged and also aborts. Group and
 * GroupWithLatestIssueResponse are plain Gson targets whose field names match the JSON keys.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Fetches the magazine groups, each with its latest issues, for the shop menu.
 */
public class GroupWithLatestIssueDownloadApiCall extends AbstractGenericOverviewApiCall<List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse>> {

    private static final String LOG_TAG = GroupWithLatestIssueDownloadApiCall.class.getSimpleName();

    public GroupWithLatestIssueDownloadApiCall(Context context) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/groups/latest_issues");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String response, int responseCode) {
        // Without a listener the response is dropped, because every outcome is reported only
        // through it.
        if (getGenericListener() == null) {
            return;
        }
        // Errors and empty answers are aborts: the listeners take a finished list as non-null.
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST || "".equals(response)) {
            getGenericListener().onCallAborted(getUrlString(), false, responseCode, Util.parseErrorJson(response));
            return;
        }
        try {
            // The TypeToken keeps the generic element type at runtime, so Gson builds
            // GroupWithLatestIssueResponse objects instead of untyped maps.
            List<GroupWithLatestIssueResponse> groups = new Gson().fromJson(response,
                    new TypeToken<List<GroupWithLatestIssueResponse>>() { }.getType());
            getGenericListener().onCallFinished(getUrlString(), groups, responseCode);
        } catch (JsonParseException e) {
            Log.e(LOG_TAG, "groups could not be parsed: " + e.getLocalizedMessage());
            getGenericListener().onCallAborted(getUrlString(), false, responseCode, e.getLocalizedMessage());
        }
    }

    /**
     * One magazine group; field names are the server's JSON keys.
     */
    public static class Group {

        private String id;

        private String external_id;

        private String title;

        public String getId() {
            return id;
        }

        public String getExternal_id() {
            return external_id;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class GroupWithLatestIssueResponse {

        private Group group;

        /**
         * Gson fills this from the latest_issues array, and it stays null when that key is absent
         * from a group entry.
         */
        private List<CoverItem> latest_issues;

        public Group getGroup() {
            return group;
        }

        public List<CoverItem> getLatest_issues() {
            return latest_issues;
        }
    }
}
