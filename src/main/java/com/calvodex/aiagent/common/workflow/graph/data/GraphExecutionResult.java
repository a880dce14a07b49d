/*
 * Record of one graph run, filled through the nested Builder and then read by callers. build()
 * hands the builder to the private constructor, which copies the node-result list and metadata
 * map, so later builder calls do not alter a result already built. The getters expose those copies
 * only as unmodifiable views, made on first use and then reused. The remaining methods derive
 * summaries from the per-node results in the order they were added: total time, success rate,
 * average node time, failed nodes and the path of visited node ids.
 */
package com.calvodex.aiagent.common.workflow.graph.data;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.workflow.graph.constants.ExecutionStatus;
import com.calvodex.aiagent.common.workflow.node.data.NodeExecutionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GraphExecutionResult<S extends State> {
    private final S finalState;
    private final ExecutionStatus status;
    private final List<NodeExecutionResult<S>> nodeResults;
    private final Map<String, Object> metadata;
    private final Long startTime;
    private final Long endTime;
    private final Exception exception;
    private final String lastExecutedNode;

    // Lazily created unmodifiable views
    private transient Map<String, Object> cachedUnmodifiableMetadata = null;
    /**
     * Both cached wrappers start null and are set by the first getter call; later calls return the
     * same wrapper over the same backing copy.
     */
    private transient List<NodeExecutionResult<S>> cachedNodeResultsCopy = null;

    private GraphExecutionResult(Builder<S> builder) {
        this.finalState = builder.finalState;
        this.status = builder.status;
        // The builder's list and map are copied so this result keeps its own collections; a null
        // in either becomes an empty immutable collection rather than null, so the summary methods
        // below never need a null check.
        this.nodeResults = builder.nodeResults != null ?
                new ArrayList<>(builder.nodeResults) : Collections.emptyList();
        this.metadata = builder.metadata != null ?
                new HashMap<>(builder.metadata) : Collections.emptyMap();
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.exception = builder.exception;
        this.lastExecutedNode = builder.lastExecutedNode;
    }

    public static <S extends State> Builder<S> builder() {
        return new Builder<>();
    }

    public S getFinalState() { return finalState; }
    public ExecutionStatus getStatus() { return status; }

    /**
     * The returned list is read-only, so add or remove on it throws UnsupportedOperationException,
     * but the node results inside are the same objects that were built.
     */
    public List<NodeExecutionResult<S>> getNodeResults() {
        if (cachedNodeResultsCopy == null) {
            cachedNodeResultsCopy = Collections.unmodifiableList(nodeResults);
        }
        return cachedNodeResultsCopy;
    }

    public Map<String, Object> getMetadata() {
        if (cachedUnmodifiableMetadata == null) {
            cachedUnmodifiableMetadata = Collections.unmodifiableMap(metadata);
        }
        return cachedUnmodifiableMetadata;
    }

    public Long getStartTime() { return startTime; }
    public Long getEndTime() { return endTime; }
    public Exception getException() { return exception; }
    public String getLastExecutedNode() { return lastExecutedNode; }

    public boolean isSuccess() {
        return status == ExecutionStatus.SUCCESS;
    }

    public boolean isFailure() {
        return status == ExecutionStatus.FAILURE;
    }

    public boolean isTimeout() {
        return status == ExecutionStatus.TIMEOUT;
    }

    public boolean isMaxCyclesExceeded() {
        return status == ExecutionStatus.MAX_CYCLES_EXCEEDED;
    }

    /**
     * Difference of the two recorded times, e.g. start 1000 and end 1250 give 250; if either time
     * was never set the result is 0, not an error.
     */
    public long getTotalExecutionTimeMs() {
        if (startTime != null && endTime != null) {
            return endTime - startTime;
        }
        return 0;
    }

    public int getNodesExecuted() {
        return nodeResults.size();
    }

    /**
     * Fraction of node results whose status is SUCCESS, from 0.0 to 1.0: three successes among
     * four results give 3 / 4 = 0.75. SKIPPED, TIMEOUT and CANCELLED lower it just as FAILURE
     * does.
     */
    public double getSuccessRate() {
        // An empty list returns 0.0 before dividing, so a run with no nodes reads the same as one
        // where every node failed.
        if (nodeResults.isEmpty()) {
            return 0.0;
        }

        long successCount = nodeResults.stream()
                .mapToLong(result -> result.isSuccess() ? 1L : 0L)
                .sum();

        return (double) successCount / nodeResults.size();
    }

    /**
     * Mean of each node's getExecutionTimeMs. A node missing a start or end time adds 0, so times
     * of 100 and an unset one average to 50.0.
     */
    public double getAverageNodeExecutionTime() {
        if (nodeResults.isEmpty()) {
            return 0.0;
        }
        return nodeResults.stream()
                .mapToLong(NodeExecutionResult::getExecutionTimeMs)
                .average()
                .orElse(0.0);
    }

    /**
     * Keeps only FAILURE results, so nodes that timed out or were cancelled are left out; a new
     * list is built on each call.
     */
    public List<NodeExecutionResult<S>> getFailedNodes() {
        return nodeResults.stream()
                .filter(NodeExecutionResult::isFailure)
                .collect(Collectors.toList());
    }

    /**
     * Node ids in the order results were added to the builder; a node run more than once appears
     * once per run.
     */
    public List<String> getExecutionPath() {
        return nodeResults.stream()
                .map(NodeExecutionResult::getNodeId)
                .collect(Collectors.toList());
    }

    /**
     * Fields can be set in any order. nodeResults and metadata start as empty mutable collections,
     * so addNodeResult and addMetadata work without a prior setter.
     */
    public static class Builder<S extends State> {
        private S finalState;
        private ExecutionStatus status;
        private List<NodeExecutionResult<S>> nodeResults = new ArrayList<>();
        private Map<String, Object> metadata = new HashMap<>();
        private Long startTime;
        private Long endTime;
        private Exception exception;
        private String lastExecutedNode;

        public Builder<S> finalState(S finalState) {
            this.finalState = finalState;
            return this;
        }

        public Builder<S> status(ExecutionStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Replaces the whole list with a copy of the argument, discarding anything added earlier
         * through addNodeResult; later builder calls do not touch the caller's list.
         */
        public Builder<S> nodeResults(List<NodeExecutionResult<S>> nodeResults) {
            this.nodeResults = new ArrayList<>(nodeResults);
            return this;
        }

        public Builder<S> addNodeResult(NodeExecutionResult<S> nodeResult) {
            this.nodeResults.add(nodeResult);
            return this;
        }

        /**
         * Replaces the whole map with a copy, dropping entries added earlier through addMetadata.
         */
        public Builder<S> metadata(Map<String, Object> metadata) {
            this.metadata = new HashMap<>(metadata);
            return this;
        }

        /**
         * A repeated key overwrites the earlier value.
         */
        public Builder<S> addMetadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        public Builder<S> startTime(Long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder<S> endTime(Long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder<S> exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        public Builder<S> lastExecutedNode(String lastExecutedNode) {
            this.lastExecutedNode = lastExecutedNode;
            return this;
        }

        /**
         * Can be called repeatedly, and each result takes its own copies, so reusing the builder
         * does not change results already built. Fields never set stay null; with a null status
         * every isX check returns false.
         */
        public GraphExecutionResult<S> build() {
            return new GraphExecutionResult<>(this);
        }
    }
}
