/*
 * Runs one scheduled report export each time the task engine fires a schedule. It loads the
 * schedule's export configuration and its linked reports, builds a single JSON request, registers
 * it in export history, and then exports. All reports go out as one PDF when the schedule adapter
 * asks for a single file; otherwise each report is exported in turn under the same export id.
 * executeTask keeps one exportDetails object for the whole run and changes it between steps.
 * Completed file paths, report names and timing are then handed to
 * ReportScheduleUtil.postProcessExport.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.task;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.adapter.ExportStartChecker;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ads.fw.onpremise.reports.schedule.util.ReportScheduleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no instance state, so each run depends only on its TaskContext and the database, and a
 * subclass can only change behaviour through customizeRequest.
 */
public class ReportsScheduleTask implements Task {
    private static final Logger LOGGER = Logger.getLogger(ReportsScheduleTask.class.getName());


    /**
     * Goes through fixed stages: load the config, build the request, check whether the export may
     * start, add it to history, export, then post-process. The stages run in this order because
     * history registration needs the finished request, and post-processing needs the export
     * results.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Long scheduleId = taskContext.getScheduleID();
            LOGGER.log(Level.INFO, "Scheduled export request for schedule id {0}", new Object[]{scheduleId});
            // Fetch Export Details
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
            // The join on EXPORT_ID gives one DataObject that holds the configuration row plus one
            // FwReportsVsExportSchedule row per report in the schedule.
            selectQuery.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"), Table.getTable("FwReportsVsExportSchedule"), new String[]{"EXPORT_ID"},
                    new String[]{"EXPORT_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Limits the query to the schedule that triggered this run, using the id taken from
            // the TaskContext.
            Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, 0);
            selectQuery.setCriteria(criteria);
            DataObject exportDO = CommonUtil.getPersistence().get(selectQuery);
            // If no configuration exists for the schedule, the run ends quietly: no history entry
            // is created and no exception is raised.
            if (exportDO == null || !exportDO.containsTable("ExportScheduleConfigurations")) {
                return;
            }
            // Only the first configuration row is used; the report rows are read later from the
            // same DataObject.
            Row exportRow = exportDO.getRow("ExportScheduleConfigurations");
            JSONObject exportDetails = new JSONObject();
            exportDetails.put("IS_CHILD_EXPORT", true);
            Long userId = (Long) exportRow.get("USER_ID");
            exportDetails.put("USER_ID", userId);
            ReportScheduleUtil.populateExportDetails(exportRow, exportDetails);
            JSONObject userPersonalizeDetails = PersonalizeUtil.getPersonalizeSettings(userId);
            // Uses the schedule owner's personalized time zone when one is stored, and otherwise
            // falls back to the JVM default zone ID, so TIME_ZONE is always set.
            if(userPersonalizeDetails.has("TIME_ZONE")) {
                String timeZoneId = userPersonalizeDetails.optString("TIME_ZONE", null);
                exportDetails.put("TIME_ZONE", timeZoneId);
            } else {
                exportDetails.put("TIME_ZONE", TimeZone.getDefault().getID());
            }
            exportDetails.put("EXPORT_TYPE", exportRow.get("EXPORT_FORMAT"));
            // The DATE block comes from the time the schedule actually fired, not the current
            // time, combined with the configured EXPORT_TIME_TYPE.
            exportDetails.put("DATE", ReportScheduleUtil.getTimeJSON(taskContext.getActualScheduleTime(), (Integer) exportRow.get("EXPORT_TIME_TYPE")));

            JSONObject additionalCriteria = new JSONObject();
            JSONObject timeRangeFilters = new JSONObject();

            // The format check ignores case, so both "PDF" and "pdf" select the PDF path. A null
            // EXPORT_FORMAT throws here and ends up in the catch block below.
            Boolean isPdfExport = ((String) exportRow.get("EXPORT_FORMAT")).equalsIgnoreCase("pdf");
            ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
            // Without a schedule adapter, CRITERIA and the time filters stay empty JSON objects
            // and single-file PDF export is never turned on.
            if(scheduleAdapter != null) {
                additionalCriteria = scheduleAdapter.getScheduleAdditionalCriteria(scheduleId);
                timeRangeFilters = scheduleAdapter.getTimeRangeFilters(scheduleId);
                if(isPdfExport) {
                    Boolean isSinglePdfExport = scheduleAdapter.isSinglePdfExport(scheduleId);
                    // A null answer from the adapter counts as false, so the per-report path is
                    // used.
                    if(isSinglePdfExport != null && isSinglePdfExport) {
                        exportDetails.put("IS_SINGLE_FILE_EXPORT", true);
                    }
                }
            }
            // DATE_TIME_FILTER is added only when the adapter returned at least one filter.
            // CRITERIA is always added, even when empty.
            if(timeRangeFilters.length() > 0) {
                exportDetails.put("DATE_TIME_FILTER", timeRangeFilters);
            }
            exportDetails.put("CRITERIA", additionalCriteria);
            exportDetails.put("UNIQUE_ID", scheduleId);
            exportDetails.put("IS_SCHEDULED", true);
            ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
            ExportStartChecker exportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS", true);
            // When a start checker is configured and refuses, the run stops before any history
            // entry exists and only its status code is logged. When no checker is configured, the
            // export goes ahead.
            if (exportStartChecker !=null && !exportStartChecker.canStartExport(exportDetails)){
                LOGGER.log(Level.INFO, "Export Stopped at Export Start Checker.  ExportStartChecker Status code : " + exportStartChecker.getStatusCode());
                return;
            }
            // A return of -1 means the export was not registered; the else branch logs this as the
            // export threshold being reached.
            long exportId = exportAdapter.addToHistory(userId, exportDetails);
            if (exportId != -1) {
                exportAdapter.setExportParams(exportId, exportDetails);
                // The report mappings come from the joined DataObject, so a schedule with no
                // linked reports runs neither loop and is reported as empty.
                Iterator<?> exportToReportIt = exportDO.getRows("FwReportsVsExportSchedule");
                // Start time is taken just before any export runs, and the end time is taken after
                // the last one finishes.
                Long exportStartTime = System.currentTimeMillis();
                boolean isEmptyReports = true;
                ArrayList<String> exportedFileList = new ArrayList<String>();
                ArrayList<String> exportedReports = new ArrayList<>();
                // Installs a credential that carries only the schedule owner's user id, before any
                // report is exported in either branch.
                AuthUtil.setUserCredential(new Credential(userId, null, null, null, null, null, null, null, null, null, null));
                if(isPdfExport && exportDetails.optBoolean("IS_SINGLE_FILE_EXPORT", false)) {
                    JSONArray reportList = new JSONArray();
                    ArrayList<Long> reportIds = new ArrayList<>();
                    while(exportToReportIt.hasNext()) {
                        // Each report gets its own JSONObject built from exportDetails' current
                        // map. Setting REPORTID on it therefore leaves exportDetails and the other
                        // list entries unchanged.
                        Map<String, Object> exportDetailsMap =  exportDetails.toMap();
                        JSONObject job = new JSONObject(exportDetailsMap);
                        Row reportIdRow = (Row) exportToReportIt.next();
                        Long reportId = (Long) reportIdRow.get("REPORT_ID");
                        reportIds.add(reportId);
                        job.put("REPORTID", reportId);
                        reportList.put(job);
                    }
                    // Loads every scheduled report in one query by the collected ids, instead of
                    // one lookup per report.
                    DataObject reportDO = ReportsUtil.getReportsDOWithCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIds.toArray(new Long[0]), 8));
                    Iterator reportItet = reportDO.getRows("FwReports");
                    ADSResourceBundle i18n = I18N.getInstance().getBundle(UserHandler.getUserId());
                    ArrayList<String> exportedReportNames = new ArrayList<>();
                    HashMap<Long, JSONObject> reportDataMap = new HashMap<>();
                    while(reportItet.hasNext()) {
                        JSONObject reportDataObj = new JSONObject();
                        Row reportRow = (Row) reportItet.next();
                        // The group row linked to this report gives the group display name that is
                        // shown next to the report name.
                        Row groupRow = reportDO.getRow("FwReportsGroups", reportRow);
                        Long reportId = (Long) reportRow.get("REPORT_ID");
                        String reportDisplayName = (String) ReportsUtil.getDisplayName(reportRow, "REPORT_NAME", i18n);
                        String groupDisplayName = (String) ReportsUtil.getDisplayName(groupRow, "GROUP_NAME", i18n);
                        exportedReportNames.add(reportDisplayName);
                        reportDataObj.put("REPORT_NAME", reportDisplayName);
                        reportDataObj.put("GROUP_NAME", groupDisplayName);
                        String annotation = ReportsUtil.getFormattedAnnotation(reportRow, i18n);
                        // ANNOTATION is added only when the formatted text is non-empty, so list
                        // entries may lack that key.
                        if(!StringUtil.isNullOrEmpty(annotation)) {
                            reportDataObj.put("ANNOTATION", annotation);
                        }
                        reportDataMap.put(reportId, reportDataObj);
                    }
                    // Copies display metadata into each list entry by matching REPORTID. For
                    // example, with ids 5 and 7 and only 5 found in FwReports, entry 7 keeps just
                    // the request fields and has no REPORT_NAME.
                    for (Object rList : reportList) {
                        JSONObject jOb = (JSONObject)rList;
                        Long reportId = jOb.getLong("REPORTID");
                        if(reportDataMap.containsKey(reportId)) {
                            Iterator<String> keys = reportDataMap.get(reportId).keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Object value = reportDataMap.get(reportId).get(key);
                                jOb.put(key,value);
                            }
                        }
                    }
                    // REPORT_LIST and EXPORT_NAME are put on exportDetails after setExportParams
                    // has already received that object.
                    exportDetails.put("REPORT_LIST", reportList);
                    LOGGER.log(Level.INFO, "Export started for Schedule :: {0}[{1}]", new Object[]{exportRow.get("SCHEDULE_DISPLAY_NAME"),scheduleId});
                    exportDetails.put("EXPORT_NAME", exportRow.get("SCHEDULE_DISPLAY_NAME"));
                    // A single export call covers the whole list, so one history entry and one
                    // status track all reports.
                    ExportManager.export(exportId);
                    ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
                    // Files and names are recorded only when the combined export completes. Any
                    // other status leaves both lists empty.
                    if (exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.COMPLETED) {
                        exportedFileList.add(exportStatusUpdater.getFilePath());
                        exportedReports = exportedReportNames;
                    }
                    long exportedCount = exportStatusUpdater.getTotalEntries();

                    LOGGER.log(Level.INFO, "Export completed for Schedule :: {0}[{1}]", new Object[]{exportRow.get("SCHEDULE_DISPLAY_NAME"), scheduleId});
                    LOGGER.log(Level.INFO, "Total number of logs exported :: {0}", new Object[]{exportedCount});
                    // The run counts as non-empty only when the combined export wrote at least one
                    // entry.
                    if (exportedCount > 0) {
                        isEmptyReports = false;
                    }
                } else {
                    // Each pass overwrites REPORTID and EXPORT_NAME on the shared exportDetails
                    // and reuses the same exportId, so the status read after each export belongs
                    // to the report just processed.
                    while (exportToReportIt.hasNext()) {
                        Row reportIdRow = (Row) exportToReportIt.next();
                        Long reportId = (Long) reportIdRow.get("REPORT_ID");
                        exportDetails.put("REPORTID", reportId);
                        String reportName = ReportsUtil.getReportName(reportId);
                        LOGGER.log(Level.INFO, "Export started for Report :: {0}[{1}] in Schedule :: {2}[{3}]", new Object[]{reportName,reportId, exportRow.get("SCHEDULE_DISPLAY_NAME"),scheduleId});
                        exportDetails.put("EXPORT_NAME", reportName);
                        // Any change customizeRequest makes to exportDetails stays in place for
                        // every later report in this loop, because the object is never reset.
                        customizeRequest(reportId,exportDetails);
                        ExportManager.export(exportId);
                        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
                        // Only completed reports add a file path and a name. A failed report is
                        // skipped in the summary while the loop continues.
                        if (exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.COMPLETED) {
                            exportedFileList.add(exportStatusUpdater.getFilePath());
                            exportedReports.add(reportName);
                        }
                        long exportedCount = exportStatusUpdater.getTotalEntries();
                        LOGGER.log(Level.INFO, "Export completed for Report :: {0}[{1}] in Schedule :: {2}[{3}]", new Object[]{reportName,reportId, exportRow.get("SCHEDULE_DISPLAY_NAME"), scheduleId});
                        LOGGER.log(Level.INFO, "Total number of logs exported :: {0}", new Object[]{exportedCount});
                        // One report with entries is enough to mark the run non-empty. For
                        // example, counts 0, 0 and 12 give IS_EMPTY_REPORT false.
                        if (exportedCount > 0) {
                            isEmptyReports = false;
                        }
                    }
                }
                // Summary fields for post-processing: EXPORTED_FILES holds only the paths of
                // completed exports, and the email target comes from the schedule configuration.
                exportDetails.put("SCHEDULE_DISPLAY_NAME", exportRow.get("SCHEDULE_DISPLAY_NAME"));
                exportDetails.put("EXPORTED_FILES", exportedFileList);
                exportDetails.put("EXPORTED_REPORTS", exportedReports);
                exportDetails.put("IS_EMPTY_REPORT", isEmptyReports);
                exportDetails.put("EXPORT_START_TIME", exportStartTime);
                exportDetails.put("EXPORT_END_TIME", System.currentTimeMillis());
                exportDetails.put("EMAIL_ADDRESS", exportRow.get("EMAIL_ADDRESS"));
                exportDetails.put("EMAIL_SUBJECT", exportRow.get("EMAIL_SUBJECT"));
                ReportScheduleUtil.postProcessExport(exportDetails);
            } else {
                LOGGER.log(Level.INFO, "Export Threshold Reached.  Export Stopped");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Scheduled report export failed", e);
            throw new TaskExecutionException(e.getMessage());
        }
    }

    /**
     * Does nothing, so an export that is already running is not interrupted by a stop request.
     */
    public void stopTask() throws TaskExecutionException {
    }
    
    // Hook for subclasses to adjust the export request of a single report
    protected void customizeRequest(long reportId, JSONObject request) {

    }
}
