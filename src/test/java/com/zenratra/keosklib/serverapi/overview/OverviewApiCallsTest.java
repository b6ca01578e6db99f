/*
 * Tests the overview calls: the magazine list size, the groups with their newest issue, and the
 * per-group ads. The list-size call gets no listener here. It writes the size into the
 * "MyDataDocument" preferences under the key it is given, so runListSizeCall waits for that key to
 * appear. The other calls go through CallRecorder. The last test shows a failing server reaching
 * the listener as an abort.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.serverapi.CallRecorder;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OverviewApiCallsTest {

    /**
     * Requests to this path are counted before and after the second list-size run to show that it
     * sent none.
     */
    private static final String LIST_SIZE_PATH = "/clientapi/v1/magazines/branded_app/list_size";

    private Context mContext;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theListSizeGoesIntoThePreferencesAndIsTakenFromTheCacheForTenMinutes() throws Exception {
        runListSizeCall();
        // The stub data is expected to give a size of 3.
        assertEquals(3, mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getInt("magazineListSize", -1));
        int requests = StubServer.recordedRequests(LIST_SIZE_PATH).size();

        // the server now has no issues, but the cached size is still fresh: no request goes out
        StubServer.setEmptyLists(true);
        // Removing the key is needed because runListSizeCall waits for it to exist; if it were
        // left in place the wait would end at once and prove nothing about the second call.
        mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).edit().remove("magazineListSize").commit();
        runListSizeCall();
        // The value written again is the earlier 3, not a size taken from the now empty lists.
        assertEquals(3, mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getInt("magazineListSize", -1));
        assertEquals(requests, StubServer.recordedRequests(LIST_SIZE_PATH).size());
    }

    private void runListSizeCall() throws Exception {
        // The second argument is the preferences key the size is written under.
        new MagazineListSizeApiCall(mContext, "magazineListSize").executeOnThreadPool();
        Await.until("the list size stored", new Await.Condition() {
            @Override
            public boolean holds() {
                // Uses contains rather than checking a value, so any stored size, even 0, ends the
                // wait.
                return mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).contains("magazineListSize");
            }
        });
    }

    @Test
    public void eachGroupComesWithItsNewestIssue() throws Exception {
        CallRecorder<List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse>> recorder =
                new CallRecorder<List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse>>()
                        .run(new GroupWithLatestIssueDownloadApiCall(mContext));

        assertTrue(recorder.finished);
        List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse> groups = recorder.response;
        assertEquals(2, groups.size());
        // Groups carry a string internal id ("1") and an external id ("grp-1"); the external id is
        // the form the push config test uses.
        GroupWithLatestIssueDownloadApiCall.Group monthly = groups.get(0).getGroup();
        assertEquals("1", monthly.getId());
        assertEquals("grp-1", monthly.getExternal_id());
        assertEquals("Monthly", monthly.getTitle());
        assertEquals(1, groups.get(0).getLatest_issues().size());
        // Issues inside a group are identified by their magazine external id, the same "ext-102"
        // that the article overview call takes.
        assertEquals("ext-102", groups.get(0).getLatest_issues().get(0).getMagazineExternalId());
        assertEquals("Specials", groups.get(1).getGroup().getTitle());
    }

    @Test
    public void theAdsAreKeyedByGroupId() throws Exception {
        // The ads come back as a map from group id to image URL.
        CallRecorder<HashMap<String, String>> recorder = new CallRecorder<HashMap<String, String>>().run(new GroupsAdApiCall(mContext));

        assertTrue(recorder.finished);
        assertEquals(2, recorder.response.size());
        // The keys are the internal group ids "1" and "2", not the external ones.
        assertEquals("https://localhost:8443/clientapi/v1/images/ad_group_1.png", recorder.response.get("1"));
        assertEquals("https://localhost:8443/clientapi/v1/images/ad_group_2.png", recorder.response.get("2"));
    }

    @Test
    public void aServerErrorReachesTheListenerAsAnAbortWithTheServersText() throws Exception {
        // With the failing switch on, a 503 and the server's text are expected to arrive as the
        // status code and error string of onCallAborted.
        StubServer.setFailing(true);
        CallRecorder<HashMap<String, String>> recorder = new CallRecorder<HashMap<String, String>>().run(new GroupsAdApiCall(mContext));

        assertTrue(recorder.aborted);
        assertEquals(503, recorder.statusCode);
        assertEquals("The server is unavailable (test switch).", recorder.error);
    }
}
