/*
 * Contract for a store of objects by name: put with an optional time-out and write-through flag,
 * get with an optional write-through flag, and removal with an optional dcWideSyncRequired flag.
 */
package com.calvodex.ads.fw.common.cache;

public interface CacheAdapter {
    public void put(String cacheName, Object object);

    public void put(String cacheName, Object object, Integer timeOut);

    public void put(String cacheName, Object object, Boolean writeThroughCacheEnabled);

    public void put(String cacheName, Object object, Integer timeOut, Boolean writeThroughCacheEnabled);

    public Object get(String cacheName);

    public Object get(String cacheName, Boolean writeThroughCacheEnabled);

    public void removeCache(String cacheName);

    public void removeCache(String cacheName, Boolean dcWideSyncRequired);

}
