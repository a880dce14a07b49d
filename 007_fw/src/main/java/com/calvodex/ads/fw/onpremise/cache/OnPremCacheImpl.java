/*
 * Adapts the cache interface to the platform's shared cache repository, fetched from CacheManager
 * on every call. The timeout and write-through overloads ignore those options and hand off to the
 * plain put, get and remove.
 */
package com.calvodex.ads.fw.onpremise.cache;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.calvodex.ads.fw.common.cache.CacheAdapter;

public class OnPremCacheImpl implements CacheAdapter {
	@Override
	public void put(String cacheName, Object obj) {
		// When no repository is available the object is not stored, and no error is raised.
		CacheRepository repo = (CacheRepository) CacheManager.getCacheRepository();
	      if (repo != null)
	      {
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
	public void put(String cacheName, Object obj, Integer timeOut, Boolean writeThroughCacheEnabled) {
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
	public void removeCache(String cacheName) {
		CacheRepository repo = CacheManager.getCacheRepository();
		repo.removeCachedData(cacheName);		
	}

	@Override
	public void removeCache(String cacheName, Boolean writeThroughCacheEnabled) {
		removeCache(cacheName);
	}

}
