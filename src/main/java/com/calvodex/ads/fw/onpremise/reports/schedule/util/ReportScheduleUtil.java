/*
 * Helpers for the scheduled report task: copying schedule fields into the export-details JSON,
 * computing the export time window, delegating post-processing to an optional adapter, and writing
 * history rows.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportScheduleUtil {

    public static void populateExportDetails(Row exportRow, JSONObject exportDetails) throws JSONException {
        // LOCALE is stored as a Locale object rather than a tag string, and EXPORT_NAME starts out
        // as the schedule's display name.
        exportDetails.put("ADDITIONAL_PARAMS", (String) exportRow.get("ADDITIONAL_PARAMS"));
        exportDetails.put("EXPORT_TYPE", (String) exportRow.get("EXPORT_FORMAT"));
        exportDetails.put("IS_SCHEDULED", true);
        exportDetails.put("EXPORT_ID", (Long) exportRow.get("EXPORT_ID"));
        exportDetails.put("EXPORT_NAME", (String) exportRow.get("SCHEDULE_DISPLAY_NAME"));
        exportDetails.put("EXPORT_MODULE", "REPORT");
        exportDetails.put("LOCALE", Locale.getDefault());
    }

    /**
     * Returns startTime and endTime in epoch milliseconds; a null exportTimeType throws
     * NullPointerException when the switch unboxes it.
     */
    public static JSONObject getTimeJSON(Long actualScheduleTime, Integer exportTimeType) throws JSONException {
        DateTime start, end;
        JSONObject timeJSON = new JSONObject();

        // Seconds and millis are truncated first, so 14:37:25 becomes 14:37:00 before any
        // rounding; the DateTime uses Joda's default zone, not the user's TIME_ZONE.
        end = new DateTime(actualScheduleTime).withSecondOfMinute(0).withMillisOfSecond(0);
        // Even types take the previous calendar period, odd types the span ending at the schedule time
        switch(exportTimeType) {
            case 0:
                end = end.withMinuteOfHour(0);
                start = end.minusHours(1);
                // For example, firing at 14:37 gives start 13:00:00 and end 13:59:59, a closed
                // one-hour window.
                end = end.minusSeconds(1);
                break;

            case 1:
                // A rolling window: 13:37 to 14:37 for a run at 14:37.
                start = end.minusHours(1);
                break;

            case 2:
                end = end.withHourOfDay(0).withMinuteOfHour(0);
                start = end.minusDays(1);
                // A run at any time of day yields yesterday 00:00:00 to 23:59:59.
                end = end.minusSeconds(1);
                break;

            case 3:
                start = end.minusDays(1);
                break;

            // Steps back six days and moves to that ISO week's Sunday at 00:00 (the latest Sunday,
            // so today on a Sunday), then takes the seven days before it. As in types 0, 2 and
            // 6, end is pulled back one second.
            case 4:
                end = end.minusDays(6).withDayOfWeek(7).withHourOfDay(0).withMinuteOfHour(0);
                start = end.minusDays(7);
                end = end.minusSeconds(1);
                break;

            case 5:
                start = end.minusWeeks(1);
                break;

            case 6:
                // A run in the middle of a month yields the first of the previous month at 00:00
                // to the last second of its final day.
                end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
                start = end.minusMonths(1);
                end = end.minusSeconds(1);
                break;

            case 7:
                start = end.minusMonths(1);
                break;

            default:
                // Unknown types yield a zero-length window, with start equal to end.
                start = end;
                break;
        }

        timeJSON.put("startTime",start.getMillis());
        timeJSON.put("endTime", end.getMillis());

        return timeJSON;
    }

    public static void postProcessExport(JSONObject exportDetails) throws Exception {
        ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
        if (scheduleAdapter != null) {
            scheduleAdapter.postProcessExport(exportDetails);
        }
    }

    /**
     * Writes one ExportScheduleHistory row per attached file, all sharing the same export id and
     * times; an empty list still calls DataAccess.add with an empty data object.
     */
    public static void updateExportHistory(Long exportId, ArrayList<String> attachFiles, Long exportStartTime, Long exportEndTime) throws DataAccessException {
        DataObject dataObject = DataAccess.constructDataObject();
        for(String filePath : attachFiles) {
            Row historyTableRow = new Row("ExportScheduleHistory");
            historyTableRow.set("DOWNLOAD_PATH", filePath);
            historyTableRow.set("EXPORT_ID", exportId);
            historyTableRow.set("EXPORT_START_TIME", exportStartTime);
            historyTableRow.set("EXPORT_END_TIME", exportEndTime);
            dataObject.addRow(historyTableRow);
        }
        DataAccess.add(dataObject);
    }
}
