/*
 * Connects the incident framework to a cloud issue tracker at "<host>.atlassian.net" through its
 * REST issue API, creating, fetching and deleting issues with Basic authentication built from an
 * email and API key. Settings come either from a request JSON (extractFields, during save and
 * test) or from the stored ADSIncidentToolConfiguration row (setConfigDetails), and both fill the
 * same instance fields that URL building, body building and authentication read. Saving a
 * configuration first creates a test issue, deletes it, and then hands the result and a row map to
 * the database layer. Creation loads stored settings once per instance, expands macros into
 * subject and message, posts the body, and turns the reply into an integration_data JSON or, on
 * failure, a mapped error message.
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

public class JIRAServiceDeskCloudManager implements IncidentManagementInterface, IncidentManagementConstants {

    /**
     * Holds only the subdomain; every URL and the stored SERVER_NAME add ".atlassian.net" back. A
     * stored "example.atlassian.net" becomes "example".
     */
    private String host               = null;
    /**
     * Defaults of 443 and HTTPS apply until setConfigDetails overwrites them; extractFields never
     * sets port or protocol, so a configuration being saved keeps these defaults on a fresh
     * instance.
     */
    private int port                  = 443;
    private String emailId            = null;
    private String apikey             = null;
    /**
     * subject and message are templates that may contain macros; ticket_subject and ticket_message
     * hold the text actually sent, filled by setTicketMessage or setTestMessage.
     */
    private String message            = null;
    private String subject            = null;
    private String projectName        = null;
    private String issueType          = null;
    private String protocol           = "HTTPS";
    private static final String TOOL_NAME = "JIRA Cloud";
    /**
     * Cap applied to the expanded subject only; the template and the message are not truncated.
     */
    private static final int SUBJECT_MAX_LENGTH = 255;
    private String ticket_subject     = "";
    private String ticket_message     = "";
    private Long config_id;
    private Long tool_id;
    private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter  = null;
    /**
     * Set by the public createTicket after its first load, so later calls on the same instance
     * skip reloading the stored configuration.
     */
    private Boolean isValuesSet       = false;
    /**
     * Only set by getTicket(JSONObject, DataObject); processResponse passes it to
     * addTicketResponseData, so on other paths it stays null.
     */
    private Long userId               = null;

    /**
     * Replaces only the outgoing text; the subject and message templates that getRowMap stores
     * stay as the request supplied them.
     */
    private void setTestMessage(ADSResourceBundle rb){
        this.ticket_subject = IncidentManagementUtil.getTestSubject(rb);
        this.ticket_message = IncidentManagementUtil.getTestMessage(rb);
    }

    /**
     * A null request leaves every field as it is, which lets testConnection(rb) run on the values
     * setConfigDetails loaded. Keys that are absent become null because of the null default.
     */
    private void extractFields(JSONObject reqJsonObject){
        if(reqJsonObject != null){
            this.host         = reqJsonObject.optString("SERVER_NAME", null);
            this.apikey       = reqJsonObject.optString("PASSWORD", null);
            this.subject      = reqJsonObject.optString("SUBJECT", null);
            this.message      = reqJsonObject.optString("MESSAGE", null);
            this.projectName  = reqJsonObject.optString("PROJECT_NAME", null);
            this.issueType    = reqJsonObject.optString("ISSUE_TYPE", null);
            this.emailId      = reqJsonObject.optString("EMAILID", null);
        }
    }

    /**
     * Reverses what getRowMap stored so the settings can be shown again, without PASSWORD. Returns
     * an empty object when no configuration row exists.
     */
    public JSONObject getConfigDetails() throws Exception{
        JSONObject response = new JSONObject();
        DataObject dobj = getConfigDO();
        if(dobj != null && !dobj.isEmpty()&& dobj.containsTable("ADSIncidentToolConfiguration")){
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("fields");
            String serverName = (String) r.get("SERVER_NAME");
            // Cuts the host back to its subdomain; getRowMap always writes the suffix, and
            // substring would throw if it were absent.
            response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".atlassian.net")));
            response.put("PORT", r.get("PORT"));
            response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
            response.put("EMAILID", r.get("USERNAME"));
            response.put("PROJECT_NAME", bodyContent.getJSONObject("project").optString("key", null));
            response.put("ISSUE_TYPE", bodyContent.getJSONObject("issuetype").optString("name", null));
            response.put("SUBJECT", bodyContent.optString("summary", null));
            // Follows the exact shape getBodyContent writes:
            // description.content[0].content[0].text.
            response.put("MESSAGE",bodyContent.getJSONObject("description").getJSONArray("content").getJSONObject(0).getJSONArray("content").getJSONObject(0).optString("text", null));
            return response;
        }
        return response;
    }

    /**
     * Same parsing as getConfigDetails, but into the instance fields and including the password
     * and the IDs. Any exception is logged and swallowed, so fields assigned before the failing
     * step keep their new values and the rest keep their old ones.
     */
    private void setConfigDetails(DataObject dobj) {
        try {
            if (dobj != null && !dobj.isEmpty()&& dobj.containsTable("ADSIncidentToolConfiguration")) {
                Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
                String serverName = (String) r.get("SERVER_NAME");
                this.host         = serverName.substring(0, serverName.indexOf(".atlassian.net"));
                // PORT is read as a Long from the row; a different numeric type would fail the
                // cast and stop the load here.
                this.port         = ((Long) r.get("PORT")).intValue();
                this.protocol     = (String) r.get("PROTOCOL");
                this.emailId      = (String) r.get("USERNAME");
                this.apikey       = (String) r.get("PASSWORD");
                JSONObject bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("fields");
                this.projectName = bodyContent.getJSONObject("project").optString("key", null);
                this.issueType = bodyContent.getJSONObject("issuetype").optString("name", null);
                this.subject = bodyContent.optString("summary", null);
                this.message = bodyContent.getJSONObject("description").getJSONArray("content").getJSONObject(0).getJSONArray("content").getJSONObject(0).optString("text", null);

                // The second table must be in the same DataObject; tool_id is later written into
                // every ticket body built by getTicketBody.
                r = dobj.getFirstRow("ADSIncidentToolVsConfig");
                this.config_id = (Long) r.get("CONFIG_ID");
                this.tool_id = (Long) r.get("TOOL_ID");
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.setConfigDetails method : ", e);
        }
    }

    /**
     * Proves the settings work by creating a real issue and then deleting it. createTicket(0,
     * false) makes one attempt with no retries and takes the short path that only records the new
     * issue id.
     */
    private JSONObject testConnection(JSONObject request , ADSResourceBundle rb) {
        extractFields(request);
        setTestMessage(rb);
        IncidentTicketResponse response = createTicket(0, false);
        IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        if (response.getStatus()) {
            String ticketID = response.getTicketID();
            // An empty id means nothing to delete; a failed deletion is only logged, so the
            // connection is still reported as successful.
            if ((ticketID.length() > 0) && !deleteTicket(ticketID)) {
                IncidentManagementUtil.log(Level.SEVERE, "JIRA Cloud Test Ticket Deletion Failed");
            }
        } else {
             IncidentManagementUtil.log(Level.SEVERE, "TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
        }
        // MESSAGE carries the error text that createTicket set; on success it is whatever the
        // response holds by default.
        return new JSONObject().put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
    }

    /**
     * Expands the templates for one ticket. The third argument to replaceMacros is an en dash, and
     * the subject is then cut to 255 characters.
     */
    public void setTicketMessage(JSONObject macroMap){
        this.ticket_subject = StringUtil.truncate(IncidentManagementUtil.replaceMacros(subject,macroMap, "–"), SUBJECT_MAX_LENGTH);
        this.ticket_message = IncidentManagementUtil.replaceMacros(message,macroMap, "–");
    }

    /**
     * Settings are read from configDataObject only on the first call; later calls reuse the loaded
     * fields even if a different DataObject is passed. The adapter is stored before the request so
     * getAuthentication can reuse or cache credentials through it.
     */
    public IncidentTicketResponse createTicket(DataObject configDataObject,JSONObject macroMap, int numRetries, Boolean processResponse,IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception{
        if(!this.isValuesSet){
            setConfigDetails(configDataObject);
            this.isValuesSet = true;
        }
        setTicketMessage(macroMap);
        this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
        return createTicket(numRetries, processResponse);
    }

    private IncidentTicketResponse createTicket(int numRetries, boolean processResponse) {
        IncidentTicketResponse response = new IncidentTicketResponse();
        JSONObject responseJson = null;
        try {
                URL serverURL = new URL(this.protocol, this.host + ".atlassian.net", this.port, "/rest/api/3/issue");
                HttpPost method = new HttpPost(serverURL.toString());
                // getBodyEntity builds the body from the expanded ticket_subject and
                // ticket_message, and returns null if building fails.
                method.setEntity(getBodyEntity());
                IncidentManagementUtil.setMethodParams(method, "application/json; charset=utf-8", getAuthentication());
                // The response object from sendRequest replaces the empty one, so status code and
                // content type survive into the later branches and the return.
                response = IncidentManagementUtil.sendRequest(method, numRetries, TOOL_NAME);
                String data = response.getResponse();
                if (response.getStatus()) {
                    // The full path calls processResponse; a creation reply without "fields" makes
                    // it issue an extra GET for the new issue.
                    if (processResponse) {
                        responseJson = processResponse(data, false);
                    } else {
                        responseJson = new JSONObject();
                        JSONObject ticketResponse = new JSONObject(data);
                        String ticketID         = ticketResponse.optString("id");
                        String key              = ticketResponse.optString("key");
                        // Project key is the part before the first dash: key "ABC-12" gives "ABC";
                        // an empty key gives an empty project key.
                        String projectKey       =  key.equals("")?"":key.split("-")[0];
                        String resourceURL      = "https://$DOMAIN/jira/servicedesk/projects/$KEY/queues/custom/2/$ID".replace("$DOMAIN", this.host + ".atlassian.net").replace("$KEY", projectKey).replace("$ID", key);
                        JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL , this.tool_id);
                        responseJson.put("integration_data", ticketInfoDetails.toString());
                        responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                        // The numeric id, not the key, is recorded; testConnection deletes the
                        // test issue by this id.
                        response.setTicketID(ticketID);
                    }
                } else {
                    IncidentManagementUtil.log(Level.SEVERE, "JIRA Cloud Ticket creation failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                    // processErrorResponse throws when it finds no cause; that exception lands in
                    // the generic catch below and yields TICKET_CREATION_FAILED.
                    responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
                    // Reads integration_data, then its nested "error" JSON string, then
                    // display_key, so it depends on the shape getExceptionMessageForTicket
                    // returns.
                    response.setError(new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error")).optString("display_key", null));
                }
        
        }catch (IOException e) {
            IncidentManagementUtil.log(Level.SEVERE, "IOException occurred while JIRA Cloud Ticket Creation: ", e);
            // Only I/O failures are retried. Each retry lowers the count by one, so the recursion
            // ends at zero. With no retries left, a creation failure response is returned.
            if (numRetries > 0) {
                return retryCreateTicket(numRetries);
            }
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
        }catch(Exception e){
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while JIRA Cloud Ticket Creation: ", e);
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
        }
        // In the exception paths the returned response is the last one assigned, which is the
        // empty starting object if the failure came before sendRequest.
        response.setResponseJSON(responseJson);
        return response;
    }

    /**
     * Waits through waitForRetry with the remaining count, a 1000 ms value and 0.2, then tries
     * again with one fewer retry. Retries always use the short response path, even when the first
     * call asked for processResponse.
     */
    private IncidentTicketResponse retryCreateTicket(int retryCount) {
        IncidentManagementUtil.waitForRetry(retryCount, 1000L, 0.2, TOOL_NAME);
        return createTicket(retryCount - 1, false);
    }

    /**
     * Deletes by id in one attempt with no retries. Returns false when the reported status is
     * false or when any exception occurs, and true otherwise.
     */
    public boolean deleteTicket(String ticketID) {
        boolean status = true;
        try {
            // The id is spliced into the path as given, e.g. "10001" gives
            // "/rest/api/3/issue/10001".
            URL serverUrl = new URL(this.protocol, this.host + ".atlassian.net", this.port, "/rest/api/3/issue/$ID".replace("$ID", ticketID));
            HttpDelete method = new HttpDelete(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, "application/json; charset=utf-8", getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            response.getResponse();
            if (!response.getStatus()) {
                status = false;
                 IncidentManagementUtil.log(Level.SEVERE, "JIRA Cloud Ticket deletion failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
            }
        } catch (Exception e) {
            status = false;
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while JIRA Cloud Ticket Deletion : ", e);
        }
        return status;
    }

    public JSONObject updateTicket(String ticketID, JSONObject change ,Boolean processResponse){
        return null;
    }

    /**
     * Encodes the body as UTF-8 from the expanded ticket text, not the templates. Returns null if
     * building fails, and that null is then set as the POST entity.
     */
    private StringEntity getBodyEntity() {
        try {
            return new StringEntity(getBodyContent(this.projectName, this.issueType, this.ticket_subject, this.ticket_message), "UTF-8");
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.getBodyEntity Method : ", e);
            return null;
        }
    }

    /**
     * Prefers a header value the adapter already holds; otherwise it builds Basic credentials from
     * emailId and apikey and stores them back on the adapter for later calls. Returns null if
     * building throws.
     */
    private String getAuthentication() {
        String authentication = null;
        try {
            authentication = incidentManagementTicketDetailsAdapter != null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
            authentication = authentication == null ? AuthenticationUtil.getBasicAuth(this.emailId, this.apikey) : authentication;
            if (incidentManagementTicketDetailsAdapter != null) {
                incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while JIRA Cloud Basic Authentication : ", e);
        }
        return authentication;
    }

    /**
     * Order matters: testConnection copies the request into the fields first, so getRowMap then
     * reads the request's values. The test outcome goes to saveConfigurationInDb together with the
     * row.
     */
    public JSONObject saveConfiguration(JSONObject request , ADSResourceBundle rb) throws Exception{
        JSONObject testConnectionResponse = testConnection(request , rb);
        return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "JIRA_SERVICE_DESK_CLOUD");
    }

    /**
     * The stored configuration is looked up by the tool identifier "JIRA_SERVICE_DESK_CLOUD";
     * saveConfiguration writes under the same identifier.
     */
    private DataObject getConfigDO() throws Exception{
        return IncidentManagementUtil.getConfigDO("JIRA_SERVICE_DESK_CLOUD");
    }

    /**
     * Stores the unexpanded templates inside BODY_FIELDS so macros can be filled per ticket later,
     * and stores SERVER_NAME with the suffix added back.
     */
    private Map<String,Object> getRowMap(){
        Map<String, Object> rowMap = new HashMap<>();
        rowMap.put("SERVER_NAME",this.host + ".atlassian.net");
        rowMap.put("PORT",this.port);
        rowMap.put("PROTOCOL",this.protocol);
        rowMap.put("USERNAME",this.emailId);
        rowMap.put("PASSWORD",this.apikey);
        rowMap.put("AUTHENTICATION","Basic");
        rowMap.put("AUTH_TOKENS",null);
        rowMap.put("CONTENT_TYPE","application/json; charset=utf-8");
        rowMap.put("API_URL","/rest/api/3/issue");
        rowMap.put("BODY_FIELDS",getBodyContent());
        return rowMap;
    }

    /**
     * Uses the templates; getBodyEntity calls the four-argument overload with the expanded text
     * instead.
     */
    private String getBodyContent(){
        return getBodyContent(this.projectName, this.issueType , this.subject , this.message);
    }

    /**
     * Produces
     * {"fields":{"project":{"key":P},"summary":S,"issuetype":{"name":I},"description":{"type":"doc","version":1,"content":[{"type":"paragraph","content":[{"type":"text","text":M}]}]}}}.
     * org.json drops a key whose value is null, so a null argument leaves that key out.
     */
    private String getBodyContent(String projectName, String issueType , String subject , String message ){
        JSONObject body =  new JSONObject();
        JSONObject fields = new JSONObject();
        JSONObject inner = new JSONObject();
        JSONArray tempArray = new JSONArray();

        inner.put("key", projectName);
        fields.put("project", inner);
        fields.put("summary",subject);
        // Each reassignment starts a fresh object; the earlier one is already attached, so reusing
        // the variable does not change it.
        inner = new JSONObject();
        inner.put("name",issueType);
        fields.put("issuetype", inner);
        inner = new JSONObject();
        inner.put("text",message);
        inner.put("type","text");
        tempArray.put(inner);
        inner  = new JSONObject();
        inner.put("type","paragraph");
        inner.put("content",tempArray);
        tempArray = new JSONArray();
        tempArray.put(inner);
        inner  = new JSONObject();
        inner.put("type","doc");
        inner.put("version",1);
        inner.put("content",tempArray);
        fields.put("description",inner);
        body.put("fields", fields);
        return body.toString();
    }
    /**
     * Re-tests the stored settings: the null request keeps the values setConfigDetails loaded, and
     * the result is written back to the row as CONNECTION_STATUS. With no stored row nothing is
     * written, but the test still runs on the current fields.
     */
    public boolean testConnection(ADSResourceBundle rb) throws Exception {
        DataObject dobj = getConfigDO();
        setConfigDetails(dobj);
        JSONObject response  = testConnection(null , rb);
        boolean connectionStatus = response.getBoolean("STATUS");
        if (dobj != null && !dobj.isEmpty()&& dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("CONNECTION_STATUS", connectionStatus);
            dobj.updateRow(r);
            IncidentManagementUtil.updateConfigDO(dobj);
        }
        return connectionStatus;
    }

    /**
     * Both TICKET_ID and user_id must be present, since getString and getLong throw on a missing
     * key. Unlike createTicket, the settings are reloaded on every call.
     */
    public JSONObject getTicket(JSONObject requestBody , DataObject dataObject){
        String ticketID = requestBody.getString("TICKET_ID");
        this.userId = requestBody.getLong("user_id");
        setConfigDetails(dataObject);
        return getTicket(ticketID);
    }

    /**
     * One GET with no content type and no retries. A failed status goes through
     * processErrorResponse; if that throws, the catch returns TICKET_FETCH_FAILED.
     */
    public JSONObject getTicket(String ticketID) {
        JSONObject responseJson = null;
        try {
            URL serverUrl = new URL(this.protocol, this.host + ".atlassian.net", this.port, "/rest/api/3/issue/$ID".replace("$ID", ticketID));
            HttpGet method = new HttpGet(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            String data = response.getResponse();
            if (response.getStatus()) {
                IncidentManagementUtil.log(Level.FINE, "JIRA Cloud Ticket Details Fetched Successfully");
                responseJson = processResponse(data, true);
            } else {
                IncidentManagementUtil.log(Level.SEVERE, "JIRA Cloud Ticket Details Fetch failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
                responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.getTicket : ", e);
            responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
        }
        return responseJson;
    }

    /**
     * Turns an issue JSON into a list of key, display_key and value entries, wrapped as
     * integration_data with STATUS success. Any exception is logged and rethrown wrapped.
     */
    public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception {
        JSONObject fullTicketDetails = new JSONObject();
        try {
            JSONArray ticketDetailsArray = new JSONArray();
            JSONArray ticketDetailsResolvedArray = new JSONArray();
            List<JSONObject> ticketDetailsBody = new ArrayList<>();

            JSONObject responseJson = new JSONObject(data);
            String ticketID = responseJson.optString("id");
            String key = responseJson.optString("key");
            // "ABC-12" gives "ABC"; an empty key splits into one empty string, so the project key
            // is "".
            String projectKey = key.split("-")[0];
            // The creation reply carries only id and key, so the full issue is fetched by id; a
            // GET reply already has "fields".
            if (!responseJson.has("fields") && ticketID.length() > 0) {
                responseJson = getAllDetailsInTicket(ticketID);
            }
            // getAllDetailsInTicket returns null on a failed status; then no field entries are
            // added, yet the result still reports success with an empty details list.
            JSONObject ticketData = responseJson != null ? responseJson.optJSONObject("fields") : null;
            if (ticketData != null) {
                JSONObject ticketField = new JSONObject().put("key", "ticket_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage()).put("value", ticketID);
                ticketDetailsBody.add(ticketField);

                ticketField = new JSONObject().put("key", "ticket_key").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_KEY.getMessage()).put("value", key);
                ticketDetailsBody.add(ticketField);

                JSONObject temp = ticketData.optJSONObject("project");
                // optString returns "" when the nested name is missing, while a missing parent
                // object gives null.
                String projectName = temp == null ? null : temp.optString("name");
                ticketField = new JSONObject().put("key", "project").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PROJECT.getMessage()).put("value", projectName);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("creator");
                String timeZone = temp == null ? null : temp.optString("timeZone");
                ticketField = new JSONObject().put("key", "time_zone").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_TIMEZONE.getMessage()).put("value", timeZone);
                ticketDetailsBody.add(ticketField);

                // Both timestamps go through convertJIRATimeToNormalTime; a missing value is
                // passed as "".
                String createdTime = IncidentManagementUtil.convertJIRATimeToNormalTime(ticketData.optString("created"));
                ticketField = new JSONObject().put("key", "created_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage()).put("value", createdTime);
                ticketDetailsBody.add(ticketField);

                String lastUpdatedTime = IncidentManagementUtil.convertJIRATimeToNormalTime(ticketData.optString("updated"));
                ticketField = new JSONObject().put("key", "last_updated_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage()).put("value", lastUpdatedTime);
                ticketDetailsBody.add(ticketField);

                String subject = ticketData.optString("summary");
                ticketField = new JSONObject().put("key", "subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value", subject);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("status");
                String statusName = temp == null ? null : temp.optString("name");
                ticketField = new JSONObject().put("key", "status").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value", statusName);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("priority");
                String priorityName = temp == null ? null : temp.optString("name");
                ticketField = new JSONObject().put("key", "priority").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value", priorityName);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("reporter");
                String reporterName = temp == null ? null : temp.optString("displayName");
                ticketField = new JSONObject().put("key", "reporter").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_REPORTER.getMessage()).put("value", reporterName);
                ticketDetailsBody.add(ticketField);

                temp = ticketData.optJSONObject("assignee");
                String assigneeName = temp == null ? null : temp.optString("displayName");
                ticketField = new JSONObject().put("key", "assignee").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value", assigneeName);
                ticketDetailsBody.add(ticketField);

                // Only the first child's text of each top-level block is kept, and blocks are
                // joined with a trailing space. Two paragraphs "A" and "B" give "A B " before the
                // final trim, and a description with no text gives "".
                JSONObject mainDescriptionObj = ticketData.optJSONObject("description");
                JSONArray contentArray = mainDescriptionObj == null?null:mainDescriptionObj.optJSONArray("content");
                String description = "";
                if(contentArray!=null){
                    for (int content = 0; content < contentArray.length(); content++) {
                        JSONArray descriptionArr = contentArray.getJSONObject(content).optJSONArray("content");
                        description = description + (descriptionArr == null || descriptionArr.length()==0 ? "" : descriptionArr.getJSONObject(0).optString("text") + " ");
                    }
                }

                // Drop the trailing separator space, if any text was collected
                ticketField = new JSONObject().put("key", "description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value", description.isEmpty() ? description : description.substring(0, description.length() - 1));
                ticketDetailsBody.add(ticketField);
            }
            // Built as in the short path of createTicket, so an empty key yields empty KEY and ID
            // parts.
            String resourceURL = "https://$DOMAIN/jira/servicedesk/projects/$KEY/queues/custom/2/$ID".replace("$DOMAIN", this.host + ".atlassian.net").replace("$KEY", projectKey).replace("$ID", key);
            JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL , this.tool_id);
            // Fills both arrays from the collected entries; the resolved array is attached below
            // only when isResolvedKeysNeeded is true, as getTicket requests.
            IncidentManagementUtil.addTicketResponseData(ticketDetailsArray, ticketDetailsResolvedArray, ticketDetailsBody, isResolvedKeysNeeded, this.userId);
            ticketInfoDetails.put("details", ticketDetailsArray.toString());
            if (isResolvedKeysNeeded) {
                ticketInfoDetails.put("details_resolved_arr", ticketDetailsResolvedArray.toString());
            }
            fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
            fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
            return fullTicketDetails;
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while processing JIRA Cloud Ticket response : ", e);
            throw new Exception(e);
        }
    }

    /**
     * Returns null when the reported status is false, rather than throwing; only exceptions are
     * rethrown, wrapped.
     */
    public JSONObject getAllDetailsInTicket(String ticketID) throws Exception {
        JSONObject responseJson = null;
        try {
            URL serverUrl = new URL(this.protocol, this.host + ".atlassian.net", this.port, "/rest/api/3/issue/$ID".replace("$ID", ticketID));
            HttpGet method = new HttpGet(serverUrl.toString());
            IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
            IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);
            String data = response.getResponse();
            if (response.getStatus()) {
                responseJson = new JSONObject(data);
            } else {
                IncidentManagementUtil.log(Level.SEVERE, "JIRA Cloud fetching ticket details failed in getAllDetailsInTicket method....Ticket details fetch Call Response : {0}", data);
            }
            return responseJson;
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while getting JIRA Cloud Ticket Details : ", e);
            throw new Exception(e);
        }
    }

    /**
     * Picks a message by content type: for JSON, the first errorMessages entry, or else the
     * errors' issuetype and project texts joined. For example, errors {"project":"X"} give "X".
     * Plain text is trimmed; for HTML, authentication markers or a 404 page's first h1 text are
     * used.
     */
    public JSONObject processErrorResponse(String data, int statusCode , String contentType) throws Exception{
        String message    = "";
        String tempMsg = data;
        try {
            if(contentType != null && contentType.contains("application/json")){
                JSONObject responseJson = new JSONObject(data);
                JSONArray errorMessages = responseJson.optJSONArray("errorMessages");
                JSONObject error  = responseJson.optJSONObject("errors");
                if(errorMessages != null && errorMessages.length() > 0) {
                    Object errorMsg = errorMessages.opt(0);
                    message = (errorMsg != null) ? errorMsg.toString() : message;
                } else if (error != null){
                    message = error.optString("issuetype");
                    message = message + error.optString("project");
                 }
            } else if (contentType != null && contentType.contains("text/plain")){
                message = data.trim();
            } else if (contentType != null && contentType.contains("text/html")) {
                if (tempMsg.contains("AUTHENTICATION_DENIED") || tempMsg.contains("AUTHENTICATED_FAILED")) {
                    message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
                } else if (statusCode == 404) {
                    if(tempMsg.contains("<h1>") && tempMsg.contains("</h1>")){
                        // Takes the text between the first "<h1>" and the first "</h1>", skipping
                        // the four characters of the opening tag.
                        message = tempMsg.substring(tempMsg.indexOf("<h1>") + 4, tempMsg.indexOf("</h1>"));
                    }
                }
            }
            IncidentManagementUtil.log(Level.SEVERE, "Ticket Error Message : {0}", message);
            // Known remote texts are swapped for localized status messages; any other text is kept
            // as is.
            message = getProperMessage(message);
            // With no usable text, this throws; the catch below wraps it again, so callers see an
            // exception instead of a JSON result.
            if (message.length() == 0) {
                 IncidentManagementUtil.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType});
                throw new Exception("No Cause for ticket failure found");
            }
            // This overload takes the HTTP status code, unlike the creation-failure calls that
            // pass only a message.
            return IncidentManagementUtil.getExceptionMessageForTicket(statusCode, message, null);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in JIRAServiceDeskCloudManager.processErrorResponse method : ", e);
            throw new Exception(e);
        }
    }

    public JSONObject processErrorResponse(String data, int statusCode , String contentType , Header[] headers) throws Exception{
        return null;
    }

    /**
     * Maps three exact remote texts to localized statuses and returns any other text unchanged.
     * The argument must not be null, because a switch on a null String throws.
     */
    public String getProperMessage(String message) {
        switch(message) {
            case "Page unavailable":
              message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_SERVER_NOT_REACHABLE.getMessage();
              break;
            case "Specify an issue type":
              message = IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.JIRA_VALID_ISSUE_TYPE.getMessage();
              break;
            case "Basic authentication with passwords is deprecated.  For more information, see: https://developer.atlassian.com/cloud/confluence/deprecation-notice-basic-auth/":
              message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_AUTHENTICATION_FAILED.getMessage();
              break;
            default:
              break;
        }
        return message;
    }
}
