/*
 * Configures a seasonal count model with three time frames: the configured interval, daily and
 * monthly. It also sets NO_OF_STDS and NO_OF_POINTS to 4, counts empty intervals and uses
 * MODEL_TYPE UPDATE_LATER. isQuery permits scoring only once more than two whole days separate the
 * model's first timestamp from the first event of the batch. postProcessScoreJson zeroes LOWER
 * anomalies and allows at most one alert per interval for each period type. It does this by
 * storing the last flagged interval in a model field keyed by that period type.
 * prepareAnomalyDumpData records the period type and the values with anomaly type 4.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.model;

import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.anomalydetection.ema.EMAUtils;
import zml.lib.anomalydetection.ema.IntervalHandling;
import zml.lib.anomalydetection.ema.ModelFlag;
import zml.lib.anomalydetection.ema.PeriodType;
import zml.lib.exception.InputDataException;
import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UseCase;
import zml.lib.ueba.model.UEBAEmaModel;

public class SeasonalCountModel extends Model {

    public UseCase getUseCase() {
        return UseCase.COUNT_BASED_ANOMALY_DETECTION;
    }

    public Algorithm getAlgorithm() {
        return Algorithm.EMA;
    }

    @Override
    public String getModelTag() {
        return "seasonal_count.kryo";
    }

    @Override
    public void loadParams(JSONObject params) {
        JSONArray timeFrames = new JSONArray();
        timeFrames.put(new JSONObject().put("PERIOD_TYPE", String.valueOf(PeriodType.INTERVAL)).put("AGGREGATION_INTERVAL", getInterval()));
        // The daily and monthly frames use a fixed aggregation value of 1440, while the interval
        // frame follows getInterval.
        timeFrames.put(new JSONObject().put("PERIOD_TYPE", String.valueOf(PeriodType.DAILY)).put("AGGREGATION_INTERVAL", 1440));
        timeFrames.put(new JSONObject().put("PERIOD_TYPE", String.valueOf(PeriodType.MONTHLY)).put("AGGREGATION_INTERVAL", 1440));
        params.put("ZONE_ID", MLConstants.PRODUCT_ZONE_ID).put("NO_OF_STDS", 4).put("NO_OF_POINTS", 4).
            put("INTERVAL_HANDLING", IntervalHandling.COUNT_EMPTY_INTERVALS).put("MODEL_TYPE", ModelFlag.UPDATE_LATER).
            put("TIME_FRAMES", timeFrames).put("AGGREGATION_INTERVAL", getInterval());
    }

    @Override
    public boolean isQuery(AnomalyDetectionModel model, JSONObject params, JSONArray events) throws InputDataException {
        if (params.optBoolean("IS_QUERY")) {
            // getString throws if ZONE_ID or TIME_FIELD is missing; loadParams here supplies
            // ZONE_ID but no TIME_FIELD.
            ZoneId zoneId = ZoneId.of(params.getString("ZONE_ID"));
            LocalDateTime lastTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(((UEBAEmaModel) model).getFirstTimestamp()), zoneId);
            // Only the first event of the batch is compared, so an empty events array throws.
            LocalDateTime currentTime = EMAUtils.getDate(String.valueOf(events.getJSONObject(0).get(params.getString("TIME_FIELD"))), null, zoneId);
            // until counts whole days and truncates. From day 1 at 09:00 to day 4 at 08:00 gives
            // 2, so the result is false. From day 1 at 09:00 to day 4 at 10:00 gives 3, so the
            // result is true.
            int noOfDays = (int) lastTime.until(currentTime, ChronoUnit.DAYS);
            return noOfDays > 2;
        }
        return false;
    }

    @Override
    public void prepareAnomalyDumpData(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyJson,
                                       JSONObject anomalyDumpData, long entityId, String entityName, Logger logger) {
        anomalyDumpData.put("PERIOD_TYPE", anomalyJson.getString("PERIODTYPE"));
        // Rounded and floored as in CountModel, so a value of 3.5 becomes "4" as actual and "3.0"
        // as expected.
        anomalyDumpData.put("ACTUALVALUE", String.valueOf(Math.round(anomalyJson.getDouble("ACTUAL"))));
        anomalyDumpData.put("EXPECTEDVALUE", String.valueOf(Math.floor(anomalyJson.getDouble("EXPECTED"))));
        anomalyDumpData.put("AGGREGATION_INTERVAL", String.valueOf(getInterval()));
        prepareCommonAnomalyDumpData(anomalyDumpData, anomalyJson.getDouble("SCORE"), entityId, entityName, 4);
    }

    protected void postProcessScoreJson(JSONObject scoreJson, JSONObject params, AnomalyDetectionModel model) {
        if (scoreJson.optString("TYPE_OF_ANOMALY").equals("LOWER")) {
            scoreJson.put("SCORE", 0.0d);
        } else if (scoreJson.getDouble("SCORE") > 0.20d) {
            UEBAEmaModel uebaEmaModel = (UEBAEmaModel) model;
            String periodType = scoreJson.getString("PERIODTYPE");
            // The stored interval is keyed by the PERIODTYPE value, so each time frame tracks its
            // own last interval, and an alert in one frame does not suppress an alert in another.
            String currentInterval = postProcessResults(scoreJson, (String) uebaEmaModel.getField(periodType));
            if (currentInterval != null) {
                uebaEmaModel.addField(periodType, currentInterval);
            }
        }
    }

}
