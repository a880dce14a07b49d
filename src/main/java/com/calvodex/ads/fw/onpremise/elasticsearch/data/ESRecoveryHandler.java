/*
 * Holds indexing back until Elasticsearch shard recovery finishes, using static state shared by
 * every caller. startPollingESForRecoveryStatus resets the flags and starts a thread that checks
 * cluster health every ten seconds until hasESRecovered succeeds. That thread then marks recovery
 * done and resets the barrier. waitForESRecovery returns at once once that flag is set, and
 * otherwise awaits the barrier under the shared lock. Indexing threads call it, or
 * waitIfESNotReadyToIndex, before writing.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.BlockingBarrier;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.common.unit.TimeValue;

public class ESRecoveryHandler {

    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    private static final ReentrantLock RECOVERY_LOCK = new ReentrantLock();

    /**
     * Built on RECOVERY_LOCK, and every set, reset and await on it in this class runs while that
     * lock is held.
     */
    private static final BlockingBarrier ES_RECOVERY_NOT_DONE_BARRIER = new BlockingBarrier(RECOVERY_LOCK, false);

    /**
     * Volatile so the lock-free check in waitForESRecovery sees the poll thread's write.
     */
    private static volatile boolean recoveryDone = false;

    /**
     * Only triggers a one-time log line; the recovery decision does not depend on it.
     */
    private static boolean recoveryStarted = false;

    public static void resetESRecoveryFlags() {
        RECOVERY_LOCK.lock();
        try {
            LOGGER.info("Resetting ES Recovery Flags");
            recoveryDone = false;
            recoveryStarted = false;
            ES_RECOVERY_NOT_DONE_BARRIER.set();
        } finally {
            RECOVERY_LOCK.unlock();
        }
    }

    public static void startPollingESForRecoveryStatus() {
        // Each call starts a new thread that resets the flags first, so callers arriving
        // afterwards block again until this thread sees recovery.
        Thread ES_RECOVERY_POLL_THREAD = new Thread (new Runnable() {
            @Override
            public void run() {
                LOGGER.info("ES Recovery polling Thread started");
                long pollInterval = 10000;

                resetESRecoveryFlags();
                long started = System.currentTimeMillis();
                while ( !recoveryDone  ) {

                    if ( ! hasESRecovered() ) {
                        try {
                            Thread.sleep(pollInterval);
                        } catch (InterruptedException e) {
                            LOGGER.log(Level.SEVERE, "ES_RECOVERY_POLL Thread interrupted during wait", e);
                        }
                    } else {
                        // Set before the barrier is reset, so new callers can return on the flag
                        // alone.
                        recoveryDone = true;
                        RECOVERY_LOCK.lock();
                        try {
                            ES_RECOVERY_NOT_DONE_BARRIER.reset();
                        } finally {
                            RECOVERY_LOCK.unlock();
                        }
                        long totalTimeTaken = System.currentTimeMillis() - started;
                        LOGGER.info("ES Recovered in " +  TimeValue.timeValueMillis(totalTimeTaken));
                    }
                }
            }
        });

        ES_RECOVERY_POLL_THREAD.start();
    }

    private static boolean hasESRecovered() {

        // Waits up to 10000 ms for health; a null response counts as not recovered.
        ClusterHealthResponse health = ESHandler.getClusterHealth(true, 10000L);
        if (health == null) {
            return false;
        }
        LOGGER.fine("HealthStatus: " + health );

        int initializingShards = health.getInitializingShards();
        double activeShardPercent = health.getActiveShardsPercent();
        double totalIndices = health.getIndices().size();

        LOGGER.fine("Active Shard Percent: " + activeShardPercent + ", Initializing Shards: " + initializingShards );

        if ( ! recoveryStarted && ! Double.isNaN(activeShardPercent)) {
            LOGGER.info("ES Recovery process started on ES server");
            recoveryStarted = true;
        }

        // 85.0% active with 0 initializing passes; 100% with 2 initializing does not. A NaN
        // percentage never passes, because NaN > 0 is false.
        if (activeShardPercent > 0 && initializingShards == 0) {
            LOGGER.info("ES Recovery Done, Cluster status: " + health.getStatus());
            LOGGER.info("Active Shard Percent: " + activeShardPercent);
            LOGGER.info("Total Indices: " + totalIndices + ", Unassigned Shards: " + health.getUnassignedShards());
            return true;
        } else {
            return false;
        }
    }

    public static void waitForESRecovery() throws InterruptedException {

        if ( recoveryDone ) {
            return;
        }

        RECOVERY_LOCK.lock();
        try {
            LOGGER.info("Waiting for ES to recover");

            try {
                ES_RECOVERY_NOT_DONE_BARRIER.await();
                LOGGER.info("Finished waiting for ES to recover");

            } catch (InterruptedException e) {
                LOGGER.severe("Interrupted while waiting for ES to recover");
                throw e;
            }
        } finally {
            RECOVERY_LOCK.unlock();
        }
    }

    public static void waitIfESNotReadyToIndex() throws InterruptedException {
        // Adds no readiness check of its own beyond the recovery wait.
        waitForESRecovery();
    }

    public static boolean isESRecoveryDone() {
        return recoveryDone;
    }
}
