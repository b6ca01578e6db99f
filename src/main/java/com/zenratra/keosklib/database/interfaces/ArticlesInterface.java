package com.zenratra.keosklib.database.interfaces;

import database.ArticleOverview;
import database.Articles;

import java.util.Date;

/**
 * Article JSON by external article ID and the article overview of each magazine.
 */
public interface ArticlesInterface {

    /**
     * Returns the new row ID.
     */
    long insert(String magId, String articleExternalId, byte[] json, long lastUpdateTimestamp, Date downloadDate);

    /** The article with this external ID, or null. */
    Articles select(String articleExternalId);

    /**
     * The entity must already be stored, as returned by select.
     */
    void update(Articles articles);

    /** Deletes every article of the magazine. */
    void delete(String magId);

    /**
     * Returns the new overview row ID.
     */
    long insertOverview(String magId, byte[] json, long timestamp, Date downloadDate);

    void updateOverview(ArticleOverview articleOverview);

    /** Deletes the article overview of the magazine. */
    void deleteOverview(String magId);
}
