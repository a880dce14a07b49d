package com.calvodex.aiagent.common.state;

import com.calvodex.aiagent.common.state.constants.ContextType;
import com.calvodex.aiagent.common.state.context.ContextAdapterConfig;
import com.calvodex.aiagent.common.state.querybuilder.StateQueryBuilder;
import com.calvodex.aiagent.common.state.removalstratergy.LRURemovalStrategy;
import com.calvodex.aiagent.common.state.removalstratergy.RemovalStrategyAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * An agent's context: entries by context type and key. When automatic cleanup is on and the
 * entries reach the threshold of the maximum, the removal strategy picks the entries to drop and
 * may give one that stands for them (a summary).
 */
public class DefaultAgentState extends State {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(DefaultAgentState.class.getName());

    /**
     * EnumMap iterates types in declaration order, and each LinkedHashMap keeps insertion order
     * within its type.
     */
    private final Map<ContextType, LinkedHashMap<String, StateEntry>> context = new EnumMap<ContextType, LinkedHashMap<String, StateEntry>>(ContextType.class);

    private int maxDataEntries = ContextAdapterConfig.DEFAULT_MAX_DATA_ENTRIES;
    private boolean autoCleanupEnabled = true;
    private double cleanupThreshold = ContextAdapterConfig.DEFAULT_CLEANUP_THRESHOLD;
    private double cleanupCapacity = ContextAdapterConfig.DEFAULT_CLEANUP_CAPACITY;
    /**
     * Transient, so it is null after deserialization; cleanup then drops the oldest entries and
     * adds no replacement. setRemovalStrategy ignores null.
     */
    private transient RemovalStrategyAdapter removalStrategy = new LRURemovalStrategy();

    public DefaultAgentState() {
    }

    /** Sets the limits; values out of range keep the defaults. */
    public synchronized void configure(int maxDataEntries, boolean autoCleanupEnabled, double cleanupThreshold, double cleanupCapacity) {
        // Out-of-range values are ignored here. ContextAdapterConfig throws for the same values.
        if (maxDataEntries > 0) {
            this.maxDataEntries = maxDataEntries;
        }
        this.autoCleanupEnabled = autoCleanupEnabled;
        if (cleanupThreshold > 0 && cleanupThreshold <= 1) {
            this.cleanupThreshold = cleanupThreshold;
        }
        if (cleanupCapacity > 0 && cleanupCapacity <= 1) {
            this.cleanupCapacity = cleanupCapacity;
        }
    }

    public synchronized void setRemovalStrategy(RemovalStrategyAdapter removalStrategy) {
        if (removalStrategy != null) {
            this.removalStrategy = removalStrategy;
        }
    }

    public synchronized RemovalStrategyAdapter getRemovalStrategy() {
        return this.removalStrategy;
    }

    /** Adds or replaces the value of the key; then cleans up when the context has grown to the threshold. */
    public synchronized void setContextData(ContextType contextType, String key, Object value) {
        long now = System.currentTimeMillis();
        LinkedHashMap<String, StateEntry> entries = this.context.computeIfAbsent(contextType, type -> new LinkedHashMap<String, StateEntry>());
        StateEntry entry = entries.get(key);
        if (entry == null) {
            entry = StateEntry.builder().contextType(contextType).contextKey(key).contextValue(value)
                    .createdTimeMs(now).accessedTimeMs(now).modifiedTimeMs(now).build();
            entries.put(key, entry);
            cleanupIfNeeded();
        } else {
            // The entry keeps its position and creation time, so the fallback eviction still
            // treats it as old.
            entry.setContextValue(value);
            entry.setModifiedTimeMs(now);
            entry.setAccessedTimeMs(now);
        }
    }

