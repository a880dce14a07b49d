/*
 * Declares entry points that take an application ID or a sync result ID and return a JSONObject
 * for reading all results, reading one, deleting or updating sync result data, plus a conversion
 * from result JSON to a persistence Row.
 */
package com.calvodex.wsmfw.apf.sync.service.results;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class APFSyncResultsHandler {

    public JSONObject getAllSyncResultData(Long applicationID) {
        return null;
    }

    public JSONObject getSyncResultData(Long syncResultID) {
        return null;
    }

    public JSONObject deleteSyncResultsData(Long syncResultID) {
        return null;
    }

    public JSONObject updateSyncResultsData(Long syncResultID) {
        return null;
    }

    public Row getSyncResultsRow(JSONObject syncResultData) {
        return null;
    }
}
