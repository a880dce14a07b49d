// Stand-in for the service wrapper's property helper, which the wrapper 3.2.3 library lacks:
// reads a property from the wrapper's configuration (WrapperManager.getProperties(), filled from
// wrapper.conf when the JVM was launched by the wrapper), else from the System properties, else
// gives the default; a value that is not a number also gives the default.
package org.tanukisoftware.wrapper;

public final class WrapperPropertyUtil {

    private WrapperPropertyUtil() {
    }

    public static long getLongProperty(String name, long defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String getProperty(String name) {
        // The wrapper passes wrapper.key to a JVM it launches; only then does WrapperManager hold
        // the wrapper.conf properties (and only then is it worth starting it).
        if (System.getProperty("wrapper.key") != null) {
            String value = WrapperManager.getProperties().getProperty(name);
            if (value != null) {
                return value;
            }
        }
        return System.getProperty(name);
    }
}
