/*
 * Lists the tool kinds; each tag equals its constant's name, so getToolType finds what valueOf
 * would, but returns null instead of throwing for an unknown or null tag.
 */
package com.calvodex.aiagent.common.tools.constants;

import java.util.Objects;

/**
 * The ToolType enum segregates the various types of tools in a specified agent.
 */
public enum ToolType {
    DEFAULT_TOOL("DEFAULT_TOOL"),
    HUMAN_IN_THE_LOOP_TOOL("HUMAN_IN_THE_LOOP_TOOL"),
    DIRECT_ANSWER_TOOL("DIRECT_ANSWER_TOOL");

    private final String tagName;

    ToolType(String tagName) {
        this.tagName = tagName;
    }

    public static ToolType getToolType(String tagName) {
        for (ToolType toolType : ToolType.values()) {
            if (Objects.equals(toolType.tagName, tagName)) {
                return toolType;
            }
        }
        return null;
    }

    public String getTagName() {
        return tagName;
    }
}
