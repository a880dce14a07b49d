// Stand-in for the maker's machine-learning library: the kind of events a behaviour model learns,
// with the hooks a product fills in: its use case and algorithm, the tag its models are stored
// under, its parameters, when to score rather than learn, and what to do before and after.
package zml.lib.ueba.core;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.InputDataException;

public abstract class EventType {

    public abstract UseCase getUseCase();

    /** RPCA for time and count use cases, Markov chains for patterns; EMA models override. */
    public Algorithm getAlgorithm() {
        return getUseCase() == UseCase.PATTERN_BASED_ANOMALY_DETECTION ? Algorithm.MARKOV_CHAIN : Algorithm.RPCA;
    }

    public abstract String getModelTag();

    public abstract void loadParams(JSONObject params);

    /** Whether the events are scored against the model (true) or only learnt (false). */
    public boolean isQuery(AnomalyDetectionModel model, JSONObject params, JSONArray events) throws InputDataException {
        return params.optBoolean("IS_QUERY");
    }

    public JSONArray preProcessing(JSONArray events, JSONObject params, AnomalyDetectionModel model) throws Exception {
        return events;
    }

    public void postProcessing(JSONArray events, JSONObject params, AnomalyDetectionModel model, JSONArray results) {
    }

    /** Lets the library's runner apply the product's score post-processing to one result. */
    public final void processScoreJson(JSONObject scoreJson, JSONObject params, AnomalyDetectionModel model) {
        postProcessScoreJson(scoreJson, params, model);
    }

    protected void postProcessScoreJson(JSONObject scoreJson, JSONObject params, AnomalyDetectionModel model) {
    }
}
