/*
 * Declares a cache contract with two ways of addressing entries: a plain string key, whose
 * overloads add time-to-live, local, write-through, sync and l2Cache options one parameter at a
 * time, or a scope plus path or key, often with a CacheComponent. It also covers batches,
 * set-if-absent, counters, expiry, hashes, lists, prefix scans and sorted sets, several named
 * after Redis commands.
 */
package com.calvodex.ads.fw.common.cache;

import java.util.List;
import java.util.Map;

public interface CacheAdapter {
    /**
     * Exposes the component an implementation treats as default, whereas the scoped overloads take
     * one explicitly.
     */
    CacheMetaData.CacheComponent getDefaultCacheComponent();

    void put(String key, Object value);

    /**
     * A bare null as third argument matches both this Long overload and the Boolean one below, so
     * such a call fails to compile unless the caller casts it, e.g. (Long) null.
     */
    void put(String key, Object value, Long timeToLiveInSeconds);

    void put(String key, Object value, Boolean writeThrough);

    /**
     * Here writeThrough is a primitive boolean, while it is a boxed Boolean in the three-argument
     * form above; put(key, value, ttl, null) therefore resolves to the isLocal overload below.
     */
    void put(String key, Object value, Long timeToLiveInSeconds, boolean writeThrough);

    void put(String key, Object value, Long timeToLiveInSeconds, Boolean isLocal);

    void put(String key, Object value, Long timeToLiveInSeconds, Boolean isLocal, boolean writeThrough);

    void put(String key, Object value, Long timeToLiveInSeconds, Boolean isLocal, boolean writeThrough, boolean sync);

    void put(CacheMetaData.CacheScope scope, String path, Object value, Long timeToLiveInSeconds, CacheMetaData.CacheComponent cacheType);

    boolean containsKey(String key);

    boolean containsKey(String key, Boolean isLocal);

    boolean containsKey(String key, Boolean isLocal, boolean writeThrough);

    boolean containsKey(String key, Boolean isLocal, boolean writeThrough, boolean sync);

    boolean containsKey(CacheMetaData.CacheScope scope, String path);

    boolean containsKey(CacheMetaData.CacheScope scope, String path, CacheMetaData.CacheComponent cacheType);

    Object get(String key);

    Object get(String key, Boolean isLocal);

    Object get(String key, Boolean isLocal, Boolean readThrough);

    Object get(String key, Boolean isLocal, Boolean readThrough, boolean sync);

    Object get(CacheMetaData.CacheScope scope, String path, CacheMetaData.CacheComponent cacheType);

    List<Object> getBatch(String[] keys);

    List<Object> getBatch(String[] keys, boolean isLocal);

    /**
     * Keys and values arrive as two separate arrays; the signature does not tie their lengths
     * together.
     */
    List<Object> setBatchValue(String[] keys, Object[] values);

    List<Object> setBatchValue(String[] keys, Object[] values, Long timeToLiveInSeconds);

    List<Object> setBatchValue(String[] keys, Object[] values, Long timeToLiveInSeconds, boolean isLocal);

    void removeCache(String key);

    void removeCache(String key, Boolean isLocal);

    void removeCache(String key, Boolean isLocal, boolean sync);

    void removeCache(String key, Boolean isLocal, boolean sync, boolean l2Cache);

    void removeCache(String[] keys, Boolean isLocal, boolean sync, boolean l2Cache);

    void removeCache(CacheMetaData.CacheScope scope, String[] keys, CacheMetaData.CacheComponent cacheType);

    /**
     * Returns a boxed Long, so null is a possible result, unlike incr and expire, which return
     * primitive long.
     */
    Long putNx(String key, Object value, Boolean isLocal);

    Long putNx(String key, Object value, Long timeToLiveInSeconds, Boolean isLocal, boolean writeThrough, boolean sync);

    long incr(String key);

    long incr(String key, boolean isLocal, boolean l2Cache);

    long expire(String key, long timeToLiveInSeconds, boolean isLocal, boolean l2Cache);

    /**
     * Hash fields and values are String only; a numeric field is changed through
     * incrementHashField with a Long increment.
     */
    void putHash(CacheMetaData.CacheScope scope, String key, Map<String, String> hash, Long timeToLiveInSeconds, CacheMetaData.CacheComponent cacheType);

    String getHash(CacheMetaData.CacheScope scope, String key, String field, CacheMetaData.CacheComponent cacheType);

    Map<String, String> getHash(CacheMetaData.CacheScope scope, String key, CacheMetaData.CacheComponent cacheType);

    Long getHashLength(CacheMetaData.CacheScope scope, String key, CacheMetaData.CacheComponent cacheType);

    void incrementHashField(CacheMetaData.CacheScope scope, String key, String field, Long increment, Long timeToLiveInSeconds, CacheMetaData.CacheComponent cacheType);

    void removeHash(CacheMetaData.CacheScope scope, String key, String[] fields, CacheMetaData.CacheComponent cacheType);

    void appendToList(CacheMetaData.CacheScope scope, String key, List<Object> values, Long timeToLiveInSeconds, boolean isLocal, CacheMetaData.CacheComponent cacheType);

    /**
     * Start and end indexes are long, and isLocal here is a primitive boolean, so it cannot be
     * left null.
     */
    List<Object> retrieveFromList(CacheMetaData.CacheScope scope, String key, long startIndex, long endIndex, boolean isLocal, CacheMetaData.CacheComponent cacheType);

    Long getListLength(CacheMetaData.CacheScope scope, String key, CacheMetaData.CacheComponent cacheType);

    /**
     * Returns only a list of strings, with no separate slot in the result for a next cursor.
     */
    List<String> scan(String keyPrefix, String cursor);

    /**
     * Sorted-set methods take a scope but no CacheComponent, unlike the hash and list methods
     * above.
     */
    Long zadd(CacheMetaData.CacheScope scope, String key, double score, String member, Long timeToLiveInSeconds);

    Long zadd(CacheMetaData.CacheScope scope, String key, Map<String, Double> memberScoreMap, Long timeToLiveInSeconds);

    List<String> zrangebyscore(CacheMetaData.CacheScope scope, String key, double min, double max);

    List<String> zrangebyscore(CacheMetaData.CacheScope scope, String key, double min, double max, int offset, int count);

    Double zscore(CacheMetaData.CacheScope scope, String key, String member);

    void zrem(CacheMetaData.CacheScope scope, String key, String member);

    Long zcard(CacheMetaData.CacheScope scope, String key);

    /**
     * Reads several hash fields by name into a list, whereas getHash without a field returns the
     * whole hash as a map.
     */
    List<String> hmget(CacheMetaData.CacheScope scope, String key, String[] fields, CacheMetaData.CacheComponent cacheType);
}
