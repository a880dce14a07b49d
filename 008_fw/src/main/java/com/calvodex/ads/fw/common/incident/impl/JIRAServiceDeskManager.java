/*
 * Creates, fetches and deletes issues on a JIRA server through its REST API v2 issue endpoint, and
 * stores and tests the connection settings those calls use. Connection settings and the ticket
 * template (project key, issue type, summary and description) live in instance fields. They are
 * filled either from a saved configuration DataObject by setConfigDetails or from a request JSON
 * by extractFields, and every HTTP method reads them, so one of the two must run before a request
 * is built. Ticket text flows from the template through setTicketMessage, or setTestMessage for
 * tests, into ticket_subject and ticket_message, which getBodyEntity puts into the POST body.
 * Successful replies become integration_data JSON through processResponse and failed ones through
 * processErrorResponse, while getAuthentication picks the header for each request and shares it
 * with the optional ticket-details adapter.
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
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.IOException;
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
import org.json.JSONObject;

/**
 * Every method reads and writes the same instance fields with no synchronization, so the result of
 * each call depends on which earlier calls set those fields.
 */
public class JIRAServiceDeskManager implements IncidentManagementInterface, IncidentManagementConstants {

    /**
     * host, protocol and port build every request URL through java.net.URL and also the browse
     * link placed in integration_data.
     */
    private String host = null;
    /**
     * Used only until configuration is loaded; setConfigDetails reads it from a Long column and
     * extractFields parses it from a string.
     */
    private int port = 8080;
    private String username = null;
    private String password = null;
    /**
     * message and subject hold the stored template, possibly with macros, and are what getRowMap
     * saves; the text actually sent is kept in ticket_message and ticket_subject.
     */
    private String message = null;
    private String subject = null;
    private String projectName = null;
    private String issueType = null;
    private String protocol = null;
    private static final String TOOL_NAME = "JIRA Service Desk";
    /**
     * Upper bound applied to the resolved summary in setTicketMessage; the description has no such
     * limit.
     */
    public static final int SUBJECT_MAX_LENGTH = 255;

    /**
     * Set on each public createTicket call; getAuthentication reads a header from it and writes
     * the chosen header back.
     */
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;

    /**
     * Resolved summary and description that getBodyEntity serializes into the POST body; empty
     * strings until setTicketMessage or setTestMessage runs.
     */
    private String ticket_subject = "";
    private String ticket_message = "";

    /**
     * Filled from the ADSIncidentToolVsConfig row; tool_id is passed to
     * IncidentManagementUtil.getTicketBody whenever integration_data is built.
     */
    private Long config_id;
    private Long tool_id;
    /**
     * Guards the public createTicket so the configuration DataObject is read only on the first
     * call; later calls on the same instance reuse the fields even when a different DataObject is
     * passed.
     */
    private Boolean isValuesSet = false;
    /**
     * Set by getTicket(JSONObject, DataObject) and handed to addTicketResponseData in
     * processResponse; stays null on paths that never call that method.
     */
    private Long userId = null;

    /**
     * Replaces the ticket text with the fixed test summary and description, so a connection test
     * does not depend on the configured template or its macros.
     */
    private void setTestMessage(ADSResourceBundle rb) {
        this.ticket_subject = IncidentManagementUtil.getTestSubject(rb);
        this.ticket_message = IncidentManagementUtil.getTestMessage(rb);
    }

    /**
     * A null request leaves every field as it was, which is how the no-argument testConnection
     * keeps the stored configuration. Missing string keys become null, but PORT must be present
     * and numeric, because Integer.parseInt throws NumberFormatException on null or non-digit text
     * and nothing here catches it.
     */
    private void extractFields(JSONObject reqJsonObject) {
        if (reqJsonObject != null) {
            this.host = reqJsonObject.optString("SERVER_NAME", null);
            this.port = Integer.parseInt(reqJsonObject.optString("PORT", null));
            this.protocol = reqJsonObject.optString("SERVER_PROTOCOL", null);
            this.username = reqJsonObject.optString("USERNAME", null);
            this.password = reqJsonObject.optString("PASSWORD", null);
            this.subject = reqJsonObject.optString("SUBJECT", null);
            this.message = reqJsonObject.optString("MESSAGE", null);
            this.projectName = reqJsonObject.optString("PROJECT_NAME", null);
            this.issueType = reqJsonObject.optString("ISSUE_TYPE", null);
        }
    }

