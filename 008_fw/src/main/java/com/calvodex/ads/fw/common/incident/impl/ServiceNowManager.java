/*
 * Creates, fetches and deletes incidents in a ServiceNow instance through its REST table API over
 * HTTPS, and stores and tests the connection settings for that tool. Connection fields (instance
 * prefix, credentials, subject and message templates) are filled either from the stored
 * configuration row or from a settings request. Each ticket request then reads those fields,
 * builds the URL and Basic credentials, and sends it through IncidentManagementUtil. Replies are
 * reshaped into a JSON object whose "integration_data" string holds the ticket id, link and a list
 * of labelled fields. Because all of this lives in instance fields, the config must be loaded
 * before any create, get or delete call on the same object.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared by every method, so one instance carries the state of the last loaded
 * configuration and the last ticket text between calls.
 */
public class ServiceNowManager implements IncidentManagementInterface, IncidentManagementConstants
{
    /**
     * Only the instance prefix, without ".service-now.com"; every URL and the stored SERVER_NAME
     * append that suffix again.
     */
    private String host=null;
    private String username=null;
    private String password=null;
    /**
     * Subject and message templates that may contain macros; the resolved text actually sent goes
     * into ticket_subject and ticket_message.
     */
    private String subject=null;
    private String message=null;
    private final String protocol="HTTPS";
    private final int port=443;
    private String ticket_subject="";
    private String ticket_message="";
    private Long config_id;
    /**
     * Passed to getTicketBody so the ticket links returned to callers name this tool's id.
     */
    private Long tool_id;
    private static final String TOOL_NAME = "Service Now";
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter=null;
    /**
     * Set after the first framework createTicket call, so later calls on this object keep the
     * config loaded then and ignore any new DataObject passed in.
     */
    private Boolean isValuesSet = false;
    /**
     * Set by the request-based getTicket and passed on to addTicketResponseData when ticket fields
     * are built.
     */
    private Long userId = null;

    /**
     * Swaps the ticket text for the fixed test subject and message used when checking a
     * connection.
     */
    private void setTestMessage(ADSResourceBundle rb){
        ticket_subject = IncidentManagementUtil.getTestSubject(rb);
        ticket_message = IncidentManagementUtil.getTestMessage(rb);
    }

    /**
     * Copies settings from a request; a key that is missing sets its field to null, while a null
     * request keeps the current values, which is how the stored-config test keeps its loaded
     * fields.
     */
    private void extractFields(JSONObject request) {
        if (request != null) {
            host = request.optString("SERVER_NAME", null);
            username = request.optString("USERNAME", null);
            password = request.optString("PASSWORD", null);
            subject = request.optString("SUBJECT", null);
            message = request.optString("MESSAGE", null);
        }
    }

