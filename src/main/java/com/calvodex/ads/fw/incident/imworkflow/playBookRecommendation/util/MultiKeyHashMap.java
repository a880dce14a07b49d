/*
 * Stores values indirectly: each key maps to the value's hash code, and a second map resolves that
 * hash code to the value.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;

public class MultiKeyHashMap extends HashMap {

    private HashMap<Object, Object> referenceHashMap = new HashMap<>();

    public MultiKeyHashMap() {
		this.referenceHashMap = new HashMap<>();
	}

    @Override
    public Object put(Object key, Object value) {
        // A null value hashes to 0.
        Integer referenceHashCode = Objects.hashCode(value);
        referenceHashMap.put(referenceHashCode, value);
        // Returns the key's previous hash code, not the previous value.
        return super.put(key, referenceHashCode);
    }

    public void put(Collection<?> keyCollection, Object value) {
        // Every key in the collection is mapped to the same value.
        keyCollection.forEach(key -> this.put(key, value));
    }

    @Override
    public Object get(Object key) {
        // Inherited methods such as values() and entrySet() expose these Integer codes rather than
        // the values themselves.
        Object referenceHashCode = super.get(key);
        return referenceHashMap.get(referenceHashCode);
    }
}
