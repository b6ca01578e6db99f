/*
 * Holds an article summary: page range, flags, access type, content items, metadata, PDF page
 * sizes and article areas grouped by page number. The title and teaser are picked from the items
 * by their semantic element and type id numbers, and the section name can be put in front of the
 * title as HTML. mergeArticleAreas takes the rendered PDF size and rewrites each page's area list
 * in place. It scales the areas, merges overlapping ones and tags each with this article's
 * external id.
 */
package com.zenratra.keosklib.serverapi.article;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ArticleSummary implements Serializable {

   public static String COVER_ARTICLE_EXTERNAL_ID = "-101";

   private static final long serialVersionUID = 1L;
   private final String external_id;
   private final String cover_image_url;
   private final ArticleCoverImageInfo cover_image_info;
   private final long last_update_timestamp;
   private final int image_count;
   private final int video_count;
   private final int from_page;
   private final int to_page;
   private final String featured;
   private final boolean is_free;
   private final boolean is_ad;
   private final String access_type;
   /**
    * Keys are page numbers as decimal strings, for example "3"; mergeArticleAreas replaces each
    * list with scaled and merged copies.
    */
   private Map<String, ArrayList<ArticleArea>> areas;
   /**
    * Not set by the constructor, so the title, teaser and metadata lookups check items and
    * metadata for null.
    */
   private ArrayList<ArticleSummaryItem> items;
   private ArrayList<ArticleSummaryMetadata> metadata;
   private final ArrayList<ArticlePdfPageSize> pdf_page_sizes;
   /**
    * Cache for getTitleNonFormatted; it stays null while no item matches, so each such call scans
    * the items again.
    */
   private String mNonFormattedTitle;

   public ArticleSummary(String external_id, String cover_image_url,
                         ArticleCoverImageInfo cover_image_info, long last_update_timestamp, int image_count,
                         int video_count, int from_page, int to_page, String featured, boolean is_free, boolean is_ad,
                         String access_type, Map<String, ArrayList<ArticleArea>> areas_by_page,
                         ArrayList<ArticlePdfPageSize> pdf_page_sizes) {
      super();
      this.external_id = external_id;
      this.cover_image_url = cover_image_url;
      this.cover_image_info = cover_image_info;
      this.last_update_timestamp = last_update_timestamp;
      this.image_count = image_count;
      this.video_count = video_count;
      this.from_page = from_page;
      this.to_page = to_page;
      this.featured = featured;
      this.is_free = is_free;
      this.is_ad = is_ad;
      this.access_type = access_type;
      this.areas = areas_by_page;
      this.pdf_page_sizes = pdf_page_sizes;
   }


   /**
    * Turns the page number into its string key, so 3 becomes "3", and returns null when that page
    * has no areas.
    */
   public ArrayList<ArticleArea> getArticleAreasForPage(int pagenumber) {
      return this.areas.get(String.valueOf(pagenumber));
   }

   public String getExternalId() {
      return external_id;
   }

   /**
    * Only the first item with semantic element 2, type id 1 and non-null text is used; if its text
    * is blank the result is null, even when later items would match. The prefix comes from the
    * last metadata entry named "section" that has values. Example: values [Sport] and text
    * <h1>Goal</h1> give <p><b>Sport</b></p><h1>Goal</h1>.
    */
   public String getTitle() {
      String firstTitle = null;
      if (this.items != null) {
         for (int i = 0; i < this.items.size(); i++) {
            ArticleSummaryItem item = this.items.get(i);
            if (item.getSemanticElement() == 2 && item.getTypeId() == 1 && item.getText() != null) {
               //check if section is available
               String section = "";
               if(this.metadata != null){
                  for(int j=0; j<this.metadata.size(); j++){
                     ArticleSummaryMetadata item2 = this.metadata.get(j);
                     if(item2.getName().equals("section") && item2.getValues().size() > 0){
                        section = "<p><b>" + item2.getValues().get(0) + "</b></p>";
                     }
                  }
               }
               if (!item.getText().trim().equals("")) {
                  firstTitle = section + item.getText();
               }
               break;
            }
         }
      }
      return firstTitle;
   }

   /**
    * Picks the same item as getTitle but adds no section prefix.
    */
   public String getTitleNoSection() {
      String firstTitle = null;
      if (this.items != null) {
         for (int i = 0; i < this.items.size(); i++) {
            ArticleSummaryItem item = this.items.get(i);
            if (item.getSemanticElement() == 2 && item.getTypeId() == 1 && item.getText() != null) {
               if (!item.getText().trim().equals("")) {
                  firstTitle = item.getText();
               }
               break;
            }
         }
      }
      return firstTitle;
   }

   /**
    * Unlike getTitle, the loop does not stop at the first match, so the last matching item wins,
    * and blank text is not skipped. The HTML becomes plain text with its newlines removed, and the
    * result is cached.
    */
   public String getTitleNonFormatted() {
      if (this.mNonFormattedTitle == null && this.items != null) {
         for (int i = 0; i < this.items.size(); i++) {
            ArticleSummaryItem item = this.items.get(i);
            if (item.getSemanticElement() == 2 && item.getTypeId() == 1 && item.getText() != null) {
               this.mNonFormattedTitle = Html.fromHtml(item.getText()).toString();
               this.mNonFormattedTitle = this.mNonFormattedTitle.replace("\n", "");
            }
         }
      }
      return this.mNonFormattedTitle;
   }

   public String getCoverImageUrl() {
      return cover_image_url;
   }

   public ArticleCoverImageInfo getCoverImageInfo() {
      return cover_image_info;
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

   public boolean isIsFree() {
      return is_free;
   }

   public boolean isIsAd() {
      return is_ad;
   }

   public String getFeatured() {
      return featured;
   }

   public AccessType getAccessType() {
      return AccessType.get(access_type);
   }

   public ArrayList<ArticleSummaryItem> getItems() {
      return items;
   }

   /**
    * Picks the first item with semantic element 4 and type id 1; as in getTitle, blank text gives
    * null.
    */
   public String getTeaser() {
      String firstTeaser = null;
      if (this.items != null) {
         for (int i = 0; i < this.items.size(); i++) {
            ArticleSummaryItem item = this.items.get(i);
            if (item.getSemanticElement() == 4 && item.getTypeId() == 1 && item.getText() != null) {
               if (!item.getText().trim().equals("")) {
                  firstTeaser = item.getText();
               }
               break;
            }
         }
      }
      return firstTeaser;
   }

   /**
    * Searches the sizes in order by page number; returns null when there are no sizes or the page
    * is not listed.
    */
   public ArticlePdfPageSize getArticlePdfPageSize(int pageNumber) {
      if (this.pdf_page_sizes == null) return null;
      for (int i = 0; i < this.pdf_page_sizes.size(); i++) {
         if (this.pdf_page_sizes.get(i).getPageNumber() == pageNumber) {
            return this.pdf_page_sizes.get(i);
         }
      }
      return null;
   }

   /**
    * Each page key goes through Integer.parseInt, so it must be numeric. The lists are replaced by
    * copies that are already scaled, so a second call would scale them again.
    */
   public void mergeArticleAreas(int pdfWidth, int pdfHeight) {
      if (areas != null) {
         for (Map.Entry<String, ArrayList<ArticleArea>> entry : areas.entrySet()) {
            ArticlePdfPageSize articlePdfPageSize = getArticlePdfPageSize(Integer.parseInt(entry.getKey()));
            entry.setValue(mergeAreas(entry.getValue(), pdfWidth, pdfHeight, articlePdfPageSize));
            for (ArticleArea area : entry.getValue()) {
               area.setArticleExternalId(external_id);
            }
         }
      }
   }

   /**
    * The first pass keeps only type 1 areas and scales a copy of each. It then folds into that
    * copy, by union, every collected area it intersects, stepping i back after each removal so the
    * shifted list skips nothing. Example: after scaling, (0,0,10,10) followed by (5,5,10,10)
    * becomes one area (0,0,15,15). The source areas stay unscaled.
    */
   private ArrayList<ArticleArea> mergeAreas(ArrayList<ArticleArea> areas, float pdfWidth, float pdfHeight, ArticlePdfPageSize articlePdfPageSize) {
      ArrayList<ArticleArea> response = new ArrayList<ArticleArea>();

      for (ArticleArea articleArea : areas) {
         if (articleArea.getTypeId() == 1) {
            ArticleArea fAArea = new ArticleArea(articleArea);
            fAArea.scale(pdfWidth, pdfHeight, articlePdfPageSize);

            for (int i = 0; i < response.size(); i++) {
               ArticleArea iaArea = response.get(i);
               if (fAArea.intersectArea(iaArea)) {
                  response.remove(response.indexOf(iaArea));
                  fAArea = fAArea.unionArea(iaArea);
                  i--;
               }
            }

            response.add(fAArea);
         }
      }

      // The second pass repeats until nothing changes. For each intersecting pair, if the earlier
      // area contains the later one, the later one is dropped. Otherwise the earlier one is
      // dropped and the scan starts over from the beginning.
      boolean changed;
      do {
         changed = false;
         for (int i = 0; i < response.size(); i++) {
            ArticleArea fAArea = response.get(i);
            for (int j = i + 1; j < response.size() && fAArea != null; j++) {
               ArticleArea sAArea = response.get(j);
               if (fAArea.intersectArea(sAArea)) {
                  if (!fAArea.containsArea(sAArea)) {
                     response.remove(fAArea);
                     fAArea = null;
                     changed = true;
                  } else {
                     response.remove(sAArea);
                     // Steps back because the removal moves the next area into slot j.
                     j--;
                  }
               }
            }
            if (changed) break;
         }
      } while (changed);

      return response;
   }

   public ArrayList<ArticleSummaryMetadata> getMetadata() {
      return metadata;
   }

   public ArrayList<String> getAuthors() {
      if (this.metadata == null) return null;
      for (ArticleSummaryMetadata asMetadata : metadata) {
         if (asMetadata.metadata_name.equals("author")) {
            return asMetadata.getValues();
         }
      }
      return null;
   }

   public ArrayList<String> getSectionNames() {
      if (this.metadata == null) return null;
      for (ArticleSummaryMetadata asMetadata : metadata) {
         if (asMetadata.metadata_name.equals("section")) {
            return asMetadata.getValues();
         }
      }
      return null;
   }

   /**
    * Resolves the raw access_type strings "full" and "teaser". get matches them case-sensitively
    * and returns null for any other value, including null.
    */
   public enum AccessType {

      FULL("full"),
      TEASER("teaser");

      private String type;

      private AccessType(String type) {
         this.type = type;
      }

      public String getType() {
         return type;
      }

      private static HashMap<String, AccessType> LOOKUP = new HashMap<String, AccessType>();

      static {
         for (AccessType typeObj : EnumSet.allOf(AccessType.class)) {
            LOOKUP.put(typeObj.getType(), typeObj);
         }
      }

      public static AccessType get(String type) {
         return LOOKUP.get(type);
      }

   }
}
