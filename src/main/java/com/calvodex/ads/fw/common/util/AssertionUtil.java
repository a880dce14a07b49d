package com.calvodex.ads.fw.common.util;

/**
 * Checks of the arguments a method was given, failing fast with IllegalArgumentException.
 */
public class AssertionUtil {

    /**
     * Null is reported as IllegalArgumentException, not NullPointerException.
     */
    public static void isNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Required value is null");
        }
    }
}
