/*
 * Shared names for the database cache tables and columns, the Redis key layout used by RedisCache,
 * and integer cache-state codes.
 */
package com.calvodex.o365.server.cache.constants;

import com.calvodex.o365.server.common.CommonConstants;

public class CacheConstants extends CommonConstants {

    public static final String CACHE_TABLE_NAME = "O365DatabaseCache";
    public static final String CACHE_ID = "CACHE_ID";
    public static final String VALUE = "VALUE";
    public static final String IS_VALID = "IS_VALID";
    public static final String LAST_ACCESSED_IN_MILLIS = "LAST_ACCESSED_IN_MILLIS";
    public static final String EXPIRATION_TIME = "EXPIRATION_TIME";
    /**
     * Joins a cache-space name to a suffix in Redis keys, giving for example
     * "<space>:UNIQUE_KEYS_STORE" or "<space>:0".
     */
    public static final String CACHESPACE_DELIMITER = ":";

    public static final String UNIQUE_KEYS_STORE = "UNIQUE_KEYS_STORE";
    /**
     * Field stored inside the key-store hash alongside the caller keys, holding the highest row
     * number assigned.
     */
    public static final String MAX_ROW_COUNT = "MAX_ROW_COUNT";

    public static final String CACHE_STATE = "STATE";
    public static final String CACHE_IDENTIFIER = "IDENTIFIER_NAME";
    public static final String CACHESPACE_TABLE = "O365CacheSpaceDetails";
    public static final String CACHE_TYPE = "TYPE";
    public static final String CACHE_CREATED_TIME = "CREATED_ON";

    public static final String INDEX_DISK_CACHE_APPEND_NAME = "IndexedDiskCache_";
    /**
     * The four state codes take the distinct values 0 to 3.
     */
    public static final int EXPIRED = 0;
    public static final int ACTIVE = 1;
    public static final int LOADING = 2;
    public static final int INITIALIZED = 3;

}
