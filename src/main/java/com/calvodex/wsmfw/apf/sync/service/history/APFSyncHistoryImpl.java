/*
 * Implements the history interface with empty method bodies, so both calls return at once and
 * record nothing.
 */
package com.calvodex.wsmfw.apf.sync.service.history;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFSyncHistoryImpl implements APFSyncHistoryInterface {

    @Override
    public void addHistoryEntry(Long historyDetailsID, JSONObject userData) {

    }

    @Override
    public void addHistoryDetailsEntry(Long historyDetailsID, JSONArray usersData) {

    }
}
