/*
 * Holds a full article as deserialized from the article content JSON: identity, page range, flags,
 * access type, content items and metadata, all fixed at construction. The title is also exposed as
 * styled text that is built lazily from its HTML. Author and section lists are looked up in the
 * metadata entries by name.
 */
package com.zenratra.keosklib.serverapi.article;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.zenratra.keosklib.viewer.smarticle.helper.HtmlHelper;

import java.util.ArrayList;
import java.util.List;

public class ArticleContent {

    private final String external_id;
    private final String title;
    private final String cover_image_url;
    private final ArticleItem cover_image_item;
    private final long last_update_timestamp;
    private final int image_count;
    private final int video_count;
    private final int from_page;
    private final int to_page;
    private final boolean featured;
    private final boolean is_free;
    private final boolean is_ad;
    private final String access_type;
    private final List<ArticleItem> items;
    private final List<ArticleSummaryMetadata> metadata;

    /**
     * Cache for getSpannableTitle; it stays null while the title is null or empty, so those calls
     * return null every time.
     */
    private Spannable mSpannableTitle = null;
    
    /**
     * Lists are stored as passed, without copying, so later changes to them by the caller show
     * through the getters.
     */
    public ArticleContent(String external_id, String title, String cover_image_url, ArticleItem cover_image_item, long last_update_timestamp, int image_count, int video_count, int from_page, int to_page, boolean featured, boolean is_free, boolean is_ad, String access_type, String service_state, List<ArticleItem> items, List<ArticleSummaryMetadata> metadata) {
        this.external_id = external_id;
        this.title = title;
        this.cover_image_url = cover_image_url;
        this.cover_image_item = cover_image_item;
        this.last_update_timestamp = last_update_timestamp;
        this.image_count = image_count;
        this.video_count = video_count;
        this.from_page = from_page;
        this.to_page = to_page;
        this.featured = featured;
        this.is_free = is_free;
        this.is_ad = is_ad;
        this.access_type = access_type;
        this.items = items;
        this.metadata = metadata;
    }

    public String getExternalId() {
        return external_id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Converts the HTML title only once and reuses the result. One trailing newline left by the
     * conversion is deleted, so a title that converts to "Headline" followed by a newline yields
     * "Headline".
     */
    public Spannable getSpannableTitle() {
        if(mSpannableTitle == null){
            if(title != null && !title.equals("")){
                SpannableStringBuilder builder = (SpannableStringBuilder) HtmlHelper.fromHtml(title, true, true, false, false);
                if(builder.toString().endsWith("\n")){
                    builder.delete(builder.length()-1, builder.length());
                }
                mSpannableTitle = builder;
            }
        }
        return mSpannableTitle;
    }

    public String getCoverImageUrl() {
        return cover_image_url;
    }

    public ArticleItem getCoverImageItem() {
        return cover_image_item;
    }

    public long getLastUpdateTimestamp() {
        return last_update_timestamp;
    }

    public int getImageCount() {
        return image_count;
    }

    public int getVideoCount() {
        return video_count;
    }

    public int getFromPage() {
        return from_page;
    }

    public int getToPage() {
        return to_page;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isIsFree() {
        return is_free;
    }

    public boolean isIsAd() {
        return is_ad;
    }

    /**
     * Resolves the raw string through the enum lookup, so an unknown or missing value gives null
     * rather than throwing.
     */
    public ArticleSummary.AccessType getAccessType() {
        return ArticleSummary.AccessType.get(access_type);
    }

    public List<ArticleItem> getItems() {
        return items;
    }

    public List<ArticleSummaryMetadata> getMetadata() {
        return metadata;
    }

    /**
     * Returns the first "author" entry's values, or null if none or without metadata.
     */
    public ArrayList<String> getAuthors(){
        if (this.metadata == null) return null;
        for (ArticleSummaryMetadata asMetadata : metadata){
            if (asMetadata.metadata_name.equals("author")){
                return asMetadata.getValues();
            }
        }
        return null;
    }

    /**
     * Returns the values of the first entry named "section", or null when there is no metadata or
     * no such entry; names must match exactly.
     */
    public ArrayList<String> getSectionNames(){
        if (this.metadata == null) return null;
        for (ArticleSummaryMetadata asMetadata : metadata){
            if (asMetadata.metadata_name.equals("section")){
                return asMetadata.getValues();
            }
        }
        return null;
    }
    
    
    
}
