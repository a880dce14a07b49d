/*
 * Configures a count-based anomaly model. loadParams fills the parameter object with the time
 * field, the zone, the LAST_DAY and HOLIDAYS settings, the inherited aggregation interval, WINDOW
 * 1000 and FILTER_BELOW 0.025. isQuery permits scoring only once the count model holds more than
 * 14 data points. After scoring, postProcessScoreJson zeroes LOWER anomalies and suppresses
 * repeats within one interval by keeping the last flagged interval in the model field
 * CURRENT_ANOMALY_INTERVAL_START. prepareAnomalyDumpData converts a scored result into string
 * fields and adds the shared fields with anomaly type 2.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.model;

import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.constants.AnomalyDetectionConfigConstants;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.ueba.core.UseCase;
import zml.lib.ueba.model.UEBARpcaCountModel;

public class CountModel extends Model {

    public UseCase getUseCase() {
        return UseCase.COUNT_BASED_ANOMALY_DETECTION;
    }

    @Override
    public String getModelTag() {
        return "count.kryo";
    }

    @Override
    public void loadParams(JSONObject params) {
        params.put("TIME_FIELD", "TIME").put("ZONE_ID", MLConstants.PRODUCT_ZONE_ID).
            put("LAST_DAY", AnomalyDetectionConfigConstants.LAST_DAY).put("HOLIDAYS", AnomalyDetectionConfigConstants.HOLIDAYS).
            put("AGGREGATION_INTERVAL", getInterval()).put("WINDOW", 1000).put("FILTER_BELOW", 0.025);
    }

    @Override
    public boolean isQuery(AnomalyDetectionModel model, JSONObject params, JSONArray events) {
        // Returns true only when IS_QUERY is set and the model holds more than 14 data points; a
        // missing IS_QUERY reads as false, and exactly 14 points also gives false.
        return params.optBoolean("IS_QUERY") &&
            ((UEBARpcaCountModel) model).getDataSize() > 14;
    }

    @Override
    public void prepareAnomalyDumpData(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyJson,
                                       JSONObject anomalyDumpData, long entityId, String entityName, Logger logger) {
        // Actual is rounded but expected is floored, so 7.6 becomes "8" as actual and "7.0" as
        // expected, since Math.floor returns a double.
        anomalyDumpData.put("ACTUALVALUE", String.valueOf(Math.round(anomalyJson.getDouble("ACTUAL"))));
        anomalyDumpData.put("EXPECTEDVALUE", String.valueOf(Math.floor(anomalyJson.getDouble("EXPECTED"))));
        anomalyDumpData.put("AGGREGATION_INTERVAL", String.valueOf(getInterval()));
        prepareCommonAnomalyDumpData(anomalyDumpData, anomalyJson.getDouble("SCORE"), entityId, entityName, 2);
    }

    protected void postProcessScoreJson(JSONObject scoreJson, JSONObject params, AnomalyDetectionModel model) {
        // A LOWER anomaly ends with score 0, which is under the 0.20 threshold that
        // performBulkAnalyze uses to pick anomalies to forward.
        if (scoreJson.optString("TYPE_OF_ANOMALY").equals("LOWER")) {
            scoreJson.put("SCORE", 0.0d);
        } else if (scoreJson.optDouble("SCORE", 0.0d) > 0.20d) {
            UEBARpcaCountModel uebaRpcaCountModel = (UEBARpcaCountModel) model;
            // postProcessResults zeroes the score and returns null when this interval equals the
            // stored one, so the stored field is left unchanged; otherwise the new interval is
            // stored and a later hit in that same interval counts as a repeat.
            String currentInterval = postProcessResults(scoreJson, (String) uebaRpcaCountModel.getField("CURRENT_ANOMALY_INTERVAL_START"));
            if (currentInterval != null) {
                uebaRpcaCountModel.addField("CURRENT_ANOMALY_INTERVAL_START", currentInterval);
            }
        }
    }

}
