/*
 * Configures a pattern-based anomaly model over the configured field list. loadParams passes the
 * fields and their count, the AUTO_LOW threshold type and the QUERY_THEN_UPDATE query type.
 * isQuery permits scoring only after the model has seen more than 2000 events. For each scored
 * anomaly, prepareAnomalyDumpData builds the current sequence from the sample event and field
 * list, and ModelUtil writes the pattern details using the result's TOP_N_EVENTS. The shared
 * fields are then added with anomaly type 3.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.model;

import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.util.ModelUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.sequencemining.markovchain.ThresholdType;
import zml.lib.ueba.core.UseCase;
import zml.lib.ueba.model.UEBAMarkovChainModel;
import zml.lib.utils.common.QueryType;

public class PatternModel extends Model {

    public UseCase getUseCase() {
        return UseCase.PATTERN_BASED_ANOMALY_DETECTION;
    }

    @Override
    public String getModelTag() {
        return "pattern.kryo";
    }

    @Override
    public void loadParams(JSONObject params) {
        params.put("TIME_FIELD", "TIME").put("ZONE_ID", MLConstants.PRODUCT_ZONE_ID).
            put("THRESHOLD_TYPE", ThresholdType.AUTO_LOW).put("QUERY_TYPE", QueryType.QUERY_THEN_UPDATE).
            put("FIELD_LIST", getFieldList()).put("NO_OF_FIELDS", getFieldList().length());
    }

    @Override
    public boolean isQuery(AnomalyDetectionModel model, JSONObject params, JSONArray events) {
        // More than 2000 events are required, so a model with exactly 2000 still returns false.
        return params.optBoolean("IS_QUERY") &&
            ((UEBAMarkovChainModel) model).getNoOfEvents() > 2000;
    }

    @Override
    public void prepareAnomalyDumpData(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyJson,
                                       JSONObject anomalyDumpData, long entityId, String entityName, Logger logger) {
        JSONArray currentSequence = ModelUtil.getCurrentSequence(anomalyJson.getJSONObject("SAMPLE_EVENT"), getFieldList());
        // TOP_N_EVENTS must be a JSON object in the result; it is handed over as a plain Map.
        ModelUtil.getPatternData(getFieldList(), currentSequence, anomalyDumpData, anomalyJson.getJSONObject("TOP_N_EVENTS").toMap(), logger);
        prepareCommonAnomalyDumpData(anomalyDumpData, anomalyJson.getDouble("SCORE"), entityId, entityName, 3);
    }

}
