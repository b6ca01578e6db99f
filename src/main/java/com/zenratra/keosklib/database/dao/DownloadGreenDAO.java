/*
 * Records when a user downloaded a magazine, one row per user and magazine pair. Insert replaces
 * an earlier row for the same pair. The other methods read rows for one pair, for one user, or for
 * all users.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import database.Download;
import database.DownloadDao;

import java.util.List;

public class DownloadGreenDAO implements DownloadInterface {

	private final DownloadDao mDownloadDao;
	/**
	 * Holds the download built by the latest insert.
	 */
	private Download mDownload;
	
	public DownloadGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mDownloadDao = databaseHelper.getConnectionGreenDao(context).getDownloadDao();
	}
	
	@Override
	public long insert(long userId, String magId, long timeStamp) {
		
		// Replace semantics: for userId 5 and magId "a", any existing (5, "a") rows are deleted
		// first, so the new timestamp becomes the only entry for that pair.
		if(select(userId, magId).size() > 0) {
			delete(userId, magId);
		}
		
		mDownload = new Download(userId, magId, timeStamp);
		return mDownloadDao.insert(mDownload);
	}

	@Override
	public List<Download> select(long userId, String magId) {
		return mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId)).list();
	}

	@Override
	public int update(String magId, ContentValues cv, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public int delete(long userId, String magId) {
		// Both conditions must match; other users' rows for the same magazine stay.
		mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId)).buildDelete().executeDeleteWithoutDetachingEntities();
		return 0;
	}

	@Override
	public List<Download> selectAllForThisUserId(long userId) {
		// Every magazine this user has a download row for.
		return mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userId)).list();
	}

	@Override
	public List<Download> selectAll() {
		return mDownloadDao.queryBuilder().list();
	}

}
