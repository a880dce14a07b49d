package com.calvodex.aiagent.common.agent;

import com.calvodex.aiagent.common.agent.util.AgentUtil;
import com.calvodex.aiagent.common.constants.Copyable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@code AgentExecutionContext} class encapsulates the execution context for an agent in the AI system.
 * It manages execution parameters such as timeouts, cycle limits, and metadata, providing a centralized
 * configuration for agent runtime behavior.
 *
 * <p>This class offers both shallow and deep copy capabilities for context duplication. It supports
 * constraints like maximum execution time and cycle counts to prevent infinite loops or excessive
 * resource usage.</p>
 *
 * @see AgentUtil
 */
public class AgentExecutionContext implements Copyable<AgentExecutionContext> {

    private final Map<String, Object> metadata;
    private Map<String, Object> metadataCache;
    private long startTimeInMs;
    /**
     * Default budget is 60 * 1000 = 60000 ms, that is one minute of elapsed time per context.
     */
    private long maxExecutionTimeMs = 60 * 1000;
    private int cycleCount = 0;
    /**
     * isMaxCyclesExceeded uses >=, so with the default of 10 it turns true right after the tenth
     * incrementCycle call.
     */
    private int maxCycles = 10;
    private boolean saveSessionEachCycle = false;
    private boolean applyTimeoutPerIteration = false;
    private boolean addErrorToContext = false;
    /**
     * Zero means no pause was recorded; calculatePauseDuration skips accumulation in that case.
     */
    private long pauseTimeInMs;
    /**
     * Running total of paused time; isTimedOut subtracts it unless applyTimeoutPerIteration is
     * set.
     */
    private long pauseDurationMs;

    /**
     * Constructs a new {@code AgentExecutionContext} with empty metadata.
     * Initializes the metadata map for storing execution-specific data.
     */
    public AgentExecutionContext() {
        this.metadata = new HashMap<>();
    }

    /**
     * Constructs a new {@code AgentExecutionContext} with the provided metadata.
     * The metadata is deep-copied to ensure independence from the input map.
     *
     * @param metadata the initial metadata map; will be deep-copied
     * @see AgentUtil#deepCopyValue(Object)
     */
    public AgentExecutionContext(Map<String, Object> metadata) {
        // Changes to the caller's map after construction do not reach this context, and the copy
        // is made up front.
        this.metadata = AgentUtil.deepCopyValue(metadata);
    }

    /**
     * Returns an unmodifiable view of the metadata map for safe external access.
     * Caches the unmodifiable wrapper to optimize performance for repeated calls.
     *
     * @return unmodifiable metadata map
     * @see Collections#unmodifiableMap(Map)
     */
    public Map<String, Object> getMetadata() {
        // The wrapper is a view over the live map, so later puts stay visible through it;
        // addMetadata still drops it so a fresh one is built.
        if (metadataCache == null) {
            metadataCache = Collections.unmodifiableMap(metadata);
        }

        return metadataCache;
    }

    /**
     * Retrieves a specific metadata value by key.
     *
     * @param key the metadata key to retrieve
     * @return the associated value, or null if not found
     */
    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * Adds a key-value pair to the metadata map and invalidates the cache.
     *
     * @param key   the metadata key
     * @param value the value to associate
     */
    public void addMetadata(String key, Object value) {
        metadata.put(key, value);
        metadataCache = null;
    }

    /**
     * Increments the cycle counter.
     */
    public void incrementCycle() {
        cycleCount++;
    }

    /**
     * Checks if the maximum number of cycles has been exceeded.
     *
     * @return true if the cycle count is greater than or equal to the maximum cycles
     */
    public boolean isMaxCyclesExceeded() {
        // Example: maxCycles 3 and cycleCount 3 gives true. A maxCycles of zero or less is true
        // even before any cycle.
        return cycleCount >= maxCycles;
    }

    /**
     * Checks if the maximum execution time has been exceeded.
     * If applyTimeoutPerIteration is true, the elapsed time since startTimeInMs is compared with
     * maxExecutionTimeMs without adjusting for pauses.
     * Otherwise pauseDurationMs is subtracted from the elapsed time before the comparison.
     *
     * @return true if the execution time has exceeded the maximum allowed time
     */
    public boolean isTimedOut() {
        if (this.applyTimeoutPerIteration) {
            // Example: start 1000, now 61000 and limit 60000 gives 60000 >= 60000, so the context
            // is timed out exactly at the limit.
            return (System.currentTimeMillis() - this.startTimeInMs) >= this.maxExecutionTimeMs;
        } else {
            // Example: start 0, now 70000 and 15000 ms paused gives 55000, which is under the
            // default 60000, so no timeout.
            return ((System.currentTimeMillis() - this.startTimeInMs) - this.pauseDurationMs) >= this.maxExecutionTimeMs;
        }
    }

