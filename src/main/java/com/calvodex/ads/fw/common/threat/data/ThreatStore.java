/*
 * Joins the lifecycle, named range maps and named sets, and adds direct access to one tree's map
 * or set.
 */
package com.calvodex.ads.fw.common.threat.data;

import java.util.NavigableMap;
import java.util.Set;

public interface ThreatStore<E, K, V> extends Store, TreeRangeMap<K>, TreeSet<E>
{
    NavigableMap<K, V> getMap(final String treeName, final boolean ifExist);
    
    Set<E> getSet(final String treeName, final boolean ifExist);
}
