package com.calvodex.ads.fw.anomalydetection.service;

import com.calvodex.ads.fw.anomalydetection.analytics.model.Model;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.common.security.SecurityConstants;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.anomalydetection.ema.IntervalHandling;
import zml.lib.anomalydetection.ema.PeriodType;
import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UseCase;
import zml.lib.ueba.model.UEBAEmaModel;
import zml.lib.ueba.model.UEBAMarkovChainModel;
import zml.lib.ueba.model.UEBARpcaCountModel;
import zml.lib.ueba.model.UEBARpcaTimeModel;
import zml.lib.ueba.utils.TimeEncoder;

/**
 * Runs events through the per-entity models: a model id (sourceId_entityId_baseModelId) is learnt
 * from the events, or, when the detector asks for a query, each interval is scored against what
 * was learnt before it and then learnt. Models are kept in memory and written to ML_STORE_PATH on
 * sync.
 */
public class MLService {

    private static final MLService INSTANCE = new MLService();

    /**
     * Keyed by model id; processEvents and saveModel may run on different threads, so lookups and
     * puts must stay thread-safe.
     */
    private final Map<String, AnomalyDetectionModel> models = new ConcurrentHashMap<>();

    private MLService() {
    }

    public static MLService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns only scored intervals that pass addResult. A model id with no learnt state, in
     * memory or on file, learns its first batch without scoring it.
     */
    public JSONArray processEvents(Model model, JSONArray events, String modelId, JSONObject params) throws Exception {
        model.loadParams(params);
        AnomalyDetectionModel anomalyDetectionModel = getModel(modelId, model);
        JSONArray input = model.preProcessing(events, params, anomalyDetectionModel);
        JSONArray results = new JSONArray();
        boolean isQuery = false;
        // With no learnt state there is nothing to score against, so isQuery stays false.
        if (anomalyDetectionModel == null) {
            anomalyDetectionModel = createModel(model, params);
        } else {
            isQuery = model.isQuery(anomalyDetectionModel, params, input);
        }
        // saveModel takes the same lock, so a model is never written while it is in the middle of
        // learning.
        synchronized (anomalyDetectionModel) {
            learn(model, anomalyDetectionModel, input, params, isQuery ? results : null);
            // The put sits after learn, so a newly created model reaches saveModel only once it
            // holds this batch.
            models.put(modelId, anomalyDetectionModel);
            model.postProcessing(input, params, anomalyDetectionModel, results);
        }
        return results;
    }

