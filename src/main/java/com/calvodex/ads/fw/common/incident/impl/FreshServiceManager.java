/*
 * Connects the incident framework to a FreshService instance over its v2 REST API, creating,
 * fetching and updating tickets with basic authentication. Configuration enters through
 * extractFields or setConfigDetails, which fill the host, credentials, subject and message
 * templates and the chosen default priority, impact, urgency and assignee ids; getRowMap writes
 * the same values back out for storage. Ticket creation and fetching are delegated to
 * TicketingToolsAPIHandlingUtil with the passed manager, and successful replies are turned by
 * processResponse into a list of key, display_key and value entries. Status and priority names are
 * translated to and from FreshService ids by fetching the ticket form fields each time they are
 * needed. Error replies are reduced to one message, and an invalid default property resets the
 * stored defaults and starts another creation attempt.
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
 * This class obtains the incident properties from FreshService
 * that user has already submitted in the configuration page and
 * the incident details and raises the incident.
 */
public class FreshServiceManager implements IncidentManagementInterface, IncidentManagementConstants {
	private static final Logger LOGGER = Logger.getLogger(FreshServiceManager.class.getName());

	/**
	 * Bare FreshService subdomain without the domain suffix; getRowMap and the URL builders append
	 * getDomain(), and the config loaders strip it off again.
	 */
	private String host = null;
	private String emailId = null;
	private String apikey = null;
	private String subject = null;
	private String message = null;
	/**
	 * Stays HTTPS until setConfigDetails reads the stored protocol; getFieldValuesForTicket uses
	 * it, while the ticket links built in createTicket and processResponse always use https.
	 */
	private String protocol = "HTTPS";
	/**
	 * Set per ticket by setTicketSubjectAndMessage and sent by getBodyEntityToCreateTicket;
	 * subject and message above are instead the configured templates that getRowMap stores.
	 */
	private String ticketSubject = "";
	private String ticketMessage = "";
	/**
	 * Display name of the chosen priority; selectedPriorityId below holds the matching
	 * FreshService id that is actually sent.
	 */
	private String selectedPriority = null;
	/**
	 * Read from ADSIncidentToolVsConfig in setConfigDetails and passed into every ticket body
	 * built from a reply.
	 */
	private Long tool_id;

	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;

	private static final String TOOL_NAME = "FRESH_SERVICE_CLOUD";
	/**
	 * Becomes true only once setConfigDetails has read both configuration tables without an
	 * exception.
	 */
	private Boolean isValuesSet = Boolean.FALSE;
	/**
	 * -1 means no user preferences were set, in which case processResponse skips the personalised
	 * date format.
	 */
	private Long userId = -1L;
	private Locale locale = null;
	private TimeZone timeZone = null;
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private Boolean isResolvedKeysNeeded = Boolean.FALSE;

	/**
	 * Taken from the adapter when it is set and sent as the single ticket tag when default
	 * properties are added.
	 */
	String componentName = null;

	/**
	 * updateTicket fills $PRIORITY and $STATUS by plain string replacement, so the values must be
	 * numeric ids for the result to be valid JSON.
	 */
	public static final String COMMENT_BODY = "{\"body\":\"$COMMENT\", \"private\":false}";
	public static final String PRIORITY_UPDATE_BODY = "{\"priority\":$PRIORITY}";
	public static final String STATUS_UPDATE_BODY = "{\"status\":$STATUS}";

