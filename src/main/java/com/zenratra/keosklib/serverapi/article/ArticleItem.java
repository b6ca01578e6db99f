/*
 * Holds one content element of an article as a tree: items nests child elements, and video items
 * give their origin and id.
 */
package com.zenratra.keosklib.serverapi.article;

import java.util.List;

/**
 * One element of an article's content: 1 text, 2 image, 3 video, 4 gallery, 5 box; galleries,
 * boxes and images hold child items.
 */
public class ArticleItem {

    /**
     * Compared ignoring case, so "YouTube" also counts.
     */
    private static final String YOUTUBE_ORIGIN = "youtube";

    private int type;

    private int semantic_element;

    private String text;

    private String url;

    private List<ArticleItem> items;

    private String video_origin;

    private String video_id;

    public int getType() {
        return type;
    }

    public int getSemanticElement() {
        return semantic_element;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public List<ArticleItem> getItems() {
        return items;
    }

    public boolean isYoutubeOrigin() {
        // Called on the constant, so a null video_origin gives false.
        return YOUTUBE_ORIGIN.equalsIgnoreCase(video_origin);
    }

    public String getVideoId() {
        return video_id;
    }
}
