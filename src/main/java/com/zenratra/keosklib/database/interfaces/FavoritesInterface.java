/*
 * Declares favorite storage: insert takes an int user ID while deleteFavoriteMagazine takes a long
 * one, and update and delete take where clauses with their arguments.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Favorite;

import java.util.List;

/**
 * Favorite magazines per user.
 */
public interface FavoritesInterface {

    long insert(int userId, String magId);

    List<Favorite> select();

    int update(String key, ContentValues values, String whereClause, String[] whereArgs);

    int delete(String magId, String whereClause, String[] whereArgs);

    int deleteFavoriteMagazine(long currentUserId, String magId);

    Favorite selectFavoriteMagazine(String magId);
}
