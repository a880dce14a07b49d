package com.calvodex.aiagent.common.agent.impl;

import com.calvodex.aiagent.common.agent.AgentExecutionContext;
import com.calvodex.aiagent.common.agent.AgentInputContext;
import com.calvodex.aiagent.common.agent.component.AgentContextAdapter;
import com.calvodex.aiagent.common.agent.component.AgentSessionAdapter;
import com.calvodex.aiagent.common.agent.constants.AgentType;
import com.calvodex.aiagent.common.agent.factory.ComponentAdapterType;
import com.calvodex.aiagent.common.executor.data.AIExecutionResponse;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An agent that remembers: on initialize it loads the session's history into its context, and
 * each instruction and answer is kept in the context and added to the session's history.
 * Configured agent classes extend it and keep its public constructors.
 */
public class StatefulAgent extends SimpleAgent {

    private static final Logger LOGGER = Logger.getLogger(StatefulAgent.class.getName());

    protected final AgentExecutionContext executionContext;

    public StatefulAgent(String agentName, AgentType agentType) throws Exception {
        this(agentName, agentType, null);
    }

    public StatefulAgent(String agentName, AgentType agentType, AgentExecutionContext executionContext) throws Exception {
        super(agentName, agentType);
        // Without a given context, a fresh one is used.
        this.executionContext = executionContext != null ? executionContext : new AgentExecutionContext();
    }

    public AgentExecutionContext getExecutionContext() {
        return this.executionContext;
    }

    protected AgentContextAdapter getContextAdapter() {
        // Null without a registry.
        return this.registry == null ? null : this.registry.getComponent(ComponentAdapterType.CONTEXT_ADAPTER.name(), AgentContextAdapter.class);
    }

    protected AgentSessionAdapter getSessionAdapter() {
        return this.registry == null ? null : this.registry.getComponent(ComponentAdapterType.SESSION_ADAPTER.name(), AgentSessionAdapter.class);
    }

    @Override
    public void initialize(AgentInputContext inputContext) throws Exception {
        super.initialize(inputContext);
        AgentSessionAdapter sessionAdapter = getSessionAdapter();
        AgentContextAdapter contextAdapter = getContextAdapter();
        // History is loaded only for a positive session id and only when both adapters exist; 0
        // means no session.
        if (sessionAdapter != null && contextAdapter != null && inputContext != null && inputContext.getSessionId() > 0) {
            List<StateEntry> history = sessionAdapter.getSessionHistory(inputContext.getSessionId(), inputContext.getContextTypes(), inputContext.isIncludeContextTypes());
            contextAdapter.loadContext(history);
        }
    }

    @Override
    public AIExecutionResponse executeInstruction(String userPrompt) throws Exception {
        // Counted for every call, even one with an empty prompt.
        this.executionContext.incrementCycle();
        List<StateEntry> newEntries = new ArrayList<StateEntry>();
        // A null or empty prompt is still executed but not remembered.
        if (userPrompt != null && !userPrompt.isEmpty()) {
            newEntries.add(remember(ContextType.USER, userPrompt));
        }
        AIExecutionResponse response = super.executeInstruction(userPrompt);
        // Only the first result is remembered, as its String.valueOf text.
        if (response != null && response.getResults() != null && response.getResults().length > 0 && response.getResults()[0] != null) {
            newEntries.add(remember(ContextType.RESPONSE, String.valueOf(response.getResults()[0])));
        }
        AgentSessionAdapter sessionAdapter = getSessionAdapter();
        // Both entries of the cycle go to the history in one call, and only if there is a session.
        if (sessionAdapter != null && this.inputContext != null && this.inputContext.getSessionId() > 0 && !newEntries.isEmpty()) {
            try {
                sessionAdapter.addContextToHistory(this.inputContext.getSessionId(), newEntries);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Cannot add to the history of session " + this.inputContext.getSessionId(), e);
            }
        }
        return response;
    }

    /** Keeps the text in the context under a key of its type and time, and returns its entry. */
    protected StateEntry remember(ContextType contextType, String text) {
        long now = System.currentTimeMillis();
        // The key is the type name and the time in milliseconds, e.g. USER_1000. Two entries of
        // one type in the same millisecond share a key.
        String key = contextType.name() + "_" + now;
        AgentContextAdapter contextAdapter = getContextAdapter();
        if (contextAdapter != null) {
            contextAdapter.updateContext(contextType, key, text);
        }
        // Entries made without an input context carry session id 0.
        long sessionId = this.inputContext == null ? 0L : this.inputContext.getSessionId();
        return StateEntry.builder().sessionId(sessionId).contextType(contextType).contextKey(key).contextValue(text)
                .createdTimeMs(now).accessedTimeMs(now).modifiedTimeMs(now).build();
    }
}
