/*
 * Implements CacheAdapter on the persistence layer's CacheRepository. Every overload drops its
 * timeout, write-through and user-based arguments and delegates to the base put, get or
 * removeCache. containsKey is derived from get, so a key counts as present only when its cached
 * value is non-null.
 */
package com.calvodex.ads.fw.onpremise.cache;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.calvodex.ads.fw.common.cache.CacheAdapter;

public class OnPremCacheImpl implements CacheAdapter {

	@Override
	public void put(String cacheName, Object obj) {
		CacheRepository repo = CacheManager.getCacheRepository();
		// put does nothing when no repository is available.
		if(repo != null) {
			repo.addToCache(cacheName, obj);
		}
	}

	@Override
	public void put(String cacheName, Object obj, Integer timeOut) {
		put(cacheName, obj);
	}

	@Override
	public void put(String cacheName, Object obj, Boolean writeThroughCacheEnabled) {
		put(cacheName, obj);
	}

	@Override
	public void put(String cacheName, Object obj, Integer timeOut, boolean isUserBased) {
		put(cacheName, obj);
	}

	@Override
	public void put(String cacheName, Object obj, Integer timeOut, Boolean writeThroughCacheEnabled) {
		put(cacheName, obj);
	}

	@Override
	public void put(String cacheName, Object obj, Integer timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased) {
		put(cacheName, obj);
	}

	@Override
	public Object get(String cacheName) {
		CacheRepository repo = CacheManager.getCacheRepository();
		Object obj = repo.getFromCache(cacheName);
		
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
	public boolean containsKey(String cacheName) {
		return containsKey(cacheName, false);
	}

	@Override
	public boolean containsKey(String cacheName, Boolean writeThroughCacheEnabled) {
		// A stored value of null is indistinguishable from an absent key.
		return (get(cacheName, writeThroughCacheEnabled) != null);
	}

}
