/*
 * Stores string maps in Redis under a cache-space name and gives each caller key a numeric row. A
 * hash named "<space>:UNIQUE_KEYS_STORE" maps each key to its row number. The same hash also holds
 * a MAX_ROW_COUNT field with the highest row assigned so far. Each row's fields live in their own
 * hash named "<space>:<row>". set assigns or reuses a row and writes the fields, while get and the
 * single-key delete first look the key up in the key store. The bulk delete, clearCache and the
 * reader all walk rows 0 through getMaxRow.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.cache.constants.CacheConstants;
import com.calvodex.o365.server.redis.RedisCli;

import java.util.List;
import java.util.Map;

public class RedisCache extends CacheSpace<String, Map<String, String>>{

    public RedisCache(String cacheSpace) throws Exception {
        super(cacheSpace, CacheUtil.CacheType.REDIS_CACHESPACE);
    }

    public RedisCache() throws Exception {
        super(CacheUtil.CacheType.REDIS_CACHESPACE);
    }

    @Override
    public Map<String, String> get(String key) throws Exception {
        String valueMap = null;
        if(key != null) {
            // Resolves the key to its row number through the key store; a null key, or a key never
            // set, returns null without reading any row hash.
            valueMap = RedisCli.getFromMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, key);
        }

        return valueMap != null?RedisCli.getAllFromMap(getCacheSpaceName()+":"+valueMap):null;
    }

    @Override
    public Map<String, Map<String, String>> get() throws Exception {
        return null;
    }

    @Override
    public Map<String, Map<String, String>> get(List<String> keys) throws Exception {
        return null;
    }

    @Override
    public void set(String key, Map<String, String> value) throws Exception {

        // An existing key keeps its row number, so repeated sets for one key merge into the same
        // row hash: fields are written one at a time, and fields missing from the new value keep
        // their old contents.
        boolean hasKeyPresent = RedisCli.fieldExistsInMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE , key);

        String keyCounter = null;
        if(hasKeyPresent) {
            keyCounter = RedisCli.getFromMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, key);
        }
        else {
            // On an empty space MAX_ROW_COUNT is missing, so incrementMaxRow stores and returns
            // "0" and this key maps to row 0; the next new key reads 0, stores 1 and gets row 1.
            keyCounter = incrementMaxRow();
            RedisCli.putToMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, key, keyCounter);
        }

        for (Map.Entry<String, String> v : value.entrySet()) {
            // Entries with a null value are skipped, so a null never overwrites or removes a field
            // already in the row.
            if(v.getValue()!=null) {
                Object k = v.getKey();
                Object va = v.getValue();
                RedisCli.putToMap(getCacheSpaceName()+":"+keyCounter, k.toString(), va.toString());
            }
        }

    }

    @Override
    public void set(Map<String, Map<String, String>> map) throws Exception {

        // Each entry goes through set(String, Map), so new keys receive row numbers in the map's
        // iteration order.
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }

    }

    @Override
    public String put(Map<String, String> value) throws Exception {
        return null;
    }

    @Override
    public Map<String, Map<String, String>> put(List<Map<String, String>> values) throws Exception {
        return null;
    }

    @Override
    public boolean isPresent(String key) throws Exception {
        // Checks only the key-store mapping, not whether the row hash still exists.
        return RedisCli.fieldExistsInMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, key);
    }

    @Override
    public boolean isValid(String key) throws Exception {
        return true;
    }

    @Override
    public void delete(String key) throws Exception {
        // Removes the row hash but leaves the key's entry in the key store, so isPresent still
        // reports the key and a later set reuses the same row number.
        String valueMap = RedisCli.getFromMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, key);
        if(valueMap != null) {
            RedisCli.delete(getCacheSpaceName() + ":" + valueMap);
        }
    }

    @Override
    public void delete(List<String> keys) throws Exception {

        for (String key : keys) {
            RedisCli.delete(getCacheSpaceName() + ":" + RedisCli.getFromMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, key));
        }

    }

    @Override
    public void delete() throws Exception {

        // Row numbers are handed out densely from 0 to MAX_ROW_COUNT, so deleting every number in
        // that inclusive range clears all rows. When no counter exists getMaxRow returns -1 and
        // the loop does nothing. The key store and its counter are left in place.
        long len = getMaxRow();

        for(long itr = 0l; itr <= len; itr++) {
            RedisCli.delete(getCacheSpaceName() + ":" +itr);
        }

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
    public CacheReader getCacheReader() throws Exception {
        return new RedisCacheSpaceReader(this);
    }


    @Override
    protected void clearCache() throws Exception{
        // Rows must be deleted first, because delete() reads the counter from the key store;
        // removing the key store afterwards resets the counter so numbering restarts at 0.
        delete();
        RedisCli.delete(getCacheSpaceName() + ":" + CacheConstants.UNIQUE_KEYS_STORE);
    }


    /**
     * Reads, increments and writes the shared counter field in three separate calls; the first row
     * number handed out is 0.
     */
    private String incrementMaxRow() {

        if(RedisCli.fieldExistsInMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, CacheConstants.MAX_ROW_COUNT)) {

            long value = Long.parseLong(RedisCli.getFromMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, CacheConstants.MAX_ROW_COUNT));
            String val = String.valueOf(++value);
            RedisCli.putToMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, CacheConstants.MAX_ROW_COUNT, val);
            return val;
        }

        RedisCli.putToMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, CacheConstants.MAX_ROW_COUNT, "0");
        return "0";
    }

    /**
     * Returns the highest row number assigned, or -1 when nothing has been stored, so a loop from
     * 0 to this value inclusive visits every row.
     */
    protected long getMaxRow() {
        String maxRow = RedisCli.getFromMap(getCacheSpaceName() + CacheConstants.CACHESPACE_DELIMITER + CacheConstants.UNIQUE_KEYS_STORE, CacheConstants.MAX_ROW_COUNT);
        return maxRow != null?Long.parseLong(maxRow):-1;
    }

}
