/*
 * Stores and checks the connection settings for a help-desk server that is reached by posting
 * forms to /servlets/RequestServlet. Settings land in shared instance fields, filled either from a
 * JSON request by extractFields or from the stored configuration row by setConfigDetails.
 * testConnection(JSONObject) reads those fields, posts an AddRequest and, when the XML reply
 * reports Success with a workorderid, posts a CloseRequest for that id. saveConfiguration writes
 * the fields only after that test succeeds, storing them in a BODY_FIELDS string that
 * getConfigDetails parses back. A null argument to testConnection keeps whatever the fields
 * already hold, which the no-argument overload relies on.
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

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class ServiceDeskManager implements IncidentManagementInterface, IncidentManagementConstants
{
	private String host = null;
	/**
	 * Default port, overwritten by every successful extractFields or setConfigDetails call.
	 */
	private int port = 8080;
	private String protocol = null;
	private String username = null;
	private String password = null;
	private String domainname = null;
	private String subject = null;
	private String message = null;
	private boolean isadAuth = false;
	/**
	 * Copies the request values into the fields; a null request leaves them as they were.
	 */
	private void extractFields(JSONObject request) throws Exception
	{
		if(request!=null)
		{
			this.host = request.getString("SERVER_NAME");
			// getString throws when a key is absent, and a non-numeric PORT throws
			// NumberFormatException, so the call fails before any field after it is set.
			this.port = Integer.valueOf(request.getString("PORT")); 
			this.protocol = request.getString("SERVER_PROTOCOL");
			this.username = request.getString("USERNAME");
			this.password = request.getString("PASSWORD");
			this.subject = request.getString("SUBJECT");
			this.message = request.getString("MESSAGE");
			// Reset first so that a domain from an earlier request does not linger when this
			// request has no DOMAIN key.
			this.domainname = null;
			if(request.has("DOMAIN"))
			{
				this.domainname =  request.getString("DOMAIN");
			}
			// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
			// false.
			isadAuth = Boolean.valueOf(request.getString("AD_AUTHENTICATION"));
		}
	}
	/**
	 * Rebuilds the settings from the stored BODY_FIELDS string. With
	 * "username=u&password=p&operation=AddRequest&DOMAIN_NAME=CORP&subject=S&description=M" the
	 * result holds DOMAIN "CORP", SUBJECT "S" and MESSAGE "M". The password is not returned, and
	 * with no stored configuration the result is an empty object.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception
	{
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if( dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration") )
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			response.put("SERVER_NAME",r.get("SERVER_NAME"));
			response.put("SERVER_PROTOCOL",r.get("PROTOCOL"));
			response.put("PORT",r.get("PORT"));
			response.put("USERNAME",r.get("USERNAME"));
			String bodyFields = (String)r.get("BODY_FIELDS");
			if(bodyFields.contains("logonDomainName"))
			{
				response.put("AD_AUTHENTICATION",true);;
			}
			if(bodyFields.contains("DOMAIN_NAME"))
			{
				// The text from DOMAIN_NAME onward is cut at the first '&', and the value is taken
				// after the '='.
				String[] fields= bodyFields.substring(bodyFields.indexOf("DOMAIN_NAME"),bodyFields.length()).split("&");
				response.put("DOMAIN",fields[0].split("=")[1]);
			}
			response.put("SUBJECT",bodyFields.substring(bodyFields.indexOf("subject"),bodyFields.length()).split("&")[0].split("=",2)[1]);
			// The description is the last field that getBodyContent writes, so no '&' split is
			// done. Only the text up to the next '=' is returned.
			response.put("MESSAGE",bodyFields.substring(bodyFields.indexOf("description=")).split("=")[1]);
			return response;
		}
		return response;
	}
	
	/**
	 * Loads only what a connection test needs: subject and message stay unchanged. PORT is stored
	 * as a Long and narrowed to an int.
	 */
	private void setConfigDetails() throws Exception 
	{
		DataObject dobj = getConfigDO();
		if( dobj!= null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration") )
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			this.host = (String)r.get("SERVER_NAME");
			this.port = ((Long)r.get("PORT")).intValue();
			this.protocol = (String)r.get("PROTOCOL");
			this.username = (String)r.get("USERNAME");
			this.password = (String)r.get("PASSWORD");
			String bodyFields = (String)r.get("BODY_FIELDS");
			if(bodyFields.contains("logonDomainName"))
			{
				isadAuth = true;
			}
			if(bodyFields.contains("DOMAIN_NAME"))
			{
				String[] fields= bodyFields.substring(bodyFields.indexOf("DOMAIN_NAME"),bodyFields.length()).split("&");
				this.domainname = fields[0].split("=")[1];
			}
		}
	}
	public boolean testConnection(JSONObject request) throws Exception 
	{
		extractFields(request);
		CloseableHttpResponse response = null;
		boolean result=false;
		try
		{
			URL serverUrl = new URL(this.protocol,this.host,this.port,"/servlets/RequestServlet");
			BasicNameValuePair addOperation = new BasicNameValuePair("operation","AddRequest");
			BasicNameValuePair deleteOperation = new BasicNameValuePair("operation","CloseRequest");
			HttpPost method = new  HttpPost(serverUrl.toString());
			// A 10-second socket timeout keeps a silent server from blocking the caller.
			RequestConfig requestConfig = RequestConfig.custom()
										.setSocketTimeout(10000)
										.build();
			method.setConfig(requestConfig);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			params.add(addOperation);
			// logonDomainName is sent only when a domain is also set.
			if(this.domainname!=null)
			{
				params.add(new BasicNameValuePair("DOMAIN_NAME",this.domainname));
				if(this.isadAuth)
				{
					params.add(new BasicNameValuePair("logonDomainName","AD_AUTH"));
				}
			}
			params.add(new BasicNameValuePair("username",this.username));
			params.add(new BasicNameValuePair("password",this.password));
			method.setEntity(new UrlEncodedFormEntity(params));
			response = HttpClientUtil.getConcurrentHttpClient().execute(method);
			SAXReader reader = new SAXReader();
			// These features switch off external entities and external DTD loading before the
			// reply is parsed.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new StringReader(EntityUtils.toString(response.getEntity())));
			// Closed here because the same variable is reused for the close request; the finally
			// block closes only the last response.
			response.close();
			Element rootNode = doc.getRootElement();
			if(rootNode.element("operationstatus")!=null && rootNode.element("operationstatus").getStringValue().equals("Success"))
			{
				if(rootNode.element("workorderid")!=null)
				{
					// close the request that was just created for the test
					params.remove(addOperation);
					// The close request reuses the same credentials and domain, with the operation
					// swapped and the new work order id added.
					params.add(deleteOperation);
					params.add(new BasicNameValuePair("workOrderID",rootNode.element("workorderid").getStringValue()));
					method.setEntity(new UrlEncodedFormEntity(params));
					response = HttpClientUtil.getConcurrentHttpClient().execute(method);
					// The reply to the close request is not read, so success depends only on the
					// AddRequest reply.
					result= true;
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result =false;
		}
		finally 
		{
			if(response!=null)
			{
				response.close();
			}
		}
		return result;
	}
	/**
	 * Nothing is stored unless a live test with the request values passes. UNABLE_TO_UPDATE means
	 * no tool row named SERVICE_DESK exists.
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
			if( dobj.containsTable("ADSIncidentToolConfiguration") )
			{
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// Other configuration rows are removed before this row is overwritten with the
				// current fields.
				deletePreviousConfiguration((Long)detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				updateConfigDO(dobj);
			}
			else
			{
				// With no linked configuration, every configuration row is deleted first so that
				// the new one stays the only one.
				deletePreviousConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				updateConfigDO(dobj);
				// CONFIG_ID is read from the details row only after the first update has persisted
				// it, so the link row can then point the tool at the saved configuration.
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
	 * Selects the tool row named SERVICE_DESK, joined by TOOL_ID to the link table and by
	 * CONFIG_ID to its configuration. The configuration tables appear in the result only when such
	 * a link exists.
	 */
	private DataObject getConfigDO() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter","*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig","*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration","*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter","TOOL_NAME"),"SERVICE_DESK",0));
		query.addJoin(new Join("ADSIncidentManagementCenter","ADSIncidentToolVsConfig",new String[]{"TOOL_ID"},new String[]{"TOOL_ID"},1));
		query.addJoin(new Join("ADSIncidentToolVsConfig","ADSIncidentToolConfiguration",new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"},1));
		return CommonUtil.getPersistence().get(query);
	}
	private DataObject updateConfigDO(DataObject dobj) throws Exception
	{
		return CommonUtil.getPersistence().update(dobj);
	}
	/**
	 * Fills a configuration row from the fields. Authentication is fixed to None with no tokens,
	 * and the body is form-encoded.
	 */
	private void setRowValues(Row r)
	{
		if(r != null)
		{
			r.set("SERVER_NAME",this.host);
			r.set("PORT",this.port);
			r.set("PROTOCOL",this.protocol);
			r.set("USERNAME",this.username);
			r.set("PASSWORD",this.password);
			r.set("AUTHENTICATION","None");
			r.set("AUTH_TOKENS",null);
			r.set("CONTENT_TYPE","application/x-www-form-urlencoded; charset=utf-8");
			r.set("API_URL","/servlets/RequestServlet");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}
	/**
	 * With username u, password p, domain CORP, AD authentication on, subject S and message M,
	 * this yields
	 * "username=u&password=p&operation=AddRequest&DOMAIN_NAME=CORP&logonDomainName=AD_AUTH&subject=S&description=M".
	 * getConfigDetails relies on description coming last.
	 */
	private String getBodyContent() 
	{
		String content = "username=" + this.username + "&password=" + this.password +"&operation="+"AddRequest";
		if(this.domainname!=null)
		{
			content = content + "&DOMAIN_NAME=" + this.domainname ;
		}
		// Unlike testConnection(JSONObject), this adds logonDomainName even when no domain is set.
		if(this.isadAuth)
		{
			content = content + "&logonDomainName=" + "AD_AUTH" ;
		}
		content = content +"&subject=" + subject + "&description=" + message;
		return content;
	}
	/**
	 * Checks the stored settings. The fields are loaded first, the test runs with null so that
	 * those fields are kept, and the outcome is saved as CONNECTION_STATUS on the configuration
	 * row.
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
