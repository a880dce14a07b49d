package com.adventnet.sym.adsm.common.webclient.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.SchedulerBean;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerInputsUtil {
    public static Long[] O365_SCH_REPORT_ID = {43L, 44L, 45L, 46L, 47L, 48L, 49L, 50L, 53L, 62L, 63L, 64L, 65L};

    /**
     * Prepares the bean for the create-scheduler page. A sch_id of the literal text "null" means a
     * new scheduler; any other value must parse as a long. Always returns the "CreateScheduler"
     * view name.
     */
    public static String setOUSForScheduler(SchedulerBean bean, String sch_id) {
        System.out.println("sch_id : " + sch_id);
        String[] domainNames = (String[]) bean.get("domainNames");
        ArrayList SchedulerDetails = new ArrayList();
        java.util.Hashtable schedulers;
        // The comparison is against the four-letter string "null", not a Java null. A null sch_id
        // would throw here.
        if (!sch_id.equalsIgnoreCase("null")) {
            SchedulerDetails = SchedulerUtil.getSchedulerDetails(Long.parseLong(sch_id));
        } else {
            // With no id, the template rows from getSchedulerDetails(null) are overwritten with
            // the user's entries from the bean, so the form shows what was typed.
            SchedulerDetails = SchedulerUtil.getSchedulerDetails(null);
            java.util.ArrayList mails;
            for (int k = 0; k < SchedulerDetails.size(); k++) {
                schedulers = (Hashtable) SchedulerDetails.get(k);
                schedulers.put("DESCRIPTION", (String) bean.get("DESCRITION"));
                // The id stays the text "null" so the next round trip takes the same new-scheduler
                // branch.
                schedulers.put("SCHEDULE_ID", "null");
                schedulers.put("SCHEDULER_NAME", (String) bean.get("SCHEDULER_NAME"));
                mails = new ArrayList();
                // The whole notification string is stored as one list element, not split into
                // separate addresses.
                mails.add((String) bean.get("NOTIFICATION_MAIL_ID"));
                schedulers.put("NOTIFICATION_EMAIL_ADDRESS", mails);
                schedulers.put("FILE_SERVER_PATH", (String) bean.get("FILE_SERVER_PATH"));
                schedulers.put("OVERWRITE_FILES", ((Boolean) bean.get("OVERWRITE_FILES")));
                schedulers.put("DISABLE_MAIL_NOTIFICATION", ((Boolean) bean.get("DISABLE_MAIL_NOTIFICATION")));
                schedulers.put("STATUS", "admp.reports.schedule_reports.scheduler_creation.save");
            }

        }

        bean.set("domains", domainNames);
        bean.set("SchedulerDetails", SchedulerDetails);

        return "CreateScheduler";
    }

    /* Add scheduler Details */
    public static void addSchedulerDetails(SchedulerBean bean, HttpServletRequest request, Long loginId, boolean update) {

        HttpSession session = request.getSession();
        String sch_id = (String) bean.get("scheduleId");
        String mail_ids = (String) bean.get("NOTIFICATION_MAIL_ID");
        String[] domainName = (String[]) bean.get("domainNames");
        Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
        Hashtable excludedOUListMap = (Hashtable) bean.get("excludedOUList");
        Hashtable exclChildOUListMap = (Hashtable) bean.get("domainVsExcludeChildOU");
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domains = authObject.getDomainAndOUs();
        Hashtable dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap"); //For domain dn to domain name map

        // The OU mappings and the scheduler settings are in separate try blocks, so a failure in
        // the first still lets the second run.
        try {
            if (update) {
                // On update, the old exclude-child, excluded-OU and OU mapping rows are deleted
                // first, so the loop below replaces them rather than adding duplicates. The
                // deletes are not undone if a later add fails.
                Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExclChildMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
                deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExcludeOUMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
                deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
            }
            // Domains whose OU list is null get no mapping rows. Their excluded and exclude-child
            // settings are then dropped too.
            for (int i = 0; i < domainName.length; i++) { //get ou list for domains selected
                // The selected OU list is looked up before the next line rewrites domainName[i].
                // So domainOUList is keyed by the incoming value, while the two maps below are
                // keyed by the converted domain name. Reordering these lines changes which entries
                // are found.
                ArrayList<String> selectedOUList = (ArrayList) domainOUList.get(domainName[i]);
                // This rewrites the caller's bean array in place. setSchedulerDomains later
                // receives the converted names.
                domainName[i] = DomainUtil.getDomainName(domainName[i]);
                ArrayList<String> excludedOUList = (ArrayList) excludedOUListMap.get(domainName[i]);
                Boolean exclChildOU = (Boolean) exclChildOUListMap.get(domainName[i]);
                if (selectedOUList != null) { //If OUs are selected for this domain
                    // All three mapping groups for one domain share a single DataObject and are
                    // written in one add call.
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

                    Hashtable exclChildOUMap = new Hashtable();
                    exclChildOUMap.put(domainName[i], exclChildOU);
                    addExcludeChildOUListInScheduler(exclChildOUMap, Long.valueOf(sch_id), dataObj, false);

                    Hashtable excludedOUMap = new Hashtable();
                    excludedOUMap.put(domainName[i], excludedOUList);
                    addExcludedOUListInScheduler(excludedOUMap, Long.valueOf(sch_id), dataObj, false);

                    Hashtable selectedOUMap = new Hashtable();
                    selectedOUMap.put(domainName[i], selectedOUList);
                    addOUListInScheduler(selectedOUMap, Long.valueOf(sch_id), dataObj, false);

                    CommonUtil.getPersistence().add(dataObj);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The match on "Custom" ignores case, and any other value means a non-custom schedule. A
        // null repSchedule would throw outside the try blocks.
        boolean isCustom = false;
        if (((String) bean.get("repSchedule")).equalsIgnoreCase("Custom")) {
            isCustom = true;
        }

        try {
            Hashtable schedulerValues = new Hashtable();
            schedulerValues.put("SCHEDULER_NAME", bean.get("SCHEDULER_NAME"));
            schedulerValues.put("DESCRIPTION", bean.get("DESCRITION"));
            schedulerValues.put("TIME", bean.get("time"));
            schedulerValues.put("MAILING_FORMAT", bean.get("formats"));
            schedulerValues.put("FILE_SERVER_PATH", bean.get("FILE_SERVER_PATH"));
            schedulerValues.put("ATTACHMENT_TYPE", bean.get("mailType"));
            schedulerValues.put("MAIL_SUBJECT", bean.get("MAIL_SUBJECT"));
            schedulerValues.put("MAIL_CONTENT", bean.get("MAIL_CONTENT"));
            schedulerValues.put("OVERWRITE_FILES", bean.get("OVERWRITE_FILES"));
            schedulerValues.put("DISABLE_MAIL_NOTIFICATION", bean.get("DISABLE_MAIL_NOTIFICATION"));
            schedulerValues.put("CUSTOM_SCHEDULER", isCustom);
            if (update) {
                Criteria criteria = new Criteria(new Column("ADSMScheduler", "SCHEDULE_ID"), sch_id, 0);
                DataObject dob = CommonUtil.getPersistence().get("ADSMScheduler", criteria);

                // Only when the schedule already exists are the original LOGIN_ID and
                // CREATION_TIME carried over. Otherwise the caller's loginId is used and no
                // creation time is set.
                if (!dob.isEmpty()) { //When the schedule exists
                    Row row = dob.getFirstRow("ADSMScheduler");
                    loginId = (Long) row.get("LOGIN_ID");
                    if (row.get("CREATION_TIME") != null) {
                        Long creationTime = (Long) row.get("CREATION_TIME");
                        schedulerValues.put("CREATION_TIME", creationTime);
                    }

                    // If the original owner's login is no longer available, ownership passes to
                    // the admin login.
                    if (!TechnicianHandler.isLoginIdAvailable(loginId)) {
                        loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
                    }
                }
            }
            schedulerValues.put("LOGIN_ID", loginId);
            // The scheduler row is written before the reports, mail ids and domains. Those steps
            // all key off the same sch_id.
            SchedulerInputsHandler.addSchedulerInputDetails(sch_id, schedulerValues, update);
            // The selected reports come from the raw request parameter, not from the bean. Each
            // report's JSON is wrapped in a ReportFilterConfig and initialized before it is
            // stored. A missing parameter or key throws, which the catch below reports; the
            // scheduler row is already written by then.
            JSONObject reportsObj = new JSONObject(request.getParameter("selected_reports_detail"));
            JSONArray reports = reportsObj.getJSONArray("selectedReports");
            ArrayList<ReportFilterConfig> selectedReportsDetail = new ArrayList<ReportFilterConfig>();
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                ReportFilterConfig rfConfig = new ReportFilterConfig(report.toString());
                rfConfig.init();
                selectedReportsDetail.add(rfConfig);
            }
            SchedulerInputsHandler.addSelectedReportDetails(Long.valueOf(sch_id), selectedReportsDetail);
            SchedulerInputsHandler.addIDs(mail_ids, Long.valueOf(sch_id)); //to add mail_ids
            SchedulerInputsHandler.setSchedulerDomains(domainName, Long.valueOf(sch_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the JSON-input form of the bean version above. The OU, excluded-OU and exclude-child
     * maps are keyed by each domain's default naming context, but the rows are stored under the
     * plain domain name. dontCreateExtraFolder is stored only by this version.
     */
    public static void addSchedulerDetails(String sch_id, String schName, String schDesc, JSONObject time, String formats,
            String fileServerPath, String mailType, String mailSubject, String mail_ids, String mailContent,
            boolean overwriteFiles, boolean disableMailNotification, JSONArray domainName, JSONObject domainOUList,
            JSONObject excludedOUListMap, JSONObject exclChildOUListMap, String repSchedule, HttpServletRequest request,
            Long loginId, boolean update, boolean dontCreateExtraFolder) {
        String[] domainNames = FcJSONUtility.getStringArray(domainName);
        // domainDNCs[i] always pairs with domainNames[i]. The maps are looked up by the first, and
        // the stored values use the second.
        String[] domainDNCs = new String[domainNames.length];
        for (int i = 0; i < domainNames.length; i++) {
            domainDNCs[i] = DomainUtil.getDefaultNamingContext(domainNames[i]);
        }
        try {
            if (update) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExclChildMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
                deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExcludeOUMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
                deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
            }
            for (int i = 0; i < domainNames.length; i++) { //get ou list for domains selected
                JSONArray selectedOUListArr = null;
                JSONArray excludedOUListArr = null;
                ArrayList selectedOUList = null;
                ArrayList excludedOUList = null;
                if (domainOUList.has(domainDNCs[i])) {
                    selectedOUListArr = (JSONArray) domainOUList.get(domainDNCs[i]);
                    selectedOUList = new ArrayList();
                    for (int j = 0; j < selectedOUListArr.length(); j++) {
                        // Each OU entry must be a JSON object with an "ouDN" field; only that DN
                        // is kept.
                        selectedOUList.add(selectedOUListArr.getJSONObject(j).get("ouDN"));
                    }
                }
                // The excluded list is always non-null, possibly empty, unlike the selected list.
                excludedOUList = new ArrayList();
                if (excludedOUListMap.has(domainDNCs[i])) {
                    excludedOUListArr = (JSONArray) excludedOUListMap.get(domainDNCs[i]);
                    for (int j = 0; j < excludedOUListArr.length(); j++) {
                        excludedOUList.add(excludedOUListArr.getJSONObject(j).get("ouDN"));
                    }
                }
                // org.json getBoolean throws when the key is absent or not boolean-like. That
                // jumps to the catch and skips every remaining domain.
                Boolean exclChildOU = (Boolean) exclChildOUListMap.getBoolean(domainDNCs[i]);
                // A domain present in domainOUList with an empty array still gets a mapping group,
                // because only a missing key leaves the list null.
                if (selectedOUList != null) { //If OUs are selected for this domain
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

                    Hashtable exclChildOUMap = new Hashtable();
                    exclChildOUMap.put(domainNames[i], exclChildOU);
                    addExcludeChildOUListInScheduler(exclChildOUMap, Long.valueOf(sch_id), dataObj, false);

                    Hashtable excludedOUMap = new Hashtable();
                    excludedOUMap.put(domainNames[i], excludedOUList);
                    addExcludedOUListInScheduler(excludedOUMap, Long.valueOf(sch_id), dataObj, false);

                    Hashtable selectedOUMap = new Hashtable();
                    selectedOUMap.put(domainNames[i], selectedOUList);
                    addOUListInScheduler(selectedOUMap, Long.valueOf(sch_id), dataObj, false);

                    CommonUtil.getPersistence().add(dataObj);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isCustom = false;
        // The match on "custom" ignores case, as in the bean version.
        if (repSchedule.equalsIgnoreCase("custom")) {
            isCustom = true;
        }

        try {
            Hashtable schedulerValues = new Hashtable();
            schedulerValues.put("SCHEDULER_NAME", schName);
            schedulerValues.put("DESCRIPTION", schDesc);
            schedulerValues.put("TIME", time);
            schedulerValues.put("MAILING_FORMAT", formats);
            schedulerValues.put("FILE_SERVER_PATH", fileServerPath);
            schedulerValues.put("ATTACHMENT_TYPE", mailType);
            schedulerValues.put("MAIL_SUBJECT", mailSubject);
            schedulerValues.put("MAIL_CONTENT", mailContent);
            schedulerValues.put("OVERWRITE_FILES", overwriteFiles);
            schedulerValues.put("DONT_CREATE_EXTRA_FOLDER", dontCreateExtraFolder);
            schedulerValues.put("DISABLE_MAIL_NOTIFICATION", disableMailNotification);
            schedulerValues.put("CUSTOM_SCHEDULER", isCustom);
            if (update) {
                Criteria criteria = new Criteria(new Column("ADSMScheduler", "SCHEDULE_ID"), sch_id, 0);
                DataObject dob = CommonUtil.getPersistence().get("ADSMScheduler", criteria);

                if (!dob.isEmpty()) { //When the schedule exists
                    Row row = dob.getFirstRow("ADSMScheduler");
                    loginId = (Long) row.get("LOGIN_ID");
                    if (row.get("CREATION_TIME") != null) {
                        Long creationTime = (Long) row.get("CREATION_TIME");
                        schedulerValues.put("CREATION_TIME", creationTime);
                    }

                    if (!TechnicianHandler.isLoginIdAvailable(loginId)) {
                        loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
                    }
                }
            }
            schedulerValues.put("LOGIN_ID", loginId);
            SchedulerInputsHandler.addSchedulerInputDetails(sch_id, schedulerValues, update);
            JSONObject reportsObj = new JSONObject(request.getParameter("selected_reports_detail"));
            JSONArray reports = reportsObj.getJSONArray("selectedReports");
            ArrayList<ReportFilterConfig> selectedReportsDetail = new ArrayList<ReportFilterConfig>();
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                ReportFilterConfig rfConfig = new ReportFilterConfig(report.toString());
                rfConfig.init();
                selectedReportsDetail.add(rfConfig);
            }
            SchedulerInputsHandler.addSelectedReportDetails(Long.valueOf(sch_id), selectedReportsDetail);
            SchedulerInputsHandler.addIDs(mail_ids, Long.valueOf(sch_id)); //to add mail_ids
            SchedulerInputsHandler.setSchedulerDomains(domainNames, Long.valueOf(sch_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON object with one key, the message key for the repeat type, mapped to an array
     * of display parts. Hours and minutes are always the last two elements. An unrecognized
     * repeatType returns an empty object.
     */
    public static JSONObject getTimeString(String repeatType, int interval, String startingDate, int hours, int minutes, String selectedDays, String monthdaydate, Integer monthsel2,
            Integer weekofmonth, Integer weeklysel2, String selectedMonths, AdventNetResourceBundle rb) {
        JSONObject time = new JSONObject();
        JSONArray timeArray = new JSONArray();
        try {
            if (repeatType.equalsIgnoreCase("repnone")) {
                timeArray.put(startingDate);
                timeArray.put(formatNumber(hours,2));
                timeArray.put(formatNumber(minutes,2));
                time.put("admp.reports.sched_reports.sch_view.info.repeat_type_none", timeArray);
            } else if (repeatType.equalsIgnoreCase("repdays")) {
                // For daily schedules the first element is the day interval, and no start date is
                // added.
                timeArray.put(interval);
                timeArray.put(formatNumber(hours,2));
                timeArray.put(formatNumber(minutes,2));
                time.put("admp.reports.sched_reports.sch_view.info.repeat_type_days", timeArray);
            } else if (repeatType.equalsIgnoreCase("repweeks")) {
                String days[] = {"admp.common.days.text.sun", "admp.common.days.text.mon", "admp.common.days.text.tue", "admp.common.days.text.wed", "admp.common.days.text.thu", "admp.common.days.text.fri", "admp.common.days.text.sat"};
                String msgString = "";
                // selectedDays is a comma list of 1-based day numbers where 1 is Sunday; "2,4"
                // gives the mon and wed keys. Values outside 1 to 7, or a non-number, throw
                // exceptions that the JSONException catch does not handle.
                String splitStr[] = selectedDays.split(",");
                int pos;
                // Exactly seven entries are shown as the single "all days" key, without checking
                // which numbers they are.
                if (splitStr.length == 7) {
                    msgString = "admp.reports.sched_reports.sch_view.info.all_days";
                    timeArray.put(msgString);
                } else {
                    JSONArray daysArr = new JSONArray();
                    for (int i = 0; i < splitStr.length; i++) {
                        pos = Integer.parseInt(splitStr[i]);
                        daysArr.put(days[pos - 1]);
                    }
                    timeArray.put(daysArr);
                }
                timeArray.put(interval);
                timeArray.put(formatNumber(hours,2));
                timeArray.put(formatNumber(minutes,2));
                time.put("admp.reports.sched_reports.sch_view.info.repeat_type_weeks", timeArray);
            } else if (repeatType.equalsIgnoreCase("repmonths")) {
                JSONObject type = new JSONObject();
                // "date" selects a day-of-month number (monthsel2). Any other value uses
                // week-of-month with a weekday instead.
                if (monthdaydate.equalsIgnoreCase("date")) {
                    type.put("admp.reports.sched_reports.sch_view.info.day", monthsel2);
                } else {
                    String weekString[] = {"admp.reports.sched_reports.sch_view.info.first_week", "admp.reports.sched_reports.sch_view.info.second_week", "admp.reports.sched_reports.sch_view.info.third_week", "admp.reports.sched_reports.sch_view.info.fourth_week", "admp.reports.sched_reports.sch_view.info.last_week"};
                    String day[] = {"admp.common.days.text.sun", "admp.common.days.text.mon", "admp.common.days.text.tue", "admp.common.days.text.wed", "admp.common.days.text.thu", "admp.common.days.text.fri", "admp.common.days.text.sat"};
                    // weekofmonth runs 1 to 5, with 5 meaning the last week. weeklysel2 runs 1 to
                    // 7, starting from Sunday. For example, 2 and 6 give the second-week key
                    // mapped to fri. Null Integers throw on unboxing.
                    type.put(weekString[weekofmonth - 1], day[weeklysel2 - 1]);
                }
                timeArray.put(type);
                timeArray.put(interval);
                timeArray.put(formatNumber(hours,2));
                timeArray.put(formatNumber(minutes,2));
                time.put("admp.reports.sched_reports.sch_view.info.repeat_type_months", timeArray);
            } else if (repeatType.equalsIgnoreCase("repyears")) {
                JSONObject type = new JSONObject();
                if (monthdaydate.equalsIgnoreCase("date")) {
                    type.put("admp.reports.sched_reports.sch_view.info.day", monthsel2);
                } else {
                    String weekString[] = {"admp.reports.sched_reports.sch_view.info.first_week", "admp.reports.sched_reports.sch_view.info.second_week", "admp.reports.sched_reports.sch_view.info.third_week", "admp.reports.sched_reports.sch_view.info.fourth_week", "admp.reports.sched_reports.sch_view.info.last_week"};
                    String day[] = {"admp.common.days.text.sun", "admp.common.days.text.mon", "admp.common.days.text.tue", "admp.common.days.text.wed", "admp.common.days.text.thu", "admp.common.days.text.fri", "admp.common.days.text.sat"};
                    type.put(weekString[weekofmonth - 1], day[weeklysel2 - 1]);
                }
                timeArray.put(type);
                // The yearly layout is day part, months, interval, hours, minutes. It is the
                // monthly layout with the months inserted second.
                String months[] = {"admp.common.months.text.jan", "admp.common.months.text.feb", "admp.common.months.text.mar", "admp.common.months.text.apr", "admp.common.months.text.may", "admp.common.months.text.jun", "admp.common.months.text.jul", "admp.common.months.text.aug", "admp.common.months.text.sep", "admp.common.months.text.oct", "admp.common.months.text.nov", "admp.common.months.text.dec"};
                String msgString = "";
                // selectedMonths holds 1-based month numbers; "1,12" gives the jan and dec keys.
                String splitStr[] = selectedMonths.split(",");
                int pos;
                // Exactly twelve entries collapse to the "all months" key.
                if (splitStr.length == 12) {
                    msgString = "admp.reports.sched_reports.sch_view.info.all_months";
                    timeArray.put(msgString);
                } else {
                    JSONArray monthArr = new JSONArray();
                    for (int i = 0; i < splitStr.length; i++) {
                        pos = Integer.parseInt(splitStr[i]);
                        monthArr.put(months[pos - 1]);
                    }
                    timeArray.put(monthArr);
                }
                timeArray.put(interval);
                timeArray.put(formatNumber(hours,2));
                timeArray.put(formatNumber(minutes,2));
                time.put("admp.reports.sched_reports.sch_view.info.repeat_type_years", timeArray);
            } else if (repeatType.equalsIgnoreCase("repminutes")) {
                // Minute schedules put the interval before the start date, the reverse of the
                // no-repeat order.
                timeArray.put(interval);
                timeArray.put(startingDate);
                timeArray.put(formatNumber(hours,2));
                timeArray.put(formatNumber(minutes,2));
                time.put("admp.reports.sched_reports.sch_view.info.repeat_type_minutes", timeArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }
}
