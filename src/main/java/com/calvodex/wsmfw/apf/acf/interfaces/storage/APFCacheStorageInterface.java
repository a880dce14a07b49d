package com.calvodex.wsmfw.apf.acf.interfaces.storage;

import java.util.List;

/**
 * String-keyed cache holding either single string values or lists. One getList variant returns the
 * part of a list between start and end, and getListLength gives the full length. removeKeys
 * removes several keys in one call, and containsKey checks presence without reading the value.
 */
public interface APFCacheStorageInterface {

    /**
     * To store the values by key and value pairs in the cache storage
     *
     * @param key
     * @param value
     * @return
     */
    public String put(String key, String value);

    /**
     * To get the string type values by key from the cache storage
     *
     * @param key
     * @return
     */
    public String get(String key);

    /**
     * To store the values as list by key in the cache storage
     *
     * @param key
     * @param values
     */
    public void putList(String key, List<Object> values);

    /**
     * To get the values as list by key from the cache storage
     *
     * @param key
     * @return
     */
    public List<Object> getList(String key);

    /**
     * To get the values as list for the specified length by key from the cache storage
     *
     * @param key
     * @param start
     * @param end
     * @return
     */
    public List<Object> getList(String key, long start, long end);

    /**
     * To get the length of the list values for the specified key from the cache storage
     *
     * @param key
     * @return
     */
    public long getListLength(String key);

    /**
     * To remove the existing key and its value from the cache storage
     *
     * @param key
     */
    public void remove(String key);

    /**
     * To remove the existing keys and its value from the cache storage
     *
     * @param keys
     */
    public void removeKeys(String[] keys);

    /**
     * Verify the key is present in the storage
     * 
     * @param key
     * @return
     */
    public boolean containsKey(String key);

}
