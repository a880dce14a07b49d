/*
 * Agent exception that also holds the AIIntegrationData passed in when it is created. Both
 * constructors go through the parent's default path, so a stack trace is always captured and the
 * message follows the usual "[code] text" form.
 */
package com.calvodex.aiagent.common.exception;

import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.exception.codes.StatusCodeProvider;

public class AIExecutionException extends AIAgentException {

    private final AIIntegrationData aiIntegrationData;

    public AIExecutionException(StatusCodeProvider statusCodeProvider, AIIntegrationData aiIntegrationData) {
        super(statusCodeProvider);
        this.aiIntegrationData = aiIntegrationData;
    }

    public AIExecutionException(StatusCodeProvider statusCodeProvider, AIIntegrationData aiIntegrationData,
            String message) {
        super(statusCodeProvider, message);
        this.aiIntegrationData = aiIntegrationData;
    }

    public AIIntegrationData getAiIntegrationData() {
        return aiIntegrationData;
    }
}
