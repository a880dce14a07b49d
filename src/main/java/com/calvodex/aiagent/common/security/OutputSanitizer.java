package com.calvodex.aiagent.common.security;

import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIAgentStatusCode;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Utility class for validating and sanitizing AI-generated output.
 * <p>
 * Ensures that potentially destructive or malicious logic suggested
 * by the LLM is not passed downstream without validation.
 */
public final class OutputSanitizer {
    /**
     * Logger for recording sanitization events and detected dangers.
     */
    private static final Logger LOGGER = Logger.getLogger(OutputSanitizer.class.getName());
    
    /**
     * The pattern spans the whole trimmed text, so only a response made of SELECT or FETCH
     * statements alone, with at most a closing semicolon, skips the destructive check.
     */
    private static final Pattern SELECT_QUERY_PATTERN = Pattern.compile("(?i)^\\s*(SELECT|FETCH)\\b[^;]*(;\\s*(SELECT|FETCH)\\b[^;]*)*;?\\s*$");

    private static final Pattern[] BLOCKED_PATTERNS = {
            Pattern.compile("(?i)\\bdrop\\s+table\\b"),
            Pattern.compile("(?i)\\bdrop\\s+database\\b"),
            Pattern.compile("(?i)\\bdrop\\s+schema\\b"),
            Pattern.compile("(?i)\\btruncate\\b"),
            Pattern.compile("(?i)\\balter\\s+table\\b"),
            Pattern.compile("(?is)\\bdelete\\s+from\\b(?!.*\\bwhere\\b)"),
            Pattern.compile("(?i)\\bcascade\\b"),
            Pattern.compile("(?i)--"),
            Pattern.compile("(?i);\\s*$")
    };

    /**
     * Sanitizes the LLM-generated text output by applying lightweight safety filters.
     * <p>
     * If potentially destructive or unsafe SQL-like syntax is detected, the output is
     * rejected to prevent downstream execution of dangerous logic.
     *
     * @param llmOutput Raw text output from the LLM
     * @return Cleaned output text
     * @throws AIAgentException If potentially destructive code is found in the output
     */
    public static String sanitizeOutput(String llmOutput) throws AIAgentException {
        // Null or blank output becomes an empty string; non-blank output is returned trimmed.
        if (llmOutput == null || llmOutput.trim().isEmpty()) {
            return "";
        }

        String response = llmOutput.trim();

        // The keyword scan is a substring match, so words such as "updated" or "selection" also
        // trigger the deeper check; "." crosses newlines, so a keyword on any line triggers it.
        if (response.matches("(?is).*(SELECT|INSERT|UPDATE|DELETE|DROP|ALTER|TRUNCATE).*")) {
            if (!SELECT_QUERY_PATTERN.matcher(response).find()) {
                if (isDestructiveQuery(response)) {
                    LOGGER.log(Level.SEVERE, "Potentially destructive SQL query detected in LLM output and blocked.");
                    throw AIErrorCode.get(AIAgentStatusCode.DESTRUCTIVE_SQL_DETECTED_IN_OUTPUT);
                }
            }
        }

        return response;
    }

    /**
     * Checks whether a query contains destructive SQL operations that should be blocked.
     *
     * @param query The SQL query string to evaluate.
     * @return {@code true} if a destructive pattern is found, {@code false} otherwise.
     */
    private static boolean isDestructiveQuery(String query) {
        if (query == null || query.trim().isEmpty()) {
            return false;
        }

        for (Pattern pattern : BLOCKED_PATTERNS) {
            if (pattern.matcher(query).find()) {
                return true;
            }
        }

        return false;
    }

    private OutputSanitizer() {}
}
