package com.calvodex.ads.fw.onpremise.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.PeriodicScheduleImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-premise task-engine schedules: builds periodic and calendar schedules from the
 * scheduling requests of the UI, fills the schedule tables (Schedule, Periodic, Calendar,
 * Task_Input, Scheduled_Task), and enables, disables and deletes schedules. The row helpers of
 * com.calvodex.ads.fw.util.SchedulerUtil (createScheduleRow, getScheduleID, ...) are inherited.
 * ADMIN_STATUS 3 means enabled and 4 disabled.
 */
public class SchedulerUtil extends com.calvodex.ads.fw.util.SchedulerUtil {

    private static final Logger LOGGER = Logger.getLogger(SchedulerUtil.class.getName());

    public static final int ADMIN_STATUS_ENABLE = 3;
    public static final int ADMIN_STATUS_DISABLE = 4;

    /**
     * How often a scheduled job runs, stored by ordinal: ONCE and HOURLY are periodic schedules,
     * DAILY, WEEKLY and MONTHLY calendar ones (a DAILY request may also be a periodic 24-hour
     * one).
     */
    public enum Frequency {
        ONCE, HOURLY, DAILY, WEEKLY, MONTHLY;

        /** The frequency of the ordinal, or null when it is out of range. */
        public static Frequency getFrequency(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }
    }

    /** Resource keys of the week days, Sunday first: days[dayOfWeek - 1]. */
    public static final String[] days = {"ads.common.text.sunday", "ads.common.text.monday", "ads.common.text.tuesday",
            "ads.common.text.wednesday", "ads.common.text.thursday", "ads.common.text.friday", "ads.common.text.saturday"};

    /** The start hours a user may pick: "00:00" to "23:00". */
    public static final JSONArray timeArray = hourList(0);

    /** The end hours a user may pick: "01:00" to "24:00". */
    public static final JSONArray hoursArray = hourList(1);

    /** The week days, as resource keys, Sunday first. */
    public static final JSONArray daysArray = new JSONArray(days);

    private static JSONArray hourList(int first) {
        JSONArray hours = new JSONArray();
        for (int hour = first; hour < first + 24; hour++) {
            hours.put(String.format("%02d:00", hour));
        }
        return hours;
    }

    /** TIME (start hours), HOURS (end hours) and DAYS (week day names in the locale). */
    public static JSONObject getScheduleTimePeriods(Locale locale) throws Exception {
        JSONArray dayNames = new JSONArray();
        for (String day : days) {
            dayNames.put(I18N.getInstance().getBundle(locale).getString(day));
        }
        JSONObject periods = new JSONObject();
        periods.put("TIME", new JSONArray(timeArray.toList()));
        periods.put("HOURS", new JSONArray(hoursArray.toList()));
        periods.put("DAYS", dayNames);
        return periods;
    }

    /** The task engine's scheduler bean. */
    public static Scheduler getScheduler() {
        return (Scheduler) BeanUtil.lookup("Scheduler");
    }

