/*
 * Provides the shared base for named cache stores: construction registers the name and type with
 * CacheUtil, and subclasses supply clearing and reading. A session count starts at one for the
 * creator, rises with each reader handed out and falls on closeCacheConnection. clearCacheSpace
 * runs only while that count is at most one. State is held both in an atomic field and in
 * CacheUtil's registry.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.cache.CacheUtil.CacheType;

import java.util.concurrent.atomic.AtomicInteger;

/** Abstract cache file allocation class for taking care of multiple cache session */
public abstract class CacheSpace<K, V> implements Cache<K, V> {

    protected String cacheSpaceName;
    protected CacheType type;
    protected Long version;
    protected CacheConfiguration cacheConfiguration;
    /**
     * Counts open sessions: the constructor adds one, each getCacheSpaceReader adds one, and each
     * closeCacheConnection removes one.
     */
    private volatile AtomicInteger activeSessionCount = new AtomicInteger(0);
    /**
     * Starts at 3, the value the constructor registers before any setState. CacheFactory's build
     * sets 2 while loading rows and 1 when done.
     */
    protected volatile AtomicInteger state = new AtomicInteger(3);
    private static final int MINIMUM_ACTIVE_SESSION =1;

    protected abstract void clearCache() throws Exception;
    protected abstract CacheReader getCacheReader() throws Exception;

    /**
     * Initializes cache using a newly generated cache space name.
     *
     * @param type cache space type
     */
    protected CacheSpace(CacheType type) throws Exception{
        this(CacheUtil.getNewCacheSpaceName(null), type);
    }

    /**
     * Initializes cache using cache space name.
     *
     * @param cacheSpaceName cache space name
     * @param type cache space type
     */
    protected CacheSpace(String cacheSpaceName, CacheType type) throws Exception{
        this(cacheSpaceName, type, getDefaultCacheConfiguration());
    }

    /**
     * Initializes cache using cache space name.
     *
     * @param cacheSpaceName cache space name
     * @param type cache space type
     */
    protected CacheSpace(String cacheSpaceName, CacheType type, CacheConfiguration cacheConfiguration) throws Exception{
        CacheUtil.registerCacheSpace(cacheSpaceName, type, state.intValue());
        this.cacheSpaceName = cacheSpaceName;
        this.type = type;
        this.cacheConfiguration = cacheConfiguration;
        manageSessionCount(true);
    }

    private synchronized void manageSessionCount(boolean addSession) {
        if(addSession) {
            activeSessionCount.incrementAndGet();
        } else {
            activeSessionCount.decrementAndGet();
        }
    }

    public void clearCacheSpace() throws Exception {
        // With only the creator's session the count is 1, so clearing is allowed. After one
        // getCacheSpaceReader it is 2, and the call throws until closeCacheConnection brings it
        // back to 1.
        if(activeSessionCount.get() <= MINIMUM_ACTIVE_SESSION) {
            // The registry state goes to 0, then the subclass clears its data, then the name is
            // removed from CacheUtil. If clearCache throws, the name stays registered with state
            // 0.
            CacheUtil.setCacheSpaceState(cacheSpaceName, 0);
            clearCache();
            CacheUtil.deleteCacheSpace(cacheSpaceName);
        } else {
            throw new Exception("UNABLE_TO_CLEAR_DUE_TO_MULTIPLE_CACHE_SESSION");
        }
    }
    
    
    /**
     * The session is counted before the subclass builds the reader. Callers must call
     * closeCacheConnection when done, or clearCacheSpace will keep refusing.
     */
    public CacheReader getCacheSpaceReader() throws Exception{
        manageSessionCount(true);
        return getCacheReader();
    }

    public String getCacheSpaceName() {
        return cacheSpaceName;
    }
    
    public CacheType getType() {
        return type;
    }

    public void closeCacheConnection() {
        manageSessionCount(false);
    }

    public AtomicInteger getState() {
        return state;
    }

    public void setState(int state) {
        // The registry is updated before the local field, so both hold the same value once this
        // returns.
        CacheUtil.setCacheSpaceState(cacheSpaceName, state);
        this.state.set(state);
    }

    public static CacheConfiguration newCacheConfiguration() {
        return new CacheConfiguration();
    }

    /**
     * Each call returns a new instance. Its values match the field defaults, leaving maxBuckets at
     * 10 and the key class, value class and version unset.
     */
    public static CacheSpace.CacheConfiguration getDefaultCacheConfiguration() {
        /**
         * default cache configuration
         * */
        return newCacheConfiguration()
                .setMaxEntriesInHeap(100)
                .setMaxMemoryInMB(1024);
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Setters return this so they chain. The version held here is what CacheFactory copies onto
     * the built cache space.
     */
    public static final class CacheConfiguration {
        int maxEntriesInHeap = 100;
        int maxMemoryInMB = 1024;
        int maxBuckets = 10;
        Class keyClass;
        Class valueClass;
        Long version;
        

        public int getMaxMemoryInMB() {
            return maxMemoryInMB;
        }
        public CacheConfiguration setMaxMemoryInMB(int maxMemoryInMB) {
            this.maxMemoryInMB = maxMemoryInMB;
            return this;
        }
        
        public Class getKeyClass() {
            // Throws NullPointerException when unset. The default configuration sets neither
            // class, so users of these getters must call the setters first.
            if(keyClass == null) {
                throw new NullPointerException("KeyClass is null");
            }
            return keyClass;
        }
        public CacheConfiguration setKeyClass(Class keyClass) {
            this.keyClass = keyClass;
            return this;
        }
        
        public Class getValueClass() {
            if(valueClass == null) {
                throw new NullPointerException("valueClass is null");
            }
            return valueClass;
        }
        public CacheConfiguration setValueClass(Class valueClass) {
            this.valueClass = valueClass;
            return this;
        }

        public int getMaxBuckets() {
            return maxBuckets;
        }

        public CacheConfiguration setMaxBuckets(int maxBuckets) {
            this.maxBuckets = maxBuckets;
            return this;
        }

        public int getMaxEntriesInHeap() {
            return maxEntriesInHeap;
        }

        public CacheConfiguration setMaxEntriesInHeap(int maxEntriesInHeap) {
            this.maxEntriesInHeap = maxEntriesInHeap;
            return this;
        }

        public Long getVersion() {
            return version;
        }

        public CacheConfiguration setVersion(Long version) {
            this.version = version;
            return this;
        }
        
    }
}
