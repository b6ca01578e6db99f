/*
 * Declares a byte-blob store keyed by URL string, keeping a page count and insert date with each
 * entry; select returns a list and update takes raw where arguments.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.MagListXML;

import java.util.Date;
import java.util.List;

/**
 * HTTP response cache keyed by URL.
 */
public interface MagListXMLInterface {

    long insert(String urlString, byte[] blob, long magListPagesCount, Date insertDate);

    List<MagListXML> select(String urlString);

    int update(String urlString, ContentValues cv, String whereClause, String[] whereArgs);

    int delete(String urlString);
}
