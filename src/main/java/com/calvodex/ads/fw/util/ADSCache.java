package com.calvodex.ads.fw.util;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory cache of values by key, safe for use from many threads; null values may be
 * cached as well.
 */
public class ADSCache<K, V> {

    /**
     * A plain HashMap guarded by synchronizing every method. A null from get can mean either a
     * cached null or no entry, so use containsKey to tell them apart.
     */
    private final Map<K, V> entries = new HashMap<>();

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized V put(K key, V value) {
        return entries.put(key, value);
    }

    public synchronized boolean containsKey(K key) {
        return entries.containsKey(key);
    }

    public synchronized V remove(K key) {
        return entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
