/*
 * Connects the incident framework to a ticketing server's v3 REST API: it supplies endpoints,
 * headers and body templates, builds ticket-creation bodies, and turns JSON replies into the
 * shared ticket-detail format. Connection settings come either from a request JSON (extractFields)
 * or a stored configuration row (setConfigDetails), and getRowMap writes them back in the same
 * column layout. Before createTicket runs, setConfigDetails, setAdapterClassObj and
 * setTicketSubjectAndMessage fill the shared per-instance state it reads. Error replies pass
 * through processErrorResponse, getErrorMessage and the status-code handlers. A rejected default
 * property clears its cached id, so the next attempt sends the ticket without it.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementClientFields;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementClientStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementServerStatus;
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
 * One instance holds mutable connection settings, per-ticket text and selected default-property
 * ids. The creation and error-handling methods read and change these fields, so an instance serves
 * one configuration at a time.
 */
@SuppressWarnings({"PMD.NullAssignment", "PMD.AvoidInstantiatingObjectsInLoops", "PMD.UselessParentheses", "PMD.AvoidStringBufferField", "PMD.DataflowAnomalyAnalysis"})
public class ServiceDeskPlusManager implements IncidentManagementInterface, IncidentManagementConstants, AuthenticationConstants{

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskPlusManager.class.getName());

    // Connection parts set by extractFields or setConfigDetails; getPropertyList builds request
    // URLs from them, and createTicket and processResponse build the ticket view link from them.
    // The port stays 8080 until one of those setters replaces it.
    private String host = null;
    private int port = 8080;
    private String protocol = null;

    // Stored subject and description templates from configuration. getRowMap saves them into
    // BODY_FIELDS, unlike ticketSubject and ticketMessage, which hold the concrete text of the
    // next ticket.
    private String subject = null;
    private String message = null;

    // Request template name. When it is null or empty, no template object is sent, and 4012 errors
    // name "Default Request" instead.
    private String template = null;

    // Sent by getAuthentication as the value of the Authtoken header, and kept in the PASSWORD
    // column.
    private String apikey = null;

    // Requester name in the creation body. setTicketSubjectAndMessage fills it only while it is
    // empty; setConfigDetails overwrites it from the requester stored in BODY_FIELDS.
    private String productName = "";

    private static final String TOOL_NAME = "SERVICE_DESK_ONPREMISE";
    // Base wait and jitter factor passed to TicketingToolsAPIHandlingUtil.waitForRetry before each
    // retried creation.
    private static final long RETRY_AFTER_DURATION = 310000;
    private static final double JITTER_MULTIPLIER = 0.01;

    // Subject and description of the next ticket; getBodyEntityToCreateTicket reads them.
    private String ticketSubject = "";
    private String ticketMessage = "";

    // Name of the current priority. setTicketSubjectAndMessage compares an incoming severity with
    // it, so the priorities list is fetched only when the name changes.
    private String selectedPriority = null;

    // Ids sent in the creation body when the adapter asks for default properties.
    // getInvalidAdvancedProperty nulls the one the server rejects, so the next body leaves it out.
    private String selectedPriorityId = null;
    private String selectedImpactId = null;
    private String selectedUrgencyId = null;

    // Read from the ADSIncidentToolVsConfig row and passed to getTicketBody for every ticket
    // reply.
    private Long tool_id;

    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;

    // Recomputed on every createTicket call: true only when that call was given at least one
    // retry.
    private boolean isRetryOpted = false;

    // Becomes true only after setConfigDetails reaches the TOOL_ID row; a failure earlier in that
    // method leaves it false.
    private Boolean isValuesSet =  false;

    // Stays -1 until setUserPreferenceProperties runs; processResponse passes it to
    // addTicketResponseData.
    private Long userId = (long) -1;

    // When true, processResponse also emits details_resolved_arr next to details.
    private Boolean isResolvedKeysNeeded = false;

    // Taken from the adapter. It replaces the requester name in the creation body, but only when
    // default properties are being added.
    private String componentName = null;


