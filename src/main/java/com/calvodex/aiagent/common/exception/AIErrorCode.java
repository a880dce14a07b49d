/*
 * Static factory for this package's exceptions. Each method forwards to a constructor and returns
 * the exception instead of throwing it, so callers write "throw AIErrorCode.get(...)". The get and
 * getToolException methods record a stack trace. The Lite variants pass writableStackTrace false
 * and leave the trace empty.
 */
package com.calvodex.aiagent.common.exception;

import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.exception.codes.StatusCodeProvider;

public final class AIErrorCode {

    public static AIAgentException get(StatusCodeProvider errorCode) {
        return new AIAgentException(errorCode);
    }

    public static AIAgentException get(StatusCodeProvider errorCode, String customMessage) {
        return new AIAgentException(errorCode, customMessage);
    }

    public static AIAgentException get(StatusCodeProvider errorCode, Throwable cause) {
        return new AIAgentException(errorCode, cause);
    }

    public static AIAgentException get(StatusCodeProvider errorCode, String customMessage, Throwable cause) {
        return new AIAgentException(errorCode, customMessage, cause);
    }

    /**
     * With writableStackTrace false, getStackTrace on the result is an empty array. A cause passed
     * to the Lite variants still keeps its own trace.
     */
    public static AIAgentException getLite(StatusCodeProvider errorCode) {
        return new AIAgentException(errorCode, false);
    }

    public static AIAgentException getLite(StatusCodeProvider errorCode, String customMessage) {
        return new AIAgentException(errorCode, customMessage, false);
    }

    public static AIAgentException getLite(StatusCodeProvider errorCode, Throwable cause) {
        return new AIAgentException(errorCode, cause, false);
    }

    /**
     * The tool name is only stored for getToolName and does not appear in the message, which stays
     * "[code] default text".
     */
    public static AIToolExecutionException getToolException(StatusCodeProvider errorCode, String toolName) {
        return new AIToolExecutionException(errorCode, toolName);
    }

    public static AIToolExecutionException getToolException(StatusCodeProvider errorCode, String toolName,
            Throwable cause) {
        return new AIToolExecutionException(errorCode, toolName, cause);
    }

    public static AIToolExecutionException getToolExceptionLite(StatusCodeProvider errorCode, String toolName,
            Throwable cause) {
        return new AIToolExecutionException(errorCode, toolName, cause, false);
    }

    /**
     * The integration data is stored as given, with no null check, and can be read through
     * getAiIntegrationData. Like the tool name, it is not part of the message.
     */
    public static AIExecutionException getAIExecutionException(StatusCodeProvider errorCode,
            AIIntegrationData aiIntegrationData) {
        return new AIExecutionException(errorCode, aiIntegrationData);
    }

    public static AIExecutionException getAIExecutionException(StatusCodeProvider errorCode,
            AIIntegrationData aiIntegrationData, String message) {
        return new AIExecutionException(errorCode, aiIntegrationData, message);
    }

    private AIErrorCode() {
    }
}
