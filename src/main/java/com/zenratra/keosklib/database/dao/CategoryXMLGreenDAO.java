/*
 * Caches category XML bytes keyed by their URL string in the greenDAO CategoryXML table. Rows are
 * added with insert, read back as a list by URL, and removed by URL.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.CategoryXML;
import database.CategoryXMLDao;
import database.DaoSession;

import java.util.List;

public class CategoryXMLGreenDAO implements CategoryXMLInterface {
	
	private final CategoryXMLDao mCategoryXMLDao;
	/**
	 * Holds the entity created by the most recent insert.
	 */
	private CategoryXML mCategoryXML;
	
	public CategoryXMLGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		DaoSession session = databaseHelper.getConnectionGreenDao(context);
		mCategoryXMLDao = session.getCategoryXMLDao();
	}

	@Override
	public long insert(String categoryUrlString, byte[] categoryXML) {
		// Nothing checks for an existing row with this URL before inserting.
		mCategoryXML = new CategoryXML(categoryUrlString, categoryXML);
		return mCategoryXMLDao.insert(mCategoryXML);
	}

	@Override
	public List<CategoryXML> select(String categoryUrlString) {
		// Returns an empty list when no row has this URL.
		return mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.UrlString.eq(categoryUrlString)).list();
	}

	@Override
	public int update(String categoryUrlString, ContentValues cv, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public int delete(String categoryString) {
		// Removes every row with this URL in one statement and always reports 0.
		mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.UrlString.eq(categoryString)).buildDelete().executeDeleteWithoutDetachingEntities();
		return 0;
	}

}
