/*
 * REST handlers for the events of one application. Each handler puts application_id from the path
 * into a reference JSON object, adds event_id or the pagination range as needed, and calls
 * APFAPIConfigurationHandler with the "events" type. The handler's output is wrapped by
 * APIResponseBuilder as a table for lists, a resource for single, created or updated events, or an
 * empty response for deletion. The class does no checks of its own, so failures reach the caller
 * as the handler's exceptions.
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

public class APFAppEventsConfigurationService {
    /**
     * The offset range from the pagination annotation is forwarded so the handler can limit the
     * list. A null second argument is given to the table response.
     */
    public static APIResponse getAppEvents(@PathParam("applications") Long applicationId, @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("range", pagination.getRange());
        JSONArray appEventsData = APFAPIConfigurationHandler.getBulkConfiguration("events", referenceJson);

        return APIResponseBuilder.getTableResponse(appEventsData, null);
    }

    /**
     * The application id and event id together select one event.
     */
    public static APIResponse getAppEvent(@PathParam("applications") Long applicationId, @PathParam("events") Long eventId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("event_id", eventId);
        JSONObject appEventsData = APFAPIConfigurationHandler.getConfiguration("events", referenceJson);

        return APIResponseBuilder.getResourceResponse(appEventsData);
    }

    /**
     * Only the application id is referenced. The event's data comes from the request body, and the
     * handler's result is returned as the created resource.
     */
    public static APIResponse createAppEvent(@PathParam("applications") Long applicationId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject eventJson) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);

        JSONObject appEventData = APFAPIConfigurationHandler.addConfiguration(eventJson, "events", referenceJson);
        return APIResponseBuilder.getResourceResponse(appEventData);
    }

    /**
     * Both ids pick the event to change, and the body is passed as its new configuration.
     */
    public static APIResponse updateAppEvent(@PathParam("applications") Long applicationId, @PathParam("events") Long eventId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject eventJson) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("event_id", eventId);

        JSONObject appEventData = APFAPIConfigurationHandler.editConfiguration(eventJson, "events", referenceJson);
        return APIResponseBuilder.getResourceResponse(appEventData);
    }

    /**
     * Success returns an empty response. Any failure in deleteConfiguration propagates as an
     * exception instead.
     */
    public static APIResponse deleteAppEvent(@PathParam("applications") Long applicationId, @PathParam("events") Long eventId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("event_id", eventId);
        APFAPIConfigurationHandler.deleteConfiguration("events", referenceJson);
        return APIResponseBuilder.getEmptyResponse();
    }
}
