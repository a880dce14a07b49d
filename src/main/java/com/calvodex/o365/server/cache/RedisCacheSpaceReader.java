/*
 * Walks the row hashes of a RedisCache in row-number order, from 0 up to the maximum row captured
 * when the reader is built.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.cache.constants.CacheConstants;
import com.calvodex.o365.server.redis.RedisCli;

import java.util.Map;

public class RedisCacheSpaceReader implements CacheReader<String, Map<String, String>> {

    RedisCache cacheSpace;

    private Long itr;
    /**
     * Snapshot of getMaxRow taken at construction; rows added later are not visited, and -1 means
     * there is nothing to read.
     */
    private Long cacheLength;
    private Map<String, String> currentKeyValue;

    public RedisCacheSpaceReader(RedisCache cacheSpace) {
        this.cacheSpace = cacheSpace;
        this.cacheLength = cacheSpace.getMaxRow();
        this.itr = 0l;
    }

    @Override
    public Map<String, String> next() throws Exception {
        // Returns the row fetched by the most recent hasNext, so call hasNext before each next;
        // before the first hasNext this returns null.
        return currentKeyValue;
    }

    @Override
    public boolean hasNext() throws Exception {
        // Fetching happens here, not in next, and the cursor advances on every true result.
        if(this.itr <= cacheLength) {
            currentKeyValue = RedisCli.getAllFromMap(this.cacheSpace.getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + this.itr);
            this.itr++;
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        cacheSpace.closeCacheConnection();
    }

    @Override
    public void clearAndClose() throws Exception {
        cacheSpace.closeCacheConnection();
        cacheSpace.clearCacheSpace();
    }

}
