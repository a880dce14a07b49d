/*
 * Runs one scheduled compliance export. It loads the schedule's configuration row by the task's
 * schedule id, reads the policy id from that row's ADDITIONAL_PARAMS JSON, and looks up the
 * policy's layout. It then derives a reporting time window from EXPORT_TIME_TYPE and the scheduled
 * fire time, and passes a JSON of export details to ExportHandler. A row without POLICY_ID exports
 * nothing, and a failure at any step is printed and swallowed, so the task engine never sees an
 * exception.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ComplianceScheduleTask implements Task {

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			// This id links the task-engine run to its configuration row, and it is also sent to
			// the export as UNIQUE_ID.
			Long scheduleId = taskContext.getScheduleID();

			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"),
					scheduleId, 0);
			selectQuery.setCriteria(criteria);

			DataObject exportDO = CommonUtil.getPersistence().get(selectQuery);

			if (exportDO != null && exportDO.containsTable("ExportScheduleConfigurations")) {
				Row exportRow = exportDO.getRow("ExportScheduleConfigurations");
				if (exportRow != null) {
					String additionalParams = (String) exportRow.get("ADDITIONAL_PARAMS");
					JSONObject additionalParamsJSON = new JSONObject(additionalParams);
					if (additionalParamsJSON.has("POLICY_ID")) {
						// getLong accepts the id whether it was stored as a number or as a numeric
						// string, which are the two forms the delete matcher in the handler looks
						// for.
						Long policyId = additionalParamsJSON.getLong("POLICY_ID");
						Criteria policyCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"),
								policyId, 0);
						DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", policyCriteria);
						Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
						Long layoutId = (Long) compliancePolicyRow.get("LAYOUT_ID");
						// The schedule owner's id, not the id of whoever is running the engine,
						// drives the export and the time zone lookup below.
						Long userId = (Long) exportRow.get("USER_ID");

						JSONObject exportDetails = new JSONObject();
						exportDetails.put("LAYOUT_ID", layoutId);
						exportDetails.put("USER_ID", userId);
						// Summary export mode for REPORT_SUMMARY, full export otherwise
						if (additionalParamsJSON.has("EXPORT_TYPE")
								&& additionalParamsJSON.get("EXPORT_TYPE").equals("REPORT_SUMMARY")) {
							exportDetails.put("EXPORT_MODE", 4);
						} else {
							exportDetails.put("EXPORT_MODE", 0);
						}
						exportDetails.put("EXPORT_TYPE", (String) exportRow.get("EXPORT_FORMAT"));
						exportDetails.put("ADDITIONAL_PARAMS", additionalParamsJSON);

						JSONObject exportDataJSON = JSONUtil.rowToJSON(exportRow);

						JSONObject timeJSON = new JSONObject();
						// The end is truncated to the minute, so a fire time of 10:37:42.500
						// becomes 10:37:00.000 before the window is computed.
						DateTime end = new DateTime(taskContext.getActualScheduleTime()).withSecondOfMinute(0)
								.withMillisOfSecond(0); 
						DateTime start;
						switch ((Integer) exportRow.get("EXPORT_TIME_TYPE")) {
							// Even-numbered types cover the previous whole calendar period, and
							// odd-numbered types cover a rolling period ending now. For a fire at
							// 10:37, type 0 gives 09:00:00 to 09:59:59, while type 1 gives 09:37
							// to 10:37.
							case 0:
								end = end.withMinuteOfHour(0);
								start = end.minusHours(1);
								end = end.minusSeconds(1);
								break;
							case 1:
								start = end.minusHours(1);
								break;
							case 2:
								end = end.withHourOfDay(0).withMinuteOfHour(0);
								start = end.minusDays(1);
								end = end.minusSeconds(1);
								break;
							case 3:
								start = end.minusDays(1);
								break;
							case 4:
								// Step back six days and jump to that week's Sunday (Joda day 7),
								// at midnight: the latest Sunday. The start is 7 days earlier.
								// As in cases 0, 2 and 6, one second is subtracted from the end.
								end = end.minusDays(6).withDayOfWeek(7).withHourOfDay(0).withMinuteOfHour(0);
								// For a run on a Wednesday, the window starts at midnight on the
								// Sunday eight days back and ends at 23:59:59 on the Saturday just
								// past.
								start = end.minusDays(7);
								end = end.minusSeconds(1);
								break;
							case 5:
								start = end.minusWeeks(1);
								break;
							case 6:
								// For a run on 15 March, the window runs from 1 February 00:00:00
								// to the last day of February at 23:59:59.
								end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
								start = end.minusMonths(1);
								end = end.minusSeconds(1);
								break;
							case 7:
								start = end.minusMonths(1);
								break;
							default:
								// An unknown type yields a zero-length window where start equals
								// end.
								start = end;
								break;
						}
						// The same window is recorded twice: on the row copy as EXPORT_START_TIME
						// and EXPORT_END_TIME, and in the DATE criteria as startDate and endDate.
						exportDataJSON.put("EXPORT_START_TIME", start.getMillis());
						timeJSON.put("startDate", start.getMillis());
						exportDataJSON.put("EXPORT_END_TIME", end.getMillis());
						timeJSON.put("endDate", end.getMillis());
						JSONObject dateJSON = new JSONObject();
						dateJSON.put("DATE", timeJSON);

						JSONObject userPersonalizeDetails = PersonalizeUtil.getPersonalizeSettings(userId);
						if (userPersonalizeDetails.has("TIME_ZONE")) {
							String timeZoneId = userPersonalizeDetails.optString("TIME_ZONE", null);
							// The time zone is set only when the user has one saved;
							// TimeZone.getTimeZone falls back to GMT for an id it does not
							// recognise.
							TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
							exportDetails.put("TIME_ZONE", timeZone);
						}
						exportDetails.put("criteria", dateJSON);
						exportDetails.put("IS_SCHEDULED", true);
						exportDetails.put("EXPORT_ID", (Long) exportRow.get("EXPORT_ID"));
						exportDetails.put("EXPORT_NAME", (String) exportRow.get("SCHEDULE_DISPLAY_NAME"));
						exportDetails.put("EXPORT_MODULE", "COMPLIANCE");
						exportDataJSON.put("SCHEDULE_EXPORT_ID", (Object)exportRow.get("EXPORT_ID"));
						exportDetails.put("SCHEDULE_EXPORT_DATA", exportDataJSON);
						exportDetails.put("UNIQUE_ID", scheduleId);

						// The export runs in the JVM's default locale rather than in a locale
						// chosen by the user.
						ExportHandler.getInstance().export(userId, Locale.getDefault(), exportDetails);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Stopping has no effect here.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}
}
