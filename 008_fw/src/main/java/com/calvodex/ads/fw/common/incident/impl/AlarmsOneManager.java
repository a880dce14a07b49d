/*
 * Sends alert notifications to an AlarmsOne webhook as UTF-8 URL-encoded form posts, and stores
 * and reloads that webhook setup as one configuration row. Saving reads the request into the
 * instance fields, posts a test message, then persists a row built from those fields. Ticket
 * creation reloads the stored row, fills macros into the subject and message, truncates them, and
 * posts them, retrying only after a JSON parse failure. The fields webhooksURL, subject, message
 * and entityName are shared mutable state, so the loaders must run before a body is built or
 * posted.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * To get the details for incident management in Alarms One.
 */
public class AlarmsOneManager implements IncidentManagementInterface, IncidentManagementConstants {

    private String webhooksURL = null;
    private final String protocol = IncidentManagementUtil.getAlarmsOneProtocol();
    private String subject = null;
    private String message = null;
    private String entityName = "";

    private static final String TOOL_NAME = "AlarmsOne";

    /**
     * 600000 ms plus 10000 ms gives 610000 ms; this is handed with the jitter fraction to the
     * shared retry wait.
     */
    private static final long RETRY_AFTER_DURATION = (10 * 60 * 1000) + (10 * 1000);          // 10 minutes 10 seconds
    private static final double JITTER_MULTIPLIER = 0.01;                                    // 1%

    private static final int SUBJECT_MAX_LENGTH = 1000;
    private static final int MESSAGE_MAX_LENGTH = 3000;

    /**
     * The entity name comes from the product name in the given bundle; the macro-driven
     * createTicket never sets it, so it keeps any earlier value or stays empty.
     */
    private void setEntityName(ADSResourceBundle rb){
        entityName = IncidentManagementUtil.getProductName(rb);
    }

    private void extractFields(JSONObject request) {
        if (request != null) {
            webhooksURL = request.optString("WEBHOOKS_URL").split("https://")[1];
            subject = request.optString("SUBJECT", null);
            message = request.optString("MESSAGE", null);
        }
    }

