/*
 * Runs one compliance export when the task engine fires a schedule. executeTask finds the
 * ExportScheduleConfigurations row by the context's schedule ID and takes POLICY_ID from its
 * ADDITIONAL_PARAMS. It loads that CompliancePolicy for its layout and security-posture flag, and
 * works out a report time window from EXPORT_TIME_TYPE and the scheduled run time. All of this is
 * packed into one JSON request for ExportHandler.export under the schedule owner's ID and locale.
 * A missing row or POLICY_ID ends the run quietly, and any exception is printed rather than passed
 * to the engine.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ComplianceScheduleTask implements Task{

	private static Logger logger = Logger.getLogger(ComplianceScheduleTask.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try
		{
			Long scheduleId = taskContext.getScheduleID();
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
            // Every column is selected because the whole row is later turned into
            // SCHEDULE_EXPORT_DATA by rowToJSON.
            selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject exportDO = CommonUtil.getPersistence().get(selectQuery);
			// With no matching row, the run does nothing.
			if(exportDO != null && exportDO.containsTable("ExportScheduleConfigurations")){
                Row exportRow = exportDO.getRow("ExportScheduleConfigurations");
                if (exportRow != null) {
                    String additionalParams = (String) exportRow.get("ADDITIONAL_PARAMS");
                    JSONObject additionalParamsJSON = new JSONObject(additionalParams);
                    // Schedules without POLICY_ID are skipped; otherwise the policy row supplies
                    // LAYOUT_ID and IS_SECURITY_POSTURE.
                    if (additionalParamsJSON.has("POLICY_ID")) {
                        Long policyId = additionalParamsJSON.getLong("POLICY_ID");
                        Criteria policyCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
                        DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", policyCriteria);
                        Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
                        Long layoutId = (Long) compliancePolicyRow.get("LAYOUT_ID");

                        Long userId = (Long) exportRow.get("USER_ID");

                        boolean isSecurityPosture = (Boolean) compliancePolicyRow.get("IS_SECURITY_POSTURE");
                        
                        Long exportID = (Long) exportRow.get("EXPORT_ID");
    	
                        JSONObject exportDetails = new JSONObject();
                        exportDetails.put("LAYOUT_ID",layoutId);
                        exportDetails.put("USER_ID",userId);
                        exportDetails.put("POLICY_ID",policyId);
                        // The mode comes from two flags. A REPORT_SUMMARY export gives 6 for a
                        // security-posture policy and 4 otherwise; any other or missing
                        // EXPORT_TYPE gives 7 or 0. equals on the raw value means only that exact
                        // string selects the summary modes.
                        if (additionalParamsJSON.has("EXPORT_TYPE") && additionalParamsJSON.get("EXPORT_TYPE").equals("REPORT_SUMMARY")) {
                            if (isSecurityPosture) exportDetails.put("EXPORT_MODE",6);
                            else exportDetails.put("EXPORT_MODE",4);
                        } else {
                            if (isSecurityPosture) exportDetails.put("EXPORT_MODE",7);
                            else exportDetails.put("EXPORT_MODE",0);
                        }
                        // This EXPORT_TYPE is the row's EXPORT_FORMAT column, not the
                        // ADDITIONAL_PARAMS EXPORT_TYPE tested above.
                        exportDetails.put("EXPORT_TYPE",(String)exportRow.get("EXPORT_FORMAT"));
                        exportDetails.put("ADDITIONAL_PARAMS",additionalParamsJSON);

                        JSONObject exportDataJSON = JSONUtil.rowToJSON(exportRow);

                        JSONObject timeJSON = new JSONObject();
                        DateTime end;
                        DateTime start;
                        // The window ends at the scheduled run time, not the clock, truncated to
                        // the minute: a run due at 10:37:25.5 gives end 10:37:00. All rounding
                        // below to hours, days and months uses the JVM's default zone, not the
                        // user's TIME_ZONE added later.
                        end = new DateTime(taskContext.getActualScheduleTime()).withSecondOfMinute(0).withMillisOfSecond(0);

                        // Even types end one second before an hour, day, week or month boundary;
                        // odd types are rolling windows that end at the run minute itself.
                        switch ((int)exportRow.get("EXPORT_TIME_TYPE")) {
                            // Start - End
                            // Previous Hour : 00 mins - Current Hour : 00 mins (minus one second)
                            case 0:
                                // Example: a run at 10:37 gives start 09:00:00 and end 09:59:59.
                                end = end.withMinuteOfHour(0);
                                start = end.minusHours(1);
                                end = end.minusSeconds(1);
                                break;
                            // Start - End
                            // One hour ago - Current time
                            case 1:
                                start = end.minusHours(1);
                                break;
                            // Start - End
                            // Yesterday 00 hr 00 mins - Today: 00 Hr 00 mins (minus one second)
                            case 2:
                                // Example: a run at 10:37 gives start 00:00 yesterday and end
                                // 23:59:59 yesterday.
                                end = end.withHourOfDay(0).withMinuteOfHour(0);
                                start = end.minusDays(1);
                                end = end.minusSeconds(1);
                                break;
                            // Start - End
                            // One day ago - Current time
                            case 3:
                                start = end.minusDays(1);
                                break;
                            // Start - End
                            // Sunday before the latest Sunday 00 Hr 00 Mins - Latest Sunday 00 Hr 00 Mins (minus one second)
                            case 4:
                                // withDayOfWeek(7) is Sunday in Joda's ISO week; stepping back six
                                // days first gives the latest Sunday, today on a Sunday. Example: a
                                // run on Wed 10 Jan gives start Sun 31 Dec 00:00 and end Sat 6 Jan
                                // 23:59:59.
                                end = end.minusDays(6).withDayOfWeek(7).withHourOfDay(0).withMinuteOfHour(0);
                                start = end.minusDays(7);
                                end = end.minusSeconds(1);
                                break;
                            // Start - End
                            // One week ago - Current time
                            case 5:
                                start = end.minusWeeks(1);
                                break;
                            // Start - End
                            // Past Month Start - 00 Hr 00 Mins - This Month Start - 00 Hr 00 Mins (minus one second)
                            case 6:
                                // Example: a run on the 15th gives start 00:00 on the 1st of last
                                // month and end 23:59:59 on that month's last day.
                                end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
                                start = end.minusMonths(1);
                                end = end.minusSeconds(1);
                                break;
                            // Start - End
                            // One month ago - Current time
                            case 7:
                                // Joda clamps to the last valid day, so a run on the 31st after a
                                // 30-day month starts on the 30th.
                                start = end.minusMonths(1);
                                break;
                            // An unknown type yields an empty window, with start equal to end.
                            default:
                                start = end;
                                break;
                        }
                        // The window is stored twice: on the copied row as EXPORT_START_TIME and
                        // EXPORT_END_TIME, and as startDate and endDate under criteria.DATE.
                        exportDataJSON.put("EXPORT_START_TIME",start.getMillis());
                        timeJSON.put("startDate",start.getMillis());

                        exportDataJSON.put("EXPORT_END_TIME",end.getMillis());
                        timeJSON.put("endDate",end.getMillis());

                        JSONObject dateJSON = new JSONObject();
                        dateJSON.put("DATE",timeJSON);

                        JSONObject userPersonalizeDetails = PersonalizeUtil.getPersonalizeSettings(userId);
                        // TIME_ZONE is added only when the owner's settings hold one;
                        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
                        if (userPersonalizeDetails.has("TIME_ZONE")) {
                            String timeZoneId = userPersonalizeDetails.optString("TIME_ZONE",null);
                            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                            exportDetails.put("TIME_ZONE",timeZone);
                        }

                        exportDetails.put("criteria",dateJSON);
                        exportDetails.put("IS_SCHEDULED",true);
                        exportDetails.put("EXPORT_ID",exportID);
                        exportDetails.put("EXPORT_NAME",(String)exportRow.get("SCHEDULE_DISPLAY_NAME"));
                        // The module follows the same security-posture flag that chose the export
                        // mode.
                        exportDetails.put("EXPORT_MODULE",isSecurityPosture ? "COMPLIANCE_ANALYZER" : "COMPLIANCE");
                        exportDataJSON.put("SCHEDULE_EXPORT_ID",exportID);
                        exportDetails.put("SCHEDULE_EXPORT_DATA",exportDataJSON);
                        // UNIQUE_ID is the schedule ID, while EXPORT_ID and SCHEDULE_EXPORT_ID
                        // carry the row's EXPORT_ID.
                        exportDetails.put("UNIQUE_ID",scheduleId);
                        
                        logger.log(Level.INFO,"Compliance Schedule Task Started for Export {0} for User {1}",new Object[]{exportID,userId});
						// The export runs with the schedule owner's locale, looked up through the
						// user adapter.
						ExportHandler.getInstance().export(userId,ObjectFactory.getInstance().getUserAdapter().getLocale(userId),exportDetails);
                }
            }
			}		
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

}
