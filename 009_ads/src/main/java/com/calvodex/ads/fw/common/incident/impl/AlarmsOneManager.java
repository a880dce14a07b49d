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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsOneManager implements IncidentManagementInterface, IncidentManagementConstants{

	private String webhooksURL=null;
	private String protocol = IncidentManagementUtil.getAlarmsOneProtocol();
	private String subject=null;
	private String message=null;
	private String test_subject = "";
	private String test_message = "";
	private String entityName = "";
	private String resultMessage = "";
	private void setTestMessage(ADSResourceBundle rb)
	{
		test_subject = IncidentManagementUtil.getTestSubject(rb);
		test_message = IncidentManagementUtil.getTestMessage(rb);
		entityName = IncidentManagementUtil.getProductName(rb);
	}
	/** Fetches the entered credential details
	* @param request Contains credential details.
	* */
	private void extractFields(JSONObject request) throws Exception 
	{

		if (request != null) {
			
			webhooksURL=request.optString("WEBHOOKS_URL").split("https://")[1];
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
		if(dobj == null || dobj.isEmpty() || !dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			return response;
		}
		Row r=dobj.getFirstRow("ADSIncidentToolConfiguration");
		
			String serverName=(String)r.get("SERVER_NAME");	
			response.put("WEBHOOKS_URL", "https://" + serverName);			
			String bodyFields=(String)r.get("BODY_FIELDS");
			
			response.put("SUBJECT", bodyFields.substring(bodyFields.indexOf("short_message="), bodyFields.indexOf("&message=")).split("short_message=")[1]);
			response.put("MESSAGE", bodyFields.substring(bodyFields.indexOf("&message="), bodyFields.indexOf("&entity_name=")).split("&message=")[1]);
			
			return response;
	
	}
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

		extractFields(request);
		setTestMessage(rb);
		CloseableHttpResponse response = null;
		boolean result;
		String tempMsg = "";
		try
		{
			URL serverUrl = new URL(protocol, webhooksURL, "");
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			ArrayList<NameValuePair> params = new ArrayList<>();
			method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			params.add(new BasicNameValuePair("short_message", test_subject));
			params.add(new BasicNameValuePair("message", test_message));
			params.add(new BasicNameValuePair("entity_name", entityName));
			method.setEntity(new UrlEncodedFormEntity(params));

			response = HttpClientUtil.getConcurrentHttpClient().execute(method);

			String data = EntityUtils.toString(response.getEntity());
			IncidentManagementUtil.log("AlarmsOne Ticket Creation Response : {0}" , data);
			tempMsg = data;
			JSONObject responseJSON = new JSONObject(data);
			if(responseJSON.has("alarmid") && responseJSON.getJSONArray("alarmid").length() > 0)
			{
				result = true;
			}
			else
			{
				IncidentManagementUtil.log("AlarmsOne Ticket Creation Failed");
				result = false;
				resultMessage = responseJSON.optString("message");
			}
		}
		catch(JSONException e)
		{
			IncidentManagementUtil.log("JSONException occured while AlarmsOne Ticket Creation : ",e);
			result = false;
			
			if(tempMsg.contains("errorMsgDiv"))
			{
				String message = tempMsg;
				message = message.substring(message.indexOf("errorMsgDiv"));
				resultMessage = message.substring(message.indexOf(">") + 1, message.indexOf("</"));
			}
		}
		catch(Exception e) 
		{
			IncidentManagementUtil.log("Exception occured while AlarmsOne Ticket Creation : ",e);
			result = false;
		}
		finally
		{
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
	*@throws Exception see {@link IncidentManagementInterface#saveConfiguration(JSONObject, ADSResourceBundle)}
	*/
	@Override
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception
	{
		JSONObject response = new JSONObject();
		boolean status = testConnection(request,rb);
		if(!status)
		{
			response.put("STATUS", "CONNECTION_FAILED");
			response.put("MESSAGE",resultMessage);
			return response;
		}
		DataObject dobj = getConfigDO();
		if(dobj.containsTable("ADSIncidentManagementCenter"))
		{
			Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
			if(dobj.containsTable("ADSIncidentToolConfiguration"))
			{
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");

				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long) detailsRow.get("CONFIG_ID"));

				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			else
			{
				IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
		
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
		return IncidentManagementUtil.getConfigDO("ALARMS_ONE_CLOUD");
	}

	/** Set row entries inorder to store credentials on database 
	* @param r Contains credential details
	*/
	private void setRowValues(Row r)
	{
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
		String content = "short_message=" + subject + "&" + "message" + "=" + message
				+ "&" + "entity_name" + "=" + entityName;
		return content;
	}
	
	/** Updates the connection status after the connection is tested
	 * @see IncidentManagementInterface#testConnection(ADSResourceBundle) */
	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception{
		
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
}
