/*
 * Creates, fetches and trashes tickets on a help-desk server through its v3 REST request API, and
 * stores and tests the connection settings for it. The settings live in instance fields that are
 * filled either from a user's form JSON by extractFields during saveConfiguration, or from the
 * stored configuration rows by setConfigDetails. Every request method builds its URL and
 * TECHNICIAN_KEY header from those fields, so one of the two loaders must run before any call.
 * Ticket text is built by getInputData into a form-encoded input_data body. Success responses are
 * flattened into key/display_key/value entries wrapped in an integration_data JSON string, and
 * error responses are reduced to one mapped message. Creation can be retried after a wait when the
 * server answers with particular status codes.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

/**
 * Ticket integration code to perform basic ticketing operations with Service Desk Plus MSP Ticketing Tool.
 * The APIs are based on the API version 3.0
 */

public class ServiceDeskPlusMSPManager implements IncidentManagementInterface, IncidentManagementConstants {

    /**
     * Connection settings shared by every request method. They are overwritten by extractFields or
     * setConfigDetails.
     */
    private String host = null;
    /**
     * Keeps 8080 unless a loader supplies a port. extractFields leaves it unchanged when PORT is
     * absent.
     */
    private int port = 8080;
    private String protocol = null;
    /**
     * These four name defaults are reapplied by extractFields for blank form values.
     * setConfigDetails can set them to null when the stored body has no "name" entry.
     */
    private String account = "Sample Account";
    private String site = "Sample Site";
    private String requester = "Administrator";
    private String requestTemplate = "Default Request";
    /**
     * subject and message hold the macro templates that are saved in BODY_FIELDS. They are not the
     * text sent with a ticket.
     */
    private String subject = null;
    private String message = null;
    /**
     * Sent as the TECHNICIAN_KEY header and stored in the PASSWORD column.
     */
    private String apikey = null;

    private static final String TOOL_NAME = "SDP MSP";
    private static final long RETRY_AFTER_DURATION = 310000;
    private static final double JITTER_MULTIPLIER = 0.01D;

    /**
     * Resolved subject and body that getBodyEntity actually sends. They stay empty until
     * setTestMessage or setTicketMessage runs.
     */
    private String ticket_subject = "";
    private String ticket_message = "";

    /**
     * Read from the ADSIncidentToolVsConfig row. tool_id is passed to getTicketBody when building
     * integration_data.
     */
    private Long config_id;
    private Long tool_id;
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
    /**
     * Sticky flag: once any call passes numRetries > 0 it stays true for this instance. It enables
     * status-code inspection of later error responses.
     */
    private boolean isRetryOpted = false;
    /**
     * Makes the public createTicket load settings from its DataObject only on the first call.
     * Later calls reuse the fields even if a different DataObject is passed.
     */
    private Boolean isValuesSet = false;
    /**
     * Set only by getTicket(JSONObject, DataObject) and handed to addTicketResponseData. It stays
     * null on the creation path.
     */
    private Long userId = null;

    /**
     * Fills the sent text with localized test content, skipping macro resolution. Only
     * testConnection uses it.
     */
    private void setTestMessage(ADSResourceBundle rb) {
        ticket_subject = IncidentManagementUtil.getTestSubject(rb); //No I18N
        ticket_message = IncidentManagementUtil.getTestMessage(rb); //No I18N
    }

    /**
     * Copies user-entered settings into the fields. A null request leaves every field as it was,
     * which is how testConnection(rb) keeps values loaded by setConfigDetails. A non-numeric PORT
     * makes Integer.valueOf throw out of the caller.
     */
    private void extractFields(JSONObject request) {
        if (request != null) {
            host = request.optString("SERVER_NAME", null); //No I18N
            String portNum = request.optString("PORT", null); //No I18N
            if (portNum != null){
                port = Integer.valueOf(portNum); //No I18N
            }
            protocol = request.optString("SERVER_PROTOCOL", null); //No I18N
            apikey = request.optString("APIKEY", null); //No I18N
            subject = request.optString("SUBJECT", null); //No I18N
            message = request.optString("MESSAGE", null); //No I18N
            account = request.optString("ACCOUNT", ""); //No I18N
            // A blank value falls back to the same default as the field initializer. For example,
            // ACCOUNT "" becomes "Sample Account"; requester, site and template work the same way.
            account = account.length() == 0 ? "Sample Account" : account; //No I18N
            site = request.optString("SITE", ""); //No I18N
            site = site.length() == 0 ? "Sample Site" : site; //No I18N
            requester = request.optString("REQUESTER", ""); //No I18N
            requester = requester.length() == 0 ? "Administrator" : requester; //No I18N
            requestTemplate = request.optString("REQUEST_TEMPLATE", ""); //No I18N
            requestTemplate = requestTemplate.length() == 0 ? "Default Request" : requestTemplate; //No I18N
        }
    }

