package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stored details of scheduled management automations ("robo requesters").
 *
 * An automation is an ADSMAutomation row tied to a task-engine schedule (SCHEDULE_ID). Its action
 * is an ADSMAutomationRequestActions row; the action inputs are AutoReqActionInputDetails rows
 * (VARIABLE_NAME / VALUE, IS_MULTIPLE_VALUE) whose multiple values are AutoReqActionMultiInputDetails
 * rows (SERVER_VALUE holds the option label, CLIENT_VALUE its value). Notification templates of
 * an automation are AutomationToNotifyTemplate rows. Older schedule-only automations are
 * ADSMScheduledRequests rows.
 */
public class ScheduledMgmtUtil {

    private static final Logger LOGGER = Logger.getLogger(ScheduledMgmtUtil.class.getName());

    private static final String AUTOMATION = "ADSMAutomation";
    private static final String REQUEST_ACTIONS = "ADSMAutomationRequestActions";
    private static final String INPUTS = "AutoReqActionInputDetails";
    private static final String MULTI_INPUTS = "AutoReqActionMultiInputDetails";
    private static final String NOTIFY_TEMPLATES = "AutomationToNotifyTemplate";
    private static final String SCHEDULED_REQUESTS = "ADSMScheduledRequests";
    private static final String WORKFLOW_ACTIONS = "ADSMWorkFlowActions";

    /** Name of the input that carries the AUTO_REQACTION_DETAILS_ID of the action; callers skip it. */
    public static final String ACTION_DETAILS_ID_INPUT = "AUTO_REQACTION_DETAILS_ID";

    private ScheduledMgmtUtil() {
    }

    // ------------------------------------------------------------------ names

