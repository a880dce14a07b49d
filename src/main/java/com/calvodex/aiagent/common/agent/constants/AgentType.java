package com.calvodex.aiagent.common.agent.constants;

/**
 * Kinds of agent: a reactive agent answers each request with the tools it is allowed; a
 * conversational one keeps to chat; an autonomous one plans its own steps.
 */
public enum AgentType {
    REACTIVE,
    CONVERSATIONAL,
    AUTONOMOUS
}
