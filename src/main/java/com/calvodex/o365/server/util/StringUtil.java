package com.calvodex.o365.server.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String checks used when validating request JSON against a schema.
 */
public final class StringUtil {

    /** An Azure AD object id: a GUID in its 8-4-4-4-12 hexadecimal form. */
    private static final Pattern OBJECT_ID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private StringUtil() {
    }

    /**
     * Checks the value against a schema "format" and its "pattern".
     * For "date", "date-time" and "time" the pattern is a SimpleDateFormat pattern and the whole
     * value must parse with it strictly (for example "yyyy-MM-dd HH:mm:ss"). For any other format
     * ("regex", "string" and so on) the pattern is a regular expression that must match the whole
     * value. A null value is not valid. A missing pattern accepts every non-null value, and a
     * pattern that cannot be compiled accepts none.
     */
    public static boolean isValidFormat(String format, String pattern, String value) {
        if (value == null) {
            return false;
        }
        if (pattern == null) {
            return true;
        }
        String kind = format == null ? "" : format.trim().toLowerCase(Locale.ENGLISH);
        if (kind.equals("date") || kind.equals("date-time") || kind.equals("datetime") || kind.equals("time")) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
                dateFormat.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                return dateFormat.parse(value, position) != null && position.getIndex() == value.length();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        try {
            return Pattern.compile(pattern).matcher(value).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /** True when the value is an object id (GUID), ignoring surrounding braces. */
    public static boolean isValidObjectID(String value) {
        if (value == null) {
            return false;
        }
        String id = value.trim();
        if (id.startsWith("{") && id.endsWith("}")) {
            id = id.substring(1, id.length() - 1);
        }
        return OBJECT_ID.matcher(id).matches();
    }
}
