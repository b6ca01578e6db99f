package com.zenratra.keosklib.serverapi.viewer;

import com.google.gson.Gson;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchContentsApiCallTest {

    private volatile ArrayList<SearchContentsApiCall.SearchContent> mResults;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void aWordInTheArticlesOfAnIssueIsFoundAndHighlighted() throws Exception {
        CoverItem cover = new Gson().fromJson("{\"magazine_id\": \"102\", \"magazine_external_id\": \"ext-102\","
                + " \"articles_enabled\": true, \"article_count\": 2}", CoverItem.class);
        SearchContentsApiCall call = new SearchContentsApiCall(RuntimeEnvironment.getApplication(), cover);
        call.setSearchListener(new SearchContentsApiCall.SearchContentsInterface() {
            @Override
            public void onSearchFinished(ArrayList<SearchContentsApiCall.SearchContent> pages) {
                mResults = pages;
            }
        });
        call.startSearch("islands");
        Await.until("the search results", new Await.Condition() {
            @Override
            public boolean holds() {
                return mResults != null;
            }
        });

        // the issue is locked, so only the teasers are searched: one article mentions islands
        assertEquals(1, mResults.size());
        SearchContentsApiCall.SearchContent result = mResults.get(0);
        assertEquals("art-102-1", result.getExternalId());
        assertEquals(1, result.getFromPage());
        assertEquals("Travel", result.getSectionNames()[0]);
        // every match in the snippet is coloured, written as the first match is
        String highlighted = String.format(RuntimeEnvironment.getApplication().getString(R.string.search_color), "Islands");
        assertTrue(result.getContent().contains(highlighted + " you can reach by"));
    }
}
