package com.calvodex.aiagent.common.agent.component.impl;

import com.calvodex.aiagent.common.agent.component.AgentToolAdapter;
import com.calvodex.aiagent.common.agent.constants.ComponentType;
import com.calvodex.aiagent.common.tools.AgentDataLoader;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The tools an agent may use: those the product defines for the agent, loaded on initialize, and
 * any added; a tool is run with the parameters the model gave and the agent's metadata.
 */
public class AgentToolComponent extends BaseAgentComponent implements AgentToolAdapter {

    private final String agentName;
    private final Map<String, Tool> tools = new LinkedHashMap<String, Tool>();

    public AgentToolComponent(String componentId, String agentName) {
        super(componentId, ComponentType.AGENT_TOOL_COMPONENT);
        this.agentName = agentName;
    }

    @Override
    protected void onInitialize() {
        // The first tool of each name wins, and tools added before initialize keep their place
        // over loaded ones.
        for (Tool tool : AgentDataLoader.getToolList(this.agentName)) {
            if (!this.tools.containsKey(tool.getName())) {
                this.tools.put(tool.getName(), tool);
            }
        }
    }

    @Override
    protected void onShutdown() {
        // Removes added tools as well as loaded ones.
        this.tools.clear();
    }

    @Override
    public Object executeTool(String toolName, Map<String, Object> params, Map<String, Object> context) throws Exception {
        Tool tool = getTool(toolName);
        if (tool == null) {
            throw new IllegalArgumentException("The agent " + this.agentName + " has no tool " + toolName);
        }
        // Parameters are set on the copy deepCopy returns, not on the stored tool.
        Tool call = tool.deepCopy();
        // With null params, the copy runs with the values it already holds.
        if (params != null) {
            call.setParamValues(params);
        }
        return call.execute(context);
    }

    @Override
    public synchronized void addTool(Tool tool) {
        if (tool != null) {
            // A null tool is ignored; a tool with a taken name replaces the earlier one.
            this.tools.put(tool.getName(), tool);
        }
    }

    @Override
    public synchronized void removeTool(String toolName) {
        this.tools.remove(toolName);
    }

    @Override
    public synchronized boolean hasTool(String toolName) {
        return this.tools.containsKey(toolName);
    }

    @Override
    public synchronized Set<String> getAvailableTools() {
        // These are views backed by the map, so they follow later adds and removes; getToolArray
        // gives a snapshot.
        return Collections.unmodifiableSet(this.tools.keySet());
    }

    @Override
    public synchronized Map<String, Tool> getTools() {
        return Collections.unmodifiableMap(this.tools);
    }

    @Override
    public synchronized Tool getTool(String toolName) {
        return this.tools.get(toolName);
    }

    @Override
    public synchronized Tool[] getToolArray() {
        return this.tools.values().toArray(new Tool[0]);
    }
}
