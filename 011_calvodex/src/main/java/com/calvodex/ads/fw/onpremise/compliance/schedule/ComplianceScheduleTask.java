/*
 * Runs one scheduled compliance export. It looks up the export schedule row by the task's schedule
 * ID, reads the compliance policy named in that row's JSON additional params, and builds an export
 * request for the schedule's owner. The request's mode and module depend on whether the policy is
 * a security posture one or supports analysis. Its date criteria come from a reporting window
 * worked out from the actual schedule time and the row's export time type. Every exception is
 * logged and swallowed, so the task engine never sees a failure.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.onpremise.export.OnPremExportImpl;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ComplianceScheduleTask implements Task
{
	static private final Logger LOGGER = Logger.getLogger(ComplianceScheduleTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			Long scheduleId = taskContext.getScheduleID();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));
			// Matches on the schedule ID alone, so the schedule row is expected to be unique for
			// the schedule.
			Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject exportDO = CommonUtil.getPersistence().get(selectQuery);
			// With no schedule row for this ID, the task returns without exporting anything.
			if (exportDO != null && exportDO.containsTable("ExportScheduleConfigurations"))
			{
				Row exportRow = exportDO.getRow("ExportScheduleConfigurations");
				if (exportRow != null)
				{
					String additionalParams = (String) exportRow.get("ADDITIONAL_PARAMS");
					// ADDITIONAL_PARAMS must hold a JSON object string; a malformed value throws
					// and ends up in the catch below.
					JSONObject additionalParamsJSON = new JSONObject(additionalParams);
					// A schedule without POLICY_ID in its params is skipped silently.
					if (additionalParamsJSON.has("POLICY_ID"))
					{
						Long policyId = additionalParamsJSON.getLong("POLICY_ID");
						Criteria policyCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
						DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", policyCriteria);
						Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
						Long layoutId = (Long) compliancePolicyRow.get("LAYOUT_ID");
						Long userId = (Long) exportRow.get("USER_ID");
						// The schedule owner's credential is set here, ahead of both the analysis
						// check and the export call.
						AuthUtil.setUserCredential(OnPremExportImpl.getUserCredential(userId));
						boolean isAnalysisSupported = ComplianceUtil.isAnalysisSupported(compliancePolicyRow, null, userId, null);
						// A null IS_SECURITY_POSTURE value would fail on unboxing and be caught
						// below.
						boolean isSecurityPosture = ((Boolean) compliancePolicyRow.get("IS_SECURITY_POSTURE")).booleanValue();
						Long exportID = (Long) exportRow.get("EXPORT_ID");
						JSONObject exportDetails = new JSONObject();
						exportDetails.put("LAYOUT_ID", layoutId);
						exportDetails.put("USER_ID", userId);
						exportDetails.put("POLICY_ID", policyId);

						// Mode depends on two choices: REPORT_SUMMARY or not, and analyzer or
						// plain policy. For example, a summary export of a plain policy gets 4,
						// and a non-summary export of a security posture policy gets 7.
						if (additionalParamsJSON.has("EXPORT_TYPE") && additionalParamsJSON.get("EXPORT_TYPE").equals("REPORT_SUMMARY"))
						{
							if (isSecurityPosture || isAnalysisSupported)
								exportDetails.put("EXPORT_MODE", 6);
							else
								exportDetails.put("EXPORT_MODE", 4);
						}
						else
						{
							if (isSecurityPosture || isAnalysisSupported)
								exportDetails.put("EXPORT_MODE", 7);
							else
								exportDetails.put("EXPORT_MODE", 0);
						}
						exportDetails.put("EXPORT_TYPE", (String) exportRow.get("EXPORT_FORMAT"));
						exportDetails.put("ADDITIONAL_PARAMS",additionalParamsJSON);
						JSONObject exportDataJSON = JSONUtil.rowToJSON(exportRow);
						JSONObject timeJSON = new JSONObject();
						// Seconds and millis are dropped so every window boundary below falls on a
						// whole minute.
						DateTime end = new DateTime(taskContext.getActualScheduleTime())
												.withSecondOfMinute(0)
												.withMillisOfSecond(0);
						DateTime start;
						// Export time type selects the reporting window ending at the schedule time
						switch ((int) exportRow.get("EXPORT_TIME_TYPE"))
						{
							// For example, a run at 10:37 gives the previous clock hour: start
							// 09:00, end 09:59:59.
							case 0:
								end = end.withMinuteOfHour(0);
								start = end.minusHours(1);
								end = end.minusSeconds(1);
								break;
							// Rolling hour ending at the run time, e.g. 09:37 to 10:37.
							case 1:
								start = end.minusHours(1);
								break;
							// Previous calendar day, from 00:00 to 23:59:59.
							case 2:
								end = end.withHourOfDay(0).withMinuteOfHour(0);
								start = end.minusDays(1);
								end = end.minusSeconds(1);
								break;
							// Rolling 24 hours ending at the run time.
							case 3:
								start = end.minusDays(1);
								break;
							case 4:
								// Covers the previous full week: end is the latest Sunday (Joda
								// day 7) at 00:00, found by stepping back six days, and start is
								// seven days earlier; one second is then trimmed from the end, so
								// the window runs Sunday to Saturday.
								end = end.minusDays(6).withDayOfWeek(7).withHourOfDay(0).withMinuteOfHour(0);
								start = end.minusDays(7);
								end = end.minusSeconds(1);
								break;
							// Rolling seven days ending at the run time.
							case 5:
								start = end.minusWeeks(1);
								break;
							// Previous calendar month, from the 1st at 00:00 to the last day at
							// 23:59:59.
							case 6:
								end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
								start = end.minusMonths(1);
								end = end.minusSeconds(1);
								break;
							// Rolling month ending at the run time.
							case 7:
								start = end.minusMonths(1);
								break;
							// Unknown time types give a zero-length window at the run time.
							default:
								start = end;
								break;
						}
						// The same start and end millis go both into the schedule export data and
						// into the date criteria.
						exportDataJSON.put("EXPORT_START_TIME", start.getMillis());
						timeJSON.put("startDate", start.getMillis());
						exportDataJSON.put("EXPORT_END_TIME", end.getMillis());
						timeJSON.put("endDate", end.getMillis());
						JSONObject dateJSON = new JSONObject();
						dateJSON.put("DATE", timeJSON);

						// Handle TimeZone
						JSONObject userPersonalizeDetails = PersonalizeUtil.getPersonalizeSettings(userId);
						// TIME_ZONE is added only when the user's personalize settings carry it;
						// an unrecognised ID yields GMT from TimeZone.getTimeZone.
						if (userPersonalizeDetails.has("TIME_ZONE"))
						{
							String timeZoneId = userPersonalizeDetails.optString("TIME_ZONE", null);
							TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
							exportDetails.put("TIME_ZONE", timeZone);
						}
						exportDetails.put("criteria", dateJSON);
						exportDetails.put("IS_SCHEDULED", true);
						exportDetails.put("EXPORT_ID", exportID);
						exportDetails.put("EXPORT_NAME", (String) exportRow.get("SCHEDULE_DISPLAY_NAME"));
						// Uses the same analyzer test as the export mode, so module and mode
						// always agree.
						exportDetails.put("EXPORT_MODULE", (isSecurityPosture || isAnalysisSupported) ? "COMPLIANCE_ANALYZER" : "COMPLIANCE");
						exportDataJSON.put("SCHEDULE_EXPORT_ID", exportID);
						exportDetails.put("SCHEDULE_EXPORT_DATA", exportDataJSON);
						// The schedule ID doubles as the request's unique ID.
						exportDetails.put("UNIQUE_ID", scheduleId);
						LOGGER.log(Level.INFO, "Compliance Schedule Task Started for Export {0} for User {1}", new Object[] { exportID, userId });
						ExportHandler.getInstance().export(userId, ObjectFactory.getInstance().getUserAdapter().getLocale(userId), exportDetails);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Despite the message, this catches every exception, including failed lookups and a
			// failed export.
			LOGGER.log(Level.SEVERE, "JSON Exception occurred in ComplianceScheduleTask.executeTask method ", ex);
		}
	}

	/**
	 * Nothing runs here, so a stop request cannot interrupt an export that is already under way.
	 */
	@Override
	public void stopTask() throws TaskExecutionException
	{
		// Nothing to do
	}

}
