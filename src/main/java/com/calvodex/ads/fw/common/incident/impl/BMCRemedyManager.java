/*
 * Connects incident tickets to an on-premise BMC Remedy server over its REST API, and only ticket
 * creation is implemented. Connection settings (host, port, protocol, credentials and a
 * description template) are filled either from a request JSON by extractFields or from a stored
 * configuration row by setConfigDetails. getRowMap turns the same settings back into columns for
 * storage. createTicket first gets an AR-JWT token, reusing and caching it through the adapter,
 * and then hands the HTTP call to TicketingToolsAPIHandlingUtil. A failed response is turned into
 * the shared error JSON through getErrorMessage. Fetch, update and comment operations return null.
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
import com.calvodex.ads.fw.common.incident.TicketingToolsAPIHandlingUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsDBUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsResponseHandlerUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class BMCRemedyManager implements IncidentManagementInterface, IncidentManagementConstants {

	private static final Logger LOGGER = Logger.getLogger(BMCRemedyManager.class.getName());
	private String host = null;
	/**
	 * This default applies only until extractFields or setConfigDetails overwrites it.
	 */
	private int port = 8008;
	private String username = null;
	private String password = null;
	private String message = null;
	private String protocol = null;
	private static final String TOOL_NAME = "BMC_REMEDY_ONPREMISE";
	/**
	 * Both this field and test_user start empty and are filled by setTicketSubjectAndMessage.
	 * getBodyEntityToCreateTicket reads them, so that setter has to run before a ticket body is
	 * built.
	 */
	private String ticketMessage = "";
	private String test_user = "";
	private Long config_id;
	private Long tool_id;
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
	private boolean isRetryOpted = false;
	/**
	 * Becomes true only when setConfigDetails finishes reading a stored row. extractFields never
	 * sets it.
	 */
	private Boolean isValuesSet = false;

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return null;
	}

	public int getPort() {
		return port;
	}

	public String getTicketCreationMethod() {

		return "REST_API";
	}

	public String getTicketFetchingMethod() {

		// Returns null, as getTicket and updateTicket do; this class only creates tickets.
		return null;
	}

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

	public String getCreateTicketAPI() {

		return "/api/arsys/v1/entry/HPD:IncidentInterface_Create";
	}

	public String getFetchTicketAPI(String id) {

		return null;
	}

	public String getCommentAPI(String id) {

		return null;
	}

	public Map<String, String> getDefaultPropertiesAPI() {

		return null;
	}

	public String getUpdateStatusAPI(String id) {

		return null;
	}

	public String getUpdatePriorityAPI(String id) {

		return null;
	}

	public String getAuthHeader() {

		return "Authorization";
	}

	public String getContentType() {

		return "application/json; charset=utf-8";
	}

	@Override
	public StringEntity getURLEncodedBody(String content) {

		return null;
	}

	public String getAddCommentRequestMethod() {

		return "POST";
	}

	public int getRequestTimeOut() {

		return 10000;
	}

	@Override
	public String getMacrosSubject() {

		return null;
	}

	public String getMacrosMessage() {

		return message;
	}

	public String getCommentBody() {

		return null;
	}

	public String getPriorityUpdateBody() {

		return null;
	}

	public String getStatusUpdateBody() {

		return null;
	}

	public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
	}

	public Boolean getIsMessageNeedsToBeResolved() {

		return false;
	}

	public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
		this.ticketMessage = ticketMessage;
		// The subject and additionalProps are ignored. With no product name the configured
		// username is used, and that username is null until settings are loaded.
		this.test_user = productName != null ? productName : this.username;
	}

	public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
	}

	@Override
	public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
	}

	public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
	}

	@Override
	public void extractFields(JSONObject reqJsonObject) {
		if (reqJsonObject != null) {
			this.host = reqJsonObject.optString("SERVER_NAME", null);
			// PORT must be present and numeric. Otherwise parseInt throws NumberFormatException
			// after host is already overwritten, and the later fields keep their old values.
			this.port = Integer.parseInt(reqJsonObject.optString("PORT", null));
			this.protocol = reqJsonObject.optString("SERVER_PROTOCOL",null);
			this.username = reqJsonObject.optString("USERNAME", null);
			this.password = reqJsonObject.optString("PASSWORD", null);
			this.message = reqJsonObject.optString("MESSAGE", null);
		}
	}

	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(TOOL_NAME);
		// Returns an empty object when no stored row exists. The password is never copied into the
		// response.
		if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {
			Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
			// BODY_FIELDS holds JSON text whose "values" object has the shape that
			// getBodyContentToCreateTicket builds. Its Description entry is the stored message
			// template.
			JSONObject bodyContent = new JSONObject((String)r.get("BODY_FIELDS")).getJSONObject("values");
			response.put("SERVER_NAME", r.get("SERVER_NAME"));
			response.put("PORT", (r.get("PORT")));
			response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
			response.put("USERNAME", r.get("USERNAME"));
			response.put("MESSAGE", bodyContent.optString("Description", null));
			return response;
		}
		return response;
	}
	public void setConfigDetails(DataObject configDataObject){
		try {
			if(configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")){
				Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
				JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("values");
				this.host = (String) r.get("SERVER_NAME");
				// The stored PORT is expected to be a Long. A different type throws
				// ClassCastException, which the catch below logs, leaving isValuesSet false while
				// host is already updated.
				this.port = ((Long) r.get("PORT")).intValue();
				this.protocol = (String) r.get("PROTOCOL");
				this.username = (String) r.get("USERNAME");
				this.password = (String) r.get("PASSWORD");
				this.message = bodyContent.optString("Description", null);
				this.isValuesSet = true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.setConfigDetails method : ", e);
		}
	}

	@Override
	public String getAuthentication() {
		String authentication = null;
		try {
			// A token cached on the adapter is reused. Otherwise the method logs in at
			// /api/jwt/login with the stored credentials and caches the result back on the adapter
			// for later calls. If the login fails, the exception is logged and null is returned.
			authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
			authentication = authentication == null ? AuthenticationUtil.getARJWTAuth(protocol, host, port, "/api/jwt/login", username, password) : authentication;
			if (incidentManagementTicketDetailsAdapter != null) {
				incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while BMC Remedy Service Desk AR-JWT Authentication : ", e);
		}
		return authentication;
	}

	private String getAuthToken(){
		// Holds only the login path, stored as the JSON text {"authAPI":"/api/jwt/login"} for the
		// AUTH_TOKENS column. No token is kept here.
		JSONObject authToken = new JSONObject();
		try {
			authToken.put("authAPI", "/api/jwt/login");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.getAuthToken Method : ", e);
		}
		return authToken.toString();
	}

	public StringEntity getBodyEntityToCreateTicket(){
		try {
			return new StringEntity(getBodyContentToCreateTicket(this.test_user,this.ticketMessage),"UTF-8");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.getBodyEntity Method : ", e);
		}
		// Returns null when the entity cannot be built, and the exception is logged.
		return null;
	}

	private String getBodyContentToCreateTicket(String username,String message)
	{
		JSONObject body = new JSONObject();
		JSONObject values = new JSONObject();
		try {
			// The given name fills both name fields: the product name set in
			// setTicketSubjectAndMessage, or else the configured username. The ticket subject is
			// not used in the body.
			values.put("First_Name",username);
			values.put("Last_Name",username);
			values.put("Description",message);
			// Impact, urgency, status, source and service type are fixed for every ticket. Only
			// the name fields and the description vary.
			values.put("Impact","1-Extensive/Widespread");
			values.put("Urgency","1-Critical");
			values.put("Status","Assigned");
			values.put("Reported Source", "Direct Input");
			values.put("Service_Type", "User Service Restoration");
			values.put("z1D_Action","CREATE");
			body.put("values",values);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.getBodyContent Method : ", e);
		}
		return body.toString();
	}

	public Map<String, Object> getRowMap(){
		Map<String, Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME", this.host);
		rowMap.put("PORT", this.port);
		rowMap.put("PROTOCOL", this.protocol);
		rowMap.put("USERNAME", this.username);
		rowMap.put("PASSWORD", this.password);
		rowMap.put("AUTHENTICATION", "AR-JWT");
		// The stored row records AR-JWT as the scheme and the login path as its token source,
		// matching what getAuthentication uses.
		rowMap.put("AUTH_TOKENS",getAuthToken());
		rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
		rowMap.put("API_URL", "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
		// Uses the configured username, as the ticket body at send time does when no product name
		// is given.
		rowMap.put("BODY_FIELDS", getBodyContentToCreateTicket(username,this.message));
		return rowMap;
	}

	public void setAndCheckPreviousOAuthConfig() throws Exception
	{

	}

	public void handlePostSuccessfulConfiguration(JSONObject response) {
	}


	@Override
	public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
		IncidentTicketResponse response = new IncidentTicketResponse();
		JSONObject responseJson = null;
		try {
			String data;
			String authentication = getAuthentication();
			// Without a token no request is sent, and the blank response is returned with no
			// response JSON set.
			if (authentication == null) {
				return response;
			}
			// The request goes through the managerImpl passed in, not necessarily through this
			// object.
			response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
			data = response.getResponse();
			if (response.getStatus()) {
				if (processResponse) {
					// processResponse ignores the body and always reports success.
					responseJson = this.processResponse(managerImpl, data,false);
				} else {
					responseJson = new JSONObject();
					responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
				}
			} else {
				LOGGER.log(Level.SEVERE, "BMC Remedy Service Desk Ticket Creation Failed. Response Status Code: {0}", String.valueOf(response.getStatusCode()));
				responseJson = this.processErrorResponse(data, response.getStatusCode(), response.getContentType());
				// integration_data and its error entry are JSON strings, so each one is parsed
				// again to reach display_key. That key becomes the response's error, or null if it
				// is absent.
				response.setError((new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error"))).optString("display_key", null));

			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while BMC Remedy Service Desk Ticket Creation: ", e);
		}
		// Any exception above is only logged, so responseJson may still be null when it is set
		// here.
		response.setResponseJSON(responseJson);
		return response;
	}

	@Override
	public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {

		return null;
	}

	@Override
	public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {

		return null;
	}

	@Override
	public JSONObject processResponse(IncidentManagementInterface manager, String response, Boolean isResolvedKeysNeeded) throws Exception {
		JSONObject fullTicketDetails = new JSONObject();
		try {
			// Success is reported without reading the response text.
			fullTicketDetails.put("STATUS",IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
			return fullTicketDetails;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing BMC REMEDY Ticket response : ", e);
			throw e;
		}
	}

	@Override
	public JSONObject processErrorResponse(String response, int statusCode, String contentType) throws Exception {
		try {
			String message = getErrorMessage(response,statusCode,contentType);
			// An empty message means the content type was not JSON or messageType was not ERROR.
			// Throwing here sends the failure to the catch in createTicket.
			if (message.length() == 0) {
				LOGGER.log(Level.SEVERE,"No Cause for ticket failure found . statusCode: {0}, contentType: {1} .",new Object[]{statusCode, contentType});
				throw new Exception("No Cause for ticket failure found");
			}
			return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred in BMCRemedyManager.processErrorResponse method : ", e);
			throw e;
		}
	}

	@Override
	public String getErrorMessage(String response, int statusCode, String contentType) {
		String message = "";
		if(contentType!=null) {
			if (contentType.contains("application/json")) {
				// A body that is not valid JSON throws JSONException here, even when the content
				// type says JSON.
				JSONObject responseJson = new JSONObject(response);
				if (( responseJson.has("messageType") && responseJson.getString("messageType").equals("ERROR"))) {
					// For example, messageText "Field missing" and messageAppendedText "Status"
					// give "Field missing\nStatus". A missing appended text becomes "", so the
					// message then ends in a newline.
					message = responseJson.optString("messageText", "") + "\n" + responseJson.optString("messageAppendedText");
				}
			}
		}
		return message;
	}

	@Override
	public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {

		return null;
	}
}
