/*
 * Contract for adding a history entry from one JSON object and detail entries from a JSON array.
 */
package com.calvodex.wsmfw.apf.sync.service.history;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APFSyncHistoryInterface {

    public void addHistoryEntry(Long historyDetailsID, JSONObject userData);
    public void addHistoryDetailsEntry(Long historyDetailsID, JSONArray usersData);
}
