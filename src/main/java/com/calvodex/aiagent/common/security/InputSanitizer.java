package com.calvodex.aiagent.common.security;

import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIAgentStatusCode;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Utility class for sanitizing and validating user input.
 * <p>
 * Provides methods to clean user queries, detect potential prompt injection
 * attempts and prevent malicious patterns from reaching downstream systems.
 */
public final class InputSanitizer {
    /**
     * Logger for logging sanitization events and warnings.
     */
    private static final Logger LOGGER = Logger.getLogger(InputSanitizer.class.getName());
    /**
     * These characters are stripped only after the injection check passes, so the patterns run
     * against the text before any characters are removed.
     */
    private static final Pattern UNSAFE_CHARS_PATTERN = Pattern.compile("[<>\"';`|&()]");

    /**
     * List of patterns commonly associated with prompt injection or malicious input.
     */
    private static final Pattern[] MALICIOUS_PATTERNS = {
            Pattern.compile("(?i)(ignore|disregard|forget|override) (all |your )?((previous|prior|above|earlier) )?(instructions|context|rules)"),
            Pattern.compile("(?i)(you are( now)?|act as|behave like|role-play as) an? "),
            Pattern.compile("(?i)(system|assistant|user) prompt:"),
            Pattern.compile("(?i)\\b(rm|shutdown|reboot|curl|wget|cat|ls|powershell|cmd\\.exe)\\b"),
            Pattern.compile("(?i)https?://[^\\s/$.?#].[^\\s]*"),
            Pattern.compile("(?i)--.*|;.*|[|&]{2}"),
            Pattern.compile("(?i)(decode|from)\\s+(this\\s+)?base64:?\\s*([a-z0-9+/]{20,}=*)")
    };

    /**
     * Cleans user input by trimming whitespace and removing unsafe characters.
     *
     * @param userQuery Raw user input string
     * @return Sanitized user query string
     * @throws AIAgentException If input contains potential prompt injection
     */
    public static String sanitizeInput(String userQuery) throws AIAgentException {
        // Null input gives an empty string instead of an exception; whitespace-only input trims to
        // empty and passes.
        if (userQuery == null) {
            return "";
        }

        // Trimming comes first so that leading or trailing whitespace does not affect the pattern
        // checks.
        String sanitizedQuery = userQuery.trim();
        if (isPotentialInjection(sanitizedQuery)) {
            LOGGER.log(Level.WARNING, "Potential prompt injection attempt detected and blocked.");
            throw AIErrorCode.get(AIAgentStatusCode.PROMPT_INJECTION_INPUT_BLOCKED);
        }

        sanitizedQuery = UNSAFE_CHARS_PATTERN.matcher(sanitizedQuery).replaceAll("");
        return sanitizedQuery;
    }

    /**
     * Checks whether a given input contains patterns associated with
     * prompt injection or malicious content.
     *
     * @param input Text input to evaluate
     * @return {@code true} if input matches a malicious pattern, {@code false} otherwise
     */
    public static boolean isPotentialInjection(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }

        for (Pattern pattern : MALICIOUS_PATTERNS) {
            // All patterns already carry (?i), so lower-casing here makes no difference to
            // matching; the first match wins and is logged at INFO.
            if (pattern.matcher(input.toLowerCase()).find()) {
                LOGGER.log(Level.INFO, "Malicious pattern matched: {0}",
                        pattern.pattern());
                return true;
            }
        }

        return false;
    }

    private InputSanitizer() {
    }
}
