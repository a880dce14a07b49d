package com.calvodex.ads.fw.common.layout.customization;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The periods a dashboard widget can show, stored as DURATION by their number of days back:
 * today (0), yesterday (1), and the last 7, 30 and 90 days (from the start of the day that many
 * days ago until now). Each has a resource key used as its tool tip.
 */
public enum CalendarRangeOffset {
    TODAY(0L, "ads.criteria.today"),
    YESTERDAY(1L, "ads.criteria.yesterday"),
    LAST_7_DAYS(7L, "ads.criteria.last_7_days"),
    LAST_30_DAYS(30L, "ads.criteria.last_30_days"),
    LAST_90_DAYS(90L, "ads.criteria.last_90_days");

    /** A period as start and end time, in epoch milliseconds. */
    public static class DateRange {
        private final long startTime;
        private final long endTime;

        public DateRange(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }

    private final Long offset;
    private final String key;

    CalendarRangeOffset(Long offset, String key) {
        this.offset = offset;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The period as of now. */
    public DateRange getDateRange() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, -offset.intValue());
        long end = System.currentTimeMillis();
        if (this == YESTERDAY) {
            Calendar endOfYesterday = (Calendar) start.clone();
            endOfYesterday.add(Calendar.DAY_OF_MONTH, 1);
            end = endOfYesterday.getTimeInMillis() - 1;
        }
        return new DateRange(start.getTimeInMillis(), end);
    }

    /** The period stored as that DURATION, or null. */
    public static CalendarRangeOffset getCalendarRangeOffset(long offset) {
        for (CalendarRangeOffset range : values()) {
            if (range.offset == offset) {
                return range;
            }
        }
        return null;
    }

    /** Every DURATION value, shortest period first. */
    public static ArrayList<Long> getAllOffsetValues() {
        ArrayList<Long> offsets = new ArrayList<>();
        for (CalendarRangeOffset range : values()) {
            offsets.add(range.offset);
        }
        return offsets;
    }
}
