/*
 * Connects the product to a help-desk server over HTTP, either through a REST endpoint keyed by a
 * technician key or through a servlet endpoint using username and password. Settings reach the
 * instance fields either from a JSON request (extractFields) or from the stored configuration row
 * (setConfigDetails), and testConnection then posts a test ticket and reads the XML reply.
 * saveConfiguration persists only after a successful test and writes a BODY_FIELDS template, which
 * getConfigDetails later parses back into JSON, so the two formats must stay in step. The fields
 * are shared state between calls, so values from an earlier call remain unless a later path
 * overwrites them.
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
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class ServiceDeskManager implements IncidentManagementInterface, IncidentManagementConstants {

	private String host = null;
	/**
	 * Used only when neither extractFields nor setConfigDetails assigns a port.
	 */
	private int port = 8080;
	private String protocol = null;
	private String username = null;
	private String password = null;
	private String domainname = null;
	private String subject = null;
	private String message = null;
	/**
	 * extractFields assigns this from AD_AUTHENTICATION, while setConfigDetails only ever sets it
	 * to true.
	 */
	private boolean isadAuth = false;
	private String apikey = null;
	private String test_subject = "";
	private String test_message = "";
	
	/**
	 * Chooses the endpoint, the credential fields and the body template in every method below.
	 */
	private boolean isrestapi = true;
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Builds the test ticket's subject and text from four bundle keys; it must run before
	 * testConnection builds its request.
	 */
	private void setTestMessage(ADSResourceBundle rb){
		test_subject = rb.getString("ads.incident.testconnection.subject_prefix") + " " + rb.getString("ads.incident.testconnection.product_name")+".";
		test_message = rb.getString("ads.incident.testconnection.message_prefix") + " " + rb.getString("ads.incident.testconnection.product_name") + ". " + rb.getString("ads.incident.testconnection.message_suffix");
	}
	
	/**
	 * A null request leaves every field as it is, which is how testConnection(rb) reuses values
	 * loaded by setConfigDetails. PORT goes through Integer.valueOf, so non-numeric text throws,
	 * and the flags go through Boolean.valueOf, so any text other than "true" (any case) gives
	 * false.
	 */
	private void extractFields(JSONObject request) throws Exception {
		if(request != null) {
				host = request.getString("SERVER_NAME");
				port = Integer.valueOf(request.getString("PORT"));
				protocol = request.getString("SERVER_PROTOCOL");
				isrestapi = Boolean.valueOf(request.getString("REST_API"));
				if(isrestapi) {
					apikey = request.getString("APIKEY");
				}else {
					username = request.getString("USERNAME");
					password = request.getString("PASSWORD");
					// Reset so that a domain from an earlier call is not kept when DOMAIN is
					// absent.
					domainname = null;
					if(request.has("DOMAIN")) {
						domainname = request.getString("DOMAIN");
					}
					isadAuth = Boolean.valueOf(request.getString("AD_AUTHENTICATION"));
				}
				subject = request.getString("SUBJECT");
				message = request.getString("MESSAGE");
		}
		
	}
	
	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")){
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			response.put("SERVER_NAME", r.get("SERVER_NAME"));
			response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
			response.put("PORT", r.get("PORT"));
			
			// BODY_FIELDS is the template written by getBodyContent; TECHNICIAN_KEY appears in it
			// only in REST mode.
			String bodyFields = (String)r.get("BODY_FIELDS");
			if(bodyFields.contains("TECHNICIAN_KEY")){
				response.put("REST_API", true); 
				// Keeps the text after the first "=" following INPUT_DATA, which is the XML block.
				String with_post = bodyFields.substring(bodyFields.indexOf("INPUT_DATA"),bodyFields.length());
				String input = with_post.split("=")[1];
				// For "<subject>Disk full</subject>" the substring is "<subject>Disk full" and the
				// split leaves "Disk full"; the description is read the same way.
				response.put("SUBJECT",input.substring(input.indexOf("<subject>"),input.indexOf("</subject>")).split("<subject>")[1]);
				response.put("MESSAGE",input.substring(input.indexOf("<description>"),input.indexOf("</description>")).split("<description>")[1]);
			}
			//username and password authentication
			else{
				response.put("REST_API", false); 
				response.put("USERNAME", r.get("USERNAME"));
				if(bodyFields.contains("logonDomainName")){
					// The key is added only when true, so callers see it missing rather than false
					// otherwise.
					response.put("AD_AUTHENTICATION",true);
				}
				if(bodyFields.contains("DOMAIN_NAME")){
					// For "DOMAIN_NAME=corp&logonDomainName=AD_AUTH&subject=..." the first "&"
					// piece is "DOMAIN_NAME=corp" and the value is "corp".
					String with_post = bodyFields.substring(bodyFields.indexOf("DOMAIN_NAME"),bodyFields.length());
					String[] fields = with_post.split("&");
					response.put("DOMAIN",fields[0].split("=")[1]);
				}
				// For "...&subject=Disk full&description=Check" this gives "Disk full".
				response.put("SUBJECT",bodyFields.substring(bodyFields.indexOf("subject"),bodyFields.length()).split("&")[0].split("=")[1]);
				// Description is the last pair in the template, so everything after "description="
				// up to any further "=" is taken.
				response.put("MESSAGE",bodyFields.substring(bodyFields.indexOf("description=")).split("=")[1]);
				
			}
			return response;
		}
		// With no stored configuration the result is an empty JSON object.
		return response;
	}
	
	private void setConfigDetails() throws Exception {
		DataObject dobj = getConfigDO();
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")){
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			host = (String) r.get("SERVER_NAME");
			// The PORT column is read as a Long and narrowed to int.
			port = ((Long)r.get("PORT")).intValue();
			protocol = (String) r.get("PROTOCOL");
			String bodyFields = (String)r.get("BODY_FIELDS");
			if(bodyFields.contains("TECHNICIAN_KEY")) {
				isrestapi = true;
				// In REST mode the key is stored in the PASSWORD column, matching setRowValues;
				// the template holds only the $PASSWORD placeholder.
				apikey = (String) r.get("PASSWORD");
			}else {
				username = (String) r.get("USERNAME");
				password = (String) r.get("PASSWORD");
				isrestapi = false;
				if(bodyFields.contains("logonDomainName")){
					isadAuth = true;
				}
				if(bodyFields.contains("DOMAIN_NAME")){
					String with_post = bodyFields.substring(bodyFields.indexOf("DOMAIN_NAME"),bodyFields.length());
					String[] fields = with_post.split("&");
					domainname = fields[0].split("=")[1];
				}
			}
		}
	}

	/**
	 * Returns true only when the server reports success; any exception, including a missing status
	 * tag or a bad URL, ends in false.
	 */
	public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception {		
		extractFields(request);
		setTestMessage(rb);
		//test the connection
		CloseableHttpResponse response = null;
		boolean result = false;
		try{
			// REST path: one ADD_REQUEST call whose ticket is created with status closed.
			if(isrestapi){
				//extract input for post call
				String input = "<Operation><Details><subject>" + test_subject +"</subject>" +
								"<description>" + test_message + "</description>"+
								"<status>closed</status>"+
								"</Details>" +
								"</Operation>";
				//set the server url
				URL serverUrl = new URL(protocol , host, port, "/sdpapi/request/");
				//set the post parameters
				BasicNameValuePair addOperation = new BasicNameValuePair("OPERATION_NAME", "ADD_REQUEST");
				HttpPost method = new HttpPost(serverUrl.toString());
				// Socket timeout is 10 * 1000 = 10000 milliseconds.
				method.setConfig(RequestConfig.custom().setSocketTimeout(10 * 1000)
						.build());
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				params.add(addOperation);
				params.add(new BasicNameValuePair("TECHNICIAN_KEY", apikey));
				params.add(new BasicNameValuePair("INPUT_DATA", input)); 
				method.setEntity(new UrlEncodedFormEntity(params));
				//send post request
				response = HttpClientUtil.getConcurrentHttpClient().execute(method);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
				//extract status
				String line = "";
				String data = "";
				while ((line = bufferedReader.readLine()) != null) {
					data += (line + "\n");
				}
				// For a reply containing "<status>Success</status>" the substring is
				// "<status>Success" and the split yields "Success"; without the tag indexOf
				// returns -1 and the exception path gives false.
				String status = data.substring(data.indexOf("<status>"),data.indexOf("</status>")).split("<status>")[1];
				if(status.equalsIgnoreCase("Success")){
					result = true;
				}else{
					result = false;
				}
			}else{
				URL serverUrl = new URL(protocol , host, port, "/servlets/RequestServlet");
				BasicNameValuePair addOperation = new BasicNameValuePair("operation", "AddRequest");
				BasicNameValuePair deleteOperation = new BasicNameValuePair("operation", "CloseRequest");
				HttpPost method = new HttpPost(serverUrl.toString());
				method.setConfig(RequestConfig.custom().setSocketTimeout(10 * 1000)
						.build());
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				params.add(addOperation);
				
				
				// DOMAIN_NAME is sent only with a domain, and logonDomainName only alongside it.
				if(domainname!=null) {
					params.add(new BasicNameValuePair("DOMAIN_NAME", domainname));
					if(isadAuth) {
						params.add(new BasicNameValuePair("logonDomainName", "AD_AUTH"));
					}
				}
				
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				
				params.add(new BasicNameValuePair("subject",test_subject));
				params.add(new BasicNameValuePair("description",test_message));
				
				method.setEntity(new UrlEncodedFormEntity(params));
				
				response = HttpClientUtil.getConcurrentHttpClient().execute(method);
				SAXReader reader = new SAXReader();
				// Turns off external entities and external DTD loading while the reply is parsed.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(new StringReader(EntityUtils.toString(response.getEntity())));
				// The first response is closed here because the variable is reassigned for the
				// close request.
				response.close();
				Element rootNode = doc.getRootElement();
				if(rootNode.element("operationstatus")!=null && rootNode.element("operationstatus").getStringValue().equals("Success")){
		            if(rootNode.element("workorderid")!=null){   
						// Removes the same AddRequest pair object and adds the close operation, so
						// credentials, domain and text are reused unchanged.
						params.remove(addOperation);
						params.add(deleteOperation);
						params.add(new BasicNameValuePair("workOrderID", rootNode.element("workorderid").getStringValue()));
						method.setEntity(new UrlEncodedFormEntity(params));
						response = HttpClientUtil.getConcurrentHttpClient().execute(method);
						// Success is recorded once the close request is sent; its reply is not
						// read.
						result = true;
		            }else{
						result = false;
		            }
		        }else{
					result = false;
		        }
			}

		}catch (Exception e) {
			// Errors are printed and logged, then reported as a failed connection.
			e.printStackTrace();
			logger.log(Level.INFO," ", e);
			result = false;
		}finally{
			if(response!=null){
				response.close();
			}
		}
		return result;
	}

	/**
	 * Tests with the request's values first, which also loads them into the fields; on failure
	 * nothing is written and CONNECTION_FAILED is returned.
	 */
	@Override
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
		JSONObject response = new JSONObject();
		boolean status = testConnection(request, rb);
		if(!status){
			response.put("STATUS", "CONNECTION_FAILED");
			return response;
		}
		//else save the values
		DataObject dobj = getConfigDO();
		// Without a ServiceDesk tool row the result is UNABLE_TO_UPDATE.
		if(dobj.containsTable("ADSIncidentManagementCenter")){
			if(dobj.containsTable("ADSIncidentToolConfiguration")){
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// Existing configuration: its row is deleted by CONFIG_ID, then the same row
				// object is refilled and updated.
				deletePreviousConfiguration((Long)detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				updateConfigDO(dobj);
			}else{
				// No linked configuration: every configuration row is deleted before a new one is
				// added.
				deletePreviousConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				updateConfigDO(dobj);
				// The link row needs the CONFIG_ID the detail row holds after the first update, so
				// that update must come before it.
				Long configID = (Long)detailsRow.get("CONFIG_ID");
				
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				dobj.addRow(r);
				updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS"); 
			return response;
		}
		response.put("STATUS", "UNABLE_TO_UPDATE");
		return response;
	}
	
	/**
	 * A null id deletes with no criteria, removing every row of the table; exceptions are printed
	 * and swallowed so saving continues.
	 */
	private void deletePreviousConfiguration(Long configID){
		//delete previous configuration
		try{
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
			if(configID != null){
				deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, 1));
			}else{
				deleteQuery.setCriteria(null);
			}
			CommonUtil.getPersistence().delete(deleteQuery);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Selects the tool rows named SERVICE_DESK with their link and configuration rows; callers
	 * check containsTable because a tool may have no configuration yet.
	 */
	private DataObject getConfigDO() throws Exception {		
		//select the ServiceDesk tool joined with its configuration
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
		//where condition
		query.setCriteria((new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"),"SERVICE_DESK",0)));
		//join
		query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] { "TOOL_ID" },new String[] { "TOOL_ID" },1));
		query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] { "CONFIG_ID" },new String[] { "CONFIG_ID" },1));
		return CommonUtil.getPersistence().get(query);
	}
	
	/**
	 * Callers ignore the returned DataObject.
	 */
	private DataObject updateConfigDO(DataObject dobj) throws Exception {
		return CommonUtil.getPersistence().update(dobj);
	}
	
	/**
	 * AUTH_TOKENS is always cleared, and in REST mode USERNAME is left as it was.
	 */
	private void setRowValues(Row r){
		if(r!=null){
				r.set("SERVER_NAME", host);
				r.set("PORT", port);
				r.set("PROTOCOL", protocol);
				r.set("AUTH_TOKENS", null);
				
				if(isrestapi) {
					r.set("API_URL", "/sdpapi/request/");
					r.set("PASSWORD", apikey);
				}else {
					r.set("USERNAME", username);
					r.set("PASSWORD", password);
					r.set("API_URL", "/servlets/RequestServlet");
				}
				
				r.set("AUTHENTICATION", "None");
				r.set("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
				r.set("BODY_FIELDS", getBodyContent());
		}
	}
	
	/**
	 * Values are joined as plain text without URL encoding, and the secret appears only as
	 * $PASSWORD. In servlet mode with user "jo" and domain "corp" the result is
	 * "username=jo&password=$PASSWORD&operation=AddRequest&DOMAIN_NAME=corp&subject=...&description=...".
	 */
	private String getBodyContent() {
		//create body content
		String content = "";
		if(isrestapi) {
			content += "TECHNICIAN_KEY=$PASSWORD&OPERATION_NAME=ADD_REQUEST";
			String input = "<Operation><Details><subject>" + subject +"</subject>" +
					"<description>" + message + "</description>"+
					"<status>open</status>"+
					"</Details>" +
					"</Operation>";
			content+="&INPUT_DATA="+ input;
		}else {
			content += ("username=" + username + "&password="+"$PASSWORD"+"&operation=AddRequest");
			if(domainname!=null){
				content += "&DOMAIN_NAME=" + domainname; 
			}
			
			if(isadAuth){
				content += "&logonDomainName=AD_AUTH"; 
			}
			// Description must stay the last pair, since getConfigDetails reads it to the end of
			// the string.
			content += "&subject=" + subject + "&description="+message;
			
			
		}
		return content;
	}
	
	/**
	 * Loads stored settings, tests with a null request so extractFields keeps them, then records
	 * CONNECTION_STATUS on the configuration row.
	 */
	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
		setConfigDetails();//sets the config values
		// Fetched before the test so the status can be written into this DataObject.
		DataObject dobj = getConfigDO();
		boolean connectionStatus = testConnection(null, rb);
		if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")){
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		updateConfigDO(dobj);
		return connectionStatus;
	}

}
