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

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** Contains all functionalities of the BMC Remedy Service Desk Technology:
 * Connection, Tool Creation etc. Implements IncidentManagementInterface.*/
public class BMCRemedyManager implements IncidentManagementInterface,IncidentManagementConstants{

	private String host = null;
	/**
	 * 8008 is used only until a saved or entered port replaces it.
	 */
	private int port = 8008;
	private String username=null;
	private String password=null;
	private String message=null;
	private String protocol = null;
	private String test_user = "";
	private String test_message = "";
	private String resultMessage = "";
	private void setTestMessage(ADSResourceBundle rb) {
		test_user = IncidentManagementUtil.getProductName(rb);
		test_message = IncidentManagementUtil.getTestMessage(rb);
	}

	/** Fetches the entered credential details
	* @param reqJsonObject Contains credential details.
	* */
	private void extractFields(JSONObject reqJsonObject) {

		if (reqJsonObject != null) {
			host = reqJsonObject.optString("SERVER_NAME", null);
			// A missing or non-numeric PORT throws NumberFormatException. testConnection catches
			// it and reports a failed connection.
			port = Integer.valueOf(reqJsonObject.optString("PORT", null));
			protocol = reqJsonObject.optString("SERVER_PROTOCOL", null);
			username = reqJsonObject.optString("USERNAME", null);
			password = reqJsonObject.optString("PASSWORD", null);
			message = reqJsonObject.optString("MESSAGE", null);
		}
	}
	@Override
	public JSONObject getConfigDetails() throws Exception {

		JSONObject response = new JSONObject();
		DataObject dobj =  getConfigDO();

		if(dobj == null || dobj.isEmpty() || !dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			return response;
		}

		Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
		// BODY_FIELDS holds the JSON body written by getBodyContent. MESSAGE is its "Description"
		// value. The password is never put in the response.
		JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("values");
		response.put("SERVER_NAME",(Object)r.get("SERVER_NAME"));	
		response.put("PORT",(Object)r.get("PORT"));	
		response.put("SERVER_PROTOCOL",(String)r.get("PROTOCOL"));	
		response.put("USERNAME",(Object)r.get("USERNAME"));	
		response.put("MESSAGE",bodyContent.optString("Description", null));
		return response;
	}
	private void setConfigDetails() throws Exception {
		DataObject dobj = getConfigDO();
		if (dobj == null || dobj.isEmpty() || !dobj.containsTable("ADSIncidentToolConfiguration")) {
			return;
		}
		Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
		host = ((String) r.get("SERVER_NAME"));
		// PORT is read as a Long, matching the column type of the stored row.
		port = ((Long) r.get("PORT")).intValue();
		protocol = ((String) r.get("PROTOCOL"));
		username = ((String) r.get("USERNAME"));
		password = ((String) r.get("PASSWORD"));
	}
	/** Tests the connection by creating a test incident; returns true if the server answers with status 201. */
	public boolean testConnection(JSONObject request,ADSResourceBundle rb) throws Exception {	

		CloseableHttpResponse response = null;

		try {
			// Runs inside the try block so that bad input, including a bad port, is logged and
			// returns false instead of throwing.
			extractFields(request);
			setTestMessage(rb);
			URL serverUrl = new URL(protocol, host, port, "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setHeader("Content-Type", "application/json; charset=utf-8");
			// The JWT login runs before the incident call. If login fails, nothing is posted and
			// resultMessage is left as it was.
			String authentication = getAuthentication();

			if(authentication == null)
			{
				return false;
			}

			method.setHeader("Authorization", authentication);
			method.setEntity(getBodyEntity());
			CloseableHttpClient httpclient = HttpClientUtil.getConcurrentHttpClient();
			response = httpclient.execute(method);

			IncidentManagementUtil.log("BMC Remedy Service Desk Ticket Creation Response : Status Code : {0} Status Message : {1}" , new Object[]{Integer.valueOf(response.getStatusLine().getStatusCode()), response.getStatusLine().getReasonPhrase()});

			// Only 201 counts as success, so any other 2xx status is treated as a failure.
			if (response.getStatusLine().getStatusCode() == 201) 
			{
				return true;
			}
			else 
			{
				IncidentManagementUtil.log("BMC Remedy Service Desk Ticket Creation Failed");
				// A non-JSON error body throws here and is caught below, leaving resultMessage as
				// it was.
				JSONObject responseJson = new JSONObject(EntityUtils.toString(response.getEntity()));
				if(responseJson.has("messageType") && responseJson.getString("messageType").equals("ERROR"))
				{
					// The shown message is messageText, a newline, then messageAppendedText, each
					// empty when absent.
					String resmessage = responseJson.optString("messageText","") + "\n" + responseJson.optString("messageAppendedText","");
					resultMessage = resmessage;
				}
				return false;
			}

		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured while BMC Remedy Service Desk Ticket Creation : ",e);
			return false;
		} finally {
			if(response != null)
			{
				response.close();
			}
		}
	}

	/**Sets the content of the alarm to be sent to Bmc Remedy
	* @return returns the content to be sent to Bmc Remedy
	*/
	private StringEntity getBodyEntity() {
		try {
			// The test incident uses the product name as first and last name and the test message
			// as description.
			StringEntity entity = new StringEntity(getBodyContent(test_user,test_message), "UTF-8");
			return entity;
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in BMCRemedyManager.getBodyEntity Method : ",e);
			return null;
		}
	}
	/** Generate authToken for BMC Remedy 
	 * @return returns the authToken generated in the form of String
	*/
	private String getAuthentication() {
		try {
			// Uses the same protocol, host, port and credentials as the incident call.
			return AuthenticationUtil.getARJWTAuth(protocol, host, port, "/api/jwt/login", username, password);
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured while BMC Remedy Service Desk AR-JWT Authentication : ",e);
			return null;
		}
	}
	/** Validates the entered details, saves the credential into the DataObject, then returns the result in the form of the JSON object
	*@param request Contains credential details
	*@param rb Contains language translated message for the desired locale
	*@see IncidentManagementInterface#saveConfiguration(JSONObject, ADSResourceBundle)  
	*/
	@Override
	public JSONObject saveConfiguration(JSONObject request,ADSResourceBundle rb) throws Exception {

		JSONObject response = new JSONObject();

		// Nothing is stored unless a test incident was created.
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
			if(dobj.containsTable("ADSIncidentToolConfiguration"))
			{
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");

				// The old configuration is removed before the row is overwritten, so the stored
				// token and body match the new credentials.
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

				// CONFIG_ID is read after the first updateConfigDO, and the mapping row needs that
				// value.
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
		return IncidentManagementUtil.getConfigDO("BMC_REMEDY_ONPREMISE");
	}


	/** Set row entries inorder to store credentials on database 
	* @param r Contains credential details
	*/
	private void setRowValues(Row r)
	{
		if(r!=null){

			r.set("SERVER_NAME",host);
			r.set("PORT",port);
			r.set("PROTOCOL", protocol);
			r.set("USERNAME", username);
			r.set("PASSWORD", password);
			r.set("AUTHENTICATION","AR-JWT");
			// Only the login path is stored here, not a token.
			r.set("AUTH_TOKENS", getAuthToken());
			r.set("CONTENT_TYPE", "application/json; charset=utf-8");
			r.set("API_URL", "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}
	
	/** Creates the authToken field to be added in the datObject 
	* @return Returns the authToken in the form of String
	*/
	private String getAuthToken()
	{
		JSONObject authToken = new JSONObject();
		try
		{
			authToken.put("authAPI", "/api/jwt/login");
		}
		catch (Exception e)
		{
			IncidentManagementUtil.log("Exception occured in BMCRemedyManager.getAuthToken Method : ",e);
		}
		return authToken.toString();
	}

	private String getBodyContent()
	{
		// The saved body uses the entered username and message, while the test uses the product
		// name and test message.
		return getBodyContent(username,message);
	}

	/** Creates the incident content to be sent to BMC Remedy
	 * @param username Contains the username for the desired host
     * @param message Contains the connection established message
	 * @return Returns the created content in JSON String
	*/
	private String getBodyContent(String username, String message) {

		JSONObject body = new JSONObject();
		JSONObject values = new JSONObject();
		try{
			values.put("First_Name", username);
			values.put("Last_Name", username);
			values.put("Description", message);
			// Every incident is created with fixed impact, urgency, status, source and service
			// type. Only the names and description vary.
			values.put("Impact", "1-Extensive/Widespread");
			values.put("Urgency", "1-Critical");
			values.put("Status","Assigned");
			values.put("Reported Source", "Direct Input");
			values.put("Service_Type", "User Service Restoration");
			values.put("z1D_Action", "CREATE");
			body.put("values", values);
		}
		catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in BMCRemedyManager.getBodyContent Method : ",e);

		}
		
		return body.toString();
	}
	
	/** Updates the connection status after the connection is tested
	 * @see IncidentManagementInterface#testConnection(ADSResourceBundle) */
	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception{
		
		// Loads the stored host, port and credentials. The null request then leaves extractFields
		// doing nothing, so those stored values are tested.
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
