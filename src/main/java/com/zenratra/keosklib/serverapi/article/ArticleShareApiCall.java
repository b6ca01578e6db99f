/*
 * Fetches the share links for one article, an article URL and a cover image URL, from the v1
 * client API. The raw JSON is cached in the MagListXML table with the request URL as its key.
 * shouldDownloadData keeps serving the cached row for ten minutes after its download date. When a
 * response arrives, onArticleApiCallResponseReceived parses the fresh body or, for an empty body,
 * the cached one. It replaces the cached row with any fresh body and reports an ArticleShareItem
 * to the generic listener.
 */
package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class ArticleShareApiCall extends AbstractGenericArticleApiCall<ArticleShareApiCall.ArticleShareItem> {

    private MagListXMLInterface mTempMagListXML = null;

    /**
     * 600000 ms, that is ten minutes.
     */
    private static final int CACHE_TIME = 1000 * 60 * 10;

    public ArticleShareApiCall(Context ctx, String articleExternalId) {
        super(ctx);
         setUrlString(Util.getServerUrlBase() + "/clientapi/v1/articles/" + articleExternalId + "/share_links");

        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(getContext());
    }

    /**
     * An empty response means the cached row is used; when there is none, the listener is told the
     * call was cancelled.
     */
    @Override
    protected void onArticleApiCallResponseReceived(String response, int statusCode) {
        List<MagListXML> listOfTempMagListXML = mTempMagListXML.select(getUrlString());

        ArticleShareItem articleShareItem = null;
        try {
            if ("".equals(response)) {
                if (listOfTempMagListXML != null && listOfTempMagListXML.size() != 0) {
                    articleShareItem = parseJson(new String(listOfTempMagListXML.get(0).getXml()));
                } else {
                    if (getGenericListener() != null) {
                        getGenericListener().onCallAborted(getUrlString(), true /*is cancelled*/, statusCode, null);
                    }
                }
            } else {
                articleShareItem = parseJson(response);
            }

            // Only fresh bodies are cached, so the stored download date records when the server
            // last answered.
            if (!"".equals(response)) {
                byte[] byteArs = response.getBytes();
                insertIntoDatabase(byteArs);
            }

            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), articleShareItem, statusCode);
            }
        } catch (JSONException | JsonParseException e) {
            e.printStackTrace();
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Only the first cached row for this URL is checked; a download date older than CACHE_TIME,
     * for example 11 minutes old, forces a new request.
     */
    @Override
    protected boolean shouldDownloadData() {
        boolean shouldDownload = true;
        List<MagListXML> listOfTempMagListXML = mTempMagListXML.select(getUrlString());
        if (listOfTempMagListXML.size() != 0) {
            shouldDownload = false;
            Date lastRefreshDate = listOfTempMagListXML.get(0).getDownloadDate();
            Date now = new Date();
            long diff = now.getTime() - lastRefreshDate.getTime();
            if (diff > CACHE_TIME) {
                shouldDownload = true;
            }
        }
        return shouldDownload;
    }

    /**
     * Deletes any row for this URL before inserting, which keeps one row per URL. The row is
     * stamped with the current time, which shouldDownloadData later compares against.
     */
    private void insertIntoDatabase(byte[] bytes){
        List<MagListXML> listOfTempMagListXML = mTempMagListXML.select(getUrlString());
        if (listOfTempMagListXML.size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }
        mTempMagListXML.insert(getUrlString(),
              bytes, 0L, new Date(System.currentTimeMillis()));
    }

    private ArticleShareItem parseJson(String dbJson) throws JSONException {
        Gson gson = new Gson();
        return gson.fromJson(dbJson, ArticleShareItem.class);
    }

    /**
     * Gson fills the two fields from the JSON keys of the same names, cover_image_url and
     * article_url.
     */
    public class ArticleShareItem implements Serializable{
        private static final long serialVersionUID = 1L;
        String cover_image_url;
        String article_url;

        public String getCoverImageUrl() {
            return cover_image_url;
        }

        public void setCoverImageUrl(String coverImageUrl) {
            this.cover_image_url = coverImageUrl;
        }

        public String getArticleUrl() {
            return article_url;
        }

        public void setArticleUrl(String articleUrl) {
            this.article_url = articleUrl;
        }

    }
}
