/*
 * Static front for one CacheAdapter implementation, loaded once from ObjectFactory under the
 * "CACHE_IMPL" key when the class initializes. Each put forwards to the adapter and then reads the
 * entry back, so callers get what the store now holds. getCache and createCache are aliases for
 * get and put.
 */
package com.calvodex.ads.fw.common.cache;

import com.calvodex.ads.fw.common.util.ObjectFactory;

public class CacheHandler {

    private static final CacheAdapter CACHE_ADAPTER;

    static {
        CacheAdapter cacheAdapter = null;
        try {
            cacheAdapter = (CacheAdapter) ObjectFactory.getInstance().getImpl("CACHE_IMPL");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CACHE_ADAPTER = cacheAdapter;
        }
    }

    public static Object put(String cacheName, Object object){
        CACHE_ADAPTER.put(cacheName, object);
        return get(cacheName);
    }

    public static Object put(String cacheName, Object object, Integer timeOut){
        CACHE_ADAPTER.put(cacheName, object, timeOut);
        return get(cacheName);
    }

    public static Object put(String cacheName, Object object, Boolean writeThroughCacheEnabled){
        CACHE_ADAPTER.put(cacheName, object, writeThroughCacheEnabled);
        // The read-back uses the same flag as the write, so a write-through put is read through
        // the same path.
        return get(cacheName, writeThroughCacheEnabled);
    }

    public static Object put(String cacheName, Object object, Integer timeOut, Boolean writeThroughCacheEnabled){
        CACHE_ADAPTER.put(cacheName, object, timeOut, writeThroughCacheEnabled);
        return get(cacheName, writeThroughCacheEnabled);
    }

    public static Object get(String cacheName){
        return CACHE_ADAPTER.get(cacheName);
    }

    public static Object get(String cacheName, Boolean writeThroughCacheEnabled){
        return CACHE_ADAPTER.get(cacheName, writeThroughCacheEnabled);
    }

    public static void removeCache(String cacheName){
        CACHE_ADAPTER.removeCache(cacheName);
    }

    public static void removeCache(String cacheName, Boolean writeThroughCacheEnabled){
        CACHE_ADAPTER.removeCache(cacheName, writeThroughCacheEnabled);
    }

    public static Object getCache(String cacheName) {
        return get(cacheName);
    }

    public static Object createCache(String cacheName, Object value) {
        return put(cacheName, value);
    }
}
