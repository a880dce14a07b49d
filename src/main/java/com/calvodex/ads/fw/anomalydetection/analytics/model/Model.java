/*
 * Base class for the anomaly models: it holds per-model settings and drives the shared train and
 * score flow. performAnalytics groups incoming events by lowercased entity name and looks up each
 * entity's id, type and name. It then either trains through analyze or scores through
 * performBulkAnalyze. Scoring sends IS_QUERY to the ML service and keeps results scoring at least
 * 0.20. For each kept result, the subclass fills type-specific fields via prepareAnomalyDumpData,
 * and the result is forwarded with its sample event. Subclasses override isQuery and
 * prepareAnomalyDumpData.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.model;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSourceManager;
import com.calvodex.ads.fw.anomalydetection.service.MLService;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.InputDataException;
import zml.lib.ueba.core.EventType;

public abstract class Model extends EventType {

    private long analyticsId;
    private long baseModelId;
    private int interval;
    private JSONArray fieldList;
    private String entityField;
    /**
     * Overwritten for each entity group in performAnalytics before that group is processed, and
     * read by prepareCommonAnomalyDumpData, so dump data carries the type of the entity currently
     * being handled.
     */
    private int entityType;

    public long getAnalyticsId() {
        return analyticsId;
    }

    public void setAnalyticsId(long analyticsId) {
        this.analyticsId = analyticsId;
    }

    public long getBaseModelId() {
        return baseModelId;
    }

    public void setBaseModelId(long baseModelId) {
        this.baseModelId = baseModelId;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public JSONArray getFieldList() {
        return fieldList;
    }

    public void setFieldList(JSONArray fieldList) {
        this.fieldList = fieldList;
    }

    public String getEntityField() {
        return entityField;
    }

    public void setEntityField(String entityField) {
        this.entityField = entityField;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    /**
     * Default rule: scoring happens whenever the caller sets IS_QUERY; the subclasses add a
     * readiness check on the model.
     */
    public boolean isQuery(AnomalyDetectionModel model, JSONObject params, JSONArray events) throws InputDataException {
        return params.optBoolean("IS_QUERY");
    }

    public JSONArray analyze(JSONArray event, String modelId, JSONObject params) throws Exception {
        // The model id has the form sourceId_entityId_baseModelId, for example 5_42_7, so each
        // entity of each source gets its own model.
        AnomalyDetectionSourceManager.addModelToSyncMap(modelId, this);
        return MLService.getInstance().processEvents(this, event, modelId, params);
    }

    public void performAnalytics(AnomalyDetectionSource anomalyDetectionSource, JSONArray events, Logger logger, boolean isTrain) {
        Map<String, JSONArray> eventMap = new HashMap<>();
        AnomalyDetectionInterface anomalyDetectionInterface = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String entityValue = event.optString(getEntityField(), "");
            // Events with no entity field, an empty value, or a value ending in "$" are skipped
            // and never grouped.
            if (entityValue.isEmpty() || entityValue.endsWith("$")) {
                continue;
            }
            try {
                // A failure here is only logged; the loop continues with whatever instance the
                // variable already holds.
                anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
            } catch (Exception ex) {
                logger.severe(LogWriter.getStackTrace(ex));
            }
            // TIME is converted to its string form, so numeric and string timestamps reach the ML
            // service in one representation.
            event.put("TIME", event.get("TIME").toString());
            String uniqueEntityName = anomalyDetectionInterface.getEntityName(anomalyDetectionSource, event, entityField);
            if (uniqueEntityName != null) {
                // Names are lowercased so that events differing only in case share a group; a null
                // name drops the event.
                eventMap.computeIfAbsent(uniqueEntityName.toLowerCase(), k -> new JSONArray()).put(event);
            }
        }
        for (Map.Entry<String, JSONArray> set : eventMap.entrySet()) {
            // Entity details are taken from the group's first event only, because every event in
            // the group shares the same lowercased name.
            JSONObject event = set.getValue().getJSONObject(0);
            JSONObject idInfo = anomalyDetectionInterface.getEntityDetails(anomalyDetectionSource, event, entityField);
            long entityId = idInfo.getLong("ENTITY_ID");
            entityType = idInfo.optInt("ENTITY_TYPE");
            String entityName = idInfo.optString("ENTITY_NAME", null);
            performAnalytics(anomalyDetectionSource, entityId, entityName, set.getValue(), logger, isTrain);
        }
    }

    /**
     * Training sends the events with empty params and discards the result. Exceptions are logged
     * here, so one failing entity does not stop the loop over the others.
     */
    public void performAnalytics(AnomalyDetectionSource anomalyDetectionSource, long entityId, String entityName, JSONArray events, Logger logger, boolean isTrain) {
        try {
            if (isTrain) {
                analyze(events, anomalyDetectionSource.getAnomalyDetectionSourceId() + "_" + entityId + "_" + getBaseModelId(), new JSONObject());
            } else {
                performBulkAnalyze(anomalyDetectionSource, events, entityId, entityName, logger);
            }
        } catch (Exception ex) {
            logger.severe(LogWriter.getStackTrace(ex));
        }
    }

    public void performBulkAnalyze(AnomalyDetectionSource anomalyDetectionSource, JSONArray events, long entityId, String entityName, Logger logger) {
        try {
            // The same model id as in training is used, so scoring reads the model trained for
            // this source, entity and base model.
            JSONArray anomalies = analyze(events, anomalyDetectionSource.getAnomalyDetectionSourceId() + "_" + entityId + "_" + getBaseModelId(), new JSONObject().put("IS_QUERY", true));
            if (anomalies.isEmpty()) {
                return;
            }
            for (int i = 0; i < anomalies.length(); i++) {
                JSONObject anomalyJson = anomalies.getJSONObject(i);
                // Results without a SCORE count as 0 and, like any score under 0.20, are not
                // forwarded; a score of exactly 0.20 is kept.
                if (anomalyJson.optDouble("SCORE", 0.0) < 0.20) {
                    continue;
                }
                JSONObject anomalyDumpData = new JSONObject();
                prepareAnomalyDumpData(anomalyDetectionSource, anomalyJson, anomalyDumpData, entityId, entityName, logger);
                // Each kept result must contain a SAMPLE_EVENT object; if one is missing,
                // getJSONObject throws and the catch below skips the remaining anomalies of this
                // batch.
                dumpAnomalyData(anomalyDetectionSource, anomalyJson.getJSONObject("SAMPLE_EVENT"), anomalyDumpData, logger);
            }
        } catch (Exception ex) {
            logger.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Empty by default, so a subclass that does not override this forwards its anomalies with an
     * empty dump object.
     */
    public void prepareAnomalyDumpData(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyJson, JSONObject anomalyDumpData, long entityId, String entityName, Logger logger) {
    }

    /**
     * All values are stored as strings. ANOMALYTIME is the time of this call, not the event time,
     * and TIMEZONE_ID is the JVM default zone. A null entityName leaves ENTITYNAME absent, because
     * org.json removes a key that is put with null.
     */
    public void prepareCommonAnomalyDumpData(JSONObject anomalyDumpData, double score, long entityId, String entityName, int anomalyType) {
        anomalyDumpData.put("SCORE", String.valueOf(score));
        anomalyDumpData.put("ANOMALYTIME", String.valueOf(System.currentTimeMillis()));
        anomalyDumpData.put("ACTIONID", String.valueOf(getAnalyticsId()));
        anomalyDumpData.put("BASEMODELID", String.valueOf(getBaseModelId()));
        anomalyDumpData.put("ANOMALYTYPE", String.valueOf(anomalyType));
        anomalyDumpData.put("ENTITYID", String.valueOf(entityId));
        anomalyDumpData.put("ENTITYTYPE", String.valueOf(entityType));
        anomalyDumpData.put("ENTITYNAME", entityName);
        anomalyDumpData.put("TIMEZONE_ID", String.valueOf(ZoneId.systemDefault()));
        anomalyDumpData.put("FIELDLIST", String.valueOf(getFieldList()));
    }

    public void dumpAnomalyData(AnomalyDetectionSource anomalyDetectionSource, JSONObject anomalyEvent, JSONObject anomalyDumpData, Logger logger) {
        try {
            AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
            anomalyDetectionInterface.anomalyForwarder(anomalyDetectionSource, anomalyEvent, anomalyDumpData, logger);
        } catch (Exception ex) {
            logger.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * The default returns an empty array and computes no threshold.
     */
    public JSONArray calculateThreshold(AnomalyDetectionSource anomalyDetectionSource, JSONArray events, long entityId, JSONObject params, Logger logger) {
        return new JSONArray();
    }

    /**
     * Suppresses repeats within one interval. With no stored start, the new INTERVAL is returned
     * for storing. If the stored start equals INTERVAL, SCORE becomes 0.0 and null is returned.
     * Otherwise the new interval is returned. For example, with A stored, a result at A is zeroed,
     * while a later result at B is kept and B is returned.
     */
    public static String postProcessResults(JSONObject scoreJson, String currentIntervalStart) {
        String currentInterval = scoreJson.getString("INTERVAL");
        if (currentIntervalStart == null) {
            return currentInterval;
        }
        if (currentIntervalStart.equals(currentInterval)) {
            scoreJson.put("SCORE", 0.0);
            return null;
        }
        return currentInterval;
    }

}
