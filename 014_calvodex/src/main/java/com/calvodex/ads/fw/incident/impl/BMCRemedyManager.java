/*
 * Implements the incident-tool contract for the single tool whose TOOL_NAME is fixed in
 * getConfigDO, storing its connection settings in the database and checking them over HTTP. The
 * fields host, port, protocol, username, password and message are shared state: extractFields
 * fills them from a request JSON, setConfigDetails fills them from the stored row, and the HTTP
 * and row-building helpers read them afterwards, so one of the two must run first. A connection
 * test logs in at /api/jwt/login to obtain a token, then posts a sample incident and treats HTTP
 * status 201 as success. saveConfiguration writes to the database only after such a test passes,
 * and the single-argument testConnection records the outcome in the CONNECTION_STATUS column.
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

/**
 * Manages incident management details for BMC REMEDY
 * <p><code>BMCRemedyManager.java</code></p>
 **/
public class BMCRemedyManager implements IncidentManagementInterface, IncidentManagementConstants {

    /**
     * These start as null and port as 8008 until extractFields or setConfigDetails overwrites
     * them.
     */
    private String host = null, username = null, password = null, message = null;
    private int port = 8008;
    private String protocol = null;
    /**
     * Empty until setTestMessage runs; getBodyEntity places them in the test incident.
     */
    private String test_user = "", test_message = "";

    /**
     * Sets a dynamic test message using properties resource bundle
     * @param rb <code>ADSResourceBundle</code> resource bundle instance
     */
    private void setTestMessage(ADSResourceBundle rb) {
        test_user = rb.getString("ads.incident.testconnection.product_name");
        // For a prefix "A", product name "B" and suffix "C" the message becomes "A B. C".
        test_message = rb.getString("ads.incident.testconnection.message_prefix") + " " +
        		rb.getString("ads.incident.testconnection.product_name") + ". " +
        		rb.getString("ads.incident.testconnection.message_suffix");
    }

    /**
     * Sets the values for the incident management center BMC REMEDY
     * @param reqJsonObject <code>JSONObject</code> request JSON object
     * @throws Exception
     */
    private void extractFields(JSONObject reqJsonObject) throws Exception {
        // A null request leaves every field as it was, which the single-argument testConnection
        // relies on after setConfigDetails has loaded the stored values.
        if (reqJsonObject != null) {
            host = reqJsonObject.getString("SERVER_NAME");
            // Integer.valueOf throws NumberFormatException for text such as "80a", and the
            // exception propagates to the caller.
            port = Integer.valueOf(reqJsonObject.getString("PORT"));
            protocol = reqJsonObject.getString("SERVER_PROTOCOL");
            username = reqJsonObject.getString("USERNAME");
            password = reqJsonObject.getString("PASSWORD");
            message = reqJsonObject.getString("MESSAGE");
        }
    }

