package com.calvodex.aiagent.common.prompt.loader;

import com.calvodex.aiagent.common.prompt.ModifiedCostar;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages the creation and substitution of variables in prompt classes (ModifiedCostar subclasses).
 *
 * @param <P> The type of ModifiedCostar to be managed.
 */
public class PromptManager<P extends ModifiedCostar> {
    /**
     * Reluctant match, so "{a} and {b}" yields the two keys "a" and "b" instead of one span from
     * the first brace to the last. A pair of empty braces "{}" does not match.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(.+?)\\}");
    private final Class<P> promptClass;

    /**
     * Constructs a new PromptManager for the specified prompt class.
     *
     * @param promptClass The Class object of the prompt to be managed.
     */
    public PromptManager(Class<P> promptClass) {
        this.promptClass = promptClass;
    }

    /**
     * Creates and returns a new instance of the managed prompt class.
     *
     * @return A new instance of the prompt class.
     * @throws RuntimeException if the instance creation fails.
     */
    public P createPromptClass() {
        try {
            // Needs a no-argument constructor. setAccessible lets private constructors be used as
            // well.
            Constructor<P> constructor = promptClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // No space comes before the class name, so it runs straight on from "class" in the
            // message.
            throw new RuntimeException("Failed to create instance of prompt class" +promptClass.getName(), e);
        }
    }

    /**
     * Substitutes variables in a prompt string with their corresponding values.
     * Placeholders without a matching variable are left unchanged.
     *
     * @param prompt    The prompt string containing placeholders.
     * @param variables A map of variable names to their replacement values.
     * @return The prompt with the known variables substituted.
     */
    public static String substituteVariables(String prompt, Map<String, String> variables) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(prompt);
        var result = new StringBuilder();
        int lastMatchEnd = 0;
    
        // Replacements are appended as plain text and never scanned again, so a value that
        // contains "{x}" is not substituted in turn. This avoids Matcher.appendReplacement, which
        // would treat "$" and "\" in values as special characters.
        while (matcher.find()) {
            String key = matcher.group(1);
            // For an unknown key the whole match is put back, braces included. For example, "Hi
            // {name}" with an empty map stays "Hi {name}". A null value stored under a key is
            // appended as the text "null".
            String replacement = variables.getOrDefault(key, matcher.group(0));
            result.append(prompt, lastMatchEnd, matcher.start()).append(replacement);
            lastMatchEnd = matcher.end();
        }
    
        // Copies the text after the last placeholder, or the whole prompt when nothing matched.
        result.append(prompt.substring(lastMatchEnd));
    
        return result.toString();
    }
}
