/*
 * Runs per-server threat actions on a fixed pool of five threads and keeps, per server id, an
 * action executor, a submitted future and a reentrant lock. At startup, init marks servers still
 * recorded as POLLING as POLLING_FAILED. The pool is stopped by shutdownActionService or by a JVM
 * shutdown hook. Both wait up to five seconds before forcing termination.
 */
package com.calvodex.ads.fw.common.threat.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.threat.Configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatActionExecutorServiceAPI {

    private static final Logger LOGGER = Logger.getLogger(ThreatActionExecutorServiceAPI.class.getName());

    /**
     * Uses five core and five maximum threads with an unbounded queue, so extra tasks wait instead
     * of being rejected. Each thread is renamed before every task it runs.
     */
    private static final ExecutorService ACTION_SERVICE = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()) {
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            t.setName("threatmanagement[action]");
        }
    };

    /**
     * Plain HashMaps keyed by server id. This class only reads or removes entries, and removing an
     * executor leaves its future in the other map.
     */
    protected static final Map<Long, ThreatActionExecutor> SERVER_EXECUTOR_MAP = new HashMap<>();

    protected static final Map<Long, Future<?>> SERVER_FUTURE_MAP = new HashMap<>();

    static {
        // Stops the pool at JVM exit: it waits five seconds for running tasks, then interrupts
        // them. The logged count is the number of tasks still queued that never started.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                ACTION_SERVICE.shutdown();
                try {
                    if (!ACTION_SERVICE.awaitTermination(5L, TimeUnit.SECONDS)) {
                        final List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                        LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
                    }
                    else {
                        LOGGER.log(Level.INFO, "Action service safely shut-down");
                    }
                }
                catch (InterruptedException iE) {
                    final List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                    LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
                }
            }
        }));
    }

    public static void init(final Persistence persistence) {
        try {
            final UpdateQuery threatServerUpdateQuery = new UpdateQueryImpl("ADSThreatAnalyticsServers");
            // Statuses are stored as enum ordinals, so reordering ThreatServerStatus changes which
            // rows match and which value is written.
            final Criteria pollingStatusCriteria = new Criteria(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"), Configuration.ThreatServerStatus.POLLING.ordinal(), 0);
            threatServerUpdateQuery.setCriteria(pollingStatusCriteria);
            threatServerUpdateQuery.setUpdateColumn("ANALYTICS_SERVER_STATUS", Configuration.ThreatServerStatus.POLLING_FAILED.ordinal());
            persistence.update(threatServerUpdateQuery);
        }
        catch (Exception e) {
            // A failure is only logged, and the stored statuses stay as they were.
            LOGGER.log(Level.SEVERE, "Failed to reset statuses: ", e);
        }
    }

    public static void cancelServerFuture(final long serverId) {
        final Future<?> serverFuture = SERVER_FUTURE_MAP.get(serverId);
        if (serverFuture != null) {
            // Passing true interrupts the task if it is running. The future stays in the map after
            // it is cancelled.
            serverFuture.cancel(true);
        }
    }

    private static final Map<Long, ReentrantLock> SERVER_ACTION_LOCKS_MAP = new HashMap<>();

    /**
     * Synchronized so concurrent callers for the same server get one shared lock instance. Locks
     * are created on the first request and never removed.
     */
    protected static synchronized ReentrantLock getServerActionLock(final Long serverId) {
        if (SERVER_ACTION_LOCKS_MAP.containsKey(serverId)) {
            return SERVER_ACTION_LOCKS_MAP.get(serverId);
        }
        else {
            final ReentrantLock reentrantLock = new ReentrantLock();
            SERVER_ACTION_LOCKS_MAP.put(serverId, reentrantLock);
            return reentrantLock;
        }
    }

    public static void removeServerActionExecutor(final Long serverId) {
        SERVER_EXECUTOR_MAP.remove(serverId);
    }

    /**
     * Follows the same steps as the shutdown hook. Afterwards the pool accepts no new tasks, and
     * the hook calling shutdown again at exit does no harm.
     */
    public static void shutdownActionService() {
        ACTION_SERVICE.shutdown();
        try {
            if (!ACTION_SERVICE.awaitTermination(5L, TimeUnit.SECONDS)) {
                final List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
            }
            else {
                LOGGER.log(Level.INFO, "Action service safely shut-down");
            }
        }
        catch (InterruptedException iE) {
            final List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
            LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
        }
    }
}
