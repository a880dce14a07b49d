package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomationUtil {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Get component details JSON
     *
     * @param robo - ScheduledRequest Object
     * @return JSONObject
     */
    public static JSONObject getCompDetailsJSON(ScheduledRequest robo) {
        JSONObject compJSON = new JSONObject();
        try {

            AdventNetResourceBundle rb = robo.getRb();
            Boolean isResetPasswordAction = false;
            compJSON.put("taskId", robo.getRequestAction());
            compJSON.put("moduleName", "Automation");
            // Workflow mode is the inverse of automatic execution.
            compJSON.put("isWorkFlowMode", !(robo.isAutoExecution()));
            SelectQuery sq = new SelectQueryImpl(Table.getTable(AutomationConstants.AutomationActions));
            sq.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(AutomationConstants.AutomationActions, "WF_ACTION_ID"), robo.getRequestAction(), 0));
            DataObject dobj = DataAccess.get(sq);
            // The component fields are only added when the action row exists; callers must allow
            // them to be absent.
            if (!dobj.isEmpty()) {
                compJSON.put("componentId", dobj.getFirstValue(AutomationConstants.AutomationActions, "COMPONENT_ID"));
                compJSON.put("isDomainSpecificField", dobj.getFirstValue(AutomationConstants.AutomationActions, "IS_DOMAIN_SPECIFIC_FIELD"));
                compJSON.put("domainSpecificDataProviderClassName", dobj.getFirstValue(AutomationConstants.AutomationActions, "DOMAIN_SPECIFIC_DP_CLASS"));
            }
            sq = new SelectQueryImpl(Table.getTable("AutoReqActionInputDetails"));
            sq.addSelectColumn(Column.getColumn("AutoReqActionInputDetails", "*"));
            sq.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "*"));
            List<Integer> subCategories = Arrays.asList(11, 12, 13, 14);
            // Policy-based automations in sub-categories 11 to 14 take their input details id from
            // the automation's request-action row rather than from the request itself. If that row
            // is missing, no criteria is set and the query runs over every input detail row.
            if (robo.isPolicyBasedAutomation() && subCategories.contains(robo.getSubCategory())) {
                Criteria crit = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTOMATION_ID"), robo.getRoboId(), 0);
                DataObject reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationRequestActions", crit);
                if (!reqActionDO.isEmpty()) {
                    Row row = reqActionDO.getRow("ADSMAutomationRequestActions");
                    Long requestActionDetailsId = (Long) row.get("AUTO_REQACTION_DETAILS_ID");
                    sq.setCriteria(new Criteria(Column.getColumn("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), requestActionDetailsId, 0));
                }
            } else {
                sq.setCriteria(new Criteria(Column.getColumn("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), robo.getRequestActionDetailsId(), 0));
            }
            // Join type 1 keeps single-input rows that have no multi-input rows, so every single
            // input still yields an AdmpInput.
            sq.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[]{"ACTION_SINGLE_INPUT_ID"}, new String[]{"ACTION_SINGLE_INPUT_ID"}, 1));
            dobj = DataAccess.get(sq);
            Iterator itr = dobj.getRows("AutoReqActionInputDetails");
            ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                AdmpInput input = new AdmpInput();
                input.init(r, dobj, "AutoReqActionMultiInputDetails", "ACTION_SINGLE_INPUT_ID", robo.getRb());
                // Any multi-input labelled exactly "Password" has its value blanked before
                // serialization, so stored password values are not sent back; finding one also
                // marks the task as a reset-password action.
                for (int i = 0; i < input.getMultipleInput().size(); i++) {
                    if (input.getMultipleInput().get(i).getLabel().equals("Password")) {
                        input.getMultipleInput().get(i).setValue("");
                        isResetPasswordAction = true;
                    }
                }
                inputList.add(input);
            }
            JSONArray admpInputArray = new JSONArray();
            for (AdmpInput admpInput : inputList) {
                if (admpInput.getName().equalsIgnoreCase("orchestration")) {
                    ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
                    // The first multi-input value is read as the template id; an empty multi-input
                    // list or a non-numeric value throws here, the catch swallows it, and the
                    // method returns whatever keys were already put, without fieldValues.
                    IMDataTemplate OrchestrationTemplate = new IMDataTemplate(Long.valueOf(admpInput.getMultipleInput().get(0).getValue().toString()));
                    if (OrchestrationTemplate != null) {
                        fcOption.get(0).setLabel(rb.getString(OrchestrationTemplate.getTemplateName()));
                        admpInput.setMultipleInput(fcOption);
                    } else {
                        fcOption.get(0).setLabel(rb.getString("admp.auto.mgmt_profile.orchestration_template_deleted"));
                        admpInput.setMultipleInput(fcOption);
                    }
                }
                admpInputArray.put(admpInput.serializeToJsonObject());
            }
            compJSON.put("fieldValues", (admpInputArray));
            compJSON.put("isResetPasswordAction", isResetPasswordAction);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return compJSON;
    }

    /**
     * Returns the names of automations whose schedule is mapped to the given report. Returns an
     * empty list when nothing matches or the query fails.
     */
    public static ArrayList getAutomationsWithCustomReport(Integer reportId) {
        ArrayList list = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
            query.addJoin(new Join("ADSMAutomation", "ADSMScheduleReportsMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMAutomation");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    list.add((String) r.get("AUTOMATION_NAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the monitor tasks, in ascending task id order, for the given requests, joined
     * through task set, monitor map and request. Returns null if the query fails; an empty id list
     * is passed on to the criteria as an empty array.
     */
    public static DataObject getWFStatusWithTaskIdListDO(ArrayList<Long> requestIdList) {
        DataObject wFStatusTaskIdListDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ADSMReqMonitorTask"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID", true));
            query.addJoin(new Join(Table.getTable("ADSMReqMonitorTask"), Table.getTable("ADSMReqMonitorTaskSet"), new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 2));
            query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMRequests", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestIdList.toArray(new Long[requestIdList.size()]), 8));
            wFStatusTaskIdListDO = CommonUtil.getPersistence().get(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return wFStatusTaskIdListDO;
    }

    /**
     * Returns up to count request ids raised by the automation, newest first (descending
     * REQUEST_ID), starting at the first row. Aliases keep same-named columns from the three
     * tables apart.
     */
    public static ArrayList<Long> getRequestIdList(Long automationId, Integer count) {
        Long requestId = null;
        DataObject dataObj = null;
        ArrayList<Long> requestIdList = new ArrayList<Long>();
        Integer startIndex = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
            query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationId, 0);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID", "autoRaisedColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "UNIQUE_ID", "keyColAlias"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID", "autoRaisedIdColAlias"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "REQ_MONITOR_ID", "reqMonitorColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "UNIQUE_ID", "pkColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID", "reqMonitorIdColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"));
            query.addSortColumn(new SortColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID", false));
            query.setRange(new Range(startIndex, count));
            dataObj = CommonUtil.getPersistence().get(query);
            // The table check guards a result that holds rows of other tables only, which would
            // make getRows fail.
            if (!dataObj.isEmpty() && dataObj.containsTable("ADSMRequestsToReqMonitorMap")) {
                Iterator it = dataObj.getRows("ADSMRequestsToReqMonitorMap");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    requestId = (Long) row.get("REQUEST_ID");
                    requestIdList.add(requestId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        out.log(Level.FINE, "RequestIdList for the given automationId " + automationId + " is : " + requestIdList);
        return requestIdList;
    }

    /**
     * Returns only the result rows marked successful for the given monitor tasks; null when the
     * query fails.
     */
    public static DataObject getReqMonitorTaskIdVsGuidListDO(ArrayList<Long> reqMonitorTaskIdList) {
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskIdList.toArray(new Long[reqMonitorTaskIdList.size()]), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "IS_SUCCESS"), Boolean.TRUE, 0));
            query.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Copies each attribute map into a Properties object with the same keys and values, preserving
     * list order.
     */
    public static ArrayList<Properties> getAutomationReportColumnList(Integer categoryId) {
        ArrayList<HashMap> attrList = WFAttributeHandler.getCommitColumnListGeneral(categoryId, false);
        ArrayList<Properties> automationAttrList = new ArrayList<Properties>();
        for (HashMap map : attrList) {
            Properties props = new Properties();
            props.putAll(map);
            automationAttrList.add(props);
        }
        return automationAttrList;
    }

    /**
     * Walks task, task set and schedule to find the domain. The first two lookups assume a row
     * exists; a missing row ends in the catch and returns null.
     */
    public static String getDomainNameForReqMonitorTaskId(Long reqMonitorTaskId) {
        String domainName = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTask", crit);
            Row row = dataObject.getFirstRow("ADSMReqMonitorTask");
            Long reqMonitorTaskSetId = (Long) row.get("REQ_MONITOR_TASKSET_ID");
            crit = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetId, 0);
            dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", crit);
            row = dataObject.getFirstRow("ADSMReqMonitorTaskSet");
            Long scheduleId = (Long) row.get("SCHEDULE_ID");
            crit = new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), scheduleId, 0);
            dataObject = CommonUtil.getPersistence().get("ADSMAutomation", crit);
            // A schedule owned by an automation takes precedence; otherwise the schedule's
            // ADSMACCDetails row supplies the domain, and null is returned when neither exists.
            if (!dataObject.isEmpty()) {
                row = dataObject.getFirstRow("ADSMAutomation");
                domainName = (String) row.get("DOMAIN_NAME");
            } else {
                crit = new Criteria(Column.getColumn("ADSMACCDetails", "SCHEDULE_ID"), scheduleId, 0);
                dataObject = CommonUtil.getPersistence().get("ADSMACCDetails", crit);
                if (!dataObject.isEmpty()) {
                    row = dataObject.getFirstRow("ADSMACCDetails");
                    domainName = (String) row.get("DOMAIN_NAME");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Returns null when the request has no automation row or the lookup fails.
     */
    public static String getDomainNameForRequestId(Long reqId) {
        String domainName = null;
        try {
            Long automationId = AutomationUtil.getAutomationIdForRequest(reqId);
            Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation", crit);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMAutomation");
                domainName = (String) row.get("DOMAIN_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Returns the stored time summary text, or null when the automation is not found.
     */
    public static String getTimeSummaryOfAutomation(Long automationId) {
        String timeSummary = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            if (dataObj != null && !dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMAutomation");
                timeSummary = (String) row.get("TIME_SUMMARY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeSummary;
    }

    /**
     * Follows request to raised request to automation. Returns false when no automation is linked
     * or the query fails; the first matching row decides when several match.
     */
    public static boolean isAutomationExecutionEnabled(Long requestId) {
        boolean isautomationexecution = false;
        SelectQuery automationExecutionQuery = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        automationExecutionQuery.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
        automationExecutionQuery.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATIC_EXECUTION_ENABLED"));
        automationExecutionQuery.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutoRequests"), new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 2));
        automationExecutionQuery.addJoin(new Join(Table.getTable("ADSMAutoRequests"), Table.getTable("AutoRaisedToRequestMap"), new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
        automationExecutionQuery.setCriteria(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(automationExecutionQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMAutomation");
                isautomationexecution = (Boolean) row.get("AUTOMATIC_EXECUTION_ENABLED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isautomationexecution;
    }
}
