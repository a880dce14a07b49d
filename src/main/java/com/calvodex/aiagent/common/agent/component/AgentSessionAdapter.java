package com.calvodex.aiagent.common.agent.component;

import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.session.data.Session;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;

import java.util.List;

/**
 * The {@code AgentSessionAdapter} interface defines methods for managing sessions and their associated context
 * within the agent system. It extends {@link AgentComponent} to integrate with the component-based architecture,
 * providing operations for session history retrieval, context addition, and session lifecycle management.
 *
 * @see Session
 * @see StateEntry
 * @see AgentComponent
 */
public interface AgentSessionAdapter extends AgentComponent {

    /**
     * Retrieves the session history based on the specified criteria.
     * This method allows filtering context by types.
     *
     * @param sessionId          the ID of the session to retrieve history for
     * @param contextTypes       array of {@link ContextType} to include or exclude
     * @param includeContextTypes boolean to specify whether to include or exclude the context types
     * @return a list of {@link StateEntry} objects representing the session history
     * @throws AIAgentException if an error occurs during retrieval
     */
    List<StateEntry> getSessionHistory(long sessionId, ContextType[] contextTypes, boolean includeContextTypes) throws AIAgentException;

    /**
     * Adds a list of context entries to the specified session's history.
     *
     * @param sessionId the ID of the session to add context to
     * @param context   the list of {@link StateEntry} objects to add
     */
    void addContextToHistory(long sessionId, List<StateEntry> context);

    /**
     * Loads an existing session by its unique session ID.
     *
     * @param sessionId the unique ID of the session to load
     * @return the loaded {@link Session}
     * @throws AIAgentException if an error occurs during loading
     */
    Session loadSessionById(long sessionId) throws AIAgentException;

    /**
     * Loads an existing session associated with the given feature ID.
     *
     * @param featureId the ID of the feature to load the session for
     * @return the loaded {@link Session}
     * @throws AIAgentException if an error occurs during loading
     */
    Session loadSession(long featureId) throws AIAgentException;

    /**
     * Creates a new session for the specified feature ID and name.
     *
     * @param featureId the ID of the feature to create the session for
     * @param name      the name or label for the new session
     * @return the newly created {@link Session}
     * @throws AIAgentException if an error occurs during creation
     */
    Session createNewSession(long featureId, String name) throws AIAgentException;

    /**
     * Closes the specified session by its session ID.
     *
     * @param sessionId the unique ID of the session to close
     * @throws AIAgentException if an error occurs during closure
     */
    void closeSession(long sessionId) throws AIAgentException;

}
