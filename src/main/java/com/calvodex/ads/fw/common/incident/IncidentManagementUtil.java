package com.calvodex.ads.fw.common.incident;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementClientStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus.IncidentManagementServerStatus;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The IncidentManagementUtil hold all the methods which is basically the exposed to other modules.
 */
public class IncidentManagementUtil implements IncidentManagementConstants {

    /**
     * This field stores the i18n keys of the common ticket fields
     *
     * FIELDS:
     * {
     * "PRIORITY":"ads.common.priority",
     * "IMPACT":"ads.common.impact",
     * "URGENCY":"ads.common.urgency",
     * "ASSIGNEE":"ads.common.assignee"
     * }
     */
    public static final JSONObject FIELDS = new JSONObject().put("PRIORITY", "ads.common.priority")
                                                            .put("IMPACT", "ads.common.impact")
                                                            .put("URGENCY", "ads.common.urgency")
                                                            .put("ASSIGNEE", "ads.common.assignee");

    /**
     * All log overloads below go through this one logger, so level filtering configured for this
     * class name applies to every ticketing message.
     */
    private static final Logger LOGGER = Logger.getLogger(IncidentManagementUtil.class.getName());

    /**
     * To log the messages
     *
     * @param msg
     * @param params
     */
    public static void log(String msg, String params) {
        // With the String overload the text is the only {0} parameter; a String array reaching
        // this overload would not be spread across {0}, {1}.
        LOGGER.log(Level.INFO, msg, params);
    }

    /**
     * To log the messages
     *
     * @param msg
     * @param params
     */
    public static void log(String msg, Object[] params) {
        // Elements fill the {0}, {1} placeholders in order.
        LOGGER.log(Level.INFO, msg, params);
    }

    /**
     * To log the messages
     *
     * @param msg
     * @param exp
     */
    public static void log(String msg, Exception exp) {
        // The exception is attached as the thrown cause, not formatted into msg.
        LOGGER.log(Level.INFO, msg, exp);
    }

    /**
     * To log the messages
     *
     * @param msg
     */
    public static void log(String msg) {
        LOGGER.log(Level.INFO, msg);
    }

    /**
     * To log the messages
     *
     * @param level  The Logging Level
     * @param msg    The log message
     * @param params object to be passed
     */
    public static void log(Level level, String msg, String params) {
        LOGGER.log(level, msg, params);
    }

    /**
     * To log the messages
     *
     * @param level  The Logging Level
     * @param msg    The log message
     * @param params object to be passed
     */
    public static void log(Level level, String msg, Object[] params) {
        LOGGER.log(level, msg, params);
    }

    /**
     * To log the messages
     *
     * @param level  The Logging Level
     * @param msg    The log message
     * @param params object to be passed
     */
    public static void log(Level level, String msg, Object params) {
        // Needed so non-String, non-array values bind as the single {0} parameter.
        LOGGER.log(level, msg, params);
    }

    /**
     * To log the messages
     *
     * @param level The Logging Level
     * @param msg   The log message
     * @param exp   object to be passed
     */
    public static void log(Level level, String msg, Exception exp) {
        LOGGER.log(level, msg, exp);
    }

    public static void log(Level level, String msg) {
        LOGGER.log(level, msg);
    }


    /**
     * This method is used to get the input data from the user for save configuration and calls test connection. Depending on
     * test connection status this method saves the config data to the table.
     * @param inputJSON          the basic fields for saving configuration
     * @param managerImpl Implementation of interface of particular Incident management center
     * @return
     */
    public static JSONObject saveConfiguration(IncidentManagementInterface managerImpl, JSONObject inputJSON, ADSResourceBundle rb) throws Exception {
        // Stays empty apart from STATUS and MESSAGE on failure; the success branch replaces it
        // with the DB result.
        JSONObject response = new JSONObject();
        // The connection is tested with the submitted input before anything is saved, so a failing
        // configuration is never stored.
        JSONObject testConnectionResponse = TicketingToolsHandlerUtils.testConnection(managerImpl, inputJSON, rb);
        if (!testConnectionResponse.getBoolean("STATUS")) {
            response.put("STATUS", "CONNECTION_FAILED");
            // A null default means MESSAGE is omitted from the response when the test gave none,
            // since JSONObject drops null values.
            response.put("MESSAGE", testConnectionResponse.optString("MESSAGE", null));
        } else {
            // The post-save hook runs only after a successful save and receives the saved result.
            response = TicketingToolsDBUtil.saveConfigurationInDb(managerImpl.getRowMap(), managerImpl.getToolName(), response);
            managerImpl.handlePostSuccessfulConfiguration(response);
        }
        return response;
    }

