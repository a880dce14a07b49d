/*
 * Walks an IndexedDiskCache slot by slot, from 0 up to its current index, fetching each object
 * from the integer-keyed main cache.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.cache.objects.AbstractCacheObject;

public class IndexDiskCacheReader implements CacheReader<String, AbstractCacheObject>
{


    IndexedDiskCache cache;
    int itr= 0;

    public IndexDiskCacheReader(IndexedDiskCache cache) {
        this.cache = cache;
    }

    @Override
    public AbstractCacheObject next() throws Exception {
        return (AbstractCacheObject)cache.cache.get(itr++);
    }

    @Override
    public boolean hasNext() throws Exception {
        // cache.index is re-read on each call, so slots handed out mid-walk extend it; a removed
        // slot makes next return null.
        return itr < cache.index;
    }

    @Override
    public void close() {
        cache.closeCacheConnection();
    }

    @Override
    public void clearAndClose() throws Exception {
        cache.closeCacheConnection();
        cache.clearCacheSpace();
    }
}
