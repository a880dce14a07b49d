// Stand-in for the host framework's schedule arithmetic (com.adventnet.taskengine.util.ScheduleUtil):
// the next run time of a schedule held in a DataObject, from its "Periodic" row (TIME_PERIOD in
// UNIT_OF_TIME Seconds/Minutes/Hours/Days, START_DATE, END_DATE, EXECUTE_IMMEDIATELY) or its
// "Calendar" row (see CalendarRowConfig).
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleUtil {

    private static final int SEARCH_DAYS = 4 * 366;

    /**
     * The first run time after fromTime (a time at or before now is taken as now; -1 means now).
     * With afterRun the time is strictly after fromTime, as after a run at fromTime; otherwise a
     * schedule due exactly then counts. Returns -1 when the schedule has no further run.
     */
    public static long calculateNextScheduleTime(DataObject schedule, long fromTime, boolean afterRun) throws DataAccessException {
        long now = System.currentTimeMillis();
        long base = fromTime > 0 ? fromTime : now;
        if (schedule.containsTable("Periodic") && schedule.getFirstRow("Periodic") != null) {
            return nextPeriodic(schedule.getFirstRow("Periodic"), base, afterRun);
        }
        if (schedule.containsTable("Calendar") && schedule.getFirstRow("Calendar") != null) {
            return nextCalendar(schedule.getFirstRow("Calendar"), base, afterRun);
        }
        throw new IllegalArgumentException("The schedule has neither a Periodic nor a Calendar row");
    }

    private static long nextPeriodic(Row row, long base, boolean afterRun) {
        long period = Long.parseLong(String.valueOf(row.get("TIME_PERIOD"))) * unitMillis(row.get("UNIT_OF_TIME"));
        long start = time(row.get("START_DATE"));
        long end = time(row.get("END_DATE"));
        if (period <= 0) {
            // A one-time schedule (no period): it runs once at its start, if that is still to come.
            return start > 0 && (afterRun ? start > base : start >= base) ? start : -1;
        }
        long next;
        if (start > 0 && start >= base) {
            next = start;
        } else if (start > 0) {
            long periods = (base - start) / period + 1;
            next = start + periods * period;
            if (!afterRun && start + (periods - 1) * period == base) {
                next = base;
            }
        } else if (!afterRun && Boolean.parseBoolean(String.valueOf(row.get("EXECUTE_IMMEDIATELY")))) {
            next = base;
        } else {
            next = base + period;
        }
        return end > 0 && next > end ? -1 : next;
    }

    private static long nextCalendar(Row row, long base, boolean afterRun) {
        CalendarRowConfig config = new CalendarRowConfig(row);
        String frequency = row.get("REPEAT_FREQUENCY") == null ? "None" : row.get("REPEAT_FREQUENCY").toString();
        long timeOfDay = config.getExecutionTime().hours() * 3600L + config.getExecutionTime().minutes() * 60L
                + config.getExecutionTime().seconds();
        Object zone = row.get("TZ");
        Calendar calendar = zone == null ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone(zone.toString()));
        int skip = 1 + (int) (row.get("SKIP_FREQUENCY") == null ? 0 : Long.parseLong(row.get("SKIP_FREQUENCY").toString()));
        long start = time(row.get("START_DATE"));

        if (frequency.equalsIgnoreCase("Hourly")) {
            calendar.setTimeInMillis(start > 0 ? start : base);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long first = calendar.getTimeInMillis() + (timeOfDay % 3600) * 1000L;
            long step = skip * 3600000L;
            if (first > base || (!afterRun && first == base)) {
                return first;
            }
            long steps = (base - first) / step;
            long next = first + steps * step;
            return next > base || (!afterRun && next == base) ? next : next + step;
        }

        if (frequency.equalsIgnoreCase("None") || frequency.equalsIgnoreCase("Never")) {
            if (start <= 0) {
                return -1;
            }
            calendar.setTimeInMillis(start);
            setTime(calendar, timeOfDay);
            long once = calendar.getTimeInMillis();
            return once > base || (!afterRun && once == base) ? once : -1;
        }

        int[] days = config.getDaysOfWeek();
        int[] months = config.getMonths();
        int dateOfMonth = (int) (row.get("DATE_OF_MONTH") == null ? -1 : Long.parseLong(row.get("DATE_OF_MONTH").toString()));
        int week = (int) (row.get("WEEK") == null ? -1 : Long.parseLong(row.get("WEEK").toString()));
        boolean reverse = row.get("USE_DATE_IN_REVERSE") != null && Boolean.parseBoolean(row.get("USE_DATE_IN_REVERSE").toString());
        Calendar origin = (Calendar) calendar.clone();
        origin.setTimeInMillis(start > 0 ? start : base);

        calendar.setTimeInMillis(Math.max(base, start > 0 ? start : base));
        for (int i = 0; i <= SEARCH_DAYS * skip; i++) {
            setTime(calendar, timeOfDay);
            long candidate = calendar.getTimeInMillis();
            if ((candidate > base || (!afterRun && candidate == base)) && matches(frequency, calendar, origin, skip,
                    days, months, dateOfMonth, week, reverse)) {
                return candidate;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    private static boolean matches(String frequency, Calendar day, Calendar origin, int skip, int[] days, int[] months,
            int dateOfMonth, int week, boolean reverse) {
        if (months != null && !contains(months, day.get(Calendar.MONTH))) {
            return false;
        }
        if (frequency.equalsIgnoreCase("Daily")) {
            return daysBetween(origin, day) % skip == 0 && (days == null || contains(days, day.get(Calendar.DAY_OF_WEEK)));
        }
        if (frequency.equalsIgnoreCase("Weekly")) {
            int dayOfWeek = days == null ? origin.get(Calendar.DAY_OF_WEEK) : -1;
            boolean dayMatches = days == null ? day.get(Calendar.DAY_OF_WEEK) == dayOfWeek : contains(days, day.get(Calendar.DAY_OF_WEEK));
            return dayMatches && (daysBetween(weekStart(origin), weekStart(day)) / 7) % skip == 0;
        }
        int monthsApart = (day.get(Calendar.YEAR) - origin.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - origin.get(Calendar.MONTH);
        if (frequency.equalsIgnoreCase("Monthly")) {
            return (months != null || monthsApart % skip == 0) && dayOfMonthMatches(day, origin, days, dateOfMonth, week, reverse);
        }
        if (frequency.equalsIgnoreCase("Yearly")) {
            boolean month = months != null || day.get(Calendar.MONTH) == origin.get(Calendar.MONTH);
            return month && ((day.get(Calendar.YEAR) - origin.get(Calendar.YEAR)) % skip == 0)
                    && dayOfMonthMatches(day, origin, days, dateOfMonth, week, reverse);
        }
        throw new IllegalArgumentException("Unknown REPEAT_FREQUENCY " + frequency);
    }

    private static boolean dayOfMonthMatches(Calendar day, Calendar origin, int[] days, int dateOfMonth, int week, boolean reverse) {
        if (dateOfMonth > 0) {
            int wanted = reverse ? day.getActualMaximum(Calendar.DAY_OF_MONTH) - (dateOfMonth - 1) : dateOfMonth;
            return day.get(Calendar.DAY_OF_MONTH) == Math.min(wanted, day.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        if (week > 0 && days != null) {
            int weekOfMonth = (day.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
            boolean lastWeek = day.get(Calendar.DAY_OF_MONTH) + 7 > day.getActualMaximum(Calendar.DAY_OF_MONTH);
            return contains(days, day.get(Calendar.DAY_OF_WEEK)) && (weekOfMonth == week || (week >= 5 && lastWeek));
        }
        if (days != null) {
            return contains(days, day.get(Calendar.DAY_OF_WEEK));
        }
        return day.get(Calendar.DAY_OF_MONTH) == Math.min(origin.get(Calendar.DAY_OF_MONTH), day.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private static void setTime(Calendar calendar, long secondsOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, (int) (secondsOfDay / 3600));
        calendar.set(Calendar.MINUTE, (int) (secondsOfDay % 3600 / 60));
        calendar.set(Calendar.SECOND, (int) (secondsOfDay % 60));
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static Calendar weekStart(Calendar day) {
        Calendar start = (Calendar) day.clone();
        start.add(Calendar.DAY_OF_MONTH, -(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        return start;
    }

    private static long daysBetween(Calendar from, Calendar to) {
        Calendar a = (Calendar) from.clone();
        Calendar b = (Calendar) to.clone();
        setTime(a, 12 * 3600);
        setTime(b, 12 * 3600);
        return Math.abs(Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0));
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    static long unitMillis(Object unit) {
        String name = unit == null ? "Seconds" : unit.toString();
        if (name.equalsIgnoreCase("Minutes")) {
            return 60000L;
        }
        if (name.equalsIgnoreCase("Hours")) {
            return 3600000L;
        }
        if (name.equalsIgnoreCase("Days")) {
            return 86400000L;
        }
        return 1000L;
    }

    /** A date column as milliseconds: Timestamp, Date, number or "yyyy-MM-dd HH:mm:ss"; 0 when unset. */
    private static long time(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Timestamp.valueOf(value.toString().trim()).getTime();
    }
}
