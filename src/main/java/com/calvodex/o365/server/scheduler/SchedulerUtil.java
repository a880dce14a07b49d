/*
 * Reads and writes the task engine's schedule tables (Schedule, Periodic, Calendar, Task_Input,
 * Scheduled_Task) for report, audit and monitor jobs, and converts between those rows and the JSON
 * property objects the UI exchanges. Saving goes through populateScheduleTables, which turns a
 * JSON schedule into either a Periodic row (run once, every N minutes or hours) or a Calendar row
 * (daily, weekly, monthly, yearly). It then removes the row of the other kind and fills Task_Input
 * and Scheduled_Task with the task id and the next run time. Reading goes the other way:
 * toScheduleDetails rebuilds the JSON from those rows, and getCustomizedScheduleTime renders them
 * as a localized sentence. Times are kept in the server's default zone and shifted by the user's
 * zone offset on the way in and on the way out. Other helpers switch ADMIN_STATUS by schedule name
 * or by account, and build report column metadata from profile tables.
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
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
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

/**
 * Util class for access methods across scheduler tables.
 */
public class SchedulerUtil {

    /**
     * The name-based enable, disable and status helpers log their failures here at INFO and do not
     * rethrow them to the caller.
     */
    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Resource keys for the ordinal week of the month, indexed by the stored WEEK value minus one,
     * so WEEK 1 maps to the first entry and WEEK 5 to the last-week key.
     */
    private static String[] weekTypes =
            {"o365.sch.text.first_week", "o365.sch.text.sec_week", "o365.sch.text.third_week", "o365.sch.text.forth_week", "o365.sch.text.last_week"};


    /**
     * Resource keys for month names, indexed from zero, the same base populateScheduleTables uses
     * when it subtracts one from each user-entered month before storing the mask.
     */
    private static String[] months = {"o365.sch_report.jan", "o365.sch_report.feb", "o365.sch_report.mar", "o365.sch_report.apr", "o365.sch_report.may", "o365.sch_report.jun", "o365.sch_report.jul", "o365.sch_report.aug", "o365.sch_report.sep", "o365.sch_report.oct", "o365.sch_report.nov", "o365.sch_report.dec"};


    /**
     * Looks up the schedule id by name and writes ADMIN_STATUS 4 on its first Scheduled_Task row;
     * isEnabled reports false for any value other than 3. When no row matches nothing changes, and
     * lookup or update errors are only logged, so the caller gets no signal of failure.
     */
    public static void disableScheduler(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", 4);
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
                out.log(Level.INFO, "Scheduler Disabled for " + scheduleId);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Counterpart of disableScheduler: writes ADMIN_STATUS 3, the value isEnabled reads as enabled
     * and populateScheduleTables writes on every save. A missing schedule or a failed lookup
     * leaves the table unchanged and is only logged.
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
     * Returns true only when the schedule's Scheduled_Task row exists and its ADMIN_STATUS equals
     * 3. A missing row and any exception both give false, so a caller cannot tell an absent
     * schedule from a disabled one.
     */
    public static Boolean isEnabled(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("Scheduled_Task");
                // A null ADMIN_STATUS makes the cast-and-unbox throw, and the catch below turns
                // that into false.
                return (((Integer) row.get("ADMIN_STATUS")).intValue() == 3);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return false;

    }

    /**
     * Shifts the TIME_OF_DAY, MIN_OF_HOUR and DAY_OF_WEEK entries of scheduleProps in place
     * between the server's default zone and the user's personalized zone. With isDisplay true a
     * stored server time is moved into the user's zone; with false a user-entered time is moved
     * into the server zone. Both offsets are taken at the current instant, so the shift is the one
     * in force today.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, Boolean isDisplay) throws Exception {
        Long currentTime = System.currentTimeMillis();
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(currentTime));
        // Weekday of today before the hour and minute are replaced; it is compared with the
        // weekday after the shift to detect a crossing of midnight.
        int dateBeforeConvert = cal.get(Calendar.DAY_OF_WEEK);
        // Offset in milliseconds of the user's saved TIME_ZONE setting at the current instant,
        // including any daylight saving then in effect.
        int userOffset = TimeZone.getTimeZone(PersonalizeHandler.getUserPersonalizedSettings(userId).optString("TIME_ZONE", (String) null)).getOffset(currentTime);
        int currentOffset = TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(currentTime);
        // Signed difference in minutes whose direction depends on isDisplay. Example: user at
        // UTC+5:30 (19800000 ms) and server at UTC (0) give +330 for display and -330 for saving.
        int timeDifference = (isDisplay ? userOffset - currentOffset : currentOffset - userOffset) / (60 * 1000);
        // Hour and minute are put on today's date so the Calendar additions below can roll over
        // into the neighbouring day and change DAY_OF_WEEK.
        cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("TIME_OF_DAY"));
        cal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR"));
        cal.set(Calendar.SECOND, 0);
        // Integer division and remainder keep the same sign on both parts, so -330 becomes -5
        // hours and -30 minutes. Example: 02:10 saved by that user becomes 21:10 and then 20:40 on
        // the previous day.
        cal.add(Calendar.HOUR_OF_DAY, timeDifference / 60);
        cal.add(Calendar.MINUTE, timeDifference % 60);
        int dateAfterConvert = cal.get(Calendar.DAY_OF_WEEK);
        scheduleProps.put("TIME_OF_DAY", cal.get(Calendar.HOUR_OF_DAY));
        scheduleProps.put("MIN_OF_HOUR", cal.get(Calendar.MINUTE));
        // Adds the weekday shift from dateBeforeConvert to dateAfterConvert, taken modulo 7, to
        // DAY_OF_WEEK. This keeps the weekday in step with a time conversion that crossed
        // midnight. The comparison uses day of week only, so it relies on the shift staying
        // within one day of today.
        int dayOfWeek = scheduleProps.optInt("DAY_OF_WEEK") + (dateAfterConvert - dateBeforeConvert + 7) % 7;
        // Wraps the sum back into Calendar's 1 to 7 range. Example: a Saturday (7) moved one day
        // forward gives 7 + 1 = 8 and 8 % 7 = 1, Sunday; a Sunday moved one day back adds (-1 + 7)
        // % 7 = 6 and gives 7, Saturday. A missing DAY_OF_WEEK reads as 0, and with no shift that
        // is raised to 7.
        if (dayOfWeek > 7) {
            dayOfWeek = dayOfWeek % 7;
        } else if (dayOfWeek < 1) {
            dayOfWeek = 7 + dayOfWeek;
        }
        scheduleProps.put("DAY_OF_WEEK", dayOfWeek);
    }

    /**
     * Sleeps for the given milliseconds and returns true when the wait ends normally; zero or
     * negative values return true at once. An interrupt returns false, and at that point the
     * thread's interrupted status has been cleared by the sleep.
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
     * Loads the existing rows of one schedule by SCHEDULE_ID, rewrites them through the
     * two-argument overload, and saves the whole DataObject in a single update. scheduleProps must
     * hold SCHEDULE_ID, since getLong throws JSONException otherwise; with that key present the
     * overload edits the loaded Schedule, Task_Input and Scheduled_Task rows instead of adding new
     * ones.
     */
    public static void populateScheduleTables(JSONObject scheduleProps) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("Schedule");
        tables.add("Periodic");
        tables.add("Calendar");
        tables.add("Task_Input");
        tables.add("Scheduled_Task");

        // Every table but Schedule is listed as optional, so the load does not need rows in
        // Calendar, Periodic, Task_Input or Scheduled_Task to return the schedule.
        List<String> optionals = new ArrayList<>();
        optionals.add("Calendar");
        optionals.add("Periodic");
        optionals.add("Task_Input");
        optionals.add("Scheduled_Task");

        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleProps.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);

