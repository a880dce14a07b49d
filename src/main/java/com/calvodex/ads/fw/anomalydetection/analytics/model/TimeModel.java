/*
 * Configures a time-based anomaly detection model over UEBARpcaTimeModel and decides when it is
 * queried. When no model exists, preProcessing marks HAS_MODEL. postProcessing then stores in the
 * new model the epoch-second time of the batch's first event as FIRST_DAY. isQuery later compares
 * incoming batches with that value, and prepareAnomalyDumpData formats the values of each reported
 * anomaly.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.model;

import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.constants.AnomalyDetectionConfigConstants;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.ueba.core.UseCase;
import zml.lib.ueba.model.UEBARpcaTimeModel;
import zml.lib.ueba.utils.TimeEncoder;

public class TimeModel extends Model {

    public UseCase getUseCase() {
        return UseCase.TIME_BASED_ANOMALY_DETECTION;
    }

    @Override
    public String getModelTag() {
        return "time.kryo";
    }

    @Override
    public void loadParams(JSONObject params) {
        // Overwrites any caller values for these keys with fixed defaults, taking the aggregation
        // interval from getInterval.
        params.put("TIME_FIELD", "TIME").put("ZONE_ID", MLConstants.PRODUCT_ZONE_ID).put("LAST_DAY", AnomalyDetectionConfigConstants.LAST_DAY)
                .put("HOLIDAYS", AnomalyDetectionConfigConstants.HOLIDAYS).put("AGGREGATION_INTERVAL", getInterval()).put("WINDOW", 1000)
                .put("FILTER_BELOW", 0.025);
    }

    @Override
    public boolean isQuery(AnomalyDetectionModel model, JSONObject params, JSONArray events) {
        // Checked only when IS_QUERY is true; a missing key counts as false.
        if (params.optBoolean("IS_QUERY")) {
            UEBARpcaTimeModel uebaRpcaTimeModel = (UEBARpcaTimeModel) model;
            long secondsDifferent = Math.abs((long) uebaRpcaTimeModel.getField("FIRST_DAY") - getFirstDay(events, params));
            // Integer division counts whole days, so 47 hours gives 1. Querying starts once the
            // first event is 172800 seconds or more from FIRST_DAY, in either direction.
            long daysDifferent = secondsDifferent / (24 * 60 * 60);
            return daysDifferent >= 2;
        }
        return false;
    }

    @Override
    public void prepareAnomalyDumpData(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyJson, JSONObject anomalyDumpData, long entityId, String entityName, Logger logger) {
        // Actual is rounded, while expected is floored and kept as a double, so 4.6 and 3.9 become
        // "5" and "3.0".
        anomalyDumpData.put("ACTUALVALUE", String.valueOf(Math.round(anomalyJson.getDouble("ACTUAL"))));
        anomalyDumpData.put("EXPECTEDVALUE", String.valueOf(Math.floor(anomalyJson.getDouble("EXPECTED"))));
        anomalyDumpData.put("AGGREGATION_INTERVAL", String.valueOf(getInterval()));
        prepareCommonAnomalyDumpData(anomalyDumpData, anomalyJson.getDouble("SCORE"), entityId, entityName, 1);
    }

    private Long getFirstDay(JSONArray events, JSONObject params) {
        // Only the first event's time is used, read as a string through TIME_FIELD; the result is
        // in epoch seconds.
        String event = (String) events.getJSONObject(0).get(params.getString("TIME_FIELD"));
        ZoneId zoneId = ZoneId.of(params.getString("ZONE_ID"));
        LocalDateTime localDateTime = TimeEncoder.getDate(event, null, zoneId);
        return localDateTime.atZone(zoneId).toEpochSecond();
    }

    @Override
    public JSONArray preProcessing(JSONArray events, JSONObject params, AnomalyDetectionModel model) throws Exception {
        if (model == null) {
            params.put("HAS_MODEL", false);
        }
        return events;
    }

    @Override
    public void postProcessing(JSONArray events, JSONObject params, AnomalyDetectionModel model, JSONArray results) {
        // The presence of HAS_MODEL, not its value, marks the batch that created the model, so
        // FIRST_DAY is set only then.
        if (params.has("HAS_MODEL")) {
            UEBARpcaTimeModel uebaRpcaTimeModel = (UEBARpcaTimeModel) model;
            uebaRpcaTimeModel.addField("FIRST_DAY", getFirstDay(events, params));
        }
    }
}
