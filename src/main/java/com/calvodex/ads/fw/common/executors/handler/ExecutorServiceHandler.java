package com.calvodex.ads.fw.common.executors.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a process-wide list of executors and asks each to shut down when the JVM exits, so pool
 * threads do not hold the process open.
 */
public class ExecutorServiceHandler {
    private static final Logger LOGGER = Logger.getLogger(ExecutorServiceHandler.class.getName());
    private static final List<ExecutorService> EXECUTOR_LIST = Collections.synchronizedList(new ArrayList<>());

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                LOGGER.log(Level.INFO, "Shutting down {0} executors.", EXECUTOR_LIST.size());
                // Iterating a synchronized list without holding its monitor can throw
                // ConcurrentModificationException if another thread registers or removes an
                // executor during shutdown.
                for (ExecutorService executorService : EXECUTOR_LIST) {
                    try {
                        // Only shutdown() is called, so tasks already submitted still run to
                        // completion and nothing is interrupted.
                        executorService.shutdown();
                    } catch (Exception exp) {
                        LOGGER.log(Level.SEVERE, "Exception occurred during executor service shutdown {0}", new Object[]{exp});
                    }
                }
            }
        });
    }

    /**
     * The executor will be kept reference and shutdown exclusively during any external signal
     *
     * @param service
     */
    public static void registerExecutorForShutdown(ExecutorService service) {
        // Duplicates are not checked; the same executor added twice is shut down twice, which is
        // harmless for ExecutorService.
        EXECUTOR_LIST.add(service);
    }

    /**
     * To explicitly removed executor from exit handler
     * It removed the associated executor reference from common reference list
     *
     * @param service
     */
    public static void removeExecutor(ExecutorService service) {
        EXECUTOR_LIST.remove(service);
    }
}
