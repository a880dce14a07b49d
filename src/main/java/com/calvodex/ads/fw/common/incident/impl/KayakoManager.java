/*
 * Connects the incident-management framework to a help-desk service's REST API: it holds the
 * connection settings and ticket templates, builds endpoint paths, JSON bodies and Basic
 * credentials, and turns the service's JSON replies into display fields. Settings arrive either
 * from a request through extractFields or from the stored configuration through setConfigDetails,
 * and getRowMap writes them back in the stored shape. createTicket, getTicket and updateTicket
 * hand the HTTP work to TicketingToolsAPIHandlingUtil, then route success through processResponse
 * and failure through processErrorResponse and getErrorMessage. The selected default priority is
 * shared state: it is set from configuration or severity, sent when tickets are created, and
 * cleared when the service rejects it so that creation can be retried.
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

/**
 * Each instance keeps mutable state across calls (host, credentials, templates, selected priority,
 * user preferences), so the setters must run before the methods that read those fields. For
 * example, getPropertyList builds its URL from host, which stays null until extractFields or
 * setConfigDetails has been called.
 */
public class KayakoManager implements IncidentManagementInterface, IncidentManagementConstants {

    private static final Logger LOGGER = Logger.getLogger(KayakoManager.class.getName());

    /**
     * Used for the URL built by getPropertyList and stored as PROTOCOL by getRowMap.
     */
    private final String protocol = "HTTPS";
    /**
     * Holds only the subdomain; getDomain is appended wherever a URL or the stored SERVER_NAME is
     * built.
     */
    private String host = null;
    private String username = null;
    private String password = null;
    /**
     * subject and message are the configured templates saved in BODY_FIELDS. They are kept
     * separate from ticketSubject and ticketMessage, which carry the text of the ticket being
     * created.
     */
    private String message = null;
    private String subject = null;
    
    private static final String TOOL_NAME = "KAYAKO_CLOUD";

    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
    /**
     * Set by setTicketSubjectAndMessage and read by getBodyEntityToCreateTicket, so each ticket's
     * text must be set before createTicket runs.
     */
    private String ticketSubject = "";
    private String ticketMessage = "";
    /**
     * Assigned only in setConfigDetails, so it stays null when the settings came from
     * extractFields, and null is then passed to getTicketBody.
     */
    private Long tool_id;
    private Boolean isValuesSet = false;
    /**
     * -1 acts as the "not set" value that processResponse checks before it asks for the user's own
     * date format.
     */
    private Long userId = -1L;
    private Locale locale = null;
    private TimeZone timeZone = null;
    /**
     * The pattern used to parse the created_at and updated_at strings returned by the service.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private Boolean isResolvedKeysNeeded = false;
    /**
     * The $PRIORITY placeholder is replaced with the id as plain text and is not quoted, so the id
     * ends up as a JSON number. For example, id "3" gives {"priority_id":3}. STATUS_UPDATE_BODY
     * works the same way for $STATUS.
     */
    public static final String PRIORITY_UPDATE_BODY = "{\"priority_id\":$PRIORITY}";
    public static final String STATUS_UPDATE_BODY = "{\"status_id\":$STATUS}";
    /**
     * selectedPriority is the human-readable label and selectedPriorityId is the service's id,
     * kept as text. The two are set and cleared together.
     */
    private String selectedPriority = null;
    private String selectedPriorityId = null;
    
    /**
     * This class only stores and returns this flag.
     */
    private Boolean isMessageNeedsToBeResolved = Boolean.FALSE;
    