    /**
     * A periodic schedule for a request with FREQUENCY below WEEKLY. The request names the
     * schedule (SCHEDULE_NAME, else SCHEDULE_DISPLAY_NAME) and its task class (SCHEDULE_CLASS);
     * its TIME gives SCHEDULE_AT (epoch ms) for ONCE, EVERY_MINUTES (or DAY, HOUR, MINUTES,
     * SECONDS) for HOURLY, and HOURS (or HOUR) and MINUTES for DAILY, in TIME_ZONE when given.
     */
    public static PeriodicScheduleImpl getPeriodicSchedule(int frequency, JSONObject request) {
        PeriodicScheduleImpl schedule = new PeriodicScheduleImpl(getScheduleName(request), request.optString("SCHEDULE_CLASS", null),
                request.optString("DESCRIPTION", "No description"));
        JSONObject time = request.optJSONObject("TIME");
        if (time == null) {
            time = new JSONObject();
        }
        Frequency freq = Frequency.getFrequency(frequency);
        if (freq == Frequency.ONCE) {
            Date at = new Date(time.optLong("SCHEDULE_AT", System.currentTimeMillis()));
            // a period of -1 with an end date equal to the start runs the task once
            schedule.setTimePeriod(-1L);
            schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.SECONDS);
            schedule.setStartDate(at);
            schedule.setEndDate(at);
            schedule.setInitialScheduleTime(at);
        } else if (freq == Frequency.HOURLY) {
            long minutes = time.has("EVERY_MINUTES") && !time.isNull("EVERY_MINUTES") ? time.getLong("EVERY_MINUTES")
                    : time.optLong("DAY") * 1440 + time.optLong("HOUR") * 60 + time.optLong("MINUTES") + time.optLong("SECONDS") / 60;
            if (minutes <= 0) {
                minutes = 60;
            }
            schedule.setTimePeriod(minutes);
            schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.MINUTES);
            Date start = new Date(System.currentTimeMillis() + minutes * 60000L);
            schedule.setStartDate(start);
            schedule.setInitialScheduleTime(start);
        } else {
            // DAILY: every 24 hours from the next time of day asked for
            Calendar next = nextTimeOfDay(time);
            schedule.setTimePeriod(24L);
            schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.HOURS);
            schedule.setStartDate(next.getTime());
            schedule.setInitialScheduleTime(next.getTime());
        }
        return schedule;
    }

    /**
     * A calendar schedule for a request with FREQUENCY DAILY, WEEKLY or MONTHLY (or the request's
     * REPETITION_TYPE): at TIME's HOURS (or HOUR) and MINUTES, on DAY_OF_WEEK (1 = Sunday, or a
     * mask of several days) for WEEKLY and on DATE_OF_MONTH for MONTHLY.
     */
    public static CalendarScheduleImpl getCalendarSchedule(int frequency, JSONObject request) {
        CalendarScheduleImpl schedule = new CalendarScheduleImpl(getScheduleName(request), request.optString("SCHEDULE_CLASS", null),
                request.optString("DESCRIPTION", "No description"));
        JSONObject time = request.optJSONObject("TIME");
        if (time == null) {
            time = new JSONObject();
        }
        CalendarScheduleImpl.RepeatFrequency repeat;
        String repetitionType = request.optString("REPETITION_TYPE", null);
        if (repetitionType != null) {
            repeat = CalendarScheduleImpl.RepeatFrequency.valueOf(repetitionType.toUpperCase(Locale.ENGLISH));
        } else if (frequency == Frequency.MONTHLY.ordinal()) {
            repeat = CalendarScheduleImpl.RepeatFrequency.MONTHLY;
        } else if (frequency == Frequency.WEEKLY.ordinal()) {
            repeat = CalendarScheduleImpl.RepeatFrequency.WEEKLY;
        } else {
            repeat = CalendarScheduleImpl.RepeatFrequency.DAILY;
        }
        schedule.setRepeatFrequency(repeat);
        schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.SECONDS);
        schedule.setTimeOfDay(getHour(time) * 3600L + time.optInt("MINUTES", 0) * 60L);
        if (repeat == CalendarScheduleImpl.RepeatFrequency.WEEKLY) {
            schedule.setDayOfWeek(time.optInt("DAY_OF_WEEK", request.optInt("DAY_OF_WEEK", 1)));
        } else if (repeat == CalendarScheduleImpl.RepeatFrequency.MONTHLY) {
            schedule.setDateOfMonth(time.optInt("DATE_OF_MONTH", request.optInt("DATE_OF_MONTH", 1)));
        }
        return schedule;
    }

    private static String getScheduleName(JSONObject request) {
        return request.optString("SCHEDULE_NAME", request.optString("SCHEDULE_DISPLAY_NAME", null));
    }

    private static int getHour(JSONObject time) {
        return time.has("HOURS") ? time.optInt("HOURS", 0) : time.optInt("HOUR", 0);
    }

    private static Calendar nextTimeOfDay(JSONObject time) {
        Calendar calendar = Calendar.getInstance();
        if (time.has("TIME_ZONE")) {
            calendar.setTimeZone(TimeZone.getTimeZone(time.getString("TIME_ZONE")));
        }
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, Math.max(getHour(time), 0));
        calendar.set(Calendar.MINUTE, Math.max(time.optInt("MINUTES", 0), 0));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() < now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }

    /**
     * Adds to the DataObject the rows of a new schedule: Schedule (SCHEDULE_NAME, DESCRIPTION),
     * then, by SCHEDULE_FREQUENCY, a Periodic row ("Hourly": every TIME_OF_DAY hours and
     * MIN_OF_HOUR minutes, counted in minutes) or a Calendar row ("Daily", "Weekly" with
     * DAY_OF_WEEK, "Monthly" with DATE_OF_MONTH, at TIME_OF_DAY:MIN_OF_HOUR, in minutes), and the
     * Task_Input and Scheduled_Task rows, linked to the task named TASK_NAME when it exists.
     * The caller adds the DataObject.
     */
    public static void populateScheduleTables(JSONObject scheduleProps, DataObject scheduleDO) throws Exception {
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", scheduleProps.getString("SCHEDULE_NAME"));
        scheduleRow.set("DESCRIPTION", scheduleProps.optString("DESCRIPTION", ""));
        scheduleDO.addRow(scheduleRow);
        Object scheduleId = scheduleRow.get("SCHEDULE_ID");

        long hours = Long.parseLong(String.valueOf(scheduleProps.opt("TIME_OF_DAY") == null ? 0 : scheduleProps.get("TIME_OF_DAY")));
        long minutes = Long.parseLong(String.valueOf(scheduleProps.opt("MIN_OF_HOUR") == null ? 0 : scheduleProps.get("MIN_OF_HOUR")));
        String frequency = scheduleProps.optString("SCHEDULE_FREQUENCY", "Daily").toUpperCase(Locale.ENGLISH);
        if ("HOURLY".equals(frequency)) {
            Row periodicRow = new Row("Periodic");
            periodicRow.set("SCHEDULE_ID", scheduleId);
            periodicRow.set("TIME_PERIOD", Math.max(hours * 60 + minutes, 1));
            periodicRow.set("UNIT_OF_TIME", "Minutes");
            periodicRow.set("EXECUTE_IMMEDIATELY", scheduleProps.optBoolean("EXECUTE_IMMEDIATELY", false));
            scheduleDO.addRow(periodicRow);
        } else {
            Row calendarRow = new Row("Calendar");
            calendarRow.set("SCHEDULE_ID", scheduleId);
            calendarRow.set("REPEAT_FREQUENCY", frequency);
            calendarRow.set("TIME_OF_DAY", hours * 60 + minutes);
            calendarRow.set("UNIT_OF_TIME", "Minutes");
            calendarRow.set("DAY_OF_WEEK", "WEEKLY".equals(frequency) ? scheduleProps.optInt("DAY_OF_WEEK", 1) : -1);
            calendarRow.set("WEEK", -1L);
            calendarRow.set("DATE_OF_MONTH", "MONTHLY".equals(frequency) ? scheduleProps.optInt("DATE_OF_MONTH", 1) : -1);
            calendarRow.set("MONTH_OF_YEAR", -1);
            calendarRow.set("YEAR_OF_DECADE", -1);
            calendarRow.set("USE_DATE_IN_REVERSE", false);
            scheduleDO.addRow(calendarRow);
        }

        Long taskId = scheduleProps.has("TASK_NAME") ? getTaskId(scheduleProps.getString("TASK_NAME")) : null;
        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("SCHEDULE_ID", scheduleId);
        taskInputRow.set("TASK_ID", taskId);
        taskInputRow.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(new Date()));
        taskInputRow.set("ADMIN_STATUS", ADMIN_STATUS_ENABLE);
        scheduleDO.addRow(taskInputRow);

        Row scheduledTaskRow = new Row("Scheduled_Task");
        scheduledTaskRow.set("SCHEDULE_ID", scheduleId);
        scheduledTaskRow.set("TASK_ID", taskId);
        scheduledTaskRow.set("ADMIN_STATUS", ADMIN_STATUS_ENABLE);
        scheduledTaskRow.set("SCHEDULE_MODE", 1);
        scheduleDO.addRow(scheduledTaskRow);
    }

    /** The TASK_ID of the task engine task with that name, or null (also when it cannot be read). */
    public static Long getTaskId(String taskName) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("TaskEngine_Task",
                    new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("TaskEngine_Task").get("TASK_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the task " + taskName, e);
            return null;
        }
    }

    /** Enables ("1", "3" or "true") or disables (any other status) the tasks of the schedule. */
    public static void changeStatus(Long scheduleId, String status) {
        boolean enable = "1".equals(status) || "3".equals(status) || "true".equalsIgnoreCase(status);
        setAdminStatus(scheduleId, enable ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);
    }

    /** Enables or disables the tasks of each schedule id of the array. */
    public static void enableDisableSchedule(JSONArray scheduleIds, boolean enable) {
        for (int i = 0; i < scheduleIds.length(); i++) {
            setAdminStatus(scheduleIds.getLong(i), enable ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);
        }
    }

    /** Failures are logged: the schedule then keeps its former status. */
    private static void setAdminStatus(Long scheduleId, int adminStatus) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", criteria);
            Iterator<?> rows = dataObject.getRows("Scheduled_Task");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("ADMIN_STATUS", adminStatus);
                dataObject.updateRow(row);
                getScheduler().setScheduledTaskAdminStatus(scheduleId, (Long) row.get("TASK_ID"), adminStatus);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to set the admin status of schedule " + scheduleId, e);
        }
    }

    /** Removes each schedule of the array from the scheduler and deletes its rows. */
    public static void deleteSchedule(JSONArray scheduleIds) {
        for (int i = 0; i < scheduleIds.length(); i++) {
            Long scheduleId = scheduleIds.getLong(i);
            getScheduler().removeSchedule(scheduleId);
            deleteScheduleRow(scheduleId);
        }
    }

    /**
     * The ADMIN_STATUS of the schedule's Task_Input (3 enabled, 4 disabled), or -1 when there is
     * none or it cannot be read.
     */
    public static int getTaskInputAdminStatus(String scheduleName) {
        try {
            DataObject dataObject = getTaskInput(scheduleName);
            if (dataObject == null || dataObject.isEmpty()) {
                return -1;
            }
            Object status = dataObject.getFirstRow("Task_Input").get("ADMIN_STATUS");
            return status == null ? -1 : ((Number) status).intValue();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the status of schedule " + scheduleName, e);
            return -1;
        }
    }

    /** Sets the ADMIN_STATUS of the schedule's Task_Input and of its scheduled tasks. */
    public static void setTaskInputAdminStatus(String scheduleName, int adminStatus) {
        try {
            DataObject dataObject = getTaskInput(scheduleName);
            if (dataObject == null || dataObject.isEmpty()) {
                return;
            }
            Iterator<?> rows = dataObject.getRows("Task_Input");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("ADMIN_STATUS", adminStatus);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
            setAdminStatus(getScheduleID(scheduleName), adminStatus);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to set the status of schedule " + scheduleName, e);
        }
    }

    private static DataObject getTaskInput(String scheduleName) throws Exception {
        Long scheduleId = getScheduleID(scheduleName);
        if (scheduleId == null) {
            return null;
        }
        return CommonUtil.getPersistence().get("Task_Input",
                new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
    }
}
