/*
 * Creates, changes, copies, enables or disables, shares and removes the product's task-engine
 * schedules, and records where runs put their reports. Each new schedule first stores a Schedule
 * row, whose generated id is then given to a single Calendar or Periodic time row built by
 * getTimeRow, and setCustomTime for custom types. Only after that is the task bound to the
 * schedule by name through the Scheduler bean. Changes delete both stored time tables before
 * adding the new time row, so a schedule keeps one time row even when it switches between hourly
 * and calendar types. Most public methods log failures and return null, false or nothing;
 * createCalendarScheduler, updateSchedule, copyScheduler, shareScheduler and
 * updateSchedulerPermission pass exceptions to their caller.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's stored schedules (Schedule, Calendar or Periodic, Scheduled_Task and Task_Input
 * rows run by the task engine): made from what the scheduler pages ask for, changed, enabled or
 * disabled, copied, shared with technicians (ScheduleIdVsLoginIdMapping) and removed; and where a
 * run put its reports.
 *
 * Schedule types: "daily", "weekly" (day 1..7, Sunday first), "monthly" (date 1..31), "hourly"
 * (every given number of hours) and "custom", whose properties tell repType "repnone" (once on
 * startingDate), "repdays", "repweeks" (selectedDays), "repmonths" (dayofmonth, or weekofmonth
 * and dayofweek) or "repyears" (selectedMonths too), every skipFrequency periods, from
 * startingDate ("yyyy-MM-dd").
 */
public class SchedulerHandler {

    private static final Logger LOGGER = Logger.getLogger(SchedulerHandler.class.getName());

    /**
     * Share rows are keyed by SCHEDULE_ID, LOGIN_ID and TECHNICIAN_TYPE; they are read and written
     * by the sharing methods and cleared by deleteScheduler.
     */
    private static final String SHARE_TABLE = "ScheduleIdVsLoginIdMapping";

    private static Scheduler getScheduler() throws Exception {
        // The bean is looked up again on every call rather than kept in a field, so each caller
        // works with whatever the bean lookup currently returns.
        return (Scheduler) BeanUtil.lookup("Scheduler");
    }

    // ------------------------------------------------------------------ making schedules

    /**
     * Makes a stored schedule of the given name and puts the task on it; returns the schedule's
     * id, or null when it could not be made.
     */
    public static Long createScheduler(String scheduleName, String scheduleType, int hours, int minutes, int day, int date, String taskName, Map customProp) {
        try {
            DataObject schedule = CommonUtil.getPersistence().constructDataObject();
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            scheduleRow.set("DESCRIPTION", scheduleName);
            schedule.addRow(scheduleRow);
            // Generated values are filled before the time row is built because getTimeRow needs
            // the SCHEDULE_ID, and Schedule and time row are then stored together in one add.
            DataAccess.fillGeneratedValues(schedule);
            Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
            schedule.addRow(getTimeRow(scheduleId, scheduleType, hours, minutes, day, date, customProp));
            CommonUtil.getPersistence().add(schedule);

            DataObject taskInput = CommonUtil.getPersistence().constructDataObject();
            // The task gets an empty Task_Input row, and scheduleTask finds the schedule by the
            // name just stored, so the schedule rows must be added before this call.
            taskInput.addRow(new Row("Task_Input"));
            getScheduler().scheduleTask(scheduleName, taskName, taskInput);
            LOGGER.log(Level.INFO, "Created the " + scheduleType + " schedule " + scheduleName + " (" + scheduleId + ") for " + taskName);
            return scheduleId;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot create the schedule " + scheduleName, e);
            return null;
        }
    }

