package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;

/**
 * The size of an article's cover image.
 */
public class ArticleCoverImageInfo implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable while the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private int width;

    private int height;
}
