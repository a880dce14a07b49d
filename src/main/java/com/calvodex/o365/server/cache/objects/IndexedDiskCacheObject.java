package com.calvodex.o365.server.cache.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The column values of one row kept in an indexed disk cache space, by column name.
 */
public class IndexedDiskCacheObject extends AbstractCacheObject<String>
{
    private static final long serialVersionUID = 1L;

    private final HashMap<Object, String> values = new HashMap<>();

    @Override
    public Object get(Object key) {
        return values.get(key);
    }

    @Override
    public void set(Object key, String value) {
        // A repeated key replaces the earlier value, so each column keeps one value.
        values.put(key, value);
    }

    @Override
    public List<String> getAllValues() {
        // Returns a new list on every call, in HashMap order, not column order.
        return new ArrayList<>(values.values());
    }
}