    @Override
    public JSONObject getConfigDetails() throws Exception {
        JSONObject response = new JSONObject();
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            String bodyFields = (String) r.get("BODY_FIELDS");
            // BODY_FIELDS has the form "short_message=S&message=M&entity_name=E". The substring up
            // to "&message=" is "short_message=S", and splitting it on the key gives ["", "S"].
            // For example, "short_message=Disk low&message=Check&entity_name=X" yields SUBJECT
            // "Disk low".
            response.put("SUBJECT",bodyFields.substring(bodyFields.indexOf("short_message="), bodyFields.indexOf("&message=")).split("short_message=", -1)[1]);
            response.put("MESSAGE", bodyFields.substring(bodyFields.indexOf("&message="), bodyFields.indexOf("&entity_name=")).split("&message=", -1)[1]);
            return response;
        }
        return response;
    }

    /**
     * Overwrites the webhook value, subject and message from the stored row. With no row, the
     * fields keep their previous values, which start as null.
     */
    private void setConfigDetails() throws Exception {
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            String bodyFields = (String) r.get("BODY_FIELDS");
            this.webhooksURL = (String) r.get("SERVER_NAME");
            this.subject = bodyFields.substring(bodyFields.indexOf("short_message="), bodyFields.indexOf("&message=")).split("short_message=", -1)[1];
            this.message = bodyFields.substring(bodyFields.indexOf("&message="), bodyFields.indexOf("&entity_name=")).split("&message=", -1)[1];
        }
    }

    private JSONObject testConnection(JSONObject request, ADSResourceBundle rb) {
        extractFields(request);
        setEntityName(rb);
        // A retry count of 0 means a failed test is reported at once and never waits out the retry
        // delay.
        IncidentTicketResponse response = createTicket(getTestBodyEntity(rb), 0);
        IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        return new JSONObject().put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
    }

    @Override
    public IncidentTicketResponse createTicket( JSONObject macroMap, int numRetries) throws Exception{
        // The configuration is reloaded on every call, so a saved change takes effect without
        // recreating this object.
        setConfigDetails();
        // Macros are filled in first and the result is cut afterwards, so the 1000 and 3000 limits
        // apply to the final text.
        String subject = StringUtil.truncate(IncidentManagementUtil.replaceMacros(this.subject, macroMap), SUBJECT_MAX_LENGTH);
        String message = StringUtil.truncate(IncidentManagementUtil.replaceMacros(this.message, macroMap), MESSAGE_MAX_LENGTH);
        return createTicket(getBodyEntity(subject, message), numRetries);
    }

    private IncidentTicketResponse createTicket(HttpEntity httpEntity, int numRetries) {
        IncidentTicketResponse response = new IncidentTicketResponse();
        try {
            // The URL is built from the stored protocol and the scheme-less webhook value, with an
            // empty file part.
            URL serverURL = new URL(protocol, webhooksURL,"");
            HttpPost method = IncidentManagementUtil.getPostMethod(serverURL, httpEntity, "application/x-www-form-urlencoded; charset=utf-8", null);
            response = IncidentManagementUtil.createTicket(method, numRetries, TOOL_NAME);
            JSONObject responseJSON = response.getResponseJSON();
            // A call counts as failed when the status is false, or when the reply has an "alarmid"
            // array that is empty; the reply's "message" becomes the error text.
            if(!response.getStatus() || (responseJSON.has("alarmid") && responseJSON.getJSONArray("alarmid").length() == 0)){
                IncidentManagementUtil.log(Level.FINE, TOOL_NAME + " Ticket Creation Failed. Response Status Code: {0}", String.valueOf(response.getStatusCode()));
                response.setError(responseJSON.optString("message", null));
            }
        } catch (JSONException e) {
            // This exception's message is used as the raw reply. The error is read from the text
            // that starts at "errorMsgDiv".
            String responseData = e.getMessage();
            if (responseData.contains("errorMsgDiv")) {
                String errorMessage = responseData.substring(responseData.indexOf("errorMsgDiv"));
                // A list item is preferred; otherwise the text between the first ">" and the first
                // "</" is taken. For example, errorMsgDiv">Invalid key</div> gives "Invalid key".
                response.setError(errorMessage.contains("<li>") ? extractErrorString(errorMessage, "<li>", "</li>") : extractErrorString(errorMessage, ">", "</"));
            }
            // Each retry lowers the count by one: starting from 2, it waits and retries with 1,
            // then with 0, and then stops.
            if (numRetries > 0) {
                return retryCreateTicket(httpEntity, numRetries);
            }
        } catch (Exception e) {
            IncidentManagementUtil.log("Exception occurred while " + TOOL_NAME + " Ticket Creation: ", e);
        }
        return response;
    }

    private IncidentTicketResponse retryCreateTicket(HttpEntity httpEntity, int retryCount) {
        IncidentManagementUtil.waitForRetry(retryCount, RETRY_AFTER_DURATION, JITTER_MULTIPLIER, TOOL_NAME);
        return createTicket(httpEntity, retryCount - 1);
    }
    
    /**
     * Returns null when either marker is missing; both indexOf calls find the first occurrence.
     */
    private String extractErrorString(String errorMessage, String start, String end) {
        if (errorMessage.contains(start) && errorMessage.contains(end)) {
            return errorMessage.substring(errorMessage.indexOf(start) + start.length(), errorMessage.indexOf(end));
        }
        return null;
    }

    private UrlEncodedFormEntity getTestBodyEntity(ADSResourceBundle rb) {
        return getBodyEntity(IncidentManagementUtil.getTestSubject(rb), IncidentManagementUtil.getTestMessage(rb));
    }

    private UrlEncodedFormEntity getBodyEntity(String subject, String message) {
        try {
        	// On an encoding failure the method logs and returns null, so callers then post a null
        	// entity.
        	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("short_message",subject));
            params.add(new BasicNameValuePair("message",message));
            params.add(new BasicNameValuePair("entity_name",entityName));
            return new UrlEncodedFormEntity(params, "UTF-8");
            
        } catch (Exception e) {
            IncidentManagementUtil.log("Exception occurred in " + this.getClass().getSimpleName() + ".getBodyEntity Method : ", e);
        }
        return null;
    }

    @Override
    public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
        JSONObject testConnectionResponse = testConnection(request, rb);
        return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "ALARMS_ONE_CLOUD");
    }

    private DataObject getConfigDO() throws Exception {
        return IncidentManagementUtil.getConfigDO("ALARMS_ONE_CLOUD");
    }

    private Map<String, Object> getRowMap() {
        Map<String, Object> rowMap = new HashMap<>();
        // The webhook is stored without its scheme, which is saved separately under PROTOCOL and
        // joined back when the URL is built.
        rowMap.put("SERVER_NAME", webhooksURL);
        rowMap.put("PORT", null);
        rowMap.put("PROTOCOL", protocol);
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("API_URL", "");
        rowMap.put("PASSWORD", null);
        rowMap.put("AUTHENTICATION", "None");
        rowMap.put("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
        // The body is saved as a raw, unencoded string and is split again by the loaders above.
        rowMap.put("BODY_FIELDS", getBodyContent());
        return rowMap;
    }

    private String getBodyContent() {
        // Key order and the "&message=" and "&entity_name=" separators must match the substring
        // parsing in the loaders, or the stored subject and message cannot be recovered.
        return "short_message="+subject+"&"+"message"+"="+message+"&"+"entity_name"+"="+entityName;
    }

    @Override
    public boolean testConnection(ADSResourceBundle rb) throws Exception {
        // Loads the stored webhook first, because the null request below skips extractFields and
        // the test posts to whatever the fields hold.
        setConfigDetails();
        DataObject dobj = getConfigDO();
        JSONObject response = testConnection(null, rb);
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            // The outcome of the test is recorded on the first configuration row before the object
            // is written back.
            r.set("CONNECTION_STATUS", response.getBoolean("STATUS"));
            dobj.updateRow(r);
        }
        IncidentManagementUtil.updateConfigDO(dobj);
        return response.getBoolean("STATUS");
    }
}
