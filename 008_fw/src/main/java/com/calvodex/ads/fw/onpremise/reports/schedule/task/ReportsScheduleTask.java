/*
 * Runs one scheduled report export when the task engine fires a schedule. It loads the schedule
 * row and its linked report rows, then builds a single exportDetails JSON holding the user, time
 * zone, time window and criteria. After an optional start check and a history entry, it exports
 * each linked report in turn under that one export id, with the schedule user's credential set.
 * The collected files and summary go to post-processing. Any exception is printed and swallowed,
 * so the task engine never sees a failure.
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
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ads.fw.onpremise.reports.schedule.util.ReportScheduleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportsScheduleTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(ReportsScheduleTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			Long scheduleId = (taskContext.getScheduleID());
			LOGGER.log(Level.INFO, "Scheduled export request for schedule id {0}", new Object[] { scheduleId });

			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
			selectQuery.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"), Table.getTable("FwReportsVsExportSchedule"), new String[] {"EXPORT_ID" }, new String[] {"EXPORT_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, 0);
			selectQuery.setCriteria(criteria);
			DataObject exportDO = CommonUtil.getPersistence().get(selectQuery);
			// With no matching schedule configuration the run ends silently, before any history
			// entry is made.
			if (exportDO == null || !exportDO.containsTable("ExportScheduleConfigurations")) {
				return;
			}

			Row exportRow = exportDO.getRow("ExportScheduleConfigurations");
			JSONObject exportDetails = new JSONObject();
			exportDetails.put("IS_CHILD_EXPORT", true);

			Long userId = ((Long) exportRow.get("USER_ID"));
			exportDetails.put("USER_ID", userId);
			// The helper also sets EXPORT_TYPE, IS_SCHEDULED and EXPORT_NAME; later lines in this
			// method overwrite all three.
			ReportScheduleUtil.populateExportDetails(exportRow, exportDetails);
			JSONObject userPersonalizeDetails = PersonalizeUtil.getPersonalizeSettings(userId);

			// The user's personalized zone wins; without one, the JVM default zone id is used.
			if (userPersonalizeDetails.has("TIME_ZONE")) {
				String timeZoneId = userPersonalizeDetails.optString("TIME_ZONE", null);
				exportDetails.put("TIME_ZONE", timeZoneId);
			} else {
				exportDetails.put("TIME_ZONE", TimeZone.getDefault().getID());
			}
			exportDetails.put("EXPORT_TYPE", exportRow.get("EXPORT_FORMAT"));
			// The window comes from the time the engine actually fired and the schedule's time
			// type; for example, type 0 firing at 14:37 yields 13:00 to 13:59:59.
			exportDetails.put("DATE", ReportScheduleUtil.getTimeJSON(taskContext.getActualScheduleTime(), (Integer) exportRow.get("EXPORT_TIME_TYPE")));

			JSONObject additionalCriteria = new JSONObject();
			JSONObject timeRangeFilters = new JSONObject();

			ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
			// Without an adapter, the criteria stay an empty object and no time-range filter is
			// added.
			if (scheduleAdapter != null) {
				additionalCriteria = scheduleAdapter.getScheduleAdditionalCriteria(scheduleId);
				timeRangeFilters = scheduleAdapter.getTimeRangeFilters(scheduleId);
			}

			if (timeRangeFilters.length() > 0) {
				exportDetails.put("DATE_TIME_FILTER", timeRangeFilters);
			}
			exportDetails.put("CRITERIA", additionalCriteria);
			exportDetails.put("UNIQUE_ID", scheduleId);
			exportDetails.put("IS_SCHEDULED", true);

			ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
			/* Check whether an export may be started now */
			ExportStartChecker exportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS", true);
			// A missing checker means no gate; a refusal ends the run before anything is recorded
			// in history.
			if (exportStartChecker != null && !exportStartChecker.canStartExport(exportDetails)) {
				LOGGER.log(Level.INFO, "Export Stopped at Export Start Checker.  ExportStartChecker Status code : " + exportStartChecker.getStatusCode());
				return;
			}
			// A result of -1 is taken as a refusal, which is logged as the export threshold being
			// reached.
			long exportId = exportAdapter.addToHistory(userId, exportDetails);
			if (exportId != -1L) {
				exportAdapter.setExportParams(exportId, exportDetails);
				Iterator exportToReportIt = exportDO.getRows("FwReportsVsExportSchedule");
				// Timing starts after the history entry, so it covers only the per-report exports.
				Long exportStartTime = System.currentTimeMillis();
				boolean isEmptyReports = true;
				ArrayList<String> exportedFileList = new ArrayList<>();
				ArrayList<String> exportedReports = new ArrayList<>();
				// Run the exports with the credential of the schedule's user
				Credential cred = new Credential(userId, null, null, null, null, null, null, null, null, null, null);
				AuthUtil.setUserCredential(cred);

				while (exportToReportIt.hasNext()) {
					Row reportIdRow = (Row) exportToReportIt.next();
					Long reportId = (Long) reportIdRow.get("REPORT_ID");
					// Every report reuses the same exportId; only REPORTID and EXPORT_NAME change
					// between iterations.
					exportDetails.put("REPORTID", reportId);

					String reportName = ReportsUtil.getReportName(reportId);
					LOGGER.log(Level.INFO, "Export started for Report :: {0}[{1}] in Schedule :: {2}[{3}]", new Object[] { reportName, reportId, exportRow.get("SCHEDULE_DISPLAY_NAME"), scheduleId });
					exportDetails.put("EXPORT_NAME", reportName);

					ExportManager.export(exportId);
					ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
					// Only reports whose export completed contribute a file path and a name; the
					// others are left out of the attachments.
					if (exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.COMPLETED) {
						exportedFileList.add(exportStatusUpdater.getFilePath());
						exportedReports.add(reportName);
					}

					long exportedCount = exportStatusUpdater.getTotalEntries();
					LOGGER.log(Level.INFO, "Export completed for Report :: {0}[{1}] in Schedule :: {2}[{3}]", new Object[] { reportName, reportId, exportRow.get("SCHEDULE_DISPLAY_NAME"), scheduleId });
					LOGGER.log(Level.INFO, "Total number of logs exported :: {0}", new Object[] { exportedCount });

					// The flag stays true unless at least one report exported entries; for
					// example, counts of 0, 0 and 5 set it to false.
					if (exportedCount > 0) {
						isEmptyReports = false;
					}
				}
				exportDetails.put("SCHEDULE_DISPLAY_NAME", exportRow.get("SCHEDULE_DISPLAY_NAME"));
				exportDetails.put("EXPORTED_FILES", exportedFileList);
				exportDetails.put("EXPORTED_REPORTS", exportedReports);
				exportDetails.put("IS_EMPTY_REPORT", isEmptyReports);

				exportDetails.put("EXPORT_START_TIME", exportStartTime);
				exportDetails.put("EXPORT_END_TIME", System.currentTimeMillis());
				// Delivery address and subject come straight from the schedule row, for the
				// post-processing step.
				exportDetails.put("EMAIL_ADDRESS", exportRow.get("EMAIL_ADDRESS"));
				exportDetails.put("EMAIL_SUBJECT", exportRow.get("EMAIL_SUBJECT"));
				ReportScheduleUtil.postProcessExport(exportDetails);
			} else {
				LOGGER.log(Level.INFO, "Export Threshold Reached.  Export Stopped");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		// Stopping is not supported
	}

}
