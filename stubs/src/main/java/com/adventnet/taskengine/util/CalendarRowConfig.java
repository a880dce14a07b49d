// Stand-in for the host framework's calendar schedule builder
// (com.adventnet.taskengine.util.CalendarRowConfig): builds and reads the "Calendar" row of a
// schedule. Columns: REPEAT_FREQUENCY (None/Never, Hourly, Daily, Weekly, Monthly, Yearly),
// TIME_OF_DAY (after midnight in the UNIT_OF_TIME: "Minutes" as written here, "Hours" or "Seconds"),
// DAY_OF_WEEK (-1, a day 1..7 with 1 = Sunday, or a mask of several days >= 8), WEEK (week of the
// month, -1 = any), DATE_OF_MONTH (-1 or 1..31), MONTH_OF_YEAR (-1 or a mask of months, bit n for
// month n = 0..11), SKIP_FREQUENCY (periods left out between runs), START_DATE, TZ (the time zone),
// USE_DATE_IN_REVERSE, YEAR_OF_DECADE.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarRowConfig {

    public enum ScheduleType {
        NONE("None"), HOURLY("Hourly"), DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly"), YEARLY("Yearly");

        private final String value;

        ScheduleType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** A time of day. */
    public static class Time1 {
        private final int hours;
        private final int minutes;
        private final int seconds;

        public Time1(int hours, int minutes, int seconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        public int hours() {
            return hours;
        }

        public int minutes() {
            return minutes;
        }

        public int seconds() {
            return seconds;
        }

        @Override
        public String toString() {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /** A date; the month is 0-based as in java.util.Calendar. */
    public static class Date1 {
        private final int date;
        private final int month;
        private final int year;

        public Date1(int date, int month, int year) {
            this.date = date;
            this.month = month;
            this.year = year;
        }

        @Override
        public String toString() {
            return String.format("%04d-%02d-%02d", year, month + 1, date);
        }
    }

    private String scheduleType = ScheduleType.NONE.getValue();
    private long timeOfDay;
    private int dayOfWeek = -1;
    private long week = -1;
    private int dateOfMonth = -1;
    private int monthOfYear = -1;
    private int yearOfDecade = -1;
    private int skipFrequency;
    private Timestamp startDate;
    private String timeZone;
    private boolean useDateInReverse;

    public CalendarRowConfig() {
    }

    /** Reads a "Calendar" row. */
    public CalendarRowConfig(Row calendarRow) {
        scheduleType = calendarRow.get("REPEAT_FREQUENCY") == null ? scheduleType : calendarRow.get("REPEAT_FREQUENCY").toString();
        timeOfDay = number(calendarRow.get("TIME_OF_DAY"), 0) * (ScheduleUtil.unitMillis(calendarRow.get("UNIT_OF_TIME")) / 1000);
        dayOfWeek = (int) number(calendarRow.get("DAY_OF_WEEK"), -1);
        week = number(calendarRow.get("WEEK"), -1);
        dateOfMonth = (int) number(calendarRow.get("DATE_OF_MONTH"), -1);
        monthOfYear = (int) number(calendarRow.get("MONTH_OF_YEAR"), -1);
        yearOfDecade = (int) number(calendarRow.get("YEAR_OF_DECADE"), -1);
        skipFrequency = (int) number(calendarRow.get("SKIP_FREQUENCY"), 0);
        Object start = calendarRow.get("START_DATE");
        startDate = start instanceof Timestamp ? (Timestamp) start
                : start instanceof Number ? new Timestamp(((Number) start).longValue())
                : start != null ? Timestamp.valueOf(start.toString()) : null;
        timeZone = calendarRow.get("TZ") == null ? null : calendarRow.get("TZ").toString();
        Object reverse = calendarRow.get("USE_DATE_IN_REVERSE");
        useDateInReverse = reverse != null && Boolean.parseBoolean(reverse.toString());
    }

    public void setScheduleType(String type) {
        scheduleType = type;
    }

    public void setScheduleType(ScheduleType type) {
        scheduleType = type.getValue();
    }

    public void setExecutionTime(int hours, int minutes, int seconds) {
        timeOfDay = hours * 3600L + minutes * 60L + seconds;
    }

    public Time1 getExecutionTime() {
        return new Time1((int) (timeOfDay / 3600), (int) (timeOfDay % 3600 / 60), (int) (timeOfDay % 60));
    }

    /** Days of the week, 1 = Sunday .. 7 = Saturday. */
    public void setDaysOfWeek(int[] days) {
        dayOfWeek = days != null && days.length == 1 && days[0] >= 1 && days[0] <= 7 ? days[0] : encodeDaysOfWeek(days);
    }

    public int[] getDaysOfWeek() {
        return dayOfWeek < 1 ? null : decodeDaysOfWeekMask(dayOfWeek);
    }

    /** Weeks of the month (1..5); the first one is kept. */
    public void setWeeksOfMonth(int[] weeks) {
        week = weeks == null || weeks.length == 0 ? -1 : weeks[0];
    }

    /** Dates of the month (1..31); the first one is kept. */
    public void setDates(int[] dates) {
        dateOfMonth = dates == null || dates.length == 0 ? -1 : dates[0];
    }

    /** Months, 0 = January .. 11 = December. */
    public void setMonths(int[] months) {
        if (months == null || months.length == 0) {
            monthOfYear = -1;
            return;
        }
        int mask = 0;
        for (int month : months) {
            mask |= 1 << month;
        }
        monthOfYear = mask;
    }

    public int[] getMonths() {
        return monthOfYear < 1 ? null : decodeMonthsMask(monthOfYear);
    }

    public void setSkipFrequency(int skip) {
        skipFrequency = Math.max(0, skip);
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /** Start date; the month is 0-based as in java.util.Calendar. */
    public void setStartDate(int date, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, date);
        startDate = new Timestamp(calendar.getTimeInMillis());
        yearOfDecade = year;
    }

    public void setStartDateForMonthlySchedule(int month, int year) {
        setStartDate(1, month, year);
    }

    public void setStartDateForYearlySchedule(int year) {
        setStartDate(1, Calendar.JANUARY, year);
    }

    public Row toCalendarRow() {
        Row row = new Row("Calendar");
        row.set("REPEAT_FREQUENCY", scheduleType);
        row.set("TIME_OF_DAY", timeOfDay % 60 == 0 ? timeOfDay / 60 : timeOfDay);
        row.set("UNIT_OF_TIME", timeOfDay % 60 == 0 ? "Minutes" : "Seconds");
        row.set("DAY_OF_WEEK", dayOfWeek);
        row.set("WEEK", week);
        row.set("DATE_OF_MONTH", dateOfMonth);
        row.set("MONTH_OF_YEAR", monthOfYear);
        row.set("YEAR_OF_DECADE", yearOfDecade);
        row.set("SKIP_FREQUENCY", skipFrequency);
        row.set("START_DATE", startDate);
        row.set("TZ", timeZone);
        row.set("USE_DATE_IN_REVERSE", useDateInReverse);
        return row;
    }

    /** Mask of days (1 = Sunday .. 7 = Saturday): bit day + 2, so every mask is 8 or more. */
    public static int encodeDaysOfWeek(int[] days) {
        if (days == null || days.length == 0) {
            return -1;
        }
        int mask = 0;
        for (int day : days) {
            if (day < 1 || day > 7) {
                throw new IllegalArgumentException("Day of week out of 1..7: " + day);
            }
            mask |= 1 << (day + 2);
        }
        return mask;
    }

    /** Days (ascending) of a DAY_OF_WEEK value: a single day 1..7 or a mask of 8 and more. */
    public static int[] decodeDaysOfWeekMask(int value) {
        if (value >= 1 && value <= 7) {
            return new int[] {value};
        }
        List<Integer> days = new ArrayList<>();
        for (int day = 1; day <= 7 && value >= 8; day++) {
            if ((value & (1 << (day + 2))) != 0) {
                days.add(day);
            }
        }
        return days.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Months (0 = January, ascending) of a MONTH_OF_YEAR mask. */
    public static int[] decodeMonthsMask(int mask) {
        List<Integer> months = new ArrayList<>();
        for (int month = 0; month < 12 && mask > 0; month++) {
            if ((mask & (1 << month)) != 0) {
                months.add(month);
            }
        }
        return months.stream().mapToInt(Integer::intValue).toArray();
    }

    private static long number(Object value, long fallback) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? fallback : Long.parseLong(value.toString().trim());
    }
}