    /**
     * Returns the JSON object containing incident management details for BMC REMEDY
     * @throws Exception
     */
    @Override
    public JSONObject getConfigDetails() throws Exception {

        JSONObject response = new JSONObject();
        DataObject dobj = getConfigDO();

        // With no configuration row the response is an empty object; the stored password is never
        // copied into the response.
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            // BODY_FIELDS holds the JSON text written by getBodyContent, so MESSAGE is read back
            // from its values.Description entry.
            JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("values");

            response.put("SERVER_NAME", r.get("SERVER_NAME"));
            response.put("PORT", r.get("PORT"));
            response.put("SERVER_PROTOCOL", (String) r.get("PROTOCOL"));
            response.put("USERNAME", r.get("USERNAME"));
            response.put("MESSAGE", bodyContent.getString("Description"));
            return response;
        }
        return response;
    }

    /**
     * Sets the incident management details for BMC REMEDY
     * @throws Exception
     */
    private void setConfigDetails() throws Exception {

        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");

            host = (String) r.get("SERVER_NAME");
            // The stored PORT is expected as a Long; any other type fails this cast.
            port = ((Long) r.get("PORT")).intValue();
            protocol = (String) r.get("PROTOCOL");
            username = (String) r.get("USERNAME");
            password = (String) r.get("PASSWORD");
        }
    }

    /**
     * Checks the connection status of the BMC REMEDY
     * @param request <code>JSONObject</code> request containing incident management details for the tool
     * @param rb <code>ADSResourceBundle</code> resource bundle instance
     * @throws Exception
     */
    public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception {
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;

        try
        {
            // Field setup must come before the URL is built, because protocol, host and port are
            // read from the fields.
            extractFields(request);
            setTestMessage(rb);
            HttpPost method = new HttpPost();
            URL serverUrl = new URL(protocol, host, port, "/api/arsys/v1/entry/HPD:IncidentInterface_Create");
            method = new HttpPost(serverUrl.toString());
            method.setHeader("Content-Type","application/json");

            String authentication = getAuthentication();
            // If login throws, no incident is posted and the test fails.
            if(authentication == null) {
                return false;
            }

            method.setHeader("Authorization", authentication);

            method.setEntity(getBodyEntity());
            httpclient = HttpClientUtil.getConcurrentHttpClient();

            response = httpclient.execute(method);

            // Only 201 counts as success; any other code, for example 200 or 401, falls through to
            // false.
            if(response.getStatusLine().getStatusCode() == 201){
                return true;
            }
        } finally {
            // The response is closed on every path, including the early returns, while exceptions
            // still propagate.
            if (response != null) {
                response.close();
            }
        }
        return false;
    }

    /**
     * Returns the request body entity for testing BMC REMEDY connection status
     * @return <code>StringEntity</code>
     */
    private StringEntity getBodyEntity() {
        String json = "{'values':{'First_Name': " + JSONObject.quote(test_user) + "," +
        											"'Last_Name': " + JSONObject.quote(test_user) + "," +
        											"'Description': " + JSONObject.quote(test_message) + "," +
        											"'Impact': '1-Extensive/Widespread'," +
        											"'Urgency': '1-Critical'," +
        											"'Status': 'Assigned'," +
        											"'Reported Source': 'Direct Input'," +
        											"'Service_Type': 'User Service Restoration'," +
        											"'z1D_Action': 'CREATE'" +
        							"}}";

        try {
            StringEntity entity = new StringEntity(new JSONObject(json).toString());
            return entity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns auth token for testing BMC REMEDY connection status
     * @return <code>String</code>
     */
    private String getAuthentication()
    {
        String token = null;

        try
        {

            // The login request goes to the same protocol, host and port as the incident request
            // and sends username and password as a form-encoded body.
            URL serverUrl = new URL(protocol, host, port, "/api/jwt/login");
            HttpPost method = new HttpPost(serverUrl.toString());

            method.setHeader("Content-Type","application/x-www-form-urlencoded");

            List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("username", username));
            nvps.add(new BasicNameValuePair("password", password));
            method.setEntity(new UrlEncodedFormEntity(nvps));

            HttpClient client = HttpClientUtil.getConcurrentHttpClient();
            HttpResponse resp = client.execute(method);

            // The whole login response body is taken as the token, so a body of xyz gives the
            // header value "AR-JWT xyz"; any exception makes the method return null.
            token = EntityUtils.toString(resp.getEntity());
            return "AR-JWT " + token;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the details for BMC REMEDY configuration
     * @param request <code>JSONObject</code> request containing incident management details for the tool
     * @param rb <code>ADSResourceBundle</code> resource bundle instance
     * @throws Exception
     */
    @Override
    public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {

        JSONObject response = new JSONObject();
        // This test also loads the request values into the fields that setRowValues writes below.
        // A failed test returns CONNECTION_FAILED before any database change is made.
        boolean status = testConnection(request, rb);
        if(!status) {
            response.put("STATUS", "CONNECTION_FAILED");
            return response;
        }
        DataObject dobj = getConfigDO();

        // Without the tool's own row there is nothing to attach a configuration to, so the result
        // is UNABLE_TO_UPDATE.
        if (dobj.containsTable("ADSIncidentManagementCenter")) {

            if (dobj.containsTable("ADSIncidentToolConfiguration")) {
                Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
                // When a configuration is already linked, its CONFIG_ID is passed to
                // deletePreviousConfiguration, and the linked row is then overwritten in place and
                // persisted.
                deletePreviousConfiguration((Long) detailsRow.get("CONFIG_ID"));
                setRowValues(detailsRow);
                dobj.updateRow(detailsRow);
                updateConfigDO(dobj);

            } else {
                // With no linked configuration, deletePreviousConfiguration runs with its criteria
                // cleared, so the delete is not limited to one CONFIG_ID.
                deletePreviousConfiguration(null);

                Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");

                Row detailsRow = new Row("ADSIncidentToolConfiguration");
                setRowValues(detailsRow);
                dobj.addRow(detailsRow);
                updateConfigDO(dobj);

                Long configID = (Long) detailsRow.get("CONFIG_ID");

                // The link row ties the tool's TOOL_ID to the new CONFIG_ID, and the second update
                // persists it.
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
     * Deletes the incident management details of the BMC REMEDY from the database
     * @param configID <code>Long</code> config id for an incident management tool
     */
    private void deletePreviousConfiguration(Long configID) {

        // Any failure is printed and swallowed, so saveConfiguration continues even when the
        // delete fails.
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
            if (configID != null) {
                deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, (1)));
            } else {
                deleteQuery.setCriteria(null);
            }
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets Data object containing incident management details of BMC REMEDY
     * @return <code>DataObject</code>
     */
    private DataObject getConfigDO() throws Exception {

        // Joins the tool table to the link table on TOOL_ID and to the configuration table on
        // CONFIG_ID, filtered to this tool's name. Callers check containsTable because the
        // configuration tables may be missing from the result.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));

        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));

        query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), "BMC_REMEDY", (0)));
        query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] { "TOOL_ID" }, new String[] { "TOOL_ID" }, (1)));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, (1)));

        return CommonUtil.getPersistence().get(query);
    }

    /**
     * Updates the data object containing incident management details of BMC REMEDY
     * @param dobj <code>DataObject</code> data object
     * @return <code>DataObject</code>
     */
    private DataObject updateConfigDO(DataObject dobj) throws Exception {
        return CommonUtil.getPersistence().update(dobj);
    }

    /**
     * Sets values of row for the incident management details of BMC REMEDY from the current configuration fields
     * @param r <code>Row</code> data row containing incident management details
     */
    private void setRowValues(Row r) {

        // A null row is ignored. The row stores the literal auth scheme, the login path from
        // getAuthToken and the body from getBodyContent, all taken from the current field values.
        if (r != null) {
            r.set("SERVER_NAME", host);
            r.set("PORT", port);
            r.set("PROTOCOL", protocol);
            r.set("USERNAME", username);
            r.set("PASSWORD", password);
            r.set("AUTHENTICATION", "AR-JWT");
            r.set("AUTH_TOKENS", getAuthToken());
            r.set("CONTENT_TYPE", "application/json");
            r.set("API_URL", "/rest/api/2/issue");
            r.set("BODY_FIELDS", getBodyContent());
        }
    }

    /**
     * Gets the authentication settings for BMC REMEDY
     * @return <code>String</code>
     */
    private String getAuthToken()
    {
        JSONObject authToken = new JSONObject();
        try{
            // The stored result is {"authAPI":"/api/jwt/login"}.
            authToken.put("authAPI", "/api/jwt/login");
        }catch(Exception e){
            e.printStackTrace();
        }

        return authToken.toString();
    }

    /**
     * Gets Body content for BMC REMEDY
     * @return <code>String</code>
     */
    private String getBodyContent()
    {
        JSONObject body = new JSONObject();
        JSONObject values = new JSONObject();
        try {
            // Unlike the test body, both name fields hold the configured username and Description
            // holds the configured message, which getConfigDetails later reads back.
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
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body.toString();
    }

    /**
     * Checks the connection status for BMC REMEDY
     * @param rb <code>ADSResourceBundle</code> resource bundle instance
     * @throws Exception
     */
    @Override
    public boolean testConnection (ADSResourceBundle rb) throws Exception {
        // The stored settings go into the fields first; the following call passes a null request,
        // so extractFields keeps these values.
        setConfigDetails();

        DataObject dobj = getConfigDO();

        boolean connectionStatus = testConnection(null, rb);

        // CONNECTION_STATUS is set only when a configuration row exists, but updateConfigDO is
        // called in either case.
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("CONNECTION_STATUS", connectionStatus);
            dobj.updateRow(r);
        }

        updateConfigDO(dobj);
        return connectionStatus;
    }
}
