/*
 * Schedules three kinds of anomaly-detection passes, scheduled, catch-up and real-time, each
 * driven by one background thread that hands sources to a five-thread ThreadPool of processors.
 * Work arrives through shared static collections: SCHEDULED_SOURCE_IDS is filled from the
 * database, CATCHUP_SOURCE_IDS by addCatchUpSourceIds, and REAL_TIME_EVENTS_MAP holds queued
 * events per source. Before submitting a source, a loop sets that source's scheduled or real-time
 * running flag, and the loops skip sources already flagged (the real-time loop checks only the
 * real-time flag). Each loop calls updatePeriodicSyncSchedule as it starts and ends, which starts
 * a two-minute data sync for the first loop and stops it after the last.
 */
package com.calvodex.ads.fw.anomalydetection.analytics;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.analytics.model.Model;
import com.calvodex.ads.fw.anomalydetection.analytics.processor.CatchUpAnalyzeProcessor;
import com.calvodex.ads.fw.anomalydetection.analytics.processor.RealTimeAnalyzeProcessor;
import com.calvodex.ads.fw.anomalydetection.analytics.processor.ScheduleAnalyzeProcessor;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSourceManager;
import com.calvodex.ads.fw.anomalydetection.constants.AnomalyDetectionConfigConstants;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.anomalydetection.util.ThreadPool;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsTask {

    /**
     * Shared with the scheduled loop's exit test: each non-empty pass replaces it with a new
     * AtomicLong at Long.MAX_VALUE, and the loop keeps polling while it holds a value other than
     * MAX_VALUE that is at least ANALYZE_HOURS in the past.
     */
    public static AtomicLong minLastAnalyzeTime = new AtomicLong();
    /**
     * Running flags for the three loops; a call that finds its flag set returns without starting
     * another thread, and updatePeriodicSyncSchedule stops the sync only when all three are false.
     */
    private static final AtomicBoolean IS_SCHEDULE_AD_RUNNING = new AtomicBoolean();
    private static final AtomicBoolean IS_CATCHUP_PROCESS_RUNNING = new AtomicBoolean();
    private static final AtomicBoolean IS_REAL_TIME_AD_RUNNING = new AtomicBoolean();
    /**
     * Handle of the two-minute sync and its executor, read and replaced only by
     * updatePeriodicSyncSchedule.
     */
    private static ScheduledFuture<?> periodicSchedule;
    private static ScheduledExecutorService periodicSyncExecutor;

    public static final Set<Long> SCHEDULED_SOURCE_IDS = ConcurrentHashMap.newKeySet(); // For scheduled AD
    public static final Set<Long> REAL_TIME_SOURCE_IDS = ConcurrentHashMap.newKeySet(); // For real-time AD
    /**
     * Catch-up ids set aside because their source was busy with a scheduled or real-time run; this
     * class only adds to it.
     */
    public static final Set<Long> PENDING_CATCHUP_SOURCE_IDS = new HashSet(); // For pending catch-up processing
    public static final Set<Long> CATCHUP_SOURCE_IDS = ConcurrentHashMap.newKeySet(); // For catch-up processing
    /**
     * One bounded queue of pending events per source id; the real-time loop drains each queue into
     * a batch and drops the entry once it is empty or its source is no longer real-time.
     */
    public static final Map<Long, ArrayBlockingQueue<JSONObject>> REAL_TIME_EVENTS_MAP = new ConcurrentHashMap<>();

    /**
     * Adds to SCHEDULED_SOURCE_IDS every enabled, non-real-time source with SOURCE_TYPE_ID 1 that
     * is loaded in memory and not already in a scheduled run. Errors are logged, and ids added
     * before the error stay in the set.
     */
    private static void loadScheduledAnalyticsSourceIds() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAnomalyDetectionSource"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAnomalyDetectionSource", "ANOMALY_DETECTION_SOURCE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "IS_REAL_TIME_CONFIGURED"), Boolean.FALSE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "SOURCE_TYPE_ID"), 1, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
            Set<Long> anomalyDetectionSourceIds = getCurrentProcessorSourceIds();
            // A null id set means this processor is not limited; otherwise the query keeps only
            // the ids it owns.
            if (anomalyDetectionSourceIds != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAnomalyDetectionSource", "ANOMALY_DETECTION_SOURCE_ID"), anomalyDetectionSourceIds.toArray(), QueryConstants.IN));
            }
        }
        selectQuery.setCriteria(criteria);
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataset != null && dataset.next()) {
                long anomalyDetectionSourceId = dataset.getAsLong("ANOMALY_DETECTION_SOURCE_ID");
                AnomalyDetectionSource anomalyDetectionSource = AnomalyDetectionSourceManager.getAnomalyDetectionSource(anomalyDetectionSourceId);
                // A row present in the database but missing from AnomalyDetectionSourceManager is
                // logged and skipped.
                if (anomalyDetectionSource == null) {
                    LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe("anomalyDetectionSourceId: " + anomalyDetectionSourceId + " not loaded in heap memory");
                    continue;
                }
                if (!anomalyDetectionSource.isScheduledADRunning()) {
                    SCHEDULED_SOURCE_IDS.add(anomalyDetectionSourceId);
                }
            }
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(e));
        } finally {
            // Runs on both paths so the dataset and connection are closed even when the query
            // throws.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
    }

    /**
     * Moves ids from the scheduled set into the catch-up set and starts the catch-up loop; an
     * empty list does nothing. Under FAILOVER_LB_RP only ids owned by this processor enter the
     * catch-up set, yet every listed id leaves SCHEDULED_SOURCE_IDS: for [1, 2] with owned ids
     * {2}, only 2 is queued and both are removed.
     */
    public static void addCatchUpSourceIds(List<Long> aDSourceIdsToBeAddedInCatchUpProcess) {
        if (!aDSourceIdsToBeAddedInCatchUpProcess.isEmpty()) {
            if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                Set<Long> currentProcessorSourceIds = getCurrentProcessorSourceIds();
                CATCHUP_SOURCE_IDS.addAll(aDSourceIdsToBeAddedInCatchUpProcess.stream().filter(id -> currentProcessorSourceIds == null || currentProcessorSourceIds.contains(id)).collect(Collectors.toList()));
            } else {
                CATCHUP_SOURCE_IDS.addAll(aDSourceIdsToBeAddedInCatchUpProcess);
            }
            aDSourceIdsToBeAddedInCatchUpProcess.forEach(SCHEDULED_SOURCE_IDS::remove);
            // Returns at once if a catch-up loop is already running; a running loop reads
            // CATCHUP_SOURCE_IDS again on each pass.
            executeCatchUpAnalyzeTask();
        }
    }

    /**
     * Reloads due source ids before checking the running flag, so a call made while the loop is
     * running still queues new sources for that loop's next pass.
     */
    public static void executeScheduleAnalyzeTask() {
        loadScheduledAnalyticsSourceIds();
        if (IS_SCHEDULE_AD_RUNNING.get()) {
            return;
        }
        new Thread(() -> {
            IS_SCHEDULE_AD_RUNNING.set(true);
            updatePeriodicSyncSchedule();
            ConcurrentHashMap<Long, AnomalyDetectionSource> sourceMap = AnomalyDetectionSourceManager.getAnomalyDetectionSources();
            ThreadPool threadPool = new ThreadPool(5);
            AtomicLong eventsCount = new AtomicLong(0);
            long startTime = System.currentTimeMillis();
            try {
                do {
                    if (!SCHEDULED_SOURCE_IDS.isEmpty()) {
                        minLastAnalyzeTime = new AtomicLong(Long.MAX_VALUE);
                        Iterator<Long> iterator = SCHEDULED_SOURCE_IDS.iterator();
                        while (iterator.hasNext()) {
                            Long anomalyDetectionSourceId = iterator.next();
                            AnomalyDetectionSource anomalyDetectionSource = sourceMap.get(anomalyDetectionSourceId);
                            if (anomalyDetectionSource == null) {
                                LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe("anomalyDetectionSourceId: " + anomalyDetectionSourceId + " not loaded in heap memory");
                                iterator.remove();
                                continue;
                            }
                            // A source already busy in either mode is dropped from this pass
                            // instead of waited for; it must be added again, as
                            // loadScheduledAnalyticsSourceIds does on a later call.
                            if (anomalyDetectionSource.isRealTimeADRunning() || anomalyDetectionSource.isScheduledADRunning()) {
                                iterator.remove();
                                continue;
                            }
                            // The flag is set before submission so the other loops skip this
                            // source while it is analyzed.
                            anomalyDetectionSource.setScheduledADRunning(true);
                            iterator.remove();
                            threadPool.runTask(new ScheduleAnalyzeProcessor(anomalyDetectionSource, eventsCount, LogWriter.ANOMALY_DETECTION_ML_LOGGER));
                        }
                    }
                    // The && binds before the ||: with ANALYZE_HOURS of 1 and minLastAnalyzeTime
                    // at 10:00, polling continues from 11:00 onward, while MAX_VALUE ends the loop
                    // as soon as the pool has no active tasks.
                    Thread.sleep(500);
                    // Keep polling while a source is due for another analysis or tasks are still active
                } while (minLastAnalyzeTime.get() != Long.MAX_VALUE && minLastAnalyzeTime.get() + AnomalyDetectionConfigConstants.ANALYZE_HOURS * 3600000L <= System.currentTimeMillis() || threadPool.getActiveCount() > 0);
            } catch (Exception e) {
                LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(e));
            } finally {
                threadPool.shutdown();
            }
            // Cleared before the closing updatePeriodicSyncSchedule call so that call can see this
            // loop as stopped.
            IS_SCHEDULE_AD_RUNNING.set(false);
            long endTime = System.currentTimeMillis();
            LogWriter.ANOMALY_DETECTION_ML_LOGGER.info("Schedule End time : " + DateTimeUtil.millisToTime(endTime));
            LogWriter.ANOMALY_DETECTION_ML_LOGGER.info("Total time taken : " + (endTime - startTime) + " ms");
            LogWriter.ANOMALY_DETECTION_ML_LOGGER.info("Events count of schedule : " + eventsCount.get());
            // Events per second, e.g. 12,000 events in 6,000 ms logs 2000.
            LogWriter.ANOMALY_DETECTION_ML_LOGGER.info("EPS " + eventsCount.get() * 1000 / (endTime - startTime));
            updatePeriodicSyncSchedule();
        }).start();
    }

    /**
     * Drains CATCHUP_SOURCE_IDS into CatchUpAnalyzeProcessor tasks, polling every 500 ms until the
     * set is empty and no task is active, so ids added meanwhile are picked up by the same thread.
     */
    public static void executeCatchUpAnalyzeTask() {
        if (IS_CATCHUP_PROCESS_RUNNING.get()) {
            return;
        }
        new Thread(() -> {
            IS_CATCHUP_PROCESS_RUNNING.set(true);
            updatePeriodicSyncSchedule();
            ConcurrentHashMap<Long, AnomalyDetectionSource> sourceMap = AnomalyDetectionSourceManager.getAnomalyDetectionSources();
            ThreadPool threadPool = new ThreadPool(5);
            AtomicLong eventsCount = new AtomicLong(0);
            long startTime = System.currentTimeMillis();
            try {
                while (!CATCHUP_SOURCE_IDS.isEmpty() || threadPool.getActiveCount() > 0) {
                    Iterator<Long> iterator = CATCHUP_SOURCE_IDS.iterator();
                    while (iterator.hasNext()) {
                        Long sourceId = iterator.next();
                        AnomalyDetectionSource anomalyDetectionSource = sourceMap.get(sourceId);
                        if (anomalyDetectionSource == null) {
                            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.severe("AnomalyDetectionSource with ID " + sourceId + " not loaded in heap memory");
                            iterator.remove();
                            continue;
                        }
                        // Busy sources are moved to PENDING_CATCHUP_SOURCE_IDS rather than retried
                        // here, so the loop can finish while they are still running.
                        if (anomalyDetectionSource.isScheduledADRunning() || anomalyDetectionSource.isRealTimeADRunning()) {
                            PENDING_CATCHUP_SOURCE_IDS.add(sourceId);
                            iterator.remove();
                            continue;
                        }
                        // Catch-up claims the source with the real-time flag, so the scheduled and
                        // real-time loops both skip it while it runs.
                        anomalyDetectionSource.setRealTimeADRunning(true);
                        iterator.remove();
                        threadPool.runTask(new CatchUpAnalyzeProcessor(anomalyDetectionSource, eventsCount, LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER));
                    }
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.severe(LogWriter.getStackTrace(e));
            } finally {
                threadPool.shutdown();
            }
            IS_CATCHUP_PROCESS_RUNNING.set(false);
            long endTime = System.currentTimeMillis();
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("CatchUp end time : " + DateTimeUtil.millisToTime(endTime));
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("Total time taken : " + (endTime - startTime) + " ms");
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("Events count of CatchUp : " + eventsCount.get());
            // Math.max keeps the divisor at least 1 ms so a very short run does not divide by
            // zero.
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("EPS " + eventsCount.get() * 1000 / Math.max(1L, endTime - startTime));
            updatePeriodicSyncSchedule();
        }).start();
    }

    /**
     * Uses compareAndSet so the check and claim are one atomic step, and the flag is already set
     * before the thread starts.
     */
    public static void executeRealTimeAnalyzeTask() {
        if (!IS_REAL_TIME_AD_RUNNING.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            updatePeriodicSyncSchedule();
            ConcurrentHashMap<Long, AnomalyDetectionSource> sourceMap = AnomalyDetectionSourceManager.getAnomalyDetectionSources();
            ThreadPool threadPool = new ThreadPool(5);
            AtomicLong eventsCount = new AtomicLong(0);
            long startTime = System.currentTimeMillis();
            try {
                // Keeps polling until every queue entry has been handed off or discarded and the
                // pool is idle.
                while (!REAL_TIME_EVENTS_MAP.isEmpty() || threadPool.getActiveCount() > 0) {
                    Iterator<Map.Entry<Long, ArrayBlockingQueue<JSONObject>>> iterator = REAL_TIME_EVENTS_MAP.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Long, ArrayBlockingQueue<JSONObject>> entry = iterator.next();
                        Long sourceId = entry.getKey();
                        ArrayBlockingQueue<JSONObject> eventQueue = entry.getValue();
                        AnomalyDetectionSource anomalyDetectionSource = sourceMap.get(sourceId);
                        // An entry whose source is unloaded or no longer in REAL_TIME_SOURCE_IDS
                        // is removed together with its queued events.
                        if (anomalyDetectionSource == null || !REAL_TIME_SOURCE_IDS.contains(sourceId)) {
                            iterator.remove();
                            continue;
                        }
                        // The entry stays in the map while the source is busy, so its events wait
                        // for a later pass.
                        if (anomalyDetectionSource.isRealTimeADRunning()) {
                            continue;
                        }
                        anomalyDetectionSource.setRealTimeADRunning(true);
                        List<JSONObject> events = new ArrayList<>();
                        // drainTo moves whatever is queued now into one batch; the entry is
                        // removed only if no event arrived in between, otherwise the remainder
                        // waits for the next pass.
                        eventQueue.drainTo(events);
                        if (eventQueue.isEmpty()) {
                            iterator.remove();
                        }
                        // At most one processor per source is submitted per pass, carrying that
                        // pass's whole batch.
                        threadPool.runTask(new RealTimeAnalyzeProcessor(anomalyDetectionSource, new JSONArray(events), eventsCount, LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER));
                    }
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.severe(LogWriter.getStackTrace(e));
            } finally {
                threadPool.shutdown();
            }
            IS_REAL_TIME_AD_RUNNING.set(false);
            long endTime = System.currentTimeMillis();
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("Real time Anomaly Detection end time : " + DateTimeUtil.millisToTime(endTime));
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("Total time taken : " + (endTime - startTime) + " ms");
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("Events count of RTA : " + eventsCount.get());
            LogWriter.ANOMALY_DETECTION_ML_RT_LOGGER.info("EPS " + eventsCount.get() * 1000 / Math.max(1L, endTime - startTime));
            updatePeriodicSyncSchedule();
        }).start();
    }

    /**
     * Scores one alerting event with whichever model the base model map of the source mapped to
     * alertProfileId yields first. Returns the first result with SCORE above zero, its INTERVAL
     * rewritten from text to a JSON string with START and END epoch milliseconds, or null when no
     * result is positive. Expects the profile to be mapped and the source to have at least one
     * base model.
     */
    public static JSONObject executeSmartThresholdTask(long alertProfileId, JSONObject alertingEvent, long eppid) {
        AnomalyDetectionSource anomalyDetectionSource = AnomalyDetectionSourceManager.getAnomalyDetectionSource(AnomalyDetectionSourceManager.alertVsAnomalyDetectionSource.get(alertProfileId).longValue());
        Model model = anomalyDetectionSource.getBaseModelMap().values().iterator().next();
        JSONArray result = model.calculateThreshold(anomalyDetectionSource, new JSONArray().put(alertingEvent), eppid, new JSONObject(anomalyDetectionSource.getCriteria()), LogWriter.ANOMALY_DETECTION_ML_LOGGER);
        if (result.isEmpty()) {
            return null;
        }
        for (int i = 0; i < result.length(); i++) {
            JSONObject anomalyJson = result.getJSONObject(i);
            if (anomalyJson.getDouble("SCORE") > 0) {
                // INTERVAL text is split on the literal " to " and each half parsed with the
                // pattern dd/MM/yyyy HH:mm:ss in the JVM's default time zone.
                String[] parts = anomalyJson.getString("INTERVAL").split(" to ");
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    long start = sdf.parse(parts[0]).getTime();
                    long end = sdf.parse(parts[1]).getTime();
                    anomalyJson.put("INTERVAL", new JSONObject().put("START", start).put("END", end).toString());
                } catch (Exception e) {
                    LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(e));
                }
                return anomalyJson;
            }
        }
        return null;
    }

    /**
     * Called at the start and end of each loop: the first branch runs when no sync is active, the
     * second only once all three running flags are false, and calls made while another loop is
     * still running change nothing.
     */
    private static void updatePeriodicSyncSchedule() {
        // The first loop to start (or a start after a cancel) creates a sync every 2 minutes on a
        // new single-thread executor. That executor is shut down when the sync is cancelled.
        if (periodicSchedule == null || periodicSchedule.isCancelled()) {
            periodicSyncExecutor = Executors.newSingleThreadScheduledExecutor();
            periodicSchedule = periodicSyncExecutor.scheduleWithFixedDelay(AnomalyDetectionSourceManager::syncAnalyticsData, 2, 2, TimeUnit.MINUTES);
            try {
                // Failures to get the implementation or notify it are logged and do not undo the
                // schedule just created.
                AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
                anomalyDetectionInterface.anomalyDetectionStateNotifier(true);
            } catch (Exception ex) {
                LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(ex));
            }
        } else if (!IS_SCHEDULE_AD_RUNNING.get() && !IS_CATCHUP_PROCESS_RUNNING.get() && !IS_REAL_TIME_AD_RUNNING.get()) {
            // cancel(false) lets a sync already in progress finish; a final
            // syncAnalyticsData(true) then runs on this thread before the state notifier is told
            // false.
            periodicSchedule.cancel(false);
            periodicSyncExecutor.shutdown();
            AnomalyDetectionSourceManager.syncAnalyticsData(true);
            try {
                AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
                anomalyDetectionInterface.anomalyDetectionStateNotifier(false);
            } catch (Exception ex) {
                LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(ex));
            }
        }
    }

    /**
     * Asks the configured AnomalyDetectionInterface which source ids this processor owns; callers
     * treat a null result as no restriction.
     */
    public static Set<Long> getCurrentProcessorSourceIds() {
        AnomalyDetectionInterface anomalyDetectionInterface = null;
        try {
            anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
        } catch (Exception ex) {
            LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(ex));
        }
        return anomalyDetectionInterface.getCurrentProcessorSourceIds();
    }

}
