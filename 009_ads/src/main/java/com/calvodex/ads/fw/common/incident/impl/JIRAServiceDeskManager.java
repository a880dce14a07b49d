/*
 * Configures and checks a connection to an issue tracker's REST issue endpoint, and keeps one
 * stored configuration row for it. The connection fields live in instance state. extractFields
 * fills them from a request, and setConfigDetails fills them from the stored row.
 * getAuthentication, getBodyEntity and setRowValues then read that state, so one of the two fills
 * must run first. testConnection creates a test issue and deletes it again, and saveConfiguration
 * writes the fields only after that test passes. The stored BODY_FIELDS JSON holds the ticket
 * template and is also parsed back to recover the project key and issue type.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JIRAServiceDeskManager implements IncidentManagementInterface,IncidentManagementConstants {

	/**
	 * Shared connection and template state; every fill overwrites it, so an instance holds only
	 * the latest request or stored configuration.
	 */
	private String host=null,message=null,subject=null,projectName=null,issueType=null,protocol = null;
	private int port = 8080;
	private String username = null, password = null;
	private String test_subject = "";
	private String test_message = "";
	/**
	 * Error text handed back by saveConfiguration; testConnection sets it from the server's error
	 * body or from an authentication denial.
	 */
	private String resultMessage = "";
	private void setTestMessage(ADSResourceBundle rb) {
		test_subject = IncidentManagementUtil.getTestSubject(rb);
		test_message = IncidentManagementUtil.getTestMessage(rb);
	}

	/**
	 * A null request leaves every field as it was, which lets testConnection(rb) reuse the values
	 * loaded by setConfigDetails. PORT is parsed from its string form, so "8443" gives 8443. A
	 * missing PORT makes Integer.valueOf throw, and testConnection's general catch turns that into
	 * false.
	 */
	private void extractFields(JSONObject reqJsonObject) throws Exception{
		if(reqJsonObject != null){
			host = reqJsonObject.optString("SERVER_NAME",null);
			port = Integer.valueOf(reqJsonObject.optString("PORT",null));
			protocol = reqJsonObject.optString("SERVER_PROTOCOL", null);
			username = reqJsonObject.optString("USERNAME",null);
			password = reqJsonObject.optString("PASSWORD",null);
			subject = reqJsonObject.optString("SUBJECT",null);
			message = reqJsonObject.optString("MESSAGE",null);
			projectName = reqJsonObject.optString("PROJECT_NAME",null);
			issueType = reqJsonObject.optString("ISSUE_TYPE",null);

		}

	}


	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			JSONObject bodyContent = new JSONObject(((String) r.get("BODY_FIELDS"))).getJSONObject("fields");
			response.put("SERVER_NAME",r.get("SERVER_NAME"));
			response.put("PORT",r.get("PORT"));
			response.put("SERVER_PROTOCOL",r.get("PROTOCOL"));
			response.put("USERNAME",r.get("USERNAME"));
			response.put("PROJECT_NAME",bodyContent.getJSONObject("project").optString("key",null));
			response.put("ISSUE_TYPE",bodyContent.getJSONObject("issuetype").optString("name",null));
			response.put("SUBJECT",bodyContent.optString("summary",null));
			response.put("MESSAGE",bodyContent.optString("description",null));
			return response;

		}
		return response;
	}

	/**
	 * Loads the stored row into the shared fields, reading PORT as a Long and narrowing it to int.
	 * SUBJECT and MESSAGE stay unchanged here, because the connection test builds its body from
	 * the test text instead.
	 */
	private void setConfigDetails() throws Exception{
		DataObject dobj = getConfigDO();
		if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			host = (String) r.get("SERVER_NAME");
			port = ((Long) r.get("PORT")).intValue();
			protocol = (String)r.get("PROTOCOL");
			username = (String) r.get("USERNAME");
			password = (String) r.get("PASSWORD");
			JSONObject bodyContent = new JSONObject(((String) r.get("BODY_FIELDS"))).getJSONObject("fields");
			projectName = bodyContent.getJSONObject("project").optString("key",null);
			issueType = bodyContent.getJSONObject("issuetype").optString("name",null);
		}
	}


	/**
	 * Creates a real issue from the current fields and the test text, then removes it. The result
	 * is true only when creation answers 201 Created; any other status or any exception gives
	 * false.
	 */
	public boolean testConnection(JSONObject request,ADSResourceBundle rb) throws Exception {
		CloseableHttpResponse response = null;
		String tempMsg = "";
		try {
			extractFields(request);
			setTestMessage(rb);
			URL serverUrl = new URL(protocol, host, port, "/rest/api/2/issue");
			HttpPost method = new HttpPost(serverUrl.toString());
			// The socket timeout is in milliseconds, so a server that stops answering fails the
			// test after 10 seconds.
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			method.setHeader("Content-Type", "application/json; charset=utf-8");
			method.setHeader("Authorization", getAuthentication());
			method.setEntity(getBodyEntity());
			CloseableHttpClient httpclient = HttpClientUtil.getConcurrentHttpClient();
			response = httpclient.execute(method);

			// The raw body is kept in tempMsg before parsing, so the JSONException handler can
			// still inspect a reply that is not JSON.
			String data = EntityUtils.toString(response.getEntity());
			tempMsg = data;
			JSONObject responseJson = new JSONObject(data);
			IncidentManagementUtil.log("JIRA Service Desk Ticket Creation Response : {0}", responseJson.toString());
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_CREATED) {
				// the test ticket is removed again; a failed removal still counts as connected
				serverUrl = new URL(protocol, host, port, "/rest/api/2/issue/$ID".replace("$ID", responseJson.optString("id",null)));
				HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setRequestMethod("DELETE");
				conn.setRequestProperty("Authorization", getAuthentication());
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
					return true;
				}
				IncidentManagementUtil.log("JIRA Service Desk Ticket Deletion Failed");
				return true;
			} else {
				IncidentManagementUtil.log("JIRA Service Desk Ticket Creation Failed");
				// The server reports errors either as an errorMessages array or as an errors
				// object. optString renders the array as text, so an empty array reads as "[]". In
				// that case the issuetype and project messages from errors are joined; for
				// example, errors {"project":"bad key"} yields "bad key".
				if(responseJson.has("errorMessages")||responseJson.has("errors")) {
					String resmessage = responseJson.optString("errorMessages");
					if(resmessage.equals("[]")) {
						JSONObject error = responseJson.optJSONObject("errors");
						resmessage = error.optString("issuetype","");
						resmessage += error.optString("project","");
					}
					resultMessage = resmessage;
				}
				return false;
			}
		} catch(JSONException e) {
			IncidentManagementUtil.log("JSONException occured while JIRA Service Desk Ticket Creation : ", e);
			// A reply that is not JSON, such as an authentication rejection, lands here; these two
			// markers map it to a readable message.
			if(tempMsg.contains("AUTHENTICATION_DENIED")||tempMsg.contains("AUTHENTICATED_FAILED")) {
				resultMessage = "User Authentication Denied";
			}
			return false;
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured while JIRA Service Desk Ticket Creation : ", e);
			return false;
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Wraps the test issue body as a UTF-8 entity; if building it fails, the error is logged and
	 * null is returned.
	 */
	private StringEntity getBodyEntity() {
		StringEntity entity;
		try {
			entity = new StringEntity(getBodyContent(projectName,issueType,test_subject, test_message),"UTF-8");
			return entity;
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in JIRAServiceDeskManager.getBodyEntity Method : ", e);
		}
		return null;
	}

	/**
	 * Builds the Authorization header value from the current username and password; a failure is
	 * logged and yields null.
	 */
	private String getAuthentication() {
		String authentication = null;
		try {
			authentication = AuthenticationUtil.getBasicAuth(username, password);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured while JIRA Service Desk Cloud Basic Authentication : ", e);
		}
		return authentication;
	}


	@Override
	public JSONObject saveConfiguration(JSONObject request,ADSResourceBundle rb) throws Exception {
		JSONObject response = new JSONObject();
		boolean status = testConnection(request,rb);
		if (!status) {
			response.put("STATUS", "CONNECTION_FAILED");
			response.put("MESSAGE", resultMessage);
			return response;
		}
		DataObject dobj = getConfigDO();
		if (dobj.containsTable("ADSIncidentManagementCenter")) {
			if (dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long) detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			} else {
				IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				// CONFIG_ID is read only after this first write, so the link row takes the value
				// the new row holds once it is saved.
				IncidentManagementUtil.updateConfigDO(dobj);
				Long configID = (Long) detailsRow.get("CONFIG_ID");
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				dobj.addRow(r);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS");
			return response;
		} else {
			response.put("STATUS", "UNABLE_TO_UPDATE");
			return response;
		}
	}

	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("JIRA_SERVICE_DESK_ONPREMISE");
	}

	/**
	 * Copies the shared fields into a configuration row with fixed Basic authentication, JSON
	 * content type and the issue endpoint. BODY_FIELDS stores the user's subject and message, not
	 * the test text.
	 */
	private void setRowValues(Row r) {
		if (r != null) {
			r.set("SERVER_NAME", host);
			r.set("PORT", port);
			r.set("PROTOCOL",protocol);
			r.set("USERNAME", username);
			r.set("PASSWORD",password);
			r.set("AUTHENTICATION", "Basic");
			r.set("AUTH_TOKENS",null);
			r.set("CONTENT_TYPE", "application/json; charset=utf-8");
			r.set("API_URL", "/rest/api/2/issue");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}
	
	private String getBodyContent() {
		return getBodyContent(projectName, issueType, subject, message);
	}

	/**
	 * Builds
	 * {"fields":{"project":{"key":..},"summary":..,"description":..,"issuetype":{"name":..}}}. A
	 * fresh inner object is created for issuetype so it does not share the project object. A null
	 * argument leaves its key out, because JSONObject.put with null removes the key.
	 */
	private String getBodyContent(String projectName,String issueType, String subject, String message) {
		JSONObject body = new JSONObject();
		JSONObject fields = new JSONObject();
		JSONObject inner = new JSONObject();
		try {
			inner.put("key", projectName);
			fields.put("project", inner);
			fields.put("summary", subject);
			fields.put("description", message);
			inner = new JSONObject();
			inner.put("name", issueType);
			fields.put("issuetype",inner);
			body.put("fields", fields);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in JIRAServiceDeskManager.getBodyContent Method : ", e);
		}
		return body.toString();
	}


	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
		setConfigDetails();
		DataObject dobj = getConfigDO();
		boolean connectionStatus = testConnection(null,rb);
		if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")){
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		IncidentManagementUtil.updateConfigDO(dobj);
		return connectionStatus;
	}

}
