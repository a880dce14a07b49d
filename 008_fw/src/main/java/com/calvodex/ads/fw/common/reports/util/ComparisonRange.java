/*
 * Enumerates comparison periods, each with an int code and a fixed millisecond offset, and
 * resolves a period from a code, a constant name or the length of a time span.
 */
package com.calvodex.ads.fw.common.reports.util;

public enum ComparisonRange {
    AUTO(0),
    PREVIOUS_DAY(1),
    PREVIOUS_WEEK(2),
    PREVIOUS_MONTH(3);


    private int value;


    ComparisonRange(int value) {
        this.value = value;
    }


    public int getValue() {
        return this.value;
    }

    /**
     * Scans the constants in declaration order. An unknown code throws IllegalArgumentException,
     * and so does an unknown or null name in the overload below, since the name match is exact and
     * case-sensitive.
     */
    public static ComparisonRange getComparisonRange(int value) {
        for(ComparisonRange comparisonRange : ComparisonRange.class.getEnumConstants()) {
            if (comparisonRange.getValue() == value)
                return comparisonRange;
        }
        throw new IllegalArgumentException("No comparison range found for given value.");
    }

    public static ComparisonRange getComparisonRange(String value) {
        for(ComparisonRange comparisonRange : ComparisonRange.class.getEnumConstants()) {
            if (comparisonRange.name().equals(value))
                return comparisonRange;
        }
        throw new IllegalArgumentException("No comparison range found for given value.");
    }

    /**
     * The offsets are 24 hours, 7 days and a flat 30 days, all in milliseconds. AUTO falls through
     * the switch and gets 0.
     */
    public Long getOffSetInMillis() {
        switch(this) {

            case PREVIOUS_DAY:
                return 86400000L;
            case PREVIOUS_WEEK:
                return 604800000L;
            case PREVIOUS_MONTH:
                return 2592000000L;
        }
        return 0L;
    }

    /**
     * A span of one day or less gives PREVIOUS_DAY, up to seven days gives PREVIOUS_WEEK, and
     * anything longer gives PREVIOUS_MONTH. For example, 3 days (259200000 ms) gives
     * PREVIOUS_WEEK. AUTO is never returned, and a zero or negative span gives PREVIOUS_DAY.
     */
    public static ComparisonRange getComparisonRange(Long startTime, Long endTime) {
        long difference = endTime - startTime;

        if(difference <= PREVIOUS_DAY.getOffSetInMillis()) {
            return PREVIOUS_DAY;
        } else if(difference <= PREVIOUS_WEEK.getOffSetInMillis()){
            return PREVIOUS_WEEK;
        } else {
            return PREVIOUS_MONTH;
        }

    }
}
