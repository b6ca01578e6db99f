package com.zenratra.keosklib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.util.Util;

import database.DaoMaster;
import database.DaoSession;

/**
 * this class is used to get the SQL connections to the database
 */
public class DatabaseHelper implements DatabaseHelperInterface {

	/**
	 * Created on first use and then reused, so every DAO built from this helper shares one session
	 * and one open database.
	 */
	private DaoSession mDaoSession;
	
	/**
	 * Opens the database named by Util.getDatabaseName() through greenDAO's OpenHelper on the
	 * first call; later calls ignore the context and return the cached session. Synchronized, so
	 * concurrent first calls open one database and one session.
	 */
	@Override
	public synchronized DaoSession getConnectionGreenDao(Context context) {
		if (mDaoSession == null) {
			DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, Util.getDatabaseName(), null) {
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// the stored data is kept; tables new in the schema are added
					DaoMaster.createAllTables(db, true);
				}
			};
	        SQLiteDatabase db = helper.getWritableDatabase();
	        DaoMaster daoMaster = new DaoMaster(db);
	        mDaoSession = daoMaster.newSession();
			return mDaoSession;
		}
		else {
			return mDaoSession;
		}
	}

}
