/*
 * Runs recovery after an Elasticsearch node connection is lost, on one background thread, so that
 * only one recovery is in progress at a time. handleFailureAsync ignores failures during shutdown,
 * lets one caller in through an atomic flag, resets the recovery flags and queues handleFailure;
 * the queued task clears the flag after handleFailure returns. handleFailure destroys the clients
 * under a lock, then tries each remedy in turn: the node answering again, giving up on a transport
 * connection, waiting for a running process, and restarting ES, rewriting its config first if the
 * IP changed. Any failure releases the client locks and sends a connection notification.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRecoveryHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.NodeConnectionNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESFailureHandler {

    /**
     * A single worker thread runs tasks one after another; naming it makes recovery work easy to
     * find in thread dumps and logs.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "elastic[failure_handler]");
        }
    });
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * Set by the caller that wins compareAndSet and cleared only by the queued task, so at most
     * one recovery is queued or running.
     */
    private static final AtomicBoolean IS_ALREADY_RUNNING = new AtomicBoolean(false);

    public static void handleFailureAsync(String nodeName, Exception e) {
        if (ESStartupHandler.isShuttingDown()) {
            LOGGER.log(Level.WARNING, "Server is shutting down, ignoring node failure");
            return;
        }
        // If two nodes report a disconnect at the same moment, only the first flips the flag and
        // starts recovery; the second logs and returns. Failures reported while recovery runs are
        // dropped, not queued for later.
        if (IS_ALREADY_RUNNING.compareAndSet(false, true)) {
            LOGGER.log(Level.SEVERE, "Node disconnected. Stack trace :: ", e);
            // Runs on the caller's thread before the task is queued, so the flags are reset before
            // any recovery step begins.
            ESRecoveryHandler.resetESRecoveryFlags();
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    LOGGER.info("Started Handling disconnected node");
                    ESFailureHandler.handleFailure(nodeName);
                    LOGGER.info("Finished Handling disconnected node");
                    // Cleared only after handleFailure has returned, whichever path it took, so a
                    // new failure can start recovery again.
                    IS_ALREADY_RUNNING.set(false);
                }
            });
        } else {
            LOGGER.info("Node disconnected. Already taking actions");
        }
    }

    /**
     * Each step returns early when its condition is met. The client lock taken first is released
     * on the paths that rebuild clients, on the transport path, or in the catch block.
     */
    private static void handleFailure(String nodeName) {
        try {
            // Clients are torn down before any check, so every later exit must release the lock,
            // either by rebuilding the clients or by removing all locks.
            ESStartupHandler.setLockAndDestroyClients();
            if(ESStartupHandler.isESResponding()) {
                LOGGER.info("Node :: "+nodeName+" disconnected but is responding now, returning.");
                ESStartupHandler.releaseLockAndRebuildClients();
                return;
            }
            // With a transport connection this process cannot restart ES, so it releases the
            // locks, notifies and stops here.
            if(ESStartupHandler.getESConfig().isTransport()) {
                LOGGER.severe("ES not responding. ES was started with transport connection, so can't proceed");
                ESStartupHandler.removeAllLocksOnClient();
                NodeConnectionNotification.sendNotification(true);
                return;
            }
            if (ESStartupHandler.isESRunning()) {
                LOGGER.log(Level.INFO, "Node :: [" + nodeName + "] disconnected, but ES process is running. Waiting for ES to respond");
                try {
                    // If waiting throws, control falls through to the IP check and a full restart
                    // rather than returning.
                    ESStartupHandler.ES_WRAPPER_PROCESS.waitTillESResponds();
                    LOGGER.log(Level.INFO, "Node :: [" + nodeName + "] is responding now. returning.");
                    ESStartupHandler.releaseLockAndRebuildClients();
                    return;
                } catch (Exception e) {
                    LOGGER.severe("Encountered exception while waiting for Node to respond, Restarting ES. Exception :: " + e.getMessage());
                }
            }
            if (ESClusterUtil.checkForIPChange()) {
                // The property defaults to false when it is absent. Throwing here skips the
                // restart and goes to the catch block, which removes the locks and sends the
                // notification.
                boolean restartAllowed = (ESFileUtils.getESProperty("allow_restart_on_ip_change", Boolean.class,false));
                if(!restartAllowed) {
                    throw new Exception("IP has changed. restart is disabled!");
                }
                String hostName = ESClusterUtil.getLocalHostName();
                String hostIP = CommonUtil.getIPAddress("localhost");
                ESConfiguration esConfig = ESStartupHandler.getESConfig();
                String bindScope = ESFileUtils.getESProperty("node.bind.scope");
                esConfig.setBindScope(bindScope);
                // The host name, cluster name and IP are put into the config and written to the
                // YAML file before restartES, so the restarted node binds with the new address.
                esConfig.update(hostName, esConfig.getClusterName(), hostIP);
                ESStartupHandler.updateESConfig(esConfig);
                ESFileUtils.writeESConfigToYMLFile(esConfig, ESUtils.elasticsearchYMLFilePath);
            }
            ESStartupHandler.restartES();
            ESUtils.updateRestartAllowedValue("false");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while handling failure: " + e.getMessage());
            // Points the log at the logs directory under the ES path when the wrapper reports that
            // ES never started.
            if (ESStartupHandler.ES_WRAPPER_PROCESS.didESFailToStart()) {
                LOGGER.log(Level.SEVERE, "ES Failed to start. Please check wrapper.log in :: {0}", new Object[]{Paths.get(ESUtils.getESPath() + File.separator + "logs").toAbsolutePath()});
            }
            ESStartupHandler.removeAllLocksOnClient();
            NodeConnectionNotification.sendNotification(true);
        }
    }
}
