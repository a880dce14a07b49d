package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON a schedule edit form is filled from, and reads the stored time details back into
 * the form's own field names.
 */
public class SchedulerUtil {

    /**
     * A report whose BASE_TABLE_NAME is one of these tables gets the member / member-of view-type
     * options added to its filter config.
     */
    public static String[] GENERAL_DETAILS_TABLES = {"ADSMUserGeneralDetails","ADSMComputerGeneralDetails","ADSMGroupGeneralDetails","ADSMContactGeneralDetails"};

    /**
     * Any exception is printed and the partly filled object is still returned, so callers can get
     * a result that has some keys and lacks others.
     */
    public static JSONObject getScheduledReportDetails(Long scheduleID,AdventNetResourceBundle rb,Long loginId, ADMPAuthObject authObject) {

        JSONObject retJson=new JSONObject();

        try {

            SelectQuery sq=new SelectQueryImpl(Table.getTable("Schedule"));
            // Join type 2 is used for the scheduler and report mapping tables and type 1 for every
            // optional table below, so a schedule missing those two rows yields no ADSMScheduler
            // row and r is null at the first get.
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

            // Selects every column of every joined table so each table's rows can be read back
            // from the one DataObject.
            sq.addSelectColumn(Column.getColumn(null,"*"));

            Criteria crit=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,0);

            sq.setCriteria(crit);

            DataObject dataObj=CommonUtil.getPersistence().get(sq);

            Row r=dataObj.getRow("ADSMScheduler");
            retJson.put("schName", r.get("SCHEDULER_NAME"));
            // The stored description is used as a resource key, not as display text.
            retJson.put("schDesc", rb.getString( (String) r.get("DESCRIPTION")));
            retJson.put("schId",scheduleID);
            // Unboxing throws if CUSTOM_SCHEDULER is null; the catch then ends the method with
            // only name, description and id filled in.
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


            // Keys are default naming contexts, not domain names, matching the keys of the two OU
            // maps built below.
            Iterator iterExclChild = dataObj.getRows("ADSMSchedulersExclChildMapping");
            while(iterExclChild.hasNext()) {
                Row sExclChildRow = (Row) iterExclChild.next();
                String domainName = (String) sExclChildRow.get("DOMAIN_NAME");
                Boolean isExcludeChildOU = (Boolean) sExclChildRow.get("IS_EXCLUDE_CHILD_OU");
                domainVsExcludeChildOU.put(DomainUtil.getDefaultNamingContext(domainName), isExcludeChildOU);
            }
            for(int j=0; j<selectedDomains.length(); j++){
                JSONArray ouList = new JSONArray();

                // Rows are filtered in memory from the one DataObject, so no extra query is made
                // per domain.
                Criteria crit2=new Criteria (Column.getColumn("ADSMSchedulersExcludeOUMapping", "DOMAIN_NAME"), selectedDomains.get(j),0);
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
                // Only OU rows with IS_DELETED equal to 1 are listed.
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

            // Sorting ascending by SCHEDULE_PRIORITY sets the order of both reportList and
            // selectedReportIds.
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

                Row reportRow = ReportHandler.getReportDetailsRow(reportID);
                String viewType = (String)r.get("EXPORT_DATA_VIEW");

                // viewType comes from EXPORT_DATA_VIEW, and a null value throws at
                // equalsIgnoreCase for these reports.
                if(Arrays.asList(GENERAL_DETAILS_TABLES).contains((String)reportRow.get("BASE_TABLE_NAME"))){

                    boolean viewTypeAvailable = false;
                    JSONArray viewOptions = ReportHandler.getMultivaluesFilter(reportID);
                    // A view-type choice is offered only when there is more than one multivalue
                    // option.
                    if(viewOptions.length()>1){
                        viewTypeAvailable = true;
                    }

                    String selectedType = "admp.reports.group_reports.drop_down.view_type.default_view";
                    String groupViewType = "default";

                    // Any value other than memberof or member keeps the default view selection,
                    // while the raw value is still passed on as viewType.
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

                if(rfConfigJson.has("columnFilterList")){
                    JSONArray cfJsonArray = rfConfigJson.getJSONArray("columnFilterList");
                    for(int i=0;i<cfJsonArray.length();i++){
                        JSONObject curObj = cfJsonArray.getJSONObject(i);
                        // Component values are always looked up in the first selected domain; with
                        // no selected domain, getString(0) throws and ends the method.
                        curObj.put("componentVals",AutomationUtil.getComponentDetails(curObj,selectedDomains.getString(0),loginId,rb));
                        // The first filter has nothing before it to combine with, so its match
                        // operator is cleared after being upper-cased.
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

            populateCommonSchedulerDetails(retJson,selectedReportIdList,loginId,authObject,rb);

            // An empty notification list gives an empty mailId string, and several ids are joined
            // with ", ".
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
            // The display labels line up by index with schTypes, and cusSchTypesDisp lines up with
            // cusSchTypes, so each pair must change together.
            JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"), rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"), rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly") }));
            JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{ "hourly", "daily", "weekly", "monthly"}));
            JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{  rb.getString("admp.reports.sched_reports.sch_create.input_text.days"), rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"), rb.getString("admp.reports.sched_reports.sch_create.input_text.months"), rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes") }));
            JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{ "repdays", "repweeks", "repmonths", "repyears","repminutes"}));

            scheduleDurationObj.put("schTypesDisp", schTypesDisp);

            scheduleDurationObj.put("schTypes", schTypes);

            scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);

            scheduleDurationObj.put("cusSchTypes", cusSchTypes);
            // These defaults hold for a new form and are overwritten below from the stored
            // schedule.
            scheduleDurationObj.put("repSchedule", "hourly");
            scheduleDurationObj.put("frequency", "repnone");
            scheduleDurationObj.put("repeatType", "repdays");

            scheduleDurationObj.put("selectedMonthValues", "");
            scheduleDurationObj.put("selectedDayValues", "");
            scheduleDurationObj.put("startDate", "");
            scheduleDurationObj.put("isCustomSch",custom);

            scheduleDurationObj.put("cusDetailsTxt",timeStr);

            Calendar cal = Calendar.getInstance();
            int currentHour = cal.get(Calendar.HOUR_OF_DAY);
            int currentMinute = cal.get(Calendar.MINUTE);

            // round up to the next multiple of five minutes
            if(currentMinute >= 55) {
                currentMinute = 0;
                currentHour++;
            } else {
                // 37 - 37 % 5 + 5 = 40. A minute that is already a multiple of five still moves
                // on, so 40 becomes 45.
                currentMinute = (currentMinute-(currentMinute%5))+5;
            }

            scheduleDurationObj.put("dailysel1", currentHour);
            scheduleDurationObj.put("dailysel2", currentMinute);
            String scheduleType = "hourly";
            // A schedule with a Periodic row is treated as hourly; otherwise the type is the
            // Calendar row's REPEAT_FREQUENCY.
            if (!dataObj.containsTable("Periodic")) {
                r=dataObj.getFirstRow("Calendar");
                scheduleType=(String)r.get("REPEAT_FREQUENCY");
            }
            ArrayList timeDetails = getScheduleTimeDetails(scheduleType, scheduleID);
            // Only the first entry of the time details is read.
            Hashtable hash = (Hashtable) timeDetails.get(0);
            if(scheduleType.equalsIgnoreCase("hourly"))
            {
                String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
                Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
                if (custom) {
                    // For a custom hourly schedule the period is shown as a repeat in minutes,
                    // with its own start date and start time.
                    scheduleDurationObj.put("repeatInterval",TIME_PERIOD.intValue());
                    scheduleDurationObj.put("startDate",(String)hash.get("startDate"));
                    scheduleDurationObj.put("dailysel1",(Integer)hash.get("hours"));
                    scheduleDurationObj.put("dailysel2",(Integer)hash.get("minutes"));
                    scheduleDurationObj.put("repeatType","repminutes");
                    scheduleDurationObj.put("frequency", "repeat");
                    scheduleDurationObj.put("repSchedule", "custom");
                } else {
                    // For a plain hourly schedule dailysel1 holds the period, not an hour of the
                    // day.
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

                // EXECUTION_TIME is expected as H:M:S. The minutes are the text between the first
                // and the last colon, so "09:30:00" gives 9 and 30. A value with only one colon
                // gives an empty minute part and parseInt throws.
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

                        // DAY_OF_WEEK must be 1 to 7, and the lookup returns the same number;
                        // other values throw.
                        Integer[] days={1,2,3,4,5,6,7};
                        Integer DAY_OF_WEEK = (Integer) hash.get("DAY_OF_WEEK");
                        scheduleDurationObj.put("weeklysel1",days[DAY_OF_WEEK-1]);
                        scheduleDurationObj.put("repSchedule","weekly");
                    }
                }
                else if(scheduleType.equalsIgnoreCase("Monthly")) {

                    Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
                    if (custom) {

                        // The startDate and startMonth values set here and in the yearly branch
                        // are not written to the JSON afterwards.
                        startDate=1;

                        // A DATE_OF_MONTH of -1 marks a schedule set by week of month and weekday
                        // instead of a date; only the first weekday is shown.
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
                        // Stored months are shifted up by one for the form, so 0 is shown as 1.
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
                    scheduleDurationObj.put("frequency","repnone");
                }

                if (custom) {
                    // Example: a SKIP_FREQUENCY of 0 is shown as repeating every 1 period, and 2
                    // as every 3. This runs for every non-hourly custom type, so SKIP_FREQUENCY
                    // must be present for each.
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
        // Comparison type 0 matches SCHEDULE_ID by equality.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), schedulerId ,0);
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
        String timeDetails="";
        // When several rows match, only the first row's TIME is returned.
        Row row = dataObject.getFirstRow(tableName);
        if(row!=null){
            timeDetails = row.getString("TIME");
        }
        return timeDetails;
    }
}
