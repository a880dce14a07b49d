package com.calvodex.aiagent.common.agent.factory;

/**
 * The adapters an agent's component registry holds, registered under their names.
 */
public enum ComponentAdapterType {
    /**
     * Components are looked up by name() of these, so renaming a constant changes its registry
     * key.
     */
    CONTEXT_ADAPTER,
    PROMPT_ADAPTER,
    SECURITY_ADAPTER,
    SESSION_ADAPTER,
    TOOL_ADAPTER
}
