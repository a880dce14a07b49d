/*
 * Static facade for one local Elasticsearch node: it writes the config file and starts, restarts
 * or stops the process through a shared wrapper process, and it creates version-specific
 * connector, stats, retriever, indexer, archiver and aggregation objects by reflection, chosen by
 * the "es.version" property. Client access is guarded by one ReentrantLock and two
 * BlockingBarriers. The read barrier makes getClient and checkForElasticSearchLock wait, and the
 * write barrier makes connectClient wait. setLockAndDestroyClients raises both barriers and closes
 * the client; releaseLockAndRebuildClients lowers the write barrier, reconnects, then lowers the
 * read barrier. Most methods use esConnector without a null check, so initializeConnector has to
 * run first.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.CompositeAggregationHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESArchiver;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESConnector;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESStatsRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.BlockingBarrier;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFailureHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESWrapperProcess;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class ESStartupHandler {

    /**
     * Single process wrapper shared by every start, restart, stop and wait call in this class.
     */
    public static final ESWrapperProcess ES_WRAPPER_PROCESS = new ESWrapperProcess();

    /**
     * Guards the barrier checks, barrier changes, client fetches, connects and closes below; each
     * of those methods takes it and releases it in a finally block.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Both barriers are built on LOCK, the same lock held by the methods that test or change them.
     */
    private static final BlockingBarrier READ_BARRIER = new BlockingBarrier(LOCK, true);
    private static final BlockingBarrier WRITE_BARRIER = new BlockingBarrier(LOCK, true);
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * Set once by the first stopES call and never cleared in this class; once set, it refuses new
     * read or write barriers and makes later stopES calls do nothing.
     */
    private static final AtomicBoolean IS_SHUTTING_DOWN = new AtomicBoolean(false);
    /**
     * Null until initializeConnector runs; replaced there, and the previous connector's client is
     * closed first.
     */
    public static ESConnector esConnector = null;
    public static ESIndexer esIndexer = null;
    public static ESStatsRetriever esStatsRetriever = null;
    /**
     * Set to true only when the 6.5.4 REST classes are loaded; nothing here sets it back to false.
     */
    public static boolean isRestClient = false;
    private static CompositeAggregationHandler esCompositeAggregationHandler = null;
    /**
     * Replaced as a whole by updateESConfig; later connects and retry clients read host, cluster
     * and port from whichever object is current.
     */
    private static ESConfiguration esConfig = new ESConfiguration();

    /**
     * Synchronized on the class, so startES and restartES never run at the same time. When the
     * node is integrated but not bundled, the parent's state is only logged and startup goes on
     * either way. The YML file is written before the process is restarted, so the process picks up
     * the current esConfig.
     */
    public static synchronized void startES() throws InterruptedException, TimeoutException, IOException, ExecutionException {

        if (esConfig.isIntegrated() && !ESUtils.isBundled) {

            LOGGER.info("Integrated but not Bundled. Checking if ES is running on Parent Product");

            if (!ESClusterUtil.checkIfParentESRunning(esConfig)) {
                LOGGER.severe("Parent's ES is not running");
            } else {
                LOGGER.info("Parent's ES is up and responding");
            }
        }

        ESFileUtils.writeESConfigToYMLFile(esConfig, ESUtils.elasticsearchYMLFilePath);

        //Soft restart first, force start on failure
        try {
            ES_WRAPPER_PROCESS.restart();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Failed to do a soft restart. {0}. Will do a force restart :: ", e.getMessage());
            // Reached only if restart throws; an exception from start itself propagates to the
            // caller.
            ES_WRAPPER_PROCESS.start();
        }
        LOGGER.info("ES started");
    }

    /**
     * The "restarting" status is recorded only for a bundled, non-child node. Any failure,
     * including one from ESStarter.init, is rethrown as ExecutionException with the original
     * exception as its cause.
     */
    public static synchronized void restartES() throws ExecutionException {
        try {
            if (ESUtils.isBundled && !ESUtils.isChildProduct()) {
                NodeConfiguration.updateStatusByNodename(ESClusterUtil.getLocalhostNodeName(), "ads.admin.serchenginemgmt.display.loading.restarting");
            }
            ESStarter.init(true);
        } catch (Exception e) {
            throw new ExecutionException("Failed to restart ES :: " + e.getMessage(), e);
        }
    }

    public static void stopES(boolean skipIfBundled) {
        // compareAndSet lets only the first caller proceed. A later call does nothing, even if the
        // first one returned early for a transport node or a bundled node.
        if (IS_SHUTTING_DOWN.compareAndSet(false, true)) {
            // Barriers are cleared before the early returns, so threads waiting on the client are
            // released even when the process is left running.
            removeAllLocksOnClient();
            if (esConfig.isTransport()) {
                LOGGER.info("Can't stop transport node");
                return;
            }
            if (ESUtils.isBundled() && skipIfBundled) {
                LOGGER.info("ES server not shutting down as bundled");
                return;
            }
            killESIfRunning();
        }
    }

    public static void killESIfRunning() {
        ES_WRAPPER_PROCESS.shutdown();
    }

    /**
     * Caller must already hold LOCK; it waits only while the read barrier is set.
     */
    private static void waitIfClientReadLocked() throws InterruptedException {
        if (READ_BARRIER.isSet()) {
            LOGGER.info("Waiting since ES client fetch actions are locked :: ES State: " + ES_WRAPPER_PROCESS.getJVMState());
            READ_BARRIER.await();
            LOGGER.info("Finished waiting.");
        }
    }

    private static void waitIfClientWriteLocked() throws InterruptedException {
        if (WRITE_BARRIER.isSet()) {
            LOGGER.info("Waiting since ES client creation actions are locked");
            WRITE_BARRIER.await();
            LOGGER.info("Finished waiting.");
        }
    }

    /**
     * Blocks while the read barrier is set; an interruption or other exception is logged rather
     * than rethrown, so the caller continues either way.
     */
    public static void checkForElasticSearchLock() {
        LOCK.lock();
        try {
            waitIfClientReadLocked();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while waiting for ES to connect back: " + e.getMessage());
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Waits for the read barrier before reading the connector's client; any exception, including
     * the wait being interrupted, is rethrown as IllegalStateException.
     */
    public static Client getClient() {
        LOCK.lock();
        try {
            waitIfClientReadLocked();
            return (Client) esConnector.getClient();
        } catch (Exception e) {
            throw new IllegalStateException("Encountered exception while fetching es-client :: ", e);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Holds LOCK but ignores both barriers, so the client can be replaced while callers are
     * blocked.
     */
    public static void setClient(java.lang.Object client) {
        LOCK.lock();
        try {
            esConnector.setClient(client);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Failure handling is started asynchronously, and then this thread blocks until the JVM has
     * started and ES answers. A failure in either wait becomes an IllegalStateException that
     * carries only the message.
     */
    public static void handleNodeFailure(String identifier, Exception reason) {
        ESFailureHandler.handleFailureAsync(identifier, reason);
        try {
            ES_WRAPPER_PROCESS.waitTillJVMStarts();
            ES_WRAPPER_PROCESS.waitTillESResponds();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to handle node failure: " + e.getMessage());
        }
    }

    public static boolean isESRunning() {
        return ES_WRAPPER_PROCESS.isESRunning();
    }

    /**
     * A request to add the barrier during shutdown is logged and then ignored, but removing it is
     * always allowed. This keeps shutdown from leaving threads blocked.
     */
    public static void setWriteLockOnClient(boolean lock) {
        LOCK.lock();
        try {
            if (lock) {
                LOGGER.info("adding write lock to client");
                if (IS_SHUTTING_DOWN.get()) { //No new write lock once shutdown has started
                    return;
                }
                WRITE_BARRIER.set();
            } else {
                LOGGER.info("removing write lock from client");
                WRITE_BARRIER.reset();
            }
        } finally {
            LOCK.unlock();
        }
    }

    public static void setReadLockOnClient(boolean lock) {
        LOCK.lock();
        try {
            if (lock) {
                LOGGER.info("adding read lock to client");
                if (IS_SHUTTING_DOWN.get()) { //No new read lock once shutdown has started
                    return;
                }
                READ_BARRIER.set();
            } else {
                LOGGER.info("removing read lock from client");
                READ_BARRIER.reset();
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Both barriers go up before the client is closed, so getClient and connectClient wait instead
     * of reaching a closed client. Shards are flushed only if ES still answers.
     */
    public static void setLockAndDestroyClients() {
        setReadLockOnClient(true);
        setWriteLockOnClient(true);
        if (isESResponding()) {
            LOGGER.info("ES is responding, flushing shards..");
            esConnector.flushShards();
        }
        closeClient();
        ESHandler.destroyDefaultIndexer();
    }

    /**
     * The write barrier is cleared first so connectClient does not wait on it. The read barrier is
     * cleared only after reconnecting, so readers resume against the new client.
     */
    public static void releaseLockAndRebuildClients() {
        setWriteLockOnClient(false);
        connectClient();
        setReadLockOnClient(false);
        ESHandler.init();
    }

    /**
     * The new config is always stored, but a transport node does not push it to the wrapper
     * process.
     */
    public static void updateESConfig(ESConfiguration config) {
        esConfig = config;
        if (!config.isTransport()) { //for transport skip the config update
            ES_WRAPPER_PROCESS.updateConfig(esConfig);
        }
    }

    /**
     * Package-private variant that creates the connector on demand before asking whether ES
     * responds to the given configuration.
     */
    static boolean isESRunning(ESConfiguration configuration) {
        if (esConnector == null) {
            initializeConnector();
        }
        return esConnector.isESResponding(configuration);
    }

    public static RestHighLevelClient getRestClient() {
        return (RestHighLevelClient) esConnector.getClient();
    }

    /**
     * Builds a new high-level client on every call from a retry-aware builder, using the local
     * host name rather than esConfig's host name.
     */
    public static RestHighLevelClient getRestClientForRetry(int retryCount) {
        return new RestHighLevelClient((RestClientBuilder) esConnector.getClientForRetry(ESClusterUtil.getLocalHostName(), esConfig.getClusterName(), esConfig.getClientPort(), retryCount));
    }

    public static RestClient getLowLevelRestClientForRetry(int retryCount) {
        return ((RestClientBuilder) esConnector.getClientForRetry(ESClusterUtil.getLocalHostName(), esConfig.getClusterName(), esConfig.getClientPort(), retryCount)).build();
    }

    /**
     * getDeclaredMethod finds only a method declared on the connector's own class, and
     * invoke(null) works only if that method is static. Any failure is logged and null is
     * returned.
     */
    public static RestClient getLowLevelRestClient() {
        try {
            return (RestClient) esConnector.getClass().getDeclaredMethod("getRestClient").invoke(null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while get Rest Client : " + e.getMessage(), e);
        }
        return null;
    }

    public static boolean isShuttingDown() {
        return IS_SHUTTING_DOWN.get();
    }

    public static boolean isESResponding() {
        return isESResponding(esConfig);
    }

    public static boolean isESResponding(ESConfiguration configuration) {
        return esConnector.isESResponding(configuration);
    }

    public static void connectClient() {
        // The retry count comes from the "client.retry.count" property and defaults to 0.
        int retryCount = ESFileUtils.getESProperty("client.retry.count", Integer.class, Integer.valueOf(0)).intValue();
        connectClient(retryCount);
    }

    /**
     * Connects only if the existing client fails its connection test.
     */
    public static void connectClient(int retryCount) {
        LOCK.lock();
        try {
            waitIfClientWriteLocked();
            if (!esConnector.testClientConnection()) {
                esConnector.connectClient(esConfig.getHostName(), esConfig.getClusterName(), esConfig.getClientPort(), retryCount);
            }
        } catch (Exception e) {
            // If the thread is interrupted, the failure is dropped silently. Otherwise a running
            // ES process means it is up but not answering, which is thrown; a stopped process is
            // only logged.
            if (!Thread.currentThread().isInterrupted()) {
                if (isESRunning()) {
                    throw new IllegalStateException("ES is up, but no response from ES: " + e.getMessage(), e);
                }
                LOGGER.info("ES is not running. Failed to connect to ES :" + e.getMessage() + ", Calling failure handler");
            }
        } finally {
            LOCK.unlock();
        }
    }

    public static void closeClient() {
        LOCK.lock();
        try {
            esConnector.closeClient();
        } finally {
            LOCK.unlock();
        }
    }

    public static boolean testClientConnection() {
        return esConnector.testClientConnection();
    }

    public static ESConfiguration getESConfig() {
        return esConfig;
    }

    /**
     * The version "6.5.4" selects the REST-client classes. Any other value, including the default
     * when the property is absent, selects the 5.6.4 transport-client classes.
     */
    public static void initializeConnector() {
        if (esConnector != null) {
            esConnector.closeClient();
        }
        String esVersion = ESFileUtils.getESProperty("es.version", String.class, "");
        try {
            Class<?> connectorClass;
            Class<?> statsClass;
            Class<?> compositeHandler;
            if (esVersion.equals("6.5.4")) {
                connectorClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESConnections");
                statsClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESStatsDataRetriever");
                compositeHandler = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.CompositeAggregationHandlerImpl");
                isRestClient = true;
            } else {
                connectorClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.ESConnections");
                statsClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.ESStatsDataRetriever");
                compositeHandler = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.CompositeAggregationHandlerImpl");
            }
            // Each class needs an accessible no-arg constructor. Fields are assigned in order, so
            // a failure on a later one leaves the earlier ones already replaced, and the error is
            // wrapped in a RuntimeException.
            esConnector = (ESConnector) connectorClass.newInstance();
            esStatsRetriever = (ESStatsRetriever) statsClass.newInstance();
            esCompositeAggregationHandler = (CompositeAggregationHandler) compositeHandler.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error while initializing connectors: " + e.getMessage(), e);
        }
    }

    /**
     * A new retriever is built on each call. The indices array is wrapped in an Object[] so that
     * it reaches the String[] constructor as a single argument and is not spread into separate
     * arguments.
     */
    public static ESRetriever getESRetriever(String... indices) {
        ESRetriever retriever = null;
        String esVersion = ESFileUtils.getESProperty("es.version", String.class, "");
        try {
            Constructor<?> esRetriever;
            if (esVersion.equals("6.5.4")) {
                esRetriever = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESDataRetriever").getConstructor(String[].class);
            } else {
                esRetriever = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.ESDataRetriever").getConstructor(String[].class);
            }
            retriever = (ESRetriever) esRetriever.newInstance(new Object[] { indices });
        } catch (Exception e) {
            throw new RuntimeException("Error while fetching ESRetriever: " + e.getMessage(), e);
        }
        return retriever;
    }

    /**
     * A new indexer is built on each call through a constructor taking the request type; the
     * version is chosen the same way as in initializeConnector.
     */
    public static ESIndexer getESIndexer(String requestType) {
        ESIndexer indexer = null;
        String esVersion = ESFileUtils.getESProperty("es.version", String.class, "");
        try {
            Constructor<?> indexerClass;
            if (esVersion.equals("6.5.4")) {
                indexerClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESDataIndexer").getConstructor(String.class);
            } else {
                indexerClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.ESDataIndexer").getConstructor(String.class);
            }
            indexer = (ESIndexer) indexerClass.newInstance(requestType);
        } catch (Exception e) {
            throw new RuntimeException("Error while fetching ESIndexer: " + e.getMessage(), e);
        }
        return indexer;
    }

    /**
     * A new archiver is built on each call through its no-arg constructor; a reflection failure
     * becomes a RuntimeException.
     */
    public static ESArchiver getESArchiver() {
        ESArchiver archiver = null;
        String esVersion = ESFileUtils.getESProperty("es.version", String.class, "");
        try {
            Class<?> archiverClass;
            if (esVersion.equals("6.5.4")) {
                archiverClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESDataArchiver");
                archiver = (ESArchiver) archiverClass.newInstance();
            } else {
                archiverClass = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.ESDataArchiver");
                archiver = (ESArchiver) archiverClass.newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while fetching ESArchiver: " + e.getMessage(), e);
        }
        return archiver;
    }

    /**
     * Returns null until initializeConnector has run.
     */
    public static CompositeAggregationHandler getEsCompositeAggregationHandler() {
        return esCompositeAggregationHandler;
    }

    /**
     * Clears the write barrier before the read barrier; stopES calls this before deciding whether
     * to stop the process.
     */
    public static void removeAllLocksOnClient() {
        LOGGER.info("Removing all locks on client");
        setWriteLockOnClient(false);
        setReadLockOnClient(false);
    }
}
