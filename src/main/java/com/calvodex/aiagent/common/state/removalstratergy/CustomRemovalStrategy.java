/*
 * Selects entries to evict with a caller-supplied predicate, taking matching entries least
 * recently accessed first. When fewer entries match than requested and fallback is on (the
 * default), the oldest-created non-matching entries fill the rest. With fallback off, only the
 * matches are returned. Static builders compose predicates on creation time, access time, context
 * type and key.
 */
package com.calvodex.aiagent.common.state.removalstratergy;

import com.calvodex.aiagent.common.session.data.ChatEntry;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;
import com.calvodex.aiagent.common.state.constants.RemovalStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class CustomRemovalStrategy extends AbstractRemovalStrategy {

    /**
     * Defaults to matching nothing, so a strategy built without a predicate relies entirely on the
     * creation-time fallback.
     */
    private Predicate<StateEntry> predicate = e -> false;
    private boolean fallbackToFIFO = true;

    public CustomRemovalStrategy() { super(RemovalStrategy.CUSTOM); }

    public CustomRemovalStrategy(Predicate<StateEntry> predicate) {
        this();
        this.predicate = predicate != null ? predicate : (e -> false);
    }

    @Override
    public List<StateEntry> selectForRemoval(List<StateEntry> allEntries, int count) {
        // First, use the custom predicate
        List<StateEntry> selectedEntries = allEntries.stream()
                .filter(predicate)
                .sorted(Comparator.comparing(ChatEntry::getAccessedTimeMs))
                .collect(Collectors.toList());

        if (selectedEntries.size() >= count) {
            return selectedEntries.subList(0, count);
        }

        // If not enough entries match the predicate and fallback is enabled
        if (fallbackToFIFO) {
            List<StateEntry> result = new ArrayList<>(selectedEntries);
            int remainingCount = count - selectedEntries.size();

            // Entries already selected are excluded through contains, and the rest are ordered by
            // createdTimeMs ascending. For example, a count of 5 with 2 matches adds the 3
            // oldest-created other entries.
            List<StateEntry> fifoEntries = allEntries.stream()
                    .filter(entry -> !selectedEntries.contains(entry))
                    .sorted(Comparator.comparing(ChatEntry::getCreatedTimeMs))
                    .limit(remainingCount)
                    .collect(Collectors.toList());

            result.addAll(fifoEntries);
            return result;
        }

        return selectedEntries;
    }

    @Override
    public void configure(Map<String, Object> parameters) {
        if (parameters == null) return;

        // Only a Boolean value changes the flag; any other type, or null, is ignored.
        if (parameters.containsKey("fallbackToFIFO")) {
            Object fallbackObj = parameters.get("fallbackToFIFO");
            if (fallbackObj instanceof Boolean) {
                this.fallbackToFIFO = (Boolean) fallbackObj;
            }
        }
    }

    @Override
    public boolean canApply(List<StateEntry> allEntries) {
        // Custom strategy can always be applied if predicate is set or fallback is enabled
        return predicate != null || fallbackToFIFO;
    }

    // Predicate builders for common patterns
    public static Predicate<StateEntry> and(Predicate<StateEntry>... predicates) {
        // The reduction starts from an always-true identity, so and() with no arguments matches
        // every entry. or() below starts from always-false and so matches none.
        return Arrays.stream(predicates)
                .reduce(e -> true, Predicate::and);
    }

    public static Predicate<StateEntry> or(Predicate<StateEntry>... predicates) {
        return Arrays.stream(predicates)
                .reduce(e -> false, Predicate::or);
    }

    public static Predicate<StateEntry> olderThan(long timestamp) {
        return entry -> entry.getCreatedTimeMs() < timestamp;
    }

    public static Predicate<StateEntry> notAccessedSince(long timestamp) {
        return entry -> entry.getAccessedTimeMs() < timestamp;
    }

    public static Predicate<StateEntry> ofContext(ContextType contextType) {
        return entry -> entry.getContextType() == contextType;
    }

    public static Predicate<StateEntry> keyMatches(String pattern) {
        // String.matches requires the whole key to match the regex, so "tool" does not match
        // "tool_1" but "tool.*" does. The key must be non-null.
        return entry -> entry.getContextKey().matches(pattern);
    }

    public static Predicate<StateEntry> keyContains(String substring) {
        return entry -> entry.getContextKey().contains(substring);
    }
}
