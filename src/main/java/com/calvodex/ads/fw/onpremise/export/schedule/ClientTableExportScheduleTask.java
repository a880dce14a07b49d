/*
 * Runs one scheduled export when the task engine fires a schedule. executeTask loads the
 * ExportScheduleConfigurations row for the schedule id and turns its ADDITIONAL_PARAMS into the
 * export request. It adds a date range computed from EXPORT_TIME_TYPE and the actual fire time,
 * the owner's time zone and identifying fields, and sets the owner's credential. It then passes
 * the request through customizeRequest and export, two hooks that subclasses can override; the
 * schedule handler accepts any subclass as a schedule class. Any exception is printed and
 * swallowed, so a failed run does not propagate to the task engine.
 */
package com.calvodex.ads.fw.onpremise.export.schedule;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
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
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants;
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants.ExportColumnNameConstants;
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants.ExportTableNameConstants;
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants.ExportTimeType;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.json.JSONObject;

public class ClientTableExportScheduleTask implements Task
{
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Long scheduleId = taskContext.getScheduleID();
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(ExportTableNameConstants.EXPORT_SCHEDULE_CONFIGURATIONS));
            selectQuery.addSelectColumn(Column.getColumn(ExportTableNameConstants.EXPORT_SCHEDULE_CONFIGURATIONS, "*"));
            // 0 is the equality comparator
            Criteria criteria = new Criteria(Column.getColumn(ExportTableNameConstants.EXPORT_SCHEDULE_CONFIGURATIONS, "SCHEDULE_ID"), scheduleId, 0);
            selectQuery.setCriteria(criteria);

            DataObject exportDO = CommonUtil.getPersistence().get(selectQuery);
            // If no configuration row matches the schedule id, the task returns without exporting.
            if(exportDO != null && exportDO.containsTable(ExportTableNameConstants.EXPORT_SCHEDULE_CONFIGURATIONS)) {
                Row exportRow = exportDO.getRow(ExportTableNameConstants.EXPORT_SCHEDULE_CONFIGURATIONS);
                if(exportRow != null) {
                    String additionalParams = (String) exportRow.get(ExportColumnNameConstants.ADDITIONAL_PARAMS);
                    // A null ADDITIONAL_PARAMS becomes an empty request rather than a failure.
                    JSONObject additionalParamsJSON = additionalParams!=null? new JSONObject(additionalParams): new JSONObject();
                    Long userId = (Long) exportRow.get("USER_ID");

                    // exportDetails is the same object as additionalParamsJSON, so every key added
                    // below also appears inside CUSTOM_STRUCTURE under REQUEST_PARAMS.
                    JSONObject exportDetails = additionalParamsJSON;

                    JSONObject customStructure = new JSONObject();
                    customStructure.put("UNIQUE_ID", exportRow.get("REQ_UNIQUE_ID"));
                    customStructure.put("REQUEST_PARAMS", additionalParamsJSON);

                    exportDetails.put("CUSTOM_STRUCTURE", customStructure);
                    exportDetails.put(ExportConstants.ExportReportType.EXPORT_REPORT_TYPE, exportRow.get(ExportColumnNameConstants.EXPORT_FORMAT));

                    // Built from the row alone, so it holds the stored column values, not the
                    // start and end times derived below.
                    JSONObject exportDataJSON  = JSONUtil.rowToJSON(exportRow);

                    // The fire time is truncated to the minute, e.g. 10:37:42.500 becomes
                    // 10:37:00.000; every range below ends at or before this point.
                    DateTime end = new DateTime(taskContext.getActualScheduleTime()).withSecondOfMinute(0).withMillisOfSecond(0);
                    DateTime start;
                    // A null EXPORT_TIME_TYPE fails on unboxing and lands in the catch, so no
                    // export runs for that schedule.
                    switch ((Integer) exportRow.get(ExportColumnNameConstants.EXPORT_TIME_TYPE)){
                        case ExportTimeType.PREVIOUS_HOUR:
                            // For a run at 10:37 the range is 09:00:00 to 09:59:59; the end is
                            // pulled back one second so the range stops before the run's own hour
                            // begins.
                            end = end.withMinuteOfHour(0);
                            start = end.minusHours(1);
                            end = end.minusSeconds(1);
                            break;
                        case ExportTimeType.LAST_HOUR:
                            // A rolling window that includes the current partial hour, e.g. 09:37
                            // to 10:37 for the same run.
                            start = end.minusHours(1);
                            break;
                        case ExportTimeType.PREVIOUS_DAY:
                            // Midnight of the run day is the boundary, so a run at any hour covers
                            // the previous calendar day from 00:00:00 to 23:59:59.
                            end = end.withHourOfDay(0).withMinuteOfHour(0);
                            start = end.minusDays(1);
                            end = end.minusSeconds(1);
                            break;
                        case ExportTimeType.LAST_DAY:
                            start = end.minusDays(1);
                            break;
                        case ExportTimeType.PREVIOUS_WEEK:
                            // Joda weeks start on Monday, but this range is a Sunday-to-Saturday
                            // week. For a run on Wednesday, it runs from the Sunday ten days
                            // earlier at 00:00:00 to the Saturday four days earlier at 23:59:59.
                            end = end.minusDays(6).withDayOfWeek(DateTimeConstants.SUNDAY).withHourOfDay(0).withMinuteOfHour(0);
                            start = end.minusDays(7);
                            end = end.minusSeconds(1);
                            break;
                        case ExportTimeType.LAST_WEEK:
                            start = end.minusWeeks(1);
                            break;
                        case ExportTimeType.PREVIOUS_MONTH:
                            // The first of the run's month at midnight is the boundary, so a run
                            // on any day of March covers 1 February 00:00:00 to the last day of
                            // February at 23:59:59.
                            end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
                            start = end.minusMonths(1);
                            end = end.minusSeconds(1);
                            break;
                        case ExportTimeType.LAST_MONTH:
                            // Joda clamps to the last valid day, so a run on 31 March at 10:37
                            // starts on the last day of February at 10:37.
                            start = end.minusMonths(1);
                            break;
                        default:
                            // An unknown code gives an empty range, with start equal to end.
                            start = end;
                    }
                    // The range is sent twice, as EXPORT_START_TIME and EXPORT_END_TIME and as
                    // startDate and endDate under DATE, all in epoch milliseconds.
                    exportDetails.put("EXPORT_START_TIME", start.getMillis());
                    exportDetails.put("EXPORT_END_TIME", end.getMillis());
                    JSONObject date = new JSONObject();
                    date.put("startDate", start.getMillis());
                    date.put("endDate", end.getMillis());
                    exportDetails.put("DATE", date);


                    JSONObject userPersonalizeDetails = PersonalizeUtil.getPersonalizeSettings(userId);
                    // The key is set only when the owner's personalization has TIME_ZONE, and then
                    // as a TimeZone object rather than its id.
                    if (userPersonalizeDetails.has("TIME_ZONE"))
                    {
                        String timeZoneId = userPersonalizeDetails.getString("TIME_ZONE");
                        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                        exportDetails.put("TIME_ZONE", timeZone);
                    }
                    exportDetails.put(ExportConstants.Strings.IS_SCHEDULED, true);
                    Long exportID = (Long) exportRow.get(ExportColumnNameConstants.EXPORT_ID);
                    exportDetails.put(ExportColumnNameConstants.EXPORT_ID, exportID);
                    exportDetails.put("TABLE_NAME", exportRow.get("TABLE_NAME"));
                    // Sets a credential carrying only the owner's user id before the hooks and the
                    // export run.
                    AuthUtil.setUserCredential(new Credential(userId,null, null, null, null, null, null, null, null, null, null));
                    exportDetails.put(ExportConstants.Strings.EXPORT_NAME, exportRow.get("SCHEDULE_DISPLAY_NAME"));
                    exportDetails.put("SCHEDULE_EXPORT_ID", exportID);
                    exportDetails.put("SCHEDULE_EXPORT_DATA", exportDataJSON);
                    exportDetails.put("USER_ID", userId);

                    customizeRequest(exportID,exportDetails);
                    export(userId, exportID, exportDetails);
                }

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Empty, so stopping the task does no cleanup.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Runs the export through ExportHandler with the JVM default locale rather than the owner's.
     * exportID is unused here but passed on for overriding classes.
     */
    public void export(Long userId,Long exportID,JSONObject request) throws Exception {
        ExportHandler.getInstance().export(userId, Locale.getDefault(), request);
    }

    /**
     * Empty hook called just before export, letting a subclass change the fully built request in
     * place.
     */
    protected void customizeRequest(Long exportID, JSONObject request) {

    }
}
