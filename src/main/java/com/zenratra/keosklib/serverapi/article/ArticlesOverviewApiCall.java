/*
 * Fetches a magazine's article overview from the server and keeps the raw JSON for each magazine
 * in the database. When the response body is empty, it falls back to that stored copy.
 * shouldDownloadData uses the stored download date to decide whether a request is needed at all.
 * onArticleApiCallResponseReceived parses the body with Gson, stores fresh bodies, and passes the
 * parsed list to the generic listener wrapped in an ArticlesOverviewResponse. Both methods read
 * the same magazine row through the DAO in mMagazine, keyed by the database id rather than the
 * server id.
 */
package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.util.Util;

import database.ArticleOverview;
import database.Magazine;

import java.util.Date;

import org.json.JSONException;

public class ArticlesOverviewApiCall extends AbstractGenericArticleApiCall<ArticlesOverviewApiCall.ArticlesOverviewResponse> {

	/**
	 * Determines if overview shall be downloaded from server or not
	 */
	private static final long CACHE_TIME = 1000*60*10;
    private MagazineInterface mMagazine;
    /**
     * Database id of the magazine, used for every row lookup; the server id only goes into the
     * URL.
     */
    String mMagazineId;

    public ArticlesOverviewApiCall(Context context, String magazineServerId, String magazineDbId) {
		super(context);
        mMagazineId = magazineDbId;
		// The server id goes into the path, and the query flags ask the server for inline
		// formatting and video entries.
		setUrlString(Util.getServerUrlBase() + "/clientapi/v2/magazines/" + magazineServerId  + "/article_items?use_inline_formatting&add_videos");
        mMagazine = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
	}

    @Override
	protected void onArticleApiCallResponseReceived(String responseString, int httpStatusCode) {
		// A 404 is reported as an abort before the database is touched, so no placeholder magazine
		// row is created for a missing resource.
		if (httpStatusCode == 404)
		{
			if (getGenericListener() != null)
                getGenericListener().onCallAborted(getUrlString(), false, httpStatusCode, "Resource not found");
			return;
		}

		// Creates a placeholder row with zero and null values when none exists, so the select on
		// the next lines returns a magazine instead of null.
		if(mMagazine.select(mMagazineId) == null)
			mMagazine.insert(0, 0, mMagazineId, null, 0, 0, 0);

        ArticleSummaryList summary = null;

        ArticleOverview aos = mMagazine.select(mMagazineId).getArticleOverview();

        try
		{	
			// Processing returned content
            if(!"".equals(responseString))
            {
                summary = parseJson(responseString);
            }
            else
            {
                // An empty body with a stored overview reuses the cached JSON. With nothing
                // stored, summary stays null and the listener receives a response holding a null
                // list.
                if(aos != null)
                {
                    // Use cached version
                    summary = parseJson(new String(aos.getJson()));
                }
            }
            // Only a non-empty body is written back, together with the publish timestamp read from
            // the parsed content, so replaying the cached copy writes nothing.
            if(!"".equals(responseString)) insertIntoDatabase(responseString.getBytes(), summary.getPublishTimestamp());

            if (getGenericListener() != null)
            {
                ArticlesOverviewResponse res = new ArticlesOverviewResponse();
                res.setArticleSummaryList(summary);

                getGenericListener().onCallFinished(getUrlString(), res, httpStatusCode);
            }
        }
		catch (JSONException | JsonParseException e)
		{
            e.printStackTrace();
			if (getGenericListener() != null)
                getGenericListener().onCallAborted(getUrlString(), false, httpStatusCode, e.getLocalizedMessage());
		}
	}

    /**
     * Declares JSONException, but Gson reports parse errors with its own unchecked exceptions,
     * which the catch above handles as well.
     */
    private ArticleSummaryList parseJson(String jsonString) throws JSONException {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, ArticleSummaryList.class);
    }

    /**
     * Returns false only when a stored overview exists and was downloaded no more than CACHE_TIME
     * ago; in every other case a request is made.
     */
    @Override
    protected boolean shouldDownloadData() {

        Magazine magazine = mMagazine.select(mMagazineId);
        if(magazine != null)
        {
            ArticleOverview ao = mMagazine.select(mMagazineId).getArticleOverview();
            if(ao != null)
            {
                Date date = ao.getDownloadDate();
                // Article overview has been downloaded for this magazine
                // Check if overview is "fresh"
                long downloadEpoch = date.getTime();
                long currentDate = new Date().getTime();
                // CACHE_TIME is 1000*60*10 = 600000 ms. An overview fetched 11 minutes (660000 ms)
                // ago gives true and is downloaded again; one fetched 5 minutes ago gives false.
                return (currentDate - downloadEpoch > CACHE_TIME);
            }
        }

        return true;    // No data available for magazine
    }

    private void insertIntoDatabase(byte[] blob, long timestamp)
    {
        DatabaseFacade.insertOrUpdateArticleOverview(getContext(), mMagazineId, blob, timestamp);
    }

    /**
     * Carries the parsed list, which can be null, to the generic listener.
     */
    public static class ArticlesOverviewResponse {

        public ArticleSummaryList getArticleSummaryList() {
            return articleSummaryList;
        }

        public void setArticleSummaryList(ArticleSummaryList articleSummaryList) {
            this.articleSummaryList = articleSummaryList;
        }

        private ArticleSummaryList articleSummaryList;
    }

}
