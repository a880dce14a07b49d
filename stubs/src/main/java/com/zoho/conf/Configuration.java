// Stand-in for the maker's configuration library: named settings, read from the system
// properties.
package com.zoho.conf;

public final class Configuration {

    private Configuration() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        String value = System.getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
