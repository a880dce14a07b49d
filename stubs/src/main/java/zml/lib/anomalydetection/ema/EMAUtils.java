// Stand-in for the maker's machine-learning library: reads event times (epoch milliseconds, or a
// date-time text in the given pattern, or ISO-8601) as local date-times of a zone.
package zml.lib.anomalydetection.ema;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import zml.lib.exception.InputDataException;

public final class EMAUtils {

    private EMAUtils() {
    }

    public static LocalDateTime getDate(String time, String pattern, ZoneId zoneId) throws InputDataException {
        if (time == null || time.trim().isEmpty()) {
            throw new InputDataException("No event time");
        }
        String t = time.trim();
        try {
            if (pattern == null && t.matches("-?\\d+")) {
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(t)), zoneId);
            }
            if (pattern != null) {
                return LocalDateTime.parse(t, DateTimeFormatter.ofPattern(pattern));
            }
            try {
                return LocalDateTime.ofInstant(Instant.parse(t), zoneId);
            } catch (DateTimeParseException notInstant) {
                return LocalDateTime.parse(t);
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new InputDataException("Unreadable event time: " + time, e);
        }
    }
}
