/*
 * Runs when the scheduler fires a compliance schedule. It finds the ExportScheduleConfigurations
 * row for the fired schedule id, reads POLICY_ID from that row's ADDITIONAL_PARAMS JSON, and looks
 * up the policy's LAYOUT_ID. It then computes a reporting window from EXPORT_TIME_TYPE and the
 * actual fire time, and queues a ComplianceExportData with ComplianceExportManager. A missing row,
 * table or POLICY_ID ends the run without an export. Every exception is printed and swallowed, so
 * executeTask never throws TaskExecutionException.
 */
package com.calvodex.ads.fw.compliance.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.compliance.export.ComplianceExportData;
import com.calvodex.ads.fw.compliance.export.ComplianceExportManager;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.json.JSONObject;

public class ComplianceScheduleTask implements Task {
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		try {

			Long scheduleId = taskContext.getScheduleID();

			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));

			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));

			Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, 0);
			selectQuery.setCriteria(criteria);

			DataObject exportDO = CommonUtil.getPersistence().get(selectQuery);

			// A null DataObject, a missing table and a null row each end the run quietly, with no
			// export queued.
			if (exportDO != null) {

				if (exportDO.containsTable("ExportScheduleConfigurations")) {

					Row exportRow = exportDO.getRow("ExportScheduleConfigurations");

					if (exportRow != null) {
						String additionalParams = (String) exportRow.get("ADDITIONAL_PARAMS");

						JSONObject additionalParamsJSON = new JSONObject(additionalParams);

						if (additionalParamsJSON.has("POLICY_ID")) {
							Long policyId = additionalParamsJSON.getLong("POLICY_ID");
							Criteria policyCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"),
									policyId, 0);
							// The policy row must exist. If it does not, the resulting
							// NullPointerException is caught by the outer catch and the run is
							// dropped.
							DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", policyCriteria);
							Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
							Long layoutId = (Long) compliancePolicyRow.get("LAYOUT_ID");
							Long userId = (Long) exportRow.get("USER_ID");

							JSONObject exportDetails = new JSONObject();
							exportDetails.put("LAYOUT_ID", layoutId);
							exportDetails.put("USER_ID", userId);
							exportDetails.put("EXPORT_MODE", 0);
							exportDetails.put("FORMAT", (String) exportRow.get("EXPORT_FORMAT"));

							// Starts from every column of the schedule row. The window times and
							// EXPORT_TYPE are then added on top of it.
							JSONObject exportDataJSON = JSONUtil.rowToJSON(exportRow);
							JSONObject timeJSON = new JSONObject();

							/*
							 * Fetch start and end time for schedule based on EXPORT_TIME_TYPE.
							 * Times are truncated to 0 seconds and 0 millis of second.
							 */
							DateTime end = new DateTime(taskContext.getActualScheduleTime()).withSecondOfMinute(0)
									.withMillisOfSecond(0);
							DateTime start;

							// end is the fire time cut to the whole minute, in the JVM default
							// zone because the DateTime is built from millis alone. Types 1, 3, 5
							// and 7 use a rolling hour, day, week or month ending at that minute.
							// Types 0, 2, 4 and 6 align to the boundary of the hour, day, week or
							// month, then subtract one second so the window closes just before the
							// boundary. A null EXPORT_TIME_TYPE throws on unboxing and is
							// swallowed.
							switch ((Integer) exportRow.get("EXPORT_TIME_TYPE")) {
								case 0:
									// Previous whole hour: a fire at 10:37:25 gives start 09:00:00
									// and end 09:59:59.
									end = end.withMinuteOfHour(0);
									start = end.minusHours(1);
									end = end.minusSeconds(1);
									break;

								case 1:
									start = end.minusHours(1);
									break;

								case 2:
									// Previous whole day: a fire at 08:15 gives start at midnight
									// of the day before and end at 23:59:59 of that day.
									end = end.withHourOfDay(0).withMinuteOfHour(0);
									start = end.minusDays(1);
									end = end.minusSeconds(1);
									break;

								case 3:
									start = end.minusDays(1);
									break;

								case 4:
									// Steps back six days, then moves to that week's Sunday at
									// midnight; the Joda week starts on Monday. For a Wednesday
									// fire time, end is the Sunday three days earlier and start is
									// seven days before that. As in types 0, 2 and 6, one second
									// is then subtracted from end.
									end = end.minusDays(6).withDayOfWeek(DateTimeConstants.SUNDAY).withHourOfDay(0).withMinuteOfHour(0);
									start = end.minusDays(7);
									end = end.minusSeconds(1);
									break; // End = last sunday minus one second, start = last sunday-week.

								case 5:
									start = end.minusWeeks(1);
									break;

								case 6:
									// Previous whole month: a fire on the 15th gives start on the
									// 1st of the previous month at midnight and end on that
									// month's last day at 23:59:59.
									end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
									start = end.minusMonths(1);
									end = end.minusSeconds(1);
									break;

								case 7:
									start = end.minusMonths(1);
									break;
								default:
									// For an unknown type the window has zero length, with start
									// equal to end.
									start = end;
							}

							// The same millis go to two places: into the schedule data as
							// EXPORT_START_TIME and EXPORT_END_TIME, and into the criteria as
							// DATE.startDate and DATE.endDate.
							exportDataJSON.put("EXPORT_START_TIME", start.getMillis());
							timeJSON.put("startDate", start.getMillis());// setting compliance deviation start
							// time
							exportDataJSON.put("EXPORT_END_TIME", end.getMillis());
							timeJSON.put("endDate", end.getMillis());// setting compliance deviation end time

							if (additionalParamsJSON.has("EXPORT_TYPE")) {
								exportDataJSON.put("EXPORT_TYPE", additionalParamsJSON.getString("EXPORT_TYPE"));
							}

							JSONObject dateJSON = new JSONObject();
							dateJSON.put("DATE", timeJSON);

							JSONObject userPersonalizeDetails = PersonalizeUtil.getPersonalizeSettings(userId);
							// Timezone is set only when the user has a TIME_ZONE setting.
							// TimeZone.getTimeZone falls back to GMT for an id it does not
							// recognise.
							if (userPersonalizeDetails.has("TIME_ZONE")) {
								String timeZoneId = userPersonalizeDetails.getString("TIME_ZONE");
								TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
								exportDetails.put("Timezone", timeZone);
							}
							exportDetails.put("criteria", dateJSON);
							exportDetails.put("IS_SCHEDULED", true);
							exportDetails.put("EXPORT_ID", (Long) exportRow.get("EXPORT_ID"));

							// The export uses the schedule owner's locale, looked up through their
							// locale id.
							ComplianceExportData complianceExportData = new ComplianceExportData(exportDetails,
									I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));

							complianceExportData.setScheduleExportData(exportDataJSON);

							complianceExportData.setExportId((Long) exportRow.get("EXPORT_ID"));

							String scheduleName = (String) exportRow.get("SCHEDULE_DISPLAY_NAME");
							// The export is labelled with the schedule's display name.
							complianceExportData.getStatusUpdater().setExportName(scheduleName);

							ComplianceExportManager complianceExportManager = ComplianceExportManager.getInstance();
							complianceExportManager.addNewExport(complianceExportData);

						}
					}
				}

			}
		}
		catch (Exception ex) {
			// Any failure, from the database, JSON or a null value, ends only this run. The
			// schedule stays in place.
			ex.printStackTrace();
		}
	}

	/**
	 * Has no body, so a stop request takes no action here.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}
}
