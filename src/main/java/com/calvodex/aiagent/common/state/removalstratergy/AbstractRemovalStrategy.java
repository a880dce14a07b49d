/*
 * Base for the removal strategies. It stores the strategy constant each subclass passes in and
 * returns its name from name(). It also supplies a configure that does nothing and a canApply that
 * always returns true; subclasses may override both.
 */
package com.calvodex.aiagent.common.state.removalstratergy;

import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.RemovalStrategy;

import java.util.List;
import java.util.Map;

public abstract class AbstractRemovalStrategy implements RemovalStrategyAdapter {

    private final RemovalStrategy strategy;

    protected AbstractRemovalStrategy(RemovalStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public String name() {
        return strategy.name();
    }

    @Override
    public void configure(Map<String, Object> parameters) {
        // Default implementation: no configuration needed
    }

    @Override
    public boolean canApply(List<StateEntry> allEntries) {
        // Default implementation: always applicable
        return true;
    }
}
