/*
 * REST handlers for applications themselves. Each handler builds a reference JSON object holding
 * the application id or the pagination range, and calls APFAPIConfigurationHandler with the
 * "application" type. The result is wrapped as a table, resource or empty response.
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

public class APFApplicationConfigurationService {

    /**
     * Applications are top level, so the reference holds only the offset range and no parent id.
     */
    public static APIResponse getApplications(@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("range", pagination.getRange());
        JSONArray applicationsData = APFAPIConfigurationHandler.getBulkConfiguration("application", referenceJson);

        return APIResponseBuilder.getTableResponse(applicationsData, null);
    }

    public static APIResponse getApplication(@PathParam("applications") Long applicationId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        JSONObject application = APFAPIConfigurationHandler.getConfiguration("application", referenceJson);

        return APIResponseBuilder.getResourceResponse(application);
    }

    /**
     * A null reference is passed because a new application has no parent to point to. All of its
     * data comes from the request body.
     */
    public static APIResponse createApplication(@RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject applicationJson) throws Exception {
        JSONObject application = APFAPIConfigurationHandler.addConfiguration(applicationJson, "application", null);
        return APIResponseBuilder.getResourceResponse(application);
    }

    /**
     * The path id selects the application, and the body is passed as its new configuration.
     */
    public static APIResponse updateApplication(@PathParam("applications") Long applicationId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject applicationJson) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        JSONObject application = APFAPIConfigurationHandler.editConfiguration(applicationJson, "application", referenceJson);

        return APIResponseBuilder.getResourceResponse(application);
    }

    /**
     * An empty response means success. Failures arrive as exceptions from deleteConfiguration.
     */
    public static APIResponse deleteApplication(@PathParam("applications") Long applicationId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        APFAPIConfigurationHandler.deleteConfiguration("application", referenceJson);
        return APIResponseBuilder.getEmptyResponse();
    }

}
