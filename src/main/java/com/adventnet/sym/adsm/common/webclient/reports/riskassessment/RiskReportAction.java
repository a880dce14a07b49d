/*
 * Backs the risk assessment dashboard's web calls. It loads the dashboard, starts and polls
 * assessment runs, runs one risk's report and polls its result, edits risk inputs, draws the score
 * trend, manages the shared schedule and exports a PDF. Progress is read from RiskReportHandler's
 * static hashes, keyed by domain + "_" + loginId, with a "Scheduler" entry for the scheduled run.
 * generateReport returns a generationId that the client passes to getReportRunStatus, which then
 * drops that report listener. Most handlers check authorization first and reply {"isAuthorized":
 * false} on refusal; exceptions are mostly printed, leaving the response empty.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskCategory;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReport;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInputUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.graphs.GraphGenerator;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public handler takes the servlet request and response and reads the caller from the
 * session attribute ADMP_SESSION_LOGIN_ID. It replies by writing JSON, or a PDF for the export,
 * straight to the response.
 */
public class RiskReportAction extends DispatchAction {

    /**
     * volatile is what lets the double-checked locking in getInstance hand other threads a fully
     * built object rather than a partly built one.
     */
    private static volatile RiskReportAction instance = null;

    /**
     * Lazily creates one shared instance. The lock is taken only while the field is still null, so
     * later calls read the field without synchronizing.
     */
    public static RiskReportAction getInstance() {
        if (instance == null) {
            synchronized (RiskReportAction.class) {
                if (instance == null) {
                    instance = new RiskReportAction();
                }
            }
        }
        return instance;
    }