//  GETTER METHODS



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
        // No domain is used; the host alone names the server.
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
    public String getFetchTicketAPI(String id) {
        // Fills the id into the path, e.g. id "42" gives /api/v3/requests/42. A null id makes
        // String.replace throw NullPointerException.
        return "/api/v3/requests/$ID".replace("$ID", id);
    }

    @Override
    public String getCommentAPI(String id) {
        return "/api/v3/requests/$ID/notes".replace("$ID", id);
    }

    @Override
    public Map<String, String> getDefaultPropertiesAPI() {
        // LinkedHashMap keeps the insertion order PRIORITY, IMPACT, URGENCY, ASSIGNEE for callers
        // that iterate the map.
        Map<String, String> defaultPropertiesAPI = new LinkedHashMap<>();
        defaultPropertiesAPI.put("PRIORITY", "/api/v3/priorities");
        defaultPropertiesAPI.put("IMPACT", "/api/v3/impacts");
        defaultPropertiesAPI.put("URGENCY", "/api/v3/urgencies");
        try {
            // The technician list query carries ASSIGNEES_PARAMS as URL-encoded JSON in
            // input_data. If encoding throws, the map is returned with only the first three
            // entries.
            defaultPropertiesAPI.put("ASSIGNEE", "/api/v3/requests/technician?input_data=$PARAMS".replace("$PARAMS", URLEncoder.encode(ASSIGNEES_PARAMS, "UTF-8")));
        }catch(UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.getDefaultPropertiesAPI :",e);
        }
        return defaultPropertiesAPI;
    }

    @Override
    public String getUpdateStatusAPI(String id) {
        // Status and priority updates share this endpoint; only the body templates differ.
        return "/api/v3/requests/$ID".replace("$ID", id);
    }

    @Override
    public String getUpdatePriorityAPI(String id) {
        return "/api/v3/requests/$ID".replace("$ID", id);
    }

    @Override
    public String getAuthHeader() {
        return "Authtoken";
    }

    @Override
    public String getContentType() {
        // Bodies are form-encoded, and ServiceDeskPlusUtil.getBodyEntityForSDP wraps the JSON for
        // this content type.
        return "application/x-www-form-urlencoded; charset=utf-8";
    }

    @Override
    public StringEntity getURLEncodedBody(String content) {
        return ServiceDeskPlusUtil.getBodyEntityForSDP(content);
    }

    @Override
    public String getAddCommentRequestMethod() {
        // Notes are added with PUT to the path from getCommentAPI.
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

    // Passed to the ServiceDeskPlusUtil error helpers for template (4001) and mandatory-field
    // (4012) messages.
    private Boolean isMessageNeedsToBeResolved = Boolean.FALSE;

    @Override
    public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
        this.isMessageNeedsToBeResolved = isMessageNeedsToBeResolved;
    }

    @Override
    public Boolean getIsMessageNeedsToBeResolved() {
        return isMessageNeedsToBeResolved;
    }

