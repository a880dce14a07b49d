/*
 * Builds named caches from settings in conf/CacheConfig.properties under the server.home
 * directory, and keeps one cache per name. getInstance creates the single factory lazily, and its
 * constructor loads the settings once. getCache then reads '<name>.capacity' and '<name>.type',
 * falls back to a capacity of 100, and keeps whatever createCache returns.
 */
package com.adventnet.sym.adsm.common.server.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Properties;

public class CacheFactory {

	/**
	 * Volatile so that the double-checked lock in getInstance hands other threads a fully built
	 * factory.
	 */
	private static volatile CacheFactory cacheInstance = null;

	private HashMap<String, Cache<?, ?>> cacheMap = null;
	private final int DEFAULT_CAPACITY = 100;
	private Properties properties = null;

	private CacheFactory() {
		this.cacheMap = new HashMap<String, Cache<?, ?>>();
		this.properties = new Properties();
		FileInputStream fis = null;
		try {
			// If the file is absent or unreadable, the properties stay empty and every cache gets
			// the LRU default with capacity 100.
			String configPropPath = System.getProperty("server.home") + File.separator + "conf" + File.separator
					+ "CacheConfig.properties";
			File file = new File(configPropPath);
			fis = new FileInputStream(file);
			properties.load(fis);
		} catch (FileNotFoundException fex) {
			fex.printStackTrace();
			System.out.println("Unable to find CacheConfig.properties");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

	}

	public static CacheFactory getInstance() {
		if (cacheInstance == null) {
			synchronized (CacheFactory.class) {
				if (cacheInstance == null) {
					cacheInstance = new CacheFactory();
				}
			}
		}
		return cacheInstance;
	}

	/**
	 * Synchronized so that two threads asking for the same new name share one cache. A null result
	 * from createCache is stored too, so that name keeps returning null.
	 */
	public synchronized <K, V> Cache<K, V> getCache(String cacheName) {
		if (this.cacheMap.containsKey(cacheName)) {
			return (Cache<K, V>) this.cacheMap.get(cacheName);
		}
		String capacityStr = properties.getProperty(cacheName + ".capacity");
		String cacheType = properties.getProperty(cacheName + ".type");
		int capacity = capacityStr != null ? Integer.parseInt(capacityStr) : DEFAULT_CAPACITY;
		// Based on cacheType create cache object,for now creating only LRU cache
		Cache<K, V> cache = createCache(cacheType, capacity);
		this.cacheMap.put(cacheName, cache);
		return cache;
	}

	private <K, V> Cache<K, V> createCache(String cacheType, int capacity) {
		Cache<K, V> cache = null;
		// The type is matched case-insensitively, and only "LRU" builds a cache; a missing type
		// counts as "LRU". "LFU" and unknown types return null.
		switch (cacheType == null ? "LRU" : cacheType.toUpperCase()) {
		case "LRU":
			cache = new LRUCache<K, V>(capacity);
			break;
		case "LFU":
			// no cache is created for this type
			break;
		default:
			break;
		}
		return cache;
	}

}
