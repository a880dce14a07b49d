/*
 * Tree map whose keys and values share one type, queried by floor entry and by overlap.
 */
package com.calvodex.ads.fw.common.threat.data;

import java.util.Map;

interface TreeRangeMap<K> extends TreeMap<K, K>
{
    boolean isOverlapped(final String key, final K hashedValue);
    
    Map.Entry<K, K> floorEntry(final String treeName, final K hashedValue);
}
