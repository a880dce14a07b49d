/*
 * Exposes the program's cache as static methods that forward every call to one shared
 * CacheAdapter, which is looked up once when the class loads from ObjectFactory under the key
 * "CACHE_IMPL". Many overloads fill in defaults before forwarding: scope APP_ACCOUNT,
 * DEFAULT_TIMEOUT, the adapter's own default CacheComponent, and serialization switched on for
 * lists. Shorter overloads often chain into longer ones, so each family ends in a single adapter
 * call. Every put writes and then reads the entry back through a get, returning what the cache
 * holds rather than the argument. The class keeps no state beyond the adapter reference.
 */
package com.calvodex.ads.fw.common.cache;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheHandler {
    /**
     * Assigned once in the static block below and never reassigned, so every caller of this class
     * goes through the same adapter instance.
     */
    private static final CacheAdapter CACHE_ADAPTER;
    /**
     * 60 * 60 * 24 is computed as the int 86400 and then widened to Long. The shorter overloads of
     * putHash, incrementHashField and appendToList pass it when the caller gives no timeout.
     */
    public static final Long DEFAULT_TIMEOUT = (long) (60 * 60 * 24);
    private static final Logger LOGGER = Logger.getLogger(CacheHandler.class.getName());

    static {
         // A local variable is needed because a static final field must be assigned exactly once
         // on every path. The finally block copies the local into the field whether the lookup
         // succeeds or throws.
         CacheAdapter cacheAdapter = null;
        try {
             // The object is fetched by the "CACHE_IMPL" key and then cast. A ClassCastException
             // from an implementation of the wrong type is also an Exception, so it is handled by
             // the catch below.
             cacheAdapter = (CacheAdapter) ObjectFactory.getInstance().getImpl("CACHE_IMPL");
        } catch (Exception exp) {
            // A failed lookup is only logged, so the class still finishes initializing, with the
            // field left null.
            LOGGER.log(Level.SEVERE, "Exception while getting cache adapter", exp);
        } finally {
            CACHE_ADAPTER = cacheAdapter;
        }
    }

    /**
     * Returns the value read back by a separate get after the write, not the argument. Anything
     * that changes the key between the two calls shows up in the result.
     */
    public static Object put(String cacheName, Object object) {
        CACHE_ADAPTER.put(cacheName, object);
        return get(cacheName);
    }

    public static Object put(String cacheName, Object object, Long timeOut) {
        CACHE_ADAPTER.put(cacheName, object, timeOut);
        return get(cacheName);
    }

    /**
     * The read back passes the same write-through flag, so it looks where the entry was written.
     */
    public static Object put(String cacheName, Object object, Boolean writeThroughCacheEnabled) {
        CACHE_ADAPTER.put(cacheName, object, writeThroughCacheEnabled);
        return get(cacheName, writeThroughCacheEnabled);
    }

    public static Object put(String cacheName, Long timeOut, boolean isUserBased) {
        CACHE_ADAPTER.put(cacheName, timeOut, Boolean.valueOf(isUserBased));
        return get(cacheName, false, isUserBased);
    }

    /**
     * The timeout matters only to the write; the read back needs just the write-through flag.
     */
    public static Object put(String cacheName, Object object, Long timeOut, Boolean writeThroughCacheEnabled) {
        CACHE_ADAPTER.put(cacheName, object, timeOut, writeThroughCacheEnabled);
        return get(cacheName, writeThroughCacheEnabled);
    }

    /**
     * Both flags are repeated on the read back, so it targets the same place as the write.
     */
    public static Object put(String cacheName, Object object, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased) {
        CACHE_ADAPTER.put(cacheName, object, timeOut, writeThroughCacheEnabled, isUserBased);
        return get(cacheName, writeThroughCacheEnabled, isUserBased);
    }

    /**
     * The read back passes isCommonSpace, so it reads from the same space the entry was just
     * written to.
     */
    public static Object put(String cacheName, Object object, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace) {
        CACHE_ADAPTER.put(cacheName, object, timeOut, writeThroughCacheEnabled, isUserBased, isCommonSpace);
        return get(cacheName, writeThroughCacheEnabled, isUserBased, isCommonSpace);
    }

    /**
     * In this scoped form the value is a String, and the read back uses the same scope and
     * component.
     */
    public static Object put(CacheMetaData.CacheScope cacheScope, String cacheName, String value, Long timeOut, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.put(cacheScope, cacheName, value, timeOut, cacheComponent);
        return get(cacheScope, cacheName, cacheComponent);
    }

    /**
     * The containsKey overloads mirror the flag sets of put and get and forward them unchanged.
     */
    public static boolean containsKey(String cacheName) {
        return CACHE_ADAPTER.containsKey(cacheName);
    }

    public static boolean containsKey(String cacheName, Boolean writeThroughCacheEnabled) {
        return CACHE_ADAPTER.containsKey(cacheName, writeThroughCacheEnabled);
    }

    public static boolean containsKey(String cacheName, Boolean writeThroughCacheEnabled, boolean isUserBased) {
        return CACHE_ADAPTER.containsKey(cacheName, writeThroughCacheEnabled, isUserBased);
    }

    public static boolean containsKey(String cacheName, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace) {
        return CACHE_ADAPTER.containsKey(cacheName, writeThroughCacheEnabled, isUserBased, isCommonSpace);
    }

    /**
     * Unlike the hash and list helpers, these scoped checks forward without filling in
     * getDefaultCacheComponent(). The two-argument form sends no component at all.
     */
    public static boolean containsKey(CacheMetaData.CacheScope cacheScope, String cacheName) {
        return CACHE_ADAPTER.containsKey(cacheScope, cacheName);
    }

    public static boolean containsKey(CacheMetaData.CacheScope cacheScope, String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.containsKey(cacheScope, cacheName, cacheComponent);
    }

    public static Object get(String cacheName) {
        return CACHE_ADAPTER.get(cacheName);
    }

    /**
     * Batch reads forward the name array unchanged. The isCommonSpace variant takes the same space
     * flag as the single-key methods.
     */
    public static List<Object> getBatch(String[] cacheNames) {
        return CACHE_ADAPTER.getBatch(cacheNames);
    }
    public static List<Object> getBatch(String[] cacheNames, boolean isCommonSpace) {
        return CACHE_ADAPTER.getBatch(cacheNames, isCommonSpace);
    }
    /**
     * Keys and values go to the adapter as given, and the list returned is whatever the adapter
     * returns.
     */
    public static List<Object> setBatchValue(String[] keys, Object[] values) {
        return CACHE_ADAPTER.setBatchValue(keys, values);
    }

    public static List<Object> setBatchValue(String[] keys, Object[] values, Long timeOut) {
        return CACHE_ADAPTER.setBatchValue(keys, values, timeOut);
    }

    public static List<Object> setBatchValue(String[] keys, Object[] values, Long timeOut, boolean isCommonSpace) {
        return CACHE_ADAPTER.setBatchValue(keys, values, timeOut, isCommonSpace);
    }


    /**
     * These get overloads match the put flag sets, so a read can target the space a put wrote to.
     */
    public static Object get(String cacheName, Boolean writeThroughCacheEnabled) {
        return CACHE_ADAPTER.get(cacheName, writeThroughCacheEnabled);
    }

    public static Object get(String cacheName, Boolean writeThroughCacheEnabled, Boolean isUserBased) {
        return CACHE_ADAPTER.get(cacheName, writeThroughCacheEnabled, isUserBased);
    }

    public static Object get(String cacheName, Boolean writeThroughCacheEnabled, Boolean isUserBased, boolean isCommonSpace) {
        return CACHE_ADAPTER.get(cacheName, writeThroughCacheEnabled, isUserBased, isCommonSpace);
    }

    public static Object get(CacheMetaData.CacheScope cacheScope, String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.get(cacheScope, cacheName,cacheComponent);
    }

    public static void removeCache(String cacheName) {
        CACHE_ADAPTER.removeCache(cacheName);
    }

    public static void removeCache(String cacheName, Boolean writeThroughCacheEnabled) {
        CACHE_ADAPTER.removeCache(cacheName, writeThroughCacheEnabled);
    }

    public static void removeCache(String cacheName, Boolean writeThroughCacheEnabled, boolean isUserBased) {
        CACHE_ADAPTER.removeCache(cacheName, writeThroughCacheEnabled, isUserBased);
    }

    public static void removeCache(String cacheName, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace) {
        CACHE_ADAPTER.removeCache(cacheName, writeThroughCacheEnabled, isUserBased, isCommonSpace);
    }
    /**
     * Removes several names in one adapter call, with one set of flags shared by all of them.
     */
    public static void removeCache(String[] cacheName, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace) {
        CACHE_ADAPTER.removeCache(cacheName, writeThroughCacheEnabled, isUserBased, isCommonSpace);
    }

    /**
     * Wraps the single name in a one-element array, so every scoped removal ends in the array
     * overload.
     */
    public static void removeCache(CacheMetaData.CacheScope cacheScope, String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        removeCache(cacheScope, new String[]{cacheName}, cacheComponent);
    }

    /**
     * Trace: removeCache(GLOBAL, "k") becomes removeCache(GLOBAL, ["k"]). That call adds the
     * adapter's default component and reaches CACHE_ADAPTER.removeCache(GLOBAL, ["k"], default).
     */
    public static void removeCache(CacheMetaData.CacheScope cacheScope, String cacheName) {
        removeCache(cacheScope, new String[]{cacheName});
    }

    public static void removeCache(CacheMetaData.CacheScope cacheScope, String[] cacheNames) {
        // The default component is asked of the adapter on each call; this class does not store
        // it.
        removeCache(cacheScope, cacheNames, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static void removeCache(CacheMetaData.CacheScope cacheScope, String[] cacheNames, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.removeCache(cacheScope, cacheNames, cacheComponent);
    }

    /**
     * Alias of get(String).
     */
    public static Object getCache(String cacheName) {
        return get(cacheName);
    }

    /**
     * Alias of put(String, Object), so it also returns the read-back value rather than the
     * argument.
     */
    public static Object createCache(String cacheName, Object object) {
        return put(cacheName, object);
    }

    /**
     * The primitive flag is boxed to match the adapter's Boolean parameter, and the Long result is
     * passed back unchanged.
     */
    public static Long putNx(String lockKey, Object object, boolean writeThroughCacheEnabled) {
        return CACHE_ADAPTER.putNx(lockKey, object, Boolean.valueOf(writeThroughCacheEnabled));
    }

    public static Long putNx(String lockKey, Object object, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased, boolean isCommonSpace) {
        return CACHE_ADAPTER.putNx(lockKey, object, timeOut, writeThroughCacheEnabled, isUserBased, isCommonSpace);
    }

    /**
     * incr and expire forward directly. expire is the only method here that takes its timeout as a
     * primitive long rather than a Long.
     */
    public static long incr(String cacheName) {
        return CACHE_ADAPTER.incr(cacheName);
    }
    public static long incr(String cacheName, boolean isUserBased, boolean isCommonSpace) {
        return CACHE_ADAPTER.incr(cacheName, isUserBased, isCommonSpace);
    }
    public static long expire(String cacheName, long timeOut, boolean isUserBased, boolean isCommonSpace) {
        return CACHE_ADAPTER.expire(cacheName, timeOut, isUserBased, isCommonSpace);
    }

    /**
     * Adds or updates a single field-value pair in a hash.
     *
     * @param cacheName - Initial cache key
     * @param fieldName - field to be inserted to hash
     * @param value     - field value to be inserted
     */
    public static void putHash(String cacheName, String fieldName, String value) {
        // Trace: putHash("k", "f", "v") calls the scoped form with APP_ACCOUNT and 86400. That
        // form builds the map {f=v} and forwards it with the adapter's default component.
        putHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, fieldName, value, DEFAULT_TIMEOUT);
    }

    /**
     * Wraps the single field in a one-entry HashMap, so it takes the same map path as multi-field
     * writes.
     */
    public static void putHash(CacheMetaData.CacheScope cacheScope, String cacheName, String fieldName, String value, Long timeOut) {
        Map<String, String> fieldValueMap = new HashMap<>();
        fieldValueMap.put(fieldName, value);
        putHash(cacheScope, cacheName, fieldValueMap, timeOut,CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static void putHash(String cacheName, Map<String, String> fieldValueMap) {
        putHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, fieldValueMap,DEFAULT_TIMEOUT);
    }

    public static void putHash(CacheMetaData.CacheScope cacheScope, String cacheName, Map<String, String> fieldValueMap, Long timeOut) {
        putHash(cacheScope, cacheName, fieldValueMap, timeOut, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static void putHash(CacheMetaData.CacheScope cacheScope, String cacheName, Map<String, String> fieldValueMap, Long timeOut, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.putHash(cacheScope, cacheName, fieldValueMap, timeOut, cacheComponent);
    }

    /**
     * Does the same wrapping as the five-argument form, but with an explicit component, so it
     * skips the default lookup and calls the adapter directly.
     */
    public static void putHash(CacheMetaData.CacheScope cacheScope, String cacheName, String fieldName, String value, Long timeOut, CacheMetaData.CacheComponent cacheComponent) {
        Map<String, String> fieldVsValueMap = new HashMap<>();
        fieldVsValueMap.put(fieldName, value);
        CACHE_ADAPTER.putHash(cacheScope, cacheName, fieldVsValueMap, timeOut, cacheComponent);
    }

    /**
     * The single-field read returns one String. The overloads that take no field name return the
     * whole hash as a map.
     */
    public static String getHash(String cacheName, String fieldName) {
        return getHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, fieldName);
    }

    public static String getHash(CacheMetaData.CacheScope cacheScope, String cacheName, String fieldName) {
        return getHash(cacheScope,cacheName,fieldName,CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static String getHash(CacheMetaData.CacheScope cacheScope, String cacheName, String fieldName, CacheMetaData.CacheComponent cacheComponent) {
       return CACHE_ADAPTER.getHash(cacheScope, cacheName, fieldName, cacheComponent);
    }

    public static Map<String, String> getHash(String cacheName) {
        return getHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName);
    }

    public static Map<String, String> getHash(CacheMetaData.CacheScope cacheScope, String cacheName) {
        return getHash(cacheScope, cacheName, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static Map<String, String> getHash(CacheMetaData.CacheScope cacheScope, String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.getHash(cacheScope, cacheName, cacheComponent);
    }

    /**
     * The defaults are filled in as a chain, first APP_ACCOUNT and then the adapter's default
     * component, before the adapter call.
     */
    public static Long getHashLength(String cacheName) {
        return getHashLength(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName);
    }

    public static Long getHashLength(CacheMetaData.CacheScope cacheScope, String cacheName) {
        return getHashLength(cacheScope, cacheName, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static Long getHashLength(CacheMetaData.CacheScope cacheScope, String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.getHashLength(cacheScope, cacheName, cacheComponent);
    }


    /**
     * Each shortcut passes DEFAULT_TIMEOUT, so an increment through it hands the adapter that
     * timeout on every call.
     */
    public static void incrementHashField(String cacheName, String fieldName, Long incrementValue) {
        incrementHashField(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, fieldName, incrementValue, DEFAULT_TIMEOUT);
    }

    public static void incrementHashField(CacheMetaData.CacheScope cacheScope, String cacheName, String fieldName, Long incrementValue, Long timeOut) {
        incrementHashField(cacheScope, cacheName, fieldName, incrementValue, timeOut, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static void incrementHashField(CacheMetaData.CacheScope cacheScope, String cacheName, String fieldName, Long incrementValue, Long timeOut, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.incrementHashField(cacheScope, cacheName, fieldName, incrementValue, timeOut, cacheComponent);
    }

    /**
     * A single field becomes a one-element array and goes through the scoped three-argument
     * overload. The array shortcut below jumps straight to the full overload instead, and both end
     * in the same adapter call.
     */
    public static void removeHash(String cacheName, String fieldName) {
        removeHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, new String[]{ fieldName });
    }

    public static void removeHash(CacheMetaData.CacheScope cacheScope, String cacheName, String fieldName) {
        removeHash(cacheScope, cacheName, new String[]{ fieldName });
    }

    public static void removeHash(String cacheName, String[] fieldNames) {
        removeHash(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, fieldNames, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static void removeHash(CacheMetaData.CacheScope cacheScope, String cacheName, String[] fieldNames) {
        removeHash(cacheScope, cacheName, fieldNames, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static void removeHash(CacheMetaData.CacheScope cacheScope, String cacheName, String[] fieldNames, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.removeHash(cacheScope, cacheName, fieldNames, cacheComponent);
    }

    /**
     * Appends the given data to the list
     * */
    public static void appendToList(String cacheName, List<Object> cacheData) {
        // The shortcuts fill in APP_ACCOUNT, DEFAULT_TIMEOUT and shouldSerialize true. Only the
        // six-argument form lets a caller choose the timeout.
        CACHE_ADAPTER.appendToList(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, cacheData, DEFAULT_TIMEOUT,true, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static void appendToList(String cacheName, List<Object> cacheData,CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.appendToList(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, cacheData, DEFAULT_TIMEOUT,true, cacheComponent);
    }

    public static void appendToList(CacheMetaData.CacheScope cacheScope, String cacheName, List<Object> cacheData, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.appendToList(cacheScope, cacheName, cacheData, DEFAULT_TIMEOUT,true, cacheComponent);
    }

    public static void appendToList(CacheMetaData.CacheScope cacheScope, String cacheName, List<Object> cacheData, boolean shouldSerialize, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.appendToList(cacheScope, cacheName, cacheData, DEFAULT_TIMEOUT,shouldSerialize, cacheComponent);
    }

    public static void appendToList(CacheMetaData.CacheScope cacheScope, String cacheName, List<Object> cacheData, Long timeOut, boolean shouldSerialize, CacheMetaData.CacheComponent cacheComponent) {
        CACHE_ADAPTER.appendToList(cacheScope, cacheName, cacheData, timeOut, shouldSerialize, cacheComponent);
    }

    /**
     * Retrieves all elements of the list
     * */
    public static List<Object> retrieveFromList(String cacheName) {
        // 0 and -1 are the bounds passed for a full read, and deserialization is on by default to
        // mirror appendToList's default serialization. Only the start/end overload passes other
        // bounds.
        return CACHE_ADAPTER.retrieveFromList(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, 0, -1, true, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static List<Object> retrieveFromList(String cacheName,CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.retrieveFromList(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, 0, -1, true, cacheComponent);
    }

    public static List<Object> retrieveFromList(CacheMetaData.CacheScope cacheScope, String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.retrieveFromList(cacheScope, cacheName, 0, -1, true, cacheComponent);
    }
    public static List<Object> retrieveFromList(CacheMetaData.CacheScope cacheScope, String cacheName,boolean shouldDeSerialize, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.retrieveFromList(cacheScope, cacheName, 0, -1, shouldDeSerialize, cacheComponent);
    }

    /**
     * start and end go to the adapter exactly as given.
     */
    public static List<Object> retrieveFromList(CacheMetaData.CacheScope cacheScope, String cacheName, long start, long end, boolean shouldDeSerialize, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.retrieveFromList(cacheScope, cacheName, start, end, shouldDeSerialize, cacheComponent);
    }

    /**
     * Each shorter overload fills in APP_ACCOUNT, the adapter's default component, or both.
     */
    public static Long getListLength(String cacheName) {
        return CACHE_ADAPTER.getListLength(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static Long getListLength(String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.getListLength(CacheMetaData.CacheScope.APP_ACCOUNT, cacheName, cacheComponent);
    }

    public static Long getListLength(CacheMetaData.CacheScope cacheScope, String cacheName) {
        return CACHE_ADAPTER.getListLength(cacheScope, cacheName, CACHE_ADAPTER.getDefaultCacheComponent());
    }

    public static Long getListLength(CacheMetaData.CacheScope cacheScope, String cacheName, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.getListLength(cacheScope, cacheName, cacheComponent);
    }

    /**
     * Forwards the cursor and pattern, and the returned keys come straight from the adapter.
     */
    public static List<String> scan(String cursor, String pattern){
        return CACHE_ADAPTER.scan(cursor, pattern);
    }

    /**
     * The sorted-set methods take a scope but no component, and they forward every argument
     * unchanged.
     */
    public static Long zadd(CacheMetaData.CacheScope cacheScope, String key, double score, String value, Long timeOut) {
        return CACHE_ADAPTER.zadd(cacheScope, key, score, value, timeOut);
    }

    public static Long zadd(CacheMetaData.CacheScope cacheScope, String key, Map<String,Double> scoreMembers, Long timeOut) {
        return CACHE_ADAPTER.zadd(cacheScope, key, scoreMembers, timeOut);
    }

    public static List<String> zrangebyscore(CacheMetaData.CacheScope cacheScope, String key, double minScore, double maxScore) {
        return CACHE_ADAPTER.zrangebyscore(cacheScope,key,minScore,maxScore);
    }

    public static List<String> zrangebyscore(CacheMetaData.CacheScope cacheScope, String key, double minScore, double maxScore, int offset, int count) {
        return CACHE_ADAPTER.zrangebyscore(cacheScope, key, minScore, maxScore, offset, count);
    }

    public static Double zscore(CacheMetaData.CacheScope cacheScope, String key, String value) {
        return CACHE_ADAPTER.zscore(cacheScope, key, value);
    }

    public static void zrem(CacheMetaData.CacheScope cacheScope, String key, String value) {
         CACHE_ADAPTER.zrem(cacheScope, key, value);
    }

    public static Long zcard(CacheMetaData.CacheScope cacheScope, String key) {
        return CACHE_ADAPTER.zcard(cacheScope, key);
    }

    /**
     * This multi-field read takes an explicit component and has no shortcut overloads. The
     * returned list comes from the adapter as is.
     */
    public static List<String> hmget(CacheMetaData.CacheScope cacheScope, String key, String[] fieldNames, CacheMetaData.CacheComponent cacheComponent) {
        return CACHE_ADAPTER.hmget(cacheScope, key, fieldNames, cacheComponent);
    }
}
