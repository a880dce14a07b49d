/*
 * Stores cache objects in the inherited Ehcache cache under integer slots. A second Ehcache cache,
 * named "IndexedDiskCache_" plus the space name, maps indexed field values as strings to those
 * slots. A lookup goes from value to slot to object, so several indexed values can reach the same
 * object. Slots come from an in-memory counter starting at 0, and IndexDiskCacheReader reads slots
 * from 0 up to that counter.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.cache.objects.AbstractCacheObject;

import java.util.List;
import java.util.Map;

import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;

public class IndexedDiskCache extends DiskCache<String, AbstractCacheObject> {
    private String indexDiskCacheSpaceName;
    private org.ehcache.Cache indexCache;


    /**
     * The next free slot, and also the count of slots handed out; it lives only in this object and
     * is not written to disk.
     */
    int index =0;


    public IndexedDiskCache(String cacheSpace, CacheConfiguration cacheConfiguration) throws Exception {
        super(cacheSpace, cacheConfiguration);
        // Set after super has opened the main cache and before createIndexBucket, which needs this
        // name.
        indexDiskCacheSpaceName = "IndexedDiskCache_"+cacheSpaceName;
        createIndexBucket();

    }

    private IndexedDiskCache(CacheConfiguration cacheConfiguration) throws Exception {
        this("IndexedDiskCache_" + System.currentTimeMillis(), cacheConfiguration);
    }

    private void createIndexBucket() {
        indexCache = cacheManager.getCache(indexDiskCacheSpaceName, String.class,Integer.class);
        if (indexCache == null) {
            // Uses the same heap and disk sizes as the main cache, with String keys and Integer
            // slot values.
            indexCache = cacheManager.createCache(indexDiskCacheSpaceName, CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Integer.class, ResourcePoolsBuilder.heap(cacheConfiguration.getMaxEntriesInHeap()).disk(cacheConfiguration.getMaxMemoryInMB(), MemoryUnit.MB, true)));
        }
    }

    @Override
    public AbstractCacheObject get(String key) throws Exception
    {
        // An unknown value gives null without touching the main cache; a slot whose object was
        // deleted also gives null.
        Object i = indexCache.get(key);

        Object o = i != null? cache.get(i):null ;
        return  (AbstractCacheObject)o;
    }

    @Override
    public Map<String, AbstractCacheObject> get() throws Exception {
        return null;
    }

    @Override
    public Map<String, AbstractCacheObject> get(List<String> keys) throws Exception {
        return null;
    }

    @Override
    public void set(String key, AbstractCacheObject value) throws Exception {
        // Example: if key "a" is unknown and index is 3, the object goes to slot 3 and each
        // non-null value from getAllValues is indexed by its toString to 3. The key is indexed
        // only if it is among those values, and entries for older values are not removed.
        Object indexKey = indexCache.get(key);
        int index = indexKey != null?(int)indexKey :getNextIndex();

        for (Object allValue : value.getAllValues()) {
            if (allValue != null)
                indexCache.put(allValue.toString(), index);
        }
        cache.put(index,value);
    }

    public int getNextIndex()
    {
        // Post-increment: the first call returns 0, and after n calls index is n.
        return index++;
    }

    public void indexField(int index,Object field)
    {
        indexCache.put(field, index);
    }

    protected int getIndex(Object field) {
        // The field must already be indexed, because a missing entry makes the unboxing cast throw
        // NullPointerException.
        return (int) indexCache.get(field);
    }
    protected void removeIndex(Object field)
    {
        indexCache.remove(field);
    }

    public void setObject(int index,AbstractCacheObject object) {
        cache.put(index, object);
    }

    @Override
    public void set(Map<String, AbstractCacheObject> map) throws Exception {

    }

    @Override
    public String put(AbstractCacheObject value) throws Exception {
        return null;
    }

    @Override
    public Map<String, AbstractCacheObject> put(List<AbstractCacheObject> values) throws Exception {
        return null;
    }

    @Override
    public boolean isPresent(String key) throws Exception {
        return false;
    }

    @Override
    public boolean isValid(String key) throws Exception
    {
        return false;
    }

    @Override
    public void delete(String key) throws Exception {
        // Only the object at the slot is removed. Index entries pointing at that slot remain, so
        // get on them returns null afterwards.
        cache.remove(indexCache.get(key));
    }

    @Override
    public void delete(List<String> keys) throws Exception {

    }

    @Override
    public void delete() throws Exception {

    }

    @Override
    public void validate(String key) throws Exception {

    }

    @Override
    public void validate(List<String> keys) throws Exception {

    }

    @Override
    public void invalidate(String key) throws Exception {

    }

    @Override
    public void invalidate(List<String> keys) throws Exception {

    }


    @Override
    public CacheReader getCacheReader() throws Exception
    {
        return new IndexDiskCacheReader(this);
    }

    @Override
    protected void clearCache() throws Exception {
        // Destroys the main cache first and then the index cache, together with their stored data.
        super.clearCache();
        cacheManager.destroyCache(indexDiskCacheSpaceName);
    }

    public int getIndexValue()
    {
       return index;
    }
}