    /**
     * This method gets the stored configuration for the particular ticketing tool,
     * tests the connection with it and updates the connection status.
     *
     * @return Connection Status wether connection establishment succeded or not
     * @throws Exception
     */
    public static boolean testConnection(IncidentManagementInterface managerImpl, ADSResourceBundle rb) throws Exception {
        // Returns false without touching the DB when no configuration row exists for this tool.
        DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(managerImpl.getToolName());
        boolean connectionStatus = false;

        if (configDataObject != null && !configDataObject.isEmpty() && configDataObject.containsTable("ADSIncidentToolConfiguration")) {

            // The manager must be filled with the stored configuration first, because
            // testConnection is then called with null input and relies on that state.
            TicketingToolsHandlerUtils.populateAndSetNecessaryFields(managerImpl, configDataObject,TicketingToolsHandlerUtils.getTicketHandlerObj(),null,null);

            JSONObject response = TicketingToolsHandlerUtils.testConnection(managerImpl, null, rb);
            connectionStatus = response.getBoolean("STATUS");
            // The stored status is rewritten on every check, so a passing test also clears an
            // earlier failure.
            TicketingToolsDBUtil.updateConnectionStatus(configDataObject, connectionStatus);
        }

        return connectionStatus;
    }

    /**
     * This method is used to handle incoming alerts call with the configured ticketing tool
     * @return response IncidentTicketResponse
     */
    public static IncidentTicketResponse createTicket(JSONObject specificAlarmDetailsJSON, int noOfRetries) {
        // On any exception an empty default response is returned instead of a throw.
        IncidentTicketResponse response = new IncidentTicketResponse();
        try {
            // Null manager and tool name make the full overload resolve both from the
            // configuration; zero here is replaced by the caller's retry count.
            response = createTicket(null, null, noOfRetries, TicketingToolsDBUtil.getConfigDO(null, null), specificAlarmDetailsJSON, "", null, false, null);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementUtil.createTicket method : ", exp);
        }
        return response;
    }

    public static JSONObject createTicket(JSONObject specificAlarmDetailsJSON, String uniqueIntegrationId, IncidentManagementTicketDetailsAdapter adapterClass, DataObject configDataObject, Boolean needToSendRequest, JSONObject additionalFields) {
        // Zero retries are passed, so this entry point makes a single attempt.
        IncidentTicketResponse response = createTicket(null, null, 0, configDataObject, specificAlarmDetailsJSON, uniqueIntegrationId, adapterClass, needToSendRequest, additionalFields);
        return response.getResponseJSON();
    }

