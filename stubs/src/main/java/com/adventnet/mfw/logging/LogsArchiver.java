// Stand-in for the host framework's log archiver (com.adventnet.mfw.logging.LogsArchiver): once a
// day, and when a handler is added, each log file of an archiving handler (prefix*suffix in its
// directory) older than its archive interval is zipped into its archive directory and removed.
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogsArchiver {

    private static final Logger LOGGER = Logger.getLogger(LogsArchiver.class.getName());
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final List<HandlerInfo> HANDLERS = new ArrayList<>();
    private static ScheduledExecutorService timer;

    public static synchronized void addHandlerInfo(HandlerInfo info) {
        HANDLERS.add(info);
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "LogsArchiver");
                thread.setDaemon(true);
                return thread;
            });
            timer.scheduleWithFixedDelay(LogsArchiver::archiveAll, 1, 24 * 60, TimeUnit.MINUTES);
        }
        timer.execute(() -> archive(info));
    }

    private static void archiveAll() {
        List<HandlerInfo> handlers;
        synchronized (LogsArchiver.class) {
            handlers = new ArrayList<>(HANDLERS);
        }
        for (HandlerInfo info : handlers) {
            archive(info);
        }
    }

    private static void archive(HandlerInfo info) {
        if (!info.archiveEnabled || info.logDirectory == null || info.archiveDirectory == null) {
            return;
        }
        File[] files = new File(info.logDirectory).listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - Math.max(1, info.archiveAfterDays) * DAY_MILLIS;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || file.lastModified() >= limit
                    || (info.prefix != null && !name.startsWith(info.prefix))
                    || (info.suffix != null && !name.endsWith(info.suffix))) {
                continue;
            }
            File archiveDir = new File(info.archiveDirectory);
            File zip = new File(archiveDir, name + ".zip");
            try {
                Files.createDirectories(archiveDir.toPath());
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(file.toPath(), out);
                    out.closeEntry();
                }
                Files.delete(file.toPath());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot archive " + file, e);
            }
        }
    }
}
