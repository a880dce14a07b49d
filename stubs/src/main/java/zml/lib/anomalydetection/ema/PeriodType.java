// Stand-in for the maker's machine-learning library: the seasonality a moving average is kept
// for, and where an aggregation interval of a given length (minutes) starts.
package zml.lib.anomalydetection.ema;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public enum PeriodType {
    INTERVAL, DAILY, MONTHLY, NON_SEASONAL;

    /** Start of the interval holding the time: minutes since midnight cut down to a multiple. */
    public LocalDateTime getStartOfInterval(LocalDateTime time, int aggregationIntervalMinutes) {
        if (aggregationIntervalMinutes <= 0) {
            throw new IllegalArgumentException("Aggregation interval must be positive");
        }
        LocalDateTime day = time.truncatedTo(ChronoUnit.DAYS);
        if (this == MONTHLY && aggregationIntervalMinutes >= 1440) {
            return day.withDayOfMonth(1);
        }
        long minutes = ChronoUnit.MINUTES.between(day, time);
        return day.plusMinutes(minutes - minutes % aggregationIntervalMinutes);
    }
}
