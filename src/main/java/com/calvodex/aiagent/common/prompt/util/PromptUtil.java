package com.calvodex.aiagent.common.prompt.util;

import java.util.Locale;

/**
 * Case conversions of the names put in prompts.
 */
public class PromptUtil {

    /** "user_id", "userId" or "USER ID" as "User Id". */
    public static String toTitleCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder title = new StringBuilder();
        for (String word : splitWords(text)) {
            if (title.length() > 0) {
                title.append(' ');
            }
            // Words are never empty, because separator runs are collapsed and the text is trimmed
            // before the split, so charAt(0) always has a character.
            title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return title.toString();
    }

    /** "user id", "userId" or "user-id" as "USER_ID". */
    public static String toScreamingSnakeCase(String text) {
        if (text == null) {
            return null;
        }
        // Locale.ROOT keeps the result independent of the default locale, such as the Turkish
        // dotted i.
        return String.join("_", splitWords(text)).toUpperCase(Locale.ROOT);
    }

    /** The words of a name: split at spaces, underscores, hyphens, dots and lower-to-upper case changes. */
    private static java.util.List<String> splitWords(String text) {
        // Only a lower-case letter or digit followed by an upper-case letter splits: "userId"
        // gives "user Id", but "URLValue" stays one word and becomes "Urlvalue".
        String spaced = text.trim().replaceAll("([a-z0-9])([A-Z])", "$1 $2").replaceAll("[\\s_\\-.]+", " ").trim();
        java.util.List<String> words = new java.util.ArrayList<String>();
        // Blank or separator-only text gives no words, so both conversions return "".
        if (!spaced.isEmpty()) {
            for (String word : spaced.split(" ")) {
                words.add(word);
            }
        }
        return words;
    }
}
