package com.calvodex.ads.fw.common.reports.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONObject;

/**
 * Contract for pulling report data; query building, execution and transformation are separate
 * steps so each can be swapped per report type.
 */
public interface DataFetchAdapter {

    /**
     * Full form of the fetch: the mode and the ONS flag are passed through to the implementation
     * as given.
     */
    public Object getReportsData(Long domainId, String dataFetchMode, ClientRequestHandler clientRequestHandler, boolean isOns) throws Exception;

    public Object getReportsData(Long domainId, ClientRequestHandler clientRequestHandler) throws Exception;

    public Object getReportsData(Long domainId, Long userId, ClientRequestHandler clientRequestHandler) throws Exception;

    /**
     *
     * @param reportParams contains the parameters required for creating the query.
     * @return Query Object Represents the query that is generated to fetch the data.
     */
    public Object constructQuery(Object reportParams) throws Exception;

    /**
     *
     * @param query query to execute.
     * @return Response of the query. Eg. DataObject, List etc
     */
    public Object executeQuery(Object query, Object reportsUtil) throws Exception;

    /**
     *
     * @return Transformed JSONObject of the {@code rawResponse} that can be returned to the front end.
     */
    public JSONObject transform(Object rawResponse, Object reportParams) throws Exception;


}
