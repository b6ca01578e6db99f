package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named list of values of an article, e.g. "author" or "section".
 */
public class ArticleSummaryMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    // read directly by ArticleSummary and ArticleContent
    String metadata_name;

    /**
     * This is an ArrayList rather than a List, so the class stays Serializable.
     */
    private ArrayList<String> values;

    public String getName() {
        return metadata_name;
    }

    public ArrayList<String> getValues() {
        return values;
    }
}