    /**
     * Polled by the client while an assessment runs. It merges the status of the run for this
     * domain and login with the status of the scheduled run, then reports whether the per-domain
     * run is done and what text to show.
     */
    public void getRiskAssessmentStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String domainName = request.getParameter("domainName");
        JSONObject responseObj = new JSONObject();
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            String selectedTab = request.getParameter("selectedTab");
            Boolean isSchedulerRunning = false;
            // A non-empty thread status hash means some category thread is active. Its first key's
            // prefix decides whether that is the scheduled run.
            if(!RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().isEmpty()) {
                // Each key is split on "_" + loginId and the part before it is kept. With loginId
                // 5, the key "Scheduler_5" gives "Scheduler", so domainName is cleared to "" and
                // the scheduled run is assumed. A key "corp_5" gives "corp", and the requested
                // domain is kept.
                domainName = RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().stream().map(key -> key.split("_" + loginId)[0]).distinct().collect(Collectors.toList()).get(0).equalsIgnoreCase("Scheduler") ? "" : domainName;
                isSchedulerRunning = domainName.isEmpty();
            }
            // While the scheduled run is active, domainName has been cleared, so the domain-level
            // authorization is skipped and the reply describes the scheduler's progress.
            if(domainName != null && !isSchedulerRunning) {
                boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
                if (!isAuthorized) {
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                    return;
                }
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            // Same key format the hashes use, so while the scheduler runs this becomes "_" +
            // loginId.
            String runningRiskThreadKey = domainName + "_" + loginId;
            // The run counts as finished as soon as its key leaves the risk assessment hash,
            // whatever the status map still holds.
            boolean isCompleted = !RiskReportHandler.getRiskAssessmentHash().containsKey(runningRiskThreadKey);
            // The code reads subCategoryGenerationStatus as a non-null String, where an empty
            // string means no status. It reads processingSubCategoryList as a JSONArray.
            HashMap riskReportGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus(runningRiskThreadKey, rb);
            String subCategoryGenerationStatus = (String) riskReportGenerationStatus.get("subCategoryGenerationStatus");
            JSONArray processingSubCategoryList = (JSONArray) riskReportGenerationStatus.get("processingSubCategoryList");

            // The scheduled run is tracked under the fixed key "Scheduler", independent of login,
            // so every user polling sees its progress.
            boolean isSchedulerCompleted = !RiskReportHandler.getRiskAssessmentHash().containsKey("Scheduler");
            HashMap riskReportSchedulerGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus("Scheduler", rb);
            // With no status for this domain's run, the scheduler's status text and sub-category
            // list are shown instead.
            if(subCategoryGenerationStatus.equalsIgnoreCase("")) {
                subCategoryGenerationStatus = (String) riskReportSchedulerGenerationStatus.get("subCategoryGenerationStatus");
                processingSubCategoryList = (JSONArray) riskReportSchedulerGenerationStatus.get("processingSubCategoryList");
            }

            // If there is still no text, a generic message is used. It is "syncing with <domain>"
            // while this domain's run is active, otherwise the AD sync message while the scheduled
            // run is active. If neither is running the text stays empty.
            if (subCategoryGenerationStatus.equalsIgnoreCase("") && !isCompleted) {
                subCategoryGenerationStatus = MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName);
            } else if (subCategoryGenerationStatus.equalsIgnoreCase("") && !isSchedulerCompleted) {
                subCategoryGenerationStatus = rb.getString("admp.risk.reports.ad_sync_message") ;
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            responseObj.put("IS_COMPLETED", isCompleted);
            // The per-domain flag wins. The scheduler's flag is used only when the per-domain map
            // has no value for it.
            responseObj.put("isM365RiskReportGeneration", riskReportGenerationStatus.get("isM365RiskReportGeneration") == null ? riskReportSchedulerGenerationStatus.get("isM365RiskReportGeneration") : riskReportGenerationStatus.get("isM365RiskReportGeneration"));
            responseObj.put("subCategoryGenerationStatus", subCategoryGenerationStatus);
            responseObj.put("loadingDomainName", domainName);
            responseObj.put("isSchedulerRunning", !isSchedulerCompleted);
            responseObj.put("processingSubCategoryList", processingSubCategoryList);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the risk score line chart for one domain. The data comes from getRiskScoreTrend and
     * the chart object is built by GraphGenerator.
     */
    public void getGraphOfRiskScore(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // All inputs come as one JSON string in the "params" request parameter. Missing keys
            // make the getters throw, which the catch below absorbs.
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = params.getString("domainName");
            String selectedTab = params.getString("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
                // Read only after authorization, so an unauthorized caller gets the refusal even
                // if this key is absent.
                boolean isQuarterlyReport = params.getBoolean("isQuarterlyReport");
                GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

                JSONArray report = new JSONArray();
                // The window ends now and starts 36 months back for the quarterly view or 12
                // months back otherwise. A 12-month window touches 12 or 13 calendar months, so it
                // yields at most that many monthly points. A 36-month window holds 12 or 13
                // quarter-end months.
                long toTime = cal.getTimeInMillis();
                if (isQuarterlyReport) {
                    cal.add(Calendar.MONTH, -36);
                } else {
                    cal.add(Calendar.MONTH, -12);
                }
                long fromTime = cal.getTimeInMillis();
                report = getRiskScoreTrend(fromTime, toTime, loginId, domainName, isQuarterlyReport);
                JSONObject graphData = new JSONObject();
                // Points become [DATE, RISK_SCORE] pairs, and isDateTime tells the chart to read
                // the first value as a timestamp.
                graphData.put("data", formatAsHighchartsColumns(report, rb));
                graphData.put("gtype", "line");
                graphData.put("isDateTime", true);
                graphData.put("axis_title", rb.getString("admp.risk.reports.graph.score"));
                graphData.put("graphChartForRisk", true);
                graphData.put("graph_title", rb.getString("admp.risk.reports.risk_score"));
                // Whatever object GraphGenerator returns is written as the whole response body.
                responseObj = new GraphGenerator().generateGraph(graphData);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns at most one point per calendar month of each year, or per quarter-end month, from the
     * score history of one login and domain. Each point is an object with DATE in epoch
     * milliseconds and RISK_SCORE. Any failure yields whatever was collected so far, possibly an
     * empty array.
     */
    public static JSONArray getRiskScoreTrend(long fromTime, long toTime, long loginId, String domainName, boolean isQuarterly) {
        JSONArray riskScoreTrend = new JSONArray();
        try {
            // The maps are keyed by year and Calendar.MONTH, so rows from the same month in different
            // years keep separate slots. Insertion order fixes each slot's position in the output.
            HashMap<Integer, JSONObject> quarterlyPointsMap = new LinkedHashMap<Integer, JSONObject>();
            HashMap<Integer, JSONObject> monthlyPointsMap = new LinkedHashMap<Integer, JSONObject>();
            Table table = Table.getTable("ADSMRiskScoreHistory");
            SelectQuery query = new SelectQueryImpl(table);
            // The query filters UPDATED_TIME against both ends of the window and matches LOGIN_ID
            // and DOMAIN_NAME exactly. History from other users or domains never mixes into the
            // trend.
            Criteria crit = new Criteria(Column.getColumn("ADSMRiskScoreHistory","UPDATED_TIME"), fromTime, 4);
            crit = crit.and(new Criteria(Column.getColumn("ADSMRiskScoreHistory","UPDATED_TIME"), toTime, 6));
            crit = crit.and(new Criteria(new Column("ADSMRiskScoreHistory", "LOGIN_ID"), loginId, 0));
            crit = crit.and((new Criteria(new Column("ADSMRiskScoreHistory", "DOMAIN_NAME"), domainName, 0)));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Rows arrive ordered by UPDATED_TIME. A later row in the same month replaces the
            // earlier value through put, while the LinkedHashMap keeps that month's slot where it
            // was first inserted.
            query.addSortColumn(new SortColumn("ADSMRiskScoreHistory", "UPDATED_TIME",true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator itr = dataObj.getRows("ADSMRiskScoreHistory");
            while (itr.hasNext()){
                Row r = (Row) itr.next();
                JSONObject rData = new JSONObject();
                // The month is taken in the JVM's default time zone, so a score saved near
                // midnight at a month boundary may fall into the neighbouring month.
                Date riskDate = new Date((Long)r.get("UPDATED_TIME"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(riskDate);
                Integer actualMonth = cal.get(Calendar.MONTH);
                if(isQuarterly) {
                    // Only quarter-end months (March, June, September, December) are kept
                    if(actualMonth==2  || actualMonth==5 || actualMonth==8 || actualMonth==11) {
                        rData.put("DATE", new Date((Long) r.get("UPDATED_TIME")).getTime());
                        rData.put("RISK_SCORE", r.get("RISK_SCORE"));
                        // The key is year * 12 + month index. A year value of 10 with month 11
                        // gives 131, and year 11 with month 2 gives 134, so slots never collide
                        // across years.
                        quarterlyPointsMap.put(cal.get(Calendar.YEAR) * 12 + actualMonth, rData);
                    }
                } else {
                    rData.put("DATE", new Date((Long) r.get("UPDATED_TIME")).getTime());
                    rData.put("RISK_SCORE", r.get("RISK_SCORE"));
                    monthlyPointsMap.put(cal.get(Calendar.YEAR) * 12 + actualMonth, rData);
                }
            }

            if(isQuarterly) {
                // When the window has history but none of it falls in a quarter-end month, one
                // point is built from the row getLastRow returns. This keeps the quarterly chart
                // from coming back empty.
                if (quarterlyPointsMap.values().isEmpty() && !dataObj.isEmpty()) {
                    Row firstEntry = dataObj.getLastRow("ADSMRiskScoreHistory");
                    JSONObject rData = new JSONObject();
                    rData.put("DATE", new Date((Long) firstEntry.get("UPDATED_TIME")).getTime());
                    rData.put("RISK_SCORE", firstEntry.get("RISK_SCORE"));

                    riskScoreTrend.put(rData);
                } else {
                    // Output order is the order of first insertion into the map, which follows the
                    // query's UPDATED_TIME ordering.
                    for (JSONObject rData: quarterlyPointsMap.values()) {
                        riskScoreTrend.put(rData);
                    }
                }
            } else {
                for (JSONObject rData: monthlyPointsMap.values()) {
                    riskScoreTrend.put(rData);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return riskScoreTrend;
    }

    /**
     * Turns trend objects into [time, score] pairs for the chart. An empty or failing input gives
     * an empty array, or the pairs built before the failure.
     */
    public static JSONArray formatAsHighchartsColumns(JSONArray report, AdventNetResourceBundle rb) {
        JSONArray cols = new JSONArray();
        try{
            if(report.length()>0){
                    for(int i=0; i<report.length(); i++){
                        JSONArray data = new JSONArray();
                        JSONObject rowData = report.getJSONObject(i);
                        data.put(rowData.getLong("DATE"));
                        // getLong drops any fraction, so a stored score of 42.7 would plot as 42.
                        data.put(rowData.getLong("RISK_SCORE"));
                        cols.put(data);
                    }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return cols;
    }

    /**
     * Saves the timing of the one shared risk report schedule and switches its task on or off.
     * There is a single schedule, "RiskReportsScheduler", not one per user or domain.
     */
    public void setRiskReportSchedule(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        // Both the assessment delegation and the data sync delegation are needed. Without either,
        // the method throws instead of writing a JSON refusal.
        if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) &&
                ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.RISK_DATA_SYNC)) {
            HttpSession session = request.getSession();
            String scheduleName = "RiskReportsScheduler";
            Long scheduleId = SchedulerUtil.getSchedulerId(scheduleName);
            JSONObject responseObj = new JSONObject();
            String message = rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
            String messageType = "success";
            // Boolean.valueOf gives false for null or any text other than "true" in any case, so a
            // missing parameter disables the task.
            Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(isEnabled) {
                JSONObject durationJson = new JSONObject(request.getParameter("duration"));
                JSONObject time = new JSONObject();
                JSONArray timeArray = new JSONArray();
                boolean isCustom = false;
                int day = 0, date = 0;
                // Hours and minutes are parsed for every schedule type. A non-numeric value throws
                // NumberFormatException out of the method.
                int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
                int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
                int repInterval = 1;
                Hashtable customProp = new Hashtable();
                // An unrecognised type leaves time as an empty JSON object and customProp empty,
                // but the update below still runs with that type.
                String scheduleType = durationJson.getString("repSchedule");
                if (scheduleType.equalsIgnoreCase("daily")) {
                    timeArray.put(hours);
                    timeArray.put(minutes);
                    time.put("client.reports.SchedulerAction.daily", timeArray);
                } else if ((scheduleType.equalsIgnoreCase("weekly"))) {
                    // weeklysel1 indexes this array directly. Index 1 is Sunday through 7 for
                    // Saturday, index 0 gives an empty label, and values above 7 throw
                    // ArrayIndexOutOfBoundsException.
                    String[] weekDays = {"", "admp.common.days.sunday", "admp.common.days.monday", "admp.common.days.tuesday", "admp.common.days.wednesday", "admp.common.days.thursday", "admp.common.days.friday", "admp.common.days.saturday"};
                    day = Integer.parseInt(durationJson.get("weeklysel1").toString());
                    timeArray.put(weekDays[day]);
                    timeArray.put(hours);
                    timeArray.put(minutes);
                    time.put("client.reports.SchedulerAction.weekly_on", timeArray);
                } else if ((scheduleType.equalsIgnoreCase("monthly"))) {
                    date = Integer.parseInt(durationJson.get("monthsel1").toString());
                    timeArray.put(date);
                    timeArray.put(hours);
                    timeArray.put(minutes);
                    time.put("client.reports.SchedulerAction.monthly_on", timeArray);
                } else if(scheduleType.equalsIgnoreCase("hourly")) {
                    // Hourly stores only the hours value in the display time, and minutes are not
                    // shown.
                    timeArray.put(hours);
                    time.put("client.reports.SchedulerAction.for_each", timeArray);
                } else if (scheduleType.equalsIgnoreCase("custom")) {
                    // Every optional custom field has a default: repeat type repdays, interval 1,
                    // monthdaydate "date", and 1 for the day, week and weekday selectors.
                    isCustom = true;
                    String startingDate = durationJson.get("startDate").toString();
                    String freqType = durationJson.get("frequency").toString();
                    String repType = "repdays";
                    if (durationJson.has("repeatType")) {
                        repType = durationJson.getString("repeatType");
                    }
                    // A frequency of "repnone" overrides any repeatType sent, so a one-time
                    // schedule cannot carry a repeat unit.
                    if (freqType.equals("repnone")) {
                        repType = freqType;
                    }
                    if (durationJson.has("repeatInterval")) {
                        repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
                    }
                    String monthdaydate = "date";
                    if (durationJson.has("monthdaydate")) {
                        monthdaydate = durationJson.get("monthdaydate").toString();
                    }
                    int monthsel2 = 1;
                    if (durationJson.has("monthsel2")) {
                        monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
                    }
                    int weekofmonth = 1;
                    if (durationJson.has("weekofmonth")) {
                        weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
                    }
                    int weeklysel2 = 1;
                    if (durationJson.has("weeklysel2")) {
                        weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
                    }
                    // Only one month rule is stored. "date" keeps the day of the month, "day"
                    // keeps the week of month and weekday, and any other value stores neither.
                    if (monthdaydate.equalsIgnoreCase("date")) {
                        customProp.put("dayofmonth", monthsel2);
                    } else if (monthdaydate.equalsIgnoreCase("day")) {
                        customProp.put("weekofmonth", weekofmonth);
                        customProp.put("dayofweek", weeklysel2);
                    }
                    String selectedDayValues = "";
                    String selectedMonthValues = "";
                    if (durationJson.has("selectedDayValues")) {
                        selectedDayValues = durationJson.get("selectedDayValues").toString();
                    }
                    if (durationJson.has("selectedMonthValues")) {
                        selectedMonthValues = durationJson.get("selectedMonthValues").toString();
                    }
                    customProp.put("monthdaydate", monthdaydate);
                    customProp.put("repType", repType);
                    customProp.put("skipFrequency", repInterval);
                    customProp.put("selectedDays", selectedDayValues);
                    customProp.put("selectedMonths", selectedMonthValues);
                    customProp.put("startingDate", startingDate);
                    // For custom schedules, the display time is built by SchedulerInputsHandler
                    // from the same values given to the scheduler, instead of the fixed label keys
                    // used above.
                    time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues, rb);
                }
                // The update and input save run only when the duplicate check on this id and name
                // returns false. Otherwise the reply carries the already-exists error.
                if (!SchedulerInputsUtil.checkForDuplicateSchedulerOnUpdate(scheduleId, scheduleName)) {
                    boolean Status = SchedulerHandler.updateScheduler(scheduleId, scheduleName, scheduleType, hours, minutes, day, date, customProp);
                    if (Status) {
                        // These values record who last saved the schedule through LOGIN_ID, and
                        // whether it is custom, alongside the display time.
                        Hashtable schedulerValues = new Hashtable();
                        schedulerValues.put("SCHEDULER_NAME", scheduleName);
                        schedulerValues.put("DESCRIPTION", "Risk Report Schedule");
                        schedulerValues.put("TIME", time);
                        schedulerValues.put("CUSTOM_SCHEDULER", isCustom);
                        schedulerValues.put("LOGIN_ID", loginId);
                        SchedulerInputsHandler.addSchedulerInputDetails(String.valueOf(scheduleId), schedulerValues, true);
                        message = rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
                    }
                } else {
                    messageType = "error";
                    message = rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
                }
                // The task is named "RiskReportSchedule", while the schedule above is
                // "RiskReportsScheduler". Both strings are used as they are. When disabling, no
                // timing is parsed, so the stored timing is kept.
                SchedulerUtil.enableDisableTaskByName("RiskReportSchedule", isEnabled);
            } else {
                SchedulerUtil.enableDisableTaskByName("RiskReportSchedule", isEnabled);
            }
            responseObj.put("messageType", messageType);
            responseObj.put("message", message);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } else {
            // The refusal is thrown as an exception carrying the localized access-denied text, not
            // written as JSON.
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
        }
    }

    /**
     * Returns the schedule's current timing and on/off state so the schedule form can be filled
     * in.
     */
    public void getRiskReportSchedulerData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        String messageType = "success";
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)){
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
        }
        try {
            responseObj.put("scheduleDuration", getScheduleDurationObject(rb));
            // The status is compared with the exact string "server.util.SchedulerUtil.Enabled",
            // and any other value reads as disabled.
            boolean isEnabled = SchedulerUtil.getStatus("RiskReportsScheduler").equals("server.util.SchedulerUtil.Enabled");
            responseObj.put("isEnabled", isEnabled);
        } catch (Exception e) {
            messageType = "error";
            responseObj.put("message", rb.getString("community.common.error_message"));
            e.printStackTrace();
        }
        responseObj.put("messageType",messageType);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }

    /**
     * Builds the option lists the schedule form offers. SchedulerUtil then adds the stored timing
     * of the shared schedule.
     */
    private JSONObject getScheduleDurationObject(AdventNetResourceBundle rb) {
        Long scheduleId = SchedulerUtil.getSchedulerId("RiskReportsScheduler");
        // Each display list lines up by index with its value list below it. Adding or reordering
        // an entry in one list needs the same change in the other.
        JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
                rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
                rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
                rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")
        ));
        JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
                "daily",
                "weekly",
                "monthly"
        ));
        JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
                rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
                rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
                rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
                rb.getString("admp.reports.sched_reports.sch_create.input_text.years")
        ));
        JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
                "repdays",
                "repweeks",
                "repmonths",
                "repyears"
        ));
        JSONObject scheduleDurationObj = new JSONObject();
        scheduleDurationObj.put("schTypesDisp",schTypesDisp);
        scheduleDurationObj.put("schTypes",schTypes);
        scheduleDurationObj.put("cusSchTypesDisp",cusSchTypesDisp);
        scheduleDurationObj.put("cusSchTypes",cusSchTypes);
        // Custom status is read for this schedule id from the ADSMScheduler table, and
        // getScheduleDuration is given that flag so it can fill the matching fields.
        Boolean custom = SchedulerUtil.isCustomScheduler(scheduleId, "ADSMScheduler") ;
        return SchedulerUtil.getScheduleDuration(custom, scheduleId, scheduleDurationObj);
    }

    /**
     * Starts a full assessment for the requested domain over every risk category of the selected
     * tab's application.
     */
    public void refreshRiskAssessment(HttpServletRequest request, HttpServletResponse response) {
        try{
            HttpSession session = request.getSession();
            Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = request.getParameter("domainName");
            String selectedTab = request.getParameter("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
            // Only the literal tab "microsoft_365" selects the Microsoft 365 application, and any
            // other tab value uses Active Directory.
            Integer iamAppId = FcLayoutConstants.ACTIVE_DIRECTORY_APPID;
            if(selectedTab.equals("microsoft_365")){
                iamAppId = FcLayoutConstants.OFFICE_365_APPID;
            }
            ArrayList<RiskCategory> categoryDetails = (ArrayList<RiskCategory>) RiskReportUtil.getRiskCategoryList(iamAppId);
            // The handler gets the whole request, so it can take the domain and login from it
            // itself. While the run lasts, its key sits in the hashes that the status calls poll.
            RiskReportHandler.getInstance().startRiskAssessment(categoryDetails, request);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println("Risk Started Successfully");
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the report behind one risk on demand. For Active Directory it first refreshes the data
     * the risk depends on, then generates the report, stores the new result for this login and
     * returns its generationId.
     */
    public void generateReport(HttpServletRequest request, HttpServletResponse response) {
        JSONObject generationDetails = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // A missing or non-numeric riskId throws here, before authorization, and the catch
            // leaves the response empty.
            Long riskId = Long.parseLong(request.getParameter("riskId"));
            String domainName = request.getParameter("domainName");
            String tabId = request.getParameter("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, tabId, loginId);
            generationDetails.put("isAuthorized", isAuthorized);
            // A refused or unlicensed call gets only the isAuthorized flag. An unlicensed but
            // authorized caller therefore sees isAuthorized true with no generationId.
            if (!isAuthorized || !RiskReportUtil.isRALicensed()) {
                ClientUtil.writeJSONResponse(response, generationDetails);
                return;
            }
            boolean isReportRunning = false;
            RiskReport riskReport = RiskReportUtil.getRiskReport(riskId,domainName, loginId);
            if(tabId.equalsIgnoreCase("active_directory")) {
                // The refresh is picked by sub-category or risk id. Privileged-membership risks
                // rebuild privileged members, empty and single-member group risks recount group
                // members, and GPO and inconsistent domain controller risks trigger a category
                // sync. These steps come before the generation below.
                if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID) ||
                        (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID)) ||
                        (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.NON_ADMINISTRATIVE_USERS_RISK_SUB_CATAGORY_ID)) ||
                        riskId.equals(RiskAssessmentConstants.LARGE_ADMINISTRATIVE_GROUPS_RISK_ID) ||
                        riskId.equals(RiskAssessmentConstants.ADMINISTRATIVE_GROUPS_RISK_ID)
                ) {
                    RiskReportHandler.generatePrivilegedMembers(null, domainName, riskReport);
                } else if(riskId.equals(RiskAssessmentConstants.EMPTY_GROUPS_RISK_ID) || riskId.equals(RiskAssessmentConstants.GROUPS_WITH_SINGLE_MEMBER_RISK_ID)){
                    RiskReportHandler.generateGroupCategoryMembersCountReports(new ArrayList<>(Arrays.asList(domainName)));
                } else if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.GPO_RISK_SUB_CATAGORY_ID)){
                    RiskReportHandler.triggerSync(domainName, RiskAssessmentConstants.GPO_RISK_CATAGORY_ID);
                } else if (riskId.equals(RiskAssessmentConstants.INCONSISTENT_DOMAIN_CONTROLLERS_RISK_ID)){
                    RiskReportHandler.triggerSync(domainName, RiskAssessmentConstants.COMPUTER_RISK_CATAGORY_ID);
                }
                // The weak-password risks also refresh the domain's "SyncBasedData" under the
                // admin login id rather than the caller's.
                if (riskId.equals(RiskAssessmentConstants.PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID) || riskId.equals(RiskAssessmentConstants.NON_PRIVILEGED_USERS_WITH_WEAK_PASSWORD_RISK_ID)) {
                    DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"SyncBasedData"});
                }

                // Security sub-category risks go through the indicator report path. All others run
                // their custom report and have its result processed with the object count for this
                // login.
                if (riskReport.getRiskSubCategoryId().equals(RiskAssessmentConstants.SECURITY_RISK_SUB_CATEGORY_ID)) {
                    RiskReportHandler.generateSecurityRiskIndicatorsReports(null, domainName, loginId, authObject, rb, riskReport);
                } else {
                    RiskReportHandler.getInstance().generateCustomReport(riskReport.getReportId(), loginId, riskReport);
                    // The listener's generationId links this processing step and the reply to the
                    // generated report.
                    riskReport.processReportResult(riskReport, riskReport.getListener().getGenerationId(), RiskReportHandler.getRiskObjectsCount(loginId, riskReport), loginId, authObject);
                }
                // Results are written for this caller's login only. Other logins keep their
                // earlier results for the same risk.
                RiskReportUtil.updateRiskResults(riskReport, new HashSet<Long>(Arrays.asList(loginId)));
                // The client sends this id back to getReportRunStatus to learn whether the result
                // has data.
                generationDetails.put("generationId", riskReport.getListener().getGenerationId());
                if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(riskReport.getReportId())) {
                    generationDetails.put("isGroupViewReport", true);
                }
                // The multiDC value comes from a request attribute set during generation, not from
                // a client parameter.
                if (request.getAttribute("multiDC") != null) {
                    generationDetails.put("multiDC", request.getAttribute("multiDC"));
                }
            } else if(tabId.equalsIgnoreCase("microsoft_365")) {
                ArrayList<RiskReport> riskReports = new ArrayList<>();
                riskReports.add(riskReport);
                new RiskReportHandler().executeO365RiskReports(domainName, riskReports, loginId, authObject, rb);
            }
            generationDetails.put("isReportRunning", isReportRunning);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(generationDetails.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the client whether a finished report run has data and, if not, which message to show.
     * For Active Directory it also returns the generation time and unregisters the run's listener.
     */
    public void getReportRunStatus(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject jsonObject = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The request names no domain, so only the risk assessment delegation is checked here.
            // The Microsoft 365 branch adds a tenant check of its own.
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)) {
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            Long riskId = Long.parseLong(request.getParameter("riskId"));
            String selectedTab = request.getParameter("selectedTab");
            // The default is true, and only the branches below turn it to false. A Microsoft 365
            // report with no mapped reports keeps true.
            jsonObject.put("isResultAvailable", Boolean.TRUE);

            if(selectedTab.equalsIgnoreCase("active_directory")) {
                Boolean isResultAvailable = false;
                // Security reports are judged from the stored risk result row for this risk and
                // generation, not from the report tables.
                if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)) {
                    String statusErrorMessage = null;
                    Criteria crit = new Criteria(Column.getColumn("ADSMRiskResults", "RISK_ID"), riskId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMRiskResults", "GENERATION_ID"),generationId, 0));
                    String riskErrorMessage = (String) DBUtil.getColumnValue("ADSMRiskResults", "STATUS_MESSAGE", crit);
                    if(riskErrorMessage != null && !riskErrorMessage.equalsIgnoreCase("")) {
                        statusErrorMessage = riskErrorMessage;
                    }
                    // A non-empty stored status message means the run failed, so the result stays
                    // unavailable. Otherwise a RISKY_OBJECTS value of 3 means available, while 0
                    // or null means unavailable.
                    if(statusErrorMessage == null) {
                        Long riskyObjectsCount = (Long) DBUtil.getColumnValue("ADSMRiskResults", "RISKY_OBJECTS", crit);
                        isResultAvailable = riskyObjectsCount != null && riskyObjectsCount > 0;
                    }
                } else {
                    // Other reports count as available when the generation has rows for this
                    // report and login.
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId, loginId);
                }
                // The default no-data text is replaced by the stored status message when one
                // exists, so a failed run shows its own reason.
                if (!isResultAvailable) {
                    jsonObject.put("isResultAvailable", Boolean.FALSE);
                    String statusErrorMessage = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
                    Criteria crit = new Criteria(Column.getColumn("ADSMRiskResults", "RISK_ID"), riskId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMRiskResults", "GENERATION_ID"), generationId, 0));
                    String riskErrorMessage = (String) DBUtil.getColumnValue("ADSMRiskResults", "STATUS_MESSAGE", crit);
                    if (riskErrorMessage != null && !riskErrorMessage.equalsIgnoreCase("")) {
                        statusErrorMessage = riskErrorMessage;
                    }
                    jsonObject.put("errorMessage", statusErrorMessage);
                }
                // Generation time is formatted with this login's date format. When no generation
                // row is found, genTime and exportDescription are left out.
                Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                if (r != null) {
                    Long time = (Long) r.get("CREATION_TIME");
                    String genTime = DateTimeUtil.getDateFormat(loginId).format(new java.util.Date(time));
                    jsonObject.put("genTime", genTime);
                    jsonObject.put("exportDescription" , (String) r.get("DESCRIPTION"));
                }
                // The listener is removed after the first status call, so this generationId is not
                // expected to be polled again.
                ReportController.getInstance().removeReportListener(generationId);
            } else if(selectedTab.equalsIgnoreCase("microsoft_365")){
                // Microsoft 365 results are looked up by tenant, and the caller must be authorized
                // for that tenant.
                String o365TenantId = request.getParameter("o365TenantId");
                boolean isAuthorized = O365MgmtHandler.checkM365TenantAuthorized(o365TenantId, loginId);
                if (!isAuthorized) {
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                    return;
                }
                // A risk report can map to several Microsoft 365 reports, and the risk has data
                // only if every found report does.
                ArrayList<Long> ompReportIds = RiskReportUtil.getADMPVsOMPReportMapping(reportId);
                if(!ompReportIds.isEmpty()) {
                    Boolean riskResultAvailable = Boolean.TRUE;
                    Long o365DomainId  = O365MgmtHandler.getWaadDomainId(o365TenantId);
                    Hashtable<Long, JSONObject> reportGenDetails = O365ReportResultUtil.getReportGenerationDetailsForOMP(ompReportIds, o365DomainId, loginId, rb);
                    if(!reportGenDetails.isEmpty()) {
                        // genTime takes each found report's time in turn. The loop stops at the
                        // first report without data and flags isReportRunning when that report
                        // says it is still running.
                        for (Long riskReportId : ompReportIds) {
                            JSONObject object1 = reportGenDetails.get(riskReportId);
                            if (object1 != null && !object1.isEmpty()) {
                                jsonObject.put("genTime", object1.get("genTime"));
                                boolean resultAvailable = object1.getBoolean("isResultAvailable");
                                if (!resultAvailable) {
                                    if (object1.has("isReportRunning")) {
                                        jsonObject.put("isReportRunning", Boolean.TRUE);
                                    }
                                    riskResultAvailable = Boolean.FALSE;
                                    break;
                                }
                            }
                        }
                    } else {
                        // No generation details for any mapped report count as no data.
                        riskResultAvailable = Boolean.FALSE;
                    }
                    if (!riskResultAvailable) {
                        StringBuilder errorMsg = new StringBuilder();
                        errorMsg.append(rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input"));
                        // The Microsoft 365 status message is keyed by risk and tenant, not by
                        // generation.
                        Criteria criteria = new Criteria(Column.getColumn("ADSMO365RiskResults", "RISK_ID"), riskId, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSMO365RiskResults", "WAAD_DOMAIN_ID"), o365DomainId, 0));
                        String riskErrorMessage = (String) DBUtil.getColumnValue("ADSMO365RiskResults", "STATUS_MESSAGE", criteria);
                        if (riskErrorMessage != null && !riskErrorMessage.equalsIgnoreCase("")) {
                            try {
                                ArrayList<String> errorList = new ArrayList<>();
                                // The message is a JSON array of objects whose ERROR values are
                                // resource keys, and repeated keys are kept once.
                                // [{"ERROR":"a"},{"ERROR":"a"},{"ERROR":"b"}] gives the no-data
                                // text followed by text(a) + "." + text(b) + ".".
                                JSONArray errorArray = new JSONArray(riskErrorMessage);
                                for (int index = 0; index < errorArray.length(); index++) {
                                    JSONObject errorObj = errorArray.getJSONObject(index);
                                    if(errorObj.has("ERROR")) {
                                        String errorMessage = errorObj.getString("ERROR");
                                        if(!errorList.contains(errorMessage)) {
                                            errorList.add(errorMessage);
                                        }
                                    }
                                }
                                for (String errorMessage: errorList) {
                                    errorMsg.append(rb.getString(errorMessage)).append(".");
                                }
                                jsonObject.put("error", errorMsg.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // errorMessage always gets the assembled text. When parsing succeeded,
                        // "error" holds the same string.
                        jsonObject.put("isResultAvailable", Boolean.FALSE);
                        jsonObject.put("errorMessage", errorMsg.toString());
                    } else {
                        Criteria criteria = new Criteria(Column.getColumn("ADSMO365RiskResults", "RISK_ID"), riskId, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSMO365RiskResults", "WAAD_DOMAIN_ID"), o365DomainId, 0));
                        // Even when every report has data, the risk reads empty unless the stored
                        // RISKY_OBJECTS is non-zero and a fresh object count for the report and
                        // tenant is above 0.
                        Long risky_objects = (Long) DBUtil.getColumnValue("ADSMO365RiskResults","RISKY_OBJECTS", criteria);
                        if(risky_objects !=null && risky_objects !=0) {
                            Integer count = O365RiskReportUtil.getO365ObjectsCount(reportId, o365DomainId, Boolean.TRUE, null);
                            if (count == 0) {
                                jsonObject.put("isResultAvailable", Boolean.FALSE);
                                jsonObject.put("errorMessage", rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input"));
                            }
                        } else {
                            jsonObject.put("isResultAvailable", Boolean.FALSE);
                            jsonObject.put("errorMessage", rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input"));
                        }
                    }
                }
            } else {
                // Any tab other than the two known ones is refused.
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(jsonObject.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers everything the detail panel of one risk shows: input form metadata, saved input
     * values, selected values, latest results, generation time, security frameworks and risk
     * details.
     */
    public void getRiskIndicatorDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject riskyDetails = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long riskId = Long.parseLong(request.getParameter("riskId"));
            String domainName = request.getParameter("domainName");
            String selectedTab = request.getParameter("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
            // The add-on restriction notice is shown only for risks in the limited list, when the
            // product is limited and the add-on is not complimentary. The details are still
            // returned.
            if(RiskReportUtil.isLimitedRisk() && !RiskReportUtil.isRAComplimentary()  && Arrays.asList(RiskAssessmentConstants.LIMITED_RISK_IDS).contains(riskId)) {
                   riskyDetails.put("licenseMessage", rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
            }
            // The input helpers run in this order and each adds its own keys to the same
            // riskyDetails object, so later steps can overwrite earlier ones.
            RiskReportInputUtil.fillReportInputs(riskId,riskyDetails,rb);
            ArrayList<AdmpInput> reportInputs = RiskReportInputUtil.getReportInputsList(riskId, domainName,reportId,loginId);
            riskyDetails.put("fieldValues",RiskReportInputUtil.getAdmpInputJSONArray(reportInputs));
            RiskReportInputUtil.fillSelectedValues(riskId, riskyDetails, rb);
            // This step can put a generationId into riskyDetails, which the Active Directory
            // branch then uses to look up the generation time.
            RiskReportInputUtil.getRiskResultsBasedOnRiskId(riskId, domainName, riskyDetails, loginId, selectedTab);
            if(!selectedTab.equalsIgnoreCase("microsoft_365")) {
                if(riskyDetails.opt("generationId") != null) {
                    Row r = ReportHandler.getGeneratedReportDetails((Long) riskyDetails.get("generationId"), loginId);
                    Long time = (Long) r.get("CREATION_TIME");
                    riskyDetails.put("genTime", DateTimeUtil.getDateFormat(loginId).format(new java.util.Date(time)));
                }
            } else {
                // The domainName parameter is passed to getWaadDomainId, the same lookup
                // getReportRunStatus makes with o365TenantId.
                Long o365DomainId  = O365MgmtHandler.getWaadDomainId(domainName);
                ArrayList<Long> ompReportIds = RiskReportUtil.getADMPVsOMPReportMapping(reportId);
                if(!ompReportIds.isEmpty()) {
                    Hashtable<Long, JSONObject> reportGenDetails = O365ReportResultUtil.getReportGenerationDetailsForOMP(ompReportIds, o365DomainId, loginId, rb);
                    // Data counts as present only when every mapped report has generation details.
                    // This block only ever writes FALSE and never sets isResultAvailable to TRUE.
                    if(reportGenDetails.size() == ompReportIds.size()) {
                        for (Long riskReportId : ompReportIds) {
                            JSONObject object1 = reportGenDetails.get(riskReportId);
                            if (object1 != null && !object1.isEmpty()) {
                                riskyDetails.put("genTime", object1.get("genTime"));
                                boolean resultAvailable = object1.getBoolean("isResultAvailable");
                                if (!resultAvailable) {
                                    riskyDetails.put("isResultAvailable", Boolean.FALSE);
                                }
                            }
                        }
                    } else {
                        riskyDetails.put("isResultAvailable", Boolean.FALSE);
                    }
                    }

            }
            // Marks reports that the client renders as a group view, the same marker
            // generateReport sets.
            if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)) {
                riskyDetails.put("isGroupViewReport", true);
            }
            // Framework details and risk details are added last, after the result lookups.
            JSONArray securityFW = RiskReportUtil.getRiskSecurityFrameworkDetails(riskId, rb);
            Hashtable riskDetails = RiskReportUtil.getRiskDetails(riskId);
            riskyDetails.put("SecurityFramework", securityFW);
            riskyDetails.put("riskDetails", riskDetails);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(riskyDetails.toString());
            out.flush();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the input values a user set for one risk, after the same domain and tab authorization
     * as the other risk handlers.
     */
    public void saveRiskInputs(HttpServletRequest request, HttpServletResponse response) {
        JSONObject success = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID") ;
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String params = request.getParameter("params");
            JSONObject json = new JSONObject(params);
            // The JSON keys differ in case, "riskID" and "reportId". Both are read as int, unlike
            // the Long ids in other handlers.
            Integer riskId = json.getInt("riskID");
            String domainName = json.getString("domainName");
            Integer reportID = json.getInt("reportId");
            String selectedTab = json.getString("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
            // For Microsoft 365, inputs are saved with null domain and login, so this call does
            // not tie them to the tenant or user.
            if(selectedTab.equalsIgnoreCase("microsoft_365")) {
                domainName = null;
                loginId = null;
            }
            JSONArray fieldValues = json.getJSONArray("fieldValues");
            RiskReportInputUtil.saveReportInputConfig(fieldValues, riskId, domainName, reportID,loginId, selectedTab);
            success.put("success", rb.getString("admp.risk.input.save.success"));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(success.toString());
            out.flush();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dashboard for one tab. It picks and authorizes the domain or tenant, checks
     * licences, adds schedule data when the caller may sync, and then returns results and progress
     * for that domain.
     */
    public void loadDashboard(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String selectedTab = request.getParameter("selectedTab");
            String domainName = request.getParameter("domainName");
            // An optional risk level id filter narrows the results. A non-numeric value throws and
            // leaves the response empty.
            Integer riskLevelIDfilter = null;
            if(request.getParameter("filter") != null){
                riskLevelIDfilter = Integer.valueOf(request.getParameter("filter"));
            }
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            JSONArray tabsList = new JSONArray();
            JSONObject tabObject = new JSONObject();
            tabObject.put("tabId", "active_directory");
            tabObject.put("tabName", "admp.workflow.business_workflow.wf_elements_activedirectory");
            tabsList.put(tabObject);
            // The Active Directory tab is always listed, and the Microsoft 365 tab only when the
            // limited-feature flag is off.
            boolean isLimited = CommonUtil.isADMPLimitedFeatureupdated();
            if(!isLimited) {
                tabObject = new JSONObject();
                tabObject.put("tabId", "microsoft_365");
                tabObject.put("tabName", "o365.mgmt.report_input.tabs.o365");
                tabsList.put(tabObject);
            }
            // The list first holds the caller's authorized Microsoft 365 domains, and its
            // emptiness decides whether Microsoft 365 counts as not configured. The Active
            // Directory branch then replaces it.
            JSONArray domainList = HelpdeskUtil.getAuthorizedM365Domains(loginId);
            boolean isM365NotConfigured = domainList.isEmpty();
            String isRAADDOnLicensed = LicenseMgr.getInstance().getAddonLicenseProperty("RiskAndCompliance", LicenseUtil.RISK_ASSESSEMENT);
            Integer iamAppId = FcLayoutConstants.ACTIVE_DIRECTORY_APPID;
            if(selectedTab != null && selectedTab.equals("active_directory")) {
                ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT, authObject);
                domainList = DomainUtil.getDomainJsonArray(delegatedDomainList);
                // With no domain requested, the first domain the caller is delegated for the
                // assessment is used, and that domain is still checked below.
                if(domainName ==null || domainName.equals("")) {
                    domainName = ClientAuthorizationUtil.getAuthorizedDomain(authObject, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
                }
                if (!ClientAuthorizationUtil.isAuthorized(request, domainName,
                        DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)) {
                    responseObj.put("isAuthorized", false);
                    ClientUtil.writeJSONResponse(response,responseObj);
                    return;
                }
            } else if (selectedTab != null && selectedTab.equals("microsoft_365")) {
                Boolean isM365Delegated = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.O365_ACTION_ID);
                iamAppId = FcLayoutConstants.OFFICE_365_APPID;
                responseObj.put("isO365ConfigRoleAvailable", authObject.getIsO365ConfigRoleAvailable());
                // Microsoft 365 needs either complimentary access or the add-on property set to
                // "true". Otherwise the reply stops with a licence message and configuration
                // flags.
                if(!RiskReportUtil.isRAComplimentary() &&  (isRAADDOnLicensed == null || !Boolean.parseBoolean(isRAADDOnLicensed))) {
                    responseObj.put("licenseMessage", rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
                    responseObj.put("isSuccess", false);
                    responseObj.put("isM365NotConfigured",isM365NotConfigured);
                    responseObj.put("isM365Delegated",isM365Delegated);
                    ClientUtil.writeJSONResponse(response,responseObj);
                    return;
                } else if (isM365NotConfigured) {
                    responseObj.put("isM365NotConfigured",isM365NotConfigured);
                    responseObj.put("isM365Delegated",isM365Delegated);
                    ClientUtil.writeJSONResponse(response,responseObj);
                    return;
                } else if ((domainName == null || domainName.equals("")) && !domainList.isEmpty()) {
                    domainName = (String) domainList.getJSONObject(0).get("DOMAIN_NAME");
                } else {
                    // A tenant named by the client is checked for this login before use.
                    boolean isAuthorized = O365MgmtHandler.checkM365TenantAuthorized(domainName, loginId);
                    if (!isAuthorized) {
                        ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                        return;
                    }
                }
            } else {
                // A missing or unknown tab is refused.
                responseObj.put("isAuthorized", Boolean.FALSE);
                ClientUtil.writeJSONResponse(response,responseObj);
                return;
            }
            // Schedule data and the last calculation time are added only for callers with the data
            // sync delegation, and isDataSyncDelecated tells the client which case it got.
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.RISK_DATA_SYNC)) {
                responseObj.put("lastCalculatedTime", getLastCalculatedTime(loginId, domainName));
                responseObj.put("scheduleDuration", getScheduleDurationObject(rb));
                boolean isEnabled = SchedulerUtil.getStatus("RiskReportsScheduler").equals("server.util.SchedulerUtil.Enabled");
                responseObj.put("isEnabled", isEnabled);
                responseObj.put("isDataSyncDelecated", Boolean.TRUE);
            } else {
                responseObj.put("isDataSyncDelecated", Boolean.FALSE);
            }
            responseObj.put("isAuthorized",true);
            responseObj.put("isSuccess", true);
            responseObj.put("domainList",domainList);
            responseObj.put("domainName",domainName);
            responseObj.put("tabList",tabsList);
            // The assessment licence is checked after the domain data is filled in, so an
            // unlicensed reply still carries tabs and domains.
            if(!RiskReportUtil.isRALicensed()) {
                responseObj.put("licenseMessage", rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
                responseObj.put("isSuccess", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            // A run counts as active for this user when any key in the risk assessment hash
            // contains "_" + loginId.
            boolean isRARunning = RiskReportHandler.getRiskAssessmentHash().keySet().stream().anyMatch(key -> key.contains("_" + loginId));
            responseObj.put("isRARunning", isRARunning);
            String runningRAdomainName = "";
            // The domain shown as syncing is the prefix of the first key in the thread status
            // hash, split the same way as in getRiskAssessmentStatus.
            if(isRARunning && !RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().isEmpty()) {
                runningRAdomainName = RiskReportHandler.getRiskCategoryThreadStatusHash().keySet().stream().map(key -> key.split("_" + loginId)[0]).distinct().collect(Collectors.toList()).get(0);
            }
                // Every path that sets isSuccess to false has already returned, so this block runs
                // for every reply that reaches it.
                if (responseObj.getBoolean("isSuccess")) {
                    String runningRiskThreadKey = domainName + "_" + loginId;
                    JSONObject riskLevelsCounts = new JSONObject();

                    // riskLevelsCounts goes in empty and is put into the reply afterwards, so
                    // whatever getRiskReportResults adds to it reaches the client.
                    HashMap riskResultDetails = RiskReportUtil.getRiskReportResults(loginId, domainName, riskLevelsCounts, riskLevelIDfilter, iamAppId, rb);
                    HashMap riskReportGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus(runningRiskThreadKey, rb);
                    Boolean isDashboardRunning = (Boolean) riskReportGenerationStatus.get("isDashboardRunning");
                    String subCategoryGenerationStatus = (String) riskReportGenerationStatus.get("subCategoryGenerationStatus");
                    JSONArray processingSubCategoryList = (JSONArray) riskReportGenerationStatus.get("processingSubCategoryList");
                    // The scheduled run's status is read exactly as in getRiskAssessmentStatus,
                    // and its text fills in when this domain has none.
                    boolean isSchedulerCompleted = !RiskReportHandler.getRiskAssessmentHash().containsKey("Scheduler");
                    HashMap riskReportSchedulerGenerationStatus = RiskReportHandler.getRiskReportGenerationStatus("Scheduler", rb);
                    if(subCategoryGenerationStatus.equalsIgnoreCase("")) {
                        subCategoryGenerationStatus = (String) riskReportSchedulerGenerationStatus.get("subCategoryGenerationStatus");
                        processingSubCategoryList = (JSONArray) riskReportSchedulerGenerationStatus.get("processingSubCategoryList");
                    }

                    if (isRARunning && runningRAdomainName.equalsIgnoreCase(domainName) && subCategoryGenerationStatus == "") {
                        subCategoryGenerationStatus = MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName);
                    } else if (subCategoryGenerationStatus.equalsIgnoreCase("") && !isSchedulerCompleted ) {
                        subCategoryGenerationStatus = rb.getString("admp.risk.reports.ad_sync_message");
                    }
                    responseObj.put("subCategoryGenerationStatus", subCategoryGenerationStatus);
                    // Unlike getRiskAssessmentStatus, this flag comes only from the scheduler's
                    // status map.
                    responseObj.put("isM365RiskReportGeneration", riskReportSchedulerGenerationStatus.get("isM365RiskReportGeneration"));
                    responseObj.put("riskLevelsCounts", riskLevelsCounts);
                    responseObj.put("riskListViewResults", riskResultDetails.get("ListViewResult"));
                    responseObj.put("riskTileViewResults", riskResultDetails.get("TileViewResult"));
                    responseObj.put("tileViewRiskLevelImgMapping", riskResultDetails.get("TileViewLevelImgMapping"));
                    responseObj.put("riskLevelIDvsLevelName", riskResultDetails.get("RiskLevelIDvsLevelName"));
                    responseObj.put("isDashboardRunning", isDashboardRunning);
                    responseObj.put("processingSubCategoryList", processingSubCategoryList);
                    responseObj.put("isSchedulerRunning", !isSchedulerCompleted);
                    // Chart settings are built for the same login, domain and application as the
                    // results.
                    JSONObject riskReportScoreChartConfig = RiskReportUtil.getRiskReportScoreChartConfig(loginId, domainName, iamAppId, rb);
                    responseObj.put("riskReportScoreChartConfig", riskReportScoreChartConfig);
                }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the PDF report. The chart image the browser sends is saved to a temporary file, the
     * export handler renders the PDF into the response, and the temporary folder is removed.
     */
    public void exportRiskReport(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID") ;
            String domainName = request.getParameter("domainName");
            String selectedTab = request.getParameter("selectedTab");
            boolean isAuthorized = RiskReportHandler.isAuthorizedRiskAction(request, domainName, selectedTab, loginId);
            if (!isAuthorized) {
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
                return;
            }
            // The temporary folder lives under product.home, or server.home when that property is
            // unset.
            String productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }
            String tempChartFileLoc = productHome + File.separator + "temp" + File.separator + "RiskReports" + File.separator;
            File file = new File(tempChartFileLoc);
            if(!file.exists()) {
                file.mkdirs();
            }
            // Every export writes to this same fixed file name inside the folder.
            tempChartFileLoc = tempChartFileLoc + "charts.jpeg";
            int IAM_APP_ID = FcLayoutConstants.ACTIVE_DIRECTORY_APPID;
            if(selectedTab.equals("microsoft_365")) {
                IAM_APP_ID = FcLayoutConstants.OFFICE_365_APPID;
            }
            String imageDataUrl = request.getParameter("imageDataURl") ;
            String riskScoreSeverity = request.getParameter("riskScoreSeverity") ;
            // The image arrives as a data URL, and only the text after the first comma is
            // Base64-decoded. With no comma, indexOf returns -1 and the whole string is decoded.
            byte[] imagedata = DatatypeConverter.parseBase64Binary(imageDataUrl.substring(imageDataUrl.indexOf(",") + 1));
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imagedata));
            // ImageIO decodes the bytes and writes them out again in PNG format at the fixed path.
            ImageIO.write(bufferedImage, "png", new File(tempChartFileLoc));
            String exportFilename = "RiskAssessmentReport.pdf";
            // Headers are set before the export handler writes the body, since they cannot change
            // once output has started.
            response.setContentType("application/pdf");
            response.setHeader("content-disposition", "attachment; filename=" + exportFilename);
            response.setHeader("Cache-Control", "public");
            // The handler gets the request, response and chart path, plus the client's severity
            // text and the application id chosen from the tab.
            RiskReportExportHandler.exportRiskReport(loginId, domainName, tempChartFileLoc, rb, riskScoreSeverity, request, response, IAM_APP_ID);
            // The whole temporary folder is deleted after the export, and the chart file is then
            // deleted by path as well.
            FileUtils.deleteDirectory(file);
            FileManager.deleteFile(tempChartFileLoc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the time of the newest score history row for this domain and login as "yyyy-MM-dd
     * HH:mm", or an empty string when there is none.
     */
    private String getLastCalculatedTime(Long loginId, String domainName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRiskScoreHistory"));
        query.addSelectColumn(Column.getColumn("ADSMRiskScoreHistory","UPDATED_TIME"));
        query.addSelectColumn(Column.getColumn("ADSMRiskScoreHistory","UNIQUE_ID"));
        // Sorting UPDATED_TIME with false puts the newest row first, which getFirstRow then picks.
        SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMRiskScoreHistory","UPDATED_TIME"), false);
        query.addSortColumn(sortcolumn);
        Criteria criteria = new Criteria(Column.getColumn("ADSMRiskScoreHistory","DOMAIN_NAME"),domainName,0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMRiskScoreHistory","LOGIN_ID"),loginId,0));
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        String lastCalculatedTime = "";
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ADSMRiskScoreHistory");
            Long val = new Date((Long)row.get("UPDATED_TIME")).getTime();
            if (val != null) {
                Timestamp timestamp = new Timestamp(val);
                // Both parts use the JVM's default time zone, so a row would read like "yyyy-MM-dd
                // HH:mm" with date, one space and 24-hour time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                lastCalculatedTime += dateFormat.format(timestamp) + " ";
                lastCalculatedTime += timeFormat.format(timestamp);
            }
        }
        return lastCalculatedTime;
    }
}
