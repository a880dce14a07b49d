/*
 * Periodically checks the Elasticsearch client connection and hands a failed check to an
 * asynchronous failure handler. start schedules the check on a one-thread executor, and a shutdown
 * hook stops that executor. A check is skipped while the wrapper process is starting, and its
 * exceptions are logged.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.service;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFailureHandler;

import java.net.ConnectException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESClusterMonitorService
{
    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    /**
     * With one thread and a fixed delay, checks never overlap.
     */
    private static final ScheduledExecutorService MONITOR_SERVICE = Executors.newScheduledThreadPool(1,
            new ThreadFactoryBuilder().setNameFormat("es-monitor-service-%d").build());

    static
    {
        Runtime.getRuntime().addShutdownHook(new Thread(ESClusterMonitorService::shutdown));
    }

    public static void start()
    {
        LOGGER.info("Starting connection monitor");
        // The first check runs 300 seconds after start; each later check runs 30 seconds after the
        // previous one ends.
        MONITOR_SERVICE.scheduleWithFixedDelay(ESClusterMonitorService::sniffCluster, 5 * 60, 30, TimeUnit.SECONDS);
    }


    private static void sniffCluster()
    {
        reconnectIfRequired();
    }


    public static void shutdown()
    {
        LOGGER.log(Level.INFO, "Shutting down es-monitor-service");
        // shutdownNow interrupts a running check and drops pending ones; a later start call is
        // then rejected by the executor.
        MONITOR_SERVICE.shutdownNow();
    }

    private static void reconnectIfRequired()
    {
        try
        {
            // Short-circuit evaluation means the connection is not tested while the process is
            // starting.
            if (!ESStartupHandler.ES_WRAPPER_PROCESS.isESStarting() && !ESStartupHandler.testClientConnection())
            {
                LOGGER.info("client is not connected, will trying connecting...");
                ESFailureHandler.handleFailureAsync(null, new ConnectException("ES is not responding"));
            }
        }
        catch (Exception e)
        {
            // The catch is needed because an exception escaping a scheduleWithFixedDelay task
            // would cancel all of its later runs.
            LOGGER.log(Level.SEVERE, "Exception while trying to reconnect es: " + e.getMessage(), e);
        }
    }
}
