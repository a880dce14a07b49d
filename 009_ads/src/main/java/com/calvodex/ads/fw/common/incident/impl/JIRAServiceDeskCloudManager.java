/*
 * Connects the incident module to a cloud Jira Service Desk site: it checks credentials by filing
 * a test issue and then saves the settings as a reusable issue template. The two testConnection
 * overloads share one path. Fields are filled either from a request through extractFields or from
 * the stored row through setConfigDetails. They are then used to POST a test issue and, on
 * success, DELETE it again. saveConfiguration runs that check first and reads resultMessage from
 * it when reporting a failure. All state lives in instance fields, so the fill, then test, then
 * save order matters.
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

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JIRAServiceDeskCloudManager implements IncidentManagementInterface, IncidentManagementConstants{

	/**
	 * Holds only the site prefix; the ".atlassian.net" suffix is added when building URLs and rows
	 * and cut off when reading them back, so "acme.atlassian.net" is kept as "acme".
	 */
	private String host = null;
	/**
	 * Port and protocol are never read from a request, so a request-driven test uses 443 and
	 * "HTTPS" unless setConfigDetails already loaded other values.
	 */
	private int port = 443;
	private String username = null;
	private String emailId = null;
	private String apikey = null;
	private String message = null;
	private String subject = null;
	private String projectName = null;
	private String issueType = null;
	private String protocol = "HTTPS";
	private String test_subject = "";
	private String test_message = "";
	/**
	 * Failure text set by testConnection and read by saveConfiguration right after it.
	 */
	private String resultMessage = "";

	private void setTestMessage(ADSResourceBundle rb) {
		test_subject = IncidentManagementUtil.getTestSubject(rb);
		test_message = IncidentManagementUtil.getTestMessage(rb);
	}

	private void extractFields(JSONObject reqJsonObject) {
		if(reqJsonObject != null) {
			// Each absent key overwrites its field with null; a null request leaves all fields as
			// they were, which the stored-config test relies on.
			host = reqJsonObject.optString("SERVER_NAME",null);
			username = reqJsonObject.optString("USERNAME",null);
			apikey = reqJsonObject.optString("PASSWORD",null);
			subject = reqJsonObject.optString("SUBJECT",null);
			message = reqJsonObject.optString("MESSAGE",null);
			projectName = reqJsonObject.optString("PROJECT_NAME",null);
			issueType = reqJsonObject.optString("ISSUE_TYPE",null);
			emailId = reqJsonObject.optString("EMAILID",null);
		}
	}

	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			// BODY_FIELDS holds the JSON template written by setRowValues, so the values are
			// pulled back out of the same nested shape that getBodyContent builds.
			JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("fields");
			String serverName = (String) r.get("SERVER_NAME");
			// The stored server name must contain ".atlassian.net", because substring needs the
			// index that indexOf returns.
			response.put("SERVER_NAME", serverName.substring(0,serverName.indexOf(".atlassian.net")));
			response.put("PORT",r.get("PORT"));
			response.put("SERVER_PROTOCOL",r.get("PROTOCOL"));
			response.put("EMAILID",r.get("USERNAME"));
			response.put("PROJECT_NAME",bodyContent.getJSONObject("project").optString("key",null));
			response.put("ISSUE_TYPE",bodyContent.getJSONObject("issuetype").optString("name",null));
			// Note the swap: EMAILID comes from the USERNAME column, while USERNAME is the
			// reporter name kept inside the template.
			response.put("USERNAME",bodyContent.getJSONObject("reporter").optString("name",null));
			response.put("SUBJECT",bodyContent.optString("summary",null));
			// Follows description.content[0].content[0].text, the single paragraph and single text
			// node that getBodyContent creates.
			response.put("MESSAGE",bodyContent.getJSONObject("description").getJSONArray("content").getJSONObject(0).getJSONArray("content").getJSONObject(0).optString("text",null));
			return response;
		}
		return response;
	}

	private void setConfigDetails() throws Exception {
		DataObject dobj = getConfigDO();
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			String serverName = (String) r.get("SERVER_NAME");
			host = serverName.substring(0,serverName.indexOf(".atlassian.net"));
			// PORT is read back as a Long and narrowed to int.
			port = ((Long) r.get("PORT")).intValue();
			protocol = (String)r.get("PROTOCOL");
			emailId = (String) r.get("USERNAME");
			apikey = (String) r.get("PASSWORD");
			// Subject and message are not restored here; the test always sends the localized test
			// subject and message.
			JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("fields");
			projectName = bodyContent.getJSONObject("project").optString("key",null);
			issueType = bodyContent.getJSONObject("issuetype").optString("name",null);
			username = bodyContent.getJSONObject("reporter").optString("name",null);
		}
	}

	public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception {
		CloseableHttpResponse response = null;
		String tempMsg="";
		try {
			extractFields(request);
			setTestMessage(rb);
			URL serverUrl = new URL(protocol, host + ".atlassian.net", port, "/rest/api/2/issue");
			HttpPost method = new HttpPost(serverUrl.toString());
			// A 10000 ms socket timeout keeps an unresponsive site from blocking the check
			// indefinitely.
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			method.setHeader("Content-Type", "application/json; charset=utf-8");
			method.setHeader("Authorization",getAuthentication());
			method.setEntity(getBodyEntity());
			CloseableHttpClient httpclient = HttpClientUtil.getConcurrentHttpClient();
			response = httpclient.execute(method);
			String data = EntityUtils.toString(response.getEntity());
			// The raw body is kept before parsing, because a non-JSON reply throws JSONException
			// and the catch below scans this text for authentication errors.
			tempMsg=data;
			JSONObject responseJson = new JSONObject(data);
			IncidentManagementUtil.log("JIRA Service Desk Cloud Ticket Creation Response : {0}",responseJson.toString());
			// Only 201 Created counts as success; any other status falls through to the error
			// extraction and returns false.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				// Remove the test ticket created above
				serverUrl = new URL(protocol, host + ".atlassian.net", port,  "/rest/api/2/issue/$ID".replace("$ID", responseJson.optString("id",null)));
				// The test issue is deleted using the id from the creation response; the result is
				// true whether or not the deletion returns 204, and a failed deletion is only
				// logged.
				HttpsURLConnection conn = (HttpsURLConnection) serverUrl.openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setRequestMethod("DELETE");
				conn.setRequestProperty("Authorization",getAuthentication());
				conn.connect();
				if(conn.getResponseCode() == HttpStatus.SC_NO_CONTENT) {
					return true;
				}
				IncidentManagementUtil.log("JIRA Service Desk Cloud Ticket Deletion Failed");
				return true;
			}
			IncidentManagementUtil.log("JIRA Service Desk Cloud Ticket Creation Failed");
         // The first errorMessages entry is used. Only if that array is empty are the "issuetype"
         // and "project" entries of errors appended; for example
         // {"errorMessages":[],"errors":{"project":"bad key"}} gives "bad key". When only errors
         // is present, the message stays empty.
         if(responseJson.has("errorMessages") || responseJson.has("errors")) {
         	JSONArray errormessage = responseJson.optJSONArray("errorMessages");
         	String resmessage="";
         	if(errormessage!=null) {
         		resmessage = errormessage.optString(0); 
         		if(errormessage.length()==0) {
         		JSONObject error = responseJson.optJSONObject("errors");
         		resmessage += error.optString("issuetype","");
         		resmessage += error.optString("project","");
         		}
         	}
         resultMessage = resmessage;
         }
			} catch (JSONException e) {
				IncidentManagementUtil.log("JSONException occured while JIRA Service Desk Cloud Ticket Creation : ",e);
				if(tempMsg.contains("AUTHENTICATION_DENIED") || tempMsg.contains("AUTHENTICATED_FAILED"))
					resultMessage="User Authentication Denied";
				return false;
			} catch (Exception e) {
				IncidentManagementUtil.log("Exception occured while JIRA Service Desk Cloud Ticket Creation : ",e);
				return false;
			} finally {
				if(response != null) {
					response.close();
				}
			}
		return false;
	}

	/**
	 * Sends the test subject and message, not the configured ones; it returns null if building the
	 * entity fails.
	 */
	private StringEntity getBodyEntity() { 
		try {
			StringEntity entity = new StringEntity(getBodyContent(projectName, issueType, username, test_subject, test_message), "UTF-8");
			return entity;
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in JIRAServiceDeskCloudManager.getBodyEntity Method : ",e);
			return null;
		}
	}

	/**
	 * Uses the email id and the API key taken from the PASSWORD field as Basic credentials; it
	 * returns null on failure.
	 */
	private String getAuthentication() {
		try {
			return AuthenticationUtil.getBasicAuth(emailId,apikey);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured while JIRA Service Desk Cloud Basic Authentication : ",e);
			return null;
		}
	}

	@Override
	public JSONObject saveConfiguration(JSONObject request,ADSResourceBundle rb) throws Exception {
		JSONObject response = new JSONObject();
		// The request is applied to the fields inside this call, so the row values written below
		// come from the same request.
		boolean status = testConnection(request, rb);
		if(!status) {
			response.put("STATUS","CONNECTION_FAILED");
			response.put("MESSAGE",resultMessage);
			return response;
		}
		DataObject dobj = getConfigDO();
		// The persistence steps match the custom-tool manager: reuse and overwrite the existing
		// configuration row, or create one and link it to the tool row by TOOL_ID and CONFIG_ID.
		if(dobj.containsTable("ADSIncidentManagementCenter")) {
			if(dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long)detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			else {
				IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);

				Long configID = (Long) detailsRow.get("CONFIG_ID");
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				dobj.addRow(r);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
		}
		else {
			response.put("STATUS","UNABLE_TO_UPDATE");
			return response;
		}
		response.put("STATUS","SUCCESS");
		return response;
	}

	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("JIRA_SERVICE_DESK_CLOUD");
	}

	private void setRowValues(Row r) {
		if(r != null) {
			// The USERNAME column stores the email id and PASSWORD stores the API key, the same
			// mapping that setConfigDetails reads back.
			r.set("SERVER_NAME",host+".atlassian.net");
			r.set("PORT",port);
			r.set("PROTOCOL",protocol);
			r.set("USERNAME",emailId);
			r.set("PASSWORD",apikey);
			r.set("AUTHENTICATION","Basic");
			r.set("AUTH_TOKENS",null);
			r.set("CONTENT_TYPE","application/json; charset=utf-8");
			r.set("API_URL","/rest/api/2/issue");
			// Stores the real subject and message as the issue template, unlike the test body.
			r.set("BODY_FIELDS",getBodyContent());
		}
	}

	private String getBodyContent() {
		return getBodyContent(projectName, issueType, username, subject, message);
	}

	/**
	 * Builds
	 * {"fields":{"project":{"key":P},"summary":S,"issuetype":{"name":T},"reporter":{"name":U},"description":{"type":"doc","version":1,"content":[{"type":"paragraph","content":[{"text":M,"type":"text"}]}]}}}.
	 * Because org.json's put with a null value removes the key, null arguments drop their entries.
	 * On an exception, the partly built body is returned.
	 */
	private String getBodyContent(String projectName,String issueType, String username, String subject, String message) {
		JSONObject body = new JSONObject();
		JSONObject fields = new JSONObject();
		JSONObject inner = new JSONObject();
		JSONArray tempArray = new JSONArray();
		try {
			inner.put("key", projectName);
			fields.put("project", inner);
			fields.put("summary", subject);
			inner = new JSONObject();
			inner.put("name", issueType);
			fields.put("issuetype", inner);

			inner = new JSONObject();
			inner.put("name", username);
			fields.put("reporter",inner);

			// inner and tempArray are replaced rather than cleared, so every nested object stays
			// separate inside the finished body.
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
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in JIRAServiceDeskCloudManager.getBodyContent Method : ",e);
		}
		return body.toString();
	}

	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
		setConfigDetails();
		DataObject dobj = getConfigDO();
		// Passing null keeps the stored values just loaded by setConfigDetails instead of
		// overwriting them.
		boolean connectionStatus = testConnection(null, rb);
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			// The outcome is written to CONNECTION_STATUS on the stored row each time the stored
			// configuration is tested.
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		IncidentManagementUtil.updateConfigDO(dobj);
		return connectionStatus;
	}
}
