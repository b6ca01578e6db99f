/*
 * Declares storage of download records per user and magazine: insert takes a timestamp, select and
 * delete match user and magazine, and lists can be read per user or in full.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Download;

import java.util.List;

/**
 * The downloaded magazines of each user.
 */
public interface DownloadInterface {

    long insert(long userId, String magId, long timeStamp);

    List<Download> select(long userId, String magId);

    int update(String magId, ContentValues cv, String whereClause, String[] whereArgs);

    int delete(long userId, String magId);

    List<Download> selectAllForThisUserId(long userId);

    List<Download> selectAll();
}
