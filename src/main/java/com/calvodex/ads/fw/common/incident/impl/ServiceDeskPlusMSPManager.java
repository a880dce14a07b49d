/*
 * Connects the incident framework to a help-desk server over its v3 REST endpoints. Configuration
 * comes from a database row in setConfigDetails or from a request JSON in extractFields, and it
 * must be loaded before any call that builds a URL or a ticket link. createTicket sends a body
 * built from the configured account, site, requester, template and chosen default properties, then
 * turns the server reply into an integration_data JSON, retrying for some error codes. Error
 * parsing also changes shared state: when the server rejects a default property,
 * getInvalidAdvancedProperty clears that ID and writes the fallback to the database, so the next
 * attempt leaves the field out.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.incident.ServiceDeskPlusUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsAPIHandlingUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsDBUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsHandlerUtils;
import com.calvodex.ads.fw.common.incident.TicketingToolsResponseHandlerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generic helpers such as TicketingToolsAPIHandlingUtil get this object as managerImpl and
 * call back into its getters for endpoints, auth, bodies and response parsing, so these getters
 * define what goes over the wire.
 */
public class ServiceDeskPlusMSPManager implements IncidentManagementInterface, IncidentManagementConstants {

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskPlusMSPManager.class.getName());
    /**
     * Both stay null until extractFields or setConfigDetails runs; createTicket and
     * processResponse put them into the ticket link with String.replace, which throws on a null
     * replacement, so configuration has to come first.
     */
    private String host = null, protocol = null;
    /**
     * The 8080 default holds only when neither extractFields got a PORT nor setConfigDetails read
     * a row.
     */
    private int port = 8080;
    /**
     * These four defaults match the fallbacks in extractFields, which swaps an empty value back to
     * the same text, so a blank form field and an unset field give the same request body.
     */
    private String account = "Sample Account";
    private String site = "Sample Site";
    private String requester = "Administrator";
    private String requestTemplate = "Default Request";
    /**
     * subject and message are the configured templates returned by getMacrosSubject and
     * getMacrosMessage and used by getRowMap; the text of an actual ticket is kept in
     * ticketSubject and ticketMessage.
     */
    private String subject = null, message = null, apikey = null;
    private static final String TOOL_NAME = "SERVICE_DESK_MSP_ONPREMISE";
    /**
     * Both constants go to TicketingToolsAPIHandlingUtil.waitForRetry with the remaining retry
     * count, and that helper decides how long to wait between ticket-creation attempts.
     */
    private static final long RETRY_AFTER_DURATION = 310000L;
    private static final double JITTER_MULTIPLIER = 0.01;
    /**
     * Filled by setTicketSubjectAndMessage and read by getBodyEntityToCreateTicket; if the setter
     * is never called, the ticket goes out with empty subject and description.
     */
    private String ticketSubject = "";
    private String ticketMessage = "";
    /**
     * selectedPriority keeps the priority name so setTicketSubjectAndMessage can skip a lookup
     * when the severity has not changed. The ID fields go into the create body and are set to null
     * by getInvalidAdvancedProperty when the server rejects them.
     */
    private String selectedPriority = null, selectedPriorityId = null, selectedImpactId = null, selectedUrgencyId = null;
    /**
     * Read from the ADSIncidentToolVsConfig row in setConfigDetails and passed to getTicketBody;
     * it stays null when only extractFields has configured the object.
     */
    private Long tool_id;
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
    /**
     * Set again at the start of each createTicket call, so a retry called with zero remaining
     * attempts turns it off and stops further retries.
     */
    private boolean isRetryOpted = false;
    private Boolean isValuesSet = false;
    /**
     * Passed to addTicketResponseData when ticket details are formatted; -1 until
     * setUserPreferenceProperties supplies a user.
     */
    private Long userId = -1L;
    private Boolean isResolvedKeysNeeded = false;
    private String componentName = null;
    /**
     * Each template has a $-placeholder that callers fill with plain String.replace, as
     * updateTicket does for $STATUS and $PRIORITY.
     */
    public static final String COMMENT_BODY = "{\"note\": {\"description\": \"$COMMENT\"}}";
    public static final String STATUS_UPDATE_BODY = "{\"request\":{\"status\":{\"name\":\"$STATUS\"}}}";
    public static final String PRIORITY_UPDATE_BODY = "{\"request\":{\"priority\":{\"name\":\"$PRIORITY\"}}}";
    /**
     * A search filter that limits technicians to the configured account and site names;
     * getDefaultPropertiesAPI fills $ACCOUNT and $SITE and URL-encodes the result into the
     * input_data query parameter.
     */
    public static final String ASSIGNEES_PARAMS = "{\"list_info\":{\"search_criteria\":[{\"field\":\"associated_accounts.name\",\"condition\":\"is\",\"value\":\"$ACCOUNT\",\"logical_operator\":\"and\"},{\"field\":\"associated_sites.name\",\"condition\":\"is\",\"value\":\"$SITE\",\"logical_operator\":\"and\"}]}}";
    private String selectedAssigneeId = null;
    /**
     * Passed to the error-message helpers for codes 4012 and 4001, which use it to choose the form
     * of the message they return.
     */
    private Boolean isMessageNeedsToBeResolved = Boolean.FALSE;

    public ServiceDeskPlusMSPManager() {

    }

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
        return null;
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
        // Auto-unboxes the Boolean field; it becomes true only after setConfigDetails has read a
        // configuration row without failing first.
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
        return "/api/v3/requests";
    }

    @Override
    public String getFetchTicketAPI(final String id) {
        // The ticket ID is spliced straight into the path, so an ID of 42 yields
        // /api/v3/requests/42.
        return "/api/v3/requests/$ID".replace("$ID", id);
    }

    @Override
    public String getCommentAPI(final String id) {
        return "/api/v3/requests/$ID/notes".replace("$ID", id);
    }

    @Override
    public Map<String, String> getDefaultPropertiesAPI() {
        // A LinkedHashMap keeps the order PRIORITY, IMPACT, URGENCY, ASSIGNEE for whoever walks
        // these endpoints.
        Map<String, String> defaultPropertiesAPI = new LinkedHashMap<>();
        defaultPropertiesAPI.put("PRIORITY", "/api/v3/priorities");
        defaultPropertiesAPI.put("IMPACT", "/api/v3/impacts");
        defaultPropertiesAPI.put("URGENCY", "/api/v3/urgencies");
        try {
            // account and site are substituted before encoding, so names with spaces or quotes are
            // percent-encoded inside input_data. The technician list therefore depends on the
            // account and site in effect when this is called.
            defaultPropertiesAPI.put("ASSIGNEE", "/api/v3/requests/technician?input_data=$PARAMS".replace("$PARAMS", URLEncoder.encode(ASSIGNEES_PARAMS.replace("$ACCOUNT", this.account).replace("$SITE", this.site), "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.getDefaultPropertiesAPI :", e);
        }
        return defaultPropertiesAPI;
    }

    @Override
    public String getUpdateStatusAPI(final String id) {
        // Status and priority updates both target the plain request resource; updateTicket tells
        // them apart only by the body it sends.
        return "/api/v3/requests/$ID".replace("$ID", id);
    }

    @Override
    public String getUpdatePriorityAPI(final String id) {
        return "/api/v3/requests/$ID".replace("$ID", id);
    }

    @Override
    public String getAuthHeader() {
        // getPropertyList pairs this header name with the value from getAuthentication, which is
        // the configured apikey.
        return "Authtoken";
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded; charset=utf-8";
    }

    @Override
    public StringEntity getURLEncodedBody(final String content) {
        // Encoding is delegated to ServiceDeskPlusUtil.getBodyEntityForSDP, the same helper used
        // for create and update bodies, so all outgoing bodies share one form.
        return ServiceDeskPlusUtil.getBodyEntityForSDP(content);
    }

    @Override
    public String getAddCommentRequestMethod() {
        // Comments are sent with PUT to getCommentAPI, with COMMENT_BODY whose $COMMENT is
        // replaced by the caller.
        return "PUT";
    }

    @Override
    public int getRequestTimeOut() {
        return 15000;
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
    public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
        this.isMessageNeedsToBeResolved = isMessageNeedsToBeResolved;
    }

    @Override
    public Boolean getIsMessageNeedsToBeResolved() {
        return isMessageNeedsToBeResolved;
    }

    @Override
    public void setTicketSubjectAndMessage(final String ticketSubject, final String ticketMessage, final String productName, JSONObject additionalProps) {
        this.ticketSubject = ticketSubject;
        this.ticketMessage = ticketMessage;
        // A severity in additionalProps replaces the configured priority for this ticket and later
        // ones on this instance. The priority list is fetched only when the name differs from the
        // cached one, which saves a network call for repeated severities.
        if (additionalProps != null && additionalProps.has("severity")) {
            String additionalSeverity = additionalProps.getString("severity");
            if (!additionalSeverity.equals(selectedPriority)) {
                selectedPriority = additionalSeverity;
                // A live GET against the server; if it fails, getPropertyList returns an empty
                // array and the ID is whatever the lookup helper gives for no match.
                JSONArray prioritiesList = getPropertyList("/api/v3/priorities", "priorities");
                selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "name", "id", selectedPriority);
            }
        }
    }

    @Override
    public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
        // componentName is cached here because getBodyContentToCreateTicket uses it as the
        // requester name whenever default properties are enabled.
        if (this.incidentManagementTicketDetailsAdapter != null) {
            this.componentName = this.incidentManagementTicketDetailsAdapter.getComponentName();
        }
    }

    @Override
    public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
        // Only the user ID is kept; it is passed to addTicketResponseData when ticket fields are
        // formatted.
        this.userId = userId;
    }

    @Override
    public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
        this.isResolvedKeysNeeded = isResolvedKeysNeeded;
    }

    @Override
    public void extractFields(final JSONObject request) {
        // A null request leaves every field as it was.
        if (request != null) {
            this.host = request.optString("SERVER_NAME", null);
            final String portNum = request.optString("PORT", null);
            if (portNum != null) {
                // Integer.valueOf throws NumberFormatException on a non-numeric PORT, and it is
                // not caught here.
                this.port = Integer.valueOf(portNum);
            }
            this.protocol = request.optString("SERVER_PROTOCOL", null);
            this.apikey = request.optString("APIKEY", null);
            this.subject = request.optString("SUBJECT", null);
            this.message = request.optString("MESSAGE", null);
            // optString with an empty default plus the isEmpty check means a missing key and an
            // empty string both fall back to the default text, for example ACCOUNT "" gives
            // "Sample Account".
            this.account = request.optString("ACCOUNT", "");
            this.account = this.account.isEmpty() ? "Sample Account" : this.account;
            this.site = request.optString("SITE", "");
            this.site = this.site.isEmpty() ? "Sample Site" : this.site;
            this.requester = request.optString("REQUESTER", "");
            this.requester = this.requester.isEmpty() ? "Administrator" : this.requester;
            this.requestTemplate = request.optString("REQUEST_TEMPLATE", "");
            this.requestTemplate = this.requestTemplate.isEmpty() ? "Default Request" : this.requestTemplate;
        }
    }

    @Override
    public JSONObject getConfigDetails() throws Exception {
        // Returns the same keys that extractFields reads, except APIKEY, so the stored key is not
        // echoed back; with no configuration row the result is an empty object.
        JSONObject response = new JSONObject();
        DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
        if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
            Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
            response.put("SERVER_NAME", r.get("SERVER_NAME"));
            response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
            response.put("PORT", r.get("PORT"));
            String bodyFields = (String) r.get("BODY_FIELDS");
            // BODY_FIELDS is stored by getRowMap as "input_data=" followed by JSON, so cutting
            // from the first "{" to the last "}" drops the prefix. A value with no braces makes
            // substring throw, and that exception propagates from this method.
            JSONObject input = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1));
            JSONObject request = input.getJSONObject("request");
            // getJSONObject throws if the stored request lacks account, site, requester or
            // template, whereas optString just gives null for a missing name.
            response.put("ACCOUNT", request.getJSONObject("account").optString("name", null));
            response.put("SITE", request.getJSONObject("site").optString("name", null));
            response.put("REQUESTER", request.getJSONObject("requester").optString("name", null));
            response.put("REQUEST_TEMPLATE", request.getJSONObject("template").optString("name", null));
            response.put("SUBJECT", request.optString("subject", null));
            response.put("MESSAGE", request.optString("description", null));
            return response;
        }
        return response;
    }

    @Override
    public void setConfigDetails(DataObject configDataObject) {
        try {
            if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
                Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
                this.host = (String) r.get("SERVER_NAME");
                // The PORT column comes back as a Long, so it is narrowed to int here.
                this.port = ((Long) r.get("PORT")).intValue();
                this.protocol = (String) r.get("PROTOCOL");
                // The PASSWORD column holds the apikey, matching what getRowMap writes.
                this.apikey = (String) r.get("PASSWORD");
                String bodyFields = (String) r.get("BODY_FIELDS");
                JSONObject input = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1));
                JSONObject request = input.getJSONObject("request");
                this.account = request.getJSONObject("account").optString("name", null);
                this.site = request.getJSONObject("site").optString("name", null);
                this.requester = request.getJSONObject("requester").optString("name", null);
                this.requestTemplate = request.getJSONObject("template").optString("name", null);
                this.subject = request.optString("subject", null);
                this.message = request.optString("description", null);
                // The tool ID lives in a second table of the same DataObject; if that row or
                // column is missing, the catch below logs and stops here.
                r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
                tool_id = (Long) r.get("TOOL_ID");
                // Marked as set before the default properties are read, so a failure in that
                // lookup still leaves getIsDBValuesSet true.
                this.isValuesSet = true;
                JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
                // An empty result leaves the selected IDs as they were; otherwise each is
                // replaced, and a missing key clears that property to null.
                if (selectedDefaultProperties.length() > 0) {
                    selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value", null);
                    selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value", null);
                    selectedImpactId = selectedDefaultProperties.optString("IMPACT_selected_server_value", null);
                    selectedUrgencyId = selectedDefaultProperties.optString("URGENCY_selected_server_value", null);
                    selectedAssigneeId = selectedDefaultProperties.optString("ASSIGNEE_selected_server_value", null);
                }
            }
        } catch (Exception e) {
            // Because fields are assigned one by one, an exception partway through leaves those
            // already read in place and the rest unchanged.
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.setConfigDetails method : ", e);
        }
    }

    @Override
    public String getAuthentication() throws Exception {
        return this.apikey;
    }

    @Override
    public StringEntity getBodyEntityToCreateTicket() {
        try {
            // Uses the per-ticket subject and message, not the configured templates; any failure
            // returns null to the caller after logging.
            return ServiceDeskPlusUtil.getBodyEntityForSDP(getBodyContentToCreateTicket(ticketSubject, ticketMessage));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.getBodyEntity Method : ", e);
        }
        return null;
    }

    /**
     * Make JSONObject for the ticket details and convert to String
     *
     * @param subject
     * @param message
     * @return
     */
    private String getBodyContentToCreateTicket(String subject, String message) {

        // Builds an object whose only top-level key is request, holding subject, description and
        // named account, template, site and requester objects, plus optional id-based priority,
        // technician, urgency and impact.
        JSONObject input = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject requester = new JSONObject();
        JSONObject account = new JSONObject();
        JSONObject template = new JSONObject();
        JSONObject site = new JSONObject();

        request.put("subject", subject);
        request.put("description", message);

        requester.put("name", this.requester);

        account.put("name", this.account);
        request.put("account", account);

        template.put("name", this.requestTemplate);
        request.put("template", template);

        site.put("name", this.site);
        request.put("site", site);

        // Default properties and the component-name requester apply only when an adapter is set
        // and asks for them; otherwise the body carries only the configured names.
        if (this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded()) {
            if (selectedPriorityId != null) {
                request.put("priority", new JSONObject().put("id", selectedPriorityId));
            }

            if (selectedAssigneeId != null) {
                request.put("technician", new JSONObject().put("id", selectedAssigneeId));
            }

            if (selectedUrgencyId != null) {
                request.put("urgency", new JSONObject().put("id", selectedUrgencyId));
            }

            if (selectedImpactId != null) {
                request.put("impact", new JSONObject().put("id", selectedImpactId));
            }

            // requester is attached to request only after this block, so replacing its name here
            // still reaches the final body.
            if (this.componentName != null) {
                requester.put("name", this.componentName);
            }

        }

        request.put("requester", requester);

        input.put("request", request);

        return input.toString();
    }

    /**
     * Feed the contents of this class to Row of ADSIncidentToolConfiguration
     *
     * @return
     */
    @Override
    public Map<String, Object> getRowMap() {

        // getRowMap stores the configured template subject and message in BODY_FIELDS, so the
        // stored body is what setConfigDetails and getConfigDetails parse back later.
        Map<String, Object> rowMap = new HashMap<>();

        rowMap.put("SERVER_NAME", this.host);
        rowMap.put("PORT", this.port);
        rowMap.put("PROTOCOL", this.protocol);
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("API_URL", "/api/v3/requests");
        rowMap.put("PASSWORD", this.apikey);
        // The key is stored in PASSWORD rather than AUTH_TOKENS.
        rowMap.put("AUTHENTICATION", "None");
        rowMap.put("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
        // The input_data= prefix is the reason the readers of BODY_FIELDS cut from the first
        // brace.
        rowMap.put("BODY_FIELDS", "input_data=" + getBodyContentToCreateTicket(this.subject, this.message));
        return rowMap;
    }

    @Override
    public void setAndCheckPreviousOAuthConfig() throws Exception {
        //No need to implement
    }

    @Override
    public void handlePostSuccessfulConfiguration(JSONObject response) {
        //No need to implement
    }

    /**
     * Create the ticket and build the response, which contains status and
     * integration_data
     *
     * @param managerImpl
     * @param numRetries
     * @param processResponse
     * @return
     */
    @Override
    public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, final boolean processResponse) {
        IncidentTicketResponse response = new IncidentTicketResponse();
        JSONObject responseJson;
        try {
            // Recomputed on every call, so a recursive call with zero retries turns off the retry
            // path for that attempt.
            this.isRetryOpted = numRetries > 0;
            // The shared utility sends the request through this object's getters and gives back
            // status, raw body, status code and content type.
            response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
            final String data = response.getResponse();
            if (response.getStatus()) {
                if (processResponse) {
                    // With processResponse set, the full ticket fields are parsed; retries always
                    // pass false and take the lighter path below.
                    responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
                } else {
                    responseJson = new JSONObject();
                    JSONObject responseObj = new JSONObject(data).optJSONObject("request");
                    // Only the new ticket's id is read; if the reply has no request object the id
                    // is empty and the link ends in woID=.
                    String ticketID = responseObj == null ? "" : responseObj.optString("id");
                    String resourceURL = "$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID".replace("$PROTOCOL", protocol).replace("$HOST", host).replace("$PORT", "" + port).replace("$ID", ticketID);
                    JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, tool_id);
                    responseJson.put("integration_data", ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    response.setTicketID(ticketID);
                }
            } else {
                LOGGER.log(Level.SEVERE, "SDP MSP Ticket Creation Failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                String contentType = response.getContentType();
                // processErrorResponse throws when no message can be found, which drops into the
                // catch below and yields the generic creation-failed result.
                responseJson = processErrorResponse(data, response.getStatusCode(), contentType);
                // integration_data is a JSON string whose error value is itself a JSON string, so
                // both are parsed again to reach display_key.
                String errorMessage = new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null);
                boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage, IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());
                // The retry check runs only when retries were requested and the reply is JSON; in
                // that case the invalid-default-property branch below is not considered for this
                // attempt.
                if (this.isRetryOpted && contentType != null && contentType.contains("application/json")) {
                    JSONObject responseStatus = new JSONObject(data).getJSONObject("response_status");
                    long ticketStatusCode = responseStatus.optLong("status_code");
                    // Retries on status_code 4015, or on 4000 when the first message has code
                    // 4001. For numRetries 2, a matching failure waits, then tries with 1, then
                    // with 0, and at 0 isRetryOpted is false so no more retries follow.
                    if ((ticketStatusCode == 4015L || (ticketStatusCode == 4000L && responseStatus.optJSONArray("messages").optJSONObject(0).optLong("status_code") == 4001L)) && numRetries > 0) {
                        return retryCreateTicket(managerImpl, numRetries);
                    }
                } else if (this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid) {
                    // The cached configuration is dropped so later readers see the database update
                    // made by updateDefaultPropertiesToUseDefaultValues.
                    TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
                    return createTicket(managerImpl, 0, processResponse);
                }
                // Reached when no retry applies; the caller gets the parsed display key as the
                // error text.
                response.setError(errorMessage);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while SDP MSP Ticket Creation: ", e);
            // Any exception, including one from processResponse or processErrorResponse, becomes
            // this generic creation-failed JSON and is still attached to the response below.
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
        }
        response.setResponseJSON(responseJson);
        return response;
    }

    /**
     * Retry creating a ticket API call
     *
     * @param managerImpl
     * @param retryCount
     * @return response for ticket creation
     */
    private IncidentTicketResponse retryCreateTicket(IncidentManagementInterface managerImpl, int retryCount) {
        // Blocks the calling thread for the wait chosen by the helper before the next attempt.
        TicketingToolsAPIHandlingUtil.waitForRetry(retryCount, RETRY_AFTER_DURATION, JITTER_MULTIPLIER, TOOL_NAME);
        // Each retry lowers the count by one and skips full response parsing.
        return createTicket(managerImpl, retryCount - 1, false);
    }

    /**
     * Get ticket using ID Response : contains status and details
     *
     * @param managerImpl
     * @param ticketID
     * @param numRetries
     * @return response for ticket fetch
     */
    @Override
    public JSONObject getTicket(IncidentManagementInterface managerImpl, final String ticketID, int numRetries) {
        JSONObject responseJson;
        try {
            // Sent once through getData; the numRetries argument plays no part here.
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
            String data = response.getResponse();
            if (response.getStatus()) {
                LOGGER.log(Level.FINE, "SDP MSP Ticket Details Fetched Successfully");
                responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
            } else {
                LOGGER.log(Level.SEVERE, "SDP MSP Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                // When no error message can be found, this throws and is turned into the generic
                // fetch-failed JSON by the catch.
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.getTicket method : ", e);
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
        }
        return responseJson;
    }

    /**
     * Update ticket property
     *
     * @param managerImpl       ticket details
     * @param ticketID          id of the ticket to be updated
     * @param updateProperty    property to be updated
     * @param valueToBeUpdated, the value to be updated for the property
     * @return response for the ticket after updating
     */
    @Override
    public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, final String updateProperty, final String valueToBeUpdated) {
        JSONObject ticketResponse = null;
        StringEntity updateBodyEntity = null;
        String apiEndPoint = null;
        // Only STATUS and SEVERITY build a body; SEVERITY is written to the server's priority
        // field.
        switch (updateProperty) {
            case "STATUS":
                updateBodyEntity = ServiceDeskPlusUtil.getBodyEntityForSDP(managerImpl.getStatusUpdateBody().replace("$STATUS", valueToBeUpdated));
                apiEndPoint = getUpdateStatusAPI(ticketID);
                break;
            case "SEVERITY":
                // The body template comes from managerImpl, so a caller can supply a different
                // template object than this one.
                updateBodyEntity = ServiceDeskPlusUtil.getBodyEntityForSDP(managerImpl.getPriorityUpdateBody().replace("$PRIORITY", valueToBeUpdated));
                apiEndPoint = getUpdatePriorityAPI(ticketID);
                break;
            default:
                break;
        }
        try {
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.updateData(managerImpl, updateBodyEntity, apiEndPoint);
            String data = response.getResponse();
            if (response.getStatus()) {
                LOGGER.log(Level.FINE, "Ticket property has been updated successfully");
                // On success the ticket is fetched again, so the result has the same shape as
                // getTicket; a failed update or an exception returns null.
                ticketResponse = getTicket(managerImpl, ticketID, 0);
            } else {
                LOGGER.log(Level.SEVERE, "Ticket property update failed... Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusManager.updateTicket :", e);
        }
        return ticketResponse;
    }

    /**
     * Process success ticket response
     *
     * @param managerImpl managerImpl
     * @param data ticket data
     * @param isResolvedKeysNeeded isResolvedKeysNeeded
     * @throws Exception Exception
     * @return object
     */
    @Override
    public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {

        JSONObject fullTicketDetails = new JSONObject();

        try {

            JSONArray ticketDetailsArray = new JSONArray();

            JSONArray ticketDetailsResolvedArray = new JSONArray();

            List<JSONObject> ticketDetailsBody = new ArrayList<>();

            JSONObject responseJson = new JSONObject(data);

            // getJSONObject throws when the reply has no request object; the catch at the end logs
            // and rethrows, so callers decide the fallback.
            JSONObject ticketData = responseJson.getJSONObject("request");

            String ticketID = ticketData.optString("id");

            // Each entry has key, display_key and value; addTicketResponseData later turns this
            // list into the details arrays.
            JSONObject ticketField = new JSONObject().put("key", "ticket_id")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage())
                    .put("value", ticketID);
            ticketDetailsBody.add(ticketField);

            // deleted_by and deleted_on are added only when present and non-empty, so a live
            // ticket has no entries for them.
            JSONObject temp = ticketData.optJSONObject("deleted_by");
            if (temp != null) {
                String deletedByName = temp.optString("name");
                if (deletedByName.length() > 0) {
                    ticketField = new JSONObject().put("key", "deleted_by")
                            .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DELETED_BY.getMessage())
                            .put("value", deletedByName);
                    ticketDetailsBody.add(ticketField);
                }
            }

            temp = ticketData.optJSONObject("deleted_on");
            if (temp != null) {
                String deletedOn = temp.optString("display_value");
                if (deletedOn.length() > 0) {
                    ticketField = new JSONObject().put("key", "deleted_on")
                            .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DELETED_ON.getMessage())
                            .put("value", deletedOn);
                    ticketDetailsBody.add(ticketField);
                }
            }

            // created_time is required: unlike the optional fields, a missing object throws here.
            String createdTime = ticketData.getJSONObject("created_time").optString("display_value");
            ticketField = new JSONObject().put("key", "created_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
                    .put("value", createdTime);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("account");
            // When the object is missing the value is null, and org.json's put with a null value
            // removes the key, so the entry carries no value key at all.
            String accountName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "account")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ACCOUNT.getMessage())
                    .put("value", accountName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("status");
            String statusName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "status")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage())
                    .put("value", statusName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("priority");
            String priorityName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "priority")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage())
                    .put("value", priorityName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("technician");
            String assigneeName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "assignee")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage())
                    .put("value", assigneeName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("assigned_time");
            String assignedTime = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "assigned_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNED_TIME.getMessage())
                    .put("value", assignedTime);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("due_by_time");
            String dueAt = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "due_at")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DUEAT.getMessage())
                    .put("value", dueAt);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("site");
            String siteName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "site")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SITE.getMessage())
                    .put("value", siteName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("mode");
            String modeName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "mode")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_MODE.getMessage())
                    .put("value", modeName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("level");
            String levelName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "level")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_LEVEL.getMessage())
                    .put("value", levelName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("template");
            String templateName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "template")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_TEMPLATE.getMessage())
                    .put("value", templateName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("impact");
            String impactName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "impact")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IMPACT.getMessage())
                    .put("value", impactName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("urgency");
            String urgencyName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject().put("key", "urgency")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_URGENCY.getMessage())
                    .put("value", urgencyName);
            ticketDetailsBody.add(ticketField);

            String subject = ticketData.optString("subject");
            ticketField = new JSONObject().put("key", "subject")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage())
                    .put("value", subject);
            ticketDetailsBody.add(ticketField);

            // HTML tags are stripped first, then entities are decoded, so "&lt;b&gt;" stays as the
            // text "<b>" rather than being removed.
            String description = ticketData.optString("description").replaceAll("\\<.*?\\>", "");
            // For the description "<p>a &amp; b</p>", stripping leaves "a &amp; b" and decoding
            // gives "a & b". Because . does not match a newline, a tag split across lines is not
            // removed.
            description = StringEscapeUtils.unescapeHtml4(description);
            ticketField = new JSONObject().put("key", "description")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage())
                    .put("value", description);
            ticketDetailsBody.add(ticketField);

            // URL
            String resourceURL = "$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID"
                    .replace("$PROTOCOL", protocol)
                    .replace("$HOST", host)
                    .replace("$PORT", "" + port)
                    .replace("$ID", ticketID);

            // With port 8080 and ID 42, the link ends in :8080/WorkOrder.do?woMode=viewWO&woID=42.
            JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id);

            // Fills the two arrays from ticketDetailsBody; the resolved array is attached below
            // only when isResolvedKeysNeeded is true.
            TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, this.userId);

            ticketInfoDetails.put("details", ticketDetailsArray.toString());

            if (isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            }

            // integration_data is stored as a string rather than a nested object, which is why
            // createTicket has to parse it again.
            fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);

            return fullTicketDetails;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing SDP MSP Ticket response : ", e);
            // Rethrown so createTicket and getTicket can swap in their own failure JSON.
            throw e;
        }
    }

    /**
     * Process error ticket response
     *
     * @param data
     * @param statusCode
     * @param contentType
     * @return error object
     * @throws Exception
     */
    @Override
    public JSONObject processErrorResponse(final String data, int statusCode, String contentType) throws Exception {

        String message = "";
        try {
            // getErrorMessage can change state: a 4001 on a default property clears the cached ID
            // and updates the database before the message comes back.
            message = getErrorMessage(data, statusCode, contentType);
            // An empty message, for example from a non-JSON reply, is treated as a failure and
            // thrown rather than returned as an empty error.
            if (message.length() == 0) {
                LOGGER.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
                throw new Exception("No Cause for ticket failure found");
            }

            // The HTTP status code goes along with the message into the shared error-JSON builder.
            return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.processErrorResponse method : ", e);
            throw e;
        }
    }

    /**
     * To get cause for ticket failure
     *
     * @param data
     * @param statusCode
     * @param contentType
     * @return
     */
    @Override
    public String getErrorMessage(final String data, int statusCode, String contentType) {
        String message = "";     // No I18N
        JSONObject messageObj;
        // Only JSON replies are read; any other content type leaves the message empty.
        if (contentType != null && contentType.contains("application/json")) { // No I18N
            JSONObject responseJson = new JSONObject(data);
            JSONObject responseStatus = responseJson.optJSONObject("response_status");
            JSONArray messages = responseStatus != null ? responseStatus.optJSONArray("messages") : null;
            if (messages != null && messages.length() > 0) {
                // Only the first entry in messages is used; any later ones are ignored.
                messageObj = messages.getJSONObject(0);
                message = getMessageByStatusCode(messageObj.optInt("status_code"), messageObj);
            }
        }
        LOGGER.log(Level.SEVERE, "Ticket Error Message : {0}", message);
        // Maps two literal server messages to local status texts; every other message passes
        // through unchanged.
        message = getProperMessage(message);
        return message;
    }

    private String getMessageByStatusCode(int ticketStatusCode, JSONObject messageObj) {
        // 4012 and 4001 get special handling; any other code returns the server's message text.
        switch (ticketStatusCode) {
            case 4012:
                return handle4012TicketStatus(messageObj);
            case 4001:
                return handle4001TicketStatus(messageObj);
            default:
                return messageObj.optString("message");
        }
    }

    private String handle4012TicketStatus(JSONObject messageObj) {
        // The configured request template is passed on so the mandatory-field message can name it.
        return ServiceDeskPlusUtil.getSDPMandatoryErrorMessage(messageObj, this.requestTemplate, "ads.incident.ticket.service_desk_msp_onpremise", this.isMessageNeedsToBeResolved);
    }

    private String handle4001TicketStatus(JSONObject messageObj) {
        String fieldValue = messageObj.optString("field", null);
        // A 4001 on the template field is reported as a template error, even when default
        // properties are enabled.
        if ("template".equals(fieldValue)) {
            return ServiceDeskPlusUtil.getRequestTemplateErrorMessage(messageObj, this.isMessageNeedsToBeResolved);
        }

        // Only when default properties are enabled does an invalid priority, impact, urgency or
        // technician get cleared and saved as a fallback; otherwise the server's message is
        // returned.
        if (shouldUpdateDefaultProperties()) {
            Map<String, String> fieldList = getInvalidAdvancedProperty(fieldValue);
            if (!fieldList.isEmpty()) {
                // The returned DEFAULT_PROPS_INVALID_VALUE text is what
                // checkInvalidDefaultProperty in createTicket looks for to decide on a repeat
                // attempt.
                TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList, Boolean.FALSE);
                return IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
            }
        }

        return messageObj.optString("message");
    }

    private boolean shouldUpdateDefaultProperties() {
        // Boolean.TRUE.equals treats a null result from the adapter as false.
        return this.incidentManagementTicketDetailsAdapter != null && Boolean.TRUE.equals(this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded());
    }

    private String getProperMessage(String message) {
        // A switch on a String throws on null, but getErrorMessage always passes a non-null value.
        switch (message) {
            case "Invalid URL":
                message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_INVALID_MESSAGE.getMessage();
                break;
            case "Invalid Input":
                message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.SDP_MSP_INVALID_INPUT.getMessage();
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Get List of values from the RESTAPIURL
     *
     * @param endPoint API url for the values
     * @param neededValue
     * @return property name and id
     */
    private JSONArray getPropertyList(String endPoint, String neededValue) {
        JSONArray jsonArray = new JSONArray();
        try {
            // Built from the configured protocol, host and port, so it needs the same setup as
            // ticket creation.
            URL url = new URL(this.protocol, this.host, this.port, endPoint);
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.executeGetMethod(url, getAuthHeader(), getAuthentication(), 0, getToolName());
            String data = response.getResponse();
            if (response.getStatus()) {
                // optJSONArray returns null when the key is absent, so this method can return null
                // even though it starts with an empty array.
                jsonArray = new JSONObject(data).optJSONArray(neededValue);
            } else {
                LOGGER.log(Level.SEVERE, "ServiceNow Ticket Property List Fetch failed....Status Call Response : {0}", data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusManager.getPropertyList method : ", e);
        }
        // Any failure leaves the empty array, so callers cannot tell a failed call from an empty
        // list.
        return jsonArray;
    }

    @Override
    public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
        // Delegated unchanged to the shared helper.
        return ServiceDeskPlusUtil.processDefaultPropertiesResponse(managerImpl, properties, selectedDefaultProperties);
    }

    /**
     * Maps the server's field name to the property key with its rejected ID and clears that ID on
     * this instance. For example, "technician" gives {ASSIGNEE=id} and sets selectedAssigneeId to
     * null; an unknown or null field gives an empty map, so handle4001TicketStatus falls back to
     * the server's message.
     */
    private Map<String, String> getInvalidAdvancedProperty(String fieldValue) {
        Map<String, String> fieldList = new HashMap<>();
        if (fieldValue != null) {
            switch (fieldValue) {
                case "priority":
                    fieldList.put("PRIORITY", selectedPriorityId);
                    selectedPriorityId = null;
                    break;
                case "impact":
                    fieldList.put("IMPACT", selectedImpactId);
                    selectedImpactId = null;
                    break;
                case "urgency":
                    fieldList.put("URGENCY", selectedUrgencyId);
                    selectedUrgencyId = null;
                    break;
                case "technician":
                    fieldList.put("ASSIGNEE", selectedAssigneeId);
                    selectedAssigneeId = null;
                    break;
                default:
                    break;
            }
        }
        return fieldList;
    }
}
