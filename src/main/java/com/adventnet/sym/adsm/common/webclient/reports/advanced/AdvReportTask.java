/*
 * Runs one scheduled advanced report as a task-engine task. executeTask loads the schedule's
 * settings and prepares a local or UNC storage folder. It then calls runReport, which starts
 * generation through ReportController, polls the status updater until it completes, counts rows
 * with getReportCount, and hands off to one of two exportReport overloads, one for standard
 * reports and one for custom reports. Back in executeTask, the output may be zipped and mailed,
 * and audit and run-now status are recorded. The exporters pass the row count back through the
 * reportDataCount field, which executeTask zeroes before the run and reads afterwards to decide
 * whether the report is empty.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.csv.ImportCSV;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerLicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the task engine's Task contract. All the work happens in executeTask; stopTask has an
 * empty body, so a run in progress is not interrupted through it.
 */
public class AdvReportTask implements Task { // NO I18N

    /**
     * Static logger shared by every instance; it receives the start message, the generation ID and
     * the row count of each run.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger"); // NO I18N
    /**
     * Holds the resource key of the last exported report's name. Whichever exportReport overload
     * runs overwrites it, and it is then passed to rb.getString and the file-name helpers.
     */
    private String reportName = ""; // NO I18N
    /**
     * Row count of the latest export within a run. executeTask sets it to 0 before calling
     * runReport and the exporters set it afterwards, so a value above 0 means the export wrote
     * data.
     */
    private int reportDataCount;

