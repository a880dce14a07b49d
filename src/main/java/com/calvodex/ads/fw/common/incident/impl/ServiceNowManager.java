/*
 * Connects the incident framework to a ServiceNow instance through its REST table API: it builds
 * request paths and JSON bodies and turns replies into the framework's ticket JSON. Connection
 * settings arrive through extractFields or setConfigDetails, which fill the shared host,
 * credential and macro fields. host holds only the subdomain, and every URL built here appends
 * .service-now.com. Ticket text and severity come in through setTicketSubjectAndMessage, and
 * getBodyEntityToCreateTicket merges them with any stored default impact, urgency and assignee.
 * createTicket, getTicket and updateTicket hand the HTTP work to TicketingToolsAPIHandlingUtil,
 * then send successes through processResponse and failures through processErrorResponse.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.incident.TicketingToolsAPIHandlingUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsDBUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsHandlerUtils;
import com.calvodex.ads.fw.common.incident.TicketingToolsResponseHandlerUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNowManager implements IncidentManagementInterface, IncidentManagementConstants {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ServiceNowManager.class.getName());
    /**
     * Holds just the instance subdomain, e.g. "acme" for acme.service-now.com. URLs built in this
     * class append the suffix, and getConfigDetails and setConfigDetails strip it from the stored
     * server name.
     */
    private String host = null;
    private String username = null;
    private String password = null;
    /**
     * Configured macro text for short_description and description, saved into BODY_FIELDS by
     * getRowMap. It is separate from ticketSubject and ticketMessage, which carry the text of the
     * ticket actually being created.
     */
    private String subject = null;
    private String message = null;
    private final String protocol = "HTTPS";
    private final int port = 443;
    /**
     * Text of the ticket being created, set by setTicketSubjectAndMessage and read by
     * getBodyEntityToCreateTicket; both are empty strings until then.
     */
    private String ticketSubject = "";
    private String ticketMessage = "";
    /**
     * Read from the ADSIncidentToolVsConfig row in setConfigDetails and passed to getTicketBody
     * for every ticket body; it stays null if the config was never loaded.
     */
    private Long tool_id;
    private static final String TOOL_NAME = "SERVICE_NOW_CLOUD";
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
    /**
     * Becomes true only after setConfigDetails has read server, credentials and tool id without an
     * exception; getIsDBValuesSet reports it.
     */
    private Boolean isValuesSet = false;
    /**
     * Passed to addTicketResponseData when ticket details are built; it is -1 until
     * setUserPreferenceProperties supplies a user.
     */
    private Long userId = -1L;
    private Boolean isResolvedKeysNeeded = false;
    /**
     * Server-side ids sent as impact, urgency and assigned_to on ticket creation. setConfigDetails
     * fills them from stored defaults, and setTicketSubjectAndMessage can override impact and
     * urgency from a severity.
     */
    private String selectedImpactId = null;
    private String selectedUrgencyId = null;
    private String selectedAssigneeId = null;
    /**
     * Taken from the adapter and sent as the ticket's cause field.
     */
    private String componentName = null;

    /**
     * The $-placeholders in these templates are filled by plain String.replace, so substituted
     * values go in without JSON escaping.
     */
    public static final String COMMENT_BODY = "{\"comments\":\"$COMMENT\"}";
    public static final String PRIORITY_UPDATE_BODY = "{\"impact\":\"$IMPACT\", \"urgency\":\"$URGENCY\"}";
    public static final String STATUS_UPDATE_BODY = "{\"state\":\"$STATUS\"}";

    private Boolean isMessageNeedsToBeResolved = false;
    
    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getDomain() {
        // Other methods here hardcode the same ".service-now.com" literal for URL building and
        // config parsing, so changing it here alone does not move those.
        return ".service-now.com";
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getTicketCreationMethod() {
        return "REST_API";
    }

    @Override
    public String getTicketFetchingMethod() {
        return "REST_API";
    }

    @Override
    public boolean getIsDBValuesSet() {
        return isValuesSet;
    }

    @Override
    public boolean getIsBasicAuth() {
        return true;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    public String getCreateTicketAPI() {
        // sysparm_display_value=all makes ServiceNow return each field as an object with
        // display_value and value. processResponse and createTicket read fields in that shape.
        return "/api/now/table/incident?sysparm_display_value=all";
    }

    @Override
    public String getFetchTicketAPI(String id) {
        // A null id makes String.replace throw a NullPointerException.
        return "/api/now/table/incident/$ID?sysparm_display_value=all".replace("$ID", id);
    }

    @Override
    public String getCommentAPI(String id) {
        return "/api/now/table/incident/$ID".replace("$ID", id);
    }

    @Override
    public Map<String, String> getDefaultPropertiesAPI() {
        // LinkedHashMap keeps the IMPACT, URGENCY, ASSIGNEE order. The same keys prefix the
        // <KEY>_selected_server_value entries read in setConfigDetails and
        // processDefaultPropertiesResponse.
        Map<String, String> defaultPropertiesAPI = new LinkedHashMap <>();
        defaultPropertiesAPI.put("IMPACT", "/api/now/table/sys_choice?element=impact&name=task");
        defaultPropertiesAPI.put("URGENCY", "/api/now/table/sys_choice?element=urgency&name=task");
        defaultPropertiesAPI.put("ASSIGNEE", "/api/now/table/sys_user");
        return defaultPropertiesAPI;
    }

    @Override
    public String getUpdateStatusAPI(String id) {
        return "/api/now/table/incident/$ID".replace("$ID", id);
    }

    @Override
    public String getUpdatePriorityAPI(String id) {
        return "/api/now/table/incident/$ID".replace("$ID", id);
    }

    @Override
    public String getAuthHeader() {
        return "Authorization";
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public StringEntity getURLEncodedBody(String content) {
        return null;
    }

    @Override
    public String getAddCommentRequestMethod() {
        return "PUT";
    }

    @Override
    public int getRequestTimeOut() {
        return 10000;
    }

    @Override
    public String getMacrosSubject() {
        return subject;
    }

    @Override
    public String getMacrosMessage() {
        return message;
    }

    @Override
    public String getCommentBody() {
        return COMMENT_BODY;
    }

    @Override
    public String getPriorityUpdateBody() {
        return PRIORITY_UPDATE_BODY;
    }

    @Override
    public String getStatusUpdateBody() {
        return STATUS_UPDATE_BODY;
    }

    @Override
    public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved){
        this.isMessageNeedsToBeResolved = isMessageNeedsToBeResolved;
    }

    @Override
    public Boolean getIsMessageNeedsToBeResolved(){
        return this.isMessageNeedsToBeResolved;
    }

    @Override
    public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
        this.ticketSubject = ticketSubject;
        this.ticketMessage = ticketMessage;
        // A present, non-empty severity replaces the impact and urgency chosen from stored
        // defaults. The lookup makes two REST calls, so host and credentials must already be set.
        if (additionalProps != null && additionalProps.has("severity")) {
            String ticketSeverity = additionalProps.getString("severity");
            if (!ticketSeverity.isEmpty()) {
                JSONObject impactAndUrgencyIDObj = getImpactUrgencyIDForUpdatingPriority(ticketSeverity);
                // The null defaults keep a field null when the lookup yields nothing, so
                // getBodyContentToCreateTicket then leaves that key out. A later setConfigDetails
                // with stored defaults reassigns both fields.
                selectedImpactId = impactAndUrgencyIDObj.optString("impact", null);
                selectedUrgencyId = impactAndUrgencyIDObj.optString("urgency", null);
            }
        }
    }

    @Override
    public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
        // A null adapter leaves componentName unchanged.
        if(this.incidentManagementTicketDetailsAdapter != null){
            this.componentName = incidentManagementTicketDetailsAdapter.getComponentName();

        }
    }
    @Override
    public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
        // Only the user id is kept; timeZone and locale are not stored.
        this.userId = userId;
    }


    @Override
    public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
        this.isResolvedKeysNeeded = isResolvedKeysNeeded;
    }

    @Override
    public void extractFields(JSONObject request) {
        // A null request changes nothing; otherwise each missing key sets its field to null,
        // overwriting any earlier value.
        if (request != null) {
            host = request.optString("SERVER_NAME", null);
            username = request.optString("USERNAME", null);
            password = request.optString("PASSWORD", null);
            subject = request.optString("SUBJECT", null);
            message = request.optString("MESSAGE", null);
        }
    }

    @Override
    public JSONObject getConfigDetails() throws Exception {
        JSONObject response = new JSONObject();
        // Builds the view of the stored configuration that callers read back; the password is not
        // copied into the response.
        DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
        if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
            Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
            JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
            String serverName = (String) r.get("SERVER_NAME");
            // Strips the suffix, e.g. "acme.service-now.com" becomes "acme". A stored name without
            // the suffix makes indexOf return -1, so substring throws and the exception reaches
            // the caller.
            response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".service-now.com")));
            response.put("USERNAME", r.get("USERNAME"));
            response.put("SUBJECT", body.optString("short_description", null));
            response.put("MESSAGE", body.optString("description", null));
            return response;
        }
        return response;
    }

    @Override
    public void setConfigDetails(DataObject configDataObject) {
        try {
            // Unlike getConfigDetails, any exception here is only logged, so callers can get a
            // partly filled manager and need getIsDBValuesSet to tell.
            if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
                Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
                String serverName = (String) r.get("SERVER_NAME");
                JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
                host = serverName.substring(0, serverName.indexOf(".service-now.com"));
                username = (String) r.get("USERNAME");
                password = (String) r.get("PASSWORD");
                subject = body.optString("short_description", null);
                message = body.optString("description", null);
                // The tool id comes from a second table in the same DataObject, and isValuesSet is
                // set only after it is read.
                r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
                tool_id = (Long) r.get("TOOL_ID");
                isValuesSet = true;
                JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
                // Stored defaults are applied only if at least one exists. Once applied, a key
                // missing from the object sets its field to null.
                if(selectedDefaultProperties.length() > 0) {
                    selectedAssigneeId = selectedDefaultProperties.optString("ASSIGNEE_selected_server_value", null);
                    selectedUrgencyId = selectedDefaultProperties.optString("URGENCY_selected_server_value", null);
                    selectedImpactId = selectedDefaultProperties.optString("IMPACT_selected_server_value", null);
                }
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.setConfigDetails method : ", e);
        }
    }

    @Override
    public String getAuthentication() throws Exception {
        String authentication = null;
        try {
            // An authentication value the adapter already holds wins. Only when there is none is a
            // Basic value built from username:password.
            authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
            authentication = authentication == null ? AuthenticationUtil.getBasicAuth(username + ":" + password) : authentication;
            // Writing the value back to the adapter means later calls reuse it instead of
            // rebuilding it from the current username and password.
            if(incidentManagementTicketDetailsAdapter != null) {
                incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred while Service Now Basic Authentication : ", e);
        }
        // On an exception the value computed so far, possibly null, is returned.
        return authentication;
    }

    @Override
    public StringEntity getBodyEntityToCreateTicket() {
        try {
            // Reads ticketSubject and ticketMessage, so setTicketSubjectAndMessage has to run
            // first. Any failure is logged and null is returned.
            return new StringEntity(getBodyContentToCreateTicket(ticketSubject, ticketMessage), "UTF-8");
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.getBodyEntity Method : ", e);
        }
        return null;
    }

    private String getBodyContentToCreateTicket(String subject, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("short_description", subject);
            body.put("description", message);
            // Default properties are added only when the adapter asks for them, and each null id
            // is skipped. A null componentName makes JSONObject.put drop the cause key.
            if(incidentManagementTicketDetailsAdapter != null && incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded()){
                if(selectedAssigneeId != null) {
                    body.put("assigned_to", selectedAssigneeId);
                }
                if(selectedUrgencyId != null) {
                    body.put("urgency", selectedUrgencyId);
                }
                if(selectedImpactId != null) {
                    body.put("impact", selectedImpactId);
                }
                body.put("cause", componentName);
            }
        } catch (JSONException e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.getBodyContent Method : ", e);
        }
        // JSON errors are logged, and whatever was already added is still returned.
        return body.toString();
    }
    @Override
    public Map<String, Object> getRowMap() {
        // Builds the configuration row to persist. SERVER_NAME gets the suffix back so the config
        // readers can strip it again, and BODY_FIELDS holds the macro subject and message with the
        // current default ids.
        Map<String, Object> rowMap = new HashMap<>();
        rowMap.put("SERVER_NAME", host + ".service-now.com");
        rowMap.put("PORT", port);
        rowMap.put("PROTOCOL", protocol);
        rowMap.put("USERNAME", username);
        rowMap.put("PASSWORD", password);
        rowMap.put("AUTHENTICATION", "Basic");
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
        rowMap.put("API_URL", "/api/now/table/incident?sysparm_display_value=all");
        rowMap.put("BODY_FIELDS", getBodyContentToCreateTicket(subject, message));
        return rowMap;
    }

    @Override
    public void setAndCheckPreviousOAuthConfig() throws Exception {
        return;
    }

    @Override
    public void handlePostSuccessfulConfiguration(JSONObject response) {
        return;
    }

    @Override
    public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
        JSONObject responseJson;
        IncidentTicketResponse response;
        try {
            // With processResponse true the caller gets the full field list. With false it gets
            // only the ticket body built from sys_id and a link.
            response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
            String data = response.getResponse();
            if (response.getStatus()) {
                if (processResponse) {
                    responseJson = processResponse(managerImpl, data, isResolvedKeysNeeded);
                } else {
                    JSONObject responseObj = new JSONObject(data).optJSONObject("result");
                    responseJson = new JSONObject();
                    // sys_id arrives as an object because of sysparm_display_value=all, and its
                    // raw value becomes the ticket id.
                    JSONObject temp = responseObj != null ? responseObj.optJSONObject("sys_id") : null;
                    String ticketID = temp == null ? null : temp.optString("value");
                    // A missing sys_id leaves ticketID null, so String.replace throws and control
                    // moves to the catch block.
                    String resourceURL = "https://$DOMAIN/now/nav/ui/classic/params/target/incident.do%3Fsys_id%3D$ID".replace("$DOMAIN", host + ".service-now.com").replace("$ID", ticketID);
                    JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, tool_id);
                    responseJson.put("integration_data", ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    response.setTicketID(ticketID);
                }
            } else {
                LOGGER.log(java.util.logging.Level.SEVERE,
                        "Service Now Ticket Creation Failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
                // Reads integration_data, then its error string, then display_key, so this depends
                // on the nested string layout processErrorResponse returns. If
                // processErrorResponse throws because it found no message, the catch block takes
                // over.
                response.setError(new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null));
            }
            response.setResponseJSON(responseJson);
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred while Service Now Ticket Creation: ", e);
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
            // A fresh response replaces the one from the call, so its status code and any ticket
            // id are not returned.
            response = new IncidentTicketResponse();
            response.setResponseJSON(responseJson);
        }
        return response;
    }

    @Override
    public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
        JSONObject responseJson;
        try {
            // Fetches through managerImpl, so that object's host and authentication settings are
            // the ones used.
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
            String data = response.getResponse();
            if (response.getStatus()) {
                LOGGER.log(java.util.logging.Level.FINE, "Service Now Ticket Details Fetched Successfully");
                responseJson = processResponse(managerImpl, data, isResolvedKeysNeeded);
            } else {
                LOGGER.log(java.util.logging.Level.SEVERE,
                        "Service Now Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                // processErrorResponse throws when no message can be extracted, which ends in the
                // generic fetch-failed JSON below.
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.getTicket method : ", e);
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
        }
        return responseJson;
    }

    @Override
    public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
        JSONObject ticketResponse = null;
        StringEntity updateBodyEntity = null;
        String apiEndPoint = null;
        try {
            // Only STATUS and SEVERITY build a body and endpoint; any other property leaves both
            // null when the update call is made.
            switch (updateProperty) {
                case "STATUS":
                    String statusBodyEntity = this.getStatusUpdateBody().replace("$STATUS", valueToBeUpdated);
                    // When the new state is the string "7", the template is reparsed so
                    // close_notes from the resource bundle and a fixed close_code can be added.
                    if("7".equals(valueToBeUpdated)){
                        statusBodyEntity = new JSONObject(statusBodyEntity)
                                .put("close_notes", TicketingToolsHandlerUtils.getStatusClosedMessage(TicketingToolsHandlerUtils.getResourceBundle()))
                                .put("close_code", "Solution Provided").toString();
                    }
                    updateBodyEntity = new StringEntity(statusBodyEntity, "UTF-8");
                    apiEndPoint = this.getUpdateStatusAPI(ticketID);
                    break;
                case "SEVERITY":
                    // Each severity change makes the two lookup requests in
                    // getImpactUrgencyIDForUpdatingPriority.
                    JSONObject impactUrgencyObj = getImpactUrgencyIDForUpdatingPriority(valueToBeUpdated);
                    // This local shadows the field, so a severity update does not change the
                    // impact used for later ticket creation. optString without a default turns a
                    // failed lookup into an empty string in the body.
                    String selectedImpactId = impactUrgencyObj.optString("impact");
                    String urgencyId = impactUrgencyObj.optString("urgency");
                    // Uses managerImpl's priority template, while the STATUS branch uses this
                    // object's own template.
                    updateBodyEntity = new StringEntity(managerImpl.getPriorityUpdateBody().replace("$IMPACT", selectedImpactId).replace("$URGENCY", urgencyId), "UTF-8");
                    apiEndPoint = this.getUpdatePriorityAPI(ticketID);
                    break;
                default:
                    break;
            }
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.updateData(managerImpl, updateBodyEntity, apiEndPoint);
            String data = response.getResponse();
            if (response.getStatus()){
                LOGGER.log(java.util.logging.Level.FINE, "Ticket property has been updated successfully");
                // On success the ticket is fetched again, so the caller gets its full current
                // details. On failure or exception null is returned.
                ticketResponse = this.getTicket(managerImpl, ticketID, 0);
            } else {
                LOGGER.log(java.util.logging.Level.SEVERE, "Ticket property update failed... Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.updateTicket :", e);
        }
        return ticketResponse;
    }

    @Override
    public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {
        JSONObject fullTicketDetails = new JSONObject();
        try {
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            List<JSONObject> ticketDetailsBody = new ArrayList<>();
            // A reply without a result object throws here; the exception is logged and rethrown.
            JSONObject responseJson = new JSONObject(data);
            JSONObject ticketData = responseJson.getJSONObject("result");
            // Each field is read as an object. A missing or non-object field gives null, which
            // JSONObject.put treats as removal, so that entry ends up with no value key.
            JSONObject temp = ticketData.optJSONObject("number");
            String number = temp == null ? null : temp.optString("display_value");
            JSONObject ticketField = new JSONObject()
                    .put("key", "ticket_number")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_NUMBER.getMessage())
                    .put("value", number);
            // Entries go in a fixed order before reaching addTicketResponseData: number, sys_id,
            // created, updated, status, severity, priority, urgency, impact, assignee, due date,
            // subject, description.
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("sys_id");
            // Only sys_id takes the raw value instead of display_value, because it is the record
            // key used in the link below.
            String sysID = temp == null ? null : temp.optString("value");
            ticketField = new JSONObject()
                    .put("key", "sys_id")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SYS_ID.getMessage())
                    .put("value", sysID);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("sys_created_on");
            String createdTime = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "created_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
                    .put("value", createdTime);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("sys_updated_on");
            String lastUpdatedTime = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "last_updated_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage())
                    .put("value", lastUpdatedTime);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("state");
            String statusName = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "status")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage())
                    .put("value", statusName);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("severity");
            String severityName = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "severity")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SEVERITY.getMessage())
                    .put("value", severityName);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("priority");
            String priorityName = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "priority")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage())
                    .put("value", priorityName);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("urgency");
            String urgencyName = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "urgency")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_URGENCY.getMessage())
                    .put("value", urgencyName);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("impact");
            String impactName = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "impact")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IMPACT.getMessage())
                    .put("value", impactName);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("assigned_to");
            String assigneeName = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "assignee")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage())
                    .put("value", assigneeName);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("due_date");
            String dueAt = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "due_at")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DUEAT.getMessage())
                    .put("value", dueAt);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("short_description");
            String subject = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "subject")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage())
                    .put("value", subject);
            ticketDetailsBody.add(ticketField);
            temp = ticketData.optJSONObject("description");
            String description = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "description")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage())
                    .put("value", description);
            ticketDetailsBody.add(ticketField);
            // A null sysID makes replace throw, which is logged and rethrown.
            String resourceURL = "https://$DOMAIN/now/nav/ui/classic/params/target/incident.do%3Fsys_id%3D$ID".replace("$DOMAIN", host + ".service-now.com").replace("$ID", sysID);
            JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(sysID, resourceURL, tool_id);
            // addTicketResponseData fills both arrays from the field list, but the resolved array
            // is attached only when isResolvedKeysNeeded is true.
            TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, userId);
            ticketInfoDetails.put("details", ticketDetailsArray.toString());
            if (isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            }
            // integration_data is stored as a JSON string, not a nested object, so readers must
            // parse it again, as createTicket does for errors.
            fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
            return fullTicketDetails;
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred while processing Service Now Ticket response: ", e);
            throw e;
        }
    }

    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
        try {
            String message = getErrorMessage(data, statusCode, contentType);
            // An empty message means neither a JSON error detail nor an HTML heading was found. In
            // that case this throws rather than return an error with no cause.
            if (message.length() == 0) {
                LOGGER.log(java.util.logging.Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
                throw new Exception("No Cause for ticket failure found");
            }
            return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.processErrorResponse method : ", e);
            throw e;
        }
    }

    @Override
    public String getErrorMessage(String data, int statusCode, String contentType) {
        String message = "";
        // JSON bodies give error.detail, and HTML bodies give the text of the h1 inside body. Any
        // other or null content type leaves the message empty.
        if (contentType != null && contentType.contains("application/json")) {
            JSONObject responseJson = new JSONObject(data);
            JSONObject errorObj = responseJson.optJSONObject("error");
            if (errorObj != null) {
                message = errorObj.optString("detail");
            }
        } else if (contentType != null && contentType.contains("text/html")) {
            // For "<html><body><h1>Required to provide <b>Auth</b>
            // information</h1></body></html>", the body slice is the h1 element. The h1 slice is
            // "Required to provide <b>Auth</b> information", and tag stripping leaves "Required to
            // provide Auth information".
            String bodyHtml = data.substring(data.indexOf("<body>") + "<body>".length(), data.lastIndexOf("</body>"));
            message = bodyHtml.substring(bodyHtml.indexOf("<h1>") + "<h1>".length(), bodyHtml.lastIndexOf("</h1>"));
            message = message.replaceAll("<[^>]*>", "").trim();
        }
        LOGGER.log(java.util.logging.Level.SEVERE, "Ticket Error Message : ", message);
        // The message in that example is swapped for the framework's authentication-failed text;
        // other messages pass through unchanged.
        message = getProperMessage(message);
        return message;
    }
    private String getProperMessage(String message) {
        if ("Required to provide Auth information".equals(message)) {
            message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
        }
        return message;

    }

    private JSONArray getPropertyList(String endPoint) {
        JSONArray jsonArray = new JSONArray();
        try {
            // The URL is built from the shared protocol, host and port, so host must be set.
            // Authentication is resolved again on every call.
            URL url = new URL(protocol, host + ".service-now.com", port, endPoint);
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.executeGetMethod(url, getAuthHeader(), getAuthentication(), 0, getToolName());
            String data = response.getResponse();
            if (response.getStatus()) {
                // A successful reply without a result array gives null here instead of the empty
                // array.
                jsonArray = new JSONObject(data).optJSONArray("result");
            } else {
                LOGGER.log(java.util.logging.Level.SEVERE, "ServiceNow Ticket Property List Fetch failed....Status Call Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.getPropertyList method : ", e);
        }
        // After a failed call or an exception the empty array is returned, so lookups on it find
        // nothing.
        return jsonArray;
    }

    // Maps a "<id> - <label>" severity to the impact and urgency that the server's priority rules assign to it
    private JSONObject getImpactUrgencyIDForUpdatingPriority(String valueToBeUpdated) {

        // Each call makes two requests: one for the priority choice list and one for the priority
        // rules table.
        JSONObject impactUrgencyIconfigDataObject = new JSONObject();
        JSONArray priorityList = this.getPropertyList("/api/now/table/sys_choice?element=priority&name=task");
        JSONArray priorityRules = this.getPropertyList("/api/now/table/dl_u_priority");
        // Keeps only the text between the first and second hyphen, e.g. "1 - Critical" gives
        // "Critical". A value without a hyphen throws ArrayIndexOutOfBoundsException, and a label
        // that itself contains a hyphen is cut there.
        valueToBeUpdated = valueToBeUpdated.split("-")[1].trim();
        // The label picks the priority value from the choice list, and that value then picks
        // impact and urgency from the rules list.
        String priorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(priorityList,"label","value", valueToBeUpdated);
        impactUrgencyIconfigDataObject.put("impact",TicketingToolsHandlerUtils.getPropertyValueFromArray(priorityRules,"priority","impact", priorityId));
        impactUrgencyIconfigDataObject.put("urgency",TicketingToolsHandlerUtils.getPropertyValueFromArray(priorityRules,"priority","urgency", priorityId));
        return impactUrgencyIconfigDataObject;
    }

    @Override
    public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
        JSONObject responseObj = new JSONObject();
        JSONArray defaultProperties = new JSONArray();
        ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle();

        try {

            // Properties are handled in the map's iteration order. The first failed fetch returns
            // only an error message and drops any properties already built.
            for (Map.Entry<String, IncidentTicketResponse> property : properties.entrySet()) {
                String propertyName = property.getKey();
                IncidentTicketResponse response = property.getValue();
                String data = response.getResponse();
                if (response.getStatus()) {
                    // A missing result array makes parseDefaultPropertyList throw. The exception
                    // is logged, and responseObj comes back without DEFAULT_PROPERTIES.
                    JSONArray parsedPropertyList = parseDefaultPropertyList(new JSONObject(data).optJSONArray("result"));
                    JSONObject obj = new JSONObject().put("values", parsedPropertyList);
                    obj.put("key", propertyName);
                    // Saved choices come from keys like IMPACT_selected_server_value, the same
                    // names setConfigDetails reads.
                    obj.put("selected_server_value", selectedDefaultProperties.optString(propertyName + "_selected_server_value", null));
                    obj.put("selected_client_value", selectedDefaultProperties.optString(propertyName + "_selected_client_value", null));
                    // The label is looked up in FIELDS by property name, then translated through
                    // the resource bundle.
                    obj.put("field", rb.getString(IncidentManagementUtil.FIELDS.getString(propertyName)));
                    defaultProperties.put(obj);
                } else {
                    LOGGER.log(java.util.logging.Level.SEVERE, "Service Now {0} List Fetch failed....{1} Call Response : {2}",
                            new Object[]{propertyName, propertyName, data});
                    // getErrorMessage can return an empty string here; unlike
                    // processErrorResponse, this path does not reject it.
                    responseObj.put("error", getErrorMessage(data, response.getStatusCode(), response.getContentType()));
                    return responseObj;
                }
            }
            responseObj.put("DEFAULT_PROPERTIES", defaultProperties);
        } catch (Exception ex) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred in ServiceNowManager.processDefaultPropertiesResponse : ", ex);
        }
        return responseObj;

    }

    private JSONArray parseDefaultPropertyList(JSONArray propertyList) {
        JSONArray parsedPropertyList = new JSONArray();
        for (int propertyIndex = 0; propertyIndex < propertyList.length(); propertyIndex++) {
            JSONObject property = propertyList.getJSONObject(propertyIndex);
            // Choice rows use label and value, user rows use name and sys_id. For example,
            // {"name":"Help Desk","sys_id":"a1"} gives CLIENT_VALUE "Help Desk" and SERVER_VALUE
            // "a1". Fallbacks apply only when a key is absent, and a row with neither id key uses
            // its display text as the server value.
            String displayValue = property.optString("label", property.optString("name", null));
            String propertyValue = property.optString("value", property.optString("sys_id", displayValue));
            parsedPropertyList.put(new JSONObject()
                    .put("CLIENT_VALUE", displayValue)
                    .put("SERVER_VALUE", propertyValue));
        }
        return parsedPropertyList;
    }
}
