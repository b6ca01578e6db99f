/*
 * Declares storage of category XML bytes keyed by URL string: insert returns a long, select
 * returns a list, and update takes ContentValues plus a raw where clause.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.CategoryXML;

import java.util.List;

/**
 * Category XML stored by URL.
 */
public interface CategoryXMLInterface {

    long insert(String categoryUrlString, byte[] categoryXML);

    List<CategoryXML> select(String categoryUrlString);

    int update(String categoryUrlString, ContentValues cv, String whereClause, String[] whereArgs);

    int delete(String categoryString);
}
