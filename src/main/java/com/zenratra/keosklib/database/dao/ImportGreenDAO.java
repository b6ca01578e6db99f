/*
 * Records import metadata (version, build date, a numeric ID, notes) in the greenDAO Import table.
 * Rows can be added, listed all at once, or cleared together.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.ImportInterface;

import database.Import;
import database.ImportDao;

import java.util.List;

public class ImportGreenDAO implements ImportInterface {

	private final ImportDao mImportDao;
	/**
	 * Holds the row built by the latest insert.
	 */
	private Import mImport;
	
	public ImportGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mImportDao = databaseHelper.getConnectionGreenDao(context).getImportDao();
	}
	
	@Override
	public long insert(String version, String buildDate, double oracleId, String notes) {
		mImport = new Import(version, buildDate, oracleId, notes);
		return mImportDao.insert(mImport);
	}

	@Override
	public List<Import> select() {
		// Returns every stored import row, unfiltered.
		return mImportDao.queryBuilder().list();
	}

	@Override
	public int update(String key, ContentValues values, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public int delete(String magId, String whereClause, String[] whereArgs) {
		// Clears the whole import table.
		mImportDao.deleteAll();
		return 0;
	}

}
