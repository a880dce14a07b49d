/*
 * Implements AgentContextAdapter by forwarding each call to a single state object of type S, which
 * StateManager creates in the constructor and which is never replaced. With a ContextAdapterConfig
 * the state gets that config's capacity and cleanup settings; without one, StateManager's default
 * creation is used. The Object-returning getContext overloads and hasContext all go through the
 * typed getContext, so every read shares one lookup path. Initialize and shutdown do nothing.
 */
package com.calvodex.aiagent.common.agent.component.impl;

import com.calvodex.aiagent.common.agent.component.AgentContextAdapter;
import com.calvodex.aiagent.common.agent.constants.ComponentType;
import com.calvodex.aiagent.common.state.DefaultAgentState;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.StateManager;
import com.calvodex.aiagent.common.state.constants.ContextType;
import com.calvodex.aiagent.common.state.context.ContextAdapterConfig;
import com.calvodex.aiagent.common.state.querybuilder.StateQueryBuilder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

@SuppressWarnings({"unchecked"})
public class AgentContextComponent<S extends DefaultAgentState> extends BaseAgentComponent implements AgentContextAdapter {

    private final S state;
    private final Class<S> stateClass;
    // Built once from every ContextType constant and wrapped as unmodifiable, so each component
    // returns the same set and callers cannot change it.
    private static final Set<ContextType> ALL_CONTEXT_TYPES = Collections.unmodifiableSet(EnumSet.allOf(ContextType.class));

    public AgentContextComponent(String componentId, Class<S> stateClass) {
        this(componentId, stateClass, null);
    }

    // A null config selects StateManager's default creation. Otherwise all four capacity and
    // cleanup values come from the config, and the removal strategy is applied only when the
    // config supplies one, so a null strategy leaves the state's own setting in place.
    public AgentContextComponent(String componentId, Class<S> stateClass, ContextAdapterConfig contextAdapterConfig) {
        super(componentId, ComponentType.AGENT_CONTEXT_COMPONENT);
        // stateClass must be assigned before either setState overload runs, because both build
        // their StateManager from it.
        this.stateClass = stateClass;
        if (contextAdapterConfig != null) {
            this.state = setState(contextAdapterConfig.getMaxDataEntries(), contextAdapterConfig.isAutoCleanupEnabled(),
                    contextAdapterConfig.getCleanupThreshold(), contextAdapterConfig.getCleanupCapacity());
            if (contextAdapterConfig.getRemovalStrategy() != null) {
                this.state.setRemovalStrategy(contextAdapterConfig.getRemovalStrategy());
            }
        } else {
            this.state = setState();
        }
    }

    // A new StateManager is made just to create the state and is not kept afterwards.
    private S setState(int maxDataEntries, boolean autoCleanupEnabled, double cleanupThreshold, double cleanupCapacity) {
        StateManager<S> stateManager = new StateManager<>(this.stateClass);
        return stateManager.createState(maxDataEntries, autoCleanupEnabled, cleanupThreshold, cleanupCapacity);
    }

    private S setState() {
        StateManager<S> stateManager = new StateManager<>(this.stateClass);
        return stateManager.createState();
    }

    @Override
    protected void onInitialize() {
        // No initialization is needed for the context component.
    }

    @Override
    protected void onShutdown() {
        // No cleanup is needed for the context component.
    }

    @Override
    public void updateContext(ContextType contextType, String key, Object value) {
        this.state.setContextData(contextType, key, value);
    }

    @Override
    public void loadContext(List<StateEntry> sessionData) {
        this.state.importFromList(sessionData);
    }

    @Override
    public Object getContext(ContextType contextType, String key) {
        // Passing Object.class lets a stored value of any type satisfy the typed lookup.
        return this.getContext(contextType, key, Object.class);
    }

    @Override
    public String serializeContext(Predicate<StateEntry> filter) {
        return this.state.serializeToXml(filter);
    }

    @Override
    public <T> T getContext(ContextType contextType, String key, Class<T> clazz) {
        return this.state.getContextData(contextType, key, clazz);
    }

    @Override
    public Object getContext(ContextType contextType, String key, Object defaultValue) {
        // Any null result from the lookup is replaced by defaultValue; a non-null value is
        // returned as is.
        Object value = this.getContext(contextType, key);
        return value != null ? value : defaultValue;
    }

    @Override
    public Map<String, Object> getContextSection(ContextType contextType) {
        return this.state.snapshot(contextType);
    }

    @Override
    public void clearContext(ContextType contextType) {
        this.state.clearContext(contextType);
    }

    @Override
    public void clearAllContext() {
        // Clearing everything resets the whole state object in a single call instead of clearing
        // each ContextType one by one.
        this.state.reset();
    }

    @Override
    public Set<ContextType> getContextTypes() {
        // Reports every ContextType constant, not only the types that currently hold entries.
        return ALL_CONTEXT_TYPES;
    }

    @Override
    public List<StateEntry> query(StateQueryBuilder queryBuilder) {
        return this.state.query(queryBuilder);
    }

    @Override
    public boolean hasContext(ContextType contextType, String key) {
        // Existence is decided by a non-null value, so a key whose stored value is null counts as
        // absent.
        return this.getContext(contextType, key) != null;
    }

    @Override
    public int getContextSize() {
        return this.state.size();
    }
}