    @Override
    public JSONObject getConfigDetails() throws Exception {
        // The password is not copied into the reply, and an absent or empty config yields an empty
        // object.
        JSONObject response = new JSONObject();
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
            String serverName = (String) r.get("SERVER_NAME");
            // The stored name keeps the full domain, so only the prefix is returned; for
            // "dev123.service-now.com" the reply holds "dev123".
            response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".service-now.com")));
            response.put("USERNAME", r.get("USERNAME"));
            response.put("SUBJECT", body.optString("short_description", null));
            response.put("MESSAGE", body.optString("description", null));
            return response;
        }
        return response;
    }

    /**
     * Loads the stored row into the fields; any exception is logged and swallowed, so fields read
     * before the failure stay set while later ones keep older values.
     */
    private void setConfigDetails(DataObject dobj){
        try{
            if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
                Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
                String serverName = (String) r.get("SERVER_NAME");
                JSONObject body = new JSONObject((String) r.get("BODY_FIELDS"));
                host = serverName.substring(0, serverName.indexOf(".service-now.com"));
                username = (String) r.get("USERNAME");
                password = (String) r.get("PASSWORD");
                subject = body.optString("short_description", null);
                message = body.optString("description", null);
                // The ids come from a second table in the same DataObject, so both tables must be
                // present for config_id and tool_id to be filled.
                r = dobj.getFirstRow("ADSIncidentToolVsConfig");
                config_id = (Long) r.get("CONFIG_ID");
                tool_id = (Long) r.get("TOOL_ID");
            }
        }
        catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceNowManager.setConfigDetails method : ", e);
        }
    }

    /**
     * Checks the settings by creating a real incident with test text, with no retries, then
     * deleting it so no test ticket stays behind.
     */
    private JSONObject testConnection(JSONObject request, ADSResourceBundle rb) {
        extractFields(request);
        setTestMessage(rb);
        IncidentTicketResponse response = createTicket(0, false);
        IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        if(response.getStatus()){
            String ticketID = response.getTicketID();
            if(ticketID.length() > 0){
                // A failed delete is only logged; the test still reports the creation result.
                if (!deleteTicket(ticketID))
                    IncidentManagementUtil.log(Level.SEVERE, "Service Now Test Ticket Deletion Failed");
            }
        }
        else {
            IncidentManagementUtil.log(Level.SEVERE, "TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        }
        // The reply carries the creation status and the error text that was set when creation
        // failed.
        return new JSONObject().put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
    }

    /**
     * Resolves the stored templates against the macro values for the ticket about to be sent.
     */
    public void setTicketMessage(JSONObject macrosMap){
        ticket_subject = IncidentManagementUtil.replaceMacros(subject, macrosMap);
        ticket_message = IncidentManagementUtil.replaceMacros(message, macrosMap);
    }

    @Override
    public IncidentTicketResponse createTicket(DataObject configDataObject, JSONObject macroMap, int numRetries, Boolean processResponse,IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception {
        if(!isValuesSet) {
            setConfigDetails(configDataObject);
            isValuesSet = true;
        }
        setTicketMessage(macroMap);
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
        return createTicket(numRetries, processResponse);
    }

    /**
     * Reloads config on every call and sends SUBJECT and MESSAGE exactly as given, with no macro
     * replacement, and returns only the id and link rather than the full field list.
     */
    public IncidentTicketResponse createTicket(HashMap map, int numRetries) throws Exception {
        setConfigDetails(getConfigDO());
        ticket_subject = (String) map.get("SUBJECT");
        ticket_message = (String) map.get("MESSAGE");
        return createTicket(numRetries, false);
    }

    /**
     * Posts the current ticket text to the incident table; on success it returns either the full
     * field list or just the id and link, and on failure the parsed error.
     */
    private IncidentTicketResponse createTicket(int numRetries, Boolean processResponse){
        IncidentTicketResponse response = new IncidentTicketResponse();
        JSONObject responseJson;
        try{
            // The display_value=all query makes the service return each field as an object with a
            // value and a display_value, which is the shape read here and in processResponse.
            URL serverURL = new URL(protocol,host+".service-now.com",port,"/api/now/table/incident?sysparm_display_value=all");
            HttpPost method=new HttpPost(serverURL.toString());
            method.setEntity(getBodyEntity());
            IncidentManagementUtil.setMethodParams(method, "application/json; charset=utf-8",  getAuthentication());
            response = IncidentManagementUtil.sendRequest(method, numRetries, TOOL_NAME);
            String data = response.getResponse();
            if(response.getStatus()){
                if(processResponse){
                    responseJson = processResponse(data, false);
                }
                else {
                    // The raw id is read from result.sys_id.value; a missing result or sys_id
                    // leaves the id null.
                    JSONObject responseObj = new JSONObject(data).optJSONObject("result");
                    responseJson = new JSONObject();
                    JSONObject temp = responseObj != null ? responseObj.optJSONObject("sys_id") : null;
                    String ticketID = temp == null ? null : temp.optString("value");
                    String resourceURL = "https://$DOMAIN/now/nav/ui/classic/params/target/incident.do%3Fsys_id%3D$ID".replace("$DOMAIN", host + ".service-now.com").replace("$ID", ticketID);
                    JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, tool_id);
                    responseJson.put("integration_data", ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    response.setTicketID(ticketID);
                }
            }
            else {
                IncidentManagementUtil.log(Level.SEVERE, "Service Now Ticket Creation Failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
                // The error text shown to callers is the display_key inside the "error" string
                // nested in integration_data; if processErrorResponse throws instead, control goes
                // to the catch below and no error text is set.
                response.setError(new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null));
            }
        }
        catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while Service Now Ticket Creation: ", e);
            // Any exception, including a failed parse of the error reply, replaces the reply with
            // the generic creation-failed message while the response keeps the status it already
            // had.
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
        }
        response.setResponseJSON(responseJson);
        return response;
    }

    @Override
    public boolean deleteTicket(String ticketID){
        boolean status=true;
        try{
            // The id is placed into the path, so this deletes the one incident with that sys_id on
            // the loaded instance, without retries.
            URL serverUrl = new URL(protocol, host + ".service-now.com", port, "/api/now/table/incident/$ID?sysparm_display_value=all".replace("$ID", ticketID));
            HttpDelete method=new HttpDelete(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            response.getResponse();
            // Returns true unless the request reports failure or throws; both failures are logged
            // and give false.
            if(!response.getStatus()){
                status=false;
                IncidentManagementUtil.log(Level.SEVERE, "Service Now Ticket deletion failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
            }
        }
        catch (Exception e){
            status=false;
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while Service Now Ticket Deletion: ",e);
        }
        return status;
    }

    @Override
    public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse) {
        return null;
    }

    /**
     * Builds the UTF-8 JSON body from the resolved ticket text; on an error it logs and returns
     * null.
     */
    private StringEntity getBodyEntity(){
        try{
            return new StringEntity(getBodyContent(ticket_subject, ticket_message), "UTF-8");
        }
        catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceNowManager.getBodyEntity Method : ", e);
            return null;
        }
    }

    /**
     * Prefers credentials already held by the adapter, otherwise builds Basic credentials from
     * username:password, then stores the result back in the adapter so later calls reuse it;
     * returns null if an exception occurs.
     */
    private String getAuthentication(){
        String authentication = null;
        try {
            authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
            authentication = authentication == null ? AuthenticationUtil.getBasicAuth(username + ":" + password) : authentication;
            if(incidentManagementTicketDetailsAdapter != null) {
                incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
            }
        }
        catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred while Service Now Basic Authentication : " ,e);
        }
        return authentication;
    }

    @Override
    public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
        JSONObject testConnectionResponse = testConnection(request, rb);
        return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "SERVICE_NOW_CLOUD");
    }

    private DataObject getConfigDO() throws Exception{
        return IncidentManagementUtil.getConfigDO("SERVICE_NOW_CLOUD");
    }

    /**
     * SERVER_NAME is stored with the domain suffix, which is why the config readers strip it;
     * BODY_FIELDS stores the unresolved templates, not the resolved ticket text.
     */
    private Map<String, Object> getRowMap(){
        Map<String, Object> rowMap = new HashMap<>();
        rowMap.put("SERVER_NAME", host+ ".service-now.com");
        rowMap.put("PORT", port);
        rowMap.put("PROTOCOL", protocol);
        rowMap.put("USERNAME", username);
        rowMap.put("PASSWORD", password);
        rowMap.put("AUTHENTICATION", "Basic");
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
        rowMap.put("API_URL","/api/now/table/incident?sysparm_display_value=all");
        rowMap.put("BODY_FIELDS",getBodyContent());
        return rowMap;
    }

    private String getBodyContent()
    {
        return getBodyContent(subject, message);
    }

    /**
     * Both config storage and ticket creation use this one JSON shape; with org.json a null
     * subject or message leaves that key out of the body.
     */
    private String getBodyContent(String subject, String message)
    {
        JSONObject body=new JSONObject();
        try
        {
            body.put("short_description",subject);
            body.put("description",message);
        }
        catch (JSONException e)
        {
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred in ServiceNowManager.getBodyContent Method : ",e);
        }

        return body.toString();
    }

    @Override
    public boolean testConnection(ADSResourceBundle rb) throws Exception {
        DataObject dobj = getConfigDO();
        setConfigDetails(dobj);
        JSONObject response = testConnection(null, rb);
        boolean connectionStatus = response.getBoolean("STATUS");
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("CONNECTION_STATUS", connectionStatus);
            dobj.updateRow(r);
            IncidentManagementUtil.updateConfigDO(dobj);
        }
        return connectionStatus;
    }

    @Override
    public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) {
        // Both keys are read with getters that throw if missing, so the request must carry
        // TICKET_ID and user_id.
        String ticketID = requestBody.getString("TICKET_ID");
        userId = requestBody.getLong("user_id");
        setConfigDetails(dataObject);
        return getTicket(ticketID);
    }

    @Override
    public JSONObject getTicket(String ticketID) {
        JSONObject responseJson;
        try{
            URL serverUrl = new URL(protocol, host + ".service-now.com", port, "/api/now/table/incident/$ID?sysparm_display_value=all".replace("$ID", ticketID));
            HttpGet method = new HttpGet(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            String data = response.getResponse();
            if(response.getStatus()){
                IncidentManagementUtil.log(Level.FINE, "Service Now Ticket Details Fetched Successfully");
                // Passing true asks processResponse to add the details_resolved_arr list as well.
                responseJson = processResponse(data, true);
            }
            else {
                IncidentManagementUtil.log(Level.SEVERE, "Service Now Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
            }
        }
        catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceNowManager.getTicket method : ", e);
            // Any exception, including one thrown while parsing an error reply, becomes the
            // generic fetch-failed message.
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
        }
        return responseJson;
    }

    @Override
    public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception{
        JSONObject fullTicketDetails = new JSONObject();
        try{
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            List<JSONObject> ticketDetailsBody = new ArrayList<>();
            JSONObject responseJson = new JSONObject(data);
            // The reply must have a "result" object or getJSONObject throws; single fields that
            // are absent or not objects only give null values.
            JSONObject ticketData = responseJson.getJSONObject("result");
            JSONObject temp = ticketData.optJSONObject("number");
            String  number= temp == null ? null : temp.optString("display_value");
            JSONObject ticketField = new JSONObject().put("key", "ticket_number").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_NUMBER.getMessage()).put("value", number);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("sys_id");
            // The id uses the raw value while every other field uses its display_value, so the
            // link and ticket body get the system id and the user sees readable labels.
            String sysID= temp == null ? null : temp.optString("value");
            ticketField = new JSONObject().put("key", "sys_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SYS_ID.getMessage()).put("value", sysID);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("sys_created_on");
            String createdTime= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "created_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage()).put("value", createdTime);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("sys_updated_on");
            String lastUpdatedTime= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "last_updated_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage()).put("value", lastUpdatedTime);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("short_description");
            String subject = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value", subject);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("state");
            String statusName= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "status").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value", statusName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("severity");
            String severityName= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "severity").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SEVERITY.getMessage()).put("value", severityName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("priority");
            String priorityName= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "priority").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value", priorityName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("urgency");
            String urgencyName= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "urgency").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_URGENCY.getMessage()).put("value", urgencyName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("impact");
            String impactName= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "impact").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IMPACT.getMessage()).put("value", impactName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("assigned_to");
            String assigneeName= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "assignee").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value", assigneeName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("due_date");
            String dueAt= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "due_at").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DUEAT.getMessage()).put("value", dueAt);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("description");
            String description= temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject().put("key", "description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value", description);
            ticketDetailsBody.add(ticketField);

            String resourceURL = "https://$DOMAIN/now/nav/ui/classic/params/target/incident.do%3Fsys_id%3D$ID".replace("$DOMAIN", host + ".service-now.com").replace("$ID", sysID);
            JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(sysID, resourceURL, tool_id);
            // The helper fills the plain and resolved arrays from the entry list, and userId must
            // already be set by the request-based getTicket for it to apply.
            IncidentManagementUtil.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, userId);
            ticketInfoDetails.put("details", ticketDetailsArray.toString());
            if (isResolvedKeysNeeded)
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
            return fullTicketDetails;
        }
        catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while processing " + TOOL_NAME + " Ticket response: ", e);
            throw new Exception(e);
        }
    }

    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception{
        String message = "";
        try {
            if (contentType != null && contentType.contains("application/json")) {
                JSONObject responseJson = new JSONObject(data);
                JSONObject errorObj = responseJson.optJSONObject("error");
                if (errorObj != null)
                    message = errorObj.optString("detail");
            }
            else if (contentType != null && contentType.contains("text/html")) {
                // The offsets skip the tag lengths, 6 for "<body>" and 4 for "<h1>"; for
                // "<body><h1>Unauthorized</h1></body>" the message becomes "Unauthorized".
                String bodyHtml = data.substring(data.indexOf("<body>") + 6, data.lastIndexOf("</body>"));
                message = bodyHtml.substring(bodyHtml.indexOf("<h1>") + 4, bodyHtml.lastIndexOf("</h1>"));
            }
            IncidentManagementUtil.log(Level.SEVERE, "Ticket Error Message : ", message);
            // The known raw text is mapped before the empty check, so a mapped message is never
            // treated as empty.
            message = getProperMessage(message);
            if (message.length() == 0) {
                IncidentManagementUtil.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
                throw new Exception("No Cause for ticket failure found");
            }
            return IncidentManagementUtil.getExceptionMessageForTicket(statusCode, message, null);
        }
        catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceNowManager.processErrorResponse method : ", e);
            throw new Exception(e);
        }
    }

    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception {
        return null;
    }

    /**
     * Maps the one raw text the service sends when credentials are missing to the localized
     * authentication-failed message; any other text is returned unchanged, and null passes through
     * as null.
     */
    public String getProperMessage(String message){
        if ("Required to provide Auth information".equals(message)) {
            message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
        }
        return message;
    }
}
