/*
 * Contract for choosing which logged sync events a requesting product receives, with an optional
 * page limit on fetches.
 */
package com.calvodex.ads.fw.dbsync;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Distributor {

    public JSONArray fetchEvents(Long productId, String lastReadEvent, int batchSyncEventCount);

    public JSONObject checkAndDistribute(Long productId, JSONObject event);

    public JSONArray fetchEvents(Long productId, String lastReadEvent);
}
