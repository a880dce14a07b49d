package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlow {

    /**
     * Builds one page of result rows for a request-monitor task. Each row is a map from attribute
     * id to display text, plus OBJECT_GUID, RECOMMENDED_DATA and VALIDATION_STATUS where they
     * apply. Multi-valued data for each object is put into multipleValuesSids, keyed by its guid.
     * If a suggestion column applies, it is appended to the caller's columnList.
     */
    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, int startIndex, int range,Integer attributeId,ArrayList<HashMap> columnList,String ascending,String detailsTableName,Hashtable multipleValuesSids,Long loginId,String searchText,boolean preventSelfCertification,String statusFilter) { //NO OUTPUTDATA NEEDED
        ArrayList result = new ArrayList();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        // This is fetched outside the try, so a failure here propagates to the caller instead of
        // being swallowed below.
        Map<Long, Map<String, Object>> idVsRecommendData = getRecommendationDataForRequestData(reqMonitorTaskID, rb);
        Column guidColumn = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String key = null;
            String joinKey = null;
            Criteria columnSearchCriteria = null;
            Criteria statusFilterCriteria = null;
            boolean isSearch = false;
            String boolSearchText = null;
            if (searchText != null && !searchText.equals("")) {
                // Boolean columns are matched only when the text is exactly "true" or "false",
                // ignoring case. Any other text skips boolean columns during search.
                boolSearchText = searchText.equalsIgnoreCase("true") ? searchText : (searchText.equalsIgnoreCase("false") ? searchText : null);
                // This wraps the text for a wildcard match on text columns, e.g. "bob" becomes
                // "*bob*". Boolean columns keep the unwrapped value from the line above.
                searchText = new StringBuilder("*").append(searchText).append("*").toString();
                isSearch = true;
            }
            Hashtable<String, String> usageLocationVsCountryName = new Hashtable<>();
            if (detailsTableName.equalsIgnoreCase("O365Users")) {
                usageLocationVsCountryName = O365MgmtHandlerUtil.getUsageLocationVsCountryName();
                key = "OBJECT_ID";
                joinKey = key;
            } else if (detailsTableName.equalsIgnoreCase("O365Groups")) {
                key = "GROUP_ID";
                joinKey = key;
            } else if (detailsTableName.equalsIgnoreCase("O365Groups")) {
                key = "GROUP_ID";
                joinKey = key;
            } else {
                key = "OBJECT_GUID";
                joinKey = "UNIQUE_ID";
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"));
            ArrayList<String> tableNameList = new ArrayList<>();
            boolean relationalTypePresent = false;
            ArrayList<Column> managerColumns = new ArrayList<>();
            boolean isActionNeeded = false;
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                Integer mapid = (Integer) column.get("ATTRIB_ID");
                // relational attributes are resolved separately, except attributes 17348 and 17349
                if ((relationalType.equals(1)) && (!mapid.equals(17348)) && (!mapid.equals(17349))) { //NO i18N
                    relationalTypePresent = true;
                    continue;
                } else if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                    query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"));
                    continue;
                } else if (columnName.equals("MESSAGE") || columnName.equals("CERTIFICATION_STATUS") || column.equals("SUGGESTION")) {

                    if (columnName.equals("CERTIFICATION_STATUS")) {
                        query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")));
                        isActionNeeded = true;
                        // "-1" means no status filter. statusFilter must be non-null whenever a
                        // CERTIFICATION_STATUS column is requested.
                        if (!statusFilter.equals("-1")) {
                            statusFilterCriteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")), statusFilter, 0);    //NO OUTPUTDATA
                        }

                    } else {
                        query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")));
                        if (mapid != null && mapid.equals(attributeId)) {
                            SortColumn sortcolumn = new SortColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                            query.addSortColumn(sortcolumn);
                        }
                    }

                } else if (columnName.equalsIgnoreCase("MANAGER_EMAIL")) {
                    managerColumns.add(Column.getColumn("ManagerTable", "EMAIL_ADDRESS", "MANAGER_EMAIL"));
                    continue;
                } else {
                    String tableName = (String) column.get("TABLE_NAME");
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
                    // Each extra table is joined once. The details table is already in the query
                    // through the join at line 150, so it is excluded here.
                    if ((!tableNameList.contains(tableName)) && (!tableName.equalsIgnoreCase(detailsTableName))) {
                        tableNameList.add(tableName);
                    }
                    query.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
                    if (mapid.equals(attributeId)) {
                        SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                        query.addSortColumn(sortcolumn);
                    }
                    Boolean showSearch = Boolean.parseBoolean((String) column.get("SHOW_SEARCH"));
                    if (isSearch && showSearch) {
                        if (columnSearchCriteria == null) {
                            if (!colDef.getDataType().equals("BOOLEAN")) {
                                columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2);    //NO OUTPUTDATA
                            } else if (colDef.getDataType().equals("BOOLEAN") && boolSearchText != null) {                                          //NO OUTPUTDATA
                                columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0);
                            }
                        } else {
                            if (!colDef.getDataType().equals("BOOLEAN")) {
                                columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2));    //NO OUTPUTDATA
                            } else if (colDef.getDataType().equals("BOOLEAN") && boolSearchText != null) {                                          //NO OUTPUTDATA
                                columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0));
                            }
                        }
                    }
                }
            }
            guidColumn = Column.getColumn(detailsTableName, key);
            // The key column is always selected so each row can be tied to its object. When it was
            // not already chosen, it also becomes a sort column, after any attribute sort added
            // above.
            if (!query.getSelectColumns().contains(guidColumn)) {
                query.addSelectColumn(guidColumn);
                SortColumn sortcolumn = new SortColumn(Column.getColumn(detailsTableName, key), Boolean.valueOf(ascending));
                query.addSortColumn(sortcolumn);
            }
            query.addJoin(new Join("ReqMonitorTaskResultDetails", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{key}, 2));        //NO OUTPUTDATA
            // Archive and security mailbox tables join through O365Mailboxes, so that join must
            // exist before the loop below adds them. O365Mailboxes is removed from the list so the
            // loop does not join it a second time.
            if (tableNameList.contains("O365ArchiveMailboxes") || tableNameList.contains("O365MailboxSecurityDetails") || tableNameList.contains("O365Mailboxes")) {
                query.addJoin(new Join(Table.getTable(detailsTableName), Table.getTable("O365Mailboxes"), new String[]{"GUID"}, new String[]{"GUID"}, 1));
                if (tableNameList.contains("O365Mailboxes")) {
                    tableNameList.remove("O365Mailboxes");
                }
            }
            for (String table : tableNameList) {
                if (!table.equalsIgnoreCase("O365MailboxSecurityDetails") && !table.equalsIgnoreCase("O365ArchiveMailboxes")) {
                    Join join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1);
                    query.addJoin(join);
                } else {
                    query.addJoin(new Join(Table.getTable("O365Mailboxes"), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1));
                }

            }
            if (isActionNeeded) {
                query.addJoin(new Join("ReqMonitorTaskResultDetails", ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, new String[]{"UNIQUE_ID"}, new String[]{"TASK_RESULT_DETAILS_ID"}, 1));
            }
            // Manager e-mail comes from a second, aliased copy of ADSMUserGeneralDetails, matched
            // on the object's MANAGER_DN. The manager columns are selected only once that join
            // exists.
            if (managerColumns.size() != 0) {
                Join join = new Join(Table.getTable(detailsTableName), new Table("ADSMUserGeneralDetails", "ManagerTable"), new String[]{"MANAGER_DN"}, //No i18n
                        new String[]{"DISTINGUISHED_NAME"}, //No i18n
                        1);
                query.addJoin(join);
                query.addSelectColumns(managerColumns);
            }
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);    //NO OUTPUTDATA
            DataObject adsmRequestDataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
            Row adsmRequestRow = adsmRequestDataObj.getRow("ADSMRequests");
            Long ruleId = (Long) adsmRequestRow.get("RULE_ID");
            Integer status = (Integer) adsmRequestRow.get("WORKFLOW_STATUS");
            Long processedCount = (Long) adsmRequestRow.get("WORKFLOW_PROCESS_COUNT");
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            String macro = null;
            Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
            Boolean isMacroBasedTechnician = (Boolean) hash.get("IS_ASSIGNED_BY_MACRO");
            // The hash must contain IS_ASSIGNED_BY_MACRO, because unboxing a missing value throws.
            if (isMacroBasedTechnician) {
                macro = (String) hash.get("MACRO");
            } else {
                // Without a macro assignment, the current workflow step comes from the request's
                // status and processed count, and that step's assignee macro is used.
                Integer currentWorkFlow = businessWorkflowRule.getNextElement(status, processedCount);
                macro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, currentWorkFlow.longValue());
            }
            Boolean isObjectStatusAvailable = Boolean.FALSE;
            Hashtable macroCountHash = new Hashtable();
            Hashtable<String, Integer> macroACCStatus = new Hashtable<>();
            // Technician-level filtering and validation status apply only when a macro exists and
            // the request allows rejection.
            if (macro != null && WorkFlowUtil.isAllowToRejectRequest(requestId)) {
                isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
                if (isObjectStatusAvailable) {
                    if (isMacroBasedTechnician) {
                        boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);
                        // For a macro-assigned technician, rows are narrowed to the objects that
                        // technician may act on, and per-object certification status is loaded.
                        Criteria macroCrit = WFAssigneeMacroHandler.getCriteriaForTechnician(macro, requestId, reqMonitorTaskID, loginId, isTaskBasedMgmt);
                        if (macroCrit != null) {
                            criteria = criteria.and(macroCrit);
                        }
                        macroACCStatus = WFAssigneeMacroHandler.getInduvidualACCStatus(macro, requestId, reqMonitorTaskID, loginId);
                    }
                    // Validation counts are read as the admin login, not the caller, so they cover
                    // every object of the macro.
                    macroCountHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, CommonUtil.ADMIN_LOGIN_ID); //No OutputData
                }
            }
            criteria = criteria.and(columnSearchCriteria);//No OutputData
            criteria = criteria.and(statusFilterCriteria);
            // When self-certification is prevented, rows tied to the logged-in user are filtered
            // out by the extra criteria.
            if (preventSelfCertification) {
                Criteria preventSelfCrit = WFRequestUtil.getPreventSelfCertifyCriteria(detailsTableName, loginId, false); //No OutputData
                if (preventSelfCrit != null) {
                    criteria = criteria.and(preventSelfCrit);
                }
            }
            query.setCriteria(criteria);
            // A startIndex of -1 returns every matching row with no paging.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            HashMap resultMap = new HashMap();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Hashtable licenseVal = new Hashtable();
                resultMap = new HashMap();
                // This loop must skip the same attributes the query-building loop skipped, because
                // those columns were never selected.
                for (int i = 0; (columnList != null) && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    if ((relationalType.equals(1)) && (!attributeIdd.equals(17348)) && (!attributeIdd.equals(17349))) { //NO i18N
                        relationalTypePresent = true;
                        continue;
                    } else {
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            // Lock-out status is worked out from the selected PSO_RESULTANT and
                            // other row data, not read from a LOCK_OUT_STATUS column.
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = rb.getString("admp.reports.user.customized_column_values.Not_Locked");
                            if (isLocked) {
                                lockoutStatus = rb.getString("report.user.account_status.locked");
                            }
                            resultMap.put(attributeIdd, lockoutStatus);
                        } else if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            if (columnName.equals("USAGE_LOCATION")) {
                                // Usage location codes are shown as country names when the map has
                                // them. Otherwise the raw code is kept. The map is filled only for
                                // O365Users.
                                String countryName = usageLocationVsCountryName.get(obj.toString());
                                if (countryName != null) {
                                    obj = countryName;
                                }
                            } else if (columnName.equals("LCS_ENABLED")) {
                                // Stored values for these columns are resource-bundle keys, so
                                // they are shown translated.
                                obj = rb.getString(obj.toString());
                            } else if (columnName.equals("COMPUTER_STATUS")) {
                                obj = rb.getString(obj.toString());
                            } else if (columnName.equals("MESSAGE")) {
                                // The translated message is passed through HTML sanitizing before
                                // display.
                                obj = CommonUtil.checkAndSanitizeHTML(rb.getString(obj.toString()));
                            } else if (columnName.equals("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("GROUP_SCOPE") || columnName.equalsIgnoreCase("GROUP_TYPE")) {
                                obj = rb.getString(obj.toString());
                            } else if (columnName.equals("ACCOUNT_EXPIRY_DATE") || columnName.equals("LOCK_OUT_TIME") || columnName.equals("BAD_PASSWORD_TIME")) {
                                String val = obj.toString();
                                if (val == null) {
                                    obj = "-";
                                }
                                // For these date columns, "0" means never expires for the expiry
                                // date but stays "0" for the lock-out and bad-password times. "-"
                                // is shown as is.
                                if (val.equals("0") || val.equals("-")) {
                                    if (val.equals("0")) {
                                        obj = (columnName.equals("LOCK_OUT_TIME") || columnName.equals("BAD_PASSWORD_TIME")) ? "0" : rb.getString("admp.reports.user.account_exp_date.never_expires");
                                    }
                                } else {
                                    // Any other value must be a numeric file time. A non-numeric
                                    // value throws here and ends the whole result at the catch.
                                    Long fileTime = Long.parseLong(val);
                                    obj = DateTimeUtil.getAccountExpiresDateFromFileTime(fileTime, rb, loginId);
                                }
                            } else if (columnName.equals("LICENSE_DETAILS")) {
                                String val = obj.toString();
                                if (val == null || val.isEmpty() || val.equals("-")) {
                                    obj = '-';
                                } else {
                                    ArrayList licenseNames = new ArrayList();
                                    // License details are a JSON object whose keys are the license
                                    // names. Empty names are dropped.
                                    JSONObject licenseDetails = new JSONObject(val);
                                    Iterator LicenseKeys = licenseDetails.keys();
                                    while (LicenseKeys.hasNext()) {
                                        String licenseName = (String) LicenseKeys.next();
                                        if (!licenseName.isEmpty()) {
                                            licenseNames.add(licenseName);
                                        }
                                    }
                                    // A license list is recorded only when it has at least one
                                    // name.
                                    if (!licenseNames.isEmpty()) {
                                        licenseVal.put(attributeIdd, licenseNames);
                                    }
                                }
                            } else if (columnName.equals("LICENSE_SERVICE_DETAILS")) {
                                String val = obj.toString();
                                // A lone "]" is treated as empty, like "-".
                                if (val == null || val.isEmpty() || val.equals("-") || val.equals("]")) {
                                    obj = '-';
                                } else {
                                    ArrayList serviceNames = new ArrayList();
                                    JSONArray serviceDetails = new JSONArray(val);
                                    for (int j = 0; j < serviceDetails.length(); j++) {
                                        JSONObject planDetails = (JSONObject) serviceDetails.get(j);
                                        String planName = (String) planDetails.get("ServicePlanName");
                                        String capabilityStatus = (String) planDetails.get("CapabilityStatus");
                                        // Only service plans whose CapabilityStatus is exactly
                                        // "Enabled" are listed.
                                        if (!planName.isEmpty() && capabilityStatus.equals("Enabled")) {
                                            serviceNames.add(planName);
                                        }
                                    }
                                    if (!serviceNames.isEmpty()) {
                                        licenseVal.put(attributeIdd, serviceNames);
                                    }
                                }
                            }
                            // Attributes 17348 and 17349 never get a single text value in the row
                            // map. Their lists travel only through licenseVal into
                            // multipleValuesSids.
                            if (attributeIdd.equals(17348) || attributeIdd.equals(17349)) {
                                continue;
                            }
                            resultMap.put(attributeIdd, obj.toString());
                        }
                    }
                }
                // The object id is read by the key column's name, which differs by details table:
                // OBJECT_ID, GROUP_ID or OBJECT_GUID.
                String guid = (String) dataSet.getValue(key);
                Long taskResultId = dataSet.getAsLong("UNIQUE_ID");
                if (guid != null) {
                    resultMap.put("OBJECT_GUID", guid);
                }
                if (idVsRecommendData.containsKey(taskResultId)) {
                    resultMap.put("RECOMMENDED_DATA", idVsRecommendData.get(taskResultId));
                }
                if (isObjectStatusAvailable && guid != null) {
                    resultMap.put("VALIDATION_STATUS", macroCountHash.get(guid));
                }
                if (relationalTypePresent) {
                    // An empty table marks that this object needs its relational values resolved
                    // later.
                    multipleValuesSids.put(guid, new Hashtable());
                }
                // This comes after the empty marker above so that license lists replace it for the
                // same guid.
                if (!licenseVal.isEmpty()) {
                    multipleValuesSids.put(guid, licenseVal);
                }
                // A per-object status from the technician's macro is added only when one exists
                // for this guid.
                if (isMacroBasedTechnician && macroACCStatus != null && macroACCStatus.get(guid) != null) {
                    resultMap.put(1101455, macroACCStatus.get(guid));
                }
                result.add(resultMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and connection are closed whether or not the query succeeded.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // This runs after the query, even when the query threw, so columnList gains the SUGGESTION
        // column whenever recommendation data exists. The caller's list is changed in place, and
        // each call appends one more entry.
        if (!idVsRecommendData.isEmpty()) {
            HashMap attribDetails = new HashMap<>();
            attribDetails.put("ATTRIB_ID", Integer.valueOf("1101457"));
            attribDetails.put("ATTRIB_DISP_NAME", rb.getString("admp.ml.peer.group.suggestion"));
            attribDetails.put("ATTRIB_COLUMN_NAME", "SUGGESTION");
            attribDetails.put("ATTRIB_LDAP_NAME", "Suggestion");
            attribDetails.put("RELATIONAL_TYPE", 0);
            attribDetails.put("IS_SORT", false);
            columnList.add(attribDetails);
        }
        return result;
    }

}
