/*
 * Logs magazine views with a date and user ID in the greenDAO MagazineViewed table. Rows are added
 * one per view, read by magazine or all at once, and cleared together.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;

import database.MagazineViewed;
import database.MagazineViewedDao;

import java.util.Date;
import java.util.List;

public class MagazineViewedGreenDAO implements MagazineViewedInterface {

	private final MagazineViewedDao mMagazineViewedDao;
	/**
	 * Holds the row built by the latest insert.
	 */
	private MagazineViewed mMagazineViewed;
	
	public MagazineViewedGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mMagazineViewedDao = databaseHelper.getConnectionGreenDao(context).getMagazineViewedDao();
	}
	
	@Override
	public long insert(String magId, Date insertDate, long userId) {
		// Null id lets the database assign the key; each call adds a new row, so one magazine can
		// collect several view rows.
		mMagazineViewed = new MagazineViewed(null, magId, insertDate, userId);
		return mMagazineViewedDao.insert(mMagazineViewed);
	}

	@Override
	public List<MagazineViewed> select(String magId) {
		// All view rows for the magazine, across users.
		return mMagazineViewedDao.queryBuilder().where(MagazineViewedDao.Properties.MagID.eq(magId)).list();
	}

	@Override
	public int update(String magId) {
		List<MagazineViewed> list = select(magId);
		// At least one view row must exist for magId; otherwise get(0) throws.
		long id = list.get(0).getId();
		
		MagazineViewed magazineViewed = mMagazineViewedDao.load(id);
		mMagazineViewedDao.update(magazineViewed);
		return 0;
	}

	@Override
	public int delete(String key, String primaryKey, String[] keyValues) {
		return 0;
	}

	@Override
	public List<MagazineViewed> selectAll() {
		return mMagazineViewedDao.queryBuilder().list();
	}

	@Override
	public void deleteAll() {
		// Removes every view row of every user.
		mMagazineViewedDao.deleteAll();
	}

}
