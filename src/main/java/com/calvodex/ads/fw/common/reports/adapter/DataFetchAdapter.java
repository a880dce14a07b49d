/*
 * Declares how report data is fetched: overloads keyed by report id, main and sub report ids,
 * report key or field key, taking either a request handler or a request JSON. All of them return
 * untyped objects.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONObject;

public interface DataFetchAdapter {

    Object getReportsData(Long reportId, String value, ClientRequestHandler requestHandler, boolean flag) throws Exception;
    Object getReportsData(Long reportId, ClientRequestHandler requestHandler) throws Exception;
    Object getReportsData(Long mainReportId, Long subReportId, ClientRequestHandler requestHandler) throws Exception;
    Object getReportsData(Long reportId, JSONObject reqJSON) throws Exception;
    Object getReportsData(Long mainReportId, Long subReportId, JSONObject reqJSON) throws Exception;
    Object getReportsData(String reportKey, JSONObject reqJSON) throws Exception;
    Object getReportsData(Long reportId, String fieldKey, JSONObject reqJSON) throws Exception;
    /**
     * Building, running and converting a query are declared as three separate steps. They pass
     * untyped objects and a context, so each implementation picks its own concrete types.
     */
    Object constructQuery(Object queryObject) throws Exception;
    Object executeQuery(Object queryObject, Object context) throws Exception;
    JSONObject transform(Object data, Object context) throws Exception;

}
