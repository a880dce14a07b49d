/*
 * Static helpers over the task-engine and product scheduling tables. They look up, update and
 * authorize schedules, collect a schedule's reports, containers, mail ids and timing, and build
 * the JSON that the schedule create and edit screens read. Most methods follow one pattern: build
 * a Criteria on SCHEDULE_ID or LOGIN_ID, fetch a DataObject through CommonUtil.getPersistence(),
 * then read or update rows; on any exception they print it and return a default (false, 0, an
 * empty list, an empty string or null). Access checks build on each other: getTechnicianGroupIds
 * and isSharedScheduler feed isSchedulerAuthorized, isSchedulerEditableForHDT,
 * isActionsAllowedForScheduler and checkForPermission. Run output folders come from makeDirectory,
 * and getSchedulerNameFromFilePath later strips the time suffix that makeDirectory added to the
 * folder name.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.taskengine.util.CalendarRowConfig;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.apache.commons.io.FilenameUtils;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.ds.query.Join;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import java.util.Properties;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import java.util.Arrays;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import java.util.HashMap;
import java.util.Map;
import org.jgroups.Message;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;

/**
 * Holds no instance state; every member is static and is called as SchedulerUtil.method(...). The
 * mutable state is the static SESSION_ID and the class lock that makeDirectory takes around folder
 * creation.
 */
public class SchedulerUtil {
	
    /**
     * Resource-bundle keys that also serve as the SCHEDULE_NAME of built-in schedules.
     * getSchedulerId and getStatus accept them directly, and the same literals appear in
     * isDefaultScheduler and isActionsAllowedForScheduler.
     */
    public static String DAILY_REPORT_SCHEDULE_NAME = "admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler";
    public static String AD_SYNC_SCHEDULE_NAME = "admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler";
    
    /**
     * One static value shared by every thread and caller in the JVM. It starts as an empty string,
     * and the last setSessionId call replaces it for everyone.
     */
    public static String SESSION_ID = "";
    /**
     * Base tables of reports that get view-type fields in getScheduledReportDetails. A report
     * whose BASE_TABLE_NAME is not listed here gets no viewType, viewOptions or groupViewType
     * entries.
     */
    public static String[] GENERAL_DETAILS_TABLES = {"ADSMUserGeneralDetails", "ADSMComputerGeneralDetails", "ADSMGroupGeneralDetails", "ADSMContactGeneralDetails"};
    /**
     * PERMISSION values stored in ScheduleIdVsLoginIdMapping. isSchedulerEditableForHDT compares
     * against them without regard to case, and isSharedScheduler uses the same "rw" literal when
     * it filters for write access.
     */
    public static String READ_AND_WRITE = "rw";
    public static String READ_ONLY = "r";
    
    public static void setSessionId(String sessionId){
        SchedulerUtil.SESSION_ID = sessionId;
    }
    
    public static String getSessionId(){
        return SchedulerUtil.SESSION_ID;
    }
    /**
     * Separator between file paths inside a run's DIRECTORY_NAME. getFileList escapes it before
     * splitting because String.split takes a regex, and an unescaped | would split on the empty
     * string between characters.
     */
    public static String FILE_LIST_SEPARATOR = "|";
    
