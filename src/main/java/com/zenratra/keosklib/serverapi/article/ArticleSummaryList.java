package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A magazine's article overview as the server sends it; Serializable, since it travels in
 * intent extras.
 */
public class ArticleSummaryList implements Serializable {

    /**
     * The fixed serialVersionUID keeps instances readable across intent extras while the fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    private String external_id;

    private long publish_timestamp;

    private int article_count_fixed;

    /**
     * This is an ArrayList rather than a List, because the field must be Serializable.
     */
    private ArrayList<ArticleSummary> articles;

    /**
     * The magazine's external id.
     */
    public String getExternalId() {
        return external_id;
    }

    public long getPublishTimestamp() {
        return publish_timestamp;
    }

    public int getArticleCountFixed() {
        return article_count_fixed;
    }

    public ArrayList<ArticleSummary> getArticles() {
        return articles;
    }
}
