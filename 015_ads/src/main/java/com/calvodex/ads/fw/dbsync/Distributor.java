/*
 * Contract for handing logged events to a requesting product, given the last event id it has read.
 */
package com.calvodex.ads.fw.dbsync;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Distributor
{
    public JSONArray fetchEvents(Long productId, String lastEventId);
    
    public JSONObject checkAndDistribute(Long productId, JSONObject event);
}
