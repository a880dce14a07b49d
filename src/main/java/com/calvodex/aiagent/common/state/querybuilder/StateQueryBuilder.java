package com.calvodex.aiagent.common.state.querybuilder;

import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A query over an agent's context entries: conditions on type, key, value and times, an order and
 * a limit.
 */
public class StateQueryBuilder {

    /**
     * Starts by matching everything; each where narrows it with AND.
     */
    private Predicate<StateEntry> condition = entry -> true;
    private Comparator<StateEntry> order = null;
    /**
     * Any negative limit means no limit.
     */
    private int limit = -1;

    public static StateQueryBuilder create() {
        return new StateQueryBuilder();
    }

    public StateQueryBuilder contextTypes(ContextType... contextTypes) {
        // EnumSet.copyOf throws on an empty list, hence the branch. No types matches nothing, and
        // a null type in the array throws. An entry with a null type never matches.
        Set<ContextType> types = contextTypes.length == 0 ? EnumSet.noneOf(ContextType.class) : EnumSet.copyOf(Arrays.asList(contextTypes));
        return where(entry -> types.contains(entry.getContextType()));
    }

    public StateQueryBuilder excludeContextTypes(ContextType... contextTypes) {
        // Excluding no types matches every entry.
        Set<ContextType> types = contextTypes.length == 0 ? EnumSet.noneOf(ContextType.class) : EnumSet.copyOf(Arrays.asList(contextTypes));
        return where(entry -> !types.contains(entry.getContextType()));
    }

    public StateQueryBuilder keyEquals(String key) {
        // A null key matches no entry.
        return where(entry -> key != null && key.equals(entry.getContextKey()));
    }

    public StateQueryBuilder keyMatches(String regex) {
        // Compiled once, when the query is built. The whole key must match, not just a part of it.
        Pattern pattern = Pattern.compile(regex);
        return where(entry -> entry.getContextKey() != null && pattern.matcher(entry.getContextKey()).matches());
    }

    public StateQueryBuilder valueContains(String text) {
        // The text must not be null; String.contains would throw for every entry that has a value.
        return where(entry -> entry.getContextValue() != null && String.valueOf(entry.getContextValue()).contains(text));
    }

    public StateQueryBuilder createdAfter(long timeMs) {
        // Both time bounds are strict: an entry at exactly timeMs passes neither createdAfter nor
        // createdBefore.
        return where(entry -> entry.getCreatedTimeMs() > timeMs);
    }

    public StateQueryBuilder createdBefore(long timeMs) {
        return where(entry -> entry.getCreatedTimeMs() < timeMs);
    }

    public StateQueryBuilder accessedAfter(long timeMs) {
        return where(entry -> entry.getAccessedTimeMs() > timeMs);
    }

    public StateQueryBuilder where(Predicate<StateEntry> predicate) {
        this.condition = this.condition.and(predicate);
        return this;
    }

    public StateQueryBuilder orderByCreatedTime(boolean ascending) {
        Comparator<StateEntry> comparator = Comparator.comparingLong(StateEntry::getCreatedTimeMs);
        // Only one order is kept; a later order call replaces the earlier one.
        this.order = ascending ? comparator : comparator.reversed();
        return this;
    }

    public StateQueryBuilder orderByAccessedTime(boolean ascending) {
        Comparator<StateEntry> comparator = Comparator.comparingLong(StateEntry::getAccessedTimeMs);
        this.order = ascending ? comparator : comparator.reversed();
        return this;
    }

    public StateQueryBuilder limit(int limit) {
        // A limit of 0 gives an empty list.
        this.limit = limit;
        return this;
    }

    public Predicate<StateEntry> getCondition() {
        return this.condition;
    }

    /** The entries that meet the conditions, in the order asked for, at most the limit. */
    public List<StateEntry> apply(Collection<StateEntry> entries) {
        // Filtering runs first, then sorting, then the limit, so the limit takes the first entries
        // in the order asked for. Without an order, input order is kept; DefaultAgentState gives
        // oldest first.
        Stream<StateEntry> stream = entries.stream().filter(this.condition);
        if (this.order != null) {
            stream = stream.sorted(this.order);
        }
        if (this.limit >= 0) {
            stream = stream.limit(this.limit);
        }
        return stream.collect(Collectors.toList());
    }
}
