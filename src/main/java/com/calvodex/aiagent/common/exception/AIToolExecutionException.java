/*
 * Agent exception that records a tool name next to the status code. No constructor takes a custom
 * message, so the message is always the status code's own text in "[code] text" form. Only the
 * four-argument constructor can turn off stack trace capture.
 */
package com.calvodex.aiagent.common.exception;

import com.calvodex.aiagent.common.exception.codes.StatusCodeProvider;

/**
 * Thrown when a tool execution fails or setup fails.
 */
public class AIToolExecutionException extends AIAgentException {

    private final String toolName;

    public AIToolExecutionException(StatusCodeProvider errorCode, String toolName) {
        super(errorCode);
        this.toolName = toolName;
    }

    public AIToolExecutionException(StatusCodeProvider errorCode, String toolName, Throwable cause) {
        super(errorCode, cause);
        this.toolName = toolName;
    }

    /**
     * This is the constructor getToolExceptionLite uses, passing false.
     */
    public AIToolExecutionException(StatusCodeProvider errorCode, String toolName, Throwable cause,
            boolean writableStackTrace) {
        super(errorCode, cause, writableStackTrace);
        this.toolName = toolName;
    }

    public String getToolName() {
        return toolName;
    }
}
