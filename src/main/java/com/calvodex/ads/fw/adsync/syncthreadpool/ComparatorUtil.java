/*
 * Orders AsynchronousADSyncThreadHandler objects by priority, lowest first, or orders Hashtables
 * by the Integer stored under key, ascending or descending as configured.
 */
package com.calvodex.ads.fw.adsync.syncthreadpool;

import com.calvodex.ads.fw.adsync.AsynchronousADSyncThreadHandler;

import java.util.Comparator;
import java.util.Hashtable;

public class ComparatorUtil implements Comparator {
	private String key;
	private Boolean isAscending;

	public ComparatorUtil(String key, Boolean isAscending) {
		this.key = key;
		this.isAscending = isAscending;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		Integer v1 = null, v2 = null;
		// Only obj1 is type-checked; obj2 is cast the same way, and key and isAscending are
		// ignored on this path.
		if (obj1 instanceof AsynchronousADSyncThreadHandler) {
			return ((AsynchronousADSyncThreadHandler) obj1).getPriority()
					- ((AsynchronousADSyncThreadHandler) obj2).getPriority();
		}
		// Both maps must hold an Integer under key, or intValue throws. Example: values 3 and 5
		// give -2 ascending and 2 descending.
		v1 = (Integer) ((Hashtable) obj1).get(this.key);
		v2 = (Integer) ((Hashtable) obj2).get(this.key);

		if (this.isAscending)
			return (v1.intValue() - v2.intValue());
		else
			return (v2.intValue() - v1.intValue());
	}

}
