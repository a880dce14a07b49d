package com.calvodex.aiagent.common.agent.component;

import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Map;
import java.util.Set;

/**
 * This interface facilitates the registration, execution, and management of tools available to an agent.
 *
 * @see Tool
 */
public interface AgentToolAdapter extends AgentComponent {

    /**
     * Executes a tool by name with the provided parameters and context.
     *
     * @param toolName the name of the tool to execute
     * @param params   the raw parameters for the tool
     * @param context  the execution context
     * @return the result of the tool execution
     * @throws Exception if tool execution fails
     */
    Object executeTool(String toolName, Map<String, Object> params, Map<String, Object> context) throws Exception;

    /**
     * Adds a tool to the component's collection.
     *
     * @param tool the tool to add
     */
    void addTool(Tool tool);

    /**
     * Removes a tool from the component's collection by name.
     *
     * @param toolName the name of the tool to remove
     */
    void removeTool(String toolName);

    /**
     * Checks if a tool exists in the component's collection by name.
     *
     * @param toolName the name of the tool to check
     * @return true if the tool exists, false otherwise
     */
    boolean hasTool(String toolName);

    /**
     * Retrieves the names of the available tools in the component.
     *
     * @return set of available tool names
     */
    Set<String> getAvailableTools();

    /**
     * Retrieves the component's tool collection.
     *
     * @return the map of tool names to Tool objects
     */
    Map<String, Tool> getTools();

    /**
     * Retrieves a specific tool by name.
     *
     * @param toolName the name of the tool to retrieve
     * @return the Tool object
     */
    Tool getTool(String toolName);

    /**
     * Retrieves the available tools as an array.
     *
     * @return array of Tool objects
     */
    Tool[] getToolArray();

}
