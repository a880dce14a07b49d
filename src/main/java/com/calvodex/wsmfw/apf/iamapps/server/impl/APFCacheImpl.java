/*
 * Wraps the SaS cache with a value type E: each method forwards to the superclass and casts stored
 * values to E on read, and each overload with a boolean passes a write-through flag along.
 */
package com.calvodex.wsmfw.apf.iamapps.server.impl;

import com.calvodex.ads.fw.sas.cache.SaSCacheImpl;

public class APFCacheImpl<E> extends SaSCacheImpl {

    private APFCacheImpl() {
    }

    /**
     * The constructor is private, so instances come only from here, and each call returns a new
     * wrapper rather than a shared one.
     */
    public static APFCacheImpl getCacheInstance() {
        APFCacheImpl cacheObj = new APFCacheImpl();
        return cacheObj;
    }

    public void storeObject(String key, E value) {
        super.put(key, value);
    }

    public void storeObject(String key, E value, boolean writeThroughCacheEnabled) {
        super.put(key, value, writeThroughCacheEnabled);
    }

    public E getObject(String key) {
        return (E) super.get(key);
    }

    public E getObject(String key, boolean writeThroughCacheEnabled) {
        return (E) super.get(key, writeThroughCacheEnabled);
    }

    /**
     * Put-if-absent followed by a read: the result is whatever is cached after the check, which is
     * the existing value rather than the argument when the key was already present.
     */
    public E opt(String key, E value) {
        if (!super.containsKey(key)) {
            put(key, value);
        }
        return getObject(key);
    }

    public E opt(String key, E value, boolean writeThroughCacheEnabled) {
        if (!super.containsKey(key, writeThroughCacheEnabled)) {
            put(key, value, writeThroughCacheEnabled);
        }
        return getObject(key, writeThroughCacheEnabled);
    }

    public void removeKey(String key) {
        super.removeCache(key);
    }

    public void removeKey(String key, boolean writeThroughCacheEnabled) {
        super.removeCache(key, writeThroughCacheEnabled);
    }

}
