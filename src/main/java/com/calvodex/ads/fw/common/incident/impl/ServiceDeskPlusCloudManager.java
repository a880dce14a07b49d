/*
 * Talks to a cloud help-desk portal's v3 request API: it checks settings by creating a test ticket
 * and then closing it, saves them to the configuration tables, and later creates, fetches and
 * updates tickets through the shared ticketing helpers. Settings come either from a request JSON
 * (extractFields) or from a stored configuration row (the setConfigDetails methods). Every URL,
 * header and body built afterwards reads the same instance fields. The API_URL and BODY_FIELDS
 * formats written by setRowValues are the ones parsed back on loading, so both sides must change
 * together. Ticket creation retries on some error codes after a wait, and resends without a
 * default property the portal rejected.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementClientFields;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementClientStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementServerStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.incident.ServiceDeskPlusUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsAPIHandlingUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsDBUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsHandlerUtils;
import com.calvodex.ads.fw.common.incident.TicketingToolsResponseHandlerUtils;
import com.calvodex.ads.fw.common.util.HttpClientUtil;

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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to a cloud ServiceDesk Plus portal; keeps the connection fields as instance state, so
 * one instance should not be shared by concurrent callers.
 */
public class ServiceDeskPlusCloudManager implements IncidentManagementInterface, IncidentManagementConstants {
	
	/**
	 * Holds the data-centre key that getSDPODProtocol and getSDPODURL turn into a protocol and
	 * host. The stored SERVER_NAME column holds the host instead, and loaders convert it back with
	 * getSDPODDataCenter.
	 */
	private String dataCenter = null;
 	private String portal = null;
 	private String subject = null;
 	private String message = null;
 	private String apikey = null;
 	/**
 	 * Passed on to the shared helpers that build the error texts for status code 4012 and for
 	 * template errors.
 	 */
 	private Boolean isMessageNeedsToBeResolved = Boolean.FALSE;
 	
 	/**
 	 * Filled by setTestMessage before each connection test and kept apart from subject and
 	 * message, so a test ticket never uses the configured macros.
 	 */
 	private String test_subject = "";
 	private String test_message = "";
 	
 	private void setTestMessage(ADSResourceBundle rb) {
 		test_subject = IncidentManagementUtil.getTestSubject(rb);
 		test_message = IncidentManagementUtil.getTestMessage(rb);
 	}
 	
 	/**
 	 * A null request leaves every field as it was; testConnection(rb) relies on this after loading
 	 * the stored settings.
 	 */
 	public void extractFields(JSONObject request) {
	 	if(request != null) {
	 		this.dataCenter = request.optString("SERVER_NAME",null);
		 	// An absent PORTAL falls back to "itdesk"; the other fields stay null when missing.
		 	this.portal = request.optString("PORTAL","itdesk");
		 	this.apikey = request.optString("APIKEY",null);
		 	this.subject = request.optString("SUBJECT",null);
		 	this.message = request.optString("MESSAGE",null);
	 	}
 	}
	
