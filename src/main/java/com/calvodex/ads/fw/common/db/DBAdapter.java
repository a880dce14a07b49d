/*
 * Defines the source of the persistence handles, read-only cached persistence, custom view manager
 * and relational API. Every method takes optional varargs, whose meaning is left to each
 * implementation.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

public interface DBAdapter {
    Persistence getPersistenceObject(boolean... params);

    Persistence getPersistence(String... params);

    Persistence getPersistenceLiteObject(String... params);

    CustomViewManager getCustomViewManager(String... params);

    ReadOnlyPersistence getCachedReadPersistence(String... params);

    Persistence getCachedWritePersistence(String... params);

    RelationalAPI getRelationalApi(String... params);
}
