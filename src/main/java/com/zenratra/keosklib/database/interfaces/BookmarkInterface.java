/*
 * Declares bookmark storage: insert returns a long ID, reads return lists by magazine, by magazine
 * and page, or across magazines, and update and delete return int results.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Bookmark;

import java.util.List;

/**
 * Page bookmarks per magazine.
 */
public interface BookmarkInterface {

    long insert(String magID, String overviewImageSrc, Long userID, int pageno, String extTitle, String extraContent);

    List<Bookmark> select(String magID, int pageno);

    List<Bookmark> selectAll(String magID);

    List<Bookmark> selectAllDistinct();

    List<Bookmark> hasBookmarks();

    int update(String magID, int pageno, String extTitle);

    int delete(Long id);
}
