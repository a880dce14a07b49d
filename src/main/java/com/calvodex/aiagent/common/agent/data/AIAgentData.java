package com.calvodex.aiagent.common.agent.data;

import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An agent as the product defines it (ADSAIAgent): its name, description, the agent class to
 * make for it (none for the standard one) and its tools, highest priority first.
 */
public class AIAgentData {

    private final String name;
    private final String description;
    private final String className;
    /**
     * Order of adding is priority order, highest first.
     */
    private final List<Tool> toolData = new ArrayList<Tool>();

    public AIAgentData(String name, String description, String className) {
        this.name = name;
        this.description = description;
        this.className = className;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getClassName() {
        return this.className;
    }

    public void add(Tool tool) {
        // Null tools are ignored.
        if (tool != null) {
            this.toolData.add(tool);
        }
    }

    public List<Tool> getToolData() {
        // A read-only view that follows later adds.
        return Collections.unmodifiableList(this.toolData);
    }
}
