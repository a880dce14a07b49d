/*
 * Builds, saves and lists report schedules for the web layer. The two addSchedulerDetails
 * overloads that take OU maps clear and rewrite the OU mapping tables through addOUListInScheduler
 * and its two sibling helpers, then store scheduler values, report selections, mail ids and
 * domains; the third overload saves advanced schedules together with their CVC data. Schedule
 * times travel as JSON with one resource-key name and an argument array, built by getTimeString
 * and its relatives and rendered by getTimeStringFromJson. The list and history methods page
 * database queries and add to each row its owner rights, status and the report files found on a
 * local or UNC storage path.
 */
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
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import java.util.Properties;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import java.sql.Timestamp;
import java.util.Locale;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportInputsAPI;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.SortColumn;
import java.util.HashMap;
import org.apache.struts.validator.DynaValidatorForm;
import java.text.NumberFormat;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.hierynomus.smbj.share.DiskEntry;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.ds.query.QueryConstants;

/**
 * Every method shown is static and O365_SCH_REPORT_ID is the only field, so each call works only
 * on its arguments, the request and persisted data.
 */
public class SchedulerInputsUtil {
    /**
     * Report ids that getAdvSchedulerList matches against each row's REPORT_ID to attach an
     * o365NotAllowed message key. The entries are Long so that Arrays.asList(...).contains can
     * match the Long built from the row's Integer REPORT_ID; an Integer 43 would not equal a Long
     * 43. The array is public and mutable, so changing it elsewhere changes that check.
     */
    public static Long[] O365_SCH_REPORT_ID = {43L, 44L, 45L, 46L, 47L, 48L, 49L, 50L, 53L, 62L, 63L, 64L, 65L};

