/*
 * Implements the ticketing-tool contract for an on-premise issue tracker that is reached over its
 * version 2 REST API with Basic authentication. Connection and template settings come either from
 * a request JSON (extractFields) or from a stored configuration DataObject (setConfigDetails), and
 * getRowMap turns them back into a row for storage. createTicket posts a body built from those
 * fields, then on success reads the new issue and turns it into a list of key, display-key and
 * value entries. On failure it maps the server's error text to a client message, and may retry,
 * create a missing component or drop invalid default properties before trying again. Shared
 * mutable fields carry state between calls, so setConfigDetails or extractFields must run before
 * any request is made.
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

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds both the connection settings and the per-ticket state (subject, message,
 * selected priority and assignee), so the setters for a ticket must be called before createTicket
 * reads those fields.
 */
public class JIRAServiceDeskManager implements IncidentManagementInterface, IncidentManagementConstants {

	// Fields Required for Configuring ADS JIRA Service Desk  On-Premise
	private static final Logger LOGGER = Logger.getLogger(JIRAServiceDeskManager.class.getName());

	/**
	 * Connection settings; port starts at 8080 and is overwritten by extractFields or
	 * setConfigDetails.
	 */
	private String host=null;
	private int port=8080;
	private String username=null;
	private String password=null;
	private String message=null;
	private String subject=null;
	private String projectName=null;
	private String issueType=null;
	private String protocol=null;

	private static final String TOOL_NAME = "JIRA_SERVICE_DESK_ONPREMISE";

	//Properties Required for Creating ADS JIRA Ticket On-Premise
	public static final int SUBJECT_MAX_LENGTH = 255;
	/**
	 * Source of the cached authentication value, the component name and the flag that decides
	 * whether default properties go into the create body.
	 */
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter=null;
	private String ticketSubject = "";
	private String ticketMessage = "";
	/**
	 * Priority name and its server id are kept as a pair; the id is what the create body sends,
	 * the name is only compared against an incoming severity.
	 */
	private String selectedPriority = null;
	private String selectedPriorityId = null;
	private String selectedAssignee = null;
	/**
	 * Tool id read from the second configuration table; passed to getTicketBody when the ticket
	 * reference is built.
	 */
	private Long tool_id;
	/**
	 * Guards the component-creation path in createTicket so that a missing component triggers at
	 * most one create-and-retry; it is reset to 0 in the final error branch.
	 */
	private int failed_count;

	/**
	 * Set to true only after every configuration column and the tool id have been read without an
	 * exception.
	 */
	private Boolean isValuesSet=false;
	
	/**
	 * Stays -1 until setUserPreferenceProperties is called; passed to addTicketResponseData.
	 */
	private Long userId=-1L;

	/**
	 * When true, processResponse also stores the resolved details array alongside the plain one.
	 */
	private Boolean isResolvedKeysNeeded = false;
	/**
	 * Copied from the adapter; when set, it is added to the create body as a one-entry components
	 * array and used to recognise the invalid-component error.
	 */
	private String componentName = null;

	/**
	 * JSON templates returned unchanged by the getters below, with the $COMMENT, $PRIORITY and
	 * $STATUS tokens still in place.
	 */
	public static final String COMMENT_BODY =
			"{" +
					"\"body\": \"$COMMENT\"" +
					"}";
	public static final String PRIORITY_UPDATE_BODY =
			"{" +
					"\"fields\": {" +
					"\"priority\": {" +
					"\"name\": \"$PRIORITY\"" +
					"}" +
					"}" +
					"}";
	public static final String STATUS_UPDATE_BODY =
			"{" +
					"\"transition\": {" +
					"\"id\": \"$STATUS\"" +
					"}" +
					"}";
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private Boolean isMessageNeedsToBeResolved=false;
	
