/*
 * Keeps a process-wide in-memory registry of enabled anomaly detection sources keyed by source id.
 * Each entry is built from a source row, its enabled model rows and, for sources whose type is not
 * 1, its alert link. init must run first, because it creates the shared collections that every
 * other method reads; it then loads all sources and queues real-time ones for catch-up. The add,
 * enable/disable and delete calls keep the registry, the alert-to-source map, the real-time id set
 * and the model directories under MLConstants.ML_STORE_PATH in step. syncAnalyticsData writes each
 * source's in-memory last update time back to the database, evicts idle disabled sources and
 * flushes queued models.
 */
package com.calvodex.ads.fw.anomalydetection.config;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.analytics.AnalyticsTask;
import com.calvodex.ads.fw.anomalydetection.analytics.model.Model;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.anomalydetection.util.ModelUtil;
import com.calvodex.ads.fw.common.security.SecurityConstants;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class AnomalyDetectionSourceManager {

    private static final Logger LOGGER = Logger.getLogger(AnomalyDetectionSourceManager.class.getName());
    /**
     * Loaded sources by id. A disabled or deleted source can stay here, flagged, until neither a
     * scheduled nor a real-time run is active; syncAnalyticsData then removes it.
     */
    private static ConcurrentHashMap<Long, AnomalyDetectionSource> anomalyDetectionSourceMap;

    /**
     * Models queued by addModelToSyncMap, keyed by model id. syncAnalyticsData drains the queue on
     * each run that gets past its early return.
     */
    private static Map<String, Model> modelSyncMap;

    /**
     * Ids whose last update time an incremental syncAnalyticsData run writes. Each id it writes is
     * removed; ids with no database row or no map entry stay in the set.
     */
    public static Set<Long> syncSourceIds;

    /**
     * Alert id to source id, filled during loading for sources whose type is not 1. Unlike the
     * other collections it is a plain HashMap.
     */
    public static Map<Long, Long> alertVsAnomalyDetectionSource;

    /**
     * Each call replaces all four collections, so calling it again drops every loaded source and
     * every pending sync.
     */
    public static void init() {
        anomalyDetectionSourceMap = new ConcurrentHashMap<>();
        modelSyncMap = new ConcurrentHashMap<>();
        syncSourceIds = ConcurrentHashMap.newKeySet();
        alertVsAnomalyDetectionSource = new HashMap<>();
        loadAnomalyDetectionSource(null);
        // The catch-up ids come straight from the database, so a real-time source is queued even
        // when it has no enabled model and was not loaded into the map.
        AnalyticsTask.addCatchUpSourceIds(getRTAConfiguredSourceIds());
    }

    /**
     * Returns the ids of enabled type-1 sources that have real-time configured. On a query failure
     * it logs and returns whatever ids it collected before the error.
     */
    private static List<Long> getRTAConfiguredSourceIds() {
        List<Long> rtaConfiguredSourceIds = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAnomalyDetectionSource"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAnomalyDetectionSource", "ANOMALY_DETECTION_SOURCE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "IS_REAL_TIME_CONFIGURED"), true, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "SOURCE_TYPE_ID"), Integer.valueOf(1), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "IS_ENABLED"), true, 0));

        selectQuery.setCriteria(criteria);

        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataset != null && dataset.next()) {
                rtaConfiguredSourceIds.add(dataset.getAsLong("ANOMALY_DETECTION_SOURCE_ID"));
            }
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(e));
            return rtaConfiguredSourceIds;
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return rtaConfiguredSourceIds;
    }

    /**
     * A null list loads every enabled source; otherwise only the listed ids are queried. Each
     * matching row replaces its map entry with a new instance. A source that no longer matches
     * (disabled, or with no enabled model) is never removed here, so its old entry stays as it
     * was.
     */
    public static void loadAnomalyDetectionSource(List<Long> anomalyDetectionSourceIds) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAnomalyDetectionSource"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAnomalyDetectionSource", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAnomalyDetectionModelTable", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAnomalyDetectionSourceVsAlert", "*"));

        selectQuery.addJoin(new Join("ADSAnomalyDetectionSource", "ADSAnomalyDetectionModelTable", new String[]{"ANOMALY_DETECTION_SOURCE_ID"}, new String[]{"ANOMALY_DETECTION_SOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("ADSAnomalyDetectionSource", "ADSAnomalyDetectionSourceVsAlert", new String[]{"ANOMALY_DETECTION_SOURCE_ID"}, new String[]{"ANOMALY_DETECTION_SOURCE_ID"}, 1));

        Criteria criteria = new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "IS_ENABLED"), true, 0);
        if (anomalyDetectionSourceIds != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "ANOMALY_DETECTION_SOURCE_ID"), anomalyDetectionSourceIds.toArray(), 8));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAnomalyDetectionModelTable", "IS_ENABLED"), true, 0));
        selectQuery.setCriteria(criteria);
        // The implementation gets the query before it runs. If the implementation cannot be
        // obtained, the query runs as built, and the first type-1 row then ends the whole load
        // through the outer catch.
        AnomalyDetectionInterface anomalyDetectionInterface = null;
        try {
            anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
            anomalyDetectionInterface.addQuery(selectQuery);
        }catch (Exception ex){
            LOGGER.severe(LogWriter.getStackTrace(ex));
        }

        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                Iterator<Row> iterator = dataObject.getRows("ADSAnomalyDetectionSource");
                while (iterator.hasNext()){
                    Row anomalyDetectionSourceRow = iterator.next();
                    // Both casts expect non-null Long column values; a null ends the load for this
                    // and all later rows.
                    long anomalyDetectionSourceId = (long) anomalyDetectionSourceRow.get("ANOMALY_DETECTION_SOURCE_ID");
                    long sourceType = (long) anomalyDetectionSourceRow.get("SOURCE_TYPE_ID");

                    JSONObject data = new JSONObject();
                    // Type-1 sources take their data from the implementation. Any other type uses
                    // its linked alert id as SOURCE_ID and is recorded in
                    // alertVsAnomalyDetectionSource.
                    if(sourceType == 1L) {
                        anomalyDetectionInterface.setAnomalyDetectionSourceData(dataObject, anomalyDetectionSourceId, data);
                    }else {
                        long alertProfileId = (long) dataObject.getRow("ADSAnomalyDetectionSourceVsAlert", new Criteria(Column.getColumn("ADSAnomalyDetectionSourceVsAlert", "ANOMALY_DETECTION_SOURCE_ID"), anomalyDetectionSourceId, 0)).get("ALERT_ID");
                        data.put("SOURCE_ID", alertProfileId);
                        alertVsAnomalyDetectionSource.put(alertProfileId, anomalyDetectionSourceId);
                    }

                    Iterator<Row> sourceModelRows = dataObject.getRows("ADSAnomalyDetectionModelTable", new Criteria(Column.getColumn("ADSAnomalyDetectionModelTable", "ANOMALY_DETECTION_SOURCE_ID"), anomalyDetectionSourceId, 0));

                    AnomalyDetectionSource newAnomalyDetectionSource = new AnomalyDetectionSource(anomalyDetectionSourceRow, sourceModelRows, sourceType, data);

                    AnomalyDetectionSource oldAnomalyDetectionSource = anomalyDetectionSourceMap.get(anomalyDetectionSourceId);
                    // Without the FAILOVER_LB_RP feature, a replaced entry hands its last update
                    // time to the new instance, so a reload keeps the in-memory time instead of
                    // the value just read. With the feature, the time set by the constructor
                    // stands.
                    if(!FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                        if (oldAnomalyDetectionSource != null) {
                            newAnomalyDetectionSource.setLastUpdateTime(oldAnomalyDetectionSource.getLastUpdateTime());
                        }
                    }
                    anomalyDetectionSourceMap.put(anomalyDetectionSourceId, newAnomalyDetectionSource);
                }
            }
            // The count is the size of the whole map, not the number of rows loaded by this call.
            LOGGER.info("Loaded " + anomalyDetectionSourceMap.size() + " Anomaly detection sources into memory.");
        } catch (Exception e) {
            LOGGER.severe("Failed to initialize AnomalyDetectionSourceManager " + LogWriter.getStackTrace(e));
        }
    }

    public static void addOrUpdateAnomalyDetectionSource(long anomalyDetectionSourceId) {
        List<Long> anomalyDetectionSourceIds = new ArrayList<>();
        anomalyDetectionSourceIds.add(anomalyDetectionSourceId);
        // The old instance is captured before the reload, because loading replaces the map entry,
        // and the comparison below relies on object identity.
        AnomalyDetectionSource oldSource = anomalyDetectionSourceMap.get(anomalyDetectionSourceId);
        boolean oldSourceRTAConfigured = false;
        loadAnomalyDetectionSource(anomalyDetectionSourceIds);
        if (oldSource != null){
            oldSourceRTAConfigured = oldSource.isRTADConfigured();
        }
        AnomalyDetectionSource newSource = anomalyDetectionSourceMap.get(anomalyDetectionSourceId);
        // A source that is now disabled or missing its models is not reloaded. Its old entry, if
        // any, stays in the map and is marked disabled below.
        if(newSource == null){
            return;
        }
        if(!newSource.isEnabled()){
            anomalyDetectionSourceMap.remove(anomalyDetectionSourceId);
            return;
        }
        // Only a freshly built instance can count as real-time; an unchanged old entry counts as
        // not real-time. For example, if the old source was real-time and is now disabled in the
        // database, the entry is not replaced, it is marked disabled, and its id and log forwarder
        // are removed.
        boolean newSourceRTAConfigured = newSource != oldSource && newSource.isRTADConfigured();
        if(newSource == oldSource){
            newSource.setEnabled(false);
        }
        AnomalyDetectionInterface anomalyDetectionInterface = null;
        try {
            anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
        }catch (Exception ex){
            LOGGER.severe(LogWriter.getStackTrace(ex));
        }
        // The branches give: newly real-time, queue for catch-up; no longer real-time, drop from
        // REAL_TIME_SOURCE_IDS and remove its forwarder; real-time both before and after, update
        // the forwarder; not real-time either time, nothing.
        if(!oldSourceRTAConfigured && newSourceRTAConfigured){
            AnalyticsTask.addCatchUpSourceIds(anomalyDetectionSourceIds);
        } else if(oldSourceRTAConfigured && !newSourceRTAConfigured){
            AnalyticsTask.REAL_TIME_SOURCE_IDS.remove(anomalyDetectionSourceId);
            anomalyDetectionInterface.removeRTALogForwarder(anomalyDetectionSourceIds);
        } else if(oldSourceRTAConfigured){
            anomalyDetectionInterface.addOrUpdateRTALogForwarder(anomalyDetectionSourceIds);
        }
    }

    /**
     * Loaded type-2 sources are dropped and their model directory is deleted, whatever
     * enableStatus is. Other loaded sources just flip their enabled flag. Ids not in the map are
     * loaded from the database, which only picks up enabled sources.
     */
    public static void enableOrDisableAnomalyDetectionSource(List<Long> anomalyDetectionSourceIds, boolean enableStatus) {
        List<Long> toBeLoaded = new ArrayList<>();
        for (long anomalyDetectionSourceId : anomalyDetectionSourceIds) {
            AnomalyDetectionSource anomalyDetectionSource = anomalyDetectionSourceMap.get(anomalyDetectionSourceId);
            if (anomalyDetectionSource != null){
                if(anomalyDetectionSource.getSourceType() == 2L) {
                    // The alert id is read from the first base model's analytics id, so at least
                    // one base model is required here.
                    alertVsAnomalyDetectionSource.remove(anomalyDetectionSource.getBaseModelMap().values().iterator().next().getAnalyticsId());
                    anomalyDetectionSourceMap.remove(anomalyDetectionSourceId);
                    deleteAnomalyDetectionSourceModels(anomalyDetectionSourceId);
                }else{
                    anomalyDetectionSource.setEnabled(enableStatus);
                }
            }
            else {
                toBeLoaded.add(anomalyDetectionSourceId);
            }
        }

        if(!toBeLoaded.isEmpty()){
            loadAnomalyDetectionSource(toBeLoaded);
        }

        // The second pass works on the map after loading, so newly loaded sources also take part
        // in the real-time handling.
        List<Long> rtaConfiguredSourceIds = new ArrayList<>();
        for (long anomalyDetectionSourceId : anomalyDetectionSourceIds) {
            AnomalyDetectionSource anomalyDetectionSource = anomalyDetectionSourceMap.get(anomalyDetectionSourceId);
            if(anomalyDetectionSource == null){
                // Skips ids still not in the map; they get no real-time handling.
                continue;
            }
            if(anomalyDetectionSource.getSourceType() == 2L){
                continue;
            }
            if (anomalyDetectionSource.isRTADConfigured()) {
                rtaConfiguredSourceIds.add(anomalyDetectionSource.getAnomalyDetectionSourceId());
            }
        }
        if (!rtaConfiguredSourceIds.isEmpty()) {
            try {
                AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
                if (enableStatus) {
                    // Enabling queues every requested id for catch-up, while disabling acts only
                    // on the real-time ones.
                    AnalyticsTask.addCatchUpSourceIds(anomalyDetectionSourceIds);
                } else {
                    rtaConfiguredSourceIds.forEach(AnalyticsTask.REAL_TIME_SOURCE_IDS::remove);
                    anomalyDetectionInterface.removeRTALogForwarder(rtaConfiguredSourceIds);
                }
            }catch (Exception ex){
                LOGGER.severe(LogWriter.getStackTrace(ex));
            }
        }
    }


    /**
     * Each id is handled independently; an id that is not loaded is skipped.
     */
    public static void deleteAnomalyDetectionSource(List<Long> anomalyDetectionSourceIds) {
        anomalyDetectionSourceIds.forEach(AnomalyDetectionSourceManager::deleteAnomalyDetectionSource);
    }

    /**
     * The flags are set first, so a running job sees the source as disabled and deleted. If a
     * scheduled or real-time run is active, the entry and its directory stay, and a later
     * syncAnalyticsData removes both once the source is idle.
     */
    public static void deleteAnomalyDetectionSource(long anomalyDetectionSourceId) {
       AnomalyDetectionSource source = anomalyDetectionSourceMap.get(anomalyDetectionSourceId);

       if (source == null) {return; }

       source.setEnabled(false);
       source.setDeleted(true);

       if (source.isScheduledADRunning() || source.isRealTimeADRunning()) {
           return;
       }

       anomalyDetectionSourceMap.remove(source.getAnomalyDetectionSourceId());
       deleteAnomalyDetectionSourceModels(MLConstants.ML_STORE_PATH + File.separator + source.getAnomalyDetectionSourceId());
    }

    /**
     * The path is ML_STORE_PATH/<id>; for example, id 7 gives ML_STORE_PATH + separator + "7".
     */
    public static void deleteAnomalyDetectionSourceModels(long anomalyDetectionSourceId) {
        try {
            deleteAnomalyDetectionSourceModels(MLConstants.ML_STORE_PATH + File.separator + anomalyDetectionSourceId);
        } catch (Exception e) {
            LOGGER.severe("Exception while deleting the model directory, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * If the alert has no mapping, get returns null and the path ends in the text "null".
     */
    public static void deleteAnomalyDetectionSourceModelsForAlert(long alertProfileId) {
        try {
            deleteAnomalyDetectionSourceModels(MLConstants.ML_STORE_PATH + File.separator + alertVsAnomalyDetectionSource.get(alertProfileId));
        } catch (Exception e) {
            LOGGER.severe("Exception while deleting the model directory, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    public static void deleteAnomalyDetectionSourceForAlert(List<Long> alertProfileIds) {
        for (long alertProfileId : alertProfileIds) {
            deleteAnomalyDetectionSourceForAlert(alertProfileId);
        }
    }

    public static void deleteAnomalyDetectionSourceForAlert(long alertProfileId) {
        try {
            // Unboxing the result of remove throws NullPointerException for an unmapped alert, so
            // an unknown id is logged and deletes nothing.
            long anomalyDetectionSourceId = alertVsAnomalyDetectionSource.remove(alertProfileId);
            anomalyDetectionSourceMap.remove(anomalyDetectionSourceId);
            deleteAnomalyDetectionSourceModels(MLConstants.ML_STORE_PATH + File.separator + anomalyDetectionSourceId);
        } catch (Exception e) {
            LOGGER.severe("Exception while deleting the model directory, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }


    /**
     * Deletes one subdirectory per removed entity, e.g. source 7 and entity 42 give
     * ML_STORE_PATH/7/42. An unmapped alert fails on unboxing and is logged.
     */
    public static void deleteAnomalyDetectionSourceModelsForAlert(long alertProfileId, List<Long> removedEntityIds) {
        try {
            long anomalyDetectionSourceId = alertVsAnomalyDetectionSource.get(alertProfileId);
            for (long removedEntityId : removedEntityIds) {
                deleteAnomalyDetectionSourceModels(MLConstants.ML_STORE_PATH + File.separator + anomalyDetectionSourceId + File.separator + removedEntityId);
            }
        } catch (Exception e) {
            LOGGER.severe("Exception while deleting the model directory, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The path is resolved through SecurityFileUtil against the whitelisted paths and then deleted
     * recursively. Errors are logged, not thrown, so callers go on after a failed delete.
     */
    public static void deleteAnomalyDetectionSourceModels(String filePath) {
        try {
            FileUtils.deleteDirectory(SecurityFileUtil.getFile(filePath, SecurityConstants.WHITELISTEDPATHS));
        } catch (Exception e) {
            LOGGER.severe("Exception while deleting the model directory, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the live map itself, so changes made by callers change the registry.
     */
    public static ConcurrentHashMap<Long, AnomalyDetectionSource> getAnomalyDetectionSources() {
        return anomalyDetectionSourceMap;
    }

    public static AnomalyDetectionSource getAnomalyDetectionSource(long sourceId) {
        return anomalyDetectionSourceMap.get(sourceId);
    }

    public static void addModelToSyncMap(String modelId, Model anomalyModel) {
        modelSyncMap.put(modelId, anomalyModel);
    }

    public static void syncAnalyticsData() {
        syncAnalyticsData(false);
    }

    /**
     * An incremental run queries only syncSourceIds. A full run queries every loaded id, or, with
     * FAILOVER_LB_RP, the ids of the current processor. The early return skips the model flush
     * too.
     */
    public static void syncAnalyticsData(boolean isFullSync) {
        if (syncSourceIds.isEmpty() && !isFullSync) {
            return;
        }
        List<Long> anomalyDetectionSourceIds;
        if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
            anomalyDetectionSourceIds = new ArrayList<>(AnalyticsTask.getCurrentProcessorSourceIds());
        }else {
            anomalyDetectionSourceIds = new ArrayList<>(anomalyDetectionSourceMap.keySet());
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAnomalyDetectionSource"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAnomalyDetectionSource", "ANOMALY_DETECTION_SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAnomalyDetectionSource", "LAST_UPDATE_TIME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "ANOMALY_DETECTION_SOURCE_ID"), isFullSync ? anomalyDetectionSourceIds.toArray() : syncSourceIds.toArray(), 8));

        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("ADSAnomalyDetectionSource");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    AnomalyDetectionSource anomalyDetectionSource = anomalyDetectionSourceMap.get((long) row.get("ANOMALY_DETECTION_SOURCE_ID"));
                    if (anomalyDetectionSource != null) {
                        // Each row gets the in-memory time, and all changed rows are written in
                        // one update after the loop.
                        row.set("LAST_UPDATE_TIME", anomalyDetectionSource.getLastUpdateTime());
                        dataObject.updateRow(row);
                        syncSourceIds.remove(anomalyDetectionSource.getAnomalyDetectionSourceId());
                        // A disabled source leaves the map only when no scheduled or real-time run
                        // is active, and its directory is deleted only if it is also marked
                        // deleted. For example, after a delete during a running scheduled job, the
                        // first sync after the job ends removes both.
                        if (!anomalyDetectionSource.isEnabled() && !anomalyDetectionSource.isScheduledADRunning() && !anomalyDetectionSource.isRealTimeADRunning()) {
                            anomalyDetectionSourceMap.remove(anomalyDetectionSource.getAnomalyDetectionSourceId());
                            if (anomalyDetectionSource.isDeleted()) {
                                deleteAnomalyDetectionSourceModels(MLConstants.ML_STORE_PATH + File.separator + anomalyDetectionSource.getAnomalyDetectionSourceId());
                            }
                        }
                    }
                }
                CommonUtil.getPersistence().update(dataObject);
            }

            // The queue is copied and then cleared, and the copy is synced. If the database part
            // throws, this step is skipped and the queued models stay for the next run.
            Map<String, Model> map = new HashMap<>(modelSyncMap);
            modelSyncMap.clear();
            ModelUtil.syncModels(map);
        } catch (Exception e) {
            LOGGER.severe("Failed to sync analytics data " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * A full sync writes the time of every source in scope, even ids not in syncSourceIds.
     */
    public static void stop() {
        syncAnalyticsData(true);
    }
}
