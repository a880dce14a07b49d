// Stand-in for the host's persistence layer: the cache of read results (DataObjects and other
// values by name) that persistence keeps in memory.
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {

    /** maxSize: most entries kept (-1 no limit); cachingEnabled: false makes the cache keep nothing. */
    void initialize(int maxSize, boolean cachingEnabled);

    Object getFromCache(Object key);

    /** Returns the value that was cached under the key before, or null. */
    Object addToCache(Object key, Object value);

    void removeCachedData(Object key);

    /** Removes the cached DataObjects holding rows of any of the tables; returns their keys. */
    List removeCachedData(List tableNames);

    void clearCachedData();

    void clearCachedData(String tableName);
}
