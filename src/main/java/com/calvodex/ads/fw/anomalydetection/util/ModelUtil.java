package com.calvodex.ads.fw.anomalydetection.util;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.anomalydetection.analytics.model.CountModel;
import com.calvodex.ads.fw.anomalydetection.analytics.model.Model;
import com.calvodex.ads.fw.anomalydetection.analytics.model.PatternModel;
import com.calvodex.ads.fw.anomalydetection.analytics.model.SeasonalCountModel;
import com.calvodex.ads.fw.anomalydetection.analytics.model.SmartThresholdModel;
import com.calvodex.ads.fw.anomalydetection.analytics.model.TimeModel;
import com.calvodex.ads.fw.anomalydetection.config.ModelConfig;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.service.MLService;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * Builds the detector of one ADSAnomalyDetectionModelTable row; sourceId is the analytics id
     * (the alert profile id for alert sources).
     */
    public static Model buildBaseModel(long sourceId, Row baseModelRow) {
        // Read as any Number, so both integer and long column values work.
        ModelConfig modelConfig = ModelConfig.getModelConfig(((Number) baseModelRow.get("MODEL_CONFIG_ID")).intValue());
        Model model;
        // An unknown anomaly type throws, and no model is built for that row.
        switch (modelConfig.getAnomalyType()) {
            case MLConstants.TIME:
                model = new TimeModel();
                break;
            case MLConstants.COUNT:
                model = new CountModel();
                break;
            case MLConstants.SEASONAL_COUNT:
                model = new SeasonalCountModel();
                break;
            case MLConstants.PATTERN:
                model = new PatternModel();
                break;
            case MLConstants.SMART_THRESHOLD:
                model = new SmartThresholdModel();
                break;
            default:
                throw new IllegalArgumentException("Unknown model config " + modelConfig);
        }
        model.setAnalyticsId(sourceId);
        // The value must be a Long object for this cast; an Integer would throw
        // ClassCastException.
        model.setBaseModelId((long) baseModelRow.get("BASE_MODEL_ID"));
        model.setInterval(modelConfig.getInterval());
        Object featureList = baseModelRow.get("FEATURE_LIST");
        // No FEATURE_LIST gives an empty field list; otherwise the text must parse as a JSON
        // array.
        model.setFieldList(featureList == null ? new JSONArray() : new JSONArray(featureList.toString()));
        model.setEntityField((String) baseModelRow.get("ENTITY_MAPPING"));
        return model;
    }

    /**
     * Writes the learnt state of each model id to its file under ML_STORE_PATH; a failure is
     * logged and the other models are still written.
     */
    public static void syncModels(Map<String, Model> models) {
        for (Map.Entry<String, Model> entry : models.entrySet()) {
            try {
                MLService.getInstance().saveModel(entry.getKey(), entry.getValue());
            } catch (Exception ex) {
                LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe("Failed to sync model " + entry.getKey() + " " + LogWriter.getStackTrace(ex));
            }
        }
    }

    /** The event's values of the fields, in field order; the state the pattern model learns. */
    public static JSONArray getCurrentSequence(JSONObject event, JSONArray fieldList) {
        JSONArray sequence = new JSONArray();
        for (int i = 0; i < fieldList.length(); i++) {
            Object value = event.opt(fieldList.getString(i));
            sequence.put(value == null ? "" : String.valueOf(value));
        }
        return sequence;
    }

    /**
     * Puts the current sequence as ACTUALVALUE, the likeliest learnt sequence as EXPECTEDVALUE
     * and all top sequences with their probabilities as HISTORYACCESSPATTERNS, each as a
     * field-to-value object.
     */
    public static void getPatternData(JSONArray fieldList, JSONArray currentSequence, JSONObject anomalyDumpData, Map<String, Object> topNEvents, Logger logger) {
        anomalyDumpData.put("ACTUALVALUE", String.valueOf(toFieldValues(fieldList, currentSequence)));
        JSONArray history = new JSONArray();
        JSONObject expected = null;
        double maxProbability = -1.0d;
        for (Map.Entry<String, Object> entry : topNEvents.entrySet()) {
            try {
                double probability = Double.parseDouble(String.valueOf(entry.getValue()));
                JSONObject pattern = toFieldValues(fieldList, new JSONArray(entry.getKey()));
                // A copy, so PROBABILITY never ends up in the object kept for EXPECTEDVALUE.
                history.put(new JSONObject(pattern.toString()).put("PROBABILITY", probability));
                if (probability > maxProbability) {
                    maxProbability = probability;
                    expected = pattern;
                }
            } catch (Exception ex) {
                logger.severe(LogWriter.getStackTrace(ex));
            }
        }
        anomalyDumpData.put("EXPECTEDVALUE", String.valueOf(expected == null ? new JSONObject() : expected));
        anomalyDumpData.put("HISTORYACCESSPATTERNS", String.valueOf(history));
    }

    private static JSONObject toFieldValues(JSONArray fieldList, JSONArray sequence) {
        JSONObject fieldValues = new JSONObject();
        // Stops at the shorter of the two, so extra fields or values are dropped.
        for (int i = 0; i < fieldList.length() && i < sequence.length(); i++) {
            fieldValues.put(fieldList.getString(i), sequence.get(i));
        }
        return fieldValues;
    }
}
