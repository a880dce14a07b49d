/*
 * REST handlers for the actions of one named entity within an application. Each handler puts the
 * application id and the entity name from the path into a reference JSON object, adds action_id or
 * the pagination range as needed, and calls APFAPIConfigurationHandler with the "actions" type.
 * Results are wrapped by APIResponseBuilder as table, resource or empty responses. Entities are
 * addressed by a string name, unlike applications and actions, which use numeric ids.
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

public class APFAppEntityActionConfigurationService {
    /**
     * The entity name and the offset range both go into the reference, so the list is limited to
     * that entity's actions within the requested page. A null second argument is given to the
     * table response.
     */
    public static APIResponse getAppEntityActions(@PathParam("applications") Long applicationId, @PathParam("entities") String entityName, @Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("entity_name", entityName);
        referenceJson.put("range", pagination.getRange());
        JSONArray appEntityActionsData = APFAPIConfigurationHandler.getBulkConfiguration("actions", referenceJson);

        return APIResponseBuilder.getTableResponse(appEntityActionsData, null);
    }

    /**
     * Three keys select one action: the application id, the entity name and the action id.
     */
    public static APIResponse getAppEntityAction(@PathParam("applications") Long applicationId, @PathParam("entities") String entityName, @PathParam("actions") Long actionId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("entity_name", entityName);
        referenceJson.put("action_id", actionId);
        JSONObject appEntityActionData = APFAPIConfigurationHandler.getConfiguration("actions", referenceJson);

        return APIResponseBuilder.getResourceResponse(appEntityActionData);
    }

    /**
     * No action id is referenced. The new action's data comes from the request body, scoped by
     * application and entity name, and the handler's result is returned as the resource.
     */
    public static APIResponse createAppEntityAction(@PathParam("applications") Long applicationId, @PathParam("entities") String entityName, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject actionJson) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("entity_name", entityName);

        JSONObject appEntityActionData = APFAPIConfigurationHandler.addConfiguration(actionJson, "actions", referenceJson);
        return APIResponseBuilder.getResourceResponse(appEntityActionData);
    }

    /**
     * The application, entity name and action id select the action to change. The body is passed
     * as its new configuration.
     */
    public static APIResponse updateAppEntityAction(@PathParam("applications") Long applicationId, @PathParam("entities") String entityName, @PathParam("actions") Long actionId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject actionJson) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("entity_name", entityName);
        referenceJson.put("action_id", actionId);

        JSONObject appEntityActionData = APFAPIConfigurationHandler.editConfiguration(actionJson, "actions", referenceJson);
        return APIResponseBuilder.getResourceResponse(appEntityActionData);
    }

    /**
     * The same three keys as a single fetch select the action to remove. Only an empty response is
     * returned, and errors surface as exceptions from deleteConfiguration.
     */
    public static APIResponse deleteAppEntityAction(@PathParam("applications") Long applicationId, @PathParam("entities") String entityName, @PathParam("actions") Long actionId) throws Exception {
        JSONObject referenceJson = new JSONObject();
        referenceJson.put("application_id", applicationId);
        referenceJson.put("entity_name", entityName);
        referenceJson.put("action_id", actionId);
        APFAPIConfigurationHandler.deleteConfiguration("actions", referenceJson);
        return APIResponseBuilder.getEmptyResponse();
    }
}
