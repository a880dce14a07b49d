/*
 * Serves the scheduled-report screens over HTTP: starting a scheduler run and polling its result,
 * building and saving scheduler definitions, sharing them with technicians, listing schedulers and
 * their history, enabling, disabling, deleting and copying them, zipping report output for
 * download and sending a test mail. Most handlers read the login id from the session attribute
 * ADMP_SESSION_LOGIN_ID, check permissions through SchedulerUtil or ClientAuthorizationUtil where
 * they do so, hand the work to the scheduler utilities and write JSON text to the response instead
 * of forwarding. runNowScheduler and saveReport mark a run as PROCESSING in the shared
 * SchedulerRunNowObject. runNowSchedulerStatus reads that status and returns only empty fields
 * until it changes, after which it builds a download link. Failures are mostly caught, printed and
 * turned into an error field or an empty reply.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.SchedulerAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerLicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.SchedulerExecution;
import com.adventnet.sym.adsm.common.webclient.workflow.SchedulerOperationHandler;
import com.adventnet.sym.adsm.security.server.SmbjUtil;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Struts DispatchAction, but only runNowScheduler, runNowSchedulerStatus,
 * validCustomOnceSchedule and shareScheduler have the ActionMapping, ActionForm, request, response
 * signature that DispatchAction dispatches to by name. The other handlers take only the request
 * and response, so they are called directly on an instance such as the one from getInstance. No
 * handler returns a forward: each returns null or nothing after writing its reply.
 */
public class SchedulerAction extends DispatchAction {

    /**
     * Looked up by a fixed name, so it is the same Logger object as any other code asking for
     * SIMFLogger; here it records only run-now failures in runNowScheduler.
     */
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    /**
     * Backing field for getInstance. It is volatile so the double-checked locking there hands
     * other threads a fully constructed object.
     */
    private static volatile SchedulerAction instance = null;

    /**
     * Lazily creates one shared instance with double-checked locking: the unsynchronized first
     * test keeps later calls lock-free, and the second test inside the class lock stops two
     * threads that both saw null from each creating an instance. All fields of the class are
     * static, so one instance can serve every request.
     */
    public static SchedulerAction getInstance() {
        if (instance == null) {
            synchronized(SchedulerAction.class) {
                if (instance == null) {
                    instance = new SchedulerAction();
                }
            }
        }
        return instance;
    }
    /**
     * Class-named logger, used when enabling a scheduler is refused in changeSchedulerStatus.
     */
    private static Logger out=Logger.getLogger(SchedulerAction.class.getName());

    /**
     * Report ids sent to the home page when refreshGraph is called with USER_REPORTS, in this
     * order.
     */
    private static int[] UserReports = {1,2,3,5,15};
 /**
  * Report ids sent for SYSTEM_REPORTS by refreshGraph.
  */
 private static int[] SystemReports = {201,202,203,204,210};
 /**
  * Report ids sent for OTHER_REPORTS by refreshGraph.
  */
 private static int[] OtherReports = {101,109,701,503};
 /**
  * Replaces the report set of one home-page graph for a domain and login: the graph name is
  * matched case-insensitively against three fixed names and the matching id array is passed to
  * DomainHandler.updatehomePage. For example system_reports sends {201, 202, 203, 204, 210}. An
  * unknown name leaves the list empty, so an empty array is still sent. A null graphName or any
  * failure in the update is caught and only printed, so callers get no signal of failure.
  */
 public static void refreshGraph(String domainName,Long loginId,String graphName){
   try {
        // Raw list of boxed Integers, filled from one of the static arrays and later unboxed back
        // into an int array.
        ArrayList reportIds=new ArrayList();
         if(graphName.equalsIgnoreCase("USER_REPORTS")){
              for(int i=0;i < UserReports.length;i++){
                 reportIds.add(new Integer(UserReports[i]));
                 }
         }
         else if(graphName.equalsIgnoreCase("SYSTEM_REPORTS")){
            for(int i=0;i < SystemReports.length;i++){
           reportIds.add(new Integer(SystemReports[i]));

                }
         }
        else if(graphName.equalsIgnoreCase("OTHER_REPORTS")){
             for(int i=0;i < OtherReports.length;i++){
                reportIds.add(new Integer(OtherReports[i]));

                }
         }
      // Unboxed into a primitive array because updatehomePage takes int[]; its length is 0 when no
      // name matched.
      int[] selectedReportIds = new int[reportIds.size()];
     for(int i = 0; i <reportIds.size(); i++) {
               selectedReportIds[i] =(Integer)reportIds.get(i);
        }

          DomainHandler.updatehomePage(domainName,loginId,selectedReportIds);

     }catch (Exception e) {

           e.printStackTrace();
      }

 }

    /**
     * Starts one scheduler run on demand and replies with JSON holding messageType and
     * statusMessage. The checks run in a fixed order: permission first, then whether this schedule
     * is already running for the login, then whether any other schedule is running for it; only
     * when all pass is the run status set and the task handed to SchedulerOperationHandler. The
     * first failing check decides the message, so a login that may not run the schedule is not
     * told whether it is busy.
     */
    public ActionForward runNowScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String messageType = "";
        String statusMessage = "";
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long schedule_id = 0L;
            Boolean isadvrun = false;
            String schedule_idStr = request.getParameter("schedule_id");
            // A missing or non-numeric schedule_id throws here; the catch below turns that into an
            // Error reply carrying the exception message.
            schedule_id = new Long(schedule_idStr);
            // Boolean.parseBoolean yields false for a missing parameter, so the standard scheduler
            // task type is the default.
            isadvrun = Boolean.parseBoolean(request.getParameter("isadvrun"));
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();
            HttpSession session = request.getSession();
            // The run-now status, the permission checks and the shared-schedule list below are all
            // keyed on this login id.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            runNowObj.getProcessingScheduler(loginId);
            // Schedules shared with this login; being on this list lets a login run a schedule
            // even when isActionsAllowedForScheduler rejects it.
            ArrayList<Long> scheduleIdList = SchedulerUtil.getSharedScheduleList(loginId);

            // Names the scheduler task whose id is looked up below: standard runs use
            // ScheduleSelectedReports and advanced runs (isadvrun=true) use
            // AdvancedScheduleReports.
            String tasktype = "ScheduleSelectedReports";
            if (isadvrun) {
                tasktype = "AdvancedScheduleReports";
            }
            Long taskId = SchedulerUtil.getTaskID(tasktype);

