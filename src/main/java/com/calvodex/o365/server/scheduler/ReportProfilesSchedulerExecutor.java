/*
 * Runs a scheduled export of report profiles for a set of accounts, on top of the shared run in
 * ScheduleExecutorImpl. executeSchedule runs the parent step first, then setReportDetails, then
 * checkPreRequisites, and calls processPermittedReports only when permittedReports is set.
 * setReportDetails fills the ReportProfile objects already held in the inherited reportAccountsMap
 * with their database rows and an audit-enabled flag. exportReport builds an ExportConfig and a
 * JSON request from those profiles and hands both to ProfileExportHandler. convertToFilter turns a
 * schedule's stored parameters into the time range and business-hour settings of each UI
 * component.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportProfilesSchedulerExecutor extends ScheduleExecutorImpl {

    @Override
    public void executeSchedule(boolean isManualRun) {
        try {
            // Order matters here: profile details are attached before the prerequisites are
            // checked, and reports are processed only after both steps have run.
            super.executeSchedule(isManualRun);
            setReportDetails();
            checkPreRequisites();
            if (permittedReports != null) {
                processPermittedReports();
            }
        } catch (Exception exp) {
            // Any exception from any step, including the parent's run, ends here and is not
            // rethrown.
            onException(exp);
        }
    }

    /**
     * Each report and account pair gets its own ReportProfile; the covariant return type means
     * ReportProfile is a ScheduleReport.
     */
    public ReportProfile scheduleReport(Long reportId, Long accountId) {
        return new ReportProfile(reportId, accountId);
    }

    @Override
    public void setReportDetails() throws DataAccessException {
        // Finds the scheduler task behind each account's audit configuration. The inner join drops
        // accounts that have no audit configuration, and ADMIN_STATUS is read from the task later
        // in this method.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
        query.addJoin(new Join("Scheduled_Task", "O365AuditConfiguration", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), getAccountIds().toArray(), QueryConstants.IN));
        query.addSelectColumn(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"));
        query.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
        query.addSelectColumn(Column.getColumn("Scheduled_Task", "TASK_ID"));
        query.addSelectColumn(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"));
        DataObject scheduleDO = CommonUtil.getPersistenceLite().get(query);

        // Left joins keep a profile in the result even when it has no details row or no custom
        // settings row.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        selectQuery.addJoin(
                new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN)
        );
        selectQuery.addJoin(
                new Join("O365ReportProfiles", "O365ProfileCustomSettings", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, Join.LEFT_JOIN)
        );
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), getReportIds().toArray(), QueryConstants.IN));

        DataObject obj = CommonUtil.getPersistenceLite().get(selectQuery);
        // When none of the requested profiles exist, no ReportProfile gets any details.
        if (obj.isEmpty()) {
            return;
        }

        Iterator<?> rows = obj.getRows("O365ReportProfiles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();

            Long reportProfileId = (Long) row.get("REPORT_PROFILE_ID");

            // getRow with the profile row picks the joined row that belongs to this profile.
            Row reportProfilesRow = obj.getRow("O365ProfileDetails", row);

            Row customProfilesSettingsRow = obj.getRow("O365ProfileCustomSettings", row);

            for (Long accountId : getAccountIds()) {
                // Starts as true, so when no account has an audit schedule at all, every profile
                // is marked audit-enabled.
                boolean auditEnabled = true;

                // audit check
                if (!scheduleDO.isEmpty()) {
                    Long scheduleId = (Long) scheduleDO.getRow("O365AuditConfiguration", new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).get("SCHEDULE_ID");
                    Integer adminStatus = (Integer) scheduleDO.getRow("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).get("ADMIN_STATUS");
                    // The flag is true only when the task's stored status equals
                    // SchedulerUtil.ADMIN_STATUS_ENABLE.
                    auditEnabled = Objects.equals(adminStatus, SchedulerUtil.ADMIN_STATUS_ENABLE);
                }

                // mapping check
                if (reportAccountsMap.contains(reportProfileId, accountId)) {
                    ReportProfile reportProfile = (ReportProfile) reportAccountsMap.get(reportProfileId, accountId);
                    reportProfile.setDetails(row, reportProfilesRow, customProfilesSettingsRow, auditEnabled);
                }
            }
        }
    }

    @Override
    public void exportReport(Long reportProfileId, Long accountId, Long generationId) {
        // The lookup happens before the try block because the catch block needs the same profile
        // to record the failure.
        ReportProfile reportProfile = (ReportProfile) reportAccountsMap.get(reportProfileId, accountId);
        try {
            log(Level.FINE, "Export Initiated");

            // The export stage is marked started and not completed, and the audit is set to
            // RUNNING. Success is reported through the notifier attached below, while failure is
            // recorded by the catch block.
            reportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME", System.currentTimeMillis());
            reportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", false);

            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING, reportProfile);

            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportProfile.getDisplayName()), userId, true, true);

            exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), rb.getString(reportProfile.description));
            // The generation time uses the executor's sdf, which also supplies the user time zone
            // in convertToFilter.
            exportConfig.addHeaderProperty(rb.getString("o365.common.text.generation_time"), sdf.format(new Timestamp(System.currentTimeMillis())));

            exportConfig.setExportType(fileFormat);

            exportConfig.setUserId(userId);
            exportConfig.setSdf(sdf);
            exportConfig.setResourceBundle(rb);

            // getExportName is also used for REPORT_NAME below, so the file name and the report
            // name match.
            exportConfig.setFilePath(storagePath, getExportName(reportProfile));

            ExportJob exportJob = exportConfig.getExportJob();
            exportJob.setAccountId(accountId);
            exportJob.addJobNotifier(new ScheduleNotifier(this, exportJob, reportProfileId));

            JSONObject exportDetails = new JSONObject();
            exportDetails.put("REPORT_PROFILE_ID", reportProfileId);
            exportDetails.put("O365_ACCOUNT_ID", accountId);
            exportDetails.put("USER_ID", userId);
            exportDetails.put("REPORT_NAME", getExportName(reportProfile));
            exportDetails.put("BUSINESS_HOUR_TYPE", reportProfile.getBusinessHourType());

            // The user's delegation object returns the set allowed for this account and profile,
            // which is sent as a JSON array.
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            HashSet<Long> delegatedVts = authObject.getAccountsVTsReportProfiles(accountId, reportProfileId);
            exportDetails.put("DELEGATED_vTENANTS", CollectionUtil.hashsetToJSONArray(delegatedVts));

            // AUDIT exports the profile's own id. Every other module sends
            // ProfileHandler.allAlertProfileId as both PROFILE_ID and ALL_ALERT_PROFILE_ID.
            if (module == ScheduleConstants.Module.AUDIT) {
                exportDetails.put("PROFILE_ID", reportProfile.getProfileId());
                exportDetails.put("PROFILE_TYPE", ProfileConstants.AUDIT_PROFILE);
            } else {
                exportDetails.put("PROFILE_ID", ProfileHandler.allAlertProfileId);
                exportDetails.put("ALL_ALERT_PROFILE_ID", ProfileHandler.allAlertProfileId);
                exportDetails.put("PROFILE_TYPE", ProfileConstants.ALERT_PROFILE);
            }

            // Columns and filters are added last, keyed by the profile id, after all the fixed
            // details are in place.
            setExportColumns(exportDetails, reportProfileId);
            setExportFilter(exportDetails, reportProfileId);

            ProfileExportHandler exportHandler = new ProfileExportHandler();
            exportHandler.setSchedule(true);
            exportHandler.exportAsFile(exportDetails, exportConfig);
        } catch (Exception exp) {
            // On failure the export stage is closed with an error message key and marked
            // completed. The audit is then set to FAILURE and the report is completed as failed
            // before the error is logged.
            reportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME", System.currentTimeMillis());
            reportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            reportProfile.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "COMPLETED", true);

            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE, reportProfile);

            completeReport(reportProfile, true);

            log(Level.SEVERE, exp, reportProfile);
        }
    }

    @Override
    public void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception {
        // The class is written fully qualified because the imported SchedulerUtil is a different
        // class with the same simple name.
        JSONObject paramDetails = com.calvodex.o365.server.scheduler.SchedulerUtil.getScheduleInputParams(obj, paramTableName);
        // Fills UI_COMPONENTS in exportDetails, which the next line reads; getJSONArray throws if
        // the key is absent.
        ProfileHandler.getUIComponents(exportDetails);
        final JSONArray uiComponents = exportDetails.getJSONArray("UI_COMPONENTS");
        for (int i = 0; i < uiComponents.length(); i++) {
            JSONObject uiComponent = uiComponents.getJSONObject(i);
            // A component that has BUSINESS_HOURS only gets business-hour flags; every other
            // component is treated as a time-period component.
            if (uiComponent.has("BUSINESS_HOURS")) {
                if (paramDetails.has("COMP_BUSINESS_HOURS") || paramDetails.has("BUSINESS_HOURS")) {
                    uiComponent.put("BUSINESS_HOUR_ENABLED", true);
                    // A value already in IS_BUSINESS_HOURS is kept. Otherwise COMP_BUSINESS_HOURS
                    // wins over BUSINESS_HOURS when both are stored.
                    if (!(uiComponent.has("IS_BUSINESS_HOURS"))) {
                        uiComponent.put("IS_BUSINESS_HOURS",
                                paramDetails.has("COMP_BUSINESS_HOURS") ? paramDetails.getBoolean("COMP_BUSINESS_HOURS") : paramDetails.getBoolean("BUSINESS_HOURS"));
                    }
                }
            } else {
                // The time zone stays null and the offset zero unless ProductHandler.isESEnabled
                // is set. In that case the offset is the user zone's distance from GMT, for
                // example 330 minutes giving 330 * 60 * 1000 = 19,800,000 ms.
                TimeZone userTimeZone = null;
                Long offSetMillis = 0L;
                if (ProductHandler.isESEnabled) {
                    userTimeZone = this.sdf.getTimeZone();
                    int offset = TimeZoneHandler.getOffsetInMintes(TimeZone.getTimeZone("GMT"), userTimeZone);
                    offSetMillis = (long) (offset * 60 * 1000);
                }
                // paramDetails is shared across the loop, so the first time-period component fixes
                // DB_TIME_PERIOD for all later ones. That is its own DEFAULT_VALUE when it is
                // named DB_TIME_PERIOD and has one, else "TODAY".
                if (!paramDetails.has("DB_TIME_PERIOD")) {
                    if (uiComponent.getString("COMPONENT_NAME").equalsIgnoreCase("DB_TIME_PERIOD") && uiComponent.has("DEFAULT_VALUE")) {
                        paramDetails.put("DB_TIME_PERIOD", uiComponent.get("DEFAULT_VALUE"));
                    } else {
                        paramDetails.put("DB_TIME_PERIOD", "TODAY");
                    }
                }

                JSONObject dateObj = ScheduleHandler.getDateObject(paramDetails.get("DB_TIME_PERIOD"), userTimeZone, offSetMillis);
                uiComponent.put("START_TIME", dateObj.getLong("START_DATE"));
                uiComponent.put("END_TIME", dateObj.getLong("END_DATE"));
                // optBoolean yields false when the date object has no IS_UTC.
                uiComponent.put("IS_UTC", dateObj.optBoolean("IS_UTC"));
            }
        }


        // Without a stored FILTER_ARRAY, neither the filter nor IS_FILTER is added.
        if (paramDetails.has("FILTER_ARRAY")) {
            exportDetails.put("FILTER_ARRAY", paramDetails.getJSONArray("FILTER_ARRAY"));
            exportDetails.put("IS_FILTER", true);
        }
    }
}
