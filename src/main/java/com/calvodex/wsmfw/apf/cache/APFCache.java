package com.calvodex.wsmfw.apf.cache;

import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.List;
import java.util.Map;

/*
 * Use this class for cache ops
 */
public final class APFCache {
    /**
     * The implementation is fixed when the class loads. If it cannot be created, the first use of
     * APFCache fails with an initialization error, and every later use fails with
     * NoClassDefFoundError.
     */
    private static final APFCacheInterface CACHE_INTERFACE = getInstance();

    /**
     *  method to put value in cache with given duration
     **/
    public static Object put(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Object value, Long ttl) {
        return CACHE_INTERFACE.put(cacheScope, cacheComponent, key, value, ttl);
    }

    public static Object get(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        return CACHE_INTERFACE.get(cacheScope, cacheComponent, key);
    }

    public static void remove(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        CACHE_INTERFACE.remove(cacheScope, cacheComponent, key);
    }

    public static void removeCache(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String[] keys) {
        CACHE_INTERFACE.removeCache(cacheScope, cacheComponent, keys);
    }

    /**
     * Allows to put map in cache with the key name with the ttl
     **/
    public static void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Map<String, String> fieldValueMap, Long ttl) {
        CACHE_INTERFACE.putHash(cacheScope, cacheComponent, key, fieldValueMap, ttl);
    }

    /**
     * Allows to put a particular field with a value in a map in cache with the key name with the ttl of map
     **/
    public static void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, String value, Long ttl) {
        CACHE_INTERFACE.putHash(cacheScope, cacheComponent, key, fieldName, value, ttl);
    }

    /**
     * Allows to get value for a field in a map stored in cache with key name
     **/
    public static String getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName) {
        return CACHE_INTERFACE.getHash(cacheScope, cacheComponent, key, fieldName);
    }

    /**
     * This overload uses the interface's hmget. The returned list follows the order of fieldNames.
     */
    public static List<String> getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames) {
        return CACHE_INTERFACE.hmget(cacheScope, cacheComponent, key, fieldNames);
    }

    /**
     * Allows to get value for all fields in a map stored in cache with key name
     **/
    public static Map<String, String> getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        return CACHE_INTERFACE.getHash(cacheScope, cacheComponent, key);
    }

    /**
     * Allows to get length of a map stored in cache with key name
     **/
    public static Long getHashLength(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        return CACHE_INTERFACE.getHashLength(cacheScope, cacheComponent, key);
    }

    /**
     * Increment a field value in a map stored in cache with key name
     **/
    public static void incrementHashField(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, Long incrementValue, Long ttl) {
        CACHE_INTERFACE.incrementHashField(cacheScope, cacheComponent, key, fieldName, incrementValue, ttl);
    }

    /**
     * remove given fields from cached map using key
     */
    public static void removeHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames) {
        CACHE_INTERFACE.removeHash(cacheScope, cacheComponent, key, fieldNames);
    }

    /**
     * generating instance for APFCacheInterface interface
     **/
    @SuppressWarnings("ConfusingTernary")
    private static APFCacheInterface getInstance() {
        try {
            APFProductType moduleType = APFProductImplHandler.getProductType();

            Class<?> clazz = (moduleType == APFProductType.SAS)
                    ? Class.forName("com.calvodex.wsmfw.apf.cache.sas.APFSasCacheImpl")
                    : Class.forName("com.calvodex.wsmfw.apf.cache.onpremise.APFOnPremCacheImpl");

            return (APFCacheInterface) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance object for APFCacheInterface", e);
        }
    }
}
