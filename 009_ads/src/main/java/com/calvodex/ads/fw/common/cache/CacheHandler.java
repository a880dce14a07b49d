/*
 * Static façade over one CacheAdapter, which ObjectFactory supplies under the name CACHE_IMPL when
 * the class loads. Every method delegates to that adapter. Each put reads the key back through the
 * matching get overload and returns what the cache now holds, rather than the argument passed in.
 * getCache and createCache are aliases for get and put.
 */
package com.calvodex.ads.fw.common.cache;

import com.calvodex.ads.fw.common.util.ObjectFactory;

public class CacheHandler {

    private static final CacheAdapter CACHE_ADAPTER;

    static {
        // Assigned in finally so the final field is set exactly once even when the lookup throws;
        // a failed lookup leaves it null, and every later call then throws NullPointerException.
        CacheAdapter cacheAdapter = null;
        try {
            cacheAdapter = (CacheAdapter) ObjectFactory.getInstance().getImpl("CACHE_IMPL");
        } catch (Exception e ) {
            e.printStackTrace();
        } finally {
            CACHE_ADAPTER = cacheAdapter;
        }
    }



    public static Object put(String key, Object value) {
        CACHE_ADAPTER.put(key, value);
        // Returning the re-read value lets callers see what the adapter actually kept, or null if
        // nothing was stored.
        return get(key);
    }

    public static Object put(String key, Object value, Integer minutes) {
        CACHE_ADAPTER.put(key, value, minutes);
        return get(key);
    }

    public static Object put(String key, Object value, Boolean writeThroughCacheEnabled) {
        CACHE_ADAPTER.put(key, value, writeThroughCacheEnabled);
        return get(key, writeThroughCacheEnabled);
    }

    public static Object put(String key, Integer minutes, boolean isUserBased) {
        CACHE_ADAPTER.put(key, minutes,isUserBased);
        return get(key, false,isUserBased);
    }

    public static Object put(String key, Object value, Integer minutes, Boolean writeThroughCacheEnabled) {
        CACHE_ADAPTER.put(key, value, minutes, writeThroughCacheEnabled);
        // The read-back passes the same write-through flag so it consults the same store the value
        // was written to.
        return get(key, writeThroughCacheEnabled);
    }

    public static Object put(String key, Object value, Integer minutes, Boolean writeThroughCacheEnabled, boolean isUserBased) {
        CACHE_ADAPTER.put(key, value, minutes, writeThroughCacheEnabled, isUserBased);
        // The user-based flag is repeated on the read so the key resolves the same way as on the
        // write.
        return get(key, writeThroughCacheEnabled,isUserBased);
    }

    public static boolean containsKey(String key) {
        return CACHE_ADAPTER.containsKey(key);
    }

    public static boolean containsKey(String key, Boolean writeThroughCacheEnabled) {
        return CACHE_ADAPTER.containsKey(key, writeThroughCacheEnabled);
    }

    public static Object get(String key) {
        return CACHE_ADAPTER.get(key);
    }

    public static Object get(String key, Boolean writeThroughCacheEnabled) {
        return CACHE_ADAPTER.get(key, writeThroughCacheEnabled);
    }

    public static Object get(String key, Boolean writeThroughCacheEnabled, Boolean isUserBased) {
        return CACHE_ADAPTER.get(key, writeThroughCacheEnabled,isUserBased);
    }

    public static void removeCache(String key) {
        CACHE_ADAPTER.removeCache(key);
    }

    public static void removeCache(String key, Boolean writeThroughCacheEnabled) {
        CACHE_ADAPTER.removeCache(key, writeThroughCacheEnabled);
    }

    public static void removeCache(String key, Boolean writeThroughCacheEnabled, boolean userBasedcachekey) {
        CACHE_ADAPTER.removeCache(key, writeThroughCacheEnabled,userBasedcachekey);
    }

    /**
     * Alias for the single-argument get.
     */
    public static Object getCache(String key) {
        return get(key);
    }

    /**
     * Alias for the two-argument put, and likewise returns the value read back.
     */
    public static Object createCache(String key,Object value){
        return put(key, value);
    }
}
