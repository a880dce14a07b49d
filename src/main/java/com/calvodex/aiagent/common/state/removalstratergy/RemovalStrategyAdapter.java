package com.calvodex.aiagent.common.state.removalstratergy;

import com.calvodex.aiagent.common.state.StateEntry;

import java.util.List;
import java.util.Map;

/**
 * Contract for choosing which state entries to evict and for optionally folding evicted entries
 * into one replacement entry.
 */
public interface RemovalStrategyAdapter {
    String name();
    List<StateEntry> selectForRemoval(List<StateEntry> allEntries, int count);
    default StateEntry processEvicted(List<StateEntry> evicted) { return null; } // optional post-processing (e.g., summary)
    void configure(Map<String, Object> parameters); // optional configuration
    default boolean canApply(List<StateEntry> allEntries) { return true; } // check if strategy can be applied
}
