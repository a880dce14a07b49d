/*
 * Picks entries to evict by last access time, preferring entries idle longer than a threshold. The
 * threshold defaults to 24 hours and can be changed through configure or the setter. Stale entries
 * are taken oldest access first. If there are fewer of them than the requested count, the least
 * recently accessed of the remaining entries fill the gap.
 */
package com.calvodex.aiagent.common.state.removalstratergy;

import com.calvodex.aiagent.common.session.data.ChatEntry;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.RemovalStrategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class AccessTimeBasedRemovalStrategy extends AbstractRemovalStrategy {

    private long staleThresholdMs = 24 * 60 * 60 * 1000L; // 24 hours

    public AccessTimeBasedRemovalStrategy() { super(RemovalStrategy.ACCESS_TIME_BASED); }

    @Override
    public List<StateEntry> selectForRemoval(List<StateEntry> allEntries, int count) {
        // The cutoff is recomputed from the clock on every call. With the default, an entry last
        // accessed 25 hours ago is stale and one accessed 23 hours ago is not.
        long cutoffTime = System.currentTimeMillis() - staleThresholdMs;

        // First, try to remove stale entries (not accessed recently)
        List<StateEntry> staleEntries = allEntries.stream()
                .filter(entry -> entry.getAccessedTimeMs() < cutoffTime)
                .sorted(Comparator.comparing(ChatEntry::getAccessedTimeMs))
                .collect(Collectors.toList());

        if (staleEntries.size() >= count) {
            return staleEntries.subList(0, count);
        }

        // If not enough stale entries, use LRU fallback
        List<StateEntry> result = new ArrayList<>(staleEntries);
        int remainingCount = count - staleEntries.size();

        // Every non-stale access time is at or above the cutoff, so appending these entries keeps
        // the whole result in ascending access-time order. A count larger than the list returns
        // every entry.
        List<StateEntry> lruEntries = allEntries.stream()
                .filter(entry -> !staleEntries.contains(entry))
                .sorted(Comparator.comparing(ChatEntry::getAccessedTimeMs))
                .limit(remainingCount)
                .collect(Collectors.toList());

        result.addAll(lruEntries);
        return result;
    }

    @Override
    public void configure(Map<String, Object> parameters) {
        if (parameters == null) return;

        // Hours are applied before milliseconds, so when both keys are present the millisecond
        // value wins. For example, 2 hours becomes 7,200,000 ms. A non-numeric value leaves the
        // current threshold unchanged.
        if (parameters.containsKey("staleThresholdHours")) {
            Object hoursObj = parameters.get("staleThresholdHours");
            if (hoursObj instanceof Number) {
                this.staleThresholdMs = ((Number) hoursObj).longValue() * 60 * 60 * 1000L;
            }
        }

        if (parameters.containsKey("staleThresholdMs")) {
            Object msObj = parameters.get("staleThresholdMs");
            if (msObj instanceof Number) {
                this.staleThresholdMs = ((Number) msObj).longValue();
            }
        }
    }

    public long getStaleThresholdMs() {
        return staleThresholdMs;
    }

    public void setStaleThresholdMs(long staleThresholdMs) {
        this.staleThresholdMs = staleThresholdMs;
    }
}
