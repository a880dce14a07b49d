package com.calvodex.o365.server.export;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Runs the PDF and spreadsheet exports, which take much memory, off the calling thread: each
 * user's exports run one after another in the order given, and at most EXPORT_THREAD_COUNT
 * (execution policy, default 2) users' exports run at the same time. The export job of each
 * config reports its completion.
 */
public class ExportQueue {

    /**
     * While a user has an entry here, a worker runs or is about to run that user's exports. Every
     * access holds this map's lock.
     */
    private static final Map<Long, Queue<ReportExporter.ExportConfig>> userVsQueue = new HashMap<>();

    private static ExecutorService executor = null;

    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // The pool size is read once, when the pool is first created. Math.max keeps at least
            // one thread when the value is 0 or negative.
            executor = Executors.newFixedThreadPool(Math.max(1, ProductHandler.getExecutionPolicy().optInt("EXPORT_THREAD_COUNT", 2)));
        }
        return executor;
    }

    public static void addExportQueue(Long userId, ReportExporter.ExportConfig exportConfig) {
        synchronized (userVsQueue) {
            Queue<ReportExporter.ExportConfig> queue = userVsQueue.get(userId);
            if (queue != null) {
                // A worker is already exporting for this user and takes this one next.
                queue.add(exportConfig);
                return;
            }
            queue = new LinkedList<>();
            queue.add(exportConfig);
            userVsQueue.put(userId, queue);
        }
        // Submitted after the entry is put, so other calls for the same user only append to the
        // queue.
        getExecutor().submit(() -> runExports(userId));
    }

    private static void runExports(Long userId) {
        while (true) {
            ReportExporter.ExportConfig exportConfig;
            synchronized (userVsQueue) {
                Queue<ReportExporter.ExportConfig> queue = userVsQueue.get(userId);
                exportConfig = queue == null ? null : queue.poll();
                if (exportConfig == null) {
                    // The empty check and the removal happen under one lock, so a config added
                    // concurrently is either taken here or starts a new worker.
                    userVsQueue.remove(userId);
                    return;
                }
            }
            try {
                exportConfig.exportFile();
            } catch (Throwable e) {
                CommonConstants.logger.log(Level.SEVERE, "ExportQueue - export failed for user " + userId, e);
            }
        }
    }
}
