/*
 * Defines the cache operations a pluggable back end must provide: store, test, read and remove by
 * String key. Overloads add a minutes count, a write-through flag and a user-based flag, passed
 * through as named.
 */
package com.calvodex.ads.fw.common.cache;

public interface CacheAdapter {
    void put(String key, Object value);

    void put(String key, Object value, Integer minutes);

    void put(String key, Object value, Boolean writeThroughCacheEnabled);

    void put(String key, Object value, Integer minutes, boolean isUserBased);

    void put(String key, Object value, Integer minutes, Boolean writeThroughCacheEnabled);

    void put(String key, Object value, Integer minutes, Boolean writeThroughCacheEnabled , boolean userBasedcachekey);

    boolean containsKey(String key);

    boolean containsKey(String key, Boolean writeThroughCacheEnabled);

    Object get(String key);

    Object get(String key, Boolean writeThroughCacheEnabled);

    /**
     * The widest read variant takes both flags as nullable Booleans.
     */
    Object get(String key, Boolean writeThroughCacheEnabled, Boolean userBasedCacheKey);

    void removeCache(String key);

    void removeCache(String key, Boolean writeThroughCacheEnabled);

    void removeCache(String key, Boolean writeThroughCacheEnabled,boolean userBasedcachekey);
}
