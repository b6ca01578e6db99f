/*
 * Searches the articles of a locked issue through SearchContentsApiCall and checks the snippets it
 * returns. The helper search builds a CoverItem from JSON and sets a listener that stores the
 * result list in a volatile field. It then starts the search and waits with Await until the list
 * arrives. highlighted formats a word with the app's search_color string, the form in which a
 * match is expected inside a snippet.
 */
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

    /**
     * Set by onSearchFinished and polled by the wait, so it is volatile. Null means no result yet.
     */
    private volatile ArrayList<SearchContentsApiCall.SearchContent> mResults;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    /** Searches issue 102's articles (teasers only, as it is locked). */
    private void search(String word) throws Exception {
        // Cleared before each search because the wait ends on a non-null list. Without this, the
        // second search in a test would return at once with the first search's results.
        mResults = null;
        CoverItem cover = new Gson().fromJson("{\"magazine_id\": \"102\", \"magazine_external_id\": \"ext-102\","
                + " \"articles_enabled\": true, \"article_count\": 2}", CoverItem.class);
        SearchContentsApiCall call = new SearchContentsApiCall(RuntimeEnvironment.getApplication(), cover);
        call.setSearchListener(new SearchContentsApiCall.SearchContentsInterface() {
            @Override
            public void onSearchFinished(ArrayList<SearchContentsApiCall.SearchContent> pages) {
                mResults = pages;
            }
        });
        call.startSearch(word);
        Await.until("the search results", new Await.Condition() {
            @Override
            public boolean holds() {
                return mResults != null;
            }
        });
    }

    /**
     * For "ferry" this puts "ferry" into the search_color format, giving the exact text expected
     * around that match.
     */
    private static String highlighted(String word) {
        return String.format(RuntimeEnvironment.getApplication().getString(R.string.search_color), word);
    }

    @Test
    public void aWordInTheArticlesOfAnIssueIsFoundAndHighlighted() throws Exception {
        search("islands");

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

    @Test
    public void theSnippetHoldsAMatchAtTheStartOrTheEndOfTheText() throws Exception {
        // the article's text is its title "Islands in summer" and its teaser
        search("islands");
        assertTrue(mResults.get(0).getContent().startsWith(highlighted("Islands") + " in summer"));

        // The second search uses the same cover. Its match ends the teaser, so the snippet ends
        // with the highlighted word followed by the full stop.
        search("ferry");
        assertEquals(1, mResults.size());
        assertTrue(mResults.get(0).getContent().endsWith("you can reach by " + highlighted("ferry") + "."));
    }
}
