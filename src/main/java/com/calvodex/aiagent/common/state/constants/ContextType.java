package com.calvodex.aiagent.common.state.constants;

/**
 * Kinds of entry in an agent's state; the number is what the CONTEXT_TYPE column stores.
 */
public enum ContextType {

    /**
     * Keep each number as it is. Stored rows map back through getContextType, and a number no
     * longer listed makes it throw.
     */
    GLOBAL(1),
    SESSION(2),
    USER(3),
    TASK(4),
    CAPABILITIES(5),
    THINKING(6),
    TOOL_INPUT(7),
    TOOL_OUTPUT(8),
    RESPONSE(9),
    FOLLOWUP_RESPONSE(10),
    HUMAN_IN_THE_LOOP_QUESTION(11),
    HUMAN_IN_THE_LOOP_RESPONSE(12),
    SUMMARY(13),
    ERROR(14);

    private final int value;

    ContextType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /** The type stored as the number; IllegalArgumentException for an unknown one. */
    public static ContextType getContextType(int value) {
        for (ContextType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown context type " + value);
    }
}
