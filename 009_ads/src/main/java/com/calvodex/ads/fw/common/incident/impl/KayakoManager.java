/*
 * Configures and checks a connection to a hosted help desk, where the host is a user-given
 * subdomain under a fixed domain suffix, reached over HTTPS on port 443. extractFields fills the
 * fields from a request, and setConfigDetails fills them from the stored row. The request,
 * authentication and row-writing methods then read those fields. testConnection creates a
 * conversation and moves the resulting case to trash, and saveConfiguration stores the settings
 * only after that test passes.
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

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KayakoManager implements IncidentManagementInterface,IncidentManagementConstants {

	/**
	 * Never reassigned, so every request and every stored row uses HTTPS and 443.
	 */
	private String protocol = "HTTPS";
	private int port = 443;
	private String host=null,username = null, password = null;
	private String message=null,subject=null;
	private String test_subject = "";
	private String test_message = "";

	private void setTestMessage(ADSResourceBundle rb) {
		test_subject = IncidentManagementUtil.getTestSubject(rb);
		test_message = IncidentManagementUtil.getTestMessage(rb);
	}

	/**
	 * Only the subdomain, credentials and ticket template come from the request. A null request
	 * leaves the fields untouched, so stored values survive testConnection(rb).
	 */
	private void extractFields(JSONObject request) throws Exception{
		if(request != null){
			host = request.optString("SERVER_NAME",null);
			username = request.optString("USERNAME",null);
			password = request.optString("PASSWORD",null);
			subject = request.optString("SUBJECT",null);
			message = request.optString("MESSAGE",null);
		}
	}


	@Override
	public JSONObject getConfigDetails() throws Exception{
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			JSONObject body = new JSONObject(((String) r.get("BODY_FIELDS")));
			String serverName = (String)r.get("SERVER_NAME");
			response.put("SERVER_NAME",serverName.substring(0, serverName.indexOf(".kayako.com")));
			response.put("USERNAME",r.get("USERNAME"));
			response.put("SUBJECT",body.optString("subject",null));
			response.put("MESSAGE",body.optString("contents",null));
			return response;

		}
		return response;
	}

	private void setConfigDetails() throws Exception{
		DataObject dobj = getConfigDO();
		if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			String serverName = (String)r.get("SERVER_NAME");
			// Keeps only the subdomain in host, because testConnection and setRowValues append the
			// domain suffix again.
			host = serverName.substring(0, serverName.indexOf(".kayako.com"));
			username = (String) r.get("USERNAME");
			password = (String) r.get("PASSWORD");
		}
	}



	/**
	 * Creates a conversation with the test text and, on 201, moves the new case to trash with a
	 * PUT. The result is true whenever creation succeeded; any other status or any exception gives
	 * false.
	 */
	public boolean testConnection(JSONObject request,ADSResourceBundle rb) throws Exception {
		CloseableHttpResponse response = null;
		CloseableHttpResponse deleteResponse = null;
		try {
			extractFields(request);
			setTestMessage(rb);
			String authentication = getAuthentication();
			URL serverUrl = new URL(protocol, host+".kayako.com", port, "/api/v1/conversations.json");
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			method.setHeader("Content-Type", "application/json; charset=utf-8");
			method.setHeader("Authorization", authentication);
			StringEntity en = new StringEntity(getBodyContent(test_subject,test_message),"UTF-8");
			method.setEntity(en);

			CloseableHttpClient httpclient = HttpClientUtil.getConcurrentHttpClient();
			response = httpclient.execute(method);
			String data = EntityUtils.toString(response.getEntity());
			IncidentManagementUtil.log("KAYAKO Ticket Creation Response : {0}", data);
			JSONObject responseJson = new JSONObject(data);
			if (response.getStatusLine().getStatusCode() == 201) {
				// the test case is moved to trash; a failed removal still counts as connected
				serverUrl = new URL(protocol, host+".kayako.com","/api/v1/cases/$ID/trash.json".replace("$ID", String.valueOf(responseJson.getJSONObject("data").get("id"))));
				HttpPut put = new HttpPut(serverUrl.toString());
				put.addHeader("Authorization", authentication);
				httpclient = HttpClientUtil.getConcurrentHttpClient();
				deleteResponse = httpclient.execute(put);
				if(deleteResponse.getStatusLine().getStatusCode() == 200) {
					return true;
				}
				IncidentManagementUtil.log("KAYAKO Ticket Deletion Failed");
				return true;
			} else {
				IncidentManagementUtil.log("KAYAKO Ticket Creation Failed");
				return false;
			}
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured while KAYAKO Ticket Creation : ", e);
			return false;
		} finally {
			if (response != null) {
				response.close();
			}
			// Both responses are closed here; the trash response exists only if the PUT was sent.
			if (deleteResponse != null) {
				deleteResponse.close();
			}
		}
	}


	/**
	 * Builds the Basic Authorization value from the current credentials; on failure it logs the
	 * error and returns null.
	 */
	private String getAuthentication() {
		String authentication = null;
		try {
			authentication = AuthenticationUtil.getBasicAuth(username, password);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured while KAYAKO Basic Authentication : ", e);
		}
		return authentication;
	}

	@Override
	public JSONObject saveConfiguration(JSONObject request,ADSResourceBundle rb) throws Exception {
		JSONObject response = new JSONObject();
		boolean status = testConnection(request,rb);
		if (!status) {
			response.put("STATUS", "CONNECTION_FAILED");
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
				// The link row reads CONFIG_ID only after this first save.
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
		return IncidentManagementUtil.getConfigDO("KAYAKO_CLOUD");
	}


	/**
	 * Writes the full host by appending the domain suffix to the stored subdomain, so "support" is
	 * stored as support plus the suffix. BODY_FIELDS keeps the user's subject and message, not the
	 * test text.
	 */
	private void setRowValues(Row r) {
		if (r != null) {
			r.set("SERVER_NAME", host+".kayako.com");
			r.set("PORT", port);
			r.set("PROTOCOL",protocol);
			r.set("USERNAME", username);
			r.set("PASSWORD",password);
			r.set("AUTHENTICATION", "Basic");
			r.set("AUTH_TOKENS",null);
			r.set("CONTENT_TYPE", "application/json; charset=utf-8");
			r.set("API_URL", "/api/v1/conversations.json");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}

	private String getBodyContent() {
		return getBodyContent(subject,message);
	}

	/**
	 * Produces a flat {"subject":..,"contents":..} object; getConfigDetails reads the same two
	 * keys back.
	 */
	private String getBodyContent(String subject, String message) {
		JSONObject body = new JSONObject();
		try {
			body.put("subject", subject);
			body.put("contents", message);
		} catch (JSONException e) {
			IncidentManagementUtil.log("Exception occured in KayakoManager.getBodyContent Method : ", e);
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
