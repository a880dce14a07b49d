// Stand-in for the maker's machine-learning library: event time as a local date-time (see
// EMAUtils); unreadable times are an IllegalArgumentException here.
package zml.lib.ueba.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;

import zml.lib.anomalydetection.ema.EMAUtils;
import zml.lib.exception.InputDataException;

public final class TimeEncoder {

    private TimeEncoder() {
    }

    public static LocalDateTime getDate(String time, String pattern, ZoneId zoneId) {
        try {
            return EMAUtils.getDate(time, pattern, zoneId);
        } catch (InputDataException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
