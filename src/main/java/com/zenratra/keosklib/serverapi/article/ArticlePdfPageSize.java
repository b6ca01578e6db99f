package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;

/**
 * The size of one PDF page that an article's areas are measured on.
 */
public class ArticlePdfPageSize implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field names match the server's JSON keys, so renaming them breaks parsing.
     */
    private int page_number;

    /**
     * Width and height are in the units the article areas on this page use.
     */
    private float width;

    private float height;

    public int getPageNumber() {
        return page_number;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
