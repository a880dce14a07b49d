// Stand-in for the host framework's logging setup (com.adventnet.mfw.logging.LoggerUtil): the
// command-line tools log to <server.home>/logs/<name>0.txt (rotated at 5 MB, 5 files) in the
// DefaultFormatter format; setLoggerLevel changes a logger's level at run time.
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {

    public static void initLog(String logName) {
        initLog(logName, true);
    }

    /** Sends the root logger to logs/<logName>N.txt; append=false starts the file afresh. */
    public static synchronized void initLog(String logName, boolean append) {
        String home = System.getProperty("server.home", System.getProperty("product.home", ".."));
        File logDir = new File(home, "logs");
        FileHandler handler;
        try {
            if (!logDir.isDirectory() && !logDir.mkdirs()) {
                throw new IOException("Cannot create " + logDir);
            }
            handler = new FileHandler(new File(logDir, logName + "%g.txt").getPath(), 5 * 1024 * 1024, 5, append);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handler.setFormatter(new DefaultFormatter());
        handler.setLevel(Level.ALL);
        Logger root = Logger.getLogger("");
        for (Handler old : root.getHandlers()) {
            root.removeHandler(old);
            old.close();
        }
        root.addHandler(handler);
    }

    /** Sets the logger's level and, with handlersToo, the level of each of its handlers. */
    public static void setLoggerLevel(String loggerName, Level level, boolean handlersToo) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(level);
        if (handlersToo) {
            for (Handler handler : logger.getHandlers()) {
                handler.setLevel(level);
            }
        }
    }
}
