/*
 * Puts and removes keyed entries in a tree chosen by name.
 */
package com.calvodex.ads.fw.common.threat.data;

interface TreeMap<K, V>
{
    void remove(final String treeName, final K key);
    
    void onRemove();
    
    void put(final String treeName, final K key, final V value);
    
    void onPut();
}