    @Override
    public String getProtocol() {
        return this.protocol;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public String getDomain() {
        return ".kayako.com";
    }

    @Override
    public int getPort() {
        // In java.net.URL a port of -1 means the protocol's default port.
        return -1;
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
        return this.isValuesSet;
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
        return "/api/v1/conversations.json";
    }

    @Override
    public String getFetchTicketAPI(String id) {
        // $ID is replaced literally, so a null id makes String.replace throw a
        // NullPointerException. The same holds for the other path builders.
        return "/api/v1/conversations/$ID".replace("$ID", id);
    }

    @Override
    public String getCommentAPI(String id) {
        return "/api/v1/cases/$ID/notes.json".replace("$ID", id);
    }
    
    @Override
    public Map<String, String> getDefaultPropertiesAPI() {
        // A LinkedHashMap keeps the properties in insertion order. Its single PRIORITY entry uses
        // the same path that setTicketSubjectAndMessage and updateTicket query directly.
        Map<String, String> defaultPropertiesAPI = new LinkedHashMap();
        defaultPropertiesAPI.put("PRIORITY", "/api/v1/cases/priorities.json");
        return defaultPropertiesAPI;
    }

    @Override
    public String getUpdateStatusAPI(String id) {
        // A status change goes to the cases path, while a priority change (getUpdatePriorityAPI)
        // goes to the conversations path.
        return "/api/v1/cases/$ID".replace("$ID", id);
    }

    @Override
    public String getUpdatePriorityAPI(String id) {
        return "/api/v1/conversations/$ID".replace("$ID", id);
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
    public StringEntity getURLEncodedBody(String str) {
        // Requests here carry JSON bodies, so no URL-encoded entity is produced.
        return null;
    }

    @Override
    public String getAddCommentRequestMethod() {
        return "POST";
    }

    @Override
    public int getRequestTimeOut() {
        return 15000;
    }

    @Override
    public String getMacrosSubject() {
        return this.subject;
    }

    @Override
    public String getMacrosMessage() {
        return this.message;
    }

    @Override
    public String getCommentBody() {
        return null;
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
    public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
        this.isMessageNeedsToBeResolved = isMessageNeedsToBeResolved;
    }

    @Override
    public Boolean getIsMessageNeedsToBeResolved() {
        return isMessageNeedsToBeResolved;
    }

    @Override
    public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
        // The per-ticket text is overwritten on each call, while the priority lookup below runs
        // only when the severity label changes.
        this.ticketSubject = ticketSubject;
        this.ticketMessage = ticketMessage;
        if (additionalProps != null && additionalProps.has("severity")) {
            String additionalSeverity = additionalProps.getString("severity");
            // The priority list is fetched only when the requested severity label differs from the
            // cached one, so repeated calls with the same severity make no network request.
            if (!additionalSeverity.equals(this.selectedPriority)) {
                this.selectedPriority = additionalSeverity;
                JSONArray prioritiesList = getPropertyList("/api/v1/cases/priorities.json");
                // If the label is not in the list the id may be null, and
                // getBodyContentToCreateTicket then leaves priority_id out.
                this.selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "label", "id", selectedPriority);
            }
        }
    }

