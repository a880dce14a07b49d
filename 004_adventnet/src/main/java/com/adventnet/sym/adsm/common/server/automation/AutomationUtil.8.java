package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that update the status of unfinished automation requests, read automation
 * sub-category and report details, and build the time summary for scheduled reports.
 */
public class AutomationUtil {
    public static final Integer AUTOMATION_REQUEST_STATUS_OPEN = 1;
    
    private static Logger out = Logger.getLogger("WFLogger");

    
    /**
     * Run to repair automation runs that were left half done. It selects tasks of task sets marked
     * executed that have neither a finish time nor a result. Auto-executing automations get their
     * tasks marked as errors and their requests cancelled. Workflow-driven ones that had started
     * get their start time cleared so they can run again. Both groups then get a workflow history
     * entry.
     */
    public static void updateUnfinishedAutomationsStatus() {
        ArrayList<Long> autoExecutionEnabledReqMonitorTaskSetIds = new ArrayList<Long>();
        ArrayList<Long> autoExecutionEnabledReqMonitorIds = new ArrayList<Long>();
        ArrayList<Long> workflowEnabledReqMonitorTaskSetIds = new ArrayList<Long>();
        ArrayList<Long> workflowEnabledReqMonitorIds = new ArrayList<Long>();
        try {
            out.log(Level.INFO, "Getting Invalid Automations Requests Started....");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            query.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMAutomation", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_START_TIME"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"));

            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"));

            query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATIC_EXECUTION_ENABLED"));


            // Only task sets already flagged as executed but whose task never recorded a finish
            // time or result count as interrupted.
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "IS_EXECUTED"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"), null, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "RESULT_STATUS"), null, 0));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // One ID is added per task row, so the lists can hold the same task set or monitor ID
            // more than once. The IN criteria built from them tolerate the duplicates.
            Iterator<?> iterator = dataObject.getRows("ADSMReqMonitorTask");
            while (iterator.hasNext()) {
                Row reqMonitorTaskRow = (Row) iterator.next();
                Row reqMonitorTaskSetRow = dataObject.getRow("ADSMReqMonitorTaskSet", reqMonitorTaskRow);
                Row automationRow = dataObject.getRow("ADSMAutomation", reqMonitorTaskSetRow);
                Long reqMonitorId = ((Long) reqMonitorTaskSetRow.get("REQ_MONITOR_ID")).longValue();
                Long reqMonitorTaskSetId = ((Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID")).longValue();
                Boolean autoExecutionEnabled = (Boolean) automationRow.get("AUTOMATIC_EXECUTION_ENABLED");
                Object taskExecutionStartTime = reqMonitorTaskRow.get("EXECUTION_START_TIME");
                // Auto-execution wins over the start time, so an auto-enabled task set is always
                // reset as an error and cancelled, whether or not it had started. A task set that
                // is not auto-enabled and never started is left untouched here. A null
                // AUTOMATIC_EXECUTION_ENABLED would throw on unboxing and end the whole scan
                // through the outer catch.
                if (autoExecutionEnabled) {
                    autoExecutionEnabledReqMonitorIds.add(reqMonitorId);
                    autoExecutionEnabledReqMonitorTaskSetIds.add(reqMonitorTaskSetId);
                } else if (taskExecutionStartTime != null) {
                    workflowEnabledReqMonitorIds.add(reqMonitorId);
                    workflowEnabledReqMonitorTaskSetIds.add(reqMonitorTaskSetId);
                }
            }
            out.log(Level.INFO, "Getting Invalid Automations Requests Finished....");
            if (!autoExecutionEnabledReqMonitorTaskSetIds.isEmpty()) {
                updateTaskStatusofAutoEnabledAutomations(autoExecutionEnabledReqMonitorTaskSetIds);
            }
            // Built only from non-empty lists, so the IN criteria never receive an empty array.
            // When both groups are empty, no history is written at all.
            Criteria reqCrit = null;
            if (!autoExecutionEnabledReqMonitorIds.isEmpty()) {
                updateRequestStatusofAutoEnabledAutomations(autoExecutionEnabledReqMonitorIds);
                reqCrit = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), autoExecutionEnabledReqMonitorIds.toArray(), 8);

            }
            if (!workflowEnabledReqMonitorTaskSetIds.isEmpty()) {
                updateStartTimeOfWorkflowEnabledAutomations(workflowEnabledReqMonitorTaskSetIds);
            }
            if (!workflowEnabledReqMonitorIds.isEmpty()) {
                if (reqCrit == null) {
                    reqCrit = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), workflowEnabledReqMonitorIds.toArray(), 8);
                } else {
                    // Each request mapped to a monitor in either group gets exactly one history
                    // row per mapping row returned.
                    reqCrit = reqCrit.or(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), workflowEnabledReqMonitorIds.toArray(), 8));
                }
            }
            if (reqCrit != null) {
                addWorkFlowHistoryDetailsForAutomations(reqCrit);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks every task of the given task sets with the "error" result and moves the task sets to
     * the committed state. The list must be non-empty. The two updates are separate statements, so
     * a failure in the second leaves the first applied. Errors are only printed.
     */
    private static void updateTaskStatusofAutoEnabledAutomations(ArrayList autoExecutionEnabledReqMonitorTaskSetIds) {
        //UPDATE`ADSMReqMonitorTask` SET `RESULT_STATUS`='error' where `ADSMReqMonitorTask`.`REQ_MONITOR_TASKSET_ID` in(61292, 61304);
        try {
            out.log(Level.INFO, "Updating Task Status of Auto Execution Enabled Automations Started......");
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMReqMonitorTask");
            updateQuery.setUpdateColumn("RESULT_STATUS", "error");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), autoExecutionEnabledReqMonitorTaskSetIds.toArray(), 8));
            DataAccess.update(updateQuery);

            UpdateQuery updateQuery2 = new UpdateQueryImpl("ADSMReqMonitorTaskSet");
            updateQuery2.setUpdateColumn("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
            updateQuery2.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), autoExecutionEnabledReqMonitorTaskSetIds.toArray(), 8));
            DataAccess.update(updateQuery2);
            out.log(Level.INFO, "Updating Task Status of Auto Execution Enabled Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reopens the requests behind the given monitors and sets their workflow status to cancelled.
     * The request IDs are taken from a subquery on ADSMRequestsToReqMonitorMap, so no separate
     * read is needed.
     */
    private static void updateRequestStatusofAutoEnabledAutomations(ArrayList autoExecutionEnabledReqMonitorIds) {
        try {
            out.log(Level.INFO, "Updating Automation Status of Auto Execution Enabled Automations Started......");
            SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMRequestsToReqMonitorMap"));
            subQuery.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), autoExecutionEnabledReqMonitorIds.toArray(), 8));
            DerivedColumn derivedCol = new DerivedColumn("ADSMRequestsToReqMonitorMap", subQuery);
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMRequests");
            updateQuery.setUpdateColumn("STATUS", AUTOMATION_REQUEST_STATUS_OPEN);
            updateQuery.setUpdateColumn("WORKFLOW_STATUS", WorkFlowUtil.WORKFLOW_STATUS_CANCELED);
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), derivedCol, 8));
            DataAccess.update(updateQuery);
            out.log(Level.INFO, "Updating Automation Status of Auto Execution Enabled Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing the start time lets the workflow treat these tasks as not yet started. They are
     * excluded from the interrupted scan until their start time is set again.
     */
    private static void updateStartTimeOfWorkflowEnabledAutomations(ArrayList workflowEnabledReqMonitorTaskSetIds) {
        //update `ADSMReqMonitorTask` set `ADSMReqMonitorTask`.`EXECUTION_START_TIME`= NULL where `ADSMReqMonitorTask`.`REQ_MONITOR_TASKSET_ID` in(61293, 61306);
        try {
            out.log(Level.INFO, "Updating Start Time of Bussines Workflow Enabled Automations Started......");
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMReqMonitorTask");
            updateQuery.setUpdateColumn("EXECUTION_START_TIME", null);
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), workflowEnabledReqMonitorTaskSetIds.toArray(), 8));
            DataAccess.update(updateQuery);
            out.log(Level.INFO, "Updating Start Time of Bussines Workflow Enabled Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one cancelled or closed history row per matching mapping row, attributed to the admin
     * login. The comment text is read from the resource bundle once for the whole batch. All rows
     * are inserted in a single add, so an exception loses the whole batch.
     */
    private static void addWorkFlowHistoryDetailsForAutomations(Criteria reqCrit) {
        try {
            out.log(Level.INFO, "Adding Workflow History Details of Automations Started......");
            SelectQuery wfQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMRequestsToReqMonitorMap"));
            wfQuery.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "UNIQUE_ID"));
            wfQuery.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"));
            wfQuery.setCriteria(reqCrit);
            DataObject dataObj = CommonUtil.getPersistence().get(wfQuery);
            if (!dataObj.isEmpty()) {
                Iterator iter = dataObj.getRows("ADSMRequestsToReqMonitorMap");
                DataObject dataObj2 = CommonUtil.getPersistence().constructDataObject();
                String downTimeComment = ResourceBundleMgr.getInstance().getBundle().getString("admp.admin.gen_settgs.server.text.admp_stop_or_restart");
                while (iter.hasNext()) {
                    Row reqRow = (Row) iter.next();
                    Long requestId = (Long) reqRow.get("REQUEST_ID");
                    Row wfReqHistoryRow = new Row("ADSMRequestWorkflowDetails");
                    wfReqHistoryRow.set("REQUEST_ID", requestId);
                    wfReqHistoryRow.set("MODIFIER", CommonUtil.ADMIN_LOGIN_ID);
                    // This stores a resource key rather than the resolved display name.
                    wfReqHistoryRow.set("MODIFIER_NAME", "admp.admin.gen_settgs.server.text.System");
                    wfReqHistoryRow.set("WORKFLOW_STATUS", WorkFlowUtil.WORKFLOW_STATUS_CANCELED);
                    wfReqHistoryRow.set("MODIFIED_STATUS", WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED);
                    wfReqHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    wfReqHistoryRow.set("COMMENTS", downTimeComment);
                    wfReqHistoryRow.set("RETRY_COUNT", 0);
                    dataObj2.addRow(wfReqHistoryRow);
                }
                CommonUtil.getPersistence().add(dataObj2);
            }
            out.log(Level.INFO, "Adding Workflow History Details of Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns the sub-categories outside the permission-management category that have at least one
     * automation action, because the join is an inner join. On error, it returns the rows
     * collected so far, which may be none.
     */
    public static ArrayList<HashMap> getAutomationSubCategoryDetails(){
        ArrayList<HashMap> subCategoryList=new ArrayList<HashMap>();
        try{
            SelectQuery query = (SelectQuery) new SelectQueryImpl(new Table("ADSMRequestSubCategory"));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequestSubCategory", "CATEGORY"), WorkFlowUtil.WF_CATEGORY_PERMISSION_MANAGEMENT, 1));        
            query.addJoin(new Join("ADSMRequestSubCategory", "AutomationActions", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, 2));
            DataObject dataObj=DataAccess.get(query);
            Iterator it=dataObj.getRows("ADSMRequestSubCategory");
            while(it.hasNext()){
                Row r=(Row) it.next();
                HashMap hash=new HashMap();
                hash.put("SUB_CATEGORY",r.get("SUB_CATEGORY"));
                hash.put("SUB_CATEGORY_NAME",r.get("SUB_CATEGORY_NAME"));
                hash.put("CATEGORY",r.get("CATEGORY"));                
                subCategoryList.add(hash);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return subCategoryList;
    }
    /**
     * Returns 0 when the automation has no mapped report or the lookup fails. Only the first
     * mapping row is used when a schedule maps to several reports.
     */
    public static Integer getReportId(Long automationId){
        Integer reportId = 0;
        try{
            Column col = Column.getColumn("ADSMAutomation", "AUTOMATION_ID");
            Criteria criteria = new Criteria(col, automationId, 0);
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));
            query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "*"));
            Join join = new Join(Table.getTable("ADSMScheduleReportsMapping"),Table.getTable("ADSMAutomation"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
            query.addJoin(join);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow("ADSMScheduleReportsMapping");
                reportId = (Integer) r.get("REPORT_ID");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return reportId;
    }
    
    /**
     * Builds the summary shown for a report schedule and fills timeProps with the raw values. The
     * returned JSON maps a resource key to its arguments, for example daily at 9:30 gives
     * {"client.reports.SchedulerAction.daily": [9, 30]}. Any parse failure is caught, and the
     * method then returns whatever was built so far, possibly an empty object, and timeProps may
     * be left partly filled.
     */
    public static JSONObject getTimeSummary(JSONObject durationJson, JSONObject timeProps, AdventNetResourceBundle rb){
        JSONObject time = new JSONObject();
        try{
            JSONArray timeArray = new JSONArray();
            int day=0,date=0;
            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
            int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
            int repInterval = 1;
            Hashtable customProp = new Hashtable();
            String scheduleType = durationJson.getString("repSchedule");
            if(scheduleType.equalsIgnoreCase("daily")){
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.daily", timeArray);
            }
            else if(scheduleType.equalsIgnoreCase("weekly")){
                // This is 1-based, so weeklysel1 = 1 is Sunday and 7 is Saturday. Index 0 is a
                // filler. A value outside 0 to 7 throws and aborts the summary.
                String weekDays[] = new String[]{"","admp.common.days.sunday","admp.common.days.monday","admp.common.days.tuesday","admp.common.days.wednesday","admp.common.days.thursday","admp.common.days.friday","admp.common.days.saturday"};
                day = Integer.parseInt(durationJson.get("weeklysel1").toString());
                timeArray.put(weekDays[day]);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
            }

            else if(scheduleType.equalsIgnoreCase("monthly")){
                date = Integer.parseInt(durationJson.get("monthsel1").toString());
                timeArray.put(date);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.monthly_on",timeArray);
            }

            else if(scheduleType.equalsIgnoreCase("hourly")){
                // The hourly summary reuses the dailysel1 value as its interval.
                timeArray.put(hours);
                time.put("client.reports.SchedulerAction.for_each",timeArray);
            }
            else if(scheduleType.equalsIgnoreCase("custom")){
                
                String startingDate = durationJson.get("startDate").toString();
                // Slashes become dashes before the date is passed on, so 12/31/2024 becomes
                // 12-31-2024.
                startingDate = startingDate.replaceAll("/", "-");
                String freqType = durationJson.get("frequency").toString();
                String repType = "repdays";
                if(durationJson.has("repeatType")){
                    repType = durationJson.getString("repeatType");
                }
                // A schedule with no repetition overrides any repeatType that was sent.
                if(freqType.equals("repnone")) {
                   repType = freqType;
                }
                // An empty repeatInterval keeps the default of 1.
                if(durationJson.has("repeatInterval") && !durationJson.get("repeatInterval").toString().equals("")){
                repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
                }
                String monthdaydate = "date";
                if(durationJson.has("monthdaydate")){
                    monthdaydate = durationJson.get("monthdaydate").toString();
                }
                int monthsel2 = 1;
                if(durationJson.has("monthsel2")){
                    monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
                }
                int weekofmonth = 1;
                if(durationJson.has("weekofmonth")){
                    weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
                }
                int weeklysel2 = 1;
                if(durationJson.has("weeklysel2")){
                    weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
                }
                // The day-of-month value and the nth-weekday pair are mutually exclusive. Only the
                // pair matching monthdaydate is stored, while all three are still passed to
                // getTimeString.
                if(monthdaydate.equalsIgnoreCase("date")){
                  customProp.put("dayofmonth", monthsel2);
                }
                else if(monthdaydate.equalsIgnoreCase("day")){
                    customProp.put("weekofmonth", weekofmonth);
                    customProp.put("dayofweek", weeklysel2);
                }
                String selectedDayValues = "";
                String selectedMonthValues = "";
                if(durationJson.has("selectedDayValues")){
                    selectedDayValues = durationJson.get("selectedDayValues").toString();
                }
                if(durationJson.has("selectedMonthValues")){
                    selectedMonthValues = durationJson.get("selectedMonthValues").toString();
                }
                customProp.put("monthdaydate", monthdaydate);
                customProp.put("repType", repType);
                customProp.put("skipFrequency", repInterval);
                customProp.put("selectedDays", selectedDayValues);
                customProp.put("selectedMonths", selectedMonthValues);
                customProp.put("startingDate", startingDate);
                
                // The custom schedule replaces the time object entirely rather than adding a key
                // to it.
                time = SchedulerInputsHandler.getTimeString(repType,repInterval,startingDate,hours,minutes,selectedDayValues,monthdaydate,monthsel2,weekofmonth,weeklysel2,selectedMonthValues,rb);
            }
            
            // For non-weekly or non-monthly types, day and date stay at 0. customProp is empty
            // unless the schedule type is custom.
            timeProps.put("day", day);
            timeProps.put("date", date);
            timeProps.put("hours", hours);
            timeProps.put("minutes", minutes);
            timeProps.put("customProp", customProp);
            
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return time;
    }
}
