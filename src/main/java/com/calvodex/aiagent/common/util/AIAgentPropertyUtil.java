package com.calvodex.aiagent.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the AI agents: system properties, then conf/aiagent.properties under the server
 * home, then the default the caller gives.
 */
public class AIAgentPropertyUtil {

    private static final Logger LOGGER = Logger.getLogger(AIAgentPropertyUtil.class.getName());

    /**
     * Volatile, so the double-checked read sees a fully loaded Properties.
     */
    private static volatile Properties properties = null;

    private static Properties getProperties() {
        // Loaded once per JVM; later changes to the file are not seen.
        if (properties == null) {
            synchronized (AIAgentPropertyUtil.class) {
                if (properties == null) {
                    Properties loaded = new Properties();
                    String home = System.getProperty("server.home");
                    // Without server.home, the path is taken relative to the working directory.
                    File file = new File(home == null ? "." : home, "conf" + File.separator + "aiagent.properties");
                    if (file.isFile()) {
                        try (InputStream in = new FileInputStream(file)) {
                            loaded.load(in);
                        } catch (Exception e) {
                            // On a read error, whatever was loaded so far is kept, and the file is
                            // never read again.
                            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
                        }
                    }
                    properties = loaded;
                }
            }
        }
        return properties;
    }

    public static String getProperty(String key, String defaultValue) {
        // A system property wins over the file, even when it is empty.
        String value = System.getProperty(key);
        if (value == null) {
            value = getProperties().getProperty(key);
        }
        // Found values are trimmed; the caller's default is returned as it is.
        return value == null ? defaultValue : value.trim();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key, null);
        // Any text other than "true" in any case gives false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getInt(String key, int defaultValue) {
        String value = getProperty(key, null);
        try {
            // Text that is not a number gives the default. Surrounding spaces are already trimmed.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
