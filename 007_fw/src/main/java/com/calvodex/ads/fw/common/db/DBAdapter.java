/*
 * Declares the database accessors that DBHandler forwards its static calls to, through one
 * instance it gets from ObjectFactory when the class loads.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

/**
 * Indirection between database handler and functions.
 */
public interface DBAdapter {

	/**
	 * DBHandler passes its conCloseFlag varargs straight through, so the array may be empty.
	 */
	Persistence getPersistenceObject(boolean... flag);

	Persistence getPersistenceLiteObject();

	CustomViewManager getCustomViewManager();

	ReadOnlyPersistence getCachedReadPersistence();

	Persistence getCachedWritePersistence();

	RelationalAPI getRelationalApi();

}
