/*
 * Agent-level status codes numbered 500001 to 500014. Each pairs a numeric code with English text
 * that ErrorCodeFormatter joins when an exception is built. Every constant uses the two-argument
 * constructor, so isI18N is false for all of them.
 */
package com.calvodex.aiagent.common.exception.codes;

/**
 * Status codes related to AI Agent.
 */
public enum AIAgentStatusCode implements StatusCodeProvider {

    INVALID_AGENT_NAME(500001L, "Invalid Agent Name"),
    INVALID_AGENT_TYPE(500002L, "Invalid Agent Type"),
    INVALID_COMPONENT_ID(500003L, "Invalid Component ID"),
    INVALID_COMPONENT(500004L, "Invalid Component"),
    /**
     * The text ends in a colon and a space. Formatted alone it prints "[500005] Component already
     * registered: " with nothing after it, and a custom message replaces the whole text.
     */
    COMPONENT_ALREADY_REGISTERED(500005L, "Component already registered: "),
    INVALID_SERVICE_INTERFACE(500006L, "Invalid Service Interface"),
    INVALID_SERVICE_IMPLEMENTATION(500007L, "Invalid Service Implementation"),
    INSUFFICIENT_AGENT_PERMISSION(500008L, "Agent does not have required sanitize permission."),
    TOOL_EXECUTION_FAILURE(500009L, "Tool execution failed."),
    INVALID_AGENT_CLASS(500010L, "Invalid Agent Class"),
    PROMPT_INJECTION_INPUT_BLOCKED(500011L, "Input blocked due to potential prompt injection."),
    DESTRUCTIVE_SQL_DETECTED_IN_OUTPUT(500012L, "AI output contains a potentially destructive SQL query."),
    INVALID_INPUT_CONTEXT(500013L, "Invalid Input Context"),
    EXCEPTION_WHILE_STOPPING_AGENT(500014L, "Exception while stopping the agent.");

    private final Long errorCode;

    private final String errorMessage;
    private final boolean isI18N;

    /**
     * Only this constructor sets isI18N explicitly; the two-argument one below fixes it to false.
     */
    AIAgentStatusCode(Long errorCode, String errorMessage, boolean isI18N) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.isI18N = isI18N;
    }

    AIAgentStatusCode(Long errorCode, String errorMessage) {
        this(errorCode, errorMessage, false);
    }

    @Override
    public Long getCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }

    @Override
    public boolean isI18N() {
        return isI18N;
    }

    /**
     * These return the same values as getCode and getMessage but are not part of
     * StatusCodeProvider, so code holding only the interface cannot reach them.
     */
    public Long getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
