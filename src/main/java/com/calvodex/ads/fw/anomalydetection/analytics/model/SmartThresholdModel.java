/*
 * Flags count-based anomalies with an EMA model over counts aggregated per interval. Scoring can
 * be limited to a daily business-hours window or to the hours outside it. loadParams fills fixed
 * settings. When no model exists yet, preProcessing marks HAS_MODEL, and postProcessing then
 * stores a QUERY_TIMESTAMP in the new model: four aggregation intervals of business time after its
 * first interval. isQuery reads that field, so scoring starts only once a batch reaches it. With a
 * model present, preProcessing pads the gap since the last modelled interval with zero counts
 * before the new events.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.model;

import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.anomalydetection.ema.IntervalHandling;
import zml.lib.anomalydetection.ema.ModelFlag;
import zml.lib.anomalydetection.ema.PeriodType;
import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UseCase;
import zml.lib.ueba.model.UEBAEmaModel;

public class SmartThresholdModel extends Model {

    public UseCase getUseCase() {
        return UseCase.COUNT_BASED_ANOMALY_DETECTION;
    }

    public Algorithm getAlgorithm() {
        return Algorithm.EMA;
    }

    @Override
    public String getModelTag() {
        return "smart_threshold.kryo";
    }

    @Override
    public boolean isQuery(AnomalyDetectionModel model, JSONObject params, JSONArray events) {
        ZoneId zoneId = ZoneId.of((String) params.get("ZONE_ID"));
        UEBAEmaModel emaModel = (UEBAEmaModel) model;
        String timeFieldIdentifier = params.getString("TIME_FIELD");
        // Relies on QUERY_TIMESTAMP having been stored by postProcessing when the model was
        // created; only the first event's time is compared against it.
        long queryTimestamp = (long) emaModel.getField("QUERY_TIMESTAMP");
        LocalDateTime newDateTime = getDate(String.valueOf(events.getJSONObject(0).get(timeFieldIdentifier)), zoneId);
        // The round trip through epoch seconds drops any milliseconds, so 1000999 becomes 1000000
        // before the comparison.
        long newTimestamp = localDateTimeToTimestamp(newDateTime, zoneId);
        return newTimestamp >= queryTimestamp;
    }

    @Override
    public JSONArray calculateThreshold(AnomalyDetectionSource anomalyDetectionSource, JSONArray events, long entityId, JSONObject params, Logger logger) {
        JSONArray anomalies = new JSONArray();
        try {
            // The per-entity model key is source id, entity id and base model id joined by
            // underscores. Any failure is logged, and the empty array is returned instead of an
            // exception.
            anomalies = analyze(events, anomalyDetectionSource.getAnomalyDetectionSourceId() + "_" + entityId + "_" + getBaseModelId(), params);
        } catch (Exception ex) {
            logger.severe(LogWriter.getStackTrace(ex));
        }
        return anomalies;
    }

    @Override
    public void loadParams(JSONObject params) {

        JSONArray timeFrames = new JSONArray();
        // A single non-seasonal time frame, using the AGGREGATION_INTERVAL that must already be in
        // params.
        timeFrames.put(new JSONObject().put("PERIOD_TYPE", String.valueOf(PeriodType.NON_SEASONAL)).put("AGGREGATION_INTERVAL", params.getInt("AGGREGATION_INTERVAL")));

        // Overwrites any caller values for these keys, fixing four points and four standard
        // deviations.
        params.put("TIME_FIELD", "TIME").put("ZONE_ID", MLConstants.PRODUCT_ZONE_ID).put("NO_OF_STDS", 4)
                .put("NO_OF_POINTS", 4).put("INTERVAL_HANDLING", IntervalHandling.DO_NOT_COUNT_EMPTY_INTERVALS)
                .put("MODEL_TYPE", ModelFlag.UPDATE_LATER).put("TIME_FRAMES", timeFrames).put("AGGREGATION_FIELD", "COUNT");
    }

    @Override
    public JSONArray preProcessing(JSONArray events, JSONObject params, AnomalyDetectionModel model) {
        // With no model, only the HAS_MODEL key is set; postProcessing checks for it by presence,
        // not by value.
        if (model == null) {
            params.put("HAS_MODEL", false);
        } else {
            JSONArray processedEvents = new JSONArray();
            ZoneId zoneId = ZoneId.of((String) params.get("ZONE_ID"));
            UEBAEmaModel emaModel = (UEBAEmaModel) model;
            String timeFieldIdentifier = params.getString("TIME_FIELD");
            int startTime = params.getInt("START_TIME");
            int endTime = params.getInt("END_TIME");
            List<DayOfWeek> holidays = getHolidays(params);

            LocalDateTime newDateTime = getDate(String.valueOf(events.getJSONObject(0).get(timeFieldIdentifier)), zoneId);
            long newTimestamp = localDateTimeToTimestamp(newDateTime, zoneId);

            Set<Integer> allowedHours = getAllowedHours(startTime, endTime);

            boolean isBusinessHours = params.getBoolean("IS_BUSINESS_HOURS");
            long lastTimestamp = emaModel.getLastTimestamp();
            // Converts minutes to milliseconds, so 15 minutes gives 900000.
            long aggregationStep = emaModel.getMinAggregationInterval() * 60000L;

            // Fill the gap since the last modelled interval with zero-count events
            for (long currentTimestamp = lastTimestamp + aggregationStep; currentTimestamp < newTimestamp; currentTimestamp += aggregationStep) {
                // Steps start one interval after the last modelled one and stop before the first
                // new event. For example, last 10:00, a 15-minute step and an event at 11:00 give
                // 10:15, 10:30 and 10:45.
                LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentTimestamp), zoneId);
                // A step is kept only when its business-hours status matches IS_BUSINESS_HOURS, so
                // an off-hours model is padded only at off-hours steps.
                if (isDateInRange(isDateInBusinessHours(dateTime, allowedHours, holidays, startTime, endTime), isBusinessHours)) {
                    // Counts are written as the string "0" and times as epoch-millisecond text,
                    // the same form getDate parses.
                    processedEvents.put(new JSONObject().put(timeFieldIdentifier, timestampToString(currentTimestamp, zoneId))
                            .put(params.getString("AGGREGATION_FIELD"), "0"));
                }
            }
            // The padding goes before the new events, since every padded step is earlier than the
            // first event.
            processedEvents.putAll(events);
            return processedEvents;
        }
        return events;
    }

    @Override
    public void postProcessing(JSONArray events, JSONObject params, AnomalyDetectionModel model, JSONArray results) {
        // Runs only for the batch where preProcessing found no model, so QUERY_TIMESTAMP is
        // computed once, on the model built from that batch.
        if (params.has("HAS_MODEL")) {
            ZoneId zoneId = ZoneId.of((String) params.get("ZONE_ID"));
            UEBAEmaModel emaModel = (UEBAEmaModel) model;
            LocalDateTime firstTimestamp = timestampToLocalDateTime(emaModel.getFirstTimestamp(), zoneId);
            int aggregationInterval = params.getInt("AGGREGATION_INTERVAL");
            int startTime = params.getInt("START_TIME");
            int endTime = params.getInt("END_TIME");
            List<DayOfWeek> holidays = getHolidays(params);

            // Aligns the model's first timestamp to the start of its aggregation interval before
            // counting forward.
            firstTimestamp = PeriodType.NON_SEASONAL.getStartOfInterval(firstTimestamp, aggregationInterval);
            long queryTimestamp = computeQueryTimestamp(firstTimestamp, startTime, endTime, zoneId, holidays, aggregationInterval);
            emaModel.addField("QUERY_TIMESTAMP", queryTimestamp);
        }
    }

    private static boolean isDateInBusinessHours(LocalDateTime date, Set<Integer> allowedHours, List<DayOfWeek> holidays, int startTime, int endTime) {
        int hour = date.getHour();
        // In an overnight window, hours before the end belong to the window that began the
        // previous day, so that day's weekday is checked. With 22 to 6, Saturday 03:00 is tested
        // against Friday.
        return allowedHours.contains(hour) && !holidays.contains(date.minusDays((endTime < startTime && hour < endTime) ? 1L : 0L).getDayOfWeek());
    }

    private static boolean isDateInRange(boolean isDateInBusinessHours, boolean isBusinessHours) {
        // True when the step's inside-hours status equals the requested one, which serves both
        // business-hours and off-hours models.
        return isDateInBusinessHours == isBusinessHours;
    }

    private static List<DayOfWeek> getHolidays(JSONObject params) {
        // HOLIDAYS is optional and holds weekday names such as SUNDAY. A missing key gives no
        // holidays, and an unknown name makes DayOfWeek.valueOf throw.
        return params.optJSONArray("HOLIDAYS", new JSONArray()).toList().stream().map(Object::toString).map(DayOfWeek::valueOf).collect(Collectors.toList());
    }

    public static Set<Integer> getAllowedHours(int startTime, int endTime) {
        Set<Integer> allowedHours = new HashSet<>();
        // The start hour is included and the end hour excluded, so 9 to 17 gives 9 through 16.
        if (startTime < endTime) {
            allowedHours.addAll(IntStream.range(startTime, endTime).boxed().collect(Collectors.toSet()));
        } else {
            // Wraps past midnight, so 22 to 6 gives 22, 23 and 0 through 5; equal start and end
            // allow all 24 hours.
            allowedHours.addAll(IntStream.range(startTime, 24).boxed().collect(Collectors.toSet()));
            allowedHours.addAll(IntStream.range(0, endTime).boxed().collect(Collectors.toSet()));
        }
        return allowedHours;
    }

    static LocalDateTime getDate(String point, ZoneId zoneId) {
        return timestampToLocalDateTime(Long.parseLong(point), zoneId);
    }

    static LocalDateTime timestampToLocalDateTime(long timestamp, ZoneId zoneId) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);
    }

    static long localDateTimeToTimestamp(LocalDateTime date, ZoneId zoneId) {
        // Multiplies whole seconds by 1000, so sub-second precision is lost.
        return date.atZone(zoneId).toEpochSecond() * 1000L;
    }

    static String timestampToString(long timestamp, ZoneId zoneId) {
        // The zone is unused; the epoch-millisecond value is written unchanged.
        return String.valueOf(timestamp);
    }

    static long computeQueryTimestamp(LocalDateTime firstInterval, int starTime, int endTime, ZoneId zoneID, List<DayOfWeek> holidays, int aggregationInterval) {
        // -1 for both hours means no business window, so the result is simply four intervals after
        // the first one.
        if (starTime == -1 && endTime == -1) {
            return localDateTimeToTimestamp(firstInterval.plusMinutes(4L * aggregationInterval), zoneID);
        } else {
            // Example with a 9 to 17 window and 60-minute intervals: the 240 minutes from 15:00
            // use 2 hours up to 17:00. The remaining 120 minutes then run from 09:00 on the next
            // non-holiday day, ending at 11:00.
            int minutesLeft = 4 * aggregationInterval;
            double hours = minutesLeft / 60.0;
            while (minutesLeft > 0) {
                int currentHour = firstInterval.getHour();
                // Counts the hours left in the current window. In an overnight window at or after
                // its start the end lies tomorrow, hence the added 24; start 22, end 6, at 23:00
                // gives 7.
                int hoursToEnd = endTime - currentHour + ((starTime >= endTime && currentHour >= starTime) ? 24 : 0);
                // The hours value is fractional. With 60 minutes left at 17:00 and an end of 18,
                // the 1.0 hours left reach the one hour to 18, so those minutes roll over to the next day.
                if (hours >= hoursToEnd) {
                    minutesLeft = minutesLeft - (hoursToEnd * 60);
                    hours = minutesLeft / 60.0;
                    // In an overnight window before its end, the window began yesterday. Stepping
                    // back a day makes the reset land on today's start hour, so Tuesday 03:00 with
                    // 22 to 6 goes to Tuesday 22:00.
                    firstInterval = resetToNextBusinessHour((starTime >= endTime && currentHour < endTime) ? firstInterval.minusDays(1) : firstInterval, starTime, holidays);
                } else {
                    firstInterval = firstInterval.plusMinutes(minutesLeft);
                    minutesLeft = 0;
                }
            }
            return localDateTimeToTimestamp(firstInterval, zoneID);
        }
    }

    static LocalDateTime resetToNextBusinessHour(LocalDateTime dateTime, int starTime, List<DayOfWeek> holidays) {
        // Always moves at least one day ahead and skips any weekday listed as a holiday. The
        // result is set to the start hour with zero minutes and seconds.
        LocalDateTime finalDatetime = dateTime.plusDays(1);
        while (holidays.contains(finalDatetime.getDayOfWeek())) {
            finalDatetime = finalDatetime.plusDays(1);
        }
        return LocalDateTime.of(finalDatetime.getYear(), finalDatetime.getMonth(), finalDatetime.getDayOfMonth(), starTime, 0, 0);
    }

    protected void postProcessScoreJson(JSONObject scoreJson, JSONObject params, AnomalyDetectionModel model) {
        // Counts below expectation get score 0, so only upward anomalies keep a score.
        if (scoreJson.optString("TYPE_OF_ANOMALY").equals("LOWER")) {
            scoreJson.put("SCORE", 0.0);
        } else {
            UEBAEmaModel uebaEmaModel = (UEBAEmaModel) model;
            // The stored interval start is passed in and replaced only when postProcessResults
            // returns a non-null value.
            String currentInterval = postProcessResults(scoreJson, (String) uebaEmaModel.getField("CURRENT_ANOMALY_INTERVAL_START"));
            if (currentInterval != null) {
                uebaEmaModel.addField("CURRENT_ANOMALY_INTERVAL_START", currentInterval);
            }
        }
    }
}
