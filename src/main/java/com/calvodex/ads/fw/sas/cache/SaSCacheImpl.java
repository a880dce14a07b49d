package com.calvodex.ads.fw.sas.cache;

import com.calvodex.ads.fw.common.cache.CacheHandler;

/**
 * Key-value cache of the cloud edition, kept through {@link CacheHandler}; writeThroughCacheEnabled
 * is passed on as the handler takes it.
 */
public class SaSCacheImpl {

    public void put(String key, Object value) {
        CacheHandler.put(key, value);
    }

    /**
     * The flag is passed unchanged. Each one-argument form calls the CacheHandler method without
     * it.
     */
    public void put(String key, Object value, boolean writeThroughCacheEnabled) {
        CacheHandler.put(key, value, writeThroughCacheEnabled);
    }

    public Object get(String key) {
        return CacheHandler.get(key);
    }

    public Object get(String key, boolean writeThroughCacheEnabled) {
        return CacheHandler.get(key, writeThroughCacheEnabled);
    }

    public boolean containsKey(String key) {
        return CacheHandler.containsKey(key);
    }

    public boolean containsKey(String key, boolean writeThroughCacheEnabled) {
        return CacheHandler.containsKey(key, writeThroughCacheEnabled);
    }

    public void removeCache(String key) {
        CacheHandler.removeCache(key);
    }

    public void removeCache(String key, boolean writeThroughCacheEnabled) {
        CacheHandler.removeCache(key, writeThroughCacheEnabled);
    }
}