    /**
     * Name of the automation run by the schedule: the ADSMAutomation name, else the name of an
     * older scheduled request, else the schedule's own name. Null when none is found.
     */
    public static String getAutomationName(Long scheduleId) {
        if (scheduleId == null) {
            return null;
        }
        try {
            DataObject automation = CommonUtil.getPersistence().get(AUTOMATION, new Criteria(Column.getColumn(AUTOMATION, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (!automation.isEmpty()) {
                return (String) automation.getFirstValue(AUTOMATION, "AUTOMATION_NAME");
            }
            DataObject requests = CommonUtil.getPersistence().get(SCHEDULED_REQUESTS, new Criteria(Column.getColumn(SCHEDULED_REQUESTS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (!requests.isEmpty()) {
                return (String) requests.getFirstValue(SCHEDULED_REQUESTS, "SCHEDULER_NAME");
            }
            DataObject schedule = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (!schedule.isEmpty()) {
                return (String) schedule.getFirstValue("Schedule", "SCHEDULE_NAME");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the automation name of schedule " + scheduleId, e);
        }
        return null;
    }

    /**
     * Resource key of the name of the first report (lowest SCHEDULE_PRIORITY) the schedule runs,
     * or an empty string when it runs none.
     */
    public static String getReportDetails(Long scheduleId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));
            query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn("ADSMScheduleReportsMapping", "SCHEDULE_PRIORITY", true));
            DataObject mapping = CommonUtil.getPersistence().get(query);
            if (!mapping.isEmpty()) {
                Object reportId = mapping.getFirstValue("ADSMScheduleReportsMapping", "REPORT_ID");
                if (reportId != null) {
                    String reportName = ReportHandler.getReportName(Integer.valueOf(reportId.toString()));
                    return reportName == null ? "" : reportName;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the report of schedule " + scheduleId, e);
        }
        return "";
    }

    // ------------------------------------------------------------------ action details

    /**
     * The stored actions of the automation, one map per ADSMAutomationRequestActions row:
     * "RequestAction" (Long), "category" and "subCategory" (Integer, from ADSMWorkFlowActions, else
     * category 1 and the automation's OBJECT_TYPE), "AUTO_REQACTION_DETAILS_ID" (Long) and
     * "MultipleInputs" (ArrayList of AdmpInput: an input named AUTO_REQACTION_DETAILS_ID holding
     * the id, then one per stored input row). Empty when the automation has no action.
     */
    public static ArrayList<HashMap> getMgmtAutomationActionDetails(Long automationId) {
        ArrayList<HashMap> actionDetailsList = new ArrayList<HashMap>();
        if (automationId == null) {
            return actionDetailsList;
        }
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            SelectQuery query = new SelectQueryImpl(Table.getTable(AUTOMATION));
            query.addJoin(new Join(AUTOMATION, REQUEST_ACTIONS, new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(REQUEST_ACTIONS, INPUTS, new String[]{"AUTO_REQACTION_DETAILS_ID"}, new String[]{"AUTO_REQACTION_DETAILS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(INPUTS, MULTI_INPUTS, new String[]{"ACTION_SINGLE_INPUT_ID"}, new String[]{"ACTION_SINGLE_INPUT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(AUTOMATION, "*"));
            query.addSelectColumn(Column.getColumn(REQUEST_ACTIONS, "*"));
            query.addSelectColumn(Column.getColumn(INPUTS, "*"));
            query.addSelectColumn(Column.getColumn(MULTI_INPUTS, "*"));
            query.setCriteria(new Criteria(Column.getColumn(AUTOMATION, "AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
            DataObject automationDO = CommonUtil.getPersistence().get(query);
            if (automationDO.isEmpty()) {
                return actionDetailsList;
            }
            Object objectType = automationDO.getFirstValue(AUTOMATION, "OBJECT_TYPE");
            Iterator actions = automationDO.getRows(REQUEST_ACTIONS);
            while (actions.hasNext()) {
                Row actionRow = (Row) actions.next();
                Long detailsId = (Long) actionRow.get("AUTO_REQACTION_DETAILS_ID");
                Long requestAction = (Long) actionRow.get("REQUEST_ACTION");

                HashMap details = new HashMap();
                details.put("RequestAction", requestAction);
                details.put(ACTION_DETAILS_ID_INPUT, detailsId);
                Integer[] categories = getActionCategory(requestAction);
                details.put("category", categories[0] != null ? categories[0] : Integer.valueOf(1));
                details.put("subCategory", categories[1] != null ? categories[1] : toInteger(objectType));

                ArrayList<AdmpInput> inputs = new ArrayList<AdmpInput>();
                inputs.add(new AdmpInput(ACTION_DETAILS_ID_INPUT, String.valueOf(detailsId), false));
                Iterator inputRows = automationDO.getRows(INPUTS, new Criteria(Column.getColumn(INPUTS, "AUTO_REQACTION_DETAILS_ID"), detailsId, QueryConstants.EQUAL));
                while (inputRows.hasNext()) {
                    Row inputRow = (Row) inputRows.next();
                    if (inputRow.get("IS_MULTIPLE_VALUE") == null) {
                        inputRow.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                    }
                    AdmpInput input = new AdmpInput();
                    input.init(inputRow, automationDO, MULTI_INPUTS, "ACTION_SINGLE_INPUT_ID", rb);
                    inputs.add(input);
                }
                details.put("MultipleInputs", inputs);
                actionDetailsList.add(details);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the actions of automation " + automationId, e);
        }
        return actionDetailsList;
    }

    /** {CATEGORY, SUB_CATEGORY} of the workflow action, nulls when it is not a workflow action. */
    private static Integer[] getActionCategory(Long requestAction) {
        Integer[] categories = new Integer[2];
        if (requestAction == null) {
            return categories;
        }
        try {
            DataObject action = CommonUtil.getPersistence().get(WORKFLOW_ACTIONS, new Criteria(Column.getColumn(WORKFLOW_ACTIONS, "WF_ACTION_ID"), requestAction, QueryConstants.EQUAL));
            if (!action.isEmpty()) {
                Row row = action.getFirstRow(WORKFLOW_ACTIONS);
                categories[0] = toInteger(row.get("CATEGORY"));
                categories[1] = toInteger(row.get("SUB_CATEGORY"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Cannot read the category of action " + requestAction, e);
        }
        return categories;
    }

    private static Integer toInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores the options into the multiple-valued inputs of the action details row: an option
     * whose label is already stored (SERVER_VALUE) gets the new value (CLIENT_VALUE), any other is
     * added to the first multiple-valued input.
     */
    public static void updateMultiInputDetails(Long autoReqActionDetailsId, ArrayList<FcOption> multiInputDetails) {
        if (autoReqActionDetailsId == null || multiInputDetails == null || multiInputDetails.isEmpty()) {
            return;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(INPUTS));
            query.addJoin(new Join(INPUTS, MULTI_INPUTS, new String[]{"ACTION_SINGLE_INPUT_ID"}, new String[]{"ACTION_SINGLE_INPUT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(INPUTS, "*"));
            query.addSelectColumn(Column.getColumn(MULTI_INPUTS, "*"));
            Criteria criteria = new Criteria(Column.getColumn(INPUTS, "AUTO_REQACTION_DETAILS_ID"), autoReqActionDetailsId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(INPUTS, "IS_MULTIPLE_VALUE"), Boolean.TRUE, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject inputsDO = CommonUtil.getPersistence().get(query);
            if (inputsDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No multiple-valued input is stored for the action details " + autoReqActionDetailsId);
                return;
            }
            Long singleInputId = (Long) inputsDO.getFirstValue(INPUTS, "ACTION_SINGLE_INPUT_ID");
            for (FcOption option : multiInputDetails) {
                Row stored = inputsDO.getRow(MULTI_INPUTS, new Criteria(Column.getColumn(MULTI_INPUTS, "SERVER_VALUE"), option.getLabel(), QueryConstants.EQUAL));
                if (stored != null) {
                    stored.set("CLIENT_VALUE", option.getValue());
                    inputsDO.updateRow(stored);
                } else {
                    Row row = new Row(MULTI_INPUTS);
                    row.set("ACTION_SINGLE_INPUT_ID", singleInputId);
                    row.set("SERVER_VALUE", option.getLabel());
                    row.set("CLIENT_VALUE", option.getValue());
                    inputsDO.addRow(row);
                }
            }
            CommonUtil.getPersistence().update(inputsDO);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot update the inputs of the action details " + autoReqActionDetailsId, e);
        }
    }

    // ------------------------------------------------------------------ notification templates

    /** Ids of the notification templates selected for the automation, in stored order. */
    public static ArrayList<Long> getSelectedTemplateList(Long automationId) {
        ArrayList<Long> templateIds = new ArrayList<Long>();
        if (automationId == null) {
            return templateIds;
        }
        try {
            DataObject templates = CommonUtil.getPersistence().get(NOTIFY_TEMPLATES, new Criteria(Column.getColumn(NOTIFY_TEMPLATES, "AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
            Iterator rows = templates.getRows(NOTIFY_TEMPLATES);
            while (rows.hasNext()) {
                Long templateId = (Long) ((Row) rows.next()).get("MGMT_NOTIFICATION_TEMPLATE_ID");
                if (templateId != null && !templateIds.contains(templateId)) {
                    templateIds.add(templateId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the notification templates of automation " + automationId, e);
        }
        return templateIds;
    }

    /**
     * Makes the templates the automation's selection. New selections are added to dataObj, which
     * the caller persists; stored selections no longer wanted are removed from dataObj and from
     * the database.
     */
    public static void setSelectedTemplateList(DataObject dataObj, Long automationId, Long[] templateIds) throws DataAccessException {
        List<Long> wanted = new ArrayList<Long>();
        if (templateIds != null) {
            for (Long templateId : templateIds) {
                if (templateId != null && !wanted.contains(templateId)) {
                    wanted.add(templateId);
                }
            }
        }
        Criteria ofAutomation = new Criteria(Column.getColumn(NOTIFY_TEMPLATES, "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);

        List<Long> present = new ArrayList<Long>();
        Iterator inDataObject = dataObj.getRows(NOTIFY_TEMPLATES, ofAutomation);
        List<Row> dropped = new ArrayList<Row>();
        while (inDataObject.hasNext()) {
            Row row = (Row) inDataObject.next();
            Long templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
            if (wanted.contains(templateId)) {
                present.add(templateId);
            } else {
                dropped.add(row);
            }
        }
        for (Row row : dropped) {
            dataObj.deleteRow(row);
        }

        DataObject stored = CommonUtil.getPersistence().get(NOTIFY_TEMPLATES, ofAutomation);
        Iterator storedRows = stored.getRows(NOTIFY_TEMPLATES);
        List<Long> unwanted = new ArrayList<Long>();
        while (storedRows.hasNext()) {
            Long templateId = (Long) ((Row) storedRows.next()).get("MGMT_NOTIFICATION_TEMPLATE_ID");
            if (wanted.contains(templateId)) {
                if (!present.contains(templateId)) {
                    present.add(templateId);
                }
            } else if (!unwanted.contains(templateId)) {
                unwanted.add(templateId);
            }
        }
        if (!unwanted.isEmpty()) {
            CommonUtil.getPersistence().delete(ofAutomation.and(new Criteria(Column.getColumn(NOTIFY_TEMPLATES, "MGMT_NOTIFICATION_TEMPLATE_ID"), unwanted.toArray(new Long[0]), QueryConstants.IN)));
        }

        for (Long templateId : wanted) {
            if (!present.contains(templateId)) {
                Row row = new Row(NOTIFY_TEMPLATES);
                row.set("AUTOMATION_ID", automationId);
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", templateId);
                dataObj.addRow(row);
            }
        }
    }

    // ------------------------------------------------------------------ schedule history and removal

    /**
     * History of the schedule's runs from the task-engine audit (Schedule_Audit), newest first,
     * in the shape of the automation request history: SCHEDULE_START_TIME, SCHEDULE_FINISH_TIME,
     * TASK_EXECUTION_STATUS, REQUEST_ID (the request the run raised, when its status message is a
     * request id) and TASK_SUMMARY (the run's message otherwise). The runs of the schedule are not
     * split by task, so taskId is only logged.
     */
    public static ArrayList<Properties> getRoboRequesterHistory(Long scheduleId, Long taskId, AdventNetResourceBundle rb) {
        ArrayList<Properties> history = new ArrayList<Properties>();
        if (scheduleId == null) {
            return history;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
            query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn("Schedule_Audit", "SCHEDULE_START_TIME", false));
            DataObject audits = CommonUtil.getPersistence().get(query);
            if (audits.isEmpty()) {
                return history;
            }
            Long loginId = getScheduleOwner(scheduleId);
            java.text.SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
            Iterator rows = audits.getRows("Schedule_Audit");
            while (rows.hasNext()) {
                Row audit = (Row) rows.next();
                Properties prop = new Properties();
                Long startTime = toTime(audit.get("SCHEDULE_START_TIME"));
                prop.put("SCHEDULE_START_TIME", startTime == null ? "-" : format.format(new Date(startTime)));
                prop.put("SCHEDULE_FINISH_TIME", "-");
                String status = audit.get("TASK_EXECUTION_STATUS") == null ? "" : audit.get("TASK_EXECUTION_STATUS").toString();
                String statusKey = "success".equalsIgnoreCase(status) ? "client.util.SchedulerInputsUtil.success"
                        : "processing".equalsIgnoreCase(status) ? "client.util.SchedulerInputsUtil.processing"
                        : "client.util.SchedulerInputsUtil.failure";
                prop.put("TASK_EXECUTION_STATUS", rb != null ? rb.getString(statusKey) : statusKey);
                String message = audit.get("STATUS_MESSAGE") == null ? "" : audit.get("STATUS_MESSAGE").toString().trim();
                if (message.matches("\\d+")) {
                    prop.put("REQUEST_ID", message);
                    prop.put("TASK_SUMMARY", "-");
                } else {
                    prop.put("REQUEST_ID", "");
                    prop.put("TASK_SUMMARY", message.isEmpty() ? "-" : (rb != null ? rb.getString(message) : message));
                }
                history.add(prop);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the run history of schedule " + scheduleId + " (task " + taskId + ")", e);
        }
        return history;
    }

    private static Long toTime(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return null;
    }

    private static Long getScheduleOwner(Long scheduleId) {
        try {
            DataObject automation = CommonUtil.getPersistence().get(AUTOMATION, new Criteria(Column.getColumn(AUTOMATION, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (!automation.isEmpty()) {
                return (Long) automation.getFirstValue(AUTOMATION, "CREATED_BY");
            }
            DataObject requests = CommonUtil.getPersistence().get(SCHEDULED_REQUESTS, new Criteria(Column.getColumn(SCHEDULED_REQUESTS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (!requests.isEmpty()) {
                return (Long) requests.getFirstValue(SCHEDULED_REQUESTS, "CREATED_BY");
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Cannot read the owner of schedule " + scheduleId, e);
        }
        return null;
    }

    /**
     * Records that the run of the scheduled requester (its schedule id) raised the request.
     */
    public static void addSchedulerRequestMap(Long scheduleId, Long requestId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMSchedulerRequestMapping");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("REQUEST_ID", requestId);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot map request " + requestId + " to schedule " + scheduleId, e);
        }
    }

    /**
     * Removes the scheduled requester: its ADSMScheduledRequests row and the schedule itself
     * (the rows that hang off the schedule go with it).
     */
    public static void deleteRoboRequester(Long scheduleId) {
        if (scheduleId == null) {
            return;
        }
        try {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SCHEDULED_REQUESTS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot delete the scheduled requests of schedule " + scheduleId, e);
        }
        SchedulerHandler.deleteScheduler(scheduleId, null);
        LOGGER.log(Level.INFO, "Deleted the scheduled requester of schedule " + scheduleId);
    }
}
