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

public class SchedulerUtil {
	
    /**
     * Both names are resource-bundle keys rather than display text, and they are stored as
     * SCHEDULE_NAME values, so lookups by name such as getSchedulerId must pass the key itself.
     */
    public static String DAILY_REPORT_SCHEDULE_NAME = "admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler";
    public static String AD_SYNC_SCHEDULE_NAME = "admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler";
    
    /**
     * A single static value shared by every caller and thread; each setSessionId call replaces it
     * for everyone.
     */
    public static String SESSION_ID = "";
    public static String[] GENERAL_DETAILS_TABLES = {"ADSMUserGeneralDetails", "ADSMComputerGeneralDetails", "ADSMGroupGeneralDetails", "ADSMContactGeneralDetails"};
    public static String READ_AND_WRITE = "rw";
    public static String READ_ONLY = "r";
    
    public static void setSessionId(String sessionId){
        SchedulerUtil.SESSION_ID = sessionId;
    }
    
    public static String getSessionId(){
        return SchedulerUtil.SESSION_ID;
    }
    public static String FILE_LIST_SEPARATOR = "|";
    
    //Function to check whether the passed schedule id belongs to a default schedule.
    public static boolean isDefaultScheduler(Long schedulerId) {
        boolean isDefaultSchedule = false;
        String[] defualtSchedules = {"admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler", "admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler", "admp.reports.sched_reports.sch_view.scheduler_name.significant_reports"};

        try {
            Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schedulerId, QueryConstants.EQUAL);
            // Narrows the id match to rows whose SCHEDULE_NAME is one of the array entries, so an
            // existing custom schedule with this id does not count as default.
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
     * Sets the first Task_Input row of the schedule to the current instant. Nothing changes when
     * the schedule has no Task_Input row, and errors are only printed.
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
     * Builds a one-element list holding the share filter group, whose children come from
     * getShareFilters.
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
     * Each ACTION_ID is a fixed English token kept apart from the localized ACTION_NAME, so the id
     * stays the same across languages while the label follows the bundle.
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
     * A null time stores a null SCHEDULE_TIME, clearing the next run instead of leaving the old
     * value. Only the first Task_Input row of the schedule is changed.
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
    
   
    public static void updateScheduleModifiedTime(Long scheduleId){
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMScheduler","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("ADSMScheduler", crit);
            if(dob != null && !dob.isEmpty()){
                Row schedulerInputRow = dob.getFirstRow("ADSMScheduler");
                // MODIFIED_TIME is written as epoch milliseconds, not as a Timestamp.
                schedulerInputRow.set("MODIFIED_TIME", System.currentTimeMillis());
                dob.updateRow(schedulerInputRow);
                CommonUtil.getPersistence().update(dob);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when the schedule has no Task_Input row or the lookup fails.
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
     * Returns 0 rather than null when no task has this name, so callers must treat 0 as not found.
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
     * Returns an empty string when no task has this id.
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
     * True only when the arguments match the current local time to the minute. month must be
     * zero-based like Calendar.MONTH, so January is 0, and seconds are ignored.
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
     * Returns 0 when no schedule has this name or the lookup fails. The name must be the stored
     * key, for example DAILY_REPORT_SCHEDULE_NAME.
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
     * Returns 0 when the schedule has no Scheduled_Task row.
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
     * Returns an empty string when the id is not found.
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
     * An unknown name resolves to id 0 and so yields the Disabled key. The result is a bundle key,
     * not display text.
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
            // Each row overwrites Status_int, so with several rows the last one decides. With no
            // rows it stays 0, which reads as disabled.
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                Status_int = (Integer) r.get("ADMIN_STATUS");
            }
            // ADMIN_STATUS 3 is the only value treated as enabled.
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
     * Same rule as getSchedulerStatusUsingId, but the schedule is looked up by name first; an
     * unknown name gives id 0 and "DEACTIVATED".
     */
    public static String getSchedulerStatus(String Scheduler_Name) { //To get the status of the scheduler
        Long ret = 0L;
        ret = getSchedulerId(Scheduler_Name);

        return getSchedulerStatusUsingId(ret);
    }

    /**
     * Gives the literal "ACTIVE" or "DEACTIVATED" rather than bundle keys. It returns null only
     * when the lookup throws.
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
     * Same logic as getStatus, but takes the id directly.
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
     * Unlike the status methods, this reads only the first Scheduled_Task row. No row or an error
     * gives false.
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

    public static ArrayList getSchedulerDetails(Long schedule_id)
    {
        ArrayList ScedulerDetails = new ArrayList();
        
        try
        {
            // This single map is shared across loop turns, so every list entry is the same map
            // holding the values of the last row read. Only one row is expected per SCHEDULE_ID.
            Hashtable Schedulers = new Hashtable();
            // A null id returns an empty list without querying.
            if(schedule_id != null) {
                Column col = Column.getColumn("ADSMScheduler", "SCHEDULE_ID"); //NO I18N
                Criteria crit = new Criteria(col, schedule_id, QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduler", crit); //NO I18N

                if (!dataObj.isEmpty()) {
                    Iterator it = dataObj.getRows("ADSMScheduler"); //NO I18N

                    while (it.hasNext()) {
                        Row r = (Row) it.next();

                        Schedulers.put("SCHEDULE_ID", r.get("SCHEDULE_ID").toString());
                        Schedulers.put("DOMAIN_NAME", getSchedulerDomains((Long) r.get("SCHEDULE_ID")));
                        Schedulers.put("DESCRIPTION", r.get("DESCRIPTION"));
                        Schedulers.put("SCHEDULER_NAME", r.get("SCHEDULER_NAME"));
                        Schedulers.put("TIME", r.get("TIME"));
                        Schedulers.put("NOTIFICATION_EMAIL_ADDRESS", MailServerUtil.getMailIds((Long) r.get("SCHEDULE_ID")));
                        Schedulers.put("OVERWRITE_FILES", r.get("OVERWRITE_FILES"));
                        Schedulers.put("DISABLE_MAIL_NOTIFICATION", r.get("DISABLE_MAIL_NOTIFICATION"));
                        Schedulers.put("CUSTOM_SCHEDULER",r.get("CUSTOM_SCHEDULER"));
                        // Hashtable rejects null values, so the path is added only when it is set.
                        // Callers must handle the key being absent.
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
    * One JSON object per mapped report, in row order. An error stops the loop, and the objects
    * already added are still returned.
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
     * Counts the input parameter rows for the report; any count above zero means the report takes
     * input. A failed count gives false.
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
     * scheduleType "hourly", in any letter case, reads the Periodic table; every other value reads
     * Calendar. A null type throws inside the try, and an empty list is returned. The list holds
     * at most one map.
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

                    String UNIT_OF_TIME = (String)row.get("UNIT_OF_TIME"); //NO I18N
                    hash.put("UNIT_OF_TIME",UNIT_OF_TIME);
                    Long TIME_PERIOD = (Long)row.get("TIME_PERIOD"); //NO I18N
                    hash.put("TIME_PERIOD",TIME_PERIOD);

                    Timestamp startTimestamp = (Timestamp)row.get("START_DATE"); //NO I18N
                    if (startTimestamp != null)
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //NO I18N
                        // Timestamp.toString adds fractional seconds, as in "2020-01-05
                        // 14:30:00.0". parse reads only the leading part that fits the pattern, so
                        // the fraction is dropped.
                        Date date = sdf.parse(startTimestamp.toString());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        hash.put("hours", cal.get(Calendar.HOUR_OF_DAY)); // NO I18N
                        hash.put("minutes", cal.get(Calendar.MINUTE)); // NO I18N
                        // The periodic branch uses the key "startDate", while the calendar branch
                        // uses "START_DATE" for the same date.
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
                    // The stored month plus one, so a stored 0 is returned as 1. A null
                    // MONTH_OF_YEAR fails the unboxing, the catch prints it, and the list comes
                    // back empty.
                    hash.put("MONTH_OF_YEAR",startMonth+1);
                    Integer startYear = (Integer)row.get("YEAR_OF_DECADE"); //NO I18N
                    hash.put("YEAR_OF_DECADE",startYear);
                    Integer skipFrequency = (Integer)row.get("SKIP_FREQUENCY"); //NO I18N
                    hash.put("SKIP_FREQUENCY",skipFrequency);

                    Long weekOfMonth = (Long)row.get("WEEK"); //NO I18N
                    // The WEEK column is returned under the key WEEK_OF_MONTH.
                    hash.put("WEEK_OF_MONTH",weekOfMonth);

                    CalendarRowConfig cal = new CalendarRowConfig(row);

                    int[] daysOfWeek    =   cal.getDaysOfWeek();
                    // Both arrays are left out when CalendarRowConfig gives null, so callers must
                    // check that the keys exist.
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

                    // Added even without a START_DATE. The map is only appended after every value
                    // is read, so a failure here leaves the list empty.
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
     * Periodic takes precedence: a schedule with a Periodic row is "hourly" whatever its Calendar
     * row says. Otherwise the result is the Calendar REPEAT_FREQUENCY, and null when neither table
     * has the id.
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
	
}
