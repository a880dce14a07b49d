package com.calvodex.aiagent.common.agent.component;

import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;
import com.calvodex.aiagent.common.state.querybuilder.StateQueryBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The {@code AgentContextAdapter} interface defines methods for managing context data within an agent's state,
 * providing capabilities to update, load, serialize, retrieve, and clear context entries by {@link ContextType}.
 *
 * @see com.calvodex.aiagent.common.state.DefaultAgentState
 * @see com.calvodex.aiagent.common.state.constants.ContextType
 */
public interface AgentContextAdapter extends AgentComponent {

    /**
     * Updates a context entry for the specified context type and key.
     *
     * @param contextType the {@link ContextType} of the entry
     * @param key         the key under which to store the value
     * @param value       the value to store
     */
    void updateContext(ContextType contextType, String key, Object value);

    /**
     * Loads context entries from a list of {@link StateEntry} into the state.
     *
     * @param sessionData the list of state entries to load
     */
    void loadContext(List<StateEntry> sessionData);

    /**
     * Retrieves a context value for the specified context type and key.
     *
     * @param contextType the {@link ContextType} to retrieve the data for
     * @param key         the key under which the value is stored
     * @return the retrieved value, or null if not found
     */
    Object getContext(ContextType contextType, String key);

    /**
     * Retrieves a context value for the specified context type and key, cast to the specified class.
     *
     * @param <T>         the type of the value to return
     * @param contextType the {@link ContextType} to retrieve the data for
     * @param key         the key under which the value is stored
     * @param clazz       the {@link Class} token for the expected type
     * @return the retrieved value
     */
    <T> T getContext(ContextType contextType, String key, Class<T> clazz);

    /**
     * Serializes the context data as an XML-formatted string, including only the entries
     * accepted by the given filter.
     *
     * @param filter the predicate to decide which entries are included
     * @return an XML string representation of the included context entries
     */
    String serializeContext(Predicate<StateEntry> filter);

    /**
     * Retrieves a context value for the specified context type and key, returning a default.
     * Returns defaultValue if the key is not found.
     *
     * @param contextType  the {@link ContextType} to retrieve the data for
     * @param key          the key under which the value is stored
     * @param defaultValue the value to return if not found
     * @return the retrieved value, or default if not found
     */
    Object getContext(ContextType contextType, String key, Object defaultValue);

    /**
     * Retrieves a snapshot of all context entries for the specified context type.
     *
     * @param contextType the {@link ContextType} to retrieve data for
     * @return the entries of the given type
     */
    Map<String, Object> getContextSection(ContextType contextType);

    /**
     * Clears all context entries for the specified context type.
     *
     * @param contextType the {@link ContextType} to clear
     */
    void clearContext(ContextType contextType);

    /**
     * Clears all context entries from the state.
     */
    void clearAllContext();

    /**
     * Retrieves the set of context types supported by the state.
     *
     * @return the set of supported {@link ContextType}s
     */
    Set<ContextType> getContextTypes();

    /**
     * Queries the state using the provided {@link StateQueryBuilder}.
     *
     * @param queryBuilder the query builder defining the search criteria
     * @return the list of matching {@link StateEntry} objects
     */
    List<StateEntry> query(StateQueryBuilder queryBuilder);

    /**
     * Checks if a context entry exists for the specified context type and key.
     *
     * @param contextType the {@link ContextType} to retrieve the data for
     * @param key         the key to check
     * @return true if the entry exists, false otherwise
     */
    boolean hasContext(ContextType contextType, String key);

    /**
     * Returns the size of the state.
     *
     * @return the size of the state as an integer
     */
    int getContextSize();

}