    /**
     * Returns the configuration details
     *
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public JSONObject getConfigDetails() throws Exception {
        // Mirrors the stored row back under the request field names that extractFields reads,
        // pulling project, issue type, summary and description out of the BODY_FIELDS JSON. The
        // password is not copied into the result, and with no saved configuration an empty object
        // is returned.
        JSONObject response = new JSONObject();
        DataObject dobj = getConfigDO();
        if (dobj != null && !dobj.isEmpty()
                && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            // BODY_FIELDS must be JSON with a fields object holding project and issuetype objects;
            // getJSONObject throws JSONException when one is missing, and that exception leaves
            // this method.
            JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("fields");
            response.put("SERVER_NAME", (Object) r.get("SERVER_NAME"));
            response.put("PORT", (Object) r.get("PORT"));
            response.put("SERVER_PROTOCOL", (Object) r.get("PROTOCOL"));
            response.put("USERNAME", (Object) r.get("USERNAME"));
            response.put("PROJECT_NAME", bodyContent.getJSONObject("project").optString("key", null));
            response.put("ISSUE_TYPE", bodyContent.getJSONObject("issuetype").optString("name", null));
            response.put("SUBJECT", bodyContent.optString("summary", null));
            response.put("MESSAGE", bodyContent.optString("description", null));
            return response;
        }
        return response;
    }

    /**
     * Set the configuration details
     *
     * @param dobj
     */
    private void setConfigDetails(DataObject dobj) {
        // Any failure here is logged and swallowed, so fields assigned before the failing step
        // keep their new values while later ones keep their old values.
        try {
            if (dobj != null && !dobj.isEmpty()
                    && dobj.containsTable("ADSIncidentToolConfiguration")) {
                Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
                this.host = (String) r.get("SERVER_NAME");
                // PORT comes back from the row as a Long, while getRowMap writes it as an int.
                this.port = ((Long) r.get("PORT")).intValue();
                this.protocol = (String) r.get("PROTOCOL");
                this.username = (String) r.get("USERNAME");
                this.password = (String) r.get("PASSWORD");
                // Reads the same JSON paths that getBodyContent writes, so the two must change
                // together.
                JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("fields");
                this.projectName = bodyContent.getJSONObject("project").optString("key", null);
                this.issueType = bodyContent.getJSONObject("issuetype").optString("name", null);
                this.subject = bodyContent.optString("summary", null);
                this.message = bodyContent.optString("description", null);
                // The second row supplies config_id and tool_id; tool_id later goes into the
                // integration_data built after a successful create or fetch.
                r = dobj.getFirstRow("ADSIncidentToolVsConfig");
                this.config_id = (Long) r.get("CONFIG_ID");
                this.tool_id = (Long) r.get("TOOL_ID");

            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskManager.setConfigDetails method : ", e);
        }
    }

    /**
     * Test the configuration details
     *
     * @param request
     * @return
     */
    private JSONObject testConnection(JSONObject request, ADSResourceBundle rb) {
        // With a request the submitted values are tested, as saveConfiguration does; with null the
        // fields already loaded are tested, as the public testConnection does.
        extractFields(request);
        setTestMessage(rb);
        // Creates a real ticket with no retries and the short success handling, then deletes it
        // when an id came back, so a passing test leaves no ticket unless the deletion fails.
        IncidentTicketResponse response = createTicket(0, false);
        IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        if (response.getStatus()) {
            String ticketID = response.getTicketID();
            if (ticketID.length() > 0 && !deleteTicket(ticketID)) {
                IncidentManagementUtil.log(Level.SEVERE, "JIRA SDP Test Ticket Deletion Failed");
            }
        } else {
            IncidentManagementUtil.log(Level.SEVERE, "TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        }
        // STATUS reflects only the creation result; a failed deletion is logged but does not
        // change it. MESSAGE carries the error display text set on a failed creation.
        return new JSONObject()
                .put("STATUS", response.getStatus())
                .put("MESSAGE", response.getError());
    }

    /**
     * Sets the Ticket Message
     *
     * @param macroMap
     */
    public void setTicketMessage(JSONObject macroMap) {
        // Resolves macros in the stored templates from macroMap, passing an en dash as the third
        // argument to replaceMacros, and limits the summary with StringUtil.truncate to
        // SUBJECT_MAX_LENGTH.
        this.ticket_subject = StringUtil.truncate(IncidentManagementUtil.replaceMacros(subject, macroMap, "\u2013"), SUBJECT_MAX_LENGTH);
        this.ticket_message = IncidentManagementUtil.replaceMacros(message, macroMap, "\u2013");
    }

    /**
     * Creates a incident Ticket
     *
     * @param configDataObject
     * @param macroMap
     * @param numRetries
     * @param processResponse
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public IncidentTicketResponse createTicket(DataObject configDataObject, JSONObject macroMap, int numRetries, Boolean processResponse, IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception {
        // setConfigDetails has to run before setTicketMessage, because macro replacement reads the
        // subject and message templates it loads.
        if (isValuesSet == false) {
            setConfigDetails(configDataObject);
            isValuesSet = true;
        }
        setTicketMessage(macroMap);
        // Stored before the request so that getAuthentication, called while building the POST, can
        // reuse or record the adapter's header.
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
        return createTicket(numRetries, processResponse);
    }

    /**
     * Creates Ticket in the Tool
     *
     * @param numRetries
     * @param processResponse
     * @return
     */
    private IncidentTicketResponse createTicket(int numRetries, boolean processResponse) {
        // Posts to /rest/api/2/issue with the current fields and ticket text, then attaches a
        // response JSON to the IncidentTicketResponse obtained from sendRequest.
        IncidentTicketResponse response = new IncidentTicketResponse();
        JSONObject responseJson = null;
        try {
            // A malformed URL raises MalformedURLException, a subclass of IOException, so it takes
            // the same retry path below as a network failure.
            URL serverURL = new URL(protocol, host, this.port, "/rest/api/2/issue");
            HttpPost method = new HttpPost(serverURL.toString());
            method.setEntity(getBodyEntity());
            IncidentManagementUtil.setMethodParams(method, "application/json; charset=utf-8", getAuthentication());
            response = IncidentManagementUtil.sendRequest(method, numRetries, TOOL_NAME);
            String data = response.getResponse();
            if (response.getStatus()) {
                // With processResponse the full detail list is built, which can issue a second
                // GET; otherwise only integration_data, STATUS and the ticket id are set.
                if (processResponse) {
                    responseJson = this.processResponse(data, false);
                } else {
                    responseJson = new JSONObject();
                    JSONObject ticketResponse = new JSONObject(data);
                    String ticketID = ticketResponse.optString("id");
                    String key = ticketResponse.optString("key");
                    // The browse link uses the issue key, for example ABC-12, rather than the
                    // numeric id, and always includes the port, even when it is the protocol's
                    // default.
                    String resourceURL = "$PROTOCOL://$HOST:$PORT/browse/$ID".replace("$PROTOCOL", this.protocol).replace("$HOST", this.host).replace("$PORT", this.port + "").replace("$ID", key);
                    JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, this.tool_id);
                    responseJson.put("integration_data", ticketInfoDetails.toString());
                    responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    // This numeric id is what testConnection later passes to deleteTicket.
                    response.setTicketID(ticketID);
                }
            } else {
                IncidentManagementUtil.log(Level.SEVERE, "JIRA Service Desk Ticket creation failed StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = this.processErrorResponse(data, response.getStatusCode(), response.getContentType(), response.getResponseHeaders());
                // Unwraps the error JSON: integration_data is parsed as a JSON string whose error
                // member is itself a JSON string holding display_key. If processErrorResponse
                // finds no cause it throws, and the general catch below replaces the result with
                // the generic creation-failure message.
                response.setError(new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null));
            }
        } catch (IOException e) {
            IncidentManagementUtil.log(Level.SEVERE, "IOException occurred while JIRA Service Desk Ticket Creation: ", e);
            // Only IOException is retried. When numRetries is 0, a creation failure response is
            // returned.
            if (numRetries > 0) {
                // For numRetries 2 and repeated IOExceptions, createTicket runs with 2, then 1,
                // then 0 retries, three runs in all, before the failure response is returned.
                // Retries always use the short success handling whatever processResponse was on
                // the first call.
                return retryCreateTicket(numRetries);
            }
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while JIRA Service Desk Ticket Creation: ", e);
            // Covers JSON parsing errors and a throwing processErrorResponse, which are not
            // retried.
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
        }
        // The response object is the one from sendRequest when the request got that far; otherwise
        // it is a fresh object carrying only this JSON.
        response.setResponseJSON(responseJson);
        return response;
    }

    /**
     * Retry the Ticket Creation
     *
     * @param retryCount
     * @return
     */
    private IncidentTicketResponse retryCreateTicket(int retryCount) {
        // Waits using the current count, then tries again with one fewer retry, so the count falls
        // to 0 and the recursion stops.
        IncidentManagementUtil.waitForRetry(retryCount, 1000L, 0.2, TOOL_NAME);
        return (createTicket(retryCount - 1, false));
    }

    /**
     * Delete the Ticket
     *
     * @param ticketID
     * @return
     */
    @Override
    public boolean deleteTicket(String ticketID) {
        // Starts as true and becomes false on a non-success reply or any exception, so true means
        // the server accepted the DELETE; no retries are made.
        boolean status = true;
        try {
            // The ticket id goes straight into the path; testConnection passes the numeric id
            // returned on creation.
            URL serverUrl = new URL(protocol, this.host, this.port, "/rest/api/2/issue/$ID".replace("$ID", ticketID));
            HttpDelete method = new HttpDelete(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            response.getResponse();
            if (!response.getStatus()) {
                status = false;
                IncidentManagementUtil.log(Level.SEVERE, "JIRA SDP Ticket deletion failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
            }
        } catch (Exception e) {
            status = false;
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while JIRA Service Desk Ticket Deletion : ", e);
        }
        return status;
    }

    /**
     * Not Implemented
     *
     * @param ticketID
     * @param change
     * @param processResponse
     * @return
     */
    @Override
    public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse) {
        return null;
    }

    /**
     * Serializes the resolved ticket text, not the templates, as UTF-8. On failure it logs and
     * returns null, and createTicket then sets that null as the request entity.
     */
    private StringEntity getBodyEntity() {
        try {
            return new StringEntity(getBodyContent(this.projectName, this.issueType, ticket_subject, ticket_message), "UTF-8");
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskManager.getBodyEntity Method : ", e);
            return null;
        }
    }

    /**
     * Prefers a header the adapter already holds, falls back to basic authentication from the
     * configured username and password, and stores the result back in the adapter so later
     * requests in the same flow reuse it. Returns null if building the header throws.
     */
    private String getAuthentication() {
        String authentication = null;
        try {
            authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
            authentication = ((authentication == null) ? AuthenticationUtil.getBasicAuth(this.username, this.password) : authentication);
            if (incidentManagementTicketDetailsAdapter != null) {
                incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while JIRA Service Desk Basic Authentication : ", e);
        }
        return authentication;
    }

    /**
     * save the Configuration details
     *
     * @param request
     * @param rb
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
        // The submitted values are tested before saving; the test result and the row built from
        // the just-extracted fields are both handed to saveConfigurationInDb under the
        // JIRA_SERVICE_DESK_ONPREMISE tool name.
        JSONObject testConnectionResponse = testConnection(request, rb);
        return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "JIRA_SERVICE_DESK_ONPREMISE");
    }

    /**
     * Returns the configuration DataObject
     *
     * @return
     * @throws java.lang.Exception
     */
    private DataObject getConfigDO() throws Exception {
        // The tool name must match the one saveConfiguration saves under, so that this call finds
        // that configuration.
        return IncidentManagementUtil.getConfigDO("JIRA_SERVICE_DESK_ONPREMISE");
    }

    /**
     * Returns the all details, to insert into the configDO
     *
     * @return
     */
    private Map<String, Object> getRowMap() {
        // BODY_FIELDS stores the template subject and message with macros unresolved, which
        // setConfigDetails and getConfigDetails later read back. Authentication is recorded as
        // Basic with no token, matching the fallback in getAuthentication.
        Map<String, Object> rowMap = new HashMap<>();
        rowMap.put("SERVER_NAME", this.host);
        rowMap.put("PORT", this.port);
        rowMap.put("PROTOCOL", this.protocol);
        rowMap.put("USERNAME", this.username);
        rowMap.put("PASSWORD", this.password);
        rowMap.put("AUTHENTICATION", "Basic");
        rowMap.put("AUTH_TOKENS", null);
        rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
        rowMap.put("API_URL", "/rest/api/2/issue");
        rowMap.put("BODY_FIELDS", getBodyContent());
        return rowMap;
    }

    /**
     * Serializes the stored templates for saving, whereas getBodyEntity sends the resolved ticket
     * text through the same builder.
     */
    private String getBodyContent() {
        return getBodyContent(this.projectName, this.issueType, this.subject, this.message);
    }

    /**
     * Produces the JIRA create body {fields: {project: {key}, summary, description, issuetype:
     * {name}}}. A null argument drops its key because JSONObject.put with null removes the entry,
     * so a null project name yields a project object with no key.
     */
    private String getBodyContent(String projectName, String issueType, String subject, String message) {
        JSONObject body = new JSONObject();
        JSONObject fields = new JSONObject();
        JSONObject inner = new JSONObject();
        inner.put("key", projectName);
        fields.put("project", inner);
        fields.put("summary", subject);
        fields.put("description", message);
        inner = new JSONObject();
        inner.put("name", issueType);
        fields.put("issuetype", inner);
        body.put("fields", fields);
        return body.toString();
    }

    /**
     * Test the connection
     *
     * @param rb
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public boolean testConnection(ADSResourceBundle rb) throws Exception {
        // Reloads the saved configuration on every call, ignoring isValuesSet, tests it, and
        // records the result in CONNECTION_STATUS on the stored row.
        DataObject dobj = getConfigDO();
        setConfigDetails(dobj);
        JSONObject response = testConnection(null, rb);
        boolean connectionStatus = response.getBoolean("STATUS");
        // The status is written back only when a configuration row exists; without one the test
        // still runs on whatever fields the instance already holds.
        if (dobj != null && !dobj.isEmpty()
                && dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("CONNECTION_STATUS", connectionStatus);
            dobj.updateRow(r);
            IncidentManagementUtil.updateConfigDO(dobj);
        }
        return connectionStatus;
    }

    /**
     * Returns the ticket details
     *
     * @param requestBody
     * @param dataObject
     * @return
     */
    @Override
    public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) {
        // TICKET_ID and user_id are both required, since getString and getLong throw JSONException
        // when either is missing. The configuration is reloaded from the given DataObject on every
        // call.
        String ticketID = requestBody.getString("TICKET_ID");
        userId = requestBody.getLong("user_id");
        setConfigDetails(dataObject);
        return this.getTicket(ticketID);
    }

    /**
     * Return the ticket details
     *
     * @param ticketID
     * @return
     */
    @Override
    public JSONObject getTicket(String ticketID) {
        // Fetches one issue by id or key in a single attempt; a success reply becomes the detail
        // list, a failure reply becomes an error JSON, and an exception becomes the generic
        // fetch-failed message.
        JSONObject responseJson;
        try {
            URL serverUrl = new URL(protocol, this.host, this.port, "/rest/api/2/issue/$ID".replace("$ID", ticketID));
            HttpGet method = new HttpGet(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            String data = response.getResponse();
            if (response.getStatus()) {
                IncidentManagementUtil.log(Level.FINE, "JIRA Service Desk Ticket Details Fetched Successfully");
                responseJson = this.processResponse(data, true);
            } else {
                IncidentManagementUtil.log(Level.SEVERE, "JIRA Service Desk Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = this.processErrorResponse(data, response.getStatusCode(), response.getContentType(), response.getResponseHeaders());
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskManager.getTicket : ", e);
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
        }
        return responseJson;
    }

    /**
     * Process the response and write the details in the JSONObject
     *
     * @param data - JSON Data
     * @param isResolvedKeysNeeded - to check is the Resolved keys needed
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception {
        // Builds integration_data from the link data returned by getTicketBody plus a details
        // array of eleven labelled fields, and optionally a resolved-keys array.
        JSONObject fullTicketDetails = new JSONObject();
        try {
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            List<JSONObject> ticketDetailsBody = new ArrayList<>();
            JSONObject responseJson = new JSONObject(data);
            String ticketID = responseJson.optString("id");
            String key = responseJson.optString("key");
            // A body without fields, such as one holding only id and key, triggers a second GET
            // for the full issue. If that GET fails it returns null and the details list stays
            // empty, yet integration_data is still built with the id and link.
            if (!responseJson.has("fields") && ticketID.length() > 0) {
                responseJson = getAllDetailsInTicket(ticketID);
            }
            JSONObject ticketData = (responseJson != null) ? responseJson.optJSONObject("fields") : null;
            JSONObject ticketField;
            if (ticketData != null) {

                // Each entry is {key, display_key, value}, added in display order. A missing
                // nested object leaves value null, which removes the value key because
                // JSONObject.put with null deletes it, while optString on a missing plain field
                // gives an empty string.
                ticketField = new JSONObject()
                        .put("key", "ticket_id")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage())
                        .put("value", ticketID);
                ticketDetailsBody.add(ticketField);

                ticketField = new JSONObject()
                        .put("key", "ticket_key")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_KEY.getMessage())
                        .put("value", key);
                ticketDetailsBody.add(ticketField);

                JSONObject temp = ticketData.optJSONObject("project");
                String projectName = (temp == null) ? null : temp.optString("name");
                ticketField = new JSONObject()
                        .put("key", "project")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PROJECT.getMessage())
                        .put("value", projectName);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("creator");
                String timeZone = (temp == null) ? null : temp.optString("timeZone");
                ticketField = new JSONObject()
                        .put("key", "time_zone")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_TIMEZONE.getMessage())
                        .put("value", timeZone);
                ticketDetailsBody.add(ticketField);

                // created and updated go through convertJIRATimeToNormalTime; a missing timestamp
                // is passed in as an empty string.
                String createdTime = IncidentManagementUtil.convertJIRATimeToNormalTime(ticketData.optString("created"));
                ticketField = new JSONObject()
                        .put("key", "created_time")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage())
                        .put("value", createdTime);
                ticketDetailsBody.add(ticketField);

                String lastUpdatedTime = IncidentManagementUtil.convertJIRATimeToNormalTime(ticketData.optString("updated"));
                ticketField = new JSONObject()
                        .put("key", "last_updated_time")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage())
                        .put("value", lastUpdatedTime);
                ticketDetailsBody.add(ticketField);

                String subject = ticketData.optString("summary");
                ticketField = new JSONObject()
                        .put("key", "subject")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage())
                        .put("value", subject);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("status");
                String statusName = (temp == null) ? null : temp.optString("name");
                ticketField = new JSONObject()
                        .put("key", "status")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage())
                        .put("value", statusName);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("priority");
                String priorityName = (temp == null) ? null : temp.optString("name");
                ticketField = new JSONObject()
                        .put("key", "priority")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage())
                        .put("value", priorityName);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("assignee");
                String assigneeName = (temp == null) ? null : temp.optString("displayName");
                ticketField = new JSONObject()
                        .put("key", "assignee")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage())
                        .put("value", assigneeName);
                ticketDetailsBody.add(ticketField);

                String description = ticketData.optString("description");
                ticketField = new JSONObject()
                        .put("key", "description")
                        .put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage())
                        .put("value", description);
                ticketDetailsBody.add(ticketField);
            }

            // key comes from the original body, not the refetched one, so a body without key
            // yields a link ending in /browse/.
            String resourceURL = "$PROTOCOL://$HOST:$PORT/browse/$ID".replace("$PROTOCOL", this.protocol).replace("$HOST", this.host).replace("$PORT", this.port + "").replace("$ID", key);
            JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, this.tool_id);
            // Fills the plain and resolved arrays from the entries; userId is whatever getTicket
            // last stored, or null.
            IncidentManagementUtil.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, userId);
            ticketInfoDetails.put("details", ticketDetailsArray.toString());
            // The resolved array is added only when requested, as getTicket does; the creation
            // path passes false.
            if (isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            }
            fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
            return fullTicketDetails;
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while processing JIRA Service Desk Ticket response : ", e);
            // Wraps every failure, including one rethrown by getAllDetailsInTicket, in a new
            // checked Exception.
            throw new Exception(e);
        }
    }

    /**
     * not Implemented
     *
     * @param data
     * @param statusCode
     * @param contentType
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
        return null;
    }

    /**
     * Retrieves all the details in the ticket from the JIRA
     *
     * @param ticketID
     * @return
     * @throws Exception
     */
    public JSONObject getAllDetailsInTicket(String ticketID) throws Exception {
        // A single-attempt GET of the full issue; a non-success reply is logged and gives null,
        // while a transport or parse failure is rethrown wrapped.
        JSONObject responseJson = null;
        try {
            URL serverUrl = new URL(protocol, this.host, this.port, "/rest/api/2/issue/$ID".replace("$ID", ticketID));
            HttpGet method = new HttpGet(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            String data = response.getResponse();
            if (response.getStatus()) {
                responseJson = new JSONObject(data);
            } else {
                IncidentManagementUtil.log(Level.SEVERE, "JIRA Service Desk fetching ticket details failed in getAllDetailsInTicket method . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
            }
            return responseJson;
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while getting JIRA Service Desk Ticket Details : ", e);
            throw new Exception(e);
        }
    }

    /**
     * Process the error Response
     *
     * @param data
     * @param statusCode
     * @param contentType
     * @param responseHeaders
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception {
        // Derives a readable cause from a failed reply and maps it through getProperMessage; when
        // no cause can be derived it throws, so callers fall back to their generic failure
        // message.
        String message = "";
        String tempMsg = data;
        // Read before branching because the HTML branch checks this header first to choose the
        // captcha failure text over the plain authentication failure text.
        String captchaHeaderValue = IncidentManagementUtil.getResponseHeaderValue(responseHeaders, "X-Seraph-LoginReason");
        try {
            if (contentType != null && contentType.contains("application/json")) {
                JSONObject responseJson = new JSONObject(data);
                JSONArray errorMessages = responseJson.optJSONArray("errorMessages");
                JSONObject error = responseJson.optJSONObject("errors");
                // A non-empty errorMessages array wins and only its first entry is used; otherwise
                // the issuetype and project errors are concatenated. For example, errors
                // {issuetype: Could not find issuetype by id or name., project: project is
                // required} gives the joined text that getProperMessage maps to its combined
                // message.
                if (errorMessages != null && errorMessages.length() > 0) {
                    Object errorMsg = errorMessages.opt(0);
                    message = errorMsg != null ? errorMsg.toString() : message;
                } else if (error != null) {
                    message = error.optString("issuetype");
                    message += error.optString("project");
                }
            } else if (contentType != null && contentType.contains("text/html")) {
                if (captchaHeaderValue.equals("AUTHENTICATION_DENIED")) {
                    message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_AUTHENTICATION_CAPTCHA_FAILURE.getMessage();
                } else if (tempMsg.contains("AUTHENTICATION_DENIED") || tempMsg.contains("AUTHENTICATED_FAILED")) {
                    message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
                } else if (statusCode == 500 && tempMsg.contains("<h1>") && tempMsg.contains("</h1>")) {
                    message = tempMsg.substring(tempMsg.indexOf("<h1>") + 4, tempMsg.indexOf("</h1>"));
                }
            }
            IncidentManagementUtil.log(Level.SEVERE, "Ticket Error Message : {0}", message);
            message = getProperMessage(message);
            // An empty message, which is also the result for content types other than JSON or
            // HTML, raises an exception that the catch below wraps and rethrows.
            if (message.length() == 0) {
                IncidentManagementUtil.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
                throw new Exception("No Cause for ticket failure found");
            }
            return IncidentManagementUtil.getExceptionMessageForTicket(statusCode, message, null);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskManager.processErrorResponse method : ", e);
            throw new Exception(e);
        }
    }

    /**
     * Replaces three exact JIRA error strings with tool messages and returns any other text
     * unchanged. Matching is exact and case-sensitive, and a null message makes the switch throw
     * NullPointerException.
     */
    public String getProperMessage(String message) {
        switch (message) {
            case "project is required":
                message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_PROJECT.getMessage();
                break;
            case "issue type is required":
                message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_ISSUE_TYPE.getMessage();
                break;
            case "Could not find issuetype by id or name.project is required":
                message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_ISSUE_TYPE_AND_PROJECT.getMessage();
                break;
            default:
                break;
        }
        return message;
    }
}