            // Both tests must fail for the request to be refused, so either the scheduler
            // permission or membership in the shared list is enough.
            if (!SchedulerUtil.isActionsAllowedForScheduler(schedule_id, loginId) && !scheduleIdList.contains(schedule_id)) {
                messageType = "Error";
                statusMessage = rb.getString("admp.automation.run_now.error.scheduler_unauthorized");
            } else if (runNowObj.isSameSchedulerProcessing(loginId, schedule_id)) {

                messageType = "Error";
                statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.scheduler_already_in_progress");

            } else if (runNowObj.isSchedulerProcessing(loginId)) {
                messageType = "Error";
                statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.more_than_one_scheduler");
            } else {
                // Status is set to PROCESSING before execution starts; runNowSchedulerStatus
                // returns empty fields for as long as it reads this value for the same login and
                // schedule.
                runNowObj.updateScheduleStatus(loginId, schedule_id, "PROCESSING", "", "", isadvrun);

                // When no task instance exists for the schedule only a log entry is written, both
                // reply fields stay empty strings, and the PROCESSING status set just above is
                // left in place.
                Long taskInstanceId = SchedulerUtil.getTaskInstanceId(schedule_id);

                if (taskInstanceId != null) {
                    SchedulerOperationHandler.getInstance();
                    // execute returns a status string together with the request locale from
                    // I18NUtil and the fixed string ReportSchedulerThread as inputs; only
                    // LIMIT_REACHED is treated as failure, and any other value counts as a started
                    // run.
                    String stat = SchedulerOperationHandler.execute(taskInstanceId, taskId, loginId, I18NUtil.getDefaultLocale(request), "ReportSchedulerThread");
                    if (stat.equals("LIMIT_REACHED")) {
                        messageType = "Error";

                        statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.run_now_option_limit_reached");
                    } else {
                        messageType = "Success";
                        // The mail-will-follow message is chosen when a mail id is attached:
                        // advanced runs ask AdvancedSchedulerUtil first, and the SchedulerUtil
                        // check is evaluated for either kind whenever the first part is false.
                        if ((isadvrun && AdvancedSchedulerUtil.isMailIdAttached(schedule_id)) || SchedulerUtil.isMailIdAttached(schedule_id)) {
                            statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.scheduler_started_run_mail_will_sent_shortly");
                        } else {
                            statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.scheduler_started");
                        }
                    }
                } else {
                    sIMFLogger.log(Level.SEVERE, "Task Instance Id generated was null. Flow stops before creating instance for SchedulerOperationHandler.");
                }
            }

        } catch (Exception e) {
            // Any exception, including a bad schedule_id, becomes an Error reply carrying the raw
            // exception message, which may be null.
            messageType = "Error";
            statusMessage = e.getMessage();
            sIMFLogger.log(Level.SEVERE, "Exception occured before executing the schedule. Error message: " + statusMessage);
            e.printStackTrace();
        }
        // The reply is written on every path, errors included; returning null tells Struts there
        // is no view to forward to.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("messageType", messageType);
        jsonObj.put("statusMessage", statusMessage);
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());

        return null;
    }

    /**
     * Polled after a run-now request to find out whether the run finished and where its output is.
     * While the stored status is PROCESSING the reply has empty messageType, statusMessage, href
     * and message. Otherwise messageType is COMPLETED and the stored storage path picks one of
     * three branches: a UNC path read through SmbjUtil, a local path read through java.io.File, or
     * no path, in which case the stored acknowledgement text is returned as message. In the first
     * two, href becomes a javascript: call to safeDownloadAttachment with the encoded path, and
     * optional FILES and Loc keys list single report files.
     */
    public ActionForward runNowSchedulerStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String messageType = "";
        String statusMessage = "";
        String reportDir = "";
        String message = "";
        JSONObject jsonObj = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();

            String schedule_idStr = request.getParameter("schedule_id");
            String attachementType = request.getParameter("attachementType");
            // A missing or non-numeric schedule_id throws here and, through the catch at the end,
            // yields a reply whose fields are all empty.
            Long schedule_id = new Long(schedule_idStr);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            String scheduleStatus = runNowObj.getSchedulerStatus(loginId, schedule_id);
            // Absolute path of the server's audit-data folder; the local branch uses it to decide
            // whether the zip can be linked by a relative audit-data path.
            String defaultPath = System.getProperty("server.dir") + File.separator + "audit-data";
            File file = new File(defaultPath);
            String serverAbsolutePath = file.getAbsolutePath();
            // Any status other than PROCESSING, failure states included, is reported as COMPLETED;
            // a null status throws here and ends in the catch.
            if (!scheduleStatus.equals("PROCESSING")) {
                JSONArray FilesInFolderJArr = new JSONArray();
                messageType = "COMPLETED";
                reportDir = runNowObj.getSchedulerStoragePath(loginId, schedule_id);
                // UNC branch: the stored path points to a network share and is read through
                // SmbjUtil rather than java.io.File.
                if (!(reportDir.equals("")) && reportDir != null && SmbjUtil.isValidUNCPath(reportDir, true)) {
                    // Single files are listed only when the attachment type is FILES and the
                    // stored path is not itself a zip, or when the type is inlinehtml; for any
                    // other type only the zip link is built.
                    if (attachementType != null && ((attachementType.equalsIgnoreCase("FILES") && !reportDir.endsWith("zip")) || attachementType.equalsIgnoreCase("inlinehtml"))) {
                        // Only these extensions count as report output when a folder is listed.
                        ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
                        // With the don't-create-extra-folder option, set on either the standard or
                        // the advanced record, the stored path may name a file rather than a
                        // folder, so when it is not a directory its parent, the text before the
                        // last backslash, is listed. For example \\srv\share\rep\a.pdf is listed
                        // as \\srv\share\rep.
                        if (SchedulerUtil.getDontCreateExtraFolder(schedule_id) || AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                            if (!SmbjUtil.isDirectory(reportDir, null)) {
                                FilesInFolderJArr = SmbjUtil.getSmbFilesInFolder(reportDir.substring(0, reportDir.lastIndexOf("\\")), types);
                            } else {
                                FilesInFolderJArr = SmbjUtil.getSmbFilesInFolder(reportDir, types);
                            }
                            // Once files are found, reportDir is cut back to the text before its
                            // last backslash, whichever of the two listings produced them, and
                            // that value becomes Loc below.
                            if (!(FilesInFolderJArr.isEmpty())) {
                                reportDir = reportDir.substring(0, reportDir.lastIndexOf("\\"));
                            }
                        } else {
                            FilesInFolderJArr = SmbjUtil.getSmbFilesInFolder(reportDir, types);
                        }
                        if (FilesInFolderJArr.length() > 0) {
                            // Loc ends with a separator and uses forward slashes, so a file name
                            // from FILES can be appended to it directly.
                            String location = reportDir + ((reportDir.endsWith("\\")) ? "" : "\\");
                            location = location.replace("\\", "/");
                            jsonObj.put("Loc", location);
                            jsonObj.put("FILES", FilesInFolderJArr);
                            // Paging defaults for the details list travel with the file list; see
                            // getPageNavigationData.
                            jsonObj.put("DetailsPageNavigateData", getPageNavigationData(loginId, "ScheduleReportsDetails", false));
                        }
                    }

                    // Without the don't-create-extra-folder option the run output is a folder
                    // holding admp-reports.zip, so the link targets that zip: \\srv\share\rep\12
                    // becomes \\srv\share\rep\12\admp-reports.zip.
                    if (!SchedulerUtil.getDontCreateExtraFolder(schedule_id) && !AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                        reportDir = reportDir + ((reportDir.endsWith("\\")) ? "" : "\\") + "admp-reports.zip";
                    }
                    // Backslashes become forward slashes before the path is encoded as a URI path.
                    reportDir = reportDir.replace("\\", "/");
                    // The multi-argument URI constructor percent-encodes characters that are
                    // illegal in a path, such as spaces, but leaves ';' alone because it is legal
                    // there, hence the explicit %3B replacement that follows.
                    URI uri = new URI(null, null, reportDir, null, null);
                    reportDir = uri.toString();
                    reportDir = reportDir.replace(";", "%3B");
                    // The encoded path goes through ClientUtil.scriptEscape before being placed
                    // inside a single-quoted JavaScript string.
                    reportDir = "javascript:safeDownloadAttachment('" + ClientUtil.scriptEscape(reportDir) + "')";
                    statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
                    // ID carries the per-run unique id kept by SchedulerRunNowObject for this
                    // login and schedule, prefixed with uniqueId_.
                    jsonObj.put("ID", "uniqueId_" + runNowObj.getUniqueId(loginId, schedule_id));                  
                } else if (!(reportDir.equals(""))  && reportDir != null ) {                  
                       if (attachementType != null && ((attachementType.equalsIgnoreCase("FILES") && !reportDir.endsWith("zip")) || attachementType.equalsIgnoreCase("inlinehtml"))) {
                        ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
                        if (SchedulerUtil.getDontCreateExtraFolder(schedule_id) || AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                            // With the don't-create-extra-folder option the stored value is a list
                            // of file paths joined by SchedulerUtil.FILE_LIST_SEPARATOR, so files
                            // are taken from that list instead of a folder listing.
                            FilesInFolderJArr = SchedulerInputsUtil.getFilesFromFileList(reportDir, types);
                            if(!(FilesInFolderJArr.isEmpty())){
                                // The separator is prefixed with a backslash so String.split,
                                // which takes a regex, matches it literally; this holds for a
                                // one-character separator. The folder of the first listed file
                                // becomes reportDir and so the Loc sent back.
                                String[] fileList = reportDir.split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
                                reportDir = new File(fileList[0]).getParent();
                            }
                        } else {
                            // Otherwise reportDir is a folder whose files are listed directly.
                            FilesInFolderJArr = SchedulerInputsUtil.getFilesInFolder(reportDir, types);
                        }
                        if (FilesInFolderJArr.length() > 0) {
                            // Loc here uses the platform separator and keeps the path as stored,
                            // unlike the UNC branch, which switches to forward slashes.
                            jsonObj.put("Loc", reportDir+File.separator);
                            jsonObj.put("FILES", FilesInFolderJArr);
                            jsonObj.put("DetailsPageNavigateData", getPageNavigationData(loginId, "ScheduleReportsDetails", false));
                        }
                    }

                    // Picks the download target for a run whose files were written without an
                    // extra folder; the chosen path has its backslashes doubled before encoding.
                    if (SchedulerUtil.getDontCreateExtraFolder(schedule_id) || AdvancedSchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                        // Pick the zip file out of the stored file list
                        if (FilesInFolderJArr.isEmpty()) {
                            // Reached only when no files were listed, which also covers attachment
                            // types that skipped the listing above. Each entry of the stored list
                            // that exists as a file with a zip extension replaces reportDir, so
                            // the last such entry wins; if none qualifies, reportDir stays the
                            // whole joined list.
                            String[] fileList = reportDir.split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                            File[] listFiles = new File[fileList.length];
                            for (int i = 0; i < fileList.length; i++) {
                                listFiles[i] = new File(fileList[i]);
                                if (listFiles[i].isFile()) {
                                    String ext = FileManager.getFileExtension(listFiles[i]);
                                    if (ext.equalsIgnoreCase("zip")) {
                                        reportDir = String.valueOf(listFiles[i]);
                                    }
                                }
                            }
                        }
                        reportDir = reportDir.replace("\\", "\\\\");
                    } else {
                        // With an extra folder the zip is admp-reports.zip inside reportDir. When
                        // reportDir lies under the server's audit-data folder and has no double
                        // space, the link is made relative from audit-data onward with forward
                        // slashes; otherwise the absolute path is kept with doubled backslashes.
                        // For example, with the server folder at C:\srv on Windows,
                        // C:\srv\audit-data\sch\12 splits into C:\srv\ and \sch\12 and becomes
                        // audit-data/sch/12/admp-reports.zip.
                        String[] pathArray = reportDir.split("audit-data");
                        String schedulerZipFileName = "admp-reports.zip";
                        if (pathArray.length > 1 && !reportDir.contains("  ") && reportDir.startsWith(serverAbsolutePath)) {
                            reportDir = "audit-data" + pathArray[pathArray.length - 1] + File.separator + schedulerZipFileName;
                            reportDir = reportDir.replace("\\", "/");
                        } else {
                            reportDir = reportDir + File.separator + schedulerZipFileName;
                            reportDir = reportDir.replace("\\", "\\\\");
                        }
                    }

                    // Same encoding and javascript: wrapping as the UNC branch, including the %3B
                    // replacement for ';'.
                    URI uri = new URI(null, null, reportDir, null, null);
                    reportDir = uri.toString();
                    reportDir = reportDir.replace(";", "%3B");
                    reportDir = "javascript:safeDownloadAttachment('" + ClientUtil.scriptEscape(reportDir) + "')";
                    statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
                    jsonObj.put("ID", "uniqueId_" + runNowObj.getUniqueId(loginId, schedule_id));
                }
                else{
                     // No storage path was recorded, so the run's acknowledgement text is returned
                     // instead of a link while messageType is still COMPLETED.
                     message=runNowObj.getSchedulerAcknowledge(loginId, schedule_id);
                }
            }
        } catch (Exception e) {
            // Exceptions are printed only; the reply below still goes out with whatever fields
            // were set before the failure.
            e.printStackTrace();

        }
        // These four keys are written on every path and stay empty strings when not set.
        jsonObj.put("messageType", messageType);
        jsonObj.put("statusMessage", statusMessage);
        jsonObj.put("href", reportDir);
        jsonObj.put("message",message);
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());

        return null;
    }

    /**
     * Checks that a one-time schedule's moment, sent as date (yyyy-MM-dd), hour and minute, is not
     * in the past, replying {result: true} when it is now or later. At 10:00, a request for 09:59
     * the same day gives result false. SimpleDateFormat is lenient by default, so out-of-range
     * parts roll over (hour 25 becomes 01:00 the next day) instead of failing; text that cannot be
     * parsed throws, and then nothing is written to the response.
     */
    public ActionForward validCustomOnceSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            String date = request.getParameter("date");
            String hour = request.getParameter("hour");
            String minute = request.getParameter("minute");

            // Locale.US keeps parsing of the fixed numeric pattern independent of the server's
            // default locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date selected = format.parse(date + " " + hour + ":" + minute);
            Date current = new Date();

            // isValid is true when the chosen moment has already passed, so the reply sends its
            // negation.
            boolean isValid = current.after(selected);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("result", !isValid);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shares a scheduler with more technicians and groups. The params JSON carries scheduleId,
     * userTechnicianList, groupTechnicianList, permission, shareWithAll and optionally isAdvanced.
     * Ids that already share the schedule are left out and named in a warning, new ones go to
     * SchedulerHandler.shareScheduler, and the before and after share lists are passed to the
     * automation or scheduler audit handler. The reply holds statusMessage and a level of success,
     * warning or error.
     */
    public ActionForward shareScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String statusMessage = "";
        String level = "success";
        String params = request.getParameter("params");
        // params is parsed before the try block, so a missing or malformed value throws out of the
        // method instead of producing an error reply.
        JSONObject json = new JSONObject(params);
        // scheduleId is read as an int and widened to Long.
        Long scheduleId = new Long(json.getInt("scheduleId"));
        try {
            // The share permission is checked for this login and schedule before anything is read
            // or changed.
            if (SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId, "share")) {
                // Snapshot of the current sharing, used both to find ids that already have access
                // and as the before-state of the audit entry.
                JSONObject oldData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
                JSONArray userTechniciansJson = json.getJSONArray("userTechnicianList");
                JSONArray groupTechnicainsJson = json.getJSONArray("groupTechnicianList");
                String permission = json.getString("permission");
                Boolean shareWithAll = json.getBoolean("shareWithAll");

                HashMap<Long, String> existingHDTs = new HashMap();
                HashMap<Long, String> existingDelegatedGroups = new HashMap();
                ArrayList<String> existingHDTNames = new ArrayList();

                // Splits the existing entries by type into user ids and group ids, each mapped to
                // its fullName value, which is later passed to rb.getString when building the
                // warning.
                JSONArray hdtArray = oldData.getJSONArray("shareWithDetails");
                for (int i = 0; i < hdtArray.length(); i++) {
                    JSONObject hdtObj = hdtArray.getJSONObject(i);
                    if (hdtObj.getString("type").equalsIgnoreCase("User")) {
                        existingHDTs.put(hdtObj.getLong("value"), hdtObj.getString("fullName"));
                    } else if (hdtObj.getString("type").equalsIgnoreCase("Group")) {
                        existingDelegatedGroups.put(hdtObj.getLong("value"), hdtObj.getString("fullName"));
                    }
                }

                ArrayList<Long> userTechnicianList = new ArrayList<Long>();
                ArrayList<Long> groupTechnicianList = new ArrayList<Long>();
                // Sharing with everyone is sent as a single user id of -1, and only when no
                // specific users or groups were chosen; updateSchedulerPermission likewise picks
                // its for-all message when techId is -1.
                if (userTechniciansJson.isEmpty() && groupTechnicainsJson.isEmpty() && shareWithAll) {
                    userTechnicianList.add(-1L);
                } else {
                    // Ids not yet sharing the schedule are collected for the share call; ids
                    // already present are skipped and their names gathered for the warning, so
                    // they are not passed to shareScheduler again.
                    for (int i = 0; i < userTechniciansJson.length(); i++) {
                        Long techId = userTechniciansJson.getLong(i);
                        if (existingHDTs.get(techId) == null) {
                            userTechnicianList.add(techId);
                        } else {
                            existingHDTNames.add(rb.getString(existingHDTs.get(techId)));
                        }
                    }
                    for (int i = 0; i < groupTechnicainsJson.length(); i++) {
                        Long techId = groupTechnicainsJson.getLong(i);
                        if (existingDelegatedGroups.get(techId) == null) {
                            groupTechnicianList.add(groupTechnicainsJson.getLong(i));
                        } else {
                            existingHDTNames.add(rb.getString(existingDelegatedGroups.get(techId)));
                        }
                    }
                }
                // The handler and the modified-time update run only when at least one new user or
                // group remains after filtering.
                if (!(userTechnicianList.isEmpty()) || !(groupTechnicianList.isEmpty())) {
                    SchedulerHandler.shareScheduler(scheduleId, userTechnicianList, groupTechnicianList, permission, loginId);
                    SchedulerUtil.updateScheduleModifiedTime(scheduleId);
                }
                // shareWithAll takes precedence in the message; otherwise the count of newly
                // shared entries is formatted in, e.g. 2 users and 1 group give 3. When nothing
                // new was shared and shareWithAll is false the message starts empty.
                if (shareWithAll) {
                    statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.successfully_shared_with_all_technicians");
                } else if (userTechnicianList.size() > 0 || groupTechnicianList.size() > 0) {
                    statusMessage = MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.statmsg.successfully_shared_with_technicians"), (userTechnicianList.size() + groupTechnicianList.size()));
                }

                // Already-shared names are appended as a warning: one name uses the single form,
                // two names the pair form, and three or more name the first two and count the
                // rest, so five names give "A, B" and 3.
                if (!existingHDTNames.isEmpty()) {
                    if (existingHDTNames.size() == 1) {
                        statusMessage += MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg_single"), existingHDTNames.get(0));
                    } else if (existingHDTNames.size() <= 2) {
                        statusMessage += MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg"), existingHDTNames.get(0), existingHDTNames.get(1));
                    } else {
                        statusMessage += MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg_more"), existingHDTNames.get(0) + ", " + existingHDTNames.get(1), existingHDTNames.size() - 2);
                    }
                    level = "warning";
                }

                // After-state of the sharing. Schedules linked to an automation are audited
                // through AutomationAdminAuditHandler; others get isAdvanced (false when absent)
                // added and go through SchedulerAdminAuditHandler.
                JSONObject newData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
                if (AutomationUtil.getAutomationId(scheduleId) != null) {
                    AutomationAdminAuditHandler.fillShareAutomationDetails(loginId, newData, oldData, scheduleId, rb);
                } else {
                    newData.put("isAdvanced", json.optBoolean("isAdvanced", false));
                    SchedulerAdminAuditHandler.fillShareScheduleDetails(loginId, newData, oldData, scheduleId, rb);
                }
            } else {
                // Without the share permission nothing is changed and the level is error.
                level = "error";
                statusMessage = rb.getString("admp.reports.sche_report.share_schedule.alert.not_allowed.text");

            }
        } catch (Exception e) {
            // Any failure inside the try, such as a missing list key in params, yields the generic
            // sharing error.
            statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.error_occured.error_while_sharing");
            level = "error";
            e.printStackTrace();
        }

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("statusMessage", statusMessage);
        jsonObj.put("level", level);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());
        return null;
    }

    /**
     * Changes or removes one technician's or group's permission on a schedule, then audits the
     * before and after sharing the way shareScheduler does. Request parameters are scheduleId,
     * action, techId, techType, permission and isAdvanced. An unauthorized request gets only
     * {isAuthorized: false}; other replies carry statusMessage and level.
     */
    public void updateSchedulerPermission(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String statusMessage = "";
        String level = "success";
        PrintWriter writer = null;

        try {
            String sch_id = request.getParameter("scheduleId");
            Long scheduleId = Long.parseLong(sch_id);
            // Before-state for the audit, read before the permission is changed.
            JSONObject oldData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
            String action = request.getParameter("action");
            Long techId = Long.parseLong(request.getParameter("techId"));
            Long techType = Long.parseLong(request.getParameter("techType"));
            String permission = request.getParameter("permission");
            Boolean isAdvanced = Boolean.parseBoolean(request.getParameter("isAdvanced"));

            // The authorization check is skipped when scheduleId is the literal -1; any other
            // value must pass isSchedulerAuthorized for this login.
            if (!sch_id.equals("-1") && !SchedulerUtil.isSchedulerAuthorized(scheduleId, loginId, false, false, null)) {
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }

            // The change is made before the message is chosen; if it throws, the catch replies
            // with the generic sharing error.
            SchedulerHandler.updateSchedulerPermission(loginId, scheduleId, techId, permission, action, techType);
            // Kept in a variable declared outside the try so the final reply reuses it; if an
            // exception came before this line, the writer is fetched after the catch instead.
            writer = response.getWriter();
            // A case-insensitive remove picks the removal message, with a separate text when
            // techId is -1, the for-all entry; any other action value gets the updated-permission
            // message.
            if (action.equalsIgnoreCase("remove")) {
                statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.remove_permission_updated");
                if (techId.equals(-1L)) {
                    statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.remove_permission_updated_for_all");
                }
            } else {
                statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.permission_updated");
            }

            // Same audit routing as shareScheduler: automation-linked schedules go to the
            // automation handler, others get isAdvanced added and go to the scheduler handler.
            JSONObject newData = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, null);
            if (AutomationUtil.getAutomationId(scheduleId) != null) {
                AutomationAdminAuditHandler.fillShareAutomationDetails(loginId, newData, oldData, scheduleId, rb);
            } else {
                newData.put("isAdvanced", isAdvanced);
                SchedulerAdminAuditHandler.fillShareScheduleDetails(loginId, newData, oldData, scheduleId, rb);
            }
        } catch (Exception e) {
            statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.error_occured.error_while_sharing");
            level = "error";
            e.printStackTrace();
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("statusMessage", statusMessage);
        jsonObj.put("level", level);
        response.setContentType("application/json");
        // Write failures are printed and otherwise ignored, since the method returns nothing.
        try {
            if (writer == null) {
                writer = response.getWriter();
            }
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved settings of one scheduler for the edit form. Action 31512 must be
     * authorized for the request and the edit action allowed on the schedule; either failure gives
     * {isAuthorized: false}. The details from SchedulerUtil are enriched with input component
     * data, and the custom-time text is turned into a localized sentence.
     */
    public void getScheduledReportDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // Parsed before the authorization check, so a bad scheduleId throws and nothing is
            // written.
            Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));

            JSONObject retJson = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, 31512L)) {
                retJson.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, retJson);
                return;
            }
            if (SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId, "edit")) {
                retJson = SchedulerUtil.getScheduledReportDetails(scheduleId, rb, loginId, authObject);
                // fillInputComponentsData adds its data to retJson in place.
                ReportInputUtil.fillInputComponentsData(retJson);

                /*To get time string based on locale */
                JSONObject scheduleDurationObj = retJson.getJSONObject("scheduleDuration");
                // cusDetailsTxt is stored as a JSON string and replaced here by the readable text
                // from getTimeStringFromJson, the same conversion getCustomTimeDetails uses.
                scheduleDurationObj.put("cusDetailsTxt", SchedulerInputsUtil.getTimeStringFromJson(scheduleDurationObj.getString("cusDetailsTxt"), rb));

            } else {
                retJson.put("isAuthorized", false);
            }

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(retJson.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the defaults for the create-scheduler form, or {isAuthorized: false} when action
     * 31512 is not authorized. The default storage location from EnvUtil is added as
     * FILE_SERVER_PATH, the same key saveReport reads its storage path from.
     */
    public void getNewScheduledReportDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject retJson = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, 31512L)) {
                retJson.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, retJson);
                return;
            }

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            String basepath = EnvUtil.getDefaultSchedulerStorageLocation();

            retJson = SchedulerUtil.getNewScheduledReportDetails(rb, loginId, authObject);
            retJson.put("FILE_SERVER_PATH", basepath);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(retJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the configuration JSON of one report for a new schedule: ReportFilterConfig is
     * initialised with a null schedule id, serialized, and then filled with input components and
     * their default configuration. Reports whose base table is in
     * SchedulerUtil.GENERAL_DETAILS_TABLES also get view-type options, and reportFileName is left
     * as the literal %REPORTNAME% placeholder.
     */
    public void getReportObj(HttpServletRequest request, HttpServletResponse response) {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Integer reportId = Integer.valueOf(request.getParameter("reportId"));
            // Content type and writer are set up before the work, so a failure after this point
            // leaves a JSON-typed response with no body.
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            // Get Login ID;
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject report = new JSONObject();
            ReportFilterConfig rfConfig = new ReportFilterConfig();
            rfConfig.setRb(rb);
            Long scheduleId = null;
            rfConfig.init(reportId, scheduleId, loginId);
            report = rfConfig.serializeToJsonObject();
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);

            // View options are added only for base tables listed in GENERAL_DETAILS_TABLES.
            if (Arrays.asList(SchedulerUtil.GENERAL_DETAILS_TABLES).contains((String) reportRow.get("BASE_TABLE_NAME"))) {
                boolean viewTypeAvailable = false;
                JSONArray viewOptions = ReportHandler.getMultivaluesFilter(reportId);
                // A view choice is offered only with two or more options; a single option gives
                // viewTypeAvailable false while the options array is still sent.
                if (viewOptions.length() > 1) {
                    viewTypeAvailable = true;
                }
                report.put("viewTypeAvailable", viewTypeAvailable);
                // The default view is preselected, both as a resource key for display and as the
                // value default.
                report.put("selectedValueType", "admp.reports.group_reports.drop_down.view_type.default_view");
                report.put("groupViewType", "default");
                report.put("viewOptions", viewOptions);
            }

            // The id is read back from the serialized object, so inputs are filled for whatever
            // reportId ReportFilterConfig wrote into it.
            ReportInputUtil.fillReportInputs(Integer.valueOf(report.getInt("reportId")), report, rb);
            JSONArray inputComponents = report.getJSONArray("inputComponents");
            ReportInputUtil.fillDefaultConfig(inputComponents, report.getInt("reportId"), rb);
            report.put("reportFileName", "%REPORTNAME%");

            writer.print(report.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes reportId, the isMultipleDomain flag (false when missing) and the bundle to
     * SchedulerUtil.getCFDetails and writes the result's string form as the response body.
     */
    public void getCFDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Integer reportId = Integer.valueOf(request.getParameter("reportId"));
            Boolean isMultipleDomain = Boolean.parseBoolean(request.getParameter("isMultipleDomain"));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(SchedulerUtil.getCFDetails(reportId, isMultipleDomain, rb));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the duration settings of a custom schedule into a readable sentence for the form,
     * replying {timeDetails: text}. Only the custom type is handled; for any other repSchedule
     * nothing is written. Field names and defaults match the custom branch of saveReport, so both
     * describe the same input the same way.
     */
    public void getCustomTimeDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String durationJsonStr = request.getParameter("durationJson");
            JSONObject durationJson = new JSONObject(durationJsonStr);
            JSONObject time = new JSONObject();

            int day = 0; // Weekly specific
            int date = 0; // Monthly specific

            // Hours and minutes are read through toString, so they may arrive as JSON numbers or
            // numeric strings; anything else throws and nothing is written.
            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
            int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());

            int repInterval = 1;
            Hashtable customProp = new Hashtable();

            String scheduleType = durationJson.getString("repSchedule");
            String strTime = "";

            if (scheduleType.equalsIgnoreCase("custom")) {
                String startingDate = durationJson.get("startDate").toString();
                String freqType = durationJson.get("frequency").toString();
                // repeatType defaults to repdays, and a frequency of repnone overrides it, so a
                // non-repeating schedule ignores any repeatType sent.
                String repType = "repdays";
                if (durationJson.has("repeatType")) {
                    repType = durationJson.getString("repeatType");
                }
                if (freqType.equals("repnone")) {
                    repType = freqType;
                }
                // Each optional field falls back to 1: repeat interval, day of month, week of
                // month and day of week.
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

                // monthdaydate decides how a monthly position is stored: date keeps the day of
                // month from monthsel2, day keeps the week of month and day of week; any other
                // value stores neither.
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
                // getTimeString builds the structured time description and getTimeStringFromJson
                // renders it in the request's language.
                time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues, rb);
                strTime = SchedulerInputsUtil.getTimeStringFromJson(time.toString(), rb);
                JSONObject responseObj = new JSONObject().put("timeDetails", strTime);
                ClientUtil.writeJSONResponse(response, responseObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates a standard scheduler from the params JSON. A schedule_id of -1 means
     * create; any other value is an update that must first pass isSchedulerAuthorized. Domains the
     * login may not use are dropped, the run time is built into a resource-key JSON, and storage
     * path and name are validated. Updates check for a duplicate name and save through
     * SchedulerHandler.updateScheduler and SchedulerInputsUtil.addSchedulerDetails; creates also
     * need the Scheduler license, pass checkSchedulerRestriction and may start at once. Successful
     * saves are audited; the reply carries messageType and message.
     */
    public void saveReport(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Action 31512 must be authorized before params are read.
            if (!ClientAuthorizationUtil.isAuthorized(request, 31512L)) {
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            String message = "";
            String messageType = "success";
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // The license property is compared with true only on the create path.
            String isLicensed = LicenseMgr.getInstance().getLicenseProperty("Scheduler", "Scheduler");

            String params = request.getParameter("params");
            System.out.println(params);
            System.out.println(request.getParameter("selected_reports_detail"));
            JSONObject paramsObj = new JSONObject(params);

            // toString lets schedule_id arrive as a number or a string; -1 selects create.
            String sch_id = paramsObj.get("schedule_id").toString();

            // Updates require isSchedulerAuthorized with both flags true; creates skip this check.
            if (!sch_id.equals("-1") && !SchedulerUtil.isSchedulerAuthorized(Long.parseLong(sch_id), loginId, true, true, null)) {
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            String operation = "Update";
            if (sch_id.equals("-1")) {
                operation = "Create";
            }

            JSONObject domainDetails = paramsObj.getJSONObject("domainParams");
            // selectedDomains is filtered in place, so the later save and the audit see only
            // authorized domains.
            JSONArray domains = domainDetails.getJSONArray("selectedDomains");

            if (domains != null) {
                for (int i = 0; i < domains.length(); i++) {
                    if (!ClientAuthorizationUtil.isAuthorized(request, domains.getString(i), 31512L)) {
                        // remove(i--) steps the index back so the element that slid into slot i is
                        // checked next: with [a, b, c] and b refused at index 1, c is checked at
                        // index 1.
                        domains.remove(i--); //remove current doamin and update index
                    }
                }
            }
            // If every selected domain was refused, the save is rejected with an unauthorized
            // error.
            if (domains.isEmpty()) {
                response.setContentType("application/json");
                JSONObject errorObject = new JSONObject();
                errorObject.put("isAuthorized", false);
                errorObject.put("messageType", "error");
                errorObject.put("message", rb.getString("admp.workflow.error_unauthorized"));
                ClientUtil.writeJSONResponse(response, errorObject);
                return;
            }
            // Per-domain maps of OUs to include, OUs to exclude and excluded child OUs, passed
            // unchanged to addSchedulerDetails.
            JSONObject domainOUList = domainDetails.getJSONObject("domainVsOUList");
            JSONObject excludedOUList = domainDetails.getJSONObject("domainVsExcludeOUList");
            JSONObject domainVsExcludeChildOU = domainDetails.getJSONObject("domainVsExcludeChildOU");

            String schedulerName = paramsObj.getString("SCHEDULER_NAME");
            String schedulerDesc = paramsObj.getString("description");
            String formats = paramsObj.getString("formats");
            String fileServerPath = paramsObj.getString("FILE_SERVER_PATH");
            // Mail body HTML goes through CommonUtil.checkAndSanitizeHTML before it is stored.
            String mailContent = CommonUtil.checkAndSanitizeHTML(paramsObj.getString("MAIL_CONTENT"));
            String mailSubject = paramsObj.getString("MAIL_SUBJECT");
            String mail_ids = paramsObj.getString("NOTIFICATION_MAIL_ID");
            // mailType, when present, replaces enableAttach as the attachment type.
            String attachment_type = paramsObj.getString("enableAttach");
            if (paramsObj.has("mailType")) {
                attachment_type = paramsObj.getString("mailType");
            }
            // Each of these three flags is turned on by its key being present; the value is not
            // read, so a key sent with false still sets the flag.
            boolean OVERWRITE_FILES = false;
            if (paramsObj.has("OVERWRITE_FILES")) {
                OVERWRITE_FILES = true;
            }
            
            boolean dontCreateExtraFolder = false;
            if (paramsObj.has("DONT_CREATE_EXTRA_FOLDER")) {
                dontCreateExtraFolder = true;
            }
            
            boolean DISABLE_MAIL_NOTIFICATION = false;
            if (paramsObj.has("DISABLE_MAIL_NOTIFICATION")) {
                DISABLE_MAIL_NOTIFICATION = true;
            }

            JSONObject durationJson = paramsObj.getJSONObject("durationJson");
            JSONObject time = new JSONObject();
            JSONArray timeArray = new JSONArray();

            int day = 0; // Weekly specific
            int date = 0; // Monthly specific

            // Hours and minutes are read for every schedule type; for hourly schedules the hours
            // value is the only one placed in the time JSON.
            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
            int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());

            int repInterval = 1;
            Hashtable customProp = new Hashtable();

            // time maps one resource key to an array of message arguments, chosen by schedule
            // type; daily at 9:30 gives {client.reports.SchedulerAction.daily: [9, 30]}.
            String scheduleType = durationJson.getString("repSchedule");
            if (scheduleType.equalsIgnoreCase("daily")) {
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.daily", timeArray);
            } else if (scheduleType.equalsIgnoreCase("weekly")) {
                // Index 0 is empty so weeklysel1 values 1 to 7 map to Sunday to Saturday; a value
                // outside 0 to 7 throws and ends in the outer catch with no reply.
                String[] weekDays = {"", "admp.common.days.sunday", "admp.common.days.monday", "admp.common.days.tuesday", "admp.common.days.wednesday", "admp.common.days.thursday",
                    "admp.common.days.friday", "admp.common.days.saturday"
                };

                day = Integer.parseInt(durationJson.get("weeklysel1").toString());

                timeArray.put(weekDays[day]);
                timeArray.put(hours);
                timeArray.put(minutes);

                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
            } else if (scheduleType.equalsIgnoreCase("monthly")) {
                // Monthly schedules store the day of month from monthsel1 as the first argument.
                date = Integer.parseInt(durationJson.get("monthsel1").toString());
                timeArray.put(date);
                timeArray.put(hours);
                timeArray.put(minutes);

                time.put("client.reports.SchedulerAction.monthly_on", timeArray);
            } else if (scheduleType.equalsIgnoreCase("hourly")) {
                timeArray.put(hours);
                time.put("client.reports.SchedulerAction.for_each", timeArray);
            } else if (scheduleType.equalsIgnoreCase("custom")) {
                String startingDate = durationJson.get("startDate").toString();
                String freqType = durationJson.get("frequency").toString();
                String repType = "repdays";
                if (durationJson.has("repeatType")) {
                    repType = durationJson.getString("repeatType");
                }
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
                time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate, hours, minutes, selectedDayValues, monthdaydate, monthsel2, weekofmonth, weeklysel2, selectedMonthValues, rb);
            }

            // Stays empty for a create, so the audit gets no before-state.
            JSONObject existingSchedulerDetails  = new JSONObject();
            Integer action = AdminAuditConstants.ACTION_CREATED;

            // Storage path and scheduler name are validated together; failure returns the
            // special-character message and saves nothing.
            if (CommonUtil.isValidStoragePath(fileServerPath, schedulerName)) {
                if (operation.equals("Update")) {
                    action = AdminAuditConstants.ACTION_MODIFIED;

                    // The update duplicate check is given the schedule id as well as the name.
                    if (!SchedulerInputsUtil.checkForDuplicateSchedulerOnUpdate(Long.valueOf(sch_id), schedulerName)) {
                        // Before-state for the audit, read before the update.
                        existingSchedulerDetails = SchedulerUtil.getScheduledReportDetails(Long.valueOf(sch_id), rb, loginId, authObject);
                        // addSchedulerDetails runs only when updateScheduler returns true; when it
                        // returns false the message stays empty but messageType is still success,
                        // so the audit below still runs.
                        boolean Status = SchedulerHandler.updateScheduler(Long.valueOf(sch_id), schedulerName, scheduleType, hours, minutes, day, date, customProp);
                        if (Status) {
                            SchedulerInputsUtil.addSchedulerDetails(sch_id, schedulerName, schedulerDesc, time, formats, fileServerPath, attachment_type, mailSubject,mail_ids, mailContent, OVERWRITE_FILES, DISABLE_MAIL_NOTIFICATION, domains, domainOUList, excludedOUList, domainVsExcludeChildOU, scheduleType, request, loginId, true, dontCreateExtraFolder);
                            message = rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
                        }
                    } else {
                        messageType = "error";
                        message = rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
                    }
                } else {
                    action = AdminAuditConstants.ACTION_CREATED;
                    if (isLicensed.equalsIgnoreCase("true")) {
                        if (!SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName)) {
                            try {
                                // checkSchedulerRestriction throws when the restriction applies;
                                // its message becomes the error reply and nothing is created.
                                SchedulerLicenseUtil.checkSchedulerRestriction("Scheduler", rb);
                                message = rb.getString("client.reports.SchedulerAction.successfully_created_the_scheduler");
                                // The new id replaces sch_id so the audit entry refers to the
                                // created schedule.
                                Long schedule_id = SchedulerHandler.createScheduler(schedulerName, scheduleType, hours, minutes, day, date, "ScheduleSelectedReports", customProp);
                                SchedulerInputsUtil.addSchedulerDetails(schedule_id.toString(), schedulerName, schedulerDesc, time, formats, fileServerPath, attachment_type, mailSubject,mail_ids, mailContent, OVERWRITE_FILES, DISABLE_MAIL_NOTIFICATION, domains, domainOUList, excludedOUList, domainVsExcludeChildOU, scheduleType, request, loginId, false, dontCreateExtraFolder);
                                sch_id = schedule_id.toString();

                                //Run the scheduler immediately if requested
                                if (paramsObj.get("runType").toString().equals("2")) {
                                    Long taskInstanceId = SchedulerUtil.getTaskInstanceId(schedule_id);
                                    Long taskId = SchedulerUtil.getTaskID("ScheduleSelectedReports");

                                    if (taskInstanceId != null) {
                                        SchedulerExecution task = new SchedulerExecution(taskInstanceId, taskId, loginId, I18NUtil.getDefaultLocale(request), "ScheduleReportThread");
                                        task.start();
                                    }

                                    SchedulerRunNowObject runNowObject = SchedulerRunNowObject.getInstance();
                                    runNowObject.updateScheduleStatus(loginId, schedule_id, "PROCESSING", "", "");

                                    message = rb.getString("admp.reports.sche_reports.statmsg.new_scheduler_created_successfully_execution_started");

                                }
                            } catch (Exception e) {
                                messageType = "error";
                                message = e.getMessage();                               
                                e.printStackTrace();
                            }
                        } else {
                            messageType = "error";
                            message = rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
                        }
                    } else {
                        messageType = "error";
                        message = rb.getString("admp.reports.sche_reports.common.license_error");
                    }
                }
            } else {
                messageType = "error";
                message = rb.getString("admp.reports.special_char_validation");
            }

            // Only successful saves are audited; the raw selected_reports_detail parameter is
            // added to the params handed to the audit.
            if (messageType.equalsIgnoreCase("success")) {
                paramsObj.put("selected_reports_detail", request.getParameter("selected_reports_detail"));
                SchedulerAdminAuditHandler.fillSchedulerDetails(Long.valueOf(sch_id), loginId, existingSchedulerDetails, paramsObj, action, rb);
            }

            JSONObject responseObj = new JSONObject();
            responseObj.put("messageType", messageType);
            responseObj.put("message", message);

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the initial paging state for a list: first page from index 1 to the login's default
     * range for the module, the allowed ranges, a zero total and isNavigate false. A default range
     * of 25 gives startIndex 1, toIndex 25 and range 25.
     */
    public JSONObject getPageNavigationData(Long loginId, String moduleName, boolean isMiniNav) throws Exception {
        JSONObject jsonObj = new JSONObject();
        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
        Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);

        jsonObj.put("startIndex", 1);
        jsonObj.put("toIndex", range);
        jsonObj.put("rangeList", new JSONArray(rangeList));
        jsonObj.put("range", range);
        jsonObj.put("isMiniNav", isMiniNav);
        jsonObj.put("totalCount", 0);
        jsonObj.put("isNavigate", false);

        return jsonObj;
    }

    /**
     * Builds the header data of the scheduler list page: a tab list holding Schedule and
     * Advschedule, each included only when its own action id is authorized, with column
     * definitions, paging defaults, sort settings and the configured mail server for each included
     * tab. A request authorized for neither action 31512 nor 31513 gets only isAuthorized false.
     * Rows are fetched separately, as listSchedulesRows does for the standard tab.
     */
    public void listSchedules(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Either action id is enough to get past this point; the per-tab checks below decide
            // which tabs appear.
            if (!ClientAuthorizationUtil.isAuthorized(request, 31512L) && !ClientAuthorizationUtil.isAuthorized(request, 31513L)) {
                responseObj.put("isAuthorized", false);
            } else {
                responseObj.put("isAuthorized", true);
                String[] tabIds = {"Schedule", "Advschedule"};
                String[] tabNames = {rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduler"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduler")};
                Long[] actionIds = {31512L, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID};
                JSONArray tablist = new JSONArray();
                for (int j = 0; j < tabIds.length; j++) {
                    JSONObject tab = new JSONObject();
                    String tabId = tabIds[j];
                    tab.put("tabId", tabId);
                    tab.put("tabName", tabNames[j]);
                    if (tabId.equalsIgnoreCase("Schedule")) {
                        // continue skips the tablist.put at the end of the loop, so an
                        // unauthorized tab is left out entirely.
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }

                        JSONArray Advrep = new JSONArray();
                        JSONObject col = new JSONObject();
                        responseObj.put("isScheduleAuthorized", true);
                        responseObj.put("resultList", new JSONArray());
                        // The login's own column view is used when it has one, otherwise the
                        // default VIEWSCHEDULER view.
                        Long cvId = ColumnConfiguration.getCVId("VIEWSCHEDULER", loginId);
                        if (cvId == null) {
                            cvId = ColumnConfiguration.getDefaultCvId("VIEWSCHEDULER");
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

                        // Columns are ordered as actions, scheduler name, the configured view
                        // columns, then run now.
                        col.put("columnName", "actions");
                        col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
                        col.put("colWidth", "120px");
                        Advrep.put(col);
                        String remColWidth = "180px";

                        col = new JSONObject();
                        col.put("columnName", "SCHEDULER_NAME");
                        col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_name"));
                        col.put("colWidth", remColWidth);
                        col.put("IS_SORT", true);
                        col.put("SHOW_SEARCH", true);
                        Advrep.put(col);
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", remColWidth);
                            // Free-text search is offered on these configured columns, alongside
                            // the scheduler name.
                            if (columnName.equals("DESCRIPTION") || columnName.equals("EMAIL_Address")) {
                                col.put("SHOW_SEARCH", true);
                            }
                            // The domain column gets a drop-down search: a blank first entry
                            // labelled select domain, then one entry per domain of the login, and
                            // login id 1 also gets an all-domains entry. Two domains therefore
                            // give three entries, or four for login 1.
                            if (columnName.equals("DOMAIN_NAME")) {
                                ArrayList domainList = HDTDomainHandler.getDomainNamesList(loginId);
                                if (loginId == 1L) {
                                    domainList.add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                                }
                                col.put("linkResultView", "listView");
                                col.put("isMoreLink", true);
                                col.put("SHOW_SEARCH", true);
                                JSONArray searchArr = new JSONArray();
                                for (int index = 0; index < domainList.size() + 1; index++) {
                                    JSONObject searchObj = new JSONObject();
                                    if (index == 0) {
                                        searchObj.put("value", "");
                                        searchObj.put("label", rb.getString("admp.reports.common.reportinput.select_domain"));
                                    } else {
                                        searchObj.put("value", (String) domainList.get(index - 1));
                                        searchObj.put("label", (String) domainList.get(index - 1));
                                    }
                                    searchArr.put(searchObj);
                                }
                                col.put("SEARCH_VALUES", searchArr);

                            }
                            // The login column opens a search popup identified by these fixed ids.
                            if (columnName.equals("LOGIN_ID")) {
                                col.put("SHOW_SEARCH", true);
                                col.put("POPUP_ID", "17");
                                col.put("POPUP_SL", "Popup_1");
                                col.put("POPUP_USL", "Popup_1");
                            }
                            Advrep.put(col);
                        }
                        col = new JSONObject();
                        col.put("columnName", "runNow");
                        col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        col.put("colWidth", remColWidth);
                        col.put("isRunNow", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        Advrep.put(col);

                        // Standard tab keys are cols, pageNavigateData and sortCol SCHEDULE_ID;
                        // the advanced tab uses Advrep, pageNavigateDatas and sortCols, so both
                        // fit in one reply.
                        responseObj.put("cols", Advrep);
                        responseObj.put("pageNavigateData", getPageNavigationData(loginId, "ScheduleReports", false));
                        responseObj.put("DetailsPageNavigateData", getPageNavigationData(loginId, "ScheduleReportsDetails", false));
                        responseObj.put("sortCol", "SCHEDULE_ID");
                        responseObj.put("sortingOrder", true);

                        // Get Server Name
                        Properties prop = MailServerUtil.getMailProps();
                        String mailserver = (String) prop.get("MAIL_SERVER");

                        responseObj.put("mailserver", mailserver);
                    } else if (tabId.equalsIgnoreCase("Advschedule")) {
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }

                        // Mirrors the standard tab with the VIEWADVSCHEDULER view and a narrower
                        // actions column.
                        JSONArray Advrep = new JSONArray();
                        JSONObject col = new JSONObject();
                        responseObj.put("isAdvScheduleAuthorized", true);
                        responseObj.put("resultLists", new JSONArray());
                        Long cvId = ColumnConfiguration.getCVId("VIEWADVSCHEDULER", loginId);
                        if (cvId == null) {
                            cvId = ColumnConfiguration.getDefaultCvId("VIEWADVSCHEDULER");
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

                        col.put("columnName", "actions");
                        col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
                        col.put("colWidth", "100px");
                        Advrep.put(col);
                        String remColWidth = "180px";

                        col = new JSONObject();
                        col.put("columnName", "SCHEDULER_NAME");
                        col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_name"));
                        col.put("colWidth", remColWidth);
                        col.put("IS_SORT", true);
                        col.put("SHOW_SEARCH", true);
                        Advrep.put(col);
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", remColWidth);
                            if (columnName.equals("DESCRIPTION") || columnName.equals("EMAIL_Address")) {
                                col.put("SHOW_SEARCH", true);
                            }
                            if (columnName.equals("DOMAIN_NAME")) {
                                ArrayList domainList = HDTDomainHandler.getDomainNamesList(loginId);
                                if (loginId == 1L) {
                                    domainList.add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                                }
                                col.put("linkResultView", "listView");
                                col.put("isMoreLink", true);
                                col.put("SHOW_SEARCH", true);
                                JSONArray searchArr = new JSONArray();
                                for (int index = 0; index < domainList.size() + 1; index++) {
                                    JSONObject searchObj = new JSONObject();
                                    if (index == 0) {
                                        searchObj.put("value", "");
                                        searchObj.put("label", rb.getString("admp.reports.common.reportinput.select_domain"));
                                    } else {
                                        searchObj.put("value", (String) domainList.get(index - 1));
                                        searchObj.put("label", (String) domainList.get(index - 1));
                                    }
                                    searchArr.put(searchObj);
                                }
                                col.put("SEARCH_VALUES", searchArr);
                            }
                            if (columnName.equals("LOGIN_ID")) {
                                col.put("SHOW_SEARCH", true);
                                col.put("POPUP_ID", "17");
                                col.put("POPUP_SL", "Popup_1");
                                col.put("POPUP_USL", "Popup_1");
                            }
                            Advrep.put(col);
                        }
                        col = new JSONObject();
                        col.put("columnName", "runNow");
                        col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        col.put("colWidth", remColWidth);
                        col.put("isRunNow", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
                        Advrep.put(col);

                        responseObj.put("Advrep", Advrep);

                        // Paging is built inline here: the range list comes from the
                        // ScheduleReports module while the default range comes from
                        // AdvScheduleReports, so the advanced tab has its own page size.
                        JSONObject jsonObj = new JSONObject();
                        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
                        Integer range = NavigateRangeUtil.getDefaultRange("AdvScheduleReports", loginId);
                        jsonObj.put("startIndex", 1);
                        jsonObj.put("toIndex", range);
                        jsonObj.put("rangeList", new JSONArray(rangeList));
                        jsonObj.put("range", range);
                        jsonObj.put("isMiniNav", false);
                        jsonObj.put("totalCount", 0);
                        jsonObj.put("isNavigate", false);
                        responseObj.put("pageNavigateDatas", jsonObj);
                        responseObj.put("sortCols", "CREATED_TIME");
                        responseObj.put("sortingOrders", false);

                        // Get Server Name
                        Properties prop = MailServerUtil.getMailProps();
                        String mailserver = (String) prop.get("MAIL_SERVER");

                        responseObj.put("mailserver", mailserver);
                    }
                    tablist.put(tab);

                }
                responseObj.put("tablist", tablist);
                response.setContentType("application/json");

                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rows of the standard scheduler list, filtered and paged by the params JSON and
     * shaped by the login's VIEWSCHEDULER columns. Without action 31512 the reply is an empty
     * object.
     */
    public void listSchedulesRows(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            if (ClientAuthorizationUtil.isAuthorized(request, 31512L)) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

                Long cvId = ColumnConfiguration.getCVId("VIEWSCHEDULER", loginId);
                if (cvId == null) {
                    cvId = ColumnConfiguration.getDefaultCvId("VIEWSCHEDULER");
                }
                ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
                JSONObject reqParams = new JSONObject(request.getParameter("params"));
                responseObj = SchedulerInputsUtil.getSchedulerList(reqParams, viewColumnList, loginId, rb);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header data for the scheduler history page, built like listSchedules: tabs are included per
     * action id, with columns from the SCHEDULERHISTORY or ADVSCHEDULERHISTORY view, falling back
     * to view ids 22 and 32 when the login has none.
     */
    public void listSchHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            if (!ClientAuthorizationUtil.isAuthorized(request, 31512L) && !ClientAuthorizationUtil.isAuthorized(request, 31513L)) {
                responseObj.put("isAuthorized", false);
            } else {
                responseObj.put("isAuthorized", true);
                String[] tabIds = {"Schedule", "Advschedule"};
                String[] tabNames = {rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduler"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduler")};
                Long[] actionIds = {31512L, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID};
                JSONArray tablist = new JSONArray();
                for (int j = 0; j < tabIds.length; j++) {
                    JSONObject obj = new JSONObject();
                    String tabId = tabIds[j];
                    obj.put("tabId", tabId);
                    obj.put("tabName", tabNames[j]);
                    if (tabId.equalsIgnoreCase("Schedule")) {
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }
                        responseObj.put("isScheduleAuthorized", true);
                        responseObj.put("resultList", new JSONArray());
                        Long cvId = ColumnConfiguration.getCVId("SCHEDULERHISTORY", loginId);
                        if (cvId == null) {
                            cvId = 22L;
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
                        // colWidth is the number of columns, written as a number into every
                        // column, so 6 columns give each one colWidth 6.
                        int colWidth = viewColumnList.size();
                        JSONArray cols = new JSONArray();
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            JSONObject col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", colWidth);
                            if (columnName.equals("REPORT_DETAILS")) {
                                col.put("EXCLUDE_ESCAPE_HANDLE", true);
                                col.put("FILE_DETAILS", true);
                            }
                            cols.put(col);
                        }
                        responseObj.put("cols", cols);

                        JSONObject jsonObj = new JSONObject();
                        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
                        Integer range = NavigateRangeUtil.getDefaultRange("ScheduleReports", loginId);
                        jsonObj.put("startIndex", 1);
                        jsonObj.put("toIndex", range);
                        jsonObj.put("rangeList", new JSONArray(rangeList));
                        jsonObj.put("range", range);
                        jsonObj.put("isMiniNav", false);
                        jsonObj.put("totalCount", 0);
                        jsonObj.put("isNavigate", false);
                        // Standard tab keys are cols, pageNavigateData and sortCol; the advanced
                        // tab uses Advrep, pageNavigateDatas and sortCols. Both sort on
                        // SCHEDULE_START_TIME with the order flag false.
                        responseObj.put("pageNavigateData", jsonObj);
                        responseObj.put("DetailsPageNavigateData", getPageNavigationData(loginId, "ScheduleReportsDetails", false));
                        responseObj.put("sortCol", "SCHEDULE_START_TIME");
                        responseObj.put("sortingOrder", false);

                    } else if (tabId.equalsIgnoreCase("Advschedule")) {
                        if (!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])) {
                            continue;
                        }
                        responseObj.put("isAdvScheduleAuthorized", true);
                        responseObj.put("resultLists", new JSONArray());
                        Long cvId = ColumnConfiguration.getCVId("ADVSCHEDULERHISTORY", loginId);
                        if (cvId == null) {
                            cvId = 32L;
                        }
                        ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
                        int colWidth = viewColumnList.size();
                        JSONArray cols = new JSONArray();
                        for (int i = 0; i < viewColumnList.size(); i++) {
                            HashMap columnProp = (HashMap) viewColumnList.get(i);
                            JSONObject col = new JSONObject();
                            String columnName = (String) columnProp.get("COLUMN_NAME");
                            col.put("columnName", columnName);
                            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                            col.put("colWidth", colWidth);
                            if (columnName.equals("REPORT_DETAILS")) {
                                col.put("EXCLUDE_ESCAPE_HANDLE", true);
                                col.put("FILE_DETAILS", true);
                            }
                            cols.put(col);
                        }
                        responseObj.put("Advrep", cols);

                        JSONObject jsonObj = new JSONObject();
                        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
                        Integer range = NavigateRangeUtil.getDefaultRange("AdvScheduleReports", loginId);
                        jsonObj.put("startIndex", 1);
                        jsonObj.put("toIndex", range);
                        jsonObj.put("rangeList", new JSONArray(rangeList));
                        jsonObj.put("range", range);
                        jsonObj.put("isMiniNav", false);
                        jsonObj.put("totalCount", 0);
                        jsonObj.put("isNavigate", false);
                        responseObj.put("pageNavigateDatas", jsonObj);
                        responseObj.put("sortCols", "SCHEDULE_START_TIME");
                        responseObj.put("sortingOrders", false);
                    }
                    tablist.put(obj);
                }
                responseObj.put("tablist", tablist);

                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns history rows for the params JSON using the SCHEDULERHISTORY column view, or view 22
     * when the login has none; both the header and the total column lists go to
     * getSchedulerHistoryList. Unlike listSchHistory there is no tab choice: the standard history
     * view is used every time.
     */
    public void listSchHistoryRows(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            Long cvId = ColumnConfiguration.getCVId("SCHEDULERHISTORY", loginId);
            if (cvId == null) {
                cvId = 22L;
            }
            ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            JSONObject responseObj = SchedulerInputsUtil.getSchedulerHistoryList(reqParams, viewColumnList, totalColumnList, loginId, rb);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a zip of the report files at the location parameter, creating it when needed. The
     * reply is {Status: 0} unless a zip exists or is made, in which case Status is 1 and File
     * names it. The location must match the files recorded for the id parameter through
     * isLocationOfFiles. UNC locations go through SmbjUtil; others through java.io.File and
     * ZipUtility.
     */
    public void detailsArchiveDownload(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = (String) session.getAttribute("DOMAIN_NAME");
            String location = request.getParameter("location");

            // A location sent with forward slashes, such as //srv/share/rep/, is tried as
            // \\srv\share\rep\ and kept in that form only if it is a valid UNC path.
            if (location.startsWith("//")) {
                location = location.replace("/", "\\");
                if (!SmbjUtil.isValidUNCPath(location, true)) {
                    location = location.replace("\\", "/");
                }
            }

            // The time part uses dots, so the file name holds no colon; names made in different
            // seconds differ.
            String schedulerZipFileName = "admp-reports_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis()) + ".zip";

            JSONObject statusObj = new JSONObject();
            statusObj.put("Status", 0);

            // location is expected to end with a separator, since the zip name is appended
            // directly.
            String path = (location + schedulerZipFileName).replace("/", File.separator);
            HashSet<String> types = new HashSet<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));

            // isLocationOfFiles ties the requested location to the stored output of the given run,
            // so only a recorded path or the folder of a recorded file is zipped.
            if (!(path.equals("")) && path != null && isLocationOfFiles(location, SchedulerUtil.getFileList(request.getParameter("id"), loginId))) { //path can be full file path or directory path
                if (SmbjUtil.isValidUNCPath(location, true)) {
                    // A null result means no zip of that name exists yet on the share.
                    com.hierynomus.smbj.share.File smbFile = SmbjUtil.getSmbJFile(location, schedulerZipFileName, false, false);
                    if (smbFile == null) {
                        //Zip File is not generated, first generate zip file then open it
                        JSONArray fileList = SmbjUtil.getSmbFilesInFolder(location, new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE")));
                        ArrayList<String> files = new ArrayList<String>();
                        String id = request.getParameter("id");
                        files = SchedulerUtil.getFileList(id, loginId);

                        // When the location is a folder, the stored list is replaced by the report
                        // files found in it, filtered by extension; otherwise the stored file list
                        // is zipped as it is.
                        if (files != null && SmbjUtil.isDirectory(location, null)) { //reportDir may be directory location
                            files = new ArrayList<>();
                            for (int i = 0; i < fileList.length(); i++) {
                                String fileName = fileList.getJSONObject(i).getString("Link");
                                String ext = SmbjUtil.getFileExtension(fileName);
                                if (types.contains(ext.toUpperCase())) {
                                    files.add(location + ((location.endsWith("\\")) ? "" : "\\") + fileName);
                                }
                            }
                        }
                        if (files != null && files.size() > 0) {
                            // After zipping, the share is checked again, and Status 1 is set only
                            // if the zip can now be opened.
                            SmbjUtil.makeZipwithSmb(location, "", files, null, schedulerZipFileName);
                            //Check whether zip file generated or not
                            smbFile = SmbjUtil.getSmbJFile(location, schedulerZipFileName, false, false);
                            if (smbFile != null) {
                                statusObj.put("Status", 1);
                                statusObj.put("File", schedulerZipFileName);
                            }
                        }
                    } else {
                        statusObj.put("Status", 1);
                        statusObj.put("File", schedulerZipFileName);
                    }
                    // The SMB handle is closed whichever way it was obtained.
                    if (smbFile != null) {
                        smbFile.close();
                    }
                } else {
                    File file = new File(path);
                    if (!file.exists()) {
                        // The trailing separator is dropped to get the folder: C:/rep/12/ becomes
                        // C:\rep\12 on Windows.
                        String pathname = (location).replace("/", File.separator).substring(0, location.length() - 1);

                        //File seperator for windows is a back slash whereas for *nix it is a front slash
                        File Parent = new File(pathname);
                        File[] listFiles = Parent.listFiles();
                        if (listFiles != null) {
                            ArrayList<String> files = new ArrayList<String>();
                            String id = request.getParameter("id");
                            files = SchedulerUtil.getFileList(id, loginId);
                            // If the first stored entry is a folder, that folder's report files
                            // are zipped; otherwise the stored files are zipped directly.
                            if (files != null && new File(files.get(0)).isDirectory()) { //reportDir may be directory location
                                files = new ArrayList<>();
                                for (int i = 0; i < listFiles.length; i++) {
                                    String ext = FileManager.getFileExtension(listFiles[i]);
                                    if (types.contains(ext.toUpperCase())) {
                                        files.add((pathname + File.separator + listFiles[i].getName()));
                                    }
                                }
                            }
                            if (files != null && files.size() > 0) {
                                // The zip is written into the same folder and then checked for
                                // existence before Status is set to 1.
                                ZipUtility.makeZip(pathname, "", files, null, schedulerZipFileName);
                                //Check whether zip file generated or not
                                file = new File(pathname + File.separator + schedulerZipFileName);
                                if (file.exists() && file.isFile()) {
                                    statusObj.put("Status", 1);
                                    statusObj.put("File", schedulerZipFileName);
                                }
                            }
                        }
                    } else {
                        // An existing zip of that name is reported without being rebuilt.
                        statusObj.put("Status", 1);
                        statusObj.put("File", schedulerZipFileName);
                    }
                }
            }

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(statusObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether location is one of the stored paths or the folder holding one of them. Both
     * sides are converted to forward slashes and lose one trailing slash, then compared exactly
     * and case-sensitively. For example C:\rep\12\ becomes C:/rep/12 and matches a stored
     * C:\rep\12\a.pdf, whose folder part is C:/rep/12. A null input or an empty list gives false.
     */
    private static boolean isLocationOfFiles(String location, ArrayList<String> files) {
        if (location == null || files == null) {
            return false;
        }
        String loc = StringUtils.removeEnd(location.replace("\\", "/"), "/");
        for (String f : files) {
            String p = StringUtils.removeEnd(f.replace("\\", "/"), "/");
            if (p.equals(loc) || (p.contains("/") && p.substring(0, p.lastIndexOf("/")).equals(loc))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables or disables one scheduler. isEnabled is the current state, so true leads to Disable
     * and any other value to Enable, and that action must be allowed for the login. Disabling
     * proceeds directly; enabling needs a default scheduler or a passing licence check, and is
     * refused for a schedule matching the advanced-scheduler criteria below. Once the permission
     * check passes an audit entry is saved, a refused enable included; the reply has statusCode 0
     * or 1 and a statusMessage.
     */
    public void changeSchedulerStatus(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String scheduleId = request.getParameter("scheduleId");
            Long taskId = SchedulerUtil.getTaskIDFromSchedulerID(Long.valueOf(scheduleId));
            String isEnabled = request.getParameter("isEnabled");
            String action = isEnabled.equals("true") ? "Disable" : "Enable";

            String isAdvanced = request.getParameter("isAdvanced");
            JSONObject statusObj = new JSONObject();
            if (SchedulerUtil.isActionsAllowedForScheduler(Long.valueOf(scheduleId), loginId, action)) {
                Integer actionId = AdminAuditConstants.ACTION_DISABLED;
                if (action.equalsIgnoreCase("Disable")) {
                    actionId = AdminAuditConstants.ACTION_DISABLED;
                    SchedulerHandler.enableDisableScheduler(Long.valueOf(scheduleId), taskId, 4);
                    statusObj.put("statusCode", 0);
                    statusObj.put("statusMessage", rb.getString("admp.admin.gen_settgs.connection.statmsg.successfully_updated"));
                    SchedulerUtil.updateScheduleModifiedTime(Long.valueOf(scheduleId));
                } else if (action.equalsIgnoreCase("Enable")) {
                    actionId = AdminAuditConstants.ACTION_ENABLED;
                    Long schId = Long.valueOf(scheduleId);
                    Boolean isO365Schedule=Boolean.FALSE;
                    // Looks for an ADSMAdvancedScheduler row with this schedule id and
                    // SchedulerInputsUtil.O365_SCH_REPORT_ID as its report; finding one means the
                    // schedule is not enabled here.
                    Criteria advO365Crit=new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, 0);
                    advO365Crit=advO365Crit.and(new Criteria(Column.getColumn("ADSMAdvancedScheduler", "REPORT_ID"), SchedulerInputsUtil.O365_SCH_REPORT_ID, 8));
                    DataObject dob=CommonUtil.getPersistence().get("ADSMAdvancedScheduler",advO365Crit);
                    if(!dob.isEmpty()){
                        isO365Schedule=Boolean.TRUE;
                    }
                    // When isSchedulerModuleLicensed returns true the enable may proceed, as it
                    // may for a default scheduler.
                    boolean isLicensedExceeded = SchedulerLicenseUtil.isSchedulerModuleLicensed(rb);
                    boolean isDefaultSchedule = SchedulerUtil.isDefaultScheduler(schId);
                    System.out.println("Defaut "+isDefaultSchedule+" islicens "+isLicensedExceeded);    
                    if ((isDefaultSchedule || isLicensedExceeded)&&!isO365Schedule) {
                        SchedulerHandler.enableDisableScheduler(schId, taskId, 3);
                        statusObj.put("statusCode", 0);
                        statusObj.put("statusMessage", rb.getString("admp.admin.gen_settgs.connection.statmsg.successfully_updated"));
                        SchedulerUtil.updateScheduleModifiedTime(schId);
                    } else {
                        // The refusal text depends on the cause: a licence message by default, and
                        // for the schedule matched above one of two messages chosen by whether the
                        // request holds DelegationUtil.OMP_REPORT_ACTION_ID.
                        String error="admp.reports.sche_reports.statmsg.error_in_enabling_scheduler_pls_purchase_additional_tech_pack";
                        if(isO365Schedule){
                            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.OMP_REPORT_ACTION_ID)){
                                error="admp.reports.sche_reports.statmsg.error_migrated";
                            }else{
                                error="admp.reports.sche_reports.statmsg.error_o365_migrated";
                            }
                        }
                        out.log(Level.INFO, "As License Rescrition cant able to enable the scheduler reports. " + isLicensedExceeded);
                        statusObj.put("statusCode", 1);
                        statusObj.put("statusMessage", rb.getString(error));
                    }

                }
                // The audit category follows the isAdvanced parameter; the scheduler name is read
                // again for the entry.
                Long categoryId = isAdvanced.equals("true") ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID : AdminAuditConstants.SCHEDULE_CATEGORY_ID;
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), categoryId, SchedulerUtil.getSchedulerName(Long.valueOf(scheduleId)), actionId, loginId, Long.valueOf(scheduleId), new HashMap());

            } else {
                statusObj.put("statusCode", 1);
                statusObj.put("statusMessage", rb.getString("admp.reports.sche_report.action.access_denied.donot_have_access_to_do_this_opertaion"));
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(statusObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a scheduler when the Delete action is allowed for the login, audits it under the
     * standard or advanced category, and sets the completed run status for it. The reply has
     * statusCode 0 or 1 and a statusMessage.
     */
    public void deleteScheduler(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject statusObj = new JSONObject();
            String isAdvanced = request.getParameter("isAdvanced");

            if (SchedulerUtil.isActionsAllowedForScheduler(Long.valueOf(request.getParameter("scheduleId")), loginId, "Delete")) {
                Long scheduleId = Long.valueOf(request.getParameter("scheduleId"));
                // The name is read before deleteScheduler runs and carried into the audit entry.
                String scheduleName = SchedulerUtil.getSchedulerName(scheduleId);
                SchedulerHandler.deleteScheduler(scheduleId, null);
                Long categoryId = isAdvanced.equals("true") ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID : AdminAuditConstants.SCHEDULE_CATEGORY_ID;
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), categoryId, scheduleName, AdminAuditConstants.ACTION_DELETED, loginId, scheduleId, new HashMap());

                // Uses the instance from getInstanceForAutomation, not the getInstance that the
                // run-now handlers use, to set the completed status for the deleted schedule id.
                SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForAutomation();
                runNowObj.setCompletedStatusForDeletedSchedule(Long.valueOf(request.getParameter("scheduleId")));
                statusObj.put("statusCode", 0);
                statusObj.put("statusMessage", rb.getString("admp.domain_settings.add-edit_domain.statmsg.successfully_deleted"));
            } else {
                statusObj.put("statusCode", 1);
                statusObj.put("statusMessage", rb.getString("admp.reports.sche_report.action.access_denied.donot_have_access_to_do_this_opertaion"));
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(statusObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a scheduler under a new name. The Scheduler restriction is checked first and throws
     * when it applies, its message becoming the reply; a name already in use gives statusCode 1.
     * On success the copy's details are read back and audited as copied. statusCode starts at 0
     * with a success message and is overwritten on any failure.
     */
    public void copyScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusObj = new JSONObject();
        String statusMessage = null;
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            statusObj.put("statusCode", 0);
            statusMessage = rb.getString("admp.domain_settings.common.statmsg.success");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            SchedulerLicenseUtil.checkSchedulerRestriction("Scheduler", rb);

            if (!SchedulerInputsUtil.checkForDuplicateScheduler(request.getParameter("scheduleName"))) {
                // The copy is given the fixed label AD Reports as the last argument of
                // SchedulerHandler.copyScheduler.
                Long newScheduleId = SchedulerHandler.copyScheduler(Long.valueOf(request.getParameter("schedule_id")), request.getParameter("scheduleName"), loginId, "AD Reports");
                JSONObject existingSchedulerDetails = SchedulerUtil.getScheduledReportDetails(newScheduleId, rb, loginId, authObject);
                SchedulerAdminAuditHandler.fillCopySchedulerDetails(loginId, AdminAuditConstants.ACTION_COPIED, existingSchedulerDetails, rb);
            } else {
                statusObj.put("statusCode", 1);
                statusMessage = rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusObj.put("statusCode", 1);
            statusMessage = e.getMessage();
        }
        statusObj.put("statusMessage", statusMessage);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(statusObj.toString());
        writer.close();
    }

    /**
     * Searches for users and delegated groups a schedule can be shared with, from searchPattern
     * and schedulerOwner in the params JSON. Users come from a query joining AaaLogin, AaaAccount,
     * AaaUser and AaaAuthorizedRole, limited by the Administrator role id and a LOGIN_ID criterion
     * over the fixed admin login and the owner. Groups come from ADMPGroupDelegationUtil. The
     * reply holds resultantUsers and resultantGroups; on failure it is an empty object.
     */
    public void showSearchResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject statusObj = new JSONObject();
        try {
            String params = request.getParameter("params");
            JSONObject json = new JSONObject(params);
            String searchPattern = json.getString("searchPattern");
            Long schedulerOwner = Long.parseLong(json.get("schedulerOwner").toString());
            Long administratorRoleId = TechnicianHandler.getRoleId("Administrator");
            Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            Table aaaAccountTable = Table.getTable("AaaAccount");
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table aaaUserTable = Table.getTable("AaaUser");
            SelectQuery query = new SelectQueryImpl(aaaLoginTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Join join = new Join(aaaLoginTable, aaaAccountTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            query.addJoin(join);
            join = new Join(aaaLoginTable, aaaUserTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);
            query.addJoin(join);
            join = new Join(aaaAccountTable, aaaAuthorizedRoleTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), administratorRoleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long[]{CommonUtil.ADMIN_LOGIN_ID, schedulerOwner}, 9));
            // A non-empty pattern is wrapped in asterisks and the same criterion is ORed over the
            // login name and five user name and mail columns, then ANDed with the role and login
            // criteria.
            if (!searchPattern.equals("")) {
                searchPattern = "*" + searchPattern + "*";
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchPattern, 2, false);
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchPattern, 2, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchPattern, 2, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "LAST_NAME"), searchPattern, 2, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "DISPLAY_NAME"), searchPattern, 2, false));
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "EMAIL_ADDRESS"), searchPattern, 2, false));
                criteria = criteria.and(searchCrit);
            }
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            JSONArray usersArr = new JSONArray();
            JSONArray groupsArr = new JSONArray();
            if (!dataObj.isEmpty()) {
                Iterator iter = dataObj.getRows("AaaLogin");
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    JSONObject curJson = new JSONObject();
                    // Labels read domain\name; the User_ and Group_ prefixes keep user and group
                    // ids apart in one value space.
                    curJson.put("label", r.get("DOMAINNAME") + "\\" + r.get("NAME"));
                    curJson.put("value", "User_" + r.get("LOGIN_ID"));
                    usersArr.put(curJson);
                }
            }

            // The group search receives the pattern after wrapping, or the empty string when none
            // was given.
            ArrayList<Properties> groupHDTDetails = ADMPGroupDelegationUtil.getDelegatedGroupDetails(null, searchPattern);
            for (int i = 0; i < groupHDTDetails.size(); i++) {
                Properties props = groupHDTDetails.get(i);
                JSONObject curJson = new JSONObject();
                Long groupId = (Long) props.get("GROUP_ID");
                String groupName = (String) props.get("GROUP_NAME");
                String domainName = (String) props.get("DOMAIN_NAME");
                curJson.put("label", domainName + "\\" + groupName);
                curJson.put("value", "Group_" + String.valueOf(groupId));
                groupsArr.put(curJson);
            }
            statusObj.put("resultantUsers", usersArr);
            statusObj.put("resultantGroups", groupsArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(statusObj.toString());
        writer.close();
    }

    /**
     * Returns who a custom report or a schedule is shared with. An empty scheduleId selects the
     * custom-report case, which needs the custom report management action plus being the report's
     * creator or holding full permission on it. Otherwise any one of three action ids is enough to
     * get the schedule's sharing list. searchParams is passed through to the handler in both
     * cases, and a failure leaves an empty JSON object.
     */
    public void getSharedTo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if (request.getParameter("scheduleId").equalsIgnoreCase("")) {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long createdBy = CustomReportUtil.getCreatedBy(reportId, rb);

                if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) || !((loginId.equals(createdBy)) || CustomReportUtil.hasFullPermission(reportId, loginId))) {
                    json.put("isAuthorized", false);
                    json.put("statusMessage", rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action"));
                    json.put("status", "error");
                } else {
                    JSONObject searchParams = new JSONObject(request.getParameter("searchParams"));
                    json = CustomReportHandler.getSharedCRTechnicians(reportId, searchParams, loginId);
                }
            } else {
                Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));
                if (!ClientAuthorizationUtil.isAuthorized(request, 31512L) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
                    json.put("isAuthorized", "false");
                } else {
                    JSONObject searchParams = new JSONObject(request.getParameter("searchParams"));
                    json = SchedulerUtil.getSharedScheduleTechniciansWithName(scheduleId, searchParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(json.toString());
        writer.close();
    }

    /**
     * Sends a test mail to the comma-separated mailids and replies with messageType and message,
     * where message is the status resource key rather than rendered text. StringTokenizer drops
     * empty tokens but keeps spaces, so p,q,,r yields p, q and r while p, q yields p and " q". A
     * missing or empty STATUS counts as the sending-failed key, and only the successfully-sent key
     * counts as success. Each attempt is recorded in the notification history under ALL DOMAINS.
     */
    public void sendTestMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject jsonObj = new JSONObject();
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String mailIds = request.getParameter("mailids");
            ArrayList<String> mailIdList = new ArrayList<String>();
            StringTokenizer token = new StringTokenizer(mailIds, ",");
            while (token.hasMoreElements()) {
                String s = (String) token.nextElement();
                mailIdList.add(s);
            }

            Map<String, String> mailStatusMap = SendMailAPI.sendAttachedMail(mailIdList, null, null, null, rb, null, null, null, loginId);
            String acKnowledge = StringUtils.defaultIfEmpty(mailStatusMap.get("STATUS"), "admp.reports.schedule_report.statmsg.sending_failed");
            if (acKnowledge.equals("admp.reports.schedule_report.statmsg.successfully_sent")) {
                jsonObj.put("messageType", "success");
            } else {
                jsonObj.put("messageType", "error");
            }
            jsonObj.put("message", acKnowledge);
            String source = "admp.admin.server_setting.test_mail";
            String templateName = "admp.reports.sched_reports.sch_create.test_mail";
            NotificationHistoryAuditUtil.auditNotificationHistory(templateName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Reports", loginId.longValue(), "ALL DOMAINS", source, mailStatusMap, mailIdList);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
