/*
 * Declares the cache operations that a product-specific backend provides; APFCache builds one
 * implementation by product type and forwards each call to it. Every method names a scope, a
 * component and a key, and the hash methods read and write string fields of a map stored under
 * that one key.
 */
package com.calvodex.wsmfw.apf.cache;

import com.calvodex.ads.fw.common.cache.CacheMetaData;

import java.util.List;
import java.util.Map;

/**
 * Interface holding cache methods implementation for each cache component
 */
public interface APFCacheInterface {

    Object put(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Object value, Long ttl);

    Object get(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key);

    void remove(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key);

    /**
     * Removes several keys in one call, whereas remove takes a single key.
     */
    void removeCache(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String[] keys);

    void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Map<String, String> fieldValueMap, Long ttl);

    void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, String value, Long ttl);

    String getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName);

    /**
     * Reads several fields at once; APFCache exposes it as the getHash overload that takes a field
     * array.
     */
    List<String> hmget(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames);

    Map<String, String> getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key);

    Long getHashLength(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key);

    void incrementHashField(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, Long incrementValue, Long ttl);

    void removeHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames);
}