    //Function to check whether the passed schedule id belongs to a default schedule.
    public static boolean isDefaultScheduler(Long schedulerId) {
        boolean isDefaultSchedule = false;
        // These are the three built-in names, two of them also held in the fields above. The whole
        // array goes into one Criteria with comparator 8, so the id must exist and also carry one
        // of these names. Any database error is printed and the answer stays false.
        String[] defualtSchedules = {"admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler", "admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler", "admp.reports.sched_reports.sch_view.scheduler_name.significant_reports"};

        try {
            Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schedulerId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), defualtSchedules, 8));
            DataObject dob = CommonUtil.getPersistence().get("Schedule", crit);
            if (dob != null && !dob.isEmpty()) {
                isDefaultSchedule = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDefaultSchedule;
    }

    /**
     * Sets SCHEDULE_TIME on the schedule's first Task_Input row to the current time and saves it.
     * If the schedule has no Task_Input row, nothing changes and no error is raised. This method
     * does not start the task itself.
     */
    public static void runNow(Long scheduleId){
        try {
            Criteria crit = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Task_Input", crit);
            if(dob != null && !dob.isEmpty()){
                Row task_input_row = dob.getFirstRow("Task_Input");
                Long time = System.currentTimeMillis();
                task_input_row.set("SCHEDULE_TIME", new Timestamp(time));
                dob.updateRow(task_input_row);
                CommonUtil.getPersistence().update(dob);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
 
    /**
     * Returns a single filter group labelled from the bundle, with serverValue "Share" and a
     * childList holding the three share options from getShareFilters. The bundle passed in decides
     * the language of every label.
     */
    public static JSONArray getOutputFilterJsonArray(Long loginId,Integer rvcDataId,AdventNetResourceBundle rb) throws Exception {
        JSONArray filtersList = new JSONArray();
        JSONObject filtersDetails = new JSONObject();
        
        // Shares List
        filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("admp.reports.common.text.schedules"));
        filtersDetails.put("serverValue", "Share");
        filtersDetails.put("childList", getShareFilters(rb));
        filtersList.put(filtersDetails);
        
        return filtersList;
    }
    
    /**
     * ACTION_ID holds fixed English tokens that callers can match on, and ACTION_NAME holds the
     * localized label. If a lookup throws, the list keeps only the entries added before the
     * failure.
     */
    private static JSONArray getShareFilters(AdventNetResourceBundle rb){
        JSONArray shareFilterList = new JSONArray();
        try{
         JSONObject details = new JSONObject();
         details.put("ACTION_ID", "Created By me");
         details.put("ACTION_NAME", rb.getString("admp.reports.sched_reports.sch_list.filter_created_by_me"));
         shareFilterList.put(details);
         
         details = new JSONObject();
         details.put("ACTION_ID", "Shared By me");
         details.put("ACTION_NAME", rb.getString("admp.reports.sched_reports.sch_list.filter_shared_by_me"));
         shareFilterList.put(details);
         
         details = new JSONObject();
         details.put("ACTION_ID", "Shared For me");
         details.put("ACTION_NAME",  rb.getString("admp.reports.sched_reports.sch_list.filter_shared_for_me"));
         shareFilterList.put(details);
         
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return shareFilterList;
    }
    /**
     * A null time clears SCHEDULE_TIME. Any other value is wrapped in a Timestamp from epoch
     * milliseconds. Only the schedule's first Task_Input row is touched, and a schedule without
     * one is left alone.
     */
    public static void updateNextScheduleTime(Long scheduleId,Long time){
        try {
            Criteria crit = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Task_Input", crit);
            if(dob != null && !dob.isEmpty()){
                Row task_input_row = dob.getFirstRow("Task_Input");
                if(time!=null){
                    task_input_row.set("SCHEDULE_TIME", new Timestamp(time));
                }else{
                    task_input_row.set("SCHEDULE_TIME", null);
                }
                dob.updateRow(task_input_row);
                CommonUtil.getPersistence().update(dob);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
   
    /**
     * MODIFIED_TIME is written as raw epoch milliseconds, not as a Timestamp. The Task_Input
     * updates above store a Timestamp instead.
     */
    public static void updateScheduleModifiedTime(Long scheduleId){
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMScheduler","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("ADSMScheduler", crit);
            if(dob != null && !dob.isEmpty()){
                Row schedulerInputRow = dob.getFirstRow("ADSMScheduler");
                schedulerInputRow.set("MODIFIED_TIME", System.currentTimeMillis());
                dob.updateRow(schedulerInputRow);
                CommonUtil.getPersistence().update(dob);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns INSTANCE_ID from the first Task_Input row of the schedule. It returns null when the
     * schedule has no such row or the lookup fails.
     */
    public static Long getTaskInstanceId(Long scheduleId){
        Long instanceId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Task_Input", crit);
            if(dob != null && !dob.isEmpty()){
                Row task_input_row = dob.getFirstRow("Task_Input");
                instanceId = (Long)(task_input_row.get("INSTANCE_ID"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return instanceId;
    }    
    
    /**
     * Returns 0 rather than null when no TaskEngine_Task row has this name, so callers must test
     * for 0. If several rows match, the first one is used.
     */
    public static Long getTaskID(String taskName) { //To get the Task id using Task Name
        Long id = 0L;
        try {
            Column col = Column.getColumn("TaskEngine_Task", "TASK_NAME"); //NO I18N
            Criteria crit = new Criteria(col, taskName, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
            if (!dob.isEmpty()) {
                Row r = dob.getFirstRow("TaskEngine_Task"); //NO I18N
                id = (Long) r.get("TASK_ID"); //NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
    
    /**
     * Returns an empty string when the task id is unknown or the query fails, so the result is
     * never null on those paths.
     */
    public static String getTaskClassName(Long taskId) { //To get the Class name of task using the Task id
        String taskClassName = "";
        try {
            Column col = Column.getColumn("TaskEngine_Task", "TASK_ID"); //NO I18N
            Criteria crit = new Criteria(col, taskId, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
            if (!dob.isEmpty()) {
                Row r = dob.getFirstRow("TaskEngine_Task"); //NO I18N
                taskClassName = (String) r.get("CLASS_NAME"); //NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskClassName;
    }
    
    
    
    
    /**
     * True only when every field equals the current local time down to the minute; seconds are
     * ignored, so any call within that minute matches. month must be zero-based as Calendar.MONTH
     * is: for March pass 2, not 3.
     */
    public static boolean isRunImmediately(int hours, int minutes, int day,
            int month, int year) {
        Calendar calendar = Calendar.getInstance();
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMin = calendar.get(Calendar.MINUTE);
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
        int curMonth = calendar.get(Calendar.MONTH);
        int curYear = calendar.get(Calendar.YEAR);
        if ((hours == curHour) && (minutes == curMin) && (day == curDay)
                && (month == curMonth) && (year == curYear)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when no schedule has exactly this name. getStatus, getSchedulerStatus and
     * updateSchedulerStatus pass that 0 on as an id, and it then matches no row.
     */
    public static long getSchedulerId(String scheduleName) {
        Long ret = 0L;

        try {
            Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("Schedule", crit);

            if (!dataObj.isEmpty()) {
                Row r = dataObj.getRow("Schedule");
                ret = (Long) r.get("SCHEDULE_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the TASK_ID from the first Scheduled_Task row mapped to the schedule, or 0 when
     * there is none or the query fails.
     */
    public static Long getTaskIDFromSchedulerID(Long scheduleID) {
        Long id = 0L;
        try {
            Column col = Column.getColumn("Scheduled_Task", "SCHEDULE_ID"); //NO I18N
            Criteria crit = new Criteria(col, scheduleID, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", crit);
            if (!dob.isEmpty()) {
                Row r = dob.getFirstRow("Scheduled_Task"); //NO I18N
                id = (Long) r.get("TASK_ID"); //NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns an empty string for an unknown id, so callers cannot tell an unknown schedule from a
     * failed lookup.
     */
    public static String getSchedulerName(long scheduleId) {
        String schedulerName = "";
        try {

            Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("Schedule", crit);

            if (!dataObj.isEmpty()) {
                Row r = dataObj.getRow("Schedule");
                schedulerName = (String) r.get("SCHEDULE_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return schedulerName;
    }

    /**
     * Every Scheduled_Task row of the named schedule is read, and only the last row's ADMIN_STATUS
     * counts. A value of 3 gives the Enabled key; anything else gives the Disabled key, including
     * no rows at all, where Status_int stays 0. null comes back only after a caught exception.
     */
    public static String getStatus(String Scheduler_Name) { //To get the status of the scheduler

        String Status = null;
        int Status_int = 0;
        Long ret = 0L;

        try {
            ret = getSchedulerId(Scheduler_Name);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), ret, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
            Iterator iter = dob.getRows("Scheduled_Task");
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                Status_int = (Integer) r.get("ADMIN_STATUS");
            }
            if (Status_int == 3) {
                Status = "server.util.SchedulerUtil.Enabled"; //NO I18N
            } else {
                Status = "server.util.SchedulerUtil.Disabled"; //NO I18N
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Status;
    }

    /**
     * Name-based form of getSchedulerStatusUsingId. An unknown name becomes id 0, which matches no
     * row and so reports "DEACTIVATED".
     */
    public static String getSchedulerStatus(String Scheduler_Name) { //To get the status of the scheduler
        Long ret = 0L;
        ret = getSchedulerId(Scheduler_Name);

        return getSchedulerStatusUsingId(ret);
    }

    /**
     * Uses the same last-row rule as getStatus, but returns the fixed tokens "ACTIVE" or
     * "DEACTIVATED" instead of resource keys. It returns null only when an exception is caught.
     */
    public static String getSchedulerStatusUsingId(Long schedulerID) { //To get the status of the scheduler
        String schedulerStatus = null;
        int Status_int = 0;

        try {
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), schedulerID, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
            Iterator iter = dob.getRows("Scheduled_Task");
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                Status_int = (Integer) r.get("ADMIN_STATUS");
            }
            if (Status_int == 3) {
                schedulerStatus = "ACTIVE"; //NO I18N
            } else {
                schedulerStatus = "DEACTIVATED"; //NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return schedulerStatus;
    }

    /**
     * Id-based twin of getStatus: it skips the name lookup and returns the same Enabled or
     * Disabled keys under the same last-row rule.
     */
    public static String getSchedulerStatus(Long scheduleId) { //To get the status of the scheduler

        String Status = null;
        int Status_int = 0;

        try {
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
            Iterator iter = dob.getRows("Scheduled_Task");

            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                Status_int = (Integer) r.get("ADMIN_STATUS");
            }
            if (Status_int == 3) {
                Status = "server.util.SchedulerUtil.Enabled"; //NO I18N
            } else {
                Status = "server.util.SchedulerUtil.Disabled"; //NO I18N
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Status;
    }

    /**
     * Unlike the status methods above, this reads only the first Scheduled_Task row. No row gives
     * false, ADMIN_STATUS 3 gives true, and any other value gives false.
     */
    public static Boolean isEnabled(Long scheduleId) { //To get the status of the scheduler

        Boolean status = false;

        try {
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
            Iterator iter = dob.getRows("Scheduled_Task");

            if (iter.hasNext()) {
                Row r = (Row) iter.next();
                Integer adminStatus = (Integer) r.get("ADMIN_STATUS");
                // adminStatus is unboxed for the comparison, so a null ADMIN_STATUS throws, the
                // catch block runs, and the result stays false.
                if (adminStatus == 3) {
                    status = true;
                } else {
                    status = false;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Returns a list with one Hashtable per ADSMScheduler row found for the id; a null id gives an
     * empty list. Domain names and notification mail ids are fetched with separate queries for
     * each row.
     */
    public static ArrayList getSchedulerDetails(Long schedule_id)
    {
        ArrayList ScedulerDetails = new ArrayList();
        
        try
        {
            Hashtable Schedulers = new Hashtable();
            if(schedule_id != null) {
                Column col = Column.getColumn("ADSMScheduler", "SCHEDULE_ID"); //NO I18N
                Criteria crit = new Criteria(col, schedule_id, QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduler", crit); //NO I18N

                if (!dataObj.isEmpty()) {
                    Iterator it = dataObj.getRows("ADSMScheduler"); //NO I18N

                    while (it.hasNext()) {
                        Row r = (Row) it.next();

                        // SCHEDULE_ID is stored as a String, while the other values keep their
                        // column types, so readers must parse it back if they need a number.
                        Schedulers.put("SCHEDULE_ID", r.get("SCHEDULE_ID").toString());
                        Schedulers.put("DOMAIN_NAME", getSchedulerDomains((Long) r.get("SCHEDULE_ID")));
                        Schedulers.put("DESCRIPTION", r.get("DESCRIPTION"));
                        Schedulers.put("SCHEDULER_NAME", r.get("SCHEDULER_NAME"));
                        Schedulers.put("TIME", r.get("TIME"));
                        Schedulers.put("NOTIFICATION_EMAIL_ADDRESS", MailServerUtil.getMailIds((Long) r.get("SCHEDULE_ID")));
                        Schedulers.put("OVERWRITE_FILES", r.get("OVERWRITE_FILES"));
                        Schedulers.put("DISABLE_MAIL_NOTIFICATION", r.get("DISABLE_MAIL_NOTIFICATION"));
                        Schedulers.put("CUSTOM_SCHEDULER",r.get("CUSTOM_SCHEDULER"));
                        // Hashtable rejects null values, so FILE_SERVER_PATH is added only when it
                        // is set. Readers must treat a missing key as no custom path.
                        if(r.get("FILE_SERVER_PATH")!=null){
                            Schedulers.put("FILE_SERVER_PATH", (String) r.get("FILE_SERVER_PATH"));
                        }
                        ScedulerDetails.add(Schedulers);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ScedulerDetails;
    }
   
   /**
    * Builds one JSON object per report mapped to the schedule. Each object comes from a
    * ReportFilterConfig initialised for that report, this schedule and this login, and an empty
    * mapping gives an empty array.
    */
   public static JSONArray getSelectedReportsDetail(Long scheduleID,AdventNetResourceBundle rb,Long loginId){
       JSONArray selectedReportsDetail = new JSONArray();
        try
        {
            Column col = Column.getColumn("ADSMScheduleReportsMapping","SCHEDULE_ID"); //NO I18N
            Criteria crit = new Criteria(col,scheduleID,QueryConstants.EQUAL);
            DataObject dataObj =  CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", crit); //NO I18N

            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMScheduleReportsMapping"); //NO I18N

                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    Integer reportID = (Integer)r.get("REPORT_ID"); //NO I18N
                    ReportFilterConfig rfConfig = new ReportFilterConfig();
                    rfConfig.setRb(rb);
                    rfConfig.init(reportID, scheduleID, loginId);
                    selectedReportsDetail.put(rfConfig.serializeToJsonObject());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return selectedReportsDetail;
    }
   
    /**
     * Counts ADSMReportInputParams rows for the report with a COUNT(*) query instead of loading
     * them, and returns true when there is at least one.
     */
    public static boolean isInputExist(Integer reportID)
    {
        boolean isInput = false;
        Integer dataCount = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReportInputParams"));//NO I18N
            Column countColumn = Column.getColumn(null, "*");//NO I18N
            sq.addSelectColumn(countColumn.count());
            Criteria crit = new Criteria(Column.getColumn("ADSMReportInputParams", "REPORT_ID"), reportID, QueryConstants.EQUAL);	//NO I18N
            sq.setCriteria(crit);
            dataCount = DBUtil.getCount(sq);
            if(dataCount.intValue() > 0)
            {
                isInput = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isInput;
    }
    /**
     * Reads a schedule's timing from Periodic when scheduleType is "hourly" (in any case) and from
     * Calendar otherwise. The list holds one Hashtable when a row exists and is empty otherwise.
     * getScheduledReportDetails and getScheduleDuration call get(0) on it, so they rely on the row
     * being there. A null scheduleType throws inside the try and also gives an empty list.
     */
    public static ArrayList getScheduleTimeDetails(String scheduleType, Long schedule_id)
    {
        ArrayList timeDetails = new ArrayList();
        DataObject dob = null;
        try
        {
            Hashtable hash = new Hashtable();
            if (scheduleType.equalsIgnoreCase("hourly")) //NO I18N
            {
                Column column = Column.getColumn("Periodic","SCHEDULE_ID"); //NO I18N
                Criteria crit = new Criteria(column,schedule_id,QueryConstants.EQUAL);
                dob = CommonUtil.getPersistence().get("Periodic", crit); //NO I18N

                if (!dob.isEmpty()) {
                    Row row = dob.getFirstRow("Periodic"); //NO I18N

                    // Keys mirror the Periodic columns. The start date is stored here under
                    // "startDate" but under "START_DATE" in the calendar branch, and callers read
                    // whichever key belongs to the branch they took.
                    String UNIT_OF_TIME = (String)row.get("UNIT_OF_TIME"); //NO I18N
                    hash.put("UNIT_OF_TIME",UNIT_OF_TIME);
                    Long TIME_PERIOD = (Long)row.get("TIME_PERIOD"); //NO I18N
                    hash.put("TIME_PERIOD",TIME_PERIOD);

                    Timestamp startTimestamp = (Timestamp)row.get("START_DATE"); //NO I18N
                    if (startTimestamp != null)
                    {
                        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss" followed by a fraction.
                        // This parser reads the leading fields and ignores the rest, so a stored
                        // 14:05:00.0 start gives hours 14 and minutes 5.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //NO I18N
                        Date date = sdf.parse(startTimestamp.toString());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        hash.put("hours", cal.get(Calendar.HOUR_OF_DAY)); // NO I18N
                        hash.put("minutes", cal.get(Calendar.MINUTE)); // NO I18N
                        sdf = new SimpleDateFormat("yyyy/MM/dd"); //NO I18N
                        hash.put("startDate", sdf.format(date)); //NO I18N
                    }
                    timeDetails.add(hash);
                }
            }
            else
            {
                Column column = Column.getColumn("Calendar","SCHEDULE_ID"); //NO I18N
                Criteria crit = new Criteria(column,schedule_id,QueryConstants.EQUAL);
                dob = CommonUtil.getPersistence().get("Calendar", crit); //NO I18N

                if (!dob.isEmpty()) {
                    Row row = dob.getFirstRow("Calendar"); //NO I18N

                    String REPEAT_FREQUENCY = (String)row.get("REPEAT_FREQUENCY"); //NO I18N
                    hash.put("REPEAT_FREQUENCY",REPEAT_FREQUENCY);
                    Long TIME_OF_DAY = (Long)row.get("TIME_OF_DAY"); //NO I18N
                    hash.put("TIME_OF_DAY",TIME_OF_DAY);
                    String UNIT_OF_TIME = (String)row.get("UNIT_OF_TIME"); //NO I18N
										hash.put("UNIT_OF_TIME",UNIT_OF_TIME);

                    Integer DAY_OF_WEEK = (Integer)row.get("DAY_OF_WEEK"); //NO I18N
                    hash.put("DAY_OF_WEEK",DAY_OF_WEEK);
                    Integer DATE_OF_MONTH = (Integer)row.get("DATE_OF_MONTH"); //NO I18N
                    hash.put("DATE_OF_MONTH",DATE_OF_MONTH);
                    Integer startMonth = (Integer)row.get("MONTH_OF_YEAR"); //NO I18N
                    // MONTH_OF_YEAR is handed out one higher than it is stored, so a stored 0 is
                    // returned as 1. The yearly month list in getScheduledReportDetails is shifted
                    // the same way.
                    hash.put("MONTH_OF_YEAR",startMonth+1);
                    Integer startYear = (Integer)row.get("YEAR_OF_DECADE"); //NO I18N
                    hash.put("YEAR_OF_DECADE",startYear);
                    Integer skipFrequency = (Integer)row.get("SKIP_FREQUENCY"); //NO I18N
                    hash.put("SKIP_FREQUENCY",skipFrequency);

                    Long weekOfMonth = (Long)row.get("WEEK"); //NO I18N
                    hash.put("WEEK_OF_MONTH",weekOfMonth);

                    // CalendarRowConfig expands the row into arrays of days of the week and of
                    // months. Each array is added only when it is non-null, because a Hashtable
                    // cannot hold null.
                    CalendarRowConfig cal = new CalendarRowConfig(row);

                    int[] daysOfWeek    =   cal.getDaysOfWeek();
                    if(daysOfWeek != null)
                    {
                        hash.put("DAYS_OF_WEEK",daysOfWeek);
                    }
                    int[] months = cal.getMonths();
                    if(months != null)
                    {
                        hash.put("MONTHS",months);
                    }

                    Timestamp start_Timestamp = (Timestamp)row.get("START_DATE"); //NO I18N
                    if (start_Timestamp != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat( //NO I18N
                                "yyyy-MM-dd HH:mm:ss"); //NO I18N
                        Date date = sdf.parse(start_Timestamp.toString());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        hash.put("hours", calendar.get(Calendar.HOUR_OF_DAY)); // NO I18N
                        hash.put("minutes", calendar.get(Calendar.MINUTE)); // NO I18N

                        sdf = new SimpleDateFormat("yyyy/MM/dd"); //NO I18N
                        hash.put("START_DATE", sdf.format(date).toString()); //NO I18N
                    }

                    // EXECUTION_TIME is stored as the config's toString text.
                    // getScheduledReportDetails and getScheduleDuration cut it at the first and
                    // last colon, so it must keep an hours:minutes:seconds shape.
                    hash.put("EXECUTION_TIME",cal.getExecutionTime().toString());
                    timeDetails.add(hash);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return timeDetails;
    }
    /**
     * A schedule with a Periodic row is reported as "hourly" without checking Calendar. Otherwise
     * the Calendar REPEAT_FREQUENCY is returned, and null when neither table has a row.
     */
    public static String getScheduleType(Long schedule_id)
    {
        String scheduleType = null;
        DataObject dob = null;
        try
        {
            Column column = Column.getColumn("Periodic","SCHEDULE_ID");
            Criteria crit = new Criteria(column,schedule_id,QueryConstants.EQUAL);
            dob = CommonUtil.getPersistence().get("Periodic", crit);
            if (!dob.isEmpty())
            {
                scheduleType = "hourly"; //NO I18N
            }
            else
            {
                Column col = Column.getColumn("Calendar","SCHEDULE_ID");
                Criteria criteria = new Criteria(col,schedule_id,QueryConstants.EQUAL);
                dob = CommonUtil.getPersistence().get("Calendar", criteria);
                if (!dob.isEmpty())
                {
                    Row r = dob.getFirstRow("Calendar");
                    scheduleType = (String)r.get("REPEAT_FREQUENCY");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return scheduleType;
    } 
	

	/**
	 * scheduleTableName is used as both the table and the column owner, so it must name a table
	 * with SCHEDULE_ID and CUSTOM_SCHEDULER columns. A missing row gives false; a null
	 * CUSTOM_SCHEDULER fails unboxing, is caught, and also gives false.
	 */
	public static boolean isCustomScheduler(Long scheduleId, String scheduleTableName) {
		boolean custom = false;
		try {
			Column col = Column.getColumn(scheduleTableName, "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get(scheduleTableName, crit);
			if (!dob.isEmpty()) {
				Row r = dob.getFirstRow(scheduleTableName);
				custom = (Boolean) r.get("CUSTOM_SCHEDULER");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return custom;
	}

	/**
	 * Builds and creates the folder a schedule run writes into and returns its path, or "" if
	 * something throws before the path is set. Spaces are removed from the name first. With
	 * overwrite and no dontCreateExtraFolder the folder is filePath/reports/<name>; with
	 * dontCreateExtraFolder it is filePath itself; with neither flag it is
	 * filePath/reports/<date>/<name><hh-mm-ss>.
	 */
	public static String makeDirectory(Long loginId, Long schedule_id, String scheduleName, String filePath, boolean overWrite, boolean dontCreateExtraFolder) {
		String dir = "";
		String dir1 = "";
		try {
			// The trailing separator lets filePath and dir be joined by plain concatenation below,
			// so "D:\out" becomes "D:\out\".
			if (!filePath.endsWith(File.separator)) {
				filePath = filePath + File.separator;
			}
			scheduleName = scheduleName.replaceAll(" ", ""); // No I18N
			if (overWrite) {
				dir = "reports" + File.separator + scheduleName;
				File file = new File(filePath + dir);

				// To check whether a File or Object is a Directory 
				if (file.exists() && file.isDirectory()) {
					// Only entries directly inside the schedule's folder are deleted. File.delete
					// does not remove a subfolder that still has contents.
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
				// With dontCreateExtraFolder the run writes straight into filePath, so earlier
				// output is found by file name instead. A file whose base name ends in "_" plus
				// the schedule name is removed; for schedule "My Sched" that matches
				// "UserReport_MySched.pdf".
				if(dontCreateExtraFolder){
					dir = "";
					File file1 = new File(filePath); // No I18N
					if (file1.exists() && file1.isDirectory()) {
                        File[] files = file1.listFiles(); // No I18N
                        for (int i = 0; i < files.length; i++) {
							File file2 = files[i];
							// Compare the file name without its extension
							String fileName = FilenameUtils.removeExtension(file2.getName());
							if (fileName.endsWith("_" + scheduleName)) {
								file2.delete(); // Remove earlier files of this schedule
                            } 
                        } 
                    } 
                } 
            } 
            // Per-run folder: the login's date pattern from DateTimeUtil with commas, slashes and
            // spaces stripped, then the name followed by a 12-hour "hh-mm-ss" time. For a
            // dd/MM/yyyy pattern and a run at 3:07:09 PM, schedule "MySched" goes to
            // reports/<eight date digits>/MySched03-07-09.
            if(!overWrite && !dontCreateExtraFolder){
				Long time = System.currentTimeMillis();
				Date date = new Date(time);
				Hashtable dateFormats = DateTimeUtil.getDateTimeFormats(loginId);
				String dateFormat = (String) dateFormats.get("dateFormat"); // No i18N
				String timeFormat = "hh-mm-ss"; // NO I18N
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat); // NO I18N
				String formattedCurrentDate = simpleDateFormat.format(date);
				formattedCurrentDate = formattedCurrentDate.replaceAll("[,/ ]", "");
				SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(timeFormat); // NO I18N
				String formattedCurrentTime = simpleTimeFormat.format(date);
				scheduleName = scheduleName.trim();
				scheduleName = scheduleName.replaceAll("\t", " ");
				dir = "reports" + File.separator + formattedCurrentDate + File.separator + scheduleName + formattedCurrentTime;
			}
			dir1 = filePath + dir;
			File f = new File(dir1); 
			// The class lock makes the exists check and mkdirs one step across the threads of this
			// JVM, so concurrent runs do not interleave while creating the same tree or the
			// fallback folder.
			synchronized(SchedulerUtil.class){
				if (!f.exists()) {
					boolean isCustomDirCreated = f.mkdirs();
					System.out.println("Folder Created at " + dir1 + ":" + isCustomDirCreated);

					//If mkdirs fails to create dir in custom directory
					if (!isCustomDirCreated) {
						//use default folder as a fallback
						dir1 = ".." + File.separator + "audit-data" + File.separator + dir;//No i18N
						// The fallback keeps the same relative dir under ../audit-data, resolved
						// against the process working directory. If that mkdirs also fails, its
						// result is only printed and the path is still returned.
						f = new File(dir1);

						//Creates folder if not exists
						if(!f.exists()){  
							boolean folderCreated = f.mkdirs();
							System.out.println("Folder Created at " + dir1 + ":" + folderCreated);
						}

						//Gets canonical file path
						dir1 = f.getCanonicalPath();
					}
				}else if(!Files.isWritable(Paths.get(dir1))){
					//use default folder as a fallback
					dir1 = ".." + File.separator + "audit-data" + File.separator + "reports";//No i18N
					// An existing folder that is not writable falls back to ../audit-data/reports
					// itself, not to the per-schedule subpath, so runs sent there share that one
					// folder.
					f = new File(dir1);

					//Creates folder if not exists
					if(!f.exists()){  
						f.mkdirs();
					}

					dir1 = f.getCanonicalPath();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dir1;
	}

	/**
	 * Collects what a run needs into one Hashtable: the schedule name, owner login id, output
	 * flags, description, attachment type, output path, ordered report list and mail recipients.
	 * When there is no ADSMScheduler row, Schedule_Id stays 0, so the later lookups by id find
	 * nothing and return empty lists.
	 */
	public static Hashtable getScheduledReportsDetails(Long scheduleId) {
		String ScheduleName = null;
		String filePath = null;
		Long Schedule_Id = 0L;
		Long loginId = 1L;
		String domainName = null;
		String description = null;
		String attachment_type = null;
		boolean overWrite = false;
		boolean dont_create_extra_folder = false;
		boolean isNotifyDisabled = false;
		int i = 0;
		ArrayList reportIDS = new ArrayList();
		Hashtable reportDetails = new Hashtable();
		try {
			Column col = Column.getColumn("Schedule", "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("Schedule", crit);
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getRow("Schedule");
				ScheduleName = (String) r.get("SCHEDULE_NAME");
			}
			// The name is passed through CommonUtil.replaceFolderSplChars before it is stored, so
			// callers get that form rather than the raw SCHEDULE_NAME.
			ScheduleName = CommonUtil.replaceFolderSplChars(ScheduleName);
			reportDetails.put("ScheduleName", ScheduleName);//No i18N

			Column col1 = Column.getColumn("ADSMScheduler", "SCHEDULE_ID");
			Criteria crit1 = new Criteria(col1, scheduleId, QueryConstants.EQUAL);
			DataObject dataObj1 = CommonUtil.getPersistence().get("ADSMScheduler", crit1);
			if (!dataObj1.isEmpty()) {
				Row r = dataObj1.getRow("ADSMScheduler");
				Schedule_Id = (Long) r.get("SCHEDULE_ID");
				if(!TechnicianHandler.isLoginIdAvailable(loginId)){
					// fall back to the admin login id
					loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
				}
				loginId = (Long) r.get("LOGIN_ID");
				filePath = (String) r.get("FILE_SERVER_PATH");
				// These casts unbox Boolean columns. A null value throws, the catch runs, and the
				// keys below are never put.
				overWrite = (Boolean) r.get("OVERWRITE_FILES");
				dont_create_extra_folder = (Boolean)r.get("DONT_CREATE_EXTRA_FOLDER");//No i18N
				isNotifyDisabled = (Boolean) r.get("DISABLE_MAIL_NOTIFICATION");
				description = (String) r.get("DESCRIPTION");
				attachment_type = (String) r.get("ATTACHMENT_TYPE");
			}
			reportDetails.put("domainName", SchedulerUtil.getSchedulerDomains(Schedule_Id));
			reportDetails.put("loginId", loginId);
			reportDetails.put("OVERWRITE_FILES", overWrite);
			reportDetails.put("DONT_CREATE_EXTRA_FOLDER", dont_create_extra_folder);//No i18N
			reportDetails.put("DISABLE_MAIL_NOTIFICATION", isNotifyDisabled);
			reportDetails.put("description", description);
			reportDetails.put("attachment_type", attachment_type);

			// When no FILE_SERVER_PATH is set, output goes under the relative ../audit-data
			// folder, the same base that makeDirectory falls back to.
			if (filePath != null) {
				reportDetails.put("filePath", filePath); 
			} else {
				filePath = ".." + File.separator + "audit-data";
				reportDetails.put("filePath", filePath);
			}
			//To fetch report ids to which they are mapped from ADSMScheduleReportsMapping table
			Column col2 = Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID");//No I18N
			Criteria criteria = new Criteria(col2, Schedule_Id, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));//No i18N
			query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));//No i18N
			// Reports come back sorted on SCHEDULE_PRIORITY. Each list entry pairs report_id with
			// the SCHEDULER_VALUES_MAPPING id stored under "unique_id".
			query.addSortColumn(new SortColumn("ADSMScheduleReportsMapping", "SCHEDULE_PRIORITY", true));//No i18N
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("ADSMScheduleReportsMapping");//No i18N

			while (it.hasNext()) {
				Hashtable inputs = new Hashtable();
				Row r = (Row) it.next();
				Integer report_id = (Integer) r.get("REPORT_ID");
				Long unique_id = (Long) r.get("SCHEDULER_VALUES_MAPPING");
				inputs.put("report_id", report_id);
				inputs.put("unique_id", unique_id);
				reportIDS.add(inputs);
			}
			reportDetails.put("reportIDS", reportIDS);

			// Mail ids from ADSMNotificationIds plus those of technicians the schedule is shared with
			ArrayList mailId = new ArrayList();
			Column column = Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID");
			Criteria criteria1 = new Criteria(column, Schedule_Id, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria1);
			Iterator iterator = datobject.getRows("ADSMNotificationIds");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				String mail_id = (String) r.get("MAIL_ID");
				mailId.add(mail_id);
			}
			// Recipients are appended without removing duplicates, so an address that is both a
			// notification id and a shared technician's address appears twice.
			mailId.addAll(getEmailIdsOfSharedScheduleTechnicianList(Schedule_Id));
			reportDetails.put("mailId", mailId);//No i18N

		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportDetails;
	}

	/**
	 * Returns the distinguished names of containers mapped to the schedule across all domains. It
	 * joins ADSMOUDetails on OBJECT_GUID and keeps rows whose IS_DELETED equals 1, the same filter
	 * getScheduledReportDetails applies to included containers.
	 */
	public static ArrayList getSchedulerContainers(Long scheduleId){
		ArrayList containerList = new ArrayList();
		try{
			Table baseTable = Table.getTable("ADSMSchedulersOUMapping");
			Table joinTable = Table.getTable("ADSMOUDetails");
						
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
									
			Criteria crit = new Criteria(Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObj.getRows("ADSMOUDetails");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				containerList.add((String)r.get("DISTINGUISHED_NAME"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	/**
	 * Reads the first ADSMSchedulersExclChildMapping row for the schedule, whatever its domain,
	 * and returns false when there is none.
	 */
	public static Boolean getSchedulerExcludeChildContainers(Long scheduleId) {
		Boolean isExcludeChild = false;
		try {
			Column column = Column.getColumn("ADSMSchedulersExclChildMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, scheduleId, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExclChildMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExclChildMapping");
			if (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				isExcludeChild = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExcludeChild;
	}

	/**
	 * Returns the OU_NAME values of excluded containers across all domains, one entry per mapping
	 * row.
	 */
	public static ArrayList getSchedulerExcludedContainers(Long schedule_id) {
		ArrayList containerList = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMSchedulersExcludeOUMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExcludeOUMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExcludeOUMapping");
			while (iterator.hasNext()) {
				Row r= (Row) iterator.next();
				containerList.add((String) r.get("OU_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	/**
	 * A null domainName drops the domain filter, which gives the same result as the one-argument
	 * overload.
	 */
	public static ArrayList getSchedulerExcludedContainers(Long schedule_id, String domainName) {
		ArrayList containerList = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMSchedulersExcludeOUMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			if(domainName != null) {
				criteria = criteria.and(Column.getColumn("ADSMSchedulersExcludeOUMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExcludeOUMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExcludeOUMapping");
			while (iterator.hasNext()) {
				Row r= (Row) iterator.next();
				containerList.add((String) r.get("OU_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	/**
	 * With a null domainName this behaves like the one-argument overload; otherwise only the first
	 * row for that domain counts.
	 */
	public static Boolean getSchedulerExcludeChildContainers(Long schedule_id, String domainName) {
		Boolean isExcludeChildOU = false;
		try {
			Column column = Column.getColumn("ADSMSchedulersExclChildMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			if(domainName != null) {
				criteria = criteria.and(Column.getColumn("ADSMSchedulersExclChildMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExclChildMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExclChildMapping");
			if (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				isExcludeChildOU = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExcludeChildOU;
	}

	/**
	 * Unlike the one-argument form, this reads OU_NAME straight from the mapping table with no
	 * join and no IS_DELETED filter, and domainName is always applied.
	 */
	public static ArrayList getSchedulerContainers(Long schedule_id, String domainName) {
		ArrayList containerList = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSMSchedulersOUMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersOUMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersOUMapping");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				containerList.add((String)r.get("OU_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	/**
	 * Returns the run's DIRECTORY_NAME under "folderPath" and MESSAGE under "message"; an unknown
	 * audit id gives an empty table. A null column makes Hashtable.put throw, which is caught and
	 * leaves only the values put before it.
	 */
	public static Hashtable getGeneratedReportDetailsFolder(Long auditId) {
		Hashtable folderPath = new Hashtable();
		try {
			Column column = Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID");
			Criteria criteria = new Criteria(column, auditId, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulerAuditMapping", criteria);
			if (!datobject.isEmpty()) {
				Row r = datobject.getFirstRow("ADSMSchedulerAuditMapping");
				folderPath.put("folderPath", (String) r.get("DIRECTORY_NAME"));
				folderPath.put("message", (String) r.get("MESSAGE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folderPath;
	}

	/**
	 * An unknown schedule returns "", not "pdf", because the default applies only when a row
	 * exists with a null MAILING_FORMAT.
	 */
	public static String getReportType(Long scheduleId) {
		String reportType = "";
		try {
			Column col = Column.getColumn("ADSMScheduler", "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("ADSMScheduler", crit);
			if (!dob.isEmpty()) {
				Row r = dob.getFirstRow("ADSMScheduler");
				reportType = (String) r.get("MAILING_FORMAT");
			}
			if(reportType == null){  // No MAILING_FORMAT stored: default to pdf
				reportType = "pdf";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportType;
	}

	/**
	 * tableName must have SCHEDULE_ID and the four mail columns. Once a row exists, each value
	 * defaults to "" when null, so callers always find all four keys; with no row the table is
	 * empty.
	 */
	public static Hashtable getMailSendingSettings(Long scheduleId,String tableName) {
		Hashtable mailSenderSettings =  new Hashtable();
		try {
			Column col = Column.getColumn(tableName, "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get(tableName, crit);
			if (!dob.isEmpty()) {
				Row r = dob.getFirstRow(tableName);
				if(r.get("MAIL_SUBJECT") != null){
					mailSenderSettings.put("MAIL_SUBJECT",(String)r.get("MAIL_SUBJECT")); // No I18N
				}else{
					mailSenderSettings.put("MAIL_SUBJECT",""); // No I18N
				}
				if(r.get("MAIL_CONTENT") != null){
					mailSenderSettings.put("MAIL_CONTENT",(String)r.get("MAIL_CONTENT")); // No I18N
				}else{
					mailSenderSettings.put("MAIL_CONTENT",""); // No i18N
				}
				if(r.get("ATTACHMENT_TYPE") != null){
					mailSenderSettings.put("ATTACHMENT_TYPE",(String)r.get("ATTACHMENT_TYPE")); // No i18N
				}else{
					mailSenderSettings.put("ATTACHMENT_TYPE",""); // No i18N
				}
				if(r.get("SEND_LINK_IN_MAIL") != null){
					mailSenderSettings.put("SEND_LINK_IN_MAIL",(String)r.get("SEND_LINK_IN_MAIL")); // No I18N
				}else{
					mailSenderSettings.put("SEND_LINK_IN_MAIL",""); // No i18N
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailSenderSettings;
	}

	/**
	 * Compares the name with every Schedule row by exact match, so built-in and task-engine
	 * schedule names also count as duplicates.
	 */
	public static boolean checkForDuplicateScheduleName(String scheduleName) {
        boolean duplicate = false;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)); // NO i18N
            if (!dataObj.isEmpty()) {
                duplicate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duplicate;
    }

	/**
	 * Returns every DOMAIN_NAME mapped to the schedule, in the order the rows come back; an
	 * unmapped schedule gives an empty list.
	 */
	public static ArrayList getSchedulerDomains(Long schedule_id) {
		ArrayList domainNames = new ArrayList();
		try {
			Column col = Column.getColumn("ADSMSchedulersDomainMapping", "SCHEDULE_ID");
			Criteria crit = new Criteria(col, schedule_id, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("ADSMSchedulersDomainMapping", crit);
			if (!dob.isEmpty()) {
				Iterator it = dob.getRows("ADSMSchedulersDomainMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					domainNames.add((String) row.get("DOMAIN_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainNames;
	}

	/**
	 * Looks up the task id by name and writes ADMIN_STATUS 3 for true or 4 for false on its first
	 * Scheduled_Task row; 3 is the value the status readers in this class treat as enabled. A null
	 * flag fails unboxing and is caught, leaving the row unchanged.
	 */
	public static void enableDisableTaskByName(String taskName, Boolean isLEEnabled) {
		try{
			Long taskId = PersistenceUtil.getIDByNameForTask(taskName);

			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL); // NO I18N

			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", crit);
			int statusValue = isLEEnabled ? 3 : 4;
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Scheduled_Task");
				row.set("ADMIN_STATUS", statusValue);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most methods here, failures are printed and then rethrown, so callers must handle
	 * them. An unknown task name gives false.
	 */
	public static boolean getScheduledTaskAdminStatus(String taskName) throws Exception{
		boolean status = false;
		try{
			Long taskId = PersistenceUtil.getIDByNameForTask(taskName);

			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL); // NO I18N

			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", crit);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Scheduled_Task");
				int intStatus = (Integer)row.get("ADMIN_STATUS");
				if(intStatus == 3){
					status =  true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return status;
	}

    /**
     * Returns the ids of schedules shared to this login directly, through one of its groups, or to
     * every technician. A schedule that matches through several mapping rows appears once per row.
     */
    public static ArrayList<Long> getSharedScheduleList(Long loginId){
        
        ArrayList<Long> sharedScheduleIds =  new ArrayList<Long>();
        try
        {
            // Shared with all technicians (by someone else), with this technician,
            // or with one of the technician's groups

            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), Long.valueOf(-1L), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SHARED_BY_LOGIN_ID"), loginId, 1));

            Criteria userCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_USER, 0));
            
         
            // When the login belongs to no group, the group branch receives an empty array and
            // adds no rows.
            ArrayList<Long> mappedGroupIds = getTechnicianGroupIds(loginId); 
            
            Criteria groupCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_GROUP, 0);
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), mappedGroupIds.toArray(), 8));
            
            criteria = criteria.or(userCriteria).or(groupCriteria);
            
            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", criteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                sharedScheduleIds.add(scheduleId);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sharedScheduleIds;        
    }

    // Group IDs the given technician is mapped to
    public static ArrayList<Long> getTechnicianGroupIds(Long loginId) throws Exception
    {
        ArrayList<Long> mappedGroupIds = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginId, 0);

        DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping", criteria);

        if (!dataObj.isEmpty())
        {
            Iterator it = dataObj.getRows("LoginIDvsADMPGroupMapping");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                mappedGroupIds.add((Long) row.get("GROUP_ID"));
            }
        }
        return mappedGroupIds;
    }

    /**
     * Returns the ids of schedules this login has shared, one per mapping row, so a schedule
     * shared to three targets appears three times.
     */
    public static ArrayList<Long> getSharedByMeScheduleList(Long loginId){
        
        ArrayList<Long> sharedScheduleIds =  new ArrayList<Long>();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SHARED_BY_LOGIN_ID"), loginId, 0);

            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", criteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                sharedScheduleIds.add(scheduleId);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sharedScheduleIds;        
    }

    /**
     * Expands a schedule's share list into login ids. A row with LOGIN_ID -1 makes the method take
     * the whole list from HelpdeskUtil.getAllHDTs(); every other row adds its LOGIN_ID as stored.
     */
    public static ArrayList<Long> getSharedScheduleTechnicianList(Long scheduleId)
    {
        ArrayList<Long> technicianList = new ArrayList<Long>();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", criteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long loginId = (Long) row.get("LOGIN_ID");
                if (loginId.equals(-1L))
                {
                    technicianList = HelpdeskUtil.getAllHDTs();
                }
                else
                {
                    technicianList.add(loginId);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return technicianList;
    }

    /**
     * Gathers the mail addresses of everyone the schedule is shared with. It joins the mapping
     * through AaaLogin and AaaUser, and through AaaAccount to AaaAccountStatus. It uses
     * RelationalAPI directly and releases the DataSet and connection in finally on every path.
     */
    public static ArrayList getEmailIdsOfSharedScheduleTechnicianList(Long scheduleId)
    {
        ArrayList<String> emailList = new ArrayList<String>();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleIdVsLoginIdMapping"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccountStatus", "STATUS"));
            query.addSelectColumn(Column.getColumn("AaaAccountStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.addJoin(new Join("ScheduleIdVsLoginIdMapping", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"), scheduleId, 0);

            Criteria crit = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), Long.valueOf(-1L), 0);
            // Accounts are kept only when STATUS is NEW or ACTIVE, but the share-to-all row passes
            // whatever its status, so its -1 can reach the loop below.
            crit = crit.or(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), new String[]{"NEW", "ACTIVE"}, 8));
            criteria = criteria.and(crit);
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next())
            {
                Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                // The share-to-all row swaps the list for HelpdeskUtil.getEmailIdsOfEnabledHDTs().
                // For direct shares, the placeholder values null, "" and "-" are skipped.
                if (loginId.equals(-1L))
                {
                    emailList = HelpdeskUtil.getEmailIdsOfEnabledHDTs();
                }
                else
                {
                    String emailId = (String) dataSet.getValue("EMAIL_ADDRESS");
                    if (emailId != null && !emailId.equals("") && !emailId.equals("-"))
                    {
                        emailList.add(emailId);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return emailList;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return emailList;
    }

    /**
     * Builds the share list shown for a schedule. "shareWithAll" tells whether any -1 mapping row
     * exists, and "shareWithDetails" holds one entry per shared user or group, with the
     * all-technicians entry appended when present. Search text and the optional column filter
     * narrow only the detail list.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getSharedScheduleTechniciansWithName(Long scheduleId, JSONObject searchParams)
    {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArr = new JSONArray();
        JSONObject curJson = new JSONObject();
        ArrayList loginIdList = new ArrayList();
        ArrayList groupIdList = new ArrayList();
        boolean shareWithALl = false;

        try
        {
            jsonObj.put("shareWithAll", false);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleIdVsLoginIdMapping"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "PERMISSION"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));

            query.addJoin(new Join("ScheduleIdVsLoginIdMapping", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
            query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));

            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"), scheduleId, 0);

            // This criteria is built before the search filters are added, so the shareWithAll
            // check ignores searchText and filterBy.
            Criteria shareWithAllCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), -1, 0);
            shareWithAllCriteria = shareWithAllCriteria.and(criteria);

            Criteria searchCriteria = null;
            String searchText = null;
            if (searchParams != null)
            {
                searchText = searchParams.optString("searchText", "");

                if (!searchText.equals(""))
                {
                    // The text is wrapped in asterisks, so "ann" becomes "*ann*". It is applied to
                    // FULL_NAME or DOMAINNAME with comparator 2.
                    searchText = "*" + searchText + "*";
                    searchCriteria = new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchText, 2);
                    searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), searchText, 2));
                }

                String filterBy = searchParams.optString("filterBy", "");
                if (!filterBy.isEmpty())
                {
                    // filterBy is upper-cased and used as a column of ScheduleIdVsLoginIdMapping,
                    // so "permission" targets PERMISSION. filterVal must then be present;
                    // otherwise getString throws and the result holds only shareWithAll set to
                    // false.
                    String filterVal = searchParams.getString("filterVal");
                    Criteria filterCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", filterBy.toUpperCase()), filterVal, 0);
                    searchCriteria = searchCriteria == null ? filterCriteria : searchCriteria.and(filterCriteria);
                }

                if (searchCriteria != null)
                {
                    criteria = criteria.and(searchCriteria);
                }
            }

            query.setCriteria(criteria);
            // This first query reads only the mapping table, and it runs before the detail query
            // replaces dataObj.
            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", shareWithAllCriteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            if (it.hasNext())
            {
                jsonObj.put("shareWithAll", true);
            }
            dataObj = CommonUtil.getPersistence().get(query);
            it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long loginId = (Long) row.get("LOGIN_ID");
                Integer techType = (Integer) row.get("TECHNICIAN_TYPE");
                
                // Rows other than -1 go to loginIdList only when they are typed as a user and the
                // login is still a technician. Every other row, including a user who is no longer
                // a technician, is treated as a group id.
                if (!loginId.equals(-1L))
                {
                    if (techType.equals(DelegationUtil.TECHNICIAN_USER.intValue()) && TechnicianHandler.isTechnician(loginId))
                    {
                        loginIdList.add(loginId);
                    }
                    else
                        {
                        groupIdList.add(loginId);
                    }
                }
                else
                {
                    // The all-technicians entry carries resource keys as label and fullName and -1
                    // as value, and it takes its permission from this row.
                    shareWithALl = true;
                    curJson.put("label", "admp.reports.sche_report.share_scheduler.all_technicians");
                    curJson.put("value", loginId);
                    curJson.put("type", "User");
                    curJson.put("fullName", "admp.reports.sche_report.share_scheduler.all_technicians");
                    curJson.put("permission", row.get("PERMISSION").toString());
                    jsonArr.put(curJson);
                    jsonObj.put("shareWithAll", true);
                }
            }

            // getSharedToHDTDetails reads user rows back from dataObj, so it needs the joined
            // AaaLogin and AaaUser rows from this query. When it finds nothing, jsonArr is used,
            // which holds the all-technicians entry or nothing.
            JSONArray jsonArrHDTDetails = getSharedToHDTDetails(loginIdList, groupIdList, dataObj);
            if (jsonArrHDTDetails.length() > 0)
            {
                if (shareWithALl)
                {
                    jsonArrHDTDetails.put(curJson);
                }
                jsonObj.put("shareWithDetails", jsonArrHDTDetails);
            }
            else
            {
                jsonObj.put("shareWithDetails", jsonArr);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Turns the split id lists into JSON entries labelled domain, backslash, name. Users come from
     * rows already in dataObj, and groups come from ADMPGroupDelegationUtil with an empty search
     * pattern. The TECHNICIAN_TYPE values 1 and 2 looked up here are the ones
     * deleteSharesOfUserHDT and deleteSharesOfGroupHDT pass.
     */
    public static JSONArray getSharedToHDTDetails(ArrayList loginIdList, ArrayList groupIdList, DataObject dataObj)
    {
        JSONArray jsonArr = new JSONArray();
        String searchPattern = "";
        try
        {
            if (!loginIdList.isEmpty())
            {
                Iterator iterator = dataObj.getRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIdList.toArray(), 8));
                while (iterator.hasNext())
                {
                    JSONObject curJson = new JSONObject();
                    Row row = (Row) iterator.next();
                    Long loginId = (Long) row.get("LOGIN_ID");
                    Long userId = (Long) row.get("USER_ID");
                    Criteria loginIdMappingCrit = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
                    loginIdMappingCrit = loginIdMappingCrit.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), 1, 0));
                    Row scheduleIdMappingRow = dataObj.getRow("ScheduleIdVsLoginIdMapping", loginIdMappingCrit);
                    Row aaaUserRow = dataObj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
                    String technicianName = (String) row.get("NAME");
                    String domainName = (String) row.get("DOMAINNAME");
                    // A single backslash separates domain and name, so domain CORP and login
                    // admin1 give the label CORP\admin1.
                    curJson.put("label", domainName + "\\" + technicianName);
                    curJson.put("value", loginId);
                    curJson.put("type", "User");
                    curJson.put("permission", scheduleIdMappingRow.get("PERMISSION").toString());
                    curJson.put("fullName", aaaUserRow.get("FULL_NAME"));
                    jsonArr.put(curJson);
                }
            }

            if (!groupIdList.isEmpty())
            {
                // Group names and domains come from ADMPGroupDelegationUtil rather than dataObj,
                // but the PERMISSION is still read from dataObj's mapping row for that group id.
                ArrayList<Properties> groupHDTDetails = ADMPGroupDelegationUtil.getDelegatedGroupDetails(groupIdList, searchPattern);
                for (int i = 0; i < groupHDTDetails.size(); i++)
                {
                    Properties props = groupHDTDetails.get(i);
                    JSONObject curJson = new JSONObject();

                    Long groupId = (Long) props.get("GROUP_ID");
                    Criteria loginIdMappingCrit = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), groupId, 0);
                    loginIdMappingCrit = loginIdMappingCrit.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), 2, 0));
                    Row r2 = dataObj.getRow("ScheduleIdVsLoginIdMapping", loginIdMappingCrit);
                    String groupName = (String) props.get("GROUP_NAME");
                    String domainName = (String) props.get("DOMAIN_NAME");
                    curJson.put("label", domainName + "\\" + groupName);
                    curJson.put("value", groupId);
                    curJson.put("type", "Group");
                    curJson.put("permission", r2.get("PERMISSION").toString());
                    curJson.put("fullName", groupName);
                    jsonArr.put(curJson);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonArr;

    }

    /**
     * Maps each schedule id to its owner as domain, backslash, name, joining tableName to AaaLogin
     * on columnName. A missing login row gives "-\-", and a later row for the same schedule id
     * replaces the earlier one. Extra columns are selected only for the three tables named below.
     */
    public static Hashtable<Long, String> getSchedulerOwners(String tableName, String columnName, Criteria criteria)
    {
        Hashtable<Long, String> techniciansMap = new Hashtable<Long, String>();
        try
        {
            boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, columnName));
            if (tableName.equalsIgnoreCase("ADSMAdvancedScheduler"))
            {
                query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", "ADMP_SCHEDULE_ID"));
            }
            else if(tableName.equalsIgnoreCase("ADSMAutomation"))
            {
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "OBJECT_TYPE"));
            }else if(tableName.equalsIgnoreCase(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE))
            {
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"));
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "OBJECT_TYPE"));
            }
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

            // The join compares tableName.columnName with AaaLogin.LOGIN_ID, so columnName must
            // hold a login id, such as LOGIN_ID or CREATED_BY.
            query.addJoin(new Join(tableName, "AaaLogin", new String[] { columnName }, new String[] { "LOGIN_ID" }, 1));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext())
            {
                Row row = (Row) it.next();
                Long loginId = (Long) row.get(columnName);
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                Row loginTableRow = dataObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                String technicianName = "-";
                String domainName = "-";
                if(loginTableRow != null)
                {
                    technicianName  = (String) loginTableRow.get("NAME");
                    domainName = (String) loginTableRow.get("DOMAINNAME");
                }
                // When ZMONIT_ENABLED is true, the built-in authentication domain is shown under
                // the bundle's display name instead.
                if (domainName.equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled) {
                    domainName = rb.getString("admp.common.zmonit_admp_disp_name");
                }
                techniciansMap.put(scheduleId, domainName + "\\" + technicianName);
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return techniciansMap;
    }

    /**
     * An empty action matches neither the "edit" nor the "share" check, and built-in schedules are
     * refused for it.
     */
    public static Boolean isActionsAllowedForScheduler(Long scheduleId, Long loginId) {
        return isActionsAllowedForScheduler(scheduleId, loginId, "");
    }

	/**
	 * Ownership is decided first. The first of ADSMScheduler, ADSMAutomation,
	 * ADSMAdvancedScheduler and the ACC table that has a row for the schedule supplies the
	 * creator, and the creator or the admin gets true. Built-in report schedules allow only
	 * "Enable" and "Disable". Any exception returns false.
	 */
	public static Boolean isActionsAllowedForScheduler(Long scheduleId,Long loginId,String action)
    	   {
		Boolean isActionsAllowedForScheduler=Boolean.FALSE;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.addJoin(new Join("Schedule","ADSMScheduler", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.addJoin(new Join("Schedule","ADSMAutomation", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.addJoin(new Join("Schedule",ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.addJoin(new Join("Schedule","ADSMAdvancedScheduler", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,0));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			// All four tables are joined into one DataObject, so the owning table is found by
			// checking which one has a row.
			Row row = dataObj.getRow("ADSMScheduler");
			Long createdBy = null;
			if(row != null){
				createdBy = (Long)row.get("LOGIN_ID");
				String schedulerName = (String)row.get("SCHEDULER_NAME");
				// Built-in schedulers may only be enabled or disabled
				if((schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")||schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler")||schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports")) && (!(action.equalsIgnoreCase("Enable")))&&(!(action.equalsIgnoreCase("Disable"))) ){
					isActionsAllowedForScheduler=Boolean.FALSE;
				}
				else{
					// Other ADSMScheduler schedules allow the admin and the creator stored in
					// LOGIN_ID.
					if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || createdBy.equals(loginId)) {
						isActionsAllowedForScheduler=Boolean.TRUE;
					}
				}
	    	}
			else if((row = (Row)dataObj.getRow("ADSMAutomation")) != null){
				createdBy = (Long)row.get("CREATED_BY");
				if (createdBy.equals(loginId) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
					isActionsAllowedForScheduler=Boolean.TRUE;
				}
			}
			else if((row = (Row)dataObj.getRow("ADSMAdvancedScheduler")) != null){
				createdBy = (Long)row.get("LOGIN_ID");
				if (createdBy.equals(loginId) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
					isActionsAllowedForScheduler=Boolean.TRUE;
				}
			}
			else if((row = (Row)dataObj.getRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE)) != null){
				createdBy = (Long)row.get("CREATED_BY");
				if (createdBy.equals(loginId) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
					isActionsAllowedForScheduler=Boolean.TRUE;
				}
			}
			// These two checks run after the ownership checks and can only turn false into true:
			// "edit" with a read-write share through isSchedulerEditableForHDT, and "share" when
			// the login is the recorded creator.
			if(action.equalsIgnoreCase("edit") && isSchedulerEditableForHDT(scheduleId,loginId)){
				isActionsAllowedForScheduler=Boolean.TRUE;
			}else if(action.equalsIgnoreCase("share") && loginId.equals(createdBy)){
				isActionsAllowedForScheduler=Boolean.TRUE;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isActionsAllowedForScheduler;
 }

	/**
	 * Collects the login's direct share, group shares and share-to-all row for the schedule, then
	 * keeps one permission by precedence. The result is true only when that permission is "rw". A
	 * login with no groups gets an empty group id array.
	 */
	public static boolean isSchedulerEditableForHDT(Long scheduleId,Long loginId) {
		boolean isAllowed = false;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ScheduleIdVsLoginIdMapping"));
			sq.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping","*"));
			Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","SCHEDULE_ID"),scheduleId,0);
			Criteria hdtDirectUserCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),loginId,0);
			hdtDirectUserCriteria = hdtDirectUserCriteria.or(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),-1L,0));
			ArrayList<Long> mappedGroupIds =  getTechnicianGroupIds(loginId);
			Criteria hdtGroupUserCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","TECHNICIAN_TYPE"),DelegationUtil.TECHNICIAN_GROUP,0);
			hdtGroupUserCriteria = hdtGroupUserCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),mappedGroupIds.toArray(),8));
			criteria = criteria.and(hdtDirectUserCriteria.or(hdtGroupUserCriteria));
			sq.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObject.getRows("ScheduleIdVsLoginIdMapping");
			String allTechnicianPermission = null;
			String hdtPermission = null;
			String groupBasedHDTPermission = null;
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long delegatedLoginId = (Long) r.get("LOGIN_ID");
				Integer typeOf = (Integer) r.get("TECHNICIAN_TYPE");
				String permission = (String)r.get("PERMISSION");
				if(delegatedLoginId.equals(loginId)){
					hdtPermission = permission;
				}
				else if (delegatedLoginId.equals(-1L)) {
					allTechnicianPermission = permission;
				}
				else if(typeOf.equals(DelegationUtil.GROUP_DATA)){
					if(groupBasedHDTPermission == null){
						groupBasedHDTPermission = permission;
					}
					else if(groupBasedHDTPermission.equalsIgnoreCase(READ_ONLY)){
						groupBasedHDTPermission = permission;
					}
				}
			}
			// Direct share wins over group share, which wins over the share to all technicians
			String overallHDTPermission = hdtPermission;
			if(overallHDTPermission == null){
				overallHDTPermission = groupBasedHDTPermission;
			}
			if(overallHDTPermission == null){
				overallHDTPermission = allTechnicianPermission;
			}
			if(overallHDTPermission != null && overallHDTPermission.equalsIgnoreCase(READ_AND_WRITE)){
				isAllowed = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isAllowed;
	}

	/**
	 * Checks ADSMScheduler, ADSMAdvancedScheduler, ADSMAutomation and ADSMACCDetails in that order
	 * and returns true at the first one that holds a row owned by this login.
	 */
	public static Boolean isSchedulerAvailableAsOwner(Long loginId)
    {	
    	Boolean isSchedulerAvailableAsOwner=Boolean.FALSE;
    	try 
       { 
    		Criteria crit = new Criteria(Column.getColumn("ADSMScheduler","LOGIN_ID"),loginId,0);
    		DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduler",crit);
    		Row row = dataObj.getRow("ADSMScheduler");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    		crit = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginId,0);
    		dataObj = CommonUtil.getPersistence().get("ADSMAdvancedScheduler",crit);
    		row = dataObj.getRow("ADSMAdvancedScheduler");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    		crit = new Criteria(Column.getColumn("ADSMAutomation","CREATED_BY"),loginId,0);
    		dataObj = CommonUtil.getPersistence().get("ADSMAutomation",crit);
    		row = dataObj.getRow("ADSMAutomation");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    		crit = new Criteria(Column.getColumn("ADSMACCDetails","CREATED_BY"),loginId,0);
    		dataObj = CommonUtil.getPersistence().get("ADSMACCDetails",crit);
    		row = dataObj.getRow("ADSMACCDetails");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    	}
    	catch(Exception e)
       {
    		e.printStackTrace();
    	}
    	return isSchedulerAvailableAsOwner;
    }

	public static void deleteSharesOfUserHDT(long loginId) {
		deleteSharesOfHDT(loginId, 1);
	}

	public static void deleteSharesOfGroupHDT(long loginId) {
		deleteSharesOfHDT(loginId, 2);
	}

	/**
	 * Removes every ScheduleIdVsLoginIdMapping row for this id and technician type. The two
	 * wrappers above pass 1 and 2.
	 */
	public static void deleteSharesOfHDT(long loginId,int technicianType){
		try{
			Criteria deleteCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
			deleteCriteria = deleteCriteria.and(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), technicianType, 0);
			CommonUtil.getPersistence().delete(deleteCriteria);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether a login may open a report file or folder path. It normalizes the path and
	 * rejects traversal, then resolves it locally or over SMB. It then tries in turn: the run
	 * audit record by folder, the same by zip or file path, the run-now map, and finally the
	 * schedule name derived from the folder. Every refusal or exception gives false.
	 */
	public static Boolean checkForPermission(Long loginId, String filePath)
    {
    	try
       {
    		// A leading "../audit-data" in either slash form is trimmed to "audit-data" by
    		// dropping three characters, so the ".." check below only rejects other parent
    		// references. For example, "../audit-data/../x" keeps its second ".." and is refused.
    		if(filePath.startsWith(".."+File.separator+"audit-data") || filePath.startsWith("../audit-data") || filePath.startsWith("..\\audit-data")){
    			filePath = filePath.substring(3);
    		}
			if(filePath.contains("..")){
				return false;
			}
			File file = null;
			com.hierynomus.smbj.share.File smbFile = null;
			String absolutePath;
			String folderPath;
			// UNC paths are opened through SmbjUtil and split at the last backslash. Local paths
			// are made canonical, and audit-data paths are anchored under the server.home system
			// property.
			boolean isSharedPath = SmbjUtil.isValidUNCPath(filePath,true);
			if(isSharedPath){
				smbFile = SmbjUtil.getSmbJFile(filePath, "", true, false);
				absolutePath = smbFile.getUncPath();
				folderPath = absolutePath.substring(0, absolutePath.lastIndexOf("\\"));
			}
			else {
				if(filePath.startsWith("audit-data")) {
					// server.home is joined with a backslash, so this branch builds a
					// Windows-style path before getCanonicalFile resolves it.
					filePath = System.getProperty("server.home") + "\\" + filePath;
					file = new File(filePath).getCanonicalFile();
				} else {
					file = new File(filePath).getCanonicalFile();
				}
				folderPath = file.getParent();
				absolutePath = file.getAbsolutePath();
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSchedulerAuditMapping"));
			Join join = new Join("ADSMSchedulerAuditMapping","Schedule_Audit",new String[]{"AUDIT_ID"},new String[]
			{"AUDIT_ID"},2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping","AUDIT_ID"));
			query.addSelectColumn(Column.getColumn("Schedule_Audit","SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("Schedule_Audit","AUDIT_ID"));

			// First lookup: a run whose recorded DIRECTORY_NAME is exactly the parent folder of
			// the requested file.
			Criteria criteria = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"),folderPath,0);

			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row auditRow = null;
			auditRow = dataObject.getRow("Schedule_Audit");
			
			if(auditRow == null && (file != null || smbFile != null))
				{
				String fileName;
				if(file != null) {
					fileName = file.getPath();
				}
				else {
					fileName = absolutePath;
				}
				// Second lookup, used when the folder matched nothing. For a .zip the folder is
				// matched with comparator 12 after every backslash is doubled, so C:\r\x is sent
				// as C:\\r\\x. For any other file, the full path is compared with DIRECTORY_NAME.
				if(fileName.endsWith(".zip"))
					{
					criteria = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"),folderPath.replaceAll("\\\\","\\\\\\\\"),12);
					}
				else
					{
				criteria = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"),fileName,0);
					}
				query.setCriteria(criteria);
			    dataObject = CommonUtil.getPersistence().get(query);
			    auditRow = dataObject.getRow("Schedule_Audit");
			}
			
			if(auditRow != null){
				// Once a run record is found, the admin passes at once. Other logins must own the
				// schedule in one of three tables or have it shared; otherwise checking continues
				// with the run-now map.
				if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				Long scheduleId = (Long)auditRow.get("SCHEDULE_ID");
				String[] schedulerTables = new String[]{"ADSMScheduler","ADSMAdvancedScheduler","ADSMAuditScheduler"};
				for (String table : schedulerTables) {
					Criteria crit = new Criteria(Column.getColumn(table,"LOGIN_ID"),loginId,0);
					crit = crit.and(new Criteria(Column.getColumn(table,"SCHEDULE_ID"), scheduleId,0));
					DataObject dObj = CommonUtil.getPersistence().get(table,crit);
					Row row = dObj.getRow(table);
					if(row != null){
						Long createdBy = (Long)row.get("LOGIN_ID");
						if (createdBy.equals(loginId)) {
							if(smbFile != null){
								smbFile.close();
							}
							return Boolean.TRUE;
						}
						else{
							if(smbFile != null){
								smbFile.close();
							}
							return Boolean.FALSE;
						}
					}
				}
				if(isSharedScheduler(scheduleId, loginId,false)){
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				if(smbFile != null){
					smbFile.close();
				}
			}
			final String[] schedulerTables = new String[]{"ADSMScheduler","ADSMAdvancedScheduler","ADSMAuditScheduler"};
			SchedulerRunNowObject schedulerRunNowObject = SchedulerRunNowObject.getInstance();
			// Runs started with run-now are tracked in SchedulerRunNowObject by report directory;
			// the parent folder is tried first, then the full path. A match is decided here and
			// never reaches the name-based check.
			Long scheduleId = schedulerRunNowObject.getScheduleIdFromReportDir(folderPath);
			if(scheduleId == null){
				scheduleId = schedulerRunNowObject.getScheduleIdFromReportDir(absolutePath);
			}
			if(scheduleId != null){
				if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
				{
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				for (String table : schedulerTables) {
					query = new SelectQueryImpl(Table.getTable(table));
					query.addSelectColumn(Column.getColumn(table,"SCHEDULE_ID"));
					query.addSelectColumn(Column.getColumn(table,"LOGIN_ID"));
					if(table.equalsIgnoreCase("ADSMAdvancedScheduler")){
						query.addSelectColumn(Column.getColumn(table,"ADMP_SCHEDULE_ID"));
					}
					criteria = new Criteria(Column.getColumn(table,"SCHEDULE_ID"),scheduleId,0);
					criteria = criteria.and(new Criteria(Column.getColumn(table,"LOGIN_ID"),loginId,0));
					query.setCriteria(criteria);
					dataObject = CommonUtil.getPersistence().get(query);
					if(dataObject.getRow(table) != null){
						if(smbFile != null){
							smbFile.close();
						}
						return Boolean.TRUE;
					}
				}
				if(isSharedScheduler(scheduleId,loginId,false)){
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				if(smbFile != null){
					smbFile.close();
				}
				return Boolean.FALSE;
			}
			// Last resort: derive a schedule name from the path, search schedulers with the
			// wildcard pattern from getSearchPattern, then confirm each hit by exact name with
			// spaces removed.
			String schedulerName;
			if(isSharedPath){
				schedulerName = SmbjUtil.getSchedulerNameFromFilePath(smbFile);
			}else{
				schedulerName = getSchedulerNameFromFilePath(file);
			}
			if(smbFile != null){
				smbFile.close();
			}
			// A fresh empty DataObject collects the wildcard matches from all three tables so that
			// one loop can check them together.
			dataObject = CommonUtil.getPersistence().constructDataObject();

			if(schedulerName != null){
				for (String table : schedulerTables) {
					query = new SelectQueryImpl(Table.getTable(table));
					query.addSelectColumn(Column.getColumn(table,"SCHEDULE_ID"));
					query.addSelectColumn(Column.getColumn(table,"LOGIN_ID"));
					query.addSelectColumn(Column.getColumn(table,"SCHEDULER_NAME"));
					query.addSelectColumn(Column.getColumn(table,"FILE_SERVER_PATH"));
					// The pattern matches any name that contains these characters in order, so
					// several schedulers may come back; the exact comparison below filters them.
					criteria = new Criteria(Column.getColumn(table,"SCHEDULER_NAME"),getSearchPattern(schedulerName), 2);
					query.setCriteria(criteria);
					dataObject.merge(CommonUtil.getPersistence().get(query));
				}
			
				Boolean isSchedulerAvailable = Boolean.FALSE;
				for (String table : schedulerTables) {
					Iterator it = dataObject.getRows(table);
					while(it.hasNext())
					{
						// The admin check sits inside the loop, so the admin passes only when at
						// least one wildcard match exists.
						if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
						{
							return Boolean.TRUE;
						}
						Row row = (Row)it.next();
						String name= (String)row.get("SCHEDULER_NAME");
						name = name.replaceAll(" ", "");
						if(name.equals(schedulerName))
						{
							Long id = (Long)row.get("SCHEDULE_ID");
							Criteria loginIdCrit = new Criteria(Column.getColumn(table,"SCHEDULE_ID"),id,0);
							loginIdCrit = loginIdCrit.and(new Criteria(Column.getColumn(table,"LOGIN_ID"),loginId,0));
							Row schedulerRow = dataObject.getRow(table,loginIdCrit);
							Boolean isAccessible = Boolean.FALSE;
							if(schedulerRow == null)
							{
								if(isSharedScheduler(id, loginId,false) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
								{
									isAccessible = Boolean.TRUE;
								}
							}else{
								isAccessible = Boolean.TRUE;
							}
							// A same-named scheduler whose FILE_SERVER_PATH prefixes the folder,
							// ignoring case, causes an immediate refusal when the login has no
							// access. One that grants access only marks success, so a refusing
							// scheduler met later still wins.
							String path = ((String)row.get("FILE_SERVER_PATH")).toLowerCase();
							if((folderPath.toLowerCase()).startsWith(path) && isAccessible == false)
							{
								return Boolean.FALSE;
							}
							else if((folderPath.toLowerCase()).startsWith(path) && isAccessible == true)
							{
								isSchedulerAvailable = Boolean.TRUE;
							}
						}
					}
				}
				if(isSchedulerAvailable)
				{
					return Boolean.TRUE;
				}
			}
			
			// A folder whose derived name is "RiskAssessment_" is allowed for logins authorized
			// for DelegationUtil.AD_SECURITY_RISK_ASSESSMENT.
			if(schedulerName.equalsIgnoreCase("RiskAssessment_") && HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)){
				return Boolean.TRUE;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return Boolean.FALSE;
	} 

	// Report folder name without its trailing date suffix
	public static String getSchedulerNameFromFilePath(File file) {
		// Only the parent folder's name is used. "MySched10-30-15" gives "MySched", undoing the
		// name-plus-hh-mm-ss form that makeDirectory creates; a name without a trailing dd-dd-dd
		// group is returned unchanged.
		return file.getParentFile().getName().replaceAll("(.*?)(\\d{2}-\\d{2}-\\d{2})$", "$1");
	}

	// Wildcard pattern matching the name with any characters between its letters
	public static String getSearchPattern(String schedulerName)
    {
    	// Puts an asterisk before and after every character, so "MySched" becomes
    	// "*M*y*S*c*h*e*d*"; an empty name gives "*".
    	String searchPattern = "*";
    	for(int i=0;i<schedulerName.length();i++)
       {
    		searchPattern =searchPattern + schedulerName.charAt(i);
    		searchPattern +="*"; 
    	}  
    	return searchPattern;
    }

	/**
	 * Checks a direct or share-to-all mapping first, limited to PERMISSION "rw" when
	 * checkWritePermission is set. It then checks for any mapping whose LOGIN_ID is one of the
	 * login's group ids. A login with no groups and no direct share gets false without the second
	 * query.
	 */
	public static Boolean isSharedScheduler(Long scheduleId,Long loginId,boolean checkWritePermission)
    {
    	try
       {
    		Criteria shareScheduleCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),new Long[]{loginId,-1L},8);
    		shareScheduleCriteria = shareScheduleCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","SCHEDULE_ID"), scheduleId, 0));
    		if(checkWritePermission){
    		shareScheduleCriteria = shareScheduleCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","PERMISSION"), "rw", 0));
    		}
    		// Any matching row is enough; when checkWritePermission is false, its permission is
    		// not looked at.
    		Row shareRow = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping",shareScheduleCriteria).getRow("ScheduleIdVsLoginIdMapping");
    		if(shareRow != null)
    		{
    			return Boolean.TRUE;
    		}
			ArrayList<Long> mappedGroupIds =  getTechnicianGroupIds(loginId);
			if(mappedGroupIds.isEmpty()){
				return Boolean.FALSE;
			}
			Long[] groupId = mappedGroupIds.toArray(new Long[mappedGroupIds.size()]);
			shareScheduleCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),groupId,8);
			shareScheduleCriteria = shareScheduleCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","SCHEDULE_ID"), scheduleId, 0));
			shareRow = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping",shareScheduleCriteria).getRow("ScheduleIdVsLoginIdMapping");
			if(shareRow != null)
			{
				return Boolean.TRUE;
			}
    	}catch(Exception e)
       {
    		e.printStackTrace();
    	}
    	return Boolean.FALSE;
    }	

    /**
     * Loads the whole schedule in one joined query and turns it into the edit screen's JSON: names
     * and flags, per-domain container choices, mapped reports with their filters, format and
     * category lists, mail ids and a scheduleDuration block. Everything depends on the
     * ADSMScheduler row r, so a schedule without one ends in the catch and returns what was put so
     * far.
     */
    public static JSONObject getScheduledReportDetails(Long scheduleID,AdventNetResourceBundle rb,Long loginId, ADMPAuthObject authObject) {

        JSONObject retJson=new JSONObject();

        try {

            SelectQuery sq=new SelectQueryImpl(Table.getTable("Schedule"));
            sq.addJoin(new Join("Schedule","ADSMScheduler",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));
            sq.addJoin(new Join("Schedule","ADSMScheduleReportsMapping",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2));

            // Domain related joins below
            sq.addJoin(new Join("Schedule","ADSMSchedulersOUMapping",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            sq.addJoin(new Join("ADSMSchedulersOUMapping","ADSMOUDetails",new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1));
            sq.addJoin(new Join("Schedule","ADSMSchedulersExcludeOUMapping",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            sq.addJoin(new Join("Schedule","ADSMSchedulersExclChildMapping",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            sq.addJoin(new Join("Schedule","ADSMSchedulersDomainMapping",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));

            sq.addJoin(new Join("Schedule","ADSMNotificationIds",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            sq.addJoin(new Join("Schedule","Periodic",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            sq.addJoin(new Join("Schedule","Calendar",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));

            // Selecting every column brings the rows of every joined table into dataObj, and the
            // steps below read them table by table.
            sq.addSelectColumn(Column.getColumn(null,"*"));

            Criteria crit=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,0);

            sq.setCriteria(crit);

            DataObject dataObj=CommonUtil.getPersistence().get(sq);

            Row r=dataObj.getRow("ADSMScheduler");
            retJson.put("schName", r.get("SCHEDULER_NAME"));
            // DESCRIPTION is looked up in the bundle, so it must hold a key the bundle knows
            // rather than free text.
            retJson.put("schDesc", rb.getString( (String) r.get("DESCRIPTION")));
            retJson.put("schId",scheduleID);
            boolean custom = (Boolean)r.get("CUSTOM_SCHEDULER");
            String timeStr = (String) r.get("TIME");
            retJson.put("isCustomSch",custom);

            //domain related details
            JSONObject domainData = new JSONObject();
            JSONObject domainVsOUList = new JSONObject();
            JSONObject domainVsExcludeOUList = new JSONObject();
            JSONObject domainVsExcludeChildOU = new JSONObject();

            JSONArray selectedDomains = new JSONArray();
            Iterator iter = dataObj.getRows("ADSMSchedulersDomainMapping");
            while(iter.hasNext()) {
                Row sdomainRow = (Row) iter.next();
                selectedDomains.put(sdomainRow.get("DOMAIN_NAME"));
            }


            // Exclusion flags and OU lists are keyed by the domain's default naming context from
            // DomainUtil, not by the plain domain name.
            Iterator iterExclChild = dataObj.getRows("ADSMSchedulersExclChildMapping");
            while(iterExclChild.hasNext()) {
                Row sExclChildRow = (Row) iterExclChild.next();
                String domainName = (String) sExclChildRow.get("DOMAIN_NAME");
                Boolean isExcludeChildOU = (Boolean) sExclChildRow.get("IS_EXCLUDE_CHILD_OU");
                domainVsExcludeChildOU.put(DomainUtil.getDefaultNamingContext(domainName), isExcludeChildOU);
            }
            for(int j=0; j<selectedDomains.length(); j++){
                JSONArray ouList = new JSONArray();

                Criteria crit2=new Criteria (Column.getColumn("ADSMSchedulersExcludeOUMapping", "DOMAIN_NAME"), selectedDomains.get(j),0);
                // dataObj holds rows for all domains; this criteria picks out the current domain's
                // rows inside the DataObject, and OUUtil supplies the display name and path for
                // each DN.
                iter = dataObj.getRows("ADSMSchedulersExcludeOUMapping", crit2);
                while(iter.hasNext()) {
                    Row numRow = (Row) iter.next();
                    String ouDN = (String) numRow.get("OU_NAME");
                    Properties prop = OUUtil.getOULocationProp((String)selectedDomains.get(j), ouDN,DomainUtil.getDefaultNamingContext((String)selectedDomains.get(j)));

                    JSONObject ouObj = new JSONObject();
                    ouObj.put("ouName", prop.getProperty("OU_NAME"));
                    ouObj.put("ouPath", prop.getProperty("OU_PATH"));
                    ouObj.put("ouDN", ouDN);
                    ouList.put(ouObj);
                }
                domainVsExcludeOUList.put(DomainUtil.getDefaultNamingContext((String)selectedDomains.get(j)), ouList);
            }

            for(int j=0; j<selectedDomains.length(); j++){
                JSONArray ouList = new JSONArray();
                Criteria crit2=new Criteria (Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), selectedDomains.get(j),0);
                // Included containers are ADSMOUDetails rows with IS_DELETED equal to 1, the same
                // filter getSchedulerContainers uses.
                crit2 = crit2.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1,0));
                iter = dataObj.getRows("ADSMOUDetails", crit2);
                while(iter.hasNext()) {
                    Row numRow = (Row) iter.next();
                    String ouDN = (String) numRow.get("DISTINGUISHED_NAME");
                    Properties prop = OUUtil.getOULocationProp((String)selectedDomains.get(j), ouDN, DomainUtil.getDefaultNamingContext((String)selectedDomains.get(j)));
                    JSONObject ouObj = new JSONObject();
                    ouObj.put("ouName", prop.getProperty("OU_NAME"));
                    ouObj.put("ouPath", prop.getProperty("OU_PATH"));
                    ouObj.put("ouDN", ouDN);
                    ouList.put(ouObj);
                }
                domainVsOUList.put(DomainUtil.getDefaultNamingContext((String)selectedDomains.get(j)), ouList);
            }

            domainData.put("domainVsOUList", domainVsOUList);
            domainData.put("domainVsExcludeOUList", domainVsExcludeOUList);
            domainData.put("domainVsExcludeChildOU", domainVsExcludeChildOU);
            domainData.put("selectedDomains", selectedDomains);
            retJson.put("domainData", domainData);
            //domain related details end

            retJson.put("OVERWRITE_FILES",r.get("OVERWRITE_FILES"));
            retJson.put("DONT_CREATE_EXTRA_FOLDER",r.get("DONT_CREATE_EXTRA_FOLDER"));
            retJson.put("DISABLE_MAIL_NOTIFICATION",r.get("DISABLE_MAIL_NOTIFICATION"));
            retJson.put("FILE_SERVER_PATH",r.get("FILE_SERVER_PATH"));
            retJson.put("MAIL_SUBJECT",r.get("MAIL_SUBJECT"));
            retJson.put("MAIL_CONTENT",r.get("MAIL_CONTENT"));
            retJson.put("ATTACHMENT_TYPE",r.get("ATTACHMENT_TYPE"));

            retJson.put("selectedFormat",r.get("MAILING_FORMAT"));

            JSONArray selectedReportIds=new JSONArray();
            ArrayList selectedReportIdList=new ArrayList();
            JSONArray selectedReportsDetail=new JSONArray();

            // The mapping rows are sorted inside the DataObject on SCHEDULE_PRIORITY, so
            // reportList and selectedReportIds keep the schedule's report order.
            dataObj.sortRows("ADSMScheduleReportsMapping",new SortColumn[]{new SortColumn("ADSMScheduleReportsMapping","SCHEDULE_PRIORITY", true)});
            iter=dataObj.getRows("ADSMScheduleReportsMapping");
            while(iter.hasNext()) {
                r=(Row)iter.next();
                Integer reportID=(Integer)r.get("REPORT_ID");
                selectedReportIds.put(reportID);
                selectedReportIdList.add(reportID);

                ReportFilterConfig rfConfig = new ReportFilterConfig();
                rfConfig.setRb(rb);
                rfConfig.init(reportID,scheduleID,loginId);
                JSONObject rfConfigJson = rfConfig.serializeToJsonObject();

                // reportRow is the report's definition, and its BASE_TABLE_NAME decides whether
                // view-type fields are added.
                Row reportRow = ReportHandler.getReportDetailsRow(reportID);
                String viewType = (String)r.get("EXPORT_DATA_VIEW");

                // Reports on the general-details tables get view-type fields, and
                // viewTypeAvailable is true only when more than one view option exists.
                // EXPORT_DATA_VIEW "memberof" and "member" select their own views; any other value
                // selects the default.
                if(Arrays.asList(GENERAL_DETAILS_TABLES).contains((String)reportRow.get("BASE_TABLE_NAME"))){

                    boolean viewTypeAvailable = false;
                    JSONArray viewOptions = ReportHandler.getMultivaluesFilter(reportID);
                    if(viewOptions.length()>1){
                        viewTypeAvailable = true;
                    }

                    String selectedType = "admp.reports.group_reports.drop_down.view_type.default_view";
                    String groupViewType = "default";

                    if(viewType.equalsIgnoreCase("memberof")){
                        selectedType = "admp.reports.group_reports.drop_down.view_type.member_of_view";
                        groupViewType = "memberof";
                    } else if(viewType.equalsIgnoreCase("member")){
                        selectedType = "admp.reports.group_reports.drop_down.view_type.members_view";
                        groupViewType = "member";
                    }

                    rfConfigJson.put("viewTypeAvailable",viewTypeAvailable);
                    rfConfigJson.put("selectedValueType",selectedType);
                    rfConfigJson.put("groupViewType",groupViewType);
                    rfConfigJson.put("viewType",viewType);
                    rfConfigJson.put("viewOptions",viewOptions);
                }

                // Each column filter gets component values for the first selected domain, and its
                // processMatchCriteria is upper-cased; the first filter's value is then set to
                // empty.
                if(rfConfigJson.has("columnFilterList")){
                    JSONArray cfJsonArray = rfConfigJson.getJSONArray("columnFilterList");
                    for(int i=0;i<cfJsonArray.length();i++){
                        JSONObject curObj = cfJsonArray.getJSONObject(i);
                        curObj.put("componentVals",AutomationUtil.getComponentDetails(curObj,selectedDomains.getString(0),loginId,rb));
                        curObj.put("processMatchCriteria", curObj.getString("processMatchCriteria").toUpperCase());
                        if(i==0){
                            curObj.put("processMatchCriteria","");
                        }
                    }
                }

                selectedReportsDetail.put(rfConfigJson);
            }

            retJson.put("reportList",selectedReportsDetail);
            retJson.put("selectedReportIds",selectedReportIds);

            // Adds the format, domain and category lists, marking the categories and reports this
            // schedule already holds.
            populateCommonSchedulerDetails(retJson,selectedReportIdList,loginId,authObject,rb);

            // Notification ids are joined with ", " into one string, and the key is "" when the
            // query returned no such table.
            if(dataObj.containsTable("ADSMNotificationIds")){
                StringBuilder mailIds = new StringBuilder();
                Iterator iterator = dataObj.getRows("ADSMNotificationIds");
                while(iterator.hasNext()){
                    r = (Row)iterator.next();
                    if(mailIds.length()>0){
                        mailIds.append(", ");
                    }
                    mailIds.append((String)r.get("MAIL_ID"));
                }
                retJson.put("mailId",mailIds.toString());
            } else {
                retJson.put("mailId","");
            }

            //To get Schedule details
            JSONObject scheduleDurationObj = new JSONObject();
            retJson.put("scheduleDuration",scheduleDurationObj);
            // Display labels and internal tokens are built as parallel arrays: entry i of
            // schTypesDisp labels schTypes[i], and the same holds for the custom units.
            JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"), rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly") }));
            JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{ "hourly", "daily", "weekly", "monthly"}));
            JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{  rb.getString("admp.reports.sched_reports.sch_create.input_text.days"), rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"), rb.getString("admp.reports.sched_reports.sch_create.input_text.months"), rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes") }));
            JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{ "repdays", "repweeks", "repmonths", "repyears","repminutes"}));

            scheduleDurationObj.put("schTypesDisp", schTypesDisp);

            scheduleDurationObj.put("schTypes", schTypes);

            scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);

            scheduleDurationObj.put("cusSchTypes", cusSchTypes);
            scheduleDurationObj.put("repSchedule", "hourly");
            scheduleDurationObj.put("frequency", "repnone");
            scheduleDurationObj.put("repeatType", "repdays");

            scheduleDurationObj.put("selectedMonthValues", "");
            scheduleDurationObj.put("selectedDayValues", "");
            scheduleDurationObj.put("startDate", "");
            scheduleDurationObj.put("isCustomSch",custom);

            // cusDetailsTxt carries the stored TIME text unchanged.
            scheduleDurationObj.put("cusDetailsTxt",timeStr);

            Calendar cal = Calendar.getInstance();
            int currentHour = cal.get(Calendar.HOUR_OF_DAY);
            int currentMinute = cal.get(Calendar.MINUTE);

            // round up to the next multiple of five minutes
            if(currentMinute >= 55) {
                // At minute 42 the result is 42 - 2 + 5 = 45; an exact 40 moves on to 45; from
                // minute 55 onward it becomes minute 0 of the next hour, so 10:57 shows 11:00.
                currentMinute = 0;
                currentHour++;
            } else {
                currentMinute = (currentMinute-(currentMinute%5))+5;
            }

            scheduleDurationObj.put("dailysel1", currentHour);
            scheduleDurationObj.put("dailysel2", currentMinute);
            String scheduleType = "hourly";
            // No Periodic row means a calendar schedule, and its REPEAT_FREQUENCY selects one of
            // the Daily, Weekly, Monthly, Yearly or None branches below.
            if (!dataObj.containsTable("Periodic")) {
                r=dataObj.getFirstRow("Calendar");
                scheduleType=(String)r.get("REPEAT_FREQUENCY");
            }
            ArrayList timeDetails = getScheduleTimeDetails(scheduleType, scheduleID);
            // get(0) expects the timing row to exist. An empty list throws here, and the duration
            // block keeps the defaults written above.
            Hashtable hash = (Hashtable) timeDetails.get(0);
            if(scheduleType.equalsIgnoreCase("hourly"))
            {
                String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
                Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
                // A custom hourly schedule is shown as repeating in minutes, with TIME_PERIOD as
                // the interval and the stored start date and time. A plain one shows TIME_PERIOD
                // in the hour field.
                if (custom) {
                    scheduleDurationObj.put("repeatInterval",TIME_PERIOD.intValue());
                    scheduleDurationObj.put("startDate",(String)hash.get("startDate"));
                    scheduleDurationObj.put("dailysel1",(Integer)hash.get("hours"));
                    scheduleDurationObj.put("dailysel2",(Integer)hash.get("minutes"));
                    scheduleDurationObj.put("repeatType","repminutes");
                    scheduleDurationObj.put("frequency", "repeat");
                    scheduleDurationObj.put("repSchedule", "custom");
                } else {
                    scheduleDurationObj.put("dailysel1", TIME_PERIOD.intValue());
                    scheduleDurationObj.put("repSchedule", "hourly");
                }
            }
            else {
                Integer startDate=(Integer)hash.get("DATE_OF_MONTH");
                Integer startMonth=(Integer)hash.get("MONTH_OF_YEAR");
                Integer startYear=(Integer)hash.get("YEAR_OF_DECADE");
                Integer skipFrequency=(Integer)hash.get("SKIP_FREQUENCY");
                String executionTime=(String)hash.get("EXECUTION_TIME");

                // EXECUTION_TIME is cut at its first and last colon, so "14:30:00" gives hours 14
                // and minutes 30.
                String hrs=executionTime.substring(0,executionTime.indexOf(':'));
                String mns=executionTime.substring(executionTime.indexOf(':')+1, executionTime.lastIndexOf(':'));
                Integer hours=Integer.parseInt(hrs);
                Integer minutes=Integer.parseInt(mns);

                scheduleDurationObj.put("dailysel1",hours);
                scheduleDurationObj.put("dailysel2",minutes);

                if(scheduleType.equalsIgnoreCase("Daily")) {

                    if (custom) {
                        scheduleDurationObj.put("repeatType","repdays");
                        scheduleDurationObj.put("frequency", "repeat");
                    } else {
                        scheduleDurationObj.put("repSchedule","daily");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("Weekly")) {

                    if (custom) {
                        int[] daysOfWeek = (int[]) hash.get("DAYS_OF_WEEK");
                        Integer[] seldayval = new Integer[daysOfWeek.length];
                        for(int i=0;i<daysOfWeek.length;i++){
                            seldayval[i]=daysOfWeek[i];
                        }
                        JSONArray selDayVal=FcJSONUtility.listToJSONArray(Arrays.asList(seldayval));

                        scheduleDurationObj.put("selectedDayValues",selDayVal);
                        scheduleDurationObj.put("repeatType","repweeks");
                        scheduleDurationObj.put("frequency", "repeat");
                    } else {

                        // days[DAY_OF_WEEK - 1] equals DAY_OF_WEEK for 1 to 7; a value outside
                        // that range throws.
                        Integer[] days={1,2,3,4,5,6,7};
                        Integer DAY_OF_WEEK = (Integer) hash.get("DAY_OF_WEEK");
                        scheduleDurationObj.put("weeklysel1",days[DAY_OF_WEEK-1]);
                        scheduleDurationObj.put("repSchedule","weekly");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("Monthly")) {

                    Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
                    if (custom) {

                        startDate=1;

                        // A DATE_OF_MONTH of -1 selects the week-number form: WEEK_OF_MONTH and
                        // the first entry of DAYS_OF_WEEK are shown instead of a date.
                        if(DATE_OF_MONTH != -1) {
                            scheduleDurationObj.put("monthsel2",DATE_OF_MONTH);
                            scheduleDurationObj.put("monthdaydate","date");
                        } else {
                            int[] daysOfWeek=(int[])hash.get("DAYS_OF_WEEK");
                            Long weekOfMonth=(Long)hash.get("WEEK_OF_MONTH");
                            scheduleDurationObj.put("weekofmonth",weekOfMonth.intValue());
                            scheduleDurationObj.put("weeklysel2",daysOfWeek[0]);
                            scheduleDurationObj.put("monthdaydate","day");
                        }

                        scheduleDurationObj.put("repeatType","repmonths");
                        scheduleDurationObj.put("frequency", "repeat");
                    } else {
                        // A plain monthly schedule shows DATE_OF_MONTH as its day field.
                        scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
                        scheduleDurationObj.put("repSchedule", "monthly");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("Yearly")) {

                    startMonth=1;
                    startDate=1;


                    int[] months = (int[])hash.get("MONTHS");

                    Integer[] selmonthval = new Integer[months.length];
                    for(int i=0;i<months.length;i++){
                        // Months are shown one higher than CalendarRowConfig returns them, so 0
                        // becomes 1 and 11 becomes 12.
                        selmonthval[i]=months[i]+1;
                    }
                    JSONArray selMonthVal = FcJSONUtility.listToJSONArray( Arrays.asList(selmonthval));

                    scheduleDurationObj.put("selectedMonthValues" , selMonthVal );
                    scheduleDurationObj.put("repeatType","repyears");
                    scheduleDurationObj.put("frequency", "repeat");

                    Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
                    if(DATE_OF_MONTH != -1) {
                        scheduleDurationObj.put("monthsel2",DATE_OF_MONTH);
                        scheduleDurationObj.put("monthdaydate","date");
                    } else {
                        int[] daysOfWeek = (int[])hash.get("DAYS_OF_WEEK");
                        Long weekOfMonth = (Long)hash.get("WEEK_OF_MONTH");
                        scheduleDurationObj.put("weekofmonth",weekOfMonth.intValue());
                        scheduleDurationObj.put("weeklysel2",daysOfWeek[0]);
                        scheduleDurationObj.put("monthdaydate","day");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("None")) {
                    // A calendar schedule with frequency None is shown with frequency repnone.
                    scheduleDurationObj.put("frequency","repnone");
                }

                if (custom) {
                    // The interval shown is SKIP_FREQUENCY plus one, so a stored 1 appears as 2.
                    scheduleDurationObj.put("repeatInterval",skipFrequency.intValue()+1);
                    scheduleDurationObj.put("startDate",hash.get("START_DATE"));
                    scheduleDurationObj.put("repSchedule","custom");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retJson;
    }

    /**
     * Get Custom Details Text for a scheduleId
     * @param tableName table holding the scheduler's time details
     * @param schedulerId Schedule_Id of that scheduler
     * @return time details of the scheduler, or an empty string if there is no row
     */
    public static String getCustomDetailsTxt(String tableName, Long schedulerId) throws Exception {
        // tableName must have SCHEDULE_ID and TIME columns. Unlike the lookups above, exceptions
        // reach the caller.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), schedulerId ,0);
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
        String timeDetails="";
        Row row = dataObject.getFirstRow(tableName);
        if(row!=null){
            timeDetails = row.getString("TIME");
        }
        return timeDetails;
    }

  /**
   * Fills retJson with the export formats, delegated domains and report catalogue used by schedule
   * screens. It also fills the subset of categories and reports found in selectedReportIdList;
   * new-schedule callers pass an empty list, so nothing is marked selected.
   */
  private static void populateCommonSchedulerDetails(JSONObject retJson,
      ArrayList selectedReportIdList, Long loginId, ADMPAuthObject authObject,
      AdventNetResourceBundle rb) {
    try {
      JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList(
          "PDF", "HTML", "XLSX", "CSV", "CSVDE"));
      JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
          rb.getString("admp.common.export_type.pdf"),
          rb.getString("admp.common.export_type.html"),
          rb.getString("admp.common.export_type.xlsx"),
          rb.getString("admp.common.export_type.csv"),
          rb.getString("admp.common.export_type.csvde")));

      // XLS is appended after the five fixed formats, which keeps formatList and formatListDisp
      // aligned by index.
      if (CommonUtil.isIncludeXLSExportOption()) {
        formatList.put("XLS");
        formatListDisp.put(rb.getString("admp.common.export_type.xls"));
      }
      retJson.put("formatList", formatList);
      retJson.put("formatListDisp", formatListDisp);

      JSONArray domainList = new JSONArray();
      // Domains are those delegated to the login for the fixed action id passed here, and
      // DomainUtil converts them to JSON.
      ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(
          loginId, 31512L, authObject);
      domainList = DomainUtil.getDomainJsonArray(delegatedDomainList);
      retJson.put("domainList", domainList);

      // get category and report list
      ArrayList categoryList = CategoryHandler.getCategories(authObject
          .getActionArray());
      ArrayList categoryIdsAdded = new ArrayList();
      JSONArray categoryListDetails = new JSONArray();
      Properties reportListOfCategory = new Properties();

      ArrayList selectedCategoryIdsAdded = new ArrayList();
      JSONArray selectedCategoryListDetails = new JSONArray();
      Properties selectedReportListOfCategory = new Properties();

      // Category trees are walked four CHILD_LIST levels deep to the ACTION_ITEMS lists, and only
      // for categories whose id is below 12. A category entry is created once, the first time one
      // of its leaves has actions, and reportListOfCategory maps the id to that entry's array so
      // later leaves append to it.
      for (int i = 0; i < categoryList.size(); i++) {
        Hashtable prop = (Hashtable) categoryList.get(i);
        String categoryName = (String) prop.get("CATEGORY_NAME");
        categoryName = rb.getString(categoryName);
        Long categoryId = (Long) prop.get("REPORT_CATEGORY_ID");
        if (categoryId < 12L) {
          ArrayList subCategoryList = (ArrayList) prop.get("CHILD_LIST");
          for (int subPriority = 0; subPriority < subCategoryList.size(); subPriority++) {
            Hashtable categoryProp = (Hashtable) subCategoryList
                .get(subPriority);
            ArrayList subCategoryListChild = (ArrayList) categoryProp
                .get("CHILD_LIST");
            for (int subPriorityChild = 0; subPriorityChild < subCategoryListChild
                .size(); subPriorityChild++) {
              Hashtable categoryPropChild = (Hashtable) subCategoryListChild
                  .get(subPriorityChild);
              ArrayList subCategoryListChild1 = (ArrayList) categoryPropChild
                  .get("CHILD_LIST");
              for (int subPriorityChild1 = 0; subPriorityChild1 < subCategoryListChild1
                  .size(); subPriorityChild1++) {
                Hashtable categoryPropChild1 = (Hashtable) subCategoryListChild1
                    .get(subPriorityChild1);
                ArrayList actionList = (ArrayList) categoryPropChild1
                    .get("ACTION_ITEMS");
                if (actionList != null) {
                  if (!categoryIdsAdded.contains(categoryId)) {
                    categoryIdsAdded.add(categoryId);
                    JSONObject categoryDetail = new JSONObject();
                    categoryDetail.put("categoryName", categoryName);
                    categoryDetail.put("categoryId", categoryId);
                    JSONArray reportDetails = new JSONArray();
                    categoryDetail.put("reportDetails", reportDetails);
                    categoryListDetails.put(categoryDetail);
                    // map for finding report details objects based on the
                    // category id
                    reportListOfCategory.put(categoryId, reportDetails);
                  }
                  JSONArray reportDetails = (JSONArray) reportListOfCategory
                      .get(categoryId);
                  Long repCategoryId = categoryId;
                  for (int k = 0; k < actionList.size(); k++) {
                    Hashtable actionProp = (Hashtable) actionList.get(k);
                    Long pid = (Long) actionProp.get("PRIORITY");

                    String reportName = (String) actionProp.get("REPORT_NAME");
                    reportName = rb.getString(reportName);
                    Integer id = (Integer) actionProp.get("REPORT_ID");
                    // Replication reports are left out of both the catalogue and the selected
                    // list.
                    if (!ReplicationUtil.isReplicationReport(id)) {

                      // these reports are not listed for scheduling
                      if (id.intValue() != 10 && id.intValue() != 40
                          && id.intValue() != 43 && id.intValue() != 54
                          && id.intValue() != 801 && id.intValue() != 803
                          && id.intValue() != 517 && id.intValue() != 518
                          && id.intValue() != 525 && id.intValue() != 521
                          && id.intValue() != 526)
                      {
                        // these reports are listed under category 12 with another report id
                        if (id.intValue() == 804) {
                          // The remapped id is also the one the selected check below compares with
                          // selectedReportIdList.
                          id = 957;
                          repCategoryId = 12L;

                        } else if (id.intValue() == 805) {
                          id = 951;
                          repCategoryId = 12L;
                        }
                        JSONObject reportDetail = new JSONObject();
                        reportDetail.put("reportName", reportName);
                        reportDetail.put("categoryId", repCategoryId);
                        reportDetail.put("categoryName", categoryName);
                        reportDetail.put("reportId", id);
                        reportDetails.put(reportDetail);
                      }

                      // This check sits outside the exclusion test above, so an excluded report id
                      // still shows as selected if the schedule holds it.
                      if (selectedReportIdList.contains(id)) {
                        if (!selectedCategoryIdsAdded.contains(repCategoryId)) {
                          selectedCategoryIdsAdded.add(repCategoryId);
                          JSONObject categoryDetail = new JSONObject();
                          categoryDetail.put("categoryName", categoryName);
                          categoryDetail.put("categoryId", repCategoryId);
                          JSONArray curreportDetails = new JSONArray();
                          categoryDetail.put("reportDetails",
                              curreportDetails);
                          selectedCategoryListDetails.put(categoryDetail);
                          // map for finding report details objects based on the
                          // category id
                          selectedReportListOfCategory.put(repCategoryId,
                              curreportDetails);
                        }
                        JSONArray selectedReportDetails = (JSONArray) selectedReportListOfCategory
                            .get(repCategoryId);
                        JSONObject reportDetail = new JSONObject();
                        reportDetail.put("reportName", reportName);
                        reportDetail.put("categoryId", repCategoryId);
                        reportDetail.put("categoryName", categoryName);
                        reportDetail.put("reportId", id);
                        selectedReportDetails.put(reportDetail);
                      }
                    }

                  }
                }
              }
            }
          }
        }
      }
      // removing categories which do not have reports
      JSONArray finCategoryListDetails = new JSONArray();
      // Categories whose reports were all filtered out are dropped here. The selected list needs
      // no such pass, because its categories are created only together with a report.
      for (int i = 0; i < categoryListDetails.length(); i++) {
        JSONObject curObj = categoryListDetails.getJSONObject(i);
        JSONArray reportDetails = curObj.getJSONArray("reportDetails");
        if (reportDetails.length() > 0) {
          finCategoryListDetails.put(curObj);
        }
      }

      retJson.put("categoryListDetails", finCategoryListDetails);
      retJson.put("selectedCategoryListDetails", selectedCategoryListDetails);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Defaults for a new access-certification schedule: monthly with no repetition, weekly to annual
   * choices, and week, month and year custom units. No reports are preselected.
   */
  public static JSONObject getNewACCScheduledReportDetails(
      AdventNetResourceBundle rb, Long loginId, ADMPAuthObject authObject) {
    JSONObject retJson = new JSONObject();
    try {
      populateCommonSchedulerDetails(retJson, new ArrayList(), loginId,
          authObject, rb);

      JSONObject scheduleDurationObj = new JSONObject();
      retJson.put("scheduleDuration", scheduleDurationObj);

      JSONArray accSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
          rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.quarterly"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.semi_annually"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.annually")));
      JSONArray accSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "weekly","monthly", "quarterly",  "semi-annually", "annually"));
      
      JSONArray accCusSchTypesDisp = FcJSONUtility
          .listToJSONArray(Arrays.asList(
              rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
              rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
              rb.getString("admp.reports.sched_reports.sch_create.input_text.years")));

      JSONArray accCusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "repweeks", "repmonths", "repyears"));
      scheduleDurationObj.put("schTypesDisp", accSchTypesDisp);
      scheduleDurationObj.put("schTypes", accSchTypes);
      scheduleDurationObj.put("cusSchTypesDisp", accCusSchTypesDisp);
      scheduleDurationObj.put("cusSchTypes", accCusSchTypes);

      scheduleDurationObj.put("repSchedule", "monthly");
      scheduleDurationObj.put("frequency", "repnone");
      scheduleDurationObj.put("repeatType", "repweeks");
      scheduleDurationObj.put("selectedMonthValues", "");
      scheduleDurationObj.put("selectedDayValues", "");
      scheduleDurationObj.put("startDate", "");
      scheduleDurationObj.put("isCustomSch", false);

      Calendar cal = Calendar.getInstance();
      int currentHour = cal.get(Calendar.HOUR_OF_DAY);
      int currentMinute = cal.get(Calendar.MINUTE);
      // Same rounding as the other screens: minute 12 becomes 15, and minute 57 becomes minute 0
      // of the next hour.
      if (currentMinute >= 55) {
        currentMinute = 0;
        currentHour++;
      } else {
        currentMinute = currentMinute - (currentMinute % 5) + 5;
      }
      scheduleDurationObj.put("dailysel1", currentHour);
      scheduleDurationObj.put("dailysel2", currentMinute);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return retJson;
  }

  /**
   * Defaults for a new report schedule: hourly with no repetition, the next five-minute mark as
   * start time, and a showSaveAndRun flag.
   */
  public static JSONObject getNewScheduledReportDetails(
      AdventNetResourceBundle rb, Long loginId, ADMPAuthObject authObject) {
    JSONObject retJson = new JSONObject();
    try {
      populateCommonSchedulerDetails(retJson, new ArrayList(), loginId,
          authObject, rb);

      JSONObject scheduleDurationObj = new JSONObject();
      retJson.put("scheduleDuration", scheduleDurationObj);

      JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
          rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")));

      JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "repdays", "repweeks", "repmonths", "repyears", "repminutes"));

      JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
        rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),
        rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
        rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
        rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")));

      JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "hourly", "daily", "weekly", "monthly"));
      scheduleDurationObj.put("schTypesDisp", schTypesDisp);
      scheduleDurationObj.put("schTypes", schTypes);
      scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
      scheduleDurationObj.put("cusSchTypes", cusSchTypes);

      scheduleDurationObj.put("repSchedule", "hourly");
      scheduleDurationObj.put("frequency", "repnone");
      scheduleDurationObj.put("repeatType", "repdays");
      scheduleDurationObj.put("selectedMonthValues", "");
      scheduleDurationObj.put("selectedDayValues", "");
      scheduleDurationObj.put("startDate", "");
      scheduleDurationObj.put("isCustomSch", false);

      Calendar cal = Calendar.getInstance();
      int currentHour = cal.get(Calendar.HOUR_OF_DAY);
      int currentMinute = cal.get(Calendar.MINUTE);
      if (currentMinute >= 55) {
        currentMinute = 0;
        currentHour++;
      } else {
        currentMinute = currentMinute - (currentMinute % 5) + 5;
      }
      scheduleDurationObj.put("dailysel1", currentHour);
      scheduleDurationObj.put("dailysel2", currentMinute);
      
      //save and run temporary control
      String showSaveAndRun = ADSMPersUtil.getTempParameter("SHOW_SAVE_AND_RUN");
      // When the SHOW_SAVE_AND_RUN temporary parameter is unset the flag is true.
      // Boolean.parseBoolean turns any stored value other than "true", in any case, into false.
      if(showSaveAndRun == null) {
    	  showSaveAndRun = "true";
      }
      retJson.put("showSaveAndRun", Boolean.parseBoolean(showSaveAndRun));
        
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retJson;
  }

  /**
   * Builds column-filter metadata for a report: attribute groups with their options, each
   * attribute's default component type, and its match criteria. It returns null when anything
   * throws, unlike the other JSON builders here, which return what they have built so far.
   */
  public static JSONObject getCFDetails(Integer reportId,
      Boolean isMultipleDomain, AdventNetResourceBundle rb) {
    try {
      JSONObject retObj = new JSONObject();
      ArrayList<Integer> attrIds = new ArrayList<Integer>();
      Integer.valueOf(1021);

      ArrayList<Hashtable> attribGroupMapList = ColumnFilterHandler
          .getAttributeList(reportId, isMultipleDomain, rb);
      JSONArray attribGroupMapListJson = new JSONArray();
      for (int i = 0; i < attribGroupMapList.size(); i++) {
        Hashtable curDetail = attribGroupMapList.get(i);
        JSONObject curObj = new JSONObject();
        curObj.put("ATTRIB_GROUP_ID", curDetail.get("ATTRIB_GROUP_ID"));
        curObj.put("label", curDetail.get("ATTRIB_GROUP_NAME"));
        ArrayList<Hashtable> attribMapList = (ArrayList) curDetail
            .get("attribMapList");
        JSONArray optionList = new JSONArray();
        for (int j = 0; j < attribMapList.size(); j++) {
          Hashtable attribMap = attribMapList.get(j);
          JSONObject curAttrObj = new JSONObject();
          curAttrObj.put("IS_DOMAIN_SPECIFIC_ATTRIB",
              attribMap.get("IS_DOMAIN_SPECIFIC_ATTRIB"));
          curAttrObj.put("label",
              rb.getString((String) attribMap.get("ATTRIB_DISP_NAME")));
          curAttrObj.put("value", attribMap.get("ATTRIB_ID"));
          curAttrObj.put("ATTRIB_ID", attribMap.get("ATTRIB_ID"));
          curAttrObj.put("ATTRIB_COLUMN_NAME",
              attribMap.get("ATTRIB_COLUMN_NAME"));
          optionList.put(curAttrObj);
          attrIds.add((Integer) attribMap.get("ATTRIB_ID"));
        }
        curObj.put("optionList", optionList);
        attribGroupMapListJson.put(curObj);
      }
      retObj.put("attribGroupMapList", attribGroupMapListJson);

      Table baseTable = Table.getTable("ADSMAttributeDetails");
      SelectQuery query = new SelectQueryImpl(baseTable);
      query.addJoin(new Join(baseTable, Table
          .getTable("AdsmAttribToComponentMapping"), new String[] { "ATTRIB_ID" },
          new String[] { "ATTRIB_ID" }, 2));
      query.addJoin(new Join(Table.getTable("AdsmAttribToComponentMapping"),
          Table.getTable("FcComponents"), new String[] { "DEFAULT_COMPONENT_ID" },
          new String[] { "COMPONENT_ID" }, 2));

      query.addJoin(new Join(baseTable, Table
          .getTable("AdsmAttribToCFMatchCriteria"), new String[] { "ATTRIB_ID" },
          new String[] { "ATTRIB_ID" }, 2));
      query.addJoin(new Join(Table.getTable("AdsmAttribToCFMatchCriteria"),
          Table.getTable("ADMPMgmtRulesMatchCriterias"),
          new String[] { "MATCH_CRITERIA_ID" },
          new String[] { "MATCH_CRITERIA_ID" }, 2));

      query.addSelectColumn(Column.getColumn("ADSMAttributeDetails",
          "ATTRIB_ID"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToComponentMapping",
          "ATTRIB_ID"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToComponentMapping",
          "DEFAULT_COMPONENT_ID"));
      query.addSelectColumn(Column.getColumn("FcComponents", "COMPONENT_ID"));
      query.addSelectColumn(Column.getColumn("FcComponents", "COMPONENT_TYPE"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToCFMatchCriteria",
          "ATTRIB_ID"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToCFMatchCriteria",
          "MATCH_CRITERIA_ID"));
      query.addSelectColumn(Column.getColumn("ADMPMgmtRulesMatchCriterias",
          "MATCH_CRITERIA_ID"));
      query.addSelectColumn(Column.getColumn("ADMPMgmtRulesMatchCriterias",
          "MATCH_CRITERIA_NAME"));
      // One query loads components and match criteria for every attribute gathered above. The
      // lookups below then filter this DataObject rather than querying once per attribute.
      query.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails",
          "ATTRIB_ID"), attrIds.toArray(new Integer[attrIds.size()]),
          8));

      ArrayList list = new ArrayList();
      list.add(new SortColumn(Column.getColumn("ADSMAttributeDetails",
          "ATTRIB_ID"), true));
      list.add(new SortColumn(Column.getColumn("AdsmAttribToCFMatchCriteria",
          "MATCH_CRITERIA_ID"), true));
      query.addSortColumns(list);
      DataObject dataObj = CommonUtil.getPersistence().get(query);

      JSONArray attribVsComponentList = new JSONArray();
      for (int i = 0; i < attribGroupMapList.size(); i++) {
        Hashtable curDetail = attribGroupMapList.get(i);
        ArrayList<Hashtable> attribMapList = (ArrayList) curDetail
            .get("attribMapList");

        for (int j = 0; j < attribMapList.size(); j++) {
          Hashtable attribMap = attribMapList.get(j);
          JSONObject curAttrObj = new JSONObject();
          curAttrObj.put("ATTRIB_ID", attribMap.get("ATTRIB_ID"));
          curAttrObj.put("ATTRIB_DISP_NAME",
              rb.getString((String) attribMap.get("ATTRIB_DISP_NAME")));
          curAttrObj.put("DEFAULT_COMPONENT_ID",
              attribMap.get("DEFAULT_COMPONENT_ID"));
          curAttrObj.put("IS_DOMAIN_SPECIFIC_FIELD",
              attribMap.get("IS_DOMAIN_SPECIFIC_FIELD"));
          curAttrObj.put("DOMAIN_SPECIFIC_DP_CLASS",
              attribMap.get("DOMAIN_SPECIFIC_DP_CLASS"));

          // A component row is expected for every attribute's DEFAULT_COMPONENT_ID; a missing one
          // throws and the whole method returns null.
          Row componentRow = dataObj.getRow("FcComponents", new Criteria(
              Column.getColumn("FcComponents", "COMPONENT_ID"),
              attribMap.get("DEFAULT_COMPONENT_ID"), 0));
          curAttrObj.put("COMPONENT_TYPE",
              (String) componentRow.get("COMPONENT_TYPE"));
          attribVsComponentList.put(curAttrObj);
        }
      }
      retObj.put("attribVsComponentList", attribVsComponentList);

      JSONArray attribVsMatchCriteriaList = new JSONArray();
      for (int i = 0; i < attrIds.size(); i++) {
        JSONObject curAttrObj = new JSONObject();
        Integer attribId = attrIds.get(i);
        curAttrObj.put("ATTRIB_ID", attribId);
        Iterator critIterator = dataObj.getRows("AdsmAttribToCFMatchCriteria",
            new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria",
                "ATTRIB_ID"), attribId, 0));
        JSONArray matchingCriteriaList = new JSONArray();
        while (critIterator.hasNext()) {
          Row critRow = (Row) critIterator.next();
          Row row = dataObj.getRow("ADMPMgmtRulesMatchCriterias", new Criteria(
              Column.getColumn("ADMPMgmtRulesMatchCriterias",
                  "MATCH_CRITERIA_ID"), (Integer) critRow.get("MATCH_CRITERIA_ID"),
              0));
          JSONObject matchingCriteriaMap = new JSONObject();
          matchingCriteriaMap.put("value", row.get("MATCH_CRITERIA_ID"));
          String matchCriteriaName = (String) row.get("MATCH_CRITERIA_NAME");
          // Names containing "_N_" are looked up under a key with "_no_of_" in its place, so
          // "x_N_y" becomes "x_no_of_y".
          if (matchCriteriaName.contains("_N_")) {
            matchCriteriaName = matchCriteriaName.replaceAll("_N_",
                "_no_of_");
          }
          // match criteria 51 is not offered
          if (((Integer) row.get("MATCH_CRITERIA_ID")).intValue() == 51) {
            continue;
          }
          matchingCriteriaMap.put("label", rb.getString(matchCriteriaName));
          matchingCriteriaList.put(matchingCriteriaMap);
        }
        curAttrObj.put("matchingCriteriaList", matchingCriteriaList);
        attribVsMatchCriteriaList.put(curAttrObj);
      }
      retObj.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
      return retObj;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

	/**
	 * Returns the SCHEDULER_NAME of each ADSMAdvancedScheduler row that uses the report, or an
	 * empty list.
	 */
	public static ArrayList getSchedulesWithCustomReport(Integer reportId){
		ArrayList list = new ArrayList();
		DataObject dataObj = null;
		Row r = null;
		try{			
			dataObj= CommonUtil.getPersistence().get("ADSMAdvancedScheduler", new Criteria(Column.getColumn("ADSMAdvancedScheduler", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			if(!dataObj.isEmpty()){					
				Iterator it = dataObj.getRows("ADSMAdvancedScheduler");
				while(it.hasNext()){
					r  =(Row)it.next();
					list.add((String)r.get("SCHEDULER_NAME"));	
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Name-based counterpart of enableDisableTaskByName: it writes 3 for true and 4 for false on
	 * the first Scheduled_Task row. An unknown name becomes id 0 and changes nothing.
	 */
	public static void updateSchedulerStatus(String scheduleName,Boolean isEnabled){
		try{
			Long scheduleId =  SchedulerUtil.getSchedulerId(scheduleName);
			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", crit);
			int statusValue = isEnabled?3:4;
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("Scheduled_Task");
				row.set("ADMIN_STATUS", new Integer(statusValue));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the id of the ThreadPool row named scheduledReportsThreadPool, or null when it is
	 * absent.
	 */
	public static Long getScheduleReportsThreadPoolId() {
		Long poolId = null;
		try {
			String tableName = "ThreadPool";
			Criteria crit = new Criteria(Column.getColumn(tableName, "THREADPOOL_NAME"),
					"scheduledReportsThreadPool", QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
			if(dataObj!= null && !dataObj.isEmpty()){
				Row r = dataObj.getFirstRow(tableName);
				poolId  = (Long)r.get("THREADPOOL_ID");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return poolId;
	}

	/**
	 * True when at least one ADSMNotificationIds row exists; addresses of shared technicians are
	 * not counted.
	 */
	public static boolean isMailIdAttached(Long scheduleId) {
		try {
			Column column = Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, scheduleId, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria);
			if (datobject.isEmpty()) {
				return false;
			} 
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * In a cluster, a node that does not run the scheduler sends the DataObject to the scheduler
	 * node as ADMP_UPDATE_SCHEDULE. A reply other than "success", or a failed send, falls back to
	 * SchedulerHandler.updateSchedule on this node. Elsewhere the local Scheduler bean is updated
	 * directly.
	 */
	public static void updateScheduleInScheduleNode(DataObject schDo)
			throws Exception {
		if (ClusterUtil.isClusteringEnabled() && !ClusterUtil.isSchedulerRunningNode()) {
			// falls back to a local update when the scheduler node does not confirm
			String response = "error";
			try {
				String schedulerNode = ClusterUtil.getSchedulerRunningNode();
				// constructData prepares the message map for the named operation, and the schedule
				// DataObject travels in it under SCHEDULE_DO.
				HashMap<String, Object> data = ClusterUtil.constructData("ADMP_UPDATE_SCHEDULE");
				data.put("SCHEDULE_DO", schDo);
				Message retMsg = ClusterUtil.getClusterInstance().sendMessage(data, schedulerNode);
				Map<String, Object> result = SerializationUtil
						.deserailize(retMsg.getBuffer());
				response = (String) result.get("RESPONSE_DATA");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!response.equals("success")) {
				SchedulerHandler.updateSchedule(schDo);
			}
		} else {
			updateSchedule(schDo);
		}
	}

	/**
	 * Looks up the task-engine Scheduler bean on every call and lets its exceptions reach the
	 * caller.
	 */
	public static void updateSchedule(DataObject schDo) throws Exception {
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		scheduler.updateSchedule(schDo);
	}

	/**
	 * Same cluster routing as updateScheduleInScheduleNode, sending schedule id, task id and
	 * status as ADMP_UPDATE_SCHEDULE_STATUS, with SchedulerHandler as the local fallback.
	 */
	public static void setScheduledTaskAdminStatusInScheduleNode(Long scheduleId, Long taskID, int status)
			throws Exception {
		if (ClusterUtil.isClusteringEnabled() && !ClusterUtil.isSchedulerRunningNode()) {
			// falls back to a local update when the scheduler node does not confirm
			String response = "error";
			try {
				String schedulerNode = ClusterUtil.getSchedulerRunningNode();
				HashMap<String, Object> data = ClusterUtil.constructData("ADMP_UPDATE_SCHEDULE_STATUS");
				data.put("SCHEDULE_ID", scheduleId);		
				data.put("TASK_ID", taskID);	
				data.put("STATUS", status);	
				Message retMsg = ClusterUtil.getClusterInstance().sendMessage(data, schedulerNode);
				Map<String, Object> result = SerializationUtil
						.deserailize(retMsg.getBuffer());
				response = (String) result.get("RESPONSE_DATA");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!response.equals("success")) {
				SchedulerHandler.setScheduledTaskAdminStatus(scheduleId, taskID, status);
			}
		} else {
			setScheduledTaskAdminStatus(scheduleId, taskID, status);
		}
	}

	public static void setScheduledTaskAdminStatus(Long scheduleId, Long taskID, int status) throws Exception {
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		scheduler.setScheduledTaskAdminStatus(scheduleId, taskID, status);
	}

	/**
	 * Returns OVERWRITE_FILES for the schedule, or false when there is no row; a null column fails
	 * unboxing, is caught, and also gives false.
	 */
	public static boolean getFilesOverWrite(Long scheduleId){
		boolean overWrite = false;
		DataObject dataObj = null;
		Row r = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("ADSMScheduler", crit);
			if (!dataObj.isEmpty()) {
				r = dataObj.getRow("ADSMScheduler");
				overWrite = (Boolean) r.get("OVERWRITE_FILES");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return overWrite;
	}

	/**
	 * Returns DONT_CREATE_EXTRA_FOLDER on the same terms: false for no row, a null column, or a
	 * failed query.
	 */
	public static boolean getDontCreateExtraFolder(Long scheduleId){
		boolean dontCreateExtraFolder = false;
		DataObject dataObj = null;
		Row r = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("ADSMScheduler", crit);
			if (!dataObj.isEmpty()) {
				r = dataObj.getRow("ADSMScheduler");
				dontCreateExtraFolder = (Boolean) r.get("DONT_CREATE_EXTRA_FOLDER");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dontCreateExtraFolder;
	}

	/**
	 * id is "uniqueId…_<n>" for a run-now record or "auditId…_<n>" for a scheduled run, and the
	 * number after the last underscore is the key, so "uniqueId_42" reads UNIQUE_ID 42. Returns
	 * null when the login may not see the schedule, and an empty list for an unknown id, a bad
	 * number or any other prefix.
	 */
	public static ArrayList<String> getFileList(String id, Long loginId) {
		ArrayList<String> files = new ArrayList<String>();
		DataObject dataObj = null;
		String fileList = null;
		Long uniqueId = null;
		Long auditId = null;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			if (id.startsWith("uniqueId")) {
				uniqueId = Long.valueOf(id.substring(id.lastIndexOf("_") + 1));
				Criteria crit = new Criteria(Column.getColumn("ADSMSchedulerRunNowAudit", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
				dataObj = CommonUtil.getPersistence().get("ADSMSchedulerRunNowAudit", crit);
				if (dataObj != null && !dataObj.isEmpty()) {
					Row Row1 = dataObj.getFirstRow("ADSMSchedulerRunNowAudit");
					fileList = (String) Row1.get("DIRECTORY_NAME");
					Long scheduleId = (Long) Row1.get("SCHEDULE_ID");
					if(!isSchedulerAuthorized(scheduleId,loginId,true,false,null)){
						return null;
					}
					// DIRECTORY_NAME holds one or more paths joined by "|", so "a.pdf|b.pdf" gives
					// two entries.
					String[] fList = fileList.split("\\"+FILE_LIST_SEPARATOR);
					files = new ArrayList<String>(Arrays.asList(fList));
				}
			} else if (id.startsWith("auditId")) {
				auditId = Long.valueOf(id.substring(id.lastIndexOf("_") + 1));
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSchedulerAuditMapping"));
				Join join = new Join("ADSMSchedulerAuditMapping", "Schedule_Audit",new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, Join.INNER_JOIN);
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "DIRECTORY_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"));
				query.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
				Criteria crit = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
				query.setCriteria(crit);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				// If several audit rows come back, each is authorized in turn and the last one's
				// files are returned.
				while (dataSet.next()) {
					fileList = (String) dataSet.getValue("DIRECTORY_NAME");
					Long scheduleId = (Long) dataSet.getValue("SCHEDULE_ID");
					if(!isSchedulerAuthorized(scheduleId,loginId,true,false,null)){
						return null;
					}
					String[] fList = fileList.split("\\"+FILE_LIST_SEPARATOR);
					files = new ArrayList<String>(Arrays.asList(fList));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return files;
	}

	/**
	 * The admin passes at once. Otherwise the login must own the schedule (LOGIN_ID, or CREATED_BY
	 * for ADSMAutomation) in one of the given tables, by default ADSMScheduler,
	 * ADSMAdvancedScheduler and ADSMAutomation. Failing that, a share counts when
	 * isCheckSharedPermisions is set, and only an "rw" share when checkWritePermission is also
	 * set. A null scheduleId gives false.
	 */
	public static boolean isSchedulerAuthorized(Long scheduleId, Long loginId, boolean isCheckSharedPermisions, boolean checkWritePermission, String[] tableList) {
		boolean result = false;
		try {
			if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				return Boolean.TRUE;
			}
			String[] schedulerTables = null;
			if(tableList == null){
				schedulerTables = new String[] { "ADSMScheduler", "ADSMAdvancedScheduler" , "ADSMAutomation"};
			} else {
				schedulerTables = tableList;
			}
			if(scheduleId != null){
				for(String table : schedulerTables){
					SelectQuery query = new SelectQueryImpl(Table.getTable(table));
					Criteria criteria = new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
					query.addSelectColumn(Column.getColumn(table, "SCHEDULE_ID"));
					if(table.equalsIgnoreCase("ADSMAutomation")){
						query.addSelectColumn(Column.getColumn(table, "CREATED_BY"));	
						query.addSelectColumn(Column.getColumn(table, "AUTOMATION_ID"));	
						criteria=criteria.and(new Criteria(Column.getColumn(table, "CREATED_BY"), loginId, QueryConstants.EQUAL));
					}else{
						query.addSelectColumn(Column.getColumn(table, "LOGIN_ID"));	
						criteria = criteria.and( new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
					}
					if(table.equalsIgnoreCase("ADSMAdvancedScheduler")){
						query.addSelectColumn(Column.getColumn(table, "ADMP_SCHEDULE_ID"));
					}
					
					if(table.equalsIgnoreCase("ADSMAutomation")){
						criteria = criteria.and( new Criteria(Column.getColumn(table, "CREATED_BY"), loginId, QueryConstants.EQUAL));
						query.addSelectColumn(Column.getColumn(table, "CREATED_BY"));	
						query.addSelectColumn(Column.getColumn(table, "AUTOMATION_ID"));	
					}else{
						query.addSelectColumn(Column.getColumn(table, "LOGIN_ID"));	
						criteria = criteria.and( new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
					}
					query.setCriteria(criteria);
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					if(dataObject.getRow(table) != null){
						return Boolean.TRUE;
					}
				}
				if(isCheckSharedPermisions && isSharedScheduler(scheduleId,loginId, checkWritePermission)) {
				    return Boolean.TRUE;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Applies only to ADSMAdvancedScheduler schedules; any other id gives false. Standard reports
	 * pass, and a custom report passes for its creator or for a login with read permission on it.
	 */
	public static boolean isCustomReportShared(Long scheduleId, Long loginId, AdventNetResourceBundle rb) {
		boolean hasPermission = false;
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdvancedScheduler",	new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMAdvancedScheduler");
				Integer reportId = (Integer)r.get("REPORT_ID");
				// isCustomReport separates custom reports, whose access depends on creator and
				// read permission, from standard ones, which are always allowed here.
				if(CustomReportUtil.isCustomReport(reportId)) {
					Long createdBy = CustomReportUtil.getCreatedBy(reportId, rb);
					if (createdBy.equals(loginId) ) { 
						hasPermission= true;
					} else {
						hasPermission= CustomReportUtil.hasReadPermission(reportId, loginId);
					}	
				} else {
					hasPermission= true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return hasPermission;
	}

	/**
	 * Fills the caller's scheduleDurationObj in place and also returns it, using the given custom
	 * flag rather than reading CUSTOM_SCHEDULER. The defaults are written first, so a later
	 * failure still leaves a default block.
	 */
	public static JSONObject getScheduleDuration(Boolean custom, Long scheduleId, JSONObject scheduleDurationObj) {
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL));
			sq.addJoin(new Join("Schedule", "Periodic",  new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("Schedule", "Calendar",  new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			scheduleDurationObj.put("repSchedule", "hourly");
			scheduleDurationObj.put("frequency", "repnone");
			scheduleDurationObj.put("repeatType", "repdays");
			scheduleDurationObj.put("selectedMonthValues", "");
			scheduleDurationObj.put("selectedDayValues", "");
			scheduleDurationObj.put("startDate", "");
			scheduleDurationObj.put("isCustomSch", custom);
			Calendar cal = Calendar.getInstance();
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);
			if (currentMinute >= 55) {
				currentMinute = 0;
				currentHour++;
			} else {
				currentMinute = (currentMinute - currentMinute % 5) + 5;
			}
			scheduleDurationObj.put("dailysel1", currentHour);
			scheduleDurationObj.put("dailysel2", currentMinute);
			String scheduleType = "hourly";
			// Same branch choice as getScheduledReportDetails: a Periodic row means hourly,
			// otherwise the Calendar REPEAT_FREQUENCY decides.
			if(!dataObj.containsTable("Periodic")){
				Row r2  = dataObj.getFirstRow("Calendar");
				scheduleType  = (String) r2.get("REPEAT_FREQUENCY");
			}
			ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, scheduleId);
			// As in getScheduledReportDetails, get(0) needs the timing row; if it is absent, the
			// caller gets the defaults written above.
			Hashtable hash = (Hashtable) timeDetails.get(0);
			if (scheduleType.equalsIgnoreCase("hourly")){
				String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
				Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
				if(custom) {
					scheduleDurationObj.put("repeatInterval", TIME_PERIOD.intValue());
					scheduleDurationObj.put("startDate", (String) hash.get("startDate"));
					scheduleDurationObj.put("dailysel1", (Integer) hash.get("hours"));
					scheduleDurationObj.put("dailysel2", (Integer) hash.get("minutes"));
					scheduleDurationObj.put("repeatType", "repminutes");
					scheduleDurationObj.put("frequency", "repeat");
					scheduleDurationObj.put("repSchedule", "custom");
				} else {
					scheduleDurationObj.put("dailysel1", TIME_PERIOD.intValue());
					scheduleDurationObj.put("repSchedule", "hourly");
				}
			}else{
				Integer startDate,startMonth,startYear,skipFrequency;
				startDate = (Integer) hash.get("DATE_OF_MONTH");
				startMonth = (Integer) hash.get("MONTH_OF_YEAR");
				startYear = (Integer) hash.get("YEAR_OF_DECADE");
				skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
				String executionTime = (String) hash.get("EXECUTION_TIME");
				String hrs=executionTime.substring(0,executionTime.indexOf(':'));
				String mns=executionTime.substring((executionTime.indexOf(':')+1),executionTime.lastIndexOf(':'));
				Integer hours = Integer.parseInt(hrs);
				Integer minutes = Integer.parseInt(mns);
				scheduleDurationObj.put("dailysel1", hours);
				scheduleDurationObj.put("dailysel2", minutes);
				if (scheduleType.equalsIgnoreCase("Daily")) {
					if(custom) {
						scheduleDurationObj.put("repeatType", "repdays");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						scheduleDurationObj.put("repSchedule", "daily");
					}
				} else if (scheduleType.equalsIgnoreCase("Weekly")) {
					if(custom) {
						int daysOfWeek[] = (int[])hash.get("DAYS_OF_WEEK");
						Integer seldayval[] = new Integer [daysOfWeek.length];
						for(int i=0; i < daysOfWeek.length; i++){
							seldayval[i] = daysOfWeek[i]; 
						}
						JSONArray selDayVal = FcJSONUtility.listToJSONArray(Arrays.asList(seldayval));
						scheduleDurationObj.put("selectedDayValues", selDayVal);
						scheduleDurationObj.put("repeatType", "repweeks");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						Integer days[] = {1,2,3,4,5,6,7};
						Integer DAY_OF_WEEK = (Integer)hash.get("DAY_OF_WEEK");
						scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK - 1]);
						scheduleDurationObj.put("repSchedule", "weekly");
					}
				} else if (scheduleType.equalsIgnoreCase("Monthly")) {
					Integer DATE_OF_MONTH = (Integer)hash.get("DATE_OF_MONTH");
					if(custom) {
						startDate = 1;
						if(DATE_OF_MONTH != -1) {
							scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
							scheduleDurationObj.put("monthdaydate", "date");
						} else {
							int daysOfWeek[] = (int[])hash.get("DAYS_OF_WEEK");
							Long weekOfMonth = (Long)hash.get("WEEK_OF_MONTH");
							scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
							scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
							scheduleDurationObj.put("monthdaydate", "day");
						}
						scheduleDurationObj.put("repeatType", "repmonths");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
						scheduleDurationObj.put("repSchedule", "monthly");
					}
				} else if (scheduleType.equalsIgnoreCase("Yearly")){
					startMonth = startDate = 1;
					int months[] = (int[])hash.get("MONTHS");
					Integer selmonthval[] = new Integer [months.length];
					for(int i=0; i < months.length; i++){
						selmonthval[i] = months[i]+1; 
					}
					JSONArray selMonthVal = FcJSONUtility.listToJSONArray(Arrays.asList(selmonthval));
					scheduleDurationObj.put("selectedMonthValues", selMonthVal);
					scheduleDurationObj.put("repeatType", "repyears");
					scheduleDurationObj.put("frequency", "repeat");
					Integer DATE_OF_MONTH = (Integer)hash.get("DATE_OF_MONTH");
					if(DATE_OF_MONTH != -1) {
						scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
						scheduleDurationObj.put("monthdaydate", "date");
					} else {
						int daysOfWeek[] = (int[])hash.get("DAYS_OF_WEEK");
						Long weekOfMonth = (Long)hash.get("WEEK_OF_MONTH");
						scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
						scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
						scheduleDurationObj.put("monthdaydate", "day");
					}
				} else if (scheduleType.equalsIgnoreCase("None")) {
					scheduleDurationObj.put("frequency", "repnone");
				}
   		 		if(custom) {
   		 			// The shown interval is SKIP_FREQUENCY plus one, as in
   		 			// getScheduledReportDetails, so a stored 2 appears as 3.
   		 			scheduleDurationObj.put("repeatInterval", skipFrequency+1);
   		 			scheduleDurationObj.put("startDate", hash.get("START_DATE"));
   		 			scheduleDurationObj.put("repSchedule", "custom");
   		 		}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return scheduleDurationObj;
	}
}
