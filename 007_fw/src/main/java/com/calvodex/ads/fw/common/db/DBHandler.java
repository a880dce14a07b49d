package com.calvodex.ads.fw.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.ads.fw.common.util.ObjectFactory;

/**
 * <code>DBHandler.java</code> is the central access point class provided by
 * framework for generic database operations like getRelationalAPI and
 * persistence operations.
 * 
 */
public class DBHandler {

	/**
	 * Set once in the static block; it stays null if the factory threw, so every accessor then
	 * fails with NullPointerException.
	 */
	private static final DBAdapter DB_ADAPTER;

	static {
		DBAdapter dbAdapter = null;

		try {
			dbAdapter = ObjectFactory.getInstance().getDBAdapter();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Assigning in finally keeps the final field definitely set on both the success path
			// and the failure path.
			DB_ADAPTER = dbAdapter;
		}
	}

	/**
	 * Method to get Persistence helper for DB Operations.
	 * 
	 * @return DB Persistence object.
	 */
	public static Persistence getPersistenceObject(boolean... conCloseFlag) {
		// The varargs array is forwarded unchanged; with no arguments it is an empty array, not
		// null.
		return DB_ADAPTER.getPersistenceObject(conCloseFlag);
	}

	public static Persistence getPersistenceLiteObject() {
		return DB_ADAPTER.getPersistenceLiteObject();
	}

	public static CustomViewManager getCustomViewManager() {
		return DB_ADAPTER.getCustomViewManager();
	}

	/**
	 * Returns the cached read-only persistence.
	 * 
	 */
	public static ReadOnlyPersistence getCachedReadPersistence() {
		return DB_ADAPTER.getCachedReadPersistence();
	}

	/**
	 * Returns the cached read and write persistence.
	 * 
	 */
	public static Persistence getCachedWritePersistence() {
		return DB_ADAPTER.getCachedWritePersistence();
	}

	/**
	 * Method to get Relational Database API for DB Operations.
	 * 
	 * @return Relational database API.
	 */
	public static RelationalAPI getRelationalAPI() {
		return DB_ADAPTER.getRelationalApi();
	}

}
