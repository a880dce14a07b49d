package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the object-history view of a workflow request as JSON, for display alongside the
 * request's tasks.
 */
public class WorkFlowUtil {

    public static final Long CREATE_USER_ACTION_ID = (long) 21;
    public static final Long CREATE_BULK_USER_ACTION_ID = (long) 22;
    public static final Long MODIFY_USER_ACTION_ID = (long) 24;
    public static final Long MODIFY_USERATTIBUTES_ACTION_ID = (long) 23;
    public static final Long CREATE_GROUP_ACTION_ID = (long) 43;
    public static final Long CREATE_CONTACT_ACTION_ID = (long) 52;
    public final static Long MODIFY_PHOTO_ACTION_ID = 14L;

    /**
     * Action ids whose report columns come from the modified-columns list of the request report,
     * not from the default view-request columns.
     */
    public static Long[] O365_MGMT_ACTION_IDS = {19L, 20L, 60L, 61L, 62L, 63L, 64L, 65L, 66L, 67L, 68L, 69L, 70L, 71L, 72L, 73L, 74L, 75L, 77L, 78L, 79L, 80L, 81L, 82L, 83L, 86L, 87L, 91L, 93L};

    /**
     * Returns a JSONObject keyed by event time in milliseconds, as a string. Each value describes
     * one history entry: date, time, action label, CSS class, requestor, audit message, comments
     * and an optional moreDetails table of "cols" and "data". Two events with the same millisecond
     * share one key, so the later put replaces the earlier entry, except for the deleted-object
     * merge further below. Any exception is printed and whatever was gathered up to that point is
     * still returned.
     */
    public static JSONObject getObjectHistory(Long requestId, Long reqActionId, Long taskDetailsId, AdventNetResourceBundle rb, Long loginId, String taskName, boolean getCertificationHistoy) throws Exception {
        JSONObject timeVsHistory = new JSONObject();

        try {
            Integer reportId = ReportsUtil.getRequestReportId(reqActionId);
            boolean isReqMonitorFollow = WorkFlowUtil.isReqMonitorFollow(requestId);
            DataObject dataObject = null;
            ArrayList<HashMap> list = new ArrayList();
            boolean isCsvImportActionType = false;
            boolean isCVCRequest = isCVCRequest(reqActionId);
            // CSV-import action types skip the removed-GUID block below and are described only by
            // the modified-object section further down.
            if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || (reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) || reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || (reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0)|| (reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0)|| (reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0)) {
                isCsvImportActionType = true;
            }
            // When the request is not followed by the request monitor, dataObject stays null, so
            // the removed-GUID and CVC blocks add nothing. Only the modified-object section and
            // the certification history can then fill the result.
            if (isReqMonitorFollow) {
                if (reqActionId != null && Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(reqActionId)) {
                        list = WFAttributeHandler.getInstance().getModifiedColumns(reportId, false, false);
                } else if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                    // Group revoke actions use the group column set. Every other ACC revoke action
                    // uses the account column set.
                    ArrayList attributeList = ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(reqActionId) ? new ArrayList(ACCConstants.O365_GROUP_ACC_DEFAULT_VIEW_REQUEST_COLUMNS) : new ArrayList(ACCConstants.O365_ACC_DEFAULT_VIEW_REQUEST_COLUMNS);
                    list = WFAttributeHandler.getDefaultViewRequestColumnList(attributeList, false);
                } else {
                    list = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
                }
                if (isCVCRequest) {
                    dataObject = WorkFlowUtil.getObjectHistoryDOForCVCRequest(taskDetailsId);
                } else {
                    // The assignee-macro flag is passed through so the loaded history matches how
                    // the technician was assigned.
                    Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
                    Boolean isMacroBasedTech = (Boolean) hash.get("IS_ASSIGNED_BY_MACRO");
                    dataObject = WorkFlowUtil.getObjectHistoryDO(taskDetailsId, isMacroBasedTech, loginId);
                }

            }
            if (!isCsvImportActionType && !isCVCRequest) {
                if (dataObject != null && !dataObject.isEmpty() && reqActionId.compareTo(MODIFY_PHOTO_ACTION_ID) != 0) {

                    // One history entry is built per removed-GUID map row, that is, per removal
                    // event.
                    Iterator iterator = dataObject.getRows("ReqMonitorTaskRemovedGUIDMap");

                    String auditMessage = "";

                    while (iterator.hasNext()) {
                        JSONObject objectHistory = new JSONObject();

                        Row row = (Row) iterator.next();

                        // TECHNICIAN_NAME is passed through the resource bundle, so a stored i18n
                        // key is shown as its localized text.
                        String techName = rb.getString((String) row.get("TECHNICIAN_NAME"));
                        Integer boardId = (Integer) row.get("BOARD_ID");
                        Long time = (Long) row.get("DELETED_TIME");
                        Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
                        String dateFormat = (String) dateTimeFormat.get("dateFormat");
                        String timeFormat = (String) dateTimeFormat.get("timeFormat");
                        Format formatter = new SimpleDateFormat(dateFormat);
                        String date = formatter.format(new Date(time));
                        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
                        // The time of day is shown in the login's configured time zone. The date
                        // part uses the formatter's default zone.
                        timeFormatter.setTimeZone(TimeZone.getTimeZone((String) dateTimeFormat.get("timeZone")));
                        String timeDetail = timeFormatter.format(new Date(time));
                        Long deleteMapId = (Long) row.get("REMOVED_GUID_MAP_ID");
                        String comments = (String) row.get("REMARKS");
                        // This counts the removed GUIDs under this map id, and the count fills the
                        // {0} slot of the audit message.
                        Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUID", "REMOVED_GUID_MAP_ID"), deleteMapId, 0);
                        Integer count = DBUtil.getCount("ReqMonitorTaskRemovedGUID", dataObject, c);
                        Iterator addExeModIt =dataObject.getRows("ReqAddExeActionModDetails", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                        // Board ids select the message by stage, following the message keys: 2
                        // reviewing, 3 approving, 4 executing, 0 resending, any other value yet to
                        // execute.
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_deleted_object"), count);
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_deleted_object"), count);
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_removed_object"), count);
                        } else if (boardId.compareTo(0) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_deleted_object"), count);
                        } else {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_deleted_object"), count);
                        }
                        boolean isAccFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId);
                        Integer attributeId = 0;
                        Hashtable multipleValuesSids = new Hashtable();
                        // A shallow copy of the column list, so that changes made to list1 for
                        // this entry do not alter list for later entries or for the certification
                        // history.
                        ArrayList<HashMap> list1 = (ArrayList) list.clone();
                        ArrayList reportlist = WorkFlow.getReqMonitorTaskRemovedGuidList(deleteMapId, requestId, reqActionId, -1, 0, attributeId, list1, "false", multipleValuesSids, Boolean.FALSE);
                        objectHistory.put("date", date);
                        objectHistory.put("time", timeDetail);
                        objectHistory.put("action", rb.getString("admp.workflow.object_history.status_removed"));
                        objectHistory.put("actionTypeClass", "error-txt");
                        objectHistory.put("requestorName", techName);
                        objectHistory.put("auditMessage", auditMessage);
                        objectHistory.put("comments", comments);
                        objectHistory.put("imgPath", "emberapp/assets/images/avatar.png");
                        objectHistory.put("taskName", taskName);
                        JSONObject moreDetails = new JSONObject();
                        JSONArray colData = new JSONArray();
                        JSONArray tableData = new JSONArray();
                        boolean hasData= false;
                        if(reportlist.size() != 0){
                            hasData = true;
                        }
                        // For ACC flows with no report rows, the removed GUIDs are appended to the
                        // remark. For example, "Revoked" with GUIDs g1 and g2 becomes "Revoked :
                        // g1,g2". The entry is then stored without a moreDetails table.
                        if (isAccFlow && !hasData) {
                            StringBuffer additionalCmt = new StringBuffer();
                            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUID", "REMOVED_GUID_MAP_ID"), deleteMapId, 0);
                            DataObject dataObject1 = CommonUtil.getPersistence().get("ReqMonitorTaskRemovedGUID", criteria);
                            Iterator<Row> it = dataObject1.getRows("ReqMonitorTaskRemovedGUID");
                            while (it.hasNext()) {
                                Row deleteGuidRow = it.next();
                                if (additionalCmt.length() != 0) {
                                    additionalCmt.append(",");
                                }
                                additionalCmt.append(deleteGuidRow.get("OBJECT_GUID"));
                            }
                            comments = comments + " : " + additionalCmt.toString();
                            objectHistory.put("comments", comments);
                            timeVsHistory.put(time.toString(), objectHistory);
                        }
                        // Rows from added execute actions turn this entry into a modification.
                        // They replace both the action label and the table: the columns become the
                        // three attributes listed below, and each row maps attribute id to value
                        // plus ACTION_ID.
                        if (addExeModIt.hasNext()) {
                            hasData = true;
                            objectHistory.put("actionTypeClass", "green-txt");
                            objectHistory.put("action", rb.getString("admp.common.attrib_disp_name.modified"));
                            if (boardId.compareTo(2) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            } else if (boardId.compareTo(3) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            } else if (boardId.compareTo(4) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            } else if (boardId.compareTo(0) == 0) {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_modified_by_hdt"), count);
                            } else {
                                auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                            }
                            objectHistory.put("auditMessage", auditMessage);
                            reportlist = new ArrayList();
                            ArrayList<String> attribList = new ArrayList();
                            attribList.add("50510");
                            attribList.add("50511");
                            attribList.add("50512");
                            WFAttributeHandler.getInstance();
                            // list1 now holds only these three attributes, so the column width
                            // below is computed from three columns.
                            list1 = WFAttributeHandler.getDefaultViewRequestColumnList(attribList,false);
                            while (addExeModIt.hasNext()) {
                                Row addExeRow = (Row) addExeModIt.next();
                                Long actionId = (Long) addExeRow.get("ACTION_ID");
                                HashMap resultHash = new HashMap();
                                for (HashMap attibuteMap : list1) {
                                    String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                                    Object value = addExeRow.get(columnName);
                                    resultHash.put(attributeIdd, value);
                                }
                                resultHash.put("ACTION_ID", actionId);
                                reportlist.add(resultHash);
                            }
                        }
                        // No entry is stored for a removal event that has no rows and no added
                        // execute actions, apart from the ACC case above.
                        if(hasData){
                            int guid_attId = 0;
                            // The width uses integer percent over all columns, counting the hidden
                            // ones. For example, 3 columns give "33%".
                            int columnWidth = 100/list1.size();
                            for (int i = 0; i < list1.size(); i++) {
                                JSONObject colObj = new JSONObject();
                                colObj.put("colWidth",columnWidth+"%");
                                HashMap attributeProp = list1.get(i);
                                String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                // OBJECT_GUID and MESSAGE get no visible column, but their values
                                // are still written into each data row below.
                                if (column.equals("OBJECT_GUID") || column.equals("MESSAGE")) {
                                    continue;
                                }
                                String dispName = rb.getString((String) attributeProp.get("ATTRIB_DISP_NAME"));
                                colObj.put("columnName", column);
                                colObj.put("columnDispName", dispName);
                                colData.put(colObj);
                            }
                            for (int i = 0; i < reportlist.size(); i++) {
                                JSONObject tableObj = new JSONObject();
                                HashMap prop = (HashMap) reportlist.get(i);
                                for (int j = 0; j < list1.size(); j++) {
                                    HashMap attributeProp = list1.get(j);
                                    String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                    Integer attId = (Integer) attributeProp.get("ATTRIB_ID");
                                    // A missing value is shown as "-". Any other value is treated
                                    // as a resource-bundle key and localized.
                                    String val = (String) prop.get(attId);
                                    if (val == null) {
                                        val = "-";
                                    } else {
                                        val = rb.getString(val);
                                    }
                                    if (column.equals("OBJECT_GUID") || column.equals("MESSAGE")) {
                                        tableObj.put(column, val);
                                    } else if (column.equalsIgnoreCase("LICENSES") || column.equalsIgnoreCase("SERVICES")) {
                                        String guidValue = (String) prop.get("OBJECT_GUID");
                                        Hashtable multipleValues = (Hashtable) multipleValuesSids.get(guidValue);
                                        ArrayList licenceValues = (ArrayList) multipleValues.get(17018);
                                        ArrayList uniqueLicenseValues = new ArrayList();
                                        ArrayList spValues = (ArrayList) multipleValues.get(17019);
                                        if (licenceValues != null) {
                                            // The LinkedHashSet removes duplicate license values
                                            // while keeping their first-seen order.
                                            Set<String> s = new LinkedHashSet(licenceValues);
                                            uniqueLicenseValues.addAll(s);
                                        }

                                        if (licenceValues != null && !uniqueLicenseValues.isEmpty() && !uniqueLicenseValues.contains("-")) {
                                            if (column.equalsIgnoreCase("LICENSES") && uniqueLicenseValues.size() == 1) {
                                                String skuEntry = O365MgmtHandler.getDispNameForWAADAccountSKU((String) uniqueLicenseValues.get(0));
                                                rb.getString(skuEntry);
                                            } else if (column.equalsIgnoreCase("SERVICES") && spValues.size() == 1) {
                                                String spEntry = O365MgmtHandler.getDisplayNameForWAADServicePlan((String) spValues.get(0));
                                                rb.getString(spEntry);
                                            }
                                        }
                                    } else if (column.endsWith("_ADDITIONAL_ACTION_VALUE")) {
                                        if(prop.get("ACTION_ID")!=null){
                                            Long actionId = (Long) prop.get("ACTION_ID");
                                            // For action ids 1, 2 and 3 the stored value is a
                                            // duration and is turned into readable text.
                                            if (actionId.equals((long) 2) || actionId.equals((long) 3) || actionId.equals((long) 1)) {
                                                val = WorkFlowUtil.getDurationDescription(val, rb);
                                            } else if (actionId.equals((long) 4)) {
                                                // For action id 4 the value is JSON mapping a key to
                                                // an array of strings, rendered as "k1(a,b),k2(c)".
                                                // If it does not parse, the raw value is stored and
                                                // continue skips the generic put below.
                                                JSONObject value;
                                                try {
                                                    value = new JSONObject(val);
                                                } catch (Exception e) {
                                                    tableObj.put(column, val);
                                                    continue;
                                                }
                                                Iterator<String> keys = value.keys();
                                                val = "";
                                                while (keys.hasNext()) {
                                                    String sp =  "";
                                                    String key = keys.next();
                                                    JSONArray spArray = (JSONArray) value.get(key);
                                                    for (int k = 0; k < spArray.length(); k++) {
                                                        if (sp.equalsIgnoreCase("")) {
                                                            sp = (String) spArray.get(k);
                                                        } else {
                                                            sp = sp + "," + (String) spArray.get(k);
                                                        }
                                                    }
                                                    if (val.equalsIgnoreCase("")) {
                                                        val = key + "(" + sp + ")";
                                                    } else {
                                                        val = val + "," + key + "(" + sp + ")";
                                                    }
                                                }
                                            }
                                        }
                                        tableObj.put(column, val);
                                    } else {
                                        tableObj.put(column, val);
                                    }
                                }
                                tableData.put(tableObj);
                            }
                            moreDetails.put("cols", colData);
                            moreDetails.put("data", tableData);
                            objectHistory.put("moreDetails", moreDetails);
                            timeVsHistory.put(time.toString(), objectHistory);
                        }
                    }
                }

            } else {
                if (isCVCRequest) {
                    if (dataObject != null && !dataObject.isEmpty() && reqActionId.compareTo(MODIFY_PHOTO_ACTION_ID) != 0) {

                        // In the CVC path, each map row becomes one entry. Its detail source is
                        // chosen in this order: removed objects first, then edited actions, then
                        // added execute actions.
                        Iterator iterator = dataObject.getRows("ReqMonitorTaskRemovedGUIDMap");

                        String auditMessage = "";

                        while (iterator.hasNext()) {
                            JSONObject objectHistory = new JSONObject();

                            Row row = (Row) iterator.next();

                            String techName = rb.getString((String) row.get("TECHNICIAN_NAME"));
                            Integer boardId = (Integer) row.get("BOARD_ID");
                            Long time = (Long) row.get("DELETED_TIME");
                            Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
                            String dateFormat = (String) dateTimeFormat.get("dateFormat");
                            String timeFormat = (String) dateTimeFormat.get("timeFormat");
                            Format formatter = new SimpleDateFormat(dateFormat);
                            String date = formatter.format(new Date(time));
                            Format timeFormatter = new SimpleDateFormat(timeFormat);
                            String timeDetail = timeFormatter.format(new Date(time));
                            Long deleteMapId = (Long) row.get("REMOVED_GUID_MAP_ID");
                            String comments = (String) row.get("REMARKS");
                            // The count stays 0 when no detail rows exist, so the message then
                            // reports zero objects.
                            Integer count = 0;
                            Boolean isModification = false;
                            Iterator removedGuidIt = dataObject.getRows("CVCReqRemovedObjDetails", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                            Iterator editActionGuidIt = dataObject.getRows("CVCReqEditActionModifiedDetail", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                            Iterator addExeModIt = dataObject.getRows("ReqAddExeActionModDetails", new Criteria(Column.getColumn("CVCReqModifiedObjIndex", "REMOVED_GUID_MAP_ID"), deleteMapId, 0));
                            ArrayList<HashMap> list1 = (ArrayList) list.clone();
                            objectHistory.put("date", date);
                            objectHistory.put("time", timeDetail);
                            objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.export_modified_by"));
                            objectHistory.put("requestorName", techName);
                            objectHistory.put("comments", comments);
                            objectHistory.put("imgPath", "emberapp/assets/images/avatar.png");
                            objectHistory.put("taskName", taskName);
                            JSONObject moreDetails = new JSONObject();
                            JSONArray colData = new JSONArray();
                            JSONArray tableData = new JSONArray();
                            ArrayList reportlist;
                            if (removedGuidIt.hasNext()) {
                                ArrayList guidList = new ArrayList();
                                while (removedGuidIt.hasNext()) {
                                    Row guidRow = (Row) removedGuidIt.next();
                                    Object guidStr = guidRow.get("CVC_DATA_UNIQUE_ID");
                                    guidList.add(guidStr);
                                }
                                reportlist = WorkFlow.getReqMonitorTaskCVCRemovedGuidList(guidList, requestId, list1, rb);
                                count = reportlist.size();
                            } else if (editActionGuidIt.hasNext()) {
                                isModification = true;
                                // Keyed by CVC unique id, so a second edit row for the same id
                                // replaces the first.
                                Hashtable<Long, Properties> editActionModProps = new Hashtable();
                                while (editActionGuidIt.hasNext()) {
                                    Row editActionModRow = (Row) editActionGuidIt.next();
                                    Long uniqueId = (Long) editActionModRow.get("CVC_DATA_UNIQUE_ID");
                                    Long oldAction = (Long) editActionModRow.get("OLD_ACTION");
                                    String oldActionValue = (String) editActionModRow.get("OLD_ACTION_VALUE");
                                    Long newAction = (Long) editActionModRow.get("NEW_ACTION");
                                    String newActionValue = (String) editActionModRow.get("NEW_ACTION_VALUE");
                                    Properties changesProp = new Properties();
                                    changesProp.put("OLD_ACTION", oldAction);
                                    changesProp.put("NEW_ACTION", newAction);
                                    // Null action values are left out because Properties rejects
                                    // null values.
                                    if (oldActionValue != null) {
                                        changesProp.put("OLD_ACTION_VALUE", oldActionValue);
                                    }
                                    if (newActionValue != null) {
                                        changesProp.put("NEW_ACTION_VALUE", newActionValue);
                                    }
                                    editActionModProps.put(uniqueId, changesProp);
                                }
                                reportlist = WorkFlow.getReqMonitorTaskCVCEditActionModfiedist(editActionModProps, requestId, list1, rb);
                                count = reportlist.size();
                            } else if(addExeModIt.hasNext()){
                                isModification = true;
                                objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.modified_by"));
                                reportlist = new ArrayList();
                                ArrayList<String> attribList = new ArrayList();
                                attribList.add("50510");
                                attribList.add("50511");
                                attribList.add("50512");
                                WFAttributeHandler.getInstance();
                                list1 = WFAttributeHandler.getDefaultViewRequestColumnList(attribList,false);
                                while (addExeModIt.hasNext()) {
                                    Row addExeRow = (Row) addExeModIt.next();
                                    Long actionId = (Long) addExeRow.get("ACTION_ID");
                                    HashMap resultHash = new HashMap();
                                    for (HashMap attibuteMap : list1) {
                                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                                        Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                                        Object value = addExeRow.get(columnName);
                                        resultHash.put(attributeIdd, value);
                                    }
                                    resultHash.put("ACTION_ID", actionId);
                                    reportlist.add(resultHash);
                                }
                            }
                            else {
                                reportlist = new ArrayList();
                            }
                            
                            // Removals report an object count in the message. Modifications report
                            // time and technician instead, except the resend message, which takes
                            // the count.
                            if (!isModification) {
                                objectHistory.put("actionTypeClass", "error-txt");
                                if (boardId.compareTo(2) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_deleted_object"), count);
                                } else if (boardId.compareTo(3) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_deleted_object"), count);
                                } else if (boardId.compareTo(4) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_deleted_object"), count);
                                } else if (boardId.compareTo(0) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_deleted_object"), count);
                                } else {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_deleted_object"), count);
                                }
                                objectHistory.put("auditMessage", auditMessage);
                            } else {
                                objectHistory.put("actionTypeClass", "green-txt");
                                if (boardId.compareTo(2) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                } else if (boardId.compareTo(3) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                } else if (boardId.compareTo(4) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                } else if (boardId.compareTo(0) == 0) {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_modified_by_hdt"), count);
                                } else {
                                    auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                                }
                                objectHistory.put("auditMessage", auditMessage);
                            }
                            int guid_attId = 0;
                            int columnWidth = 100/list1.size();
                            for (int i = 0; i < list1.size(); i++) {
                                HashMap attributeProp = list1.get(i);
                                String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                JSONObject colObj = new JSONObject();
                                // Here the width is a bare number with no "%", unlike the other
                                // paths.
                                colObj.put("colWidth",columnWidth);
                                colObj.put("columnName", column);
                                colObj.put("columnDispName",rb.getString((String) attributeProp.get("ATTRIB_DISP_NAME")));
                                colData.put(colObj);
                            }
                            for (int i = 0; i < reportlist.size(); i++) {
                                HashMap prop = (HashMap) reportlist.get(i);
                                JSONObject tableObj = new JSONObject();
                                for (int j = 0; j < list1.size(); j++) {
                                    HashMap attributeProp = list1.get(j);
                                    String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                                    Integer attId = (Integer) attributeProp.get("ATTRIB_ID");
                                    String val = (String) prop.get(attId);
                                    if (column.equals("OBJECT_GUID") || column.equals("MESSAGE")) {
                                        tableObj.put(column, val);
                                    } else if (column.equals("WF_EDIT_ACTION_NAME_OLD")) {
                                        String oldValue = (String) prop.get("OLD_VALUE");
                                        // When an old or new unique value exists, it is appended
                                        // to the action name with a localized label. Otherwise
                                        // nothing is appended.
                                        oldValue = oldValue != null ? rb.getString("admp.common.attrib_disp_name.unique_value") + " : " + oldValue : "";
                                        tableObj.put(column, val + oldValue);
                                    } else if (column.equals("WF_EDIT_ACTION_NAME_NEW")) {
                                        String newValue = (String) prop.get("NEW_VALUE");
                                        newValue = newValue != null ? rb.getString("admp.common.attrib_disp_name.unique_value") + " : " + newValue : "";
                                        tableObj.put(column, val + newValue);
                                    } else if (column.equals("ADDITIONAL_ACTION_NAME")) {
                                        tableObj.put(column, rb.getString(val));
                                    } else if (column.endsWith("_ADDITIONAL_ACTION_VALUE")) {
                                        if(prop.get("ACTION_ID")!=null){
                                            Long actionId = (Long) prop.get("ACTION_ID");
                                            // In the CVC path, only action id 1 values are
                                            // rendered as a duration.
                                            if (actionId.equals((long) 1)) {
                                                val = WorkFlowUtil.getDurationDescription(val, rb);
                                            }
                                        }
                                        tableObj.put(column, val);
                                    } else if (column.equals("ACCOUNT_NAME")) {
                                        if (val == null) {
                                            val = "-";
                                        }
                                        // Account names are HTML-escaped before display.
                                        tableObj.put(column, EscapeUtil.htmlEscape(val));
                                    } else {
                                        if (val == null) {
                                            val = "-";
                                        }
                                        tableObj.put(column, val);
                                    }
                                }
                                tableData.put(tableObj);
                            }
                            moreDetails.put("cols", colData);
                            moreDetails.put("data", tableData);
                            objectHistory.put("moreDetails", moreDetails);
                            timeVsHistory.put(time.toString(), objectHistory);
                        }
                    }

                }
            }

            // This section runs for every action type and regardless of the monitor-follow flag,
            // so CSV-import changes and other field changes are both listed.
            Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            Boolean isMacrobasedTech = (Boolean) hash.get("IS_ASSIGNED_BY_MACRO");
            dataObject = WorkFlowUtil.getObjectHistoryDOForCSVImportActionType(taskDetailsId, isMacrobasedTech, loginId);
            if (dataObject != null && !dataObject.isEmpty() && reqActionId.compareTo(MODIFY_PHOTO_ACTION_ID) != 0) {
                Iterator iterator = dataObject.getRows("ReqMonitorTaskModifiedObjIndex");
                while (iterator.hasNext()) {
                    JSONObject objectHistory = new JSONObject();
                    String auditMessage = "";
                    Row row = (Row) iterator.next();
                    Long guidMapId = (Long) row.get("REMOVED_GUID_MAP_ID");
                    Criteria parentCriteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REMOVED_GUID_MAP_ID"), guidMapId, 0);
                    // The parent map row supplies technician, board and remarks. The child row
                    // supplies the modification time.
                    Row row1 = dataObject.getRow("ReqMonitorTaskRemovedGUIDMap", parentCriteria);
                    String techName = rb.getString((String) row1.get("TECHNICIAN_NAME"));
                    Integer boardId = (Integer) row1.get("BOARD_ID");
                    String comments = (String) row1.get("REMARKS");
                    Long time = (Long) row.get("MODIFIED_TIME");
                    Long ObjectIndex = (Long) row.get("MODIFIED_OBJECT_INDEX_MAP_ID");
                    Criteria modifiedCriteria = new Criteria(Column.getColumn("ReqMonitorTaskModifidObjDetail", "MODIFIED_OBJECT_INDEX_MAP_ID"), ObjectIndex, 0);
                    Criteria templateCriteria = new Criteria(Column.getColumn("ReqMonintorTaskTemplateDetails", "MODIFIED_OBJECT_INDEX_MAP_ID"), ObjectIndex, 0);
                    Criteria deletedCriteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedObjDetail", "MODIFIED_OBJECT_INDEX_MAP_ID"), ObjectIndex, 0);
                    Iterator modifiedIterator = dataObject.getRows("ReqMonitorTaskModifidObjDetail", modifiedCriteria);
                    Iterator templateMod = dataObject.getRows("ReqMonintorTaskTemplateDetails", templateCriteria);
                    Iterator deletedMod = dataObject.getRows("ReqMonitorTaskRemovedObjDetail", deletedCriteria);
                    Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
                    String dateFormat = (String) dateTimeFormat.get("dateFormat");
                    String timeFormat = (String) dateTimeFormat.get("timeFormat");
                    Format formatter = new SimpleDateFormat(dateFormat);
                    String date = formatter.format(new Date(time));
                    SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
                    timeFormatter.setTimeZone(TimeZone.getTimeZone((String) dateTimeFormat.get("timeZone")));
                    String timeDetail = timeFormatter.format(new Date(time));
                    objectHistory.put("date", date);
                    objectHistory.put("time", timeDetail);
                    objectHistory.put("requestorName", techName);
                    objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.modified_by"));
                    objectHistory.put("actionTypeClass", "green-txt");

                    objectHistory.put("imgPath", "emberapp/assets/images/avatar.png");
                    // Only one detail kind is used per modified-object row, checked in this order:
                    // template change, attribute modifications, then deleted objects. Only the
                    // first template row is shown.
                    if (templateMod.hasNext()) {
                        Row row3 = (Row) templateMod.next();
                        // The values are escaped before lookup, so the bundle receives the escaped
                        // text as the key.
                        String fieldName = rb.getString(EscapeUtil.htmlEscape((String) row3.get("FIELD_NAME")));
                        String oldValue = rb.getString(EscapeUtil.htmlEscape((String) row3.get("OLD_VALUE")));
                        String newValue = rb.getString(EscapeUtil.htmlEscape((String) row3.get("NEW_VALUE")));
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_changed_field"), fieldName, oldValue, newValue);
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_changed_field"), fieldName, oldValue, newValue);
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_changed_field"), fieldName, oldValue, newValue);
                        } else if (boardId.compareTo(0) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_changed_field_by_hdt"), fieldName, oldValue, newValue);
                        }
                        objectHistory.put("comments", comments);
                        objectHistory.put("auditMessage", auditMessage);
                        timeVsHistory.put(time.toString(), objectHistory);
                    } else if (modifiedIterator.hasNext()) {
                        JSONObject moreDetails = new JSONObject();
                        JSONArray colData = new JSONArray();
                        JSONArray tableData = new JSONArray();
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_modified"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(0) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_modified_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        }
                        objectHistory.put("comments", comments);
                        objectHistory.put("auditMessage", auditMessage);
                        JSONObject colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "ATTRIBUTE_NAME");
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.field"));
                        colData.put(colObj);
                        colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "OLD_VALUE");
                        // The old and new values are already escaped by escSplCharsAsHTML below,
                        // so this flag marks them to be left as they are when displayed.
                        colObj.put("EXCLUDE_ESCAPE_HANDLE", true);
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.old_val"));
                        colData.put(colObj);
                        colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "NEW_VALUE");
                        colObj.put("EXCLUDE_ESCAPE_HANDLE", true);
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.new_val"));
                        colData.put(colObj);
                        colObj = new JSONObject();
                        colObj.put("colWidth", "25%");
                        colObj.put("columnName", "OBJECT_INDEX_TYPE");
                        colObj.put("columnDispName", rb.getString("admp.workflow.workflow_result.text.modified_by"));
                        colData.put(colObj);
                        while (modifiedIterator.hasNext()) {
                            JSONObject tableObj = new JSONObject();

                            Row row2 = (Row) modifiedIterator.next();
                            // OBJECT_INDEX_TYPE 1 means the change came from the user; every other
                            // value is shown as coming from a template.
                            String modifiedBy = ((int) row2.get("OBJECT_INDEX_TYPE") == 1 ? "admp.workflow.workflow_result.text.user" : "admp.workflow.workflow_result.text.template");
                            String attrName = (String) row2.get("ATTRIBUTE_NAME");
                            tableObj.put("ATTRIBUTE_NAME", attrName);
                            // Password changes show only the mask value when hiding is enabled.
                            if (attrName.equalsIgnoreCase("password") && PasswordUtil.getHidePasswordValue()) {
                                tableObj.put("OLD_VALUE", CommonUtil.getMaskValue());
                                tableObj.put("NEW_VALUE", CommonUtil.getMaskValue());
                            } else if (attrName.equalsIgnoreCase("Container")) {
                                tableObj.put("OLD_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("OLD_VALUE")));
                                tableObj.put("NEW_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("NEW_VALUE")));
                            } else {
                                tableObj.put("OLD_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("OLD_VALUE")));
                                tableObj.put("NEW_VALUE", EscapeUtil.escSplCharsAsHTML(row2.get("NEW_VALUE")));
                            }
                            tableObj.put("OBJECT_INDEX_TYPE", rb.getString(modifiedBy));
                            tableData.put(tableObj);
                        }
                        moreDetails.put("cols", colData);
                        moreDetails.put("data", tableData);
                        objectHistory.put("moreDetails", moreDetails);
                        timeVsHistory.put(time.toString(), objectHistory);
                    } else if (deletedMod.hasNext()) {
                        JSONObject moreDetails = new JSONObject();
                        JSONArray colData = new JSONArray();
                        JSONArray tableData = new JSONArray();
                        if (boardId.compareTo(2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.revewing_deleted"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(3) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.approving_deleted"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(4) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.executing_deleted"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(-2) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.not_found"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else if (boardId.compareTo(0) == 0) {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.resending_deleted_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        } else {
                            auditMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.text.yet_to_execute_task_deleted_by_hdt"), DateTimeUtil.formatDate(time, loginId), EscapeUtil.htmlEscape(techName));
                        }
                        objectHistory.put("actionTypeClass", "error-txt");
                        objectHistory.put("action", rb.getString("admp.workflow.viewrequest.attribname.deleted_by"));
                        objectHistory.put("comments", comments);
                        objectHistory.put("auditMessage", auditMessage);
                        if (boardId.compareTo(-2) == 0) {
                            objectHistory.put("action", rb.getString("admp.deleg.security_deleg.view_sec_role.skipped_objects"));
                        }
                        // The first pass builds one column per attribute name, and OUName is
                        // excluded from both columns and values.
                        while (deletedMod.hasNext()) {

                            Row row4 = (Row) deletedMod.next();
                            if (((String) row4.get("ATTRIBUTE_NAME")).equalsIgnoreCase("OUName") == false) {
                                JSONObject colObj = new JSONObject();
                                colObj.put("colWidth", "25%");
                                colObj.put("columnName", (String) row4.get("ATTRIBUTE_NAME"));
                                colObj.put("columnDispName", (String) row4.get("ATTRIBUTE_NAME"));
                                colData.put(colObj);
                            }
                        }

                        // The first pass used up the iterator, so it is fetched again to read the
                        // values.
                        deletedMod = dataObject.getRows("ReqMonitorTaskRemovedObjDetail", deletedCriteria);
                        // All attribute rows of one deleted object go into a single table row.
                        JSONObject tableObj = new JSONObject();
                        while (deletedMod.hasNext()) {
                            Row row5 = (Row) deletedMod.next();
                            if (((String) row5.get("ATTRIBUTE_NAME")).equalsIgnoreCase("OUName") == false) {
                                tableObj.put((String) row5.get("ATTRIBUTE_NAME"), (String) row5.get("ATTRIBUTE_VALUE"));
                            }
                        }
                        tableData.put(tableObj);
                        moreDetails.put("cols", colData);
                        // If an entry with a table already exists at this timestamp, the new row
                        // is appended to that entry's data array and the array is reused. Several
                        // deleted objects with the same MODIFIED_TIME therefore appear as one
                        // entry with several rows. The freshly created tableData is then dropped.
                        if (timeVsHistory.has(time.toString()) && ((JSONObject) timeVsHistory.get(time.toString())).has("moreDetails")) {
                            tableData = (JSONArray) ((JSONObject) ((JSONObject) timeVsHistory.get(time.toString())).get("moreDetails")).get("data");
                            tableData.put(tableObj);
                        }
                        moreDetails.put("data", tableData);
                        objectHistory.put("moreDetails", moreDetails);
                        timeVsHistory.put(time.toString(), objectHistory);
                    }
                }
            }
            // The certification history is added into the same time-keyed map and can replace
            // entries that have an equal timestamp.
            if (getCertificationHistoy) {
                getCertifiedObjectHistory(timeVsHistory, requestId, loginId, taskDetailsId, reqActionId, taskName, list, rb);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timeVsHistory;
    }

}
