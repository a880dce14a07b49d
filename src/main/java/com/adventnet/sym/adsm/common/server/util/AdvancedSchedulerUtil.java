/*
 * Reads, copies and deletes advanced report schedules, each stored as an ADSMAdvancedScheduler row
 * whose SCHEDULE_ID ties it to the Schedule tables, whose ADMP_SCHEDULE_ID ties it to notification
 * mail ids and whose CVC_DATA_ID ties it to report configuration data. getJSON combines
 * getAdvancedSchedulerDetails, getMailSettingJSON and getTimeFrequencyJSON into one JSON object
 * with scheduler, mail and timing sections. getAdvancedScheduleDO gathers a schedule and its
 * configuration rows into one DataObject, which is the input shape createAdvanceScheduleFromDO
 * reads when it writes a linked copy. The two delete methods pick schedules by the domain or O365
 * account their configuration points to and remove their Schedule rows. Methods that query the
 * database catch any exception and print its stack trace, returning a partial or default result
 * (an empty or partly filled table or JSON, null or false) instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdvancedSchedulerUtil {   
    /**
     * Used only to record which O365 account's schedules deleteO365AdvanceSchedulers is removing;
     * the other methods print stack traces instead.
     */
    private static Logger logger = Logger.getLogger(AdvancedSchedulerUtil.class.getName());

    /**
     * Reads one scheduler row by SCHEDULE_ID and copies its columns into a Hashtable under the
     * column names, then adds per-report export options from the ADSMScheduleReportsMapping row.
     * An unknown id gives an empty table. Hashtable rejects null values, so a null in any copied
     * column throws, and the caught exception leaves only the entries put before it.
     */
    public static Hashtable getAdvancedSchedulerDetails(final Long schedule_id){        
        Hashtable scheduleDetails=new Hashtable();
        try {
            Column col=Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID");
            Criteria crit=new Criteria(col, schedule_id, QueryConstants.EQUAL);
            DataObject dataObj=CommonUtil.getPersistence().get("ADSMAdvancedScheduler", crit);
            if(!dataObj.isEmpty()){
                Row row=dataObj.getRow("ADSMAdvancedScheduler");
                scheduleDetails.put("DESCRIPTION",row.get("DESCRIPTION"));
                scheduleDetails.put("SCHEDULE_ID",row.get("SCHEDULE_ID"));
                scheduleDetails.put("SCHEDULER_NAME",row.get("SCHEDULER_NAME"));
                scheduleDetails.put("LOGIN_ID",row.get("LOGIN_ID"));
                scheduleDetails.put("CVC_DATA_ID",row.get("CVC_DATA_ID"));
                scheduleDetails.put("REPORT_ID",row.get("REPORT_ID"));
                scheduleDetails.put("TIME", row.get("TIME"));
                scheduleDetails.put("OVERWRITE_FILES", row.get("OVERWRITE_FILES"));
                scheduleDetails.put("DONT_CREATE_EXTRA_FOLDER",row.get("DONT_CREATE_EXTRA_FOLDER"));
                scheduleDetails.put("ATTACHMENT_TYPE",row.get("ATTACHMENT_TYPE"));
                scheduleDetails.put("ADMP_SCHEDULE_ID", row.get("ADMP_SCHEDULE_ID"));
                scheduleDetails.put("MAILING_FORMAT",row.get("MAILING_FORMAT"));
                scheduleDetails.put("DISABLE_MAIL_NOTIFICATION",row.get("DISABLE_MAIL_NOTIFICATION"));
                scheduleDetails.put("IS_SEND_LINK", row.get("IS_SEND_LINK"));
                // FILE_SERVER_PATH is the only column guarded against null, so its key is simply
                // absent when no path is stored instead of ending the read.
                if(row.get("FILE_SERVER_PATH") != null) {
                    scheduleDetails.put("FILE_SERVER_PATH", (String) row.get("FILE_SERVER_PATH"));
                }
                
                // The mapping is matched on the scheduler row's REPORT_ID as well as SCHEDULE_ID,
                // so only export settings stored for that same report are picked up.
                Criteria criteria =new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"),schedule_id, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), row.get("REPORT_ID"), QueryConstants.EQUAL));
                DataObject schdataObj = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", criteria);
                    
                if (!schdataObj.isEmpty()) {
                    Row schExpRow = schdataObj.getRow("ADSMScheduleReportsMapping");
                    // REPORT_FILE_NAME is exposed as FILE_NAME and SHOW_HYPHEN as showHyphen, so
                    // callers must read these keys, not the column names.
                    scheduleDetails.put("FILE_NAME", schExpRow.get("REPORT_FILE_NAME"));
                        scheduleDetails.put("SHOW_LOGO",schExpRow.get("SHOW_LOGO"));
                        scheduleDetails.put("SHOW_SERIAL_NUMBER",schExpRow.get("SHOW_SERIAL_NUMBER"));
                        scheduleDetails.put("showHyphen",schExpRow.get("SHOW_HYPHEN"));
                        	// Only when REPORT_ID is 40 is the stored EXPORT_DATA_VIEW value
                        	// replaced by the description ReportsUtil gives for it; for any other
                        	// report no EXPORT_DATA_VIEW key is added.
                        	if((Integer)row.get("REPORT_ID") == 40) {
                        	scheduleDetails.put("EXPORT_DATA_VIEW",ReportsUtil.getExportDataViewDescription((String)schExpRow.get("EXPORT_DATA_VIEW")));
                        	}
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduleDetails;
    }
    
    /**
     * Reads the first row for the schedule from the table named by tableName, which must have
     * SCHEDULE_ID and the mail columns read here. Null subject, content and attachment type become
     * empty strings; IS_SEND_LINK and IS_ATTACHMENT also become an empty string when null, so
     * callers may get either a Boolean or "" for those keys.
     */
    public static Hashtable getAdvancedMailSettings(Long scheduleId, String tableName){
        Hashtable mailSenderSettings=new Hashtable();
        try {
            Column col=Column.getColumn(tableName, "SCHEDULE_ID");
            Criteria crit=new Criteria(col, scheduleId, QueryConstants.EQUAL);
            DataObject dob=CommonUtil.getPersistence().get(tableName, crit);
            if(!dob.isEmpty()){
                Row r=dob.getFirstRow(tableName);
                mailSenderSettings.put("MAIL_SUBJECT",r.get("MAIL_SUBJECT")==null?"":(String)r.get("MAIL_SUBJECT")); 
                mailSenderSettings.put("MAIL_CONTENT",r.get("MAIL_CONTENT")==null?"":(String)r.get("MAIL_CONTENT"));
                mailSenderSettings.put("ATTACHMENT_TYPE",r.get("ATTACHMENT_TYPE")==null?"":(String)r.get("ATTACHMENT_TYPE"));
                mailSenderSettings.put("IS_SEND_LINK", r.get("IS_SEND_LINK")==null?"":(Boolean)r.get("IS_SEND_LINK"));
                mailSenderSettings.put("IS_ATTACHMENT",r.get("IS_ATTACHMENT")==null?"":(Boolean)r.get("IS_ATTACHMENT"));
                // DISABLE_MAIL_NOTIFICATION gets no default; Hashtable refuses a null value, so a
                // null here throws into the handler after the other five entries are already in
                // the table.
                mailSenderSettings.put("DISABLE_MAIL_NOTIFICATION",(Boolean)r.get("DISABLE_MAIL_NOTIFICATION"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailSenderSettings;
    }
    
    /**
     * Includes the email ids of technicians the schedule is shared with.
     */
    public static ArrayList getAdvancedSchedulerMailIds(Long admpScheduleId){
    	return getAdvancedSchedulerMailIds(admpScheduleId, true);
    }
    
    /**
     * Returns the MAIL_ID of each AdvancedSchedulerNotifyIds row for the given ADMP_SCHEDULE_ID,
     * then, when the flag is set, appends shared technicians' ids. No duplicates are removed
     * between the two sources. If a later lookup fails, the list still holds the directly stored
     * ids.
     */
    public static ArrayList getAdvancedSchedulerMailIds(Long admpScheduleId, Boolean isSharedMailIdsRequired){
        ArrayList mailId = new ArrayList();
        try{
            Column column = Column.getColumn("AdvancedSchedulerNotifyIds", "ADMP_SCHEDULE_ID");
            Criteria criteria1 = new Criteria(column,admpScheduleId,QueryConstants.EQUAL);
            DataObject datobject = CommonUtil.getPersistence().get("AdvancedSchedulerNotifyIds",criteria1);
                Iterator iterator = datobject.getRows("AdvancedSchedulerNotifyIds");
            while(iterator.hasNext()){
                Row r = (Row)iterator.next();
                String mail_id = (String)r.get("MAIL_ID");
                mailId.add(mail_id);
            }
            // Shared technicians are looked up by SCHEDULE_ID, so the scheduler row with this
            // ADMP_SCHEDULE_ID is read only to translate one id into the other.
            Criteria crit=new Criteria(Column.getColumn("ADSMAdvancedScheduler", "ADMP_SCHEDULE_ID"),admpScheduleId, QueryConstants.EQUAL);
            DataObject datObj=CommonUtil.getPersistence().get("ADSMAdvancedScheduler", crit);
            Row row=datObj.getRow("ADSMAdvancedScheduler");
            Long scheduleId = (Long)row.get("SCHEDULE_ID");
            
            if(isSharedMailIdsRequired){
            	mailId.addAll(SchedulerUtil.getEmailIdsOfSharedScheduleTechnicianList(scheduleId));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return mailId;
    }
    
    /**
     * Leaves shared technicians' addresses out of mailIds, so the result carries only addresses
     * stored on the schedule itself.
     */
    public static JSONObject getJSONForEdit(Long scheduleId){
    	return getJSON(scheduleId, false);
    }
    
    /**
     * Same JSON with shared technicians' addresses included in mailIds.
     */
    public static JSONObject getJSON(Long scheduleId){
    	return getJSON(scheduleId, true);
    }
    
    /**
     * Builds three sections: schedulerData from getAdvancedSchedulerDetails, mailNotificationData
     * from getMailSettingJSON keyed by the row's ADMP_SCHEDULE_ID, and timeFrequencyData from
     * getTimeFrequencyJSON. Name and description are HTML-escaped; the other values pass through
     * as read. org.json drops a key put with a null value, so fileServerPath is absent when no
     * path was stored.
     */
    public static JSONObject getJSON(Long scheduleId, Boolean isSharedMailIdsRequired){
        JSONObject json=null;
        try {
            json = new JSONObject();
            JSONObject scheduleJsonData = new JSONObject();
            Hashtable mailSettings = getAdvancedSchedulerDetails(scheduleId);
                scheduleJsonData.put("schedulerName",EscapeUtil.escSplCharsAsHTML(mailSettings.get("SCHEDULER_NAME")));
                scheduleJsonData.put("desc",EscapeUtil.escSplCharsAsHTML(mailSettings.get("DESCRIPTION")));
                scheduleJsonData.put("fileServerPath",mailSettings.get("FILE_SERVER_PATH"));
                scheduleJsonData.put("isOverwrite",mailSettings.get("OVERWRITE_FILES"));
                scheduleJsonData.put("mailingFormat",mailSettings.get("MAILING_FORMAT"));               
                json.put("schedulerData",scheduleJsonData);
                // If building a later section throws, the returned object keeps only the sections
                // already put.
                json.put("mailNotificationData",getMailSettingJSON(scheduleId,(Long)mailSettings.get("ADMP_SCHEDULE_ID"), isSharedMailIdsRequired));
                json.put("timeFrequencyData",getTimeFrequencyJSON(scheduleId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
    
    public static JSONObject getMailSettingJSON(final Long scheduleId,Long admpScheduleId){
    	return getMailSettingJSON(scheduleId, admpScheduleId, true);
    }
    
    /**
     * Mail fields come from the ADSMAdvancedScheduler row through getAdvancedMailSettings; only
     * the subject is HTML-escaped, the mail content goes out unescaped. The recipient list is
     * turned into one string by StrUtil.getString before being stored under mailIds.
     */
    public static JSONObject getMailSettingJSON(final Long scheduleId,Long admpScheduleId, Boolean isSharedMailIdsRequired){
        JSONObject json=null;
        try {
            json = new JSONObject();
            Hashtable mailSettings = getAdvancedMailSettings(scheduleId, "ADSMAdvancedScheduler");                
            json.put("mailContent",mailSettings.get("MAIL_CONTENT"));
            json.put("subject",EscapeUtil.escSplCharsAsHTML(mailSettings.get("MAIL_SUBJECT")));
            json.put("attachType",mailSettings.get("ATTACHMENT_TYPE"));
            json.put("mailIds",StrUtil.getString(getAdvancedSchedulerMailIds(admpScheduleId, isSharedMailIdsRequired)));
            json.put("isEnableAttachment",mailSettings.get("IS_ATTACHMENT"));
            json.put("isSendLink", mailSettings.get("IS_SEND_LINK"));
            json.put("DISABLE_MAIL_NOTIFICATION",mailSettings.get("DISABLE_MAIL_NOTIFICATION"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
    
    
    /**
     * Converts the stored schedule timing into form fields: scheduleType names the unit, and the
     * flag from SchedulerUtil.isCustomScheduler decides between a preset (repSchedule named after
     * the type) and a custom repeat (repSchedule "custom", frequency "repeat" and a repeatType per
     * unit). Only the first entry of the time details list is read. Hourly schedules take their
     * values straight from that entry; every other type parses EXECUTION_TIME into dailysel1 and
     * dailysel2 and, when custom, gets its start date and interval in the block at the end.
     */
    public static JSONObject getTimeFrequencyJSON(Long scheduleId){
        JSONObject json =null;
        try {
            json = new JSONObject();
            String scheduleType=SchedulerUtil.getScheduleType(scheduleId);
            ArrayList timeDetails=SchedulerUtil.getScheduleTimeDetails(scheduleType, scheduleId);
            boolean custom = SchedulerUtil.isCustomScheduler(scheduleId, "ADSMAdvancedScheduler");
            Hashtable hash=(Hashtable)timeDetails.get(0);
            json.put("scheduleType", scheduleType);
            if(scheduleType.equalsIgnoreCase("hourly")){
                String UNIT_OF_TIME=(String)hash.get("UNIT_OF_TIME");
                Long TIME_PERIOD=(Long)hash.get("TIME_PERIOD");
                // A custom hourly schedule reports TIME_PERIOD as repeatInterval and takes start
                // date, hours and minutes ready-made from the entry; it never reaches the shared
                // custom block at the end, which only non-hourly types run.
                if(custom){  
                    json.put("repeatInterval",TIME_PERIOD.intValue());
                    json.put("startDate",(String)hash.get("startDate"));
                    json.put("dailysel1",(Integer)hash.get("hours"));
                    json.put("dailysel2",(Integer)hash.get("minutes"));
                    json.put("repeatType","repminutes");
                    json.put("frequency","repeat");
                    json.put("repSchedule","custom");

                }
                else{
                       // A preset hourly schedule reports its TIME_PERIOD as dailysel1, the key
                       // other types use for the hour.
                       json.put("dailysel1",TIME_PERIOD.intValue());
                       json.put("repSchedule","hourly");
                }
            }
            else{
                Integer startDate=(Integer)hash.get("DATE_OF_MONTH");
                Integer startMonth=(Integer)hash.get("MONTH_OF_YEAR");
                Integer startYear=(Integer)hash.get("YEAR_OF_DECADE");
                Integer skipFrequency=(Integer)hash.get("SKIP_FREQUENCY");
                String executionTime=(String)hash.get("EXECUTION_TIME");
                // EXECUTION_TIME is read as hours:minutes:seconds; the hour is the text before the
                // first colon and the minute the text between the first and last colon. For
                // "09:30:00" the colons sit at 2 and 5, giving "09" and "30", stored as 9 and 30.
                String hrs=executionTime.substring(0,executionTime.indexOf(':'));
                String mns=executionTime.substring(executionTime.indexOf(':')+1,executionTime.lastIndexOf(':'));
                Integer hours=Integer.parseInt(hrs);
                Integer minutes=Integer.parseInt(mns);
                json.put("dailysel1",hours);
                json.put("dailysel2",minutes);
                if(scheduleType.equalsIgnoreCase("Daily")){
                    if(custom){
                        json.put("repeatType","repdays");
                        json.put("frequency","repeat");
                    }
                    else{
                         json.put("repSchedule","daily");
                    }
                }else if(scheduleType.equalsIgnoreCase("Weekly")){
                    if(custom){
                        // The selected days are boxed so Arrays.toString can print them, then
                        // spaces and brackets are stripped: {2, 4, 6} prints as "[2, 4, 6]" and is
                        // sent as "2,4,6".
                        int[] daysOfWeek=(int[])hash.get("DAYS_OF_WEEK");
                        Integer[] seldayval = new Integer[daysOfWeek.length];
                        for (int i=0;i<daysOfWeek.length;i++){
                             seldayval[i]=daysOfWeek[i];
                        }
                        String selDayVal=Arrays.toString(seldayval);
                        selDayVal=selDayVal.replaceAll(", ", ",").replace("[", "").replace("]", "");  
                        json.put("selectedDayValues", selDayVal);
                        json.put("repeatType","repweeks");
                        json.put("frequency","repeat");
                    }
                    else{
                        // The lookup table maps DAY_OF_WEEK onto itself: a DAY_OF_WEEK of 3 reads
                        // days[2], which is 3. A value outside 1 to 7 throws, and the caught
                        // exception returns the JSON built so far.
                        Integer days[]={1,2,3,4,5,6,7};
                        Integer DAY_OF_WEEK=(Integer)hash.get("DAY_OF_WEEK");
                        json.put("weeklysel1",days[DAY_OF_WEEK-1]);
                        json.put("repSchedule","weekly");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("Monthly")){
                    Integer DATE_OF_MONTH=(Integer)hash.get("DATE_OF_MONTH");
                    if(custom){
                        // A custom monthly schedule reports day 1 as its start date, keeping the
                        // stored month and year.
                        startDate=1;
                        // A DATE_OF_MONTH of -1 marks a weekday pattern instead of a fixed date;
                        // then the week of the month and only the first entry of DAYS_OF_WEEK are
                        // sent.
                        if(DATE_OF_MONTH != -1){
                            json.put("monthsel2",DATE_OF_MONTH);
                            json.put("monthdaydate","date");                     
                        }
                        else{
                            int[] daysOfWeek=(int[])hash.get("DAYS_OF_WEEK");
                            Long weekOfMonth=(Long)hash.get("WEEK_OF_MONTH");
                            json.put("weekofmonth",weekOfMonth.intValue());
                            json.put("weeklysel2",daysOfWeek[0]);
                            json.put("monthdaydate","day");
                        }
                        json.put("repeatType","repmonths");
                        json.put("frequency","repeat");
                    }
                    else{
                        // A preset monthly schedule sends the stored date as monthsel1, while the
                        // custom form uses monthsel2.
                        json.put("monthsel1",DATE_OF_MONTH);
                        json.put("repSchedule","monthly");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("Yearly")){
                    // Yearly schedules are always sent as repeats, custom or not, and when custom
                    // the start date is reported as day 1 of month 1 of the stored year. Stored
                    // month indexes are shifted up by one: {0, 5} becomes "1,6".
                    startMonth=1;
                    startDate=1;
                    int months[]=(int[])hash.get("MONTHS");
                    Integer[] selmonthval=new Integer[months.length];
                    for(int i=0;i<months.length;i++){selmonthval[i]=months[i]+1;}
                    String selMonthVal=Arrays.toString(selmonthval);
                    selMonthVal=selMonthVal.replaceAll(", ", ",").replace("[", "").replace("]", ""); 
                    json.put("selectedMonthValues", selMonthVal);
                    json.put("repeatType","repyears");
                    json.put("frequency","repeat");
                    Integer DATE_OF_MONTH=(Integer)hash.get("DATE_OF_MONTH");
                    // Same -1 rule as for monthly schedules: a fixed date goes out as monthsel2,
                    // otherwise the week of the month and the first selected weekday.
                    if(DATE_OF_MONTH != -1){
                        json.put("monthsel2",DATE_OF_MONTH);
                        json.put("monthdaydate","date");
                    }
                    else{
                        int[] daysOfWeek=(int[])hash.get("DAYS_OF_WEEK");
                        Long weekOfMonth=(Long)hash.get("WEEK_OF_MONTH");
                        json.put("weekofmonth",weekOfMonth.intValue());
                        json.put("weeklysel2",daysOfWeek[0]);
                        json.put("monthdaydate","day");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("None")){
                    // A None schedule gets only frequency "repnone" plus the execution hour and
                    // minute, unless custom adds the fields below.
                    json.put("frequency","repnone");
                }
                // The repeat interval is the stored skip count plus one, so SKIP_FREQUENCY 0 gives
                // 1, every unit, and 1 gives 2, every second unit. The start date is joined
                // without zero padding: month 7 and day 5 give year-7-5.
                if(custom){
                    String dateStr=startYear.toString()+"-"+startMonth.toString()+"-"+startDate.toString();
                    json.put("repeatInterval",skipFrequency.intValue()+1);
                    json.put("startDate",dateStr);
                    json.put("repSchedule","custom");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
    
    /**
     * Maps the domain name to its default naming context through DomainInfoCache, finds the
     * advanced schedulers whose configuration data has a CVCDomainSelectData row for that context,
     * and deletes the Schedule rows with their SCHEDULE_IDs in one IN query. Nothing is deleted
     * when no scheduler matches.
     */
    public static void deleteAdvanceSchedulers(final String domainName){
        try {
            String defaultNamingContext=DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMAdvancedScheduler"));
            query.addJoin(new Join("ADSMAdvancedScheduler", "CVCDomainSelectData", new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.INNER_JOIN));       
            Criteria c=new Criteria(Column.getColumn("CVCDomainSelectData", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj=CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                // The array is sized by the number of scheduler rows in the result, and index
                // counts the ids filled in, so the delete runs only when at least one id was
                // collected.
                Long[] schedulerIdArray = new Long[dataObj.size("ADSMAdvancedScheduler")];
                int index = 0;
                for(Iterator it=dataObj.getRows("ADSMAdvancedScheduler");it.hasNext(); ) {
                    Row row = (Row) it.next();
                    Long scheduleId = (Long)row.get("SCHEDULE_ID");
                    schedulerIdArray[index] = scheduleId;
                    index++;
                }
                if(index != 0) {
                    Criteria deleteCriteria = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), schedulerIdArray, QueryConstants.IN);
                    CommonUtil.getPersistence().delete(deleteCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same selection and deletion as deleteAdvanceSchedulers, but schedulers are matched through
     * CVCO365AccountSelectData rows holding the given O365_ACCOUNT_ID instead of through a domain.
     */
    public static void deleteO365AdvanceSchedulers(final Long accountId){
        try {
            logger.log(Level.INFO,"Deleting advanced O365 Schedulers for the accountId: "+accountId);
            SelectQuery query=new SelectQueryImpl(Table.getTable("ADSMAdvancedScheduler"));
            query.addJoin(new Join("ADSMAdvancedScheduler", "CVCO365AccountSelectData", new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.INNER_JOIN));       
            Criteria c=new Criteria(Column.getColumn("CVCO365AccountSelectData", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj=CommonUtil.getPersistence().get(query);
            
            if(!dataObj.isEmpty()) {
                Long[] schedulerIdArray = new Long[dataObj.size("ADSMAdvancedScheduler")];
                int index = 0;
                for(Iterator it=dataObj.getRows("ADSMAdvancedScheduler"); it.hasNext(); ) {
                    Row row = (Row) it.next();
                    Long scheduleId = (Long)row.get("SCHEDULE_ID");
                    schedulerIdArray[index] = scheduleId;
                    index++;
                }
                
                if(index != 0) {
                    Criteria deleteCriteria = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), schedulerIdArray, QueryConstants.IN);
                    CommonUtil.getPersistence().delete(deleteCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
     /**
      * Loads what a copy needs in one query: Schedule, ADSMAdvancedScheduler, Task_Input and
      * Scheduled_Task are inner joined, so a schedule lacking any of them yields no rows, while
      * notification ids, Calendar and Periodic are left joined and may be absent. The report's
      * configuration rows are then fetched separately and merged into the same DataObject, the
      * shape createAdvanceScheduleFromDO reads. A failure after the query returns the unmerged
      * result; a failing query gives null.
      */
     public static DataObject getAdvancedScheduleDO(final Long scheduleId){
        DataObject dataObject=null;
        try {
            Criteria criteria=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL);
            SelectQuery query=new SelectQueryImpl(Table.getTable("Schedule"));
            query.addSelectColumn(Column.getColumn("Schedule", "*"));
            query.addJoin(new Join("Schedule", "ADSMAdvancedScheduler",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN ));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","*"));
            query.addJoin(new Join("ADSMAdvancedScheduler", "AdvancedSchedulerNotifyIds",new String[]{"ADMP_SCHEDULE_ID"},new String[]{"ADMP_SCHEDULE_ID"},Join.LEFT_JOIN ));
            query.addSelectColumn(Column.getColumn("AdvancedSchedulerNotifyIds","*"));
            query.addJoin(new Join("Schedule", "Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN ));
            query.addSelectColumn(Column.getColumn("Task_Input","*"));
            query.addJoin(new Join("Schedule", "Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN ));
            query.addSelectColumn(Column.getColumn("Scheduled_Task","*"));
            query.addJoin(new Join("Schedule", "Calendar",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN ));
            query.addSelectColumn(Column.getColumn("Calendar","*"));
            query.addJoin(new Join("Schedule", "Periodic",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN ));
            query.addSelectColumn(Column.getColumn("Periodic","*"));
            query.setCriteria(criteria);
            dataObject=CommonUtil.getPersistence().get(query);
            
            Row scheduleRow = dataObject.getFirstRow("ADSMAdvancedScheduler");
            Integer reportId = (Integer)scheduleRow.get("REPORT_ID");
            Long cvcDataId = (Long)scheduleRow.get("CVC_DATA_ID");   
            // The report id leads to the configuration id, whose component list decides which
            // configuration tables CVCDataUtil loads for the scheduler's CVC_DATA_ID.
            Long cvcId = CVCUtil.getCVCId(reportId);
            ArrayList components = CVCDataUtil.getComponentsList(cvcId);
            ArrayList<Long> cvcDataIds=new ArrayList<>();
            cvcDataIds.add(cvcDataId);
            DataObject cvcDataObj = CVCDataUtil.getCVCDataDO(cvcDataIds, components, true);
            dataObject.merge(cvcDataObj);
        }catch (Exception e) {
             e.printStackTrace();
        }
        return dataObject;
    }
     
    /**
     * With no attribute map, O365 id map or login list, attribute ids are kept as stored,
     * FILE_SERVER_PATH is copied unchanged and a stored LOGIN_ID is replaced by
     * CommonUtil.ADMIN_LOGIN_ID.
     */
    public static Long createAdvanceScheduleFromDO(final DataObject scheduleDO){
         return createAdvanceScheduleFromDO(scheduleDO,null,null,null);      
     }
    
    /**
     * Writes a new schedule copied from scheduleDO and returns its SCHEDULE_ID, or null for an
     * empty input or any failure. Every copied row is a new Row, and each link column is taken
     * from the new parent row (scheduleRow, cvcDataRow, the new domain or filter row,
     * advancedScheduleRow) rather than from the source, so the copy points only at its own rows.
     * All rows are written together by one add call at the end. The three optional arguments remap
     * attribute ids, O365 account ids and owners; a non-null customAttribHash also changes
     * FILE_SERVER_PATH.
     */
    public static Long createAdvanceScheduleFromDO(final DataObject scheduleDO,Hashtable customAttribHash,Hashtable o365AccountIdHash,ArrayList loginIdList) {
        Long createdScheduleId=null;
        try {
            if (!scheduleDO.isEmpty()) {
                DataObject toBeAddedDataObject = CommonUtil.getPersistence().constructDataObject();
                Row existingRow,newRow;
                Row scheduleRow = new Row("Schedule");
                existingRow = scheduleDO.getRow("Schedule");
                // Only name and description are copied into the new Schedule row; the child rows
                // below read its SCHEDULE_ID to link to it.
                scheduleRow.set("SCHEDULE_NAME", existingRow.get("SCHEDULE_NAME"));
                scheduleRow.set("DESCRIPTION", existingRow.get("DESCRIPTION"));
                toBeAddedDataObject.addRow(scheduleRow);
                
                newRow =new Row("Task_Input");
                existingRow = scheduleDO.getRow("Task_Input");
                List<String> columns=newRow.getColumns();
                for(String columnName:columns){
                    // INSTANCE_ID is not copied, and source columns holding null are skipped so
                    // the new row keeps its own value for them.
                    if(columnName.equalsIgnoreCase("INSTANCE_ID")){continue;}
                    if(existingRow.get(columnName) == null){continue;}
                    if(columnName.equalsIgnoreCase("SCHEDULE_ID")){
                        newRow.set(columnName, scheduleRow.get("SCHEDULE_ID"));
                        continue;
                    }
                    newRow.set(columnName,existingRow.get(columnName));
                }
                // TASK_ID is overwritten with the id SchedulerUtil gives for
                // "AdvancedScheduleReports", whatever the source held; Scheduled_Task gets the
                // same treatment below.
                newRow.set("TASK_ID", SchedulerUtil.getTaskID("AdvancedScheduleReports"));
                toBeAddedDataObject.addRow(newRow);

                newRow =new Row("Scheduled_Task");
                existingRow = scheduleDO.getRow("Scheduled_Task");
                columns=newRow.getColumns();
                for(String columnName:columns){
                    if (existingRow.get(columnName) == null) {
                        continue;
                    }
                    if(columnName.equalsIgnoreCase("SCHEDULE_ID")){
                        newRow.set(columnName, scheduleRow.get("SCHEDULE_ID"));
                        continue;
                    }
                    newRow.set(columnName,existingRow.get(columnName));
                }
                newRow.set("TASK_ID", SchedulerUtil.getTaskID("AdvancedScheduleReports"));
                toBeAddedDataObject.addRow(newRow);
                
                // One timing row is copied: Periodic when the source has one, otherwise Calendar.
                existingRow = scheduleDO.getRow("Periodic");
                if (existingRow != null) {
                    newRow = new Row("Periodic");
                } else {
                    existingRow = scheduleDO.getRow("Calendar");
                    newRow = new Row("Calendar");
                }

                columns = newRow.getColumns();
                for (String columnName : columns) {
                    if (existingRow.get(columnName) == null) {
                        continue;
                    }
                    if (columnName.equalsIgnoreCase("SCHEDULE_ID")) {
                        newRow.set(columnName, scheduleRow.get("SCHEDULE_ID"));
                        continue;
                    }
                    newRow.set(columnName, existingRow.get(columnName));
                }
                toBeAddedDataObject.addRow(newRow);
                
                //ad objects to be added
                Row cvcDataRow=new Row("CVConfigurationData");
                // Only the description of the configuration record is copied; the new cvcDataRow's
                // CVC_DATA_ID is what every configuration row below is attached to.
                existingRow=scheduleDO.getRow("CVConfigurationData");
                cvcDataRow.set("DESCRIPTION", existingRow.get("DESCRIPTION"));
                toBeAddedDataObject.addRow(cvcDataRow);
                
                // Each source domain row becomes a new row under the new CVC_DATA_ID, followed by
                // copies of its OU rows.
                Iterator iter=scheduleDO.getRows("CVCDomainSelectData");
                while(iter.hasNext()){
                    newRow=new Row("CVCDomainSelectData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("DEFAULT_NAMING_CONTEXT", existingRow.get("DEFAULT_NAMING_CONTEXT"));
                    toBeAddedDataObject.addRow(newRow);
                    
                    // OU rows are found by the source domain row's DOMAIN_DATA_ID and reattached
                    // to the DOMAIN_DATA_ID of the copy made just above, so each OU stays under
                    // its own domain.
                    Criteria childCrit = new Criteria(Column.getColumn("CVCDomainSelectOUData", "DOMAIN_DATA_ID"),existingRow.get("DOMAIN_DATA_ID"), QueryConstants.EQUAL);
                    Iterator iter1=scheduleDO.getRows("CVCDomainSelectOUData",childCrit);
                    while(iter1.hasNext()){
                        Row newChildRow=new Row("CVCDomainSelectOUData");
                        Row existingChildRow=(Row)iter1.next();
                        newChildRow.set("DOMAIN_DATA_ID",newRow.get("DOMAIN_DATA_ID"));
                        newChildRow.set("OBJECT_GUID", existingChildRow.get("OBJECT_GUID"));
                        toBeAddedDataObject.addRow(newChildRow);
                    }
                }
                
                iter=scheduleDO.getRows("CVCO365AccountSelectData");
                while(iter.hasNext()){
                    newRow=new Row("CVCO365AccountSelectData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    // Account ids are translated through o365AccountIdHash, keyed by the source
                    // account id; an id missing from the map is stored as null.
                    newRow.set("O365_ACCOUNT_ID", (Long)o365AccountIdHash.get(existingRow.get("O365_ACCOUNT_ID")));
                    toBeAddedDataObject.addRow(newRow);
                }
                
                iter=scheduleDO.getRows("CVCFolderLevelData");
                while(iter.hasNext()){
                    newRow=new Row("CVCFolderLevelData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("FOLDER_LEVEL", existingRow.get("FOLDER_LEVEL"));
                    toBeAddedDataObject.addRow(newRow);
                }
                
                iter=scheduleDO.getRows("CVCColumnCustomData");
                while(iter.hasNext()){
                    newRow=new Row("CVCColumnCustomData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("OBJECT_ID", existingRow.get("OBJECT_ID"));
                    // An attribute id is replaced only when customAttribHash holds an entry for
                    // it; otherwise the source id is kept.
                    Integer attribId = (Integer)existingRow.get("ATTRIB_ID");
                    if(customAttribHash != null && customAttribHash.get(attribId) != null){
                    	attribId = (Integer) customAttribHash.get(attribId);
                    }
                    newRow.set("ATTRIB_ID", attribId);
                    toBeAddedDataObject.addRow(newRow);
                }
                
		iter=scheduleDO.getRows("CVCFilterConfigData");
                while(iter.hasNext()){
                    newRow=new Row("CVCFilterConfigData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("OBJECT_ID", existingRow.get("OBJECT_ID"));
                    newRow.set("FILTER_ID", existingRow.get("FILTER_ID"));
                    newRow.set("GROUP_TYPE", existingRow.get("GROUP_TYPE"));
                    toBeAddedDataObject.addRow(newRow);
                    
                    // Filter input rows are matched on the source FILTER_CONFIG_DATA_ID and linked
                    // to the new filter row's id, as with the OU rows above.
                    Criteria childCrit = new Criteria(Column.getColumn("CVCFilterConfigInputData", "FILTER_CONFIG_DATA_ID"),existingRow.get("FILTER_CONFIG_DATA_ID"), QueryConstants.EQUAL);
                    Iterator iter1=scheduleDO.getRows("CVCFilterConfigInputData",childCrit);
                    while(iter1.hasNext()){
                        Row newChildRow=new Row("CVCFilterConfigInputData");
                        Row existingChildRow=(Row)iter1.next();
                        newChildRow.set("FILTER_CONFIG_DATA_ID",newRow.get("FILTER_CONFIG_DATA_ID"));
                        newChildRow.set("PROP_NAME", existingChildRow.get("PROP_NAME"));
                        newChildRow.set("PROP_VALUE", existingChildRow.get("PROP_VALUE"));
                        toBeAddedDataObject.addRow(newChildRow);
                    }
                }

                iter=scheduleDO.getRows("CVCInputSelectionData");
                while(iter.hasNext()){
                    newRow=new Row("CVCInputSelectionData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("OBJECT_CLASS", existingRow.get("OBJECT_CLASS"));
                    newRow.set("OBJECT_GUID", existingRow.get("OBJECT_GUID"));
                    newRow.set("OBJECT_NAME", existingRow.get("OBJECT_NAME"));
                    toBeAddedDataObject.addRow(newRow);
                }
               
                // O365 group selections are copied as input selection rows
                iter=scheduleDO.getRows("CVCO365GroupSelectData");
                // OBJECT_ID goes into OBJECT_GUID and DISPLAY_NAME into OBJECT_NAME; OBJECT_CLASS
                // stays unset for these rows.
                while(iter.hasNext()){
                    newRow=new Row("CVCInputSelectionData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("OBJECT_GUID", existingRow.get("OBJECT_ID"));
                    newRow.set("OBJECT_NAME", existingRow.get("DISPLAY_NAME"));
                    toBeAddedDataObject.addRow(newRow);
                }

                iter=scheduleDO.getRows("CVCFolderSelectionData");
                while(iter.hasNext()){
                    newRow=new Row("CVCFolderSelectionData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("FOLDER_TYPE", existingRow.get("FOLDER_TYPE"));
                    newRow.set("FOLDER_PATH", existingRow.get("FOLDER_PATH"));
                    newRow.set("FOLDER_NAME", existingRow.get("FOLDER_NAME"));
                    toBeAddedDataObject.addRow(newRow);
                }
                
                iter=scheduleDO.getRows("CVCCheckBoxData");
                while(iter.hasNext()){
                    newRow=new Row("CVCCheckBoxData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("FIELD_NAME", existingRow.get("FIELD_NAME"));
                    newRow.set("IS_SELECTED", existingRow.get("IS_SELECTED"));
                    toBeAddedDataObject.addRow(newRow);
                }
                
                iter=scheduleDO.getRows("CVCObjectSelectionData");
                while(iter.hasNext()){
                    newRow=new Row("CVCObjectSelectionData");
                    existingRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("OBJECT_ID", existingRow.get("OBJECT_ID"));
                    toBeAddedDataObject.addRow(newRow);
                }
                
                iter=scheduleDO.getRows("CVCCriteriaSelection");
                while(iter.hasNext()){
                    newRow=new Row("CVCCriteriaSelection");
                    Row existingChildRow=(Row)iter.next();
                    newRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
                    newRow.set("OBJECT_ID", existingChildRow.get("OBJECT_ID"));
                    newRow.set("ATTRIB_LDAP", existingChildRow.get("ATTRIB_LDAP"));
                    newRow.set("MATCH_CRITERIA_ID", existingChildRow.get("MATCH_CRITERIA_ID"));
                    toBeAddedDataObject.addRow(newRow);
                } 
                
                // ADMP_SCHEDULE_ID is not copied, so the new row has its own value, which the
                // notification rows copied below take as their link.
                Row advancedScheduleRow=new Row("ADSMAdvancedScheduler");
                existingRow=scheduleDO.getRow("ADSMAdvancedScheduler");
                columns=advancedScheduleRow.getColumns();
                for(String columnName:columns){
                    if(columnName.equalsIgnoreCase("ADMP_SCHEDULE_ID")){continue;}
                    if(existingRow.get(columnName) == null){continue;}
                    // The owner is kept only if it appears in loginIdList; otherwise, including
                    // when the list is null, the copy belongs to CommonUtil.ADMIN_LOGIN_ID. A null
                    // source LOGIN_ID is skipped by the check above and left unset.
                    if(columnName.equalsIgnoreCase("LOGIN_ID")){
                        Long existingLoginId = (Long)existingRow.get("LOGIN_ID");
                        if(loginIdList != null && loginIdList.contains(existingLoginId)){
                            advancedScheduleRow.set("LOGIN_ID",existingLoginId);
                        }
                        else{
                            advancedScheduleRow.set(columnName,CommonUtil.ADMIN_LOGIN_ID);
                        }
                        continue;
                    }
                    if(columnName.equalsIgnoreCase("SCHEDULE_ID")){
                        advancedScheduleRow.set(columnName, scheduleRow.get("SCHEDULE_ID"));
                        continue;
                    }
                    if(columnName.equalsIgnoreCase("CVC_DATA_ID")){
                        advancedScheduleRow.set(columnName, cvcDataRow.get("CVC_DATA_ID"));
                        continue;
                    }
                    // A non-null customAttribHash switches the path to an audit-data folder under
                    // the server base directory: with server.home resolving to /opt/app/bin the
                    // base is /opt/app/ and the path becomes /opt/app/audit-data; when "bin" is
                    // absent the text from the last "webapps" on is cut instead.
                    if(columnName.equalsIgnoreCase("FILE_SERVER_PATH")){
                        if(customAttribHash != null){
                            String basePath = new File(System.getProperty("server.home")).getAbsolutePath();
                            if(basePath.lastIndexOf("bin") != -1){
                                   basePath = basePath.substring(0, basePath.lastIndexOf("bin"));
                            }else{
                                    basePath =  basePath.substring(0, basePath.lastIndexOf("webapps"));
                            }
                            advancedScheduleRow.set(columnName,basePath +"audit-data");
                        }
                        else{
                            advancedScheduleRow.set(columnName,existingRow.get(columnName));
                        }
                        continue;
                    }
                    advancedScheduleRow.set(columnName,existingRow.get(columnName));
                }
                toBeAddedDataObject.addRow(advancedScheduleRow);
                
                iter=scheduleDO.getRows("AdvancedSchedulerNotifyIds");
                while(iter.hasNext()){
                    newRow=new Row("AdvancedSchedulerNotifyIds");
                    existingRow=(Row)iter.next();
                    newRow.set("MAIL_ID", existingRow.get("MAIL_ID"));
                    newRow.set("ADMP_SCHEDULE_ID", advancedScheduleRow.get("ADMP_SCHEDULE_ID"));
                    toBeAddedDataObject.addRow(newRow);
                }
                // All rows are added in one call; afterwards the Schedule row in
                // toBeAddedDataObject is read for the SCHEDULE_ID to return.
                CommonUtil.getPersistence().add(toBeAddedDataObject); 
                Row createdRow=toBeAddedDataObject.getRow("Schedule");
                createdScheduleId=(Long)createdRow.get("SCHEDULE_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return createdScheduleId;
    }
    
    /**
     * True only when the scheduler row exists and at least one AdvancedSchedulerNotifyIds row
     * carries its ADMP_SCHEDULE_ID; shared technicians' addresses are not counted, and any failure
     * gives false.
     */
    public static boolean isMailIdAttached(Long scheduleId){
        try{  
            Column col=Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID");
            Criteria crit=new Criteria(col, scheduleId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", crit);
            if(dataObj.isEmpty()){
                    return false;
            }
            Row r=dataObj.getFirstRow("ADSMAdvancedScheduler");
            Long admpScheduleId=(Long)r.get("ADMP_SCHEDULE_ID");
            Column column = Column.getColumn("AdvancedSchedulerNotifyIds", "ADMP_SCHEDULE_ID");
            Criteria criteria = new Criteria(column,admpScheduleId,QueryConstants.EQUAL);
            DataObject datobject = CommonUtil.getPersistence().get("AdvancedSchedulerNotifyIds",criteria);
            if(datobject.isEmpty()){
                return false;
            }
            return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
     
    /**
     * Returns the DONT_CREATE_EXTRA_FOLDER flag, defaulting to false when there is no scheduler
     * row or the read fails.
     */
    public static boolean getDontCreateExtraFolder(Long scheduleId){
        boolean dontCreateExtraFolder=false;
        try {
            Criteria crit=new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL);
            DataObject dataObj=CommonUtil.getPersistence().get("ADSMAdvancedScheduler", crit);
            if(!dataObj.isEmpty()){
                Row r=dataObj.getRow("ADSMAdvancedScheduler");
                dontCreateExtraFolder=(Boolean)r.get("DONT_CREATE_EXTRA_FOLDER");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dontCreateExtraFolder;
    }
}
