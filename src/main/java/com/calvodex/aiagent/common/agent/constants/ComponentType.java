package com.calvodex.aiagent.common.agent.constants;

/**
 * The parts an agent is built of.
 */
public enum ComponentType {
    /**
     * BaseAgentComponent reports these by name().
     */
    AGENT_CONTEXT_COMPONENT,
    AGENT_PROMPT_COMPONENT,
    AGENT_SECURITY_COMPONENT,
    AGENT_SESSION_COMPONENT,
    AGENT_TOOL_COMPONENT
}