	/**
	 * FreshService ids of the default properties, kept as strings and parsed to numbers only while
	 * building the create body; a null id means that field is omitted, or for priority that 1 is
	 * sent.
	 */
	private String selectedPriorityId = null;
	private String selectedImpactId = null;
	private String selectedUrgencyId = null;
	private String selectedAssigneeId = null;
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
		return ".freshservice.com";
	}

	@Override
	public int getPort() {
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
		return "/api/v2/tickets";
	}

	/**
	 * Fetch, status update and priority update all target the same ticket resource, e.g. id 42
	 * gives /api/v2/tickets/42; the request method and body decide the action.
	 */
	@Override
	public String getFetchTicketAPI(String id) {
		return "/api/v2/tickets/$ID".replace("$ID", id);
	}

	@Override
	public String getCommentAPI(String id) {
		return "/api/v2/tickets/$ID/notes".replace("$ID", id);
	}

	/**
	 * Insertion order is kept, so PRIORITY is fetched before ASSIGNEE; the form-fields reply also
	 * holds the impact and urgency choices, which parseDefaultProperties extracts from it.
	 */
	@Override
	public Map<String, String> getDefaultPropertiesAPI() {
		Map<String, String> defaultPropertiesAPI = new LinkedHashMap<>();
		defaultPropertiesAPI.put("PRIORITY", "/api/v2/ticket_form_fields");
		defaultPropertiesAPI.put("ASSIGNEE", "/api/v2/agents?active=true");
		return defaultPropertiesAPI;
	}

	@Override
	public String getUpdateStatusAPI(String id) {
		return "/api/v2/tickets/$ID".replace("$ID", id);
	}

	@Override
	public String getUpdatePriorityAPI(String id) {
		return "/api/v2/tickets/$ID".replace("$ID", id);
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
	public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
		this.ticketSubject = ticketSubject;
		this.ticketMessage = ticketMessage;
		try {
			// A severity passed with the ticket overrides the configured priority; the form fields
			// are fetched again only when the name differs from the current one, and any failure
			// is logged without undoing the subject and message already set.
			if(additionalProps != null && additionalProps.has("severity")) {
				String additionalSeverity = additionalProps.getString("severity");
				if(!additionalSeverity.equals(this.selectedPriority)) {
					this.selectedPriority = additionalSeverity;
					JSONObject additionalFieldValues = getFieldValuesForTicket();
					JSONArray ticketFieldsArray = additionalFieldValues.getJSONArray("ticket_fields");
					// Name-to-id lookup: a severity of High gives the id of the first priority
					// choice whose value equals or contains High.
					this.selectedPriorityId = getFieldValue(ticketFieldsArray, "priority", this.selectedPriority, true);
				}
			}
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.setTicketSubjectAndMessage method: ",ex);
		}
	}	

	@Override
	public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter){
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
		// Captured once here; getBodyContentToCreateTicket reads the field, not the adapter.
		if(this.incidentManagementTicketDetailsAdapter != null) {
			this.componentName = this.incidentManagementTicketDetailsAdapter.getComponentName();
		}
	}

	@Override
	public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
		this.userId = userId;
		this.timeZone = timeZone;
		this.locale = locale;
	}

	@Override
	public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
		this.isResolvedKeysNeeded = isResolvedKeysNeeded;
	}

	@Override
	public void extractFields(JSONObject request){
		// A null request leaves every field unchanged. SERVER_NAME is expected without the domain
		// suffix, since getRowMap appends it; protocol and tool_id are not touched here.
		if(request!=null) {
			this.host = request.optString("SERVER_NAME", null);
			this.apikey = request.optString("PASSWORD", null);
			this.subject = request.optString("SUBJECT", null);
			this.message = request.optString("MESSAGE", null);
			this.emailId = request.optString("EMAILID", null);
		}
	}

	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		// Returns an empty object when no stored configuration exists.
		DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
		if(configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")){
			Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
			// BODY_FIELDS is the JSON written by getRowMap; its subject and description keys hold
			// the templates.
			JSONObject bodyContent = new JSONObject((String)r.get("BODY_FIELDS"));
			String serverName = (String)r.get("SERVER_NAME");
			// The stored name carries the domain, which is cut off again: example.freshservice.com
			// becomes example. The name must contain the suffix, since otherwise indexOf gives -1
			// and substring throws out of this method.
			response.put("SERVER_NAME", serverName.substring(0,serverName.indexOf(this.getDomain())));
			response.put("EMAILID", r.get("USERNAME"));
			response.put("SUBJECT", bodyContent.optString("subject", null));
			response.put("MESSAGE", bodyContent.optString("description", null));
			return response;
		}
		return response;
	}

	@Override
	public void setConfigDetails(DataObject configDataObject){
		try {
			// Same parsing as getConfigDetails, but any failure is only logged, leaving the fields
			// assigned before it in place and isValuesSet false.
			if(configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")){
				Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
				String serverName = (String)r.get("SERVER_NAME");
				this.host = serverName.substring(0,serverName.indexOf(this.getDomain()));
				this.protocol = (String)r.get("PROTOCOL");
				this.emailId = (String)r.get("USERNAME");
				this.apikey = (String)r.get("PASSWORD");
				JSONObject bodyContent = new JSONObject((String)r.get("BODY_FIELDS"));
				this.subject = bodyContent.optString("subject", null);
				this.message = bodyContent.optString("description", null);
				// TOOL_ID comes from the link table, so the data object must hold both tables.
				r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
				this.tool_id = (Long)r.get("TOOL_ID");
				this.isValuesSet = true;
				// Selections are stored under NAME_selected_client_value and
				// NAME_selected_server_value keys; only the priority keeps its display name as
				// well as its id.
				JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
				if(selectedDefaultProperties.length()>0){
					this.selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value", null);
					this.selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value", null);
					this.selectedImpactId = selectedDefaultProperties.optString("IMPACT_selected_server_value", null);
					this.selectedUrgencyId = selectedDefaultProperties.optString("URGENCY_selected_server_value", null);
					this.selectedAssigneeId = selectedDefaultProperties.optString("ASSIGNEE_selected_server_value",null);
				}
			}
		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.setConfigDetails method : ",e);
		}
	}	

	@Override
	public String getAuthentication() {
		String authentication = null;
		try {
			// A value cached on the adapter wins; otherwise basic credentials are built from the
			// API key and email and stored back on the adapter so later requests reuse them. On an
			// exception the value reached so far is returned.
			authentication = (this.incidentManagementTicketDetailsAdapter != null) ? this.incidentManagementTicketDetailsAdapter.getAuthentication() : null;
			authentication = authentication == null ? 	AuthenticationUtil.getBasicAuth(this.apikey, this.emailId) : authentication;
			if(this.incidentManagementTicketDetailsAdapter != null) {
				this.incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
			}
		} catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while FreshService Basic Authentication : ",e);
		}
		return authentication;
	}

	@Override
	public StringEntity getBodyEntityToCreateTicket() {
		StringEntity entity = null;
		try {
			// UTF-8 keeps non-ASCII subject and message text intact; a failure yields a null
			// entity.
			entity = new StringEntity(getBodyContentToCreateTicket(this.ticketSubject, this.ticketMessage, this.emailId),"UTF-8");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.getBodyEntity Method : ",e);
		}
		return entity;
	}

	/**
	 * Builds the JSON create body; with priority id 3 and assignee id 17 it holds subject,
	 * description, email, status 2, priority 3 and responder_id 17. Status is always 2.
	 */
	private String getBodyContentToCreateTicket(String subject, String message, String emailId){
		JSONObject body = new JSONObject();
		body.put("subject",subject);
		body.put("description",message);
		body.put("email",emailId);
		body.put("status",2);
		// Default properties are added only when the adapter asks for them; otherwise priority is
		// fixed at 1 and nothing else is added.
		if(this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded()){
			// Fields are added in order; a non-numeric id throws, is logged, and the body keeps
			// only the fields put before it.
			try {
				if(this.selectedPriorityId != null) {
					body.put("priority",Integer.parseInt(this.selectedPriorityId));
				} else {
					body.put("priority",1);
				}
				if(this.selectedAssigneeId != null) {
					body.put("responder_id", Long.parseLong(this.selectedAssigneeId));
				}
				if(this.selectedUrgencyId != null) {
					body.put("urgency",Integer.parseInt(this.selectedUrgencyId));
				}
				if(this.selectedImpactId != null) {
					body.put("impact",Integer.parseInt(this.selectedImpactId));
				}
				if(this.componentName != null) {
					// tags is a one-element array holding the component name.
					body.put("tags",new String[]{this.componentName});
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.getBodyContent: ",e);
			}
		} else {
			body.put("priority", 1);
		}
		return body.toString();
	}

	@Override
	public Map<String, Object> getRowMap() {
		// Column values for storing this configuration; SERVER_NAME gets the domain appended, so
		// host example becomes example.freshservice.com, which the config loaders strip again.
		Map<String, Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME",this.host+this.getDomain());
		rowMap.put("PROTOCOL",this.protocol);
		rowMap.put("USERNAME", this.emailId);
		rowMap.put("PASSWORD", this.apikey);
		rowMap.put("AUTHENTICATION","Basic");
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("CONTENT_TYPE",this.getContentType());
		rowMap.put("API_URL", this.getCreateTicketAPI());
		// Built from the template subject and message, not the per-ticket ones, and includes the
		// currently selected default properties when the adapter asks for them.
		rowMap.put("BODY_FIELDS",this.getBodyContentToCreateTicket(this.subject, this.message, this.emailId));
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
		// After the HTTP call the response JSON is either the full field list from processResponse
		// or, without processing, just the ticket link data and success status.
		IncidentTicketResponse response;
		try {
			response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
			String data = response.getResponse();
			JSONObject responseJson;
			if(response.getStatus()){
				if(processResponse){
					responseJson = this.processResponse(managerImpl, data, this.isResolvedKeysNeeded);
				} else {
					responseJson = new JSONObject();
					JSONObject responseObj = new JSONObject(data).optJSONObject("ticket");
					String ticketID = responseObj.optString("id");
					String resourceURL = "https://$DOMAIN/helpdesk/tickets/$ID".replace("$DOMAIN", this.host+this.getDomain()).replace("$ID", ticketID);
					JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id);
					responseJson.put("integration_data", ticketInfoDetails.toString());
					responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
					response.setTicketID(ticketID);
				}
			} else {
				LOGGER.log(Level.SEVERE,"FreshService Ticket creation failed. StatusCode : {0},Content-type : {1}",new Object[]{response.getStatusCode(),response.getContentType()});
				responseJson = this.processErrorResponse(data, response.getStatusCode(), response.getContentType());
				// The display_key is read back out of the error JSON that processErrorResponse
				// built; a missing key throws into the catch below.
				String errorMessage = new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null);
				boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage, IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());
				// When default properties are in use and the error names an invalid one,
				// getErrorMessage has already replaced the stored defaults; the cached
				// configuration is dropped and creation is tried again with numRetries 0,
				// returning that attempt's result.
				if(this.incidentManagementTicketDetailsAdapter!=null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid) {
					TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
					return this.createTicket(managerImpl, 0, processResponse);
				}
				// During creation the HTML 404 message is reported as server-not-reachable; other
				// messages pass through unchanged.
				response.setError(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_NOT_FOUND.getMessage().equals(errorMessage) ? IncidentManagementStatus.IncidentManagementClientStatus.TICKET_SERVER_NOT_REACHABLE.getMessage() : errorMessage);
			}
			response.setResponseJSON(responseJson);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.createTicket method : ",e);
			JSONObject responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
			// A fresh response replaces the partial one, so status code and raw data are dropped
			// and only the failure JSON remains.
			response = new IncidentTicketResponse();
			response.setResponseJSON(responseJson);
		}
		return response;
	}

	@Override
	public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
		JSONObject responseJson;
		try {
			// On success the reply is formatted by processResponse; on an HTTP failure the error
			// JSON from processErrorResponse is returned, and if that throws because no message
			// was found, the generic fetch-failed JSON is used.
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, this.getFetchTicketAPI(ticketID));
			String data = response.getResponse();
			if(response.getStatus()){
				LOGGER.log(Level.FINE,"FreshService Ticket Details Fetched Successfully");
				responseJson = this.processResponse(managerImpl, data, this.isResolvedKeysNeeded);
			}
			else{
				LOGGER.log(Level.SEVERE,"FreshService Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}",new Object[]{response.getStatusCode(),response.getContentType()});
				responseJson = this.processErrorResponse(data, response.getStatusCode(), response.getContentType());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.getTicket method : ",e);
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
			// Form fields are fetched on every update to turn the display name into an id; a
			// failed fetch returns null, getJSONArray then throws into the catch, and the method
			// returns null.
			JSONObject additionalFieldValues = getFieldValuesForTicket();
			JSONArray ticketFieldsArray = additionalFieldValues.getJSONArray("ticket_fields");
			switch (updateProperty) {
			case "STATUS":
				// A value of Open gives the id of the first status choice whose value equals or
				// contains Open, and the body becomes {"status":id}.
				String statusId = getFieldValue(ticketFieldsArray, "status", valueToBeUpdated, true);
				String statusBodyEntity = managerImpl.getStatusUpdateBody().replace("$STATUS", statusId);
				// Closing also adds the localised closed message as resolution notes.
				if("Closed".equals(valueToBeUpdated)) {
					statusBodyEntity = new JSONObject(statusBodyEntity).put("resolution_notes", TicketingToolsHandlerUtils.getStatusClosedMessage(TicketingToolsHandlerUtils.getResourceBundle())).toString();
				}
				updateBodyEntity = new StringEntity(statusBodyEntity, "UTF-8");
				apiEndPoint = this.getUpdateStatusAPI(ticketID);
				break;			
			case "SEVERITY":
				String selectedPriorityId = getFieldValue(ticketFieldsArray, "priority", valueToBeUpdated, true);
				updateBodyEntity = new StringEntity(managerImpl.getPriorityUpdateBody().replace("$PRIORITY", selectedPriorityId),"UTF-8");
				apiEndPoint = this.getUpdatePriorityAPI(ticketID);
				break;
			default:
				break;
			}
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.updateData( managerImpl, updateBodyEntity, apiEndPoint);
			String data = response.getResponse();
			if(response.getStatus()) {
				LOGGER.log(Level.FINE,"Ticket property has been updated successfully");
				// On success the ticket is fetched again so the caller gets the refreshed field
				// list; a failed update returns null.
				ticketResponse = this.getTicket(managerImpl, ticketID, 0);
			} else {
				LOGGER.log(Level.SEVERE,"Ticket property update failed... Response : {0}", data);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.updateTicket :",e);
		}
		return ticketResponse;		
	}

	@Override
	public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception{
		JSONObject fullTicketDetails = new JSONObject();
		String userDateFormat = null;
		// A personalised date format is used only when user id, locale and time zone are all set;
		// otherwise null is passed to getLocalTime.
		if(this.userId != -1L && locale != null && timeZone != null) {
			userDateFormat = PersonalizeUtil.getDateTimeFormat(this.userId, locale, timeZone.toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
		}
		try{
			JSONArray ticketDetailsArray = new JSONArray();
			JSONArray ticketDetailsResolvedArray = new JSONArray();
			// Entries are added in display order; each has key, localised display_key and value,
			// and the time entries also carry the raw UTC text.
			List<JSONObject> ticketDetailsBody = new ArrayList<>();
			JSONObject responseJson = new JSONObject(data);
			JSONObject ticketData = responseJson.getJSONObject("ticket");
			String ticketID = ticketData.optString("id");
			JSONObject ticketField = new JSONObject().put("key", "ticket_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage()).put("value", ticketID);
			ticketDetailsBody.add(ticketField);
			String createdTime = ticketData.optString("created_at");
			ticketField = new JSONObject().put("key", "created_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage()).put("value", TicketingToolsHandlerUtils.getLocalTime(createdTime, DATE_FORMAT, this.userId, this.timeZone, userDateFormat)).put("utc_time", createdTime);
			ticketDetailsBody.add(ticketField);
			String lastUpdatedTime = ticketData.optString("updated_at");
			ticketField = new JSONObject().put("key", "last_updated_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage()).put("value", TicketingToolsHandlerUtils.getLocalTime(lastUpdatedTime, DATE_FORMAT, this.userId, this.timeZone, userDateFormat)).put("utc_time", lastUpdatedTime);
			ticketDetailsBody.add(ticketField);
			String isDeleted = ticketData.optString("deleted");
			// is_deleted is listed only for deleted tickets, while is_escalated is always listed.
			if(Boolean.parseBoolean(isDeleted)) {
				ticketField = new JSONObject().put("key", "is_deleted").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IS_DELETED.getMessage()).put("value", (isDeleted));
				ticketDetailsBody.add(ticketField);
			}
			String isEscalated = ticketData.optString("is_escalated");
			ticketField = new JSONObject().put("key", "is_escalated").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IS_ESCALATED.getMessage()).put("value", (isEscalated));
			ticketDetailsBody.add(ticketField);			
			String type = ticketData.optString("type");
			ticketField = new JSONObject().put("key", "type").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_TYPE.getMessage()).put("value", (type));
			ticketDetailsBody.add(ticketField);
			// This makes a second HTTP call per processed ticket; a failed call returns null and
			// the field names below are then left empty.
			JSONObject additionalFieldValues = getFieldValuesForTicket();
			JSONArray ticketFieldsArray = additionalFieldValues != null ? additionalFieldValues.getJSONArray("ticket_fields") : new JSONArray();
			String statusId = ticketData.optString("status");
			String priorityId = ticketData.optString("priority");
			String assigneeId = ticketData.optString("responder_id");
			String departmentId = ticketData.optString("department_id");
			String groupId = ticketData.optString("group_id");
			String impactId = ticketData.optString("impact");
			String urgencyId = ticketData.optString("urgency");
			// Ids are turned back into display names by form-field label; an id with no matching
			// choice, or an empty field list, gives a null value.
			String statusName = this.getFieldValue(ticketFieldsArray, "status", statusId);
			ticketField = new JSONObject().put("key", "status").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value", (statusName));
			ticketDetailsBody.add(ticketField);
			String priorityName = this.getFieldValue(ticketFieldsArray, "priority", priorityId);
			ticketField = new JSONObject().put("key", "priority").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value", (priorityName));
			ticketDetailsBody.add(ticketField);			
			// The assignee is matched under the form field labelled assigned to.
			String assigneeName = this.getFieldValue(ticketFieldsArray, "assigned to", assigneeId);
			ticketField = new JSONObject().put("key", "assignee").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value", (assigneeName));
			ticketDetailsBody.add(ticketField);			
			String departmentName = this.getFieldValue(ticketFieldsArray, "department", departmentId);
			ticketField = new JSONObject().put("key", "department").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DEPARTMENT.getMessage()).put("value", (departmentName));
			ticketDetailsBody.add(ticketField);			
			String groupName = this.getFieldValue(ticketFieldsArray, "group", groupId);
			ticketField = new JSONObject().put("key", "group").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_GROUP.getMessage()).put("value", (groupName));
			ticketDetailsBody.add(ticketField);			
			String impactName = getFieldValue(ticketFieldsArray, "impact", impactId);
			ticketField = new JSONObject().put("key", "impact").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IMPACT.getMessage()).put("value", (impactName));
			ticketDetailsBody.add(ticketField);
			String urgencyName = getFieldValue(ticketFieldsArray, "urgency", urgencyId);
			ticketField = new JSONObject().put("key", "urgency").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_URGENCY.getMessage()).put("value", (urgencyName));
			ticketDetailsBody.add(ticketField);
			String dueAt = ticketData.optString("due_by");
			ticketField = new JSONObject().put("key", "due_at").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DUEAT.getMessage()).put("value", TicketingToolsHandlerUtils.getLocalTime(dueAt, DATE_FORMAT, this.userId, this.timeZone, userDateFormat)).put("utc_time", dueAt);
			ticketDetailsBody.add(ticketField);
			String categoryName = ticketData.optString("category");
			ticketField = new JSONObject().put("key", "category").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CATEGORY.getMessage()).put("value", (categoryName));
			ticketDetailsBody.add(ticketField);
			String subject = ticketData.optString("subject");
			ticketField = new JSONObject().put("key", "subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value", (subject));
			ticketDetailsBody.add(ticketField);
			String description = ticketData.optString("description_text");
			ticketField = new JSONObject().put("key", "description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value", (description));
			ticketDetailsBody.add(ticketField);			
			String resourceURL = "https://$DOMAIN/helpdesk/tickets/$ID".replace("$DOMAIN", this.host+this.getDomain()).replace("$ID", ticketID);
			JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, this.tool_id, DATE_FORMAT);
			// The helper fills the details array and, when resolved keys are needed, the resolved
			// array; only then is details_resolved_arr added.
			TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray,ticketDetailsResolvedArray,ticketDetailsBody,isResolvedKeysNeeded, this.userId);
			ticketInfoDetails.put("details", ticketDetailsArray.toString());
			if(isResolvedKeysNeeded) {
				ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
			}
			fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
			fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while processing FreshService Ticket response: ",e);
			// Errors are rethrown so createTicket and getTicket fall into their own failure
			// handling.
			throw e;
		}
		return fullTicketDetails;
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception{
		try{
			String message = getErrorMessage(data,statusCode,contentType);
			LOGGER.log(Level.SEVERE,"Ticket Error Message : {0}",message);
			// An empty message means no known cause; it becomes an exception so callers report
			// their generic failure instead.
			if(message.length() == 0){
				LOGGER.log(Level.SEVERE,"No Cause for ticket failure found . statusCode: {0}, contentType: {1}",new Object[]{statusCode, contentType});
				throw new Exception("No Cause for ticket failure found");
			}
			return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.processErrorResponse method : ",e);
			throw e;
		}
	}

	@Override
	public String getErrorMessage(String data, int statusCode, String contentType) {
		String message = "";
		if(contentType != null){
			// HTML replies yield a message only for 404; other statuses and content types other
			// than JSON give an empty message.
			if(contentType.contains("text/html")){
				if(statusCode == 404){
					message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_NOT_FOUND.getMessage();
				}
			}
			else if(contentType.contains("application/json")){
				JSONObject responseJson = new JSONObject(data);
				// A top-level message wins; otherwise the first entry of errors is used, e.g.
				// {"errors":[{"field":"responder_id","message":"Invalid responder_id"}]}.
				message = responseJson.optString("message");
				if(message.isEmpty()) {
					JSONArray errors = responseJson.optJSONArray("errors");
					JSONObject errorJson = (errors != null && !errors.isEmpty()) ? errors.getJSONObject(0) : null;
					String messageContent = errorJson != null ? errorJson.optString("message") : "";
					String fieldValue = errorJson != null ? errorJson.optString("field") : null;
					// With default properties enabled, an error on responder_id resets the stored
					// assignee default and returns the invalid-default message, which createTicket
					// uses to retry.
					if(shouldUpdateDefaultProperties()) {
						Map<String, String> fieldList= getInvalidAdvancedProperty(fieldValue);
						if (!fieldList.isEmpty()) {
							TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList, Boolean.FALSE);
							message = IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
						}
					}
					if(message.isEmpty()) {
						message = messageContent;
					}
				}
			}
		}
		LOGGER.log(Level.SEVERE,"Ticket Error Message :",message);
		return getProperMessage(message);
	}

	private boolean shouldUpdateDefaultProperties() {
		return incidentManagementTicketDetailsAdapter != null && Boolean.TRUE.equals(incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded());
	}

	/**
	 * Maps the Invalid responder_id text to the assignee-unavailable message; all other text is
	 * returned as is.
	 */
	private String getProperMessage(String message){
		if(message.equals("Invalid responder_id")) {
			message =  IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED_DUE_TO_ASSIGNEE_UNAVAILABILITY.getMessage();
		}
		return message;
	}

	@Override
	public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties){
		// Entries are processed in map order; the first failed reply returns only an error key,
		// dropping properties parsed so far. An exception is logged and leaves DEFAULT_PROPERTIES
		// unset.
		JSONObject defaultPropsResponse = new JSONObject();
		JSONArray defaultProperties = new JSONArray();
		ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle();
		try{
			for(Map.Entry<String, IncidentTicketResponse> property: properties.entrySet()){
				String propertyName = property.getKey();
				IncidentTicketResponse response = property.getValue();
				String data = response.getResponse();
				if(response.getStatus()){
					JSONObject responseObj = new JSONObject(data);
					// Assignees come from the agents list; every other entry is parsed as the
					// form-fields reply.
					if("ASSIGNEE".equals(propertyName)) {
						JSONArray parsedPropertyList = parseAssigneesList(responseObj.optJSONArray("agents"));
						JSONObject obj = new JSONObject().put("values", parsedPropertyList);
						obj.put("key", propertyName);
						obj.put("selected_server_value", selectedDefaultProperties.optString(propertyName+"_selected_server_value", null));
						obj.put("selected_client_value", selectedDefaultProperties.optString(propertyName+"_selected_client_value", null));
						obj.put("field", rb.getString(IncidentManagementUtil.FIELDS.getString(propertyName)));
						defaultProperties.put(obj);
					} else {
						parseDefaultProperties(responseObj, defaultProperties,selectedDefaultProperties);
					}
				} else {
					LOGGER.log(Level.SEVERE,"FreshService {0} List Fetch failed....{1} Call Response : {2}", new Object[]{propertyName, propertyName, data});
					defaultPropsResponse.put("error",getErrorMessage(data,response.getStatusCode(),response.getContentType()));
					return defaultPropsResponse;
				}
			}
			defaultPropsResponse.put("DEFAULT_PROPERTIES", defaultProperties);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception occurred in FreshServiceManager.processDefaultPropertiesResponse : ",ex);
		}
		return defaultPropsResponse;
	}

	/**
	 * Issues a fresh GET for the form fields with no retries on each call; a non-success reply
	 * returns null, while exceptions are rethrown.
	 */
	private JSONObject getFieldValuesForTicket() throws Exception {
		JSONObject responseJson = null;
		try {
			URL url = new URL(this.protocol,this.host+this.getDomain(),"/api/v2/ticket_form_fields");
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.executeGetMethod(url, this.getAuthHeader(), this.getAuthentication(), 0, this.getToolName());
			String data = response.getResponse();
			if(response.getStatus()){
				responseJson = new JSONObject(data);
			} else {
				LOGGER.log(Level.SEVERE,"FreshService fetching ticket field details failed in getFieldValuesForTicket method. StatusCode : {0},Content-type : {1}",new Object[]{response.getStatusCode(),response.getContentType()});
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while getting FreshService Ticket Details : ",e);
			throw e;
		}
		return responseJson;
	}	

	private String getFieldValue(JSONArray ticketFieldsArray, String fieldName, String fieldValue) {
		return getFieldValue(ticketFieldsArray, fieldName, fieldValue, false);
	}

	/**
	 * isIdNeeded true maps a display name to an id, false maps an id to a name. Fields are scanned
	 * in order with labels compared ignoring case, and the first matching choice wins; null when
	 * nothing matches.
	 */
	private String getFieldValue(JSONArray ticketFieldsArray, String fieldName, String fieldValue, boolean isIdNeeded) {
		String result = null;
		for (int i = 0; i < ticketFieldsArray.length(); i++) {
			JSONObject fieldDetails = ticketFieldsArray.getJSONObject(i);
			if (fieldName.equalsIgnoreCase(fieldDetails.optString("label"))) {
				JSONArray fieldValuesArray = fieldDetails.getJSONArray("choices");
				for(int j=0;j<fieldValuesArray.length();j++) {
					JSONObject fieldJson = fieldValuesArray.getJSONObject(j);
					if(isIdNeeded) {
						// A choice matches when its value equals or contains the given name, so
						// the order of choices decides between overlapping names.
						if (fieldJson.optString("value").equals(fieldValue) || fieldJson.optString("value").contains(fieldValue)) {
							result = fieldJson.optString("id",null);
							break;
						}
					} else if (fieldJson.optString("id").equals(fieldValue)) {
						result = fieldJson.optString("value", null);
						break;
					}
				}
			}
			// Stops at the first match; without one, later fields with the same label are still
			// examined.
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Only the PRIORITY, IMPACT and URGENCY form fields are kept; each becomes an entry with its
	 * choices, stored selection and localised field label.
	 */
	private void parseDefaultProperties(JSONObject allDefaultProperties, JSONArray defaultProperties,JSONObject selectedDefaultProperties) {
		ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle();
		if(allDefaultProperties != null) {
			JSONArray propertyFields = allDefaultProperties.getJSONArray("ticket_fields");
			for(int propertyIndex = 0 ; propertyIndex < propertyFields.length() ;propertyIndex++){
				// Labels are upper-cased so they match the FIELDS keys and the NAME_selected_*
				// prefixes.
				String label = propertyFields.getJSONObject(propertyIndex).getString("label").toUpperCase();
				String key = null;
				if(label.equals("PRIORITY") || label.equals("IMPACT") || label.equals("URGENCY")){
					key =label;
				}
				if(key!=null){
					JSONObject obj = new JSONObject().put("values", TicketingToolsHandlerUtils.parseDefaultPropertyList(propertyFields.getJSONObject(propertyIndex).getJSONArray("choices")));
					obj.put("key", label);
					obj.put("selected_server_value", selectedDefaultProperties.optString(label+"_selected_server_value", null));
					obj.put("selected_client_value", selectedDefaultProperties.optString(label+"_selected_client_value", null));
					obj.put("field", rb.getString(IncidentManagementUtil.FIELDS.getString(label)));
					defaultProperties.put(obj);
				}
			}
		}
	}

	/**
	 * Only agents who have logged in are offered, and has_logged_in must be present or getBoolean
	 * throws. First name First, last name Last and id 17 give CLIENT_VALUE First Last and
	 * SERVER_VALUE 17; without an id the display name becomes the server value.
	 */
	private JSONArray parseAssigneesList(JSONArray assigneesList) {
		JSONArray parsedAssigneesList = new JSONArray();
		for(int assigneeIndex=0;assigneeIndex<assigneesList.length();assigneeIndex++) {
			JSONObject assigneeObj = assigneesList.getJSONObject(assigneeIndex);
			if(assigneeObj.getBoolean("has_logged_in")) {
				String displayValue = assigneeObj.optString("first_name")+" "+assigneeObj.optString("last_name");
				String propertyValue = assigneeObj.optString("id", displayValue);
				parsedAssigneesList.put(new JSONObject().put("CLIENT_VALUE", displayValue).put("SERVER_VALUE", propertyValue));
			}
		}
		return parsedAssigneesList;
	}
	/**
	 * Only responder_id is handled: it returns ASSIGNEE with the current id and clears
	 * selectedAssigneeId so the next create body omits responder_id; any other field gives an
	 * empty map.
	 */
	private Map<String,String> getInvalidAdvancedProperty(String fieldValue){
		Map<String,String> fieldList = new HashMap<>();
		if(fieldValue!=null && fieldValue.equals("responder_id")) {
			fieldList.put("ASSIGNEE",this.selectedAssigneeId );
			this.selectedAssigneeId = null;
		}
		return fieldList;
	}

}
