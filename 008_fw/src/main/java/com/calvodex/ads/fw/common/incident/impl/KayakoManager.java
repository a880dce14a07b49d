/*
 * Connects the incident-management framework to a hosted help desk at a subdomain of kayako.com,
 * creating, fetching and deleting tickets over its JSON REST API with Basic authentication.
 * Settings arrive either from a request JSON through extractFields, during a save or test, or from
 * the stored ADSIncidentToolConfiguration row through setConfigDetails. Both fill the same
 * instance fields, which URL building, authentication and body creation then read. Creating a
 * ticket loads the stored settings once, resolves macros into ticket_subject and ticket_message,
 * and posts them. Fetching a ticket issues one GET, then further GETs that turn status, priority
 * and assignee IDs into names. The instance keeps this state between calls, so the order of the
 * setup calls decides which host and credentials a request uses.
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
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class KayakoManager implements IncidentManagementInterface, IncidentManagementConstants {

	private final String protocol = "HTTPS";
	private final int port = 443;

	/**
	 * host holds only the subdomain, and every URL and the stored SERVER_NAME append .kayako.com
	 * to it. subject and message are the macro templates, which stay unchanged from one ticket to
	 * the next.
	 */
	private String host = null, username = null, password = null, message = null, subject = null;

	private static final String TOOL_NAME = "Kayako";

	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;

	/**
	 * Resolved text for the next POST. setTicketMessage or setTestMessage fills it and
	 * getBodyEntity reads it, so one of them must run before the private createTicket.
	 */
	private String ticket_subject = "", ticket_message = "";

	/**
	 * Read from the ADSIncidentToolVsConfig row; tool_id is passed into the ticket body built for
	 * integration_data.
	 */
	private Long config_id, tool_id;
	
	/**
	 * Once true, later createTicket calls keep the fields from the first read, even when given a
	 * different DataObject. It is set even if setConfigDetails logged a failure.
	 */
	private Boolean isValuesSet = false;

	/**
	 * User context set only by getTicket(JSONObject, DataObject). processResponse formats times
	 * for this user when userId is not null, and the values stay on the instance for later calls.
	 */
	private Long userId = null;
	private Locale locale = null;
	private TimeZone timeZone = null;
	/**
	 * Passed with the raw created_at and updated_at strings to getLocalTime, and to getTicketBody.
	 */
	private static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Writes the fixed test subject and body straight into the ticket_* fields, with no macro
	 * replacement.
	 */
	private void setTestMessage(ADSResourceBundle rb) {
		ticket_subject = IncidentManagementUtil.getTestSubject(rb);
		ticket_message = IncidentManagementUtil.getTestMessage(rb);
	}

	/**
	 * Copies connection fields from a request JSON; optString with a null default leaves a field
	 * null when its key is absent. A null request changes nothing, which lets testConnection(rb)
	 * keep the values setConfigDetails loaded.
	 */
	private void extractFields(JSONObject request) {
		if (request != null) {
			host = request.optString("SERVER_NAME", null);
			username = request.optString("USERNAME", null);
			password = request.optString("PASSWORD", null);
			subject = request.optString("SUBJECT", null);
			message = request.optString("MESSAGE", null);
		}
	}

	/**
	 * Returns an empty object when no configuration row is stored; the password is not copied into
	 * the result.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			// BODY_FIELDS holds the JSON written by getBodyContent, whose subject and contents
			// keys map to SUBJECT and MESSAGE.
			JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
			String serverName = (String) r.get("SERVER_NAME");
			// Strips the domain suffix, e.g. demo.kayako.com becomes demo. A name without
			// .kayako.com makes indexOf return -1, and substring then throws out of this method.
			response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".kayako.com")));
			response.put("USERNAME", r.get("USERNAME"));
			response.put("SUBJECT", body.optString("subject", null));
			response.put("MESSAGE", body.optString("contents", null));
			return response;

		}
		return response;
	}

	/**
	 * Loads host, credentials, templates and IDs from the stored rows. Any exception is logged and
	 * swallowed, so fields assigned before the failing step keep their new values and the rest
	 * keep their old ones.
	 */
	private void setConfigDetails(DataObject dobj) {

		try {
			if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
				String serverName = (String) r.get("SERVER_NAME");
				JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
				host = serverName.substring(0, serverName.indexOf(".kayako.com"));
				username = (String) r.get("USERNAME");
				password = (String) r.get("PASSWORD");
				subject = body.optString("subject", null);
				message = body.optString("contents", null);
				r = dobj.getFirstRow("ADSIncidentToolVsConfig");
				config_id = (Long) r.get("CONFIG_ID");
				tool_id = (Long) r.get("TOOL_ID");
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in KayakoManager.setConfigDetails method : ",
					e);

		}
	}

	/**
	 * Checks settings by creating a real ticket with the test text and then deleting it. The
	 * returned STATUS reflects only the creation, because a failed deletion is just logged.
	 */
	private JSONObject testConnection(JSONObject request, ADSResourceBundle rb) {
		extractFields(request);
		// Clears the adapter so getAuthentication builds Basic credentials from the username and
		// password just set, not from a cached value.
		incidentManagementTicketDetailsAdapter = null;
		setTestMessage(rb);
		// Zero retries and processResponse false, so the response carries only the new ticket ID
		// and no fetched details.
		IncidentTicketResponse response = createTicket(0, false);
		IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}",
				new Object[] { TOOL_NAME, response.getStatus(), response.getResponse(), response.getError() });
		if (response.getStatus()) {
			String ticketID = response.getTicketID();
			// The ID is empty when the reply had no data object, and then no deletion is
			// attempted.
			if (ticketID.length() > 0) {
				boolean delete_status = deleteTicket(ticketID);
				if (!delete_status) {
					IncidentManagementUtil.log(Level.SEVERE, "Kayako Test Ticket Deletion Failed");
				}
			}
		} else {
			IncidentManagementUtil.log(Level.SEVERE,
					"TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}",
					new Object[] { TOOL_NAME, response.getStatus(), response.getResponse(), response.getError() });
		}
		return new JSONObject().put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
	}

	/**
	 * Fills the outgoing text from the stored templates and leaves subject and message untouched,
	 * so each ticket starts from the same templates.
	 */
	public void setTicketMessage(JSONObject macrosMap) {
		ticket_subject = IncidentManagementUtil.replaceMacros(subject, macrosMap);
		ticket_message = IncidentManagementUtil.replaceMacros(message, macrosMap);
	}

	@Override
	public IncidentTicketResponse createTicket(DataObject configDataObject, JSONObject macroMap, int numRetries,
			Boolean processResponse, IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter)
			throws Exception {
		// Reads the stored configuration only on the first call on this instance.
		if(!isValuesSet) {
			setConfigDetails(configDataObject);
			this.isValuesSet = true;
		}
		
		setTicketMessage(macroMap);
		// Stored before the request so getAuthentication can reuse and update the adapter's
		// credentials.
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
		return createTicket(numRetries, processResponse);
	}

	/**
	 * POSTs the current ticket_subject and ticket_message as a new conversation and attaches a
	 * JSON summary via setResponseJSON. Any exception, including one from processResponse or
	 * processErrorResponse, ends in a TICKET_CREATION_FAILED message, while the status already set
	 * by sendRequest is kept.
	 */
	private IncidentTicketResponse createTicket(int numRetries, Boolean processResponse) {
		IncidentTicketResponse response = new IncidentTicketResponse();
		JSONObject responseJson = null;
		try {
			URL serverURL = new URL(protocol, host + ".kayako.com", port, "/api/v1/conversations.json");
			HttpPost method = new HttpPost(serverURL.toString());
			method.setEntity(getBodyEntity());
			IncidentManagementUtil.setMethodParams(method, "application/json; charset=utf-8", getAuthentication());
			response = IncidentManagementUtil.sendRequest(method, numRetries, TOOL_NAME);
			String data = response.getResponse();
			if (response.getStatus()) {
				// With processResponse true the created conversation becomes the full detail list,
				// which also triggers the name lookups.
				if (processResponse == true) {
					responseJson = processResponse(data, false);
				} else {
					JSONObject responseObj = (new JSONObject(data)).optJSONObject("data");
					responseJson = new JSONObject();
					String ticketID = (responseObj == null ? "" : responseObj.optString("id"));
					String resourceURL = ("https://$DOMAIN/agent/conversations/$ID").replace("$DOMAIN",
							host + ".kayako.com").replace("$ID", ticketID);
					JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, tool_id);
					responseJson.put("integration_data", ticketInfoDetails.toString());
					responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
					response.setTicketID(ticketID);
				}
			} else {
				IncidentManagementUtil.log(Level.SEVERE,
						"Kayako Ticket creation failed . StatusCode : {0},Content-type : {1}",
						new Object[] { response.getStatusCode(), response.getContentType() });
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
				// integration_data is a JSON string whose error field is itself a JSON string,
				// hence the two parses before display_key is read. A missing key throws and lands
				// in the catch below.
				response.setError((new JSONObject(new JSONObject(responseJson.getString("integration_data"))
						.getString("error"))).optString("display_key", null));
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while Kayako Ticket Creation: ", e);
			responseJson = IncidentManagementUtil.getExceptionMessageForTicket(
					IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
		}
		response.setResponseJSON(responseJson);
		return response;
	}

	/**
	 * Moves the case to trash with a bodiless PUT. Returns false on a non-success status or any
	 * exception, and only logs the cause.
	 */
	@Override
	public boolean deleteTicket(String ticketID) {
		boolean status = true;
		try {
			// This URL constructor takes no port, so the address carries no :443, unlike the other
			// requests.
			URL serverUrl = new URL(protocol, host + ".kayako.com",
					("/api/v1/cases/$ID/trash.json").replace("$ID", ticketID));
			HttpPut method = new HttpPut(serverUrl.toString());
			IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
			IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
			response.getResponse();
			if (!response.getStatus()) {
				status = false;
				IncidentManagementUtil.log(Level.SEVERE,
						"Kayako Ticket deletion failed . StatusCode : {0},Content-type : {1}",
						new Object[] { response.getStatusCode(), response.getContentType() });
			}
		} catch (Exception e) {
			status = false;
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while " + TOOL_NAME + " Ticket Deletion : ",
					e);
		}
		return status;
	}

	@Override
	public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse) {
		return null;
	}

	/**
	 * Serializes ticket_subject and ticket_message as {"subject":...,"contents":...} in UTF-8; on
	 * failure it logs and returns null.
	 */
	private StringEntity getBodyEntity() {
		try {
			return new StringEntity(getBodyContent(ticket_subject, ticket_message), "UTF-8");
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in KayakoManager.getBodyEntity Method : ", e);
			return null;
		}
	}

	/**
	 * Prefers the adapter's stored value and otherwise builds Basic credentials from username and
	 * password. The result is written back to the adapter so later requests through it reuse the
	 * value. Returns null if building fails.
	 */
	private String getAuthentication() {
		String authentication = null;
		try {
			authentication = incidentManagementTicketDetailsAdapter != null
					? incidentManagementTicketDetailsAdapter.getAuthentication()
					: null;
			authentication = authentication == null ? AuthenticationUtil.getBasicAuth(username, password)
					: authentication;
			if (incidentManagementTicketDetailsAdapter != null) {
				incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while " + TOOL_NAME + " Basic Authentication : ", e);
		}
		return authentication;
	}

	/**
	 * Runs the live test first. getRowMap must come after it, because testConnection is what
	 * copies the request fields into the instance; the test result goes to saveConfigurationInDb
	 * with the row values.
	 */
	@Override
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
		JSONObject testConnectionResponse = testConnection(request, rb);
		return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "KAYAKO_CLOUD");
	}

	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("KAYAKO_CLOUD");
	}

	/**
	 * SERVER_NAME is stored with the suffix, e.g. demo becomes demo.kayako.com, which
	 * getConfigDetails and setConfigDetails strip again. BODY_FIELDS keeps the unresolved
	 * templates.
	 */
	private Map<String, Object> getRowMap() {
		Map<String, Object> rowMap = new HashMap<String, Object>();
		rowMap.put("SERVER_NAME", host + ".kayako.com");
		rowMap.put("PORT", port);
		rowMap.put("PROTOCOL", protocol);
		rowMap.put("USERNAME", username);
		rowMap.put("PASSWORD", password);
		rowMap.put("AUTHENTICATION", "Basic");
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
		rowMap.put("API_URL", "/api/v1/conversations.json");
		rowMap.put("BODY_FIELDS", getBodyContent());

		return rowMap;
	}

	private String getBodyContent() {
		return getBodyContent(subject, message);
	}

	/**
	 * The parameters shadow the fields, so callers choose between templates and resolved text.
	 * org.json drops a key whose value is null, so a null subject leaves that key out.
	 */
	private String getBodyContent(String subject, String message) {
		JSONObject body = new JSONObject();
		body.put("subject", subject);
		body.put("contents", message);
		return body.toString();
	}

	/**
	 * Tests the stored configuration, not request values: setConfigDetails fills the fields and
	 * the null request leaves them alone. The outcome is written to CONNECTION_STATUS only when a
	 * configuration row exists.
	 */
	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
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

	/**
	 * requestBody must hold TICKET_ID, a numeric user_id, and real TimeZone and Locale objects
	 * under timezone and locale; getString, getLong and the casts throw otherwise. Unlike
	 * createTicket, this reloads the configuration on every call.
	 */
	@Override
	public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) {
		String ticketID = requestBody.getString("TICKET_ID");
		this.userId = requestBody.getLong("user_id");
		this.timeZone = (TimeZone) requestBody.get("timezone");
		this.locale = (Locale) requestBody.get("locale");
		setConfigDetails(dataObject);
		return getTicket(ticketID);
	}

	/**
	 * Fetches one conversation using the host and credentials already on the instance. Returns
	 * processResponse output with resolved names, or processErrorResponse output on a non-success
	 * status. It returns a TICKET_FETCH_FAILED message if anything throws, including
	 * processErrorResponse finding no cause.
	 */
	@Override
	public JSONObject getTicket(String ticketID) {
		JSONObject responseJson = null;
		try {
			URL serverUrl = new URL(protocol, host + ".kayako.com", port,
					("/api/v1/conversations/$ID").replace("$ID", ticketID));
			HttpGet method = new HttpGet(serverUrl.toString());
			IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
			IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
			String data = response.getResponse();
			if (response.getStatus()) {
				IncidentManagementUtil.log(Level.FINE, "Kayako Ticket Details Fetched Successfully");
				responseJson = processResponse(data, true);
			} else {
				IncidentManagementUtil.log(Level.SEVERE,
						"Kayako Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}",
						new Object[] { response.getStatusCode(), response.getContentType() });
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in KayakoManager.getTicket : ", e);
			responseJson = IncidentManagementUtil.getExceptionMessageForTicket(
					IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
		}
		return responseJson;
	}

	/**
	 * Turns a conversation JSON into integration_data: an ordered list of fields, each with key,
	 * display_key and value, passed to addTicketResponseData with the body from getTicketBody. Any
	 * failure is logged and rethrown wrapped in a new Exception.
	 */
	@Override
	public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception {
		JSONObject fullTicketDetails = new JSONObject();
		String userDateFormat = null;
		// Without a user the format stays null. With one, TIME_FORMAT from the user's settings is
		// used, falling back to yyyy-MM-dd HH:mm:ss; timeZone must be set whenever userId is,
		// since toString is called on it.
		if (this.userId != null) {
			userDateFormat = PersonalizeUtil.getDateTimeFormat(this.userId, this.locale, this.timeZone.toString())
					.optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
		}
		try {

			JSONArray ticketDetailsArray = new JSONArray();
			JSONArray ticketDetailsResolvedArray = new JSONArray();
			List<JSONObject> ticketDetailsBody = new ArrayList<JSONObject>();

			JSONObject ticketField = null;
			String ticketID = null, createdTime = null, lastUpdatedTime = null, description = null, resourceURL = null,
					subject = null, statusID = null, statusName = null, priorityID = null, priorityName = null,
					assigneeID = null, assigneeName = null;

			JSONObject responseJson = new JSONObject(data);
			JSONObject ticketData = responseJson.getJSONObject("data");

			ticketID = ticketData.optString("id");
			ticketField = new JSONObject().put("key", "ticket_id")
					.put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage())
					.put("value", ticketID);
			ticketDetailsBody.add(ticketField);

			createdTime = ticketData.optString("created_at");
			// Time fields keep the raw string as utc_time beside the converted value.
			ticketField = new JSONObject().put("key", "created_time")
					.put("display_key",
							IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
					.put("value", IncidentManagementUtil.getLocalTime(createdTime, dateFormat, this.userId, this.timeZone,
							userDateFormat))
					.put("utc_time", createdTime);
			ticketDetailsBody.add(ticketField);

			lastUpdatedTime = ticketData.optString("updated_at");
			ticketField = new JSONObject().put("key", "last_updated_time")
					.put("display_key",
							IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage())
					.put("value", IncidentManagementUtil.getLocalTime(lastUpdatedTime, dateFormat, this.userId,
							this.timeZone, userDateFormat))
					.put("utc_time", lastUpdatedTime);
			ticketDetailsBody.add(ticketField);

			subject = ticketData.optString("subject");
			ticketField = new JSONObject().put("key", "subject")
					.put("display_key",
							IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage())
					.put("value", subject);
			ticketDetailsBody.add(ticketField);

			// Status, priority and assignee each cost one extra GET. A failed lookup yields null,
			// and org.json then omits value from that field object.
			JSONObject temp = ticketData.optJSONObject("status");
			statusID = (temp == null ? null : temp.optString("id"));
			// optString gives an empty string, not null, when the nested object lacks id, so the
			// lookup still runs with an empty ID; only a missing status object skips it.
			if (statusID != null) {
				statusName = getStatusNameByID(statusID);
			}
			ticketField = new JSONObject().put("key", "status")
					.put("display_key",
							IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage())
					.put("value", statusName);
			ticketDetailsBody.add(ticketField);

			temp = ticketData.optJSONObject("priority");
			priorityID = (temp == null ? null : temp.optString("id"));
			if (priorityID != null) {
				priorityName = getPriorityNameByID(priorityID);
			}
			ticketField = new JSONObject().put("key", "priority")
					.put("display_key",
							IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage())
					.put("value", priorityName);
			ticketDetailsBody.add(ticketField);

			temp = ticketData.optJSONObject("assigned_agent");
			assigneeID = (temp == null ? null : temp.optString("id"));
			if (assigneeID != null) {
				assigneeName = getAssigneeNameByID(assigneeID);
			}
			ticketField = new JSONObject().put("key", "assignee")
					.put("display_key",
							IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage())
					.put("value", assigneeName);
			ticketDetailsBody.add(ticketField);

			description = ticketData.optString("last_message_preview");
			ticketField = new JSONObject().put("key", "description")
					.put("display_key",
							IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage())
					.put("value", description);
			ticketDetailsBody.add(ticketField);

			resourceURL = ("https://$DOMAIN/agent/conversations/$ID").replace("$DOMAIN", host + ".kayako.com")
					.replace("$ID", ticketID);
			JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, tool_id,
					dateFormat);
			IncidentManagementUtil.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray,
					ticketDetailsBody, isResolvedKeysNeeded, this.userId);
			ticketInfoDetails.put("details", ticketDetailsArray.toString());
			// The resolved array is added only when asked: getTicket asks for it, createTicket
			// with processResponse does not.
			if (isResolvedKeysNeeded) {
				ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
			}
			fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
			fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while processing " + TOOL_NAME + " Ticket response : ",
					e);
			throw new Exception(e);
		}
		return fullTicketDetails;
	}

	public URL getAdditionalDetailsURL(String criteriaID, String criteriaApi) {
		URL serverUrl = null;
		try {
			serverUrl = new URL(protocol, host + ".kayako.com", port, criteriaApi.replace("$ID", criteriaID));
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE,
					"Exception occurred in KayakoManager.getAdditionalDetailsURL method : ", e);
		}
		return serverUrl;
	}

	/**
	 * Returns the priority's label, or null on a failed request, missing data or an exception.
	 * Errors are only logged, so processResponse carries on with a null value.
	 */
	public String getPriorityNameByID(String priorityID) {
		String priorityName = null;
		try {
			URL priorityURL = getAdditionalDetailsURL(priorityID, "/api/v1/cases/priorities/$ID.json");
			if (priorityURL != null) {
				HttpGet method = new HttpGet(priorityURL.toString());
				IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
				IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
				String data = response.getResponse();
				if (response.getStatus()) {
					JSONObject responseJson = (new JSONObject(data)).optJSONObject("data");
					priorityName = (responseJson == null ? null : responseJson.optString("label"));
				} else {
					IncidentManagementUtil.log(Level.SEVERE,
							"Kayako Ticket Priority Name Fetch failed . StatusCode : {0},Content-type : {1}",
							new Object[] { response.getStatusCode(), response.getContentType() });
				}
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while getting " + TOOL_NAME + " Ticket priority name : ", e);
		}
		return priorityName;
	}

	/**
	 * Same pattern as getPriorityNameByID, reading label from the statuses endpoint.
	 */
	public String getStatusNameByID(String statusID) {
		String statusName = null;
		try {
			URL statusURL = getAdditionalDetailsURL(statusID, "/api/v1/cases/statuses/$ID.json");
			if (statusURL != null) {
				HttpGet method = new HttpGet(statusURL.toString());
				IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
				IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
				String data = response.getResponse();
				if (response.getStatus()) {
					JSONObject responseJson = (new JSONObject(data)).optJSONObject("data");
					statusName = (responseJson == null ? null : responseJson.optString("label"));
				} else {
					IncidentManagementUtil.log(Level.SEVERE,
							"Kayako Ticket Status Name Fetch failed . StatusCode : {0},Content-type : {1}",
							new Object[] { response.getStatusCode(), response.getContentType() });
				}
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while getting " + TOOL_NAME + " Ticket Status name : ", e);
		}
		return statusName;
	}

	/**
	 * Same pattern, but reads full_name from the user record.
	 */
	public String getAssigneeNameByID(String assigneeID) {
		String assigneeName = null;
		try {
			URL assigneeURL = getAdditionalDetailsURL(assigneeID, "/api/v1/users/$ID");
			if (assigneeURL != null) {
				HttpGet method = new HttpGet(assigneeURL.toString());
				IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
				IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
				String data = response.getResponse();
				if (response.getStatus()) {
					JSONObject responseJson = (new JSONObject(data)).optJSONObject("data");
					assigneeName = (responseJson == null ? null : responseJson.optString("full_name"));
				} else {
					IncidentManagementUtil.log(Level.SEVERE,
							"Kayako Ticket Assignee name Fetch failed . StatusCode : {0},Content-type : {1}",
							new Object[] { response.getStatusCode(), response.getContentType() });
				}
			}
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while getting " + TOOL_NAME + " Ticket Assignee name : ",
					e);
		}
		return assigneeName;
	}

	/**
	 * Takes the first errors[].message from a JSON error body and builds the error JSON with the
	 * status found in that body, which replaces the statusCode argument. Example:
	 * {"status":400,"errors":[{"message":"Invalid"}]} gives code 400 and message Invalid. A
	 * non-JSON body, a zero or missing status, or no errors leaves the message empty, and the
	 * method then throws.
	 */
	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		String message = "";
		try {
			if (contentType != null) {
				if (contentType.contains("application/json")) {
					JSONObject responseJson = new JSONObject(data);
					JSONArray ticketErrorArray = responseJson.optJSONArray("errors");
					statusCode = responseJson.optInt("status");
					if (statusCode != 0) {
						if (ticketErrorArray != null && ticketErrorArray.length() > 0) {
							message = ticketErrorArray.getJSONObject(0).optString("message");
						}
					}
				}
			}
			IncidentManagementUtil.log(Level.SEVERE, "Ticket Error Message : {0}", message);
			if (message.length() == 0) {
				IncidentManagementUtil.log(Level.SEVERE,
						"No Cause for ticket failure found . statusCode: {0}, contentType: {1}",
						new Object[] { statusCode, contentType });
				throw new Exception("No Cause for ticket failure found");
			}
			return IncidentManagementUtil.getExceptionMessageForTicket(statusCode, message, null);
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.SEVERE,
					"Exception occurred in KayakoManager.processErrorResponse method : ", e);
			// The catch also rewraps the no-cause exception thrown above, so callers receive it
			// nested one level deeper.
			throw new Exception(e);
		}
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType,
			Header[] responseHeaders) throws Exception {
		return null;
	}
}