        DataObject scheduleDO = CommonUtil.getPersistenceLite().get(tables, optionals, criteria);

        populateScheduleTables(scheduleProps, scheduleDO);

        // Writes the adds, updates and deletes that the overload recorded on scheduleDO in one
        // call.
        CommonUtil.getPersistenceLite().update(scheduleDO);
    }

    /**
     * Converting scheduler object to scheduler rows.
     * Scheduler is a value keeping object, the values needs to be saved in db tables.
     *
     * @param scheduleProps Properties of the scheduler
     * @param scheduleDO    DataObject that contains scheduler table rows
     * @return the Schedule row
     */

    public static Row populateScheduleTables(JSONObject scheduleProps, DataObject scheduleDO) throws Exception {

        // A schedule counts as existing exactly when scheduleProps has SCHEDULE_ID; this flag
        // decides for Schedule, Task_Input and Scheduled_Task whether the first row already in
        // scheduleDO is edited or a new row is added. Every other row copies SCHEDULE_ID from
        // scheduleRow, so they all point at the same schedule whether it is new or loaded.
        boolean isOld = scheduleProps.has("SCHEDULE_ID");

        Row scheduleRow = isOld ? scheduleDO.getFirstRow("Schedule") : new Row("Schedule");
        // The name is written only for new schedules, so a SCHEDULE_NAME passed with an existing
        // SCHEDULE_ID leaves the stored name unchanged.
        if (scheduleProps.has("SCHEDULE_NAME") && !isOld) {
            String schName = scheduleProps.optString("SCHEDULE_NAME", (String) null);
            int length = schName.length();
            // Long names keep their last 150 characters, so a 160-character name loses its first
            // 10. Trimming runs after the cut, so the stored name can end up shorter than 150.
            schName = length > 150 ? schName.substring(length - 150, length) : schName;
            scheduleRow.set("SCHEDULE_NAME", schName.trim());
        }

        if (scheduleProps.has("DESCRIPTION")) {
            String schDesc = scheduleProps.optString("DESCRIPTION", null);
            // Descriptions keep their first 150 characters, unlike names, which keep their tail.
            schDesc = schDesc.length() > 150 ? schDesc.substring(0, 150) : schDesc;
            scheduleRow.set("DESCRIPTION", schDesc);
        }

        // The Schedule row is placed in scheduleDO before the dependent rows that copy its
        // SCHEDULE_ID.
        if (isOld) {
            scheduleDO.updateRow(scheduleRow);
        } else {
            scheduleDO.addRow(scheduleRow);
        }

        // Milliseconds added to every user-entered time to express it in the server's default
        // zone, from TimeZoneHandler's minute offset between the user's zone and the default zone;
        // without USER_ID the times are used as given. toScheduleDetails passes the two zones in
        // the opposite order, so a time saved here and read there is shifted back the other way.
        Long offsetInMillis = scheduleProps.has("USER_ID") ? (TimeZoneHandler.getOffsetInMintes(TimeZoneHandler.getSimpleDateFormat(scheduleProps.getLong("USER_ID")).getTimeZone(), TimeZone.getDefault()) * 60L * 1000L) : 0L;

        JSONObject frequency = scheduleProps.getJSONObject("FREQUENCY");
        String repeatType = scheduleProps.optString("REPEAT_TYPE");
        String repeatFrequency = scheduleProps.optString("REPEAT_FREQUENCY", null);
        // START_DATE defaults to now; its date part is kept and the hour and minute come from
        // START_DATE_TIME_HR and START_DATE_TIME_MIN, each 0 when absent. Seconds and milliseconds
        // are not reset, so they carry over from START_DATE or the current clock.
        Long startDate = scheduleProps.optLong("START_DATE", System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("START_DATE_TIME_HR"));
        cal.set(Calendar.MINUTE, scheduleProps.optInt("START_DATE_TIME_MIN"));
        // cal now holds the first run instant in server time; it feeds the Periodic START_DATE,
        // the Calendar start dates and the next-run calculation further down.
        cal.setTimeInMillis(cal.getTimeInMillis() + offsetInMillis);

        // A CUSTOM frequency combined with run-once, MINUTES, HOURLY or HOURS repetition is stored
        // as a Periodic row; every other combination, including custom daily, weekly, monthly and
        // yearly, goes to the Calendar branch.
        if ("CUSTOM".equalsIgnoreCase(frequency.optString("SERVER_VALUE") )&& ("RUN_ONCE".equalsIgnoreCase(repeatType) || "MINUTES".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null)) || "HOURLY".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null)) || "HOURS".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null)))) {

            Row periodicRow = new Row("Periodic");
            periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
            // TIME_PERIOD starts at 1 minute but each branch overwrites it. Run-once stores period
            // 0 with END_DATE equal to START_DATE, the forms toScheduleDetails and
            // getCustomizedScheduleTime test for. Example: MINUTES with REPEAT_VALUE 15 stores 15
            // Minutes, and HOURLY or HOURS with 2 stores 2 Hours.
            Long timeOfDay = 1L;
            String unitOfTime = "Minutes";
            if ("RUN_ONCE".equalsIgnoreCase(repeatType)) {
                periodicRow.set("END_DATE", new Timestamp(cal.getTimeInMillis()));
                timeOfDay = 0L;
            } else if ("MINUTES".equalsIgnoreCase(scheduleProps.optString("REPEAT_FREQUENCY", null))) {
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            } else {
                unitOfTime = "Hours";
                timeOfDay = scheduleProps.getLong("REPEAT_VALUE");
            }

            periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            periodicRow.set("TIME_PERIOD", timeOfDay);
            periodicRow.set("UNIT_OF_TIME", unitOfTime);

            // The freshly built Periodic row goes in by updateRow when scheduleDO already holds
            // one, and by addRow otherwise.
            Row perOld = scheduleDO.getRow("Periodic");
            if (perOld != null) {
                scheduleDO.updateRow(periodicRow);
            } else {
                scheduleDO.addRow(periodicRow);
            }


            // A Calendar row left from an earlier calendar-based setting is deleted, so after
            // saving the schedule carries a Periodic row and no Calendar row.
            Row calOld = scheduleDO.getRow("Calendar");
            if (calOld != null) {
                scheduleDO.deleteRow(calOld);
            }
        } else {
            Row calendarRow = new Row("Calendar");
            // REPEAT rows are built through CalendarRowConfig, which stores the interval as
            // REPEAT_VALUE minus one: every 3 weeks becomes SKIP_FREQUENCY 2, and both readers in
            // this class add one back. A REPEAT_VALUE of 0 or below is stored unchanged.
            if ("REPEAT".equalsIgnoreCase(repeatType)) {
                CalendarRowConfig calRowConf = new CalendarRowConfig(calendarRow);
                int repeatValue = scheduleProps.optInt("REPEAT_VALUE", 0);
                calRowConf.setSkipFrequency(repeatValue > 0 ? repeatValue - 1 : repeatValue);
                calRowConf.setScheduleType(scheduleProps.optString("REPEAT_FREQUENCY", null));

                // The execution time takes HOUR_OF_DAY and MIN_OF_HOUR, falling back to the
                // start-time fields when those keys are missing, shifts it by the same offset as
                // the start date, and fixes seconds at 0.
                Calendar executionTimeCal = Calendar.getInstance();

                executionTimeCal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("HOUR_OF_DAY", scheduleProps.optInt("START_DATE_TIME_HR")));
                executionTimeCal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR", scheduleProps.optInt("START_DATE_TIME_MIN")));
                executionTimeCal.setTimeInMillis(executionTimeCal.getTimeInMillis() + offsetInMillis);
                calRowConf.setExecutionTime(executionTimeCal.get(Calendar.HOUR_OF_DAY), executionTimeCal.get(Calendar.MINUTE), 0);
                if ("WEEKLY".equalsIgnoreCase(repeatFrequency) || "WEEKLY".equalsIgnoreCase(repeatFrequency)) {

                    // DAY_OF_WEEK must hold the text of a JSON array of 1-based day numbers, for
                    // example [2,4], and every listed day is set on the row; toScheduleDetails
                    // returns the same numbers when it decodes the mask.
                    JSONArray daysOfWeek = new JSONArray(scheduleProps.optString("DAY_OF_WEEK", null));
                    int[] tempDayOfWeek = new int[daysOfWeek.length()];
                    for (int i = 0; i < daysOfWeek.length(); i++) {
                        tempDayOfWeek[i] = daysOfWeek.getInt(i);
                    }
                    calRowConf.setDaysOfWeek(tempDayOfWeek);
                    // Weekly and the remaining repeat frequencies start from the full date in cal;
                    // monthly schedules use only its month and year, and yearly schedules only its
                    // year.
                    calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

                } else if ("MONTHLY".equalsIgnoreCase(repeatFrequency) || "MONTHLY".equalsIgnoreCase(repeatFrequency)) {
                    // Monthly runs either on one fixed DATE_OF_MONTH, or, for any other
                    // WEEK_OR_DATE value, on DAY_IN_WEEK of the WEEK-th week of the month, where
                    // WEEK defaults to 1.
                    if ("DATE".equalsIgnoreCase(scheduleProps.optString("WEEK_OR_DATE", null))) {
                        calRowConf.setDates(new int[]{scheduleProps.getInt("DATE_OF_MONTH")});
                    } else {
                        calRowConf.setWeeksOfMonth(new int[]{scheduleProps.optInt("WEEK", 1)});
                        calRowConf.setDaysOfWeek(new int[]{scheduleProps.getInt("DAY_IN_WEEK")});
                    }
                    calRowConf.setStartDateForMonthlySchedule(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                } else if ("YEARLY".equalsIgnoreCase(repeatFrequency) || "YEARLY".equalsIgnoreCase(repeatFrequency)) {
                    // User months are 1-based (1 is January) and are stored 0-based, so [1,12]
                    // becomes [0,11]; toScheduleDetails adds the one back and
                    // getCustomizedScheduleTime indexes the months field directly.
                    JSONArray monthofyr = new JSONArray(scheduleProps.optString("MONTH_OF_YEAR", null));
                    int[] tempMonths = new int[monthofyr.length()];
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
                    calRowConf.setStartDateForYearlySchedule(cal.get(Calendar.YEAR));

                } else {
                    calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                }

                // toCalendarRow replaces the placeholder row; TIME_OF_DAY is then overwritten in
                // total minutes from the start time, not from HOUR_OF_DAY and MIN_OF_HOUR.
                // Example: a 09:30 start with zero offset stores 9 * 60 + 30 = 570 Minutes.
                calendarRow = calRowConf.toCalendarRow();
                Calendar timeOfDayCal = Calendar.getInstance();

                timeOfDayCal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("START_DATE_TIME_HR"));
                timeOfDayCal.set(Calendar.MINUTE, scheduleProps.optInt("START_DATE_TIME_MIN"));
                timeOfDayCal.setTimeInMillis(timeOfDayCal.getTimeInMillis() + offsetInMillis);
                calendarRow.set("TIME_OF_DAY", (long) timeOfDayCal.get(Calendar.HOUR_OF_DAY) * 60 + Long.valueOf(timeOfDayCal.get(Calendar.MINUTE)));
                calendarRow.set("UNIT_OF_TIME", "Minutes");
            } else {

                // Non-repeating calendar schedules (plain daily, weekly or monthly) are built by
                // hand, with HOUR_OF_DAY defaulting to 1. A time on the hour is stored as whole
                // Hours, any other as total Minutes: 14:00 gives 14 Hours and 14:45 gives 14 * 60
                // + 45 = 885 Minutes.
                Calendar timeOfDayCal = Calendar.getInstance();

                timeOfDayCal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("HOUR_OF_DAY", 1));
                timeOfDayCal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR"));
                timeOfDayCal.setTimeInMillis(timeOfDayCal.getTimeInMillis() + offsetInMillis);
                Long timeOfDay = (long) timeOfDayCal.get(Calendar.HOUR_OF_DAY);
                Long minOfHour = (long) timeOfDayCal.get(Calendar.MINUTE);
                String unitOfTime = "Hours";
                if (minOfHour != 0) {
                    timeOfDay = timeOfDay * 60 + minOfHour;
                    unitOfTime = "Minutes";
                }

                calendarRow = new Row("Calendar");
                calendarRow.set("TIME_OF_DAY", timeOfDay);
                calendarRow.set("UNIT_OF_TIME", unitOfTime);
                // Weekly keeps a single DAY_IN_WEEK and monthly a single DATE_OF_MONTH; any other
                // frequency value leaves REPEAT_FREQUENCY unset on the row.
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

            // Both calendar paths attach the row to the schedule and store it, then delete any
            // Periodic row, mirroring the Calendar cleanup in the periodic branch.
            calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));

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

        // The task id for both Task_Input and Scheduled_Task is resolved from TASK_NAME by the
        // framework SchedulerUtil of the same simple name, not by this class.
        String taskName = scheduleProps.optString("TASK_NAME", null);
        Long taskId = com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.getTaskId(taskName);

        Row taskInputRow = isOld ? scheduleDO.getFirstRow("Task_Input") : new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskInputRow.set("TASK_ID", taskId);

        // The next run time is computed from scheduleDO after its Periodic or Calendar row has
        // been set above, with cal as the reference instant.
        long time = ScheduleUtil.calculateNextScheduleTime(scheduleDO, cal.getTimeInMillis(), false);
        taskInputRow.set("SCHEDULE_TIME", new Timestamp(time));

        // Scheduled_Task is written with ADMIN_STATUS 3 and auditing on at every save, so saving a
        // schedule turns it back on even after disableScheduler. SKIP_MISSED_SCHEDULE defaults to
        // true.
        Row taskRow = isOld ? scheduleDO.getFirstRow("Scheduled_Task") : new Row("Scheduled_Task");
        taskRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskRow.set("AUDIT_FLAG", true);
        taskRow.set("ADMIN_STATUS", 3);
        taskRow.set("TASK_ID", taskId);
        taskRow.set("TRANSACTION_TIME", -1);
        taskRow.set("SKIP_MISSED_SCHEDULE", scheduleProps.optBoolean("SKIP_MISSED_SCHEDULE", true));

        // Existing schedules reuse the loaded task rows, so these updates follow the same isOld
        // choice made for the Schedule row.
        if (isOld == true) {
            scheduleDO.updateRow(taskInputRow);
            scheduleDO.updateRow(taskRow);
        } else {
            scheduleDO.addRow(taskInputRow);
            scheduleDO.addRow(taskRow);
        }

        return scheduleRow;
    }

    /**
     * Transforms customized scheduler properties as a plain text.
     */

    public static String getCustomizedScheduleTime(Long scheduleId, Long startFrom, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, ADSResourceBundle rb) {
        // Returns "-" when the schedule is not found, has neither a Calendar nor a Periodic row,
        // has a frequency none of the branches match, or when any step throws; exceptions are
        // logged here, not passed up.
        String configuredScheduleTime = "-";
        try {
            List<String> tables = new ArrayList<>();
            tables.add("Schedule");
            tables.add("Periodic");
            tables.add("Calendar");
            List<String> optionals = new ArrayList<>();
            optionals.add("Calendar");
            optionals.add("Periodic");
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionals, criteria);

            if (!dObj.isEmpty()) {
                String key = null;
                String values[] = null;
                // Calendar text is built first; if a Periodic row also exists, its text wins
                // because key and values are reassigned below.
                Row calendarRow = dObj.getRow("Calendar");
                if (calendarRow != null) {
                    Calendar repeatTimeCal = Calendar.getInstance();
                    // TIME_OF_DAY is total minutes or whole hours according to UNIT_OF_TIME,
                    // matching how populateScheduleTables stores it: 885 Minutes renders as 14:45
                    // and 14 Hours as 14:00. No user offset is added; the zone set on timeFormat
                    // decides how the instant is shown.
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
                    // The start date comes from the caller's startFrom argument, not from the
                    // stored rows.
                    String startDate = dateFormat.format(startFrom);
                    String repeatFrequency = ((String) calendarRow.get("REPEAT_FREQUENCY")).toUpperCase();
                    int skipFrequency = (int) calendarRow.get("SKIP_FREQUENCY");
                    // MONTH_OF_YEAR holds a bit mask; its text form is parsed to an int and
                    // decoded into 0-based month indexes for the months field.
                    int selectedMonthIds[] = CalendarRowConfig.decodeMonthsMask(Integer.parseInt(calendarRow.get("MONTH_OF_YEAR").toString()));
                    String selectedMonths = "";
                    if (selectedMonthIds != null) {
                        for (int i = 0; i < selectedMonthIds.length; i++) {
                            if (i != 0)
                                selectedMonths += ",";
                            selectedMonths += rb.getString(months[selectedMonthIds[i]]);
                        }
                    }
                    // Day numbers decoded from the mask are 1-based, so one is subtracted to index
                    // the framework's days array.
                    int selectedWeekIds[] = CalendarRowConfig.decodeDaysOfWeekMask((int) calendarRow.get("DAY_OF_WEEK"));
                    String selectedWeeks = "";
                    if (selectedWeekIds != null) {
                        for (int i = 0; i < selectedWeekIds.length; i++) {
                            if (i != 0) {
                                selectedWeeks += ",";
                            }
                            selectedWeeks += rb.getString(com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.days[selectedWeekIds[i] - 1]);
                        }
                    }
                    // SKIP_FREQUENCY 0 with YEAR_OF_DECADE -1 selects the short daily, weekly or
                    // monthly text; anything else gets the repeat text with interval and start
                    // date. toScheduleDetails uses the same test to choose between a named
                    // frequency and CUSTOM.
                    boolean isDefault = calendarRow.get("SKIP_FREQUENCY").equals(0) && calendarRow.get("YEAR_OF_DECADE").equals(-1);

                    // The stored skip frequency plus one is the interval shown to the user, so
                    // SKIP_FREQUENCY 2 reads as every 3.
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
                        // Yearly schedules have no short form and always get one of the two repeat
                        // texts.
                        if (((Long) calendarRow.get("WEEK")).intValue() == -1) {
                            key = "o365.admin.sch.yearly_repeat_type_1";
                            values = new String[]{String.valueOf(repeatValue), selectedMonths, String.valueOf(calendarRow.get("DATE_OF_MONTH")), startDate, repeatTime};
                        } else {
                            key = "o365.admin.sch.yearly_repeat_type_2";
                            values = new String[]{String.valueOf(repeatValue), selectedMonths, rb.getString(weekTypes[((Long) calendarRow.get("WEEK")).intValue() - 1]), selectedWeeks, startDate, repeatTime};
                        }
                    }
                }

                // For a Periodic row, a non-null END_DATE means run once; otherwise the text reads
                // every TIME_PERIOD minutes or hours from START_DATE. The date and time patterns
                // are joined with a space and formatted in the bundle's locale and timeFormat's
                // zone.
                Row periodicRow = dObj.getRow("Periodic");
                if (periodicRow != null) {
                    String unitOfTime = (String) periodicRow.get("UNIT_OF_TIME");
                    Timestamp startTime = (Timestamp) periodicRow.get("START_DATE");

                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern(), rb.getLocale());
                    dateTimeFormat.setTimeZone(timeFormat.getTimeZone());
                    String fromTime = dateTimeFormat.format(startTime.getTime());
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

                if (key != null) {
                    // handleGetObject fills values into the resource text found for key.
                    configuredScheduleTime = rb.handleGetObject(key, values);
                }
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        return configuredScheduleTime;
    }

    /**
     * Loads Schedule with its optional Periodic and Calendar rows for one id and converts them
     * with the user's zone shift and no START_DATE override for calendar schedules.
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
     * Converts the rows with no zone shift and no START_DATE override for calendar schedules.
     */
    public static JSONObject toScheduleDetails(DataObject dObj) throws Exception {
        return toScheduleDetails(dObj, null, null);
    }

    /**
     * Rebuilds the JSON form that populateScheduleTables accepts, so the UI can show, edit and
     * save it back. Periodic fields are written first and Calendar fields after, so if both rows
     * exist the Calendar values overwrite shared keys such as REPEAT_FREQUENCY and REPEAT_TYPE.
     * Times are shifted from server time into the user's zone when userId is given.
     */
    public static JSONObject toScheduleDetails(DataObject dObj, Long userId, Long startFrom) throws Exception {
        JSONObject scheduler = new JSONObject();
        // Offset from the default zone to the user's zone, the reverse of the save path, so a time
        // saved and read back by the same user returns to the entered value while the offsets stay
        // the same.
        Long offsetInMillis = userId == null ? 0L : (TimeZoneHandler.getOffsetInMintes(TimeZone.getDefault(), TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone()) * 60L * 1000L);
        Row r = dObj.getFirstRow("Schedule");
        // The Periodic row is picked by this schedule's id, while the Calendar row below is taken
        // without a filter.
        Row o365PeriodicRow = dObj.getRow("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), QueryConstants.EQUAL));

        if (o365PeriodicRow != null) {
            Date timestamp = (Date) o365PeriodicRow.get("START_DATE");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timestamp);
            calendar.setTimeInMillis(calendar.getTimeInMillis() + offsetInMillis);
            scheduler.put("START_DATE_TIME_HR", calendar.get(Calendar.HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN", calendar.get(Calendar.MINUTE));
            scheduler.put("START_DATE", calendar.getTimeInMillis());

            // TIME_PERIOD 0 is the run-once form written on save. The period also fills
            // SKIP_FREQUENCY and REPEAT_VALUE, and the upper-cased unit, MINUTES or HOURS, becomes
            // REPEAT_FREQUENCY, values the save path tests for.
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
            scheduler.put("SKIP_FREQUENCY", o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_VALUE", o365PeriodicRow.get("TIME_PERIOD"));
            scheduler.put("REPEAT_FREQUENCY", ((String) o365PeriodicRow.get("UNIT_OF_TIME")).toUpperCase());

        }


        Row o365CalendarRow = dObj.getRow("Calendar");
        if (o365CalendarRow != null) {

            scheduler.put("REPEAT_FREQUENCY", ((String) o365CalendarRow.get("REPEAT_FREQUENCY")).toUpperCase());

            int daysOfWeek[] = CalendarRowConfig.decodeDaysOfWeekMask((int) o365CalendarRow.get("DAY_OF_WEEK"));
            int monthList[] = CalendarRowConfig.decodeMonthsMask(Integer.parseInt(o365CalendarRow.get("MONTH_OF_YEAR").toString()));

            // SKIP_FREQUENCY 0 is first reported as RUN_ONCE, but the custom branch below sets
            // REPEAT again, so RUN_ONCE survives only for the plain daily, weekly or monthly form.
            if (((int) o365CalendarRow.get("SKIP_FREQUENCY") == 0)) {
                scheduler.put("REPEAT_TYPE", "RUN_ONCE");
            } else {
                scheduler.put("REPEAT_TYPE", "REPEAT");
            }


            // The plain form becomes a named frequency whose SERVER_VALUE is the upper-cased
            // REPEAT_FREQUENCY; every other Calendar row is presented as CUSTOM with its client
            // resource key.
            if (o365CalendarRow.get("SKIP_FREQUENCY").equals(0) && o365CalendarRow.get("YEAR_OF_DECADE").equals(-1)) {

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

            // Turns the stored TIME_OF_DAY back into hour and minute and shifts it into the user's
            // zone. Example: 885 Minutes with a +330-minute offset gives 14:45 plus 5:30, which is
            // 20:15.
            if ("Minutes".equalsIgnoreCase((String) o365CalendarRow.get("UNIT_OF_TIME"))) {
                Long mins = (Long) o365CalendarRow.get("TIME_OF_DAY");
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


            // Weekly schedules return all decoded days in DAY_OF_WEEK and the first of them as
            // DAY_IN_WEEK; the week and date fields get the default 1.
            if ("WEEKLY".equalsIgnoreCase(scheduler.optString("REPEAT_FREQUENCY", null))) {
                scheduler.put("WEEK_OR_DATE", "date");
                scheduler.put("WEEK", 1);
                JSONArray localList = new JSONArray();
                for (int i : daysOfWeek) {
                    localList.put(i);
                }
                scheduler.put("DAY_OF_WEEK", localList);
                scheduler.put("DAY_IN_WEEK", daysOfWeek[0]);
                scheduler.put("DATE_OF_MONTH", 1);
                scheduler.put("DATE_OF_MONTH", 1);
            } else if (((Long) o365CalendarRow.get("WEEK")) == -1) {
                scheduler.put("WEEK_OR_DATE", "date");
                scheduler.put("WEEK", 1);
                scheduler.put("DAY_IN_WEEK", (int) o365CalendarRow.get("DAY_OF_WEEK"));
                scheduler.put("DATE_OF_MONTH", o365CalendarRow.get("DATE_OF_MONTH"));
            } else {
                // A week-of-month schedule returns WEEK as stored and the first decoded weekday,
                // or 1 when the mask decodes to null.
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

            // The execution time saved through CalendarRowConfig is read back, shifted into the
            // user's zone, and returned as the start hour and minute.
            CalendarRowConfig calendarRowConfig = new CalendarRowConfig(o365CalendarRow);


            CalendarRowConfig.Time1 time = calendarRowConfig.getExecutionTime();

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, time.hours());
            cal.set(Calendar.MINUTE, time.minutes());
            cal.set(Calendar.SECOND, 0);
            cal.setTimeInMillis(cal.getTimeInMillis() + offsetInMillis);
            scheduler.put("START_DATE_TIME_HR", cal.get(Calendar.HOUR_OF_DAY));
            scheduler.put("START_DATE_TIME_MIN", cal.get(Calendar.MINUTE));


            // The interval is SKIP_FREQUENCY plus one, undoing the minus one applied on save.
            int repeatValue = (int) o365CalendarRow.get("SKIP_FREQUENCY") + 1;
            scheduler.put("REPEAT_VALUE", repeatValue);

            // This local array shadows the months field; decoded months go from 0-based back to
            // 1-based, so [0,11] becomes [1,12], and a null or empty decode gives an empty array.
            JSONArray months = new JSONArray();
            if (monthList != null && monthList.length > 0) {
                for (int i = 0; i < monthList.length; i++)
                    months.put(monthList[i] + 1);
            }
            scheduler.put("MONTH_OF_YEAR", months);


            // For calendar schedules START_DATE comes only from startFrom, shifted like the times;
            // without it the key keeps the Periodic value or stays absent.
            if (startFrom != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startFrom + offsetInMillis);
                scheduler.put("START_DATE", calendar.getTimeInMillis());
            }

        }


        return scheduler;
    }

    /**
     * Fills obj with the report's UI components, a SHOW_BY_DEFAULT flag and a
     * HAS_ONLY_CUSTOM_COMPONENTS flag, and appends DISABLED_USER and NEVER_LOGGED_ON components
     * when the report exposes the matching result columns.
     */
    public static void setReportUIComponents(Long userId, Long reportId, JSONObject obj) throws Exception {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, true, HDTAuthHandler.getDefaultADSResourceBundle(userId));
        Boolean onlyCustomColumns = false;

        for (int i = 0; i < uiComponents.length(); i++) {
            JSONObject uiComponent = uiComponents.getJSONObject(i);
            String componentType = uiComponent.optString("COMPONENT_TYPE", null);
            // The custom-only flag is set only when the report's one component is VT_UPN_FILTER
            // and virtual tenants are not supported.
            if (componentType.equalsIgnoreCase("VT_UPN_FILTER") && uiComponents.length() <= 1 && !VirtualTenantsHandler.isVirtualTenantSupported()) {
                onlyCustomColumns = true;
            }
            // The first component of any listed type marks the report as shown by default and ends
            // the scan; when none of these types appears, SHOW_BY_DEFAULT is not put at all.
            if (componentType.equals("DUPLICATE") || componentType.equals("EMPTY") || componentType.equals("LICENSES") || componentType.equals("REPORT_PERIOD") || componentType.equals("STALE_LICENSES") || componentType.equals("COUNT") || componentType.equals("DB_TIME_PERIOD") || componentType.equals("TIME_PERIOD")) {
                obj.put("SHOW_BY_DEFAULT", true);
                break;
            }
        }
        obj.put("HAS_ONLY_CUSTOM_COMPONENTS", onlyCustomColumns);

        Criteria reportCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        Criteria disaledUserCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), "O365Users", QueryConstants.EQUAL);
        disaledUserCriteria = disaledUserCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), "BLOCK_CREDENTIAL", QueryConstants.EQUAL));

        Criteria neverLoggedOnCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), "O365MailboxSize", QueryConstants.EQUAL);
        neverLoggedOnCriteria = neverLoggedOnCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), "LAST_LOGON_TIME", QueryConstants.EQUAL));
        // One query fetches this report's rows for either the O365Users block-credential column or
        // the O365MailboxSize last-logon column; each criteria is then applied again to the
        // fetched rows to decide which extra component to append.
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

        // uiComponents is put after the appends, so the extra components are part of the result.
        obj.put("UI_COMPONENTS", uiComponents);
    }

    /**
     * Builds one JSON object per non-hidden column of an audit report profile, the all-alerts
     * profile, a monitor report profile or a report, using the same output keys for every module.
     * Each case sets the base table, joins, selected columns, a map from output key to result
     * column, and the criteria; one query then runs on a connection that the finally block closes.
     * Errors are logged and the columns collected before the failure are returned.
     */
    public static JSONArray getColumnDetails(Long userId, ScheduleConstants.Module module, Long id) {

        JSONArray columnDetails = new JSONArray();
        DataSet dataset = null;
        Connection connection = null;

        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            String tableName = null;
            List<Column> selectColumnsList = new ArrayList<>();
            JSONObject modifiedColumnsList = new JSONObject();
            Join[] joins = null;
            Criteria criteria = null;

            switch (module) {
                case AUDIT:
                case ALERT:
                    // AUDIT and ALERT share the selected columns and key map; they differ in base
                    // table, the extra report-profile join for AUDIT, and the criteria.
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

                    // Keys are the JSON names sent out, values the selected column names;
                    // CLIENT_VALUE and COLUMN_DISPLAY_NAME both read the display name, and
                    // SERVER_VALUE and COLUMN_ID both read the id.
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
                    // AUDIT filters on the given report profile id; ALERT ignores id and uses
                    // ProfileHandler.allAlertProfileId. Both exclude columns flagged hidden in the
                    // column details table.
                    criteria = (module == ScheduleConstants.Module.AUDIT) ? new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), id, QueryConstants.EQUAL) : new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), ProfileHandler.allAlertProfileId, QueryConstants.EQUAL);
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
                    modifiedColumnsList.put("INDEX", "COLUMN_INDEX");
                    criteria = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), id, QueryConstants.EQUAL);
                    // Here IS_HIDDEN is read from the profile-to-column mapping, whereas the audit
                    // and alert path reads it from the column details table.
                    criteria = criteria.and(new Criteria(Column.getColumn("O365MonitorProfileVsColumns", "IS_HIDDEN"), false, QueryConstants.EQUAL));
                    break;

                case REPORT:
                    // REPORT reads one table with no joins; its result table, result column and
                    // data type columns are exposed under the shared keys TABLE_NAME, COLUMN_NAME
                    // and COLUMN_TYPE.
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
                    criteria = new Criteria(Column.getColumn(tableName, "REPORT_ID"), id, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_HIDDEN"), false, QueryConstants.EQUAL));
                    break;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));

            // joins stays null for REPORT, so only the base table is queried there.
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

            // For each result row, every map entry copies one column: display names are translated
            // through the user's resource bundle, FILTERABLE (audit and alert only) becomes a
            // boolean that is false only for the string "0", and other values are copied as
            // returned.
            while (dataset.next()) {
                JSONObject columnDetail = new JSONObject();
                Iterator columns = modifiedColumnsList.keys();
                while (columns.hasNext()) {
                    String column = (String) columns.next();
                    if (modifiedColumnsList.optString(column, null).equals("COLUMN_DISPLAY_NAME")) {
                        columnDetail.put(column, rb.getString((String) dataset.getValue(modifiedColumnsList.optString(column, null))));
                    } else if (modifiedColumnsList.optString(column, null).equals("FILTERABLE")) {
                        columnDetail.put(column, !"0".equals(dataset.getValue(modifiedColumnsList.optString(column, null))));
                    } else {
                        columnDetail.put(column, dataset.getValue(modifiedColumnsList.optString(column, null)));
                    }
                }

                // Default-sorted columns get SORT_TYPE desc when their column type is a date type
                // and asc otherwise, so date columns list the newest first.
                if (dataset.getAsBoolean(modifiedColumnsList.optString("IS_SORTED", null))) {
                    columnDetail.put("SORT_TYPE", ColumnDataType.getColumnDataType(dataset.getAsLong(modifiedColumnsList.optString("COLUMN_TYPE", null))).isDateColumn() ? "desc" : "asc");
                }

                columnDetails.put(columnDetail);
            }
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // Releases the connection and dataset whether the query succeeded or failed.
            DBUtil.safeClose(connection, dataset);
        }

        return columnDetails;
    }

    /**
     * Collects every row of paramTable in obj into one JSON object keyed by PARAM_NAME. Values
     * starting with { or [ are parsed as a JSON object or array, so "[1,2]" becomes a JSONArray,
     * while other strings stay text. A repeated PARAM_NAME keeps the last row's value, and
     * PARAM_VALUE is cast to String before any test.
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

    /**
     * Switches the jobs of the given accounts on or off: report schedules through Task_Input,
     * audit and monitor schedules through Scheduled_Task, content profiles in O365ReportProfiles,
     * and archiving in O365ArchiveConfiguration. Each table gets its own bulk update, and schedule
     * ids come from subselects on the per-account configuration tables.
     */
    public static void enableDisableSchedule(Object[] accountIDs, boolean enable) throws Exception {
        LicenseManager licManager = LicenseManager.getInstance();
        SelectQuery sq = null;
        Criteria crit = null;
        // Report schedules are switched only when the license maps a REPORTS module; the accounts'
        // report SCHEDULE_IDs feed an IN subquery on Task_Input.
        if (licManager.moduleVsService.containsKey("REPORTS")) {
            sq = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
            sq.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN));
            DerivedColumn scheduleIds = new DerivedColumn("SCHEDULE_REPORT_IDS", sq);
            crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN);
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("Task_Input");
        if (crit != null) {
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("ADMIN_STATUS", enable ? com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE : com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
        // crit is cleared so the report criteria does not carry into the Scheduled_Task update.
        crit = null;
        if (licManager.moduleVsService.containsKey("AUDIT")) {
            sq = new SelectQueryImpl(Table.getTable("O365AuditConfiguration"));
            sq.addSelectColumn(Column.getColumn("O365AuditConfiguration", "SCHEDULE_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN));
            DerivedColumn auditScheduleIds = new DerivedColumn("SCHEDULE_REPORT_IDS", sq);
            crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), auditScheduleIds, QueryConstants.IN);
        }

        // Monitor schedules are OR-ed onto the audit criteria when those were set above.
        if (licManager.moduleVsService.containsKey("MONITORING") || !licManager.licenseName.equalsIgnoreCase("Log360") || !licManager.licenseCode.equalsIgnoreCase("F")) {
            // The monitor subquery is added when the license maps MONITORING, or when the license
            // name or code differs from the one pair tested in the condition.
            sq = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
            sq.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN));
            DerivedColumn schIds = new DerivedColumn("SCHEDULE_REPORT_IDS", sq);
            Criteria monitorCrit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), schIds, QueryConstants.IN);
            crit = crit == null ? monitorCrit : crit.or(monitorCrit);
        }

        // When neither audit nor monitor criteria were built, no Scheduled_Task rows change.
        updateQuery = new UpdateQueryImpl("Scheduled_Task");
        if (crit != null) {
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("ADMIN_STATUS", enable ? com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE : com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_DISABLE);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }

        // Content profiles and archive settings are switched for the accounts whatever modules the
        // license maps; ENABLED and ARCHIVE_ENABLED take the boolean as passed.
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN);
        c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileConstants.CONTENT_PROFILE, QueryConstants.EQUAL));
        updateQuery = new UpdateQueryImpl("O365ReportProfiles");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ENABLED", enable);
        CommonUtil.getPersistenceLite().update(updateQuery);

        c = new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"), accountIDs, QueryConstants.IN);
        updateQuery = new UpdateQueryImpl("O365ArchiveConfiguration");
        updateQuery.setCriteria(c);
        updateQuery.setUpdateColumn("ARCHIVE_ENABLED", enable);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
}
