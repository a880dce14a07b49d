package com.calvodex.ads.fw.anomalydetection.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time helpers of anomaly detection, whose models work in whole hours.
 */
public class DateTimeUtil {

    private static final long HOUR_MILLIS = 3600000L;

    /** The start of the hour the time falls in (epoch ms), e.g. 10:47:12 gives 10:00:00. */
    public static long floorRoundOfHour(long timeMillis) {
        return timeMillis - Math.floorMod(timeMillis, HOUR_MILLIS);
    }

    /** The time as local "yyyy-MM-dd HH:mm:ss.SSS", for logs. */
    public static String millisToTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeMillis));
    }
}
