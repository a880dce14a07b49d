/*
 * Holds one anomaly-detection source: fixed settings read from a persistence row and a JSON data
 * object, its base models keyed by BASE_MODEL_ID, and mutable run state that the processors read
 * and update. lastUpdateTime is the analysis checkpoint, and the processors treat -1 as never
 * analyzed. The scheduled and real-time processors clear their running flags when they finish.
 */
package com.calvodex.ads.fw.anomalydetection.config;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.anomalydetection.analytics.model.Model;
import com.calvodex.ads.fw.anomalydetection.util.ModelUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnomalyDetectionSource {
    private final long anomalyDetectionSourceId;
    private final long sourceType;
    private final String source;
    private final String criteria;
    /**
     * Checkpoint in epoch milliseconds; processors advance it after each page and set it to the
     * window end after a complete fetch.
     */
    private long lastUpdateTime;
    private final boolean isRTAConfigured;//RTA - RealTimeAnomalyDetection
    private boolean isEnabled;
    private boolean isDeleted;
    private boolean isScheduledADRunning;
    private boolean isRealTimeADRunning;
    private final String userField;
    private final String hostField;
    private final Map<Long, Model> baseModelMap = new HashMap<>();
    private final JSONObject additionalConfig;

    /**
     * Row columns are cast directly, so each must hold a matching Long, String or Boolean value.
     * Missing JSON text fields become empty strings through optString, and a missing
     * ADDITIONAL_CONFIG leaves additionalConfig null.
     */
    public AnomalyDetectionSource(Row anomalyDetectionSourceRow, Iterator<Row> sourceModelRows, long sourceType, JSONObject data) {
        anomalyDetectionSourceId = (long) anomalyDetectionSourceRow.get("ANOMALY_DETECTION_SOURCE_ID");
        this.sourceType = sourceType;
        source = data.optString("SOURCE");
        criteria = (String) anomalyDetectionSourceRow.get("SOURCE_CRITERIA");
        lastUpdateTime = (long) anomalyDetectionSourceRow.get("LAST_UPDATE_TIME");
        isEnabled = (boolean) anomalyDetectionSourceRow.get("IS_ENABLED");
        isRTAConfigured = (boolean) anomalyDetectionSourceRow.get("IS_REAL_TIME_CONFIGURED");
        userField = data.optString("USER_FIELD");
        hostField = data.optString("HOST_FIELD");
        additionalConfig = data.optJSONObject("ADDITIONAL_CONFIG");
        isDeleted = false;
        // Every model is built with the data's SOURCE_ID, or 0 when it is absent; a repeated
        // BASE_MODEL_ID replaces the earlier model.
        while (sourceModelRows.hasNext()) {
            Row baseModelRow = sourceModelRows.next();
            baseModelMap.put((long) baseModelRow.get("BASE_MODEL_ID"), ModelUtil.buildBaseModel(data.optLong("SOURCE_ID",0), baseModelRow));
        }
    }

    public long getAnomalyDetectionSourceId() {
        return anomalyDetectionSourceId;
    }

    public long getSourceType() {
        return sourceType;
    }

    public String getSource() {
        return source;
    }

    public String getCriteria() {
        return criteria;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isRTADConfigured() {
        return isRTAConfigured;
    }

    public boolean isScheduledADRunning() {
        return isScheduledADRunning;
    }

    public void setScheduledADRunning(boolean isScheduledADRunning) {
        this.isScheduledADRunning = isScheduledADRunning;
    }

    public boolean isRealTimeADRunning() {
        return isRealTimeADRunning;
    }

    public void setRealTimeADRunning(boolean isRealTimeADRunning) {
        this.isRealTimeADRunning = isRealTimeADRunning;
    }

    public String getUserField() {
        return userField;
    }

    public String getHostField() {
        return hostField;
    }

    /**
     * Returns the map itself, which the processors iterate for every page.
     */
    public Map<Long, Model> getBaseModelMap() {
        return baseModelMap;
    }

    public JSONObject getAdditionalConfig() {
        return additionalConfig;
    }
}
