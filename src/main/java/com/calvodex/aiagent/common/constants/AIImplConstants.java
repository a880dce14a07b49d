package com.calvodex.aiagent.common.constants;

/**
 * This class contains constants for AI implementation.
 */
public final class AIImplConstants {
    /**
     * Keys naming the execution, configuration manager and adapter implementations; callers must
     * match these strings exactly.
     */
    public static final String AI_EXECUTION_IMPL = "AI_EXECUTION_IMPL";
    public static final String AI_CONFIGURATION_MANAGER = "AI_CONFIGURATION_MANAGER";
    public static final String AI_ADAPTER_IMPL = "AI_ADAPTER_IMPL";

    private AIImplConstants() {
        // Hiding default public constructor
    }
}
