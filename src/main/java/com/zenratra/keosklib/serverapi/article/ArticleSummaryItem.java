package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;

/**
 * One text of an article summary (title, teaser ...), told apart by its semantic element.
 */
public class ArticleSummaryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This value tells title, teaser and the other texts apart. The type id is kept separately.
     */
    private int semantic_element;

    private int type_id;

    private String text;

    public int getSemanticElement() {
        return semantic_element;
    }

    public int getTypeId() {
        return type_id;
    }

    /**
     * The text is null when the server sends no text.
     */
    public String getText() {
        return text;
    }
}
