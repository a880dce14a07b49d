/*
 * Checks and stores settings for a cloud incident table whose host is the configured instance name
 * plus ".service-now.com", always over HTTPS on port 443. saveConfiguration calls testConnection,
 * which loads the request fields and posts a JSON incident with basic authentication. Only an HTTP
 * 201 reply counts as success, and only then are the settings written to the configuration row.
 * The host field holds just the instance name: the suffix is added when building the URL and
 * stored row, and stripped again when reading the row back. Fields are shared across calls on an
 * instance, and resultMessage carries the server's error text to saveConfiguration.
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
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNowManager implements IncidentManagementInterface, IncidentManagementConstants
{
	private String host = null;
	private String username = null;
	private String password = null;
	
	private String subject = null;
	private String message = null;
	
	/**
	 * No method changes protocol or port, so every request and stored row uses HTTPS and 443.
	 */
	private String protocol = "HTTPS";
	private int port = 443;
	
	private String test_subject = "";
	private String test_message = "";
	
	private String resultMessage = "";
	
	private void setTestMessage(ADSResourceBundle rb)
	{
		this.test_subject = IncidentManagementUtil.getTestSubject(rb);
		this.test_message = IncidentManagementUtil.getTestMessage(rb);
	}
	
	/**
	 * A null request leaves the fields as setConfigDetails loaded them.
	 */
	private void extractFields(JSONObject request) throws Exception
	{
		if(request != null)
		{
			host = request.optString("SERVER_NAME", null);
			username = request.optString("USERNAME", null);
			password = request.optString("PASSWORD", null);
			subject = request.optString("SUBJECT", null);
			message = request.optString("MESSAGE", null);
		}
	}

	/**
	 * BODY_FIELDS is parsed as JSON. SERVER_NAME loses its suffix, so "acme.service-now.com"
	 * becomes "acme". If the stored name lacks the suffix, indexOf returns -1 and substring
	 * throws. The password is not returned.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception
	{
		JSONObject response = new JSONObject();
		
		DataObject dobj = getConfigDO();
		
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			JSONObject body = new JSONObject((String)r.get("BODY_FIELDS"));
			
			String serverName = (String)r.get("SERVER_NAME");
			response.put("SERVER_NAME",serverName.substring(0,serverName.indexOf(".service-now.com")));
			response.put("USERNAME", r.get("USERNAME"));
			response.put("SUBJECT", body.optString("short_description",null));
			response.put("MESSAGE", body.optString("description",null));
			
			return response;
		}
		
		return response;
	}
	
	private void setConfigDetails() throws Exception
	{
		DataObject dobj = getConfigDO();
		
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			
			String serverName = (String)r.get("SERVER_NAME");
			host = serverName.substring(0,serverName.indexOf(".service-now.com"));
			username = (String) r.get("USERNAME");
			password = (String) r.get("PASSWORD"); 
		}
	}
	
	/**
	 * Unlike the other connector, extraction runs inside the try, so any failure, including a bad
	 * request, yields false instead of propagating.
	 */
	public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception
	{
		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = null;
		String tempMsg = "";
		
		try
		{
			extractFields(request);
			setTestMessage(rb);
			
			URL serverUrl = new URL(protocol, host+".service-now.com", port, "/api/now/table/incident");
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			method.setHeader("Content-Type", "application/json; charset=utf-8");
			method.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
			// getAuthentication returns null if building the header fails, after logging the
			// error.
			method.setHeader("Authorization",getAuthentication());
			// The body carries the localized test subject and message, not the configured ones.
			method.setEntity(getBodyEntity());

			httpclient = HttpClientUtil.getConcurrentHttpClient();
			response = httpclient.execute(method);
			String data = EntityUtils.toString(response.getEntity());
			IncidentManagementUtil.log("Service Now Ticket Creation Response : {0}", data);
			// The raw body is kept so the JSONException handler can pull an error heading from a
			// non-JSON reply.
			tempMsg = data;
			
			JSONObject responceJSON = new JSONObject(data);
			// Any "error" object's message is recorded, whatever the status code turns out to be.
			if (responceJSON.has("error")) 
			{
				JSONObject error = responceJSON.optJSONObject("error");
				String message = error.optString("message");
				resultMessage = message;
			}

			// Only 201 (Created) counts as success. Every other status returns false.
			if(response.getStatusLine().getStatusCode() == 201)
			{
				return true;
			}
			else
			{
				IncidentManagementUtil.log("Service Now Ticket Creation Failed");
				return false;
			}
		}
		catch(JSONException e)
		{
			IncidentManagementUtil.log("JSON Exception occured while Service Now Ticket Creation : ", e);
			// Non-JSON responses are HTML error pages; take the text of the first heading
			String message = tempMsg;
			// For "<html><h1 class=x>Not Authorized</h1>", the text is cut at "<h1" and ends at
			// the first "</", yielding "Not Authorized". With no <h1, resultMessage is left
			// unchanged.
			int start = message.indexOf("<h1");
			if(start >= 0)
			{
				message = message.substring(start);
				int end = message.indexOf("</");
				if(message.indexOf(">") < end)
				{
					resultMessage = message.substring(message.indexOf(">")+1, end);
				}
			}
			return false;
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Exception occured while Service Now Ticket Creation : ", e);
			return false;
		}
		finally
		{
			if(response != null)
			{
				response.close();
			}
		}
	}
	
	/**
	 * Joins username and password with ":" and hands the pair to AuthenticationUtil.getBasicAuth.
	 */
	private String getAuthentication() 
	{
		try 
		{
			return AuthenticationUtil.getBasicAuth(username + ":" + password);
		} 
		catch (Exception e) 
		{
			IncidentManagementUtil.log("Exception occured while Service Now Basic Authentication : ", e);
		}
		return null;
	}
	
	/**
	 * Returns null on failure, which leaves the POST without a body.
	 */
	private StringEntity getBodyEntity() 
	{
		try 
		{
			StringEntity entity = new StringEntity(getBodyContent(test_subject, test_message), "UTF-8");
			return entity;
		} 
		catch (Exception e) 
		{
			IncidentManagementUtil.log("Exception occured in ServiceNowManager.getBodyEntity Method : ", e);
		}
		return null;
	}
	
	@Override
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception
	{
		JSONObject response = new JSONObject();
		
		// The configuration is saved only if a live test incident is created.
		boolean status = testConnection(request,rb);
		
		if(!status)
		{
			response.put("STATUS", "CONNECTION_FAILED");
			response.put("MESSAGE", resultMessage);
			return response;
		}
		
		DataObject dobj = getConfigDO();
		
		if(dobj.containsTable("ADSIncidentManagementCenter"))
		{
			if(dobj.containsTable("ADSIncidentToolConfiguration"))
			{
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// An existing configuration keeps its row after
				// deletePreviousIncidentConfiguration is called with its CONFIG_ID.
				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long) detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			else
			{
				IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
				// CONFIG_ID is read only after the row has been written, and the link row needs
				// it.
				Long configID = (Long) detailsRow.get("CONFIG_ID");
				
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				
				dobj.addRow(r);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			
			response.put("STATUS", "SUCCESS");
			return response;
		}
		
		response.put("STATUS", "UNABLE_TO_UPDATE");
		return response;
	}
	
	private DataObject getConfigDO() throws Exception
	{
		return IncidentManagementUtil.getConfigDO("SERVICE_NOW_CLOUD");
	}
	
	/**
	 * The full host name, including the suffix, is stored. BODY_FIELDS comes from the configured
	 * subject and message.
	 */
	private void setRowValues(Row r)
	{
		if(r != null)
		{
			r.set("SERVER_NAME", host+".service-now.com");
			r.set("PORT", port);
			r.set("PROTOCOL", protocol);
			r.set("USERNAME", username);
			r.set("PASSWORD", password);
			r.set("AUTHENTICATION", "Basic");
			r.set("AUTH_TOKENS", null);
			r.set("CONTENT_TYPE", "application/json; charset=utf-8");
			r.set("API_URL", "/api/now/table/incident");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}
	
	private String getBodyContent()
	{
		return getBodyContent(subject, message);
	}
	
	/**
	 * Subject Disk and message Low give {"short_description":"Disk","description":"Low"}. With
	 * org.json, a null value omits the key, so getConfigDetails later reads null for that field.
	 */
	private String getBodyContent(String subject, String message)
	{
		JSONObject body = new JSONObject();
		try
		{
			body.put("short_description", subject);
			body.put("description", message);
		}
		catch(JSONException e)
		{
			IncidentManagementUtil.log("Exception occured in ServiceNowManager.getBodyContent Method : ", e);
		}
		
		return body.toString();
	}
	
	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception
	{
		setConfigDetails();
		
		DataObject dobj = getConfigDO();
		
		// A null request keeps the stored settings that setConfigDetails just loaded.
		boolean connectionStatus = testConnection(null, rb);
		
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			// The outcome is saved on the configuration row, then written back through
			// updateConfigDO.
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		
		IncidentManagementUtil.updateConfigDO(dobj);
		
		return connectionStatus;
	}
}