    /**
     * This method is used to handle incoming alerts call
     *
     * @param specificAlarmDetailsJSON
     *            JSON object of Specific_Alarm_Details object
     * @param integrationUniqueID
     *            Unique ID of integration
     * @param needToSendRequest
     *            Boolean value passed on to the tool's createTicket call
     * @param additionalFields
     *            additionalFields which need to be added in request body during create api call.
     * @return response IncidentTicketResponse
     */
    public static IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, String toolName,
                                                                        int noOfRetries, DataObject configDataObject, JSONObject specificAlarmDetailsJSON,
                                                                        String integrationUniqueID, IncidentManagementTicketDetailsAdapter adapterClass, Boolean needToSendRequest, JSONObject additionalFields){
        // Returned unchanged when the configuration is null or empty, so callers get a default
        // response rather than null.
        IncidentTicketResponse response = new IncidentTicketResponse();
        try {
            if (configDataObject != null && !configDataObject.isEmpty()) {
                // Without a supplied adapter the globally registered ticket handler is used.
                adapterClass = adapterClass == null? TicketingToolsHandlerUtils.getTicketHandlerObj() : adapterClass;
                // Resolved only when both are null; passing just one leaves the other as given.
                if(managerImpl == null && toolName == null){
                    // Only the first tool mapping row is read, so one configured tool is assumed.
                    Row r = configDataObject.getRow("ADSIncidentManagementCenter", configDataObject.getFirstRow("ADSIncidentToolVsConfig"));
                    toolName = (String) r.get("TOOL_NAME");
                    managerImpl = TicketingToolsDBUtil.getIncidentManagementInterfaceObj(r);
                }

                TicketingToolsHandlerUtils.populateAndSetNecessaryFields(managerImpl, configDataObject, adapterClass,additionalFields, specificAlarmDetailsJSON);

                response = managerImpl.createTicket(managerImpl, noOfRetries, needToSendRequest);
                JSONObject responseJson = response.getResponseJSON();
                // Stores the enum constant, not its message string, under STATUS.
                responseJson.put("STATUS", response.getStatus() ? IncidentManagementServerStatus.STATUS_SUCCESS : IncidentManagementServerStatus.TICKET_CREATION_FAILED);

                // setting integration data which needs to be resolved to display in client
                if (managerImpl.getIsMessageNeedsToBeResolved() && !response.getStatus()) {
                    // integration_data is held as a serialized string, so it is parsed, changed
                    // and written back as a string.
                    JSONObject integrationData = new JSONObject(responseJson.get("integration_data").toString());
                    String error = integrationData.optString("error", null);

                    if(error != null) {
                        JSONObject errorDetails = new JSONObject(error);
                        // The error's display_key holds an i18n key on entry and the resolved text
                        // on exit, so this step must not run twice on one response.
                        String displayKey = errorDetails.getString("display_key");
                        String errorValue = TicketingToolsHandlerUtils.getResolvedMessage(displayKey);
                        errorDetails.put("display_key", errorValue);

                        integrationData.put("error", errorDetails.toString());
                        responseJson.put("integration_data", integrationData.toString());
                    }
                }

                // setting needed request body.
                JSONObject requestBody = new JSONObject();
                requestBody.put("integration_unique_id", integrationUniqueID);
                requestBody.put("integration_tool", toolName);
                requestBody.put("integration_type", "TICKETING_TOOL");
                // Stored as a string so the adapter can later tell which integration and tool
                // raised the ticket.
                responseJson.put("TICKET_REQUEST_BODY", requestBody.toString());

                response.setResponseJSON(responseJson);
            }
        }
        catch (DataAccessException exp){
            LOGGER.log(Level.SEVERE, "DataAccessException occurred in IncidentManagementUtil.createTicket method : ", exp);
        }
        catch (ClassNotFoundException exp){
            LOGGER.log(Level.SEVERE, "ClassNotFoundException occurred in IncidentManagementUtil.createTicket method : ", exp);
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.createTicket method : ", exp);
        }
        return response;
    }

    /**
     * Method to fetch ticket details
     *
     * @param requestBody TOOL_ID, TICKET_ID, IS_UPDATE_NEEDED
     * @return ticket details
     */
    public static JSONObject getTicketDetails(JSONObject requestBody) {
        JSONObject responseJson = null;
        try {
            Boolean needToUpdateTicket = Boolean.FALSE;
            // Absent IS_UPDATE_NEEDED defaults to true, so stored ticket details are refreshed
            // unless a caller opts out.
            Boolean isUpdateNeeded = requestBody.optBoolean("IS_UPDATE_NEEDED", Boolean.TRUE);
            Long toolID = requestBody.getLong("TOOL_ID");

            IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = TicketingToolsHandlerUtils.getTicketHandlerObj();
            // Null user id fetches the configuration without a per-user filter.
            DataObject dataObject = incidentManagementTicketDetailsAdapter.getUserTicketConfigData(null);
            if (dataObject == null || dataObject.isEmpty()) {
                // Tool config is not available
                return responseJson;
            }

            Row r = dataObject.getRow("ADSIncidentManagementCenter", dataObject.getFirstRow("ADSIncidentToolVsConfig"));
            Long configuredToolId = (Long)r.get("TOOL_ID");
            String ticketDetailsResolved = null;
            // Tool mismatch check
            if (!TicketingToolsHandlerUtils.toolMismatch(toolID,configuredToolId)) {
                IncidentManagementInterface managerImpl = TicketingToolsDBUtil.getIncidentManagementInterfaceObj(r);

                // Asks the tool to add resolved display values, returned in details_resolved_arr.
                requestBody.put("RESOLVED_KEYS_NEEDED",true);
                TicketingToolsHandlerUtils.populateAndSetNecessaryFields(managerImpl, dataObject, incidentManagementTicketDetailsAdapter, requestBody, null);

                responseJson = managerImpl.getTicket(managerImpl, requestBody.getString("TICKET_ID"), 0);

                JSONObject ticketIntegrationData = new JSONObject(responseJson.getString("integration_data"));


                // Compared by reference against the enum constant, so a STATUS stored as its
                // string would not match.
                if (IncidentManagementServerStatus.STATUS_SUCCESS == responseJson.opt("STATUS")) {
                    // The resolved array is removed before storage so only raw details are
                    // persisted, then put back as details for the caller.
                    ticketDetailsResolved = (String) ticketIntegrationData.remove("details_resolved_arr");
                    responseJson.put("integration_data", ticketIntegrationData.toString());
                    needToUpdateTicket = Boolean.TRUE;
                } else {
                    TicketingToolsResponseHandlerUtils.getResolvedTicketErrorData(responseJson);

                    int statusCode = (new JSONObject(ticketIntegrationData.getString("error")).optInt("status_code"));

                    // A 404 from the tool also triggers the update, so the adapter can record that
                    // the ticket no longer exists.
                    if (statusCode == 404) {
                        needToUpdateTicket = Boolean.TRUE;
                    }

                }

                if (needToUpdateTicket && isUpdateNeeded) {
                    incidentManagementTicketDetailsAdapter.updateTicketDetails(responseJson, requestBody);
                }

                if (ticketDetailsResolved != null) {
                    ticketIntegrationData.put("details", ticketDetailsResolved);
                    responseJson.put("integration_data", ticketIntegrationData.toString());
                }

            } else {
                // Tool mismatch message
                responseJson = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(7425,IncidentManagementClientStatus.TOOL_MISMATCH_MESSAGE.getMessage(), null);
                TicketingToolsResponseHandlerUtils.getResolvedTicketErrorData(responseJson);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getTicketDetails method : ", ex);
        }
        return responseJson;
    }

    /**
     * To update the given property (KEY) of the ticket with the given VALUE
     *
     * @param managerImpl   Implementation of interface of particular Incident management center
     * @param configDataObject  to get details
     * @param requestBody
     * @return response JSONObject
     */
    public static JSONObject updateTicket(IncidentManagementInterface managerImpl, DataObject configDataObject, JSONObject requestBody, JSONObject additionalFields) {
        // Configuration is loaded into the manager first; the ticket handler argument is null
        // here.
        TicketingToolsHandlerUtils.populateAndSetNecessaryFields(managerImpl, configDataObject,null,additionalFields,null);
        String updateProperty = requestBody.getString("KEY");
        String valueToBeUpdated = requestBody.getString("VALUE");
        // The ticket id is read from lowercase id, unlike the uppercase KEY and VALUE; missing
        // keys throw from getString.
        String ticketID = requestBody.getString("id");
        return managerImpl.updateTicket(managerImpl,ticketID  ,updateProperty,valueToBeUpdated );
    }

    /**
     * Methode to add new comment for a ticket
     * @param dataObject Ticket configuration details
     * @param managerImpl   Implementation of interface of particular Incident management center
     * @param ticketId Ticket ID
     * @param comment Comment content for the ticket
     */
    public static void addComment(DataObject dataObject, IncidentManagementInterface managerImpl, String ticketId, String comment){
        try{
            // Errors are logged and swallowed, so callers cannot tell whether the comment was
            // added.
            TicketingToolsHandlerUtils.populateAndSetNecessaryFields(managerImpl, dataObject,null,null,null);
            TicketingToolsAPIHandlingUtil.addComment(managerImpl,ticketId,comment);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.addComment method: ", e);
        }
    }

    /**
     * This method is used to fetch the list of all properties needed for selecting the default properties
     * @param managerImpl Implementation of interface of particular Incident management center
     * @return list of properties
     */
    public static JSONObject getDefaultPropertiesList(IncidentManagementInterface managerImpl) {
        JSONObject defaultProperties = new JSONObject();
        try {
            DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(managerImpl.getToolName());
            TicketingToolsHandlerUtils.populateAndSetNecessaryFields(managerImpl, configDataObject, null, null, null);
            // Maps each needed property to the API used to fetch it; all are fetched together
            // below.
            Map<String, String> neededProperties = managerImpl.getDefaultPropertiesAPI();

            // Lets previously saved choices be marked in the fresh list from the tool.
            JSONObject selectedProperties = TicketingToolsDBUtil.getSelectedDefaultProperties(configDataObject);
            Map<String, IncidentTicketResponse> result = TicketingToolsAPIHandlingUtil.getData(managerImpl, neededProperties);
            defaultProperties = managerImpl.processDefaultPropertiesResponse(managerImpl, result, selectedProperties);

            // A response without DEFAULT_PROPERTIES is treated as a failure even when no exception
            // occurred.
            if (!defaultProperties.has("DEFAULT_PROPERTIES")) {
                defaultProperties.put("STATUS", IncidentManagementServerStatus.DEFAULT_PROPS_FETCH_FAILED);
            } else {
                defaultProperties.put("STATUS", IncidentManagementServerStatus.STATUS_SUCCESS);
            }
        } catch (Exception e) {
            defaultProperties.put("STATUS",IncidentManagementServerStatus.DEFAULT_PROPS_FETCH_FAILED);
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getDefaultPropertiesList method: ", e);
        }
        return defaultProperties;
    }

    /**
     * This method is used to save the default properties needed for the corresponding ticketing tool
     * @param managerImpl Implementation of interface of particular Incident management center
     * @param defaultProperties JSON of default properties to save
     * @return the status of db save
     * @throws Exception
     */
    public static boolean saveDefaultPropertiesList(IncidentManagementInterface managerImpl, JSONObject defaultProperties) throws Exception {
        // Saved straight to the configuration without contacting the tool or checking values here.
        DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(managerImpl.getToolName());
        return TicketingToolsDBUtil.saveDefaultPropertiesList(defaultProperties, configDataObject);
    }

    public static DataObject updateConfigDO(DataObject dobj) throws Exception {
        return TicketingToolsDBUtil.updateConfigDO(dobj);
    }

    public static DataObject getConfigDO(String toolName) throws Exception {
        return TicketingToolsDBUtil.getConfigDO(toolName);
    }

    public static void deletePreviousIncidentConfiguration(Long configID) {
        TicketingToolsDBUtil.deletePreviousIncidentConfiguration(configID);
    }

    public static String getTestMessage(ADSResourceBundle rb) {
        return TicketingToolsHandlerUtils.getTestMessage(rb);
    }

    public static String getTestSubject(ADSResourceBundle rb) {
        return TicketingToolsHandlerUtils.getTestSubject(rb);
    }

    public static String getProductName(ADSResourceBundle rb) {
        return TicketingToolsHandlerUtils.getProductName(rb);
    }

    public static String getSDPODDataCenter(String serverName) {
        return ServiceDeskPlusUtil.getSDPODDataCenter(serverName);
    }

    public static String getSDPODURL(String dataCenter) {
        return ServiceDeskPlusUtil.getSDPODURL(dataCenter);
    }

    public static String getSDPODProtocol(String dataCenter) {
        // HTTP is chosen only when the target data center matches the one from
        // CommonUtil.getDataCenter(); every other center gets HTTPS.
        if (dataCenter.equalsIgnoreCase(CommonUtil.getDataCenter())) {
            return "HTTP";
        } else {
            return "HTTPS";
        }
    }

    public static String getAlarmsOneProtocol() {
        if ("US".equalsIgnoreCase(CommonUtil.getDataCenter())) {
            return "HTTP";
        } else {
            return "HTTPS";
        }
    }

}
