/*
 * Checks and stores connection settings for a help-desk server that is reached in one of two
 * modes: an API key posted with XML input data, or a username and password posted to a form
 * servlet. saveConfiguration first calls testConnection, which loads the request JSON into the
 * instance fields and posts a test ticket. Only when that succeeds are the same fields written to
 * the tool configuration row, with BODY_FIELDS built as a form-style template. getConfigDetails
 * and setConfigDetails read that template back by string search, so they depend on the exact
 * layout produced by getBodyContent. The fields are mutable state shared by every call on one
 * instance, and resultMessage carries the server's failure text to saveConfiguration.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationContants;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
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

public class ServiceDeskPlusManager implements IncidentManagementInterface, IncidentManagementConstants, AuthenticationContants
{
	private String host = null;
	private int port = 8080;
	private String protocol = null;
	
	private String username = null;
	private String password = null;
	private String domainname = null;
	
	private String subject = null;
	private String message = null;
	private boolean isadAuth = false;
	private String apikey = null;
	
	private String test_subject = "";
	private String test_message = "";
	
	/**
	 * Chooses between API-key mode and username/password mode. The default is true, but
	 * extractFields overwrites it from REST_API, which falls back to "false".
	 */
	private boolean isrestapi = true;
	
	/**
	 * Set only on failure paths that read a message from the server, and never reset, so it can
	 * still hold text from an earlier call.
	 */
	private String resultMessage = "";
	
	private void setTestMessage(ADSResourceBundle rb)
	{
		this.test_subject = IncidentManagementUtil.getTestSubject(rb);
		this.test_message = IncidentManagementUtil.getTestMessage(rb);
	}
	
	/**
	 * A null request leaves every field unchanged. The stored-configuration test relies on this to
	 * keep the values that setConfigDetails loaded.
	 */
	private void extractFields(JSONObject request)
	{
		if(request != null)
		{
			host = request.optString("SERVER_NAME", null);
			// A missing or non-numeric PORT makes Integer.valueOf throw NumberFormatException.
			// That exception escapes testConnection because extraction runs before its try block.
			port = Integer.valueOf(request.optString("PORT", null));
			protocol = request.optString("SERVER_PROTOCOL", null);
			isrestapi = Boolean.valueOf(request.optString("REST_API", "false"));
			if(isrestapi)
			{
				apikey = request.optString("APIKEY", null);
			}
			else
			{
				username = request.optString("USERNAME", null);
				password = request.optString("PASSWORD", null);
				// Cleared first so that a domain from an earlier request is not sent when this
				// request has none.
				domainname = null;
				if(request.has("DOMAIN"))
				{
					domainname = request.optString("DOMAIN", null);
				}
				isadAuth = Boolean.valueOf(request.optString("AD_AUTHENTICATION", "false"));
			}
			subject = request.optString("SUBJECT", null);
			message = request.optString("MESSAGE", null);
		}
	}
	
	/**
	 * Rebuilds the form values from the stored row. The mode is inferred from whether BODY_FIELDS
	 * contains TECHNICIAN_KEY. When there is no configuration row, the result is an empty object.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception 
	{
		JSONObject response = new JSONObject();
		
		DataObject dobj = getConfigDO();
		
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			response.put("SERVER_NAME", r.get("SERVER_NAME"));
			response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
			response.put("PORT", r.get("PORT"));
			String bodyFields = (String) r.get("BODY_FIELDS");
			if(bodyFields.contains("TECHNICIAN_KEY"))
			{
				response.put("REST_API", true);
				// For
				// "TECHNICIAN_KEY=$PASSWORD&OPERATION_NAME=ADD_REQUEST&INPUT_DATA=<Operation>…",
				// this keeps everything after the first "=" that follows INPUT_DATA. The limit of
				// 2 preserves any "=" inside the XML.
				String input = bodyFields.substring(bodyFields.indexOf("INPUT_DATA"),bodyFields.length()).split("=", 2)[1];
				// Takes the text from "<subject>" up to "</subject>", drops the opening tag, and
				// reverses the escapeXml10 applied in getXMLInput. For example, "A&amp;B" becomes
				// "A&B".
				response.put("SUBJECT", StringEscapeUtils.unescapeXml(input.substring(input.indexOf("<subject>"), input.indexOf("</subject>")).split("<subject>")[1]));
				response.put("MESSAGE", StringEscapeUtils.unescapeXml(input.substring(input.indexOf("<description>"), input.indexOf("</description>")).split("<description>")[1]));
			}
			else
			{
				response.put("REST_API", false);
				// The password is not returned to the caller.
				response.put("USERNAME", r.get("USERNAME"));
				// AD authentication is inferred only from the presence of the logonDomainName
				// marker that getBodyContent appends.
				if(bodyFields.contains("logonDomainName"))
				{
					response.put("AD_AUTHENTICATION", true);
				}
				if(bodyFields.contains("DOMAIN_NAME"))
				{
					String[] fields = bodyFields.substring(bodyFields.indexOf("DOMAIN_NAME"),bodyFields.length()).split("&");
					// For "…&DOMAIN_NAME=CORP&logonDomainName=AD_AUTH&…", fields[0] is
					// "DOMAIN_NAME=CORP", which yields "CORP".
					response.put("DOMAIN", fields[0].split("=")[1]);
				}
				response.put("SUBJECT", bodyFields.substring(bodyFields.indexOf("subject"),bodyFields.length()).split("&")[0].split("=")[1]);
				// description is the last field in the template, so the value runs from
				// "description=" up to the next "=" or the end of the string.
				response.put("MESSAGE", bodyFields.substring(bodyFields.indexOf("description=")).split("=")[1]);
			}
			
			return response;
		}
		
		return response;
	}
	
	/**
	 * Loads the stored row into the fields for testConnection(rb). In API-key mode the key is read
	 * from the PASSWORD column, where setRowValues stores it. subject and message are not loaded,
	 * because the test sends the localized test text.
	 */
	private void setConfigDetails() throws Exception
	{
		DataObject dobj = getConfigDO();
		
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			
			host = (String) r.get("SERVER_NAME");
			// PORT is read back as a Long and narrowed to an int.
			port = ((Long) r.get("PORT")).intValue();
			protocol = (String) r.get("PROTOCOL");
			String bodyFields = (String) r.get("BODY_FIELDS");
			if(bodyFields.contains("TECHNICIAN_KEY"))
			{
				isrestapi = true;
				apikey = (String) r.get("PASSWORD"); 
			}
			else
			{
				username = (String) r.get("USERNAME");
				password = (String) r.get("PASSWORD"); 
				isrestapi = false;
				if(bodyFields.contains("logonDomainName"))
				{
					isadAuth = true;
				}
				if(bodyFields.contains("DOMAIN_NAME"))
				{
					String[] fields = bodyFields.substring(bodyFields.indexOf("DOMAIN_NAME"),bodyFields.length()).split("&");
					domainname = fields[0].split("=")[1];
				}
			}
		}
	}
	
	/**
	 * Posts a ticket that uses the localized test subject and message, not the configured ones.
	 * Any exception inside the try is logged and turned into false.
	 */
	public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception
	{
		extractFields(request);
		setTestMessage(rb);
		
		CloseableHttpResponse response = null;
		
		boolean result;
		
		try
		{
			if(isrestapi)
			{
				URL serverUrl = new URL(protocol, host, port, "/sdpapi/request/");
				
				BasicNameValuePair addOperation = new BasicNameValuePair("OPERATION_NAME", "ADD_REQUEST");
				
				HttpPost method = new HttpPost(serverUrl.toString());
				// A 10000 ms socket timeout caps the wait for response data. No connect timeout is
				// set here.
				method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				params.add(addOperation);
				params.add(new BasicNameValuePair("TECHNICIAN_KEY", apikey));
				// The XML is passed as an ordinary form value, so UrlEncodedFormEntity
				// percent-encodes it.
				params.add(new BasicNameValuePair("INPUT_DATA", getXMLInput(test_subject, test_message)));
				
				method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				response = HttpClientUtil.getConcurrentHttpClient().execute(method);
				
				String data = EntityUtils.toString(response.getEntity());
				
				IncidentManagementUtil.log("SDP Ticket Creation Response : {0}", data);
				
				// Reads the text between the first <status> and </status> tags and compares it to
				// "Success", ignoring case. If either tag is missing, indexOf returns -1,
				// substring throws, and the catch returns false.
				if(data.substring(data.indexOf("<status>"), data.indexOf("</status>")).split("<status>")[1].equalsIgnoreCase("Success"))
				{
					result = true;
				}
				else
				{
					IncidentManagementUtil.log("SDP Ticket Creation Failed");
					result = false;
					resultMessage = data.substring(data.indexOf("<message>"), data.indexOf("</message>")).split("<message>")[1];
				}
			}
			else 
			{
				// Form mode sends credentials as plain form fields to the servlet, with no API
				// key.
				URL serverUrl = new URL(protocol, host, port, "/servlets/RequestServlet");
				
				BasicNameValuePair addOperation = new BasicNameValuePair("operation", "AddRequest");
				// Prepared up front so the test request can be closed once it is created.
				BasicNameValuePair deleteOperation = new BasicNameValuePair("operation", "CloseRequest");
				
				HttpPost method = new HttpPost(serverUrl.toString());
				method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				params.add(addOperation);
				if(domainname != null)
				{
					params.add(new BasicNameValuePair("DOMAIN_NAME", domainname));
					// The AD flag is sent only when a domain is also set.
					if(isadAuth)
					{
						params.add(new BasicNameValuePair("logonDomainName", "AD_AUTH"));
					}
				}
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("subject", test_subject));
				params.add(new BasicNameValuePair("description", test_message));
				
				method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				
				response = HttpClientUtil.getConcurrentHttpClient().execute(method);
				
				String data = EntityUtils.toString(response.getEntity());
				
				IncidentManagementUtil.log("SDP Ticket Creation Response : {0}", data);
				
				SAXReader reader = new SAXReader();
				// External general entities, parameter entities and external DTD loading are
				// switched off, so parsing reads only the response text.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				
				Document doc = reader.read(new StringReader(data));
				response.close();
				
				Element rootNode = doc.getRootElement();
				// If the response has no <message> element, element() yields null, and the
				// resulting exception is caught as a failure.
				String message = rootNode.element("message").getStringValue();
				
				if(rootNode.element("operationstatus") != null && rootNode.element("operationstatus").getStringValue().equals("Success"))
				{
					if(rootNode.element("workorderid") != null)
					{
						// Close the test request that was just created
						params.remove(addOperation);
						params.add(deleteOperation);
						// Reuses the same parameter list, so the close request carries the same
						// credentials, domain and text, with the operation swapped and the new
						// work order id added.
						params.add(new BasicNameValuePair("workOrderID", rootNode.element("workorderid").getStringValue()));
						
						method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						// The close response is not inspected, because success was already decided
						// by the creation step. The finally block closes this second response.
						response = HttpClientUtil.getConcurrentHttpClient().execute(method);
						
						result = true;
					}
					else
					{
						IncidentManagementUtil.log("SDP Ticket Creation Failed");
						result = false;
						resultMessage = message;
					}
				}
				else
				{
					IncidentManagementUtil.log("SDP Ticket Creation Failed");
					result = false;
					resultMessage = message;
				}
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Exception occured while SDP Ticket Creation : ", e);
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
	
	/**
	 * Persists settings only after a live test ticket succeeds. When the test fails, the server's
	 * message is returned with CONNECTION_FAILED.
	 */
	@Override
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception
	{
		JSONObject response = new JSONObject();
		
		boolean status = testConnection(request,rb);
		
		if(!status)
		{
			response.put("STATUS", "CONNECTION_FAILED");
			response.put("MESSAGE", resultMessage);
			return response;
		}
		
		DataObject dobj = getConfigDO();
		
		// The tool row for this tool type must exist. Without it, nothing is written and
		// UNABLE_TO_UPDATE is returned.
		if(dobj.containsTable("ADSIncidentManagementCenter"))
		{
			if(dobj.containsTable("ADSIncidentToolConfiguration"))
			{
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// An existing configuration keeps its row. Its CONFIG_ID is passed to
				// deletePreviousIncidentConfiguration, and then the row is overwritten in place.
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
				// The configuration row is written before CONFIG_ID is read from it, and the link
				// row below needs that id.
				Long configID = (Long) detailsRow.get("CONFIG_ID");
				
				// The link row joins this tool's TOOL_ID to the new CONFIG_ID.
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
		return IncidentManagementUtil.getConfigDO("SERVICE_DESK_ONPREMISE");
	}
	
	/**
	 * The stored BODY_FIELDS hold the literal $PASSWORD placeholder, while the secret itself goes
	 * in the PASSWORD column. In API-key mode that column holds the key.
	 */
	private void setRowValues(Row r)
	{
		if(r != null)
		{
			r.set("SERVER_NAME", host);
			r.set("PORT", port);
			r.set("PROTOCOL", protocol);
			r.set("AUTH_TOKENS", null);
			if(isrestapi)
			{
				r.set("API_URL", "/sdpapi/request/");
				r.set("PASSWORD", apikey);
			}
			else
			{
				r.set("USERNAME", username);
				r.set("PASSWORD", password); // No I18N
				r.set("API_URL", "/servlets/RequestServlet");
			}
			r.set("AUTHENTICATION", "None");
			r.set("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}

	/**
	 * Produces the template that getConfigDetails parses. For example, user admin, domain CORP, AD
	 * on, subject Disk and message Low give
	 * "username=admin&password=$PASSWORD&operation=AddRequest&DOMAIN_NAME=CORP&logonDomainName=AD_AUTH&subject=Disk&description=Low".
	 * Values are concatenated without URL encoding.
	 */
	private String getBodyContent()
	{
		String content = "";
		
		if(isrestapi)
		{
			content += "TECHNICIAN_KEY=$PASSWORD&OPERATION_NAME=ADD_REQUEST";
			content += "&INPUT_DATA="+getXMLInput(subject, message);
		}
		else
		{
			content = content+"username="+username+"&"+"password"+"="+"$PASSWORD"+"&"+"operation"+"="+"AddRequest";
			if(domainname != null)
			{
				content += "&DOMAIN_NAME="+domainname;
			}
			if(isadAuth)
			{
				content += "&logonDomainName=AD_AUTH";
			}
			content += "&subject="+subject+"&"+"description"+"="+message;
		}
		
		return content;
	}
	
	/**
	 * Subject and message are escaped with XML 1.0 rules before being embedded, and the status is
	 * always "open".
	 */
	private String getXMLInput(String subject, String message)
	{
		String input = "<Operation>";
		input += "<Details><subject>"+StringEscapeUtils.escapeXml10(subject)+"</subject><description>"+StringEscapeUtils.escapeXml10(message)+"</description><status>open</status></Details>";
		input += "</Operation>";
		return input;
	}

	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception
	{
		setConfigDetails();
		
		DataObject dobj = getConfigDO();
		
		// The cast selects the JSONObject overload. A null request keeps the fields loaded by
		// setConfigDetails.
		boolean connectionStatus = testConnection((JSONObject)null, rb);
		
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			// The test result is stored on the configuration row, then written back through
			// updateConfigDO.
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		
		IncidentManagementUtil.updateConfigDO(dobj);
		
		return connectionStatus;
	}
}