    @Override
    public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
        // The adapter may be null; each use in this class checks for null first.
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
    }

    @Override
    public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
        // processResponse uses a personalised date format only when all three of these values are
        // set.
        this.userId = userId;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    @Override
    public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
        this.isResolvedKeysNeeded = isResolvedKeysNeeded;
    }

    @Override
    public void extractFields(JSONObject request) {
        // A null request changes nothing. Otherwise every field is overwritten, and a missing key
        // becomes null because of the null default. host is expected without the domain suffix,
        // since getRowMap appends it. tool_id and isValuesSet are left untouched.
        if (request != null) {
            this.host = request.optString("SERVER_NAME", null);
            this.username = request.optString("USERNAME", null);
            this.password = request.optString("PASSWORD", null);
            this.subject = request.optString("SUBJECT", null);
            this.message = request.optString("MESSAGE", null);
        }
    }

    @Override
    public JSONObject getConfigDetails() throws Exception {
        // Returns an empty object when no configuration row exists. The stored password is never
        // copied into the response.
        JSONObject response = new JSONObject();
        DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
        if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
            Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");

            // BODY_FIELDS holds the JSON produced by getBodyContentToCreateTicket, which is why
            // the templates are read back from the keys "subject" and "contents".
            JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
            String serverName = (String) r.get("SERVER_NAME");
            // SERVER_NAME is stored with the domain appended (see getRowMap), so the suffix is
            // stripped to give the bare subdomain, e.g. "acme.kayako.com" becomes "acme". A stored
            // name without ".kayako.com" makes indexOf return -1 and substring throw.
            response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(this.getDomain())));
            response.put("USERNAME", r.get("USERNAME"));
            response.put("SUBJECT", body.optString("subject", null));
            response.put("MESSAGE", body.optString("contents", null));
            return response;
        }
        return response;
    }

    @Override
    public void setConfigDetails(DataObject configDataObject) {
        try {
            // Copies the stored row into the instance fields so that later API calls can be made
            // without a request object.
            if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
                Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
                String serverName = (String) r.get("SERVER_NAME");
                JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));

                // Same stripping as getConfigDetails; any failure here is logged and leaves
                // isValuesSet false.
                this.host = serverName.substring(0, serverName.indexOf(this.getDomain()));
                this.username = (String) r.get("USERNAME");
                this.password = (String) r.get("PASSWORD");
                this.subject = body.optString("subject", null);
                this.message = body.optString("contents", null);

                // Tool id comes from a second table in the same DataObject; isValuesSet is set
                // only after both rows were read.
                r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
                this.tool_id = (Long) r.get("TOOL_ID");
                this.isValuesSet = true;
                // The selected defaults are read only after isValuesSet is true, so a failure
                // while reading them is logged but leaves the instance marked as configured.
                JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
                if (selectedDefaultProperties.length() > 0) {
                    // Defaults are stored as a label/id pair; the id is sent on create, the label
                    // is compared in setTicketSubjectAndMessage.
                    this.selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value", null);
                    this.selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value", null);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.setConfigDetails method : ", e);
        }
    }

    @Override
    public String getAuthentication() throws Exception {
        String authentication = null;
        try {
            // An authentication value already held by the adapter is reused; otherwise Basic
            // credentials are built and cached back on the adapter so later calls skip rebuilding.
            authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
            authentication = authentication == null ? AuthenticationUtil.getBasicAuth(this.username, this.password) : authentication;
            if(incidentManagementTicketDetailsAdapter != null) {
                incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while Kayako Basic Authentication : ", e);
        }
        // Returns null if building the header failed, since the exception is only logged.
        return authentication;
    }

    @Override
    public StringEntity getBodyEntityToCreateTicket() {
        try {
            // The per-ticket fields are used here, not the templates. Null is returned if building
            // the body fails, for example when parseInt rejects the priority id.
            return new StringEntity(getBodyContentToCreateTicket(this.ticketSubject, this.ticketMessage), "UTF-8");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.getBodyEntity Method : ", e);
        }
        return null;
    }

    private String getBodyContentToCreateTicket(String subject, String message) {
        // For example, subject "Disk full", message "Usage 98%" and selectedPriorityId "3" give
        // {"subject":"Disk full","contents":"Usage 98%","priority_id":3} (key order is not fixed).
        JSONObject body = new JSONObject();
        body.put("subject", subject);

        body.put("contents", message);
        // priority_id is sent only when the adapter asks for default properties and an id is
        // known; the id must be numeric or parseInt throws and no body is produced.
        if(this.incidentManagementTicketDetailsAdapter != null && incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && this.selectedPriorityId != null) {
            body.put("priority_id", Integer.parseInt(this.selectedPriorityId));
        }
        return body.toString();
    }
    
    @Override
    public Map<String, Object> getRowMap() {
        // The map holds the column values for the configuration row. Its keys match the ones that
        // setConfigDetails and getConfigDetails read back.
        Map<String, Object> rowMap = new HashMap<>();
        // Stored with the domain suffix; config readers strip it again.
        rowMap.put("SERVER_NAME", this.host + this.getDomain());
        rowMap.put("PROTOCOL", protocol);
        rowMap.put("USERNAME", this.username);
        rowMap.put("PASSWORD", this.password);
        rowMap.put("AUTHENTICATION", "Basic");
        // This tool uses Basic credentials (getIsBasicAuth returns true), so no tokens are stored.
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("CONTENT_TYPE", this.getContentType());
        rowMap.put("API_URL", this.getCreateTicketAPI());
        // The template stores the configured subject and message, not the per-ticket ones, using
        // the same shape as the create request.
        rowMap.put("BODY_FIELDS", getBodyContentToCreateTicket(this.subject, this.message));

        return rowMap;
    }

    @Override
    public void setAndCheckPreviousOAuthConfig() throws Exception {

    }

    @Override
    public void handlePostSuccessfulConfiguration(JSONObject response) {

    }

    @Override
    public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
        JSONObject responseJson;
        IncidentTicketResponse response;
        try {
            response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
            String data = response.getResponse();
            if (response.getStatus()) {
                if (processResponse) {
                    responseJson = processResponse(managerImpl, data, isResolvedKeysNeeded);
                } else {
                    // Without response processing only the id is taken from "data"; a missing
                    // "data" gives an empty id and a URL ending in "/".
                    JSONObject responseObj = new JSONObject(data).optJSONObject("data");
                    responseJson = new JSONObject();
                    String ticketID = responseObj == null ? "" : responseObj.optString("id");
                    // For example, host "acme" and id "42" give the scheme, then "acme" plus
                    // getDomain, then /agent/conversations/42.
                    String resourceURL = "https://$DOMAIN/agent/conversations/$ID".replace("$DOMAIN", this.host + this.getDomain()).replace("$ID", ticketID);
                    JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id);
                    responseJson.put("integration_data", ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    // The ticket id is stored on the response only in this quick branch; the
                    // full-parse branch returns the id inside integration_data.
                    response.setTicketID(ticketID);
                }
            } else {
                LOGGER.log(Level.SEVERE, "Kayako Ticket creation failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                // processErrorResponse throws when no cause can be read. The catch block below
                // then replaces the whole response with a generic creation-failed message.
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
                // On failure the error body is parsed twice: integration_data is a JSON string
                // whose "error" field is itself a JSON string; display_key is read from that inner
                // object.
                String errorMessage = (new JSONObject(new JSONObject(responseJson.getString("integration_data"))
                        .getString("error"))).optString("display_key", null);
                boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage, IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());
                // When the failure was caused by a stale default priority, getErrorMessage has
                // already reset the stored defaults and cleared selectedPriorityId, so this retry
                // builds a body without priority_id. The retry passes 0 as the retry count.
                if (this.incidentManagementTicketDetailsAdapter != null && incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid) {
                    TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
                    // Recursion ends because the second attempt no longer carries priority_id, so
                    // getInvalidAdvancedProperty finds no selected priority to reset.
                    return createTicket(managerImpl, 0, processResponse);
                }
                
                // errorMessage can be null when the inner error object has no display_key.
                response.setError(errorMessage);
            }
            response.setResponseJSON(responseJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while Kayako Ticket Creation: ", e);
            // A new IncidentTicketResponse is built here, so the status code and raw reply from
            // the failed attempt are not kept.
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
            response = new IncidentTicketResponse();
            response.setResponseJSON(responseJson);
        }
        return response;
    }

    @Override
    public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
        JSONObject responseJson;
        try {
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
            String data = response.getResponse();
            if (response.getStatus()) {
                LOGGER.log(Level.FINE, "Kayako Ticket Details Fetched Successfully");
                responseJson = processResponse(managerImpl, data, isResolvedKeysNeeded);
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

    @Override
    public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
        StringEntity updateBodyEntity;
        JSONObject ticketResponse = null;
        updateBodyEntity = null;
        String apiEndPoint = null;
        try {
            switch (updateProperty) {
                case "STATUS": {
                    // Status ids are looked up by label on every update. An unknown label leaves
                    // the id null, and replace with null throws, which is caught and makes the
                    // method return null.
                    JSONArray statusList = getPropertyList("/api/v1/cases/statuses");
                    String statusId = TicketingToolsHandlerUtils.getPropertyValueFromArray(statusList, "label", "id", valueToBeUpdated);
                    updateBodyEntity = new StringEntity(getStatusUpdateBody().replace("$STATUS", statusId), "UTF-8");
                    apiEndPoint = getUpdateStatusAPI(ticketID);
                    break;
                }
                case "SEVERITY": {
                    JSONArray prioritiesList = getPropertyList("/api/v1/cases/priorities.json");
                    String selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "label", "id", valueToBeUpdated);
                    // The priority body template comes from managerImpl rather than this instance.
                    updateBodyEntity = new StringEntity(managerImpl.getPriorityUpdateBody().replace("$PRIORITY", selectedPriorityId), "UTF-8");
                    apiEndPoint = getUpdatePriorityAPI(ticketID);
                    break;
                }
                // For any other property the body and endpoint stay null and are passed to
                // updateData as they are.
                default:
                    break;
            }
            // The call goes through managerImpl, while the id lookups above use this instance's
            // own host and credentials through getPropertyList.
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.updateData(managerImpl, updateBodyEntity, apiEndPoint);
            String data = response.getResponse();
            if (response.getStatus()) {
                LOGGER.log(Level.FINE, "Ticket property has been updated successfully");
                // After a successful update the ticket is fetched again so the caller gets its
                // current state; null is returned on failure.
                ticketResponse = getTicket(managerImpl, ticketID, 0);
            } else {
                LOGGER.log(Level.SEVERE, "Ticket property update failed... Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.updateTicket :", e);
        }
        return ticketResponse;
    }

    @Override
    public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {
        JSONObject fullTicketDetails = new JSONObject();
        String userDateFormat = null;
        // The user's own date format is used only when user id, locale and time zone were all set;
        // otherwise null is passed on to getLocalTime.
        if (this.userId != -1L && this.locale != null && this.timeZone != null) {
            // If the preference lookup has no TIME_FORMAT, the fallback pattern "yyyy-MM-dd
            // HH:mm:ss" is used.
            userDateFormat = PersonalizeUtil.getDateTimeFormat(userId, locale, timeZone.toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
        }
        try {
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            List<JSONObject> ticketDetailsBody = new ArrayList<>();
            JSONObject ticketField;
            String assigneeName = null;
            String statusName = null;
            String priorityName = null;

            // getJSONObject throws when "data" is missing. The catch below logs this and rethrows,
            // so callers receive the exception.
            JSONObject responseJson = new JSONObject(data);
            JSONObject ticketData = responseJson.getJSONObject("data");
            String ticketID = ticketData.optString("id");
            ticketField = (new JSONObject()).put("key", "ticket_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage()).put("value", ticketID);
            ticketDetailsBody.add(ticketField);

            String createdTime = ticketData.optString("created_at");
            ticketField = (new JSONObject()).put("key", "created_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
                    .put("value", TicketingToolsHandlerUtils.getLocalTime(createdTime, DATE_FORMAT, userId, timeZone, userDateFormat)).put("utc_time", createdTime);
            ticketDetailsBody.add(ticketField);

            String lastUpdatedTime = ticketData.optString("updated_at");
            ticketField = (new JSONObject()).put("key", "last_updated_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage())
                    .put("value", TicketingToolsHandlerUtils.getLocalTime(lastUpdatedTime, DATE_FORMAT, userId, timeZone, userDateFormat)).put("utc_time", lastUpdatedTime);
            ticketDetailsBody.add(ticketField);

            JSONObject temp = ticketData.optJSONObject("status");
            String statusID = temp == null ? null : temp.optString("id");
            // Status, priority and assignee each cost one extra GET to turn an id into a label; a
            // failed lookup leaves the value null rather than failing the whole response.
            if (statusID != null) {
                statusName = getPropertyValueFromID(managerImpl, "/api/v1/cases/statuses/$ID.json".replace("$ID", statusID), "label");
            }
            ticketField = (new JSONObject()).put("key", "status").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value", statusName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("priority");
            String priorityID = temp == null ? null : temp.optString("id");
            if (priorityID != null) {
                priorityName = getPropertyValueFromID(managerImpl, "/api/v1/cases/priorities/$ID.json".replace("$ID", priorityID), "label");
            }
            ticketField = (new JSONObject()).put("key", "priority").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value", priorityName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("assigned_agent");
            String assigneeID = temp == null ? null : temp.optString("id");
            if (assigneeID != null) {
                // Assignee names come from the users endpoint and use the full_name field rather
                // than label.
                assigneeName = getPropertyValueFromID(managerImpl, "/api/v1/users/$ID".replace("$ID", assigneeID), "full_name");
            }
            ticketField = (new JSONObject()).put("key", "assignee").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value", assigneeName);
            ticketDetailsBody.add(ticketField);

            String subject = ticketData.optString("subject");
            ticketField = (new JSONObject()).put("key", "subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value", subject);
            ticketDetailsBody.add(ticketField);

            // The description shown is the preview of the last message, not the ticket's original
            // text.
            String description = ticketData.optString("last_message_preview");
            ticketField = (new JSONObject()).put("key", "description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value", description);
            ticketDetailsBody.add(ticketField);

            String resourceURL = "https://$DOMAIN/agent/conversations/$ID".replace("$DOMAIN", this.host + this.getDomain()).replace("$ID", ticketID);
            // resourceURL is built the same way as in the quick branch of createTicket.
            JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id, DATE_FORMAT);
            TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, this.userId);

            // Both arrays are stored as JSON strings, and integration_data below is also a string,
            // so consumers must parse it again.
            ticketInfoDetails.put("details", ticketDetailsArray.toString());
            // The resolved array is added only when the caller asked for resolved keys.
            if (isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            }

            fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);

            return fullTicketDetails;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing Kayako Ticket response : ", e);
            throw e;
        }
    }

    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
        try {
            String message = getErrorMessage(data, statusCode, contentType);

            // An empty message means no cause could be read, which is treated as an exception.
            if (message.length() == 0) {
                LOGGER.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
                throw new Exception("No Cause for ticket failure found");
            }

            return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.processErrorResponse method : ", e);
            throw e;
        }
    }

    @Override
    public String getErrorMessage(String data, int statusCode, String contentType) {
        String message = "";
        if (contentType != null && contentType.contains("application/json")) {
            JSONObject responseJson = new JSONObject(data);
            JSONArray ticketErrorArray = responseJson.optJSONArray("errors");
            statusCode = responseJson.optInt("status");

            // Only the first entry of "errors" is inspected. The status code passed in is replaced
            // by the "status" field of the body, so a JSON body without a status yields an empty
            // message.
            if (statusCode != 0 && ticketErrorArray != null && !ticketErrorArray.isEmpty()) {
                JSONObject errorObj = ticketErrorArray.getJSONObject(0);
                String paramValue = errorObj.optString("parameter");
                // Only when default properties are being added can a rejected priority_id be the
                // cause; the stored default is then reset and a fixed message returned so
                // createTicket can detect it and retry.
                if (shouldUpdateDefaultProperties()) {
                    Map<String, String> fieldList = getInvalidAdvancedProperty(paramValue);
                    if (!fieldList.isEmpty()) {
                        // The old label is passed as Boolean.FALSE to this DB helper. The reset is
                        // persisted before the error message is returned.
                        TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList, Boolean.FALSE);
                        message = IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
                    }
                }
                // An empty message makes processErrorResponse throw, so callers must handle an
                // exception for non-JSON or unrecognised error bodies.
                if (message.isEmpty()) {
                    message = errorObj.optString("message");
                }
            }

        }
        LOGGER.log(Level.SEVERE, "Ticket Error Message : {0}", message);
        return message;
    }

    private boolean shouldUpdateDefaultProperties() {
        // Boolean.TRUE.equals also treats a null flag from the adapter as false.
        return incidentManagementTicketDetailsAdapter != null && Boolean.TRUE.equals(incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded());
    }

    /**
     * Makes one GET through managerImpl and reads neededValue from "data". Returns null on a
     * failed call, a missing "data" object or an exception, and an empty string when "data" lacks
     * the field.
     */
    private String getPropertyValueFromID(IncidentManagementInterface managerImpl, String endPoint, String neededValue) {
        String result = null;
        try {
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, endPoint);
            String data = response.getResponse();
            if (response.getStatus()) {
                JSONObject responseJson = (new JSONObject(data)).optJSONObject("data");
                result = responseJson != null ? responseJson.optString(neededValue) : null;
            } else {
                LOGGER.log(Level.SEVERE, "Kayako Ticket Property Value Fetch From ID failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.getPropertyValueFromID method: ", e);
        }
        return result;
    }

    /**
     * The URL is built from this instance's protocol, host plus domain, and endPoint. The request
     * uses getAuthentication and 0 retries. An empty array is returned on a failed call or an
     * exception.
     */
    private JSONArray getPropertyList(String endPoint) {
        JSONArray jsonArray = new JSONArray();
        try {
            URL url = new URL(getProtocol(), (this.host) + this.getDomain(), endPoint);
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.executeGetMethod(url, this.getAuthHeader(), this.getAuthentication(), 0, this.getToolName());
            String data = response.getResponse();
            if (response.getStatus()) {
                // optJSONArray returns null when "data" is missing, so callers may receive null on
                // a successful call.
                jsonArray = (new JSONObject(data)).optJSONArray("data");
            } else {
                LOGGER.log(Level.SEVERE, "Kayako Ticket Property List Fetch failed....Status Call Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in KayakoManager.getPropertyList method : ", e);
        }
        return jsonArray;
    }

    @Override
    public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
        JSONObject responseObj = new JSONObject();
        JSONArray defaultProperties = new JSONArray();
        ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle();
        IncidentTicketResponse response;
        JSONObject obj;
        JSONArray parsedPropertyList;
        try {
            // The first failed property fetch stops the loop and returns only an error, discarding
            // properties already parsed.
            for (Map.Entry<String, IncidentTicketResponse> property : properties.entrySet()) {
                String propertyName = property.getKey();
                response = property.getValue();
                String data = response.getResponse();
                if (response.getStatus()) {
                    parsedPropertyList = TicketingToolsHandlerUtils.parseDefaultPropertyList(new JSONObject(data).optJSONArray("data"));
                    obj = new JSONObject().put("values", parsedPropertyList);
                    obj.put("key", propertyName);
                    obj.put("field", rb.getString(IncidentManagementUtil.FIELDS.getString(propertyName)));
                    // Selected values are read from keys built from the property name, e.g.
                    // "PRIORITY_selected_server_value".
                    obj.put("selected_server_value", selectedDefaultProperties.optString(propertyName + "_selected_server_value", null));
                    obj.put("selected_client_value", selectedDefaultProperties.optString(propertyName + "_selected_client_value", null));
                    defaultProperties.put(obj);
                } else {
                    LOGGER.log(Level.SEVERE, "Kayako {0} List Fetch failed....{1} Call Response : {2}", new Object[]{propertyName, propertyName, data});
                    responseObj.put("error", this.getErrorMessage(data, response.getStatusCode(), response.getContentType()));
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
     * Side effect: clearing selectedPriority and selectedPriorityId here means later bodies omit
     * priority_id. The map holds the old label keyed by "PRIORITY" for the DB update.
     */
    private Map<String, String> getInvalidAdvancedProperty(String fieldValue) {
        Map<String, String> fieldList = new HashMap<>();
        // Only the "priority_id" parameter is recognised. Any other value returns an empty map, so
        // getErrorMessage falls back to the service's own message.
        if (fieldValue != null && fieldValue.equals("priority_id")) {
            fieldList.put("PRIORITY", this.selectedPriority);
            this.selectedPriority = null;
            this.selectedPriorityId = null;
        }
        return fieldList;
    }

}
