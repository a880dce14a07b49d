package com.calvodex.ads.fw.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One key with the values collected for it, e.g. a report field with the fields or values that
 * belong to it.
 */
public class SingleKeyMultiValHolder<K, V> {

    private K key;
    /**
     * The values keep insertion order, and duplicates and nulls are kept too. The key may be null
     * until setKey is called.
     */
    private final List<V> values = new ArrayList<>();

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public void addValue(V value) {
        values.add(value);
    }
}