    /** Changes the name and times of a schedule; false when it could not be changed. */
    public static boolean updateScheduler(Long scheduleId, String scheduleName, String scheduleType, int hours, int minutes, int day, int date, Map customProp) {
        try {
            // A schedule with no Schedule table is reported as false rather than created.
            DataObject schedule = PersistenceUtil.getSchedule(scheduleId, true);
            if (schedule == null || !schedule.containsTable("Schedule")) {
                return false;
            }
            Row scheduleRow = schedule.getFirstRow("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            schedule.updateRow(scheduleRow);
            // Both Calendar and Periodic rows are deleted because the new type may use the other
            // table, for example daily changed to hourly; leaving the old row would give the
            // schedule two times.
            Criteria scheduleCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataAccess.delete(scheduleCriteria);
            DataAccess.delete(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            // The schedule is read again after the deletes, so the object handed to the scheduler
            // holds no stale time rows; the renamed row is marked for update on this fresh object
            // as well.
            DataObject changed = PersistenceUtil.getSchedule(scheduleId, true);
            changed.updateRow(scheduleRow);
            changed.addRow(getTimeRow(scheduleId, scheduleType, hours, minutes, day, date, customProp));
            getScheduler().updateSchedule(changed);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot update the schedule " + scheduleId, e);
            return false;
        }
    }

    /** Replaces the time of a schedule (the Schedule rows given) by the calendar given. */
    public static void createCalendarScheduler(DataObject scheduleDO, CalendarRowConfig calendarRowConfig) throws Exception {
        Row scheduleRow = scheduleDO.getFirstRow("Schedule");
        Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
        // The stored rows are deleted, and the in-memory Calendar rows are removed from scheduleDO
        // too, so the new calendar row is the only time row the scheduler sees; scheduleDO must
        // hold a Schedule row with its SCHEDULE_ID.
        DataAccess.delete(new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        if (scheduleDO.containsTable("Calendar")) {
            scheduleDO.deleteRows("Calendar", (Criteria) null);
        }
        Row calendarRow = calendarRowConfig.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleId);
        scheduleDO.addRow(calendarRow);
        getScheduler().updateSchedule(scheduleDO);
    }

    /** Stores the changed rows of a schedule and gives its tasks their next time. */
    public static void updateSchedule(DataObject scheduleDO) throws Exception {
        getScheduler().updateSchedule(scheduleDO);
    }

    /** The Calendar (or, for hourly, Periodic) row of the schedule asked for. */
    private static Row getTimeRow(Long scheduleId, String scheduleType, int hours, int minutes, int day, int date, Map customProp) {
        // A null type is treated as daily, and the name is compared case-insensitively, so
        // "Weekly" and "weekly" give the same row.
        String type = scheduleType == null ? "daily" : scheduleType.toLowerCase(Locale.ROOT);
        if (type.equals("hourly")) {
            Row periodic = new Row("Periodic");
            periodic.set("SCHEDULE_ID", scheduleId);
            // The period is at least one hour; hours of 0 or less give a period of 1.
            periodic.set("TIME_PERIOD", (long) Math.max(hours, 1));
            periodic.set("UNIT_OF_TIME", "Hours");
            // The first run is at the given minute of the current hour with seconds cleared, for
            // example minutes 30 at 10:12 gives a start of 10:30 today; EXECUTE_IMMEDIATELY false
            // keeps it from running before that.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.MINUTE, minutes);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            periodic.set("START_DATE", new Timestamp(start.getTimeInMillis()));
            periodic.set("EXECUTE_IMMEDIATELY", Boolean.FALSE);
            return periodic;
        }
        CalendarRowConfig config = new CalendarRowConfig();
        // For every calendar type, hours and minutes set the time of day; weekly reads only day
        // and monthly reads only date.
        config.setExecutionTime(hours, minutes, 0);
        if (type.equals("weekly")) {
            config.setScheduleType(CalendarRowConfig.ScheduleType.WEEKLY);
            config.setDaysOfWeek(new int[] {day});
        } else if (type.equals("monthly")) {
            config.setScheduleType(CalendarRowConfig.ScheduleType.MONTHLY);
            config.setDates(new int[] {date});
        } else if (type.equals("custom") && customProp != null) {
            setCustomTime(config, customProp);
        } else {
            config.setScheduleType(CalendarRowConfig.ScheduleType.DAILY);
        }
        Row calendar = config.toCalendarRow();
        calendar.set("SCHEDULE_ID", scheduleId);
        return calendar;
    }

    private static void setCustomTime(CalendarRowConfig config, Map customProp) {
        // A missing repType counts as "repdays", which the default case turns into a daily
        // calendar counted in days.
        String repType = String.valueOf(customProp.getOrDefault("repType", "repdays"));
        // A missing or non-numeric skipFrequency counts as 1, meaning every period.
        int skip = toInt(customProp.get("skipFrequency"), 1);
        Object startingDate = customProp.get("startingDate");
        if (startingDate != null && startingDate.toString().length() > 0) {
            try {
                Date start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(startingDate.toString());
                Calendar cal = Calendar.getInstance();
                cal.setTime(start);
                // The month is passed as Calendar returns it, counted from 0, so "2024-03-05"
                // gives date 5, month 2.
                config.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
            } catch (Exception e) {
                // An unparsable start date is logged and skipped, and the calendar keeps its own
                // default start.
                LOGGER.log(Level.WARNING, "Invalid start date " + startingDate, e);
            }
        }
        // The pages count "every n periods"; the calendar counts the periods left out between runs.
        config.setSkipFrequency(Math.max(skip - 1, 0));
        // Examples: "repdays" with skipFrequency 3 runs every third day, stored with skip 2;
        // "repnone" runs once and forces skip back to 0, overriding the value set above.
        switch (repType) {
            case "repnone":
                config.setScheduleType(CalendarRowConfig.ScheduleType.NONE);
                config.setSkipFrequency(0);
                break;
            case "repweeks":
                config.setScheduleType(CalendarRowConfig.ScheduleType.WEEKLY);
                config.setDaysOfWeek(toIntArray(customProp.get("selectedDays"), 0));
                break;
            case "repmonths":
            case "repyears":
                config.setScheduleType(repType.equals("repmonths") ? CalendarRowConfig.ScheduleType.MONTHLY : CalendarRowConfig.ScheduleType.YEARLY);
                // "day" chooses the nth weekday form (weekofmonth with dayofweek, each defaulting
                // to 1); any other value chooses a fixed date from dayofmonth, defaulting to 1.
                if ("day".equalsIgnoreCase(String.valueOf(customProp.get("monthdaydate")))) {
                    config.setWeeksOfMonth(new int[] {toInt(customProp.get("weekofmonth"), 1)});
                    config.setDaysOfWeek(new int[] {toInt(customProp.get("dayofweek"), 1)});
                } else {
                    config.setDates(new int[] {toInt(customProp.get("dayofmonth"), 1)});
                }
                if (repType.equals("repyears")) {
                    // The pages number the months from 1, the calendar from 0.
                    config.setMonths(toIntArray(customProp.get("selectedMonths"), 1));
                }
                break;
            default:
                config.setScheduleType(CalendarRowConfig.ScheduleType.DAILY);
        }
    }

    /**
     * Returns the default for null or text that is not a whole number; surrounding spaces are
     * trimmed first.
     */
    private static int toInt(Object value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Numbers of a list text such as "[2,4]", less the offset. */
    private static int[] toIntArray(Object value, int offset) {
        if (value == null) {
            return new int[0];
        }
        // Brackets and double quotes are stripped, so "[2,4]" and "[\"2\",\"4\"]" both give 2 and
        // 4; with offset 1 they become 1 and 3.
        String text = value.toString().replace("[", "").replace("]", "").replace("\"", "").trim();
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] numbers = new int[parts.length];
        for (int index = 0; index < parts.length; index++) {
            // A part that is not a number throws NumberFormatException, which is not caught here
            // or in setCustomTime and getTimeRow; createScheduler and updateScheduler catch it and
            // report failure.
            numbers[index] = Integer.parseInt(parts[index].trim()) - offset;
        }
        return numbers;
    }

    /**
     * Copies a schedule under a new name for the login: the same time and task, and a copy of the
     * product's scheduler row of the kind ("AD Reports" keeps them in ADSMScheduler, the others in
     * ADSMAdvancedScheduler) with the rows that map reports to it. Returns the new id.
     */
    public static Long copyScheduler(Long scheduleId, String newScheduleName, Long loginId, String schedulerType) throws Exception {
        DataObject schedule = PersistenceUtil.getSchedule(scheduleId, true);
        if (schedule == null || !schedule.containsTable("Schedule")) {
            // Unlike the other methods, an unknown schedule is thrown as IllegalArgumentException
            // to the caller.
            throw new IllegalArgumentException("No schedule " + scheduleId);
        }
        DataObject copy = CommonUtil.getPersistence().constructDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", newScheduleName);
        scheduleRow.set("DESCRIPTION", newScheduleName);
        copy.addRow(scheduleRow);
        // The new id is needed before the time rows are copied, because copyRow stamps it into
        // each of them.
        DataAccess.fillGeneratedValues(copy);
        Long newScheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
        for (String table : new String[] {"Calendar", "Periodic"}) {
            if (schedule.containsTable(table)) {
                // Only the first Calendar and first Periodic row of the source are copied.
                copy.addRow(copyRow(schedule.getFirstRow(table), newScheduleId));
            }
        }
        CommonUtil.getPersistence().add(copy);
        Long taskId = SchedulerUtil.getTaskIDFromSchedulerID(scheduleId);
        String taskName = taskId == null ? null : getTaskName(taskId);
        // When the source has no task, or its name cannot be read, the copy is stored without any
        // task bound to it.
        if (taskName != null) {
            DataObject taskInput = CommonUtil.getPersistence().constructDataObject();
            taskInput.addRow(new Row("Task_Input"));
            getScheduler().scheduleTask(newScheduleName, taskName, taskInput);
        }
        String schedulerTable = "AD Reports".equalsIgnoreCase(schedulerType) ? "ADSMScheduler" : "ADSMAdvancedScheduler";
        DataObject product = CommonUtil.getPersistence().get(schedulerTable, new Criteria(Column.getColumn(schedulerTable, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        DataObject productCopy = CommonUtil.getPersistence().constructDataObject();
        Iterator rows = product.getRows(schedulerTable);
        while (rows.hasNext()) {
            Row row = copyRow((Row) rows.next(), newScheduleId);
            // LOGIN_ID and SCHEDULER_NAME are replaced only where the copied table has those
            // columns, so the copy belongs to the given login and carries the new name.
            if (row.getColumns().contains("LOGIN_ID")) {
                row.set("LOGIN_ID", loginId);
            }
            if (row.getColumns().contains("SCHEDULER_NAME")) {
                row.set("SCHEDULER_NAME", newScheduleName);
            }
            productCopy.addRow(row);
        }
        // The report mapping rows are copied under the new id, so the copy covers the same
        // reports.
        DataObject mappings = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        rows = mappings.getRows("ADSMScheduleReportsMapping");
        while (rows.hasNext()) {
            productCopy.addRow(copyRow((Row) rows.next(), newScheduleId));
        }
        // Nothing is added when the source had neither product rows nor mappings.
        if (!productCopy.isEmpty()) {
            CommonUtil.getPersistence().add(productCopy);
        }
        return newScheduleId;
    }

    private static String getTaskName(Long taskId) {
        try {
            DataObject task = CommonUtil.getPersistence().get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL));
            // Returns null both when the task row is missing and when reading it fails.
            return task.isEmpty() ? null : (String) task.getFirstRow("TaskEngine_Task").get("TASK_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the task " + taskId, e);
            return null;
        }
    }

    /** A new row of the same table with the same values, under the new schedule id. */
    private static Row copyRow(Row source, Long newScheduleId) {
        Row row = new Row(source.getTableName());
        for (Object column : source.getColumns()) {
            String name = column.toString();
            // UNIQUE_ID is left unset so the copied row receives its own generated key instead of
            // clashing with the source.
            if (name.equals("UNIQUE_ID")) {
                continue;
            }
            // Every other column keeps its value except SCHEDULE_ID, which points at the copy.
            row.set(name, name.equals("SCHEDULE_ID") ? newScheduleId : source.get(name));
        }
        return row;
    }

    // ------------------------------------------------------------------ state

    /** Sets the admin status (3 enabled, 4 disabled) of the task on the schedule. */
    public static void enableDisableScheduler(Long scheduleId, Long taskId, int status) {
        setScheduledTaskAdminStatus(scheduleId, taskId, status);
    }

    /** Sets the admin status of the task on each of the schedules. */
    public static void enableDisableScheduler(Long[] scheduleIds, Long taskId, int status) {
        // A null array does nothing; a failure on one schedule is logged and the rest are still
        // processed.
        if (scheduleIds != null) {
            for (Long scheduleId : scheduleIds) {
                setScheduledTaskAdminStatus(scheduleId, taskId, status);
            }
        }
    }

    public static void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int status) {
        try {
            getScheduler().setScheduledTaskAdminStatus(scheduleId, taskId, status);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot set the status of schedule " + scheduleId + " to " + status, e);
        }
    }

    public static void disableScheduler(Long taskId, Long scheduleId) {
        setScheduledTaskAdminStatus(scheduleId, taskId, Scheduler.DISABLED);
    }

    /** True when the schedule's task is enabled. */
    public static boolean isSchedulerEnabled(Long scheduleId) {
        try {
            // Only the first Scheduled_Task row of the schedule is read, so when several tasks
            // share the schedule the result depends on which row comes first.
            DataObject scheduled = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (scheduled.isEmpty()) {
                return false;
            }
            Object status = scheduled.getFirstRow("Scheduled_Task").get("ADMIN_STATUS");
            // No row, a null status and a read error all give false.
            return status != null && ((Number) status).intValue() == Scheduler.ENABLED;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the status of schedule " + scheduleId, e);
            return false;
        }
    }

    // ------------------------------------------------------------------ removing

    /** Removes a schedule, or every schedule of the product's scheduler rows of a domain when no id is given. */
    public static void deleteScheduler(Long scheduleId, String domainName) {
        try {
            if (scheduleId != null) {
                // The share rows are removed after the scheduler has removed the schedule; if the
                // removal throws, the shares stay and the failure is logged.
                getScheduler().removeSchedule(scheduleId);
                DataAccess.delete(new Criteria(Column.getColumn(SHARE_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                return;
            }
            if (domainName != null) {
                DataObject domainSchedules = CommonUtil.getPersistence().get("ADSMSchedulersDomainMapping", new Criteria(Column.getColumn("ADSMSchedulersDomainMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                Iterator rows = domainSchedules.getRows("ADSMSchedulersDomainMapping");
                // Ids are collected first and removed afterwards, so the rows are not deleted
                // while the fetched mapping is still being walked.
                List<Long> ids = new ArrayList<Long>();
                while (rows.hasNext()) {
                    ids.add((Long) ((Row) rows.next()).get("SCHEDULE_ID"));
                }
                for (Long id : ids) {
                    // The recursive call passes a null domain, so it takes the single-id path and
                    // never repeats the domain lookup.
                    deleteScheduler(id, null);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot delete the schedule " + scheduleId + " of " + domainName, e);
        }
    }

    /** Removes the schedules the logins own in the product's scheduler table given. */
    public static void deleteSchedulerForLoginId(Long[] loginIds, String schedulerTable) {
        if (loginIds == null || loginIds.length == 0) {
            return;
        }
        try {
            DataObject schedulers = CommonUtil.getPersistence().get(schedulerTable, new Criteria(Column.getColumn(schedulerTable, "LOGIN_ID"), loginIds, QueryConstants.IN));
            Iterator rows = schedulers.getRows(schedulerTable);
            List<Long> ids = new ArrayList<Long>();
            while (rows.hasNext()) {
                Object id = ((Row) rows.next()).get("SCHEDULE_ID");
                // Ids are deduplicated because several product rows of the same logins can point
                // at one schedule, which must be removed only once.
                if (id != null && !ids.contains(id)) {
                    ids.add((Long) id);
                }
            }
            for (Long id : ids) {
                deleteScheduler(id, null);
            }
            // The product rows of these logins are deleted after their schedules, so a failure
            // while removing the schedules is caught and logged before this delete runs.
            DataAccess.delete(new Criteria(Column.getColumn(schedulerTable, "LOGIN_ID"), loginIds, QueryConstants.IN));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot delete the schedules of " + java.util.Arrays.toString(loginIds) + " in " + schedulerTable, e);
        }
    }

    public static void deleteSchedulerForLoginId(String[] loginIds, String schedulerTable) {
        Long[] ids = new Long[loginIds == null ? 0 : loginIds.length];
        for (int index = 0; index < ids.length; index++) {
            // Ids are parsed before the called method's try block, so text that is not a number
            // throws NumberFormatException to the caller; a null array is passed on as empty and
            // does nothing.
            ids[index] = Long.valueOf(loginIds[index].trim());
        }
        deleteSchedulerForLoginId(ids, schedulerTable);
    }

    public static void deleteSchedulerForLoginId(long[] loginIds, String schedulerTable) {
        Long[] ids = new Long[loginIds == null ? 0 : loginIds.length];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = loginIds[index];
        }
        deleteSchedulerForLoginId(ids, schedulerTable);
    }

    // ------------------------------------------------------------------ sharing

    /**
     * Shares the schedule with the technicians and technician groups (permission "r" or "rw");
     * a technician id of -1 stands for every technician.
     */
    public static void shareScheduler(Long scheduleId, List userTechnicians, List groupTechnicians, String permission, Long sharedBy) throws Exception {
        // All share rows of the schedule are read once, users and groups are merged into that
        // object in memory, and a single update writes them back.
        DataObject shares = CommonUtil.getPersistence().get(SHARE_TABLE, new Criteria(Column.getColumn(SHARE_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        addShares(shares, scheduleId, userTechnicians, DelegationUtil.TECHNICIAN_USER, permission, sharedBy);
        addShares(shares, scheduleId, groupTechnicians, DelegationUtil.TECHNICIAN_GROUP, permission, sharedBy);
        CommonUtil.getPersistence().update(shares);
    }

    private static void addShares(DataObject shares, Long scheduleId, List technicians, Integer technicianType, String permission, Long sharedBy) throws Exception {
        if (technicians == null) {
            return;
        }
        for (Object technician : technicians) {
            // Each entry is turned into a number through its text, so both Long and String ids are
            // accepted; entries whose text is not a number throw.
            Long techId = Long.valueOf(technician.toString());
            Criteria existing = new Criteria(Column.getColumn(SHARE_TABLE, "LOGIN_ID"), techId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(SHARE_TABLE, "TECHNICIAN_TYPE"), technicianType, QueryConstants.EQUAL));
            // The lookup needs no schedule criterion because shares holds only this schedule's
            // rows; an existing share has only its permission changed, and its sharer stays the
            // same.
            Row row = shares.getRow(SHARE_TABLE, existing);
            if (row == null) {
                row = new Row(SHARE_TABLE);
                row.set("SCHEDULE_ID", scheduleId);
                row.set("LOGIN_ID", techId);
                row.set("TECHNICIAN_TYPE", technicianType);
                row.set("PERMISSION", permission);
                row.set("SHARED_BY_LOGIN_ID", sharedBy);
                shares.addRow(row);
            } else {
                row.set("PERMISSION", permission);
                shares.updateRow(row);
            }
        }
    }

    /**
     * Changes ("update") or ends ("remove") the share of the schedule with a technician of the
     * type given (1 technician, 2 group); technician -1 with "remove" ends every share.
     */
    public static void updateSchedulerPermission(Long loginId, Long scheduleId, Long techId, String permission, String action, Long techType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(SHARE_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        // The narrowing by technician and type is skipped only for removing with technician -1;
        // with "update", -1 is matched as an ordinary id.
        if (!("remove".equalsIgnoreCase(action) && techId != null && techId.longValue() == -1L)) {
            criteria = criteria.and(new Criteria(Column.getColumn(SHARE_TABLE, "LOGIN_ID"), techId, QueryConstants.EQUAL));
            if (techType != null) {
                // A null techType matches shares of any type for that technician.
                criteria = criteria.and(new Criteria(Column.getColumn(SHARE_TABLE, "TECHNICIAN_TYPE"), techType.intValue(), QueryConstants.EQUAL));
            }
        }
        if ("remove".equalsIgnoreCase(action)) {
            DataAccess.delete(criteria);
            return;
        }
        DataObject shares = CommonUtil.getPersistence().get(SHARE_TABLE, criteria);
        Iterator rows = shares.getRows(SHARE_TABLE);
        // When no share matches, "update" creates one through shareScheduler, as a group when
        // techType equals the group type and as a user otherwise; loginId becomes the sharer.
        if (!rows.hasNext()) {
            List<Long> technicians = new ArrayList<Long>();
            technicians.add(techId);
            boolean isGroup = techType != null && techType.intValue() == DelegationUtil.TECHNICIAN_GROUP.intValue();
            shareScheduler(scheduleId, isGroup ? null : technicians, isGroup ? technicians : null, permission, loginId);
            return;
        }
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("PERMISSION", permission);
            shares.updateRow(row);
        }
        CommonUtil.getPersistence().update(shares);
    }

    // ------------------------------------------------------------------ run results

    /** Records where the run of the audit id put its reports, and the message of its mail. */
    public static void updateReportFolderDetails(String storagePath, Long auditId, String message) {
        try {
            DataObject mapping = CommonUtil.getPersistence().get("ADSMSchedulerAuditMapping", new Criteria(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
            // One record per audit id is kept: the first matching row is overwritten, otherwise a
            // new one is added.
            Row row = mapping.isEmpty() ? null : mapping.getFirstRow("ADSMSchedulerAuditMapping");
            if (row == null) {
                row = new Row("ADSMSchedulerAuditMapping");
                row.set("AUDIT_ID", auditId);
                row.set("DIRECTORY_NAME", storagePath);
                row.set("MESSAGE", message);
                mapping.addRow(row);
            } else {
                row.set("DIRECTORY_NAME", storagePath);
                row.set("MESSAGE", message);
                mapping.updateRow(row);
            }
            CommonUtil.getPersistence().update(mapping);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot record the reports of run " + auditId, e);
        }
    }

    /** Records a run started by hand of a scheduler of the module; returns the record's id. */
    public static Long updateRunNowSchedulerAuditDetails(Long scheduleId, String storagePath, String moduleName) {
        try {
            DataObject audit = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMSchedulerRunNowAudit");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("DIRECTORY_NAME", storagePath);
            row.set("MODULE_NAME", moduleName);
            row.set("FINISH_TIME", new Timestamp(System.currentTimeMillis()));
            audit.addRow(row);
            // Generated values are filled before the add so that the record's UNIQUE_ID can be
            // returned; FINISH_TIME is the moment of recording, not a time passed in by the
            // caller.
            DataAccess.fillGeneratedValues(audit);
            CommonUtil.getPersistence().add(audit);
            return (Long) row.get("UNIQUE_ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot record the run of schedule " + scheduleId, e);
            return null;
        }
    }
}
