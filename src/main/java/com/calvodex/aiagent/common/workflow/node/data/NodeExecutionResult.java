/*
 * Record of one node's run: input and output state, status, timing, any exception and free-form
 * metadata, built through the nested Builder. GraphExecutionResult collects these in order and
 * reads their status checks, getNodeId and getExecutionTimeMs for its summaries. The constructor
 * copies the builder's metadata map, so later builder calls do not change a result already built.
 */
package com.calvodex.aiagent.common.workflow.node.data;

import com.calvodex.aiagent.common.state.State;

import java.util.HashMap;
import java.util.Map;

public class NodeExecutionResult<S extends State> {
    private final String nodeId;
    private final S inputState;
    private final S outputState;
    private final NodeStatus status;
    private final Long startTime;
    private final Long endTime;
    private final Exception exception;
    private final Map<String, Object> metadata;

    /**
     * Only FAILURE makes isFailure true. TIMEOUT, SKIPPED and CANCELLED are distinct states, and
     * CANCELLED can be detected only through getStatus.
     */
    public enum NodeStatus {
        SUCCESS,
        FAILURE,
        SKIPPED,
        TIMEOUT,
        CANCELLED
    }

    private NodeExecutionResult(Builder<S> builder) {
        this.nodeId = builder.nodeId;
        this.inputState = builder.inputState;
        this.outputState = builder.outputState;
        this.status = builder.status;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.exception = builder.exception;
        // The copy is taken here so that reusing the builder, or calling addMetadata after build,
        // leaves this result's map unchanged.
        this.metadata = new HashMap<>(builder.metadata);
    }

    public static <S extends State> Builder<S> builder() {
        return new Builder<>();
    }

    public boolean isSuccess() {
        return status == NodeStatus.SUCCESS;
    }

    public boolean isFailure() {
        return status == NodeStatus.FAILURE;
    }

    public boolean isSkipped() {
        return status == NodeStatus.SKIPPED;
    }

    public boolean isTimeout() {
        return status == NodeStatus.TIMEOUT;
    }

    /**
     * Difference of end and start, e.g. 1500 − 1200 = 300. It is 0 if either time is unset, which
     * GraphExecutionResult then averages in as a zero.
     */
    public long getExecutionTimeMs() {
        if (startTime != null && endTime != null) {
            return endTime - startTime;
        }
        return 0;
    }

    // Getters
    public String getNodeId() { return nodeId; }
    public S getInputState() { return inputState; }
    public S getOutputState() { return outputState; }
    public NodeStatus getStatus() { return status; }
    public Long getStartTime() { return startTime; }
    public Long getEndTime() { return endTime; }
    public Exception getException() { return exception; }
    public Map<String, Object> getMetadata() { return metadata; }

    /**
     * Every field starts null except metadata, an empty mutable map, so a result built without a
     * status answers false to every isX check.
     */
    public static class Builder<S extends State> {
        private String nodeId;
        private S inputState;
        private S outputState;
        private NodeStatus status;
        private Long startTime;
        private Long endTime;
        private Exception exception;
        private Map<String, Object> metadata = new HashMap<>();

        public Builder<S> nodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder<S> inputState(S inputState) {
            this.inputState = inputState;
            return this;
        }

        public Builder<S> outputState(S outputState) {
            this.outputState = outputState;
            return this;
        }

        public Builder<S> status(NodeStatus status) {
            this.status = status;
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

        /**
         * Replaces any entries added earlier with a copy of the given map; passing null throws
         * NullPointerException from the HashMap copy constructor.
         */
        public Builder<S> metadata(Map<String, Object> metadata) {
            this.metadata = new HashMap<>(metadata);
            return this;
        }

        /**
         * Puts into the current map, so a repeated key keeps only the last value.
         */
        public Builder<S> addMetadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        /**
         * Each call produces a separate result from the current builder values, with its own
         * metadata map.
         */
        public NodeExecutionResult<S> build() {
            return new NodeExecutionResult<>(this);
        }
    }

}
