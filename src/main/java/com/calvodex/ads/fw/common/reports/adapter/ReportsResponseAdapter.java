/*
 * Declares a hook that takes a built JSON response and the request JSON, optionally with a
 * DataObject, and returns the response to send.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public interface ReportsResponseAdapter {

    public JSONObject getModifiedResponse(JSONObject response, JSONObject requestJSON) throws Exception;
    public JSONObject getModifiedResponse(JSONObject response, DataObject actualDB, JSONObject requestJSON) throws Exception;

}
