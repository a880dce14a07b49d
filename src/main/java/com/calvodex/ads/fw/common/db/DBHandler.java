/*
 * Static facade that forwards each call to one DBAdapter, fetched from ObjectFactory when the
 * class loads. DBUtil reaches persistence, cached read persistence and the relational API through
 * these methods. The varargs are passed on unchanged as arrays, so a call with no arguments hands
 * the adapter an empty array.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.ads.fw.common.util.ObjectFactory;

public class DBHandler {
    private static final DBAdapter DB_ADAPTER;

    static {
        DBAdapter dbAdapter = null;

        // If the lookup throws, the stack trace is printed and the local stays null.
        try {
            dbAdapter = ObjectFactory.getInstance().getDBAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Assigning in finally sets the final field exactly once on both the success and
            // failure paths.
            DB_ADAPTER = dbAdapter;
        }
    }

    public static Persistence getPersistenceObject(boolean... params) {
        return DB_ADAPTER.getPersistenceObject(params);
    }

    public static Persistence getPersistence(String... params) {
        return DB_ADAPTER.getPersistence(params);
    }

    public static Persistence getPersistenceLiteObject(String... params) {
        return DB_ADAPTER.getPersistenceLiteObject(params);
    }

    public static CustomViewManager getCustomViewManager(String... params) {
        return DB_ADAPTER.getCustomViewManager(params);
    }

    public static ReadOnlyPersistence getCachedReadPersistence(String... params) {
        return DB_ADAPTER.getCachedReadPersistence(params);
    }

    public static Persistence getCachedWritePersistence(String... params) {
        return DB_ADAPTER.getCachedWritePersistence(params);
    }

    /**
     * This forwards to the adapter method spelled getRelationalApi, so the two names differ in
     * case.
     */
    public static RelationalAPI getRelationalAPI(String... params) {
        return DB_ADAPTER.getRelationalApi(params);
    }
}
