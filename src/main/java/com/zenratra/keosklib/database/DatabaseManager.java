/*
 * Lazily builds one shared DatabaseHelper and one DatabaseManager under the class lock, and passes
 * that same helper to DAOFactory.getDAOFactory on each getDAOFactory call.
 */
package com.zenratra.keosklib.database;

import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

/**
 * Singleton giving access to the DAO factory backed by greenDAO
 */
public final class DatabaseManager {
	
	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static DatabaseHelperInterface sDatabaseHelper;
	private static DatabaseManager sInstance;
	
	private DatabaseManager() {
	}
	
	/**
	 * The helper is set before the instance is returned, so getDAOFactory never passes a null
	 * helper.
	 */
	public synchronized static DatabaseManager getInstance() {
		if (sDatabaseHelper == null) {
			sDatabaseHelper = new DatabaseHelper();
		}
		
		if (sInstance != null) {
			return sInstance;
		} else {
			sInstance = new DatabaseManager();
			return sInstance;
		}
	}
	
	public DAOFactory getDAOFactory() {
		return DAOFactory.getDAOFactory(sDatabaseHelper);
	}
}
