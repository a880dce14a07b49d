/*
 * Declares how a dashboard component forms a SelectQuery, gets JSON data and formats response JSON
 * from request JSON.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.SelectQuery;

import org.json.JSONObject;

public interface DashboardComponentQueryInterface {
    SelectQuery formQuery(JSONObject reqJSON) throws Exception;
    JSONObject getData(JSONObject reqJSON) throws Exception;
    void formatData(JSONObject reqJSON, JSONObject respJSON);
}