    /**
     * Writes the learnt state of the model id to its file; a model id not used since start-up has
     * nothing to write.
     */
    public void saveModel(String modelId, Model model) throws Exception {
        AnomalyDetectionModel anomalyDetectionModel = models.get(modelId);
        if (anomalyDetectionModel == null) {
            return;
        }
        File file = getModelFile(modelId, model);
        // Creates the sourceId/entityId/baseModelId directories on the first save.
        file.getParentFile().mkdirs();
        synchronized (anomalyDetectionModel) {
            // The whole file is rewritten on each save through Java serialization.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(anomalyDetectionModel);
            }
        }
    }

    /**
     * Memory first, then the file; null when neither has the model id. A loaded model is cached so
     * later calls skip the file.
     */
    private AnomalyDetectionModel getModel(String modelId, Model model) throws Exception {
        AnomalyDetectionModel anomalyDetectionModel = models.get(modelId);
        if (anomalyDetectionModel != null) {
            return anomalyDetectionModel;
        }
        File file = getModelFile(modelId, model);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            anomalyDetectionModel = (AnomalyDetectionModel) in.readObject();
        }
        models.put(modelId, anomalyDetectionModel);
        return anomalyDetectionModel;
    }

    /**
     * The model id sourceId_entityId_baseModelId maps to sourceId/entityId/baseModelId/tag under
     * ML_STORE_PATH, so deleting a source or entity directory removes its models.
     */
    private File getModelFile(String modelId, Model model) throws Exception {
        String path = MLConstants.ML_STORE_PATH + File.separator + modelId.replace("_", File.separator) + File.separator + model.getModelTag();
        return SecurityFileUtil.getFile(path, SecurityConstants.WHITELISTEDPATHS);
    }

    private AnomalyDetectionModel createModel(Model model, JSONObject params) {
        Algorithm algorithm = model.getAlgorithm();
        // With the default of 4 points, alpha is 2 / 5 = 0.4.
        if (algorithm == Algorithm.EMA) {
            // A moving average over NO_OF_POINTS intervals: alpha = 2 / (points + 1).
            return new UEBAEmaModel(getAggregationInterval(model, params), 2.0d / (params.optInt(MLConstants.NO_OF_POINTS, 4) + 1));
        }
        if (algorithm == Algorithm.MARKOV_CHAIN) {
            return new UEBAMarkovChainModel();
        }
        if (model.getUseCase() == UseCase.TIME_BASED_ANOMALY_DETECTION) {
            return new UEBARpcaTimeModel();
        }
        return new UEBARpcaCountModel(params.optInt(MLConstants.WINDOW, 1000));
    }

    /**
     * The interval is in minutes, since empty intervals are stepped with plusMinutes. Zero or a
     * negative value falls back to 60.
     */
    private static int getAggregationInterval(Model model, JSONObject params) {
        int interval = params.optInt(MLConstants.AGGREGATION_INTERVAL, model.getInterval());
        return interval > 0 ? interval : 60;
    }

    /** Learns the events; when results is given, each interval is first scored into it. */
    private void learn(Model model, AnomalyDetectionModel anomalyDetectionModel, JSONArray events, JSONObject params, JSONArray results) {
        // ZoneId.of throws for an unknown zone id, which fails the whole batch.
        ZoneId zoneId = ZoneId.of(params.optString(MLConstants.ZONE_ID, MLConstants.PRODUCT_ZONE_ID));
        String timeField = params.optString(MLConstants.TIME_FIELD, MLConstants.TIME);
        String pattern = params.optString(MLConstants.TIMESTAMP_PATTERN, null);
        // Results scoring below this are dropped; a score of 0 is never kept, whatever this value
        // is.
        double filterBelow = params.optDouble(MLConstants.FILTER_BELOW, 0.0d);

        // Each event is one state. It is scored by the transition from the previous state, then
        // learnt. Until a previous state exists, nothing is scored.
        if (anomalyDetectionModel instanceof UEBAMarkovChainModel) {
            UEBAMarkovChainModel markovChainModel = (UEBAMarkovChainModel) anomalyDetectionModel;
            JSONArray fieldList = params.optJSONArray(MLConstants.FIELD_LIST) != null ? params.getJSONArray(MLConstants.FIELD_LIST) : model.getFieldList();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONArray values = new JSONArray();
                for (int j = 0; j < fieldList.length(); j++) {
                    values.put(event.opt(fieldList.getString(j)) == null ? "" : String.valueOf(event.opt(fieldList.getString(j))));
                }
                // The state is the JSON text of the field values. getPatternData parses these keys
                // back as arrays, so this format and ModelUtil.getCurrentSequence must stay in
                // step.
                String state = values.toString();
                String lastState = markovChainModel.getLastState();
                if (results != null && lastState != null) {
                    double probability = markovChainModel.getProbability(lastState, state);
                    List<Map.Entry<String, Long>> next = new ArrayList<>(markovChainModel.getTransitions(lastState).entrySet());
                    // Most frequent next states come first; at most 5 go into TOP_N_EVENTS.
                    // EXPECTED is the largest of their probabilities.
                    next.sort(Collections.reverseOrder(Map.Entry.comparingByValue()));
                    JSONObject topNEvents = new JSONObject();
                    double expected = 0.0d;
                    for (int k = 0; k < next.size() && k < 5; k++) {
                        double nextProbability = markovChainModel.getProbability(lastState, next.get(k).getKey());
                        topNEvents.put(next.get(k).getKey(), nextProbability);
                        expected = Math.max(expected, nextProbability);
                    }
                    // A transition never seen before has probability 0 and scores 1.
                    JSONObject scoreJson = new JSONObject().put(MLConstants.SCORE, 1.0d - probability).put(MLConstants.ACTUAL, probability)
                            .put(MLConstants.EXPECTED, expected).put(MLConstants.INTERVAL, String.valueOf(event.opt(timeField)))
                            .put(MLConstants.SAMPLE_EVENT, event).put(MLConstants.TOP_N_EVENTS, topNEvents);
                    addResult(model, anomalyDetectionModel, scoreJson, params, results, filterBelow);
                }
                // Learnt after scoring, so an event is never scored against its own transition.
                markovChainModel.update(state);
            }
            return;
        }

        // An EMA model keeps the interval it was created with, so a later AGGREGATION_INTERVAL
        // change does not move its buckets.
        int interval = anomalyDetectionModel instanceof UEBAEmaModel ? ((UEBAEmaModel) anomalyDetectionModel).getMinAggregationInterval() : getAggregationInterval(model, params);
        String aggregationField = params.optString(MLConstants.AGGREGATION_FIELD, null);
        TreeMap<LocalDateTime, List<JSONObject>> buckets = new TreeMap<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // An event without the time field throws and fails the batch.
            LocalDateTime time = TimeEncoder.getDate(String.valueOf(event.get(timeField)), pattern, zoneId);
            // The TreeMap keeps buckets in time order, so learning follows time whatever order the
            // events arrive in.
            buckets.computeIfAbsent(PeriodType.NON_SEASONAL.getStartOfInterval(time, interval), k -> new ArrayList<>()).add(event);
        }

        if (anomalyDetectionModel instanceof UEBARpcaTimeModel) {
            UEBARpcaTimeModel timeModel = (UEBARpcaTimeModel) anomalyDetectionModel;
            for (Map.Entry<LocalDateTime, List<JSONObject>> bucket : buckets.entrySet()) {
                if (results != null && timeModel.getTotal() > 0) {
                    // Activity in an hour of the week seen less often than the average hour scores
                    // by how far below the average it is.
                    double expected = timeModel.getTotal() / (7.0d * 24);
                    double actual = timeModel.getCount(bucket.getKey());
                    // Example: 336 learnt events give expected 2; an hour seen once scores 1 - 1/2
                    // = 0.5, and an hour never seen scores 1.
                    double score = actual >= expected ? 0.0d : 1.0d - actual / expected;
                    JSONObject scoreJson = new JSONObject().put(MLConstants.SCORE, score).put(MLConstants.ACTUAL, actual)
                            .put(MLConstants.EXPECTED, expected).put(MLConstants.INTERVAL, bucket.getKey().toString())
                            .put(MLConstants.SAMPLE_EVENT, bucket.getValue().get(0));
                    addResult(model, anomalyDetectionModel, scoreJson, params, results, filterBelow);
                }
                for (JSONObject event : bucket.getValue()) {
                    // Each event is learnt at its own time, not at the bucket start.
                    timeModel.update(TimeEncoder.getDate(String.valueOf(event.get(timeField)), pattern, zoneId));
                }
            }
            return;
        }

        TreeMap<LocalDateTime, Double> counts = new TreeMap<>();
        for (Map.Entry<LocalDateTime, List<JSONObject>> bucket : buckets.entrySet()) {
            double count = 0.0d;
            for (JSONObject event : bucket.getValue()) {
                // With AGGREGATION_FIELD set, that field is summed and events without it count 1.
                // A non-numeric value throws NumberFormatException.
                count += aggregationField != null && event.has(aggregationField) ? Double.parseDouble(String.valueOf(event.get(aggregationField))) : 1.0d;
            }
            counts.put(bucket.getKey(), count);
        }
        // Fills gaps between the first and last bucket of this batch with 0, so quiet intervals
        // are scored and learnt too. Example: buckets at 10:00 and 10:30 with interval 10 add
        // 10:10 and 10:20.
        if (!counts.isEmpty() && params.opt(MLConstants.INTERVAL_HANDLING) != null
                && String.valueOf(IntervalHandling.COUNT_EMPTY_INTERVALS).equals(String.valueOf(params.opt(MLConstants.INTERVAL_HANDLING)))) {
            for (LocalDateTime time = counts.firstKey(); time.isBefore(counts.lastKey()); time = time.plusMinutes(interval)) {
                counts.putIfAbsent(time, 0.0d);
            }
        }
        double noOfStds = params.optDouble(MLConstants.NO_OF_STDS, 3.0d);
        JSONArray timeFrames = params.optJSONArray(MLConstants.TIME_FRAMES);
        // Only the first time frame's PERIOD_TYPE is copied into results.
        String periodType = timeFrames != null && !timeFrames.isEmpty() ? timeFrames.getJSONObject(0).optString("PERIOD_TYPE", null) : null;
        for (Map.Entry<LocalDateTime, Double> entry : counts.entrySet()) {
            double count = entry.getValue();
            Double expected = null;
            double deviation = 0.0d;
            if (anomalyDetectionModel instanceof UEBAEmaModel) {
                UEBAEmaModel emaModel = (UEBAEmaModel) anomalyDetectionModel;
                // Until the EMA model reports a last timestamp of 0 or more, no expected value
                // exists and the interval is only learnt.
                if (emaModel.getLastTimestamp() >= 0) {
                    expected = emaModel.getMean();
                    deviation = Math.sqrt(emaModel.getVariance());
                }
            } else {
                // Median and MAD keep one spike from moving the expected value. Example: learnt 2,
                // 3, 100 give median 3, deviations 1, 0, 97, MAD 1, deviation 1.4826.
                List<Double> learnt = ((UEBARpcaCountModel) anomalyDetectionModel).getCounts();
                if (!learnt.isEmpty()) {
                    double median = median(learnt);
                    List<Double> absoluteDeviations = new ArrayList<>();
                    for (double value : learnt) {
                        absoluteDeviations.add(Math.abs(value - median));
                    }
                    expected = median;
                    // 1.4826 * MAD estimates the standard deviation of normally spread counts.
                    deviation = 1.4826d * median(absoluteDeviations);
                }
            }
            if (results != null && expected != null) {
                // With zero deviation, any change from expected gives an infinite z and scores 1.
                double z = deviation > 0 ? (count - expected) / deviation : (count == expected ? 0.0d : Double.POSITIVE_INFINITY);
                // Below NO_OF_STDS deviations nothing is scored; from there the score grows to 1 at
                // twice that distance.
                double score = Math.abs(z) < noOfStds ? 0.0d : Math.min(1.0d, Math.abs(z) / (2 * noOfStds));
                List<JSONObject> bucketEvents = buckets.get(entry.getKey());
                JSONObject scoreJson = new JSONObject().put(MLConstants.SCORE, score).put(MLConstants.ACTUAL, count)
                        .put(MLConstants.EXPECTED, expected).put(MLConstants.INTERVAL, entry.getKey().toString())
                        .put(MLConstants.TYPE_OF_ANOMALY, count < expected ? MLConstants.LOWER : "HIGHER")
                        .put(MLConstants.SAMPLE_EVENT, bucketEvents != null ? bucketEvents.get(0) : new JSONObject());
                if (periodType != null) {
                    scoreJson.put(MLConstants.PERIODTYPE, periodType);
                }
                addResult(model, anomalyDetectionModel, scoreJson, params, results, filterBelow);
            }
            if (anomalyDetectionModel instanceof UEBAEmaModel) {
                ((UEBAEmaModel) anomalyDetectionModel).update(entry.getKey().atZone(zoneId).toInstant().toEpochMilli(), count);
            } else {
                ((UEBARpcaCountModel) anomalyDetectionModel).update(count);
            }
        }
    }

    /**
     * processScoreJson runs before the filter, so the filter applies to the score as it leaves it.
     */
    private static void addResult(Model model, AnomalyDetectionModel anomalyDetectionModel, JSONObject scoreJson, JSONObject params, JSONArray results, double filterBelow) {
        model.processScoreJson(scoreJson, params, anomalyDetectionModel);
        double score = scoreJson.optDouble(MLConstants.SCORE, 0.0d);
        if (score > 0 && score >= filterBelow) {
            results.put(scoreJson);
        }
    }

    /**
     * For an even count, the two middle values are averaged. An empty list throws, so callers
     * check for emptiness first.
     */
    private static double median(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0d;
    }
}
