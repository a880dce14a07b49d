/*
 * Tests a connection to an incident server's REST API and stores that connection's settings. The
 * settings live in instance fields, filled either from a request JSON by extractFields or from the
 * stored configuration row by setConfigDetails. The HTTP calls and setRowValues then read those
 * fields, so one of the two loaders must run first. A connection test logs in at /api/jwt/login
 * for a token and posts a fixed test incident, and it succeeds only on HTTP 201. Settings are kept
 * in INCIDENT_TOOL_CONFIGURATION, linked to the BMC_REMEDY row of INCIDENT_CENTER through
 * INCIDENT_TOOL_DETAILS.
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

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BMCRemedyManager implements IncidentManagementInterface, IncidentManagementConstants {

    private String host = null;
    /**
     * Holds 8008 until extractFields or setConfigDetails overwrites it.
     */
    private int port = 8008;

    private String username = null;
    private String password = null;
    private String message = null;

    private String protocol = null;
    
    /**
     * A null request leaves every field unchanged, which is what lets testConnection() run with
     * values loaded by setConfigDetails. Each key is required, since getString throws when it is
     * absent. PORT arrives as a string: "8443" becomes 8443, and non-numeric text throws
     * NumberFormatException.
     */
    private void extractFields(JSONObject reqJsonObject) throws Exception{
        if(reqJsonObject != null){
            host = reqJsonObject.getString("SERVER_NAME");
            port = Integer.valueOf(reqJsonObject.getString("PORT"));
            protocol = reqJsonObject.getString("SERVER_PROTOCOL");
            username = reqJsonObject.getString("USERNAME");
            password = reqJsonObject.getString("PASSWORD");
            message = reqJsonObject.getString("MESSAGE");
        }
    }

    @Override
    public JSONObject getConfigDetails() throws Exception{
    	JSONObject response = new JSONObject();
    	DataObject dobj = getConfigDO();
		if(dobj != null && !(dobj.isEmpty()) && dobj.containsTable(INCIDENT_TOOL_CONFIGURATION)){
			Row r = dobj.getFirstRow(INCIDENT_TOOL_CONFIGURATION);
            // The stored body is the JSON built by getBodyContent, so the message is read back
            // from its values.Description; no password is returned.
            JSONObject bodyContent = new JSONObject((String) r.get(BODY_FIELDS)).getJSONObject("values");
			response.put("SERVER_NAME", r.get(SERVER_NAME));
			response.put("PORT", r.get(PORT));
			response.put("SERVER_PROTOCOL", (String) r.get(PROTOCOL));
			response.put("USERNAME", r.get(USERNAME));
			response.put("MESSAGE", bodyContent.getString("Description"));
			return response;
		}
        return response;
    }

    private void setConfigDetails() throws Exception{
    	DataObject dobj = getConfigDO();
		if(dobj != null && !(dobj.isEmpty()) && dobj.containsTable(INCIDENT_TOOL_CONFIGURATION)){
			Row r = dobj.getFirstRow(INCIDENT_TOOL_CONFIGURATION);
            host = (String) r.get(SERVER_NAME);
            // PORT is read back as a Long. The message is not restored here, so it keeps whatever
            // value it already had.
            port = ((Long) r.get(PORT)).intValue();
            protocol = (String) r.get(PROTOCOL);
            username = (String) r.get(USERNAME);
            password = (String) r.get(PASSWORD);
		}
    }

    public boolean testConnection(JSONObject request) throws Exception{
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;
        try {
            extractFields(request);
            HttpPost method = new HttpPost();
            URL serverUrl = new URL(protocol, host, port, "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
            method = new HttpPost(serverUrl.toString());

            method.setHeader("Content-Type", "application/json");
            // The login must come first because its token goes into the Authorization header; null
            // means the login request threw.
            String authentication = this.getAuthentication();
            if(authentication == null){
                return false;
            }
            method.setHeader("Authorization", authentication);
            method.setEntity(getBodyEntity());           

            httpclient = HttpClientUtil.getConcurrentHttpClient();
            response = httpclient.execute(method);
            // Only 201 counts as success; any other status, including 200, returns false.
            if(response.getStatusLine().getStatusCode() == 201){
                return true;
            }else{
                return false;
            }
        } finally {
             if(response != null)   response.close();
        }
    }

    private StringEntity getBodyEntity(){
        String json = "{'values':{'First_Name': 'EventLog','Last_Name': 'Analyzer','Description': 'This is a test ticket raised during save from EventLog Analyzer. Kindly ignore','Impact': '1-Extensive/Widespread','Urgency': '1-Critical','Status': 'Assigned','Reported Source': 'Direct Input','Service_Type': 'User Service Restoration','z1D_Action': 'CREATE'}}";
        try {
            // The literal uses single quotes, which org.json accepts when parsing; toString writes
            // it back out as standard double-quoted JSON for the server.
            StringEntity entity = new StringEntity(new JSONObject(json).toString());
            return entity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getAuthentication(){
        String token = null;
        try{
            URL serverUrl = new URL(protocol, host, port, "/api/jwt/login");
            HttpPost method = new HttpPost(serverUrl.toString());
            method.setHeader("Content-Type","application/x-www-form-urlencoded");
            List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("username", username));
            nvps.add(new BasicNameValuePair("password", password));
            method.setEntity(new UrlEncodedFormEntity(nvps));
            HttpClient client = HttpClientUtil.getConcurrentHttpClient();
            HttpResponse resp = client.execute(method);
            // The whole login response body becomes the token, and the header value is "AR-JWT "
            // followed by it.
            token = EntityUtils.toString(resp.getEntity());
            return "AR-JWT " + token;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }        
    }

    @Override
    public JSONObject saveConfiguration(JSONObject request) throws Exception{
        JSONObject response = new JSONObject();
        // This test also loads the request into the fields through extractFields, so the rows
        // written below take their values from the request; a failed test stores nothing.
        boolean status = this.testConnection(request);
        if(!status){
            response.put("STATUS", "CONNECTION_FAILED");
            return response;
        }
        DataObject dobj = this.getConfigDO();

		// Without the BMC_REMEDY row in INCIDENT_CENTER there is nothing to link a configuration
		// to, so UNABLE_TO_UPDATE is returned.
		if (dobj.containsTable(INCIDENT_CENTER)) {
        if (dobj.containsTable(INCIDENT_TOOL_CONFIGURATION)) { //already configured
            Row detailsRow = dobj.getFirstRow(INCIDENT_TOOL_CONFIGURATION);
            // For an existing configuration, a delete keyed on this CONFIG_ID runs first; then the
            // same row is refreshed with the new values and written through the DataObject.
            this.deletePreviousConfiguration((Long) detailsRow.get("CONFIG_ID"));
            this.setRowValues(detailsRow);
			dobj.updateRow(detailsRow);
			this.updateConfigDO(dobj);
		} else { // first-time configuration
            // For a first-time setup, the delete runs with no criteria before the new row is
            // added.
            this.deletePreviousConfiguration(null);

            Row toolRow = dobj.getFirstRow(INCIDENT_CENTER);
			Row detailsRow = new Row(INCIDENT_TOOL_CONFIGURATION);
            this.setRowValues(detailsRow);
			dobj.addRow(detailsRow);
			this.updateConfigDO(dobj);
			
			// relationship entry table
			Long configID = (Long) detailsRow.get("CONFIG_ID");
			Row r = new Row(INCIDENT_TOOL_DETAILS);
			r.set(TOOL_ID, toolRow.get(TOOL_ID));
			r.set("CONFIG_ID", configID);
			dobj.addRow(r);
			this.updateConfigDO(dobj);
		}
        response.put("STATUS", "SUCCESS");
        return response;
		} else {
			response.put("STATUS", "UNABLE_TO_UPDATE");
			return response;
		}
    }

    private void deletePreviousConfiguration(Long configID){
    	try {
			// Errors are printed and swallowed, so saveConfiguration goes on even if the delete
			// fails.
			DeleteQuery deleteQuery = new DeleteQueryImpl(INCIDENT_TOOL_CONFIGURATION);
            if (configID != null) {
			    deleteQuery.setCriteria(new Criteria(Column.getColumn(INCIDENT_TOOL_CONFIGURATION, "CONFIG_ID"), configID, 1));
            } else {
                deleteQuery.setCriteria(null);
            }
			CommonUtil.getPersistence().delete(deleteQuery);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    private DataObject getConfigDO() throws Exception { 
        SelectQuery query = new SelectQueryImpl(Table.getTable(INCIDENT_CENTER));
		query.addSelectColumn(Column.getColumn(INCIDENT_CENTER, "*"));
		query.addSelectColumn(Column.getColumn(INCIDENT_TOOL_DETAILS, "*"));
		query.addSelectColumn(Column.getColumn(INCIDENT_TOOL_CONFIGURATION, "*"));
		// The query is fixed to the BMC_REMEDY tool. Callers check containsTable on the result to
		// learn whether the joins found a details row and a configuration row.
		query.setCriteria(new Criteria(Column.getColumn(INCIDENT_CENTER,TOOL_NAME), "BMC_REMEDY", 0));
		query.addJoin(new Join(INCIDENT_CENTER, INCIDENT_TOOL_DETAILS, new String[] { TOOL_ID }, new String[] { TOOL_ID }, 1));
        query.addJoin(new Join(INCIDENT_TOOL_DETAILS, INCIDENT_TOOL_CONFIGURATION, new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 1));
		return CommonUtil.getPersistence().get(query);
    }

    private DataObject updateConfigDO(DataObject dobj) throws Exception{
        return CommonUtil.getPersistence().update(dobj);
    }

    private void setRowValues(Row r){
        if(r != null){
            r.set(SERVER_NAME, host);
            r.set(PORT, port);
            r.set(PROTOCOL, protocol);
            r.set(USERNAME, username);
            r.set(PASSWORD, password);
            // Besides the current fields, each save stores the fixed auth scheme, content type,
            // login path and incident-creation path; for example, AUTH_TOKENS becomes
            // {"authAPI":"/api/jwt/login"}.
            r.set(AUTHENTICATION, "AR-JWT");
            r.set(AUTH_TOKENS, getAuthToken());
            r.set(CONTENT_TYPE, "application/json");
            r.set(API_URL, "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
            r.set(BODY_FIELDS, getBodyContent());
        }
    }

    private String getAuthToken(){
        JSONObject authToken = new JSONObject();
        try{
            authToken.put("authAPI", "/api/jwt/login");
        }catch(Exception e){
            e.printStackTrace();
        }
        return authToken.toString();
    }

    /**
     * The username fills both First_Name and Last_Name, and the message fills Description; the
     * other values are fixed incident attributes.
     */
    private String getBodyContent(){
        JSONObject body = new JSONObject();
        JSONObject values = new JSONObject();
        try{
            values.put("First_Name", username);
            values.put("Last_Name", username);
            values.put("Description", message);
            values.put("Impact", "1-Extensive/Widespread");
            values.put("Urgency", "1-Critical");
            values.put("Status", "Assigned");
            values.put("Reported Source", "Direct Input");
            values.put("Service_Type", "User Service Restoration");
            values.put("z1D_Action", "CREATE");
            body.put("values", values);
        }catch(Exception e){
            e.printStackTrace();
        }
        return body.toString();
    }

    @Override 
    public boolean testConnection() throws Exception{
        // setConfigDetails must run first, because testConnection(null) skips extractFields and
        // relies on the fields it loads. Without a stored row, the fields keep their earlier
        // values.
        setConfigDetails();
        DataObject dobj = getConfigDO();
        boolean connectionStatus = testConnection(null);
        if(dobj != null && !(dobj.isEmpty()) && dobj.containsTable(INCIDENT_TOOL_CONFIGURATION)){
			Row r = dobj.getFirstRow(INCIDENT_TOOL_CONFIGURATION);
			// The result is recorded on the stored configuration row, when one exists, before the
			// DataObject is written back.
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		updateConfigDO(dobj);
        return connectionStatus;
    }
}
