/*
 * Connects the incident framework to a help-desk server's REST API under /api/v3/requests. It
 * creates requests from macro-filled templates, fetches a request and flattens it into display
 * rows, moves test requests to trash, and saves and tests the connection settings. Settings reach
 * the shared instance fields either from a caller's JSON through extractFields or from the
 * SERVICE_DESK_ONPREMISE configuration rows through setConfigDetails, and each HTTP method builds
 * its URL and Authtoken header from those fields, so one of the two must run first. Saving and
 * testing both push a throwaway ticket through createTicket and then deleteTicket. Failed
 * creations become error JSON through processErrorResponse, and certain server status codes lead
 * to a delayed retry.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationConstants;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskPlusManager implements IncidentManagementInterface, IncidentManagementConstants, AuthenticationConstants {
    /**
     * Host and protocol stay null, and the port stays 8080, until extractFields or
     * setConfigDetails fills them.
     */
    private String host = null;
    private int port = 8080;
    private String protocol = null;
    /**
     * Subject and message are the stored templates that may contain macros; ticket_subject and
     * ticket_message hold the text actually sent, after macro replacement or after the test text
     * is set.
     */
    private String subject = null;
    private String message = null;
    /**
     * Sent as the Authtoken header on every request, saved under the PASSWORD column by getRowMap,
     * and read back from that column by setConfigDetails.
     */
    private String apikey = null;
    /**
     * Used as the requester name inside the input_data JSON.
     */
    private String productName = "";
    private static final String TOOL_NAME = "SDP";
    /**
     * 310 * 1000 gives 310000, which waitForRetry receives along with the 0.01 jitter multiplier.
     */
    private static final long RETRY_AFTER_DURATION = 310 * 1000;
    private static final double JITTER_MULTIPLIER = 0.01;
    private String ticket_subject = "";
    private String ticket_message = "";
    private Long config_id;
    private Long tool_id;
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
    /**
     * Sticky: once any public createTicket call asks for retries, later calls on this instance
     * keep retry handling on, even when they pass zero.
     */
    private boolean isRetryOpted = false;
    /**
     * Makes the public createTicket load the stored configuration only once per instance, so later
     * calls ignore the DataObject they pass in.
     */
    private Boolean isValuesSet = false;
    /**
     * Set only by getTicket(JSONObject, DataObject) and passed on to addTicketResponseData; on
     * paths that don't set it, it is null or keeps an earlier caller's value.
     */
    private Long userId = null;


    /**
     * Replaces the outgoing text with the localized test subject and message, and sets
     * productName, which later goes into the requester name of saved BODY_FIELDS.
     */
    private void setTestMessage(ADSResourceBundle rb){
        ticket_subject = IncidentManagementUtil.getTestSubject(rb);
        ticket_message = IncidentManagementUtil.getTestMessage(rb);
        productName = IncidentManagementUtil.getProductName(rb);
    }

    /**
     * A null request leaves every field as it was, which lets testConnection(rb) run on values
     * that setConfigDetails has already loaded.
     */
    private void extractFields(JSONObject request){
        if(request != null){
            host = request.optString("SERVER_NAME",null);
            // A missing PORT key gives parseInt a null, and the resulting NumberFormatException
            // propagates out of testConnection and saveConfiguration.
            port = Integer.parseInt(request.optString("PORT",null));
            protocol = request.optString("SERVER_PROTOCOL",null);
            apikey = request.optString("APIKEY",null);
            subject = request.optString("SUBJECT",null);
            message = request.optString("MESSAGE",null);
        }
    }

    /**
     * Returns an empty object when no configuration row exists; otherwise it returns the server,
     * protocol, port and the subject, message and requester name parsed back from BODY_FIELDS, but
     * not the API key.
     */
    @Override
    public JSONObject getConfigDetails() throws Exception {
        JSONObject response =new JSONObject();
        DataObject dobj = getConfigDO();
        if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            response.put("SERVER_NAME", r.get("SERVER_NAME"));
            response.put("SERVER_PROTOCOL",r.get("PROTOCOL"));
            response.put("PORT", r.get("PORT"));
            String bodyFields = (String) r.get("BODY_FIELDS");
            // BODY_FIELDS is stored as "input_data=<json>"; the part after the first "=" is the
            // JSON, including any "=" it contains.
            String input = bodyFields.split("=", 2)[1];
            JSONObject inputJSON = new JSONObject(input); 
            response.put("SUBJECT", inputJSON.getJSONObject("request").optString("subject"));
            response.put("MESSAGE",inputJSON.getJSONObject("request").optString("description"));
            // getJSONObject throws when the stored JSON has no requester, and the exception leaves
            // this method because nothing here catches it.
            response.put("REQUESTER", inputJSON.getJSONObject("request").getJSONObject("requester").optString("name"));
            return response;
        }
        return response;
    }

    /**
     * Loads the connection fields and the config and tool ids from the stored rows; any failure is
     * only logged, so fields set before the failing step keep their new values and the rest keep
     * their old ones.
     */
    private void setConfigDetails(DataObject dobj){
        try{
            if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
                Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
                host = (String) r.get("SERVER_NAME");
                // PORT is read as a Long and narrowed to int for the URL constructor.
                port = (int) ((Long) r.get("PORT")).intValue();
                protocol = (String) r.get("PROTOCOL");
                apikey = (String) r.get("PASSWORD");
                String bodyFields = (String) r.get("BODY_FIELDS");
                // Same "input_data=<json>" layout that getBodyContent writes; all text after the
                // first "=" is parsed.
                String input = bodyFields.split("=", 2)[1];
                JSONObject inputJSON = new JSONObject(input);
                subject = inputJSON.getJSONObject("request").optString("subject");
                message = inputJSON.getJSONObject("request").optString("description");
                // optJSONObject returns null when requester is absent, so the call on it throws,
                // and the catch is reached before config_id and tool_id are read.
                productName = inputJSON.getJSONObject("request").optJSONObject("requester").optString("name");
                // The ids come from a second table in the same DataObject; tool_id is later passed
                // to getTicketBody.
                r = dobj.getFirstRow("ADSIncidentToolVsConfig");
                config_id = (Long) r.get("CONFIG_ID");
                tool_id = (Long) r.get("TOOL_ID");
            }
        }catch(Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.setConfigDetails method : ",e);
        }
    }

    /**
     * Sends a real test ticket with the caller's settings, without retries and without full
     * processing, then moves it to trash when creation succeeded; a failed trash is only logged
     * and does not change the returned status.
     */
    private JSONObject testConnection(JSONObject request, ADSResourceBundle rb) {
        extractFields(request);
        setTestMessage(rb);
        IncidentTicketResponse response = createTicket(0,false);
        IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}",
                new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        if (response.getStatus()){
            String ticketID = response.getTicketID();
            // An empty id, as happens when the reply has no request object, skips the delete.
            if(ticketID.length() > 0 && !deleteTicket(ticketID)){
                IncidentManagementUtil.log(Level.SEVERE,"SDP Test Ticket Move to trash Failed");
            }
        }else{
            IncidentManagementUtil.log(Level.SEVERE,"TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}",
                    new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        }
        // MESSAGE carries the error display key set by the private createTicket; it stays unset
        // when nothing wrote an error.
        return new JSONObject().put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
    }

    /**
     * Both templates go through replaceMacros with the same map, so the subject and description
     * see the same macro values.
     */
    public void setTicketMessage(JSONObject macrosMap) {
        ticket_subject = IncidentManagementUtil.replaceMacros(subject,macrosMap);
        ticket_message = IncidentManagementUtil.replaceMacros(message,macrosMap);
    }

    /**
     * Entry point for real incidents: it loads the configuration on the first call only, fills in
     * the macros, records the adapter, and hands the retry count to the private createTicket.
     */
    @Override
    public IncidentTicketResponse createTicket(DataObject configDataObject, JSONObject macroMap, int numRetries,Boolean processResponse, IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception {
        if(!isValuesSet){
            setConfigDetails(configDataObject);
            isValuesSet = true;
        }
        setTicketMessage(macroMap);
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
        isRetryOpted = numRetries > 0 || isRetryOpted;
        return createTicket(numRetries,processResponse);
    }

    /**
     * Posts the form-encoded input_data to /api/v3/requests. On success it returns either the full
     * ticket details or just the id and link; on failure it builds error JSON and may retry. Each
     * exception ends in a generic TICKET_CREATION_FAILED body.
     */
    private IncidentTicketResponse createTicket(int numRetries,boolean processResponse) {
        IncidentTicketResponse response = new IncidentTicketResponse();
        JSONObject responseJson;
        try {
            // The URL is built from the shared protocol, host and port, so those must be set
            // before this call, for example "http", "sdp", 8080.
            java.net.URL serverURL = new java.net.URL(protocol, host, port, "/api/v3/requests");
            HttpPost method = new HttpPost(serverURL.toString());
            method.setHeader("Authtoken", apikey);
            method.setEntity(getBodyEntity());
            IncidentManagementUtil.setMethodParams(15000,method,"application/x-www-form-urlencoded; charset=utf-8",null);
            // The retry count also goes to sendRequest, so retries can happen there as well as
            // through retryCreateTicket.
            response = IncidentManagementUtil.sendRequest(method,numRetries,TOOL_NAME);
            String data = response.getResponse();
            if (response.getStatus()) {
                // With processResponse true the reply goes through processResponse(data, false),
                // which gives the display rows without resolved keys.
                if(processResponse){
                    responseJson = processResponse(data,false);
                }else{
                    responseJson = new JSONObject();

                    JSONObject responseObj = new JSONObject(data).optJSONObject("request");
                    // When the reply has no request object, the id is empty and the link below
                    // ends in "woID=".
                    String ticketID = responseObj != null ? responseObj.optString("id") : "";

                    String resourceURL = "$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID".replace("$PROTOCOL", protocol).replace("$HOST", host).replace("$PORT", port + "").replace("$ID", ticketID);
                    JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, tool_id);

                    responseJson.put("integration_data", ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    response.setTicketID(ticketID);
                }
            } else {
                IncidentManagementUtil.log(Level.SEVERE, "SDP Ticket creation failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                String contentType = response.getContentType();
                // processErrorResponse throws when it finds no message, which skips the retry
                // check and ends in the catch below.
                responseJson = processErrorResponse(data, response.getStatusCode(), contentType);
                // Retrying also needs a JSON reply, because the status codes are read from its
                // response_status object.
                if (isRetryOpted && contentType != null && contentType.contains("application/json")) {
                    JSONObject responseStatus = new JSONObject(data).getJSONObject("response_status");
                    long ticketStatusCode = responseStatus.optLong("status_code");
                    // Retry on status 4015, or on 4000 whose first message carries status 4001
                    if ((ticketStatusCode == 4015L || (ticketStatusCode == 4000L && responseStatus.optJSONArray("messages").optJSONObject(0).optLong("status_code") == 4001L)) && numRetries > 0) {
                        // The retry's response is returned as it stands; this attempt's error JSON
                        // is dropped.
                        return retryCreateTicket(numRetries);
                    }
                }
                // integration_data holds a JSON string whose error field is itself a JSON string,
                // so two parses are needed to reach display_key; a missing key leaves the error
                // null.
                response.setError(new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null));
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while SDP Ticket Creation: ",e);
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
        }
        // Each path that doesn't retry attaches its JSON here, whether success, error or
        // exception.
        response.setResponseJSON(responseJson);
        return response;
    }

    /**
     * Waits according to the attempt count, then tries again with one fewer retry. For example 3
     * retries allow attempts with counts 2, 1 and 0, and the last of these cannot retry again.
     * Retried attempts always use the short success form, because processResponse is false.
     */
    private IncidentTicketResponse retryCreateTicket(int retryCount){
            IncidentManagementUtil.waitForRetry(retryCount,RETRY_AFTER_DURATION, JITTER_MULTIPLIER, TOOL_NAME);
            return createTicket(retryCount - 1,false);
    }

    /**
     * Moves a request to trash rather than deleting it outright; it returns false on a non-success
     * reply or on any exception, and true otherwise.
     */
    @Override
    public boolean deleteTicket(String ticketID) {
        boolean status = true;
        try {
            java.net.URL serverUrl = new java.net.URL(protocol, host, port, "/api/v3/requests/$ID/move_to_trash".replace("$ID", ticketID));
            HttpDelete method = new HttpDelete(serverUrl.toString());
            method.setHeader("Authtoken", apikey);
            IncidentManagementUtil.setMethodParams(method,null,null);
            // Zero retries: a failed trash attempt is reported at once.
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method,0,TOOL_NAME);
            response.getResponse();
            if (!response.getStatus()) {
                status = false;
                IncidentManagementUtil.log(Level.SEVERE, "SDP Ticket deletion failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
            }
        } catch (Exception e) {
            status = false;
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.deleteTicket method : ",e);
        }
        return status;
    }

    /**
     * Returns null for every input, so callers get no JSON back.
     */
    @Override
    public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse) {
        return null;
    }

    /**
     * Wraps the resolved subject and message as a single UTF-8 form field; on failure it logs and
     * returns null, and that null is what the private createTicket sets as the entity.
     */
    private UrlEncodedFormEntity getBodyEntity(){
        try{
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("input_data", getInputData(ticket_subject, ticket_message)));
            return new UrlEncodedFormEntity(params, "UTF-8");
        }catch(Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.getBodyEntity Method : ",e);
            return null;
        }
    }

    /**
     * The connection test runs first, and its result is passed with the row map to
     * saveConfigurationInDb. Because testConnection sets the fields and productName, this order is
     * what fills the row map.
     */
    @Override
    public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
        JSONObject testConnectionResponse = testConnection(request, rb);
        return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "SERVICE_DESK_ONPREMISE");
    }

    /**
     * Both reading and testing use the SERVICE_DESK_ONPREMISE key, the same key that
     * saveConfiguration writes under.
     */
    private DataObject getConfigDO() throws Exception {
        return IncidentManagementUtil.getConfigDO("SERVICE_DESK_ONPREMISE");
    }

    /**
     * Column values for the stored configuration; setConfigDetails and getConfigDetails read
     * SERVER_NAME, PORT, PROTOCOL, PASSWORD and BODY_FIELDS back.
     */
    private Map<String,Object> getRowMap(){
        Map<String,Object> rowMap = new HashMap<>();
        rowMap.put("SERVER_NAME", host);
        rowMap.put("PORT", port);
        rowMap.put("PROTOCOL", protocol);
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("API_URL", "/api/v3/requests");
        rowMap.put("PASSWORD", apikey);
        rowMap.put("AUTHENTICATION", "None");
        rowMap.put("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8");
        // BODY_FIELDS keeps the macro templates, not resolved text, so macros can be filled in
        // again for each incident.
        rowMap.put("BODY_FIELDS", getBodyContent());
        return rowMap;
    }

    /**
     * Prefixes input_data= without URL encoding; the readers split on the first "=" to get the
     * JSON back.
     */
    private String getBodyContent(){
        return "input_data=" + getInputData(subject, message);
    }

    /**
     * Builds {"request":{"subject":..., "description":..., "requester":{"name":productName}}}, the
     * same shape that processResponse and the config readers parse.
     */
    private String getInputData(String subject ,String message){
        JSONObject input = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject requester = new JSONObject();
        // With org.json, putting a null value removes the key, so a null subject or message is
        // left out of the JSON.
        request.put("subject", subject);
        request.put("description", message);
        requester.put("name",productName);
        request.put("requester",requester);
        input.put("request", request);
        return input.toString();
    }

    /**
     * Re-tests the stored configuration and writes the result into the CONNECTION_STATUS column;
     * setConfigDetails is called directly, so isValuesSet is not touched.
     */
    @Override
    public boolean testConnection(ADSResourceBundle rb) throws Exception {
        DataObject dobj = getConfigDO();
        setConfigDetails(dobj);
        // A null request makes extractFields do nothing, so the test uses the values just loaded
        // from the database.
        JSONObject response = testConnection(null,rb);
        boolean connectionStatus = response.getBoolean("STATUS");
        if(dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("CONNECTION_STATUS",connectionStatus);
            dobj.updateRow(r);
            IncidentManagementUtil.updateConfigDO(dobj);
        }
        return connectionStatus;
    }

    /**
     * Needs TICKET_ID and user_id in the body; getString and getLong throw when either is missing.
     * The configuration is reloaded on every call, whatever isValuesSet says.
     */
    @Override
    public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) {
        String ticketID = requestBody.getString("TICKET_ID");
        userId = requestBody.getLong("user_id");
        setConfigDetails(dataObject);
        return getTicket(ticketID);
    }

    /**
     * Fetches one request by id with no retries; success goes through processResponse with
     * resolved keys, a failure reply through processErrorResponse, and an exception ends in a
     * TICKET_FETCH_FAILED body.
     */
    @Override
    public JSONObject getTicket(String ticketID){
        JSONObject responseJson;
        try {
            java.net.URL serverUrl = new java.net.URL(protocol,host, port,"/api/v3/requests/$ID".replace("$ID",ticketID));
            HttpGet method = new HttpGet(serverUrl.toString());
            method.setHeader("Authtoken", apikey);
            IncidentManagementUtil.setMethodParams(method,null,null);
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method,0,TOOL_NAME);
            String data = response.getResponse();
            if(response.getStatus()) {
                IncidentManagementUtil.log(Level.FINE, "SDP Ticket Details Fetched Successfully");
                responseJson = processResponse(data,true);
            } else{
                IncidentManagementUtil.log(Level.SEVERE, "SDP Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}",new Object[]{response.getStatusCode(),response.getContentType()});
                responseJson = processErrorResponse(data,response.getStatusCode(),response.getContentType());
            }
        }catch(Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.getTicket method : ",e);
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(),null);
        }
        return responseJson;
    }

    /**
     * Flattens the request object into an ordered list of rows, each holding key, display_key and
     * value, then has addTicketResponseData fill the detail arrays and wraps them in the ticket
     * body from getTicketBody. Any failure is logged and rethrown wrapped in a new Exception.
     */
    @Override
    public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception {
        JSONObject fullTicketDetails = new JSONObject();
        try {
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            // The order rows are added here is the order they reach addTicketResponseData.
            List<JSONObject> ticketDetailsBody = new ArrayList<>();
            JSONObject responseJson = new JSONObject(data);
            JSONObject ticketData = responseJson.getJSONObject("request");

            String ticketID = ticketData.optString("id");
            JSONObject ticketField = new JSONObject()
                    .put("key", "ticket_id")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage())
                    .put("value", ticketID);
            ticketDetailsBody.add(ticketField);

            // Deletion rows appear only when the server sends a non-empty name or date; the other
            // optional rows are always added.
            JSONObject temp = ticketData.optJSONObject("deleted_by");
            if(temp != null){
                String deletedByName = temp.optString("name");
                if(deletedByName.length() > 0){
                    ticketField = new JSONObject()
                            .put("key", "deleted_by")
                            .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DELETED_BY.getMessage())
                            .put("value", deletedByName);
                    ticketDetailsBody.add(ticketField);
                }
            }
            temp = ticketData.optJSONObject("deleted_on");
            if(temp != null){
                String deletedOn = temp.optString("display_value");
                if(deletedOn.length() > 0){
                    ticketField = new JSONObject()
                            .put("key", "deleted_on")
                            .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DELETED_ON.getMessage())
                            .put("value", deletedOn);
                    ticketDetailsBody.add(ticketField);
                }
            }
            // created_time is read with getJSONObject, so a reply without it throws and the whole
            // call fails.
            String createdTime = ticketData.getJSONObject("created_time").optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "created_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
                    .put("value", createdTime);
            ticketDetailsBody.add(ticketField);

            // When an optional object is absent the value is null, and org.json's put drops the
            // value key, so the row keeps only key and display_key.
            temp = ticketData.optJSONObject("last_updated_time");
            String lastUpdatedTime = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "last_updated_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage())
                    .put("value", lastUpdatedTime);
            ticketDetailsBody.add(ticketField);

            String subject = ticketData.optString("subject");
            ticketField = new JSONObject()
                    .put("key", "subject")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage())
                    .put("value", subject);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("status");
            String statusName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key", "status")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage())
                    .put("value", statusName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("priority");
            String priorityName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key", "priority")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage())
                    .put("value", priorityName);
            ticketDetailsBody.add(ticketField);


            temp = ticketData.optJSONObject("technician");
            String assigneeName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key", "assignee")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage())
                    .put("value", assigneeName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("assigned_time");
            String assignedTime = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "assigned_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNED_TIME.getMessage())
                    .put("value", assignedTime);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("due_by_time");
            String dueAt = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key", "due_at")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DUEAT.getMessage())
                    .put("value", dueAt);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("impact");
            String impactName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key", "impact")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IMPACT.getMessage())
                    .put("value", impactName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("urgency");
            String urgencyName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key", "urgency")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_URGENCY.getMessage())
                    .put("value", urgencyName);
            ticketDetailsBody.add(ticketField);

            // HTML tags are removed with a non-greedy pattern and entities decoded afterwards, so
            // "&lt;b&gt;" turns into "<b>" and stays in the text.
            String description = ticketData.optString("description").replaceAll("\\<.*?\\>", "");
            // For example "<p>Disk &amp; CPU</p>" first loses its tags and then decodes to "Disk &
            // CPU".
            description = StringEscapeUtils.unescapeHtml4(description);
            ticketField = new JSONObject()
                    .put("key", "description")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage())
                    .put("value", description);
            ticketDetailsBody.add(ticketField);

            // Same link format as in the private createTicket, built from the shared connection
            // fields.
            String resourceURL = "$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID".replace("$PROTOCOL", protocol).replace("$HOST", host).replace("$PORT", port + "").replace("$ID", ticketID);

            JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, tool_id);
            // userId is null unless getTicket(JSONObject, DataObject) set it earlier on this
            // instance.
            IncidentManagementUtil.addTicketResponseData(ticketDetailsArray,ticketDetailsResolvedArray,ticketDetailsBody,isResolvedKeysNeeded,userId);

            ticketInfoDetails.put("details",ticketDetailsArray.toString());
            // The resolved array is attached only when asked for, which getTicket does and the
            // createTicket path does not.
            if(isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            }

            fullTicketDetails.put("integration_data",ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS",IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
            return fullTicketDetails;
        }catch(Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred while processing SDP Ticket response : ",e);
            throw new Exception(e);
        }
    }

    /**
     * Takes the first message of response_status.messages from a JSON reply and turns it into
     * error JSON with the status code; it throws, wrapped, when no usable message is found.
     */
    @Override
    public JSONObject processErrorResponse(String data,int statusCode,String contentType) throws Exception {
        String message = "";
        try {
            // Replies that are not JSON leave the message empty, which leads to the throw below.
            if (contentType!= null && contentType.contains("application/json")) {
                JSONObject responseJson = new JSONObject(data);
                JSONObject responseStatus = responseJson.optJSONObject("response_status");
                if(responseStatus != null){
                    JSONArray messagesArr = responseStatus.optJSONArray("messages");
                    // A response_status without messages sets the message to null; the length
                    // check below then throws, and that is caught and rethrown the same way as the
                    // empty case.
                    message = messagesArr != null ? messagesArr.getJSONObject(0).optString("message"):null;
                }
            }
            IncidentManagementUtil.log(Level.SEVERE,"Ticket Error Message : ",message);
            message = getProperMessage(message);
            // An empty message, including a JSON reply without response_status, counts as no known
            // cause.
            if (message.length() == 0) {
                IncidentManagementUtil.log(Level.SEVERE,"No Cause for ticket failure found . statusCode: {0}, contentType: {1}",new Object[]{statusCode,contentType});
                throw new Exception("No Cause for ticket failure found");
            } else {
                return IncidentManagementUtil.getExceptionMessageForTicket(statusCode, message,null);
            }
        }catch(Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusManager.processErrorResponse method : ",e);
            throw new Exception(e);
        }
    }

    /**
     * Returns null for every input, whatever headers are given.
     */
    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception {
        return null;
    }

    /**
     * Only the exact text "Invalid URL" is replaced with the localized TICKET_INVALID_MESSAGE;
     * anything else, null included, comes back unchanged.
     */
    public String getProperMessage(String message){
        if("Invalid URL".equals(message)){
            message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_INVALID_MESSAGE.getMessage();
        }
        return message;
    }
}
