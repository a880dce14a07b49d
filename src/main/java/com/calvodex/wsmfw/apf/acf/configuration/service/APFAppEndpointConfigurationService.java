/*
 * REST handlers for the endpoints of one application. Each handler puts its path parameters into a
 * reference JSON object under application_id and endpoint_id, plus the pagination range for
 * listing. It then calls APFAPIConfigurationHandler with the "endpoints" type and wraps the result
 * with APIResponseBuilder as a table, resource or empty response. The class does no validation of
 * its own, so any check or lookup failure reaches the caller as the handler's exception.
 */
package com.calvodex.wsmfw.apf.acf.configuration.service;

import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAppEndpointConfigurationService {
    /**
     * The offset range from the pagination annotation is passed through unchanged for the handler
     * to limit the list. A null second argument is given to the table response.
     */
    public static APIResponse getAppEndPoints(@PathParam("applications") Long applicationId, @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("range", pagination.getRange());
        JSONArray appEndpointsData = APFAPIConfigurationHandler.getBulkConfiguration("endpoints", referenceJson);

        return APIResponseBuilder.getTableResponse(appEndpointsData, null);
    }

    /**
     * The application id and endpoint id together identify the single endpoint to fetch.
     */
    public static APIResponse getAppEndPoint(@PathParam("applications") Long applicationId, @PathParam("endpoints") Long endpointId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("endpoint_id", endpointId);
        JSONObject appEndpointData = APFAPIConfigurationHandler.getConfiguration("endpoints", referenceJson);

        return APIResponseBuilder.getResourceResponse(appEndpointData);
    }

    /**
     * Only the application id is referenced. The endpoint's own data comes entirely from the
     * request body, and the handler's result is returned as the created resource.
     */
    public static APIResponse createAppEndPoint(@PathParam("applications") Long applicationId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject endpointJson) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);

        JSONObject appEndpointData = APFAPIConfigurationHandler.addConfiguration(endpointJson, "endpoints", referenceJson);
        return APIResponseBuilder.getResourceResponse(appEndpointData);
    }

    /**
     * Both ids select the endpoint to change. The body is passed as the new configuration, and the
     * handler's result is returned as the resource.
     */
    public static APIResponse updateAppEndPoint(@PathParam("applications") Long applicationId, @PathParam("endpoints") Long endpointId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject endpointJson) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("endpoint_id", endpointId);

        JSONObject appEndpointData = APFAPIConfigurationHandler.editConfiguration(endpointJson, "endpoints", referenceJson);
        return APIResponseBuilder.getResourceResponse(appEndpointData);
    }

    /**
     * No content is returned. Success is signalled by the empty response, and failure only by an
     * exception from deleteConfiguration.
     */
    public static APIResponse deleteAppEndPoint(@PathParam("applications") Long applicationId, @PathParam("endpoints") Long endpointId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("endpoint_id", endpointId);
        APFAPIConfigurationHandler.deleteConfiguration("endpoints", referenceJson);
        return APIResponseBuilder.getEmptyResponse();
    }
}
