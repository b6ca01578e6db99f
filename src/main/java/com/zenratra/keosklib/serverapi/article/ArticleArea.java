/*
 * Holds one rectangular article region on a PDF page, with a type id and the article external id
 * it belongs to. scale maps a region from the server's page size onto the rendered PDF size and
 * measures its vertical position from the opposite edge, and it changes the instance in place. The
 * containment, intersection and union checks then compare and combine these rectangles when
 * overlapping regions are merged.
 */
package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;

public class ArticleArea implements Serializable {

   private String articleExternalId;
   private float x;
   private float y;
   private float width;
   private float height;
   private int type_id;

   /**
    * Changes this instance in place, so calling it twice scales twice. Both factors stay 1 when no
    * page size is given or when either dimension already matches. Example: page 600x800 and PDF
    * 1200x1600 give factors 2 and 2, so x 10 becomes 20, y 100 with height 50 becomes round(1600 -
    * 150*2) = 1300, and height ends at 50*2*1.5 = 150.
    */
   public void scale(float pdfWidth, float pdfHeight, ArticlePdfPageSize articlePdfPageSize){
      float scaleX = 1;
      float scaleY = 1;
      if (articlePdfPageSize == null ||
            articlePdfPageSize.getWidth() == pdfWidth ||
                  articlePdfPageSize.getHeight() == pdfHeight){
      }else{
         scaleX = pdfWidth / articlePdfPageSize.getWidth();
         scaleY = pdfHeight / articlePdfPageSize.getHeight();
      }

      x = Math.round(x * scaleX);
      y = Math.round(pdfHeight - (y + height) * scaleY);
      width *= scaleX;
      height *= scaleY;
      height *= 1.5f;
   }

   public ArticleArea(float x, float y, float width, float height, int type_id) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.type_id = type_id;
   }

   /**
    * Copies geometry and type but not the article external id, which stays null until set.
    */
   public ArticleArea(ArticleArea area) {
      x = area.getX();
      y = area.getY();
      width = area.getWidth();
      height = area.getHeight();
      type_id = area.getTypeId();
   }

   public float getX() {
      return x;
   }

   public float getY() {
      return y;
   }

   public float getWidth() {
      return width;
   }

   public float getHeight() {
      return height;
   }

   public int getTypeId() {
      return type_id;
   }

   public String getArticleExternalId() {
      return articleExternalId;
   }

   /**
    * Edges are inclusive, so an identical rectangle counts as contained.
    */
   public boolean containsArea(ArticleArea area) {
      if (x > area.getX()) return false;
      if (y > area.getY()) return false;
      if (x + width < area.getX() + area.getWidth()) return false;
      if (y + height < area.getY() + area.getHeight()) return false;

      return true;
   }

   /**
    * Comparisons are strict, so rectangles that only touch at an edge still count as intersecting.
    */
   public boolean intersectArea(ArticleArea area) {
      if (x + width < area.getX()) return false;
      if (area.getX() + area.getWidth() < x) return false;
      if (y + height < area.getY()) return false;
      if (area.getY() + area.getHeight() < y) return false;

      return true;
   }

   /**
    * Returns the bounding box of both rectangles, with the type taken from the argument and no
    * external id.
    */
   public ArticleArea unionArea(ArticleArea area) {
      float x1 = x < area.getX() ? x : area.getX();
      float y1 = y < area.getY() ? y : area.getY();
      float width1 = (x + width > area.getX() + area.getWidth() ? x + width : area.getX() + area.getWidth()) - x1;
      float height1 = (y + height > area.getY() + area.getHeight() ? y + height : area.getY() + area.getHeight()) - y1;
      return new ArticleArea(x1, y1, width1, height1, area.getTypeId());
   }

   @Override
   public String toString() {
      return "Area x: " + x +
            ", area y: " + y +
            ", area width: " + width +
            ", area height: " + height +
            ", area type: " + type_id + " " + articleExternalId;
   }

   public void setArticleExternalId(String articleExternalId) {
      this.articleExternalId = articleExternalId;
   }
}
