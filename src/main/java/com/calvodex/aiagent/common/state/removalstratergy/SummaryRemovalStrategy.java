/*
 * Evicts the oldest-created entries and then condenses them into one summary entry. processEvicted
 * serializes each evicted entry to XML and sends the text to an AI executor set up for summaries.
 * It wraps the text reply in a SUMMARY-typed entry marked as previous state.
 */
package com.calvodex.aiagent.common.state.removalstratergy;

import com.calvodex.aiagent.common.executor.AIExecutorBuilder;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.executor.data.ExecutionResponse;
import com.calvodex.aiagent.common.prompt.Costar;
import com.calvodex.aiagent.common.session.data.ChatEntry;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;
import com.calvodex.aiagent.common.state.constants.RemovalStrategy;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class SummaryRemovalStrategy extends AbstractRemovalStrategy {

    public SummaryRemovalStrategy() { super(RemovalStrategy.SUMMARY); }

    @Override
    public List<StateEntry> selectForRemoval(List<StateEntry> allEntries, int count) {
        return allEntries.stream()
                .sorted(Comparator.comparing(ChatEntry::getCreatedTimeMs))
                .limit(count)
                .collect(Collectors.toList());
    }

    @Override
    public StateEntry processEvicted(List<StateEntry> evicted) {
        // An empty list returns null before any executor call. A null list throws here, outside
        // the try.
        if (evicted.isEmpty()) return null;

        // Serialize evicted entries as input for the AI summary
        StringBuilder contextBuilder = new StringBuilder();
        for (StateEntry entry : evicted) {
            contextBuilder.append(entry.serializeToXML()).append("\n");
        }

        try {
            AIExecutorBuilder<Costar> executor = new AIExecutorBuilder<>("SUMMARY", Costar.class);
            ExecutionResponse response = executor
                    .withQuery(contextBuilder.toString())
                    .withResponseType(AIResponseType.TEXT)
                    .execute();
            // The first result is cast to String. Any failure while building, executing or reading
            // the reply is swallowed by the catch, and the method returns null with no summary.
            String summary = (String) response.getResults()[0];
            // Timestamps come from the first evicted entry. When the list comes from
            // selectForRemoval's ascending sort, that entry is the oldest created.
            StateEntry firstEvicted = evicted.get(0);
            return StateEntry.builder()
                    .contextKey("CONTEXT")
                    .contextValue(summary)
                    .contextType(ContextType.SUMMARY)
                    .createdTimeMs(firstEvicted.getCreatedTimeMs())
                    .accessedTimeMs(firstEvicted.getAccessedTimeMs())
                    .modifiedTimeMs(firstEvicted.getModifiedTimeMs())
                    .isPreviousState(true)
                    .build();
        } catch(Exception ignored) {}
        return null;
    }
}
