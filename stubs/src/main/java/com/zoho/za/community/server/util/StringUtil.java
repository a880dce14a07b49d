// Stand-in for the maker's community-server utilities: string checks.
package com.zoho.za.community.server.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** True for null, empty or blank text, and for the text "null". */
    public static boolean isNullorEmpty(String value) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }
}
