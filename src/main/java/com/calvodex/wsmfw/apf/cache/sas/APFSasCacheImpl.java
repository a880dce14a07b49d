/*
 * Implements the APF cache interface on CacheHandler. Each call passes its cache scope straight
 * through, and cacheScopeResolver maps its APF component to a SaS cache component. Plain values
 * are serialized into Strings on put and deserialized on get. Hash calls pass String fields and
 * values through unchanged, so only put and get use serialization.
 */
package com.calvodex.wsmfw.apf.cache.sas;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.sas.cache.component.SaSCacheComponent;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.cache.APFCacheInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class APFSasCacheImpl implements APFCacheInterface {

    @Override
    public Object put(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Object value, Long ttl) {
        // The value is stored as its serialized String form. The result is whatever
        // CacheHandler.put returns.
        String serializedObject = CacheUtil.serializeObject(value);
        return CacheHandler.put(
                cacheScope,
                key,
                serializedObject,
                ttl,
                cacheScopeResolver(cacheComponent)
        );
    }

    @Override
    public Object get(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        Object cachedValue = CacheHandler.get(
                cacheScope,
                key,
                cacheScopeResolver(cacheComponent)
        );

        // A missing entry returns null before deserialization is tried.
        if (cachedValue == null) return null;

        // Undoes the serialization done in put.
        return CacheUtil.deSerializeObject(cachedValue.toString());

    }

    @Override
    public void remove(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        // A single key is removed by wrapping it in a one-element array for removeCache.
        removeCache(cacheScope, cacheComponent, new String[]{key});
    }

    @Override
    public void removeCache(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String[] keys) {
        CacheHandler.removeCache(cacheScope, keys, cacheScopeResolver(cacheComponent));
    }

    @Override
    public void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, Map<String, String> fieldValueMap, Long ttl) {
        CacheHandler.putHash(cacheScope, key, fieldValueMap, ttl, cacheScopeResolver(cacheComponent));
    }

    @Override
    public void putHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, String value, Long ttl) {
        // A single field is wrapped in a one-entry map so it can use the same putHash call as the
        // map variant.
        Map<String, String> hashValueMap = new HashMap<>();
        hashValueMap.put(fieldName, value);
        CacheHandler.putHash(cacheScope, key, hashValueMap, ttl, cacheScopeResolver(cacheComponent));
    }

    @Override
    public String getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName) {
        return CacheHandler.getHash(cacheScope, key, fieldName, cacheScopeResolver(cacheComponent));
    }

    @Override
    public List<String> hmget(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames) {
        return CacheHandler.hmget(cacheScope, key, fieldNames, cacheScopeResolver(cacheComponent));
    }

    @Override
    public Map<String, String> getHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        return CacheHandler.getHash(cacheScope, key, cacheScopeResolver(cacheComponent));
    }

    @Override
    public Long getHashLength(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key) {
        return CacheHandler.getHashLength(cacheScope, key, cacheScopeResolver(cacheComponent));
    }

    @Override
    public void incrementHashField(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String fieldName, Long incrementValue, Long ttl) {
        CacheHandler.incrementHashField(cacheScope, key, fieldName, incrementValue, ttl, cacheScopeResolver(cacheComponent));
    }

    @Override
    public void removeHash(CacheMetaData.CacheScope cacheScope, APFCacheComponent cacheComponent, String key, String[] fieldNames) {
        CacheHandler.removeHash(cacheScope, key, fieldNames, cacheScopeResolver(cacheComponent));
    }

    /**
     * HYPERMEM maps to the SaS HYPERMEM component, and every other APF component maps to REDIS. A
     * null component throws NullPointerException at equals.
     */
    private CacheMetaData.CacheComponent cacheScopeResolver(APFCacheComponent cacheComponent) {
        if (cacheComponent.equals(APFCacheComponent.HYPERMEM)) {
            return SaSCacheComponent.HYPERMEM;
        } else {
            return SaSCacheComponent.REDIS;
        }
    }
}
