/*
 * Keeps favorite magazines as user ID and magazine ID pairs in the greenDAO Favorite table.
 * Favorites can be added, listed all at once, looked up by magazine, or removed per user and
 * magazine or all together.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;

import database.Favorite;
import database.FavoriteDao;

import java.util.List;

public class FavoritesGreenDAO implements FavoritesInterface {

	private final FavoriteDao mFavoriteDAO;
	/**
	 * Holds the favorite built by the latest insert.
	 */
	private Favorite mFavorite;
	
	public FavoritesGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mFavoriteDAO = databaseHelper.getConnectionGreenDao(context).getFavoriteDao();
	}
	
	@Override
	public long insert(int userId, String magId) {
		mFavorite = new Favorite(userId, magId);
		return mFavoriteDAO.insert(mFavorite);
	}

	@Override
	public List<Favorite> select() {
		// Lists favorites of every user, unfiltered.
		return mFavoriteDAO.queryBuilder().list();
	}

	@Override
	public int update(String key, ContentValues values, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public int delete(String magId, String whereClause, String[] whereArgs) {
		// Clears the whole favorites table.
		mFavoriteDAO.deleteAll();
		return 0;
	}

	@Override
	public int deleteFavoriteMagazine(long currentUserId, String magId) {
		// Removes only the row matching both this user and this magazine.
		mFavoriteDAO.queryBuilder().where(FavoriteDao.Properties.UserID.eq(currentUserId), FavoriteDao.Properties.MagID.eq(magId)).buildDelete().executeDeleteWithoutDetachingEntities();
		return 0;
	}

	@Override
	public Favorite selectFavoriteMagazine(String magId) {
		// The query filters by magazine alone, so a row from any user counts; the first match is
		// returned, or null when there is none.
		List<Favorite> favorites = mFavoriteDAO.queryBuilder().where(FavoriteDao.Properties.MagID.eq(magId)).list();
		
		if(favorites.size() != 0) {
			return favorites.get(0);
		}
		else {
			return null;
		}
	}

}
