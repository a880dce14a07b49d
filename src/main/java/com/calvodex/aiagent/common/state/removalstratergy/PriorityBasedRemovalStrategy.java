/*
 * Ranks entries for eviction first by a per-type number, where a larger number means more
 * expendable, then by oldest access within a type. The table is filled with defaults at
 * construction. configure may override individual types, and selectForRemoval reads the table on
 * every call.
 */
package com.calvodex.aiagent.common.state.removalstratergy;

import com.calvodex.aiagent.common.session.data.ChatEntry;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;
import com.calvodex.aiagent.common.state.constants.RemovalStrategy;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class PriorityBasedRemovalStrategy extends AbstractRemovalStrategy {

    /**
     * An override set by configure replaces that type's default and stays in effect for all later
     * selections.
     */
    private final Map<ContextType, Integer> contextPriorities = new EnumMap<>(ContextType.class);

    public PriorityBasedRemovalStrategy() {
        super(RemovalStrategy.PRIORITY_BASED);
        initializeDefaultPriorities();
    }

    @Override
    public List<StateEntry> selectForRemoval(List<StateEntry> allEntries, int count) {
        // Sort by priority (lower number = higher priority) then by LRU
        Comparator<StateEntry> comparator = Comparator
                .comparing((StateEntry entry) -> {
                    Integer priority = contextPriorities.get(entry.getContextType());
                    // Types missing from the table rank as 0, below every default, so after
                    // reversal they sort last and are chosen last.
                    return priority != null ? priority : 0;
                })
                .reversed() // Higher priority numbers first (less important)
                .thenComparing(ChatEntry::getAccessedTimeMs);

        return allEntries.stream()
                .sorted(comparator)
                .limit(count)
                .collect(Collectors.toList());
    }

    @Override
    public void configure(Map<String, Object> parameters) {
        if (parameters == null) return;

        // Allow custom priority configuration
        Object prioritiesObj = parameters.get("contextPriorities");
        if (prioritiesObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> priorityMap = (Map<String, Object>) prioritiesObj;

            for (Map.Entry<String, Object> entry : priorityMap.entrySet()) {
                try {
                    if (entry.getValue() instanceof Number) {
                        // Names are upper-cased before lookup, so {"task": 5} sets TASK to 5. An
                        // unknown name makes valueOf throw and is skipped, and non-numeric values
                        // are skipped too.
                        ContextType contextType = ContextType.valueOf(entry.getKey().toUpperCase());
                        contextPriorities.put(contextType, ((Number) entry.getValue()).intValue());
                    }
                } catch (IllegalArgumentException ignored) {
                    // Invalid context type, skip
                }
            }
        }
    }

    private void initializeDefaultPriorities() {
        // Lower numbers = higher priority (less likely to be removed)
        contextPriorities.put(ContextType.GLOBAL, 10);                    // Highest priority
        contextPriorities.put(ContextType.SESSION, 20);
        contextPriorities.put(ContextType.USER, 25);
        contextPriorities.put(ContextType.RESPONSE, 30);
        contextPriorities.put(ContextType.FOLLOWUP_RESPONSE, 35);
        contextPriorities.put(ContextType.THINKING, 40);
        contextPriorities.put(ContextType.CAPABILITIES, 45);
        contextPriorities.put(ContextType.ERROR, 50);
        contextPriorities.put(ContextType.SUMMARY, 55);                   // Historical summaries
        contextPriorities.put(ContextType.TOOL_OUTPUT, 60);               // Tool results
        contextPriorities.put(ContextType.TOOL_INPUT, 65);                // Tool parameters
        contextPriorities.put(ContextType.HUMAN_IN_THE_LOOP_RESPONSE, 70); // Interactive responses
        contextPriorities.put(ContextType.HUMAN_IN_THE_LOOP_QUESTION, 75); // Interactive questions
        contextPriorities.put(ContextType.TASK, 80);                      // Lowest priority
    }
}
