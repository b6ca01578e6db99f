/*
 * Stores and reads article JSON and per-magazine article overviews through two greenDAO DAOs taken
 * from one session when the object is built. Articles are found by external ID, while both deletes
 * work by magazine ID: they first load the matching rows as a list, then delete those entities in
 * one transaction. Inserts pass a null key, so the database assigns the row ID, which insert
 * returns.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.ArticleOverview;
import database.ArticleOverviewDao;
import database.Articles;
import database.ArticlesDao;
import database.DaoSession;

import java.util.Date;
import java.util.List;

/**
 * Article JSON by external article ID, and the article overview of each magazine.
 */
public class ArticlesGreenDAO implements ArticlesInterface {

    /**
     * Both DAOs come from the same DaoSession, so they share its identity cache.
     */
    private final ArticlesDao mArticlesDao;
    private final ArticleOverviewDao mArticleOverviewDao;

    public ArticlesGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        DaoSession session = databaseHelper.getConnectionGreenDao(context);
        mArticlesDao = session.getArticlesDao();
        mArticleOverviewDao = session.getArticleOverviewDao();
    }

    @Override
    public long insert(String magId, String articleExternalId, byte[] json, long lastUpdateTimestamp, Date downloadDate) {
        // The null first argument is the key; greenDAO lets SQLite assign the row ID and returns
        // it.
        return mArticlesDao.insert(new Articles(null, magId, articleExternalId, json, lastUpdateTimestamp, downloadDate));
    }

    @Override
    public Articles select(String articleExternalId) {
        // limit(1) keeps the result to one row even if several articles share the external ID;
        // with no order clause, which one comes first is not fixed.
        List<Articles> articles = mArticlesDao.queryBuilder().where(ArticlesDao.Properties.ExternalID.eq(articleExternalId)).limit(1).list();
        // An empty result gives null rather than an exception.
        return articles.isEmpty() ? null : articles.get(0);
    }

    @Override
    public void update(Articles articles) {
        // update writes by the entity's key, so the entity must carry the ID it got from insert or
        // select.
        mArticlesDao.update(articles);
    }

    @Override
    public void delete(String magId) {
        // Deleting the entities also drops them from the session cache.
        mArticlesDao.deleteInTx(mArticlesDao.queryBuilder().where(ArticlesDao.Properties.MagID.eq(magId)).list());
    }

    @Override
    public long insertOverview(String magId, byte[] json, long timestamp, Date downloadDate) {
        return mArticleOverviewDao.insert(new ArticleOverview(null, magId, json, timestamp, downloadDate));
    }

    @Override
    public void updateOverview(ArticleOverview articleOverview) {
        mArticleOverviewDao.update(articleOverview);
    }

    @Override
    public void deleteOverview(String magId) {
        // Magazine.getArticleOverview() loads by key, so the deleted rows must leave the cache too.
        mArticleOverviewDao.deleteInTx(mArticleOverviewDao.queryBuilder().where(ArticleOverviewDao.Properties.MagID.eq(magId)).list());
    }
}