    /**
     * Adds the time elapsed since the recorded pause time to the accumulated pause duration.
     */
    public void calculatePauseDuration() {
        // Each call adds now minus pauseTimeInMs and never resets pauseTimeInMs, so calling twice
        // for one pause counts the earlier part of the pause twice.
        if (this.pauseTimeInMs != 0L) {
            this.pauseDurationMs = (System.currentTimeMillis() - this.pauseTimeInMs) + this.pauseDurationMs;
        }
    }

    /**
     * Creates a shallow copy of this context; the metadata entries are copied into a new map
     * while the values themselves are shared.
     *
     * @return a new context with shared metadata values
     */
    @Override
    public AgentExecutionContext shallowCopy() {
        AgentExecutionContext shallowCopy = new AgentExecutionContext();
        // Only the map is new; mutable values inside it are shared with this context.
        shallowCopy.metadata.putAll(this.metadata);
        return copyFields(shallowCopy);
    }

    /**
     * Creates a deep copy of this context, with independent metadata.
     *
     * @return a new context with deep-copied metadata
     */
    @Override
    public AgentExecutionContext deepCopy() {
        AgentExecutionContext deepCopy = new AgentExecutionContext(this.metadata);
        return copyFields(deepCopy);
    }

    /**
     * Helper method to copy simple fields to the target copy.
     *
     * @param copy the target context to copy fields to
     * @return the copy with updated fields
     */
    private AgentExecutionContext copyFields(AgentExecutionContext copy) {
        // Only timing and cycle fields are carried over; pause state, the three flags and the
        // metadata cache start at their defaults in the copy.
        copy.startTimeInMs = this.startTimeInMs;
        copy.maxExecutionTimeMs = this.maxExecutionTimeMs;
        copy.cycleCount = this.cycleCount;
        copy.maxCycles = this.maxCycles;
        return copy;
    }

    public void saveSessionForEachCycle(boolean flag) {
        this.saveSessionEachCycle = flag;
    }

    public Map<String, Object> getMetadataCache() {
        return metadataCache;
    }

    public long getStartTimeInMs() {
        return startTimeInMs;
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

    public boolean isSaveSessionEachCycle() {
        return saveSessionEachCycle;
    }

    public boolean isApplyTimeoutPerIteration() {
        return applyTimeoutPerIteration;
    }

    public boolean isAddErrorToContext() {
        return addErrorToContext;
    }

    public long getPauseTimeInMs() {
        return pauseTimeInMs;
    }

    public long getPauseDurationMs() {
        return pauseDurationMs;
    }

    /**
     * Whatever is set here is returned by getMetadata until the next addMetadata clears it.
     */
    public AgentExecutionContext setMetadataCache(Map<String, Object> metadataCache) {
        this.metadataCache = metadataCache;
        return this;
    }

    public AgentExecutionContext setStartTimeInMs(long startTimeInMs) {
        this.startTimeInMs = startTimeInMs;
        return this;
    }

    public AgentExecutionContext setMaxExecutionTimeMs(long maxExecutionTimeMs) {
        this.maxExecutionTimeMs = maxExecutionTimeMs;
        return this;
    }

    public AgentExecutionContext setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
        return this;
    }

    public AgentExecutionContext setMaxCycles(int maxCycles) {
        this.maxCycles = maxCycles;
        return this;
    }

    public AgentExecutionContext setApplyTimeoutPerIteration(boolean applyTimeoutPerIteration) {
        this.applyTimeoutPerIteration = applyTimeoutPerIteration;
        return this;
    }

    public AgentExecutionContext setAddErrorToContext(boolean addErrorToContext) {
        this.addErrorToContext = addErrorToContext;
        return this;
    }

    public AgentExecutionContext setPauseTimeInMs(long pauseTimeInMs) {
        this.pauseTimeInMs = pauseTimeInMs;
        return this;
    }
}
