package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;

import database.OfflineTracking;
import database.OfflineTrackingDao;

import java.util.Date;
import java.util.List;

/**
 * Tracking events queued while offline; they are read as a whole and the sent ones deleted by id.
 */
public class OfflineTrackingDAO implements OfflineTrackingInterface {

	private final OfflineTrackingDao mOfflineTrackingDao;
	private OfflineTracking mOfflineTracking;
	
	public OfflineTrackingDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mOfflineTrackingDao = databaseHelper.getConnectionGreenDao(context).getOfflineTrackingDao();
	}
	
	@Override
	public long insert(String mpId, String category, String action, Date insertDate, String mediaId) {
		// A null id lets the database assign the key returned by insert.
		mOfflineTracking = new OfflineTracking(null, mpId, category, action, insertDate, mediaId);
		return mOfflineTrackingDao.insert(mOfflineTracking);
	}

	@Override
	public List<OfflineTracking> select() {
		// Returns every queued event; the order is not specified.
		return mOfflineTrackingDao.queryBuilder().list();
	}
	
	@Override
	public void deleteAll() {
		// Removes all queued events, including any inserted after the last select.
		mOfflineTrackingDao.deleteAll();

	}

	/**
	 * Performs no update and always returns 0.
	 */
	@Override
	public int update(String key, ContentValues values, String whereClause, String[] whereArgs) {
		return 0;
	}

	/**
	 * Deletes the rows of table key whose column primaryKey holds one of keyValues; returns how many.
	 */
	@Override
	public int delete(String key, String primaryKey, String[] keyValues) {
		int deleted = 0;
		for (String keyValue : keyValues) {
			deleted += mOfflineTrackingDao.getDatabase().delete(key, primaryKey + "=?", new String[]{keyValue});
		}
		return deleted;
	}
}
