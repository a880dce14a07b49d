/*
 * Connects incident management to a BMC Remedy server over its REST API. It gets an AR-JWT token,
 * posts a JSON incident body to the create endpoint and wraps the outcome in an
 * `IncidentTicketResponse`. Connection settings live in instance fields, filled either from a
 * request JSON (`extractFields`, used when saving) or from the stored configuration row
 * (`setConfigDetails`). `saveConfiguration` and `testConnection` both send a test ticket before
 * they persist the settings or record the status. A ticket-details adapter, when one is supplied,
 * carries the auth token from one call to the next so that repeated calls skip the login.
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

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class BMCRemedyManager implements IncidentManagementInterface, IncidentManagementConstants {

	private String host = null;
	/**
	 * Used only when neither `extractFields` nor `setConfigDetails` has set a port.
	 */
	private int port = 8008;
	private String username = null;
	private String password = null;
	private String message = null;
	private String protocol = null;
	private static final String TOOL_NAME = "BMC Remedy Service Desk";
	/**
	 * These two fields are what `getBodyEntity` actually sends. A test connection fills them with
	 * the product name and test message, and `createTicket` fills them with the configured
	 * username and the macro-filled message.
	 */
	private String ticket_message = "";
	private String test_user = "";

	private Long config_id;
	private Long tool_id;
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
	private boolean isRetryOpted = false;
	/**
	 * Once true, later `createTicket` calls on this instance keep the settings loaded from the
	 * first configuration DataObject and ignore the ones they are passed.
	 */
	private Boolean isValuesSet = false;

	private void setTestMessage(ADSResourceBundle rb) {
		test_user = IncidentManagementUtil.getProductName(rb);
		ticket_message = IncidentManagementUtil.getTestMessage(rb);
	}

	private void extractFields(JSONObject reqJsonObject) {
		// A null request leaves every field as it was; `testConnection(rb)` relies on this to test
		// with the stored settings.
		if (reqJsonObject != null) {
			host = reqJsonObject.optString("SERVER_NAME", null);
			// A missing or non-numeric PORT makes `parseInt` throw, and nothing here catches it,
			// so the save fails with that exception.
			port = Integer.parseInt(reqJsonObject.optString("PORT", null));
			protocol = reqJsonObject.optString("SERVER_PROTOCOL", null);
			username = reqJsonObject.optString("USERNAME", null);
			password = reqJsonObject.optString("PASSWORD", null);
			message = reqJsonObject.optString("MESSAGE", null);
		}
	}

	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			// BODY_FIELDS holds the JSON written by `getBodyContent`, and the message template is
			// its `values.Description`. The password is not put in this response.
			JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("values");
			response.put("SERVER_NAME", r.get("SERVER_NAME"));
			response.put("PORT", r.get("PORT"));
			response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
			response.put("USERNAME", r.get("USERNAME"));
			response.put("MESSAGE", bodyContent.optString("Description", null));
			return response;
		}
		return response; // empty json object
	}

	private void setConfigDetails(DataObject dobj) {
		try {
			if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
				JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("values");
				host = (String) r.get("SERVER_NAME");
				// The stored port is a Long. Any exception is logged and swallowed, which can
				// leave the fields partly updated.
				port = ((Long)r.get("PORT")).intValue();
				protocol = (String) r.get("PROTOCOL");
				username = (String) r.get("USERNAME");
				password = (String) r.get("PASSWORD");
				message = bodyContent.optString("Description", null);
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.setConfigDetails method : ", e);
		}
	}

	private JSONObject testConnection(JSONObject request, ADSResourceBundle rb) {
		extractFields(request);
		setTestMessage(rb);
		// Zero retries and no response processing, so a success comes back as just a STATUS
		// success object.
		IncidentTicketResponse response = createTicket(0, false);
		IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}",
				new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
		return new JSONObject().put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
	}

	public void setTicketMessage(JSONObject macrosMap) {
		// Macros are always applied to the stored template `message`, never to an earlier result,
		// so repeated calls do not compound.
		ticket_message = IncidentManagementUtil.replaceMacros(message, macrosMap);
	}

	@Override
	public IncidentTicketResponse createTicket(DataObject configDataObject, JSONObject macroMap, int numRetries,
			Boolean processResponse, IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception {
		if (!isValuesSet) {
			setConfigDetails(configDataObject);
			isValuesSet = true;
		}
		setTicketMessage(macroMap);
		// Makes the configured account the reporter of real tickets, since `First_Name` and
		// `Last_Name` are both taken from `test_user`.
		test_user = username;
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
		isRetryOpted = (numRetries > 0) || isRetryOpted;
		return createTicket(numRetries, processResponse);
	}

	private IncidentTicketResponse createTicket(int numRetries, Boolean processResponse) {
		IncidentTicketResponse response = new IncidentTicketResponse();
		JSONObject responseJson = null;

		try {
			String authentication = getAuthentication();
			// With no token, nothing is sent, and the response is returned before any response
			// JSON is attached.
			if (authentication == null) {
				return response;
			}
			URL serverURL = new URL(protocol, host, port, "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
			HttpPost method = new HttpPost(serverURL.toString());
			method.setEntity(getBodyEntity());
			IncidentManagementUtil.setMethodParams(method, "application/json; charset=utf-8", authentication);
			response = IncidentManagementUtil.sendRequest(method, numRetries, TOOL_NAME);
			String data = response.getResponse();
			if (response.getStatus()) {
				if (processResponse) {
					responseJson = processResponse(data, false);
				} else {
					responseJson = new JSONObject();
					responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
				}
			} else {
				IncidentManagementUtil.log(Level.SEVERE, TOOL_NAME + " Ticket Creation Failed. Response Status Code: {0}",
						String.valueOf(response.getStatusCode()));
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
				// `integration_data` is itself a JSON string whose `error` entry is another JSON
				// string; only its `display_key` is kept as the error. If `processErrorResponse`
				// throws, the catch below logs it and the response JSON stays null.
				response.setError(new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error"))
						.optString("display_key", null));
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while " + TOOL_NAME + " Ticket Creation: ", e);
		}
		response.setResponseJSON(responseJson);
		return response;
	}

	@Override
	public boolean deleteTicket(String ticketID) {
		return false;
	}

	@Override
	public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse) {
		return null;
	}

	private StringEntity getBodyEntity() {
		try {
			return new StringEntity(getBodyContent(test_user, ticket_message), "UTF-8");
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.getBodyEntity Method : ", e);
			return null;
		}
	}

	private String getAuthentication() {
		String authentication = null;
		try {
			// The adapter's cached token is tried first; only when none is cached does this log in
			// at `/api/jwt/login`. The result is stored back on the adapter so later tickets reuse
			// it. On any exception the method returns whatever it had, possibly null.
			authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
			authentication = (authentication == null) ? AuthenticationUtil
					.getARJWTAuth(protocol, host, port, "/api/jwt/login", username, password) : authentication;
			if (incidentManagementTicketDetailsAdapter != null) {
				incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while " + TOOL_NAME + " AR-JWT Authentication : ", e);
		}
		return authentication;
	}

	@Override
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
		// The test ticket uses the request's fields, and `getRowMap` then saves those same fields
		// alongside the test outcome.
		JSONObject testConnectionResponse = testConnection(request, rb);
		return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "BMC_REMEDY_ONPREMISE");
	}

	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("BMC_REMEDY_ONPREMISE");
	}

	private Map<String, Object> getRowMap() {
		Map<String, Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME", host);
		rowMap.put("PORT", port);
		rowMap.put("PROTOCOL", protocol);
		rowMap.put("USERNAME", username);
		rowMap.put("PASSWORD", password);
		rowMap.put("AUTHENTICATION", "AR-JWT");
		// Stores only the login path, as `{"authAPI":"/api/jwt/login"}`, not a token.
		rowMap.put("AUTH_TOKENS", getAuthToken());
		rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
		rowMap.put("API_URL", "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
		// Saves the unfilled message template, which `getConfigDetails` and `setConfigDetails`
		// later read back from `values.Description`.
		rowMap.put("BODY_FIELDS", getBodyContent());
		return rowMap;
	}
	private String getAuthToken() {
		JSONObject authToken = new JSONObject();
		try {
			authToken.put("authAPI", "/api/jwt/login");
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.getAuthToken Method : ", e);
		}
		return authToken.toString();
	}

	private String getBodyContent() {
		return getBodyContent(username, message);
	}

	/**
	 * The field names and fixed values (top impact and urgency, Assigned status, CREATE action)
	 * form the payload for the incident-create form. The username is used as both first and last
	 * name.
	 */
	private String getBodyContent(String username, String message) {
		JSONObject body = new JSONObject(), values = new JSONObject();
		try {
			values.put("First_Name", username);
			values.put("Last_Name", username);
			values.put("Description", message);
			values.put("Impact", "1-Extensive/Widespread");
			values.put("Urgency", "1-Critical");
			values.put("Status", "Assigned");
			values.put("Reported Source", "Direct Input");
			values.put("Service_Type", "User Service Restoration");
			values.put("z1D_Action", "CREATE");
			body.put("values", values);
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.getBodyContent Method : ", e);
		}
		return body.toString();
	}

	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
		// Loads the stored settings and then tests with a null request so that `extractFields`
		// keeps them. The result is written to the row's CONNECTION_STATUS, but only when a
		// configuration row exists.
		DataObject dobj = getConfigDO();
		setConfigDetails(dobj);
		JSONObject response = testConnection(null, rb);
		boolean connectionStatus = response.getBoolean("STATUS");
		if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
			IncidentManagementUtil.updateConfigDO(dobj);
		}
		return connectionStatus;
	}

	@Override
	public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) {
		String ticketID = requestBody.getString("TICKET_ID");
		// Loads the connection settings from the supplied DataObject before the ticket lookup.
		setConfigDetails(dataObject);
		return getTicket(ticketID);
	}


	@Override
	public JSONObject getTicket(String ticketID) {
		JSONObject responseJson = null;
		CloseableHttpResponse response = null;

		return responseJson;
	}

	@Override
	public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception {
		JSONObject fullTicketDetails = new JSONObject();
		try {

			fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);

		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while processing BMC REMEDY Ticket response : ", e);
			throw new Exception(e);
		}
		return fullTicketDetails;
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		try {
			String message="";
			// A message is found only for a JSON body whose messageType is "ERROR", and it is
			// messageText, a newline, then messageAppendedText.
			if (contentType != null && contentType.contains("application/json")) {
				JSONObject responseJson = new JSONObject(data);
				if (responseJson.has("messageType") && responseJson.getString("messageType").equals("ERROR")) {
					message = responseJson.optString("messageText", "")+"\n"+responseJson.optString("messageAppendedText");
				}
			}

			// With no usable message this throws, and the catch below wraps it again, so the
			// caller receives an Exception that wraps the original.
			if(message.length() == 0)
			{
				IncidentManagementUtil.log(Level.SEVERE,"No Cause for ticket failure found . statusCode: {0}, contentType: {1} .",
						new Object[]{statusCode, contentType});
				throw new Exception("No Cause for ticket failure found");
			}
			return IncidentManagementUtil.getExceptionMessageForTicket(statusCode, message, null);
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in BMCRemedyManager.processErrorResponse method : ", e);
			throw new Exception(e);
		}

	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception {
		return null;
	}
}
