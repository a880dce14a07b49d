/*
 * Callback contract for receiving a named message carrying a data map.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import java.util.Map;

public interface ClusterMessageListener {
	public Object onMessage(String name, Map<String, Object> data);
}