	//Getter Methods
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
		return null;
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
		return "/rest/api/2/issue";
	}

	@Override
	public String getFetchTicketAPI(String id) {
		// The id is substituted with String.replace, so an id of "SD-7" gives
		// /rest/api/2/issue/SD-7.
		return "/rest/api/2/issue/$ID".replace("$ID", id);
	}

	@Override
	public  String getCommentAPI(String id) {
		return "/rest/api/2/issue/$ID/comment".replace("$ID", id);
	}
	
	@Override
	public Map<String,String> getDefaultPropertiesAPI() {
		Map<String,String> defaultPropertiesAPI = new LinkedHashMap<>();
		defaultPropertiesAPI.put("PRIORITY","/rest/api/2/priority");
		defaultPropertiesAPI.put("priority_scheme","/rest/api/2/priorityschemes?expand=schemes.projectKeys");
		// Entry order is kept by the LinkedHashMap; projectName must be non-null here because
		// String.replace throws NullPointerException for a null replacement. The "PRIORITY" and
		// "priority_scheme" keys are the ones processDefaultPropertiesResponse removes and
		// recombines.
		defaultPropertiesAPI.put("ASSIGNEE","/rest/api/2/user/assignable/search?project=$ID".replace("$ID", projectName));
		return defaultPropertiesAPI;
	}

	@Override
	public String getUpdateStatusAPI(String id) {
		return "/rest/api/2/issue/$ID/transitions".replace("$ID", id);
	}
	@Override
	public String getUpdatePriorityAPI(String id) {
		return "/rest/api/2/issue/$ID".replace("$ID",id);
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
		return this.isMessageNeedsToBeResolved;
	}
	
	//Setter Methods
	@Override
	public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName,JSONObject additionalProps) {
		// Subjects longer than SUBJECT_MAX_LENGTH (255) characters are truncated before being
		// stored.
		this.ticketSubject = StringUtil.truncate(ticketSubject, SUBJECT_MAX_LENGTH);
		this.ticketMessage = ticketMessage;
		// A "severity" in the extra properties replaces the configured priority for this ticket.
		if(additionalProps != null && additionalProps.has("severity")){
			String additionalSeverity = additionalProps.getString("severity");
			// The lookup below makes two GET requests, so it is skipped when the severity already
			// equals the current priority name.
			if(!additionalSeverity.equals(selectedPriority)){
				this.selectedPriority = additionalSeverity;
				// Finds the id whose "name" matches the severity among the priorities allowed for
				// the project, since the create body sends the priority by id.
				JSONArray prioritiesList = getAllPrioritiesList();
				this.selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList,"name","id",selectedPriority);

			}
		}
	}

	@Override
	public void setAdapterClassObj(
			IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
		// The component name is taken from the adapter once here; a null adapter leaves the
		// previous componentName in place.
		this.incidentManagementTicketDetailsAdapter=incidentManagementTicketDetailsAdapter;
		if(this.incidentManagementTicketDetailsAdapter != null){
			this.componentName = this.incidentManagementTicketDetailsAdapter.getComponentName();
		}
	}
	@Override
	public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
		this.userId=userId;
	}

	@Override
	public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
		this.isResolvedKeysNeeded = isResolvedKeysNeeded;
	}

	@Override
	public void extractFields(JSONObject reqJsonObject) {
		if (reqJsonObject != null) {
			// Missing keys become null rather than an empty string, because optString is given a
			// null default.
			this.host = reqJsonObject.optString("SERVER_NAME", null);
			// PORT must be present and numeric; Integer.parseInt throws NumberFormatException for
			// a null or non-numeric value.
			this.port = Integer.parseInt(reqJsonObject.optString("PORT", null));
			this.protocol = reqJsonObject.optString("SERVER_PROTOCOL", null);
			this.username = reqJsonObject.optString("USERNAME", null);
			this.password = reqJsonObject.optString("PASSWORD", null);
			this.subject = reqJsonObject.optString("SUBJECT", null);
			this.message = reqJsonObject.optString("MESSAGE", null);
			this.projectName = reqJsonObject.optString("PROJECT_NAME", null);
			this.issueType = reqJsonObject.optString("ISSUE_TYPE", null);
		}
	}

	@Override
	public JSONObject getConfigDetails() throws Exception {

		JSONObject response = new JSONObject();

		// Returns an empty JSON object when no configuration is stored for this tool, so callers
		// can test for emptiness instead of catching errors.
		DataObject configDataObject =  TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
		if(configDataObject==null || configDataObject.isEmpty() || !configDataObject.containsTable("ADSIncidentToolConfiguration")){
			return response;
		}

		// Only the first configuration row is read; any further rows are ignored.
		Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");

		// BODY_FIELDS holds the JSON written by getRowMap, so project key, issue type, summary and
		// description are read back from its "fields" object in the same shape that
		// getBodyContentToCreateTicket wrote them.
		JSONObject bodyContent = new JSONObject((String)r.get("BODY_FIELDS")).getJSONObject("fields");

		response.put("SERVER_NAME", r.get("SERVER_NAME"));
		response.put("PORT", r.get("PORT"));
		response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
		response.put("USERNAME", r.get("USERNAME"));
		// getJSONObject throws if "project" or "issuetype" is absent, while optString yields null
		// for a missing key or name. The returned object carries no PASSWORD entry.
		response.put("PROJECT_NAME", bodyContent.getJSONObject("project").optString("key",null));
		response.put("ISSUE_TYPE", bodyContent.getJSONObject("issuetype").optString("name",null));
		response.put("SUBJECT", bodyContent.optString("summary",null));
		response.put("MESSAGE", bodyContent.optString("description",null));

		return response;
	}

	@Override
	public void setConfigDetails(DataObject configDataObject) {
		try{
			// Returns silently on missing configuration, leaving every field and isValuesSet
			// unchanged.
			if(configDataObject==null || configDataObject.isEmpty() || !configDataObject.containsTable("ADSIncidentToolConfiguration")){
				return;
			}

			// Any exception from here on is logged and swallowed, so fields assigned before the
			// failure keep their new values while isValuesSet stays false.
			Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
			this.host = (String) r.get("SERVER_NAME");
			// The PORT column is read as a Long and narrowed to int.
			this.port = ((Long) r.get("PORT")).intValue();
			this.protocol = (String) r.get("PROTOCOL");
			this.username = (String) r.get("USERNAME");
			this.password = (String) r.get("PASSWORD");

			// Same BODY_FIELDS layout that getConfigDetails parses.
			JSONObject bodyContent = new JSONObject((String)r.get("BODY_FIELDS")).getJSONObject("fields");

			this.projectName = bodyContent.getJSONObject("project").optString("key",null);;
			this.issueType = bodyContent.getJSONObject("issuetype").optString("name",null);
			this.subject = bodyContent.optString("summary",null);
			this.message = bodyContent.optString("description",null);

			// The tool id comes from a second table in the same DataObject.
			r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
			this.tool_id = (Long) r.get("TOOL_ID");
			
			// Set before the default properties are read, so a failure in that lookup still leaves
			// the object marked as configured.
			this.isValuesSet = true;

			// Priority name, priority id and assignee are only overwritten when any selected
			// default properties exist; otherwise earlier values remain.
			JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
			if(selectedDefaultProperties.length()>0){
				this.selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value",null);
				this.selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value",null);
				this.selectedAssignee = selectedDefaultProperties.optString("ASSIGNEE_selected_server_value",null);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in JIRAServiceDeskManager.setConfigDetails method : ",e);
		}
	}

	@Override
	public String getAuthentication() throws Exception {	 
		String authentication = null;
		try{

			// A value already cached on the adapter wins; otherwise a Basic value is built from
			// username and password and written back to the adapter, so later calls reuse it.
			authentication =	(incidentManagementTicketDetailsAdapter!=null) ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
			authentication = authentication==null ? AuthenticationUtil.getBasicAuth(username, password) : authentication;
			if(incidentManagementTicketDetailsAdapter!=null)
			incidentManagementTicketDetailsAdapter.setAuthentication(authentication);

		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while JIRA Service Desk Basic Authentication : ",e);
		}
		return authentication;
	}

	@Override
	public StringEntity getBodyEntityToCreateTicket() {
		try {
			// Uses the per-ticket subject and message, not the stored templates that getRowMap
			// uses.
			return new StringEntity(getBodyContentToCreateTicket(projectName, issueType, ticketSubject, ticketMessage), "UTF-8");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in JIRAServiceDeskManager.getBodyEntity Method : ",e);
		}
		return null;
	}
	
	/**
	 * Builds the {"fields":{...}} create body. It serves both ticket creation and the BODY_FIELDS
	 * column, so whatever it writes is what getConfigDetails and setConfigDetails later parse.
	 */
	private String getBodyContentToCreateTicket(String projectName, String issueType, String subject, String message) {
		JSONObject body = new JSONObject();
		JSONObject fields = new JSONObject();
		JSONObject key = new JSONObject();
			key.put("key", projectName);
			fields.put("project", key);
			fields.put("summary", subject);
			fields.put("description", message);
			// Priority, assignee and component are added only when the adapter asks for default
			// properties and each value is non-null; otherwise the server's defaults apply.
			if(incidentManagementTicketDetailsAdapter!=null && incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded()){
				if(selectedPriorityId!=null) fields.put("priority", new JSONObject().put("id", selectedPriorityId));
				if(selectedAssignee!=null) fields.put("assignee", new JSONObject().put("name", selectedAssignee));
				if(componentName!=null) fields.put("components",new JSONArray().put(new JSONObject().put("name",componentName)));
			}
		// The key object is replaced rather than reused so that "project" keeps its own
		// {"key":...} object and "issuetype" gets a separate {"name":...}.
		key = new JSONObject();
		key.put("name", issueType);
		fields.put("issuetype", key);
		body.put("fields", fields);
		return body.toString();
	}

	private StringEntity getBodyEntityToCreateComponent() {
		try {
			// Body has the form {"name": componentName, "project": projectName}; it returns null
			// if building it throws.
			return  new StringEntity((new JSONObject().put("name",componentName)).put("project",projectName).toString(), "UTF-8");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in JIRAServiceDeskManager.getBodyEntityToCreateComponent Method : ",e);
		}
		return null;
	}

	@Override
	public Map<String, Object> getRowMap() {
		Map<String, Object> rowMap = new HashMap<String,Object>();
		rowMap.put("SERVER_NAME",this.host);
		rowMap.put("PORT", this.port);
		rowMap.put("PROTOCOL", this.protocol);
		rowMap.put("USERNAME", this.username);
		rowMap.put("PASSWORD", this.password);
		rowMap.put("AUTHENTICATION", "Basic");
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
		rowMap.put("API_URL","/rest/api/2/issue");
		// The stored body is built from the subject and message templates. Because it shares the
		// builder, it also carries priority, assignee and component when the adapter flag is set
		// at save time.
		rowMap.put("BODY_FIELDS", getBodyContentToCreateTicket(projectName,issueType,subject,message));
		return rowMap;
	}

	//Other Methods
	@Override
	public void setAndCheckPreviousOAuthConfig() throws Exception{
	}

	@Override
	public void handlePostSuccessfulConfiguration(JSONObject response) {
	}

	/**
	 * Waits by means of waitForRetry with a 1000 ms base and a 0.2 factor, then re-enters
	 * createTicket with one fewer retry. Each retry passes processResponse as false, so a success
	 * after a retry returns the short integration data rather than the full details.
	 */
	private IncidentTicketResponse retryCreateTicket(IncidentManagementInterface managerImpl, int retryCount) {
		TicketingToolsAPIHandlingUtil.waitForRetry(retryCount, 1000L, 0.2, TOOL_NAME);
		return createTicket(managerImpl, retryCount - 1, false);
	}

	@Override
	public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
		IncidentTicketResponse response = new IncidentTicketResponse();
		JSONObject responseJson = null;
		try{
			// The shared utility performs the POST using the getters of managerImpl; the returned
			// object is the one this method fills and returns.
			response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
			String data = response.getResponse();

			// A successful status is handled either by fully reading the issue or by building only
			// the ticket reference.
			if(response.getStatus())	{
				if(processResponse){
				responseJson = processResponse(managerImpl, data,isResolvedKeysNeeded);
				}
				else{
					responseJson = new JSONObject();
					JSONObject ticketResponse = new JSONObject(data);

					String ticketID = ticketResponse.optString("id");
					String key = ticketResponse.optString("key");

					String resourceURL = "$PROTOCOL://$HOST:$PORT/browse/$ID".replace("$PROTOCOL", this.protocol).replace("$HOST", this.host).replace("$PORT", ""+this.port).replace("$ID", key);

					JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL, tool_id);
					responseJson.put("integration_data", ticketInfoDetails.toString());
					responseJson.put("STATUS",IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
					response.setTicketID(ticketID);

				}
			}
			else{
				LOGGER.log(Level.SEVERE,"JIRA Service Desk Ticket creation failed "
						+ "StatusCode : {0},Content-type : {1}",new Object[] {response.getStatusCode(),response.getContentType()});
				// Parses the error and turns it into the standard error JSON; it throws when no
				// cause can be found, which lands in the generic catch below.
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType(), response.getResponseHeaders());
				// The user-facing text is nested twice as JSON strings: integration_data, then its
				// "error" field, then display_key.
				String errorMessage = (new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error"))).optString("display_key",null);

				// Matches the exact text produced by getProperMessage for an unknown component.
				boolean isComponentNotExist = errorMessage.equals("Invalid component name"); 
				boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage,IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());
				
				// getErrorMessage has already cleared the rejected priority id or assignee through
				// getInvalidAdvancedProperty and updated the stored defaults, so the cache is
				// dropped and one immediate retry without those values is made, with zero network
				// retries.
				if(incidentManagementTicketDetailsAdapter!=null && incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid){
					TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
					return createTicket(managerImpl, 0, processResponse);
				}

				// Example: the first failure reports "Invalid component name", so the component is
				// created, failed_count becomes 1 and the create is retried. If that retry fails
				// again, the else branch resets failed_count to 0 and reports the error.
				if(failed_count==0 && isComponentNotExist) {
					if(createNewComponent()) {
						failed_count++;
						return createTicket(managerImpl, numRetries, processResponse);
					}
					else{
						response.setError(errorMessage);
					}
				}
				else{
					// Any other error, or a second component failure, ends the attempt with the
					// error message set on the response.
					failed_count = 0;
					response.setError(errorMessage);
				}
			}
		} 
		catch(IOException e) {	
			LOGGER.log(Level.SEVERE,"IOException occurred while JIRA Service Desk Ticket Creation: ",e);
			// Only IOExceptions are retried, and only while numRetries is above 0. Once retries
			// run out, a creation failure response is returned.
			if(numRetries>0) { 
				return retryCreateTicket(managerImpl, numRetries);
			}
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(
					IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), 
					null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while JIRA Service Desk Ticket Creation: ",e);
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(
					IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), 
					null);

		}
		response.setResponseJSON(responseJson);
		return response;
	}

	@Override
	public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID,int numRetries) {
		JSONObject responseJson; 
		try{ 
			// The GET is made against the single-issue path; a success is expanded by
			// processResponse exactly as after creation.
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
			String data = response.getResponse();

			if(response.getStatus()) {
				LOGGER.log(Level.FINE,"JIRA Service Desk Ticket Details Fetched Successfully");
				responseJson = processResponse(managerImpl, data,isResolvedKeysNeeded);	
			}
			else{
				LOGGER.log(Level.SEVERE,"JIRA Service Desk Ticket Details Fetch failed . "
						+ "StatusCode : {0},Content-type : {1}",new Object[] {response.getStatusCode(),response.getContentType()});	
				responseJson = processErrorResponse(data, response.getStatusCode(),response.getContentType(), response.getResponseHeaders());
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in JIRAServiceDeskManager.getTicket : ",e);
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(
					IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), 
					null);
		}
		return responseJson;
	}

	@Override
	public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty,
			String valueToBeUpdated) {
		// Every update, whatever its property, is sent with the transitions path of the ticket.
		return JIRAUtil.updateTicket(managerImpl, ticketID, updateProperty, valueToBeUpdated,
				"/rest/api/2/issue/$ID/transitions".replace("$ID", ticketID));
	}

	private boolean createNewComponent(){

		boolean status = false;	
		try{
			// The component endpoint is reached directly with the configured protocol, host and
			// port rather than through the manager getters used elsewhere.
			URL url = new URL(protocol, host, port, "/rest/api/2/component");

			// No retries are requested (0); status is true only when the server reports success,
			// and exceptions are logged and give false.
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.executePostMethod(url, getRequestTimeOut(), getBodyEntityToCreateComponent(), getContentType(), getAuthHeader(), getAuthentication(),0,TOOL_NAME);
			if(response.getStatus()) {
				status = true;
			}
			else{
				LOGGER.log(Level.SEVERE,"JIRA OP Component creation failed. "
						+ "StatusCode : {0},Content-type : {1}",new Object[] {response.getStatusCode(),response.getContentType()});
			}

		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while creating component in JIRA OP : ",e);
		}
		return status;
	}

	@Override
	public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {
		JSONObject fullTicketDetails = new JSONObject();
		try{			

			JSONArray ticketDetailsArray = new JSONArray();
			JSONArray ticketDetailsResolvedArray = new JSONArray();
			List<JSONObject> ticketDetailsBody = new ArrayList<>();
			JSONObject responseJson = new JSONObject(data);

			String ticketID = responseJson.optString("id");
			String key = responseJson.optString("key");

			// A creation reply carries only id and key, so the full issue is fetched when "fields"
			// is absent and an id exists.
			if (!responseJson.has("fields") && ticketID.length() > 0) { 
				responseJson = JIRAUtil.getPropertyData(managerImpl, getFetchTicketAPI(ticketID)); 
			}

			// Without a "fields" object no detail entries are added, but the ticket reference
			// below is still built.
			JSONObject ticketData = responseJson != null ? responseJson.optJSONObject("fields") : null;

			if(ticketData!=null) {

				//Ticket ID
				JSONObject ticketField = new JSONObject().put("key","ticket_id")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage())
						.put("value",ticketID);
				// Entries are added in a fixed order (id, key, project, time zone, created,
				// updated, status, priority, assignee, subject, description), which is the order
				// passed on to addTicketResponseData.
				ticketDetailsBody.add(ticketField);

				//Ticket Key
				ticketField = new JSONObject().put("key","ticket_key")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_KEY.getMessage())
						.put("value",key);
				ticketDetailsBody.add(ticketField);

				JSONObject temp = ticketData.optJSONObject("project");

				//Ticket Project
				String projectName = temp==null ? null: temp.optString("name");
				ticketField = new JSONObject().put("key","project")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_PROJECT.getMessage())
						.put("value",projectName);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("creator");

				//Ticket Time Zone
				String timeZone = temp==null ? null: temp.optString("timeZone");
				ticketField = new JSONObject().put("key","time_zone")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_TIMEZONE.getMessage())
						.put("value",timeZone);
				ticketDetailsBody.add(ticketField);

				//Ticket Created Time
				String createdTime = JIRAUtil.convertJIRATimeToNormalTime(ticketData.optString("created"));
				ticketField = new JSONObject().put("key","created_time")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
						.put("value",createdTime);
				ticketDetailsBody.add(ticketField);

				//Ticket Last Update Time
				String lastUpdatedTime = JIRAUtil.convertJIRATimeToNormalTime(ticketData.optString("updated"));
				ticketField = new JSONObject().put("key","last_updated_time")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage())
						.put("value",lastUpdatedTime);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("status");

				//Ticket Status
				String statusName = temp==null ? null: temp.optString("name");
				ticketField = new JSONObject().put("key","status")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage())
						.put("value",statusName);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("priority");

				//Ticket Priority
				String priorityName = temp==null ? null: temp.optString("name");
				ticketField = new JSONObject().put("key","priority")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage())
						.put("value",priorityName);
				ticketDetailsBody.add(ticketField);

				temp = ticketData.optJSONObject("assignee");

				//Ticket Assignee
				String assigneeName = temp==null ? null: temp.optString("displayName");
				ticketField = new JSONObject().put("key","assignee")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage())
						.put("value",assigneeName);
				ticketDetailsBody.add(ticketField);


				//Ticket Subject
				String subject = ticketData.optString("summary");
				ticketField = new JSONObject().put("key","subject")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage())
						.put("value",subject);
				ticketDetailsBody.add(ticketField);

				//Ticket Description
				String description = ticketData.optString("description");
				ticketField = new JSONObject().put("key","description")
						.put("display_key",IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage())
						.put("value",description);
				ticketDetailsBody.add(ticketField);

			}

			// The browse link uses the issue key, not the numeric id; a key missing from the reply
			// becomes an empty string through optString.
			String resourceURL = "$PROTOCOL://$HOST:$PORT/browse/$ID".replace("$PROTOCOL", this.protocol).replace("$HOST", this.host).replace("$PORT", ""+this.port).replace("$ID", key);
			JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, resourceURL,tool_id);
			// Fills the plain array and, when resolved keys are requested, the resolved array as
			// well.
			TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray,ticketDetailsResolvedArray,ticketDetailsBody,isResolvedKeysNeeded,userId);
			ticketInfoDetails.put("details", ticketDetailsArray.toString());
			// Both arrays are stored as JSON strings, not nested arrays, inside integration_data,
			// which is itself stored as a string.
			if(isResolvedKeysNeeded){
				ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
			}
			fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
			fullTicketDetails.put("STATUS",IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);

			return fullTicketDetails;

		} catch(Exception e) { 
			LOGGER.log(Level.SEVERE,"Exception occurred while processing JIRA Service Desk Ticket response : ",e);
			throw e;
		}

	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		return processErrorResponse(data, statusCode, contentType, null);
	}

	public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception {

		try {

			String message = getErrorMessage(data, statusCode, contentType,responseHeaders);

			// An empty message means neither the JSON nor the HTML branch of getErrorMessage
			// recognised the reply, so the failure is reported by throwing instead of returning a
			// blank error.
			if(message.length() == 0) { 
				LOGGER.log(Level.SEVERE,"No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[] {statusCode,contentType});
				throw new Exception("No Cause for ticket failure found");
			}

			// The status code travels with the mapped message into the standard error JSON.
			return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message,null);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in JIRAServiceDeskManager.processErrorResponse method : ",e);
			throw e;
		}
	}

	/**
	 * Maps raw server error text to client status messages; anything unmatched passes through
	 * unchanged.
	 */
	private String getProperMessage(String message){
		
		switch(message){
		case "project is required":
			message=IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_PROJECT.getMessage();
			break;
		case "issue type is required":
			message=IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_ISSUE_TYPE.getMessage();
			break;
		// This case matches the issuetype text followed by the project text, as concatenated in
		// getErrorMessage when both fields are rejected.
		case "Could not find issuetype by id or name."+"project is required":
			message=IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_ISSUE_TYPE_AND_PROJECT.getMessage();
			break;
		default:
			break;
		}
		
		// Example: with componentName "Alerts", the server text "Component name 'Alerts' is not
		// valid" becomes "Invalid component name", which createTicket tests for.
		if(componentName != null && ("Component name '$KEY' is not valid".replace("$KEY", componentName)).equals(message)){
			message = "Invalid component name";
		}
		return message;
	}
	
	@Override
	public String getErrorMessage(String data, int statusCode, String contentType) {
		return getErrorMessage(data, statusCode, contentType, null);
	}

	private String getErrorMessage(String data, int statusCode, String contentType, Header[] responseHeaders) {
		String captchaHeaderValue=null;
		String message = "";
		String tempMsg=data;
		// The login-reason header is read only when headers are supplied; the three-argument
		// overload passes none.
		if(responseHeaders!=null){
			captchaHeaderValue = TicketingToolsHandlerUtils.getResponseHeaderValue(responseHeaders, "X-Seraph-LoginReason");
		}
		// JSON replies: the first entry of "errorMessages" wins; otherwise the per-field "errors"
		// object is examined.
		if(contentType!=null && contentType.contains("application/json")) {
			JSONObject responseJson = new JSONObject(data);
			JSONArray errorMessages = responseJson.optJSONArray("errorMessages");
			JSONObject error = responseJson.optJSONObject("errors");

			if(errorMessages!=null && errorMessages.length() > 0){
				Object errorMsg = errorMessages.opt(0);
				message = (errorMsg!=null) ? errorMsg.toString() : message;
			}
			else if(error!=null){
				// When default properties are in use, a rejected priority or assignee is recorded
				// in the stored defaults and reported with the DEFAULT_PROPS_INVALID_VALUE
				// message, which createTicket uses to retry.
				if(shouldUpdateDefaultProperties()){
					Map<String,String> fieldList = getInvalidAdvancedProperty(error);
					if(!fieldList.isEmpty()){
						TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList,Boolean.FALSE);
						message = IncidentManagementStatus.IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
					}
				}
				// Example: errors {"issuetype":"Could not find issuetype by id or
				// name.","project":"project is required"} concatenate to the string that
				// getProperMessage maps to the combined project and issue type message. A missing
				// key contributes an empty string.
				if(message.isEmpty()){
					if(error.has("components")){
						message = error.getString("components");
					}
					else{
						message = error.optString("issuetype");
						message += error.optString("project");
					}
				}
			}

		}
		else if(contentType!=null && contentType.contains("text/html")) {
			// HTML replies: an AUTHENTICATION_DENIED login-reason header signals a captcha-related
			// denial and is checked before the body text.
			if(captchaHeaderValue!=null && captchaHeaderValue.equals("AUTHENTICATION_DENIED")){
				message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_AUTHENTICATION_CAPTCHA_FAILURE.getMessage();
			}
			else if(tempMsg.contains("AUTHENTICATION_DENIED")||tempMsg.contains("AUTHENTICATED_FAILED")){
				message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
			}
			else if(statusCode==500 && tempMsg.contains("<h1>") && tempMsg.contains("</h1>")) {
				message = tempMsg.substring(tempMsg.indexOf("<h1>")+4, tempMsg.indexOf("</h1>"));
			}
		}


		LOGGER.log(Level.SEVERE,"Ticket Error Message : {0}",message);
		// Logging happens before mapping, so the log shows the raw server text.
		message = getProperMessage(message);
		return message;
	}

	private boolean shouldUpdateDefaultProperties() {
		// Boolean.TRUE.equals makes a null return from the adapter count as false.
		return incidentManagementTicketDetailsAdapter != null
				&& Boolean.TRUE.equals(incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded());
	}
	
	@Override
	public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties,JSONObject selectedDefaultProperties) {
		// Both responses are removed so the scheme list is not treated as a property of its own,
		// and PRIORITY is put back holding only the priorities allowed for the project.
		IncidentTicketResponse prioritySchemeResponse = properties.remove("priority_scheme");
		IncidentTicketResponse priorityResponse = properties.remove("PRIORITY");
		JSONArray priorityListForProject = getPrioritiesBasedOnProjectScheme(prioritySchemeResponse, priorityResponse);
		// The filtered list replaces the raw priority reply text in the same response object.
		priorityResponse.setResponse(priorityListForProject.toString());
		properties.put("PRIORITY", priorityResponse);
		return JIRAUtil.processDefaultPropertiesResponse(managerImpl, properties, selectedDefaultProperties);
	}

	private JSONArray getPrioritiesBasedOnProjectScheme(IncidentTicketResponse prioritySchemeResponse,IncidentTicketResponse priorityResponse) {
		JSONArray priorityListForProject = new JSONArray();
		// If either request failed, an empty array is returned.
		if(prioritySchemeResponse.getStatus() && priorityResponse.getStatus()){ 
			List<Object> optionIdsList = null;
			JSONArray prioritySchemesArr =  new JSONObject(prioritySchemeResponse.getResponse()).optJSONArray("schemes");
			JSONArray prioritiesArr = new JSONArray(priorityResponse.getResponse());
			// The first scheme whose projectKeys contains the configured project supplies the
			// allowed option ids; later schemes are not checked.
			if(prioritySchemesArr != null && prioritySchemesArr.length()>0){
				for(int schemeId=0;schemeId<prioritySchemesArr.length();++schemeId){
					JSONObject schemeObj = prioritySchemesArr.getJSONObject(schemeId);
					List<Object> projectKeysList = schemeObj.getJSONArray("projectKeys").toList();
					if(projectKeysList.contains(projectName)){
						optionIdsList = schemeObj.getJSONArray("optionIds").toList();
						break;
					}
				}
			}
			// When no scheme names the project, or its option list is empty, every priority is
			// returned unfiltered.
			if(optionIdsList == null || optionIdsList.isEmpty()){
				priorityListForProject = prioritiesArr;
			}
			else{
				for(int priorityId=0;priorityId<prioritiesArr.length();++priorityId){
					JSONObject priorityObj = prioritiesArr.getJSONObject(priorityId);
					// Priorities are kept in their original order when their "id" is among the
					// scheme option ids.
					if(optionIdsList.contains(priorityObj.get("id"))){
						priorityListForProject.put(priorityObj);
					}
				}			}
		}
		return priorityListForProject;
	}

	private JSONArray getAllPrioritiesList() {
		// Makes the same two requests that getDefaultPropertiesAPI lists and filters them by
		// project scheme.
		IncidentTicketResponse prioritySchemeResponse = getPropertyList("/rest/api/2/priorityschemes?expand=schemes.projectKeys");
		IncidentTicketResponse priorityResponse = getPropertyList("/rest/api/2/priority");
		return getPrioritiesBasedOnProjectScheme(prioritySchemeResponse, priorityResponse);
	}
	
	private IncidentTicketResponse getPropertyList(String endPoint) {
		IncidentTicketResponse response=null;
		try{
			// Authentication comes from getAuthentication, which may reuse the value cached on the
			// adapter.
			URL url = new URL(getProtocol(),getHost(),getPort(),endPoint);
			response = TicketingToolsAPIHandlingUtil.executeGetMethod(url, getAuthHeader(), getAuthentication(), 0,getToolName());
			// A failed status is only logged; the response is still returned. It is null when an
			// exception occurs.
			if(!response.getStatus()){
				LOGGER.log(Level.SEVERE, "JIRA Ticket Property List Fetch failed....Status Call Response : {0}",  response.getResponse());
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskManager.getPropertyList method : ", e);
		}
		return response;
	}
	
	/**
	 * Collects, by their stored names, the priority id and assignee that the server rejected, and
	 * clears them on this instance so the next create body leaves them out; other error keys are
	 * ignored.
	 */
	private Map<String, String> getInvalidAdvancedProperty(JSONObject error) {
		Map<String,String> fieldList = new HashMap<>();
		Iterator<String> keys = error.keys();
		while(keys.hasNext()){
			String field = keys.next();
			if("priority".equals(field)){
				fieldList.put("PRIORITY", this.selectedPriorityId);
				// Cleared after being recorded, so the map keeps the rejected value while the
				// field no longer sends it.
				this.selectedPriorityId = null;
				continue;
			}
			if("assignee".equals(field)){
				fieldList.put("ASSIGNEE", this.selectedAssignee);
				this.selectedAssignee = null;
			}
		}
		return fieldList;
	}
}
