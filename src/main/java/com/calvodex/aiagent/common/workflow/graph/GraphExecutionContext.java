/*
 * Holds the mutable per-run settings and counters for one graph execution. These are the metadata
 * map, the start time, the starting node, the fail-fast flag, the time budget and the cycle
 * counter and limit. GraphExecutor sets the start time, reads the starting node, increments the
 * cycle count after each node and checks isMaxCyclesExceeded and isTimedOut before each step. A
 * context is changed during a run, so reusing one carries its cycle count into the next run.
 */
package com.calvodex.aiagent.common.workflow.graph;

import com.calvodex.aiagent.common.agent.util.AgentUtil;
import com.calvodex.aiagent.common.constants.Copyable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GraphExecutionContext implements Copyable<GraphExecutionContext> {

    private final Map<String, Object> metadata;
    /**
     * A read-only view that getMetadata builds lazily; addMetadata clears it so the next call
     * builds it again.
     */
    private Map<String, Object> metaDataCache;
    /**
     * Zero until setStartTime. isTimedOut is only meaningful after the executor sets this at the
     * start of execute.
     */
    private long startTime;
    /**
     * When null, the executor starts at the graph's entry point.
     */
    private String currentNode;
    /**
     * When true, a node that fails or times out ends the run with FAILURE.
     */
    private boolean failFast = true;
    private long maxExecutionTimeMs = 60_000; // 1 minute default
    private int cycleCount = 0;
    private int maxCycles = 100;

    public GraphExecutionContext() {
        this.metadata = new HashMap<>();
    }

    public GraphExecutionContext(Map<String, Object> metadata) {
        this.metadata = AgentUtil.deepCopyValue(metadata);
    }

    public Map<String, Object> getMetadata() {
        if (metaDataCache == null) {
            metaDataCache = Collections.unmodifiableMap(metadata);
        }
        return metaDataCache;
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    public void addMetadata(String key, Object value) {
        metadata.put(key, value);
        metaDataCache = null;
    }

    public void incrementCycle() {
        cycleCount++;
    }

    /**
     * The executor checks this before each node and increments after each one. With the default
     * limit of 100, at most 100 nodes run, and a limit of 0 runs none.
     */
    public boolean isMaxCyclesExceeded() {
        return cycleCount >= maxCycles;
    }

    /**
     * Elapsed time since startTime against the budget. For example, a start at 1000 with the
     * default 60000 ms times out once the clock reads 61000 or more.
     */
    public boolean isTimedOut() {
        return System.currentTimeMillis() - startTime >= maxExecutionTimeMs;
    }

    @Override
    public GraphExecutionContext shallowCopy() {
        return copyFields(new GraphExecutionContext(metadata));
    }

    @Override
    public GraphExecutionContext deepCopy() {
        Map<String, Object> copiedMetadata = new HashMap<>();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            copiedMetadata.put(entry.getKey(), AgentUtil.deepCopyValue(entry.getValue()));
        }
        return copyFields(new GraphExecutionContext(copiedMetadata));
    }

    /**
     * Copies every scalar field but not metaDataCache, so the copy builds its own read-only view
     * on first use.
     */
    private GraphExecutionContext copyFields(GraphExecutionContext target) {
        target.startTime = this.startTime;
        target.currentNode = this.currentNode;
        target.failFast = this.failFast;
        target.maxExecutionTimeMs = this.maxExecutionTimeMs;
        target.cycleCount = this.cycleCount;
        target.maxCycles = this.maxCycles;

        return target;
    }

    /**
     * Whatever is set here is what getMetadata returns until the next addMetadata clears it.
     */
    public void setMetaDataCache(Map<String, Object> metaDataCache) {
        this.metaDataCache = metaDataCache;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public void setMaxExecutionTimeMs(long maxExecutionTimeMs) {
        this.maxExecutionTimeMs = maxExecutionTimeMs;
    }

    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }

    public void setMaxCycles(int maxCycles) {
        this.maxCycles = maxCycles;
    }

    public Map<String, Object> getMetaDataCache() {
        return metaDataCache;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public long getMaxExecutionTimeMs() {
        return maxExecutionTimeMs;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public int getMaxCycles() {
        return maxCycles;
    }
}