    /** The value of the key when it is of the class asked for; null otherwise. */
    public synchronized <T> T getContextData(ContextType contextType, String key, Class<T> clazz) {
        LinkedHashMap<String, StateEntry> entries = this.context.get(contextType);
        StateEntry entry = entries == null ? null : entries.get(key);
        if (entry == null) {
            return null;
        }
        // Reading counts as access even when the value is of another class and null is returned.
        entry.setAccessedTimeMs(System.currentTimeMillis());
        Object value = entry.getContextValue();
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    /** Takes the entries of a stored session, each under its type and key. */
    public synchronized void importFromList(List<StateEntry> entries) {
        if (entries == null) {
            return;
        }
        for (StateEntry entry : entries) {
            if (entry == null || entry.getContextType() == null) {
                continue;
            }
            // Without a context key, the chat entry id is the key. Entries of one type with the
            // same key replace each other, and the last one wins.
            String key = entry.getContextKey() != null ? entry.getContextKey() : String.valueOf(entry.getChatEntryId());
            this.context.computeIfAbsent(entry.getContextType(), type -> new LinkedHashMap<String, StateEntry>()).put(key, entry);
        }
        // One pass drops at most the cleanup count, while a stored session may exceed the
        // threshold by more. Passes repeat until one leaves the size unchanged or larger, so the
        // loop always ends.
        int before;
        do {
            before = size();
            cleanupIfNeeded();
        } while (size() < before);
    }

    /** The keys and values of one context type, in the order they were added. */
    public synchronized Map<String, Object> snapshot(ContextType contextType) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, StateEntry> entries = this.context.get(contextType);
        if (entries != null) {
            for (Map.Entry<String, StateEntry> entry : entries.entrySet()) {
                values.put(entry.getKey(), entry.getValue().getContextValue());
            }
        }
        return values;
    }

    public synchronized void clearContext(ContextType contextType) {
        this.context.remove(contextType);
    }

    public synchronized void reset() {
        this.context.clear();
    }

    public synchronized int size() {
        int size = 0;
        for (LinkedHashMap<String, StateEntry> entries : this.context.values()) {
            size += entries.size();
        }
        return size;
    }

    /** All entries, oldest first. */
    public synchronized List<StateEntry> getAllEntries() {
        List<StateEntry> all = new ArrayList<StateEntry>();
        for (LinkedHashMap<String, StateEntry> entries : this.context.values()) {
            all.addAll(entries.values());
        }
        // The sort is stable, so entries with the same creation time keep type order, then
        // insertion order.
        all.sort(Comparator.comparingLong(StateEntry::getCreatedTimeMs));
        return all;
    }

    public synchronized List<StateEntry> query(StateQueryBuilder queryBuilder) {
        // A null builder returns all entries, oldest first.
        return queryBuilder == null ? getAllEntries() : queryBuilder.apply(getAllEntries());
    }

    /** The entries that meet the filter (all for none) as one XML element for a prompt. */
    public synchronized String serializeToXml(Predicate<StateEntry> filter) {
        StringBuilder xml = new StringBuilder("<context>");
        for (StateEntry entry : getAllEntries()) {
            if (filter == null || filter.test(entry)) {
                xml.append(entry.serializeToXML());
            }
        }
        return xml.append("</context>").toString();
    }

    private void cleanupIfNeeded() {
        int size = size();
        // With the defaults of 200 entries and 0.9, cleanup runs once there are 180 entries, and
        // it drops ceil(200 * 0.2) = 40.
        if (!this.autoCleanupEnabled || size < Math.ceil(this.maxDataEntries * this.cleanupThreshold)) {
            return;
        }
        int count = Math.max(1, (int) Math.ceil(this.maxDataEntries * this.cleanupCapacity));
        List<StateEntry> all = getAllEntries();
        List<StateEntry> evicted;
        // Without a strategy, or when it cannot apply, the oldest count entries by creation time
        // are taken.
        if (this.removalStrategy != null && this.removalStrategy.canApply(all)) {
            evicted = this.removalStrategy.selectForRemoval(all, count);
        } else {
            evicted = all.stream().limit(count).collect(Collectors.toList());
        }
        for (StateEntry entry : evicted) {
            LinkedHashMap<String, StateEntry> entries = this.context.get(entry.getContextType());
            if (entries != null) {
                // Removal is by value within the entry's own type map; a returned entry that is
                // not in the context is skipped.
                entries.values().remove(entry);
            }
        }
        // The strategy sees the evicted list even when the fallback chose it. The replacement is
        // added after removal and does not trigger another cleanup.
        StateEntry replacement = this.removalStrategy == null ? null : this.removalStrategy.processEvicted(evicted);
        if (replacement != null && replacement.getContextType() != null) {
            // A replacement without a key goes under "CONTEXT", so a later keyless replacement of
            // the same type overwrites it.
            String key = replacement.getContextKey() != null ? replacement.getContextKey() : "CONTEXT";
            this.context.computeIfAbsent(replacement.getContextType(), type -> new LinkedHashMap<String, StateEntry>()).put(key, replacement);
        }
        LOGGER.log(Level.FINE, "Removed " + evicted.size() + " context entries of " + size);
    }
}
