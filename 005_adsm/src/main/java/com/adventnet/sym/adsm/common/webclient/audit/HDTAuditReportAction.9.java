package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.sql.Connection;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditReportAction extends DispatchAction {

    /**
     * Builds one certification-history entry per certification task found for the object and adds
     * it to historyMap, keyed by the audit time as a string. The same map is returned. Any
     * exception is only printed, so the caller may get a map with just part of the entries added.
     */
    public static HashMap getCertificationHistory(HashMap historyMap, String guid, Long loginId, AdventNetResourceBundle rb, Format timeFormatter, String domainName) {

            org.json.JSONArray wfjsonArray;
            DataSet dataSet = null;
            Connection connection = null;
            Long id = null;
            try{
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
                // The task result rows may be stored under the directory GUID or under the Office
                // 365 object id, so both are matched when an O365 id exists.
                String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
                Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.OBJECT_ID), guid, 0);
                if(o365ObjectId != null && !o365ObjectId.isEmpty()) {
                  criteria = criteria.or(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.OBJECT_ID), o365ObjectId, 0));
                }
                subQuery.setCriteria(criteria);
                subQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"));
                ArrayList<String> objectIds = new ArrayList<String>();
                Row row1;
                DataObject dataObject = CommonUtil.getPersistence().get(subQuery);
                // Collects the UNIQUE_IDs of every matching result row. They are used as extra
                // keys in the next query, alongside the GUID.
                Iterator<Row> Iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
                while (Iterator.hasNext()) {
                   row1 = Iterator.next();
                   objectIds.add( row1.get("UNIQUE_ID").toString());
                }
                ArrayList<Long> auditTimes = new ArrayList<Long>();
                SelectQuery  query1 = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCObjectIDDetails"));
                query1.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "REQ_MONITOR_TASK_ID").distinct());
                query1.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"));
                Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0);
                // Matches detail rows stored under the GUID itself or under any of the UNIQUE_IDs
                // collected above.
                cri = cri.or(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "OBJECT_UNIQUE_ID"), objectIds.toArray(), 8));
                query1.setCriteria(cri);
                query1.addJoin(new Join("ReqMonitorTaskACCObjectIDDetails", "ReqMonitorTaskACCObjectIDMap", new String[]{"TASK_OBJECT_ID_MAP"}, new String[]{"TASK_OBJECT_ID_MAP"}, 2));
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query1, connection);
                while (dataSet.next()) {
                    JSONObject details = new JSONObject();
                    Long reqMonitorTaskId = dataSet.getAsLong("REQ_MONITOR_TASK_ID");
                    String uniqueId = (String) dataSet.getValue("OBJECT_UNIQUE_ID");
                    Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId); 
                                // Tasks with no request behind them, shown by a null or 0 id,
                                // produce no history entry.
                                if(requestId == null || requestId == 0)
                                    continue;
                                HashMap requestorMap = WorkFlow.getRequestDetails(requestId, loginId);
                                ArrayList<HashMap> wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId);
                                HashMap latestCertifiedDetails = WorkFlowUtil.getLatestCertificationStatus(reqMonitorTaskId, uniqueId);
                                Integer certificationStatus = (Integer) latestCertifiedDetails.get("certificationStatus");
                                // The technician shown for the entry is the modifier of the first
                                // workflow step whose element id is the committed status. If there
                                // is no such step, no entry is made for this task.
                                HashMap executorDetails = wfProcessList.stream().filter(hashMap -> {
                                    Integer wfelementId = (Integer) hashMap.get("workflow_element_id");
                                    return wfelementId == WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
                                }).findFirst().orElse(null);
                                // An entry needs both a committed step and a latest certification
                                // status; otherwise the task is skipped silently.
                                if(executorDetails != null && certificationStatus != null) {
                                    WorkFlowUtil.fillCertificationStatus(reqMonitorTaskId, wfProcessList, uniqueId);
                                    String requestorName = rb.getString((String) requestorMap.get("requestor"));
                                    String createdTime = (String) requestorMap.get("creationTime");
                                    // The three icons cover only stages 2 to 4, because they are
                                    // indexed by stage id minus 2 further down.
                                    String wfstatusIcons[] = {"icn-tick-circle-violet", "icn-tick-circle-blue", "icn-tick-circle-green"};
                                    // Indexed by workflow_element_id minus 2. For example, element
                                    // id 4 gives index 2, the committed key. The empty strings at
                                    // indexes 3 and 5 keep later ids in their slots, so ids 2 to 8
                                    // are the only ones that fit.
                                    String wfStatusKeys[] = {"admp.workflow.view_request.workflow_status.reviewed", "admp.workflow.view_request.workflow_status.approved", "admp.workflow.view_request.workflow_status.committed", "", "admp.workflow.view_request.status.error", "", "admp.workflow.view_request.workflow_status.schedule"};
                                    String wfStatus[] = {"admp.adexplorer.history.workflow_details.reviewed", "admp.adexplorer.history.workflow_details.approved", "admp.adexplorer.history.workflow_details.executed", "", "admp.adexplorer.history.workflow_details.closed", "", "admp.adexplorer.history.workflow_details.scheduled"};
                                    // Indexed by certfiedStatus minus 1: status 1 is approved and
                                    // status 2 is revoked.
                                    String certStatus[] = {"admp.workflow.view_request.workflow_status.approved", "admp.workflow.object_history.status_revoked"};

                                    String certStatusIcons[] = {"icn-circle-success", "icn-circle-critical"};
                                    Iterator wfItr = wfProcessList.iterator();
                                    // A LinkedHashMap keeps the stages in the order they are first
                                    // seen in wfProcessList, and the JSON array is built in that
                                    // order.
                                    HashMap<Integer, ArrayList> hashWfDetails = new LinkedHashMap<Integer, ArrayList>();
                                    int wf_id;
                                    while (wfItr.hasNext()) {
                                        HashMap wfMap = (HashMap) wfItr.next();
                                        // The modifier name is escaped for script and HTML because
                                        // it is placed into the page as text.
                                        requestorName = ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString((String) wfMap.get("modifier"))));
                                        wf_id = (Integer) wfMap.get("workflow_element_id");
                                        Long modifier_id = (Long) wfMap.get("workflow_modifier_id");
                                        Integer status = (Integer) wfMap.get("certfiedStatus");
                                        JSONObject workflowDetails = new JSONObject();
                                        // wf_id - 2 must fall inside the arrays. An element id
                                        // below 2 or above 8 throws here, and that aborts the
                                        // whole history build.
                                        workflowDetails.put("requesterText", rb.getString((String) wfStatusKeys[wf_id - 2]));
                                        workflowDetails.put("requesterName", requestorName);
                                        workflowDetails.put("createdTime", createdTime);
                                        workflowDetails.put("modifiedTime", DateTimeUtil.formatDate((Long) wfMap.get("modified_time"), loginId));
                                        workflowDetails.put("label", rb.getString("admp.workflow.object_history.comments"));
                                        workflowDetails.put("value", (String) wfMap.get("comments"));
                                        workflowDetails.put("imgPath", "emberapp/assets/images/avatar.png");
                                        workflowDetails.put("statusText", rb.getString((String) wfStatus[wf_id - 2]));
                                        // A step with no certification status shows the "none"
                                        // text and a grey icon instead.
                                        if (status != null) {
                                            workflowDetails.put("certStatus", rb.getString((String) certStatus[status - 1]));
                                            workflowDetails.put("icn-circle", certStatusIcons[status - 1]);
                                        } else {
                                            workflowDetails.put("certStatus", rb.getString("admp.mgmt.fc_layout_common.text_none"));
                                            workflowDetails.put("icn-circle", "icn-circle-gray");
                                        }
                                        // Steps that share an element id are grouped under one
                                        // stage entry.
                                        hashWfDetails.computeIfAbsent(wf_id, k -> new ArrayList<>()).add(workflowDetails);
                                    }
                                    JSONArray wfjsonArray1 = new JSONArray();
                                    for (Map.Entry<Integer, ArrayList> entry : hashWfDetails.entrySet()) {
                                        JSONObject jsonEntry = new JSONObject();
                                        jsonEntry.put("requesterText", rb.getString((String) wfStatusKeys[entry.getKey() - 2]));
                                        // wfstatusIcons has only three entries, so any stage id
                                        // above 4 reaches the catch block.
                                        jsonEntry.put("wfIcon", wfstatusIcons[entry.getKey() - 2]);
                                        jsonEntry.put("requestStageArr", entry.getValue());
                                        wfjsonArray1.put(jsonEntry);
                                    }
                                    wfjsonArray = wfjsonArray1;
                                    details.put("isCertificationHistory", true);
                                    details.put("wfDetails", wfjsonArray);
                                    String actionName = ACCUtil.getCampaignDetails(requestId).getString("CampaignName");
                                    Long auditTime = (Long) latestCertifiedDetails.get("modifiedTime");
                                    // history entries are keyed by time, so shift a colliding time by one
                                    if(auditTimes.contains(auditTime)) {
                                        // The shifted time is also recorded, so a third entry with
                                        // the original time is compared against it too.
                                        auditTime = ++auditTime;
                                        auditTimes.add(auditTime);
                                    }
                                    else {
                                        auditTimes.add(auditTime);
                                    }
                                    details.put("action", rb.getString(actionName));
                                    // Every status other than approved is shown as revoked.
                                    if(certificationStatus.equals(ACCConstants.APPROVED_STATUS)) {
                                          details.put("actionDetails", rb.getString("admp.workflow.viewrequest.attribname.approved_by"));
                                          details.put("actionTypeClass", "admp-green-txt");
                                          String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.acc_certification"), EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)), rb.getString("admp.workflow.view_request.workflow_status.approved"));
                                          details.put("auditMessage", auditMessage);
                                    }
                                    else {
                                        details.put("actionDetails", rb.getString("admp.workflow.viewrequest.attribname.revoked_by"));
                                        details.put("actionTypeClass", "error-txt");
                                        String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.acc_certification"), EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)), rb.getString("admp.workflow.object_history.status_revoked"));
                                        details.put("auditMessage", auditMessage);
                                    }
                                    details.put("technicianName", rb.getString((String) executorDetails.get("modifier")));
                                    details.put("imgPath", "emberapp/assets/images/avatar.png");
                                    details.put("timeInLong", auditTime);
                                    // The displayed time uses the possibly shifted auditTime, so
                                    // it can differ from the stored time by a millisecond.
                                    details.put("time", timeFormatter.format(new Date(auditTime)));
                                    JSONObject moreDetails = getCertificationObjectProps(requestId, reqMonitorTaskId, (Long)latestCertifiedDetails.get("taskObjectIdMap"), uniqueId, rb); 
                                    details.put("moreDetails", moreDetails);
                                    // The key is the audit time, so an entry already in historyMap
                                    // under the same time string is replaced.
                                    historyMap.put(auditTime.toString(), details);
                            }
                    }
                } catch(Exception e) {
                  e.printStackTrace();
                } finally {
                    // Runs on success and on failure, so the data set and connection opened for
                    // query1 are always released.
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
                return historyMap;
        }

    /**
     * Builds the "more details" table for one certified object: column headers in "cols" and one
     * row per report record in "data". It returns an empty object when the report has no rows.
     */
    private static JSONObject getCertificationObjectProps(Long requestId, Long reqMonitorTaskId, Long taskObjectIdMap, String guid, AdventNetResourceBundle rb) {
        Boolean isMessageColumnNeeded = true;
        ArrayList<HashMap> list = new ArrayList();
        Long reqActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
        if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
            // Revoke actions take a fixed column set: the group variant for group revokes, the
            // default one otherwise. All other actions use the columns configured for the request.
            ArrayList attributeList = ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(reqActionId) ? new ArrayList<>(ACCConstants.O365_GROUP_ACC_DEFAULT_VIEW_REQUEST_COLUMNS) : new ArrayList<>(ACCConstants.O365_ACC_DEFAULT_VIEW_REQUEST_COLUMNS);
            list = WFAttributeHandler.getDefaultViewRequestColumnList(attributeList, false);
        } else {
            list = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
        }

        // list1 is a shallow copy. Only list1 gets the extra modified-access column, while the
        // query below still receives the original list without it.
        ArrayList<HashMap> list1 = (ArrayList<HashMap>) list.clone();
        Hashtable multipleValuesSids = new Hashtable();
        Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0);
        // For result-flow actions the object is matched on the task result table's UNIQUE_ID
        // instead of the details table's OBJECT_UNIQUE_ID.
        if (ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId)) {
            criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), guid, 0);
        }
        // Extra display-only column. For non-result-flow actions its cells are filled from the
        // revoked-resources history rather than from the report values.
        HashMap revokeValColumn = new HashMap();
        revokeValColumn.put("ATTRIB_LDAP_NAME", "ModifiedObjects");
        revokeValColumn.put("ATTRIB_DISP_NAME", rb.getString("admp.workflow.object_history.modified_access_disp_name"));
        revokeValColumn.put("ATTRIB_COLUMN_NAME", "MODIFIED_OBJ");
        revokeValColumn.put("ATTRIB_ID", 1101455);
        revokeValColumn.put("RELATIONAL_TYPE", 0);
        list1.add(revokeValColumn);

        ArrayList reportlist = WorkFlow.getReqMonitorTaskAccObjectDetails(taskObjectIdMap, requestId, reqActionId, -1, 0, 0, list, "false", multipleValuesSids, Boolean.FALSE, criteria,
            isMessageColumnNeeded, reqMonitorTaskId);
        boolean isACCResultFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId);
        // Result-flow actions have no revoked-resources history, so an empty object is used and
        // the MODIFIED_OBJ branch below is never taken for them.
        JSONObject certResourceValueList = isACCResultFlow ? new JSONObject() : WorkFlow.getRevokedResourcesHistory(taskObjectIdMap, criteria);
        JSONObject moreDetails = new JSONObject();
        JSONArray colData = new JSONArray();
        JSONArray tableData = new JSONArray();
        boolean hasData = false;
        if (reportlist.size() != 0) {
            hasData = true;
        }
        if (hasData) {
            int guid_attId = 0;
            // Integer division, so each column gets an equal whole percentage. For example, 7
            // columns give 14% each. The OBJECT_GUID column is counted here but not output, so the
            // visible widths can add up to less than 100%.
            int columnWidth = 100 / (list1.size());
            for (int i = 0; i < list1.size(); i++) {
                HashMap attributeProp = list1.get(i);
                String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                JSONObject colObj = new JSONObject();
                colObj.put("colWidth", columnWidth + "%");
                // OBJECT_GUID gets no header, but its value is still written into every row below.
                if (!column.equals("OBJECT_GUID")) {
                    String dispName = rb.getString((String) attributeProp.get("ATTRIB_DISP_NAME"));
                    colObj.put("columnName", column);
                    colObj.put("columnDispName", dispName);
                    colData.put(colObj);
                }
            }
            for (int i = 0; i < reportlist.size(); i++) {
                JSONObject tableObj = new JSONObject();
                HashMap prop = (HashMap) reportlist.get(i);
                String guidValue = (String) prop.get("OBJECT_GUID");
                for (int j = 0; j < list1.size(); j++) {
                    HashMap attributeProp = list1.get(j);
                    String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                    Integer attId = (Integer) attributeProp.get("ATTRIB_ID");
                    // Report records hold their values keyed by the attribute's numeric ATTRIB_ID,
                    // not by column name.
                    String val = (String) prop.get(attId);
                    // Missing values are shown as "-". Present values go through the resource
                    // bundle so that localizable keys are translated.
                    if (val == null) {
                        val = "-";
                    } else {
                        val = rb.getString(val);
                    }
                    if (column.equals("MODIFIED_OBJ") && !isACCResultFlow) {
                        // The cell holds the revoked resources for this object's GUID.
                        // optJSONArray gives null when there is none for that GUID.
                        tableObj.put(column, certResourceValueList.optJSONArray(guidValue));
                    } else if (column.equals("OBJECT_GUID")) {
                        tableObj.put(column, val);
                    } else {
                        tableObj.put(column, val);
                    }
                }
                tableData.put(tableObj);
            }
            moreDetails.put("cols", colData);
            moreDetails.put("data", tableData);
        }
        return moreDetails;
    }
}
