/*
 * Fetches one article's full content from the v2 client API and keeps the raw JSON in the local
 * articles table, keyed by external id. Before a request, shouldDownloadData decides whether the
 * stored copy can still be used, based on its access type, whether the magazine was purchased, and
 * its age. When a response arrives, onArticleApiCallResponseReceived parses either the new body
 * or, for an empty body, the stored JSON. It stores any new body and passes the result to the
 * generic listener wrapped in ArticleContentResponse.
 */
package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.util.Util;

import database.Articles;

import java.util.Date;

import org.json.JSONException;

public class ArticleContentApiCall extends AbstractGenericArticleApiCall<ArticleContentApiCall.ArticleContentResponse> {

   private String mExternalId;
   private String mMagazineId;

   public static class ArticleContentResponse{
      private ArticleContent articleContent;

      public ArticleContent getArticleContent() {
         return articleContent;
      }

      public void setArticleContent(ArticleContent articleContent) {
         this.articleContent = articleContent;
      }
   }

   private ArticlesInterface mArticlesGreenDAO;

   /**
    * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
    */
   private static final int CACHE_TIME = 1000 * 60 * 10;
   
   public ArticleContentApiCall(Context ctx, String magazineId, String articleExternalId) {
      super(ctx);

      mExternalId = articleExternalId;
      mMagazineId = magazineId;
      setUrlString(Util.getServerUrlBase() + "/clientapi/v2/articles/" + articleExternalId + "?teaser_as_items&title_as_item");

      mArticlesGreenDAO = DatabaseManager.getInstance().getDAOFactory().getArticlesDAO(ctx);
   }

   private void insertIntoDatabase(byte[] bytes, long lastUpdateTimestamp) {
      DatabaseFacade.insertOrUpdateArticles(getContext(), mMagazineId, mExternalId, bytes, lastUpdateTimestamp);
   }

   /**
    * An empty response means the stored row is used instead; when no row exists, the listener
    * still gets a response, but its content is null.
    */
   @Override
   protected void onArticleApiCallResponseReceived(String response, int statusCode) {
      Articles dbArticles = mArticlesGreenDAO.select(mExternalId);

      ArticleContent articleContent = null;
      try {
         if ("".equals(response)){
            if(dbArticles != null){
               articleContent = parseJson(new String(dbArticles.getJson()));
            }
         }else{
            articleContent = parseJson(response);
         }
         // Only a fresh body is stored, together with the timestamp parsed from it, so falling
         // back on the cache never rewrites the row.
         if (!"".equals(response)){
            byte[] byteArs = response.getBytes();
            insertIntoDatabase(byteArs, articleContent.getLastUpdateTimestamp());
         }
         if (getGenericListener() != null){
            ArticleContentResponse gcr = new ArticleContentResponse();
            gcr.setArticleContent(articleContent);
            getGenericListener().onCallFinished(getUrlString(), gcr, statusCode);
         }
      } catch (JSONException | JsonParseException e) {
         e.printStackTrace();
         if (getGenericListener() != null){
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
         }
      }
   }

   /**
    * Without a stored row the article is always downloaded. With one, a free article depends only
    * on cache age. A stored teaser is fetched again once the magazine is purchased, and stored
    * full content is fetched again while the magazine is not purchased. Otherwise a copy older
    * than CACHE_TIME, for example one stored 11 minutes ago, is fetched again.
    */
   @Override
   protected boolean shouldDownloadData() {
      boolean shouldDownload = true;
      boolean isPurchased = false;

      Articles dbArticles = mArticlesGreenDAO.select(mExternalId);
      if(dbArticles != null){
         shouldDownload =  false;
         try {
            ArticleContent articleContent = parseJson(new String(dbArticles.getJson()));
            isPurchased = articleContent.isIsFree();
            if(!isPurchased){
               if(articleContent.getAccessType() == ArticleSummary.AccessType.TEASER && DatabaseFacade.wasMagazinePurchased(null, getContext(), mMagazineId)){
                  shouldDownload = true;
               }else if(articleContent.getAccessType() == ArticleSummary.AccessType.FULL && !DatabaseFacade.wasMagazinePurchased(null, getContext(), mMagazineId)){
                  shouldDownload = true;
               }
            }
         } catch (JSONException | JsonParseException e) {
            e.printStackTrace();
         }

         if(!shouldDownload){
            Date lastRefreshDate = dbArticles.getDownloadDate();
            Date now = new Date();
            long diff = now.getTime() - lastRefreshDate.getTime();
            if(diff > CACHE_TIME){
               shouldDownload =  true;
            }
         }
      }
      return shouldDownload;
   }

   private ArticleContent parseJson(String dbJson) throws JSONException {
      Gson gson = new Gson();
      return gson.fromJson(dbJson, ArticleContent.class);
   }

}
