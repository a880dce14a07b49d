/*
 * Declares a hook that receives a SelectQuery, optionally with the report parameters JSON, and
 * returns the query to use.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.SelectQuery;

import org.json.JSONObject;

public interface ReportsQueryAdapter {

    public SelectQuery getModifiedQuery(SelectQuery query) throws Exception;
    public SelectQuery getModifiedQuery(JSONObject reportParams, SelectQuery query) throws Exception;

}