    /**
     * Runs the whole schedule and catches every exception, printing it rather than rethrowing, so
     * the task engine never sees a failure. The finally block always records audit and run-now
     * status from whatever storagePath, filesList and acKnowledge hold at that moment, including
     * after the early return for an invalid UNC path.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        reportLogger.log(Level.INFO, "Scheduling the AdvReportTask Task............"); // NO I18N
        reportLogger.log(Level.INFO, "Executing the AdvReportTask in the thread pool : " + taskContext.getPoolName()); // NO I18N

        Row audit_row = taskContext.getAuditRow();
        // The audit row's AUDIT_ID is still a UniqueValueHolder when no ID has been assigned; 0
        // then stands for "no audit row", and every later audit update is skipped.
        Long auditId = (audit_row.get("AUDIT_ID") instanceof UniqueValueHolder) ? 0L : (Long) audit_row.get("AUDIT_ID");
        // Prints the schedule, task and audit IDs to standard output as well as the report log,
        // which helps match a run to its audit entry.
        System.out.println(" TASK getScheduleID : " + taskContext.getScheduleID() + ", for the Task ID :  " + taskContext.getTaskID() + ", and the ID : " + taskContext.getID() + ", and the audit id is : " + auditId);
        // The schedule ID keys every lookup that follows: the scheduler details, the mail
        // settings, the directory naming, the zip name and the final status updates.
        Long scheduleId = taskContext.getScheduleID();
        // These locals are declared before the try so the finally block can read them. Their
        // starting values (empty path, empty file list, empty acknowledgement) are exactly what
        // the audit receives when the run fails before they are reassigned.
        String storagePath = "";
        String attachmentType = "";
        Boolean isSendLink = false;
        boolean dontCreateExtraFolder = false;
        ArrayList filesList = new ArrayList();
        // The user object carries the login of a user who started a run-now. It is null or 0 for a
        // plain scheduled run, and both of those are checked wherever it is used.
        Long runNowLoginId = (Long) taskContext.getUserObject();
        Locale locale = null;
        String acKnowledge = "";
        String reportType = "";
        boolean isSendasLinkEnabled = Boolean.FALSE;

        // Only a Locale environment is kept. It is stored in reportDetails under LOCALE near the
        // end of the run.
        if (taskContext.getEnv() != null && taskContext.getEnv() instanceof Locale) {
            locale = (Locale) taskContext.getEnv();
        }
        try {
            // The scheduler details table is passed on unchanged to runReport and both exporters,
            // which read LOGIN_ID, REPORT_ID, CVC_DATA_ID, MAILING_FORMAT, FILE_NAME and the
            // folder flags from it.
            Hashtable reportDetails = AdvancedSchedulerUtil.getAdvancedSchedulerDetails(scheduleId);
            String scheduleName = (String) reportDetails.get("SCHEDULER_NAME");
            Long loginId = (Long) reportDetails.get("LOGIN_ID");
            Integer reportId = (Integer) reportDetails.get("REPORT_ID");
            String filePath = (String) reportDetails.get("FILE_SERVER_PATH");
            attachmentType = (String) reportDetails.get("ATTACHMENT_TYPE");
            reportType = (String) reportDetails.get("MAILING_FORMAT");
            Boolean overWrite = (Boolean) reportDetails.get("OVERWRITE_FILES");
            // Assigned inside the try but declared outside it, so the finally block can decide
            // whether to record a list of files or a single folder.
            dontCreateExtraFolder = (Boolean) reportDetails.get("DONT_CREATE_EXTRA_FOLDER");
            Boolean isNotifyDisabled = (Boolean) reportDetails.get("DISABLE_MAIL_NOTIFICATION");
            isSendLink = (Boolean) reportDetails.get("IS_SEND_LINK");
            // A run-now login ID overrides the scheduler owner, so the resource bundle, directory
            // and mail all use the invoking user; 0 means the run is not a run-now.
            if(runNowLoginId != null && runNowLoginId != 0l) {
                reportDetails.put("LOGIN_ID",runNowLoginId);
                loginId = runNowLoginId;
            }
            // The bundle belongs to the effective login (the run-now user if there is one). It
            // drives the licence check and localizes every report name and message that follows.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            boolean isLicensed = SchedulerLicenseUtil.isSchedulerModuleLicensed(rb);
            Boolean isDemo = CommonUtil.isDemo();
            // In demo mode or without a scheduler licence, the schedule is disabled (status 4) and
            // no report runs.
            if(isDemo || !isLicensed){
                SchedulerHandler.enableDisableScheduler(scheduleId, taskContext.getTaskID(), 4); //for disable scheduler
            }
            else {
                scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);
                // The report's domains are joined with commas, for example a.com and b.com become
                // "a.com,b.com". This string goes into each notification history entry written
                // below.
                String domainNames = String.join(",",CustomReportUtil.getDomainList(reportId));
                // Spaces become underscores after special characters are stripped, so the name can
                // serve as a folder or file name.
                scheduleName = scheduleName.replaceAll(" ", "_");
                // A UNC target is validated over SMB before any folder is made. Any non-empty
                // string returned by the validation is an error message, not a path.
                if(SmbjUtil.isValidUNCPath(filePath,true)) {
                    String pathValidation = SmbjUtil.isValidDirectory(filePath,true,false,"");
                    if(!pathValidation.isEmpty()) {
                        // An invalid UNC target ends the run early. The audit is updated with an
                        // empty path and acknowledgement, and a run-now caller is marked COMPLETED
                        // with the validation message. The finally block still runs after this
                        // return.
                        if (auditId != 0l) {
                            SchedulerHandler.updateReportFolderDetails(storagePath, auditId, acKnowledge);
                        }
                        if(runNowLoginId != null && runNowLoginId != 0l) {
                            SchedulerRunNowObject runNowObject = SchedulerRunNowObject.getInstance();
                            Long uniqueId = SchedulerHandler.updateRunNowSchedulerAuditDetails(scheduleId,storagePath,"SCHEDULER_REPORTS");
                            runNowObject.updateScheduleStatus(runNowLoginId, scheduleId, "COMPLETED", storagePath, pathValidation, false, uniqueId);
                        }
                        // The not-triggered notification entry carries the still-empty
                        // acKnowledge, because no mail step has run yet.
                        NotificationHistoryAuditUtil.auditNotificationNotTriggered(scheduleName,NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,"Reports",loginId,domainNames, "Scheduled Report", acKnowledge);
                        return;
                    }
                    // The returned path is where every exported file is written. The zip, mail,
                    // cleanup and audit steps all use it.
                    storagePath = SmbjUtil.makeDirectory(loginId,scheduleId,scheduleName,filePath,overWrite, dontCreateExtraFolder);
                }
                else {
                    // Local or mapped targets use the same arguments as the SMB branch, so
                    // overwrite and extra-folder behave alike on both kinds of target.
                    storagePath = SchedulerUtil.makeDirectory(loginId,scheduleId,scheduleName, filePath,overWrite, dontCreateExtraFolder);
                }
                // Recipients are looked up by ADMP_SCHEDULE_ID from the details, not by
                // scheduleId. An empty list skips the mail step below.
                ArrayList mailIds = AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long)reportDetails.get("ADMP_SCHEDULE_ID"));
                Hashtable mailSettings = AdvancedSchedulerUtil.getAdvancedMailSettings(scheduleId,"ADSMAdvancedScheduler");
                // The IS_SEND_LINK value from the mail settings is the one that forces zipping
                // here and temporary-file cleanup in the finally block.
                isSendasLinkEnabled = (Boolean)mailSettings.get("IS_SEND_LINK");
                // Reset before the run so that a count left from an earlier run on this instance
                // cannot make an empty run look non-empty.
                reportDataCount = 0;
                // runReport returns an empty list when the user lacks the report's action, when
                // there are no rows, or when generation fails. Each of these cases ends as an
                // empty report below.
                filesList = runReport(reportDetails, rb,storagePath,mailIds);
                // Archive name passed to the mailer along with the storage path and password.
                String exportedFileName = "admp-reports.zip";
                // An empty password means export files are not protected. It is reused for the
                // mail and for the FILES-to-ZIP switch below.
                String zipPassword = PasswordUtil.getExportFilePassword(loginId);
                Boolean isAdvReportEmpty = Boolean.FALSE;

                // Zipping is the default, and attachment types other than FILES and inlinehtml
                // always keep it. For example, FILES with export protection on and format CSV
                // leaves this true, while FILES with format PDF sets it false.
                boolean zipResultFiles = true;
                // Plain file and inline-HTML attachments are left unzipped unless export
                // protection is on; PDF and inline HTML are never zipped here.
                if(attachmentType.equalsIgnoreCase("FILES") || attachmentType.equalsIgnoreCase("inlinehtml")){
                    if(!PrivacyHandler.getInstance().isProtectExportFilesEnabled() || reportType.equalsIgnoreCase("pdf") || attachmentType.equalsIgnoreCase("inlinehtml")){
                        zipResultFiles = false;
                    }
                }

                // Report 43 is exported and mailed even when the export counted zero rows; any
                // other report with no files or no rows is treated as empty.
                if(filesList.size() > 0 && (reportDataCount > 0 || reportId == 43)){
                    // Sending as a link forces a zip even when the attachment type would otherwise
                    // leave the files loose.
                    if(zipResultFiles || isSendasLinkEnabled){
                        String password =PasswordUtil.getExportFilePassword(loginId);
                        // Without an extra folder, the zip is named explicitly and the file list
                        // is rewritten, because the files sit in the shared target path. With a
                        // folder, the zip helper receives a null name and filesList is left as it
                        // is.
                        if (dontCreateExtraFolder) {
                            String zipName;
                            if (overWrite){
                                // In overwrite mode the zip takes the bare scheduler name, such as
                                // Weekly.zip, so each run replaces the previous archive. Otherwise
                                // a name of the form Weekly_yyyy-MM-dd HH.mm.ss.zip keeps every
                                // run's archive.
                                zipName = SchedulerUtil.getSchedulerName(scheduleId) + ".zip";
                            } else {
                                // The time part uses dots rather than colons, so the name stays a
                                // valid Windows file name.
                                zipName = SchedulerUtil.getSchedulerName(scheduleId) + "_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis())+ ".zip";
                            }


                            // On a share, the zip is built over SMB, and deleteSMBDirectory is
                            // then called on the storage path before the list is replaced by the
                            // zip's path.
                            if(SmbjUtil.isValidUNCPath(storagePath,true)){
                                SmbjUtil.makeZipwithSmb(storagePath,password, filesList, null, zipName);
                                SmbjUtil.deleteSMBDirectory(storagePath,false);
                                // removeAll on the list itself clears it, so only the single zip
                                // path is left for mailing and for the audit folder details.
                                filesList.removeAll(filesList);
                                // A path that already ends in a backslash gets none added, so the
                                // zip path never has a doubled separator.
                                filesList.add(storagePath + (storagePath.endsWith("\\") ? "" : "\\") + zipName);
                            }
                            else if(!password.isEmpty() && (!password.equalsIgnoreCase("") && !(reportDetails.get("MAILING_FORMAT").toString()).equalsIgnoreCase("PDF")) || attachmentType.equalsIgnoreCase("ZIP")){
                                ZipUtility.makeZip(storagePath, password, filesList, zipName);
                                // The loose files are deleted from disk once they are zipped, so
                                // only the archive stays in the target path and in the list.
                                filesList.forEach(file -> new File((String) file).delete());
                                filesList.removeAll(filesList);
                                filesList.add(storagePath + (storagePath.endsWith(File.separator) ? "" : File.separator) + zipName);
                            }
                            else{
                                // Here the zip is built but the loose files are kept. The list
                                // then holds the zip first, followed by the original files, such
                                // as [Weekly.zip, a.pdf, b.pdf].
                                ZipUtility.makeZip(storagePath, password, filesList, zipName);
                                // A separate copy is taken first, because removeAll on filesList
                                // clears the very list whose entries are added back afterwards.
                                ArrayList fList =  new ArrayList();
                                fList.addAll(filesList);
                                filesList.removeAll(filesList);
                                filesList.add(storagePath + (storagePath.endsWith(File.separator) ? "" : File.separator) + zipName);
                                filesList.addAll(fList);
                            }
                        }
                        else{
                            // With an extra folder the archive goes into the run's own folder.
                            // filesList is left unchanged, and the mailer later works from
                            // storagePath.
                            if(SmbjUtil.isValidUNCPath(storagePath,true)) {
                                SmbjUtil.makeZipwithSmb(storagePath,password, filesList, null,null);
                            } else {
                                ZipUtility.makeZip(storagePath, password, filesList, (String) null);
                            }

                        }

                    }
                }
                else{
                    // Reached when no files were produced, or when a report other than 43 counted
                    // zero rows. This flag drives the mail skip, the folder removal and the blank
                    // audit path.
                    isAdvReportEmpty=Boolean.TRUE;
                }
                // This is the raw scheduler name, before special characters and spaces were
                // replaced. It is used for the notification history, while the sanitized
                // scheduleName is used for the mail.
                String schedulerName = (String) reportDetails.get("SCHEDULER_NAME");
                // Mail is skipped only when there are no recipients, or when the report is empty
                // and notifications are disabled.
                if(mailIds.size() > 0 && !(isAdvReportEmpty && isNotifyDisabled)) {
                    // A password-protected export sent as FILES goes out as a ZIP attachment,
                    // except for PDF.
                    if(zipPassword != null && !zipPassword.equals("") && attachmentType.equalsIgnoreCase("FILES") && !(reportDetails.get("MAILING_FORMAT").toString()).equalsIgnoreCase("PDF")){
                        mailSettings.put("ATTACHMENT_TYPE", "ZIP");
                    }
                    Map<String, String> mailStatusMap;
                    // Without an extra folder, the mailer receives the exact file list, because
                    // the target path may hold files from other runs. With a folder, it receives
                    // null for the list.
                    if (dontCreateExtraFolder) {
                        mailStatusMap = SendMailAPI.sendAttachedMail(mailIds, scheduleName, storagePath, exportedFileName, zipPassword, scheduleId, ResourceBundleMgr.getInstance().getBundle(loginId), mailSettings, null, null, isAdvReportEmpty, "html", filesList); // NO I18N
                    } else {
                        mailStatusMap = SendMailAPI.sendAttachedMail(mailIds, scheduleName, storagePath, exportedFileName, zipPassword, scheduleId, ResourceBundleMgr.getInstance().getBundle(loginId), mailSettings, null, null, isAdvReportEmpty, "html", null);
                    }
                    // A missing or empty STATUS from the mailer is recorded as a sending failure.
                    acKnowledge = StringUtils.defaultIfEmpty(mailStatusMap.get("STATUS"),"admp.reports.schedule_report.statmsg.sending_failed");
                    // The history entry records the mailer's full status map and the recipient
                    // list for this schedule.
                    NotificationHistoryAuditUtil.auditNotificationHistory(schedulerName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Reports", loginId, domainNames,"Advanced Schedule Report", mailStatusMap, mailIds);
                }
                // For an empty report with notifications disabled and recipients present, no mail
                // was sent above, and this key records the reason as the run's acknowledgement.
                if(isAdvReportEmpty && (isNotifyDisabled) && mailIds.size()>0){
                    acKnowledge="admp.reports.schedule_reports.schedule_history.info.empty_data_mail_not_sent";
                }

                // Not-triggered entries are written only while notifications are enabled: one when
                // no recipients are configured, and one when recipients exist but the report was
                // empty.
                if(!isNotifyDisabled) {
                    if (mailIds.size() == 0) { //No notification configured
                        NotificationHistoryAuditUtil.auditNotificationNotTriggered(schedulerName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Reports", loginId, domainNames, "Advanced Schedule Report");
                    } else if (isAdvReportEmpty) {//Notification configured but not sent
                        String status = "admp.reports.schedule_reports.schedule_history.info.empty_data_mail_not_sent";
                        NotificationHistoryAuditUtil.auditNotificationNotTriggered(schedulerName,  NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Reports", loginId, domainNames,"Advanced Schedule Report", status);
                    }
                }

                // An empty run's own folder is removed from the share or the local disk. Without
                // an extra folder nothing is deleted here, because the files sit directly in the
                // target path.
                if(isAdvReportEmpty){
                    if(!dontCreateExtraFolder) {
                        if(SmbjUtil.isValidUNCPath(storagePath,true)) {
                            SmbjUtil.deleteSMBDirectory(storagePath,true);
                        }
                        else {
                            FileUtils.deleteDirectory(new File(storagePath));
                        }
                    }
                    // An empty run records a blank storage path, so the audit and run-now status
                    // point to no folder.
                    storagePath = "";
                }
                // RUN_NOW_LOGIN_ID and LOCALE are stored only after runReport has finished, so the
                // exporters and runReport do not see them.
                if(runNowLoginId != null && !runNowLoginId.equals(0L)){
                    reportDetails.put("RUN_NOW_LOGIN_ID",runNowLoginId);
                }
                if(locale != null){
                    reportDetails.put("LOCALE",locale);
                }
            }
        }
        catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            // The audit is updated only when the engine assigned a real audit ID (see the 0
            // sentinel above).
            if (auditId != 0l) {
                if (dontCreateExtraFolder) {
                    // With no extra folder, the audit keeps the joined list of produced files
                    // rather than a directory, since the files sit directly in the shared target
                    // path.
                    storagePath = StringUtils.join(filesList, SchedulerUtil.FILE_LIST_SEPARATOR);
                }
                SchedulerHandler.updateReportFolderDetails(storagePath,auditId,acKnowledge);
            }
           // A run-now caller is always told the run COMPLETED, even after an exception. The
           // message is acKnowledge, which stays empty if the mail step was never reached.
           if(runNowLoginId != null && runNowLoginId != 0l) {
               SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();
               if (dontCreateExtraFolder) {
                   // The same join as for the audit, so the audit and the run-now record list the
                   // same files, for example two paths separated by FILE_LIST_SEPARATOR.
                   storagePath = StringUtils.join(filesList, SchedulerUtil.FILE_LIST_SEPARATOR);
               }
               // This run-now audit uses the category ADVANCED_SCHEDULER_REPORTS, unlike the
               // SCHEDULER_REPORTS category in the early return for an invalid UNC path.
               Long uniqueId = SchedulerHandler.updateRunNowSchedulerAuditDetails(scheduleId,storagePath,"ADVANCED_SCHEDULER_REPORTS");
               runNowObj.updateScheduleStatus(runNowLoginId, scheduleId, "COMPLETED", storagePath, acKnowledge, true , uniqueId);
           }
            // Cleanup has its own try, so a deletion error is only printed and cannot escape from
            // the finally block.
            try {
                // The temporary export files are removed only when they were zipped or sent as a
                // link. Otherwise the folder is the delivered result and is kept.
                if (isSendasLinkEnabled || attachmentType.equalsIgnoreCase("ZIP") || ((PrivacyHandler.getInstance().isProtectExportFilesEnabled() && attachmentType.equalsIgnoreCase("FILES") && !(reportType.equalsIgnoreCase("pdf"))))) {
                    // The extra-folder flag is read again from storage by schedule ID instead of
                    // using the local flag. The local flag keeps its false default if the details
                    // were never read.
                    if(!AdvancedSchedulerUtil.getDontCreateExtraFolder(scheduleId)){
                        if(SmbjUtil.isValidUNCPath(storagePath,true)) {
                            SmbjUtil.deleteSMBDirectory(storagePath,false);
                        }
                        else {
                            ReportHandler.deleteExportedFiles(storagePath);
                        }
                    }else{
                        // Without an extra folder, only the produced non-zip files are deleted, so
                        // the zip stays in the shared target path.
                        for (int i = 0; i < filesList.size(); i++) {
                            File file = new File(((String) filesList.get(i)));
                            // The suffix test has no dot, so any file whose name ends in zip is
                            // kept. Only the other produced files are deleted.
                            if (!file.getName().endsWith("zip")) {
                                file.delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
     }

    /**
     * Generates the report synchronously and exports it into storagePath. Returns the exported
     * file paths, or an empty list when the user lacks the report's action, when the report has no
     * rows, or on any error.
     */
    private ArrayList runReport(Hashtable reportDetails, AdventNetResourceBundle rb, String storagePath,ArrayList mailIds) {
        // Starts empty and is returned as it is on the early exits, so those paths give the caller
        // an empty list.
        ArrayList filesList = new ArrayList();
        try {
            Long loginId = (Long) reportDetails.get("LOGIN_ID");
            Long cvcDataId = (Long) reportDetails.get("CVC_DATA_ID");
            Integer reportId = (Integer) reportDetails.get("REPORT_ID");
            boolean isCustomReport = false;
            // A CVC data ID of 0 marks a custom report, which has its own status updater and
            // export path.
            if (cvcDataId.equals(0L)) {
                isCustomReport = true;
            }
            StatusUpdater statusUpdater = null;
            Long generationId = null;
            DataObject cvcDataDO = null;
            DataObject rvcDataObject = null;
            if (!isCustomReport) {
                // The set of action IDs is computed per run from the login's helpdesk permissions.
                // It is checked against the report's ACTION_ID just below.
                HashSet<Long> totalActionList = HelpdeskUtil.getTotalActionList(loginId);
                DataObject obj = ReportHandler.getReportDetails(reportId); //to check whether teh action is enabled in user or not
                Row r = obj.getFirstRow("ADSMReports");
                Long actionId = (Long) r.get("ACTION_ID");
                // Users whose helpdesk actions do not include this report's action get no files,
                // and the caller then treats the run as empty.
                if (!totalActionList.contains(actionId)) {
                    return filesList;
                }
                // Report 54 is built from a CSV import, so the CSV is loaded before generation.
                if (reportId == 54) {
                    filltableDataFromCsv(reportId, loginId, cvcDataId, rb);
                }
                // Loads the CVC data for the report's CVC components. The same DataObject feeds
                // the RVC configuration, the generator and, later, the standard exporter.
                cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
                Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
                String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
                // The updater class comes from the RVC configuration's CLASS_NAME and is created
                // reflectively. trim removes stray whitespace in the stored name, and
                // Class.newInstance needs a public no-argument constructor.
                statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
                // The updater is bound to the RVC data and the CVC data ID before generation
                // starts, and the polling loop below then watches it.
                statusUpdater.init(rvcDataObject, cvcDataId);
                // The returned generation ID keys the later status lookup, row count, listener
                // removal and export of this run.
                generationId = ReportController.getInstance().generateReport(reportId, loginId, cvcDataDO, statusUpdater, rb, true);
                reportLogger.log(Level.INFO, "Started the Adv Scheduled Task for the reportId " + reportId + " cvcDataModelId " + cvcDataId + " GenId :: " + generationId);

                if (reportId == 53) {
                    // Report 53 waits here for its first updater, then swaps in the updater
                    // registered under the generation ID, and the shared wait below then polls
                    // that second one.
                    while (!statusUpdater.isCompleted()) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                        }
                    }
                    statusUpdater = ReportController.getInstance().getStatus(generationId);
                }
            } else {
                // Custom reports always use this fixed updater class. Unlike the standard path, it
                // gets no init call before generateCustomReport.
                String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.CustomReportStatusUpdater"; // NO I18N
                statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
                generationId = ReportController.getInstance().generateCustomReport(reportId, loginId, statusUpdater);
            }
            // Busy-waits in 30 ms steps until generation finishes. There is no timeout, so a
            // generator that never completes holds this task thread indefinitely.
            while (!statusUpdater.isCompleted()) {
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                }
            }
            // The listener is detached once generation completes, so the generation ID no longer
            // holds it.
            ReportController.getInstance().removeReportListener(generationId);
            // The count uses the custom-report counter or the SID counter, depending on the path
            // taken above. Any failure in it yields 0.
            Integer reportCount = getReportCount(reportDetails, rb, generationId, isCustomReport);

            // Export runs only for a non-zero count. With 0, filesList stays empty and
            // reportDataCount keeps the 0 that executeTask set.
            if (!reportCount.equals(0)) {
                if (!isCustomReport) {
                    // The recipients are passed in the list's toString form, such as [u1, u2]. The
                    // exporter carries them in exportResult and in the export audit.
                    filesList = exportReport(reportDetails, generationId, cvcDataDO, rvcDataObject,storagePath,mailIds.toString());
                }
                else{
                    filesList= exportReport(reportDetails, generationId,storagePath,mailIds.toString());
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return filesList;
    }

    /**
     * Counts the generated rows, returning 0 if anything fails, so a failure here reads as an
     * empty report.
     */
    private static Integer getReportCount(Hashtable reportDetails, AdventNetResourceBundle rb, Long generationId, boolean isCustomReport) {
        Integer count = 0;
        try {
            Integer reportId = (Integer) reportDetails.get("REPORT_ID");
            Long loginId = (Long) reportDetails.get("LOGIN_ID");
            // SCHEDULE_ID from the details initializes the filter configuration together with the
            // report ID and the login.
            Long scheduleId = (Long) reportDetails.get("SCHEDULE_ID");
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String tableName = (String) r.get("RESULT_TABLE_NAME");
            // The filter configuration is built on every call, but only the SID count in the
            // standard branch passes it on.
            ReportFilterConfig rfConfig = new ReportFilterConfig();
            rfConfig.setRb(rb);
            rfConfig.init(reportId, scheduleId, loginId);
            if (isCustomReport) {
                // Custom reports are counted by their own result helper, keyed by login, report
                // and generation ID.
                count = CustomReportResultUtil.getAdvScheduledReportCount(loginId, reportId, generationId, rb);
            } else {
                // The standard count reads the report's RESULT_TABLE_NAME for this generation,
                // with an empty filter list and the remaining arguments left null or empty.
                count = ReportHandler.getSIDReportCount(generationId, new ArrayList(), null, tableName, rfConfig, null, "", null);
            }
            reportLogger.log(Level.INFO, "Advanced Schedule Report COUNT :: " + count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Re-imports the CSV named in the CVC data for report 54. The user list from the previous
     * creation ID is replaced by a new list, and the new creation ID is stored back on the CVC
     * data.
     */
    private static void filltableDataFromCsv(Integer reportId, Long loginId, Long cvcDataId, AdventNetResourceBundle rb) throws Exception {
        String filePath = null;
        // Always starts at 0, so the check below creates a new user list on every call.
        Long userCreationID = 0L;
        // Holds the creation ID of the previous import's list. That list is deleted only after the
        // new CSV has been imported.
        Long deleteuserCreationID = 0L;
        String domainName = null;
        DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
        Row r = cvcDataDO.getFirstRow("CVCImportResultData");
        // The domain comes from the selected default naming context. It decides both the user
        // list's domain and the Users container name.
        Row domRow = cvcDataDO.getFirstRow("CVCDomainSelectData");
        if (domRow != null) {
            String selDomainName = (String) domRow.get("DEFAULT_NAMING_CONTEXT");
            domainName = DomainUtil.getDomainName(selDomainName);
        }
        if (r != null) {
            filePath = (String) r.get("FILE_NAME");
            deleteuserCreationID = (Long) r.get("USER_CREATION_ID");
        }
        File f = new File(filePath);
        if (filePath != null) {
            rb.getString("admp.auto.create_auto.text.csv_files_does_not_exist_in_directory");
            // Throws only when the file is missing and is also either not a regular file or not
            // named .csv.
            if (!f.exists() && (!f.isFile() || !(filePath.endsWith(".csv")))) {
                throw new FileNotFoundException();
            }
        }
         // New users are listed under the domain's default Users container.
         String containerName = "CN=Users," + domainName;
        if (userCreationID.equals(0L)) {
            userCreationID = AddUserHandler.getInstance().addNewUserList(null, domainName, containerName, null, loginId);
        }
        // The reader is set up for comma-separated fields quoted with double quotes and read as
        // UTF-8 text.
        InputStream stream = new FileInputStream(f);
        String encoding = "UTF-8";
        CSVReader csvReader = new CSVReader(stream, ',', '"', false, true, true, encoding, rb);
        ArrayList<ObjectClass> objTypes = new ArrayList();
        // The importer accepts user, group and computer rows, in that order of object classes.
        objTypes.add(DirectoryObjectAPI.getInstance().getObjectClass("user"));
        objTypes.add(DirectoryObjectAPI.getInstance().getObjectClass("group"));
        objTypes.add(DirectoryObjectAPI.getInstance().getObjectClass("computer"));
        ImportCSV csvObj = new ImportCSV(csvReader, objTypes, rb);
        // Custom attributes are allowed, while multi-valued and multi-DC attributes are ignored
        // during the import.
        csvObj.setCustomAttributeHandling(ImportCSVUtil.ALLOW);
        csvObj.setMultiValueAttributeHandling(ImportCSVUtil.IGNORE);
        csvObj.setMultiDCAttributeHandling(ImportCSVUtil.IGNORE);
        // doImport must run before the user, custom and imported attribute lists are read from the
        // importer.
        csvObj.doImport();
        ArrayList<Hashtable> userDetailsList = csvObj.getUserDetailsList();
        ArrayList customList = csvObj.getCustomAttributesList();
        // Called before getImportedAttribList; its return value is not kept.
        csvObj.getImportedAttributes();
        ArrayList<Hashtable> importedAttribDetailsList = csvObj.getImportedAttribList();
        // Order matters here: the previous list is deleted, the new details are added, and the new
        // ID is stored. For example, with old ID 5 and new ID 6, list 5 is removed and 6 is
        // recorded, so the next run deletes 6.
        AddUserHandler.getInstance().deleteUserDetailsList(deleteuserCreationID);
        AddUserHandler.getInstance().addUserDetailsList(userCreationID, userDetailsList, importedAttribDetailsList, customList);
        AdvancedReportsUtil.updateCreationId(cvcDataId, userCreationID);
    }

    /**
     * Exports a standard report generated under generationId. Returns the written file paths and
     * sets reportDataCount from the exporter's count.
     */
    private ArrayList exportReport(Hashtable reportDetails, Long generationId, DataObject cvcDataDO, DataObject rvcDataObject,String storagePath,String mailIds) {
        String exportType = null;
        String fileName = null;
        ArrayList filesList = new ArrayList();
        try {
            Long loginId = (Long) reportDetails.get("LOGIN_ID");
            Long runNowLoginId;
            // The key is the lower-case "runNowLoginId", which differs from the "RUN_NOW_LOGIN_ID"
            // that executeTask sets; when it is absent, the audit uses the owner's login.
            if(reportDetails.containsKey("runNowLoginId"))
                runNowLoginId = (Long) reportDetails.get("runNowLoginId");
            else
                runNowLoginId = loginId;
            // The locale is the login's default locale, not the task environment's Locale that
            // executeTask stores in LOCALE.
            Locale locale = I18NUtil.getDefaultLocale(loginId);

            Long cvcDataId = (Long) reportDetails.get("CVC_DATA_ID");
            Integer reportId = (Integer) reportDetails.get("REPORT_ID");
            exportType = (String) reportDetails.get("MAILING_FORMAT");
            String scheduleDescription = (String) reportDetails.get("DESCRIPTION");
            Boolean dontCreateExtraFolder = (Boolean) reportDetails.get("DONT_CREATE_EXTRA_FOLDER");
            Boolean overWriteFiles = (Boolean) reportDetails.get("OVERWRITE_FILES");

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            boolean exportCurrentView = false;
            HashMap jrParameterMap = new HashMap();
            // The IAM app ID decides whether O365 delegation settings are applied to the request
            // below.
            int iamAppId = RVColumnUtil.getIamAppIdForReportId(reportId);

            //to get the report name and its description
            DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row row = reportDO.getFirstRow("ADSMReports");
            // Overwrites the reportName field with a resource key. The key is later localized
            // through rb.getString and used for the file name.
            reportName = (String) row.get("REPORT_NAME");
            Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
            Long time = (Long) r.get("CREATION_TIME");
            String reportFileName = (String)reportDetails.get("FILE_NAME"); // Defining file name for advanced scheduled reports
            // A configured FILE_NAME pattern is expanded with the generation time, formatted in
            // the login's date format, and with the localized report name. Otherwise the report
            // name alone is used.
            if (reportFileName != null && !reportFileName.equals("")) {
                Map inputParams = new HashMap();
                inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
                reportFileName = ExportUtil.applyReportFileNamePatterns((String) inputParams.get("date"), reportFileName, JRFieldDesignUtil.getReportName(reportName, rb, true));
            } else {
                reportFileName = ExportUtil.getReportName(reportName, rb, true);
            }
            // Files written straight to the target folder get the scheduler name and a timestamp,
            // for example Report_Sched_2020-01-02 03.04.05. Overwrite mode drops the timestamp so
            // each run replaces the last file.
            if (dontCreateExtraFolder) {
                String tempReportName = reportFileName;
                reportFileName= tempReportName+"_" +reportDetails.get("SCHEDULER_NAME")+"_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis());
                if(overWriteFiles){
                    reportFileName= tempReportName+"_" +reportDetails.get("SCHEDULER_NAME") ;
                }
            }

            // The report-title parameter is the localized report name, independent of the file
            // name chosen above.
            jrParameterMap.put("admp.reports.dashboard.report_name", rb.getString(reportName));
            /*To export the user specified description */
            if ((scheduleDescription == null || scheduleDescription.equals(""))) {
                scheduleDescription = rb.getString((String) row.get("DESCRIPTION"));
            }
            jrParameterMap.put("admp.common.attrib_disp_name.desc", scheduleDescription);
            /*To export the waad domain*/
            String waadTenantId = CVCDataUtil.getCVCSelectedDomain(cvcDataDO);
            jrParameterMap.put("admp.common.attrib_disp_name.dn_domain_name", waadTenantId);

            jrParameterMap.put("admp.reports.common.reportresult.generated_date_time", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));

            ArrayList<Hashtable<String, Object>> cvcOutputFilters = CVCUtil.getCVCSelectedInputList(cvcDataId);
            // With no selected CVC inputs, a single pseudo-filter named after the report yields
            // one output file.
            if (cvcOutputFilters.size() == 0) {
                cvcOutputFilters = new ArrayList<>();
                Hashtable cvcInputDetails = new Hashtable();
                cvcInputDetails.put("objectName", rb.getString(reportName));
                cvcInputDetails.put("reportName", rb.getString(reportName));
                cvcOutputFilters.add(cvcInputDetails);
            }

            // Each per-object file name is made unique the same way as the report file name, with
            // whitespace removed.
            if (dontCreateExtraFolder) {
                for (Hashtable cvcOutputFilter : cvcOutputFilters) {
                    // For example, objectName "All Users" with scheduler Weekly becomes
                    // AllUsers_Weekly_yyyy-MM-dd HH.mm.ss, or AllUsers_Weekly in overwrite mode.
                    String fName = cvcOutputFilter.get("objectName").toString().replaceAll("\\s", "")+"_"+ reportDetails.get("SCHEDULER_NAME")+"_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis());
                    if(overWriteFiles){
                        fName = cvcOutputFilter.get("objectName").toString().replaceAll("\\s", "")+"_" +reportDetails.get("SCHEDULER_NAME") ;
                    }
                    // The entry is changed in place, so the exporter reads the unique name from
                    // the same list passed as CVC_OUTPUT_FILTERS.
                    cvcOutputFilter.put("objectName", fName);
                }
            }

            RVReqParams reqParams = new RVReqParams();
            reqParams.setReportId(reportId);
            reqParams.setReportName(rb.getString(reportName));
            reqParams.setCvcDataId(cvcDataId);
            reqParams.setGenerationId(generationId);
            reqParams.setLoginId(loginId);
            reqParams.setLocale(locale);
            reqParams.setRb(rb);
            // SHOW_LOGO and SHOW_SERIAL_NUMBER default to true when the schedule does not set
            // them.
            reqParams.setShowLogo(reportDetails.get("SHOW_LOGO")!=null?(Boolean)reportDetails.get("SHOW_LOGO"):true);
            reqParams.setShowSerialNumber(reportDetails.get("SHOW_SERIAL_NUMBER")!=null?(Boolean)reportDetails.get("SHOW_SERIAL_NUMBER"):true);
            //to set the Delegated Domains
            if (iamAppId == 2 || iamAppId == 3) {
                reqParams.setDelegatedO365Domains(O365DelegationUtil.getDelegatedIamAppDomains(loginId, waadTenantId));
                boolean applyOURestriction = false;
                if (iamAppId == 3) {
                    ArrayList objectIdList = CVCUtil.getObjectIdList(reqParams.getCvcDataId());
                    // When the first selected object ID is 7, the group restriction is checked;
                    // any other or empty selection uses the user restriction.
                    if (objectIdList.size() > 0 && (int) objectIdList.get(0) == 7) {
                        applyOURestriction = O365DelegationUtil.getApplyOURestriction(loginId, waadTenantId, "group");
                    } else {
                        applyOURestriction = O365DelegationUtil.getApplyOURestriction(loginId, waadTenantId, "user");
                    }
                    reqParams.setApplyOURestriction(applyOURestriction);
                    // The authorized OU list is loaded only when the restriction applies, so
                    // unrestricted requests carry none.
                    if (applyOURestriction) {
                        ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(loginId, waadTenantId);
                        reqParams.setAuthOUList(authOUList);
                    }
                }
            }
            ArrayList<Hashtable<String, Object>> exportViewsList = RVHandler.getViewsListForExport(rvcDataObject, rb);
            // exportResult travels inside inputParams as a mutable map. The exporter writes
            // exportCount into it, and the count is read back after the export.
            Map exportResult = new HashMap();
            exportResult.put("exportCount",0);
            exportResult.put("mailIds",mailIds);
            Map exportSettings  = new HashMap();
            // putAll copies the entries into a new map, so keys the exporter adds to its settings
            // do not change reportDetails.
            exportSettings.putAll(reportDetails);

            // The export fills exportResult's "exportCount" in place, so the count is read again
            // after the export runs; this first read resets the field to 0 in case the export
            // throws.
            reportDataCount=(int)exportResult.get("exportCount");

            Map inputParams = new HashMap();
            inputParams.put("EXPORT_SETTINGS", exportSettings);
            inputParams.put("STORAGE_PATH", storagePath);
            inputParams.put("EXPORT_VIEWS_LIST", exportViewsList);
            inputParams.put("CVC_OUTPUT_FILTERS", cvcOutputFilters);
            inputParams.put("REPORT_ID", reportId);
            inputParams.put("RVC_DATA_OBJECT", rvcDataObject);
            inputParams.put("EXPORT_RESULT", exportResult);
            inputParams.put("PARAMETER_MAP", jrParameterMap);
            inputParams.put("rb", rb);
            inputParams.put("isScheduledReport", true);
            // Hyphens are shown unless showHyphen is present and false. For example, a missing key
            // gives true.
            inputParams.put("showHyphen",!reportDetails.containsKey("showHyphen") || (boolean)reportDetails.get("showHyphen"));//Show hyphen in Exported Files

            ExportDataSource eds = new ExportDataSource(inputParams, reqParams);
            ADMPExportFactory aef = new ADMPExportFactory();
            // The exporter implementation is chosen by MAILING_FORMAT, such as PDF or CSV, and it
            // writes into storagePath.
            ADMPExport exportObj = aef.createExportInstance(exportType);
            filesList = exportObj.startAdvReportExport(eds);
            reportDataCount=(int)exportResult.get("exportCount");
            // The export is audited only when export auditing is on. The entry names the run-now
            // user when the details carry runNowLoginId, and it logs the refreshed
            // reportDataCount.
            if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(runNowLoginId), "-", "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", reportFileName, reportId, mailIds, false, rb.getString(reportFileName)+ "." + exportType.toLowerCase(), exportType.toLowerCase(), storagePath, reportDataCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filesList;
    }

    /**
     * Exports a custom report. It builds per-tab search properties and the domain list, then hands
     * them to the exporter; reportDataCount is set from the exporter's count.
     */
    private ArrayList exportReport(Hashtable reportDetails, Long generationId,String storagePath,String mailIds) {
        String exportType = null;
        String fileName = null;

        ArrayList filesList = new ArrayList();
        try {
            Long loginId = (Long) reportDetails.get("LOGIN_ID");
            Long runNowLoginId;
            if(reportDetails.containsKey("runNowLoginId"))
                runNowLoginId = (Long) reportDetails.get("runNowLoginId");
            else
                runNowLoginId = loginId;
            Integer reportId = (Integer) reportDetails.get("REPORT_ID");
            exportType = (String) reportDetails.get("MAILING_FORMAT");
            // Read as a primitive long; it is used to look up the scheduler name for the file
            // name.
            long schedule_id = (Long) reportDetails.get("SCHEDULE_ID");
            String scheduleDescription = (String) reportDetails.get("DESCRIPTION");
            Boolean overWrite = (Boolean) reportDetails.get("OVERWRITE_FILES");
            boolean dontCreateExtraFolder = (Boolean) reportDetails.get("DONT_CREATE_EXTRA_FOLDER");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            Locale locale = I18NUtil.getDefaultLocale(loginId);

            ArrayList objectList = CustomReportUtil.getObjectIds(reportId);
            ArrayList tabList = CustomReportResultUtil.getTabList(reportId, objectList, rb);
            // The domains are taken from the generation's listener data, so they reflect what this
            // generation covered.
            ArrayList domainList = ListenerUtil.getDomainList(generationId);
            JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(reportId, loginId, new JSONArray(), domainList, rb);
            JSONArray dbUpdatedFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails");
            JSONObject searchProp = new JSONObject();
            // j walks dbFilterDetails in step with i over the tabs.
            int j = 0;
            for (int i = 0; i < tabList.size(); i++) {
                Hashtable tab = (Hashtable) tabList.get(i);
                Integer tabId = (Integer) tab.get("TAB_ID");
                JSONObject prop = new JSONObject();
                prop.put("tabId", tabId);
                prop.put("searchText", new JSONObject());
                prop.put("searchCriteriaType", new JSONObject());
                prop.put("matchingCriteria", "AND");
                // Each tab starts with no search text, AND matching and no sort attribute (-1).
                prop.put("sortAttribId", -1);
                prop.put("sortingOrder", true);
                Boolean isReportDBFiltersAvail = false;

                // Assumes dbFilterDetails holds one entry per tab, in tab order.
                JSONObject dbFilterObject = dbUpdatedFilters.getJSONObject(j++);
                JSONArray dbFilter = dbFilterObject.getJSONArray("filters");
                for (int k = 0; k < dbFilter.length(); k++) {
                    JSONObject filter = dbFilter.getJSONObject(k);
                    // A tab counts as having report-level DB filters when any of its filters has
                    // filterLevel 1.
                    if (filter.getInt("filterLevel") == 1) {
                        isReportDBFiltersAvail = true;
                        break;
                    }
                }
                prop.put("dbUpdatedFilters", dbFilterObject);
                prop.put("isReportDBFiltersAvail", isReportDBFiltersAvail);
                searchProp.put(tabId.toString(), prop);
            }
//to get total domain list
            String domainStr = "";
            // The domains are joined with commas, for example [a.com, b.com] becomes
            // "a.com,b.com".
            for (int i = 0; i < domainList.size(); i++) {
                if (i == 0) {
                    domainStr = (String) domainList.get(i);
                } else {
                    domainStr = domainStr + "," + (String) domainList.get(i);
                }
            }

            HashMap jrParameterMap = new HashMap();
            //to get the report name and its description
            DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row row = reportDO.getFirstRow("ADSMReports");
            reportName = (String) row.get("REPORT_NAME");
            // The name is trimmed and its tabs are turned into spaces before it is used as a
            // resource key and for file naming.
            reportName = reportName.trim();
            reportName = reportName.replaceAll("\t", " ");

            Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
            Long time = (Long) r.get("CREATION_TIME");
            String reportFileName = (String)reportDetails.get("FILE_NAME"); // Defining file name for advanced scheduled reports
            if (reportFileName != null && !reportFileName.equals("")) {
                Map inputParams = new HashMap();
                inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
                reportFileName = ExportUtil.applyReportFileNamePatterns((String) inputParams.get("date"), reportFileName, JRFieldDesignUtil.getReportName(reportName, rb, true));
            } else {
                reportFileName = ExportUtil.getReportName(reportName, rb, true);
            }
            if (dontCreateExtraFolder) {
                String reportFileNameTemp =reportFileName;
                // Here the scheduler name is looked up by schedule ID, while the standard exporter
                // reads SCHEDULER_NAME from the details.
                reportFileName = reportFileName+"_"+SchedulerUtil.getSchedulerName(schedule_id)+"_"+ new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis());
                if(overWrite){
                    reportFileName = reportFileNameTemp+"_"+SchedulerUtil.getSchedulerName(schedule_id);
                }
            }
            // A bare %REPORTNAME% pattern is replaced by the localized report name.
            if (reportFileName.equalsIgnoreCase("%REPORTNAME%")) {
                reportFileName = JRFieldDesignUtil.getReportName(reportName, rb, true);
            }
            String description = rb.getString((String) row.get("DESCRIPTION"));
            jrParameterMap.put("admp.reports.dashboard.report_name", rb.getString(reportName));
            jrParameterMap.put("admp.common.attrib_disp_name.dn_domain_name", domainStr);
            // defDesc is the generic description filled in with the domain string. It is compared
            // with the generated report's own DESCRIPTION below.
            String defDesc = MessageFormat.format(rb.getString("admp.reports.common.text.report_generated_for_the_domains"), domainStr);
            String exportDesc = (String) r.get("DESCRIPTION");

/* To export the user specified description */
            if ((scheduleDescription != null && scheduleDescription.equals(""))) {
                if (!description.equalsIgnoreCase("")) {
                    scheduleDescription = description;
                } else if (description.equalsIgnoreCase("") || !defDesc.equalsIgnoreCase(exportDesc)) {
                    scheduleDescription = (String) r.get("DESCRIPTION");
                }
            }

            jrParameterMap.put("admp.common.attrib_disp_name.desc", scheduleDescription);
            jrParameterMap.put("admp.reports.common.reportresult.generated_date_time", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));
            RVReqParams rvReqParams = new RVReqParams();
            rvReqParams.setRb(rb);
            rvReqParams.setReportId(reportId);
            rvReqParams.setGenerationId(generationId);
            rvReqParams.setLoginId(loginId);
            rvReqParams.setLocale(locale);
            rvReqParams.setReportName(rb.getString(reportName));
            rvReqParams.setShowLogo(reportDetails.get("SHOW_LOGO")!=null?(Boolean) reportDetails.get("SHOW_LOGO"):true);
            rvReqParams.setShowSerialNumber(reportDetails.get("SHOW_SERIAL_NUMBER")!=null?(Boolean)reportDetails.get("SHOW_SERIAL_NUMBER"):true);
            // The custom exporter also reads this Hashtable. Hashtable rejects null values, so
            // each value put here must be non-null.
            Hashtable reqParams = new Hashtable();
            reqParams.put("reportId", reportId);
            reqParams.put("generationId", generationId);
            reqParams.put("loginId", loginId);
            reqParams.put("rb", rb);
            reqParams.put("locale", locale);
            // reportFileName carries the catalog REPORT_FILE_NAME, while REPORT_NAME carries the
            // output file name computed above. The two keys are easy to confuse.
            reqParams.put("reportFileName", (String) row.get("REPORT_FILE_NAME"));
            reqParams.put("REPORT_NAME", reportFileName);
            reqParams.put("showLogo", reportDetails.get("SHOW_LOGO")!=null?reportDetails.get("SHOW_LOGO"):true);
            reqParams.put("showSerialNumber", reportDetails.get("SHOW_SERIAL_NUMBER")!=null?reportDetails.get("SHOW_SERIAL_NUMBER"):true);
            reqParams.put("exportType", exportType);
            Map exportResult = new HashMap();
            exportResult.put("exportCount",0);
            exportResult.put("mailIds",mailIds);
            Map exportSettings  = new HashMap();
            exportSettings.putAll(reportDetails);
            reportDataCount=(int)exportResult.get("exportCount");
            Map inputParams = new HashMap();
            inputParams.put("EXPORT_SETTINGS", exportSettings);
            inputParams.put("STORAGE_PATH", storagePath);
            inputParams.put("EXPORT_VIEWS_LIST", tabList);
            inputParams.put("REPORT_ID", reportId);
            inputParams.put("EXPORT_RESULT",exportResult);
            inputParams.put("REQ_PARAMS", reqParams);
            inputParams.put("PARAMETER_MAP", jrParameterMap);
            // The per-tab search properties built above go in keyed by tab ID, alongside the tab
            // list used as the export views.
            inputParams.put("SEARCH_PROP", searchProp);
            // This flag and REQ_PARAMS make the exporter follow the custom-report path instead of
            // RVC views.
            inputParams.put("IS_CUSTOM_REPORT", true);
            inputParams.put("rb", rb);
            inputParams.put("isScheduledReport", true);
            inputParams.put("showHyphen",!reportDetails.containsKey("showHyphen") || (boolean)reportDetails.get("showHyphen"));//Show hyphen in Exported Files

            ExportDataSource eds = new ExportDataSource(inputParams, rvReqParams);
            ADMPExportFactory aef = new ADMPExportFactory();
            ADMPExport exportObj = aef.createExportInstance(exportType);
            // As in the standard exporter, the count is read back from exportResult after the
            // export, and the audit below uses it.
            filesList = exportObj.startAdvReportExport(eds);
            reportDataCount=(int)exportResult.get("exportCount");
            if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(runNowLoginId), "-", "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", reportFileName, reportId, mailIds, false, rb.getString(reportFileName)+ "." + exportType.toLowerCase(), exportType.toLowerCase(), storagePath, reportDataCount);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filesList;
    }


    /**
     * No-op, so a stop request leaves a running report and its polling loop untouched.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    @Override
    public String toString() {

        // The name returned differs from the class name; it may appear in logs.
        return "DailyReportTask";
    }
}