	@Override
	public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
		this.isMessageNeedsToBeResolved = isMessageNeedsToBeResolved;
	}

	@Override
	public Boolean getIsMessageNeedsToBeResolved() {
		return this.isMessageNeedsToBeResolved;
	}

	/**
	 * Rebuilds the form values from the stored row: the stored host is mapped back to a
	 * data-centre key, and subject and message are read out of BODY_FIELDS. The API key is not
	 * included, and an empty object comes back when there is no row.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			String serverName = (String)r.get("SERVER_NAME");
			String apiURL = (String)r.get("API_URL");
			response.put("SERVER_NAME",IncidentManagementUtil.getSDPODDataCenter(serverName));
			// API_URL is stored as "/app/<portal>/api/v3/requests", so splitting on "/" gives ["",
			// "app", "<portal>", ...] and index 2 is the portal name.
			response.put("PORTAL", apiURL.split("/")[2]);
			
			String bodyFields = (String)r.get("BODY_FIELDS");
			// BODY_FIELDS holds "input_data=" followed by JSON, so only the text from the first
			// "{" to the last "}" is parsed.
			JSONObject input = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1));
			// getJSONObject throws when the stored JSON has no "request" object, and the exception
			// propagates to the caller.
			response.put("SUBJECT", input.getJSONObject("request").optString("subject",null));
			response.put("MESSAGE", input.getJSONObject("request").optString("description",null));
		}
		return response;
	}
	
	/**
	 * Loads the stored settings into the fields; the API key comes from the PASSWORD column.
	 * Leaves the fields unchanged when no configuration row exists.
	 */
	private void setConfigDetails() throws Exception {
		DataObject dobj = getConfigDO();
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			this.dataCenter = IncidentManagementUtil.getSDPODDataCenter((String)r.get("SERVER_NAME"));
			String apiURL = (String)r.get("API_URL");
			// Same split as in getConfigDetails; for example "/app/itdesk/api/v3/requests" yields
			// "itdesk".
			this.portal = apiURL.split("/")[2];
			this.apikey = (String)r.get("PASSWORD");
		}
	}
	
	/**
	 * Creates a real ticket with the test subject and message, then closes it. A null request
	 * keeps the fields already loaded, which the stored-configuration overload relies on.
	 */
	public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception {
		// Fields from a non-null request override any settings loaded earlier, before the URL and
		// headers are built from them.
		this.extractFields(request);
		this.setTestMessage(rb);
		CloseableHttpResponse response = null;
		CloseableHttpResponse updateResponse = null;
		try {
			// The body is {"request":{"subject":…,"status":{"name":"Open"},"description":…}}, sent
			// as the single form field input_data.
			JSONObject inputData = new JSONObject();
			JSONObject requestData = new JSONObject();
			JSONObject status = new JSONObject();
			status.put("name", "Open");
			requestData.put("subject", this.test_subject);
			requestData.put("status", status);
			requestData.put("description", this.test_message);
			inputData.put("request", requestData);
			// The portal is substituted into the path, so portal "itdesk" gives
			// /app/itdesk/api/v3/requests on the data centre's host.
			URL serverUrl = new URL(IncidentManagementUtil.getSDPODProtocol(this.dataCenter), IncidentManagementUtil.getSDPODURL(this.dataCenter), "/app/$PORTAL/api/v3/requests".replace("$PORTAL", this.portal));
			HttpPost method = new HttpPost(serverUrl.toString());
			// Only the socket read timeout is set here, at 10 seconds.
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			method.setHeader("Accept", "application/vnd.calvodex.sdp.v3+json");
			// The API key is sent as the bare Authorization header value.
			method.setHeader("Authorization", this.apikey);
            params.add(new BasicNameValuePair("input_data", inputData.toString()));
            method.setEntity(new UrlEncodedFormEntity(params));
            // Uses the shared concurrent client; the response is closed in the finally block.
            response = HttpClientUtil.getConcurrentHttpClient().execute(method);
            // The reply must be JSON. A body that cannot be parsed throws, and the catch reports a
            // failed connection.
            JSONObject responseJson = new JSONObject(EntityUtils.toString(response.getEntity()));
            IncidentManagementUtil.log("SDP Cloud Ticket Creation Response : "+responseJson.toString());
            // Only status_code 2000 counts as a successful creation; anything else returns false.
            if(responseJson.getJSONObject("response_status").getInt("status_code") == 2000) {
            	// Close the test ticket that was just created
            	serverUrl = new URL(IncidentManagementUtil.getSDPODProtocol(this.dataCenter), IncidentManagementUtil.getSDPODURL(this.dataCenter), "/app/$PORTAL/api/v3/requests/$ID".replace("$PORTAL", this.portal).replace("$ID", responseJson.getJSONObject("request").optString("id", null)));
            	HttpPut updateMethod = new HttpPut(serverUrl.toString());
            	inputData = new JSONObject();
    			requestData = new JSONObject();
    			status = new JSONObject();
    			status.put("name", "Closed");
    			requestData.put("status", status);
    			inputData.put("request", requestData);
    			updateMethod.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
    			updateMethod.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
    			updateMethod.setHeader("Accept", "application/vnd.calvodex.sdp.v3+json");
    			updateMethod.setHeader("Authorization", this.apikey);
    			params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("input_data", inputData.toString()));
    			updateMethod.setEntity(new UrlEncodedFormEntity(params));
    			updateResponse = HttpClientUtil.getConcurrentHttpClient().execute(updateMethod);
    			responseJson = new JSONObject(EntityUtils.toString(updateResponse.getEntity()));
    			// Both branches return true, because creating the ticket already proved the
    			// connection; a failed close is only logged.
    			if(responseJson.getJSONObject("response_status").getInt("status_code") == 2000) {
					return true;
				}else{
					IncidentManagementUtil.log("SDP Cloud Ticket Deletion Failed");
					return true;
				}
            }else{
            	IncidentManagementUtil.log("SDP Cloud Ticket Creation Failed");
            	return false;
            }
    	} catch(Exception e) {
    		IncidentManagementUtil.log("Exception occured while SDP Cloud Ticket Creation : ",e);
    		return false;
    	}finally {
			if(response != null) {
    			response.close();
    		}
    		// updateResponse stays null when creation failed, so only the responses actually
    		// received are closed.
    		if(updateResponse != null) {
    			updateResponse.close();
    		}
		}
	}

	/**
	 * The result's STATUS is CONNECTION_FAILED when the test fails, SUCCESS after the
	 * configuration row is written, and UNABLE_TO_UPDATE when the tool row is missing.
	 */
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
		JSONObject response = new JSONObject();
		// Nothing is saved unless a test ticket can be created with the submitted values.
		boolean status = testConnection(request, rb);
		if(!status) {
			response.put("STATUS", "CONNECTION_FAILED");
			return response;
		}
		DataObject dobj = this.getConfigDO();
		// Without the tool row there is no TOOL_ID to link to, so the save reports
		// UNABLE_TO_UPDATE.
		if(dobj.containsTable("ADSIncidentManagementCenter")) {
			Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
			if(dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// The earlier configuration is removed by its id, and the same row is then
				// overwritten in place. CONFIG_ID therefore stays the same, and this branch adds
				// no new link row.
				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long)detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			}else {
				// With no configuration row yet, there is no id to pass, so null is given.
				IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
				// CONFIG_ID is read only after updateConfigDO, when the persisted row carries its
				// generated id.
				Long configID = (Long)detailsRow.get("CONFIG_ID");
				//Adding config ID to tool vs config details table
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID",toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID",configID);
				dobj.addRow(r);
				// A second update is needed to persist the link row, which could only be built
				// once the generated CONFIG_ID was known.
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS");
			return response;
		}
		response.put("STATUS", "UNABLE_TO_UPDATE");
		return response;
	}
	
	/**
	 * Every load and save uses the configuration stored under the same key as TOOL_NAME.
	 */
	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("SERVICE_DESK_CLOUD");
	}
	
	/**
	 * The stored API_URL must keep the "/app/<portal>/" shape that getConfigDetails and
	 * setConfigDetails split on.
	 */
	private void setRowValues(Row r) {
		if(r != null) {
			
			// SERVER_NAME stores the host rather than the data-centre key; the loaders convert it
			// back with getSDPODDataCenter.
			r.set("SERVER_NAME", IncidentManagementUtil.getSDPODURL(this.dataCenter));
			r.set("PROTOCOL", IncidentManagementUtil.getSDPODProtocol(this.dataCenter));
			// The API key lives in PASSWORD and is sent as a header, so no tokens or separate
			// authentication scheme are stored.
			r.set("AUTH_TOKENS", null);
			r.set("API_URL", "/app/$PORTAL/api/v3/requests".replace("$PORTAL", this.portal));
			r.set("PASSWORD", this.apikey);
			r.set("AUTHENTICATION", "None");
			r.set("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
			// BODY_FIELDS is built from the configured subject and message, not from the test
			// values.
			r.set("BODY_FIELDS",getBodyContent());
		}
	}
	
	/**
	 * Yields "input_data=" followed by the request JSON; if building the JSON throws, only the
	 * prefix comes back. org.json drops keys put with a null value, so subject "Alert" with a null
	 * message stores no description, and the loaders then read the description as null.
	 */
	private String getBodyContent() {
		String content = "input_data=";
		try {
			JSONObject inputData = new JSONObject();
			JSONObject requestData = new JSONObject();
			JSONObject status = new JSONObject();
			status.put("name", "Open");
			requestData.put("subject", this.subject);
			requestData.put("status", status);
			requestData.put("description", this.message);
			inputData.put("request", requestData);
			content += inputData.toString();
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.getBodyContent Method : ", e);
		}
		return content;
	}

	/**
	 * Reloads the stored settings, runs the test with them, and records the result in
	 * CONNECTION_STATUS on a configuration object fetched separately.
	 */
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
		this.setConfigDetails();
		DataObject dobj = this.getConfigDO();
		// Passing null makes the test use the stored settings loaded just above.
		boolean connectionStatus = this.testConnection(null, rb);
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS",connectionStatus);
			dobj.updateRow(r);
		}
		// Runs even when no configuration row was found.
		IncidentManagementUtil.updateConfigDO(dobj);
		return connectionStatus;
	}

	/**
	 * Must match the key used by getConfigDO; it also labels the retry waits.
	 */
	private static final String TOOL_NAME = "SERVICE_DESK_CLOUD";
	/**
	 * Both values are handed to waitForRetry by retryCreateTicket, which turns them into the wait
	 * before each retry.
	 */
	private static final long RETRY_AFTER_DURATION = 310000;
	private static final double JITTER_MULTIPLIER = 0.01;

	/**
	 * The texts of the ticket being created. setTicketSubjectAndMessage sets them and
	 * getBodyEntityToCreateTicket reads them.
	 */
	private String ticketSubject = "";
	private String ticketMessage = "";

	/**
	 * selectedPriority holds the client-side name, while the *Id fields hold server ids. The ids
	 * come from the stored defaults, and getInvalidAdvancedProperty clears one when the portal
	 * rejects it.
	 */
	private String selectedPriority = null;
	private String selectedPriorityId = null;
	private String selectedImpactId = null;
	private String selectedUrgencyId = null;
	private String selectedAssigneeId = null;

	/**
	 * Read from the tool-to-configuration link row and passed into every ticket body built for the
	 * caller.
	 */
	private Long tool_id;

	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;

	/**
	 * Reset on every createTicket call from its numRetries argument.
	 */
	private boolean isRetryOpted = false;

	/**
	 * Becomes true only after setConfigDetails(DataObject) has loaded a row, including its link
	 * row.
	 */
	private Boolean isValuesSet = false;

	/**
	 * Stays -1 until setUserPreferenceProperties is called; it is passed to addTicketResponseData
	 * when details are built.
	 */
	private Long userId = (long) -1;

	/**
	 * Decides whether processResponse also adds the details_resolved_arr array.
	 */
	private Boolean isResolvedKeysNeeded = false;

	// The host and protocol follow the configured data centre; nothing is known before one is set.
	@Override
	public String getProtocol() {
		return this.dataCenter == null ? null : IncidentManagementUtil.getSDPODProtocol(this.dataCenter);
	}

	@Override
	public String getHost() {
		return this.dataCenter == null ? null : IncidentManagementUtil.getSDPODURL(this.dataCenter);
	}

	@Override
	public String getDomain() {
		return null;
	}

	// -1 leaves the port out of the URL, so the protocol's default port is used.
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

	// The API key is sent as it is; there is no OAuth step to run before a test.
	@Override
	public boolean getIsBasicAuth() {
		return true;
	}

	@Override
	public String getToolName() {
		return TOOL_NAME;
	}

	/**
	 * Prefixes an API path with the portal; portal "itdesk" and "/api/v3/priorities" give
	 * "/app/itdesk/api/v3/priorities". The portal must be set first, because String.replace throws
	 * NullPointerException on a null replacement.
	 */
	private String getPortalAPI(String api) {
		return "/app/$PORTAL".replace("$PORTAL", this.portal) + api;
	}

	@Override
	public String getCreateTicketAPI() {
		return getPortalAPI("/api/v3/requests");
	}

	@Override
	public String getFetchTicketAPI(String id) {
		// The id is substituted as it is, without URL encoding.
		return getPortalAPI("/api/v3/requests/$ID".replace("$ID", id));
	}

	@Override
	public String getCommentAPI(String id) {
		return getPortalAPI("/api/v3/requests/$ID/notes".replace("$ID", id));
	}

	/**
	 * The LinkedHashMap keeps the order PRIORITY, IMPACT, URGENCY, ASSIGNEE. The assignee query
	 * carries URL-encoded parameters; if encoding failed, the catch would only log and ASSIGNEE
	 * would be left out.
	 */
	@Override
	public Map<String, String> getDefaultPropertiesAPI() {
		Map<String, String> defaultPropertiesAPI = new LinkedHashMap<>();
		defaultPropertiesAPI.put("PRIORITY", getPortalAPI("/api/v3/priorities"));
		defaultPropertiesAPI.put("IMPACT", getPortalAPI("/api/v3/impacts"));
		defaultPropertiesAPI.put("URGENCY", getPortalAPI("/api/v3/urgencies"));
		try {
			defaultPropertiesAPI.put("ASSIGNEE", getPortalAPI("/api/v3/requests/technician?input_data=$PARAMS".replace("$PARAMS", URLEncoder.encode(ServiceDeskPlusManager.ASSIGNEES_PARAMS, "UTF-8"))));
		}catch(UnsupportedEncodingException e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.getDefaultPropertiesAPI : ", e);
		}
		return defaultPropertiesAPI;
	}

	/**
	 * Status and priority updates use the same request endpoint; the body decides which field
	 * changes.
	 */
	@Override
	public String getUpdateStatusAPI(String id) {
		return getPortalAPI("/api/v3/requests/$ID".replace("$ID", id));
	}

	@Override
	public String getUpdatePriorityAPI(String id) {
		return getPortalAPI("/api/v3/requests/$ID".replace("$ID", id));
	}

	// Same header as testConnection: the API key is the bare Authorization value.
	@Override
	public String getAuthHeader() {
		return "Authorization";
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded; charset=utf-8";
	}

	@Override
	public StringEntity getURLEncodedBody(String content) {
		return ServiceDeskPlusUtil.getBodyEntityForSDP(content);
	}

	/**
	 * Comments are added with PUT to the notes endpoint from getCommentAPI.
	 */
	@Override
	public String getAddCommentRequestMethod() {
		return "PUT";
	}

	// The same 10 second socket timeout that testConnection sets.
	@Override
	public int getRequestTimeOut() {
		return 10000;
	}

	/**
	 * The configured subject and message templates, as loaded or submitted.
	 */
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
		return ServiceDeskPlusManager.COMMENT_BODY;
	}

	/**
	 * The shared body templates; updateTicket replaces their $PRIORITY and $STATUS placeholders.
	 */
	@Override
	public String getPriorityUpdateBody() {
		return ServiceDeskPlusManager.PRIORITY_UPDATE_BODY;
	}

	@Override
	public String getStatusUpdateBody() {
		return ServiceDeskPlusManager.STATUS_UPDATE_BODY;
	}

	/**
	 * The raw API key, used as the value of the header named by getAuthHeader.
	 */
	@Override
	public String getAuthentication() {
		return this.apikey;
	}

	@Override
	public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
		this.ticketSubject = ticketSubject;
		this.ticketMessage = ticketMessage;
		// A severity passed in additionalProps overrides the configured priority; the list is
		// fetched again only when the severity changes.
		if(additionalProps != null && additionalProps.has("severity")) {
			String additionalSeverity = additionalProps.getString("severity");
			if(!additionalSeverity.equals(selectedPriority)) {
				selectedPriority = additionalSeverity;
				// getPropertyList returns an empty array when the fetch fails, and the id is then
				// looked up in that array.
				JSONArray prioritiesList = getPropertyList(getPortalAPI("/api/v3/priorities"), "priorities");
				selectedPriorityId = TicketingToolsHandlerUtils.getPropertyValueFromArray(prioritiesList, "name", "id", selectedPriority);
			}
		}
	}

	@Override
	public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
	}

	/**
	 * Only the user id is kept; the time zone and locale are not stored.
	 */
	@Override
	public void setUserPreferenceProperties(final Long userId, final TimeZone timeZone, final Locale locale) {
		this.userId = userId;
	}

	@Override
	public void setIsResolvedKeysNeeded(final boolean isResolvedKeysNeeded) {
		this.isResolvedKeysNeeded = isResolvedKeysNeeded;
	}

	/**
	 * Loads the stored settings of the given configuration; the API key comes from the PASSWORD
	 * column and the macros from BODY_FIELDS, read the same way as getConfigDetails does.
	 */
	@Override
	public void setConfigDetails(DataObject configDataObject) {
		try {
			if(configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
				Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
				this.dataCenter = IncidentManagementUtil.getSDPODDataCenter((String)r.get("SERVER_NAME"));
				String apiURL = (String)r.get("API_URL");
				this.portal = apiURL.split("/")[2];
				this.apikey = (String)r.get("PASSWORD");
				String bodyFields = (String)r.get("BODY_FIELDS");
				JSONObject input = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1));
				this.subject = input.getJSONObject("request").optString("subject", null);
				this.message = input.getJSONObject("request").optString("description", null);

				// If the link row is missing or unreadable, the catch logs the error. The
				// connection fields set above stay set, while isValuesSet remains false.
				r = configDataObject.getFirstRow("ADSIncidentToolVsConfig");
				this.tool_id = (Long)r.get("TOOL_ID");
				this.isValuesSet = true;

				// The stored selections use keys such as "PRIORITY_selected_server_value". When
				// none are stored, earlier selections on this instance are kept.
				JSONObject selectedDefaultProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
				if(selectedDefaultProperties.length() > 0) {
					this.selectedPriority = selectedDefaultProperties.optString("PRIORITY_selected_client_value", null);
					this.selectedPriorityId = selectedDefaultProperties.optString("PRIORITY_selected_server_value", null);
					this.selectedImpactId = selectedDefaultProperties.optString("IMPACT_selected_server_value", null);
					this.selectedUrgencyId = selectedDefaultProperties.optString("URGENCY_selected_server_value", null);
					this.selectedAssigneeId = selectedDefaultProperties.optString("ASSIGNEE_selected_server_value", null);
				}
			}
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.setConfigDetails method : ", e);
		}
	}

	@Override
	public StringEntity getBodyEntityToCreateTicket() {
		// Returns null when building the body fails; the exception is only logged.
		try {
			return ServiceDeskPlusUtil.getBodyEntityForSDP(getBodyContentToCreateTicket(this.ticketSubject, this.ticketMessage));
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.getBodyEntityToCreateTicket Method : ", e);
			return null;
		}
	}

	// The request fields of getBodyContent, with the resolved subject and message, plus the
	// default properties when the adapter asks for them.
	private String getBodyContentToCreateTicket(String subject, String message) {
		JSONObject inputData = new JSONObject();
		JSONObject requestData = new JSONObject();
		JSONObject status = new JSONObject();
		status.put("name", "Open");
		requestData.put("subject", subject);
		requestData.put("status", status);
		requestData.put("description", message);
		// Default properties are added only when an adapter is set and asks for them. Each id is
		// added only when non-null, nested as {"id":…}. For example, priority id "p1" with the
		// others null adds just "priority":{"id":"p1"}.
		if(this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded()) {
			if(this.selectedPriorityId != null) {
				requestData.put("priority", new JSONObject().put("id", this.selectedPriorityId));
			}
			if(this.selectedAssigneeId != null) {
				requestData.put("technician", new JSONObject().put("id", this.selectedAssigneeId));
			}
			if(this.selectedUrgencyId != null) {
				requestData.put("urgency", new JSONObject().put("id", this.selectedUrgencyId));
			}
			if(this.selectedImpactId != null) {
				requestData.put("impact", new JSONObject().put("id", this.selectedImpactId));
			}
		}
		inputData.put("request", requestData);
		return inputData.toString();
	}

	// The same values that setRowValues writes.
	@Override
	public Map<String, Object> getRowMap() {
		Map<String, Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME", IncidentManagementUtil.getSDPODURL(this.dataCenter));
		rowMap.put("PROTOCOL", IncidentManagementUtil.getSDPODProtocol(this.dataCenter));
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("API_URL", "/app/$PORTAL/api/v3/requests".replace("$PORTAL", this.portal));
		rowMap.put("PASSWORD", this.apikey);
		rowMap.put("AUTHENTICATION", "None");
		rowMap.put("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
		rowMap.put("BODY_FIELDS", getBodyContent());
		return rowMap;
	}

	// API key authentication: there is no stored OAuth configuration to check.
	@Override
	public void setAndCheckPreviousOAuthConfig() throws Exception {}

	/**
	 * No follow-up work is needed after a successful configuration.
	 */
	@Override
	public void handlePostSuccessfulConfiguration(JSONObject response) {}

	// Link to the request in the portal's web client.
	private String getTicketURL(String ticketID) {
		return "$PROTOCOL://$HOST/app/$PORTAL/WorkOrder.do?woMode=viewWO&woID=$ID".replace("$PROTOCOL", getProtocol().toLowerCase()).replace("$HOST", getHost()).replace("$PORTAL", this.portal).replace("$ID", ticketID);
	}

	@Override
	public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
		IncidentTicketResponse response = new IncidentTicketResponse();
		String errorMessage;
		JSONObject responseJson;
		try {
			this.isRetryOpted = numRetries > 0;
			// The shared helper sends the creation request and returns the response object this
			// method fills in and returns.
			response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
			String data = response.getResponse();
			if(response.getStatus()) {
				if(processResponse) {
					// With processResponse set, full ticket details are built. Otherwise only the
					// id, the web link and a success status are returned, which is all a retry
					// path needs.
					responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
				}else {
					responseJson = new JSONObject();
					JSONObject responseObj = new JSONObject(data).optJSONObject("request");
					// A reply without a "request" object gives an empty ticket id.
					String ticketID = responseObj != null ? responseObj.optString("id") : "";
					JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, getTicketURL(ticketID), this.tool_id);
					responseJson.put("integration_data", ticketInfoDetails.toString());
					responseJson.put("STATUS", IncidentManagementServerStatus.STATUS_SUCCESS);
					response.setTicketID(ticketID);
				}
			}else {
				IncidentManagementUtil.log(Level.SEVERE, "SDP Cloud Ticket creation failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
				String contentType = response.getContentType();
				// processErrorResponse throws when no error text can be found, and the catch then
				// turns that into the generic creation failure.
				responseJson = processErrorResponse(data, response.getStatusCode(), contentType);
				// integration_data and its "error" member are both JSON strings, so each is parsed
				// before display_key is read.
				errorMessage = new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null);
				// Matches only when handle4001TicketStatus has reported a rejected default
				// property, which it does after clearing that property's id.
				boolean isDefaultPropertyInvalid = TicketingToolsResponseHandlerUtils.checkInvalidDefaultProperty(errorMessage, IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage());
				// With retries opted and a JSON reply, only the retry codes are checked; the
				// default-property resend in the else branch is not reached on this path.
				if(this.isRetryOpted && contentType != null && contentType.contains("application/json")) {
					JSONObject responseStatus = new JSONObject(data).getJSONObject("response_status");
					long ticketStatusCode = responseStatus.optLong("status_code");
					// Retries on 4015 (too many requests) or on 4000 whose first message is 4001.
					if(ticketStatusCode == 4015L || (ticketStatusCode == 4000L && responseStatus.optJSONArray("messages").optJSONObject(0).optLong("status_code") == 4001L)) {
						if(numRetries > 0) {
							return retryCreateTicket(managerImpl, numRetries);
						}
					}
				}else {
					if(this.incidentManagementTicketDetailsAdapter != null && this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded() && isDefaultPropertyInvalid) {
						// Drops the cached configuration data, then resends with zero retries. The
						// rejected id has already been cleared, so the resent body leaves that
						// property out.
						TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
						return createTicket(managerImpl, 0, processResponse);
					}
				}
				// Reached when neither a retry nor a resend returned early; the error's display
				// key becomes the reported error.
				response.setError(errorMessage);
			}
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured while SDP Cloud Ticket Creation : ", e);
			errorMessage = IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage();
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(errorMessage, null);
		}
		// Every path that does not return early sets responseJson before it is attached here.
		response.setResponseJSON(responseJson);
		return response;
	}

	/**
	 * Waits, then creates again with one retry fewer and with processResponse false, whatever the
	 * first caller asked for. For example, 3 retries wait with 3, then call createTicket with 2,
	 * and the chain stops once a call has 0.
	 */
	private IncidentTicketResponse retryCreateTicket(IncidentManagementInterface managerImpl, int retryCount) {
		TicketingToolsAPIHandlingUtil.waitForRetry(retryCount, RETRY_AFTER_DURATION, JITTER_MULTIPLIER, TOOL_NAME);
		return createTicket(managerImpl, retryCount - 1, false);
	}

	@Override
	public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
		JSONObject responseJson;
		try {
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, getFetchTicketAPI(ticketID));
			String data = response.getResponse();
			if(response.getStatus()) {
				IncidentManagementUtil.log(Level.FINE, "SDP Cloud Ticket Details Fetched Successfully");
				responseJson = processResponse(managerImpl, data, this.isResolvedKeysNeeded);
			}else {
				IncidentManagementUtil.log(Level.SEVERE, "SDP Cloud Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
			}
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.getTicket method : ", e);
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
		}
		return responseJson;
	}

	@Override
	public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
		JSONObject ticketResponse = null;
		StringEntity updateBodyEntity = null;
		String apiEndPoint = null;
		// An unknown property leaves both the body and the endpoint null, and they are passed to
		// updateData as they are.
		switch(updateProperty) {
			case "STATUS":
				updateBodyEntity = ServiceDeskPlusUtil.getBodyEntityForSDP(managerImpl.getStatusUpdateBody().replace("$STATUS", valueToBeUpdated));
				apiEndPoint = getUpdateStatusAPI(ticketID);
				break;
			case "SEVERITY":
				updateBodyEntity = ServiceDeskPlusUtil.getBodyEntityForSDP(managerImpl.getPriorityUpdateBody().replace("$PRIORITY", valueToBeUpdated));
				apiEndPoint = getUpdatePriorityAPI(ticketID);
				break;
			default:
				break;
		}
		try {
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.updateData(managerImpl, updateBodyEntity, apiEndPoint);
			if(response.getStatus()) {
				IncidentManagementUtil.log(Level.FINE, "SDP Cloud Ticket property has been updated successfully");
				// After a successful update, the ticket is fetched again so the caller gets
				// current details. Null is returned when the update fails or throws.
				ticketResponse = getTicket(managerImpl, ticketID, 0);
			}else {
				IncidentManagementUtil.log(Level.SEVERE, "SDP Cloud Ticket property update failed... Response : {0}", response.getResponse());
			}
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.updateTicket : ", e);
		}
		return ticketResponse;
	}

	/**
	 * Null when the key is missing or not an object; an empty string when the object has no
	 * display_value.
	 */
	private static String getDisplayValue(JSONObject ticketData, String key) {
		JSONObject temp = ticketData.optJSONObject(key);
		return (temp == null) ? null : temp.optString("display_value");
	}

	private static String getName(JSONObject ticketData, String key) {
		JSONObject temp = ticketData.optJSONObject(key);
		return (temp == null) ? null : temp.optString("name");
	}

	/**
	 * Each entry is {"key","display_key","value"}. org.json omits "value" when it is null.
	 */
	private static void addField(List<JSONObject> ticketDetailsBody, String key, String displayKey, String value) {
		ticketDetailsBody.add(new JSONObject().put("key", key).put("display_key", displayKey).put("value", value));
	}

	@Override
	public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {
		JSONObject fullTicketDetails = new JSONObject();
		try {
			JSONArray ticketDetailsArray = new JSONArray();
			JSONArray ticketDetailsResolvedArray = new JSONArray();
			List<JSONObject> ticketDetailsBody = new ArrayList<>();
			// A reply without a "request" object throws; the exception is logged and rethrown to
			// the caller.
			JSONObject ticketData = new JSONObject(data).getJSONObject("request");

			String ticketID = ticketData.optString("id");
			addField(ticketDetailsBody, "ticket_id", IncidentManagementClientFields.TICKET_ID.getMessage(), ticketID);

			// Deletion fields are added only when present and non-empty.
			String deletedByName = getName(ticketData, "deleted_by");
			if(deletedByName != null && deletedByName.length() > 0) {
				addField(ticketDetailsBody, "deleted_by", IncidentManagementClientFields.TICKET_DELETED_BY.getMessage(), deletedByName);
			}
			String deletedOn = getDisplayValue(ticketData, "deleted_on");
			if(deletedOn != null && deletedOn.length() > 0) {
				addField(ticketDetailsBody, "deleted_on", IncidentManagementClientFields.TICKET_DELETED_ON.getMessage(), deletedOn);
			}

			// created_time is read with getJSONObject, so its absence throws, unlike the optional
			// fields around it.
			addField(ticketDetailsBody, "created_time", IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage(), ticketData.getJSONObject("created_time").optString("display_value"));
			addField(ticketDetailsBody, "last_updated_time", IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage(), getDisplayValue(ticketData, "last_updated_time"));
			addField(ticketDetailsBody, "status", IncidentManagementClientFields.TICKET_STATUS.getMessage(), getName(ticketData, "status"));
			addField(ticketDetailsBody, "priority", IncidentManagementClientFields.TICKET_PRIORITY.getMessage(), getName(ticketData, "priority"));
			addField(ticketDetailsBody, "assignee", IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage(), getName(ticketData, "technician"));
			addField(ticketDetailsBody, "assigned_time", IncidentManagementClientFields.TICKET_ASSIGNED_TIME.getMessage(), getDisplayValue(ticketData, "assigned_time"));
			addField(ticketDetailsBody, "due_at", IncidentManagementClientFields.TICKET_DUEAT.getMessage(), getDisplayValue(ticketData, "due_by_time"));
			addField(ticketDetailsBody, "impact", IncidentManagementClientFields.TICKET_IMPACT.getMessage(), getName(ticketData, "impact"));
			addField(ticketDetailsBody, "urgency", IncidentManagementClientFields.TICKET_URGENCY.getMessage(), getName(ticketData, "urgency"));
			addField(ticketDetailsBody, "subject", IncidentManagementClientFields.TICKET_SUBJECT.getMessage(), ticketData.optString("subject"));
			// Removes tags non-greedily, then unescapes HTML entities; for example "<p>A &amp;
			// B</p>" becomes "A & B".
			String description = StringEscapeUtils.unescapeHtml4(ticketData.optString("description").replaceAll("\\<.*?\\>", ""));
			addField(ticketDetailsBody, "description", IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage(), description);

			// getTicketBody supplies the id, link and tool id, and addTicketResponseData fills the
			// detail arrays from the collected fields.
			JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, getTicketURL(ticketID), this.tool_id);
			TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, this.userId);
			ticketInfoDetails.put("details", ticketDetailsArray.toString());
			if(isResolvedKeysNeeded) {
				ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
			}
			fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
			fullTicketDetails.put("STATUS", IncidentManagementServerStatus.STATUS_SUCCESS);
			return fullTicketDetails;
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured while processing SDP Cloud Ticket response : ", e);
			throw e;
		}
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		try {
			String message = getErrorMessage(data, statusCode, contentType);
			if(message.length() == 0) {
				IncidentManagementUtil.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
				throw new Exception("No Cause for ticket failure found");
			}
			return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.processErrorResponse method : ", e);
			throw e;
		}
	}

	// A rejected API key (HTTP 401) and an unknown portal ("Invalid URL") get the cloud texts.
	@Override
	public String getErrorMessage(String data, int statusCode, String contentType) {
		String message = "";
		// Only JSON replies are parsed, and only their first message is used; other content types
		// leave the message empty unless the 401 rule applies.
		if(contentType != null && contentType.contains("application/json")) {
			JSONObject responseJson = new JSONObject(data);
			JSONObject responseStatus = responseJson.optJSONObject("response_status");
			JSONArray messages = (responseStatus != null) ? responseStatus.optJSONArray("messages") : null;
			if(messages != null && messages.length() > 0) {
				JSONObject messageObj = messages.getJSONObject(0);
				message = getMessageByStatusCode(messageObj.optInt("status_code"), messageObj);
			}
		}
		IncidentManagementUtil.log(Level.SEVERE, "Ticket Error Message : {0}", message);
		// A 401 replaces any message found in the body.
		if(statusCode == 401) {
			message = IncidentManagementClientStatus.ToolRelatedStatus.SDP_CLOUD_UNAUTHORISED_MESSAGE.getMessage();
		}else if("Invalid URL".equals(message)) {
			message = IncidentManagementClientStatus.ToolRelatedStatus.SDP_CLOUD_INVALID_TICKET_MESSAGE.getMessage();
		}
		return message;
	}

	/**
	 * Codes 4001 and 4012 get their own texts; any other code returns the portal's message
	 * unchanged.
	 */
	private String getMessageByStatusCode(int ticketStatusCode, JSONObject messageObj) {
		switch(ticketStatusCode) {
			case 4001:
				return handle4001TicketStatus(messageObj);
			case 4012:
				return ServiceDeskPlusUtil.getSDPMandatoryErrorMessage(messageObj, "Default Request", "ads.incident.ticket.service_desk_cloud", this.isMessageNeedsToBeResolved);
			default:
				return messageObj.optString("message");
		}
	}

	/**
	 * Template errors are checked first. Otherwise, a rejected default property is reported with
	 * the DEFAULT_PROPS_INVALID_VALUE message that createTicket checks for.
	 */
	private String handle4001TicketStatus(JSONObject messageObj) {
		String fieldValue = messageObj.optString("field", null);
		if("template".equals(fieldValue)) {
			return ServiceDeskPlusUtil.getRequestTemplateErrorMessage(messageObj, this.isMessageNeedsToBeResolved);
		}
		// A stored default property the portal rejects is reset, and its id is cleared so the
		// retry in createTicket leaves it out.
		if(this.incidentManagementTicketDetailsAdapter != null && Boolean.TRUE.equals(this.incidentManagementTicketDetailsAdapter.getIsDefaultPropertiesNeedsToBeAdded())) {
			Map<String, String> fieldList = getInvalidAdvancedProperty(fieldValue);
			if(!fieldList.isEmpty()) {
				TicketingToolsDBUtil.updateDefaultPropertiesToUseDefaultValues(fieldList, Boolean.FALSE);
				return IncidentManagementServerStatus.DEFAULT_PROPS_INVALID_VALUE.getMessage();
			}
		}
		return messageObj.optString("message");
	}

	/**
	 * Maps the portal's field name to the stored property key (priority to PRIORITY, impact to
	 * IMPACT, urgency to URGENCY, technician to ASSIGNEE), records the rejected id, and clears it
	 * on this instance. A null or unknown field gives an empty map, so the caller returns the raw
	 * message.
	 */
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

	// Returns an empty array when the fetch fails.
	private JSONArray getPropertyList(String endPoint, String neededValue) {
		JSONArray jsonArray = new JSONArray();
		try {
			IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(this, endPoint);
			String data = response.getResponse();
			if(response.getStatus()) {
				// A successful reply without the requested key gives null rather than an empty
				// array.
				jsonArray = new JSONObject(data).optJSONArray(neededValue);
			}else {
				IncidentManagementUtil.log(Level.SEVERE, "SDP Cloud Ticket Property List Fetch failed....Status Call Response : {0}", data);
			}
		}catch(Exception e) {
			IncidentManagementUtil.log("Exception occured in ServiceDeskPlusCloudManager.getPropertyList method : ", e);
		}
		return jsonArray;
	}

	@Override
	public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
		return ServiceDeskPlusUtil.processDefaultPropertiesResponse(managerImpl, properties, selectedDefaultProperties);
	}
}
