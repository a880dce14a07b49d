package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class WorkFlow {

    /**
     * Counts the result rows of one monitor task that match the shown columns, the optional search
     * text and the assignee macro filter, for paging in the request view.
     */
    public static Long getReqMonitorTaskIdResultCount(final Long reqMonitorTaskID, final Long requestId, final Integer requestWFStatus, final ArrayList<HashMap> showList, final String request_monitor_table_name, final String displayNAuthTable, final Hashtable controlValues, final Long loginId, String searchTextLike, final boolean cvcSpecificCheckRequired) {
        Long count = 0L;
        ResourceBundleMgr.getInstance().getBundle(loginId);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String getDetailsTableColumnName = null;
            String detailsTableColumnName = null;
            Criteria searchCriteria = null;
            boolean doSearchCriteria = false;
            String searchTextBool = null;
            if (searchTextLike != null && !searchTextLike.equals("")) {
                searchTextBool = (searchTextLike.equalsIgnoreCase("true")) ? searchTextLike : (searchTextLike.equalsIgnoreCase("false")) ? searchTextLike : null;
                // The search text is wrapped in asterisks so text columns match it anywhere in the
                // value; searchTextBool keeps the unwrapped text for boolean columns.
                searchTextLike = "*" + searchTextLike + "*";
                doSearchCriteria = true;
            }
            // The result-details column picked here is the key shared by the object table and its
            // attribute tables; directory tables share UNIQUE_ID rather than OBJECT_GUID.
            if (displayNAuthTable.equalsIgnoreCase("O365Users")) {
                getDetailsTableColumnName = "OBJECT_ID";
                detailsTableColumnName = "OBJECT_ID";
            }
            else if (displayNAuthTable.equalsIgnoreCase("O365Groups")) {
                getDetailsTableColumnName = "GROUP_ID";
                detailsTableColumnName = "GROUP_ID";
            }
            else {
                getDetailsTableColumnName = "OBJECT_GUID";
                detailsTableColumnName = "UNIQUE_ID";
            }
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            final ArrayList<String> tableList = new ArrayList<String>();
            boolean isRelationType = false;
            boolean isActionNeededPresent = false;
            for (final HashMap map : showList) {
                final String columnName = (String)map.get("ATTRIB_COLUMN_NAME");
                final Integer relationalType = (Integer)map.get("RELATIONAL_TYPE");
                // Multi-valued attributes cannot be joined as plain columns, so they are only
                // flagged and add no join or search term.
                if (relationalType.equals(1)) {
                    isRelationType = true;
                }
                else {
                    final Integer getAttributeId = (Integer)map.get("ATTRIB_ID");
                    // MESSAGE and CERTIFICATION_STATUS have no attribute table column;
                    // CERTIFICATION_STATUS only turns on the request-status join below.
                    if (!columnName.equals("MESSAGE") && !columnName.equals("CERTIFICATION_STATUS")) {
                        final String tableName = (String)map.get("TABLE_NAME");
                        // Attributes without a table name are neither joined nor searched.
                        if (tableName == null || tableName.isEmpty()) {
                            continue;
                        }
                        final TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                        final ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
                        // Each attribute table is joined once, and never the object table itself,
                        // which is already in the query.
                        if (!tableList.contains(tableName) && !tableName.equalsIgnoreCase(displayNAuthTable)) {
                            tableList.add(tableName);
                        }
                        final boolean isSearchable = Boolean.parseBoolean((String)map.get("SHOW_SEARCH"));
                        if (!doSearchCriteria || !isSearchable) {
                            continue;
                        }
                        // Text columns match with a wildcard pattern, boolean columns only on an exact true/false
                        if (searchCriteria == null) {
                            if (!colDef.getDataType().equals("BOOLEAN")) {
                                searchCriteria = new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextLike, 2);
                            }
                            else {
                                if (!colDef.getDataType().equals("BOOLEAN") || searchTextBool == null) {
                                    continue;
                                }
                                searchCriteria = new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextBool, 0);
                            }
                        }
                        else if (!colDef.getDataType().equals("BOOLEAN")) {
                            searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextLike, 2));
                        }
                        else {
                            if (!colDef.getDataType().equals("BOOLEAN") || searchTextBool == null) {
                                continue;
                            }
                            searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName, (String)map.get("ATTRIB_COLUMN_NAME")), (Object)searchTextBool, 0));
                        }
                    }
                    else {
                        if (!columnName.equals("CERTIFICATION_STATUS")) {
                            continue;
                        }
                        isActionNeededPresent = true;
                    }
                }
            }
            // Result rows are joined to the object table on OBJECT_GUID; the object table's key is
            // OBJECT_ID for O365 users, GROUP_ID for O365 groups, and OBJECT_GUID otherwise.
            selectQuery.addJoin(new Join("ReqMonitorTaskResultDetails", displayNAuthTable, new String[] { "OBJECT_GUID" }, new String[] { getDetailsTableColumnName }, 2));
            // Archive and security mailbox tables join through O365Mailboxes on the shared GUID,
            // so O365Mailboxes is joined here first and dropped from tableList to avoid joining it
            // twice.
            if (tableList.contains("O365ArchiveMailboxes") || tableList.contains("O365MailboxSecurityDetails") || tableList.contains("O365Mailboxes")) {
                selectQuery.addJoin(new Join((Table)Table.getTable(displayNAuthTable), (Table)Table.getTable("O365Mailboxes"), new String[] { "GUID" }, new String[] { "GUID" }, 1));
                if (tableList.contains("O365Mailboxes")) {
                    tableList.remove("O365Mailboxes");
                }
            }
            for (final String tablename : tableList) {
                if (!tablename.equalsIgnoreCase("O365MailboxSecurityDetails") && !tablename.equalsIgnoreCase("O365ArchiveMailboxes")) {
                    final Join join = new Join((Table)Table.getTable(displayNAuthTable), (Table)Table.getTable(tablename), new String[] { detailsTableColumnName }, new String[] { detailsTableColumnName }, 1);
                    selectQuery.addJoin(join);
                }
                else {
                    // These two tables hang off O365Mailboxes rather than the object table, so
                    // they rely on the O365Mailboxes join added above.
                    selectQuery.addJoin(new Join((Table)Table.getTable("O365Mailboxes"), (Table)Table.getTable(tablename), new String[] { detailsTableColumnName }, new String[] { detailsTableColumnName }, 1));
                }
            }
            // The request-status table is joined only when the certification status column is
            // shown.
            if (isActionNeededPresent) {
                selectQuery.addJoin(new Join("ReqMonitorTaskResultDetails", ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, new String[] { "UNIQUE_ID" }, new String[] { "TASK_RESULT_DETAILS_ID" }, 1));
            }
            Criteria criteriaReqTaskId = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), (Object)reqMonitorTaskID, 0);
            final DataObject adsmRequestDataObj = CommonUtil.getPersistence().get("ADSMRequests", (Criteria)new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), (Object)requestId, 0));
            final Row adsmRequestRow = adsmRequestDataObj.getRow("ADSMRequests");
            final Long ruleId = (Long)adsmRequestRow.get("RULE_ID");
            final Integer status = (Integer)adsmRequestRow.get("WORKFLOW_STATUS");
            final Long processedCount = (Long)adsmRequestRow.get("WORKFLOW_PROCESS_COUNT");
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            String macro = null;
            final Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            final Boolean isMacroBasedTechnician = (Boolean)hash.get("IS_ASSIGNED_BY_MACRO");
            // When a macro assigned the technician, the stored macro is used; otherwise it is the
            // macro of the rule's next workflow step for the current status and processed count.
            if (isMacroBasedTechnician) {
                macro = (String)hash.get("MACRO");
            }
            else {
                final Integer currentWorkFlow = businessWorkflowRule.getNextElement(status, processedCount);
                macro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long)currentWorkFlow.intValue());
            }
            Boolean isObjectStatusAvailable = false;
            if (macro != null) {
                isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
                // The technician filter applies only to macro assignments whose object status is
                // available; otherwise every result row of the task is counted.
                if (isObjectStatusAvailable && isMacroBasedTechnician) {
                    final boolean isTaskbasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);
                    final Criteria macroCriteria = WFAssigneeMacroHandler.getCriteriaForTechnician(macro, requestId, reqMonitorTaskID, loginId, isTaskbasedMgmt);
                    if (macroCriteria != null) {
                        criteriaReqTaskId = criteriaReqTaskId.and(macroCriteria);
                    }
                }
            }
            // searchCriteria stays null when there is no search text or no searchable column, so
            // the ANDed criteria must accept null there.
            criteriaReqTaskId = criteriaReqTaskId.and(searchCriteria);
            // When the current technician has a GUID, their own object row is left out of the
            // count.
            if (cvcSpecificCheckRequired) {
                final String currentUserGuid = HelpdeskUtil.getGuidForTechnician(loginId);
                if (!"".equals(currentUserGuid)) {
                    criteriaReqTaskId = criteriaReqTaskId.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), (Object)currentUserGuid, 1));
                }
            }
            selectQuery.setCriteria(criteriaReqTaskId);
            // A single COUNT(*) column is selected, so the loop keeps the last row's value as the
            // count.
            final Column selectColumn = Column.getColumn(null, "*");
            selectQuery.addSelectColumn(selectColumn.count());
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            final HashMap<Object, String> desctableMap = new HashMap<Object, String>();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                count = (long)((Integer)dataSet.getValue(1)).intValue();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            return count;
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }
    
    /**
     * Builds one page of result rows for the task from the CVC property list, keyed by attribute
     * id plus fixed request fields.
     */
    public static ArrayList getCVCReqMonitorTaskIdResult(final Long reqMonitorTaskId, final Long cvcDataId, final Integer requestStatus, final int offSet, final int range, final ArrayList<HashMap> showList, final Hashtable multiValueResult, final AdventNetResourceBundle rb) {
        final ArrayList result = new ArrayList();
        final ArrayList<Properties> arrayList = WorkFlowUtil.getCVCPropList(cvcDataId, reqMonitorTaskId, requestStatus, rb);
        int i;
        int maxLimt;
        // offSet is 1-based, with 0 treated as 1; for example offSet 11 and range 10 return list
        // items 10 to 19, which are the 11th to 20th rows.
        for (i = ((offSet == 0) ? 0 : (offSet - 1)), maxLimt = i + range; i < arrayList.size() && i < maxLimt; ++i) {
            final Properties prop = arrayList.get(i);
            Boolean isRelationType = false;
            final HashMap resultHash = new HashMap();
            for (final HashMap attibuteMap : showList) {
                final Integer relationalType = (Integer)attibuteMap.get("RELATIONAL_TYPE");
                if (relationalType.equals(1)) {
                    isRelationType = true;
                }
                else {
                    final String attributeName = (String)attibuteMap.get("ATTRIB_COLUMN_NAME");
                    final String displayName = (String)attibuteMap.get("ATTRIB_DISP_NAME");
                    // For the remove-from-group permission action the shared attribute map is
                    // relabelled to "reverted by"; this changes the caller's showList for all
                    // later rows.
                    if (attributeName.equals("WF_EDIT_ACTION_NAME") && prop.get("WF_EDIT_ACTION_ID").equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP) && displayName.equals("admp.workflow.view_request.fsm.applied_by")) {
                        attibuteMap.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.reverted_by");
                    }
                    final Integer attributeIdd = (Integer)attibuteMap.get("ATTRIB_ID");
                    if (prop.get(attributeName) != null) {
                        Object obj = prop.get(attributeName);
                        if (attributeName.equalsIgnoreCase("MESSAGE")) {
                            // Only MESSAGE values are HTML-sanitised, since they are shown as text
                            // in the view.
                            obj = CommonUtil.checkAndSanitizeHTML(obj.toString());
                        }
                        resultHash.put(attributeIdd, obj.toString());
                    }
                    // Once a multi-valued attribute has been seen in this row, every later
                    // single-valued attribute re-puts an empty table for the row's ROW_ID.
                    if (isRelationType) {
                        multiValueResult.put(prop.get("ROW_ID"), new Hashtable());
                    }
                }
            }
            // Each entry carries ROW_ID under OBJECT_GUID, so every property set must have a
            // ROW_ID.
            resultHash.put("OBJECT_GUID", prop.get("ROW_ID").toString());
            resultHash.put("REQUEST_TABLE_NAME", prop.get("REQUEST_TABLE_NAME"));
            resultHash.put("REQUEST_OBJECT_COLUMN", prop.get("REQUEST_OBJECT_COLUMN"));
            resultHash.put("SUB_CATEGORY", prop.get("SUB_CATEGORY"));
            resultHash.put("ACCOUNT_DOMAIN", prop.get("ACCOUNT_DOMAIN"));
            resultHash.put("IS_EXECUTED", prop.get("IS_EXECUTED"));
            resultHash.put("HAS_MULTIPLE_EDIT_ACTIONS", prop.get("HAS_MULTIPLE_EDIT_ACTIONS"));
            result.add(resultHash);
        }
        return result;
    }
    
    /**
     * Same as the paged version but returns every row as a Hashtable and does not sanitise
     * MESSAGE; Hashtable rejects nulls, so the fixed request fields must all be set.
     */
    public static ArrayList getCVCReqMonitorTaskIdResult(final Long reqMonitorTaskId, final Long cvcDataId, final Integer requestStatus, final ArrayList<Properties> showList, final Hashtable multiValueResult, final AdventNetResourceBundle rb) {
        final ArrayList result = new ArrayList();
        final ArrayList<Properties> arrayList = WorkFlowUtil.getCVCPropList(cvcDataId, reqMonitorTaskId, requestStatus, rb);
        for (int i = 0; i < arrayList.size(); ++i) {
            final Properties prop = arrayList.get(i);
            Boolean isRelationType = false;
            final Hashtable resultHash = new Hashtable();
            for (final Properties attibuteMap : showList) {
                final Integer relationalType = (Integer)attibuteMap.get("RELATIONAL_TYPE");
                if (relationalType.equals(1)) {
                    isRelationType = true;
                }
                else {
                    final String attributeName = (String)attibuteMap.get("ATTRIB_COLUMN_NAME");
                    final String displayName = (String)attibuteMap.get("ATTRIB_DISP_NAME");
                    if (attributeName.equals("WF_EDIT_ACTION_NAME") && prop.get("WF_EDIT_ACTION_ID").equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP) && displayName.equals("admp.workflow.view_request.fsm.applied_by")) {
                        attibuteMap.put("ATTRIB_DISP_NAME", "admp.workflow.view_request.fsm.reverted_by");
                    }
                    final Integer attributeIdd = (Integer)attibuteMap.get("ATTRIB_ID");
                    if (prop.get(attributeName) != null) {
                        final Object obj = prop.get(attributeName);
                        resultHash.put(attributeIdd, obj.toString());
                    }
                    if (isRelationType) {
                        multiValueResult.put(prop.get("ROW_ID"), new Hashtable());
                    }
                }
            }
            resultHash.put("OBJECT_GUID", prop.get("ROW_ID").toString());
            resultHash.put("REQUEST_TABLE_NAME", prop.get("REQUEST_TABLE_NAME"));
            resultHash.put("REQUEST_OBJECT_COLUMN", prop.get("REQUEST_OBJECT_COLUMN"));
            resultHash.put("SUB_CATEGORY", prop.get("SUB_CATEGORY"));
            resultHash.put("ACCOUNT_DOMAIN", prop.get("ACCOUNT_DOMAIN"));
            resultHash.put("IS_EXECUTED", prop.get("IS_EXECUTED"));
            resultHash.put("HAS_MULTIPLE_EDIT_ACTIONS", prop.get("HAS_MULTIPLE_EDIT_ACTIONS"));
            result.add(resultHash);
        }
        return result;
    }
    
    public static ArrayList getReqMonitorTaskIdResult(final Long reqMonitorTaskID, final Long requestId, final ArrayList<Properties> showList, final String displayNAuthTable, final Hashtable multiValueResult) {
        // Uses defaults: no search table or controls, login id 1, empty search text and -1 for the
        // last argument.
        return getReqMonitorTaskIdResult(reqMonitorTaskID, requestId, showList, displayNAuthTable, multiValueResult, null, null, 1L, "", -1);
    }
}
