package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Connects to a cloud ServiceDesk Plus portal; keeps the connection fields as instance state, so
 * one instance should not be shared by concurrent callers.
 */
public class ServiceDeskPlusCloudManager implements IncidentManagementInterface, IncidentManagementConstants {
	
	private String dataCenter = null;
 	private String portal = null;
 	private String subject = null;
 	private String message = null;
 	private String apikey = null;
 	
 	private String test_subject = "";
 	private String test_message = "";
 	
 	private void setTestMessage(ADSResourceBundle rb) {
 		test_subject = IncidentManagementUtil.getTestSubject(rb);
 		test_message = IncidentManagementUtil.getTestMessage(rb);
 	}
 	
 	private void extractFields(JSONObject request) throws Exception {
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
			this.portal = apiURL.split("/")[2];
			this.apikey = (String)r.get("PASSWORD");
		}
	}
	
	/**
	 * Creates a real ticket with the test subject and message, then closes it. A null request
	 * keeps the fields already loaded, which the stored-configuration overload relies on.
	 */
	public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception {
		this.extractFields(request);
		this.setTestMessage(rb);
		CloseableHttpResponse response = null;
		CloseableHttpResponse updateResponse = null;
		try {
			JSONObject inputData = new JSONObject();
			JSONObject requestData = new JSONObject();
			JSONObject status = new JSONObject();
			status.put("name", "Open");
			requestData.put("subject", this.test_subject);
			requestData.put("status", status);
			requestData.put("description", this.test_message);
			inputData.put("request", requestData);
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
            response = HttpClientUtil.getConcurrentHttpClient().execute(method);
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
    		if(updateResponse != null) {
    			updateResponse.close();
    		}
		}
	}

	@Override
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
				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long)detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			}else {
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
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS");
			return response;
		}
		response.put("STATUS", "UNABLE_TO_UPDATE");
		return response;
	}
	
	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("SERVICE_DESK_CLOUD");
	}
	
	/**
	 * The stored API_URL must keep the "/app/<portal>/" shape that getConfigDetails and
	 * setConfigDetails split on.
	 */
	private void setRowValues(Row r) {
		if(r != null) {
			
			r.set("SERVER_NAME", IncidentManagementUtil.getSDPODURL(this.dataCenter));
			r.set("PROTOCOL", IncidentManagementUtil.getSDPODProtocol(this.dataCenter));
			r.set("AUTH_TOKENS", null);
			r.set("API_URL", "/app/$PORTAL/api/v3/requests".replace("$PORTAL", this.portal));
			r.set("PASSWORD", this.apikey);
			r.set("AUTHENTICATION", "None");
			r.set("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
			r.set("BODY_FIELDS",getBodyContent());
		}
	}
	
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

	@Override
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
}
