/*
 * Selects the count least recently accessed entries in ascending access-time order. Ties keep
 * their input order, a count of zero yields an empty list, and a negative count makes limit throw
 * IllegalArgumentException.
 */
package com.calvodex.aiagent.common.state.removalstratergy;

import com.calvodex.aiagent.common.session.data.ChatEntry;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.RemovalStrategy;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class LRURemovalStrategy extends AbstractRemovalStrategy {

    public LRURemovalStrategy() {
        super(RemovalStrategy.LRU);
    }

    @Override
    public List<StateEntry> selectForRemoval(List<StateEntry> allEntries, int count) {
        return allEntries.stream()
                .sorted(Comparator.comparing(ChatEntry::getAccessedTimeMs))
                .limit(count)
                .collect(Collectors.toList());
    }
}
