/*
 * Caches downloaded magazine list XML as a byte blob keyed by its URL, together with the list's
 * page count and the date it was stored. Rows are added, looked up by URL, and removed by URL.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;

import database.MagListXML;
import database.MagListXMLDao;

import java.util.Date;
import java.util.List;

public class MagListXMLGreenDAO implements MagListXMLInterface {

	private final MagListXMLDao mMagListXMLDao;
	/**
	 * Holds the entity built by the latest insert.
	 */
	private MagListXML mMagListXML;
	
	public MagListXMLGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mMagListXMLDao = databaseHelper.getConnectionGreenDao(context).getMagListXMLDao();
	}
	
	@Override
	public long insert(String urlString, byte[] blob, long magListPagesCount, Date insertDate) {
		// insertDate is stored with the blob, so callers can judge how old the cached copy is.
		mMagListXML = new MagListXML(urlString, blob, magListPagesCount, insertDate);
		return mMagListXMLDao.insert(mMagListXML);
	}

	@Override
	public List<MagListXML> select(String urlString) {
		// Returns an empty list on a cache miss for this URL.
		return mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.UrlString.eq(urlString)).list();
	}

	@Override
	public int update(String urlString, ContentValues cv, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public int delete(String urlString) {
		// Drops all cached rows for this URL and always reports 0.
		mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.UrlString.eq(urlString)).buildDelete().executeDeleteWithoutDetachingEntities();
		return 0;
	}

}
