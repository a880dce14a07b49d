/*
 * Reacts to a lost Elasticsearch node connection by running one recovery attempt at a time on a
 * dedicated single thread. handleFailureAsync rejects calls during shutdown, lets only the first
 * caller through while a recovery is in progress, and queues handleFailure on the executor.
 * handleFailure locks and destroys the clients, then does one of four things: rebuilds the clients
 * if ES answers, gives up for transport setups, waits for a running process, or rewrites the
 * config after an IP change and restarts ES. Any exception on that path drops the client locks and
 * sends a disconnect notification.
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

public class ESFailureHandler
{
    /**
     * The one worker thread runs queued recovery tasks strictly one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "elastic[failure_handler]");
        }
    });

    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * True from the moment a caller wins the compareAndSet until the queued task finishes, so
     * failures reported in that window are only logged.
     */
    private static final AtomicBoolean IS_ALREADY_RUNNING = new AtomicBoolean(false);


    public static void handleFailureAsync(final String nodeName, Exception e)
    {
        // During shutdown the failure is not handled, and the caller receives an
        // IllegalStateException instead of a silent return.
        if (ESStartupHandler.isShuttingDown())
        {
            throw new IllegalStateException("Server is shutting down, ignoring node failure");
        }

        if (IS_ALREADY_RUNNING.compareAndSet(false, true))
        {
            LOGGER.log(Level.SEVERE, "Node disconnected. Stack trace :: ", e);
            // Recovery flags are reset on the calling thread, before the task is queued.
            ESRecoveryHandler.resetESRecoveryFlags();
            EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    LOGGER.info("Started Handling disconnected node");
                    handleFailure(nodeName);
                    LOGGER.info("Finished Handling disconnected node");
                    // Cleared only after handleFailure returns; handleFailure catches Exception,
                    // so the flag is released after both the success and the failure paths.
                    IS_ALREADY_RUNNING.set(false);
                }
            });
        }
        else
        {
            LOGGER.info("Node disconnected. Already taking actions");
        }
    }


    private static void handleFailure(String nodeName)
    {
        try
        {
            // Clients are locked and destroyed first; the responding and waited-for paths rebuild
            // them, while the transport and exception paths drop the locks instead.
            ESStartupHandler.setLockAndDestroyClients();

            //Checking whether ES is responding or not.
            if (ESStartupHandler.isESResponding())
            {
                LOGGER.info("Node :: " + nodeName + " disconnected but is responding now, returning.");
                ESStartupHandler.releaseLockAndRebuildClients();
                return;
            }

            if (ESStartupHandler.getESConfig().isTransport())
            {
                // A transport setup cannot be restarted from here, so client locks are dropped and
                // a disconnect notification is sent before returning.
                LOGGER.severe("ES not responding. ES was started with transport connection, so can't proceed");
                ESStartupHandler.removeAllLocksOnClient();
                NodeConnectionNotification.sendNotification(true);
                return;
            }

            //If not responding, check whether ES process is running or not.
            if (ESStartupHandler.isESRunning())
            {
                LOGGER.log(Level.INFO, "Node :: [" + nodeName + "] disconnected, but ES process is running. Waiting for ES to respond");
                try
                {
                    // If waiting throws, the catch only logs, and control falls through to the IP
                    // check and restart below.
                    ESStartupHandler.ES_WRAPPER_PROCESS.waitTillESResponds();
                    LOGGER.log(Level.INFO, "Node :: [" + nodeName + "] is responding now. returning.");
                    ESStartupHandler.releaseLockAndRebuildClients();
                    return;
                }

                catch (Exception e)
                {
                    LOGGER.severe("Encountered exception while waiting for Node to respond, Restarting ES. Exception :: " + e.getMessage());
                }
            }

            //If ES is not Running we need to restart the process
            /*
             * Updating ES config file for IP Change
             */
            if (ESClusterUtil.checkForIPChange())
            {
                // Restart after an IP change is off unless the properties file sets
                // allow_restart_on_ip_change to true; otherwise the thrown exception leads to the
                // catch block's notification.
                boolean restartAllowed = ESFileUtils.getESProperty("allow_restart_on_ip_change", Boolean.class, Boolean.FALSE);
                if (!restartAllowed)
                {
                    throw new Exception("IP has changed. restart is disabled!");
                }

                String hostName = ESClusterUtil.getLocalHostName();
                String hostIP = CommonUtil.getIPAddress("localhost");

                ESConfiguration esConfig = ESStartupHandler.getESConfig();

                // The configuration keeps its cluster name and takes the current host name and IP.
                // It is then stored back and written to elasticsearch.yml before restartES is
                // called.
                esConfig.update(hostName, esConfig.getClusterName(), hostIP);
                ESStartupHandler.updateESConfig(esConfig);

                ESFileUtils.writeESConfigToYMLFile(esConfig, ESUtils.elasticsearchYMLFilePath);

            }

            //Restarting ES Process
            ESStartupHandler.restartES();
            ESUtils.updateRestartAllowedValue("false");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while handling failure: " + e.getMessage());

            // When ES itself failed to start, the log points to the logs folder under the ES path.
            if (ESStartupHandler.ES_WRAPPER_PROCESS.didESFailToStart())
            {
                LOGGER.log(Level.SEVERE, "ES Failed to start. Please check wrapper.log in :: {0}",
                        new Object[]{Paths.get(ESUtils.getESPath() + File.separator + "logs").toAbsolutePath()});
            }

            ESStartupHandler.removeAllLocksOnClient();
            /*
             * Sending Node Disconnected Notification
             */

            NodeConnectionNotification.sendNotification(true);

        }


    }

}