    /**
     * Prepares the bean for the create-scheduler page and returns the forward name
     * "CreateScheduler". sch_id is compared to the text "null", ignoring case, so a missing id
     * must arrive as that string; a Java null sch_id throws at that comparison. An existing id
     * loads that scheduler's stored details, while "null" loads the default details and overwrites
     * them with what the user typed.
     */
    public static String setOUSForScheduler(SchedulerBean bean, String sch_id) {
        System.out.println("sch_id : " + sch_id);
        String[] domainNames = (String[]) bean.get("domainNames");
        ArrayList SchedulerDetails = new ArrayList();
        java.util.Hashtable schedulers;
        if (!sch_id.equalsIgnoreCase("null")) {
            SchedulerDetails = SchedulerUtil.getSchedulerDetails(Long.parseLong(sch_id));
        } else {
            // For a new schedule each detail Hashtable takes the form values, and SCHEDULE_ID is
            // set to the string "null", the same marker this method tests sch_id against. The
            // description is read from the bean key DESCRITION as spelled there.
            SchedulerDetails = SchedulerUtil.getSchedulerDetails(null);
            java.util.ArrayList mails;
            for (int k = 0; k < SchedulerDetails.size(); k++) {
                schedulers = (Hashtable) SchedulerDetails.get(k);
                schedulers.put("DESCRIPTION", (String) bean.get("DESCRITION"));
                schedulers.put("SCHEDULE_ID", "null");
                schedulers.put("SCHEDULER_NAME", (String) bean.get("SCHEDULER_NAME"));
                mails = new ArrayList();
                // The single notification field is wrapped in a one-element list because
                // NOTIFICATION_EMAIL_ADDRESS holds a list; the text is not split on commas here.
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

        // Saves a standard scheduler from the form bean in two independent stages: first the OU,
        // excluded-OU and exclude-child-OU mappings, then the scheduler values, selected reports,
        // notification ids and domains. Each stage has its own catch, so a failure while writing
        // mappings is printed and the scheduler values are still saved. scheduleId must be a
        // numeric string, since it is parsed with Long.valueOf at each use, and the session must
        // hold ADMP_AUTH_OBJECT.
        HttpSession session = request.getSession();
        String sch_id = (String) bean.get("scheduleId");
        String mail_ids = (String) bean.get("NOTIFICATION_MAIL_ID");
        String[] domainName = (String[]) bean.get("domainNames");
        // The three maps are keyed differently: domainOUList by the domainNames entries as
        // submitted, excludedOUList and domainVsExcludeChildOU by the name
        // DomainUtil.getDomainName returns for each entry.
        Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
        Hashtable excludedOUListMap = (Hashtable) bean.get("excludedOUList");
        Hashtable exclChildOUListMap = (Hashtable) bean.get("domainVsExcludeChildOU");
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domains = authObject.getDomainAndOUs();
        Hashtable dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap"); //For domain dn to domain name map

        try {
            // On update the old mapping rows are deleted directly in persistence first. That is
            // why the helpers below get isUpdate false: their in-memory deleteRows would find
            // nothing to remove in a freshly constructed DataObject.
            if (update) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExclChildMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
                deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExcludeOUMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
                deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID"), sch_id, 0);
                CommonUtil.getPersistence().delete(deleteCriteria);
            }
            for (int i = 0; i < domainName.length; i++) { //get ou list for domains selected
                // The OU list must be fetched before the next line replaces domainName[i] with the
                // converted name; the other two maps are then read with the converted name.
                ArrayList<String> selectedOUList = (ArrayList) domainOUList.get(domainName[i]);
                // The array entry is overwritten in place, so setSchedulerDomains at the end of
                // the method receives the converted names, including those of domains that had no
                // OUs selected.
                domainName[i] = DomainUtil.getDomainName(domainName[i]);
                ArrayList<String> excludedOUList = (ArrayList) excludedOUListMap.get(domainName[i]);
                Boolean exclChildOU = (Boolean) exclChildOUListMap.get(domainName[i]);
                // Domains without an OU list get no mapping rows at all, so their excluded-OU and
                // exclude-child settings are not stored either. A domain that does have OUs needs
                // a non-null excluded list, because addExcludedOUListInScheduler walks it.
                if (selectedOUList != null) { //If OUs are selected for this domain
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

                    // Each helper gets a one-domain map so that all rows for this domain collect
                    // in one DataObject, persisted by the single add below.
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

        boolean isCustom = false;
        // repSchedule is compared ignoring case, so "Custom", "custom" or "CUSTOM" all set
        // CUSTOM_SCHEDULER. This check runs outside both try blocks, so a null repSchedule throws
        // out of the method after the mappings were written.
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
            // On update the stored row's LOGIN_ID replaces the caller's loginId, so editing keeps
            // the original owner, and a non-null CREATION_TIME is carried into the new values.
            // When no stored row exists, the caller's loginId is kept.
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

                    // If TechnicianHandler no longer knows the owner, ownership passes to
                    // ADMPAuthUtil.ADMIN_LOGIN_ID rather than staying with an unknown login.
                    if (!TechnicianHandler.isLoginIdAvailable(loginId)) {
                        loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
                    }
                }
            }
            schedulerValues.put("LOGIN_ID", loginId);
            SchedulerInputsHandler.addSchedulerInputDetails(sch_id, schedulerValues, update);
            // selected_reports_detail must be a JSON object whose selectedReports array holds one
            // object per report, such as {"selectedReports":[{...},{...}]}. Each object is handed
            // to ReportFilterConfig as text and init() is called before it is stored. A missing or
            // malformed parameter throws here, after addSchedulerInputDetails has already run, so
            // the reports, mail ids and domains are then not saved.
            JSONObject reportsObj = new JSONObject(request.getParameter("selected_reports_detail"));
            JSONArray reports = reportsObj.getJSONArray("selectedReports");
            ArrayList<ReportFilterConfig> selectedReportsDetail = new ArrayList<ReportFilterConfig>();
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                ReportFilterConfig rfConfig = new ReportFilterConfig(report.toString());
                rfConfig.init();
                selectedReportsDetail.add(rfConfig);
            }
            // Report details, mail ids and domains are written in this order, each keyed by the
            // numeric scheduleId; mail_ids is passed on as the raw NOTIFICATION_MAIL_ID text.
            SchedulerInputsHandler.addSelectedReportDetails(Long.valueOf(sch_id), selectedReportsDetail);
            SchedulerInputsHandler.addIDs(mail_ids, Long.valueOf(sch_id)); //to add mail_ids
            SchedulerInputsHandler.setSchedulerDomains(domainName, Long.valueOf(sch_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-stage save as the form-bean overload, but fed from JSON. domainName holds domain
     * names, while domainOUList, excludedOUListMap and exclChildOUListMap are keyed by each
     * domain's default naming context, with OU entries given as objects that have an ouDN field.
     * Mapping rows are still stored under the domain name. This overload also stores
     * dontCreateExtraFolder.
     */
    public static void addSchedulerDetails(String sch_id, String schName, String schDesc, JSONObject time, String formats,
            String fileServerPath, String mailType, String mailSubject, String mail_ids, String mailContent,
            boolean overwriteFiles, boolean disableMailNotification, JSONArray domainName, JSONObject domainOUList,
            JSONObject excludedOUListMap, JSONObject exclChildOUListMap, String repSchedule, HttpServletRequest request,
            Long loginId, boolean update, boolean dontCreateExtraFolder) {
        String[] domainNames = FcJSONUtility.getStringArray(domainName);
        // domainDNCs[i] is the default naming context of domainNames[i]; these parallel arrays let
        // the loop read the JSON maps by DN and write rows by name.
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
                // A domain with no entry in domainOUList leaves selectedOUList null and gets no
                // mapping rows. Only the ouDN of each selected OU object is kept.
                if (domainOUList.has(domainDNCs[i])) {
                    selectedOUListArr = (JSONArray) domainOUList.get(domainDNCs[i]);
                    selectedOUList = new ArrayList();
                    for (int j = 0; j < selectedOUListArr.length(); j++) {
                        selectedOUList.add(selectedOUListArr.getJSONObject(j).get("ouDN"));
                    }
                }
                // The excluded list is created even when the domain has no entry, so
                // addExcludedOUListInScheduler receives a list in every case, empty when nothing
                // is excluded.
                excludedOUList = new ArrayList();
                if (excludedOUListMap.has(domainDNCs[i])) {
                    excludedOUListArr = (JSONArray) excludedOUListMap.get(domainDNCs[i]);
                    for (int j = 0; j < excludedOUListArr.length(); j++) {
                        excludedOUList.add(excludedOUListArr.getJSONObject(j).get("ouDN"));
                    }
                }
                // getBoolean throws when the DN key is absent. That ends the loop through the
                // outer catch and leaves later domains without mapping rows, so every selected
                // domain needs an entry in exclChildOUListMap.
                Boolean exclChildOU = (Boolean) exclChildOUListMap.getBoolean(domainDNCs[i]);
                if (selectedOUList != null) { //If OUs are selected for this domain
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

                    Hashtable exclChildOUMap = new Hashtable();
                    // Rows are keyed by the domain name, not by the DN used for the lookups above,
                    // so the stored keys match those of the form-bean overload.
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
            // The listing methods branch on a per-scheduler dontCreateExtraFolder flag. When it is
            // set, the storage path is treated as a list of report files; otherwise it is treated
            // as a folder that may hold admp-reports.zip.
            schedulerValues.put("DONT_CREATE_EXTRA_FOLDER", dontCreateExtraFolder);
            schedulerValues.put("DISABLE_MAIL_NOTIFICATION", disableMailNotification);
            schedulerValues.put("CUSTOM_SCHEDULER", isCustom);
            // As in the form-bean overload, an update keeps the stored owner and creation time and
            // falls back to the admin login when the owner is no longer available.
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
            // The selected reports still come from the request parameter selected_reports_detail,
            // not from the JSON arguments, so the caller must pass the request that carries it.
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
     * Builds the schedule-time JSON that getTimeStringFromJson renders: one key naming the message
     * pattern for repeatType, mapped to an array of that pattern's arguments. Hours and minutes
     * are padded to two digits, so 9:05 becomes "09","05", and repdays with interval 2 gives
     * {repeat_type_days key: [2,"09","05"]}. An unknown repeatType returns an empty object, and rb
     * is not read.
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
                timeArray.put(interval);
                timeArray.put(formatNumber(hours,2));
                timeArray.put(formatNumber(minutes,2));
                time.put("admp.reports.sched_reports.sch_view.info.repeat_type_days", timeArray);
            } else if (repeatType.equalsIgnoreCase("repweeks")) {
                // selectedDays is a comma list of day numbers from 1 (Sunday key) to 7 (Saturday
                // key). Number n maps to days[n-1], so "2,4" yields the Monday and Wednesday keys.
                // An entry of 0, 8 or non-numeric text throws, and only JSONException is caught
                // here, so that exception reaches the caller.
                String days[] = {"admp.common.days.text.sun", "admp.common.days.text.mon", "admp.common.days.text.tue", "admp.common.days.text.wed", "admp.common.days.text.thu", "admp.common.days.text.fri", "admp.common.days.text.sat"};
                String msgString = "";
                String splitStr[] = selectedDays.split(",");
                int pos;
                // Exactly seven entries are taken as every day and replaced by the all_days key.
                // Only the count is checked, not the values. An empty string splits into the
                // single entry "", which fails to parse.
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
                // monthdaydate "date" stores the day number monthsel2. Any other value stores a
                // week-of-month key mapped to a weekday key, with weekofmonth from 1 to 5 (5 being
                // the last_week key) and weeklysel2 from 1 to 7. For example, weekofmonth 2 and
                // weeklysel2 3 give {second_week key: tue key}.
                if (monthdaydate.equalsIgnoreCase("date")) {
                    type.put("admp.reports.sched_reports.sch_view.info.day", monthsel2);
                } else {
                    String weekString[] = {"admp.reports.sched_reports.sch_view.info.first_week", "admp.reports.sched_reports.sch_view.info.second_week", "admp.reports.sched_reports.sch_view.info.third_week", "admp.reports.sched_reports.sch_view.info.fourth_week", "admp.reports.sched_reports.sch_view.info.last_week"};
                    String day[] = {"admp.common.days.text.sun", "admp.common.days.text.mon", "admp.common.days.text.tue", "admp.common.days.text.wed", "admp.common.days.text.thu", "admp.common.days.text.fri", "admp.common.days.text.sat"};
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
                // selectedMonths runs from 1 for January to 12 for December and is mapped through
                // months[n-1]; twelve entries collapse to the all_months key. The year array then
                // holds the day object, the months, the interval, the hours and the minutes, five
                // items in all.
                String months[] = {"admp.common.months.text.jan", "admp.common.months.text.feb", "admp.common.months.text.mar", "admp.common.months.text.apr", "admp.common.months.text.may", "admp.common.months.text.jun", "admp.common.months.text.jul", "admp.common.months.text.aug", "admp.common.months.text.sep", "admp.common.months.text.oct", "admp.common.months.text.nov", "admp.common.months.text.dec"};
                String msgString = "";
                String splitStr[] = selectedMonths.split(",");
                int pos;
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

  /**
   * Renders the JSON built by getTimeString as display text, with each array item becoming one
   * MessageFormat argument. A JSONObject becomes its localized key, a space and its localized
   * value; a JSONArray becomes Arrays.toString of its localized items, such as "[Mon, Wed]";
   * anything else, numbers included, is passed through rb.getString as text. Returns null for
   * input that has no keys or fails to parse, and with several keys only the last one's text is
   * kept.
   */
  public static String getTimeStringFromJson(String timeJson, AdventNetResourceBundle rb)
  {
    String time = null;
    try {
      JSONObject timeObj = new JSONObject(timeJson);
      for (final Iterator keys = timeObj.keys(); keys.hasNext();) {
        String key = (String) keys.next();
        JSONArray array = (JSONArray) timeObj.get(key);
        Object value[] = new Object[array.length()];
        // The arrays getTimeString builds have exactly 3 items for days, 4 for weeks and months,
        // and 5 for years, so its output is rendered with the _no_date pattern variants. Arrays of
        // any other length keep the original key.
        if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_years")){
          if(array.length() == 5){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_years_no_date";
          }
        }else if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_months")){
          if(array.length() == 4){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_months_no_date";
          }
        }else if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_weeks")){
          if(array.length() == 4){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_weeks_no_date";
          }
        }else if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_days")){
          if(array.length() == 3){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_days_no_date";
          }
        }
        for (int i = 0; i < array.length(); i++) {
          String str = new String();
          Object object = array.get(i);
          if(object instanceof JSONObject) {
            JSONObject jsonObj = new JSONObject(array.get(i).toString());
            for (final Iterator jsonObjKeys = jsonObj.keys(); jsonObjKeys.hasNext();) {
              String jsonObjKey = (String) jsonObjKeys.next();
              // Several keys in one object would be concatenated with no separator between them;
              // getTimeString puts a single entry in each of these objects.
              str += rb.getString(jsonObjKey);
              str += " " + rb.getString(jsonObj.get(jsonObjKey).toString());
            }
          }
          else if(object instanceof JSONArray){
            JSONArray jsonArray = new JSONArray(array.get(i).toString());
            String strArray[] = new String[jsonArray.length()];
            for (int j = 0; j < jsonArray.length(); j++) {
              strArray[j] = rb.getString(jsonArray.get(j).toString());
            }
            str = Arrays.toString(strArray);
          }
          else {
            str = rb.getString(array.get(i).toString());
          }
          value[i] = str;
        }
        // The arguments are already strings, so MessageFormat inserts them unchanged rather than
        // applying number or date formatting.
        time = MessageFormat.format(rb.getString(key), value);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return time;
  }

  /**
   * Replaces the notification addresses of an advanced schedule. IDS is split on commas, the
   * existing AdvancedSchedulerNotifyIds rows for admpScheduleId are deleted, and one row is added
   * per address. If IDS yields no tokens, the old rows are still deleted and nothing is added.
   * Errors are printed and not passed on.
   */
  public static void addNotificationIDs(String IDS, Long admpScheduleId) {
    try {
      String ids = IDS;
      ArrayList v = new ArrayList();
      // StringTokenizer skips empty tokens, so a double comma yields no empty address. Spaces
      // around a comma are kept as part of the address.
      StringTokenizer token = new StringTokenizer(ids, ",");
      while (token.hasMoreElements()) {
        String s = (String) token.nextElement();
        v.add(s);
      }
      Column col = Column.getColumn("AdvancedSchedulerNotifyIds", "ADMP_SCHEDULE_ID");
      Criteria crit = new Criteria(col, admpScheduleId, 0);
      DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("AdvancedSchedulerNotifyIds", crit);
      if(!dataObj.isEmpty()) {
        CommonUtil.getPersistence().delete(crit);
      }
      // The DataObject fetched above is reused to collect the new rows, and update is called after
      // each row is added rather than once at the end.
      for (int i = 0; i < v.size(); i++) {
        String id = (String) v.get(i);
        Row row = new Row("AdvancedSchedulerNotifyIds");
        row.set("ADMP_SCHEDULE_ID", admpScheduleId);
        row.set("MAIL_ID", id);
        dataObj.addRow(row);
        CommonUtil.getPersistence().update(dataObj);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lists the schedules in tableName that loginId can see, as Properties objects; these are
   * Hashtables, which is what callers cast them to. Login 1 uses a LOGIN_ID criterion against
   * null, and any other login sees rows it owns or whose SCHEDULE_ID is in its shared list. Each
   * entry carries SCHEDULE_ID, mail ids, domains, description, name, TIME as text and Status. On
   * an exception the entries built so far are returned.
   */
  public static ArrayList getSchedulers(final Long loginId, final String tableName) {
    ArrayList schedulerList = new ArrayList();
    try {
      Column col = new Column(tableName, "LOGIN_ID");
      Criteria criteria = null;
      if (loginId == 1) {
        criteria = new Criteria(col, null, 1);
      } else {

        criteria = new Criteria(col, loginId, 0);

        // include schedules shared with this login
        ArrayList sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
        // The array is sized to the list, so toArray fills it and the IN criterion (comparator 8)
        // gets exactly the shared ids; with nothing shared the array is empty.
        final Long[] sharedSheduleArray = new Long[sharedSheduleList.size()];
        criteria = criteria.or(new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), sharedSheduleList.toArray(sharedSheduleArray), 8));
      }
      ArrayList domains = null;
      DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);

      if (!dataObj.isEmpty()) {
        Iterator it = dataObj.getRows(tableName);
        while (it.hasNext()) {

          Row row = (Row) it.next();
          // Properties extends Hashtable and rejects null values, so a null DESCRIPTION or
          // SCHEDULER_NAME ends the loop in the catch, and only the entries built before it are
          // returned.
          Properties prop = new Properties();
          prop.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));

          prop.put("NOTIFICATION_EMAIL_ADDRESS", MailServerUtil.getMailIds((Long) row.get("SCHEDULE_ID")));
          // For ADSMScheduler the DOMAIN_NAME key is left out when getSchedulerDomains returns
          // null, so readers must allow for a missing key.
          if(tableName.equalsIgnoreCase("ADSMScheduler"))
          {
          domains = SchedulerUtil.getSchedulerDomains((Long) row.get("SCHEDULE_ID"));
          if(domains != null) {
            prop.put("DOMAIN_NAME", domains);
          }
          }
          else if(tableName.equalsIgnoreCase("ADSMAdvancedScheduler")){
            domains  = new ArrayList();
            Long cvcDataId = (Long) row.get("CVC_DATA_ID");
            // A CVC_DATA_ID of 0 is what the advanced save stores when CVCData is empty, so such
            // schedules take their domains from the custom report's domain list instead.
            if(!cvcDataId.equals(0L)) {
              domains = CVCDataUtil.getCVCSelectedDomain(cvcDataId);
            } else {
              domains = CustomReportUtil.getDomainList((Integer)row.get("REPORT_ID"));
            }
            System.out.println("CVC DAtai id "+row.get("CVC_DATA_ID")+" for domain name is "+domains);
            prop.put("DOMAIN_NAME", domains);
            // For advanced schedules, the mail ids computed from SCHEDULE_ID above are replaced by
            // those stored under ADMP_SCHEDULE_ID, the key addNotificationIDs writes.
            prop.put("NOTIFICATION_EMAIL_ADDRESS",AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long) row.get("ADMP_SCHEDULE_ID")));
          }
          prop.put("DESCRIPTION", row.get("DESCRIPTION"));
          prop.put("SCHEDULER_NAME", row.get("SCHEDULER_NAME"));
          prop.put("TIME", row.get("TIME").toString());
          prop.put("Status", SchedulerUtil.getStatus(row.get("SCHEDULER_NAME")
              .toString()));
          schedulerList.add(prop);
        }

      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return schedulerList;
  }

  /**
   * Saves an advanced scheduler from four JSON request parameters: CVCData, NotificationData,
   * schedulerData and advancedSettings. It validates the storage path; on update it removes the
   * old CVC data and report mapping; it saves the new CVC data and view columns and writes the
   * report mapping row; it then adds or updates the ADSMAdvancedScheduler row and finally replaces
   * the notification ids under the row's ADMP_SCHEDULE_ID. time is stored as given. Exceptions are
   * printed and rethrown, and steps already persisted are not undone.
   */
  public static void addSchedulerDetails(final Long scheduleId, Long loginId, HttpServletRequest request, final boolean isUpdate,final String time) throws Exception {
    UniqueValueHolder admpScheduleUniqueId = null;
    Long admpScheduleId = null;
    
    try {
      Locale locale = request.getLocale();
      final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
      
      JSONObject cvcDataJsonObject = new JSONObject(request.getParameter("CVCData"));
      // A plain selectedDomain is rewritten into the DOMAIN_SELECTION_COMPONENT shape, holding the
      // domain's default naming context and an empty OU list, and the original key is removed, so
      // saveCVCData receives the component form. A gSuiteAccountId is wrapped the same way, but
      // its original key stays.
      if(cvcDataJsonObject.has("selectedDomain")){
        String domainDN = DomainUtil.getDefaultNamingContext(cvcDataJsonObject.getString("selectedDomain"));
        cvcDataJsonObject.put("DOMAIN_SELECTION_COMPONENT",new JSONObject().put("DEFAULT_NAMING_CONTEXT", domainDN).put("OUS", new JSONArray()));
        cvcDataJsonObject.remove("selectedDomain");
      } else if(cvcDataJsonObject.has("gSuiteAccountId")) {
        Long gSuiteAccountId = cvcDataJsonObject.getLong("gSuiteAccountId");
        cvcDataJsonObject.put("GAPPS_ACCOUNT_SEL_COMPONENT",new JSONObject().put("GAPPS_ACCOUNT_ID", gSuiteAccountId));
      }
      final JSONObject notifyDataJsonObject = new JSONObject(request.getParameter("NotificationData"));
      final JSONObject schedulerDataJsonObject = new JSONObject(request.getParameter("schedulerData"));
      // The path and scheduler name are checked by CommonUtil.isValidStoragePath before anything
      // is deleted or written; a failed check throws with the localized special_char_validation
      // message.
      if (!(CommonUtil.isValidStoragePath(schedulerDataJsonObject.getString("storagePath"), schedulerDataJsonObject.getString("schedulerName")))){              
          throw new Exception(rb.getString("admp.reports.special_char_validation"));
      }
    	
      // 0 remains the CVC_DATA_ID when CVCData is an empty object. getSchedulers and
      // getAdvSchedulerList read 0 as a signal to take the domains from the custom report.
      Long dataModelId = 0L;
      // An update first deletes the CVConfigurationData row that the schedule points to and all of
      // the schedule's ADSMScheduleReportsMapping rows; both are rebuilt below. The
      // ADSMAdvancedScheduler row for scheduleId is expected to exist at this point.
      if (isUpdate) {
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, 0));
        Row row = dataObj.getRow("ADSMAdvancedScheduler");
        Long cvcDataId = (Long) row.get("CVC_DATA_ID");
        Criteria deleteCriteria = new Criteria(Column.getColumn("CVConfigurationData", "CVC_DATA_ID"), cvcDataId, 0);
        CommonUtil.getPersistence().delete(deleteCriteria);
        System.out.println("We need to detail the cvcdataid related entries "+cvcDataId);
        final Column column = Column.getColumn("ADSMScheduleReportsMapping","SCHEDULE_ID");
        final Criteria crit = new Criteria(column, scheduleId, 0);
        CommonUtil.getPersistence().delete(crit);
      }

      // saveCVCData returns the stored data object. Its generated CVC_DATA_ID is linked to the
      // schedule row, and the report's result-view columns are inserted for loginId from the same
      // CVC data.
      if(cvcDataJsonObject.length() != 0){
        DataObject cvcDataDO = CVCDataUtil.saveCVCData(cvcDataJsonObject);
        Row cvcDataRow = cvcDataDO.getFirstRow("CVConfigurationData");
        dataModelId = (Long) cvcDataRow.get("CVC_DATA_ID");

        DataObject  rvcDataObject =  ResultViewDataHandler.getRVCDataObject(Integer.valueOf(schedulerDataJsonObject.getInt("reportId")),cvcDataDO);
        ColumnCustomizationHandler.insertViewColumns(cvcDataDO, rvcDataObject, loginId, Long.valueOf(schedulerDataJsonObject.get("reportId").toString()),true,false);
      }
      System.out.println("cvcdatamodel id "+dataModelId);

        DataObject dob = (DataObject) CommonUtil.getPersistence().constructDataObject();

        // A new Row starts with the caller's loginId. On update it is swapped for the stored row,
        // whose LOGIN_ID is kept, so editing an existing schedule keeps its owner; if no stored
        // row is found, the fresh Row is used.
        Row row = new Row("ADSMAdvancedScheduler");
        row.set("LOGIN_ID", loginId);
        if (isUpdate) {
          Criteria criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, 0);
          dob = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", criteria);
          if(!dob.isEmpty()){
            row = dob.getFirstRow("ADSMAdvancedScheduler");
            loginId = (Long) row.get("LOGIN_ID");
            row.set("LOGIN_ID", loginId);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            admpScheduleId = (Long) row.get("ADMP_SCHEDULE_ID");
          }
        }
        else {
          // Only new schedules get CREATION_TIME and only updates get MODIFIED_TIME, both in epoch
          // milliseconds; CREATED_TIME below is a Timestamp written on every save.
          row.set("CREATION_TIME", System.currentTimeMillis());
        }
        row.set("SCHEDULE_ID", scheduleId.longValue());
        row.set("CVC_DATA_ID", dataModelId);
        row.set("SCHEDULER_NAME", schedulerDataJsonObject.getString("schedulerName").trim());   
        row.set("DESCRIPTION", schedulerDataJsonObject.getString("description"));
        row.set("TIME", time);
        row.set("REPORT_ID", schedulerDataJsonObject.getInt("reportId"));
        row.set("MAILING_FORMAT", schedulerDataJsonObject.getString("mailingFormat"));
        row.set("FILE_SERVER_PATH", schedulerDataJsonObject.getString("storagePath"));
        row.set("ATTACHMENT_TYPE", notifyDataJsonObject.getString("attachmentType"));
        row.set("IS_ATTACHMENT", notifyDataJsonObject.getBoolean("isEnableAttachment"));
        row.set("IS_SEND_LINK", notifyDataJsonObject.getBoolean("isSendLink"));
        row.set("MAIL_SUBJECT",notifyDataJsonObject.getString("subject"));
        // Mail content passes through CommonUtil.checkAndSanitizeHTML before it is stored; the
        // subject and the other text fields are stored as received.
        row.set("MAIL_CONTENT",CommonUtil.checkAndSanitizeHTML(notifyDataJsonObject.getString("mailContent")));
        row.set("OVERWRITE_FILES",schedulerDataJsonObject.getBoolean("isOverwrite"));
        row.set("DONT_CREATE_EXTRA_FOLDER",schedulerDataJsonObject.get("DONT_CREATE_EXTRA_FOLDER"));  
        row.set("CUSTOM_SCHEDULER",schedulerDataJsonObject.getBoolean("isCustom"));      
        row.set("CREATED_TIME",new Timestamp(System.currentTimeMillis()));
        row.set("DISABLE_MAIL_NOTIFICATION",notifyDataJsonObject.getBoolean("DISABLE_MAIL_NOTIFICATION"));
                
         // One ADSMScheduleReportsMapping row holds the export settings from advancedSettings.
         // reportName, showLogo and showSerialNumber are required keys there, while showHyphen
         // defaults to true when it is absent.
         Row schSettingsRow = new Row("ADSMScheduleReportsMapping");
         schSettingsRow.set("SCHEDULE_ID", scheduleId.longValue());
         schSettingsRow.set("REPORT_ID",schedulerDataJsonObject.getInt("reportId"));
         final JSONObject advancedSettings = new JSONObject(request.getParameter("advancedSettings"));
         schSettingsRow.set("REPORT_FILE_NAME",advancedSettings.getString("reportName"));
         schSettingsRow.set("SHOW_LOGO",advancedSettings.getBoolean("showLogo"));
         schSettingsRow.set("SHOW_SERIAL_NUMBER",advancedSettings.getBoolean("showSerialNumber"));
         if(advancedSettings.has("showHyphen")){ 
             schSettingsRow.set("SHOW_HYPHEN",advancedSettings.getBoolean("showHyphen"));
           }else{
             schSettingsRow.set("SHOW_HYPHEN",true);
           }
         // EXPORT_DATA_VIEW comes from exportViewType when that is given. Otherwise only report 40
         // gets the SEPARATE_FILES description, and other reports leave the column unset.
         if(advancedSettings.has("exportViewType")){
           schSettingsRow.set("EXPORT_DATA_VIEW",advancedSettings.getString("exportViewType"));
         }else if(schedulerDataJsonObject.getInt("reportId") == 40) {
           schSettingsRow.set("EXPORT_DATA_VIEW", ReportsUtil.getExportDataViewDescription("SEPARATE_FILES"));
         }
         // The mapping row is persisted on its own before the scheduler row, so a failure while
         // saving the scheduler row leaves the new mapping row in place.
         final DataObject schdataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
         schdataObj.addRow(schSettingsRow);
         CommonUtil.getPersistence().add(schdataObj);
        System.out.println("ADSMSAdvancedScheduler row "+row+" admpscheduler id "+admpScheduleId);
        if (isUpdate) {
        dob.updateRow(row);
        System.out.println("Update the existing scheduler admpscheduler id "+admpScheduleId+" UPDATE DO "+dob);
        CommonUtil.getPersistence().update(dob);
        }
        else  {
          // For a new row, ADMP_SCHEDULE_ID holds a UniqueValueHolder placeholder. It is captured
          // before the add and yields the generated Long only after persistence.add has run, which
          // is why getValue is called after the add.
          admpScheduleUniqueId = (UniqueValueHolder) row.get("ADMP_SCHEDULE_ID");
          System.out.println("Creating new scheduler "+admpScheduleUniqueId);
          dob.addRow(row);
          CommonUtil.getPersistence().add(dob);
          admpScheduleId = (Long) admpScheduleUniqueId.getValue();
        }
        System.out.println("ADMP SChedule di "+admpScheduleId);
        // emailIds is the comma list from NotificationData. On update admpScheduleId comes from
        // the stored row, so the existing notify rows under that id are replaced.
        addNotificationIDs(notifyDataJsonObject.getString("emailIds"), admpScheduleId);
  
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

/**
 * Builds the same kind of time JSON as getScheduleTimeSummary, but from notification JSON keys
 * (scheduleType, hours, minutes, day, date), and returns it as text. Custom schedules are
 * delegated to SchedulerInputsHandler.getTimeString with the repeat fields from the same object.
 * Any exception, such as a missing key, is printed, and the JSON built so far is returned; that is
 * "{}" when the failure came before the final put.
 */
public static String getTimeFreqString(JSONObject notifyDataJsonObject, AdventNetResourceBundle rb) {
    JSONObject time = new JSONObject();
    JSONArray timeArray = new JSONArray();
    try {
        final String scheduleType = notifyDataJsonObject.getString("scheduleType");
        int day = 0;
        int date = 0;
        int hours = 0;
        int minutes = 0;
        if(scheduleType.equalsIgnoreCase("daily"))
        {
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          timeArray.put(formatNumber(hours, 2));
          timeArray.put(formatNumber(minutes, 2));
          time.put("client.reports.SchedulerAction.daily", timeArray);
        }
        else if(scheduleType.equalsIgnoreCase("weekly"))
        {
          final String weekDays[] = new String[] { "admp.common.days.sunday", "admp.common.days.monday", "admp.common.days.tuesday",
          "admp.common.days.wednesday", "admp.common.days.thursday", "admp.common.days.friday", "admp.common.days.saturday" };
          day = notifyDataJsonObject.getInt("day");
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          // day runs from 1 (Sunday key) to 7 (Saturday key), so day 3 at 14:30 gives {weekly_on
          // key: [tuesday key, "14", "30"]}. These are the long day-name keys, not the short ones
          // getTimeString uses.
          timeArray.put(weekDays[day-1]);
          timeArray.put(formatNumber(hours, 2));
          timeArray.put(formatNumber(minutes, 2));
          time.put("client.reports.SchedulerAction.weekly_on", timeArray);
        }
        else if (scheduleType.equalsIgnoreCase("monthly"))
        {
          date = notifyDataJsonObject.getInt("date");
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          timeArray.put(date);
          timeArray.put(formatNumber(hours, 2));
          timeArray.put(formatNumber(minutes, 2));
          time.put("client.reports.SchedulerAction.monthly_on", timeArray);
        }
        else if (scheduleType.equalsIgnoreCase("hourly"))
        {
          // For hourly schedules, hours is the repeat count in hours; it is stored unpadded and
          // with no minutes.
          hours = notifyDataJsonObject.getInt("hours");
          timeArray.put(hours);
          time.put("client.reports.SchedulerAction.for_each", timeArray);
        }
        else if (scheduleType.equalsIgnoreCase("Custom"))
        {
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          time = SchedulerInputsHandler.getTimeString(notifyDataJsonObject.get("repeatType").toString(), notifyDataJsonObject.getInt("repeatInterval"), notifyDataJsonObject.get("startDate").toString(), hours, minutes, notifyDataJsonObject.get("selectedDays").toString(), notifyDataJsonObject.get("monthdaydate").toString(), notifyDataJsonObject.getInt("monthdatesel"), notifyDataJsonObject.getInt("monthweeksel"), notifyDataJsonObject.getInt("monthdaysel"), notifyDataJsonObject.get("selectedMonths").toString(), rb);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return time.toString();
    
}

    /*
     * To set the message to the Scheduler Popup
     */
    public static void getMsgXMLElement(HttpServletResponse response, String value) {
        // Writes a one-element XML reply, <data><value VALUE="..."/></data>, to the response as
        // text/xml. The document is built in memory, so setValidating has no effect on it. The
        // transformer encodes with the file.encoding system property. print(outNode) writes
        // outNode.toString(), which decodes those bytes with the platform default charset before
        // the response writer re-encodes them. Errors are printed, and no body is written.
        ByteArrayOutputStream outNode = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.newDocument();

            Element data = document.createElement("data");
            document.appendChild(data);

            Element Values = document.createElement("value");
            Values.setAttribute("VALUE", value);
            data.appendChild(Values);

            // The content type is set before getWriter is called, because the servlet API fixes
            // the writer's character encoding when the writer is obtained.
            response.setContentType("text/xml");

            DOMSource source = new DOMSource(data);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));

            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform(source, result);

            PrintWriter writer = response.getWriter();
            writer.print(outNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * To set the generated Report details which is used by Scheduler
     */
    public static void getXMLElement(HttpServletResponse response, ArrayList value) {
        // Serialises generated report data as XML. value is a list of Hashtables, each mapping an
        // Integer report id to a list of Hashtables from column name to String value. Each column
        // becomes <value name="col"><val col="v"/></value> directly under <data>. The report ids
        // themselves are not written, and Hashtable enumeration gives no fixed order.
        ByteArrayOutputStream outNode = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element data = document.createElement("data");
            document.appendChild(data);
            for (Object object : value) {
                Hashtable hash = (Hashtable) object;
                Enumeration e = hash.keys();
                while (e.hasMoreElements()) {
                    Integer reportId = (Integer) e.nextElement();
                    ArrayList reportDatas = (ArrayList) hash.get(reportId);
                    for (int i = 0; i < reportDatas.size(); i++) {
                        Hashtable datas = (Hashtable) reportDatas.get(i);
                        Enumeration enumeration = datas.keys();
                        while (enumeration.hasMoreElements()) {
                            Element Values = document.createElement("value");
                            String columnName = (String) enumeration.nextElement();
                            Values.setAttribute("name", columnName);
                            Element val = document.createElement("val");
                            // The column name doubles as an attribute name, so it must be a valid
                            // XML name; otherwise setAttribute throws a DOMException, which is
                            // caught, and no response body is written. A non-String value fails
                            // the cast in the same way.
                            val.setAttribute(columnName, (String) datas.get(columnName));
                            Values.appendChild(val);
                            data.appendChild(Values);
                        }
                    }
                }
            }
            response.setContentType("text/xml");
            DOMSource source = new DOMSource(data);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform(source, result);
            PrintWriter writer = response.getWriter();
            writer.print(outNode);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * To get the domain names mapped to the scheduler
     */
    public static String[] getDomainName(Long schedule_id) {
        // Returns the DOMAIN_NAME values mapped to schedule_id in ADSMSchedulersDomainMapping. The
        // result is an empty array when there are none, and null if the lookup throws before the
        // array is created.
        String domainName[] = null;
        DataObject dob = null;
        ArrayList domains = new ArrayList();
        try {
            Column col = new Column("ADSMSchedulersDomainMapping", "SCHEDULE_ID");
            Criteria crit = new Criteria(col, schedule_id, 0);
            dob = CommonUtil.getPersistence().get("ADSMSchedulersDomainMapping", crit);
            if (!dob.isEmpty()) {
                Iterator it = dob.getRows("ADSMSchedulersDomainMapping");
                Row row;
                while (it.hasNext()) {
                    row = (Row) it.next();
                    domains.add(row.get("DOMAIN_NAME"));
                }
            }
            domainName = new String[domains.size()];
            domains.toArray(domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /*
     * To add the OU's of the report selected to the scheduler
     */
    public static void addOUDetailsofScheduler(Hashtable selectedOUList, Long scheduleId,
            DataObject dataObj) {
        // Deletes the schedule's persisted OU rows at once, then only adds the replacement rows to
        // the caller's dataObj; the caller must persist dataObj to complete the replacement.
        // Unlike addOUListInScheduler, it stores no OBJECT_GUID. Errors are printed, which can
        // leave the old rows deleted with no new ones added.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMSchedulersOUMapping",
                    "SCHEDULE_ID"), scheduleId, 0);
            CommonUtil.getPersistence().delete(criteria);
            Enumeration e = selectedOUList.keys();
            String domainName;
            while (e.hasMoreElements()) {
                domainName = (String) e.nextElement();
                ArrayList ous = (ArrayList) selectedOUList.get(domainName);
                for (int j = 0; j < ous.size(); j++) {
                    String ouName = (String) ous.get(j);
                    Row row = new Row("ADSMSchedulersOUMapping");
                    row.set("SCHEDULE_ID", scheduleId);
                    row.set("OU_NAME", ouName);
                    row.set("DOMAIN_NAME", domainName);
                    dataObj.addRow(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * To add the selected OU's in the scheduler report
     */
    public static void addOUListInScheduler(Hashtable selectedOUList, Long scheduleId, DataObject dataObj1,
            boolean isUpdate) throws Exception {
        // Adds to dataObj1, without persisting, one ADSMSchedulersOUMapping row per OU DN under
        // each domain key. Each row also gets the OU's OBJECT_GUID, found by resolving the DN to a
        // cached id and that id to a GUID through ObjectUVHCache. With isUpdate, rows for the
        // schedule already held in dataObj1 are removed first; rows that exist only in the
        // database are untouched by that step. Exceptions reach the caller.
        if (isUpdate) {
            dataObj1.deleteRows("ADSMSchedulersOUMapping", new Criteria(Column.getColumn(
                    "ADSMSchedulersOUMapping", "SCHEDULE_ID"), scheduleId,
                    0));
        }

        Enumeration e = selectedOUList.keys();
        String domainName;
        while (e.hasMoreElements()) {
            domainName = (String) e.nextElement();
            ArrayList<String> ous = (ArrayList<String>) selectedOUList.get(domainName);
            for (int j = 0; j < ous.size(); j++) {
                String ouName = ous.get(j);
                Long uniqueId = ObjectUVHCache.getInstance().getOUUVHFromDN(ouName);
                String OUGUID = ObjectUVHCache.getInstance().getGuid(uniqueId);
                Row row = new Row("ADSMSchedulersOUMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("OU_NAME", ouName);
                row.set("DOMAIN_NAME", domainName);
                row.set("OBJECT_GUID", OUGUID);
                dataObj1.addRow(row);
            }
        }
    }

    /*
     * To add the Excluded OU's of the ReportDefinition to scheduler
     */
    public static void addExcludedOUListInScheduler(Hashtable selectedOUList, Long scheduleId,
            DataObject dataObj, boolean isUpdate) throws Exception {
        // Adds to dataObj, without GUIDs, one ADSMSchedulersExcludeOUMapping row per excluded OU
        // under each domain. Every map value must be a non-null list; an empty list adds nothing
        // for that domain. With isUpdate, only rows already held in dataObj are removed.
        // Exceptions reach the caller.
        if (isUpdate) {
            dataObj.deleteRows("ADSMSchedulersExcludeOUMapping", new Criteria(
                    Column.getColumn("ADSMSchedulersExcludeOUMapping",
                            "schedule_id"), scheduleId, 0));
        }

        String domainName;
        Enumeration e = selectedOUList.keys();
        while (e.hasMoreElements()) {
            domainName = (String) e.nextElement();
            ArrayList ous = (ArrayList) selectedOUList.get(domainName);
            for (int j = 0; j < ous.size(); j++) {
                String ouName = (String) ous.get(j);
                Row row = new Row("ADSMSchedulersExcludeOUMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("OU_NAME", ouName);
                row.set("DOMAIN_NAME", domainName);
                dataObj.addRow(row);

            }
        }
    }

    /**
     * Adds exactly one ADSMSchedulersExclChildMapping row per domain key, holding that domain's
     * IS_EXCLUDE_CHILD_OU flag. Hashtable cannot hold null, so each domain has to come with a real
     * Boolean. The isUpdate step removes only rows already in dataObj.
     */
    public static void addExcludeChildOUListInScheduler(Hashtable exclChildOUList, Long scheduleId,
            DataObject dataObj, boolean isUpdate) throws Exception {
        if (isUpdate) {
            dataObj.deleteRows("ADSMSchedulersExclChildMapping", new Criteria(
                    Column.getColumn("ADSMSchedulersExclChildMapping",
                            "SCHEDULE_ID"), scheduleId, 0));
        }

        String domainName = null;
        Boolean isExclChildOU = null;
        Enumeration e = exclChildOUList.keys();
        while (e.hasMoreElements()) {
            domainName = (String) e.nextElement();
            isExclChildOU = (Boolean) exclChildOUList.get(domainName);
            Row row = new Row("ADSMSchedulersExclChildMapping");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("IS_EXCLUDE_CHILD_OU", isExclChildOU);
            row.set("DOMAIN_NAME", domainName);
            dataObj.addRow(row);
        }
    }

    /*
     * To add the Report filter details to the scheduler
     */
    public static void addReportFilterDetails(ReportFilterConfig rfConfig, Long scheduleId, DataObject dataObject,
            boolean isUpdate) throws Exception {
        // Adds a report's mapping row and its input rows to dataObject without persisting it. With
        // isUpdate, the schedule's mapping rows already in dataObject are removed first.
        // fillGeneratedValues assigns the mapping row's generated SCHEDULER_VALUES_MAPPING, and
        // every child row links back to it through REPORT_VALUE_ID, so the mapping row must be
        // added and filled before the children are built.
        if (isUpdate) {
            dataObject.deleteRows("ADSMScheduleReportsMapping", new Criteria(Column
                    .getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"),
                    scheduleId, 0));
        }

        Row row = new Row("ADSMScheduleReportsMapping");
        row.set("REPORT_ID", rfConfig.getReportId());
        row.set("SCHEDULE_ID", scheduleId);
        dataObject.addRow(row);
        DataAccess.fillGeneratedValues(dataObject);
        Long schedulerValueMappingId = (Long) row.get("SCHEDULER_VALUES_MAPPING");
        // ReportInputsAPI.getTableNames decides which input tables this report uses. Each input
        // lands in the table for its kind, and a table name not handled below only produces a
        // console line.
        ArrayList tableNames = ReportInputsAPI.getTableNames(rfConfig.getReportId());
        int k = 0;
        while (k < tableNames.size()) {
            String tableName = (String) tableNames.get(k);
            // Single-valued inputs become name/value rows, with PROPERTIES holding the input name
            // and VALUE its value, one row per input.
            if (tableName.equalsIgnoreCase("ADSMSchedulerValues")) {
                for (AdmpInput admpInput : rfConfig.getInputList()) {
                    if (!admpInput.getIsMultiple()) {
                        Row inputRow = new Row(tableName);
                        inputRow.set("PROPERTIES", admpInput.getName());
                        inputRow.set("VALUE", admpInput.getValue());
                        inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);
                        dataObject.addRow(inputRow);
                    }
                }

            } else if (tableName.equalsIgnoreCase("ADSMReportObjectDNDetails")) {
                for (AdmpInput admpInput : rfConfig.getInputList()) {
                    // Each multi-valued input becomes one row whose columns are named by its
                    // option labels; an option labelled OU_NAME, for example, sets column OU_NAME.
                    // The labels must therefore be real columns of the table. The same rows go to
                    // ADSMSchedulerMultiValues when that table is the one listed.
                    if (admpInput.getIsMultiple()) {
                        Row inputRow = new Row(tableName);
                        for (FcOption fcOption : admpInput.getMultipleInput()) {
                            inputRow.set(fcOption.getLabel(), fcOption.getValue());
                        }
                        inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);
                        dataObject.addRow(inputRow);
                    }
                }

            } else if (tableName.equalsIgnoreCase("ADSMSchedulerMultiValues")) {
                for (AdmpInput admpInput : rfConfig.getInputList()) {
                    if (admpInput.getIsMultiple()) {
                        Row inputRow = new Row(tableName);
                        for (FcOption fcOption : admpInput.getMultipleInput()) {
                            inputRow.set(fcOption.getLabel(), fcOption.getValue());
                        }
                        inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);
                        dataObject.addRow(inputRow);
                    }
                }
            } else {
                System.out.println("For ADSMReportShareDetails table need to construt the deb desing row "
                        + tableName);
            }
            k++;
        }

        // Column filters add their own rows under the same mapping id, after all the input tables
        // are processed.
        for (ColumnFilter columnFilter : rfConfig.getcolumnFilterList()) {
            columnFilter.addRow(dataObject, schedulerValueMappingId);
        }
    }

    /*
     * To get the details of scheduled report details for audit
     */
    public static ArrayList getScheduledAuditReportDetails(Long loginId, String tableName) {
        // Collects the audit runs of every schedule in tableName that loginId can see, and returns
        // one Hashtable per run with scheduleName and a localized schedulerStatus. The resource
        // bundle is chosen by loginId. Exceptions are printed, and the runs gathered so far are
        // returned.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        ArrayList scheduledReportDetails = new ArrayList();
        try {
            ArrayList schedulerList = getSchedulers(loginId, tableName);
            Long scheduleID[] = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                // getSchedulers returns Properties, which are Hashtables, so this cast holds;
                // SCHEDULE_ID keeps the type stored in the row.
                Hashtable schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long) schedulerDetails.get("SCHEDULE_ID");

            }
            ArrayList domainNames = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule_Audit"));
            Column column = Column.getColumn("Schedule_Audit", "SCHEDULE_ID");
            DataObject datobject = null;
            sq.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME"));
            sq.addSelectColumn(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"));
            sq.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID"));
            Criteria criteria = new Criteria(column, scheduleID, 8);
            sq.setCriteria(criteria);
            datobject = CommonUtil.getPersistence().get(sq);
            Hashtable scheduleDetails;
            String status;
            Row r;
            Iterator iterator = datobject.getRows("Schedule_Audit");
            while (iterator.hasNext()) {
                scheduleDetails = new Hashtable();
                r = (Row) iterator.next();
                scheduleDetails.put("scheduleName", (String) r.get("SCHEDULE_NAME"));
                // The status defaults to the failure text. Only the TASK_EXECUTION_STATUS values
                // success and processing, compared ignoring case, change it, and a null status
                // throws and ends the list.
                status = rb.getString("admp.reports.sche_reports.common.text.failure");
                if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                    status = rb.getString("admp.reports.sche_reports.common.text.success");
                } else if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                    status = rb.getString("admp.reports.sche_reports.common.text.processing");
                }
                scheduleDetails.put("schedulerStatus", status);
                scheduledReportDetails.add(scheduleDetails);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduledReportDetails;
    }

    /*
     * To get all the details of scheduled report
     */
    public static ArrayList getScheduledReportDetails(Long loginId, Boolean ascending) {
        // Returns one Hashtable per audit run of the caller's ADSMScheduler schedules. Each holds
        // the name, start time, the schedule's domains and description, a status message key
        // rather than resolved text, and the generated-report folder and message. When ascending
        // is not null, a name sort is added after the start-time sort.
        ArrayList scheduledReportDetails = new ArrayList();
        try {
            ArrayList schedulerList = getSchedulers(loginId, "ADSMScheduler");
            Long scheduleID[] = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                Hashtable schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long) schedulerDetails.get("SCHEDULE_ID");

            }
            String desc = "";
            ArrayList domainNames = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule_Audit"));
            Column column = new Column("Schedule_Audit", "SCHEDULE_ID");
            DataObject datobject = null;
            sq.addSelectColumn(new Column("Schedule_Audit", "SCHEDULE_NAME"));
            sq.addSelectColumn(new Column("Schedule_Audit", "SCHEDULE_START_TIME"));
            sq.addSelectColumn(new Column("Schedule_Audit", "SCHEDULE_ID"));
            sq.addSelectColumn(new Column("Schedule_Audit", "TASK_EXECUTION_STATUS"));
            sq.addSelectColumn(new Column("Schedule_Audit", "AUDIT_ID"));
            // The start-time sort is added first, so it is the primary order; the optional
            // SCHEDULE_NAME sort only breaks ties between runs with the same start time.
            sq.addSortColumn(new SortColumn("Schedule_Audit", "SCHEDULE_START_TIME", false));
            Column col = new Column("Schedule_Audit", "SCHEDULE_NAME");
            if (ascending != null) {
                SortColumn sortCol = new SortColumn(col, ascending);
                sq.addSortColumn(sortCol);
            }
            Criteria criteria = new Criteria(column, scheduleID, 8);
            sq.setCriteria(criteria);
            datobject = CommonUtil.getPersistence().get(sq);
            Hashtable scheduleDetails;
            Row r;
            Iterator iterator = datobject.getRows("Schedule_Audit");
            while (iterator.hasNext()) {
                scheduleDetails = new Hashtable();
                r = (Row) iterator.next();
                scheduleDetails.put("scheduleName", (String) r.get("SCHEDULE_NAME"));
                scheduleDetails.put("startedTime", r.get("SCHEDULE_START_TIME"));
                // desc and domainNames are declared outside the row loop, so a run whose
                // SCHEDULE_ID matches no listed schedule keeps the values of the previous row.
                for (int i = 0; i < schedulerList.size(); i++) {
                    Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);
                    if (SchedulerDetails.get("SCHEDULE_ID").equals(r.get("SCHEDULE_ID"))) {
                        desc = (String) SchedulerDetails.get("DESCRIPTION");
                        domainNames = (ArrayList) SchedulerDetails.get("DOMAIN_NAME");
                    }
                }
                // domainNames is the list stored in the schedule's Properties, so adding the
                // all_domains key changes that shared list. Later runs of the same schedule then
                // find it non-empty and do not add the key again.
                if (domainNames.size() == 0) {
                    domainNames.add("admp.reports.schedule_reports.scheduler.all_domains");
                }
                scheduleDetails.put("domainDetails", domainNames);
                scheduleDetails.put("description", desc);
                if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                    scheduleDetails.put("schedulerStatus", "client.util.SchedulerInputsUtil.success");
                } else if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                    scheduleDetails.put("schedulerStatus", "client.util.SchedulerInputsUtil.processing");
                } else {
                    scheduleDetails.put("schedulerStatus", "client.util.SchedulerInputsUtil.failure");
                }
                // An empty folder map gives empty path and message strings rather than missing
                // keys.
                Hashtable folderMessage = SchedulerUtil.getGeneratedReportDetailsFolder((Long) r.get("AUDIT_ID"));
                if (!folderMessage.isEmpty()) {
                    scheduleDetails.put("path", folderMessage.get("folderPath"));
                    scheduleDetails.put("message", folderMessage.get("message"));
                } else {
                    scheduleDetails.put("path", "");
                    scheduleDetails.put("message", "");
                }
                scheduledReportDetails.add(scheduleDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduledReportDetails;
    }

    /*
     * To check if a scheduler is duplicate or not
     */
    public static boolean checkForDuplicateScheduler(String givenScheduleName) {
        // Returns true when any Schedule row has a SCHEDULE_NAME equal to the trimmed name, so "
        // Weekly " is looked up as "Weekly". Lookup errors are printed and reported as not
        // duplicate.
        DataObject datobject = null;
        boolean duplicate = false;
        try {

            Column col = new Column("Schedule", "*");
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
            sq.addSelectColumn(col);
            Criteria cri = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),
                    givenScheduleName.trim(), 0);
            sq.setCriteria(cri);
            datobject = CommonUtil.getPersistence().get(sq);
            if (!datobject.isEmpty()) {
                duplicate = true;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return duplicate;
    }

    /*
     * To check if a scheduler is duplicated on Update operation
     */
    public static boolean checkForDuplicateSchedulerOnUpdate(Long scheduleId,
            String givenScheduleName) {
        // Runs the same trimmed-name lookup as checkForDuplicateScheduler, narrowed by a second
        // condition on SCHEDULE_ID with scheduleId and comparator 1. Any remaining row makes the
        // result true, and errors yield false.
        boolean isDuplicate = false;
        DataObject dataObject = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
            sq.addSelectColumn(new Column("Schedule", "*"));
            Criteria criteria = new Criteria(new Column("Schedule",
                    "SCHEDULE_NAME"), givenScheduleName.trim(), 0);
            criteria = criteria.and(new Criteria(new Column("Schedule",
                    "SCHEDULE_ID"), scheduleId, 1));
            sq.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                isDuplicate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDuplicate;
    }

	/**
	 * Syncs a schedule's ADSMAuditTechnicians rows with selectedHDT in one update: pairs already
	 * stored are left alone, new pairs are added, and stored pairs that are no longer selected are
	 * deleted. Selected entries carry TECHNICIAN_TYPE and ID, stored rows TECHNICIAN_TYPE and
	 * TECHNICIAN_ID. For example, stored {(1,5),(2,7)} with selected {(1,5),(1,9)} adds (1,9),
	 * deletes (2,7) and keeps (1,5).
	 */
	public static void addHDTforScheduler(Long scheduleId,ArrayList<Hashtable<String, Object>> selectedHDT) 
	{
		try 
		{
			ArrayList existingHDT = new ArrayList();
			Criteria criteria = new Criteria(new Column("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAuditTechnicians", criteria);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("ADSMAuditTechnicians");
				while (iterator.hasNext())
				{
					Hashtable<String, Object> ids = new Hashtable<String, Object>();
					Row row = (Row) iterator.next();
					ids.put("TECHNICIAN_TYPE",(Integer) row.get("TECHNICIAN_TYPE"));
					ids.put("TECHNICIAN_ID",(Long) row.get("TECHNICIAN_ID"));
					existingHDT.add(ids);
				}
			}
			// Each match is removed from existingHDT, so what is left afterwards is exactly the
			// set to delete. A pair listed twice in selectedHDT matches only once, and its second
			// copy is added as a new row.
			for (int i = 0; i < selectedHDT.size(); i++)
			{
				Hashtable selectedHDTAndType = (Hashtable) selectedHDT.get(i);
				Integer technicianType = (Integer)selectedHDTAndType.get("TECHNICIAN_TYPE");
				Long id = (Long)selectedHDTAndType.get("ID");
				Boolean isExists = false;
				for (int j = 0; j < existingHDT.size(); j++)
				{
					Hashtable existingIds = (Hashtable)existingHDT.get(j);
					// equals is type-sensitive: TECHNICIAN_TYPE must be an Integer and ID a Long
					// in selectedHDT, matching the types read from the rows, or no pair ever
					// matches.
					if(existingIds.get("TECHNICIAN_TYPE").equals(technicianType) && existingIds.get("TECHNICIAN_ID").equals(id))
					{
						isExists = true;
						existingHDT.remove(j);
						j--;
						break;
					}
				}
				if(!isExists)
				{
					Row row = new Row("ADSMAuditTechnicians");
					row.set("SCHEDULE_ID",scheduleId);
					row.set("TECHNICIAN_ID",id);
					row.set("TECHNICIAN_TYPE",technicianType);
					dataObject.addRow(row);
				}
			}
			// Technicians still left here are no longer selected and get removed
			for (int i = 0; i < existingHDT.size(); i++)
			{
				Hashtable dTech = (Hashtable)existingHDT.get(i);
				Criteria crit = new Criteria(new Column("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, 0);		
				crit =  crit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_ID"), dTech.get("TECHNICIAN_ID"), 0));
				crit =  crit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_TYPE"), dTech.get("TECHNICIAN_TYPE"), 0));
				dataObject.deleteRows("ADSMAuditTechnicians", crit);
			}
			// Additions and deletions are applied together by this single update of the DataObject
			// that was read at the start.
			CommonUtil.getPersistence().update(dataObject);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the time fields of the scheduler form and returns a HashMap with scheduleType, hours,
	 * minutes, day, date and timeSummary, the last being the time JSON as text. For custom
	 * schedules it also fills the caller's customProp with the repeat settings and delegates the
	 * JSON to SchedulerInputsHandler.getTimeString. If reading any field throws, the exception is
	 * printed and the map comes back empty.
	 */
	public static HashMap getScheduleTimeSummary(org.apache.struts.validator.DynaValidatorForm bean,AdventNetResourceBundle rb, Hashtable customProp) { 
		int day = 0, date = 0, hours = 0, minutes = 0;
		String scheduleType = (String)bean.get("repSchedule");
		String timeSummary = null;
		HashMap timeValues = new HashMap();
		JSONObject time = new JSONObject();
		JSONArray timeArray = new JSONArray();
		try {
			// Form fields are reused across types: dailysel1 is the hour (or the hourly repeat
			// count), dailysel2 the minute, weeklysel1 the weekday from 1 to 7, and monthsel1 the
			// day of the month. Daily at 9:05 gives {daily key: ["09","05"]}.
			if (scheduleType.equalsIgnoreCase("daily")) {
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				timeArray.put(formatNumber(hours, 2));
				timeArray.put(formatNumber(minutes, 2));
				time.put("client.reports.SchedulerAction.daily",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("weekly")) {
				String[] weekDays = { "admp.common.days.sunday",//NO I18N
						"admp.common.days.monday",
						"admp.common.days.tuesday",
						"admp.common.days.wednesday",
						"admp.common.days.thursday",
						"admp.common.days.friday",
						"admp.common.days.saturday" };
				day = (Integer) bean.get("weeklysel1");
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				timeArray.put(weekDays[(day-1)]);
				timeArray.put(formatNumber(hours, 2));
				timeArray.put(formatNumber(minutes, 2));
				time.put("client.reports.SchedulerAction.weekly_on",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("monthly")) {
				date = (Integer) bean.get("monthsel1");
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				timeArray.put(date);
				timeArray.put(formatNumber(hours, 2));
				timeArray.put(formatNumber(minutes, 2));
				time.put("client.reports.SchedulerAction.monthly_on",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("hourly")) {
				hours = (Integer) bean.get("dailysel1");
				timeArray.put(hours);
				time.put("client.reports.SchedulerAction.for_each",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("Custom")) {
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				String startingDate = (String)bean.get("startDate");
				String freqType	= (String) bean.get("frequency");
				String repType	= (String) bean.get("repeatType");
				// When frequency is repnone, it replaces the form's repeatType, so a one-off
				// custom schedule is summarised with the repnone pattern whatever repeat type the
				// form last held.
				if (freqType.equals("repnone")) {
					repType = freqType;
				}
				int repInterval	= (Integer)bean.get("repeatInterval");
				String monthdaydate	= (String)bean.get("monthdaydate");
				// Only the fields for the chosen month mode are copied: "date" stores dayofmonth,
				// "day" stores weekofmonth and dayofweek, and any other value stores neither.
				if (monthdaydate.equalsIgnoreCase("date")) {
					customProp.put("dayofmonth", bean.get("monthsel2"));	//NO I18N
				} else if (monthdaydate.equalsIgnoreCase("day")) {
					customProp.put("weekofmonth", bean.get("weekofmonth"));	//NO I18N
					customProp.put("dayofweek", bean.get("weeklysel2"));	//NO I18N
				}
				customProp.put("monthdaydate", monthdaydate);	//NO I18N
				customProp.put("repType", repType);				//NO I18N
				customProp.put("skipFrequency", repInterval);	//NO I18N
				customProp.put("selectedDays", bean.get("selectedDayValues"));	//NO I18N
				customProp.put("selectedMonths", bean.get("selectedMonthValues"));	//NO I18N
				customProp.put("startingDate", startingDate);	//NO I18N
				time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate,hours,minutes,(String)bean.get("selectedDayValues"),(String) bean.get("monthdaydate"),(Integer) bean.get("monthsel2"),(Integer) bean.get("weekofmonth"),(Integer) bean.get("weeklysel2"),(String) bean.get("selectedMonthValues"), rb);
			}
			// day and date stay 0 for types that do not set them, and for hourly schedules hours
			// holds the repeat count.
			timeSummary = time.toString();
			timeValues.put("scheduleType",scheduleType);
			timeValues.put("hours",hours);
			timeValues.put("minutes",minutes);
			timeValues.put("day",day);
			timeValues.put("date",date);
			timeValues.put("timeSummary",timeSummary);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return timeValues;
	}

	 /**
	  * Pads an int to at least numOfDigits integer digits using NumberFormat in the default
	  * locale, so formatNumber(7, 2) is "07" and formatNumber(12, 2) is "12". Because the format
	  * depends on the locale, large values get grouping separators, and some locales use other
	  * digit characters.
	  */
	 public static String formatNumber (int valuleToBeFormat, int numOfDigits ) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumIntegerDigits(numOfDigits);
		String formatString = numberFormat.format(valuleToBeFormat);
		return formatString;
	}

	 /**
	  * Fills the scheduler form from a stored schedule, the reverse of getScheduleTimeSummary.
	  * scheduleType names the stored frequency, and custom tells whether the form should show the
	  * custom editor. The first Hashtable from SchedulerUtil.getScheduleTimeDetails supplies the
	  * values, so that list must not be empty.
	  */
	 public static void setValues(String scheduleType,Long schedule_id,boolean custom,DynaValidatorForm bean){
		ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType,schedule_id);
		Hashtable hash = (Hashtable) timeDetails.get(0);
		
		// Hourly schedules are read from TIME_PERIOD rather than from an execution time, so they
		// skip the EXECUTION_TIME parsing in the other branch.
		if (scheduleType.equalsIgnoreCase("hourly")) {
			String UNIT_OF_TIME = (String)hash.get("UNIT_OF_TIME");
			Long TIME_PERIOD = (Long)hash.get("TIME_PERIOD");
			// A custom hourly schedule is shown as a minute repeat: TIME_PERIOD becomes
			// repeatInterval, and the start date, hours and minutes come from the detail map.
			if (custom) {
				bean.set("repeatInterval",TIME_PERIOD.intValue());
				bean.set("startDate",(String)hash.get("startDate"));
				bean.set("dailysel1",(Integer)hash.get("hours"));
				bean.set("dailysel2",(Integer)hash.get("minutes"));
				bean.set("repeatType","repminutes");
				bean.set("frequency","repeat");
				bean.set("repSchedule","custom");
			} else {
				bean.set("dailysel1",TIME_PERIOD.intValue());
				bean.set("repSchedule","hourly");
			}
		} else {	
			// Non-hourly types read EXECUTION_TIME as text; "09:05:00" yields hrs "09" and mns
			// "05", which are parsed to 9 and 5. The text needs two colons for the minute slice to
			// land correctly.
			Integer startDate = (Integer) hash.get("DATE_OF_MONTH");
			Integer startMonth = (Integer) hash.get("MONTH_OF_YEAR");
			Integer startYear = (Integer) hash.get("YEAR_OF_DECADE");
			Integer skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
			String executionTime = (String) hash.get("EXECUTION_TIME");
			// Execution time is "hh:mm:ss"; 58 is ':'
			String hrs = executionTime.substring(0,executionTime.indexOf(58));
			String mns = executionTime.substring(executionTime.indexOf(58)+1,executionTime.lastIndexOf(58));
			Integer hours = Integer.parseInt(hrs);
			Integer minutes = Integer.parseInt(mns);
			bean.set("dailysel1",hours);
			bean.set("dailysel2",minutes);
			
			// Daily custom schedules only set the repeat type and frequency here; the interval,
			// start date and repSchedule are set in the shared custom block at the end.
			if(scheduleType.equalsIgnoreCase("Daily")){
				if (custom) {
					bean.set("repeatType","repdays");
					bean.set("frequency","repeat");
				} else {
					bean.set("repSchedule","daily");
				}
			} else if (scheduleType.equalsIgnoreCase("Weekly")) {
				if (custom) {
					// Custom weekly schedules store their weekdays as an int[]. {2,4} becomes "[2,
					// 4]" and then "2,4", the comma list that getTimeString and the form use.
					int[] daysOfWeek	=	(int[])hash.get("DAYS_OF_WEEK");
					Integer seldayval[]	=	new Integer[daysOfWeek.length];
					for (int i=0;i<daysOfWeek.length;i++) {
						seldayval[i]	=	daysOfWeek[i];
					}
					String selDayVal	=	Arrays.toString(seldayval);
					selDayVal					=	selDayVal.replaceAll(", ", ",").replace("[","").replace("]","");
					bean.set("selectedDayValues",selDayVal);
					bean.set("repeatType","repweeks");
					bean.set("frequency","repeat");
				} else {
					// days maps 1..7 onto itself, so weeklysel1 receives DAY_OF_WEEK unchanged; a
					// value outside 1..7 throws.
					Integer[] days	=	{1,2,3,4,5,6,7};
					Integer DAY_OF_WEEK	=	(Integer)hash.get("DAY_OF_WEEK");
					bean.set("weeklysel1",days[DAY_OF_WEEK.intValue()-1]);
					bean.set("repSchedule","weekly");
				}
			} else if (scheduleType.equalsIgnoreCase("Monthly")) {
				Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
				if (custom) {
					// Custom monthly schedules show a start day of 1 instead of the stored date.
					startDate	=	1;
					// A DATE_OF_MONTH of -1 selects the weekday form: the stored week of the month
					// and the first entry of DAYS_OF_WEEK are shown instead of a date.
					if (DATE_OF_MONTH.intValue()!=(Integer)(-1)) {
						bean.set("monthsel2",DATE_OF_MONTH);
						bean.set("monthdaydate","date");
					} else {
						int[] daysOfWeek	=	(int[])hash.get("DAYS_OF_WEEK");
						Long weekOfMonth	=	(Long)hash.get("WEEK_OF_MONTH");
						bean.set("weekofmonth",weekOfMonth.intValue());
						bean.set("weeklysel2",daysOfWeek[0]);
						bean.set("monthdaydate","day");
					}
					bean.set("repeatType","repmonths");
					bean.set("frequency","repeat");
				} else {
					bean.set("monthsel1",DATE_OF_MONTH);
					bean.set("repSchedule","monthly");
				}
			} else if (scheduleType.equalsIgnoreCase("Yearly")) {
				// Yearly schedules set the custom repeat fields whatever custom is, with the start
				// month and day reset to 1; repSchedule is switched to custom only when custom is
				// true.
				startMonth	=	1;
				startDate	=	1;
				int[] months = (int[])hash.get("MONTHS");
				Integer selmonthval[]	=	new Integer[months.length];
				for (int i=0;i<months.length;i++) {
					// MONTHS are stored counting from 0 while the form counts from 1, so {0,5}
					// becomes "1,6", January and June.
					selmonthval[i]	=	months[i]+1;
				}
				String selMonthVal	=	Arrays.toString(selmonthval);
				selMonthVal					=	selMonthVal.replaceAll(", ", ",").replace("[","").replace("]","");
				bean.set("selectedMonthValues",selMonthVal);
				bean.set("repeatType","repyears");
				bean.set("frequency","repeat");
				Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
				if (DATE_OF_MONTH.intValue()!=(Integer)(-1)) {
					bean.set("monthsel2",DATE_OF_MONTH);
					bean.set("monthdaydate","date");
				} else {
					int[] daysOfWeek	=	(int[])hash.get("DAYS_OF_WEEK");
					Long weekOfMonth	=	(Long)hash.get("WEEK_OF_MONTH");
					bean.set("weekofmonth",weekOfMonth.intValue());
					bean.set("weeklysel2",daysOfWeek[0]);
					bean.set("monthdaydate","day");
				}
			} else if (scheduleType.equalsIgnoreCase("None")) {
				bean.set("frequency","repnone");
			}
			// repeatInterval is SKIP_FREQUENCY + 1, so a stored skip of 0 shows as every 1 period.
			// The start date is joined as year-month-day without zero padding, so year Y with
			// month 3 and day 1 gives "Y-3-1".
			if (custom) {
				String dateStr	=	startYear.toString()+"-"+startMonth.toString()+"-"+startDate.toString();				//NO I18N	
				bean.set("repeatInterval",skipFrequency.intValue()+1);
				bean.set("startDate",dateStr);
				bean.set("repSchedule","custom");			//NO I18N
			}
	    }
	}

    /**
     * Builds the advanced scheduler listing, including filtering, searching, and the
     * per-row report and file details.
     */
    public static JSONObject getAdvSchedulerList(final HttpServletRequest request,final JSONObject reqParams,ArrayList viewColumnList,final Long loginId,final AdventNetResourceBundle rb){
        // The response holds resultLists, one JSON object per page row, and counts, the total
        // number of matching rows. reqParams must carry startIndex, range, isNavigate and
        // filterValue; sortingOrder, sortCol and searchProp are optional. An error inside the row
        // loop is printed, and the rows built so far are kept.
        final JSONObject responseObj =new JSONObject();
        try{
            final Integer startIndex = reqParams.getInt("startIndex");
            final Integer range = reqParams.getInt("range");
            final boolean isNavigate = (Boolean) reqParams.get("isNavigate");
            // When the user paged by hand, the chosen range is stored as this login's default for
            // the AdvScheduleReports view.
            if(isNavigate){
                NavigateRangeUtil.setDefaultRange("AdvScheduleReports",reqParams.getInt("range"),loginId);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAdvancedScheduler"));
            final SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ADSMAdvancedScheduler"));
            // The defaults are CREATED_TIME with false as the order flag. Sorting by SCHEDULE_TIME
            // uses TASK_INPUT, which is joined only when SCHEDULE_TIME is among the view columns,
            // so that sort needs the column in the view.
            final Boolean ascending = reqParams.has("sortingOrder")?(Boolean)reqParams.get("sortingOrder"):false;
            final String sortColumn = reqParams.has("sortCol")?(String)reqParams.get("sortCol"):"CREATED_TIME";
            if(sortColumn.equalsIgnoreCase("SCHEDULE_TIME")){
                query.addSortColumn(new SortColumn(Column.getColumn("TASK_INPUT",sortColumn),ascending));
            }
            else{
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMAdvancedScheduler",sortColumn),ascending));
            }
            // These columns are selected whatever the view shows, because the row loop reads them
            // for the ids, ownership, report id, CVC data and attachment type.
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","ADMP_SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","SCHEDULER_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","REPORT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","CVC_DATA_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler","ATTACHMENT_TYPE"));;
            for(int i=0;i<viewColumnList.size();i++){
                final HashMap details = (HashMap)viewColumnList.get(i);
                final String columnName = (String)details.get("COLUMN_NAME");  
                // These four are not added from ADSMAdvancedScheduler here: LOGIN_ID is already
                // selected above and is shown through the owners map, DOMAIN_NAME and
                // EMAIL_Address are computed per row, and SCHEDULE_TIME comes from TASK_INPUT.
                if(!(columnName.equalsIgnoreCase("DOMAIN_NAME"))&&!(columnName.equalsIgnoreCase("EMAIL_Address"))&&!(columnName.equalsIgnoreCase("LOGIN_ID"))&&!(columnName.equalsIgnoreCase("SCHEDULE_TIME"))){
                    query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", columnName));
                }
                if(columnName.equalsIgnoreCase("SCHEDULE_TIME")){
                    query.addJoin(new Join("ADSMAdvancedScheduler","TASK_INPUT",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
                    query.addSelectColumn(Column.getColumn("TASK_INPUT","SCHEDULE_TIME"));
                }
            }
            // The page range is set on the main query only; countQuery has none.
            query.setRange(new Range(startIndex,range));
            Criteria criteria =null;
            // filterValue, matched ignoring case, picks one extra restriction: own schedules,
            // schedules shared by this login, schedules shared with it, or Scheduled_Task
            // ADMIN_STATUS compared with 3 (comparator 0 for Enabled, 1 for Disabled). Any other
            // value adds nothing beyond visibility.
            String filterVal = reqParams.get("filterValue").toString();
            if(filterVal.equalsIgnoreCase("Created By me")){
                criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginId,0);
            }else if(filterVal.equalsIgnoreCase("Shared By me")){
                ArrayList sharedByMeSheduleList = SchedulerUtil.getSharedByMeScheduleList(loginId);
                Long[] sharedByMeSheduleArray = new Long [sharedByMeSheduleList.size()];
                sharedByMeSheduleArray = (Long[])(Long[])sharedByMeSheduleList.toArray(sharedByMeSheduleArray);
                criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"),sharedByMeSheduleArray,8);
            }else if(filterVal.equalsIgnoreCase("Shared For me")){
                ArrayList sharedForMeSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
                Long[] sharedForMeSheduleArray = new Long [sharedForMeSheduleList.size()];
                sharedForMeSheduleArray = (Long[])(Long[])sharedForMeSheduleList.toArray(sharedForMeSheduleArray);
                criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"),sharedForMeSheduleArray,8);
            }else if(filterVal.equalsIgnoreCase("Enabled")){
                criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"),3,0);
                // The Scheduled_Task join is added to both queries so that the count query can
                // evaluate the same ADMIN_STATUS condition.
                query.addJoin(new Join("ADSMAdvancedScheduler","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
                countQuery.addJoin(new Join("ADSMAdvancedScheduler","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            }else if(filterVal.equalsIgnoreCase("Disabled")){
                criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"),3,1);
                query.addJoin(new Join("ADSMAdvancedScheduler","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
                countQuery.addJoin(new Join("ADSMAdvancedScheduler","Scheduled_Task",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
            }
            
            Criteria loginIdCriteria = null;
            // Visibility: login 1 takes a LOGIN_ID criterion against null, and any other login
            // sees schedules it owns or that are shared with it. This is ANDed with the filter, so
            // a filter never widens what a login can see.
            if(loginId == 1){
                loginIdCriteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),null,1);
            }
            else{
                loginIdCriteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginId,0);
                ArrayList sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
                Long[] sharedSheduleArray = new Long [sharedSheduleList.size()];
                sharedSheduleArray = (Long[])(Long[])sharedSheduleList.toArray(sharedSheduleArray);
                loginIdCriteria = loginIdCriteria.or(new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULE_ID"),sharedSheduleArray,8));
            }
            if(criteria != null ){
                criteria = criteria.and(loginIdCriteria);
            }else{
                criteria = loginIdCriteria;
            }
            query.setCriteria(criteria);

            Criteria crit = null;
            // For Enabled and Disabled, the owners lookup gets only the visibility criterion,
            // since the combined one refers to Scheduled_Task; other filters pass the combined
            // criterion.
            if(filterVal.equalsIgnoreCase("Disabled") || filterVal.equalsIgnoreCase("Enabled")){
            crit = loginIdCriteria;
            }
            else{
                crit = criteria;
            }
            final Hashtable schedulerIdVsOwnersMap = SchedulerUtil.getSchedulerOwners("ADSMAdvancedScheduler","LOGIN_ID",crit);
            Criteria searchcrit = null;
            // Search terms from searchProp are ANDed into searchcrit, which is then ANDed onto the
            // combined criterion.
            if(reqParams.has("searchProp")){
                JSONObject searchObj = reqParams.getJSONObject("searchProp");
                // A specific domain matches either a CVC domain selection with that default naming
                // context or a custom-report domain mapping with that name. The
                // CVCDomainSelectData join is added even for All Domains or an empty value, which
                // add no condition.
                if(searchObj.has("DOMAIN_NAME")){
                    String value = searchObj.getString("DOMAIN_NAME");
                    if(!value.equals("All Domains")&&!value.equals("")){
                        String domainDN = DomainUtil.getDefaultNamingContext(value);
                        searchcrit = new Criteria(Column.getColumn("CVCDomainSelectData","DEFAULT_NAMING_CONTEXT"),domainDN,0);
                        searchcrit = searchcrit.or(new Criteria(Column.getColumn("ADSMCRDomainMapping","DOMAIN_NAME"),value,0));
                        query.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("ADSMCRDomainMapping"), new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));
                        countQuery.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("ADSMCRDomainMapping"), new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));
                    }
                    query.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("CVCDomainSelectData"), new String[]{"CVC_DATA_ID"},new String[]{"CVC_DATA_ID"}, 1));
                    countQuery.addJoin(new Join(Table.getTable("ADSMAdvancedScheduler"),Table.getTable("CVCDomainSelectData"), new String[]{"CVC_DATA_ID"},new String[]{"CVC_DATA_ID"}, 1));
                }
                if(searchObj.has("SCHEDULER_NAME")){
                    String value = searchObj.getString("SCHEDULER_NAME");
                    if(value!=null && value.length()>0){
                        if(searchcrit==null){
                            // Text searches wrap the value in * on both sides with comparator 2,
                            // so "week" becomes "*week*".
                            searchcrit = new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULER_NAME"),"*"+value+"*",2);
                        }
                        else{
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMAdvancedScheduler","SCHEDULER_NAME"),"*"+value+"*",2));
                        }
                    }
                }
                if(searchObj.has("LOGIN_ID")){
                    String value = searchObj.getString("LOGIN_ID");
                    // A LOGIN_ID search is the text of a JSON array of string ids, so ["3","7"]
                    // becomes {3L,7L}; numeric elements fail the String cast.
                    JSONArray loginIdArray = new JSONArray(value);
                    Long[] loginIDArray = new Long[loginIdArray.length()];
                    for(int i=0;i<loginIdArray.length();i++){
                        loginIDArray[i]=Long.parseLong((String)loginIdArray.get(i));
                    }
                    if(searchcrit==null){
                        searchcrit = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginIDArray,8);
                    }
                    else{
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginIDArray,8));
                    }
                }
                if(searchObj.has("EMAIL_Address")){
                    String value = searchObj.getString("EMAIL_Address");
                    if(searchcrit==null){
                        searchcrit = new Criteria(Column.getColumn("AdvancedSchedulerNotifyIds","MAIL_ID"),"*"+value+"*",2);
                    }
                    else{
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("AdvancedSchedulerNotifyIds","MAIL_ID"),"*"+value+"*",2));
                    }
                    // Mail search joins AdvancedSchedulerNotifyIds on ADMP_SCHEDULE_ID, the key
                    // addNotificationIDs writes, in both queries.
                    query.addJoin(new Join("ADSMAdvancedScheduler","AdvancedSchedulerNotifyIds",new String[]{"ADMP_SCHEDULE_ID"},new String[]{"ADMP_SCHEDULE_ID"},2));
                    countQuery.addJoin(new Join("ADSMAdvancedScheduler","AdvancedSchedulerNotifyIds",new String[]{"ADMP_SCHEDULE_ID"},new String[]{"ADMP_SCHEDULE_ID"},2));
                }
                // Other searchable view columns are matched against their own TABLE_NAME column
                // with the same wildcard rule; the three special columns named in the check are
                // handled above.
                for(int index=0;index<viewColumnList.size();index++){
                    final HashMap prop=(HashMap)viewColumnList.get(index);
                    final String colName = (String)prop.get("COLUMN_NAME");
                    final String tableName = (String)prop.get("TABLE_NAME");
                    if(searchObj.has(colName) && !colName.equals("DOMAIN_NAME") && !colName.equals("LOGIN_ID") && !colName.equals("EMAIL_Address")){
                        String value = searchObj.getString(colName);
                        if(value!=null && value.length()>0){
                            if(searchcrit==null){
                                searchcrit = new Criteria(Column.getColumn(tableName,colName),"*"+value+"*",2);
                            }
                            else{
                                searchcrit = searchcrit.and(new Criteria(Column.getColumn(tableName,colName),"*"+value+"*",2));
                            }
                        }
                    }

                }
            }
            
            // criteria is non-null here because it holds at least the visibility criterion, so the
            // search terms are ANDed onto it, and the count query later reuses this final
            // criterion.
            if(criteria!= null){
                criteria = criteria.and(searchcrit);
            }

            query.setCriteria(criteria);
            DataSet dataSet=null;
            Connection connection=null;
            final JSONArray resultLists = new JSONArray();
            try{
                // SchedulerRunNowObject supplies the run-now state for each login and schedule:
                // the storage path, unique id and current status, used after the column values.
                SchedulerRunNowObject runNowObj  = SchedulerRunNowObject.getInstance();
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query,connection);
                while (dataSet.next())
                {
                    final JSONObject rowObj = new JSONObject();   
                    final Long schedulerId = (Long)dataSet.getValue("SCHEDULE_ID");
                    String attachmentType=(String)dataSet.getValue("ATTACHMENT_TYPE");
                    Long createdBy = (Long)dataSet.getValue("LOGIN_ID");
                    rowObj.put("createdBy",createdBy);
                    String modifyScheduler="false";
                    // The admin login or the schedule's creator may modify it. For anyone else,
                    // delete, enable/disable and share are blocked, and edit is blocked unless
                    // isSchedulerEditableForHDT allows it.
                    if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy)){
                        modifyScheduler="true";
                    }
                    // getSchedulerStatus is called with the schedule name; a result of
                    // DEACTIVATED, ignoring case, marks the row disabled, and any other value
                    // marks it enabled.
                    final String status = SchedulerUtil.getSchedulerStatus(dataSet.getValue("SCHEDULER_NAME").toString());    
                    if(status.equalsIgnoreCase("DEACTIVATED")) {
                        rowObj.put("IS_ENABLED" , false);
                    }
                    else {
                        rowObj.put("IS_ENABLED" , true);
                    }
                    if(modifyScheduler.equals("false")){
                        if(!(SchedulerUtil.isSchedulerEditableForHDT(schedulerId,loginId))){
                            rowObj.put("editNotAllowed",true);
                        }
                        rowObj.put("deleteNotAllowed",true);
                        rowObj.put("enabledisableNotAllowed",true);
                        rowObj.put("shareNotAllowed",true);
                    }
                    
                    // REPORT_ID is an Integer in the row and is converted to Long so it can equal
                    // the Long entries of O365_SCH_REPORT_ID. A request authorised for
                    // DelegationUtil.OMP_REPORT_ACTION_ID gets the error_migrated key instead of
                    // error_o365_migrated.
                    Long reportId = Long.valueOf((Integer)dataSet.getValue("REPORT_ID"));
                    
                    Boolean isO365Schedule = Arrays.asList(O365_SCH_REPORT_ID).contains(reportId);
                    if(isO365Schedule){
                        rowObj.put("o365NotAllowed", "admp.reports.sche_reports.statmsg.error_o365_migrated");
                        if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.OMP_REPORT_ACTION_ID)){
                            rowObj.put("o365NotAllowed", "admp.reports.sche_reports.statmsg.error_migrated");
                        }
                    }


                    final String name = (String)dataSet.getValue("SCHEDULER_NAME");
                    rowObj.put("SCHEDULER_NAME",name);
                    rowObj.put("SCHEDULE_ID",schedulerId);
                    rowObj.put("uniqueId",schedulerId);
                    rowObj.put("attachementType", attachmentType);
                    for(int i=0;i<viewColumnList.size();i++){
                        final HashMap details = (HashMap)viewColumnList.get(i);
                        final String columnName = (String)details.get("COLUMN_NAME");  
                        // Mail ids are read under the row's ADMP_SCHEDULE_ID and shown as the
                        // list's bracketed toString text; an empty list shows "".
                        if(columnName.equals("EMAIL_Address")){
                            ArrayList mailIdList = AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long)dataSet.getValue("ADMP_SCHEDULE_ID"),false);
                            if(mailIdList.size() >0 ){
                                rowObj.put(columnName,mailIdList.toString());
                            }
                            else{
                                rowObj.put(columnName,"");
                            }
                        }
                        else if(columnName.equals("DOMAIN_NAME")){
                            // Domains come from the CVC selection when CVC_DATA_ID is not 0, and
                            // from the custom report's list otherwise. They are joined with ", ",
                            // so ["corp.example","hr.example"] gives "corp.example, hr.example".
                            // isMoreExists is false here, whereas the basic listing truncates long
                            // lists.
                            ArrayList domains = new ArrayList();
                            Long cvcDataId = (Long)dataSet.getValue("CVC_DATA_ID");
                            if(!cvcDataId.equals(Long.valueOf(0))){
                                domains = CVCDataUtil.getCVCSelectedDomain(cvcDataId);
                            }
                            else{
                                domains = CustomReportUtil.getDomainList((Integer)dataSet.getValue("REPORT_ID"));
                            }
                            final JSONObject colDetails = new JSONObject();
                            String str = "";
                            for(int ind=0;ind<domains.size();ind++){
                                if(str.equals("")){
                                    str=(String)domains.get(ind);
                                }
                                else{
                                    str=str+", "+(String)domains.get(ind);
                                }
                            }
                            colDetails.put("valueStr",str);
                            colDetails.put("isMoreExists",false);
                            rowObj.put(columnName, colDetails);
                        }
                        else if(columnName.equalsIgnoreCase("TIME")){
                            // The stored TIME text is first passed through rb.getString, and the
                            // result is parsed as time JSON by getTimeStringFromJson, so the
                            // lookup must yield that JSON.
                            String time = rb.getString(((String)dataSet.getValue(columnName)));
                            time = getTimeStringFromJson(time,rb);
                            rowObj.put(columnName,time);
                        }
                        else if(columnName.equalsIgnoreCase("LOGIN_ID")){
                            // The owner column shows the schedulerIdVsOwnersMap entry for the
                            // schedule rather than the raw LOGIN_ID.
                            rowObj.put(columnName,schedulerIdVsOwnersMap.get(schedulerId));
                        }
                        else if(columnName.equalsIgnoreCase("DESCRIPTION")){
                            rowObj.put(columnName,rb.getString(((String) dataSet.getValue(columnName))));
                        }
                        else if(columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME")){
                            // CREATION_TIME and MODIFIED_TIME are epoch milliseconds formatted for
                            // loginId by DateTimeUtil; a null value shows "-".
                            String timeValue = "-";
                            if (dataSet.getValue(columnName) != null) {
                                Long systemTime = ((Long) dataSet.getValue(columnName));
                                timeValue = DateTimeUtil.formatDate(systemTime, loginId);
                            }
                            rowObj.put(columnName,timeValue);
                        }
                        else if(columnName.equalsIgnoreCase("SCHEDULE_TIME")){
                            // The SCHEDULE_TIME text is split on whitespace into date and time,
                            // and the time is cut to its first five characters, so "<date>
                            // 14:30:00.0" shows "14:30" in the at pattern. The value must contain
                            // a whitespace-separated time part of at least five characters.
                            if (dataSet.getValue(columnName) != null) {
                                String datetime = dataSet.getValue(columnName).toString();
                                String date = datetime.split("\\s+")[0];
                                String time = datetime.split("\\s+")[1].substring(0, 5);
                                rowObj.put(columnName,MessageFormat.format(rb.getString("admp.reports.schedule_reports.scheduler.text.at"),date,time));
                            }
                            else{
                                rowObj.put(columnName,"-");
                            }
                        }
                    }
                    
                    
                    String reportDir = runNowObj.getSchedulerStoragePath(loginId,schedulerId);
                    Long uniqueId = runNowObj.getUniqueId(loginId,schedulerId) ;
                    String scheduleCurrStat = runNowObj.getSchedulerStatus(loginId,schedulerId); 
                    String loadingDivDisplay="display:none;";
                    // A PROCESSING run shows the loader span; the flag here is a CSS display value
                    // inserted into that span's style attribute.
                    if(scheduleCurrStat.equalsIgnoreCase("PROCESSING")) {
                        loadingDivDisplay="display:block;";
                    }
                    String statusMessage = "";
                    String href = "";
                    String displayStyle = "display:none;";
                    // The absolute path of server.dir/audit-data is used below to tell whether a
                    // local storage path lies under the server's audit-data folder.
                    String defaultPath= System.getProperty("server.dir")+ File.separator+"audit-data";
                    File file = new File(defaultPath);
                    String serverAbsolutePath = file.getAbsolutePath();
                    JSONArray reportFilesDetails = new JSONArray();
                    boolean reportAvailable=false;
                    // When dontCreateExtraFolder is set, the storage path is a list of report
                    // files joined by SchedulerUtil.FILE_LIST_SEPARATOR, or a zip. Otherwise it is
                    // a folder that may hold admp-reports.zip beside the report files.
                    boolean dontCreateExtraFolder = AdvancedSchedulerUtil.getDontCreateExtraFolder(schedulerId);
                    String schedulerZipFileName="";
                    
                    statusMessage=rb.getString("admp.reports.sche_reports.common.text.success");
                    // Only files with these extensions, compared in upper case, are listed in
                    // FILES.
                    final ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF","HTML","XLSX","CSV","CSVDE"));
                    String location = "";
                    // Paths that SmbjUtil accepts as UNC are read over SMB, and other non-empty
                    // paths are treated as local in the next branch. An empty path skips both
                    // branches and leaves FILES empty.
                    if(!reportDir.equals("") && reportDir != null && SmbjUtil.isValidUNCPath(reportDir,true)){ 
                    	try{
                            // The URI constructor percent-encodes characters a path may not
                            // contain, turning a space into %20; the decoded form is retried when
                            // the encoded lookup finds nothing.
                            URI uri = new URI(null, null, reportDir, null, null);
                            reportDir = uri.toString();
                            DiskEntry diskEntry=null;
                            DiskEntry smbzipFile=null;
                            if(!dontCreateExtraFolder) {
                                schedulerZipFileName = "admp-reports.zip";
                                diskEntry = SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                smbzipFile = SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"),schedulerZipFileName,false,false);
                                if(diskEntry == null ) {
                                    reportDir = URLDecoder.decode(reportDir,"UTF-8");
                                    diskEntry = SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                }
                            }
                            else {
                                // The separator is prefixed with a backslash in the split so that
                                // a regex metacharacter is taken literally; only the first entry
                                // is used to locate the files.
                                String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);  
                                if(fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
                                    // If the first entry is a folder, its report files are listed
                                    // and the first file is opened; if it is a file, its parent
                                    // folder is listed. A first entry ending in .zip is opened as
                                    // the zip instead.
                                    if(SmbjUtil.isDirectory(fileList[0],null)) {
                                        reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0],types);
                                        
                                        if(!reportFilesDetails.isEmpty()) {
                                            String fullFilePath = reportFilesDetails.getJSONObject(0).getString("Link");
                                            diskEntry = (DiskEntry) SmbjUtil.getSmbJFile(fileList[0],fullFilePath,false,false);
                                        }
                                        else {
                                            diskEntry = null;
                                        }
                                        
                                    }
                                    else {
                                        String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
                                        reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath,types);
                                        if(!reportFilesDetails.isEmpty()) {
                                            diskEntry = (DiskEntry) SmbjUtil.getSmbJFile(fileList[0],"",false,false);
                                        }
                                        else {
                                            diskEntry = null;
                                        }
                                    }
                                    reportAvailable = true;
                                }
                                else {
                                    smbzipFile = (DiskEntry)SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"), "",false,false);
                                    
                                }
                            }
                            // In folder mode the files are listed from the folder entry's UNC
                            // path, and the report counts as available once at least one file is
                            // found.
                            if(diskEntry != null && !dontCreateExtraFolder ) {
                            	reportFilesDetails = SmbjUtil.getSmbFilesInFolder(diskEntry.getUncPath(), types); 
                            	if(reportFilesDetails.length() >= 1)
                            	{
                                    reportAvailable = true;
                            	}
                            }
                            // An existing zip becomes a download link with forward slashes, so
                            // \\srv\share\run\admp-reports.zip becomes
                            // //srv/share/run/admp-reports.zip, and the status span and link are
                            // made visible.
                            if (smbzipFile != null ) 
                            {
                                String zipLink = smbzipFile.getUncPath();
                                zipLink = zipLink.replace("\\","/");
                                href = "javascript:safeDownloadAttachment('"+zipLink+"')";
                                displayStyle  =  "";
                            }
                            String cannonialPath = "";
                            // Loc is the folder's UNC path in folder mode, or the parent of the
                            // opened file in file-list mode; it gets a trailing backslash here and
                            // forward slashes when it is emitted.
                            if(!dontCreateExtraFolder) {
                                cannonialPath = diskEntry.getUncPath();
                            }
                            else if(diskEntry != null){
                                String parentPath  = diskEntry.getUncPath();
                                cannonialPath = parentPath.substring(0,parentPath.lastIndexOf("\\"));
                            }
                            if(!cannonialPath.isEmpty() && !cannonialPath.endsWith("\\")) {
                                cannonialPath=cannonialPath+"\\";
                            }
                            // Both SMB entries are closed once their paths have been read.
                            if(diskEntry != null) {diskEntry.close();}
                            if(smbzipFile != null) {smbzipFile.close();}
                            location = cannonialPath;
                        } catch(Exception e){
                    		System.out.println(e.getMessage());
                    	}
                    }
                    else if(!reportDir.equals("") && reportDir != null)
                    {
                        if(!dontCreateExtraFolder) { 
                            String pathArray[] = reportDir.split("audit-data") ;
                            schedulerZipFileName="admp-reports.zip";
                            // A path under the server's audit-data folder is rewritten as a
                            // relative audit-data path with forward slashes, later resolved
                            // against product.home; for example <server>\audit-data\run1 becomes
                            // audit-data/run1/. Other paths keep their absolute form, with each
                            // backslash doubled.
                            if( pathArray.length > 1 && reportDir.startsWith(serverAbsolutePath) ){
                                reportDir="audit-data"+pathArray[pathArray.length-1]+File.separator;
                                reportDir = reportDir.replace("\\","/");
                            }
                            else{
                                reportDir = reportDir+File.separator ;
                                reportDir = reportDir.replace("\\","\\\\");
                            }
                        }
                        else {
                            reportDir = reportDir.replace("\\","\\\\");
                        }
                        URI uri = new URI(null, null, reportDir, null, null);
                        reportDir = uri.toString();
                        // URI leaves ';' unencoded because it is a legal URI character, so it is
                        // encoded by hand to %3B; URLDecoder turns it back into ';' wherever the
                        // file is opened.
                        reportDir=reportDir.replace(";","%3B");
                        File zipFile = null;
                        // Relative audit-data paths resolve under product.home, and
                        // admp-reports.zip is expected inside that folder.
                        if(reportDir!=null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder)
                        {
                            file=new File(System.getProperty("product.home")+File.separator+reportDir);
                            zipFile=new File(System.getProperty("product.home")+File.separator+reportDir+schedulerZipFileName); 
                        }
                        else if(reportDir!=null){
                            // An absolute folder is tried first in encoded form and, if that does
                            // not exist, in decoded form; in this branch the zip is checked in
                            // decoded form.
                            if(!dontCreateExtraFolder) { 
                                file=new File(reportDir);
                                zipFile=new File(URLDecoder.decode(reportDir, "UTF-8")+schedulerZipFileName);
                                if(!file.exists()){
                                reportDir=URLDecoder.decode(reportDir,"UTF-8");
                                file=new File(reportDir);
                                }
                            }
                            else {
                                // In file-list mode the folder shown as Loc is the parent of the
                                // first listed file, and the files themselves come from
                                // getFilesFromFileList; a first entry ending in zip is checked as
                                // a zip instead.
                                String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
                                file=new File(fileList[0]).getParentFile();
                                if(fileList.length >= 1 && !fileList[0].endsWith("zip") ) {
                                    reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir, "UTF-8"),types);
                                    reportAvailable = true;
                                }
                                else {
                                    zipFile=new File(URLDecoder.decode(reportDir, "UTF-8")+schedulerZipFileName);
                                }
                            }
                        }
                        // In folder mode an existing folder is listed and the report counted as
                        // available even when it holds no matching files; in that case Loc is
                        // still left empty because FILES has length 0.
                        if(file != null && file.exists() && !dontCreateExtraFolder){
                            reportFilesDetails = getFilesInFolder(file.toString(),types);
                            reportAvailable = true;
                        }
                        if(zipFile!=null && zipFile.exists()){
                            href = "javascript:safeDownloadAttachment('"+reportDir+schedulerZipFileName+"')";
                            displayStyle = "";
                        }
                    }
                    // The run-now HTML holds a status span, the download link and a loader span,
                    // with their ids suffixed by the schedule id.
                    String runNowHtml= "&nbsp;<span id='stat_"+schedulerId+"' style='"+displayStyle+"'>"+statusMessage+"</span>&nbsp;<a class='greenlinktxt' download=\"admp-reports.zip\"";
                    runNowHtml = runNowHtml+" href=\""+href+"\" id=\"link_"+schedulerId+"\" style='"+displayStyle+"'>"+rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details")+"</a><span class='flRight admp-mr-5' style='width:30;"+loadingDivDisplay+"' id=\"loadingDiv_"+schedulerId+"\"> <img src='/emberapp/assets/images/loader-16.gif' /></span>";
                    rowObj.put("isRunNowHtml",runNowHtml);