//  OTHER METHODS

    @Override
    public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
        this.ticketSubject = ticketSubject;
        this.ticketMessage = ticketMessage;
        // The product name is resolved only once: after the first non-empty value, later calls
        // keep it even if they pass a different name. A null argument falls back to the name in
        // the resource bundle.
        if(this.productName.isEmpty()) {
            this.productName = (productName == null)?TicketingToolsHandlerUtils.getProductName(TicketingToolsHandlerUtils.getResourceBundle()): productName;
        }
        if(additionalProps!=null && additionalProps.has("severity"))  {
            String additionalSeverity = additionalProps.getString("severity");
            // The name is stored before the lookup, so a failed lookup is not repeated for the
            // same severity. For example, severity "High" while selectedPriority is "Low" fetches
            // /api/v3/priorities and keeps the id of the entry whose name is "High".
            if(!additionalSeverity.equals(selectedPriority)) {
                selectedPriority = additionalSeverity;
                JSONArray prioritiesList = getPropertyList("/api/v3/priorities", "priorities");
                selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "name", "id", selectedPriority);
            }
        }
    }

    @Override
    public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
        // A null adapter leaves the earlier componentName in place.
        if(this.incidentManagementTicketDetailsAdapter != null) {
            this.componentName = this.incidentManagementTicketDetailsAdapter.getComponentName();
        }
    }

    @Override
    public void setUserPreferenceProperties(final Long userId, final TimeZone timeZone, final Locale locale) {
        // Only the user id is kept; the time zone and locale arguments are not stored.
        this.userId = userId;
    }

    @Override
    public void setIsResolvedKeysNeeded(final boolean isResolvedKeysNeeded){
        this.isResolvedKeysNeeded = isResolvedKeysNeeded;
    }

    @Override
    public void extractFields(JSONObject request) {
        if(request != null) {
            this.host = request.optString("SERVER_NAME", null);
            // A missing or non-numeric PORT makes Integer.parseInt throw NumberFormatException to
            // the caller, after host is already set.
            this.port = Integer.parseInt(request.optString("PORT", null));
            this.protocol = request.optString("SERVER_PROTOCOL", null);

            this.apikey = request.optString("APIKEY", null);

            this.subject = request.optString("SUBJECT", null);
            this.message = request.optString("MESSAGE", null);

            // Null when the request has no REQUEST_TEMPLATE, which means no template object in the
            // creation body.
            this.template = request.optString("REQUEST_TEMPLATE" ,null);
        }
    }

    @Override
    public JSONObject getConfigDetails() throws Exception {
        // An empty JSON object is returned when no configuration row exists.
        final JSONObject response = new JSONObject();
        final DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
        if(configDataObject == null || configDataObject.isEmpty() || !configDataObject.containsTable("ADSIncidentToolConfiguration")) {
            return response;
        }
        final Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
        response.put("SERVER_NAME", r.get("SERVER_NAME"));
        response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
        response.put("PORT", r.get("PORT"));
        final String bodyFields = (String) r.get("BODY_FIELDS");
        // BODY_FIELDS is stored as "input_data=" followed by JSON, as getRowMap writes it. Cutting
        // from the first "{" to the last "}" recovers the JSON object.
        final JSONObject inputJSON = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}")+1));
        response.put("SUBJECT", inputJSON.getJSONObject("request").optString("subject"));
        response.put("MESSAGE", inputJSON.getJSONObject("request").optString("description"));
        // getJSONObject throws when request or requester is missing, and the exception reaches the
        // caller through the throws clause.
        response.put("REQUESTER", inputJSON.getJSONObject("request").getJSONObject("requester").optString("name"));

        final JSONObject template = inputJSON.getJSONObject("request").optJSONObject("template");
        // Shows "Default Request" when no template is stored, the same fallback
        // handle4012TicketStatus uses.
        response.put("REQUEST_TEMPLATE", template != null ? template.optString("name") : "Default Request");

        return response;
    }

    @Override
    public void setConfigDetails(DataObject configDataObject) {
        try {
            if(configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
                Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
                this.host = (String) r.get("SERVER_NAME");
                // PORT is read back as a Long column value and narrowed to int.
                this.port = ((Long) r.get("PORT")).intValue();
                this.protocol = (String) r.get("PROTOCOL");
                // The API key comes from the PASSWORD column, matching the key getRowMap writes.
                this.apikey = (String) r.get("PASSWORD");
                final String bodyFields = (String) r.get("BODY_FIELDS");
                // Takes all text after the first "=", including any "=" inside the JSON. Any
                // failure here is logged by the catch below, and fields set before it stay set
                // while isValuesSet stays false.
                final String input = bodyFields.split("=", 2)[1];
                final JSONObject inputJSON = new JSONObject(input);
                this.subject = inputJSON.getJSONObject("request").optString("subject");
                this.message = inputJSON.getJSONObject("request").optString("description");
                // optJSONObject returns null when requester is absent, so the chained optString
                // throws; the catch below logs it.
                this.productName = inputJSON.getJSONObject("request").optJSONObject("requester").optString("name");
                final JSONObject template = inputJSON.getJSONObject("request").optJSONObject("template", null);
                this.template = template != null ? template.optString("name", null) : null;

                // The second table supplies TOOL_ID; isValuesSet is flipped only after it is read.
                r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
                this.tool_id = (Long) r.get("TOOL_ID");
                this.isValuesSet =  true;

                final JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
                if(selectedDefaultProperties.length() > 0) {
                    // The priority keeps both its client value (the name, used for severity
                    // comparison) and its server id; impact, urgency and assignee keep only ids.
                    this.selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value", null);
                    this.selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value", null);
                    this.selectedImpactId = selectedDefaultProperties.optString("IMPACT_selected_server_value", null);
                    this.selectedUrgencyId = selectedDefaultProperties.optString("URGENCY_selected_server_value", null);
                    this.selectedAssigneeId = selectedDefaultProperties.optString("ASSIGNEE_selected_server_value", null);
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.setConfigDetails method : ",e);
        }
    }

    @Override
    public String getAuthentication() {
        return this.apikey;
    }

    @Override
    public StringEntity getBodyEntityToCreateTicket() {
        try {
            // Uses the per-ticket subject and message, not the stored templates, and returns null
            // if building the entity throws.
            return ServiceDeskPlusUtil.getBodyEntityForSDP(getBodyContentToCreateTicket(this.ticketSubject, this.ticketMessage));
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.getBodyEntity Method : ",e);
            return null;
        }
    }

    // Builds {"request":{subject, description, requester:{name}, optional priority, technician,
    // urgency, impact, template}}. For example, subject "Disk full", no adapter and template "T"
    // give request.subject "Disk full", requester.name set to productName and template.name "T".
    private String getBodyContentToCreateTicket(String subject, String message) {
        final JSONObject input = new JSONObject();
        final JSONObject request = new JSONObject();
        final JSONObject requester = new JSONObject();

        request.put("subject", subject);
        request.put("description", message);
        requester.put("name", this.productName);

        // Each id is sent only when non-null, so an id cleared after a 4001 rejection drops out of
        // the next attempt.
        if(this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded()) {
            if(this.selectedPriorityId != null) {
                request.put("priority", new JSONObject().put("id", this.selectedPriorityId));
            }
            if(this.selectedAssigneeId != null) {
                request.put("technician", new JSONObject().put("id", this.selectedAssigneeId));
            }
            if(this.selectedUrgencyId != null) {
                request.put("urgency", new JSONObject().put("id", this.selectedUrgencyId));
            }
            if(this.selectedImpactId != null) {
                request.put("impact", new JSONObject().put("id", this.selectedImpactId));
            }
            if(this.componentName != null) {
                requester.put("name", this.componentName);
            }
        }

        request.put("requester", requester);
        // An empty template string is treated as no template.
        if(this.template != null && !(this.template.isEmpty())) {
            request.put("template", new JSONObject().put("name", this.template));
        }
        input.put("request", request);

        return input.toString();
    }

    @Override
    public Map<String, Object> getRowMap() {
        // Mirrors the columns setConfigDetails reads. BODY_FIELDS holds the stored subject and
        // message templates behind the "input_data=" prefix that setConfigDetails splits off.
        final Map<String, Object> rowMap = new HashMap<>();

        rowMap.put("SERVER_NAME", this.host);
        rowMap.put("PORT", this.port);
        rowMap.put("PROTOCOL", this.protocol);
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("API_URL", "/api/v3/requests");
        rowMap.put("PASSWORD", this.apikey);
        rowMap.put("AUTHENTICATION", "None");
        rowMap.put("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
        rowMap.put("BODY_FIELDS", "input_data="+getBodyContentToCreateTicket(this.subject, this.message));

        return rowMap;
    }

    // No OAuth state is kept for this tool, so this hook and the next do nothing.
    @Override
    public void setAndCheckPreviousOAuthConfig() throws Exception {}

    @Override
    public void handlePostSuccessfulConfiguration(JSONObject response) {}

    @Override
    public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
        IncidentTicketResponse response = new IncidentTicketResponse();
        String errorMessage;
        JSONObject responseJson;
        try {
            // Set per call, so a retry with fewer attempts left sees its own value.
            this.isRetryOpted = numRetries > 0;

            response =  TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);

            String data = response.getResponse();
            if(response.getStatus()) {
                // processResponse=true builds the full field list; otherwise only the id, view
                // link and success status are returned.
                if(processResponse) {
                    responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
                }
                else {
                    responseJson = new JSONObject();
                    final JSONObject responseObj = new JSONObject(data).optJSONObject("request");
                    // An empty id is used when the reply has no request object, and the link then
                    // ends with an empty woID.
                    String ticketID = responseObj != null ? responseObj.optString("id") : "";
                    final String resourceURL = "$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID".replace("$PROTOCOL",protocol).replace("$HOST",host).replace("$PORT",(""+port)).replace("$ID",ticketID);
                    final JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id);
                    responseJson.put("integration_data",ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementServerStatus.STATUS_SUCCESS);
                    response.setTicketID(ticketID);
                }
            }
            else {
                LOGGER.log(Level.SEVERE, "SDP Ticket creation failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(),response.getContentType()});
                final String contentType = response.getContentType();
                // processErrorResponse throws when no message can be read; the catch below then
                // returns the generic creation-failed reply.
                responseJson = processErrorResponse(data,response.getStatusCode(),contentType);

                // integration_data is a JSON string whose "error" member is itself a JSON string;
                // its display_key is the message given to response.setError.
                errorMessage = new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key",null);

                // Detects the sentinel message handle4001TicketStatus returns after clearing a
                // rejected default-property id.
                final boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage,IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());

                // When a retry was requested and the reply is JSON, this branch is taken, and the
                // default-property re-attempt below is not reached, even for such a rejection.
                if(this.isRetryOpted && contentType != null && contentType.contains("application/json")) {
                    final JSONObject responseStatus = new JSONObject(data).getJSONObject("response_status");
                    final long ticketStatusCode = responseStatus.optLong("status_code");
                    // Retries on status 4015, or on 4000 whose first message has status 4001.
                    if(ticketStatusCode == 4015L || (ticketStatusCode==4000L && responseStatus.optJSONArray("messages").optJSONObject(0).optLong("status_code") == 4001L)) {
                        if(numRetries > 0) {
                            return retryCreateTicket(managerImpl, numRetries);
                        }
                    }
                }
                else {
                    if(this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid) {
                        // Clears the cached configuration, then tries once more with no retries.
                        // If another default property is rejected, that call takes this branch
                        // again, each time after one more id has been cleared.
                        TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
                        return createTicket(managerImpl, 0, processResponse);
                    }
                }
                response.setError(errorMessage);
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while SDP Ticket Creation: ", e);
            errorMessage = IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage();
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(errorMessage,null);
        }
        // Every path that does not return early reaches here with responseJson assigned, including
        // the exception path.
        response.setResponseJSON(responseJson);
        return response;
    }

    private IncidentTicketResponse retryCreateTicket(IncidentManagementInterface managerImpl,int retryCount) {
        // Waits using the current count, then tries again with one retry fewer. processResponse is
        // passed as false, so a retried success returns only the short reply.
        TicketingToolsAPIHandlingUtil.waitForRetry(retryCount, RETRY_AFTER_DURATION, JITTER_MULTIPLIER, TOOL_NAME);
        return createTicket(managerImpl, retryCount-1, false);
    }

    @Override
    public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
        JSONObject responseJson;
        try {
            IncidentTicketResponse response =  TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
            String data = response.getResponse();
            if(response.getStatus()){
                LOGGER.log(Level.FINE, "SDP Ticket Details Fetched Successfully");
                // A successful fetch goes through the same field extraction as creation; failures
                // become error JSON, and exceptions become the generic fetch-failed reply.
                responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
            }else {
                LOGGER.log(Level.SEVERE, "SDP Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(),response.getContentType()});
                responseJson = processErrorResponse(data,response.getStatusCode(),response.getContentType());
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.getTicket method : ",e);
            final String error = IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage();
            responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(error,null);
        }
        return responseJson;
    }

    @Override
    public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
        JSONObject ticketResponse = null;
        StringEntity updateBodyEntity = null;
        String apiEndPoint = null;
        switch (updateProperty) {
            case "STATUS":
                // The placeholder is replaced with the raw value; for example, "Closed" gives
                // {"request":{"status":{"name":"Closed"}}}. Templates come from managerImpl, so
                // the implementation passed in decides the body.
                updateBodyEntity=ServiceDeskPlusUtil.getBodyEntityForSDP(managerImpl.getStatusUpdateBody().replace("$STATUS", valueToBeUpdated));
                apiEndPoint=getUpdateStatusAPI(ticketID);
                break;
            case "SEVERITY":
                updateBodyEntity=ServiceDeskPlusUtil.getBodyEntityForSDP(managerImpl.getPriorityUpdateBody().replace("$PRIORITY", valueToBeUpdated));
                apiEndPoint=getUpdatePriorityAPI(ticketID);
                break;
            default:
                break;
        }
        try {
            IncidentTicketResponse response =  TicketingToolsAPIHandlingUtil.updateData(managerImpl, updateBodyEntity, apiEndPoint);
            String data = response.getResponse();

            if(response.getStatus())
            {
                LOGGER.log(Level.FINE,"Ticket property has been updated successfully");
                // After a successful update the ticket is fetched again, so the caller gets its
                // current details. Null is returned when the update fails or throws.
                ticketResponse = getTicket(managerImpl, ticketID, 0);
            }
            else
            {
                LOGGER.log(Level.SEVERE,"Ticket property update failed... Response : {0}",data);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.updateTicket :",e);
        }

        return ticketResponse;
    }

    @Override
    public JSONObject processResponse(IncidentManagementInterface managerImpl, String data,Boolean isResolvedKeysNeeded) throws Exception {
        final JSONObject fullTicketDetails = new JSONObject();
        try {
            final JSONArray ticketDetailsArray = new JSONArray();
            final JSONArray ticketDetailsResolvedArray = new JSONArray();

            final List<JSONObject> ticketDetailsBody = new ArrayList<>();
            final JSONObject responseJson = new JSONObject(data);
            final JSONObject ticketData = responseJson.getJSONObject("request");

            // ticket id
            final String ticketID = ticketData.optString("id");
            // Each field is an object with key, display_key and value, added in a fixed order that
            // addTicketResponseData receives as a list.
            JSONObject ticketField = new JSONObject().put("key","ticket_id").put("display_key",IncidentManagementClientFields.TICKET_ID.getMessage()).put("value",ticketID);
            ticketDetailsBody.add(ticketField);

            // deleted by
            JSONObject temp = ticketData.optJSONObject("deleted_by");
            // The deleted_by and deleted_on fields are added only when present and non-empty. The
            // later fields are always added, with a null value when the source object is missing.
            if(temp != null) {
                String deletedByName = temp.optString("name");
                if(deletedByName.length() > 0) {
                    ticketField = new JSONObject().put("key","deleted_by").put("display_key",IncidentManagementClientFields.TICKET_DELETED_BY.getMessage()).put("value",deletedByName);
                    ticketDetailsBody.add(ticketField);
                }
            }

            //deleted on
            temp = ticketData.optJSONObject("deleted_on");
            if(temp != null) {
                String deletedOn = temp.optString("display_value");
                if(deletedOn.length() > 0) {
                    ticketField = new JSONObject().put("key","deleted_on").put("display_key",IncidentManagementClientFields.TICKET_DELETED_ON.getMessage()).put("value",deletedOn);
                    ticketDetailsBody.add(ticketField);
                }
            }

            //created time
            String createdTime = ticketData.getJSONObject("created_time").optString("display_value");
            ticketField = new JSONObject().put("key","created_time").put("display_key",IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage()).put("value",createdTime);
            ticketDetailsBody.add(ticketField);

            //last updated time
            temp = ticketData.optJSONObject("last_updated_time");
            String lastUpdatedTime = (temp == null)? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key","last_updated_time").put("display_key",IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage()).put("value",lastUpdatedTime);
            ticketDetailsBody.add(ticketField);

            //status
            temp = ticketData.optJSONObject("status");
            String statusName = (temp == null)? null : temp.optString("name");
            ticketField = new JSONObject().put("key","status").put("display_key",IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value",statusName);
            ticketDetailsBody.add(ticketField);

            //priority
            temp = ticketData.optJSONObject("priority");
            String priorityName = (temp == null)? null : temp.optString("name");
            ticketField = new JSONObject().put("key","priority").put("display_key",IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value",priorityName);
            ticketDetailsBody.add(ticketField);

            //assignee
            temp = ticketData.optJSONObject("technician");
            String assigneeName = (temp == null)? null : temp.optString("name");
            ticketField = new JSONObject().put("key","assignee").put("display_key",IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value",assigneeName);
            ticketDetailsBody.add(ticketField);

            //assigned time
            temp = ticketData.optJSONObject("assigned_time");
            String assignedTime = (temp == null)? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key","assigned_time").put("display_key",IncidentManagementClientFields.TICKET_ASSIGNED_TIME.getMessage()).put("value",assignedTime);
            ticketDetailsBody.add(ticketField);

            //due at
            temp = ticketData.optJSONObject("due_by_time");
            String dueAt = (temp == null)? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key","due_at").put("display_key",IncidentManagementClientFields.TICKET_DUEAT.getMessage()).put("value",dueAt);
            ticketDetailsBody.add(ticketField);

            //impact
            temp = ticketData.optJSONObject("impact");
            String impactName = (temp == null)? null : temp.optString("name");
            ticketField = new JSONObject().put("key","impact").put("display_key",IncidentManagementClientFields.TICKET_IMPACT.getMessage()).put("value",impactName);
            ticketDetailsBody.add(ticketField);

            //urgency
            temp = ticketData.optJSONObject("urgency");
            String urgencyName = (temp == null)? null : temp.optString("name");
            ticketField = new JSONObject().put("key","urgency").put("display_key",IncidentManagementClientFields.TICKET_URGENCY.getMessage()).put("value",urgencyName);
            ticketDetailsBody.add(ticketField);

            //subject
            String subject = ticketData.optString("subject");
            ticketField = new JSONObject().put("key","subject").put("display_key",IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value",subject);
            ticketDetailsBody.add(ticketField);


            //description
            String description = ticketData.optString("description").replaceAll("\\<.*?\\>", "");
            description = StringEscapeUtils.unescapeHtml4(description);
            ticketField = new JSONObject().put("key","description").put("display_key",IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value",description);
            ticketDetailsBody.add(ticketField);


            // Uses the same view link template as the short reply in createTicket.
            final String resourceURL="$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID".replace("$PROTOCOL",protocol).replace("$HOST",host).replace("$PORT",(""+port)).replace("$ID",ticketID);

            final JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID,resourceURL,this.tool_id);

            // Fills the plain array, and the resolved array when requested, from the collected
            // fields, with the user id passed along.
            TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray,ticketDetailsResolvedArray,ticketDetailsBody,isResolvedKeysNeeded,this.userId);

            // details and integration_data are stored as JSON strings, not as nested objects.
            ticketInfoDetails.put("details",ticketDetailsArray.toString());

            if(isResolvedKeysNeeded){
                ticketInfoDetails.put("details_resolved_arr",ticketDetailsResolvedArray.toString());
            }

            fullTicketDetails.put("integration_data",ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS",IncidentManagementServerStatus.STATUS_SUCCESS);
            return fullTicketDetails;
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing SDP Ticket response : ", e);
            throw e;
        }
    }


    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception{
        try {
            String message = getErrorMessage(data,statusCode,contentType);
            // An empty message means the cause could not be read, which callers such as
            // createTicket treat as an exception.
            if(message.length()==0)
            {
                LOGGER.log(Level.SEVERE,"No Cause for ticket failure found . statusCode: {0}, contentType: {1}",new Object[]{statusCode,contentType});
                throw new Exception("No Cause for ticket failure found");
            }
            return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode,message,null);
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.processErrorResponse method : ",e);
            throw e;
        }
    }

    private String getProperMessage(String message) {
        if("Invalid URL".equals(message)) {
            message = IncidentManagementClientStatus.TICKET_INVALID_MESSAGE.getMessage();
        }
        return message;
    }

    @Override
    public String getErrorMessage(String data, int statusCode, String contentType){
        // Only JSON replies are parsed, and only the first entry of response_status.messages is
        // used. Other content types give an empty message.
        String message = "";
        if(contentType != null && contentType.contains("application/json"))
        {
            final JSONObject responseJson = new JSONObject(data);
            final JSONObject responseStatus = responseJson.optJSONObject("response_status");
            final JSONArray messages = (responseStatus!=null)?responseStatus.optJSONArray("messages"):null;
            if(messages!=null && messages.length() > 0) {
                final JSONObject messageObj = messages.getJSONObject(0);
                message = getMessageByStatusCode(messageObj.optInt("status_code"), messageObj);
            }
        }
        LOGGER.log(Level.SEVERE,"Ticket Error Message : {0}", message);
        // Replaces the server's "Invalid URL" text with the client message for it.
        message = getProperMessage(message);
        return message;
    }

    private String getMessageByStatusCode(int ticketStatusCode, JSONObject messageObj) {
        // 4001 (invalid field) and 4012 (mandatory field) get specific handling; other codes
        // return the server's own message text.
        switch(ticketStatusCode){
            case 4001:
                return handle4001TicketStatus(messageObj);
            case 4012:
                return handle4012TicketStatus(messageObj);
            default:
                return messageObj.optString("message");
        }
    }

    private String handle4012TicketStatus(JSONObject messageObj) {
        // The mandatory-field message names the configured template, or "Default Request" when
        // none is set.
        final String requestTemplate = (this.template != null && !(this.template.isEmpty())) ? this.template : "Default Request";
        return ServiceDeskPlusUtil.getSDPMandatoryErrorMessage(messageObj, requestTemplate, "ads.incident.ticket.service_desk_onpremise", this.isMessageNeedsToBeResolved);
    }

    private String handle4001TicketStatus(JSONObject messageObj) {
        final String fieldValue = messageObj.optString("field", null);
        // A rejected template gets its own message and never touches the default properties.
        if("template".equals(fieldValue)) {
            return ServiceDeskPlusUtil.getRequestTemplateErrorMessage(messageObj, this.isMessageNeedsToBeResolved);
        }
        // When default properties are in use and the rejected field is one of them, the stored
        // default is switched to use default values, its cached id is cleared, and the sentinel
        // message is returned. This happens on fetch errors too, since getErrorMessage runs for
        // every JSON error.
        if(shouldUpdateDefaultProperties()) {
            Map<String, String> fieldList = getInvalidAdvancedProperty(fieldValue);
            if(!fieldList.isEmpty()) {
                TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList, Boolean.FALSE);
                return IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
            }
        }
        return messageObj.optString("message");
    }

    private boolean shouldUpdateDefaultProperties() {
        // Boolean.TRUE.equals treats a null flag from the adapter as false.
        return incidentManagementTicketDetailsAdapter != null && Boolean.TRUE.equals(incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded());
    }

    private JSONArray getPropertyList(String endPoint, String neededValue) {
        JSONArray jsonArray = new JSONArray();
        try {
            // The URL is built from the stored protocol, host and port, and the request is sent
            // with the API key and no retries.
            URL url = new URL(this.protocol, this.host, this.port, endPoint);
            IncidentTicketResponse response =  TicketingToolsAPIHandlingUtil.executeGetMethod(url, getAuthHeader(), getAuthentication(), 0, getToolName());
            String data = response.getResponse();
            if(response.getStatus()) {
                // optJSONArray yields null when the reply lacks the named key. Failures and
                // exceptions leave the empty array.
                jsonArray = new JSONObject(data).optJSONArray(neededValue);
            }else {
                LOGGER.log(Level.SEVERE,"ServiceDeskPlus Ticket Property List Fetch failed....Status Call Response : {0}" ,data);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusManager.getPropertyList method : ", e);
        }
        return jsonArray;
    }

    @Override
    public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
        // Parsing of the priority, impact, urgency and assignee lists is delegated to
        // ServiceDeskPlusUtil.
        return ServiceDeskPlusUtil.processDefaultPropertiesResponse(managerImpl, properties, selectedDefaultProperties);
    }

    // ServiceDesk
    private String selectedAssigneeId = null;
    // Body templates whose $COMMENT, $STATUS and $PRIORITY placeholders are filled by
    // String.replace.
    public static final String COMMENT_BODY = "{\"note\": {\"description\": \"$COMMENT\"}}";
    public static final String STATUS_UPDATE_BODY = "{\"request\":{\"status\":{\"name\":\"$STATUS\"}}}";
    public static final String PRIORITY_UPDATE_BODY = "{\"request\":{\"priority\":{\"name\":\"$PRIORITY\"}}}";
    // Search filter sent URL-encoded as input_data with the technician list request in
    // getDefaultPropertiesAPI.
    public static final String ASSIGNEES_PARAMS = "{\"list_info\":{\"search_criteria\":{\"field\":\"associated_sites\",\"condition\":\"is\",\"value\":\"-1\",\"logical_operator\":\"and\"}}}";

    // Maps a rejected API field to its property key and the id that was sent, then clears that id.
    // For example, "impact" with selectedImpactId "3" gives {"IMPACT":"3"} and leaves
    // selectedImpactId null. A null or unknown field gives an empty map.
    private Map<String, String> getInvalidAdvancedProperty(String fieldValue) {
        Map<String, String> fieldList = new HashMap<>();
        if(fieldValue != null) {
            switch(fieldValue) {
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
