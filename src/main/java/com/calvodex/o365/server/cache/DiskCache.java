/*
 * Keeps entries in Ehcache caches that spill from a heap tier to a persistent disk tier, with one
 * named cache per instance. All instances share one static PersistentCacheManager, rooted at the
 * "cache" folder under ProductHandler.getMMPDirectory() and built on first construction. Each
 * constructor then opens its named cache, reusing one that already exists under that name. Reads
 * and writes go straight to the Ehcache cache, a key is valid exactly when it is present, and
 * delete() destroys the named cache instead of emptying it.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.util.FileUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;

public class DiskCache<K,V> extends CacheSpace<K, V>
{

    /**
     * The Ehcache cache for cacheSpaceName, which subclasses read and write directly.
     */
    protected org.ehcache.Cache cache;
    /**
     * Shared by every instance and subclass, so all named caches live under the same disk
     * directory.
     */
    static PersistentCacheManager cacheManager;

    public DiskCache(String cacheSpace, CacheConfiguration cacheConfiguration) throws Exception
    {
        // The configuration must be stored before initCache, which reads the key class, value
        // class and pool sizes from it.
        super(cacheSpace, CacheUtil.CacheType.INDEXED_DISK_CACHESPACE);
        this.cacheConfiguration = cacheConfiguration;
        initCacheManager();
        initCache();
    }

    public DiskCache(CacheConfiguration cacheConfiguration) throws Exception
    {
        // The name comes from the clock, so two caches built in the same millisecond share a name
        // and therefore the same underlying cache.
        this("DiskCache_" + System.currentTimeMillis(), cacheConfiguration);
    }

    public void initCache()
    {
        // getCache returns null when no cache has this name; only then is one created, with a heap
        // tier of getMaxEntriesInHeap entries and a persistent disk tier of getMaxMemoryInMB
        // megabytes.
        cache = cacheManager.getCache(cacheSpaceName, cacheConfiguration.getKeyClass(),cacheConfiguration.getValueClass());
        if(cache==null)
        {
            cache = cacheManager.createCache(cacheSpaceName, CacheConfigurationBuilder.newCacheConfigurationBuilder(cacheConfiguration.getKeyClass(),cacheConfiguration.getValueClass(), ResourcePoolsBuilder.heap(cacheConfiguration.getMaxEntriesInHeap()).disk(cacheConfiguration.getMaxMemoryInMB(), MemoryUnit.MB, true)));
        }
    }

    @Override
    public V get(K key) throws Exception
    {
        V result = (V) cache.get(key);
        return result;
    }

    @Override
    public Map<K, V> get() throws Exception
    {
        return null;
    }

    @Override
    public Map<K, V> get(List<K> keys) throws Exception
    {
        return null;
    }

    @Override
    public void set(K key, V value) throws Exception
    {
        cache.put(key,value);
    }

    @Override
    public void set(Map<K, V> map) throws Exception {

    }

    @Override
    public K put(V value) throws Exception
    {
        return null;
    }

    @Override
    public Map<K, V> put(List<V> values) throws Exception
    {
        return null;
    }

    @Override
    public boolean isPresent(K key) throws Exception
    {
        return cache.containsKey(key);
    }

    @Override
    public boolean isValid(K key) throws Exception
    {
        // There is no separate validity flag, so valid means present, and invalidate removes the
        // entry.
        return cache.containsKey(key);
    }

    @Override
    public void delete(K key) throws Exception
    {
        cache.remove(key);
    }

    @Override
    public void delete(List<K> keys) throws Exception
    {
        // Ehcache's removeAll takes a Set, so the list is converted first; duplicate keys collapse
        // into one.
        Set<K> stringSet = CollectionUtil.toSet(keys);
        cache.removeAll(stringSet);
    }

    @Override
    public void delete() throws Exception
    {
        clearCache();
    }

    @Override
    public void validate(K key) throws Exception
    {

    }

    @Override
    public void validate(List<K> keys) throws Exception
    {

    }

    @Override
    public void invalidate(K key) throws Exception
    {
        delete(key);
    }

    @Override
    public void invalidate(List<K> keys) throws Exception
    {
        delete(keys);
    }


    public Iterator getIterator() {
        return cache.iterator();
    }

    @Override
    public CacheReader getCacheReader() throws Exception {


        org.ehcache.Cache cache = this.cache;
        // The iterator is taken once, when the reader is created. It yields ehcache entries, whose
        // values next casts to AbstractCacheObject.
        Iterator iteratorExt = cache.iterator();


        // Unlike IndexDiskCacheReader, close and clearAndClose here leave the cache as it is.
        CacheReader<String, AbstractCacheObject> cacheReader = new CacheReader<String, AbstractCacheObject>() {

            Iterator iterator =iteratorExt;
            @Override
            public AbstractCacheObject next() throws Exception {
                return  (AbstractCacheObject)((org.ehcache.Cache.Entry)iterator.next()).getValue();
            }

            @Override
            public boolean hasNext() throws Exception {
                return iterator.hasNext();
            }

            @Override
            public void close() {

            }

            @Override
            public void clearAndClose() throws Exception {

            }
        };
        return cacheReader;
    }

    @Override
    protected void clearCache() throws Exception
    {
        // destroyCache removes the named cache and its persisted data from the manager. clear()
        // below empties the entries but keeps the cache open.
        cacheManager.destroyCache(cacheSpaceName);
    }

    public void clear()
    {
        cache.clear();
    }
    private static synchronized void initCacheManager() throws Exception {
        // The class lock means concurrent first constructors build the manager only once. The
        // directory is created before persistence is pointed at it, and init() runs before any
        // cache is fetched or created.
        if (cacheManager == null) {
            String cacheDir = ProductHandler.getMMPDirectory() + "cache";
            FileUtil.checkAndMakeDirectory(cacheDir);
            cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                    .with(CacheManagerBuilder.persistence(cacheDir)).build();
            cacheManager.init();
        }
    }
}
