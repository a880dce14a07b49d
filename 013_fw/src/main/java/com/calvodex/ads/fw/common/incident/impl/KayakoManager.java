/*
 * Connects the incident framework to a help desk at a ".kayako.com" subdomain over its REST API
 * with basic authentication. Settings come in from a UI request through extractFields or from a
 * stored DataObject through setConfigDetails, and getRowMap turns the same fields back into a
 * database row. createTicket, getTicket and updateTicket pass the HTTP calls to
 * TicketingToolsAPIHandlingUtil, which takes endpoints, headers and bodies from the getters here.
 * They then reshape the JSON replies into "integration_data" documents through processResponse or
 * processErrorResponse. The instance fields hold the host, credentials, templates, user display
 * preferences and the chosen priority, so the setters must run before any ticket call.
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
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class KayakoManager implements IncidentManagementInterface, IncidentManagementConstants {

    private static final Logger LOGGER = Logger.getLogger(KayakoManager.class.getName());

    /**
     * Used by getPropertyList as the URL scheme and written to the PROTOCOL column by getRowMap.
     */
    private final String protocol = "HTTPS";

    /**
     * Holds only the subdomain, with getDomain appended wherever a full host name is needed; for
     * example "support" becomes "support.kayako.com" in request URLs, the stored SERVER_NAME and
     * ticket links.
     */
    private String host = null;
    private String username = null;
    private String password = null;
    /**
     * subject and message are the configured templates that go into the stored BODY_FIELDS, unlike
     * ticketSubject and ticketMessage, which are the per-ticket values actually sent by
     * getBodyEntityToCreateTicket.
     */
    private String message = null;
    private String subject = null;
    private static final String TOOL_NAME = "KAYAKO_CLOUD";
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
    private String ticketSubject = "";
    private String ticketMessage = "";
    /**
     * Read from the ADSIncidentToolVsConfig row in setConfigDetails and embedded in every ticket
     * info body built by createTicket and processResponse.
     */
    private Long tool_id;

    /**
     * Becomes true only when setConfigDetails has read both configuration rows without an
     * exception.
     */
    private Boolean isValuesSet = false;
    /**
     * -1 means no user preferences are set, and processResponse then skips the personalised date
     * format lookup.
     */
    private Long userId = -1L;
    private Locale locale = null;
    private TimeZone timeZone = null;
    /**
     * Pattern used to parse the service's created_at and updated_at timestamps before they are
     * shown in local time.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * When true, processResponse also adds a "details_resolved_arr" entry next to "details".
     */
    private Boolean isResolvedKeysNeeded = false;

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return this.host;
    }

    public String getDomain() {
        return ".kayako.com";
    }

    public int getPort() {
        return -1;//"-1" will create url without port
    }

    public String getTicketCreationMethod() {
        return "REST_API";
    }

    public String getTicketFetchingMethod() {
        return "REST_API";
    }

    public boolean getIsDBValuesSet() {
        return isValuesSet;
    }

    public boolean getIsBasicAuth() {
        return true;
    }

    public String getToolName() {
        return TOOL_NAME;
    }

    private static final String CREATE_TICKET_API = "/api/v1/conversations.json";

    public String getCreateTicketAPI() {
        return CREATE_TICKET_API;
    }

    /**
     * The "$ID" placeholder is replaced with the ticket id, so id "42" gives
     * "/api/v1/conversations/42"; unlike the create and comment paths, this one has no ".json"
     * suffix.
     */
    public String getFetchTicketAPI(String id) {
        return "/api/v1/conversations/$ID".replace("$ID", id);
    }

    public String getCommentAPI(String id) {
        return "/api/v1/cases/$ID/notes.json".replace("$ID", id);
    }
    private static final String PRIORITIES_API = "/api/v1/cases/priorities.json";

    /**
     * LinkedHashMap keeps the insertion order; the single "PRIORITY" key is the same prefix used
     * for the saved default-property keys such as "PRIORITY_selected_client_value" read in
     * setConfigDetails.
     */
    public Map<String, String> getDefaultPropertiesAPI() {
        Map<String, String> defaultPropertiesAPI = new LinkedHashMap<String, String>();
        defaultPropertiesAPI.put("PRIORITY", PRIORITIES_API);
        return defaultPropertiesAPI;
    }

    /**
     * Status updates go to the cases path, while priority updates below go to the conversations
     * path.
     */
    public String getUpdateStatusAPI(String id) {
        return "/api/v1/cases/$ID".replace("$ID", id);
    }

    public String getUpdatePriorityAPI(String id) {
        return "/api/v1/conversations/$ID".replace("$ID", id);
    }

    public String getAuthHeader() {
        return "Authorization";
    }

    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    /**
     * Returns null because every body here is built as a JSON StringEntity instead of a
     * URL-encoded form.
     */
    public StringEntity getURLEncodedBody(String content) {
        return null;
    }

    public String getAddCommentRequestMethod() {
        return "POST";
    }

    public int getRequestTimeOut() {
        // 15 * 1000 gives 15000.
        return 15 * 1000;
    }

    public String getMacrosSubject() {
        return this.subject;
    }

    public String getMacrosMessage() {
        return this.message;
    }

    public String getCommentBody() {
        return null;
    }

    /**
     * The "$PRIORITY" placeholder is replaced with a numeric id and left unquoted, so id "3"
     * produces {"priority_id":3}.
     */
    public static final String PRIORITY_UPDATE_BODY = "{\"priority_id\":$PRIORITY}";

    public String getPriorityUpdateBody() {
        return PRIORITY_UPDATE_BODY;
    }

    /**
     * Filled in the same way by updateTicket, so status id "5" produces {"status_id":5}.
     */
    public static final String STATUS_UPDATE_BODY = "{\"status_id\":$STATUS}";

    public String getStatusUpdateBody() {
        return STATUS_UPDATE_BODY;
    }

    /**
     * selectedPriority holds the priority label and selectedPriorityId its service id; both are
     * set together here and in setConfigDetails, and cleared together by
     * getInvalidAdvancedProperty.
     */
    private String selectedPriority = null;
    private String selectedPriorityId = null;
    private Boolean isMessageNeedsToBeResolved = Boolean.FALSE;

    public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
        this.isMessageNeedsToBeResolved = isMessageNeedsToBeResolved;
    }

    public Boolean getIsMessageNeedsToBeResolved() {
        return isMessageNeedsToBeResolved;
    }

    /**
     * The priority list is fetched only when the "severity" label differs from the cached one, so
     * repeated tickets with the same severity send no extra request. For example, "High" while
     * "Low" is cached fetches the list and takes the id of the entry labelled "High". Because
     * getPropertyList uses host and credentials, configuration must already be loaded.
     */
    public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
        this.ticketSubject = ticketSubject;
        this.ticketMessage = ticketMessage;
        if (additionalProps != null && additionalProps.has("severity")) {
            String additionalSeverity = additionalProps.getString("severity");
            if (!additionalSeverity.equals(selectedPriority)) {
                selectedPriority = additionalSeverity;
                JSONArray prioritiesList = getPropertyList(PRIORITIES_API);
                selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "label", "id", selectedPriority);
            }
        }
    }

    public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
    }

    /**
     * These three values decide whether processResponse formats dates with the user's saved date
     * and time format.
     */
    public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
        this.userId = userId;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
        this.isResolvedKeysNeeded = isResolvedKeysNeeded;
    }

    /**
     * A null request leaves every field unchanged, while any key missing from a non-null request
     * sets its field to null; tool_id and isValuesSet are not touched.
     */
    public void extractFields(JSONObject request) {
        if (request != null) {
            this.host = request.optString("SERVER_NAME", null);
            this.username = request.optString("USERNAME", null);
            this.password = request.optString("PASSWORD", null);
            this.subject = request.optString("SUBJECT", null);
            this.message = request.optString("MESSAGE", null);
        }
    }

    /**
     * Returns an empty JSON object when no configuration is stored. The password is not copied
     * into the result, and subject and message are read back from the "subject" and "contents"
     * keys that getBodyContentToCreateTicket writes into BODY_FIELDS.
     */
    public JSONObject getConfigDetails() throws Exception {
        JSONObject response = new JSONObject();
        DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
        if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
            Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
            JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
            String serverName = (String) r.get("SERVER_NAME");
            //removing the domain address from host
            response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".kayako.com")));
            response.put("USERNAME", r.get("USERNAME"));
            response.put("SUBJECT", body.optString("subject", null));
            response.put("MESSAGE", body.optString("contents", null));
            return response;
        }
        return response;
    }

    //It will take DataObject as argument and set all the fields in the current object . The DO should be in correct format
    public void setConfigDetails(DataObject configDataObject) {
        // Any exception, such as a missing ADSIncidentToolVsConfig row, is logged and swallowed;
        // fields assigned before it keep their new values, and isValuesSet stays false if the
        // failure comes before it is set.
        try {
            if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
                Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
                String serverName = (String) r.get("SERVER_NAME");
                JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
                //removing the domain address from host
                this.host = serverName.substring(0, serverName.indexOf(".kayako.com"));
                this.username = (String) r.get("USERNAME");
                this.password = (String) r.get("PASSWORD");
                this.subject = body.optString("subject", null);
                this.message = body.optString("contents", null);
                //for ticket info
                r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
                this.tool_id = (Long) r.get("TOOL_ID");
                isValuesSet = true;

                //for default properties
                JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
                // The cached priority is replaced only when saved default properties exist, so an
                // empty result keeps whatever priority was already chosen.
                if (selectedDefaultProperties.length() > 0) {
                    this.selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value", null);
                    this.selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value", null);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.setConfigDetails method : ", e);
        }
    }

    /**
     * Left empty because this integration uses basic authentication, not OAuth.
     */
    public void setAndCheckPreviousOAuthConfig() throws Exception {
    }

    /**
     * Prefers the value already cached on the adapter; otherwise it builds basic auth from
     * username and password and stores it back on the adapter, so later calls reuse it. An
     * exception is logged, and whatever value was reached is returned, possibly null.
     */
    public String getAuthentication() throws Exception {
        String authentication = null;
        try {
            authentication = this.incidentManagementTicketDetailsAdapter != null ? this.incidentManagementTicketDetailsAdapter.getAuthentication() : null;
            authentication = authentication == null ? AuthenticationUtil.getBasicAuth(username, password) : authentication;
            if (this.incidentManagementTicketDetailsAdapter != null) {
                this.incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while Kayako Basic Authentication : ", e);
        }
        return authentication;
    }

    /**
     * Sends the per-ticket subject and message, not the configured templates, and returns null if
     * building the entity fails.
     */
    public StringEntity getBodyEntityToCreateTicket() {
        try {
            return new StringEntity(getBodyContentToCreateTicket(this.ticketSubject, this.ticketMessage), "UTF-8");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.getBodyEntity Method : ", e);
        }
        return null;
    }

    /**
     * Adds priority_id only when the adapter asks for default properties and a priority id is
     * cached, and parses it to an int so it is sent as a JSON number; "2" gives "priority_id":2.
     */
    private String getBodyContentToCreateTicket(String subject, String message) {
        JSONObject body = new JSONObject();
        body.put("subject", subject);
        body.put("contents", message);
        if (this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && selectedPriorityId != null) {
            body.put("priority_id", Integer.parseInt(selectedPriorityId));
        }
        return body.toString();
    }

    //Store all the values in this method. Used to save values into database
    public Map<String, Object> getRowMap() {
        Map<String, Object> rowMap = new HashMap();
        // The domain is added back here, and getConfigDetails and setConfigDetails strip it again
        // when they read the row.
        rowMap.put("SERVER_NAME", this.host + getDomain());
        rowMap.put("PROTOCOL", getProtocol());
        rowMap.put("USERNAME", this.username);
        //For Basic Auth
        rowMap.put("PASSWORD", this.password);
        // Marks the row as basic authentication, so no token is stored.
        rowMap.put("AUTHENTICATION", "Basic");
        rowMap.put("AUTH_TOKENS", null);

        rowMap.put("CONTENT_TYPE", getContentType());
        rowMap.put("API_URL", getCreateTicketAPI());
        // Stores the template body, which may already contain priority_id if a default priority is
        // cached when the row is built.
        rowMap.put("BODY_FIELDS", getBodyContentToCreateTicket(this.subject, this.message));
        return rowMap;
    }

    public void handlePostSuccessfulConfiguration(JSONObject response) {
        // No Action
    }

    /**
     * With processResponse true, a successful reply is parsed in full, which costs extra GET calls
     * for status, priority and assignee names. Otherwise only a minimal body is built from the
     * returned id. On failure, an error that marks an invalid default property clears the
     * configuration cache and creates the ticket again with zero retries.
     */
    public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
        JSONObject responseJson;
        IncidentTicketResponse response;
        try {
            response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
            String data = response.getResponse();
            if (response.getStatus()) {
                if (processResponse) {
                    responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
                } else {
                    JSONObject responseObj = new JSONObject(data).optJSONObject("data");
                    responseJson = new JSONObject();
                    // A missing "data" object leaves the ticket id as an empty string, and the
                    // link is still built with it.
                    String ticketID = responseObj == null ? "" : responseObj.optString("id");
                    String resourceURL = "https://$DOMAIN/agent/conversations/$ID".replace("$DOMAIN", this.host + getDomain()).replace("$ID", ticketID);
                    JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, tool_id);
                    responseJson.put("integration_data", ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    response.setTicketID(ticketID);
                }
            } else {
                LOGGER.log(Level.SEVERE, "Kayako Ticket creation failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());

                // The code reads integration_data as a JSON string whose "error" field is itself a
                // JSON string, so it parses twice to reach display_key.
                String errorMessage = new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null);
                boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage, IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());
                if (this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid) {
                    TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
                    // When managerImpl is this object, the retried body has no priority_id,
                    // because getErrorMessage has already cleared selectedPriorityId through
                    // getInvalidAdvancedProperty.
                    return createTicket(managerImpl, 0, processResponse);
                }
                response.setError(errorMessage);
            }
            response.setResponseJSON(responseJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while Kayako Ticket Creation: ", e);
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
            response = new IncidentTicketResponse();
            response.setResponseJSON(responseJson);
        }
        return response;
    }

    /**
     * managerImpl carries out the GET request, and failures come back as error JSON instead of
     * exceptions.
     */
    public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
        JSONObject responseJson = null;
        try {
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
            String data = response.getResponse();
            if (response.getStatus()) {
                LOGGER.log(Level.FINE, "Kayako Ticket Details Fetched Successfully");
                responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
            } else {
                LOGGER.log(Level.SEVERE, "Kayako Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.getTicket : ", e);
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
        }
        return responseJson;
    }

    /**
     * The incoming value is a label, such as a status name, and is turned into the service id by
     * fetching the matching list. On success the ticket is fetched again so the caller gets its
     * current state; on failure the method returns null.
     */
    public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
        JSONObject ticketResponse = null;
        StringEntity updateBodyEntity = null;
        String apiEndPoint = null;
        try {
            switch (updateProperty) {
                case "STATUS":
                    JSONArray statusList = getPropertyList("/api/v1/cases/statuses");
                    String statusId = TicketingToolsHandlerUtils.getPropertyValueFromArray(statusList, "label", "id", valueToBeUpdated);
                    updateBodyEntity = new StringEntity(getStatusUpdateBody().replace("$STATUS", statusId), "UTF-8");
                    apiEndPoint = getUpdateStatusAPI(ticketID);
                    break;
                case "SEVERITY":
                    JSONArray prioritiesList = getPropertyList(PRIORITIES_API);
                    // This local variable hides the field of the same name, so changing a ticket's
                    // severity leaves the cached default priority for new tickets unchanged.
                    String selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "label", "id", valueToBeUpdated);
                    updateBodyEntity = new StringEntity(managerImpl.getPriorityUpdateBody().replace("$PRIORITY", selectedPriorityId), "UTF-8");
                    apiEndPoint = getUpdatePriorityAPI(ticketID);
                    break;
                default:
                    break;
            }

            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.updateData(managerImpl, updateBodyEntity, apiEndPoint);
            String data = response.getResponse();
            if (response.getStatus()) {
                LOGGER.log(Level.FINE, "Ticket property has been updated successfully");
                ticketResponse = getTicket(managerImpl, ticketID, 0);
            } else {
                LOGGER.log(Level.SEVERE, "Ticket property update failed... Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.updateTicket :", e);
        }
        return ticketResponse;
    }

    /**
     * Builds an ordered list of field entries, each with "key", "display_key" and "value"; the two
     * date fields also keep the raw "utc_time". Status, priority and assignee names each take an
     * extra GET by id, and a failed lookup leaves that value null instead of throwing.
     */
    public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {
        JSONObject fullTicketDetails = new JSONObject();
        JSONObject ticketField;

        String userDateFormat = null;
        // Only when all three preferences are set is the user's saved format used; otherwise
        // userDateFormat stays null.
        if (userId != -1L && locale != null && timeZone != null) { // User preference have to show date time in the preferred format.
            userDateFormat = PersonalizeUtil.getDateTimeFormat(userId, locale, timeZone.toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
        }

        try {
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            List<JSONObject> ticketDetailsBody = new ArrayList<>();
            String assigneeName = null;
            String statusName = null;
            String priorityName = null;

            JSONObject responseJson = new JSONObject(data);
            JSONObject temp;
            JSONObject ticketData = responseJson.getJSONObject("data");
            String ticketID = ticketData.optString("id");

            ticketField = new JSONObject().put("key", "ticket_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage()).put("value", ticketID);
            ticketDetailsBody.add(ticketField);

            String createdTime = ticketData.optString("created_at");
            ticketField = new JSONObject().put("key", "created_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage()).put("value", TicketingToolsHandlerUtils.getLocalTime(createdTime, DATE_FORMAT, userId, timeZone, userDateFormat)).put("utc_time", createdTime);
            ticketDetailsBody.add(ticketField);

            String lastUpdatedTime = ticketData.optString("updated_at");
            ticketField = new JSONObject().put("key", "last_updated_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage()).put("value", TicketingToolsHandlerUtils.getLocalTime(lastUpdatedTime, DATE_FORMAT, userId, timeZone, userDateFormat)).put("utc_time", lastUpdatedTime);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("status");
            // optString returns an empty string when "id" is missing, so the id is null only when
            // the whole status object is absent.
            String statusID = temp == null ? null : temp.optString("id");
            if (statusID != null) {
                statusName = getPropertyValueFromID(managerImpl, "/api/v1/cases/statuses/$ID.json".replace("$ID", statusID), "label");
            }
            ticketField = new JSONObject().put("key", "status").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value", statusName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("priority");
            String priorityID = temp == null ? null : temp.optString("id");
            if (priorityID != null) {
                priorityName = getPropertyValueFromID(managerImpl, "/api/v1/cases/priorities/$ID.json".replace("$ID", priorityID), "label");
            }
            ticketField = new JSONObject().put("key", "priority").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value", priorityName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("assigned_agent");
            String assigneeID = temp == null ? null : temp.optString("id");
            if (assigneeID != null) {
                assigneeName = getPropertyValueFromID(managerImpl, "/api/v1/users/$ID".replace("$ID", assigneeID), "full_name");
            }
            ticketField = new JSONObject().put("key", "assignee").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value", assigneeName);
            ticketDetailsBody.add(ticketField);

            String subject = ticketData.optString("subject");
            ticketField = new JSONObject().put("key", "subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value", subject);
            ticketDetailsBody.add(ticketField);

            // The description shows only the service's preview of the last message, not the full
            // conversation.
            String description = ticketData.optString("last_message_preview");
            ticketField = new JSONObject().put("key", "description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value", description);
            ticketDetailsBody.add(ticketField);

            String resourceURL = "https://$DOMAIN/agent/conversations/$ID".replace("$DOMAIN", this.host + getDomain()).replace("$ID", ticketID);

            JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, tool_id, DATE_FORMAT);
            // Fills ticketDetailsArray, and ticketDetailsResolvedArray when resolved keys are
            // wanted, from the ordered field list.
            TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, userId);
            ticketInfoDetails.put("details", ticketDetailsArray.toString());
            if (isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            }
            fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing Kayako Ticket response : ", e);
            // Rethrown so that createTicket turns a parse failure into its generic failure
            // response.
            throw e;
        }
        return fullTicketDetails;
    }

    /**
     * An empty extracted message is treated as an error and thrown after logging; callers such as
     * createTicket and getTicket then fall into their own catch blocks.
     */
    public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
        JSONObject fullTicketDetails = null;
        try {
            String message = getErrorMessage(data, statusCode, contentType);
            if (message.length() == 0) {
                LOGGER.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
                throw new Exception("No Cause for ticket failure found");
            } else {
                fullTicketDetails = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.processErrorResponse method : ", e);
            throw e;
        }
        return fullTicketDetails;
    }

    /**
     * Only JSON replies are parsed, and the "status" in the body replaces the statusCode argument.
     * If the first error names "priority_id" while default properties are in use, the stored
     * default priority is reset and the DEFAULT_PROPS_INVALID_VALUE message is returned so
     * createTicket can retry. Otherwise the first error's "message" is used; for example
     * {"status":400,"errors":[{"parameter":"subject","message":"Required"}]} yields "Required".
     */
    public String getErrorMessage(String data, int statusCode, String contentType) {
        String message = "";
        if (contentType != null && contentType.contains("application/json")) {
            JSONObject responseJson = new JSONObject(data);
            JSONArray ticketErrorArray = responseJson.optJSONArray("errors");
            statusCode = responseJson.optInt("status");
            if (statusCode != 0 && ticketErrorArray != null && !ticketErrorArray.isEmpty()) {
                JSONObject errorObj = ticketErrorArray.getJSONObject(0);
                String paramValue = errorObj.optString("parameter");
                Map<String, String> fieldList;
                if (shouldUpdateDefaultProperties()) {
                    fieldList = getInvalidAdvancedProperty(paramValue);
                    if (!fieldList.isEmpty()) {
                        TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList, false);
                        message = IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
                    }
                }
                if (message.isEmpty()) {
                    message = errorObj.optString("message");
                }
            }
        }
        LOGGER.log(Level.SEVERE, "Ticket Error Message : {0}", message);
        return message;
    }

    private boolean shouldUpdateDefaultProperties() {
        // Boolean.TRUE.equals gives false instead of throwing if the adapter returns a null
        // Boolean.
        return this.incidentManagementTicketDetailsAdapter != null && Boolean.TRUE.equals(this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded());
    }

    /**
     * Returns null when the request fails, throws or has no "data" object; a missing field inside
     * "data" gives an empty string.
     */
    private String getPropertyValueFromID(IncidentManagementInterface managerImpl, String endPoint, String neededValue) {
        String result = null;
        try {
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, endPoint);

            String data = response.getResponse();
            if (response.getStatus()) {
                JSONObject responseJson = new JSONObject(data).optJSONObject("data");
                result = responseJson == null ? null : responseJson.optString(neededValue);
            } else {
                LOGGER.log(Level.SEVERE, "Kayako Ticket Property Value Fetch From ID failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.getPropertyValueFromID method: ", e);
        }
        return result;
    }

    /**
     * Uses this object's own host and credentials, not a passed manager, and makes the request
     * with zero retries; a failed request or an exception leaves the empty array as the result.
     */
    private JSONArray getPropertyList(String endPoint) {
        JSONArray jsonArray = new JSONArray();
        try {
            URL url = new URL(getProtocol(), this.host + getDomain(), endPoint);
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.executeGetMethod(url, getAuthHeader(), getAuthentication(), 0, getToolName());
            String data = response.getResponse();
            if (response.getStatus()) {
                jsonArray = new JSONObject(data).optJSONArray("data");
            } else {
                LOGGER.log(Level.SEVERE, "Kayako Ticket Property List Fetch failed....Status Call Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.getPropertyList method : ", e);
        }
        return jsonArray;
    }

    /**
     * For each property it collects the parsed values, the localised field label and the saved
     * server and client selections, looked up under keys such as "PRIORITY_selected_server_value".
     * The first failed fetch stops the loop and returns only an "error" entry. An exception leaves
     * the result without "DEFAULT_PROPERTIES".
     */
    public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
        JSONObject responseObj = new JSONObject();
        JSONArray defaultProperties = new JSONArray();
        ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle();
        try {
            for (Map.Entry<String, IncidentTicketResponse> property : properties.entrySet()) {
                String propertyName = property.getKey();
                IncidentTicketResponse response = property.getValue();
                String data = response.getResponse();
                if (response.getStatus()) {
                    JSONArray parsedPropertyList = TicketingToolsHandlerUtils.parseDefaultPropertyList(new JSONObject(data).optJSONArray("data"));
                    JSONObject obj = new JSONObject().put("values", parsedPropertyList);
                    obj.put("key", propertyName);
                    obj.put("field", rb.getString(IncidentManagementUtil.FIELDS.getString(propertyName)));
                    obj.put("selected_server_value", selectedDefaultProperties.optString(propertyName + "_" + "selected_server_value", null));
                    obj.put("selected_client_value", selectedDefaultProperties.optString(propertyName + "_" + "selected_client_value", null));
                    defaultProperties.put(obj);
                } else {
                    LOGGER.log(Level.SEVERE, "Kayako {0} List Fetch failed....{1} Call Response : {2}", new Object[]{propertyName, propertyName, data});
                    responseObj.put("error", getErrorMessage(data, response.getStatusCode(), response.getContentType()));
                    return responseObj;
                }
            }
            responseObj.put("DEFAULT_PROPERTIES", defaultProperties);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.processDefaultPropertiesResponse : ", ex);
        }
        return responseObj;
    }

    /**
     * Only the "priority_id" parameter is recognised; it records the old label under "PRIORITY"
     * for the database reset and clears both cached values so later bodies omit priority_id.
     */
    private Map<String, String> getInvalidAdvancedProperty(String fieldValue) {
        Map<String, String> fieldList = new HashMap();
        if (fieldValue != null && fieldValue.equals("priority_id")) {
            fieldList.put("PRIORITY", selectedPriority);
            this.selectedPriority = null;
            this.selectedPriorityId = null;
        }
        return fieldList;
    }

}
