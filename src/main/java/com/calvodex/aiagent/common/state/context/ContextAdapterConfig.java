package com.calvodex.aiagent.common.state.context;

import com.calvodex.aiagent.common.state.removalstratergy.RemovalStrategyAdapter;

/**
 * How much context an agent keeps: at most maxDataEntries entries; with auto cleanup, once the
 * count reaches cleanupThreshold of the maximum, the removal strategy drops cleanupCapacity of the
 * maximum.
 */
public class ContextAdapterConfig {

    /**
     * With the defaults, cleanup starts at 180 entries (200 * 0.9) and drops 40 (200 * 0.2).
     */
    public static final int DEFAULT_MAX_DATA_ENTRIES = 200;
    public static final double DEFAULT_CLEANUP_THRESHOLD = 0.9;
    public static final double DEFAULT_CLEANUP_CAPACITY = 0.2;

    private int maxDataEntries = DEFAULT_MAX_DATA_ENTRIES;
    private boolean autoCleanupEnabled = true;
    private double cleanupThreshold = DEFAULT_CLEANUP_THRESHOLD;
    private double cleanupCapacity = DEFAULT_CLEANUP_CAPACITY;
    /**
     * Null means this configuration names no strategy.
     */
    private RemovalStrategyAdapter removalStrategy = null;

    public ContextAdapterConfig() {
    }

    /**
     * Goes through the setters, so invalid values throw here exactly as they do there. The
     * strategy may be null.
     */
    public ContextAdapterConfig(int maxDataEntries, boolean autoCleanupEnabled, double cleanupThreshold, double cleanupCapacity, RemovalStrategyAdapter removalStrategy) {
        setMaxDataEntries(maxDataEntries);
        this.autoCleanupEnabled = autoCleanupEnabled;
        setCleanupThreshold(cleanupThreshold);
        setCleanupCapacity(cleanupCapacity);
        this.removalStrategy = removalStrategy;
    }

    public int getMaxDataEntries() {
        return this.maxDataEntries;
    }

    public ContextAdapterConfig setMaxDataEntries(int maxDataEntries) {
        if (maxDataEntries <= 0) {
            throw new IllegalArgumentException("maxDataEntries must be positive");
        }
        this.maxDataEntries = maxDataEntries;
        return this;
    }

    public boolean isAutoCleanupEnabled() {
        return this.autoCleanupEnabled;
    }

    public ContextAdapterConfig setAutoCleanupEnabled(boolean autoCleanupEnabled) {
        this.autoCleanupEnabled = autoCleanupEnabled;
        return this;
    }

    public double getCleanupThreshold() {
        return this.cleanupThreshold;
    }

    public ContextAdapterConfig setCleanupThreshold(double cleanupThreshold) {
        // A threshold of 1 cleans up only once the count reaches the maximum itself.
        if (cleanupThreshold <= 0 || cleanupThreshold > 1) {
            throw new IllegalArgumentException("cleanupThreshold must be in (0, 1]");
        }
        this.cleanupThreshold = cleanupThreshold;
        return this;
    }

    public double getCleanupCapacity() {
        return this.cleanupCapacity;
    }

    public ContextAdapterConfig setCleanupCapacity(double cleanupCapacity) {
        // A capacity of 1 drops as many entries as the maximum allows.
        if (cleanupCapacity <= 0 || cleanupCapacity > 1) {
            throw new IllegalArgumentException("cleanupCapacity must be in (0, 1]");
        }
        this.cleanupCapacity = cleanupCapacity;
        return this;
    }

    public RemovalStrategyAdapter getRemovalStrategy() {
        return this.removalStrategy;
    }

    public ContextAdapterConfig setRemovalStrategy(RemovalStrategyAdapter removalStrategy) {
        this.removalStrategy = removalStrategy;
        return this;
    }
}
