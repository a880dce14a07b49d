/*
 * Connects the incident framework to a service-desk server through its /sdpapi/request/ form API,
 * tests the connection, and saves or reloads the settings in the incident configuration tables.
 * All methods share the settings through instance fields. extractFields fills them from an
 * incoming JSON request, setConfigDetails fills them from the stored row, and setRowValues and
 * getBodyContent write them back out. A test creates a request with the localized test subject and
 * message and, if the server accepts it, closes that request again. saveConfiguration depends on
 * this order, because it saves whatever values the preceding testConnection call loaded into the
 * fields.
 */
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServiceDeskPlusMSPManager implements IncidentManagementInterface, IncidentManagementConstants {
    private String host     = null;
    /**
     * This default applies only until a request carrying PORT or a stored configuration row
     * replaces it.
     */
    private int port        = 8080;
    private String protocol = null;
    /**
     * These four defaults survive extractFields when the request lacks the matching key, but
     * setConfigDetails overwrites them with whatever the stored body holds, null included.
     */
    private String account  = "Sample Account";
    private String site     = "Sample Site";
    private String requester    = "Administrator";
    private String requestTemplate  = "Default Request";
    private String subject  = null;
    private String message  = null;
    private String apikey   = null;
    
    /**
     * setTestMessage fills these before each test, and testConnection sends them instead of
     * subject and message, so a test never uses the configured ticket text.
     */
    private String test_subject = "";
    private String test_message = "";
    /**
     * Holds the server's message from the last rejected creation and is never reset, so after an
     * exception saveConfiguration reports whatever an earlier call left here, or the empty string.
     */
    private String resultMessage = "";
    
    public ServiceDeskPlusMSPManager()
    { }

    private void setTestMessage(ADSResourceBundle rb) {
        test_subject    = IncidentManagementUtil.getTestSubject(rb);
        test_message    = IncidentManagementUtil.getTestMessage(rb);
    }
    
    // Get SDP Config fields from Json and Extract the values
    private void extractFields(JSONObject request){
        // A null request changes nothing, which lets testConnection(rb) pass null and keep the
        // values that setConfigDetails just loaded.
        if(request != null)
        {
            // host, protocol, apikey, subject and message are always replaced and become null when
            // absent; the other five fields change only when their key is present.
            host = request.optString("SERVER_NAME",null);
            // PORT is read as text and parsed, so "443" gives 443; a non-numeric value throws
            // NumberFormatException, and because extractFields runs before the try in
            // testConnection, that exception reaches the caller.
            if(request.has("PORT"))             port = Integer.valueOf(request.optString("PORT",null));	
            protocol = request.optString("SERVER_PROTOCOL",null);;
            apikey = request.optString("APIKEY",null);
            subject  = request.optString("SUBJECT",null);
            message  = request.optString("MESSAGE",null);
            if(request.has("ACCOUNT"))          account = request.optString("ACCOUNT",null);
            if(request.has("SITE"))             site = request.optString("SITE",null);
            if(request.has("REQUESTER"))        requester = request.optString("REQUESTER",null);
            if(request.has("REQUEST_TEMPLATE")) requestTemplate = request.optString("REQUEST_TEMPLATE",null);
        }
    }
    
    /**
     * Returns the stored settings for display, or an empty object when no configuration row
     * exists; the API key is not included.
     */
    public JSONObject getConfigDetails() throws Exception
    {
        JSONObject response = new JSONObject();
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            response.put("SERVER_NAME", r.get("SERVER_NAME"));
            response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
            response.put("PORT", r.get("PORT"));
            
            String bodyFields = (String)r.get("BODY_FIELDS");
            // BODY_FIELDS holds the string built by getBodyContent, e.g.
            // data={"operation":{...}}&TECHNICIAN_KEY=$PASSWORD&format=json; cutting from the
            // first { to the last } recovers the JSON, because the trailing form parameters
            // contain no braces.
            JSONObject input = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1));
            response.put("ACCOUNT", input.getJSONObject("operation").getJSONObject("details").optString("account",null));
            response.put("SITE", input.getJSONObject("operation").getJSONObject("details").optString("site",null));
            response.put("REQUESTER", input.getJSONObject("operation").getJSONObject("details").optString("requester",null));
            response.put("REQUEST_TEMPLATE", input.getJSONObject("operation").getJSONObject("details").optString("requesttemplate",null));
            
            response.put("SUBJECT", input.getJSONObject("operation").getJSONObject("details").optString("subject",null));
            response.put("MESSAGE", input.getJSONObject("operation").getJSONObject("details").optString("description",null));
        }
        return response;
    }
    
    /**
     * Loads the stored row into the fields so the saved configuration can be tested; subject and
     * message are not loaded.
     */
    private void setConfigDetails() throws Exception
    {
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            host = (String)    r.get("SERVER_NAME");
            // Expects PORT to come back as a Long, and the cast throws otherwise.
            port = ((Long)      r.get("PORT")).intValue();
            protocol =(String)    r.get("PROTOCOL");
            
            String bodyFields = (String)r.get("BODY_FIELDS");
            JSONObject input = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1));
            
            // The key is kept in the PASSWORD column, while the stored body carries only the
            // $PASSWORD placeholder.
            apikey  = (String)      r.get("PASSWORD");
            
            // A key missing from the stored body becomes null here, whereas extractFields would
            // keep the default.
            account = input.getJSONObject("operation").getJSONObject("details").optString("account",null);
            site = input.getJSONObject("operation").getJSONObject("details").optString("site",null);
            requester = input.getJSONObject("operation").getJSONObject("details").optString("requester",null);
            requestTemplate = input.getJSONObject("operation").getJSONObject("details").optString("requesttemplate",null);
        }
        
        
    }
    
    /**
     * Returns true only when the server reports Success for creating the test request; closing
     * that request afterwards is attempted, but its outcome does not change the result.
     */
    public boolean testConnection(JSONObject request, ADSResourceBundle rb) throws Exception {
        extractFields(request);
        setTestMessage(rb);
        boolean result;
        CloseableHttpResponse response = null;
        CloseableHttpResponse closeResponse = null;
        try {
            URL serverUrl   = new URL(protocol, host, port, "/sdpapi/request/");
            HttpPost method  = new HttpPost(serverUrl.toString());
            // The per-request config sets a 10 second socket timeout.
            method.setConfig(RequestConfig.custom().setSocketTimeout(10 * 1000).build());
            ArrayList<NameValuePair> params    = new ArrayList<NameValuePair>();
            
            method.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // The JSON travels inside a form field named data, alongside the key and format=json,
            // and the whole form is URL-encoded as UTF-8.
            params.add(new BasicNameValuePair("data", getInputData(test_subject,test_message)));
            params.add(new BasicNameValuePair("TECHNICIAN_KEY", apikey));
            params.add(new BasicNameValuePair("format", "json"));
            
            method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            response = HttpClientUtil.getConcurrentHttpClient().execute(method);
            
            JSONObject responseJSON = new JSONObject(EntityUtils.toString(response.getEntity()));
            IncidentManagementUtil.log("SDP MSP Ticket Creation Response : {0}", responseJSON.toString());
            // A missing operation or result object makes getJSONObject throw, which the catch
            // turns into false.
            if(responseJSON.getJSONObject("operation").getJSONObject("result").optString("status").equalsIgnoreCase("Success")){
                result = true;
                // The new request's workorderid replaces $ID, e.g. 42 gives
                // /sdpapi/request/42/close; if workorderid is absent, replace receives null and
                // throws, which ends in the catch with false.
                serverUrl   = new URL(protocol, host, port, "/sdpapi/request/$ID/close".replace("$ID",responseJSON.getJSONObject("operation").getJSONObject("details").optString("workorderid", null)));
                HttpPut putMethod  = new HttpPut(serverUrl.toString());
                putMethod.setConfig(RequestConfig.custom().setSocketTimeout(10 * 1000).build());
                params    = new ArrayList<NameValuePair>();
                
                putMethod.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                params.add(new BasicNameValuePair("TECHNICIAN_KEY", apikey));
                params.add(new BasicNameValuePair("format", "json"));
                
                putMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                closeResponse = HttpClientUtil.getConcurrentHttpClient().execute(putMethod);
                
                responseJSON = new JSONObject(EntityUtils.toString(closeResponse.getEntity()));
                if(responseJSON.getJSONObject("operation").getJSONObject("result").optString("status").equalsIgnoreCase("Success")){
                    result = true;
                }else{
                    // A failed close leaves result true and is only logged, so the test request
                    // can stay open on the server.
                    result = true;
                    IncidentManagementUtil.log("SDP MSP Ticket Closing Failed");
                }
            }else{
                result          = false;
                // saveConfiguration returns this message together with CONNECTION_FAILED.
                resultMessage   = responseJSON.getJSONObject("operation").getJSONObject("result").optString("message");
                IncidentManagementUtil.log("SDP MSP Ticket Creation Failed");
            }
        }catch (Exception e) {
            IncidentManagementUtil.log("Exception occured while SDP MSP Ticket Creation : ",e);
            result          = false;
        } finally {
            // Both responses are closed here whichever branch ran; closeResponse stays null when
            // no close was attempted.
            if (response != null) {
                response.close();
            }
            if (closeResponse != null) {
                closeResponse.close();
            }
        }
        return result;
    }

    
    /**
     * The test runs first and also loads the request's values into the fields that setRowValues
     * later writes; if the test fails, nothing is saved.
     */
    public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception
    {
        JSONObject response = new JSONObject();
        boolean status = testConnection(request, rb);
        if(!status)
        {
            response.put("STATUS","CONNECTION_FAILED");
            response.put("MESSAGE",resultMessage);
            return response;
        }
        DataObject dobj = getConfigDO();
        // Without an ADSIncidentManagementCenter entry the save is refused with UNABLE_TO_UPDATE.
        if(dobj.containsTable("ADSIncidentManagementCenter")) {
            if(dobj.containsTable("ADSIncidentToolConfiguration")) {
                Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
                // An existing row is reused: its CONFIG_ID goes to
                // deletePreviousIncidentConfiguration before the row is overwritten in place.
                IncidentManagementUtil.deletePreviousIncidentConfiguration((Long)detailsRow.get("CONFIG_ID"));
                setRowValues(detailsRow);
                
                dobj.updateRow(detailsRow);
                IncidentManagementUtil.updateConfigDO(dobj);
            } else {
                IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
                Row detailsRow;
                Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
                detailsRow = new Row("ADSIncidentToolConfiguration");
                setRowValues(detailsRow);
                
                dobj.addRow(detailsRow);
                IncidentManagementUtil.updateConfigDO(dobj);
                    
                // CONFIG_ID is read from the new row only after it has been persisted, then linked
                // to the tool's TOOL_ID in ADSIncidentToolVsConfig, which needs a second
                // updateConfigDO.
                Long configID = (Long) detailsRow.get("CONFIG_ID");
                Row r = new Row("ADSIncidentToolVsConfig");
                r.set("TOOL_ID", toolRow.get("TOOL_ID"));
                r.set("CONFIG_ID", configID);
                dobj.addRow(r);
                IncidentManagementUtil.updateConfigDO(dobj);                
            }
            response.put("STATUS","SUCCESS");
        } else {
            response.put("STATUS","UNABLE_TO_UPDATE");
        }
        
        return response;
    }
    
    private DataObject getConfigDO() throws Exception {
        return IncidentManagementUtil.getConfigDO("SERVICE_DESK_MSP_ONPREMISE");
    }
    
    /**
     * Writes the current fields plus fixed values for the API path, authentication and content
     * type; a null row is ignored.
     */
    private void setRowValues(Row r)
    {
        if(r!=null){
            r.set("SERVER_NAME", host);
            r.set("PORT", port);
            r.set("PROTOCOL", protocol);
            r.set("AUTH_TOKENS", null);
            r.set("API_URL", "/sdpapi/request/");
            r.set("PASSWORD", apikey);
            r.set("AUTHENTICATION", "None");
            r.set("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
            // The subject and message stored in the body come from the request, not from the test
            // text.
            r.set("BODY_FIELDS", getBodyContent());
        }
    }
    
    /**
     * For example, subject S and message M give
     * data={"operation":{"details":{"subject":"S","description":"M",...}}}&TECHNICIAN_KEY=$PASSWORD&format=json;
     * the JSON is not URL-encoded at this point.
     */
    private String getBodyContent()
    {
        String content= "data=";
        content = content + getInputData(subject,message);
        content = content + "&TECHNICIAN_KEY=$PASSWORD&format=json";
        return content;
    }
    
    /**
     * Builds {"operation":{"details":{...}}} from the given subject and message plus the shared
     * requester, site, account and template fields; org.json drops a key whose value is null, so
     * unset fields are simply absent, and the method returns null if building fails.
     */
    private String getInputData(String subject,String message)
    {
        try {
            JSONObject inputData = new JSONObject();
            JSONObject operation = new JSONObject();
            JSONObject details = new JSONObject();
            details.put("subject", subject);
            details.put("description", message);
            details.put("requester",requester);
            details.put("site",site);
            details.put("account",account);
            details.put("requesttemplate",requestTemplate);

            operation.put("details", details);
            inputData.put("operation", operation);
            return inputData.toString();
        } catch (Exception e) {
            IncidentManagementUtil.log("Exception occured in ServiceDeskPlusMSPManager.getInputData Method : ",e);
        }
        return null;
    }

    /**
     * Tests the saved configuration rather than request values: setConfigDetails loads the row,
     * the null request leaves those fields untouched, and the outcome is recorded in
     * CONNECTION_STATUS.
     */
    public boolean testConnection(ADSResourceBundle rb) throws Exception
    {
        setConfigDetails();
        DataObject dobj = getConfigDO();
        boolean connectionStatus = testConnection(null,rb);
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("CONNECTION_STATUS",connectionStatus);
            dobj.updateRow(r);
        }
        // This runs even when no configuration row exists, in which case the DataObject carries no
        // status change.
        IncidentManagementUtil.updateConfigDO(dobj);
        return connectionStatus;
    }
}
