/*
 * Declares a store of tracking events, each with IDs, category, action and date; select reads them
 * as a list, and deleteAll removes every stored event in one call.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.OfflineTracking;

import java.util.Date;
import java.util.List;

/**
 * Statistics events queued while offline.
 */
public interface OfflineTrackingInterface {

    long insert(String mpId, String category, String action, Date insertDate, String mediaId);

    List<OfflineTracking> select();

    void deleteAll();

    int update(String key, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String key, String primaryKey, String[] keyValues);
}
