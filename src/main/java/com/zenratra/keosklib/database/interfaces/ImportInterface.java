/*
 * Declares storage of import records, each holding a version, a build date, a double ID and notes,
 * with list reading and where-clause based update and delete.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Import;

import java.util.List;

/**
 * Import and version records.
 */
public interface ImportInterface {

    long insert(String version, String buildDate, double oracleId, String notes);

    List<Import> select();

    int update(String key, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String magId, String whereClause, String[] whereArgs);
}
