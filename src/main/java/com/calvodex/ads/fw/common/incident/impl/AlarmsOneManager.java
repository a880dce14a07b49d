/*
 * Connects incidents to an AlarmsOne webhook. A settings form is tested by posting a sample alarm
 * and is then saved as one configuration row; later alarms are raised through the shared ticketing
 * utilities using that row. The stored row keeps the webhook address without its scheme, plus a
 * raw form string of subject, message and entity name that getConfigDetails and
 * setConfigDetails(DataObject) cut apart again. createTicket builds its body and reply details
 * from fields filled by setConfigDetails(DataObject) and setTicketSubjectAndMessage, so those
 * calls come first. Fetch, update and comment calls send nothing and return null or a failure
 * message.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.incident.TicketingToolsAPIHandlingUtil;
import com.calvodex.ads.fw.common.incident.TicketingToolsResponseHandlerUtils;
import com.calvodex.ads.fw.common.util.HttpClientUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsOneManager implements IncidentManagementInterface, IncidentManagementConstants{

	private String webhooksURL=null;
	/**
	 * The scheme comes from IncidentManagementUtil, not from the URL the user entered.
	 */
	private String protocol = IncidentManagementUtil.getAlarmsOneProtocol();
	private String subject=null;
	private String message=null;
	/**
	 * test_subject and test_message are read only by testConnection; entityName is also sent with
	 * real alarms and can be replaced by setConfigDetails(DataObject) or
	 * setTicketSubjectAndMessage.
	 */
	private String test_subject = "";
	private String test_message = "";
	private String entityName = "";
	/**
	 * Set only on the failure paths of testConnection and returned by saveConfiguration as
	 * MESSAGE.
	 */
	private String resultMessage = "";
	private Boolean isMessageNeedsToBeResolved = Boolean.FALSE;

	private static final String TOOL_NAME = "ALARMS_ONE_CLOUD";
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";
	/**
	 * Limits applied by getBodyEntityToCreateTicket before a real alarm is posted.
	 */
	private static final int SUBJECT_MAX_LENGTH = 1000;
	private static final int MESSAGE_MAX_LENGTH = 3000;
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
	/**
	 * Subject and message of the alarm being raised, set by setTicketSubjectAndMessage and read by
	 * getBodyEntityToCreateTicket and processResponse.
	 */
	private String ticketSubject = "";
	private String ticketMessage = "";
	/**
	 * Read from the ADSIncidentToolVsConfig row and placed in the ticket body built by both
	 * branches of createTicket.
	 */
	private Long tool_id;
	/**
	 * Becomes true only once setConfigDetails(DataObject) has read every stored field and the tool
	 * id.
	 */
	private Boolean isValuesSet = false;
	/**
	 * Stays -1 until setUserPreferenceProperties is called; passed on when processResponse builds
	 * the ticket details.
	 */
	private Long userId = -1L;
	private Locale locale = null;
	private TimeZone timeZone = null;
	/**
	 * Chosen by setIsResolvedKeysNeeded and handed by createTicket to processResponse, which then
	 * also stores details_resolved_arr.
	 */
	private Boolean isResolvedKeysNeeded = false;

	@Override
	public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
		this.isMessageNeedsToBeResolved = isMessageNeedsToBeResolved;
	}

	@Override
	public Boolean getIsMessageNeedsToBeResolved() {
		return this.isMessageNeedsToBeResolved;
	}

	/**
	 * Must run before the test request is built, since the posted form reads these three fields.
	 */
	private void setTestMessage(ADSResourceBundle rb)
	{
		test_subject = IncidentManagementUtil.getTestSubject(rb);
		test_message = IncidentManagementUtil.getTestMessage(rb);
		entityName = IncidentManagementUtil.getProductName(rb);
	}
	/** Fetches the entered credential details
	* @param request Contains credential details.
	* */
	public void extractFields(JSONObject request) 
	{

		// A null request leaves every field as it is, which lets testConnection(ADSResourceBundle)
		// test the address loaded by setConfigDetails().
		if (request != null) {
			
			webhooksURL=request.optString("WEBHOOKS_URL").replaceFirst("^https://", "");
			subject = request.optString("SUBJECT", null);
			message = request.optString("MESSAGE", null);
		}
	}

	/**
	 * <p>
	 * Retrieves saved credential information from the server and returns in the
	 * form of JSON object.
	 * </p>
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception 
	{
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		// Nothing configured yet gives an empty object, not an error.
		if(dobj == null || dobj.isEmpty() || !dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			return response;
		}
		Row r=dobj.getFirstRow("ADSIncidentToolConfiguration");
		
			String serverName=(String)r.get("SERVER_NAME");	
			// Puts back the scheme that extractFields removed, so the form shows a full https
			// address.
			response.put("WEBHOOKS_URL", "https://" + serverName);			
			String bodyFields=(String)r.get("BODY_FIELDS");
			
			// For short_message=Disk&message=Full&entity_name=P the cut gives short_message=Disk,
			// and splitting on the marker with limit -1 gives ["", "Disk"], so index 1 is Disk;
			// the -1 keeps an empty trailing part, so an empty subject yields "" instead of an
			// index error.
			response.put("SUBJECT", bodyFields.substring(bodyFields.indexOf("short_message="), bodyFields.indexOf("&message=")).split("short_message=", -1)[1]);
			// Same cut between &message= and &entity_name=; a stored string lacking either marker
			// makes indexOf return -1 and substring throw, and that exception leaves this method.
			response.put("MESSAGE", bodyFields.substring(bodyFields.indexOf("&message="), bodyFields.indexOf("&entity_name=")).split("&message=", -1)[1]);
			
			return response;
	
	}
	/**
	 * Loads only the stored address, because a test posts the bundle's test subject and message
	 * rather than the stored ones.
	 */
	private void setConfigDetails() throws Exception {
		DataObject dobj = getConfigDO();
		if (dobj == null || dobj.isEmpty() || !dobj.containsTable("ADSIncidentToolConfiguration")) {
			return;
		}
		Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
		webhooksURL = ((String) r.get("SERVER_NAME"));
	}

	/**
	 * <p>
	 * Tests the AlarmsOne connection by triggering an alert. Returns true if the response contains an alarm id.
	 * </p>
	 */
	public boolean testConnection(JSONObject request,ADSResourceBundle rb) throws Exception
	{

		// With a null request the fields loaded earlier by setConfigDetails() stay in use.
		extractFields(request);
		setTestMessage(rb);
		CloseableHttpResponse response = null;
		boolean result;
		String tempMsg = "";
		try
		{
			// webhooksURL holds host and path without the scheme, so it is passed as the host with
			// an empty file part to rebuild the full webhook address.
			URL serverUrl = new URL(protocol, webhooksURL, "");
			HttpPost method = new HttpPost(serverUrl.toString());
			// Waits at most 10000 ms for reply data, the same value getRequestTimeOut reports for
			// real alarms.
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			ArrayList<NameValuePair> params = new ArrayList<>();
			method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// The test alarm carries the bundle's test text and product name, not the subject and
			// message being saved.
			params.add(new BasicNameValuePair("short_message", test_subject));
			params.add(new BasicNameValuePair("message", test_message));
			params.add(new BasicNameValuePair("entity_name", entityName));
			method.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

			response = HttpClientUtil.getConcurrentHttpClient().execute(method);

			// The body is read as text first and copied to tempMsg, so the JSONException handler
			// can still search it when the server answers with an HTML page.
			String data = EntityUtils.toString(response.getEntity());
			IncidentManagementUtil.log("AlarmsOne Ticket Creation Response : {0}" , data);
			tempMsg = data;
			JSONObject responseJSON = new JSONObject(data);
			// Success is judged from the body alone: a reply without a non-empty alarmid array
			// counts as failure whatever its HTTP status.
			if(responseJSON.has("alarmid") && responseJSON.getJSONArray("alarmid").length() > 0)
			{
				result = true;
			}
			else
			{
				IncidentManagementUtil.log("AlarmsOne Ticket Creation Failed");
				result = false;
				// optString gives "" when the reply has no message field.
				resultMessage = responseJSON.optString("message");
			}
		}
		catch(JSONException e)
		{
			IncidentManagementUtil.log("JSONException occured while AlarmsOne Ticket Creation : ",e);
			result = false;
			
			// For an HTML reply containing errorMsgDiv">Invalid URL</div>, the text after the
			// first > and before the first </ is Invalid URL.
			if(tempMsg.contains("errorMsgDiv"))
			{
				String message = tempMsg;
				message = message.substring(message.indexOf("errorMsgDiv"));
				resultMessage = message.substring(message.indexOf(">") + 1, message.indexOf("</"));
			}
		}
		catch(Exception e) 
		{
			// Other failures, such as a malformed address or a network error, are logged and
			// report false, leaving resultMessage as it was.
			IncidentManagementUtil.log("Exception occured while AlarmsOne Ticket Creation : ",e);
			result = false;
		}
		finally
		{
			// The response is closed whether the test passed, failed or threw, which frees its
			// connection.
			if(response != null)
			{
				response.close();
			}
		}
		return result;

	}
	/** Validates the entered details, saves the credential into the DataObject, then returns the result in the form of the JSON object
	*@param request Contains the obtained credential details
	*@param rb Contains the language translation of the obtained locale
	*@throws Exception see {@link #testConnection(JSONObject, ADSResourceBundle)}
	*/
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception
	{
		JSONObject response = new JSONObject();
		// Nothing is stored unless the test alarm is accepted, so a failed save leaves the
		// previous configuration untouched.
		boolean status = testConnection(request,rb);
		if(!status)
		{
			response.put("STATUS", "CONNECTION_FAILED");
			response.put("MESSAGE",resultMessage);
			return response;
		}
		DataObject dobj = getConfigDO();
		// The TOOL_ID from the ADSIncidentManagementCenter row is needed to link a new
		// configuration, so without that table the save is refused.
		if(dobj.containsTable("ADSIncidentManagementCenter"))
		{
			Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
			if(dobj.containsTable("ADSIncidentToolConfiguration"))
			{
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");

				// The earlier configuration tied to this CONFIG_ID is cleared before the same row
				// is overwritten with the new values.
				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long) detailsRow.get("CONFIG_ID"));

				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			else
			{
				// No configuration row exists yet, so null is passed and both a new row and a
				// tool-to-config link row are created.
				IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
		
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				// CONFIG_ID is read only after this save, and the link row below uses that value.
				IncidentManagementUtil.updateConfigDO(dobj);

				Long configID = (Long) detailsRow.get("CONFIG_ID");
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				dobj.addRow(r);
				// A second save stores the link row.
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS");
		}
		else
		{
			response.put("STATUS", "UNABLE_TO_UPDATE");
		}
		return response;
	}
	/** Fetches the datObject containing the credentials for the desired technology
	 * @return returns the existing datObject 
 	* @throws Exception see {@link IncidentManagementUtil#getConfigDO(String)}*/
	private DataObject getConfigDO() throws Exception
	{
		// Every lookup and save in this class goes through the configuration for ALARMS_ONE_CLOUD,
		// the same key TOOL_NAME holds.
		return IncidentManagementUtil.getConfigDO("ALARMS_ONE_CLOUD");
	}

	/** Set row entries inorder to store credentials on database 
	* @param r Contains credential details
	*/
	private void setRowValues(Row r)
	{
		// PORT, AUTH_TOKENS and PASSWORD are cleared and AUTHENTICATION is None because the
		// webhook takes no login; getRowMap yields the same values.
		if(r != null)
		{
			r.set("SERVER_NAME", webhooksURL);
			r.set("PORT", null);
			r.set("PROTOCOL", protocol);
			r.set("AUTH_TOKENS", null);
			r.set("API_URL", "");
			r.set("PASSWORD", null);
			r.set("AUTHENTICATION", "None");
			r.set("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}
	
	private String getBodyContent()
	{
		// Values are joined as they are, without URL encoding, and a null subject or message
		// becomes the text null. For example, subject Disk, message Full and entity name P give
		// short_message=Disk&message=Full&entity_name=P, which the readers split on these literal
		// markers.
		String content = "short_message=" + subject + "&" + "message" + "=" + message
				+ "&" + "entity_name" + "=" + entityName;
		return content;
	}
	
	/** Updates the connection status after the connection is tested
	 * @see IncidentManagementUtil#testConnection(IncidentManagementInterface, ADSResourceBundle) */
	public boolean testConnection(ADSResourceBundle rb) throws Exception{
		
		// Loads the stored address, then runs the test with a null request so that address is
		// kept, and writes the outcome to CONNECTION_STATUS.
		setConfigDetails();
		DataObject dobj= getConfigDO();
		boolean connectionStatus = testConnection(null,rb);
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS",connectionStatus);
			dobj.updateRow(r);
		}
		IncidentManagementUtil.updateConfigDO(dobj);
		return connectionStatus;
	}

	@Override
	public String getProtocol() {
		return this.protocol;
	}

	/** Host part of the webhook URL (the text before its first "/"). */
	@Override
	public String getHost() {
		return webhooksURL == null ? null : webhooksURL.split("/")[0];
	}

	@Override
	public String getDomain() {
		return null;
	}

	@Override
	public int getPort() {
		return -1;
	}

	/** Alarms are raised by posting to the configured webhook URL, which carries its own host and path. */
	@Override
	public String getTicketCreationMethod() {
		return "WEBHOOKS_URL";
	}

	/** The webhook has no call to read an alarm back, so nothing is fetched. */
	@Override
	public String getTicketFetchingMethod() {
		return null;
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

	/** The webhook URL without its scheme; TicketingToolsAPIHandlingUtil.buildWebHooksURL puts the protocol in front. */
	@Override
	public String getCreateTicketAPI() {
		return this.webhooksURL;
	}

	@Override
	public String getFetchTicketAPI(String id) {
		return null;
	}

	@Override
	public String getCommentAPI(String id) {
		return null;
	}

	/** AlarmsOne has no default properties to choose from. */
	@Override
	public Map<String, String> getDefaultPropertiesAPI() {
		return new LinkedHashMap<>();
	}

	@Override
	public String getUpdateStatusAPI(String id) {
		return null;
	}

	@Override
	public String getUpdatePriorityAPI(String id) {
		return null;
	}

	/** The webhook is called without authentication ("None" is stored as AUTHENTICATION). */
	@Override
	public String getAuthHeader() {
		return null;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	/** Turns a "key=value&key=value" string into a form entity. */
	@Override
	public StringEntity getURLEncodedBody(String content) {
		try {
			// parse splits on & and = and percent-decodes with UTF-8, and the form entity encodes
			// the pairs again for sending; any failure is logged and null is returned.
			List<NameValuePair> params = URLEncodedUtils.parse(content, StandardCharsets.UTF_8);
			return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occurred in AlarmsOneManager.getURLEncodedBody Method : ", e);
		}
		return null;
	}

	@Override
	public String getAddCommentRequestMethod() {
		return "POST";
	}

	@Override
	public int getRequestTimeOut() {
		// Matches the 10000 ms socket timeout of the test request.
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
		return null;
	}

	@Override
	public String getPriorityUpdateBody() {
		return null;
	}

	@Override
	public String getStatusUpdateBody() {
		return null;
	}

	/** productName becomes the alarm's entity_name; when it is null the stored entity name is kept. */
	@Override
	public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
		this.ticketSubject = ticketSubject;
		this.ticketMessage = ticketMessage;
		if (productName != null) {
			this.entityName = productName;
		}
	}

	@Override
	public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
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
	public void setConfigDetails(DataObject dobj) {
		try {
			// Reads all stored fields so a ticket can be built from this instance; a missing or
			// empty configuration changes nothing.
			if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
				String bodyFields = (String) r.get("BODY_FIELDS");
				this.webhooksURL = (String) r.get("SERVER_NAME");
				// BODY_FIELDS is the form string written by getBodyContent, cut at the same markers as in getConfigDetails.
				this.subject = bodyFields.substring(bodyFields.indexOf("short_message="), bodyFields.indexOf("&message=")).split("short_message=", -1)[1];
				this.message = bodyFields.substring(bodyFields.indexOf("&message="), bodyFields.indexOf("&entity_name=")).split("&message=", -1)[1];
				// entity_name runs to the end of the string, so
				// short_message=Disk&message=Full&entity_name=P gives P.
				this.entityName = bodyFields.substring(bodyFields.indexOf("&entity_name=") + "&entity_name=".length());

				// The tool id comes from the link row written by saveConfiguration.
				r = dobj.getFirstRow("ADSIncidentToolVsConfig");
				this.tool_id = (Long) r.get("TOOL_ID");
				this.isValuesSet = true;
			}
		} catch (Exception e) {
			// A failure such as a missing marker or link row is only logged; fields read before it
			// keep their new values and isValuesSet stays as it was.
			IncidentManagementUtil.log("Exception occurred in AlarmsOneManager.setConfigDetails method : ", e);
		}
	}

	@Override
	public String getAuthentication() throws Exception {
		return null;
	}

	/** Subject and message are cut to 1000 and 3000 characters before they are sent. */
	@Override
	public StringEntity getBodyEntityToCreateTicket() {
		try {
			ArrayList<NameValuePair> params = new ArrayList<>();
			// A null subject or message stays null instead of being passed to truncate.
			params.add(new BasicNameValuePair("short_message", ticketSubject == null ? null : StringUtil.truncate(ticketSubject, SUBJECT_MAX_LENGTH)));
			params.add(new BasicNameValuePair("message", ticketMessage == null ? null : StringUtil.truncate(ticketMessage, MESSAGE_MAX_LENGTH)));
			params.add(new BasicNameValuePair("entity_name", entityName));
			return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occurred in AlarmsOneManager.getBodyEntityToCreateTicket Method : ", e);
		}
		return null;
	}

	@Override
	public Map<String, Object> getRowMap() {
		// Same column values as setRowValues, as a map keyed by column name.
		Map<String, Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME", webhooksURL);
		rowMap.put("PORT", null);
		rowMap.put("PROTOCOL", protocol);
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("API_URL", "");
		rowMap.put("PASSWORD", null);
		rowMap.put("AUTHENTICATION", "None");
		rowMap.put("CONTENT_TYPE", CONTENT_TYPE);
		rowMap.put("BODY_FIELDS", getBodyContent());
		return rowMap;
	}

	@Override
	public void setAndCheckPreviousOAuthConfig() throws Exception {

	}

	@Override
	public void handlePostSuccessfulConfiguration(JSONObject response) {

	}

	/**
	 * Posts the alarm to the webhook. A reply counts as created only when its "alarmid" array is not empty;
	 * otherwise the reply's "message" is the error.
	 */
	@Override
	public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) {
		JSONObject responseJson;
		IncidentTicketResponse response;
		try {
			// TicketingToolsAPIHandlingUtil sends the request with numRetries; its reply text and
			// success flag decide the branch below.
			response = TicketingToolsAPIHandlingUtil.createTicket(managerImpl, numRetries);
			String data = response.getResponse();
			// The body is parsed only when the response reports success; a successful reply that
			// is not JSON throws and lands in the catch, giving the generic failure.
			JSONArray alarmIds = response.getStatus() ? new JSONObject(data).optJSONArray("alarmid") : null;
			if (alarmIds != null && alarmIds.length() > 0) {
				// Only the first alarm id becomes the ticket id.
				String ticketID = alarmIds.optString(0);
				// processResponse builds the full details list; otherwise only the ticket body
				// made from the id and tool_id is returned.
				if (processResponse) {
					responseJson = processResponse(managerImpl, data, isResolvedKeysNeeded);
				} else {
					responseJson = new JSONObject();
					JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, null, this.tool_id);
					responseJson.put("integration_data", ticketInfoDetails.toString());
					responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
				}
				response.setTicketID(ticketID);
			} else {
				IncidentManagementUtil.log(Level.SEVERE, "AlarmsOne Ticket Creation Failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
				response.setStatus(false);
				// processErrorResponse throws when no message can be found, which also ends in the
				// catch below.
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
				// The display key sits in an error object stored as JSON text inside
				// integration_data, so two parses are needed to reach it.
				response.setError((new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error"))).optString("display_key", null));
			}
			response.setResponseJSON(responseJson);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occurred while AlarmsOne Ticket Creation : ", e);
			// A new response replaces the one from the utility, so any partial result is dropped
			// and only the failed key and its message reach the caller.
			String failedKey = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.ALAMRSONE_TICKET_CREATION_FAILED.getMessage();
			responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(failedKey, null);
			response = new IncidentTicketResponse();
			response.setError(failedKey);
			response.setResponseJSON(responseJson);
		}
		return response;
	}

	/** The webhook gives no way to read an alarm back, so a fetch always reports failure. */
	@Override
	public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) {
		// No request is sent; the id is only logged.
		IncidentManagementUtil.log(Level.SEVERE, "AlarmsOne alarm {0} cannot be fetched through the webhook", ticketID);
		return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
	}

	/** Alarms cannot be updated through the webhook. */
	@Override
	public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
		return null;
	}

	/** The reply holds only the alarm ids; subject, message and entity name are the ones that were sent. */
	@Override
	public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) throws Exception {
		JSONObject fullTicketDetails = new JSONObject();
		try {
			JSONArray ticketDetailsArray = new JSONArray();
			JSONArray ticketDetailsResolvedArray = new JSONArray();
			List<JSONObject> ticketDetailsBody = new ArrayList<>();
			JSONObject ticketField;

			// getJSONArray throws when alarmid is missing, and the catch logs and rethrows; an
			// empty array gives "" from optString.
			JSONArray alarmIds = new JSONObject(data).getJSONArray("alarmid");
			String ticketID = alarmIds.optString(0);
			ticketField = (new JSONObject()).put("key", "ticket_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ALARMID.getMessage()).put("value", ticketID);
			ticketDetailsBody.add(ticketField);

			// Entity name, subject and description are the values that were sent, so they show
			// their "" defaults if setConfigDetails(DataObject) and setTicketSubjectAndMessage did
			// not run first.
			ticketField = (new JSONObject()).put("key", "entity_name").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ENTITY_NAME.getMessage()).put("value", entityName);
			ticketDetailsBody.add(ticketField);

			ticketField = (new JSONObject()).put("key", "subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value", ticketSubject);
			ticketDetailsBody.add(ticketField);

			ticketField = (new JSONObject()).put("key", "description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value", ticketMessage);
			ticketDetailsBody.add(ticketField);

			JSONObject ticketInfoDetails = TicketingToolsResponseHandlerUtils.getTicketBody(ticketID, null, this.tool_id);
			// The four fields and userId go to addTicketResponseData, which fills the two arrays;
			// these are then stored below as JSON text.
			TicketingToolsResponseHandlerUtils.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, this.userId);

			ticketInfoDetails.put("details", ticketDetailsArray.toString());
			// details_resolved_arr is added only when resolved keys were asked for.
			if (isResolvedKeysNeeded) {
				ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
			}

			fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
			fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
			return fullTicketDetails;
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occurred while processing AlarmsOne Ticket response : ", e);
			throw e;
		}
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		try {
			String message = getErrorMessage(data, statusCode, contentType);
			// An empty message means neither a JSON message nor errorMsgDiv text was found;
			// throwing lets createTicket fall back to its generic failure key.
			if (message.length() == 0) {
				IncidentManagementUtil.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
				throw new Exception("No Cause for ticket failure found");
			}
			return TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(statusCode, message, null);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occurred in AlarmsOneManager.processErrorResponse method : ", e);
			throw e;
		}
	}

	/**
	 * AlarmsOne may reply without a content type, so the body itself is looked at: a JSON body gives its
	 * "message", an HTML page gives the text of its "errorMsgDiv" element.
	 */
	@Override
	public String getErrorMessage(String data, int statusCode, String contentType) {
		String message = "";
		if (data != null) {
			// A body starting with { after trimming is parsed as JSON, and malformed JSON throws
			// out of this method; optString gives "" when message is absent.
			if (data.trim().startsWith("{")) {
				message = new JSONObject(data).optString("message");
			} else if (data.contains("errorMsgDiv")) {
				String errorMessage = data.substring(data.indexOf("errorMsgDiv"));
				// For errorMsgDiv"><ul><li>Bad key</li></ul> the first list item gives Bad key;
				// without <li>, the text between the first > and the first </ is used, and a
				// missing marker leaves "".
				String extracted = errorMessage.contains("<li>") ? extractErrorString(errorMessage, "<li>", "</li>") : extractErrorString(errorMessage, ">", "</");
				message = extracted == null ? "" : extracted;
			}
		}
		IncidentManagementUtil.log(Level.SEVERE, "Ticket Error Message : {0}", message);
		return message;
	}

	/**
	 * Returns the text between the first start marker and the first end marker, or null when
	 * either is absent.
	 */
	private String extractErrorString(String errorMessage, String start, String end) {
		if (errorMessage.contains(start) && errorMessage.contains(end)) {
			return errorMessage.substring(errorMessage.indexOf(start) + start.length(), errorMessage.indexOf(end));
		}
		return null;
	}

	/** AlarmsOne has no default properties; the result has no DEFAULT_PROPERTIES, which callers report as a failed fetch. */
	@Override
	public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
		return new JSONObject();
	}
}
