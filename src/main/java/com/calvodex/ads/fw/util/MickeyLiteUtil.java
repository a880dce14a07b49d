/*
 * Finds the server entry class by trying known class names in order on this class's loader.
 */
package com.calvodex.ads.fw.util;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MickeyLiteUtil {
    
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    public MickeyLiteUtil() {
    }

    /**
     * Tries the two names in the listed order and returns whichever loads first, or null if
     * neither does.
     */
    public static Class getServerClass() {
        List<String> classNames = Arrays.asList("com.adventnet.mfw.Server", "com.zoho.mickey.startup.MEServer");
        return getAvailableClass(classNames);
    }

    public static Class getAvailableClass(List<String> classNames) {
        for (String className : classNames) {
            try {
                // Passing false loads the class without running its static initializers, and later
                // names are not tried once one resolves.
                return Class.forName(className, false, MickeyLiteUtil.class.getClassLoader());
            } catch (ClassNotFoundException ex) {
                LOGGER.log(Level.WARNING, className + " not found in classpath. ", ex.getMessage());
            }
        }
        return null;
    }
}
