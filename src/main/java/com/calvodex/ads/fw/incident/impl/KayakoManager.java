/*
 * Stores and tests a help-desk configuration reached over HTTPS on port 443, at a host built by
 * appending ".kayako.com" to the configured name. Request values (extractFields) or the stored
 * ADSIncidentToolConfiguration row joined to the KAYAKO tool row (setConfigDetails) fill shared
 * instance fields, which testConnection, getAuthentication and setRowValues read afterwards. The
 * suffix is added when URLs are built and when rows are saved, and it is stripped when stored rows
 * are read back. saveConfiguration persists only after a live test that opens a conversation and
 * then moves the resulting case to trash.
 */
package com.calvodex.ads.fw.incident.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.lang.reflect.Method;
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

public class KayakoManager implements IncidentManagementInterface, IncidentManagementConstants
{
	private String host = null;
	private String username = null;
	private String password = null;
	private String message = null;
	private String subject = null;
	
	/**
	 * A null request leaves the fields as they are, so testConnection() can reuse the stored
	 * values. Each key is read with getString, so a missing key throws.
	 */
	private void extractFields(JSONObject request) throws Exception
	{
		if(request!=null)
		{
			this.host = request.getString("SERVER_NAME");
			this.username = request.getString("USERNAME");
			this.password = request.getString("PASSWORD");
			this.subject = request.getString("SUBJECT");
			this.message = request.getString("MESSAGE");
		}
	}
	/**
	 * Returns the server name with ".kayako.com" removed (stored "support.kayako.com" gives
	 * "support"), along with the username and the subject and contents from BODY_FIELDS. The
	 * password is left out, and an empty object means no configuration is linked.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception 
	{
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if( dobj!= null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration") )
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			JSONObject body = new JSONObject((String)r.get("BODY_FIELDS"));
			String serverName = (String)r.get("SERVER_NAME");
			response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".kayako.com"))); 
			response.put("USERNAME", r.get("USERNAME"));
			response.put("SUBJECT", body.getString("subject"));
			response.put("MESSAGE", body.getString("contents"));
			return response;
		}
		return response;
	}
	
	/**
	 * Loads only the host, username and password, since the test request uses fixed text; the host
	 * is cut back to the part before the suffix.
	 */
	private void setConfigDetails() throws Exception 
	{
		DataObject dobj = getConfigDO();
		if( dobj!= null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration") )
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			String serverName = (String)r.get("SERVER_NAME");
			this.host = serverName.substring(0, serverName.indexOf(".kayako.com"));
			this.username = (String)r.get("USERNAME");
			this.password = (String)r.get("PASSWORD");
		}
	}
	/**
	 * Opens a test conversation and then trashes the case it created. Returns true only for 201 on
	 * the create and 200 on the trash call; other statuses give false, and I/O or JSON errors
	 * propagate.
	 */
	public boolean testConnection(JSONObject request) throws Exception 
	{
		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = null;
		try
		{
			extractFields(request);
			HttpPost method = new HttpPost();
			// The suffix is appended here, so the host field must hold only the name before
			// ".kayako.com".
			URL serverUrl = new URL("HTTPS",this.host+".kayako.com",443,"/api/v1/conversations.json");
			method = new HttpPost(serverUrl.toString());
			RequestConfig requestConfig = RequestConfig.custom()
										.setSocketTimeout(10000)
										.build();
			method.setConfig(requestConfig);
			method.setHeader("Content-Type", "application/json");
			method.setHeader("Authorization", getAuthentication());
			JSONObject query = new JSONObject("{\"contents\":\"Test Connection from EventLog Analyzer. Can be ignored\",\"subject\":\"Test Connection from EventLog Analyzer. Can be ignored\"}");
			StringEntity en = new StringEntity(query.toString());
			method.setEntity(en);
			httpclient = HttpClientUtil.getConcurrentHttpClient();
			response = httpclient.execute(method);
			JSONObject responseString = new JSONObject(EntityUtils.toString(response.getEntity()));
			if(response.getStatusLine().getStatusCode() == 201)
			{
				// the test case was created, move it to the trash again
				serverUrl = new URL("HTTPS",this.host+".kayako.com","/api/v1/cases/"+ responseString.getJSONObject("data").getString("id")+"/trash.json");
				HttpPut put = new  HttpPut(serverUrl.toString());
				put.addHeader("Authorization", getAuthentication());
				// The response variable is reassigned here, so the finally block closes the trash
				// response.
				httpclient = HttpClientUtil.getConcurrentHttpClient();
				response = httpclient.execute(put);
				if(response.getStatusLine().getStatusCode() == 200)
				{
					return true;
				}
			}
			return false;
		}
		finally 
		{
			if(response!=null)
			{
				response.close();
			}
		}
	}
	/**
	 * Builds the Basic header from "username:password" encoded in Base64, so "u:p" gives "Basic
	 * dTpw". java.util.Base64 is reached through reflection.
	 */
	private String getAuthentication() {
		String login = this.username+":"+this.password;
		Object encodedValue=null;
		try 
		{
			Class<?> base64 = Class.forName("java.util.Base64");
			Method method = base64.getMethod("getEncoder");
			Object encoderObject = method.invoke(null);
			 Method encodeMethod = encoderObject.getClass().getDeclaredMethod("encodeToString", new Class<?>[]{byte[].class});
			encodedValue = encodeMethod.invoke(encoderObject, new Object[]{login.getBytes()});
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "Basic "+encodedValue.toString();
	}
	/**
	 * Nothing is stored unless the request settings pass testConnection, which also leaves them in
	 * the fields that setRowValues writes.
	 */
	@Override
	public JSONObject saveConfiguration(JSONObject request) throws Exception 
	{
		JSONObject response = new JSONObject();
		boolean status = testConnection(request);
		if(!status)
		{
			response.put("STATUS", "CONNECTION_FAILED");
			return response;
		}
		DataObject dobj = getConfigDO();
		if(dobj.containsTable("ADSIncidentManagementCenter"))
		{
			// An existing linked row is kept and overwritten after every other configuration row
			// is deleted. Otherwise all rows are cleared, and a new row plus its tool mapping are
			// added.
			if( dobj.containsTable("ADSIncidentToolConfiguration") )
			{
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				deletePreviousConfiguration((Long)detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				updateConfigDO(dobj);
			}
			else
			{
				deletePreviousConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				// The row is persisted first so that CONFIG_ID can be read back from detailsRow
				// for the mapping row, which then needs a second update.
				updateConfigDO(dobj);
				Long configID = (Long)detailsRow.get("CONFIG_ID");
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID",toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID",configID);
				dobj.addRow(r);
				updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS");
			return response;
		}
		response.put("STATUS", "UNABLE_TO_UPDATE");
		return response;
	}
	// removes every configuration except the given one, or all of them when none is given
	private void deletePreviousConfiguration(Long configID) 
	{
		try {
			DeleteQuery deleteQuery = (DeleteQuery) new DeleteQueryImpl("ADSIncidentToolConfiguration");
		if(configID!=null)
		{
			Criteria cr = new Criteria(Column.getColumn("ADSIncidentToolConfiguration","CONFIG_ID"),configID,1);
			deleteQuery.setCriteria(cr);
		}
		else
		{
			deleteQuery.setCriteria(null);
		}
		CommonUtil.getPersistence().delete(deleteQuery);
		} catch (Exception  e) {
		 e.printStackTrace();
		}
	}
	
	/**
	 * Selects the KAYAKO tool row with its mapping and configuration rows. Callers use
	 * containsTable on the result to tell whether a configuration is linked.
	 */
	private DataObject getConfigDO() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter","*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig","*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration","*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter","TOOL_NAME"),"KAYAKO",0));
		query.addJoin(new Join("ADSIncidentManagementCenter","ADSIncidentToolVsConfig",new String[]{"TOOL_ID"},new String[]{"TOOL_ID"},1));
		query.addJoin(new Join("ADSIncidentToolVsConfig","ADSIncidentToolConfiguration",new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"},1));
		return CommonUtil.getPersistence().get(query);
	}
	private DataObject updateConfigDO(DataObject dobj) throws Exception
	{
		return CommonUtil.getPersistence().update(dobj);
	}
	/**
	 * Stores the host with the suffix added, fixed HTTPS, port 443, Basic auth and the
	 * conversations endpoint. BODY_FIELDS is a flat subject and contents object that
	 * getConfigDetails reads back.
	 */
	private void setRowValues(Row r)
	{
		if(r != null)
		{
			r.set("SERVER_NAME", host+".kayako.com");
			r.set("PORT",443);
			r.set("PROTOCOL","HTTPS");
			r.set("USERNAME",username);
			r.set("PASSWORD",password);
			r.set("AUTHENTICATION","Basic");
			r.set("AUTH_TOKENS",null);
			r.set("CONTENT_TYPE","application/json");
			r.set("API_URL","/api/v1/conversations.json");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}
	private String getBodyContent() 
	{
		JSONObject body = new JSONObject();
		try 
		{
			body.put("subject", subject);
			body.put("contents", message);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return body.toString();
	}
	/**
	 * Reloads the stored settings and tests them through testConnection(null), so extractFields
	 * keeps them. The outcome is recorded in CONNECTION_STATUS before the DataObject is written
	 * back.
	 */
	@Override
	public boolean testConnection() throws Exception 
	{
		setConfigDetails();
		DataObject dobj = getConfigDO();
		boolean connectionStatus =testConnection(null);
		if( dobj!= null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration") )
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		updateConfigDO(dobj);
		return connectionStatus;
	}
}
