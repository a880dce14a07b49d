/*
 * Reads and writes the task engine's schedule tables (Schedule, Periodic, Calendar, Task_Input,
 * Default_Task_Input and Scheduled_Task) and converts between those rows and the JSON schedule
 * properties the rest of the server exchanges. populateScheduleTables turns a JSON description
 * into rows, shifting clock times from the user's time zone to the server's default zone.
 * toScheduleDetails, getCustomizedScheduleTime and getScheduleTimeByTimeZone read the rows back as
 * user-zone JSON or localized text. The remaining helpers flip ADMIN_STATUS on schedules (singly,
 * or in bulk per account along with profile and archive flags), build column metadata for report,
 * audit, alert and monitor grids, and decode stored task parameters. The only shared state is the
 * logger and two constant arrays of resource keys.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerUtil {

    /**
     * Used only by the enable, disable and isEnabled helpers; getCustomizedScheduleTime and
     * getColumnDetails log through CommonConstants.logger instead.
     */
    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Resource keys for week-of-month ordinals. getCustomizedScheduleTime indexes this array with
     * the Calendar row's WEEK value minus one, so WEEK 1 reads index 0 and WEEK 5 reads the last
     * key.
     */
    private static String[] weekTypes = new String[]{
        "o365.sch.text.first_week",
        "o365.sch.text.sec_week",
        "o365.sch.text.third_week",
        "o365.sch.text.forth_week",
        "o365.sch.text.last_week"};

    /**
     * Resource keys for month names, indexed by the zero-based month ids that
     * CalendarRowConfig.decodeMonthsMask returns, so id 0 reads the first key and id 11 the last.
     */
    private static String[] months = new String[]{
        "o365.sch_report.jan",
        "o365.sch_report.feb",
        "o365.sch_report.mar",
        "o365.sch_report.apr",
        "o365.sch_report.may",
        "o365.sch_report.jun",
        "o365.sch_report.jul",
        "o365.sch_report.aug",
        "o365.sch_report.sep",
        "o365.sch_report.oct",
        "o365.sch_report.nov",
        "o365.sch_report.dec"
    };

    /**
     * Resolves the schedule id from its name, loads the Scheduled_Task rows for that id and writes
     * ADMIN_STATUS 4 on the first one. enableScheduler writes 3 and isEnabled tests for 3. Any
     * exception is logged at INFO with only its message and then swallowed, so the caller never
     * learns whether the write happened.
     */
    public static void disableScheduler(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
            // An empty result means no task row exists for this schedule, and nothing is written.
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", 4);
                // updateRow only marks the row as changed inside the DataObject; the update call
                // on the next line is what persists it.
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO, "Scheduler Disabled for " + scheduleId);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Counterpart of disableScheduler, using the same lookup but writing ADMIN_STATUS 3, the value
     * that isEnabled and getScheduleTimeByTimeZone treat as enabled. Errors are logged at INFO and
     * swallowed.
     */
    public static void enableScheduler(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", 3);
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO, "Scheduler enabled for " + scheduleId);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Returns true only when a Scheduled_Task row exists for the named schedule and its
     * ADMIN_STATUS equals 3. A missing row returns false, and so does any exception, including one
     * raised while unboxing a null status, because it is caught and logged.
     */
    public static Boolean isEnabled(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("Scheduled_Task");
                return (((Integer) row.get("ADMIN_STATUS")) == 3);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Normalizes a stored schedule into flat fields before the time-zone conversion. It reads the
     * Scheduled_Task row, then the Periodic row or, failing that, the Calendar row, all from a
     * DataObject the caller has already loaded. It writes ENABLED_STATUS, SCHEDULE_FREQUENCY and
     * hour/minute fields into scheduleProps, plus a weekday or date where one applies, and then
     * hands off to the three-argument overload. The DataObject must hold a Scheduled_Task row for
     * SCHEDULE_ID and, when there is no Periodic row, a Calendar row; otherwise the reads
     * dereference null.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, Boolean isDisplay, DataObject dataObject) throws Exception {
        Long scheduledId = scheduleProps.getLong("SCHEDULE_ID");
        Criteria scheduledTaskCrit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduledId, QueryConstants.EQUAL);
        Row scheduledTaskRow = dataObject.getRow("Scheduled_Task", scheduledTaskCrit);
        // ENABLED_STATUS is true only for ADMIN_STATUS 3, the same value the enable helpers write.
        scheduleProps.put("ENABLED_STATUS", ((Integer) scheduledTaskRow.get("ADMIN_STATUS") == 3));
        // HOURLY stays the frequency for every interval-based (Periodic) schedule; only the
        // Calendar branch replaces it.
        String frequency = "HOURLY";
        JSONObject timeProps = new JSONObject();
        Criteria periodicCrit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduledId, QueryConstants.EQUAL);
        Row periodicRow = dataObject.getRow("Periodic", periodicCrit);
        if (periodicRow != null) {  // interval-based schedule
            Long time = (Long) periodicRow.get("TIME_PERIOD");
            String unit = (String) periodicRow.get("UNIT_OF_TIME");
            long minutesTotal = 0;
            // The interval is reduced to whole minutes, and any unit other than seconds or minutes
            // is treated as hours. For example, 90 seconds gives 1 minute (the remainder is
            // truncated), 45 Minutes stays 45, and 3 Hours gives 180.
            if ("seconds".equalsIgnoreCase(unit)) {
                minutesTotal = time / 60;
            } else if ("minutes".equalsIgnoreCase(unit)) {
                minutesTotal = time;
            } else {
                minutesTotal = time * 60;
            }
            // The interval is split into hours and minutes. For example, 90 minutes becomes
            // TIME_OF_DAY 1 and MIN_OF_HOUR 30. Intervals of a day or more give an hour value
            // above 23.
            int hour = (int) (minutesTotal / 60);
            int minute = (int) (minutesTotal % 60);
            timeProps.put("TIME_OF_DAY", hour);
            timeProps.put("MIN_OF_HOUR", minute);
        } else {
            Criteria calendarCrit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduledId, QueryConstants.EQUAL);
            Row calendarRow = dataObject.getRow("Calendar", calendarCrit);
            // The frequency is upper-cased so the WEEKLY and MONTHLY comparisons below and in the
            // overload match values stored as, for example, "Weekly".
            frequency = ((String) calendarRow.get("REPEAT_FREQUENCY")).toUpperCase();
            Long rawTimeOfDay = (Long) calendarRow.get("TIME_OF_DAY");
            String unitOfTime = (String) calendarRow.get("UNIT_OF_TIME");
            // TIME_OF_DAY is stored either in minutes or in whole hours, depending on how
            // populateScheduleTables wrote it. A stored 570 Minutes gives 570, which splits into 9
            // and 30 below; a stored 14 Hours gives 840, which splits into 14 and 0.
            long totalMinutes = "Minutes".equalsIgnoreCase(unitOfTime) ? rawTimeOfDay : "Seconds".equalsIgnoreCase(unitOfTime) ? rawTimeOfDay / 60 : (rawTimeOfDay * 60);
            int hour = (int) (totalMinutes / 60);
            int minute = (int) (totalMinutes % 60);
            timeProps.put("TIME_OF_DAY", hour);
            timeProps.put("MIN_OF_HOUR", minute);
            // Only WEEKLY rows carry a weekday forward, and only MONTHLY rows carry a date (as a
            // string); the other frequencies pass just the hour and minute.
            if ("WEEKLY".equals(frequency)) {
                timeProps.put("DAY_OF_WEEK", calendarRow.get("DAY_OF_WEEK"));
            } else if ("MONTHLY".equals(frequency)) {
                timeProps.put("DATE_OF_MONTH", String.valueOf(calendarRow.get("DATE_OF_MONTH")));
            }
        }
        scheduleProps.put("SCHEDULE_FREQUENCY", frequency);
        // optLong with a default of 0 keeps these keys numeric even if timeProps lacks them.
        scheduleProps.put("TIME_OF_DAY", timeProps.optLong("TIME_OF_DAY", 0L));
        scheduleProps.put("MIN_OF_HOUR", timeProps.optLong("MIN_OF_HOUR", 0L));
        if (timeProps.has("DAY_OF_WEEK")) {
            scheduleProps.put("DAY_OF_WEEK", timeProps.getInt("DAY_OF_WEEK"));
        }
        if (timeProps.has("DATE_OF_MONTH")) {
            scheduleProps.put("DATE_OF_MONTH", timeProps.getString("DATE_OF_MONTH"));
        }
        // The zone shift and display text are produced by the overload, which also reads
        // DAY_OF_WEEK and DATE_OF_MONTH from scheduleProps.
        getScheduleTimeByTimeZone(scheduleProps, userId, isDisplay);
    }

    /**
     * Shifts TIME_OF_DAY and MIN_OF_HOUR in scheduleProps between the server's default zone and
     * the user's personalized zone. It adjusts DAY_OF_WEEK when the shift crosses midnight and
     * then stores a localized SCHEDULE_TIME sentence chosen by SCHEDULE_FREQUENCY. With isDisplay
     * true it converts server time to user time, and with false the reverse. Both zone offsets are
     * taken at the current instant, so the daylight-saving state of today is applied whatever the
     * schedule date.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, Boolean isDisplay) throws Exception {
        // DateFormatSymbols.getWeekdays returns an array indexed by the Calendar constants, with
        // Sunday at index 1, Saturday at index 7 and an empty string at index 0. DAY_OF_WEEK
        // therefore has to lie in 1..7 when it is used as an index below.
        String[] daysOfWeek = new DateFormatSymbols().getWeekdays();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The user's zone id comes from the personalized settings; an id that TimeZone.getTimeZone
        // does not recognize resolves to GMT.
        String userTimeZoneId = (String) PersonalizeHandler.getUserPersonalizedSettings(userId).optString("TIME_ZONE", null);
        int userOffset = TimeZone.getTimeZone(userTimeZoneId).getOffset(cal.getTimeInMillis());
        int serverOffset = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
        // display converts server time to user time, otherwise user time to server time (in minutes)
        int timeDifference = isDisplay ? (userOffset - serverOffset) : (serverOffset - userOffset);
        // The offset difference is converted from milliseconds to minutes. For example, with the
        // user at UTC+5:30 (19,800,000 ms), the server at UTC and isDisplay true, the result is
        // 330.
        timeDifference /= 60000;
        // The day of month is captured before the shift so the code below can tell whether the
        // adjusted time moved to another day.
        int dateBefore = cal.get(Calendar.DATE);
        cal.set(Calendar.HOUR_OF_DAY, (int) scheduleProps.optInt("TIME_OF_DAY"));
        cal.set(Calendar.MINUTE, (int) scheduleProps.optInt("MIN_OF_HOUR"));
        cal.set(Calendar.SECOND, 0);
        // The stored time is applied to today and then shifted in whole hours and leftover
        // minutes. With 20:00 and 330 minutes, this adds 5 hours to reach 01:00 the next day, then
        // 30 minutes to reach 01:30. A difference of -330 splits into -5 hours and -30 minutes,
        // because Java's integer division and remainder keep the sign.
        cal.add(Calendar.HOUR_OF_DAY, timeDifference / 60);
        cal.add(Calendar.MINUTE, timeDifference % 60);
        int dateAfter = cal.get(Calendar.DATE);
        int adjustedHour = cal.get(Calendar.HOUR_OF_DAY);
        int adjustedMinute = cal.get(Calendar.MINUTE);
        scheduleProps.put("TIME_OF_DAY", adjustedHour);
        scheduleProps.put("MIN_OF_HOUR", adjustedMinute);
        int dayOfWeek = scheduleProps.optInt("DAY_OF_WEEK", 0);
        // A DAY_OF_WEEK of 0 or a missing key means there is no weekday to move.
        if (dayOfWeek > 0) {
            // The weekday moves by the change in day of month and then wraps into 1..7. For
            // example, Saturday 7 shifted forward one day gives 8, which wraps to 1 (Sunday);
            // Sunday 1 shifted back gives 0, which wraps to 7.
            int dayShift = dateAfter - dateBefore;
            dayOfWeek += dayShift;
            if (dayOfWeek > 7) {
                dayOfWeek -= 7;
            }
            if (dayOfWeek < 1) {
                dayOfWeek += 7;
            }
            scheduleProps.put("DAY_OF_WEEK", dayOfWeek);
        }
        // A missing SCHEDULE_FREQUENCY is treated as HOURLY, matching the default of the
        // four-argument overload.
        String frequency = scheduleProps.optString("SCHEDULE_FREQUENCY", "HOURLY");
        int dow;
        String dateOfMonth;
        String scheduleTime;
        if ("HOURLY".equals(frequency)) {
            // For hourly schedules, the adjusted hour and minute are passed as plain unpadded
            // numbers.
            scheduleTime = rb.handleGetObject("ads.sch_rep.sch_time.every_hour", new String[]{String.valueOf(adjustedHour), String.valueOf(adjustedMinute)});
        } else if ("DAILY".equals(frequency)) {
            // Daily text formats minutes since midnight through TimeUtil.getHour; for example,
            // 01:30 is passed as 90.
            scheduleTime = rb.handleGetObject("ads.sch_rep.sch_time.everyday_at", new String[]{TimeUtil.getHour(adjustedHour * 60L + adjustedMinute)});
        } else if ("WEEKLY".equals(frequency)) {
            // Weekly schedules require DAY_OF_WEEK, since getInt throws when it is absent. It
            // selects the weekday name in the default locale; for example, 2 gives Monday's name.
            dow = scheduleProps.getInt("DAY_OF_WEEK");
            // The time is zero-padded as HH:mm, so hour 9 and minute 5 give "09:05".
            scheduleTime = rb.handleGetObject("ads.admin.sch_rep.sch_time.everyday_of_week", new String[]{daysOfWeek[dow], String.format("%02d:%02d", adjustedHour, adjustedMinute)});
        } else if ("MONTHLY".equals(frequency)) {
            // The date of month is passed as text, or as an empty string when the key is absent.
            dateOfMonth = scheduleProps.optString("DATE_OF_MONTH");
            scheduleTime = rb.handleGetObject("ads.admin.sch_rep.sch_time.everyday_of_month", new String[]{dateOfMonth, String.format("%02d:%02d", adjustedHour, adjustedMinute)});
        } else {
            // Unrecognized frequencies store an empty SCHEDULE_TIME rather than failing.
            scheduleTime = "";
        }
        scheduleProps.put("SCHEDULE_TIME", scheduleTime);
    }

    /**
     * Sleeps for the given milliseconds and reports whether the full sleep completed. It returns
     * false when InterruptedException or any other exception ends the sleep early. TimeUnit.sleep
     * does nothing for zero or negative values, so those return true at once.
     */
    public static boolean safeSleep(long mills) {
        try {
            TimeUnit.MILLISECONDS.sleep(mills);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates an existing schedule in place. It loads the six schedule tables for SCHEDULE_ID,
     * applies scheduleProps through the two-argument overload and persists everything with one
     * update call. SCHEDULE_ID must be present, because getLong throws otherwise, and its presence
     * also makes the overload treat the schedule as existing rather than new.
     */
    public static void populateScheduleTables(JSONObject scheduleProps) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");
        tables.add("Task_Input");
        tables.add("Default_Task_Input");
        tables.add("Scheduled_Task");
        // Only Schedule is required, so a schedule that lacks any of the other tables still loads
        // and can have those rows added.
        List<String> optionals = new ArrayList<>();
        optionals.add("Calendar");
        optionals.add("Periodic");
        optionals.add("Task_Input");
        optionals.add("Default_Task_Input");
        optionals.add("Scheduled_Task");
        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleProps.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);
        DataObject scheduleDO = CommonUtil.getPersistenceLite().get(tables, optionals, criteria);
        populateScheduleTables(scheduleProps, scheduleDO);
        // Nothing built by the overload reaches the database until this update.
        CommonUtil.getPersistenceLite().update(scheduleDO);
    }

    /**
     * Builds or updates every row of one schedule inside scheduleDO without persisting it; the
     * caller saves. If SCHEDULE_ID is in scheduleProps the existing rows are reused, otherwise new
     * rows are created. Custom run-once, minute and hour schedules get a Periodic row and lose any
     * Calendar row; every other case gets a Calendar row and loses any Periodic row, so exactly
     * one of the two drives the schedule. Task_Input, Scheduled_Task and a CUSTOM_TIME_PERIOD flag
     * in Default_Task_Input follow. The returned Schedule row is where each child row takes its
     * SCHEDULE_ID from.
     */
    public static Row populateScheduleTables(JSONObject scheduleProps, DataObject scheduleDO) throws Exception {
        boolean isOld = scheduleProps.has("SCHEDULE_ID");
        Row scheduleRow = isOld ? scheduleDO.getFirstRow("Schedule") : new Row("Schedule");
        // The name is set only on new schedules, so an update keeps the stored name. Longer names
        // keep their last 150 characters before trimming; for example, a 200-character name keeps
        // characters 50 to 199.
        if (scheduleProps.has("SCHEDULE_NAME") && !isOld) {
            String schName = scheduleProps.optString("SCHEDULE_NAME", null);
            int length = schName.length();
            schName = length > 150 ? schName.substring(length - 150, length) : schName;
            scheduleRow.set("SCHEDULE_NAME", schName.trim());
        }
        if (scheduleProps.has("DESCRIPTION")) {
            String schDesc = scheduleProps.optString("DESCRIPTION", null);
            // Descriptions keep their first 150 characters and, unlike names, are not trimmed.
            schDesc = schDesc.length() > 150 ? schDesc.substring(0, 150) : schDesc;
            scheduleRow.set("DESCRIPTION", schDesc);
        }
        if (isOld) {
            scheduleDO.updateRow(scheduleRow);
        } else {
            scheduleDO.addRow(scheduleRow);
        }
        // The offset between the user's zone and the server's default zone, converted from minutes
        // to milliseconds; 330 minutes becomes 19,800,000. Without USER_ID the offset stays 0 and
        // all input times are taken as server times.
        Long offsetInMillis = 0L;
        if (scheduleProps.has("USER_ID")) {
            Long userId = scheduleProps.getLong("USER_ID");
            offsetInMillis = TimeZoneHandler.getOffsetInMintes(TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone(), TimeZone.getDefault()) * 60L * 1000L;
        }
        // FREQUENCY is required here, since getJSONObject throws when it is absent.
        JSONObject frequency = scheduleProps.getJSONObject("FREQUENCY");
        String repeatType = scheduleProps.optString("REPEAT_TYPE");
        String repeatFrequency = scheduleProps.optString("REPEAT_FREQUENCY", null);
        Long startDate = scheduleProps.optLong("START_DATE", System.currentTimeMillis());
        // cal holds the first run instant: the START_DATE day (or now) at
        // START_DATE_TIME_HR:START_DATE_TIME_MIN, each defaulting to 0, moved by the zone offset.
        // Seconds and milliseconds come from START_DATE. It feeds the Periodic start, the Calendar
        // start dates and the next-run calculation at the end.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("START_DATE_TIME_HR"));
        cal.set(Calendar.MINUTE, scheduleProps.optInt("START_DATE_TIME_MIN"));
        cal.setTimeInMillis(cal.getTimeInMillis() + offsetInMillis);
        // The Periodic path is taken only when FREQUENCY.SERVER_VALUE is CUSTOM (ignoring case)
        // and the schedule either runs once or repeats by MINUTES, HOURLY or HOURS. Every other
        // combination falls through to the Calendar path.
        if ("CUSTOM".equalsIgnoreCase(frequency.optString("SERVER_VALUE"))
                && ("RUN_ONCE".equalsIgnoreCase(repeatType)
                || "MINUTES".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null))
                || "HOURLY".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null))
                || "HOURS".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null)))) {
            Row periodicRow = new Row("Periodic");
            periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
            // The 1-minute default is overwritten in every branch below.
            Long timeOfDay = 1L;
            String unitOfTime = "Minutes";
            // A run-once schedule has END_DATE equal to START_DATE and TIME_PERIOD 0.
            // toScheduleDetails reads the 0 back as RUN_ONCE, and getCustomizedScheduleTime reads
            // the non-null END_DATE as run-once.
            if ("RUN_ONCE".equalsIgnoreCase(repeatType)) {
                periodicRow.set("END_DATE", new Timestamp(cal.getTimeInMillis()));
                timeOfDay = 0L;
            } else if ("MINUTES".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null))) {
                // Minute repeats require REPEAT_VALUE and store it as a count of minutes.
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            } else {
                // HOURLY and HOURS both store REPEAT_VALUE as a count of hours.
                unitOfTime = "Hours";
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            }
            periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            periodicRow.set("TIME_PERIOD", timeOfDay);
            periodicRow.set("UNIT_OF_TIME", unitOfTime);
            // An existing Periodic row is updated with this freshly built row; otherwise the new
            // row is added.
            Row perOld = scheduleDO.getRow("Periodic");
            if (perOld != null) {
                scheduleDO.updateRow(periodicRow);
            } else {
                scheduleDO.addRow(periodicRow);
            }
            // The Calendar row is removed so the schedule is not also driven by calendar rules.
            Row calOld = scheduleDO.getRow("Calendar");
            if (calOld != null) {
                scheduleDO.deleteRow(calOld);
            }
        } else {
            Row calendarRow = new Row("Calendar");
            // REPEAT schedules delegate the encoding of skip counts, weekdays, weeks, months and
            // start dates to CalendarRowConfig and then read the result back as a row.
            if ("REPEAT".equalsIgnoreCase(repeatType)) {
                int[] tempMonths;
                CalendarRowConfig calRowConf = new CalendarRowConfig(calendarRow);
                int repeatValue = scheduleProps.optInt("REPEAT_VALUE", 0);
                // The user enters "every n", which is stored as n-1 skipped periods; for example,
                // every 3 weeks stores skip 2. Values of 0 or below pass through unchanged.
                calRowConf.setSkipFrequency(repeatValue > 0 ? repeatValue - 1 : repeatValue);
                calRowConf.setScheduleType(scheduleProps.optString("REPEAT_FREQUENCY", null));
                // The execution time prefers HOUR_OF_DAY and MIN_OF_HOUR, falling back to the
                // start time. It is shifted by the offset, and only the resulting hour and minute
                // are kept, so 23:00 plus 120 minutes becomes 01:00.
                Calendar executionTimeCal = Calendar.getInstance();
                executionTimeCal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("HOUR_OF_DAY", scheduleProps.optInt("START_DATE_TIME_HR")));
                executionTimeCal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR", scheduleProps.optInt("START_DATE_TIME_MIN")));
                executionTimeCal.setTimeInMillis(executionTimeCal.getTimeInMillis() + offsetInMillis);
                calRowConf.setExecutionTime(executionTimeCal.get(Calendar.HOUR_OF_DAY), executionTimeCal.get(Calendar.MINUTE), 0);
                if ("WEEKLY".equalsIgnoreCase(repeatFrequency)) {
                    // In this path DAY_OF_WEEK must be a JSON array string such as "[2,4]", one
                    // entry per weekday.
                    JSONArray daysOfWeek = new JSONArray(scheduleProps.optString("DAY_OF_WEEK", null));
                    int[] tempDayOfWeek = new int[daysOfWeek.length()];
                    for (int i = 0; i < daysOfWeek.length(); i++) {
                        tempDayOfWeek[i] = daysOfWeek.getInt(i);
                    }
                    calRowConf.setDaysOfWeek(tempDayOfWeek);
                    calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                    // Weekly schedules reset the start date and the execution time from cal,
                    // replacing the execution time set above. TIME_OF_DAY is rewritten again after
                    // toCalendarRow.
                    calRowConf.setExecutionTime(cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                } else if ("MONTHLY".equalsIgnoreCase(repeatFrequency)) {
                    // DATE selects a fixed day of month. Anything else selects the nth weekday,
                    // where WEEK defaults to 1 and DAY_IN_WEEK is required.
                    if ("DATE".equalsIgnoreCase(scheduleProps.optString("WEEK_OR_DATE", null))) {
                        calRowConf.setDates(new int[]{scheduleProps.getInt("DATE_OF_MONTH")});
                    } else {
                        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK", 1)});
                        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                    }
                    // Monthly schedules take only the month and year of the start.
                    calRowConf.setStartDateForMonthlySchedule(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                } else if ("YEARLY".equalsIgnoreCase(repeatFrequency)) {
                    // MONTH_OF_YEAR arrives as one-based month numbers and is stored zero-based,
                    // so [1,12] becomes [0,11]. toScheduleDetails adds the 1 back.
                    JSONArray monthofyr = new JSONArray(scheduleProps.optString("MONTH_OF_YEAR", null));
                    tempMonths = new int[monthofyr.length()];
                    for (int i = 0; i < monthofyr.length(); i++) {
                        tempMonths[i] = monthofyr.getInt(i) - 1;
                    }
                    calRowConf.setMonths(tempMonths);
                    if ("DATE".equalsIgnoreCase(scheduleProps.optString("WEEK_OR_DATE", null))) {
                        calRowConf.setDates(new int[]{scheduleProps.getInt("DATE_OF_MONTH")});
                    } else {
                        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK", 1)});
                        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                    }
                    // Yearly schedules take only the start year.
                    calRowConf.setStartDateForYearlySchedule(cal.get(Calendar.YEAR));
                } else {
                    // All other repeat frequencies, such as daily, take the full start date.
                    calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                }
                // After the config is turned into a row, TIME_OF_DAY is overwritten with the
                // shifted start time in minutes. For example, 09:30 with zero offset stores 570
                // Minutes.
                calendarRow = calRowConf.toCalendarRow();
                Calendar timeOfDayCal = Calendar.getInstance();
                timeOfDayCal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("START_DATE_TIME_HR"));
                timeOfDayCal.set(Calendar.MINUTE, scheduleProps.optInt("START_DATE_TIME_MIN"));
                timeOfDayCal.setTimeInMillis(timeOfDayCal.getTimeInMillis() + offsetInMillis);
                calendarRow.set("TIME_OF_DAY", timeOfDayCal.get(Calendar.HOUR_OF_DAY) * 60 + Long.valueOf(timeOfDayCal.get(Calendar.MINUTE)));
                calendarRow.set("UNIT_OF_TIME", "Minutes");
            } else {
                // Non-repeating calendar schedules (daily, weekly or monthly presets) are built by
                // hand. HOUR_OF_DAY defaults to 1 and MIN_OF_HOUR to 0 before the offset is
                // applied.
                Long minOfHour;
                Long timeOfDay;
                String unitOfTime;
                Calendar timeOfDayCal = Calendar.getInstance();
                timeOfDayCal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("HOUR_OF_DAY", 1));
                timeOfDayCal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR"));
                timeOfDayCal.setTimeInMillis(timeOfDayCal.getTimeInMillis() + offsetInMillis);
                timeOfDay = Long.valueOf(timeOfDayCal.get(Calendar.HOUR_OF_DAY));
                minOfHour = Long.valueOf(timeOfDayCal.get(Calendar.MINUTE));
                // Whole hours are stored in hours and anything else in minutes: 14:00 stores 14
                // Hours, while 14:15 stores 855 Minutes. Both readers of this row handle either
                // unit.
                unitOfTime = "Hours";
                if (minOfHour != 0) {
                    timeOfDay = (timeOfDay * 60) + minOfHour;
                    unitOfTime = "Minutes";
                }
                calendarRow = new Row("Calendar");
                calendarRow.set("TIME_OF_DAY", timeOfDay);
                calendarRow.set("UNIT_OF_TIME", unitOfTime);
                // repeatFrequency must be non-null in this branch. Any value other than daily,
                // weekly or monthly leaves REPEAT_FREQUENCY unset. Weekly presets store a single
                // DAY_IN_WEEK value in the DAY_OF_WEEK column.
                if (repeatFrequency.equalsIgnoreCase("Daily")) {
                    calendarRow.set("REPEAT_FREQUENCY", "Daily");
                } else if (repeatFrequency.equalsIgnoreCase("Weekly")) {
                    calendarRow.set("REPEAT_FREQUENCY", "Weekly");
                    calendarRow.set("DAY_OF_WEEK", scheduleProps.getInt("DAY_IN_WEEK"));
                } else if (repeatFrequency.equalsIgnoreCase("Monthly")) {
                    calendarRow.set("REPEAT_FREQUENCY", "Monthly");
                    calendarRow.set("DATE_OF_MONTH", scheduleProps.getInt("DATE_OF_MONTH"));
                }
            }
            calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            // Mirrors the Periodic branch: an existing Calendar row is updated, or else a new one
            // is added, and any Periodic row is then deleted.
            Row calOld = scheduleDO.getRow("Calendar");
            if (calOld != null) {
                scheduleDO.updateRow(calendarRow);
            } else {
                scheduleDO.addRow(calendarRow);
            }
            Row perOld = scheduleDO.getRow("Periodic");
            if (perOld != null) {
                scheduleDO.deleteRow(perOld);
            }
        }
        String taskName = scheduleProps.optString("TASK_NAME", null);
        // The task id is looked up by TASK_NAME through the framework class with the same simple
        // name in another package.
        Long taskId = com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.getTaskId(taskName);
        // Updating an existing schedule reuses its first Task_Input row, which must already exist.
        Row taskInputRow = isOld ? scheduleDO.getFirstRow("Task_Input") : new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskInputRow.set("TASK_ID", taskId);
        // The next run time is computed from scheduleDO starting at cal. This must stay after the
        // Periodic or Calendar row is placed, because the calculation reads whichever row is
        // present.
        long time = ScheduleUtil.calculateNextScheduleTime(scheduleDO, cal.getTimeInMillis(), false);
        taskInputRow.set("SCHEDULE_TIME", new Timestamp(time));

        Row taskRow = isOld ? scheduleDO.getFirstRow("Scheduled_Task") : new Row("Scheduled_Task");
        taskRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskRow.set("AUDIT_FLAG", true);
        // Every save writes ADMIN_STATUS 3, so saving a previously disabled schedule enables it
        // again. Missed runs are skipped unless SKIP_MISSED_SCHEDULE is false.
        taskRow.set("ADMIN_STATUS", 3);
        taskRow.set("TASK_ID", taskId);
        taskRow.set("TRANSACTION_TIME", -1);
        taskRow.set("SKIP_MISSED_SCHEDULE", scheduleProps.optBoolean("SKIP_MISSED_SCHEDULE", true));
        if (isOld) {
            scheduleDO.updateRow(taskInputRow);
            scheduleDO.updateRow(taskRow);
        } else {
            scheduleDO.addRow(taskInputRow);
            scheduleDO.addRow(taskRow);
        }
        // Selects the CUSTOM_TIME_PERIOD variable among the schedule's Default_Task_Input rows.
        Criteria criteria
                = new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "CUSTOM_TIME_PERIOD", QueryConstants.EQUAL);
        // The stored flag row is reused only when an existing schedule already has one; otherwise
        // a new row is built.
        Row defaultTaskInputRow = isOld ? (scheduleDO.getRow("Default_Task_Input", criteria) != null
                ? scheduleDO.getRow("Default_Task_Input", criteria)
                : new Row("Default_Task_Input")) : new Row("Default_Task_Input");
        defaultTaskInputRow.set("VARIABLE_NAME", "CUSTOM_TIME_PERIOD");
        // The flag is "true" only when FREQUENCY.SERVER_VALUE equals "CUSTOM" exactly. This
        // comparison is case-sensitive, whereas the Periodic branch test above ignores case. Both
        // readers treat "true" as a custom time period.
        if (scheduleProps.has("FREQUENCY") && scheduleProps.getJSONObject("FREQUENCY").has("SERVER_VALUE")
                && scheduleProps.getJSONObject("FREQUENCY").getString("SERVER_VALUE").equals("CUSTOM")) {
            defaultTaskInputRow.set("VARIABLE_VALUE", "true");
        } else {
            defaultTaskInputRow.set("VARIABLE_VALUE", "false");
        }
        // A reused row that already has an INSTANCE_ID is updated. Otherwise the new row is tied
        // to the Task_Input row's INSTANCE_ID and added.
        if (isOld && defaultTaskInputRow.get("INSTANCE_ID") != null) {
            scheduleDO.updateRow(defaultTaskInputRow);
        } else {
            defaultTaskInputRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
            scheduleDO.addRow(defaultTaskInputRow);
        }
        return scheduleRow;
    }

    /**
     * Returns a localized sentence describing a stored schedule, or "-" when the schedule is not
     * found, no phrase is matched or anything throws. The Calendar row chooses a phrase first, and
     * a Periodic row, when present, replaces that choice. startFrom is shown as the start date,
     * and times are rendered through the caller's formats and bundle.
     */
    public static String getCustomizedScheduleTime(Long scheduleId, Long startFrom, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, com.calvodex.ads.fw.i18n.ADSResourceBundle rb) {
        String configuredScheduleTime = "-";
        try {
            List<String> tables = new ArrayList<>();
            tables.add("Schedule");
            tables.add("Periodic");
            tables.add("Calendar");
            tables.add("Task_Input");
            tables.add("Default_Task_Input");
            tables.add("Scheduled_Task");
            List<String> optionals = new ArrayList<>();
            optionals.add("Calendar");
            optionals.add("Periodic");
            optionals.add("Task_Input");
            optionals.add("Default_Task_Input");
            optionals.add("Scheduled_Task");
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, criteria);
            if (!dObj.isEmpty()) {
                String key = null;
                String[] values = null;
                Row calendarRow = dObj.getRow("Calendar");
                if (calendarRow != null) {
                    Calendar repeatTimeCal = Calendar.getInstance();
                    // Decodes TIME_OF_DAY in the unit populateScheduleTables stored it in: 855
                    // Minutes becomes 14:15, while 14 in hours becomes 14:00.
                    if ("Minutes".equalsIgnoreCase((String) calendarRow.get("UNIT_OF_TIME"))) {
                        int timeOfDay = ((Long) calendarRow.get("TIME_OF_DAY")).intValue();
                        repeatTimeCal.set(Calendar.HOUR_OF_DAY, timeOfDay / 60);
                        repeatTimeCal.set(Calendar.MINUTE, timeOfDay % 60);
                        repeatTimeCal.set(Calendar.SECOND, 0);
                    } else {
                        int timeOfDay = ((Long) calendarRow.get("TIME_OF_DAY")).intValue();
                        repeatTimeCal.set(Calendar.HOUR_OF_DAY, timeOfDay);
                        repeatTimeCal.set(Calendar.MINUTE, 0);
                        repeatTimeCal.set(Calendar.SECOND, 0);
                    }
                    String repeatTime = timeFormat.format(repeatTimeCal.getTimeInMillis());
                    String startDate = dateFormat.format(startFrom);
                    // The frequency is upper-cased for the comparisons below, and the skip count
                    // becomes the "every n" value shown to the user as skip + 1.
                    String repeatFrequency = ((String) calendarRow.get("REPEAT_FREQUENCY")).toUpperCase();
                    int skipFrequency = (int) calendarRow.get("SKIP_FREQUENCY");
                    // The month mask is decoded to zero-based ids that index the months keys, and
                    // the names are joined with commas, such as "Jan,Jul" in English.
                    int[] selectedMonthIds = CalendarRowConfig.decodeMonthsMask(Integer.parseInt(calendarRow.get("MONTH_OF_YEAR").toString()));
                    String selectedMonths = "";
                    if (selectedMonthIds != null) {
                        for (int i = 0; i < selectedMonthIds.length; i++) {
                            if (i != 0) {
                                selectedMonths += ",";
                            }
                            selectedMonths += rb.getString(months[selectedMonthIds[i]]);
                        }
                    }
                    // Decoded weekday ids are one-based, hence the minus one when indexing the
                    // framework's days key array.
                    int[] selectedWeekIds = CalendarRowConfig.decodeDaysOfWeekMask((int) calendarRow.get("DAY_OF_WEEK"));
                    String selectedWeeks = "";
                    if (selectedWeekIds != null) {
                        for (int i = 0; i < selectedWeekIds.length; i++) {
                            if (i != 0) {
                                selectedWeeks += ",";
                            }
                            selectedWeeks += rb.getString(com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.days[selectedWeekIds[i] - 1]);
                        }
                    }
                    // The custom flag is read from the first Default_Task_Input row only.
                    boolean isCustomTimePeriod = false;
                    if (dObj.containsTable("Default_Task_Input")) {
                        Row defaultTaskInputRow = dObj.getRow("Default_Task_Input");
                        if (defaultTaskInputRow != null && (String) defaultTaskInputRow.get("VARIABLE_NAME") != null && (String) defaultTaskInputRow.get("VARIABLE_VALUE") != null) {
                            isCustomTimePeriod = ((String) defaultTaskInputRow.get("VARIABLE_NAME")).equals("CUSTOM_TIME_PERIOD") && ((String) defaultTaskInputRow.get("VARIABLE_VALUE")).equals("true");
                        }
                    }
                    // A schedule counts as a plain preset only when it skips no periods,
                    // YEAR_OF_DECADE is -1 and the custom flag is off. Presets get short phrases
                    // without the interval or start date.
                    boolean isDefault = (calendarRow.get("SKIP_FREQUENCY").equals(0) && calendarRow.get("YEAR_OF_DECADE").equals(-1)) && !isCustomTimePeriod;
                    int repeatValue = skipFrequency + 1;
                    if ("DAILY".equalsIgnoreCase(repeatFrequency)) {
                        if (isDefault) {
                            key = "o365.admin.sch.daily";
                            values = new String[]{repeatTime};
                        } else {
                            key = "o365.admin.sch.daily_repeat";
                            values = new String[]{String.valueOf(repeatValue), startDate, repeatTime};
                        }
                    } else if ("WEEKLY".equalsIgnoreCase(repeatFrequency)) {
                        if (isDefault) {
                            key = "o365.admin.sch.weekly";
                            values = new String[]{selectedWeeks, repeatTime};
                        } else {
                            key = "o365.admin.sch.weekly_repeat";
                            values = new String[]{String.valueOf(repeatValue), selectedWeeks, startDate, repeatTime};
                        }
                    } else if ("MONTHLY".equalsIgnoreCase(repeatFrequency)) {
                        if (isDefault) {
                            key = "o365.admin.sch.monthly";
                            values = new String[]{String.valueOf(calendarRow.get("DATE_OF_MONTH")), repeatTime};
                        } else if (((Long) calendarRow.get("WEEK")).intValue() == -1) {
                            key = "o365.admin.sch.monthly_repeat_type_1";
                            values = new String[]{String.valueOf(repeatValue), String.valueOf(calendarRow.get("DATE_OF_MONTH")), startDate, repeatTime};
                        } else {
                            key = "o365.admin.sch.monthly_repeat_type_2";
                            values = new String[]{String.valueOf(repeatValue), rb.getString(weekTypes[((Long) calendarRow.get("WEEK")).intValue() - 1]), selectedWeeks, startDate, repeatTime};
                        }
                    } else if ("YEARLY".equalsIgnoreCase(repeatFrequency)) {
                        // Yearly schedules always use a repeat phrase, chosen by the same WEEK -1
                        // test.
                        if (((Long) calendarRow.get("WEEK")).intValue() == -1) {
                            key = "o365.admin.sch.yearly_repeat_type_1";
                            values = new String[]{String.valueOf(repeatValue), selectedMonths, String.valueOf(calendarRow.get("DATE_OF_MONTH")), startDate, repeatTime};
                        } else {
                            key = "o365.admin.sch.yearly_repeat_type_2";
                            values = new String[]{String.valueOf(repeatValue), selectedMonths, rb.getString(weekTypes[((Long) calendarRow.get("WEEK")).intValue() - 1]), selectedWeeks, startDate, repeatTime};
                        }
                    }
                }
                // A Periodic row replaces whatever phrase the Calendar row chose.
                Row periodicRow = dObj.getRow("Periodic");
                if (periodicRow != null) {
                    String unitOfTime = (String) periodicRow.get("UNIT_OF_TIME");
                    Timestamp startTime = (Timestamp) periodicRow.get("START_DATE");
                    // The start is shown as date pattern, a space, then time pattern, in the
                    // bundle's locale and the time format's zone.
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern(), rb.getLocale());
                    dateTimeFormat.setTimeZone(timeFormat.getTimeZone());
                    String fromTime = dateTimeFormat.format(startTime.getTime());
                    // A null END_DATE means a repeating interval; a set END_DATE means a run-once
                    // schedule.
                    if (periodicRow.get("END_DATE") == null) {
                        if ("Minutes".equalsIgnoreCase(unitOfTime)) {
                            key = "o365.admin.sch.every_min";
                            values = new String[]{String.valueOf(periodicRow.get("TIME_PERIOD")), fromTime};
                        } else {
                            key = "o365.admin.sch.every_hour";
                            values = new String[]{String.valueOf(periodicRow.get("TIME_PERIOD")), fromTime};
                        }
                    } else {
                        key = "o365.admin.sch.run_once";
                        values = new String[]{fromTime};
                    }
                }
                // When no phrase was chosen, for example for an unrecognized frequency, the result
                // stays "-".
                if (key != null) {
                    configuredScheduleTime = rb.handleGetObject(key, values);
                }
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        return configuredScheduleTime;
    }

    /**
     * Loads the Schedule row with its optional Periodic and Calendar rows and converts them for
     * the user. Default_Task_Input is not loaded, so the custom-flag test in the converter always
     * finds it false on this path.
     */
    public static JSONObject toScheduleDetails(Long scheduleId, Long userId) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");
        List<String> optionals = new ArrayList<>();
        optionals.add("Calendar");
        optionals.add("Periodic");
        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, criteria);
        return toScheduleDetails(dObj, userId, null);
    }

    /**
     * Same conversion without a start date override.
     */
    public static JSONObject toScheduleDetails(DataObject dObj, Long userId) throws Exception {
        return toScheduleDetails(dObj, userId, null);
    }

    /**
     * Inverse of populateScheduleTables: turns stored server-zone rows into the user-zone JSON
     * keys that populateScheduleTables reads, so the result can be edited and saved again. The
     * offset is computed with the zone arguments in the reverse order from populateScheduleTables,
     * and it is 0 when userId is null.
     */
    public static JSONObject toScheduleDetails(DataObject dObj, Long userId, Long startFrom) throws Exception {
        final JSONObject scheduler = new JSONObject();
        final long offsetInMillis = userId == null ? 0 : TimeZoneHandler.getOffsetInMintes(TimeZone.getDefault(), TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone()) * 60L * 1000L;
        // The loaded DataObject must contain a Schedule row, whose id selects the Periodic row.
        Row r = dObj.getFirstRow("Schedule");
        final Row o365PeriodicRow = dObj.getRow("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), QueryConstants.EQUAL));
        if (o365PeriodicRow != null) {
            final Date timestamp = (Date) o365PeriodicRow.get("START_DATE");
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(timestamp);
            // The stored start instant is shifted into the user's zone before its hour and minute
            // are read.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + offsetInMillis);
            scheduler.put("START_DATE_TIME_HR", calendar.get(Calendar.HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN", calendar.get(Calendar.MINUTE));
            scheduler.put("START_DATE", calendar.getTimeInMillis());
            // TIME_PERIOD 0 is how populateScheduleTables marks run-once schedules.
            if ((Long) o365PeriodicRow.get("TIME_PERIOD") == 0) {
                scheduler.put("REPEAT_TYPE", "RUN_ONCE");
            } else {
                scheduler.put("REPEAT_TYPE", "REPEAT");
            }
            JSONObject freq = new JSONObject();
            freq.put("SERVER_VALUE", "CUSTOM");
            scheduler.put("SCHEDULE_FREQUENCY", "CUSTOM");
            freq.put("CLIENT_VALUE", "o365.common.text.custom");
            scheduler.put("FREQUENCY", freq);
            // Both SKIP_FREQUENCY and REPEAT_VALUE carry the raw interval. REPEAT_FREQUENCY
            // becomes MINUTES or HOURS, which the Periodic test in populateScheduleTables accepts.
            scheduler.put("SKIP_FREQUENCY", o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_VALUE", o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_FREQUENCY", ((String) o365PeriodicRow.get("UNIT_OF_TIME")).toUpperCase());
        }

        // When a Calendar row exists, its values overwrite any keys set from a Periodic row.
        final Row o365CalendarRow = dObj.getRow("Calendar");
        if (o365CalendarRow != null) {
            scheduler.put("REPEAT_FREQUENCY", ((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
            final int[] daysOfWeek = CalendarRowConfig.decodeDaysOfWeekMask((int) o365CalendarRow.get("DAY_OF_WEEK"));
            final int[] monthList = CalendarRowConfig.decodeMonthsMask(Integer.parseInt(o365CalendarRow.get("MONTH_OF_YEAR").toString()));
            // Skip 0 first marks the schedule RUN_ONCE; the non-preset branch below then forces
            // REPEAT.
            if ((int) o365CalendarRow.get("SKIP_FREQUENCY") == 0) {
                scheduler.put("REPEAT_TYPE", "RUN_ONCE");
            } else {
                scheduler.put("REPEAT_TYPE", "REPEAT");
            }
            boolean isCustomTimePeriod = false;
            if (dObj.containsTable("Default_Task_Input")) {
                Row defaultTaskInputRow = dObj.getRow("Default_Task_Input");
                if (defaultTaskInputRow != null && (String) defaultTaskInputRow.get("VARIABLE_NAME") != null && (String) defaultTaskInputRow.get("VARIABLE_VALUE") != null) {
                    isCustomTimePeriod = ((String) defaultTaskInputRow.get("VARIABLE_NAME")).equals("CUSTOM_TIME_PERIOD") && ((String) defaultTaskInputRow.get("VARIABLE_VALUE")).equals("true");
                }
            }
            // Uses the same preset test as getCustomizedScheduleTime. Presets report the frequency
            // name itself as FREQUENCY.SERVER_VALUE, while everything else reports CUSTOM with its
            // client label key.
            if (o365CalendarRow.get("SKIP_FREQUENCY").equals(0) && !isCustomTimePeriod && (o365CalendarRow.get("YEAR_OF_DECADE").equals(-1))) {
                JSONObject freq = new JSONObject();
                freq.put("SERVER_VALUE", ((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
                scheduler.put("FREQUENCY", freq);
                scheduler.put("SCHEDULE_FREQUENCY", ((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());
            } else {
                JSONObject freq = new JSONObject();
                freq.put("SERVER_VALUE", "CUSTOM");
                scheduler.put("SCHEDULE_FREQUENCY", "CUSTOM");
                freq.put("CLIENT_VALUE", "o365.common.text.custom");
                scheduler.put("FREQUENCY", freq);
                scheduler.put("REPEAT_TYPE", "REPEAT");
            }
            // TIME_OF_DAY is decoded by unit as in getCustomizedScheduleTime and shifted into the
            // user's zone.
            if ("Minutes".equalsIgnoreCase((String) o365CalendarRow.get("UNIT_OF_TIME"))) {
                final Long mins = (Long) o365CalendarRow.get("TIME_OF_DAY");
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, mins.intValue() / 60);
                cal.set(Calendar.MINUTE, mins.intValue() % 60);
                cal.set(Calendar.SECOND, 0);
                cal.setTimeInMillis(cal.getTimeInMillis() + offsetInMillis);
                scheduler.put("MIN_OF_HOUR", cal.get(Calendar.MINUTE));
                scheduler.put("HOUR_OF_DAY", cal.get(Calendar.HOUR_OF_DAY));
            } else {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, ((Long) o365CalendarRow.get("TIME_OF_DAY")).intValue());
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.setTimeInMillis(cal.getTimeInMillis() + offsetInMillis);
                scheduler.put("HOUR_OF_DAY", cal.get(Calendar.HOUR_OF_DAY));
                scheduler.put("MIN_OF_HOUR", cal.get(Calendar.MINUTE));
            }
            // Weekly rows list every decoded weekday and copy the first into DAY_IN_WEEK, so at
            // least one weekday must be encoded.
            if ("WEEKLY".equalsIgnoreCase(scheduler.optString("REPEAT_FREQUENCY", null))) {
                scheduler.put("WEEK_OR_DATE", "date");
                scheduler.put("WEEK", 1);
                JSONArray intList = new JSONArray();
                for (int i : daysOfWeek) {
                    intList.put(i);
                }
                scheduler.put("DAY_OF_WEEK", intList);
                scheduler.put("DAY_IN_WEEK", daysOfWeek[0]);
                scheduler.put("DATE_OF_MONTH", 1);
                scheduler.put("DATE_OF_MONTH", 1);
            } else if ((long) o365CalendarRow.get("WEEK") == -1L) {
                scheduler.put("WEEK_OR_DATE", "date");
                scheduler.put("WEEK", 1);
                scheduler.put("DAY_IN_WEEK", (int) o365CalendarRow.get("DAY_OF_WEEK"));
                scheduler.put("DATE_OF_MONTH", o365CalendarRow.get("DATE_OF_MONTH"));
            } else {
                // Week-based rules report the stored WEEK and the first decoded weekday,
                // defaulting to 1 when the mask decodes to null.
                scheduler.put("WEEK_OR_DATE", "week");
                scheduler.put("WEEK", o365CalendarRow.get("WEEK"));
                if (daysOfWeek != null) {
                    scheduler.put("DAY_IN_WEEK", daysOfWeek[0]);
                } else {
                    scheduler.put("DAY_IN_WEEK", 1);
                }
                scheduler.put("DAY_OF_WEEK", new JSONArray());
                scheduler.put("DATE_OF_MONTH", 1);
            }

            // The execution time encoded in the row replaces the start hour and minute, after
            // being shifted into the user's zone.
            CalendarRowConfig calendarRowConfig = new CalendarRowConfig(o365CalendarRow);
            final CalendarRowConfig.Time1 time = calendarRowConfig.getExecutionTime();
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, time.hours());
            cal.set(Calendar.MINUTE, time.minutes());
            cal.set(Calendar.SECOND, 0);
            cal.setTimeInMillis(cal.getTimeInMillis() + offsetInMillis);
            scheduler.put("START_DATE_TIME_HR", cal.get(Calendar.HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN", cal.get(Calendar.MINUTE));
            // Undoes the minus one applied when saving: skip 2 reports REPEAT_VALUE 3.
            int repeatValue = (int) o365CalendarRow.get("SKIP_FREQUENCY") + 1;

            scheduler.put("REPEAT_VALUE", repeatValue);
            // Decoded zero-based months are turned back into one-based numbers, so [0,11] becomes
            // [1,12].
            JSONArray months = new JSONArray();
            if (monthList != null && monthList.length > 0) {
                for (int i = 0; i < monthList.length; i++) {
                    months.put(monthList[i] + 1);
                }
            }
            scheduler.put("MONTH_OF_YEAR", months);
            // START_DATE is set from startFrom only when the caller supplies it.
            if (startFrom != null) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startFrom + offsetInMillis);
                scheduler.put("START_DATE", calendar.getTimeInMillis());
            }
        }
        return scheduler;
    }
    
    /**
     * Fills obj with the report's UI components, a SHOW_BY_DEFAULT flag, a
     * HAS_ONLY_CUSTOM_COMPONENTS flag and optional DISABLED_USER and NEVER_LOGGED_ON components.
     * The last two are added only when the report has the block-credential column or the
     * last-logon column.
     */
    public static void setReportUIComponents(Long userId, Long reportId, JSONObject obj) throws Exception {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, true, HDTAuthHandler.getDefaultADSResourceBundle(userId));
        Boolean onlyCustomColumns = false;
        for (int i = 0; i < uiComponents.length(); i++) {
            JSONObject uiComponent = uiComponents.getJSONObject(i);
            String componentType = uiComponent.optString("COMPONENT_TYPE", null);
            // The only-custom flag is set only when a VT_UPN_FILTER component is the sole
            // component and virtual tenants are not supported.
            if (componentType.equalsIgnoreCase("VT_UPN_FILTER") && uiComponents.length() <= 1 && !VirtualTenantsHandler.isVirtualTenantSupported()) {
                onlyCustomColumns = true;
            }
            // The first component of any listed type sets SHOW_BY_DEFAULT and stops the scan.
            // Components after it are not checked for VT_UPN_FILTER.
            if (componentType.equals("DUPLICATE")
                    || componentType.equals("EMPTY")
                    || componentType.equals("LICENSES")
                    || componentType.equals("REPORT_PERIOD")
                    || componentType.equals("STALE_LICENSES")
                    || componentType.equals("COUNT")
                    || componentType.equals("DB_TIME_PERIOD") || componentType.equals("TIME_PERIOD")) {
                obj.put("SHOW_BY_DEFAULT", true);
                break;
            }
        }
        obj.put("HAS_ONLY_CUSTOM_COMPONENTS", onlyCustomColumns);
        Criteria reportCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
        Criteria disaledUserCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), "O365Users", 0);
        disaledUserCriteria = disaledUserCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), "BLOCK_CREDENTIAL", 0));
        Criteria neverLoggedOnCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), "O365MailboxSize", 0);
        neverLoggedOnCriteria = neverLoggedOnCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), "LAST_LOGON_TIME", 0));
        // One query fetches this report's rows matching either column pair; each pair is then
        // checked in memory to decide which extra component to append.
        DataObject dO = CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", reportCriteria.and(disaledUserCriteria.or(neverLoggedOnCriteria)));
        if (!dO.isEmpty()) {
            JSONObject customComponent = null;
            if (dO.getRow("O365ReportColumnDetails", disaledUserCriteria) != null) {
                customComponent = new JSONObject();
                customComponent.put("COMPONENT_TYPE", "DISABLED_USER");
                customComponent.put("COMPONENT_NAME", "DISABLED_USER");
                customComponent.put("DISABLED_USER", true);
                uiComponents.put(customComponent);
            }
            if (dO.getRow("O365ReportColumnDetails", neverLoggedOnCriteria) != null) {
                customComponent = new JSONObject();
                customComponent.put("COMPONENT_TYPE", "NEVER_LOGGED_ON");
                customComponent.put("COMPONENT_NAME", "NEVER_LOGGED_ON");
                customComponent.put("NEVER_LOGGED_ON", true);
                uiComponents.put(customComponent);
            }
        }
        obj.put("UI_COMPONENTS", uiComponents);
    }

    /**
     * Returns one JSON object per visible column for a report id, audit report profile id, alert
     * profiles or monitor report profile id. Each module sets a base table, joins, selected
     * columns and a map from output key to result column. The query runs on a raw RelationalAPI
     * connection, and each dataset row becomes an object with translated display names. Errors are
     * logged and yield whatever objects were built before the failure, and the connection and
     * dataset are closed in every case.
     */
    public static JSONArray getColumnDetails(Long userId, ScheduleConstants.Module module, Long id) {
        String tableName = null;
        JSONObject modifiedColumnsList;
        JSONArray columnDetails = new JSONArray();
        DataSet dataset = null;
        Connection connection = null;
        SelectQuery selectQuery = null;
        try {
            com.calvodex.ads.fw.i18n.ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            List<Column> selectColumnsList = new ArrayList<Column>();

            // Maps each output key to the dataset column that feeds it. Several keys may share one
            // column; for example, CLIENT_VALUE and COLUMN_DISPLAY_NAME both read the display
            // name.
            modifiedColumnsList = new JSONObject();
            Join[] joins = null;
            Criteria criteria = null;
            switch (module) {
                case REPORT:
                    tableName = "O365ReportColumnDetails";
                    selectColumnsList.add(Column.getColumn(tableName, "COLUMN_DISPLAY_NAME"));
                    selectColumnsList.add(Column.getColumn(tableName, "COLUMN_ID"));
                    selectColumnsList.add(Column.getColumn(tableName, "RESULT_TABLE_NAME"));
                    selectColumnsList.add(Column.getColumn(tableName, "RESULT_COLUMN_NAME"));
                    selectColumnsList.add(Column.getColumn(tableName, "COLUMN_DATA_TYPE"));
                    selectColumnsList.add(Column.getColumn(tableName, "IS_MANDATORY"));
                    selectColumnsList.add(Column.getColumn(tableName, "IS_VISIBLE"));
                    selectColumnsList.add(Column.getColumn(tableName, "COLUMN_INDEX"));
                    selectColumnsList.add(Column.getColumn(tableName, "IS_DEFAULT_SORT"));
                    selectColumnsList.add(Column.getColumn(tableName, "IS_SEARCH_COLUMN"));
                    selectColumnsList.add(Column.getColumn(tableName, "SORT_ENABLED"));

                    modifiedColumnsList.put("CLIENT_VALUE", "COLUMN_DISPLAY_NAME");
                    modifiedColumnsList.put("SERVER_VALUE", "COLUMN_ID");
                    modifiedColumnsList.put("TABLE_NAME", "RESULT_TABLE_NAME");
                    modifiedColumnsList.put("COLUMN_NAME", "RESULT_COLUMN_NAME");
                    modifiedColumnsList.put("COLUMN_TYPE", "COLUMN_DATA_TYPE");
                    modifiedColumnsList.put("MANDATORY", "IS_MANDATORY");
                    modifiedColumnsList.put("IS_VISIBLE", "IS_VISIBLE");
                    modifiedColumnsList.put("COLUMN_DISPLAY_NAME", "COLUMN_DISPLAY_NAME");
                    modifiedColumnsList.put("COLUMN_ID", "COLUMN_ID");
                    modifiedColumnsList.put("IS_SORTED", "IS_DEFAULT_SORT");
                    modifiedColumnsList.put("IS_SEARCH_COLUMN", "IS_SEARCH_COLUMN");
                    modifiedColumnsList.put("SORT_ENABLED", "SORT_ENABLED");
                    modifiedColumnsList.put("INDEX", "COLUMN_INDEX");
                    // Report columns are limited to this report and to rows not marked hidden.
                    criteria = new Criteria(Column.getColumn(tableName, "REPORT_ID"), id, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_HIDDEN"), false, QueryConstants.EQUAL));
                    break;
                case AUDIT:
                case ALERT:
                    // Audit starts from the report profile and needs three joins to reach the
                    // column details; alert starts one table later and needs two.
                    if (module == ScheduleConstants.Module.AUDIT) {
                        tableName = "O365ReportProfiles";
                        joins = new Join[3];
                        joins[0] = new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);
                        joins[1] = new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);
                        joins[2] = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                    } else {
                        tableName = "O365ProfileDetails";
                        joins = new Join[2];
                        joins[0] = new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1);
                        joins[1] = new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);
                    }
                    selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
                    selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"));
                    selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"));
                    selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
                    selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"));
                    selectColumnsList.add(Column.getColumn("O365ProfileVsColumns", "IS_MANDATORY"));
                    selectColumnsList.add(Column.getColumn("O365ProfileVsColumns", "IS_VISIBLE"));
                    selectColumnsList.add(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"));
                    selectColumnsList.add(Column.getColumn("O365ProfileVsColumns", "DEFAULT_SORT"));
                    selectColumnsList.add(Column.getColumn("O365ProfileVsColumns", "FILTERABLE"));
                    selectColumnsList.add(Column.getColumn("O365ProfileColumnDetails", "SORT_ENABLED"));

                    modifiedColumnsList.put("CLIENT_VALUE", "COLUMN_DISPLAY_NAME");
                    modifiedColumnsList.put("SERVER_VALUE", "COLUMN_ID");
                    modifiedColumnsList.put("TABLE_NAME", "TABLE_NAME");
                    modifiedColumnsList.put("COLUMN_NAME", "COLUMN_NAME");
                    modifiedColumnsList.put("COLUMN_TYPE", "COLUMN_TYPE");
                    modifiedColumnsList.put("MANDATORY", "IS_MANDATORY");
                    modifiedColumnsList.put("IS_VISIBLE", "IS_VISIBLE");
                    modifiedColumnsList.put("COLUMN_DISPLAY_NAME", "COLUMN_DISPLAY_NAME");
                    modifiedColumnsList.put("COLUMN_ID", "COLUMN_ID");
                    modifiedColumnsList.put("IS_SORTED", "DEFAULT_SORT");
                    modifiedColumnsList.put("IS_SEARCH_COLUMN", "FILTERABLE");
                    modifiedColumnsList.put("SORT_ENABLED", "SORT_ENABLED");
                    modifiedColumnsList.put("INDEX", "COLUMN_INDEX");
                    // Alert queries ignore id and always use the shared all-alerts profile id from
                    // ProfileHandler.
                    criteria = (module == ScheduleConstants.Module.AUDIT)
                            ? new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), id, QueryConstants.EQUAL)
                            : new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), ProfileHandler.allAlertProfileId, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
                    break;
                case MONITOR:
                    tableName = "O365MonitorReportProfiles";
                    joins = new Join[3];
                    joins[0] = new Join("O365MonitorReportProfiles", "O365MonitorProfileDetails", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1);
                    joins[1] = new Join("O365MonitorProfileDetails", "O365MonitorProfileVsColumns", new String[]{"MONITOR_PROFILE_ID"}, new String[]{"MONITOR_PROFILE_ID"}, 1);
                    joins[2] = new Join("O365MonitorProfileVsColumns", "O365MonitorProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1);

                    selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_ID"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "TABLE_NAME"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_TYPE"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_MANDATORY"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_VISIBLE"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "COLUMN_INDEX"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_DEFAULT_SORT"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileVsColumns", "IS_SEARCH_COLUMN"));
                    selectColumnsList.add(Column.getColumn("O365MonitorProfileColumnDetails", "SORT_ENABLED"));

                    modifiedColumnsList.put("CLIENT_VALUE", "COLUMN_DISPLAY_NAME");
                    modifiedColumnsList.put("SERVER_VALUE", "COLUMN_ID");
                    modifiedColumnsList.put("TABLE_NAME", "TABLE_NAME");
                    modifiedColumnsList.put("COLUMN_NAME", "COLUMN_NAME");
                    modifiedColumnsList.put("COLUMN_TYPE", "COLUMN_TYPE");
                    modifiedColumnsList.put("MANDATORY", "IS_MANDATORY");
                    modifiedColumnsList.put("IS_VISIBLE", "IS_VISIBLE");
                    modifiedColumnsList.put("COLUMN_DISPLAY_NAME", "COLUMN_DISPLAY_NAME");
                    modifiedColumnsList.put("COLUMN_ID", "COLUMN_ID");
                    modifiedColumnsList.put("IS_SORTED", "IS_DEFAULT_SORT");
                    modifiedColumnsList.put("IS_SEARCH_COLUMN", "IS_SEARCH_COLUMN");
                    modifiedColumnsList.put("SORT_ENABLED", "SORT_ENABLED");
                    modifiedColumnsList.put("INDEX_COLUMN_INDEX", "SORT_ENABLED");
                    // Monitor columns are limited to the given monitor report profile and to
                    // columns not hidden for it.
                    criteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), id, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, QueryConstants.EQUAL));
                    break;
                default:
                    break;
            }
            selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            if (joins != null) {
                for (int i = 0; i < joins.length; i++) {
                    selectQuery.addJoin(joins[i]);
                }
            }
            selectQuery.addSelectColumns(selectColumnsList);
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(selectQuery, connection);
            while (dataset.next()) {
                JSONObject columnDetail = new JSONObject();
                Iterator columns = modifiedColumnsList.keys();
                while (columns.hasNext()) {
                    String column = (String) columns.next();
                    // Display names are stored as resource keys and are translated through the
                    // user's bundle.
                    if (modifiedColumnsList.optString(column, null).equals("COLUMN_DISPLAY_NAME")) {
                        columnDetail.put(column, rb.getString((String) dataset.getValue(modifiedColumnsList.optString(column, null))));
                    } else if (modifiedColumnsList.optString(column, null).equals("FILTERABLE")) {
                        // FILTERABLE becomes a boolean that is false only when the value equals
                        // the String "0".
                        columnDetail.put(column, !("0".equals(dataset.getValue(modifiedColumnsList.optString(column, null)))));
                    } else {
                        columnDetail.put(column, dataset.getValue(modifiedColumnsList.optString(column, null)));
                    }
                }
                // A default-sort column gets SORT_TYPE desc when its data type is a date column,
                // and asc otherwise.
                if (dataset.getAsBoolean(modifiedColumnsList.optString("IS_SORTED", null))) {
                    columnDetail.put("SORT_TYPE", ColumnDataType.getColumnDataType(dataset.getAsLong(modifiedColumnsList.optString("COLUMN_TYPE", null))).isDateColumn() ? "desc" : "asc");
                }
                columnDetails.put(columnDetail);
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so the pooled connection is always released.
            DBUtil.safeClose(connection, dataset);
        }
        return columnDetails;
    }

    /**
     * Collects PARAM_NAME/PARAM_VALUE rows from paramTable into one JSON object. Values beginning
     * with "{" are parsed as JSON objects, those beginning with "[" as JSON arrays, and all others
     * stay strings. A repeated name keeps the value of the later row, since put replaces. Every
     * value must be a non-null string, because of the casts.
     */
    public static JSONObject getScheduleInputParams(DataObject obj, String paramTable) throws JSONException, DataAccessException {
        JSONObject paramValues = new JSONObject();
        Iterator paramRows = obj.getRows(paramTable);
        while (paramRows.hasNext()) {
            Row paramRow = (Row) paramRows.next();
            String paramName = (String) paramRow.get("PARAM_NAME");
            Object paramValue = paramRow.get("PARAM_VALUE");
            if (((String) paramValue).startsWith("{")) {
                paramValue = new JSONObject((String) paramValue);
            } else if (((String) paramValue).startsWith("[")) {
                paramValue = new JSONArray((String) paramValue);
            }
            paramValues.put(paramName, paramValue);
        }
        return paramValues;
    }

    public static void enableDisableSchedule(Object[] accountIDs, boolean enable) throws Exception {
        LicenseManager.getInstance();
        SelectQuery sq = null;
        Criteria crit = null;
        if (LicenseManager.moduleVsService.containsKey("REPORTS")) {
            sq = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
            sq.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN));
            // Nests the accounts' scheduled-report ids as a subquery, so the update matches
            // Task_Input rows whose SCHEDULE_ID is in that list.
            DerivedColumn scheduleIds = new DerivedColumn("SCHEDULE_REPORT_IDS", (SelectQuery) sq);
            crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN);
        }
        // Task_Input rows are updated first, using only the reports criterion built above.
        UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");
        updateQuery.setCriteria(crit);
        updateQuery.setUpdateColumn("ADMIN_STATUS", enable ? com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE : com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
        CommonUtil.getPersistenceLite().update(updateQuery);
        // When auditing is licensed, the criterion is replaced by one matching Scheduled_Task rows
        // of the accounts' audit schedules.
        if (LicenseManager.moduleVsService.containsKey("AUDIT")) {
            sq = new SelectQueryImpl(Table.getTable("O365AuditConfiguration"));
            sq.addSelectColumn(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN));
            DerivedColumn auditScheduleIds = new DerivedColumn("SCHEDULE_REPORT_IDS", (SelectQuery) sq);
            crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), auditScheduleIds, QueryConstants.IN);
        }
        // The monitor tenant schedules are OR-ed into the current criterion, depending on the
        // monitoring module and the license name and code.
        if (LicenseManager.moduleVsService.containsKey("MONITORING") || !LicenseManager.licenseName.equalsIgnoreCase("Log360") || !LicenseManager.licenseCode.equalsIgnoreCase("F")) {
            sq = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
            sq.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN));
            DerivedColumn schIds = new DerivedColumn("SCHEDULE_REPORT_IDS", (SelectQuery) sq);
            crit = crit.or(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), schIds, QueryConstants.IN));
        }
        // Scheduled_Task rows matching the combined criterion receive the same enable or disable
        // status.
        updateQuery = new UpdateQueryImpl("Scheduled_Task");
        updateQuery.setCriteria(crit);
        updateQuery.setUpdateColumn("ADMIN_STATUS", enable ? com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE : com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
        CommonUtil.getPersistenceLite().update(updateQuery);
        
        // Content-type report profiles of the accounts have their ENABLED flag set to match.
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileConstants.CONTENT_PROFILE, QueryConstants.EQUAL));
        updateQuery = new UpdateQueryImpl("O365ReportProfiles");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ENABLED", enable);
        CommonUtil.getPersistenceLite().update(updateQuery);
        
        // Archive configuration for the accounts is switched the same way.
        c = new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN);
        updateQuery = new UpdateQueryImpl("O365ArchiveConfiguration");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ARCHIVE_ENABLED", enable);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
}
