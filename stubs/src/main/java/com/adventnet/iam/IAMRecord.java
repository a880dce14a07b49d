// Stand-in for the maker's cloud identity service client (com.adventnet.iam): the common part of
// the records the identity service hands out (users, groups, preferences), a map of attribute
// values read with typed getters; an attribute that is absent reads as null, 0 or false.
package com.adventnet.iam;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class IAMRecord {

    private final Map<String, Object> attributes;

    IAMRecord(Map<String, ?> attributes) {
        this.attributes = attributes == null ? Collections.emptyMap() : new LinkedHashMap<>(attributes);
    }

    String string(String name) {
        Object value = attributes.get(name);
        return value == null ? null : value.toString();
    }

    long number(String name) {
        Object value = attributes.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    int integer(String name) {
        return (int) number(name);
    }

    boolean flag(String name) {
        Object value = attributes.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
