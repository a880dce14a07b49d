/*
 * Declares the key-value operations, plus size and capacity queries, that CacheFactory returns and
 * LRUCache implements.
 */
package com.adventnet.sym.adsm.common.server.cache;

public interface Cache<K,V> {
	public void put(K k,V v) throws Exception;
	public V get(K k);
	public V peek(K k) throws Exception;
	public boolean containsKey(K k);
	public V remove(K k);
	public int size();
	public int getCapacity();
	public void clear();
	public String toString();
}
