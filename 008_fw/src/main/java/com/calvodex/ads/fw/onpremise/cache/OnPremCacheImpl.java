/*
 * Implements the cache adapter on the single CacheRepository returned by CacheManager, keyed only
 * by cache name. Every put, get and removeCache overload drops its extra arguments (timeout,
 * write-through, user-based and common-space flags) and forwards to the one-argument form, so
 * those options have no effect here. containsKey is built on get, so presence is judged by the
 * stored value rather than by a separate key lookup.
 */
package com.calvodex.ads.fw.onpremise.cache;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.calvodex.ads.fw.common.cache.CacheAdapter;

public class OnPremCacheImpl implements CacheAdapter {

    @Override
    public void put(String cacheName, Object obj) {
        // When CacheManager has no repository, the value is silently not stored.
        CacheRepository repo = CacheManager.getCacheRepository();
        if(repo != null){
            repo.addToCache(cacheName, obj);
        }
    }

    @Override
    public void put(String cacheName, Object obj, Long timeOut) {
        put(cacheName, obj);
    }

    @Override
    public void put(String cacheName, Object obj, Boolean writeThroughCacheEnabled) {
        put(cacheName, obj);
    }

    @Override
    public void put(String cacheName, Object obj, Long timeOut, boolean isUserBased) {
        put(cacheName, obj);
    }

    @Override
    public void put(String cacheName, Object obj, Long timeOut, Boolean writeThroughCacheEnabled) {
        put(cacheName, obj);
    }

    @Override
    public void put(String cacheName, Object obj, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased) {
        put(cacheName, obj);
    }

    @Override
    public void put(String cacheName, Object obj, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace) {
        put(cacheName, obj);
    }

    @Override
    public Object get(String cacheName) {
        Object obj;
        CacheRepository repo = CacheManager.getCacheRepository();
        obj = repo.getFromCache(cacheName);
        return obj;
    }

    @Override
    public Object get(String cacheName, Boolean writeThroughCacheEnabled) {
        return get(cacheName);
    }

    @Override
    public Object get(String cacheName, Boolean writeThroughCacheEnabled, Boolean isUserBased) {
        return get(cacheName);
    }

    @Override
    public Object get(String cacheName, Boolean writeThroughCacheEnabled, Boolean isUserBased, boolean isCommonSpace) {
        return get(cacheName);
    }

    @Override
    public void removeCache(String cacheName) {
        CacheRepository repo = CacheManager.getCacheRepository();
        repo.removeCachedData(cacheName);
    }

    @Override
    public void removeCache(String cacheName, Boolean writeThroughCacheEnabled) {
        removeCache(cacheName);
    }

    @Override
    public void removeCache(String cacheName, Boolean writeThroughCacheEnabled, boolean isUserBased) {
        removeCache(cacheName);
    }

    @Override
    public void removeCache(String cacheName, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace) {
        removeCache(cacheName);
    }

    @Override
    public boolean containsKey(String cacheName) {
        // The false write-through flag is ignored further down as well, since the two-argument get
        // forwards to the plain get.
        return containsKey(cacheName, false);
    }

    @Override
    public boolean containsKey(String cacheName, Boolean writeThroughCacheEnabled) {
        // A key whose stored value is null reads as absent, the same as a key never put.
        return get(cacheName, writeThroughCacheEnabled) != null;
    }
}
