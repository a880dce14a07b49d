/*
 * Connects the application to a hosted help-desk REST API. It stores one configuration row for
 * this tool, and tests credentials by creating a throwaway conversation and then trashing it.
 * Instance fields hold the host prefix, credentials, subject and message. They are filled either
 * from a request JSON or from the stored row, and the HTTP and save methods read them, so one of
 * those must run first. All reads go through one joined select filtered by tool name, and saving
 * writes nothing unless the connection test passes.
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

public class KayakoManager implements IncidentManagementInterface, IncidentManagementConstants {
    
    /**
     * Holds only the subdomain prefix; the fixed domain suffix is appended when URLs are built and
     * stripped when the stored row is read.
     */
    private String host = null;
    private String username = null;
    private String password = null;
    private String message = null;
    private String subject = null;
    /**
     * Filled by setTestMessage on every test, so these start empty until a test runs.
     */
    private String test_subject = "";
    private String test_message = "";
    
    private void setTestMessage(ADSResourceBundle rb)
    {
        // Example: the subject becomes the subject prefix, a space, the product name, then a
        // period, all taken from the resource bundle so test tickets are localized.
        test_subject = rb.getString("ads.incident.testconnection.subject_prefix") + " " + rb.getString("ads.incident.testconnection.product_name") + ".";
        test_message = rb.getString("ads.incident.testconnection.message_prefix") + " " + rb.getString("ads.incident.testconnection.product_name") + ". " + rb.getString("ads.incident.testconnection.message_suffix");
    }
    
    /**
     * A null request leaves the fields untouched, which lets testConnection(rb) reuse values
     * already loaded by setConfigDetails; a missing key makes getString throw.
     */
    private void extractFields(JSONObject request) throws Exception
    {
        if(request != null)
        {
            this.host = request.getString("SERVER_NAME");
            this.username = request.getString("USERNAME");
            this.password = request.getString("PASSWORD");
            this.subject = request.getString("SUBJECT");
            this.message = request.getString("MESSAGE");
        }
    }
    
    @Override
    public JSONObject getConfigDetails() throws Exception 
    {
        JSONObject response = new JSONObject();
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) 
        {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
            String serverName= (String) r.get("SERVER_NAME");
            response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".kayako.com")));
            response.put("USERNAME", r.get("USERNAME"));
            response.put("SUBJECT", body.getString("subject"));
            response.put("MESSAGE", body.getString("contents"));
            return response;
        }
        return response;
    }
    
    /**
     * Loads only host prefix, username and password from the stored row; subject and message keep
     * whatever values the fields already had.
     */
    private void setConfigDetails() throws Exception
    {
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            String serverName= (String) r.get("SERVER_NAME");
            this.host=serverName.substring(0, serverName.indexOf(".kayako.com"));
            this.username=(String) r.get("USERNAME");
            this.password=(String) r.get("PASSWORD");
        }
    }
    

    /**
     * Returns true only when the create call answers 201 and the follow-up trash call answers 200;
     * any other status gives false, and network or JSON errors propagate to the caller.
     */
    public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception 
    {
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;
        try 
        {
            extractFields(request);
            setTestMessage(rb);
            HttpPost method = new HttpPost();
            // The port is given explicitly here, while the trash URL below uses the protocol
            // default.
            URL serverUrl = new URL("HTTPS", this.host + ".kayako.com", 443, "/api/v1/conversations.json");
            method = new HttpPost(serverUrl.toString());
            // A 10-second socket timeout keeps a stalled server from blocking the caller
            // indefinitely.
            method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
            method.setHeader("Content-Type", "application/json");
            method.setHeader("Authorization", getAuthentication());
            JSONObject query = new JSONObject("{\"contents\":\"" + this.test_message + "\",\"subject\":\"" + this.test_subject +"\"}");
            StringEntity en = new StringEntity(query.toString());
            method.setEntity(en);
            httpclient = HttpClientUtil.getConcurrentHttpClient();
            response = httpclient.execute(method);
            // The body is parsed before the status check, so a non-JSON reply throws instead of
            // returning false.
            JSONObject responseString = new JSONObject(EntityUtils.toString(response.getEntity()));
            if (response.getStatusLine().getStatusCode() == 201)
            {
                // Move the test case to trash once it has been created
                serverUrl = new URL("HTTPS", this.host + ".kayako.com", "/api/v1/cases/" + responseString.getJSONObject("data").getString("id") + "/trash.json");
                // Trashing needs only the Authorization header, since no body is sent.
                HttpPut put = new HttpPut(serverUrl.toString());
                put.addHeader("Authorization", getAuthentication());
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
            // Closes the response currently referenced, which after a successful create is the
            // trash response.
            if (response != null) 
            {
                response.close();
            }
        }
    }
    
    /**
     * Builds an HTTP Basic header from username:password, with Base64 looked up through
     * reflection. Example: "u:p" encodes to "dTpw", giving "Basic dTpw". The bytes use the
     * platform default charset.
     */
    private String getAuthentication()
    {
        String login = this.username + ":" + this.password;
        Object encodedValue=null;
        try
        {
            Class<?> base64 = Class.forName("java.util.Base64");
            Method method = base64.getMethod("getEncoder");
            Object encoderObject = method.invoke(null);
            Method encodeMethod = encoderObject.getClass().getDeclaredMethod("encodeToString", byte[].class);
            encodedValue = encodeMethod.invoke(encoderObject, new Object[] {login.getBytes()});
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "Basic "+encodedValue.toString();
    }

    @Override
    public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
        JSONObject response = new JSONObject();
        boolean status = testConnection(request,rb);
        if(!status)
        {
            response.put("STATUS", "CONNECTION_FAILED");
            return response;
        }
        DataObject dobj = getConfigDO();
        if(dobj.containsTable("ADSIncidentManagementCenter"))
        {
            if(dobj.containsTable("ADSIncidentToolConfiguration"))
            {
                Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
                deletePreviousConfiguration((Long)detailsRow.get("CONFIG_ID"));
                setRowValues(detailsRow);
                dobj.updateRow(detailsRow);
                updateConfigDO(dobj);
            }  
            else {
                deletePreviousConfiguration(null);
                Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
                Row detailsRow = new Row("ADSIncidentToolConfiguration");
                setRowValues(detailsRow);
                dobj.addRow(detailsRow);
                updateConfigDO(dobj);
                // The link row is built only after the configuration row has been written, taking
                // its CONFIG_ID from the written row.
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
    
    // Deletes every configuration other than the given one, or all of them when none is given
    private void deletePreviousConfiguration(Long configID)
    {
        // Failures are printed and swallowed, so saveConfiguration carries on even if the cleanup
        // delete fails.
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
            if(configID!=null)
            {
                deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, 1));
            }
            else {
                deleteQuery.setCriteria(null);
            }
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private DataObject getConfigDO() throws Exception
    {
        // Selects all columns of the tool, link and configuration tables, chained tool to link on
        // TOOL_ID and link to configuration on CONFIG_ID, for the single tool name used by this
        // class.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
                query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
                query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
                query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
                query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), "KAYAKO", 0));
                query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, 1));
                query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
        return CommonUtil.getPersistence().get(query);
    }
    
    private DataObject updateConfigDO(DataObject dobj) throws Exception
    {
        // The returned object is ignored by every caller in this class; the rows passed in are
        // what they keep using.
        return CommonUtil.getPersistence().update(dobj);
    }
    
    private void setRowValues(Row r)
    {
        // A null row is ignored.
        if(r != null)
        {
            // Port, protocol, auth scheme, content type and endpoint are fixed, so only host,
            // credentials and body vary between saves.
            r.set("SERVER_NAME", this.host + ".kayako.com");
            r.set("PORT", 443);
            r.set("PROTOCOL", "HTTPS");
            r.set("USERNAME", this.username);
            r.set("PASSWORD", this.password);
            r.set("AUTHENTICATION", "Basic");
            r.set("AUTH_TOKENS", null);
            r.set("CONTENT_TYPE", "application/json");
            r.set("API_URL", "/api/v1/conversations.json");
            // The keys "subject" and "contents" written here are the ones getConfigDetails reads
            // back.
            r.set("BODY_FIELDS", getBodyContent());
        }
    }
    
    private String getBodyContent()
    {
        // JSON errors are printed and the partially filled body is still returned.
        JSONObject body = new JSONObject();
        try {
            body.put("subject", this.subject);
            body.put("contents", this.message);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    @Override
    public boolean testConnection(ADSResourceBundle rb) throws Exception 
    {
        setConfigDetails();
        DataObject dobj = getConfigDO();
        boolean connectionStatus = testConnection(null, rb);
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) 
        {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("CONNECTION_STATUS", connectionStatus);
            dobj.updateRow(r);
        }
        updateConfigDO(dobj);
        return connectionStatus;
    }
}
