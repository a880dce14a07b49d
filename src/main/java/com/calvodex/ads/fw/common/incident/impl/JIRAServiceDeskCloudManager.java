/*
 * Connects the incident-management framework to a cloud service desk whose sites end in
 * ".atlassian.net", using its REST API v3 with basic authentication. Settings come either from a
 * request JSON through extractFields or from a stored DataObject through setConfigDetails.
 * getRowMap and getConfigDetails convert between those settings and the stored row, and the host
 * is kept without the domain suffix, which is added back whenever a URL or row is built.
 * createTicket and getTicket send requests through the shared ticketing utilities, pass successful
 * payloads to processResponse and failures to processErrorResponse. When the server rejects the
 * chosen priority or assignee, getErrorMessage clears them so that createTicket can run once more
 * without them.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationUtil;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.incident.JIRAUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsAPIHandlingUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsDBUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsHandlerUtils;
import com.calvodex.ads.fw.common.incident.TicketingToolsResponseHandlerUtils;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class JIRAServiceDeskCloudManager implements IncidentManagementInterface, IncidentManagementConstants {

	private static final Logger LOGGER = Logger.getLogger(JIRAServiceDeskCloudManager.class.getName());
	/**
	 * Holds only the site subdomain, for example "team" for "team.atlassian.net", because every
	 * URL and row adds getDomain() to it.
	 */
	private String host = null;
	/**
	 * Defaults to 443 and is replaced by the PORT column in setConfigDetails; extractFields does
	 * not change it.
	 */
	private int port = 443;
	private String emailId = null;
	/**
	 * API token read from the PASSWORD key or column; getAuthentication combines it with emailId
	 * into the basic auth value.
	 */
	private String apikey = null;
	/**
	 * Template text for the ticket body (MESSAGE), returned by getMacrosMessage and written to
	 * BODY_FIELDS by getRowMap; the text actually sent for a ticket is ticketMessage.
	 */
	private String message = null;
	/**
	 * Template summary (SUBJECT), used the same way as message; the per-ticket summary is
	 * ticketSubject.
	 */
	private String subject = null;
	private String projectName = null;
	private String issueType = null;
	private String protocol = "HTTPS";
	private static final String TOOL_NAME = "JIRA_SERVICE_DESK_CLOUD";
	/**
	 * Limit applied to ticketSubject in setTicketSubjectAndMessage; the message is not shortened.
	 */
	private static final int SUBJECT_MAX_LENGTH = 255;
	private String ticketSubject = "";
	private String ticketMessage = "";
	/**
	 * Priority name, compared in setTicketSubjectAndMessage to decide whether selectedPriorityId
	 * must be looked up again.
	 */
	private String selectedPriority = null;
	/**
	 * Priority id sent in the create body; it is nulled by getInvalidAdvancedProperty when the
	 * server rejects it.
	 */
	private String selectedPriorityId = null;
	private String selectedAssignee = null;
	private String selectedAssigneeId = null;
	/**
	 * Set only by setConfigDetails from the ADSIncidentToolVsConfig row, and passed to
	 * getTicketBody when the ticket link data is built.
	 */
	private Long tool_id;
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
	/**
	 * Becomes true only after setConfigDetails has read both configuration tables without an
	 * exception.
	 */
	private Boolean isValuesSet = false;
	/**
	 * Stays -1 until setUserPreferenceProperties runs; processResponse passes it to
	 * addTicketResponseData.
	 */
	private Long userId = -1L;
	private Boolean isResolvedKeysNeeded = false;
	/**
	 * Copied from the adapter when it is set, and sent as a single "components" entry when default
	 * properties are enabled.
	 */
	private String componentName = null;
	/**
	 * Comment payload as a rich-text document of type doc, version 1, with one paragraph and one
	 * text node; $COMMENT marks where the comment text goes.
	 */
	public static final String COMMENT_BODY = "{\"body\": {\"content\": [{\"content\": [{\"text\": \"$COMMENT\",\"type\": \"text\"}],\"type\": \"paragraph\"}],\"type\": \"doc\",\"version\": 1}}";
	/**
	 * Sets the priority by name rather than by id; $PRIORITY marks the name.
	 */
	public static final String PRIORITY_UPDATE_BODY = "{\"fields\": {\"priority\": {\"name\": \"$PRIORITY\"}}}";
	/**
	 * Changes status through a transition id given at $STATUS, posted to the path from
	 * getUpdateStatusAPI.
	 */
	public static final String STATUS_UPDATE_BODY = "{\"transition\": {\"id\": \"$STATUS\"}}";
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
		// Suffix joined to host in getRowMap, createTicket, processResponse and getPropertyList.
		return ".atlassian.net";
	}

	@Override
	public int getPort() {
		return this.port;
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
		return "/rest/api/3/issue";
	}

	@Override
	public String getFetchTicketAPI(String id) {
		// Puts the id into the path unchanged, so "10001" becomes "/rest/api/3/issue/10001".
		return "/rest/api/3/issue/$ID".replace("$ID", id);
	}

	@Override
	public String getCommentAPI(String id) {
		return "/rest/api/3/issue/$ID/comment".replace("$ID", id);
	}

	@Override
	public Map<String, String> getDefaultPropertiesAPI() {
		Map<String, String> defaultPropertiesAPI = new LinkedHashMap<>();
		defaultPropertiesAPI.put("PRIORITY", "/rest/api/3/priority");
		// Requires projectName to be set first, because String.replace throws NullPointerException
		// when its replacement argument is null.
		defaultPropertiesAPI.put("ASSIGNEE", "/rest/api/3/user/assignable/search?project=$ID".replace("$ID", projectName));
		return defaultPropertiesAPI;
	}

	@Override
	public String getUpdateStatusAPI(String id) {
		return "/rest/api/3/issue/$ID/transitions".replace("$ID", id);
	}


	@Override
	public String getUpdatePriorityAPI(String id) {
		// Uses the same path as getFetchTicketAPI: a priority change is sent to the issue resource
		// itself with PRIORITY_UPDATE_BODY.
		return "/rest/api/3/issue/$ID".replace("$ID", id);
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
		return "POST";
	}

	@Override
	public int getRequestTimeOut() {
		return 10000;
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
		return this.isMessageNeedsToBeResolved;
	}

	@Override
	public void setTicketSubjectAndMessage(
			String ticketSubject, String ticketMessage, String productName,JSONObject additionalProps
			) {
		// Shortens the subject to at most 255 characters; the message is stored in full.
		this.ticketSubject = StringUtil.truncate(ticketSubject, SUBJECT_MAX_LENGTH);
		this.ticketMessage = ticketMessage;
		// A "severity" in additionalProps overrides the configured priority for this ticket.
		if(additionalProps != null && additionalProps.has("severity")) {
			String additionalSeverity = additionalProps.getString("severity");
			// The priority list is fetched only when the name changes. With "High" cached and
			// severity "High", no request is made; with severity "Low", the list is fetched and
			// the id of the entry named "Low" is stored.
			if(!additionalSeverity.equals(selectedPriority)) {
				selectedPriority = additionalSeverity;
				JSONArray prioritiesList = getPropertyList("/rest/api/3/priority");
				selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "name", "id", selectedPriority);
			}
		}
	}

	@Override
	public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
		if(this.incidentManagementTicketDetailsAdapter != null) {
			// The component name is read once here, so later changes on the adapter are not picked
			// up until it is set again.
			this.componentName = this.incidentManagementTicketDetailsAdapter.getComponentName();
		}
	}
	
	@Override
	public void setUserPreferenceProperties(Long userId,  TimeZone timeZone, Locale locale) {
		// Only the user id is kept; the time zone and locale are ignored.
		this.userId = userId;		
	}
	
	@Override
	public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
		this.isResolvedKeysNeeded = isResolvedKeysNeeded;	
	}
	
	@Override
	public void extractFields(JSONObject reqJsonObject) {
		if(reqJsonObject != null) {
			// Keys that are missing become null and overwrite earlier values. SERVER_NAME is
			// expected without the ".atlassian.net" suffix, since getRowMap appends it.
			this.host = reqJsonObject.optString("SERVER_NAME",null);
			this.apikey = reqJsonObject.optString("PASSWORD",null);
			this.subject = reqJsonObject.optString("SUBJECT",null);
			this.message = reqJsonObject.optString("MESSAGE",null);
			this.projectName = reqJsonObject.optString("PROJECT_NAME",null);
			this.issueType = reqJsonObject.optString("ISSUE_TYPE",null);
			this.emailId = reqJsonObject.optString("EMAILID",null);
		}
	}
	
	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		// Reverses getRowMap for display: the suffix is removed from the host and BODY_FIELDS is
		// unpacked. With no configuration row, an empty object is returned.
		DataObject config_data_obj = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
		if (config_data_obj != null && !config_data_obj.isEmpty() && config_data_obj.containsTable("ADSIncidentToolConfiguration")) {
	        Row r1 = config_data_obj.getFirstRow("ADSIncidentToolConfiguration");
			// BODY_FIELDS holds the JSON built by getBodyContentToCreateTicket; only its "fields"
			// object is read.
			JSONObject bodyContent = new JSONObject((String) r1.get("BODY_FIELDS")).getJSONObject("fields");
			String serverName = (String) r1.get("SERVER_NAME");
				// Keeps the text before the suffix, so "team.atlassian.net" gives "team". The
				// stored name must contain the suffix, or substring(0, -1) throws.
				response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".atlassian.net")));
			response.put("PORT", (Object) r1.get("PORT"));
	         response.put("SERVER_PROTOCOL", (Object) r1.get("PROTOCOL"));
	         response.put("EMAILID", (Object) r1.get("USERNAME"));
			response.put("PROJECT_NAME", bodyContent.getJSONObject("project").optString("key", null));
			response.put("ISSUE_TYPE", bodyContent.getJSONObject("issuetype").optString("name", null));
			response.put("SUBJECT", bodyContent.optString("summary", null));
			// Reads description.content[0].content[0].text, the single text node that
			// getBodyContentToCreateTicket writes.
			response.put("MESSAGE", bodyContent.getJSONObject("description").getJSONArray("content").getJSONObject(0).getJSONArray("content").getJSONObject(0).optString("text", null));
		}
		return response;
	}

	@Override
	public void setConfigDetails(DataObject configDataObject) {
		try {
			// Any exception below is logged and swallowed, so fields set before the failure keep
			// their new values and isValuesSet stays false.
			if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
		        Row r1 = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
		        String serverName = (String) r1.get("SERVER_NAME");
		        this.host = serverName.substring(0, serverName.indexOf(".atlassian.net"));
		        // The PORT column is read as a Long and narrowed to int.
		        this.port = ((Long) r1.get("PORT")).intValue();
		        this.protocol = (String) r1.get("PROTOCOL");
		        this.emailId = (String) r1.get("USERNAME");
		        this.apikey = (String) r1.get("PASSWORD");
	            
	            JSONObject bodyContent = new JSONObject((String) r1.get("BODY_FIELDS")).getJSONObject("fields");
	            this.projectName = bodyContent.getJSONObject("project").optString("key",null);
	            this.issueType = bodyContent.getJSONObject("issuetype").optString("name",null);
	            this.subject = bodyContent.optString("summary",null);
	            this.message = bodyContent.getJSONObject("description").getJSONArray("content").getJSONObject(0).getJSONArray("content").getJSONObject(0).optString("text",null);
		         
		        // Reads the tool id from a second table; isValuesSet is set only after this read
		        // succeeds.
		        r1 = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
			    this.tool_id = (Long) r1.get("TOOL_ID");
			    this.isValuesSet = true;
			    // Stored defaults give the priority name and id but only the assignee id;
			    // selectedAssignee is not filled here.
			    JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
			    if(selectedDefaultProperties.length() > 0) {
			    	this.selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value",null);
			    	this.selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value",null);
			    	this.selectedAssigneeId = selectedDefaultProperties.optString("ASSIGNEE_selected_server_value",null);
			    }
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.setConfigDetails method : ",e);
		}
	}

	@Override
	public void setAndCheckPreviousOAuthConfig() throws Exception {
	}
	
	@Override
	public String getAuthentication() throws Exception {
		String authentication = null;
		try {
			// An authentication value cached on the adapter takes precedence. Otherwise basic auth
			// is built from the email and token and stored back on the adapter for later calls. If
			// building it throws, the value assigned so far, possibly null, is returned.
			authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
			authentication = authentication == null ? AuthenticationUtil.getBasicAuth(this.emailId, this.apikey) : authentication;
			if(incidentManagementTicketDetailsAdapter != null) {
				incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while JIRA Cloud Basic Authentication : ", e);
		}
		return authentication;
	}

	@Override
	public StringEntity getBodyEntityToCreateTicket() {
		try {
			// Uses the per-ticket subject and message set by setTicketSubjectAndMessage, encoded
			// as UTF-8; returns null if building the entity fails.
			return new StringEntity(getBodyContentToCreateTicket(this.projectName, this.issueType, this.ticketSubject, this.ticketMessage), "UTF-8");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.getBodyEntity Method : ", e);
			return null;
		}
	}
	
	/**
	 * Builds {"fields":{project:{key}, summary, issuetype:{name}, description:{...}}} and adds
	 * priority, assignee and components only when the adapter asks for default properties.
	 */
	private String getBodyContentToCreateTicket(String projectName, String issueType, String subject, String message) {
		JSONObject body = new JSONObject();
		JSONObject fields = new JSONObject();
		JSONObject inner = new JSONObject();
		JSONArray tempArray = new JSONArray();
			inner.put("key", projectName);
			fields.put("project", inner);
			fields.put("summary", subject);
 		// An id that is null is left out, so a priority or assignee cleared after a rejection is
 		// missing from the body on the next attempt.
 		if(incidentManagementTicketDetailsAdapter != null && incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded()) {
 			if(this.selectedPriorityId != null) {
 				fields.put("priority", new JSONObject().put("id", this.selectedPriorityId));
 			}
 			if(this.selectedAssigneeId != null) {
 				fields.put("assignee", new JSONObject().put("id", this.selectedAssigneeId));
 			}	
 			if(this.componentName != null) {
 				fields.put("components", new JSONArray().put(new JSONObject().put("name", this.componentName)));
 			}	
 		}
			inner = new JSONObject();
			inner.put("name", issueType);
			fields.put("issuetype", inner);
			// The message is nested as a text node inside a paragraph inside a doc of version 1;
			// getConfigDetails and setConfigDetails read it back from that first node.
			inner = new JSONObject();
				inner.put("text", message);
				inner.put("type", "text");
			tempArray.put(inner);
			inner = new JSONObject();
				inner.put("type", "paragraph");
				inner.put("content", tempArray);
			tempArray = new JSONArray();
			tempArray.put(inner);	
			inner = new JSONObject();
				inner.put("type", "doc");
				inner.put("version", 1);
				inner.put("content", tempArray);
			fields.put("description", inner);
		body.put("fields", fields);
		return body.toString();
	}
	
	@Override
	public Map<String, Object> getRowMap() {
		Map<String, Object> rowMap = new HashMap<>();
		// Stores the full host name and a BODY_FIELDS built from the template subject and message,
		// not from the per-ticket values.
		rowMap.put("SERVER_NAME", this.host + ".atlassian.net");
		rowMap.put("PORT", this.port);
		rowMap.put("PROTOCOL", this.protocol);
		rowMap.put("USERNAME", this.emailId);
		rowMap.put("PASSWORD", this.apikey);
		rowMap.put("AUTHENTICATION", "Basic");
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
		rowMap.put("API_URL", "/rest/api/3/issue");
		rowMap.put("BODY_FIELDS", getBodyContentToCreateTicket(this.projectName, this.issueType, this.subject, this.message));
		return rowMap;
	}
	
	@Override
	public void handlePostSuccessfulConfiguration(JSONObject response) {
	}
	
	@Override
	public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
		IncidentTicketResponse response = null;
		JSONObject responseJson = null;


		try {
			// Sends the create request; a success goes either to full processing or to a short
			// summary, and a failure goes to error handling.
			response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
			String data = response.getResponse();

			if(response.getStatus()) {
				if (processResponse) {
					responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
				} else {
					responseJson = new JSONObject();
					JSONObject ticketResponse = new JSONObject(data);
					String ticketID = ticketResponse.optString("id");
					String key = ticketResponse.optString("key");
					// The project key is the part of the issue key before "-", so "SD-42" gives
					// "SD"; an empty key gives an empty string.
					String projectKey = key.equals("") ? "" : key.split("-")[0];

					// Fills in the queue link with host plus suffix, project key and issue key,
					// for example "team.atlassian.net", "SD" and "SD-42".
					String resourceURL = "https://$DOMAIN/jira/servicedesk/projects/$KEY/queues/custom/2/$ID"
							.replace("$DOMAIN",  this.host + ".atlassian.net")
							.replace("$KEY", projectKey)
							.replace("$ID", key);
					JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id);
					responseJson.put("integration_data", ticketInfoDetails.toString());
					responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
					response.setTicketID(ticketID);
				}
			} else {
				LOGGER.log(Level.SEVERE, "JIRA Cloud Ticket creation failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
				// The display_key is read from the error object nested as a JSON string inside
				// integration_data. If processErrorResponse throws because there is no message,
				// the general catch below returns TICKET_CREATION_FAILED.
				String errorMessage = new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key",null);

				// This is true when getErrorMessage has just reset rejected defaults and returned
				// DEFAULT_PROPS_INVALID_VALUE.
				boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage, IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());
				if (incidentManagementTicketDetailsAdapter != null && incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid) {
					// Invalid default properties were reset; drop the cached configuration and try once more
					TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
					// The repeat call passes zero retries, so an I/O failure during it is not
					// retried.
					return createTicket(managerImpl, 0, processResponse);
				}

				response.setError(errorMessage);
			}
			response.setResponseJSON(responseJson);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "IOException occurred while JIRA Cloud Ticket Creation: ", e);
			// Only I/O failures are retried. With numRetries at zero, a creation failure response
			// is returned.
			if (numRetries > 0) {
				return retryCreateTicket(managerImpl, numRetries);
			}
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
			// A new response object is made because the one from the utility may be null if the
			// call threw before returning.
			response = new IncidentTicketResponse();
			response.setResponseJSON(responseJson);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while JIRA Cloud Ticket Creation: ", e);
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
			response = new IncidentTicketResponse();
			response.setResponseJSON(responseJson);
		}
		return response;
	}
	
	/**
	 * Waits according to waitForRetry with a base of 1000 and a factor of 0.2, then tries again
	 * with one fewer retry. With 2 retries and repeated IOExceptions, the calls run with 2, then
	 * 1, then 0, and the last returns a failure response. Retries always pass processResponse as
	 * false.
	 */
	private IncidentTicketResponse retryCreateTicket(IncidentManagementInterface managerImpl, int retryCount){
		TicketingToolsAPIHandlingUtil.waitForRetry(retryCount, 1000L, 0.2, TOOL_NAME);
		return createTicket(managerImpl, retryCount - 1,false);
	}

	@Override
	public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
		JSONObject responseJson;
		try {
			// A single request is made; numRetries is not used by this method.
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
			String data = response.getResponse();

			if (response.getStatus()) {
				LOGGER.log(Level.FINE, "JIRA Cloud Ticket Details Fetched Successfully");
				responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
			} else {
				LOGGER.log(Level.SEVERE, "JIRA Cloud Ticket Details Fetch failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
				responseJson = processErrorResponse(data, response.getStatusCode(),response.getContentType());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.getTicket : ", e);
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
		}
		return responseJson;
	}
	
	@Override
	public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
		// The status-transition path is passed along; choosing between a status or priority update
		// is left to JIRAUtil.
		return JIRAUtil.updateTicket(managerImpl, ticketID, updateProperty, valueToBeUpdated, getUpdateStatusAPI(ticketID));
	}

	@Override
	public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {
		JSONObject fullTicketDetails = new JSONObject();
		try {
			JSONArray ticketDetailsArray = new JSONArray();
			JSONArray ticketDetailsResolvedArray = new JSONArray();
			List<JSONObject> ticketDetailsBody = new ArrayList<>();
			JSONObject responseJson = new JSONObject(data);

			String ticketID = responseJson.optString("id");
			String key = responseJson.optString("key");
			// The project key is split from the issue key as in createTicket and used for the
			// queue link below.
			String projectKey = key.split("-")[0];

			// If the payload has an id but no "fields" object, the full issue is fetched before
			// the details are read.
			if (!responseJson.has("fields") && ticketID.length() > 0) {
				responseJson = JIRAUtil.getPropertyData(managerImpl, getFetchTicketAPI(ticketID));
			}
			// Without a fields object, no detail entries are added, but the link and a success
			// status are still returned.
			JSONObject ticketData = responseJson != null ? responseJson.optJSONObject("fields") : null;

			if (ticketData != null) {
				// Each detail is a {key, display_key, value} object, added in the fixed order of
				// the steps below.
				JSONObject ticketField = new JSONObject().put("key", "ticket_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage()).put("value", ticketID);
				ticketDetailsBody.add(ticketField);
				ticketField = new JSONObject().put("key", "ticket_key").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_KEY.getMessage()).put("value", key);
				ticketDetailsBody.add(ticketField);

				JSONObject temp = ticketData.optJSONObject("project");
				// A missing project object gives null, while a project without a name gives the
				// empty string from optString.
				String projectName = temp == null ? null : temp.optString("name");
				ticketField = new JSONObject().put("key", "project").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PROJECT.getMessage()).put("value", projectName);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("creator");
				String timeZone = temp == null ? null : temp.optString("timeZone");
				ticketField = new JSONObject().put("key", "time_zone").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_TIMEZONE.getMessage()).put("value", timeZone);
				ticketDetailsBody.add(ticketField);

				// JIRAUtil converts the created and updated timestamps to the display format.
				String createdTime = JIRAUtil.convertJIRATimeToNormalTime(ticketData.optString("created"));
				ticketField = new JSONObject().put("key", "created_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage()).put("value", createdTime);
				ticketDetailsBody.add(ticketField);

				String lastUpdatedTime = JIRAUtil.convertJIRATimeToNormalTime(ticketData.optString("updated"));
				ticketField = new JSONObject().put("key", "last_updated_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage()).put("value", lastUpdatedTime);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("status");
				String statusName = temp == null ? null : temp.optString("name");
				ticketField = new JSONObject().put("key", "status").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value", statusName);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("priority");
				String priorityName = temp == null ? null : temp.optString("name");
				ticketField = new JSONObject().put("key", "priority").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value", priorityName);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("reporter");
				String reporterName = temp == null ? null : temp.optString("displayName");
				ticketField = new JSONObject().put("key", "reporter").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_REPORTER.getMessage()).put("value", reporterName);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("assignee");
				String assigneeName = temp == null ? null : temp.optString("displayName");
				ticketField = new JSONObject().put("key", "assignee").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value", assigneeName);
				ticketDetailsBody.add(ticketField);

				String subject = ticketData.optString("summary");
				ticketField = new JSONObject().put("key", "subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value", subject);
				ticketDetailsBody.add(ticketField);

				JSONObject mainDescriptionObj = ticketData.optJSONObject("description");
				JSONArray contentArray = mainDescriptionObj == null ? null : mainDescriptionObj.optJSONArray("content");
				// The first text node of each block is joined with spaces and then trimmed, so
				// paragraphs "Disk full" and "Check logs" give "Disk full Check logs". Blocks
				// without content add nothing.
				String description = "";
				if (contentArray != null && contentArray.length() > 0) {
					for (int content = 0; content < contentArray.length(); content++) {
						JSONArray descriptionArr = contentArray.getJSONObject(content).optJSONArray("content");
						description += (descriptionArr != null && descriptionArr.length() != 0 ? descriptionArr.getJSONObject(0).optString("text") + " " : "");
					}
					description = description.trim();
				}
				ticketField = new JSONObject().put("key", "description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value", description);
				ticketDetailsBody.add(ticketField);
			}

			String resourceURL = "https://$DOMAIN/jira/servicedesk/projects/$KEY/queues/custom/2/$ID"
					.replace("$DOMAIN",  this.host + ".atlassian.net")
					.replace("$KEY", projectKey)
					.replace("$ID", key);
			JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id);

			// addTicketResponseData fills the plain array and, depending on the flag and user id,
			// the resolved array from the collected fields.
			TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, userId);

			// Details are stored as JSON text, and integration_data is itself stored as a string.
			ticketInfoDetails.put("details", ticketDetailsArray.toString());
			if (isResolvedKeysNeeded) {
				ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
			}
			fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
			fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
			return fullTicketDetails;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing JIRA Cloud Ticket response : ", e);
			// The exception is rethrown so that createTicket or getTicket can turn it into its own
			// failure response.
			throw e;
		}
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		try {
			String message = getErrorMessage(data, statusCode, contentType);

			// An empty message is treated as a failure with no known cause and raises an exception
			// instead of giving an empty error.
			if (message.length() == 0) {
				LOGGER.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
				throw new Exception("No Cause for ticket failure found");
			}
			return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.processErrorResponse method : ", e);
			throw e;
		}
	}
	/**
	 * Replaces exact server texts with the product's client messages; any other text is returned
	 * unchanged, and a difference in spacing means no match.
	 */
	private String getProperMessage(String message) {
		switch (message) {
		case "Page unavailable":
			message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_SERVER_NOT_REACHABLE.getMessage();
			break;
		case "Specify an issue type":
			message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_ISSUE_TYPE.getMessage();
			break;
		case "Basic authentication with passwords is deprecated.  For more information, see: https://developer.atlassian.com/cloud/confluence/deprecation-notice-basic-auth/":
			message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
			break;
		case "Field 'components' cannot be set. It is not on the appropriate screen, or unknown.":
			message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_COMPONENT_MISSING.getMessage();
			break;
		default:
			break;
		}
		return message;
	}

	@Override
	public String getErrorMessage(String data, int statusCode, String contentType) {
		String message = "";
		// The message is taken according to the content type; a null or unlisted type leaves it
		// empty, which processErrorResponse rejects.
		if (contentType != null && contentType.contains("application/json")) {
			JSONObject responseJson = new JSONObject(data);
			JSONArray errorMessages = responseJson.optJSONArray("errorMessages");
			JSONObject error = responseJson.optJSONObject("errors");
			// Only the first entry of errorMessages is used.
			if (errorMessages != null && !errorMessages.isEmpty()) {
				Object errorMsg = errorMessages.opt(0);
				message = errorMsg != null ? errorMsg.toString() : message;
			} else if (error != null) {
				// Per-field errors for priority or assignee reset the stored defaults to default
				// values and give DEFAULT_PROPS_INVALID_VALUE, which tells createTicket to try
				// again.
				if(shouldUpdateDefaultProperties()) {
					Map<String, String> fieldList = getInvalidAdvancedProperty(error);
					if(!fieldList.isEmpty()) {
						TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList, Boolean.FALSE);
						message = IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
					}
				}
				// Otherwise the components error is used, or else the issuetype and project errors
				// joined together; with only a project error, the message is that error's text
				// alone.
				if(message.isEmpty()) {
					if(error.has("components")) {
						message = error.getString("components");
					} else {
						message = error.optString("issuetype");
						message += error.optString("project");
					}	
				}
			}
		} else if (contentType != null && contentType.contains("text/plain")) {
			message = data.trim();
		} else if (contentType != null && contentType.contains("text/html")) {
			// These markers in an HTML page count as an authentication failure, whatever the
			// status code.
			if (data.contains("AUTHENTICATION_DENIED") || data.contains("AUTHENTICATED_FAILED")) {
				message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
			} else if (statusCode == 404 && data.contains("<h1>") && data.contains("</h1>")) {
				message = data.substring(data.indexOf("<h1>") + 4, data.indexOf("</h1>"));
			}
		}
		LOGGER.log(Level.SEVERE, "Ticket Error Message : {0}", message);
		message = getProperMessage(message);
		return message;
	}
	
	private boolean shouldUpdateDefaultProperties() {
		// Returns false when no adapter is set, so no defaults are reset.
		return incidentManagementTicketDetailsAdapter != null && Boolean.TRUE.equals(incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded());
	}
	
	private JSONArray getPropertyList(String endPoint) {
		
		JSONArray jsonArray = new JSONArray();
		try {
					
			// Builds the URL from its parts, for example protocol "HTTPS", host
			// "team.atlassian.net", port 443 and path "/rest/api/3/priority".
			URL url = new URL(this.protocol, this.host + ".atlassian.net", this.port, endPoint);

			// Sends a GET with zero retries, using the same authentication as ticket calls.
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.executeGetMethod(url, getAuthHeader(), getAuthentication(), 0, getToolName());
			String data = response.getResponse();

			if(response.getStatus()) {
				// The body is expected to be a JSON array; a failed call or an exception leaves
				// the array empty.
				jsonArray = new JSONArray(data);
			} else {
				LOGGER.log(Level.SEVERE, "JIRA Cloud Ticket Property List Fetch failed....Status Call Response : {0}", data);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.getPropertyList method : ", e);
		}
		return jsonArray;
	}

	@Override
	public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String,IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
		// Turning the priority and assignee list responses into options is left entirely to
		// JIRAUtil.
		return JIRAUtil.processDefaultPropertiesResponse(managerImpl,properties,selectedDefaultProperties);
	}
	
	// Collects the selected default properties rejected by the server and clears them locally
	private Map<String, String> getInvalidAdvancedProperty(JSONObject error) {
		// Only "priority" and "assignee" errors are collected, under the keys PRIORITY and
		// ASSIGNEE. Each rejected id is stored in the map before its field is nulled, so the
		// stored defaults can be updated while the next create body leaves the value out.
		Map<String, String> fieldList = new HashMap<>();
		Iterator<String> keys = error.keys();
		while(keys.hasNext()) {
			String field = keys.next();
			if("priority".equals(field)) {
				fieldList.put("PRIORITY", this.selectedPriorityId);
		       	this.selectedPriorityId = null;
			} else if("assignee".equals(field)) {
				fieldList.put("ASSIGNEE", this.selectedAssigneeId);
		       	this.selectedAssigneeId = null;
			} 
		}
		return fieldList;
	}
}
