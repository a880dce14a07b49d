// Stand-in for the host framework's log file handler (com.adventnet.mfw.logging.DefaultFileHandler),
// named in logging properties: Tomcat JULI's daily file handler (directory, prefix, suffix, level,
// formatter properties) whose files LogsArchiver archives when <class>.archive.enable is true
// (<class>.archive.dir, <class>.archive.interval in days).
package com.adventnet.mfw.logging;

import java.util.logging.LogManager;

import org.apache.juli.FileHandler;

public class DefaultFileHandler extends FileHandler {

    public DefaultFileHandler() {
        super();
        registerArchive(null, null, null);
    }

    public DefaultFileHandler(String directory, String prefix, String suffix) {
        super(directory, prefix, suffix);
        registerArchive(directory, prefix, suffix);
    }

    private void registerArchive(String directory, String prefix, String suffix) {
        String name = getClass().getName();
        LogManager manager = LogManager.getLogManager();
        if (!Boolean.parseBoolean(manager.getProperty(name + ".archive.enable"))) {
            return;
        }
        String dir = directory != null ? directory : property(manager, name + ".directory", "logs");
        String archiveDir = property(manager, name + ".archive.dir", dir + java.io.File.separator + "archive");
        int days = Integer.parseInt(property(manager, name + ".archive.interval", "5"));
        LogsArchiver.addHandlerInfo(new HandlerInfo(name,
                prefix != null ? prefix : property(manager, name + ".prefix", "juli."),
                suffix != null ? suffix : property(manager, name + ".suffix", ".log"),
                dir, archiveDir, days, true, 0));
    }

    private static String property(LogManager manager, String key, String fallback) {
        String value = manager.getProperty(key);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
