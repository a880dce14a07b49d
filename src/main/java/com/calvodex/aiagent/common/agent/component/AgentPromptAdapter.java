package com.calvodex.aiagent.common.agent.component;

import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The {@code AgentPromptAdapter} interface defines the contract for managing prompts
 * used by agents. It facilitates prompt creation, variable substitution,
 * tool integration, and response type configuration.
 *
 * @see AIResponseType
 * @see Tool
 */
public interface AgentPromptAdapter extends AgentComponent {

    /**
     * Retrieves the prompt string after substituting the provided placeholder values.
     *
     * @param substituteValues the map of placeholders to their actual values for substitution
     * @return the prompt string with placeholders replaced by actual values
     * @throws NullPointerException if substituteValues is null
     */
    String getPrompt(Map<String, String> substituteValues);

    /**
     * Retrieves the prompt string.
     *
     * @return the prompt string
     */
    String getPrompt();

    /**
     * Sets the language of the prompt.
     *
     * @param language the language to use
     */
    void setPromptLanguage(String language);

    /**
     * Retrieves the set of required variable names used in the prompt's placeholders.
     *
     * @return a set of variable names, or an empty set if none are required
     */
    Set<String> getRequiredVariables();

    /**
     * Configures the prompt with a collection of tools for agent utilization.
     *
     * @param tools the collection of {@link Tool} objects to include
     */
    void withTools(Collection<Tool> tools);

    /**
     * Sets the expected response format for the prompt.
     *
     * @param responseType the {@link AIResponseType} to set
     */
    void setResponseType(AIResponseType responseType);

}