    /**
     * Reads the stored settings back under the form's keys so they can be shown again. The API key
     * is not included. If no ADSIncidentToolConfiguration row exists, the result is an empty JSON
     * object.
     */
    @Override
    public JSONObject getConfigDetails() throws Exception {
        JSONObject response = new JSONObject();
        DataObject dobj = this.getConfigDO();
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) { // No I18N
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration"); // No I18N
            response.put("SERVER_NAME", r.get("SERVER_NAME"));         //No I18N
            response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));     //No I18N
            response.put("PORT",r.get("PORT"));                     // No I18N
            String bodyFields = (String) r.get("BODY_FIELDS");      //No I18N
            // BODY_FIELDS is stored as "input_data=" followed by JSON (see getBodyContent).
            // Slicing from the first '{' through the last '}' drops that prefix, so
            // "input_data={...}" yields just the object.
            JSONObject input = new JSONObject(bodyFields.substring(bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1));
            JSONObject request = input.getJSONObject("request");    //No I18N
            // getJSONObject throws if the account, site, requester or template object is missing
            // from the stored body.
            response.put("ACCOUNT", request.getJSONObject("account").optString("name",null));        //No I18N
            response.put("SITE", request.getJSONObject("site").optString("name",null));          //No I18N
            response.put("REQUESTER", request.getJSONObject("requester").optString("name",null));          //No I18N
            response.put("REQUEST_TEMPLATE", request.getJSONObject("template").optString("name",null));      //No I18N
            response.put("SUBJECT", request.optString("subject",null)); //No I18N
            response.put("MESSAGE", request.optString("description",null)); //No I18N
            return response;
        }
        return response;
    }

    /**
     * Loads settings from the stored rows into the fields. Any exception is logged and swallowed,
     * so fields assigned before the failure keep their new values and the rest keep their old
     * ones.
     */
    private void setConfigDetails(DataObject dobj) {
        try{
            if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) { // No I18N
                Row r = dobj.getFirstRow("ADSIncidentToolConfiguration"); // No I18N
                this.host = (String) r.get("SERVER_NAME"); //No I18N
                // The stored PORT is a Long and is narrowed to int for URL construction.
                this.port = ((Long)r.get("PORT")).intValue(); //No I18N
                this.protocol = (String)r.get("PROTOCOL"); //No I18N
                // The API key is kept in the PASSWORD column, matching what getRowMap writes.
                this.apikey = (String)r.get("PASSWORD"); //No I18N
                String bodyFields = (String) r.get("BODY_FIELDS"); //No I18N
                JSONObject input = new JSONObject(bodyFields.substring( bodyFields.indexOf("{"), bodyFields.lastIndexOf("}") + 1 ));
                JSONObject request = input.getJSONObject("request"); //No I18N
                this.account = request.getJSONObject("account").optString("name",null); //No I18N
                this.site = request.getJSONObject("site").optString("name",null); //No I18N
                this.requester = request.getJSONObject("requester").optString("name",null); //No I18N
                this.requestTemplate = request.getJSONObject("template").optString("name",null); //No I18N
                this.subject = request.optString("subject", null); //No I18N
                this.message = request.optString("description", null); //No I18N

                // The ids come from a second table and are read last. If this row is missing, the
                // connection fields above are already set but config_id and tool_id stay
                // unchanged.
                r = dobj.getFirstRow("ADSIncidentToolVsConfig"); //No I18N
                this.config_id = (Long) r.get("CONFIG_ID"); //No I18N
                this.tool_id = (Long) r.get("TOOL_ID"); //No I18N
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.setConfigDetails method : ", e); //No I18N
        }
    }

    /**
     * Proves the settings work by creating a real ticket with test text, with no retries, and then
     * moving it to trash. The result carries STATUS from the creation and MESSAGE from the
     * creation error display key. A failed trash move is only logged and does not change STATUS.
     */
    private JSONObject testConnection(JSONObject request, ADSResourceBundle rb) {
        extractFields(request); //extracting custom values set by user
        setTestMessage(rb); //getting ticket subject and message

        // Passing false for processResponse takes the light path, which sets the ticket ID on the
        // response so it can be deleted below.
        IncidentTicketResponse response = createTicket(0,false);
        IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", //No I18N
                new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        if(response.getStatus()){
            String ticketID = response.getTicketID(); //Dummy ticket id, to delete it
            // The ID is empty when the success body had no "request" object; in that case there is
            // nothing to delete.
            if (ticketID.length() > 0) {
                boolean status = deleteTicket(ticketID);
                if(!status) {
                    IncidentManagementUtil.log(Level.SEVERE,"SDP MSP Test Ticket Move to trash Failed"); //No I18N
                }
            }
        } else {
            IncidentManagementUtil.log(Level.SEVERE, "TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", //No I18N
                    new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        }
        return new JSONObject().put("STATUS", response.getStatus()).put("MESSAGE",response.getError());
    }

    /**
     * Resolves macros in the stored templates into the text that will be sent.
     */
    public void setTicketMessage(JSONObject macrosMap) {
        ticket_subject = IncidentManagementUtil.replaceMacros(subject, macrosMap);
        ticket_message = IncidentManagementUtil.replaceMacros(message, macrosMap);
    }

    /**
     * Order matters here: load settings once, resolve macros, record the adapter and the retry
     * flag, and only then post.
     */
    @Override
    public IncidentTicketResponse createTicket(DataObject configDataObject, JSONObject macroMap, int numRetries, Boolean processResponse,
                                               IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception {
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
     * Posts a new ticket and turns the reply into a response object. On success, responseJSON
     * holds either full details or just the ID and link. On failure it holds the error JSON, and
     * the response's error is set to the error display key. Retriable failures recurse through
     * retryCreateTicket while numRetries is positive.
     */
    private IncidentTicketResponse createTicket(int numRetries,boolean processResponse) {
        IncidentTicketResponse response = new IncidentTicketResponse();
        JSONObject responseJson;
        try{
            // All URL parts come from the fields. A null protocol makes the URL constructor throw,
            // which lands in the catch below.
            URL serverURL = new URL(protocol, host, port, "/api/v3/requests"); // No I18N
            HttpPost method = new HttpPost(serverURL.toString());
            method.setHeader("TECHNICIAN_KEY", apikey); // No I18N
            method.setEntity(getBodyEntity());
            // The content type matches the UrlEncodedFormEntity body and the CONTENT_TYPE value
            // saved by getRowMap.
            IncidentManagementUtil.setMethodParams(15000,method, "application/x-www-form-urlencoded; charset=utf-8", null); // No I18N
            response = IncidentManagementUtil.sendRequest(method,numRetries, TOOL_NAME);
            String data = response.getResponse();
            if(response.getStatus()){
                // true gives the full field list via processResponse without resolved keys. false
                // keeps only the ID, the view link and the status.
                if(processResponse){
                    responseJson = processResponse(data, false);
                } else {
                    //Fetch and return data alone
                    responseJson = new JSONObject();
                    JSONObject responseObj = new JSONObject(data).optJSONObject("request");
                    // A reply without a "request" object gives an empty ID, which testConnection
                    // checks before deleting.
                    String ticketID = responseObj == null ? "" : responseObj.optString("id"); //No I18N
                    String resourceURL = "$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID" //No I18N
                            .replace("$PROTOCOL",protocol) //No I18N
                            .replace("$HOST", host) //No I18N
                            .replace("$PORT",port+"") //No I18N
                            .replace("$ID", ticketID); //No I18N
                    JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, this.tool_id);
                    responseJson.put("integration_data",ticketInfoDetails.toString()); // No I18N
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    response.setTicketID(ticketID);
                }
            } else {
                IncidentManagementUtil.log(Level.SEVERE,"SDP MSP Ticket Creation Failed. StatusCode : {0},Content-type : {1}", //No I18N
                        new Object[]{response.getStatusCode(),response.getContentType()});
                String contentType = response.getContentType();
                // processErrorResponse throws when it finds no message, which sends control to the
                // catch and the generic creation-failed JSON.
                responseJson = processErrorResponse(data,response.getStatusCode(),contentType);
                // Status codes are only inspected when retrying was ever opted for and the body is
                // declared as JSON.
                if(isRetryOpted && contentType != null && contentType.contains("application/json")) {
                    JSONObject responseStatus = new JSONObject(data).getJSONObject("response_status"); //No I18N
                    long ticketStatusCode = responseStatus.optLong("status_code"); //No I18N
                    // Retriable cases are a top-level status_code of 4015, or 4000 whose first
                    // entry in messages has status_code 4001. Any other code falls through to the
                    // error handling below.
                    if ( (ticketStatusCode == 4015L) ||
                            (ticketStatusCode == 4000L
                                    && responseStatus.optJSONArray("messages")
                                    .optJSONObject(0)
                                    .optLong("status_code") == 4001L)) {
                        if(numRetries > 0){
                            // The retried call's response is returned as is and replaces this one
                            // entirely, including its responseJSON and error.
                            return retryCreateTicket(numRetries);
                        }
                    }
                }
                // integration_data and its "error" member are both JSON strings, so each has to be
                // parsed before display_key can be read.
                response.setError(
                        new JSONObject(new JSONObject(responseJson.getString("integration_data")) //No I18N
                                .getString("error")).optString("display_key",null)
                        );
            }
        } catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred while SDP MSP Ticket Creation: ", e); // No I18N
            // Only responseJSON is replaced here. The response keeps whatever sendRequest set, or
            // its initial state if the failure happened before the send.
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(),null);
        }
        response.setResponseJSON(responseJson);
        return response;
    }

    /**
     * Waits through waitForRetry and then tries again with one retry fewer and no full processing.
     * For example, with numRetries 2 it waits, calls createTicket(1), may wait again and call
     * createTicket(0), and whatever that last call returns is the result.
     */
    private IncidentTicketResponse retryCreateTicket(int retryCount) {
        IncidentManagementUtil.waitForRetry(retryCount, RETRY_AFTER_DURATION, JITTER_MULTIPLIER, TOOL_NAME);
        return createTicket(retryCount - 1, false);
    }

    /**
     * Moves a ticket to trash with a DELETE request and no retries. It returns false on a
     * non-success status or an exception, and true otherwise.
     */
    @Override
    public boolean deleteTicket(String ticketID) {
        boolean status = true;
        try{
            URL serverUrl = new URL(protocol, host, port, "/api/v3/requests/$ID/move_to_trash".replace("$ID", ticketID)); // No I18N
            HttpDelete method = new HttpDelete(serverUrl.toString());
            method.setHeader("TECHNICIAN_KEY", apikey); // No I18N
            IncidentManagementUtil.setMethodParams(method,null, null);
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            response.getResponse();
            if(!response.getStatus()){ //silent failure
                status = false;
                IncidentManagementUtil.log(Level.SEVERE,"SDP MSP Ticket deletion failed. StatusCode : {0},Content-type : {1}", //No I18N
                        new Object[]{response.getStatusCode(),response.getContentType()});
            }
        } catch (Exception e){
            status = false;
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.deleteTicket method : ", e); //No I18N
        }
        return status;
    }

    @Override
    public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse) {
        //not required
        return null;
    }

    /**
     * Builds the form body with the single input_data parameter from the resolved text. Encoding
     * failures are logged and give null.
     */
    private UrlEncodedFormEntity getBodyEntity() {
        try {
            ArrayList<NameValuePair> params = new ArrayList<>(1);
            params.add(new BasicNameValuePair("input_data", getInputData(ticket_subject, ticket_message))); //No I18N
            return new UrlEncodedFormEntity(params, "UTF-8"); //No I18N
        } catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred in ServiceDeskPlusMSPManager.getBodyEntity Method : ",e); // No I18N
        }
        return null;
    }

    /**
     * The test runs first because extractFields inside it loads the user's values into the fields
     * that getRowMap then saves, together with the test result.
     */
    @Override
    public JSONObject saveConfiguration (JSONObject request, ADSResourceBundle rb) throws Exception{
        JSONObject testConnectionResponse = testConnection(request,rb);
        return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse,getRowMap(), "SERVICE_DESK_MSP_ONPREMISE"); //No I18N
    }

    /**
     * The tool key shared with saveConfigurationInDb, so saving and loading address the same
     * configuration.
     */
    private DataObject getConfigDO() throws Exception{
        return IncidentManagementUtil.getConfigDO("SERVICE_DESK_MSP_ONPREMISE"); //No I18N
    }

    /**
     * Takes a snapshot of the current fields as configuration columns. AUTHENTICATION is "None"
     * and AUTH_TOKENS is null because the key travels in the TECHNICIAN_KEY header, stored as
     * PASSWORD.
     */
    private Map<String, Object> getRowMap() {
        Map<String, Object> rowMap = new HashMap<>();
        rowMap.put("SERVER_NAME", host);
        rowMap.put("PORT", port);
        rowMap.put("PROTOCOL", protocol);
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("API_URL", "/api/v3/requests"); // No I18N
        rowMap.put("PASSWORD", apikey);
        rowMap.put("AUTHENTICATION", "None"); //No I18N
        rowMap.put("CONTENT_TYPE", "application/x-www-form-urlencoded; charset=utf-8"); //No I18N
        // Stores the unresolved templates, so macros survive and are resolved again for each
        // ticket by setTicketMessage.
        rowMap.put("BODY_FIELDS", getBodyContent());
        return rowMap;
    }

    private String getBodyContent(){
        return "input_data=" + getInputData(subject, message);
    }

    /**
     * Builds
     * {"request":{"subject","description","requester":{"name"},"account":{"name"},"template":{"name"},"site":{"name"}}}.
     * The parameters shadow the subject and message fields, while the name values come from the
     * fields through this. With org.json, a null value removes the key instead of storing null.
     */
    private String getInputData(String subject, String message) {
        JSONObject input = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject requester = new JSONObject();
        JSONObject account = new JSONObject();
        JSONObject template = new JSONObject();
        JSONObject site = new JSONObject();

        request.put("subject", subject); // No I18N
        request.put("description", message); // No I18N

        requester.put("name", this.requester); // No I18N
        request.put("requester", requester); //No I18N

        account.put("name", this.account); // No I18N
        request.put("account", account); //No I18N

        template.put("name", this.requestTemplate); // No I18N
        request.put("template", template); // No I18N

        site.put("name", this.site); // No I18N
        request.put("site", site); //No I18N

        input.put("request", request);
        return input.toString();
    }

    /**
     * Re-tests the stored settings and writes the outcome back to the CONNECTION_STATUS column.
     * The row is only updated when the configuration row exists, but the status is returned either
     * way.
     */
    @Override
    public boolean testConnection(ADSResourceBundle rb) throws Exception{
        DataObject dobj = getConfigDO();
        setConfigDetails(dobj);
        // A null request makes extractFields change nothing, so the test uses the values loaded
        // just above.
        JSONObject response = testConnection(null, rb);
        boolean connectionStatus = response.getBoolean("STATUS");
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) { // No I18N
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration"); // No I18N
            r.set("CONNECTION_STATUS", connectionStatus);
            dobj.updateRow(r);
            IncidentManagementUtil.updateConfigDO(dobj);
        }
        return connectionStatus;
    }

    /**
     * Unlike createTicket, this reloads the settings from the given DataObject on every call. It
     * also records the caller's user_id for resolving field values.
     */
    @Override
    public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) {
        String ticketID = requestBody.getString("TICKET_ID");
        this.userId = requestBody.getLong("user_id");
        setConfigDetails(dataObject);
        return getTicket(ticketID);
    }

    /**
     * Fetches one ticket with GET and no retries. Success is processed with resolved keys; failure
     * goes through processErrorResponse, and exceptions give the fetch-failed JSON.
     */
    @Override
    public JSONObject getTicket(String ticketID) {
        JSONObject responseJson;
        try{
            URL serverUrl = new URL(protocol, host, port, "/api/v3/requests/$ID".replace("$ID", ticketID)); // No I18N
            HttpGet method = new HttpGet(serverUrl.toString());
            method.setHeader("TECHNICIAN_KEY", apikey); // No I18N
            IncidentManagementUtil.setMethodParams(method,null, null);
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            String data = response.getResponse();
            if(response.getStatus()){
                IncidentManagementUtil.log(Level.FINE,"SDP MSP Ticket Details Fetched Successfully"); //No I18N
                responseJson = processResponse(data, true);
            } else {
                IncidentManagementUtil.log(Level.SEVERE,"SDP MSP Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", //No I18N
                        new Object[]{response.getStatusCode(),response.getContentType()});
                responseJson = processErrorResponse(data,response.getStatusCode(),response.getContentType());
            }
        } catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.getTicket method : ", e); //No I18N
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(),null);
        }
        return responseJson;
    }

    /**
     * Flattens a ticket reply into key/display_key/value entries in a fixed order and hands them
     * to addTicketResponseData. The "request" object and its created_time are required, and their
     * absence throws. Other objects may be absent and then give null values. Any exception is
     * logged and rethrown wrapped.
     */
    @Override
    public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception{
        JSONObject fullTicketDetails = new JSONObject();
        try{
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            List<JSONObject> ticketDetailsBody = new ArrayList<>();
            JSONObject ticketField;

            JSONObject responseJson = new JSONObject(data);
            JSONObject ticketData = responseJson.getJSONObject("request");

            String ticketID = ticketData.optString("id");
            ticketField = new JSONObject()
                    .put("key","ticket_id")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage())
                    .put("value", ticketID);
            ticketDetailsBody.add(ticketField);

            JSONObject temp;
            temp = ticketData.optJSONObject("deleted_by");
            // The deleted_by and deleted_on entries are added only when present and non-empty, so
            // the list length varies between tickets.
            if(temp != null){
                String deletedByName = temp.optString("name");
                if(deletedByName.length() > 0){
                    ticketField = new JSONObject()
                            .put("key","deleted_by")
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
                            .put("key","deleted_on")
                            .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DELETED_ON.getMessage())
                            .put("value", deletedOn);
                    ticketDetailsBody.add(ticketField);
                }
            }

            // getJSONObject throws when created_time is missing, which aborts the whole
            // conversion.
            String createdTime = ticketData.getJSONObject("created_time").optString("display_value");
            ticketField = new JSONObject()
                    .put("key","created_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
                    .put("value", createdTime);
            ticketDetailsBody.add(ticketField);

            String subject = ticketData.optString("subject");
            ticketField = new JSONObject()
                    .put("key","subject")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage())
                    .put("value", subject);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("account");
            // The value is null when the object is absent and "" when it has no name. The same
            // pattern repeats for each optional field below.
            String accountName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","account")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ACCOUNT.getMessage())
                    .put("value", accountName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("status");
            String statusName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","status")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage())
                    .put("value", statusName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("priority");
            String priorityName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","priority")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage())
                    .put("value", priorityName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("technician");
            String assigneeName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","assignee")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage())
                    .put("value", assigneeName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("assigned_time");
            String assignedTime = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key","assigned_time")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNED_TIME.getMessage())
                    .put("value", assignedTime);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("due_by_time");
            String dueAt = temp == null ? null : temp.optString("display_value");
            ticketField = new JSONObject()
                    .put("key","due_at")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DUEAT.getMessage())
                    .put("value", dueAt);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("site");
            String siteName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","site")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SITE.getMessage())
                    .put("value", siteName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("mode");
            String modeName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","mode")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_MODE.getMessage())
                    .put("value", modeName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("level");
            String levelName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","level")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_LEVEL.getMessage())
                    .put("value", levelName);
            ticketDetailsBody.add(ticketField);

            temp = ticketData.optJSONObject("template");
            String templateName = temp == null ? null : temp.optString("name");
            ticketField = new JSONObject()
                    .put("key","template")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_TEMPLATE.getMessage())
                    .put("value", templateName);
            ticketDetailsBody.add(ticketField);

            //This piece of code is to discard the unwanted html tags in the attribute values
            String description = ticketData.optString("description").replaceAll("\\<.*?\\>", "");
            // Tags are stripped before unescaping, so text the server escaped is kept. For
            // example, "<p>a &lt; b</p>" becomes "a &lt; b" and then "a < b".
            description = StringEscapeUtils.unescapeHtml4(description);
            ticketField = new JSONObject()
                    .put("key","description")
                    .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage())
                    .put("value", description);
            ticketDetailsBody.add(ticketField);

            String resourceURL = "$PROTOCOL://$HOST:$PORT/WorkOrder.do?woMode=viewWO&woID=$ID" // No I18N
                    .replace("$PROTOCOL",protocol) // No I18N
                    .replace("$HOST", host) // No I18N
                    .replace("$PORT",port+"") // No I18N
                    .replace("$ID", ticketID); // No I18N
            // Uses the same link format as the light creation path.
            JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, this.tool_id);
            IncidentManagementUtil.addTicketResponseData(ticketDetailsArray,ticketDetailsResolvedArray,ticketDetailsBody,isResolvedKeysNeeded, userId);
            ticketInfoDetails.put("details",ticketDetailsArray.toString()); // No I18N
            // The resolved array is attached only on request: getTicket asks for it, and the
            // creation path does not.
            if(isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr",ticketDetailsResolvedArray.toString()); //No i18N
            }
            fullTicketDetails.put("integration_data", ticketInfoDetails.toString()); // No I18N
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);

            return fullTicketDetails;
        } catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE,"Exception occurred while processing SDP MSP Ticket response : ", e); // No I18N
            throw new Exception(e);
        }
    }

    /**
     * Reduces an error reply to one message. Only a JSON body is read, and only the first entry of
     * response_status.messages is used. The text is then mapped by getProperMessage. When no text
     * is found, it throws, and every failure is rethrown wrapped.
     */
    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
        String message = "";
        try{
            if(contentType != null && contentType.contains("application/json")){
                JSONObject responseJson = new JSONObject(data);
                JSONObject responseStatus = responseJson.optJSONObject("response_status"); //No I18N
                if(responseStatus != null){
                    JSONArray messagesArr = responseStatus.optJSONArray("messages"); //No I18N
                    message = (messagesArr != null) ? messagesArr.getJSONObject(0).optString("message") : null; //No I18N
                }
            }
            IncidentManagementUtil.log(Level.SEVERE,"Ticket Error Message : ",message);
            message = getProperMessage(message);

            // A non-JSON body or one without response_status leaves the message empty, which ends
            // here in an exception.
            if(message.length() == 0) {
                IncidentManagementUtil.log(Level.SEVERE,"No Cause for ticket failure found . statusCode: {0}, contentType: {1}", //No I18N
                        new Object[]{statusCode,contentType});
                throw new Exception("No Cause for ticket failure found"); // No I18N
            }

            return IncidentManagementUtil.getExceptionMessageForTicket(statusCode,message,null);
        } catch (Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusMSPManager.processErrorResponse method : ",e); //No I18N
            throw new Exception(e);
        }
    }

    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception {
        return null;
    }

    /**
     * Replaces two exact server texts with localized status messages. Any other text is returned
     * unchanged; for example, "Invalid Input" becomes the SDP_MSP_INVALID_INPUT message.
     */
    public String getProperMessage(String message){
        switch(message){
            case "Invalid URL":
                message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_INVALID_MESSAGE.getMessage();
                break;
            case "Invalid Input":
                message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.SDP_MSP_INVALID_INPUT.getMessage();
                break;
            default: break;
        }
        return message;
    }
}
