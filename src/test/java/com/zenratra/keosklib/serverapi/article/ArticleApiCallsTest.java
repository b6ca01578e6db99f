/*
 * Checks three article calls against the stub server: the issue's article overview, the content of
 * one article, and its share links. Each call runs through CallRecorder, which blocks until
 * finished, aborted or resend is reported, and the test then reads its public fields. The tests
 * cover the parsed fields of a locked and of a free issue, an issue without articles, and the
 * ten-minute URL cache of the share call. A final test sends an HTML error page in place of JSON.
 * The cache test turns the server to failing so that a correct second answer can only come from
 * the earlier fetch.
 */
package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.zenratra.keosklib.serverapi.CallRecorder;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArticleApiCallsTest {

    private Context mContext;

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
        // Refreshed before each test to the Robolectric application that every call is built with.
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theArticleListOfALockedIssueHoldsTeasers() throws Exception {
        // The overview call takes the issue's external id first and then its id; this issue is
        // expected to be locked, so its articles carry teasers only.
        CallRecorder<ArticlesOverviewApiCall.ArticlesOverviewResponse> recorder = new CallRecorder<ArticlesOverviewApiCall.ArticlesOverviewResponse>()
                .run(new ArticlesOverviewApiCall(mContext, "ext-102", "102"));

        assertTrue(recorder.finished);
        ArticleSummaryList list = recorder.response.getArticleSummaryList();
        assertEquals("ext-102", list.getExternalId());
        assertEquals(2, list.getArticleCountFixed());
        assertEquals(1780272000000L, list.getPublishTimestamp());
        ArticleSummary first = list.getArticles().get(0);
        assertEquals("art-102-1", first.getExternalId());
        // The summary title stays raw HTML markup, while the content call further down is checked
        // through its spannable title, which holds plain text.
        assertEquals("<p><b>Travel</b></p>Islands in summer", first.getTitle());
        assertEquals("Five islands you can reach by ferry.", first.getTeaser());
        assertEquals(ArticleSummary.AccessType.TEASER, first.getAccessType());
        // Page sizes and areas are looked up by page number: page 1 gives the PDF size, and page 2
        // holds one area of this article.
        assertEquals(842f, first.getArticlePdfPageSize(1).getHeight(), 0f);
        assertEquals(1, first.getArticleAreasForPage(2).size());
    }

    @Test
    public void anArticleOfAFreeIssueComesInFull() throws Exception {
        // The content call takes the issue id first and the article id second.
        CallRecorder<ArticleContentApiCall.ArticleContentResponse> recorder = new CallRecorder<ArticleContentApiCall.ArticleContentResponse>()
                .run(new ArticleContentApiCall(mContext, "101", "art-101-1"));

        assertTrue(recorder.finished);
        ArticleContent article = recorder.response.getArticleContent();
        assertEquals("art-101-1", article.getExternalId());
        assertEquals(ArticleSummary.AccessType.FULL, article.getAccessType());
        assertEquals("Planting in March", article.getSpannableTitle().toString());
        assertEquals("Ann Field", article.getAuthors().get(0));
        assertEquals("Gardening", article.getSectionNames().get(0));
        // Item types are plain ints: the cover item is expected as type 2 and the body text as
        // type 1.
        assertEquals(2, article.getCoverImageItem().getType());
        ArticleItem body = article.getItems().get(3);
        assertEquals(1, body.getType());
        assertEquals("<p>Start with peas and broad beans: they like the cold soil of early spring.</p>", body.getText());
        // Index 2 is an image whose URL comes back absolute, on the stub server's host and port.
        assertEquals("https://localhost:8443/clientapi/v1/images/article_101.png", article.getItems().get(2).getUrl());
    }

    @Test
    public void anIssueWithoutArticlesIsAbortedAsNotFound() throws Exception {
        CallRecorder<ArticlesOverviewApiCall.ArticlesOverviewResponse> recorder = new CallRecorder<ArticlesOverviewApiCall.ArticlesOverviewResponse>()
                .run(new ArticlesOverviewApiCall(mContext, "ext-201", "201"));

        // An issue with no articles is not delivered as an empty list but as an abort carrying the
        // server's 404 and its error text.
        assertTrue(recorder.aborted);
        assertEquals(404, recorder.statusCode);
        assertEquals("Resource not found", recorder.error);
    }

    @Test
    public void theShareLinksAreTakenFromTheUrlCacheOnceFetched() throws Exception {
        String path = "/clientapi/v1/articles/art-101-2/share_links";
        CallRecorder<ArticleShareApiCall.ArticleShareItem> recorder = new CallRecorder<ArticleShareApiCall.ArticleShareItem>()
                .run(new ArticleShareApiCall(mContext, "art-101-2"));
        assertEquals("https://localhost:8443/share/articles/art-101-2", recorder.response.getArticleUrl());
        assertNotNull(recorder.response.getCoverImageUrl());
        // Counted after the first call, so the second call is measured against this number, not
        // against zero.
        int requests = StubServer.recordedRequests(path).size();

        // within ten minutes the call sends nothing and answers from the cache
        StubServer.setFailing(true);
        // A failing server would make any call that reached it fail, so a filled article URL here
        // shows the answer came from the earlier fetch.
        recorder = new CallRecorder<ArticleShareApiCall.ArticleShareItem>().run(new ArticleShareApiCall(mContext, "art-101-2"));
        assertEquals("https://localhost:8443/share/articles/art-101-2", recorder.response.getArticleUrl());
        assertEquals(requests, StubServer.recordedRequests(path).size());
    }

    @Test
    public void anErrorPageInsteadOfJsonAbortsTheArticleCalls() throws Exception {
        // ids of their own, so nothing cached by other tests answers in the server's place
        StubServer.setAnswer(502, "<html><body>Bad Gateway</body></html>");

        // Each of the three calls must report an abort for the 502 HTML answer, not a finish.
        assertTrue(new CallRecorder<ArticlesOverviewApiCall.ArticlesOverviewResponse>()
                .run(new ArticlesOverviewApiCall(mContext, "ext-error-page", "error-page")).aborted);
        assertTrue(new CallRecorder<ArticleContentApiCall.ArticleContentResponse>()
                .run(new ArticleContentApiCall(mContext, "error-page", "art-error-page")).aborted);
        assertTrue(new CallRecorder<ArticleShareApiCall.ArticleShareItem>()
                .run(new ArticleShareApiCall(mContext, "art-error-page")).aborted);
    }
}