                    // Loc is the SMB location when one was computed and the local folder path with
                    // a trailing separator otherwise, both with forward slashes. Without files,
                    // Loc is empty and FILES carries the empty or collected array.
                    if(reportAvailable && reportFilesDetails.length() > 0){
                        if(!location.isEmpty()) {
                            rowObj.put("Loc", location.replace("\\", "/"));
                        }
                        else {
                            rowObj.put("Loc", (file.toString() + File.separator).replace("\\", "/"));
                        }
                        rowObj.put("FILES",reportFilesDetails);
                    }
                    else {
                        rowObj.put("Loc", "");
                        rowObj.put("FILES", reportFilesDetails);
                    }
                    // ID is uniqueId_ followed by the run-now unique id, not by the schedule id.
                    rowObj.put("ID","uniqueId_"+uniqueId);
                    resultLists.put(rowObj);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                // The data set and connection are released in finally, whether or not a row
                // failed.
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }

            responseObj.put("resultLists",resultLists);

            countQuery.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID").count());
            // The count query reuses the final criteria, including the search terms, so the total
            // matches the filtered rows. Its joins are added by hand, though: the domain,
            // notify-id and Scheduled_Task joins are mirrored, but not the TASK_INPUT join that
            // the main query has.
            countQuery.setCriteria(criteria);
            responseObj.put("counts",DBUtil.getCount(countQuery));
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return responseObj;
    }

    /**
     * Pages the Schedule_Audit runs of the advanced schedules loginId can see. totalColumnList
     * decides which columns are selected and viewColumnList which are emitted per row, so every
     * view column read from the data set must also be in totalColumnList, and AUDIT_ID and
     * SCHEDULE_ID are read for every row. The response holds resultLists and counts.
     */
    public static JSONObject getAdvSchedulerHistoryList(JSONObject reqParams, ArrayList viewColumnList, ArrayList totalColumnList, Long loginId, AdventNetResourceBundle rb) {
        JSONObject responseObj = new JSONObject();
        Connection con = null;
        DataSet dataSet = null;
        JSONArray resultLists =  new JSONArray();
		try {
            Integer startIndex = (Integer) reqParams.getInt("startIndex");
            Integer range = (Integer) reqParams.getInt("range");
            boolean isNavigate = (boolean) reqParams.get("isNavigate");
            
            /** If user navigates record manually store the current page range in cache for future **/
            if(isNavigate){
                // The page range is saved under ScheduleReports, the same key the basic scheduler
                // history uses.
                NavigateRangeUtil.setDefaultRange("ScheduleReports", (Integer) reqParams.getInt("range"), loginId);
            }

            /**Get Schedule Details and convert to list **/
            ArrayList schedulerList = getSchedulers(loginId, "ADSMAdvancedScheduler");
            Hashtable schedulerDetails;
            Long[] scheduleID = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long)schedulerDetails.get("SCHEDULE_ID");
            }

            Column column = new Column("Schedule_Audit","SCHEDULE_ID"); 
            String baseTableName = "Schedule_Audit";
            /** frame the select query **/
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            int index = 0;
            
            HashMap details;
            String columnName;
            String tName;
            // Select columns come from totalColumnList, each with its own TABLE_NAME; no join is
            // added here.
            for (index = 0; index < totalColumnList.size(); index++) {
                details = (HashMap) totalColumnList.get(index);
                columnName = (String) details.get("COLUMN_NAME");
                tName = (String) details.get("TABLE_NAME");
                query.addSelectColumn(Column.getColumn(tName, columnName));
            }
            /** Add criteria to get records of the schedules of this login **/
            Criteria criteria = new Criteria(column, (Object[])scheduleID, 8); // 8: IN
            query.setCriteria(criteria);
            // The range applies to the run query only; the count query built at the end has none.
            query.setRange(new Range(startIndex, range));
            
            Boolean ascending;
            ascending = reqParams.has("sortingOrder") ? (Boolean) reqParams.get("sortingOrder") : false;
            // The defaults are SCHEDULE_START_TIME with false as the order flag; sortCol must name
            // a Schedule_Audit column.
            String sortColumn = reqParams.has("sortCol") ? (String) reqParams.get("sortCol") : "SCHEDULE_START_TIME";
            query.addSortColumn(new SortColumn(Column.getColumn("Schedule_Audit", sortColumn), ascending));

            try {
                con = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, con);

                JSONObject rowObj;
                // domainNames and desc live outside the row loop, so a run whose schedule is not
                // found keeps the previous row's values.
                ArrayList domainNames = new ArrayList();
                String desc = "";
                
				while (dataSet.next()) {
					
                    rowObj = new JSONObject();
                    for (int c = 0; c < viewColumnList.size(); c++) {
                        details = (HashMap) viewColumnList.get(c);
                        columnName = (String) details.get("COLUMN_NAME");
                        // The run's generated-report folder and message are looked up by AUDIT_ID;
                        // an empty map means none was recorded.
                        Hashtable folderMessage = SchedulerUtil.getGeneratedReportDetailsFolder((Long) dataSet.getValue("AUDIT_ID"));
                        if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
                            
                            for (int i = 0; i < schedulerList.size(); i++) {
                                schedulerDetails = (Hashtable) schedulerList.get(i);
                                if (schedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    domainNames = (ArrayList) schedulerDetails.get("DOMAIN_NAME");
                                }
                            }
                            if (domainNames.size() == 0) {
                                // Adding the localized all-domains text changes the list held in
                                // the schedule's Properties, so later runs of that schedule show
                                // it without adding it again.
                                domainNames.add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                            }
                            rowObj.put(columnName, domainNames.toString());
                        } 
                        else if(columnName.equalsIgnoreCase("DESCRIPTION")){
                            for (int i = 0; i < schedulerList.size(); i++) {
                                schedulerDetails = (Hashtable) schedulerList.get(i);
                                if (schedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    // The stored description is passed through rb.getString before
                                    // it is displayed.
                                    desc = rb.getString((String) schedulerDetails.get("DESCRIPTION"));
                                }
                            }
                            rowObj.put(columnName, desc);
                        }
                        else if (columnName.equalsIgnoreCase("REPORT_DETAILS")) {
                            if (!folderMessage.isEmpty()) {
                                String reportDir = (String) folderMessage.get("folderPath");
                                String schName = (String) dataSet.getValue("SCHEDULE_NAME");
                                String path = reportDir;
                                String href = "";
                                File f = new File(path);
                                String absolutePath = f.getAbsolutePath();
                                String defaultPath = System.getProperty("server.dir") + File.separator + "audit-data";
                                File file = new File(defaultPath);
                                String serverAbsolutePath = file.getAbsolutePath();
                                JSONArray reportFilesDetails = new JSONArray();
                                boolean reportAvailable = false;
                                ArrayList<String> types = new ArrayList<>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
                                String schedulerZipFileName = "";
                                // Whether the stored path is a file list is inferred from its
                                // extension. "...\run\Users.csv" ends in a listed type and
                                // "...\admp-reports.zip" in zip, so both give true. A folder such
                                // as "C:\out\weekly" has no dot, so the whole upper-cased path is
                                // compared and the result is false.
                                boolean dontCreateExtraFolder = types.contains(reportDir.substring(reportDir.lastIndexOf(".") + 1).toUpperCase()) || reportDir.substring(reportDir.lastIndexOf(".") + 1).equalsIgnoreCase("zip");
                                // UNC paths go through SMB as in getAdvSchedulerList, but no
                                // run-now HTML is built; the result fills the REPORT_DETAILS cell.
                                if (!("").equals(reportDir) && reportDir != null && SmbjUtil.isValidUNCPath(reportDir, true)) {
                                    try {
                                        URI uri = new URI(null, null, reportDir, null, null);
                                        reportDir = uri.toString();
                                        Object smbFolder = null;
                                        Object smbFile = null;
                                        if (!dontCreateExtraFolder) {
                                            schedulerZipFileName = "admp-reports.zip";
                                            smbFolder = SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            smbFile = SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"), schedulerZipFileName, false, false);
                                            if (smbFolder == null) {
                                                reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                                smbFolder = SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            }
                                        } else {
                                            String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                            if (fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
                                                if (SmbjUtil.isDirectory(fileList[0], null)) {
                                                    reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0], types);
                                                    if (!reportFilesDetails.isEmpty()) {
                                                        smbFolder = SmbjUtil.getSmbJFile(fileList[0], reportFilesDetails.getJSONObject(0).getString("Link"), false, false);
                                                    } else {
                                                        smbFolder = null;
                                                    }
                                                } else {
                                                    String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
                                                    reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
                                                    if (!reportFilesDetails.isEmpty()) {
                                                        smbFolder = SmbjUtil.getSmbJFile(fileList[0], "", false, false);
                                                    } else {
                                                        smbFolder = null;
                                                    }
                                                }
                                                reportAvailable = true;
                                            } else {
                                                smbFile = SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"), "", false, false);
                                            }
                                        }
                                        // In folder mode the report files are listed from the SMB
                                        // folder's own UNC path.
                                        if (smbFolder != null && !dontCreateExtraFolder) {
                                            reportFilesDetails = SmbjUtil.getSmbFilesInFolder(((DiskEntry) smbFolder).getUncPath(), types);
                                            if (reportFilesDetails.length() >= 1) {
                                                reportAvailable = true;
                                            }
                                        }
                                        if (smbFile != null) {
                                            String zipLink = ((DiskEntry) smbFile).getUncPath();
                                            zipLink = zipLink.replace("\\", "/");
                                            href = "javascript:safeDownloadAttachment('" + zipLink + "')";
                                        }
                                        String cannonialPath = "";
                                        if (!dontCreateExtraFolder) {
                                            if (smbFolder != null) {
                                                cannonialPath = ((DiskEntry) smbFolder).getUncPath();
                                            }
                                        } else if (smbFolder != null) {
                                            String parentPath = ((DiskEntry) smbFolder).getUncPath();
                                            cannonialPath = parentPath.substring(0, parentPath.lastIndexOf("\\"));
                                        }
                                        if (smbFolder != null) {
                                            ((DiskEntry) smbFolder).close();
                                        }
                                        if (smbFile != null) {
                                            ((DiskEntry) smbFile).close();
                                        }
                                        if (!cannonialPath.isEmpty()) {
                                            if (!cannonialPath.endsWith("\\")) {
                                                cannonialPath = cannonialPath + "\\";
                                            }
                                        }
                                        String htmlStr = "";
                                        // The cell is empty when files were found, since they
                                        // travel in Loc and FILES. It holds a link to the zip when
                                        // one exists and the no_data_available text otherwise.
                                        if (reportAvailable && reportFilesDetails.length() > 0) {
                                            cannonialPath = cannonialPath.replace("\\", "/");
                                            rowObj.put("Loc", cannonialPath);
                                            rowObj.put("FILES", reportFilesDetails);
                                            rowObj.put(columnName, htmlStr);
                                        } else if (href != "") {
                                            htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + rb.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                            rowObj.put(columnName, htmlStr);
                                        } else {
                                            rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (!("").equals(reportDir) && reportDir != null) {
                                if(!dontCreateExtraFolder){
                                    String[] pathArray = reportDir.split("audit-data");
                                    // The zip name passes through CommonUtil.replaceFolderSplChars
                                    // and has its spaces replaced by underscores before .zip is
                                    // appended.
                                    schedulerZipFileName = CommonUtil.replaceFolderSplChars("admp-reports");
                                    schedulerZipFileName = schedulerZipFileName.replaceAll(" ", "_");
                                    schedulerZipFileName = schedulerZipFileName + ".zip";
                                    // The audit-data test here uses the absolute form of the
                                    // stored path, so a relative stored path is first resolved
                                    // against the working directory.
                                    if (pathArray.length > 1 && absolutePath.startsWith(serverAbsolutePath)) {
                                         reportDir = "audit-data" + pathArray[pathArray.length - 1] + File.separator;
                                         reportDir = reportDir.replace("\\", "/");
                                    } else {
                                         reportDir = reportDir + File.separator;
                                         reportDir = reportDir.replace("\\", "\\\\");
                                    }
                                }else{
                                    reportDir = reportDir.replace("\\", "\\\\");
                                }
                                URI uri = new URI(null, null, reportDir, null, null);
                                reportDir = uri.toString();
                                reportDir = reportDir.replace(";", "%3B");
                                File zipFile = null;
                                // Relative audit-data paths resolve under product.home, and the
                                // zip is looked for inside that folder.
                                if (reportDir != null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder) {
                                    file= new File(System.getProperty("product.home") + File.separator + reportDir);
                                    zipFile = new File(System.getProperty("product.home") + File.separator + reportDir + schedulerZipFileName);
                                } else if(reportDir != null) {
                                    if (!dontCreateExtraFolder) {
                                        file = new File(reportDir);
                                        zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                        if (!file.exists()) {
                                           reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                           file = new File(reportDir);
                                        }
                                    } else {
                                        // In file-list mode the first entry's parent becomes the
                                        // folder; a first entry ending in zip is checked as a zip
                                        // in the decoded path, and other lists are read with
                                        // getFilesFromFileList.
                                        String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                        file = new File(fileList[0]).getParentFile();
                                        if(fileList.length >= 1){
                                            if(fileList[0].endsWith("zip")){
                                                zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                            }else{
                                                reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir, "UTF-8"), types);
                                                reportAvailable = true;
                                            }
                                        }
                                    }
                                }
                                // An existing folder in folder mode marks the report available; if
                                // it has no matching files, the cell still falls back to the zip
                                // link or the no-data text.
                                if (file != null && file.exists() && !dontCreateExtraFolder) {
                                    reportFilesDetails = getFilesInFolder(file.toString(), types);
                                    reportAvailable = true;
                                }
                                if(zipFile!=null && zipFile.exists()){
                                    href = "javascript:safeDownloadAttachment('" + reportDir + schedulerZipFileName + "')";
                                }
                                String htmlStr = "";
                                if (reportAvailable && reportFilesDetails.length() > 0) {
                                    rowObj.put("Loc", (file.toString() + File.separator).replace("\\", "/"));
                                    rowObj.put("FILES", reportFilesDetails);
                                    rowObj.put(columnName, htmlStr);
                                 } else if (href != "") {
                                    htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + rb.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                    rowObj.put(columnName, htmlStr);
                                 } else{
                                    rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                 }
                             } else{
                                 // A stored empty folder path gives the no_data_available text.
                                 rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                             }
                             } 
                             
                            else {
                                // Runs without a folder record also show no_data_available.
                                rowObj.put(columnName, rb.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                            }
                         } else if (columnName.equalsIgnoreCase("MESSAGES")) {
                            if (!folderMessage.isEmpty()) {
                                 // The stored message is a resource key resolved through rb;
                                 // without a folder record the cell is empty.
                                 rowObj.put(columnName, rb.getString((String) folderMessage.get("message")));
                            }
                            else {
                                rowObj.put(columnName, "");
                            }
                         }

                        else if (columnName.equalsIgnoreCase("TASK_EXECUTION_STATUS")) {
                            // Statuses other than success and processing, compared ignoring case,
                            // show as failure.
                            String status = rb.getString("admp.reports.sche_reports.common.text.failure");
                            if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                                status = rb.getString("admp.reports.sche_reports.common.text.success");
                            } else if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                                status = rb.getString("admp.reports.sche_reports.common.text.processing");
                            }
                            rowObj.put(columnName, status);
                        } else if (columnName.equalsIgnoreCase("SCHEDULE_NAME")){
                            // SCHEDULE_NAME is passed through rb.getString before display, like
                            // DESCRIPTION.
                            rowObj.put(columnName, rb.getString((String) dataSet.getValue(columnName)));
                        }else {
                            // Any other view column is copied raw from the data set under its own
                            // name.
                            rowObj.put(columnName, dataSet.getValue(columnName));

                        }
                    }
                    rowObj.put("SCHEDULE_ID", dataSet.getValue("SCHEDULE_ID"));
                    // ID is auditId_ followed by the run's AUDIT_ID, which gives each history row
                    // its own id.
                    rowObj.put("ID", "auditId_" + dataSet.getValue("AUDIT_ID")); // AuditId
                    resultLists.put(rowObj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, con);
            }
            responseObj.put("resultLists", resultLists);
            // The total comes from a fresh count query on Schedule_Audit with the same IN
            // criterion and no range, so it counts every run of the visible schedules.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(baseTableName, "SCHEDULE_ID").count());
            query.setCriteria(criteria);
            responseObj.put("counts", DBUtil.getCount(query));
		} catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Turns a separator-joined list of file paths into FILES entries, keeping existing files whose
     * extension is in types. For "C:\r\Users.csv" the entry has Name "Users", Type "csv", Link
     * "Users.csv", Modified in the d MMM yyyy hh:mm aaa pattern of the default locale, and Status
     * "Completed" for a non-empty file or "Failed" for an empty one. Missing paths and folders are
     * skipped.
     */
    public static JSONArray getFilesFromFileList(String fileList,ArrayList<String> types) {
        JSONArray FileList = new JSONArray();
                
        String[] file = fileList.split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
        File[] listFiles = new File[file.length];
        for (int i = 0; i < file.length; i++) {
            JSONObject temp = new JSONObject();
            listFiles[i] = new File(file[i]);
            if (listFiles[i].isFile()) {
                String ext = FileManager.getFileExtension(listFiles[i]);
                if (types.contains(ext.toUpperCase())) {
                    try {
                        temp.put("Name", listFiles[i].getName().replace("."+ext,""));
                        temp.put("Type", ext.toLowerCase());
                        temp.put("Modified",new SimpleDateFormat("d MMM yyyy hh:mm aaa").format(new Date(listFiles[i].lastModified())));
                        temp.put("Status", listFiles[i].length() > 0 ? "Completed" : "Failed");
                        String link = listFiles[i].getName();
                        temp.put("Link", link);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FileList.put(temp);
                }
                
            }
        }
        return FileList;
    }

    /**
     * Lists the report files directly inside Folder in the same entry shape as
     * getFilesFromFileList, except that Status holds resource keys for completed or failed.
     * listFiles returns null when Folder is not a readable directory, which gives an empty array;
     * the order follows listFiles, which is unspecified.
     */
    public static JSONArray getFilesInFolder(String Folder, ArrayList<String> types) {
        JSONArray fileList = new JSONArray();
        File folder = new File(Folder);
        File[] listFiles = folder.listFiles();
        if(listFiles != null){
        for (int i = 0; i < listFiles.length; i++) {
        JSONObject temp = new JSONObject();
            if (listFiles[i].isFile()) {
                String ext = FileManager.getFileExtension(listFiles[i]);
                    if (types.contains(ext.toUpperCase())) {
                        try {
                            temp.put("Name", listFiles[i].getName().replace("."+ext,""));
                            temp.put("Type", ext.toLowerCase());
                            temp.put("Modified",new SimpleDateFormat("d MMM yyyy hh:mm aaa").format(new Date(listFiles[i].lastModified())));
                            temp.put("Status", listFiles[i].length() > 0 ? "admp.admin.export_mailbox.status.completed" : "admp.common.attrib_disp_name.failed");
                            String link = listFiles[i].getName();
                            temp.put("Link", link);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                       fileList.put(temp);
                    } 
        }
      }
    }
        return fileList;
    }

	public static JSONObject getSchedulerList(JSONObject reqParams,
			ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) {
		// Pages the basic ADSMScheduler list with the same filters and visibility as
		// getAdvSchedulerList, minus the RiskReportsScheduler schedule. Default scheduler names
		// are localized, and the count is taken by walking the unranged result. Returns resultList
		// and count. The UNC branch builds its whole row and moves on, while the local branch
		// shares the HTML built after it.
		JSONObject responseObj = new JSONObject();
		try {

			Integer startIndex = reqParams.getInt("startIndex");
			Integer range = reqParams.getInt("range");
			boolean isNavigate = (boolean) reqParams.get("isNavigate");
			if (isNavigate) {
				NavigateRangeUtil.setDefaultRange("ScheduleReports", reqParams
						.getInt("range"), loginId);
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduler"));

			// The defaults differ from the advanced list: SCHEDULE_ID with true as the order flag.
			Boolean ascending = reqParams.has("sortingOrder") ? (boolean) reqParams.get("sortingOrder") : true;
			String sortColumn = reqParams.has("sortCol") ? (String) reqParams
					.get("sortCol") : "SCHEDULE_ID";
			if(sortColumn.equalsIgnoreCase("SCHEDULE_TIME")) {
				query.addSortColumn(new SortColumn(Column.getColumn("TASK_INPUT", sortColumn), ascending));
			}else{
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMScheduler", sortColumn),ascending));
			}

			query.addSelectColumn(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMScheduler", "SCHEDULER_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMScheduler", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMScheduler", "ATTACHMENT_TYPE"));
			for (int i = 0; i < viewColumnList.size(); i++) {
				HashMap details = (HashMap) viewColumnList.get(i);
				String columnName = (String) details.get("COLUMN_NAME");
				if (!columnName.equalsIgnoreCase("DOMAIN_NAME") && 
				    !columnName.equalsIgnoreCase("EMAIL_Address") && 
				    !columnName.equalsIgnoreCase("LOGIN_ID") &&
						!columnName.equalsIgnoreCase("SCHEDULE_TIME")) {
					query.addSelectColumn(Column.getColumn("ADSMScheduler",columnName));
				}
				if(columnName.equalsIgnoreCase("SCHEDULE_TIME")) {
					query.addJoin(new Join("ADSMScheduler", "TASK_INPUT", new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
					query.addSelectColumn(Column.getColumn("TASK_INPUT","SCHEDULE_TIME"));
				}
			}
			// Distinct rows are requested because the domain and notification joins can repeat a
			// scheduler once per mapped domain or address.
			query.setDistinct(true);
			Criteria criteria = null;

			String filterVal = reqParams.get("filterValue").toString();
			if (filterVal.equalsIgnoreCase("Created By me")) {
				criteria = new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
			} else if (filterVal.equalsIgnoreCase("Shared By me")) {
				ArrayList sharedByMeSheduleList = SchedulerUtil.getSharedByMeScheduleList(loginId);
				Long[] sharedByMeSheduleArray = new Long[sharedByMeSheduleList.size()];
				sharedByMeSheduleArray =(Long[]) sharedByMeSheduleList.toArray(sharedByMeSheduleArray);
				criteria = new Criteria(Column.getColumn("ADSMScheduler","SCHEDULE_ID"), sharedByMeSheduleArray,QueryConstants.IN);

			} else if (filterVal.equalsIgnoreCase("Shared For me")) {
				ArrayList sharedForMeSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
				Long[] sharedForMeSheduleArray = new Long[sharedForMeSheduleList.size()];
				sharedForMeSheduleArray =(Long[]) (sharedForMeSheduleList.toArray(sharedForMeSheduleArray));
				criteria = new Criteria(Column.getColumn("ADSMScheduler","SCHEDULE_ID"), sharedForMeSheduleArray,QueryConstants.IN);

			} else if (filterVal.equalsIgnoreCase("Enabled")) {
				criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"), 3,QueryConstants.EQUAL);
				query.addJoin(new Join("ADSMScheduler", "Scheduled_Task", new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
			} else if (filterVal.equalsIgnoreCase("Disabled")) {
				criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"), 3,QueryConstants.NOT_EQUAL);
				query.addJoin(new Join("ADSMScheduler", "Scheduled_Task", new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
			}

			Criteria loginIdCriteria = null;
			
			if(loginId == 1){
				loginIdCriteria = new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"), null, QueryConstants.NOT_EQUAL);
			}else{
				loginIdCriteria = new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"),	loginId, QueryConstants.EQUAL);
				ArrayList sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
				Long[] sharedSheduleArray = new Long[sharedSheduleList.size()];
				sharedSheduleArray = (Long[]) (sharedSheduleList.toArray(sharedSheduleArray));
				loginIdCriteria = loginIdCriteria.or(new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), sharedSheduleArray,QueryConstants.IN));
			}
			
			if(criteria != null){
				criteria = criteria.and(loginIdCriteria);
			}else{
				criteria = loginIdCriteria;
			}
			
			query.setCriteria(criteria);
			
			Criteria crit = null;
			if(filterVal.equalsIgnoreCase("Disabled") || filterVal.equalsIgnoreCase("Enabled")){
				crit = loginIdCriteria;
			}else{
				crit = criteria;
			}
			Hashtable schedulerIdVsOwnersMap = SchedulerUtil.getSchedulerOwners("ADSMScheduler","LOGIN_ID",crit);
			
			Criteria searchcrit = null;
			if (reqParams.has("searchProp")) {
				JSONObject searchObj = reqParams.getJSONObject("searchProp");

				// Domain search matches ADSMSchedulersDomainMapping by name. The join is added
				// even for All Domains or an empty value, where no condition is set.
				if (searchObj.has("DOMAIN_NAME")) {
					String value = searchObj.getString("DOMAIN_NAME");
					if (!(value.equals("All Domains")) && !(value.equals(""))) 	{
						searchcrit = new Criteria(Column.getColumn("ADSMSchedulersDomainMapping", "DOMAIN_NAME"),value, QueryConstants.EQUAL);
					}
					query.addJoin(new Join("ADSMScheduler","ADSMSchedulersDomainMapping",new String[] { "SCHEDULE_ID" },new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
				}
				if (searchObj.has("SCHEDULER_NAME")) {
					String value = searchObj.getString("SCHEDULER_NAME");
					if (value != null && value.length() > 0) {
						if (searchcrit == null) {
							searchcrit = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULER_NAME"),"*" + value + "*", 2);
						} else {
							searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMScheduler","SCHEDULER_NAME"), "*" + value + "*",2));
						}
					}
				}
				if (searchObj.has("LOGIN_ID")) {
					String value = searchObj.getString("LOGIN_ID");
					JSONArray loginIdArray = new JSONArray(value);
					Long[] loginIDArray = new Long[loginIdArray.length()];
					for (int i = 0; i < loginIdArray.length(); i++) {
						loginIDArray[i] = Long.parseLong((String) loginIdArray.get(i));
					}
					if (searchcrit == null) {
						searchcrit = new Criteria(Column.getColumn("ADSMScheduler","LOGIN_ID"), loginIDArray, QueryConstants.IN);
					} else {
						searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"),loginIDArray, QueryConstants.IN));
					}
				}
				if (searchObj.has("EMAIL_Address")) {
					String value = searchObj.getString("EMAIL_Address");
					if (searchcrit == null) {
						searchcrit = new Criteria(Column.getColumn("ADSMNotificationIds", "MAIL_ID"),"*" + value + "*", 2);
					} else {
						searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMNotificationIds","MAIL_ID"), "*" + value + "*", 2));
					}
					// Mail search joins ADSMNotificationIds with an inner join on SCHEDULE_ID, so
					// schedules with no address cannot match.
					query.addJoin(new Join("ADSMScheduler","ADSMNotificationIds", new String[] { "SCHEDULE_ID" },new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
				}

				for (int index = 0; index < viewColumnList.size(); index++) {
					HashMap prop = (HashMap) viewColumnList.get(index);
					String colName = (String) prop.get("COLUMN_NAME");
					String tableName = (String) prop.get("TABLE_NAME");
					if (searchObj.has(colName) && !colName.equals("DOMAIN_NAME") && !colName.equals("LOGIN_ID") && !colName.equals("EMAIL_Address")) {
						String value = searchObj.getString(colName);
						if (value != null && value.length() > 0) {
							if (searchcrit == null) {
								searchcrit = new Criteria(Column.getColumn(tableName, colName), "*" + value + "*", 2);
							} else {
								searchcrit = searchcrit.and(new Criteria(Column.getColumn(tableName, colName), "*"+ value + "*", 2));
							}
						}
					}
				}

			}

			if(criteria != null) {
				criteria = criteria.and(searchcrit);
			}
			
			// The RiskReportsScheduler schedule is excluded from this list whatever the filter or
			// search.
			Long riskScheduleFreqId = SchedulerUtil.getSchedulerId("RiskReportsScheduler");

			criteria = criteria.and(new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), riskScheduleFreqId,QueryConstants.NOT_EQUAL));
			query.setCriteria(criteria);

			DataSet dataSet = null;
			Connection connection = null;

			JSONArray resultList = new JSONArray();
			JSONObject rowObj = null;
			int count = 0;
			try {
				
				SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				// count all matching rows before the page range is applied
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					count++;
				}
				// The counting result set is closed before the ranged query reuses the same
				// connection.
				dataSet.close();

				// The same query now runs with the page range, while count keeps the unranged
				// total.
				query.setRange(new Range(startIndex, range));
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					rowObj= new JSONObject();
					Long schedulerId = (Long) dataSet.getValue("SCHEDULE_ID");
					
					Long createdBy = (Long) dataSet.getValue("LOGIN_ID");
					rowObj.put("createdBy", createdBy);
					String modifyScheduler = "false";
					if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy)) {
						modifyScheduler = "true";// Admin can modify all schedulers, others only the ones they created
					}

					String status = SchedulerUtil.getSchedulerStatus(dataSet.getValue("SCHEDULER_NAME").toString());
					if (status.equalsIgnoreCase("DEACTIVATED")) {
						rowObj.put("IS_ENABLED", false);
					} else {
						rowObj.put("IS_ENABLED", true);
					}
					if(modifyScheduler.equals("false")) {
						if(!SchedulerUtil.isSchedulerEditableForHDT(schedulerId,loginId)) {
							rowObj.put("editNotAllowed", true);
						}
						rowObj.put("deleteNotAllowed", true);
						rowObj.put("enabledisableNotAllowed", true);
						rowObj.put("shareNotAllowed", true);
					}
					String name = (String)dataSet.getValue("SCHEDULER_NAME");
					// The three default schedulers are stored under resource keys, so their names
					// are localized here and the row is marked IS_DEFAULT_SCHEDULER.
					if ((name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler") ||
							(name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler"))) ||
							(name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports"))) {
						name=rb.getString(name);
						rowObj.put("IS_DEFAULT_SCHEDULER",true);
					}
					rowObj.put("SCHEDULER_NAME",name);
					rowObj.put("SCHEDULE_ID", schedulerId);
					rowObj.put("uniqueId", schedulerId);
					Object ATTACHMENT_TYPE = dataSet.getValue("ATTACHMENT_TYPE");
					if (ATTACHMENT_TYPE != null) {
						rowObj.put("ATTACHMENT_TYPE", ATTACHMENT_TYPE.toString());
					}
					for (int i = 0; i < viewColumnList.size(); i++) {
						HashMap details = (HashMap) viewColumnList.get(i);
						String columnName = (String) details.get("COLUMN_NAME");
						if (columnName.equals("EMAIL_Address")) {
							ArrayList mailIdList = MailServerUtil.getMailIds(schedulerId);
							if (mailIdList.size() > 0) {
								rowObj.put(columnName, mailIdList.toString());
							} else {
								rowObj.put(columnName, "");
							}
						}
						else if(columnName.equals("DOMAIN_NAME")){
							// Domains show as the list's toString. With more than one domain and
							// text over 30 characters, the text is cut to 26 characters plus "..."
							// and the full list is sent in values.
							// ["corp.example","sales.example","hr.example"] is 41 characters and
							// shows "[corp.example, sales.examp...". No domains, "[]", shows the
							// all-domains text.
							ArrayList domains = SchedulerUtil.getSchedulerDomains(schedulerId);
							JSONObject colDetails =new JSONObject();
							String str =  domains.toString();
							if(domains.size() > 1 && str.length() > 30) {
								colDetails.put("isMoreExists",true);
								colDetails.put("valueStr",str.substring(0, 26)+"...");
								colDetails.put("values",FcJSONUtility.getJSONArray(domains));
							}else {
								if(str.equals("[]")) {
									str=rb.getString("admp.reports.schedule_reports.scheduler.all_domains");
								}
								colDetails.put("valueStr", str);
								colDetails.put("isMoreExists",false);
							}
							rowObj.put(columnName,colDetails);
						}					
						else if(columnName.equalsIgnoreCase("TIME")) {
							String time = rb.getString(((String)dataSet.getValue(columnName)));
							time = SchedulerInputsUtil.getTimeStringFromJson(time, rb);
							rowObj.put(columnName, time);
						} 
						else if(columnName.equalsIgnoreCase("LOGIN_ID")) {
							rowObj.put(columnName, schedulerIdVsOwnersMap.get(schedulerId));
						}
						else if(columnName.equalsIgnoreCase("DESCRIPTION")) {
							rowObj.put(columnName, rb.getString(((String) dataSet.getValue(columnName))));
						}
						else if (columnName.equalsIgnoreCase("CREATION_TIME")|| columnName.equalsIgnoreCase("MODIFIED_TIME") ) {
							String schedulerTimeValue = "-";
							if(dataSet.getValue(columnName) != null){
								Long systemTime = (Long) dataSet.getValue(columnName);
								schedulerTimeValue = DateTimeUtil.formatDate(systemTime,loginId);
							}
							rowObj.put(columnName,schedulerTimeValue);
						}
						else if(columnName.equalsIgnoreCase("SCHEDULE_TIME")) {
							if(dataSet.getValue(columnName)!=null) {
								String datetime = dataSet.getValue(columnName).toString();
								String date = datetime.split("\\s+")[0];
								String time = datetime.split("\\s+")[1].substring(0, 5);
								rowObj.put(columnName,MessageFormat.format(rb.getString("admp.reports.schedule_reports.scheduler.text.at"), date,time));
							} else {
								rowObj.put(columnName,"-");
							}
						}
					}

					String reportDir = runNowObj.getSchedulerStoragePath(loginId,schedulerId);
					Long uniqueId = runNowObj.getUniqueId(loginId,schedulerId);
					String scheduleCurrStat = runNowObj.getSchedulerStatus(loginId,schedulerId);
					// Here loadingDivDisplay is a whole style attribute, and a running schedule
					// also sets isRunning.
					String loadingDivDisplay = "style='display:none;'";
					if(scheduleCurrStat.equalsIgnoreCase("PROCESSING")){
						loadingDivDisplay = "style=''";
						rowObj.put("isRunning",true);
					}
					String statusMessage = ""; String href= ""; String displayStyle= "display:none;";
					String defaultPath = System.getProperty("server.dir")+ File.separator + "audit-data";
					File file = new File(defaultPath);
					String serverAbsolutePath = file.getAbsolutePath();
					JSONArray reportFilesDetails = new JSONArray();
					boolean reportAvailable = false;
					 ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
					statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
					boolean dontCreateExtraFolder = SchedulerUtil.getDontCreateExtraFolder(schedulerId);
					
					if (!reportDir.equals("") && reportDir != null && SmbjUtil.isValidUNCPath(reportDir, true)) {
						try {
							Object smbJfile = null;
							Object smbJZipFile = null;
							String schedulerZipFileName ="";
							URI uri = new URI(null, null, reportDir, null, null);
							reportDir = uri.toString();
							if(!dontCreateExtraFolder) {
								schedulerZipFileName="admp-reports.zip";
								smbJfile = SmbjUtil.getSmbJDiskEntry(reportDir,"",false,false);
								smbJZipFile = SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"),schedulerZipFileName,false,false);
								if (smbJfile == null) {
									reportDir = URLDecoder.decode(reportDir,"UTF-8");
									smbJfile = SmbjUtil.getSmbJDiskEntry(reportDir,"",false,false);
								}
							}
							else {
								String[] fileList = URLDecoder.decode(reportDir,"UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
								if (fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
									// In file-list mode the report counts as available only when
									// the listing found files and the SMB file lookup ran.
									boolean pathExists = false;
									if(SmbjUtil.isDirectory(fileList[0], null)) {
										reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0], types);
										if(!reportFilesDetails.isEmpty()) {
											smbJfile = SmbjUtil.getSmbJFile(fileList[0], reportFilesDetails.getJSONObject(0).getString("Link"),false,false);
											pathExists = true;
										}
									}
									else {
										String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
										reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
										if(!reportFilesDetails.isEmpty()) {
											smbJfile = SmbjUtil.getSmbJFile(fileList[0],"",false,false);
											pathExists = true;
										}
									}
									if (pathExists) {
										reportAvailable = true;
									}
								}
								else {
									smbJZipFile = SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"),"",false,false);
								}

							}	

							if (smbJfile != null && !dontCreateExtraFolder) {
								reportFilesDetails = SmbjUtil.getSmbFilesInFolder(((DiskEntry)smbJfile).getUncPath(), types);
								if(reportFilesDetails.length() >= 1) {
									reportAvailable = true;
								}
							}

							if (smbJZipFile != null) {
								String zipLink = ((DiskEntry) smbJZipFile).getUncPath();
								zipLink = zipLink.replace("\\", "/");
								// The zip path is escaped with encodeForJsAttribute before it is
								// placed inside the single-quoted JavaScript call in the href
								// attribute.
								href = "javascript:safeDownloadAttachment('"+encodeForJsAttribute(zipLink)+"')";
								displayStyle = "";
							}
							String runNowHtml ="&nbsp;<span id='stat_" + schedulerId + "' style='"+ displayStyle +"'>" + statusMessage + "</span>"
									+ "&nbsp;<a class='greenlinktxt' download=\"admp-reports.zip\"";
							runNowHtml += " href=\""+href+"\" id=\"link_"+schedulerId+"\" style='"+ displayStyle +"'>"+rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details")+"</a>"	
									+ "<span class='flRight admp-mr-5' "+loadingDivDisplay+" ' id=\"loadingDiv_"+schedulerId+"\"> <img src='/emberapp/assets/images/loader-16.gif' /></span>";
							rowObj.put("isRunNowHtml",runNowHtml);

							if(reportAvailable && (reportFilesDetails.length() > 0)){
								String cannonialPath = "";
								if (!dontCreateExtraFolder) {
									cannonialPath = ((DiskEntry)smbJfile).getUncPath();
								} else {
									if (smbJfile != null) {
										String filePath = ((DiskEntry)smbJfile).getUncPath();
										cannonialPath = filePath.substring(0, filePath.lastIndexOf("\\"));
									}
								}
								
								if (!(cannonialPath.isEmpty()) && !cannonialPath.endsWith("\\")) {
									cannonialPath = cannonialPath + "\\";
								}
								cannonialPath = cannonialPath.replace("\\", "/");									
								rowObj.put("Loc",cannonialPath);
								rowObj.put("FILES",reportFilesDetails);
							}else {
								rowObj.put("Loc","");
								rowObj.put("FILES",reportFilesDetails);
							}
							rowObj.put("ID","uniqueId_" + uniqueId);
							resultList.put(rowObj);
							if(smbJfile != null) {
								((DiskEntry)smbJfile).close();
							}
							if (smbJZipFile != null) {
								((DiskEntry)smbJZipFile).close();
							}
							// The UNC branch adds its own row and continues to the next scheduler,
							// skipping the local-path block and the shared tail. On an exception
							// it also continues, so that scheduler is left out of resultList while
							// count still includes it.
							continue;
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
					}

					// Local paths get the same rewrite as in getAdvSchedulerList: audit-data paths
					// become relative to product.home, others keep their absolute form with
					// doubled backslashes, and then come URI encoding and ';' to %3B.
					if (!reportDir.equals("") && reportDir != null) {
						String schedulerZipFileName ="";
						if (!dontCreateExtraFolder) {
							String[] pathArray = reportDir.split("audit-data");
							schedulerZipFileName ="admp-reports.zip";
							if((pathArray.length > 1) && reportDir.startsWith(serverAbsolutePath)){
								reportDir = "audit-data"+pathArray[pathArray.length - 1]+(File.separator);
								reportDir = reportDir.replace("\\", "/");
							}else {
								reportDir = reportDir + (File.separator);
								reportDir = reportDir.replace("\\", "\\\\");
							}
						} else {
							reportDir = reportDir.replace("\\", "\\\\");
						}

						URI uri = new URI(null, null, reportDir, null, null);
						reportDir = uri.toString();
						reportDir = reportDir.replace(";", "%3B");
						statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
						File file2 = null;
						if(reportDir != null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder) {
							file = new File(System.getProperty("product.home") + File.separator + reportDir);
							file2 = new File(System.getProperty("product.home")+ File.separator + reportDir+schedulerZipFileName);
						}
						else if(reportDir != null){
							if(!dontCreateExtraFolder) {
								file = new File(reportDir);
								file2 = new File((URLDecoder.decode(reportDir,"UTF-8"))+schedulerZipFileName);
								if(!file.exists()){
									reportDir = URLDecoder.decode(reportDir,"UTF-8");
									file = new File(reportDir);
								}
							} else {
								String[] fileList = URLDecoder.decode(reportDir,"UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
								file = new File(fileList[0]).getParentFile();
								if (fileList.length >= 1 && !fileList[0].endsWith("zip")) {
									reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir,"UTF-8"),types);
									reportAvailable = true;
								} else {
									file2 = new File(URLDecoder.decode(reportDir,"UTF-8")+schedulerZipFileName);
								}
							}
						}
						
						if(file != null && file.exists() && !dontCreateExtraFolder){
							reportFilesDetails = getFilesInFolder(file.toString(),types);
							reportAvailable = true;
						}
						if(file2 != null && file2.exists()){
							// The relative or absolute zip path is escaped for the JavaScript
							// string in the same way.
							href = "javascript:safeDownloadAttachment('"+encodeForJsAttribute(reportDir+schedulerZipFileName)+"')";
							displayStyle = "";
						}
					}
					// Rows that reach here come from the local branch or have no storage path; for
					// an empty path the zip link stays hidden and FILES is empty.
					String runNowHtml ="&nbsp;<span id='stat_" + schedulerId + "' style='"+ displayStyle +"'>" + statusMessage + "</span>"
							+ "&nbsp;<a class='greenlinktxt' download=\"admp-reports.zip\"";
					runNowHtml += " href=\""+href+"\" id=\"link_"+schedulerId+"\" style='"+ displayStyle +"'>"+rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details")+"</a>"	
							+ "<span class='flRight admp-mr-5' "+loadingDivDisplay+" ' id=\"loadingDiv_"+schedulerId+"\"> <img src='/emberapp/assets/images/loader-16.gif' /></span>";
					rowObj.put("isRunNowHtml",runNowHtml);

					if(reportAvailable && (reportFilesDetails.length() > 0)){
						rowObj.put("Loc",(file.toString()+(File.separator)).replace("\\", "/"));
						rowObj.put("FILES",reportFilesDetails);
					}else {
						rowObj.put("Loc","");
						rowObj.put("FILES",reportFilesDetails);
					}
					rowObj.put("ID","uniqueId_" + uniqueId);
					resultList.put(rowObj);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			responseObj.put("resultList", resultList);
			responseObj.put("count", count);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}

	private static String encodeForJsAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

    /*
     * get Scheduler audit details
     */
    public static JSONObject getSchedulerHistoryList(JSONObject requestParams, ArrayList viewCreateColumnlistWithAttr, ArrayList totalColumnList, Long loginId, AdventNetResourceBundle appResource) {
        // Pages the Schedule_Audit runs of the basic ADSMScheduler schedules loginId can see, like
        // getAdvSchedulerHistoryList, but returns resultList and count and gives the three default
        // schedulers their own texts when a run has no folder record. The report cell comes from
        // the folder record: found files give Loc and FILES with an empty cell, a zip gives an
        // escaped download link, and anything else gives the no_data_available text.
        JSONObject responseObj = new JSONObject();
        try {
            Integer startIndex = requestParams.getInt("startIndex");
            Integer range = requestParams.getInt("range");
            boolean isNavigate = (boolean) requestParams.get("isNavigate");
            if (isNavigate) {
                NavigateRangeUtil.setDefaultRange("ScheduleReports", requestParams.getInt("range"), loginId);
            }
            ArrayList schedulerList = getSchedulers(loginId, "ADSMScheduler");
            Long scheduleID[] = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                Hashtable schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long) schedulerDetails.get("SCHEDULE_ID");
            }
            Column column = new Column("Schedule_Audit", "SCHEDULE_ID");
            String baseTableName = "Schedule_Audit";
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            for (int index = 0; index < totalColumnList.size(); index++) {
                HashMap details = (HashMap) totalColumnList.get(index);
                String columnName = (String) details.get("COLUMN_NAME");
                String tableName = (String) details.get("TABLE_NAME");
                query.addSelectColumn(Column.getColumn(tableName, columnName));
            }
            Criteria criteria = new Criteria(column, scheduleID, 8);
            query.setCriteria(criteria);
            query.setRange(new Range(startIndex, range));
            Boolean ascending = requestParams.has("sortingOrder") ? (Boolean) requestParams.get("sortingOrder") : false;
            String sortColumn = requestParams.has("sortCol") ? (String) requestParams.get("sortCol") : "SCHEDULE_START_TIME";
            query.addSortColumn(new SortColumn(Column.getColumn("Schedule_Audit", sortColumn), ascending));
            DataSet dataSet = null;
            Connection connection = null;
            JSONArray resultList = new JSONArray();
            try {
                ArrayList domainNames = new ArrayList();
                String desc = "";
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    JSONObject rowObj = new JSONObject();
                    for (int j = 0; j < viewCreateColumnlistWithAttr.size(); j++) {
                        HashMap details = (HashMap) viewCreateColumnlistWithAttr.get(j);
                        String columnName = (String) details.get("COLUMN_NAME");
                        Hashtable folderMessage = SchedulerUtil.getGeneratedReportDetailsFolder((Long) dataSet.getValue("AUDIT_ID"));
                        if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
                            for (int i = 0; i < schedulerList.size(); i++) {
                                Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);

                                if (SchedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    domainNames = (ArrayList) SchedulerDetails.get("DOMAIN_NAME");
                                }
                            }
                            if (domainNames.size() == 0) {
                                domainNames.add(appResource.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                            }
                            rowObj.put(columnName, domainNames.toString());
                        } else if (columnName.equalsIgnoreCase("DESCRIPTION")) {
                            for (int i = 0; i < schedulerList.size(); i++) {
                                Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);
                                if (SchedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))) {
                                    desc = appResource.getString((String) SchedulerDetails.get("DESCRIPTION"));
                                }
                            }
                            rowObj.put(columnName, desc);
                        } else if (columnName.equalsIgnoreCase("REPORT_DETAILS")) {
                            if (!folderMessage.isEmpty()) {
                                String reportDir = (String) folderMessage.get("folderPath");
                                String path = reportDir; 
                                String href = "";
                                JSONArray reportFilesDetails = new JSONArray();
                                boolean reportAvailableAsFiles = false;
                                String schedulerZipFileName = "";

                                ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
                                // dontCreateExtraFolder is inferred from the stored path's
                                // extension, the same way as in getAdvSchedulerHistoryList.
                                boolean dontCreateExtraFolder = (types.contains(reportDir.substring(reportDir.lastIndexOf(".") + 1).toUpperCase()) || (reportDir.substring(reportDir.lastIndexOf(".") + 1).equalsIgnoreCase("zip")));
                                
                                if(reportDir!=null && !reportDir.equals("") && SmbjUtil.isValidUNCPath(reportDir, true)) {
                                    try {
                                        URI uri = new URI(null, null, reportDir, null, null);
                                        reportDir = uri.toString();
                                        // In this method the UNC path also has ';' encoded to %3B
                                        // before the SMB lookups, which decode it again with
                                        // URLDecoder where the decoded path is used.
                                        reportDir = reportDir.replace(";", "%3B");
                                        Object zipDiskEntry = null;
                                        Object folderDiskEntry = null;
                                        if(!dontCreateExtraFolder){
                                            schedulerZipFileName = "admp-reports.zip";
                                            folderDiskEntry =  SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            zipDiskEntry =  SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"), schedulerZipFileName, false, false);
                                            
                                            if(folderDiskEntry==null){
                                                reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                                folderDiskEntry =  SmbjUtil.getSmbJDiskEntry(reportDir, "", false, false);
                                            }                          
                                        }
                                        else{
                                            String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                            if(fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
                                                if(SmbjUtil.isDirectory(fileList[0], null)) {
                                                	reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0], types);
    												if(!reportFilesDetails.isEmpty()) {
    													folderDiskEntry = SmbjUtil.getSmbJFile(fileList[0], reportFilesDetails.getJSONObject(0).getString("Link"), false, false);
    												} else {
    													folderDiskEntry=null;
    												}
                                                }
                                                else {
                                                	String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
                                                	reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
                                                	if(!reportFilesDetails.isEmpty()) {
                                                		folderDiskEntry =  SmbjUtil.getSmbJFile(fileList[0], "", false, false);
                                                	} else {
                                                		folderDiskEntry = null;
                                                	}
                                                }
                                                reportAvailableAsFiles = true;
                                            }
                                            else {
                                                zipDiskEntry =  SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"), "", false, false);
                                            }
                                        }
                                        if(folderDiskEntry != null && !dontCreateExtraFolder) {
                                            reportFilesDetails = SmbjUtil.getSmbFilesInFolder(((DiskEntry) folderDiskEntry).getUncPath(), types);
                                            if(reportFilesDetails.length() >= 1)
                                            {
                                                reportAvailableAsFiles = true;
                                            }
                                        }
                                        if (zipDiskEntry != null) {
                                            String zipLink = ((DiskEntry) zipDiskEntry).getUncPath();
                                            zipLink = zipLink.replace("\\", "/");
                                            href = "javascript:safeDownloadAttachment('"+encodeForJsAttribute(zipLink)+"')";
                                        }

                                        String htmlStr = "";
                                        // Loc is derived only when files were found: it is the SMB
                                        // folder path, or the parent of the opened file in
                                        // file-list mode, given a trailing separator and forward
                                        // slashes.
                                        if (reportAvailableAsFiles && reportFilesDetails.length() > 0) {
                                            String cannonialPath = "";
                                            if(!dontCreateExtraFolder){
                                                cannonialPath = ((DiskEntry) folderDiskEntry).getUncPath();
                                            }
                                            else if(folderDiskEntry != null) {
                                                String parentPath = ((DiskEntry) folderDiskEntry).getUncPath(); 
                                                cannonialPath =  parentPath.substring(0, parentPath.lastIndexOf("\\"));
                                            }
                                            if(!cannonialPath.isEmpty() && !cannonialPath.endsWith("\\")) {
                                                cannonialPath += "\\";
                                            }
                                            cannonialPath = cannonialPath.replace("\\", "/");
                                            rowObj.put("Loc", cannonialPath);
                                            rowObj.put("FILES", reportFilesDetails);
                                            rowObj.put(columnName,htmlStr);
                                        } else if (href != "") {
                                            htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + appResource.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                            rowObj.put(columnName,htmlStr);
                                        } else {
                                            rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                        }
                                        if (folderDiskEntry != null){
                                            ((DiskEntry) folderDiskEntry).close();
                                        }
                                        if (zipDiskEntry != null){
                                            ((DiskEntry) zipDiskEntry).close();
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                else if (!reportDir.equals("")) {
                                	File f = new File(path);
                                    String absolutePath = f.getAbsolutePath();
                                    String defaultPath = System.getProperty("server.dir") + File.separator + "audit-data";
                                    File f1 = new File(defaultPath);
                                    String serverAbsolutePath = f1.getAbsolutePath();
                                    if (!reportDir.equals("") && reportDir != null) {
                                        String[] pathArray;
                                        if (!dontCreateExtraFolder) {
                                            pathArray = reportDir.split("audit-data");
                                            schedulerZipFileName = "admp-reports.zip";
                                            if (pathArray.length > 1 && absolutePath.startsWith(serverAbsolutePath)) {
                                                reportDir = "audit-data" + pathArray[pathArray.length - 1] + File.separator;
                                                reportDir = reportDir.replace("\\", "/");
                                            } 
                                            else {
                                                reportDir = reportDir + File.separator;
                                                reportDir = reportDir.replace("\\", "\\\\");
                                            }
                                        }
                                        else {
                                            reportDir = reportDir.replace("\\", "\\\\");
                                        }
                                        URI uri = new URI(null, null, reportDir, null, null);
                                        reportDir = uri.toString();
                                        reportDir = reportDir.replace(";", "%3B");
                                        File zipFile = null;
                                        if (reportDir != null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder) {
                                            f1 = new File(System.getProperty("product.home") + File.separator + reportDir);
                                            zipFile = new File(System.getProperty("product.home") + File.separator + reportDir + schedulerZipFileName);
                                        } else if (reportDir != null) {
                                            if(!dontCreateExtraFolder){
                                                f1 = new File(reportDir);
                                                zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                                // When the encoded folder does not exist, the
                                                // decoded path is used for both the folder and the
                                                // zip.
                                                if (!f1.exists()) {
                                                    reportDir = URLDecoder.decode(reportDir, "UTF-8");
                                                    f1 = new File(reportDir);
                                                    zipFile = new File(reportDir + schedulerZipFileName);
                                                }
                                            }
                                            else {
                                                String[] fileList = URLDecoder.decode(reportDir, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                                // f1 is reused: it first held server.dir/audit-data
                                                // and now becomes the folder whose path is shown as
                                                // Loc.
                                                f1 = (new File(fileList[0])).getParentFile();
                                                if(fileList.length >= 1 && !fileList[0].endsWith("zip")) {
                                                    reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir, "UTF-8"), types);
                                                    reportAvailableAsFiles = true;
                                                }
                                                else {
                                                  zipFile = new File(URLDecoder.decode(reportDir, "UTF-8") + schedulerZipFileName);
                                              }
                                            }
                                        }
                                        if (f1 != null && f1.exists() && !dontCreateExtraFolder) {
                                            reportFilesDetails = getFilesInFolder(f1.toString(), types);
                                            reportAvailableAsFiles = true;
                                        }
                                        if (zipFile != null && zipFile.exists()) {
                                            href = "javascript:safeDownloadAttachment('"+encodeForJsAttribute(reportDir+schedulerZipFileName)+"')";
                                        }
                                    }
                                    String htmlStr = "";
                                    if (reportAvailableAsFiles && reportFilesDetails.length() > 0) {
                                        rowObj.put("Loc", (f1.toString() + File.separator).replace("\\", "/"));
                                        rowObj.put("FILES", reportFilesDetails);
                                        rowObj.put(columnName,htmlStr);
                                    } else if (href != "") {
                                        htmlStr = "<a class='greenlinktxt' href=\"" + href + "\">" + appResource.getString("admp.reports.schedule_reports.imagetitle.ScheduledReports") + "</a>";
                                        rowObj.put(columnName,htmlStr);
                                    } else {
                                        rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                    }
                                } else { 
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                }
                            } else {
                                // When a run has no folder record, the default schedulers get the
                                // report_wont_stored text and other schedules get
                                // no_data_available.
                                String schName = (String) dataSet.getValue("SCHEDULE_NAME");
                                if (schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")) {
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.report_wont_stored"));
                                } else {
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.no_data_available"));
                                }
                            }

                        } else if (columnName.equalsIgnoreCase("MESSAGES")) {
                            if (!folderMessage.isEmpty()) {
                                rowObj.put(columnName, appResource.getString((String) folderMessage.get("message")));
                            } else {
                                // For the message cell, default schedulers without a folder record
                                // get the default_scheduler_wont_mailed text, and other runs get
                                // an empty cell.
                                String schName = (String) dataSet.getValue("SCHEDULE_NAME");
                                if (schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")) {
                                    rowObj.put(columnName, appResource.getString("admp.reports.schedule_reports.schedule_history.info.default_scheduler_wont_mailed"));
                                } else {
                                    rowObj.put(columnName, "");
                                }
                            }
                        } else if (columnName.equalsIgnoreCase("TASK_EXECUTION_STATUS")) {
                        	
                            String status = appResource.getString("admp.reports.sche_reports.common.text.failure");
                            if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                                status = appResource.getString("admp.reports.sche_reports.common.text.success");
                            } else if (((String) dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                                status = appResource.getString("admp.reports.sche_reports.common.text.processing");
                            }
                            rowObj.put(columnName, status);
                        } else if (columnName.equalsIgnoreCase("SCHEDULE_NAME")) {
                            rowObj.put(columnName, appResource.getString((String) dataSet.getValue(columnName)));
                        } else {
                            rowObj.put(columnName, (Object) dataSet.getValue(columnName));
                        }
                    }
                    rowObj.put("SCHEDULE_ID", (Object) dataSet.getValue("SCHEDULE_ID"));
                    rowObj.put("ID", "auditId_" + dataSet.getValue("AUDIT_ID"));
                    resultList.put(rowObj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            responseObj.put("resultList", resultList);
            // The total counts all runs of the visible schedules, using the same criterion and no
            // range.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            Column countColumn = Column.getColumn(baseTableName, "SCHEDULE_ID");
            query.addSelectColumn(countColumn.count());
            query.setCriteria(criteria);
            responseObj.put("count", DBUtil.getCount(query));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Pages the ADSMAuditScheduler rows that loginId can see and whose name matches searchText.
     * Returns schedulers, each with its time text, notification addresses, enabled flag and the
     * status taken from its audit runs, plus count. searchText is used as given with comparator 2,
     * so any wildcards must already be in it. Errors are printed, and the parts built so far are
     * returned.
     */
    public static JSONObject getAuditReportSchedulers(Long userId, String searchText, int start, int range, AdventNetResourceBundle rb ) {
        JSONObject jsonObj = new JSONObject();
        try
        {
            String tableName = "ADSMAuditScheduler";
            SelectQuery cquery = new SelectQueryImpl(Table.getTable(tableName));

            Column userCol = new Column(tableName, "LOGIN_ID");
            Criteria cri = null;

            // login id 1 sees every scheduler; others see their own and the ones shared with them
            if( userId == 1L) {
                cri = new Criteria(userCol, null, 1);
            }
            else{
                cri = new Criteria(userCol, userId, 0);
                ArrayList sharedUserList = SchedulerUtil.getSharedScheduleList(userId);
                Long[] userarray = new Long[sharedUserList.size()];
                userarray = (Long[]) sharedUserList.toArray(userarray);
                cri = cri.or(new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"),  userarray, 8));
            }

             cri = cri.and(new Criteria(Column.getColumn(tableName, "SCHEDULER_NAME"),  searchText, 2));

            // Column.getColumn(null, "*") selects every column, so the Row objects below carry all
            // of their fields.
            cquery.addSelectColumn(Column.getColumn(null, "*"));
            cquery.setCriteria(cri);
            cquery.setRange(new Range(start, range));
            // Rows are sorted by SCHEDULE_ID with false as the order flag before the range is
            // applied.
            cquery.addSortColumn(new SortColumn(tableName, "SCHEDULE_ID", false));

            JSONArray schedulerArr = new JSONArray();
            ArrayList scheduleIds = new ArrayList();
            final DataObject dataObj = CommonUtil.getPersistence().get(cquery);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows(tableName);
                while(it.hasNext())
                    {
                    Row row = (Row) it.next();
                    JSONObject obj = new JSONObject();

                    // Schedule ids are collected so that the audit statuses of just this page's
                    // schedulers can be fetched in one query.
                    scheduleIds.add((Long) row.get("SCHEDULE_ID"));
                    obj.put("uniqueId", (Long) row.get("SCHEDULE_ID"));
                    obj.put("SCHEDULE_ID", (Object) row.get("SCHEDULE_ID"));
                    obj.put("DESCRIPTION", (Object) row.get("DESCRIPTION")); 
                    
                    obj.put("SCHEDULER_NAME", (String) row.get("SCHEDULER_NAME"));
                    // TIME is rendered directly as time JSON here, without the rb.getString lookup
                    // that the list views apply first.
                    obj.put("TIME", getTimeStringFromJson(row.get("TIME").toString(), rb));
                    ArrayList<String> mailIdsArr = MailServerUtil.getMailIds((Long) row.get("SCHEDULE_ID"));
                    String emailIds = "";
                    // Addresses are joined with ", ". Over 100 characters, the text is cut to its
                    // first 99 characters and isMoreExists is set, with the full list kept in
                    // values.
                    for (int j = 0; j < mailIdsArr.size(); j++) {
                        if (!emailIds.equals("")) {
                            emailIds += ", ";
                        }
                        emailIds += mailIdsArr.get(j);
                    }
                    JSONObject emailObj = new JSONObject();
                    emailObj.put("isMoreExists", false);
                    emailObj.put("values", new JSONArray(mailIdsArr));
                    if (emailIds.length() > 100) {
                        emailObj.put("isMoreExists", true);
                        emailIds = emailIds.substring(0, (100 - 1));
                    }
                    emailObj.put("valueStr", emailIds);

                    obj.put("NOTIFICATION_EMAIL_ADDRESS", emailObj);

                    // The returned status is compared with the key
                    // server.util.SchedulerUtil.Disabled; any other value counts as enabled.
                    String status = SchedulerUtil.getStatus(row.get("SCHEDULER_NAME").toString());
                    if(status.equalsIgnoreCase("server.util.SchedulerUtil.Disabled")){
                        obj.put("IS_ENABLED", false);
                    }else{
                        obj.put("IS_ENABLED", true);
                    }
                    schedulerArr.put(obj);
                }
            }
            // Statuses are matched to schedulers by name, ignoring case, not by id. When several
            // runs share a name, the last one in the result wins, and schedulers with no run show
            // the yet_to_be_executed text.
            ArrayList schedulerDetailsList = getScheduledAuditReportDetails(scheduleIds, rb);
            for(int i=0; i<schedulerArr.length(); i++){
                JSONObject obj = (JSONObject)schedulerArr.get(i); 
                String scheduleName = obj.getString("SCHEDULER_NAME");
                String status = "";
                for(int j=0;j<schedulerDetailsList.size(); j++){
                    Hashtable schedulerDetails = (Hashtable)schedulerDetailsList.get(j);
                    String name = (String)schedulerDetails.get("scheduleName");
                    if(name.equalsIgnoreCase(scheduleName))
                        status = (String)schedulerDetails.get("schedulerStatus");
                }
                if(status == null || status.equals(""))
                    status = rb.getString("admp.deleg.hdt_deleg.hdt_reports.statmsg_yet_to_be_executed");  
                obj.put("STATUS", status);
            }
            jsonObj.put("schedulers", schedulerArr);
            // The count applies the same visibility and name criterion without the range, through
            // DBUtil.getCount on SCHEDULE_ID.
            jsonObj.put("count", DBUtil.getCount(cri, tableName, "SCHEDULE_ID"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Runs the same audit-status lookup as the (Long, String) overload, but for an explicit list
     * of schedule ids, which must be Longs; an empty list becomes a zero-length IN array.
     */
    public static ArrayList getScheduledAuditReportDetails(ArrayList scheduleIdList, AdventNetResourceBundle rb){
        ArrayList scheduledReportDetails = new ArrayList();
        try{
            Long scheduleID[] = new Long[scheduleIdList.size()];
            for(int i=0; i<scheduleIdList.size(); i++){
                scheduleID[i] = (Long)scheduleIdList.get(i);
            }
             SelectQuery sq = new SelectQueryImpl(new Table("Schedule_Audit"));
             Column column = Column.getColumn("Schedule_Audit", "SCHEDULE_ID");
             sq.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME"));
             sq.addSelectColumn(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"));
             sq.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID"));
             Criteria criteria = new Criteria(column, scheduleID, 8);
             sq.setCriteria(criteria);
             DataObject datobject = CommonUtil.getPersistence().get(sq);
             Iterator iterator = datobject.getRows("Schedule_Audit");
             while(iterator.hasNext()){ 
                Hashtable scheduleDetails = new Hashtable();
                Row r = (Row) iterator.next();
                scheduleDetails.put("scheduleName", (String) r.get("SCHEDULE_NAME"));
                String status = rb.getString("admp.reports.sche_reports.common.text.failure");
                if(((String)r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success"))
                    status = rb.getString("admp.reports.sche_reports.common.text.success");
                else if(((String)r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing"))
                    status = rb.getString("admp.reports.sche_reports.common.text.processing");
                scheduleDetails.put("schedulerStatus", status);
                scheduledReportDetails.add(scheduleDetails);
             }     
            
        }catch(Exception ex){ex.printStackTrace();}
        return scheduledReportDetails;
    }
}
