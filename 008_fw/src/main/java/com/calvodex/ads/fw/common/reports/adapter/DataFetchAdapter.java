/*
 * Declares how reports data is fetched. Five getReportsData overloads each take a login ID plus
 * one of these: an element ID with an export flag, a request handler, a report ID with a handler,
 * schedule info, or a report ID with request JSON. The constructQuery, executeQuery and transform
 * steps are declared separately.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONObject;

public interface DataFetchAdapter {

    Object getReportsData(Long loginID, String elementId, ClientRequestHandler requestHandler, boolean isExport) throws Exception;

    Object getReportsData(Long loginID, ClientRequestHandler requestHandler) throws Exception;

    Object getReportsData(Long loginID, Long reportId, ClientRequestHandler requestHandler) throws Exception;

    Object getReportsData(Long loginID, JSONObject scheduleInfo) throws Exception;

    Object getReportsData(Long loginID, Long reportId, JSONObject requestJSON) throws Exception;

    public Object constructQuery(Object requestHandler) throws Exception;

    /**
     * Both arguments are typed Object, so an implementation must cast them to its own query and
     * info types.
     */
    public Object executeQuery(Object query, Object info) throws Exception;

    public JSONObject transform(Object jsonArrayObj, Object object) throws Exception;

}
