/*
 * Links incidents to tickets in the ticketing tool configured first in the database.
 * raiseNewTicket reads an incident's rows and asks the tool to create a ticket. It then stores the
 * incident-to-ticket row, pushes a non-default incident status through updateExistingTicket,
 * indexes the result and records a CREATE activity. updateExistingTicket maps an incident status
 * or severity ID to the tool's own value through a mapping table and sends it to the linked
 * ticket. It refuses when the connection is disabled or when the tool that created the ticket is
 * not the one configured now. getTicketDocIdForIncident fills in the indexed document ID on first
 * use, and every call reads the tool configuration fresh from the database.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IncidentTicketHandler {

    public String toolName;
    private static final Logger LOGGER = Logger.getLogger(IncidentTicketHandler.class.getName());

    /*This method is used to get the details of ticket based on the specified tool id and ticket id .*/
    public static JSONObject fetchExisitngTicketDetails(Long toolID, String ticketID, String indexName, String ticketDocID, Long userID, Locale locale, TimeZone timeZone, Boolean isUpdateNeeded){
        // Packs the arguments under the keys that IncidentManagementUtil.getTicketDetails reads.
        // With org.json, a null argument removes its key instead of storing null, so the lookup
        // sees that key as absent.
        JSONObject requestObj = new JSONObject();
        requestObj.put("TOOL_ID", toolID);
        requestObj.put("TICKET_ID", ticketID);
        requestObj.put("TICKET_DOC_ID", ticketDocID);
        requestObj.put("TICKET_INDEX", indexName);
        requestObj.put("user_id", userID);
        requestObj.put("locale", locale);
        requestObj.put("timezone", timeZone);
        requestObj.put("IS_UPDATE_NEEDED",isUpdateNeeded);
        return IncidentManagementUtil.getTicketDetails(requestObj);
    }

    /*This method is used to create a ticket for the incident in the configured ticketing tool*/

    public static JSONObject raiseNewTicket(JSONObject request) throws Exception{
        JSONObject createdTicket = new JSONObject();

        // When the connection is disabled, no database or tool call is made. The result is then a
        // client error built from the enable message.
        if(TicketingToolsHandlerUtils.isConnectionEnabled()) {

            DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(null, null);
            // The tool is the ADSIncidentManagementCenter row linked from the first
            // ADSIncidentToolVsConfig row, so only that first configured tool is ever used.
            Row configRow = configDataObject.getRow("ADSIncidentManagementCenter", configDataObject.getFirstRow("ADSIncidentToolVsConfig"));
            IncidentManagementInterface managerImpl = TicketingToolsDBUtil.getIncidentManagementInterfaceObj(configRow);
            String toolName = (String) configRow.get("TOOL_NAME");
            Long toolId = (Long) configRow.get("TOOL_ID");

            String toolDisplayKey = (String) configRow.get("TOOL_DISPLAY_KEY");
            String imgClass = (String) configRow.get("IMG_CLASS");

            // getLong throws when INCIDENT_ID is missing or not numeric, and that exception
            // reaches the caller because the method declares Exception.
            Long IncidentId = request.getLong("INCIDENT_ID");
            Locale locale = (Locale) request.get("locale");
            Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), IncidentId, QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get(IncidentDBUtil.getIncidentSelectQuery(null, criteria));

            // If the incident is not found, no ticket is created and the result carries only the
            // TOOL_NAME and IMG_CLASS set at the end.
            if (!dataObject.isEmpty() && dataObject.containsTable("ADSIncidents")) {

                JSONObject ticketDetailsObj = new JSONObject();
                Row incidentDetailsRow = dataObject.getFirstRow("ADSIncidents");
                ticketDetailsObj.put("SUBJECT", incidentDetailsRow.get("INCIDENT_NAME"));
                ticketDetailsObj.put("MESSAGE", incidentDetailsRow.get("INCIDENT_DESCRIPTION"));
                ticketDetailsObj.put("user_id", request.getLong("user_id"));
                ticketDetailsObj.put("timezone", request.get("timezone"));
                ticketDetailsObj.put("locale", request.get("locale"));
                ticketDetailsObj.put("NO_NEED_TO_RESOLVE_MACROS", true);
                ticketDetailsObj.put("RESOLVED_KEYS_NEEDED", true);

                // Severity is optional: without a severity row, the severity key is simply left
                // out of the ticket data.
                if (dataObject.containsTable("ADSIncidentSeverity")) {
                    Long currentIncidentSeverityID = (Long) dataObject.getFirstRow("ADSIncidentSeverity").get("SEVERITY_ID");
                    String ticketSeverity = IncidentDBUtil.getTicketSeverityFromIncidentSeverity(toolId, currentIncidentSeverityID);
                    ticketDetailsObj.put("severity", ticketSeverity);
                }
                IncidentManagementTicketDetailsAdapter adapterCls = TicketingToolsHandlerUtils.getTicketHandlerObj();
                adapterCls.setComponentName("INCIDENT_TICKET");
                managerImpl.setIsMessageNeedsToBeResolved(Boolean.TRUE);
                IncidentTicketResponse ticketResponse = IncidentManagementUtil.createTicket(managerImpl, toolName, 0, configDataObject, ticketDetailsObj, null, adapterCls, Boolean.TRUE, ticketDetailsObj);
                createdTicket = ticketResponse.getResponseJSON();
                // The raw request body is dropped before the response is indexed or returned.
                createdTicket.remove("TICKET_REQUEST_BODY");
                // integration_data is a JSON string nested inside the response, and getString
                // throws if it is absent.
                JSONObject ticketIntegrationData = new JSONObject(createdTicket.getString("integration_data"));

                if (!ticketResponse.getStatus()) {
                    // On failure the error, itself a JSON string, is tagged with LINK raiseTicket
                    // and written back as a string. No incident-to-ticket row is stored and
                    // nothing is indexed.
                    JSONObject error = (new JSONObject(ticketIntegrationData.getString("error"))).put("LINK", "raiseTicket");
                    ticketIntegrationData.put("error", error.toString());
                    createdTicket.put("integration_data", ticketIntegrationData.toString());
                } else {
                    // STATUS is taken out so it is not part of the indexed document, and it is put
                    // back as success after indexing. The ticket id is read only when the removed
                    // status matches success; otherwise a null identifier is stored.
                    Object status = createdTicket.remove("STATUS");
                    String ticketId = null;
                    if (status == IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS) {
                        ticketId = (new JSONObject(createdTicket.getString("integration_data"))).getString("id");
                    }
                    // The link row is persisted before the status sync, because
                    // updateExistingTicket returns null when the re-read incident lacks the
                    // ADSIncidentVsTicketIntegratedTool table.
                    DataObject dobj = new WritableDataObject();
                    Row incidentVsTicketRow = new Row("ADSIncidentVsTicketIntegratedTool");
                    incidentVsTicketRow.set("INCIDENT_ID",IncidentId);
                    incidentVsTicketRow.set("TICKET_IDENTIFIER", ticketId);
                    incidentVsTicketRow.set("TOOL_ID", toolId);
                    dobj.addRow(incidentVsTicketRow);
                    DBHandler.getPersistenceObject().update(dobj);
                    // The select query is expected to return an ADSIncidentStatus row with a
                    // non-null IS_DEFAULT; otherwise this step throws out of the method.
                    Row incidentStatusRow = dataObject.getFirstRow("ADSIncidentStatus");
                    Boolean incidentDefaultStatus = (Boolean) incidentStatusRow.get("IS_DEFAULT");
                    // Only a non-default incident status is pushed to the new ticket. The request
                    // mimics a client update, with KEY STATUS and VALUE {SERVER_VALUE: status id}.
                    if (!incidentDefaultStatus.booleanValue()){
                        JSONObject req = new JSONObject();
                        req.put("KEY", "STATUS");
                        req.put("VALUE", (new JSONObject()).put("SERVER_VALUE", incidentStatusRow.get("STATUS_ID")).toString());
                        // The incident is read again so the new link row is visible. Indexing is
                        // off because the ticket is indexed once below. When the update succeeds,
                        // its integration_data replaces the data from creation.
                        JSONObject requestObj = updateExistingTicket(DBHandler.getPersistenceObject().get(IncidentDBUtil.getIncidentSelectQuery(null, criteria)), req, IncidentId, Boolean.FALSE,ticketDetailsObj);
                        if(requestObj!=null) {
                            ticketIntegrationData = new JSONObject(requestObj.getString("integration_data"));
                        }
                    }
                    // details_resolved_arr is removed before indexing and restored under details
                    // afterwards. The indexed document therefore lacks it, while the returned one
                    // carries it.
                    String ticketDetailsResolved = (String) ticketIntegrationData.remove("details_resolved_arr");
                    createdTicket.put("integration_data", ticketIntegrationData.toString());
                    createdTicket.put("incident_integration_id", IncidentId);
                    // Each created ticket is indexed under a fresh random document ID.
                    createdTicket.put("integration_doc_id", UUID.randomUUID().toString());
                    createdTicket.put("is_integration_doc", true);
                    createdTicket.put("integration_tool", toolName);
                    createdTicket.put("integration_type", "TICKETING_TOOL");
                    String indexName = IncidentAdapterFactory.getIncidentTicketTabDataAdapter().indexTicketDataForIncident(createdTicket);
                    ticketIntegrationData.put("details", ticketDetailsResolved);
                    createdTicket.put("integration_data", ticketIntegrationData.toString());
                    createdTicket.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
                    createdTicket.put("TICKET_INDEX", indexName);
                    // The activity name is CREATE, the repository's separator, then
                    // INCIDENT_TICKET. It is saved with the current time, the requesting user and
                    // the tool name localized for the request locale.
                    String activityName = IncidentActivityRepository.IncidentActivities.CREATE.name() + IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator() + "INCIDENT_TICKET";
                    IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(IncidentId, Long.valueOf(System.currentTimeMillis()), activityName, Long.valueOf(request.getLong("user_id")), null, I18N.getInstance().getBundle(locale).getString(toolName));

                }
            }
            // Set whenever the connection is enabled, whether creation succeeded or not. TOOL_NAME
            // here holds the display key, not the internal tool name.
            createdTicket.put("TOOL_NAME", toolDisplayKey);
            createdTicket.put("IMG_CLASS", imgClass);
        }else{
            LOGGER.log(Level.SEVERE,
                    "Failed to create ticket for incident since the ticketing tool connection status is disabled");
            createdTicket = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(7431,IncidentManagementStatus.IncidentManagementClientStatus.TICKET_ENABLE_MESSAGE.getMessage(),"enable");
        }
        return createdTicket;
    }


    /*This method is used to update a property of the ticket linked to the incident*/
    public static JSONObject updateExistingTicket(DataObject incidentDO, JSONObject request, Long incidentId) {
        // Default overload: the updated ticket is indexed and no additional fields are sent.
        return updateExistingTicket(incidentDO, request, incidentId, Boolean.TRUE,null);
    }

    /**
     * Returns null on every refusal or error: a disabled connection, no linked ticket, a tool
     * mismatch, no tool implementation, or any exception, which is logged and swallowed.
     * isIndexingNeeded controls whether the tool's response is written to the incident's ticket
     * document.
     */
    public static JSONObject updateExistingTicket(DataObject incidentDO, JSONObject request, Long incidentId, Boolean isIndexingNeeded, JSONObject additionalFields) {
        JSONObject ticketResponse = null;
        try {

            if(!TicketingToolsHandlerUtils.isConnectionEnabled()) {
                LOGGER.log(Level.SEVERE, "Failed to update ticket for incident since the ticketing tool connection status is disabled");
                return ticketResponse;
            }
            if (!incidentDO.containsTable("ADSIncidentVsTicketIntegratedTool")) {
                return ticketResponse;
            }
            Row adsIncidentVsTicketRow = incidentDO.getRow("ADSIncidentVsTicketIntegratedTool");
            String ticketID = (String) adsIncidentVsTicketRow.get("TICKET_IDENTIFIER");
            // The document ID is resolved before the tool check, so its write-back may happen even
            // when the update is then refused.
            String ticketDocId = getTicketDocIdForIncident(incidentId, incidentDO, adsIncidentVsTicketRow);
            Long configuredToolId = (Long) adsIncidentVsTicketRow.get("TOOL_ID");
            DataObject configDataObject = TicketingToolsDBUtil.getConfigDO(null, null);
            Row configRow = configDataObject.getRow("ADSIncidentManagementCenter", configDataObject.getFirstRow("ADSIncidentToolVsConfig"));
            Long currentToolId = (Long) configRow.get("TOOL_ID");

            if(TicketingToolsHandlerUtils.toolMismatch(currentToolId, configuredToolId)) {
                LOGGER.log(Level.SEVERE, "Failed to update ticket since the ticket created tool and currently configured ticketing tool mismatches");
                return ticketResponse;
            }

            IncidentManagementInterface managerImpl = TicketingToolsDBUtil.getIncidentManagementInterfaceObj(configRow);
            if (managerImpl != null) {
                // Any KEY other than SEVERITY, unknown keys included, is treated as a status
                // update.
                String updatePropertyKey = request.getString("KEY");
                boolean isStatusUpdate = true;
                String nameColumn = "INCIDENT_STATUS_ID";
                String tableName = "ADSIncidentStatusVsToolStatus";
                String valueColumn = "TOOL_STATUS";
                String idColumn = "TOOL_ID";
                if ("SEVERITY".equals(updatePropertyKey)) {
                    isStatusUpdate = false;
                    nameColumn = "INCIDENT_SEVERITY_ID";
                    tableName = "ADSIncidentSeverityVsToolSeverity";
                    valueColumn = "TOOL_SEVERITY";
                    idColumn = "TOOL_ID";
                }
                // VALUE may arrive as a JSON string or as an object, since toString followed by
                // parsing accepts both. Example: KEY SEVERITY with VALUE {"SERVER_VALUE":3} looks
                // up the ADSIncidentSeverityVsToolSeverity row with INCIDENT_SEVERITY_ID 3 and the
                // current TOOL_ID, then sends that row's TOOL_SEVERITY.
                JSONObject updatedValue = new JSONObject(request.get("VALUE").toString());
                Long newIdValue = updatedValue.getLong("SERVER_VALUE");
                Criteria incidentCriteria = new Criteria(Column.getColumn(tableName, nameColumn), newIdValue, QueryConstants.EQUAL);
                Criteria toolCriteria = new Criteria(Column.getColumn(tableName, idColumn), currentToolId, QueryConstants.EQUAL);

                DataObject severityOrStatusDO = null;

                if (isStatusUpdate) {
                    severityOrStatusDO = IncidentDBUtil.getIncidentVsTicketStatusDO(incidentCriteria.and(toolCriteria));
                } else {
                    severityOrStatusDO = IncidentDBUtil.getIncidentVsTicketSeverityDO(incidentCriteria.and(toolCriteria));
                }

                // If no mapping row exists for the value and tool, this step fails and the method
                // returns null through the catch.
                Row resultRow = severityOrStatusDO.getRow(tableName);
                String value = (String) resultRow.get(valueColumn);
                JSONObject ticketUpdate = new JSONObject();
                ticketUpdate.put("KEY", updatePropertyKey);
                ticketUpdate.put("VALUE", value);
                ticketUpdate.put("id", ticketID);

                // The tool receives the mapped tool value, not the incident ID, addressed to the
                // stored ticket identifier.
                ticketResponse = IncidentManagementUtil.updateTicket(managerImpl, configDataObject, ticketUpdate,additionalFields);
                // Indexing uses the document ID resolved earlier, which may be null if the ticket
                // was never indexed.
                if (ticketResponse != null && isIndexingNeeded) {
                    IncidentAdapterFactory.getIncidentTicketTabDataAdapter().updateTicketDataForIncident(incidentId, ticketResponse, ticketDocId);
                }
                return ticketResponse;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentTicketHandler.updateExistingTicket method: ", e);
        }
        return ticketResponse;
    }


    /*This method is used to get the ticket doc id of the incident, storing it
     * in the incident vs ticket row when it is not stored yet*/
    public static String getTicketDocIdForIncident(Long incidentID, DataObject incidentDetailsDO, Row incidentVsTicketRow)
            throws DataAccessException, BaseStatusCode {
        // A stored TICKET_DOC_ID wins, and the index is asked only when it is null. A found ID is
        // written back through the caller's incident object so later calls skip the lookup. If the
        // index has none, null is returned and nothing is written.
        String ticketDocId = (String) incidentVsTicketRow.get("TICKET_DOC_ID");
        if (ticketDocId == null) {
            ticketDocId = IncidentAdapterFactory.getIncidentTicketTabDataAdapter().getTicketDocIdForIncident(incidentID);
            if (ticketDocId != null) {
                incidentVsTicketRow.set("TICKET_DOC_ID", ticketDocId);
                // The changed row is marked in the caller's own DataObject, and that whole
                // incident object is then persisted.
                incidentDetailsDO.updateRow(incidentVsTicketRow);
                DBHandler.getPersistenceObject().update(incidentDetailsDO);
            }
        }
        return ticketDocId;
    }

}
