// Stand-in for the host framework's request security layer: what a request parameter may hold
// (name, pattern, how often, length, type); the security filter checks each parameter value.
package com.adventnet.iam.security;

import java.io.Serializable;
import java.util.regex.Pattern;

public class ParameterRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String regex;
    private final int minOccurrences;
    private final int maxOccurrences;
    private final int minLength;
    private final int maxLength;
    private final String type;
    private final String xssPattern;

    /** maxOccurrences of -1 means any number. */
    public ParameterRule(String name, String regex, int minOccurrences, int maxOccurrences, int minLength,
            int maxLength, String type, String xssPattern) {
        this.name = name;
        this.regex = regex;
        this.minOccurrences = minOccurrences;
        this.maxOccurrences = maxOccurrences;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.type = type;
        this.xssPattern = xssPattern;
    }

    /** True when the values given for the parameter keep to the rule. */
    public boolean validate(String[] values) {
        int count = values == null ? 0 : values.length;
        if (count < minOccurrences || (maxOccurrences >= 0 && count > maxOccurrences)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            String v = values[i] == null ? "" : values[i];
            if (v.length() < minLength || (maxLength >= 0 && v.length() > maxLength)) {
                return false;
            }
            if (regex != null && !regex.isEmpty() && !Pattern.matches(regex, v)) {
                return false;
            }
            if (xssPattern != null && !xssPattern.isEmpty() && Pattern.compile(xssPattern).matcher(v).find()) {
                return false;
            }
            if (!matchesType(v)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesType(String v) {
        if (type == null || v.isEmpty()) {
            return true;
        }
        switch (type.toLowerCase()) {
            case "int":
            case "long":
                return v.matches("-?\\d+");
            case "boolean":
                return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v);
            default:
                return true;
        }
    }
}
