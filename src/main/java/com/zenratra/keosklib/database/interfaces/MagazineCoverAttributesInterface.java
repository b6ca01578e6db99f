/*
 * Declares storage of cover metadata for each magazine ID, with wide insert and update methods
 * that take every field as an argument, and reads by one ID, by several IDs or of all rows.
 */
package com.zenratra.keosklib.database.interfaces;

import database.MagazineCoverAttributes;

import java.util.List;

/**
 * Cover metadata keyed by magazine ID.
 */
public interface MagazineCoverAttributesInterface {

    /**
     * All arguments are positional and many share a type, so two swapped ints still compile; match
     * each argument to its parameter name when calling.
     */
    long insert(int audio, long bytes, String details, int downloads, int galleries, int groupID, boolean hasEarlierIssues, boolean hasIndex, boolean isForSale, int links, String magID, int ownerID, int pages, long publishTimestamp, String title, int videos, String xsmallCover, String smallCover, String mediumCover, String largeCover, String xlargeCover, String external, String extra, boolean hasArticles, int articleCount);

    /**
     * Same order as insert, but with no extra argument.
     */
    int update(int audio, long bytes, String details, int downloads, int galleries, int groupID, boolean hasEarlierIssues, boolean hasIndex, boolean isForSale, int links, String magID, int ownerID, int pages, long publishTimestamp, String title, int videos, String xsmallCover, String smallCover, String mediumCover, String largeCover, String xlargeCover, String external, boolean hasArticles, int articleCount);

    List<MagazineCoverAttributes> select(String magId);

    void delete(String magID);

    List<MagazineCoverAttributes> selectAll();

    /**
     * Takes an array of magazine IDs and returns the matching attribute rows as a list.
     */
    List<MagazineCoverAttributes> selectByIds(String[] mags);
}
