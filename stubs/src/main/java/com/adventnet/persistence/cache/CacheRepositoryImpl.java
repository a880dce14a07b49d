// Stand-in for the host's persistence layer: an in-memory cache, in order of last use, of bounded
// size.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CacheRepositoryImpl implements CacheRepository {

    private int maxSize = -1;
    private boolean enabled = true;
    private final LinkedHashMap<Object, Object> entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            return maxSize > 0 && size() > maxSize;
        }
    };

    public CacheRepositoryImpl() {
    }

    @Override
    public synchronized void initialize(int maxSize, boolean cachingEnabled) {
        this.maxSize = maxSize;
        this.enabled = cachingEnabled;
        if (!enabled) {
            entries.clear();
        }
    }

    @Override
    public synchronized Object getFromCache(Object key) {
        return entries.get(key);
    }

    @Override
    public synchronized Object addToCache(Object key, Object value) {
        return enabled ? entries.put(key, value) : null;
    }

    @Override
    public synchronized void removeCachedData(Object key) {
        entries.remove(key);
    }

    @Override
    public synchronized List removeCachedData(List tableNames) {
        List<Object> removed = new ArrayList<>();
        for (Iterator<Map.Entry<Object, Object>> it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Object> e = it.next();
            if (holdsAny(e.getValue(), tableNames)) {
                removed.add(e.getKey());
                it.remove();
            }
        }
        return removed;
    }

    private static boolean holdsAny(Object value, List<?> tableNames) {
        if (!(value instanceof DataObject)) {
            return false;
        }
        for (Object t : tableNames) {
            if (((DataObject) value).containsTable(String.valueOf(t))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void clearCachedData() {
        entries.clear();
    }

    @Override
    public synchronized void clearCachedData(String tableName) {
        removeCachedData(java.util.Collections.singletonList(tableName));
    }
}
