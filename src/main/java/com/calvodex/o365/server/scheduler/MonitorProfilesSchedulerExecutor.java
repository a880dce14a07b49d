/*
 * Runs a schedule of monitoring report profiles. After the base setup it loads the profile rows
 * for the scheduled ids, applies them to each report and account entry, checks prerequisites, and
 * processes the permitted reports. scheduleReport builds the MonitorReportProfile entries that
 * setReportDetails and exportReport look up in reportAccountsMap by profile id and account id.
 * exportReport builds an export config and JSON export details, which convertToFilter fills from
 * stored input parameters, and hands both to MonitoringExportHandler.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.monitoring.export.MonitoringExportHandler;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class MonitorProfilesSchedulerExecutor extends ScheduleExecutorImpl {

    @Override
    public void executeSchedule(boolean isManualRun) {
        try {
            // The steps run in this order, and an exception from any of them ends the run through
            // onException. Processing is skipped when permittedReports is null after the checks.
            super.executeSchedule(isManualRun);
            setReportDetails();
            checkPreRequisites();
            if (permittedReports != null) {
                processPermittedReports();
            }
        } catch (Exception e) {
            onException(e);
        }
    }

    @Override
    public MonitorReportProfile scheduleReport(Long reportId, Long accountId) {
        // This factory makes each map entry a MonitorReportProfile, which lets the casts below
        // succeed.
        return new MonitorReportProfile(reportId, accountId);
    }

    @Override
    public void setReportDetails() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
        // Joins each report-profile row to its monitor profile details row on MONITOR_PROFILE_ID,
        // and filters MONITOR_REPORT_PROFILE_ID against the scheduled report ids.
        query.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1));
        query.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), getReportIds().toArray(), 8));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject obj = CommonUtil.getPersistenceLite().get(query);
        if (!obj.isEmpty()) {
            Iterator rows = obj.getRows("O365MonitorReportProfiles");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Fetches the details row joined to this profile row.
                Row monitorProfileRow = obj.getRow("O365MonitorProfileDetails", row);
                Long monitorReportProfileId = (Long) row.get("MONITOR_REPORT_PROFILE_ID");
                // One profile row configures every scheduled account that has an entry for it. For
                // example, with accounts 1 and 2 scheduled but only (5,1) in the map, only profile
                // 5's entry for account 1 is set.
                for (Long accountId : getAccountIds()) {
                    if (reportAccountsMap.contains(monitorReportProfileId, accountId)) {
                        MonitorReportProfile monitorReportProfile = (MonitorReportProfile) reportAccountsMap.get(monitorReportProfileId, accountId);
                        monitorReportProfile.setDetails(row, monitorProfileRow);
                    }
                }
            }
        }

    }

    @Override
    public void exportReport(Long monitorReportProfileId, Long accountId, Long generationId) {
        // The entry is read before the try so that the catch block can record the failure on it.
        MonitorReportProfile monitorReportProfile = (MonitorReportProfile) reportAccountsMap.get(monitorReportProfileId, accountId);
        try {
            log(Level.FINE, "Export Initiated");
            // Marks the export as started and not completed, and audits RUNNING, before any export
            // work.
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", false);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING, monitorReportProfile);
            // The display name and the description are both used as resource-bundle keys, so the
            // header shows their translations.
            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(monitorReportProfile.getDisplayName()), this.userId, true, true);
            exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), rb.getString(monitorReportProfile.description));
            exportConfig.addHeaderProperty(rb.getString("o365.common.text.generation_time"), sdf.format(new Timestamp(System.currentTimeMillis())));
            exportConfig.setExportType(this.fileFormat);
            exportConfig.setUserId(this.userId);
            exportConfig.setSdf(this.sdf);
            exportConfig.setResourceBundle(this.rb);
            exportConfig.setFilePath(this.storagePath, getExportName(monitorReportProfile));
            ExportJob exportJob = exportConfig.getExportJob();
            exportJob.setAccountId(accountId);
            // Attaches a ScheduleNotifier that knows this executor, the job and the profile id.
            exportJob.addJobNotifier(new ScheduleNotifier(this, exportJob, monitorReportProfileId));

            JSONObject exportDetails = new JSONObject();
            exportDetails.put("REPORT_PROFILE_ID", monitorReportProfileId);
            exportDetails.put("O365_ACCOUNT_ID", accountId);
            exportDetails.put("USER_ID", this.userId);
            exportDetails.put("REPORT_NAME", monitorReportProfile.getName());
            exportDetails.put("PROFILE_ID", monitorReportProfile.getMonitorProfileId());
            exportDetails.put("REPORT_PROFILE_TYPE", monitorReportProfile.getReportProfileType());

            // Columns and then the filter are added to exportDetails before the handler receives
            // it.
            setExportColumns(exportDetails, monitorReportProfileId);
            setExportFilter(exportDetails, monitorReportProfileId);
            MonitoringExportHandler exportHandler = new MonitoringExportHandler();
            exportHandler.exportAsFile(exportDetails, exportConfig);

        } catch (Exception e) {
            // On failure the start time is rewritten and the end time set, with an error message
            // key and completed as true. The audit then records FAILURE, and the report is
            // completed with the failure flag before logging.
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", System.currentTimeMillis());
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            monitorReportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", true);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, monitorReportProfile);
            completeReport(monitorReportProfile, true);
            log(Level.SEVERE, e, monitorReportProfile);
        }
    }

    @Override
    public void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception {

        JSONObject paramDetails = SchedulerUtil.getScheduleInputParams(obj, paramTableName);

        if (paramDetails.has("DB_TIME_PERIOD")) {
            // The stored period is turned into a date object through getDateObject, passing 0 as
            // the second argument.
            exportDetails.put("CUSTOM_PERIOD", ScheduleHandler.getDateObject(paramDetails.get("DB_TIME_PERIOD"), 0l));
        }

        // The key's presence turns business hours on, and its boolean value goes to
        // IS_BUSINESS_HOURS.
        if (paramDetails.has("COMP_BUSINESS_HOURS")) {
            exportDetails.put("BUSINESS_HOUR_ENABLED", true).
                    put("IS_BUSINESS_HOURS", paramDetails.getBoolean("COMP_BUSINESS_HOURS"));
        }

        if (paramDetails.has("FILTER_ARRAY")) {
            exportDetails.put("FILTER_ARRAY", paramDetails.getJSONArray("FILTER_ARRAY"));
            exportDetails.put("IS_FILTER", true);
        }
    }
}
