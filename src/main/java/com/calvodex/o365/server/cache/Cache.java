/*
 * Declares a generic keyed store. Reads, writes, presence checks, deletes and validity marks each
 * come in a single-key form, a key-list form and, for some operations, a whole-cache form. Any
 * operation may throw.
 */
package com.calvodex.o365.server.cache;

import java.util.List;
import java.util.Map;

/**
 * A Java map-like interface for caching objects. */
public interface Cache<K, V>
{
    V get(K key) throws Exception;
    Map<K, V> get() throws Exception;
    Map<K, V> get(List<K> keys) throws Exception;
    
    void set(K key, V value) throws Exception;
    void set(Map<K, V> keyValueList) throws Exception;
    /**
     * The caller passes only a value and gets the key back. The list form returns the key-to-value
     * map that was stored.
     */
    K put(V value) throws Exception;
    Map<K, V> put(List<V> value) throws Exception;
    
    boolean isPresent(K key) throws Exception;
    boolean isValid(K key) throws Exception;
    
    void delete(K key) throws Exception;
    void delete(List<K> keys) throws Exception;
    void delete() throws Exception;
    
    void validate(K key) throws Exception;
    void validate(List<K> keys) throws Exception;
    void invalidate(K key) throws Exception;
    void invalidate(List<K> keys) throws Exception;
}
