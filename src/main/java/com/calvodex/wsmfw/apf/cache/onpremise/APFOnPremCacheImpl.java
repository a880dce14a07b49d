/*
 * Implements the APF cache interface on CacheManager. Every call goes to one module under the
 * APP_ACCOUNT disk scope, whatever scope and component the caller passes. Plain values use put,
 * get and remove. Hash operations go through the module's hash capability. Results come back as
 * Optional or Object values, and each method converts them to nulls, Strings or maps as the
 * interface requires.
 */
package com.calvodex.wsmfw.apf.cache.onpremise;

import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.wsm.cache.CacheManager;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.cache.APFCacheInterface;
import com.calvodex.wsmfw.apf.cache.APFDiskCacheScope;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class APFOnPremCacheImpl implements APFCacheInterface {

    /**
     * Module name that every read and write in this class uses.
     */
    private static final String CACHE_MODULE = "object_filter_rocks_db";


    /**
     * Writes the value and then reads it back, so the result is what the store holds for the key,
     * or null if the read finds nothing.
     */
    @Override
    public Object put(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Object value, Long ttl) {
        CacheManager.put(CACHE_MODULE, key, value, APFDiskCacheScope.APP_ACCOUNT, ttl);
        Optional<Object> data=CacheManager.get(CACHE_MODULE,key, APFDiskCacheScope.APP_ACCOUNT);
        return data.orElse(null);
    }

    @Override
    public Object get(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        Optional<Object> data = CacheManager.get(CACHE_MODULE, key, APFDiskCacheScope.APP_ACCOUNT);
        return data.orElse(null);
    }

    /**
     * Removes the key from the same module and scope that put writes to.
     */
    @Override
    public void remove(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        CacheManager.remove(CACHE_MODULE, key,APFDiskCacheScope.APP_ACCOUNT);
    }

    @Override
    public void removeCache(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String[] keys) {
        // The key array is wrapped as a fixed-size list view for removeAll.
        CacheManager.removeAll(CACHE_MODULE, Arrays.asList(keys),APFDiskCacheScope.APP_ACCOUNT);
    }

    @Override
    public void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Map<String, String> fieldValueMap, Long ttl) {
            // The String values are copied into an Object-valued map because hmset takes Object
            // values. A null value in the input would make Collectors.toMap throw.
            Map<String, Object> fieldValueMapObj = fieldValueMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            CacheManager.withHashCapability(CACHE_MODULE).hmset(key,APFDiskCacheScope.APP_ACCOUNT,fieldValueMapObj);
    }

    @Override
    public void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, String value, Long ttl) {
        // Sets one field of the hash without changing the hash's other fields.
        CacheManager.withHashCapability(CACHE_MODULE).hset(key, APFDiskCacheScope.APP_ACCOUNT,fieldName,value);
    }

    @Override
    public String getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName) {
        // An empty Optional becomes null, and a stored value is returned via toString.
        return CacheManager.withHashCapability(CACHE_MODULE).hget(key, APFDiskCacheScope.APP_ACCOUNT,fieldName)
                .map(Object::toString)
                .orElse(null);
    }

    @Override
    public List<String> hmget(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames) {
        // Missing fields stay as null entries, so the result lines up index by index with
        // fieldNames.
        return CacheManager.withHashCapability(CACHE_MODULE).hmget(key,  APFDiskCacheScope.APP_ACCOUNT,fieldNames)
                .stream()
                .map(obj -> obj == null ? null : obj.toString())
                .collect(Collectors.toList());


    }

    @Override
    public Map<String, String> getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        // Each stored value is turned into its String form, so the result always holds String
        // values.
        return CacheManager.withHashCapability(CACHE_MODULE).hgetAll(key, APFDiskCacheScope.APP_ACCOUNT)
                .entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
    }

    @Override
    public Long getHashLength(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        // Returns the field count exactly as hlen reports it.
        return CacheManager.withHashCapability(CACHE_MODULE).hlen(key, APFDiskCacheScope.APP_ACCOUNT);
    }

    @Override
    public void incrementHashField(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, Long incrementValue, Long ttl) {
        // Adds incrementValue to the field's current value.
        CacheManager.withHashCapability(CACHE_MODULE).hincrBy(key, APFDiskCacheScope.APP_ACCOUNT, fieldName, incrementValue);
    }

    @Override
    public void removeHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames) {
        // Deletes only the named fields of the hash.
        CacheManager.withHashCapability(CACHE_MODULE).hdel(key, APFDiskCacheScope.APP_ACCOUNT,fieldNames);
    }
}
