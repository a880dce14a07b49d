package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONObject;

public class WorkFlowUtil {

    public static final Long APPLY_CHANGES_TO_ALL_ROWS_FOR_FOLDER = 4L;
    public static final Long APPLY_CHANGES_TO_ALL_ROWS_IN_TASK = 5L;
    public static Hashtable<Long, DataObject> cvcMgmtDataObjectCache = new Hashtable<>();

    public static ArrayList getMappedAsssigningRulesForBusinessRule(Long businessRuleId) {
        ArrayList assigningRuleList = new ArrayList();
        try {
            Table baseTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"), businessRuleId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            for (Iterator it = dataObj.getRows("WfAssigningRuleToBusinessRuleMapping"); it.hasNext();) {
                Row row = (Row) it.next();
                assigningRuleList.add((Long) row.get("RULE_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assigningRuleList;
    }

    public static Boolean isBusinessRuleNameAvailable(String businessRuleName, Long businessRuleId) {
        Boolean isBusinessRuleNameAvailable = true;
        try {
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_NAME"), businessRuleName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_ID"), businessRuleId, 1));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row row = dataObj.getRow("ADSMBusinessWorkflowRule");
            if (row != null) {
                isBusinessRuleNameAvailable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBusinessRuleNameAvailable;
    }

    public static ArrayList<Properties> getAdditionalExecutionActionDetails(Long requestId, AdventNetResourceBundle rb) {
        return getAdditionalExecutionActionDetails(requestId, false, rb);
    }

    public static ArrayList<Properties> getAdditionalExecutionActionDetails(Long requestId, Boolean isForInputDetails, AdventNetResourceBundle rb) {
        ArrayList<Properties> additionalActionProps = new ArrayList<>();
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ReqExeAdditionalActionDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ReqExeAdditionalActionDetails", "ReqExeAdditionalActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            Criteria c = new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "REQUEST_ID"), requestId, 0);
            if (!isForInputDetails) {
                Criteria emptyCri = new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "ACTION_VALUE"), "\"duration\":\"0\"", 13);
                c = c.and(emptyCri);
            }
            query.setCriteria(c);
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            for (Iterator it = dataObj.getRows("ReqExeAdditionalActionDetails"); it.hasNext();) {
                Row r = (Row) it.next();
                Properties prop = new Properties();
                String value = (String) r.get("ACTION_VALUE");
                Long actionId = (Long) r.get("ACTION_ID");
                Row actionRow = dataObj.getRow("ReqExeAdditionalActions", new Criteria(Column.getColumn("ReqExeAdditionalActions", "ACTION_ID"), actionId, 0));
                String actionClass = (String) actionRow.get("ACTION_CLASS");
                String checkBoxTxt = (String) actionRow.get("CHECKBOX_TEXT");
                Boolean isCheckBoxSelected = (Boolean) actionRow.get("IS_CHECKBOX_SELECTED");
                String inputName = (String) actionRow.get("INPUT_NAME");
                String actionName = (String) actionRow.get("ACTION_NAME");
                prop.put("requestId", requestId);
                prop.put("actionId", actionId);
                prop.put("actionName", actionName);
                prop.put("actionClass", actionClass);
                prop.put("value", value);
                prop.put("checkBoxText", getCheckBoxText(actionId, checkBoxTxt, value, rb));
                prop.put("isCheckBoxSelected", isCheckBoxSelected);
                prop.put("inputName", inputName);
                additionalActionProps.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return additionalActionProps;
    }

    private static String getCheckBoxText(Long actionId, String checkBoxTxt, String value, AdventNetResourceBundle rb) {
        switch (actionId.intValue()) {
            case 1: {
                String valueTxt = getDurationDescription(value, rb).toLowerCase();
                checkBoxTxt = MessageFormat.format(rb.getString(checkBoxTxt), new Object[]{valueTxt});
                break;
            }
            default:
                checkBoxTxt = rb.getString(checkBoxTxt);
                break;
        }
        return checkBoxTxt;
    }

    public static String getDurationDescription(String durationStr, AdventNetResourceBundle rb) {
        try {
            JSONObject durationJSON = new JSONObject(durationStr);
            String duration = durationJSON.has("duration") ? durationJSON.get("duration").toString() : "";
            String durationType = durationJSON.has("durationType") ? durationJSON.getString("durationType") : "";
            if (duration.equals("0")) {
                // when no revert is requested.
                return rb.getString("admp.workflow.view_request.revert_changes.no_revert");
            } else if (duration.equals("1") && durationType.equalsIgnoreCase("hours")) {
                //when duration is 1 hour
                return rb.getString("admp.workflow.view_request.revert_changes.in_one_hour");
            } else if (duration.equals("2") && durationType.equalsIgnoreCase("hours")) {
                //when duration is 2 hours
                return rb.getString("admp.workflow.view_request.revert_changes.in_two_hours");
            } else if (duration.equals("1") && durationType.equalsIgnoreCase("days")) {
                //when duration is 1 day
                return rb.getString("admp.workflow.view_request.revert_changes.in_one_day");
            } else if (duration.equals("30") && durationType.equalsIgnoreCase("minutes")) {
                //when duration is half an hour
                return rb.getString("admp.workflow.view_request.revert_changes.in_half_an_hour");
            } else if (durationType.equalsIgnoreCase("date")) {
                //when duration is custom date
                return MessageFormat.format(rb.getString("admp.workflow.view_request.revert_changes.at_custom_period"), new Object[]{duration});
            } else if (durationType.equals("ndays")) {
                //when duration is in days
                return MessageFormat.format(rb.getString("admp.workflow.view_request.revert_changes.in_n_days"), new Object[]{duration});
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    public static ArrayList<Hashtable> getRequestRowEditActions(Integer subCategoryId, String tableName, String coulmnName, Long uniqueId, Boolean onlySelectableInUI) {
        ArrayList<Hashtable> editActions = new ArrayList<>();
        try {
            editActions = getResultRowEditActionsForSubCategory(subCategoryId, onlySelectableInUI);
            //collect the row edit actions executed on the request row that are persisted in DB corresponding to the subcategory id
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_DOMAIN"));
            //get the row edit actions performed on the request row corresponding to the subcategory.
            Criteria reqRowCriteria = new Criteria(Column.getColumn(tableName, coulmnName), uniqueId, 0);
            query.setCriteria(reqRowCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            //Map each selected row edit action to its action Hashtable for all the available row edit actions of the request.
            for (Hashtable actionHash : editActions) {
                Long actionId = (Long) actionHash.get("ACTION_ID");
                Criteria actionIdCriteria = new Criteria(Column.getColumn(tableName, "ACTION_ID"), actionId, 0);
                Iterator it = dObj.getRows(tableName, actionIdCriteria);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String actionValue = (String) r.get("ACTION_VALUE");
                    String actionValueId = (String) r.get("ACTION_VALUE_ID");
                    String actionDomainName = (String) r.get("ACTION_VALUE_DOMAIN");
                    actionHash.put("IS_SELECTED", true);
                    if (actionValue != null) {
                        actionHash.put("ACTION_VALUE", actionValue);
                    }
                    if (actionValueId != null) {
                        actionHash.put("ACTION_VALUE_ID", actionValueId);
                    }
                    if (actionDomainName != null) {
                        actionHash.put("ACTION_VALUE_DOMAIN", actionDomainName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return editActions;
    }

    // update the row edit actions of a unique_id row

    public static ArrayList<Properties> updateRequestRowEditActions(JSONObject selectedActions, Long uniqueId, Long taskDetailsId) throws Exception {
        Iterator it = selectedActions.keys();
        Boolean applyChangesToAllFolders = false;
        Boolean applyChangeToAllRowInTask = false;
        ArrayList<Properties> changedRows = new ArrayList<>();
        //first check whether any apply to all option is selected from UI.
        while (it.hasNext()) {
            String actionIdStr = (String) it.next();
            Long actionId = Long.valueOf(actionIdStr);
            if (actionId.equals(APPLY_CHANGES_TO_ALL_ROWS_FOR_FOLDER)) {
                applyChangesToAllFolders = true;
            }
            if (actionId.equals(APPLY_CHANGES_TO_ALL_ROWS_IN_TASK)) {
                applyChangeToAllRowInTask = true;
            }
        }
        it = selectedActions.keys();
        while (it.hasNext()) {
            //Update the row edit action changes
            String actionIdStr = (String) it.next();
            Long actionId = Long.valueOf(actionIdStr);
            //ignore the apply to all action ids for folder
            if (!actionId.equals(APPLY_CHANGES_TO_ALL_ROWS_FOR_FOLDER)) {
                JSONObject actionDetails = selectedActions.getJSONObject(actionIdStr);
                //get the actionValue
                String actionValue = actionDetails.has("actionValue") ? actionDetails.getString("actionValue") : null;
                //get the value ID
                String actionValueId = actionDetails.has("actionValueId") ? actionDetails.get("actionValueId").toString() : null;
                String actionDomainName = actionDetails.has("actionDomainName") ? actionDetails.getString("actionDomainName") : null;
                //get the database action details
                String tableName = actionDetails.getString("tableName");
                String columnName = actionDetails.getString("columnName");
                Boolean isActionChanged = false;
                Table table = Table.getTable(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                query.addSelectColumn(Column.getColumn(tableName, columnName));
                query.addSelectColumn(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "ACTION_VALUE_DOMAIN"));
                DataObject dObj = null;
                Iterator actionIt = null;
                if (applyChangeToAllRowInTask) {
                    Criteria c = new Criteria(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
                    c = c.and(new Criteria(Column.getColumn(tableName, "IS_REMOVED"), false, 0));
                    query.setCriteria(c);
                    dObj = CommonUtil.getPersistence().get(query);
                    actionIt = dObj.getRows(tableName);
                } else if (applyChangesToAllFolders) {
                    query.addSelectColumn(Column.getColumn(tableName, "CVC_DATA_SUMMARY"));
                    Criteria c = new Criteria(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
                    c = c.and(new Criteria(Column.getColumn(tableName, "IS_REMOVED"), false, 0));
                    query.setCriteria(c);
                    dObj = CommonUtil.getPersistence().get(query);
                    //get the folder of the selected unique id row
                    Row r = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), uniqueId, 0));
                    if (r != null) {
                        String cvcDataJSONStr = (String) r.get("CVC_DATA_SUMMARY");
                        JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
                        //get the folder id of the selected row
                        Long folderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? Long.valueOf(cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID")) : null;
                        //generate criteria based on folder
                        String folderStr1 = "\"CVC_FOLDER_INPUT_ID\":" + folderId + ",";
                        String folderStr2 = "\"CVC_FOLDER_INPUT_ID\":" + folderId + "}";
                        Criteria folderCri = new Criteria(Column.getColumn(tableName, "CVC_DATA_SUMMARY"), folderStr1, 12);
                        folderCri = folderCri.or(new Criteria(Column.getColumn(tableName, "CVC_DATA_SUMMARY"), folderStr2, 12));
                        actionIt = dObj.getRows(tableName, folderCri);
                    }
                } else {
                    //only to the row 
                    query.setCriteria(new Criteria(Column.getColumn(tableName, columnName), uniqueId, 0));
                    dObj = CommonUtil.getPersistence().get(query);
                    actionIt = dObj.getRows(tableName);
                }
                if (actionIt != null) {
                    while (actionIt.hasNext()) {
                        Row r = (Row) actionIt.next();
                        Long rowUniqueId = (Long) r.get("UNIQUE_ID");
                        Long rowActionId = (Long) r.get("ACTION_ID");
                        String rowActionValueId = (String) r.get("ACTION_VALUE_ID");
                        String rowActionValue = (String) r.get("ACTION_VALUE");
                        if (!rowActionId.equals(actionId) || (rowActionValueId != null && actionValueId != null && !rowActionValueId.equalsIgnoreCase(actionValueId))) {
                            r.set("ACTION_ID", actionId);
                            r.set("ACTION_VALUE", actionValue);
                            r.set("ACTION_VALUE_ID", actionValueId);
                            r.set("ACTION_VALUE_DOMAIN", actionDomainName);
                            dObj.updateRow(r);
                            //add the changed properties to the properties
                            Properties changesProp = new Properties();
                            changesProp.put("UNIQUE_ID", rowUniqueId);
                            changesProp.put("OLD_ACTION", rowActionId);
                            if (rowActionValue != null) {
                                changesProp.put("OLD_ACTION_VALUE", rowActionValue);
                            }
                            changesProp.put("NEW_ACTION", actionId);
                            if (actionValue != null) {
                                changesProp.put("NEW_ACTION_VALUE", actionValue);
                            }
                            changedRows.add(changesProp);
                            isActionChanged = true;
                        }
                    }
                    if (isActionChanged) {
                        CommonUtil.getPersistence().update(dObj);
                        cvcMgmtDataObjectCache.clear();
                    }
                }
            }
        }
        return changedRows;
    }

    public static ArrayList<Properties> getAdditionalExecutionActions(Criteria c) {
        ArrayList<Properties> additionalExeActions = new ArrayList<>();
        try {
            String tableName = "ReqExeAdditionalActions";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "ACTION_CLASS"));
            DataObject dObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it;
            if (c != null) {
                it = dObj.getRows(tableName, c);
            } else {
                it = dObj.getRows(tableName);
            }
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties actionProp = new Properties();
                String actionName = (String) r.get("ACTION_NAME");
                Long actionId = (Long) r.get("ACTION_ID");
                String actionClass = (String) r.get("ACTION_CLASS");
                actionProp.put("ACTION_ID", actionId);
                actionProp.put("ACTION_NAME", actionName);
                actionProp.put("ACTION_CLASS", actionClass);
                additionalExeActions.add(actionProp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return additionalExeActions;
    }

    public static Hashtable<String, Long> getAdditionalExecutionActionNameVsId() {
        Hashtable<String, Long> additionalExeActions = new Hashtable<>();
        ArrayList<Properties> actionProps = getAdditionalExecutionActions(null);
        for (Properties actionProp : actionProps) {
            String actionName = (String) actionProp.get("ACTION_NAME");
            Long actionId = (Long) actionProp.get("ACTION_ID");
            additionalExeActions.put(actionName, actionId);
        }
        return additionalExeActions;
    }

    public static DataObject getCVCWorkFlowObjectsDO(Criteria criCVC) throws Exception {
        return getCVCWorkFlowObjectsDO(criCVC, true);
    }

    public static DataObject getCVCWorkFlowObjectsDO(Criteria criCVC, Boolean isCVCDataRequired) throws Exception {
        if (criCVC != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFCVCDataSummary"));
            Join join1 = new Join("WFCVCDataSummary", "WFRequestRowEditActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
            Join join2 = new Join("WFCVCDataSummary", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 1);
            Join join3 = new Join("ADSMReqMonitorTask", "RequestCVCResultGenerationMap", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 1);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.setCriteria(criCVC);
            query.addSortColumn(new SortColumn(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), true));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Iterator it = dObj.getRows("WFCVCDataSummary");
            Row r;
            ArrayList components = new ArrayList();
            ArrayList<Long> cvcDataIds = new ArrayList<>();
            while (it.hasNext() && isCVCDataRequired) {
                r = (Row) it.next();
                Long cvcDataId = (Long) r.get("CVC_DATA_ID");
                if (!cvcDataIds.contains(cvcDataId)) {
                    cvcDataIds.add(cvcDataId);
                }
                String summaryJSONStr = (String) r.get("CVC_DATA_SUMMARY");
                JSONObject summaryJSON = new JSONObject(summaryJSONStr);
                if (summaryJSON.has("CVC_FOLDER_INPUT_ID") && !components.contains("FOLDER_SELECTION_COMPONENT")) {
                    components.add("FOLDER_SELECTION_COMPONENT");
                }
                if (summaryJSON.has("CVC_PERMISSION_INPUT_ID") && !components.contains("PERMISSION_COMPONENT")) {
                    components.add("PERMISSION_COMPONENT");
                }
            }
            if (!cvcDataIds.isEmpty() && !components.isEmpty()) {
                DataObject cvcDO = CVCDataUtil.getCVCDataDO(cvcDataIds, components);
                dObj.merge(cvcDO);
            }
            return (dObj);
        }
        return null;
    }

    public static DataObject getCVCDataObject(Long reqMonitorTaskId) throws Exception {
        Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
        DataObject cvcDO;
        if (cvcMgmtDataObjectCache.get(reqMonitorTaskId) != null) {
            return cvcMgmtDataObjectCache.get(reqMonitorTaskId);
        }
        cvcDO = getCVCWorkFlowObjectsDO(cvcCri);
        cvcMgmtDataObjectCache.put(reqMonitorTaskId, cvcDO);
        return cvcDO;
    }

    public static ArrayList<Properties> getCVCPropList(Long cvcDataId, Long reqMonitorTaskId, Integer subCategoryId, AdventNetResourceBundle rb) {
        try {
            DataObject cvcDO = getCVCDataObject(reqMonitorTaskId);
            Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            cvcCri = cvcCri.and(new Criteria(Column.getColumn("WFCVCDataSummary", "CVC_DATA_ID"), cvcDataId, 0));
            cvcCri = cvcCri.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), false, 0));
            return fillCVCPropList(cvcDO, subCategoryId, rb, cvcCri);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Properties>();
        }
    }
}
