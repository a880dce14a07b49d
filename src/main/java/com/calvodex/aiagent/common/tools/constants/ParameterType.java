package com.calvodex.aiagent.common.tools.constants;

/**
 * <p>
 * Enum representing various parameter types along with their associated Java class names.
 * </p>
 * <p>
 * Parameter types are tool execution parameter types of the respective tool execution methods.
 * </p>
 */
public enum ParameterType {
    STRING("java.lang.String"),
    INTEGER("java.lang.Integer"),
    DOUBLE("java.lang.Double"),
    BOOLEAN("java.lang.Boolean"),
    LONG("java.lang.Long"),
    SHORT("java.lang.Short"),
    BYTE("java.lang.Byte"),
    FLOAT("java.lang.Float"),
    BIG_DECIMAL("java.math.BigDecimal"),
    /**
     * Date-time values are carried as Long, like LONG.
     */
    DATETIME("java.lang.Long"),
    /**
     * Generic array, given as a JVM binary name so that Class.forName can resolve it.
     */
    ARRAY("[Ljava.lang.Object;"),
    /**
     * Array entries use JVM binary names so that Class.forName can resolve them.
     */
    STRING_ARRAY("[Ljava.lang.String;"),
    INTEGER_ARRAY("[Ljava.lang.Integer;"),
    DOUBLE_ARRAY("[Ljava.lang.Double;"),
    LONG_ARRAY("[Ljava.lang.Long;"),
    SHORT_ARRAY("[Ljava.lang.Short;"),
    BYTE_ARRAY("[Ljava.lang.Byte;"),
    FLOAT_ARRAY("[Ljava.lang.Float;"),
    BIG_DECIMAL_ARRAY("[Ljava.math.BigDecimal;");

    private final String className;

    ParameterType(String className) {
        this.className = className;
    }

    /**
     * Retrieves the associated Java class name for this parameter type.
     *
     * @return The fully qualified Java class name.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Retrieves the {@link ParameterType} whose enum constant name matches the given value.
     *
     * @param className The enum constant name to search for.
     * @return The corresponding {@link ParameterType} enum constant.
     * @throws IllegalArgumentException if the value does not match any enum constant.
     */
    public static ParameterType fromClassName(String className) {
        for (ParameterType type : ParameterType.values()) {
            if (type.toString().equals(className)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported class name: " + className);
    }
}
