/*
 * Starts or connects to Elasticsearch according to the node.type property: "esprocess" starts or
 * reuses a local node, "transport" only builds a remote connection config, and any other value
 * fails. init sets the startup handler's client lock and reloads properties before starting. On
 * success it releases the lock, loads dynamic settings, starts the cluster monitor and runs the
 * security post-start step; on any failure it removes the locks and rethrows a wrapped exception.
 * Local startup is serialized across processes by a file lock and chooses the TCP and HTTP ports.
 * Shutdown goes through stopElasticsearch, which a JVM shutdown hook also calls.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterActions;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.service.ESClusterMonitorService;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for handling all type of ES Startups and it also handles setting of proper ES nodename, cluster.name and the network host.
 */
public class ESStarter
{
    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    /**
     * Values of node.type that init's switch accepts; the match is case-sensitive.
     */
    private static final String ESPROCESS = "esprocess";

    private static final String TRANSPORT = "transport";

    private static final AtomicBoolean STARTING_ES = new AtomicBoolean(true);

    /**
     * Set to true by the first stopElasticsearch call so that later calls only log. init resets it
     * to false so an instance started again can be stopped again.
     */
    private static final AtomicBoolean STOPPING_ES = new AtomicBoolean(false);

    /**
     * Serializes refreshClientConnection so that two threads cannot interleave the teardown and
     * the reconnect.
     */
    private static final Lock LOCK = new ReentrantLock();
    static
    {
        // Registered once at class load. It stops with isProductShutdown true, so it also destroys
        // the default indexer and stops the product's cluster.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                stopElasticsearch(true);
            }

        }));
    }

    public static void refreshClientConnection()
    {
        refreshClientConnection(0);
    }

    public static void refreshClientConnection(int retryCount)
    {
        // The lock covers destroy, close and connect as one unit, and the finally releases it even
        // if connectClient throws.
        LOCK.lock();
        try
        {
            // The order is indexer first, then the old client, then a new client.
            ESStartupHandler.esIndexer.destroy();
            ESStartupHandler.esConnector.closeClient();
            ESStartupHandler.connectClient();
        }
        finally
        {
            LOCK.unlock();
        }
    }

    public static Properties getESProperties()
    {
        return ESFileUtils.getESProperties();
    }

    /**
     * Method for initializing the ES or connecting to a remote server as {@link Client} Connection based on the "node.type" in esproperties file
     * 
     * @throws Exception
     *             when there is a problem in initializing ES
     */
    public static synchronized void init()
            throws Exception
    {
        init(false);
    }

    /**
     * Method for initializing the ES or connecting to a remote server as {@link Client} Connection based on the "node.type" in esproperties file
     * 
     * @param restartESIfAlreadyRunning
     *            if ES server already running then restart it again
     * @throws Exception
     *             when there is a problem in initializing ES
     */
    public static synchronized void init(boolean restartESIfAlreadyRunning)
            throws Exception
    {
        try
        {
            // Without this reset, a stopElasticsearch call after a restart would be skipped as
            // "already shutdown".
            STOPPING_ES.set(false);
            ESUtils.createRequiredFolder();
            ESStartupHandler.initializeConnector();
            // The lock set here is released at the end of the try only on success; the catch
            // removes it instead.
            ESStartupHandler.setLockAndDestroyClients();
            ESFileUtils.reloadESProperties();
            // A missing node.type makes the string switch throw NullPointerException, which the
            // catch wraps like any other failure.
            String nodeType = ESFileUtils.getESProperty("node.type");

            switch (nodeType)
            {
                case ESPROCESS:

                    LOGGER.info("Starting Elasticsearch as a process. Build number " + CommonUtil.getBuildNumber());
                    startElasticsearchProcess(restartESIfAlreadyRunning);
                    break;

                case TRANSPORT:

                    LOGGER.info("Starting Elasticsearch with a transport client");
                    setupTransportConfig();
                    break;

                default:
                    throw new UnsupportedOperationException("Incorrect process type for starting elasticsearch");
            }
            // These steps run only after the branch for the node type completes without throwing.
            ESStartupHandler.releaseLockAndRebuildClients();
            ClusterConfigHandler.loadDynamicSettings();
            ESClusterMonitorService.start();
            ESSecurityHandler.postStartElasticsearch();
        }
        catch (Exception e)
        {
            // Locks are removed so that clients are not left blocked after a failed start. The
            // original exception is kept as the cause, and its message follows the "Failed to
            // start ES :: " prefix.
            ESStartupHandler.removeAllLocksOnClient();
            throw new Exception("Failed to start ES :: " + e.getMessage(), e);
        }
    }

    private static void setupTransportConfig()
    {
        LOGGER.info("Starting as transport/remote mode");
        // For a REST client the cluster name and host come from the node.http.remote.* keys,
        // otherwise from node.transport.*. Both ports are read and stored either way.
        String clusterName = ESStartupHandler.isRestClient ? ESFileUtils.getESProperty("node.http.remote.clustername")
                : ESFileUtils.getESProperty("node.transport.clustername");
        String hostName = ESStartupHandler.isRestClient ? ESFileUtils.getESProperty("node.http.remote.host")
                : ESFileUtils.getESProperty("node.transport.host");
        Integer tcpPort = ESFileUtils.getESProperty("node.transport.port", Integer.class);
        Integer httpPort = ESFileUtils.getESProperty("node.http.remote.port", Integer.class);
        if (ESStartupHandler.isRestClient)
        {
            LOGGER.info("Using rest client");
            LOGGER.info("Remote cluster name (node.http.remote.clustername): " + clusterName);
            LOGGER.info("Remote host (node.http.remote.host): " + hostName);
            LOGGER.info("Remote port (node.http.remote.port): " + httpPort);
        }
        else
        {
            LOGGER.info("Using transport client");
            LOGGER.info("Remote cluster name (node.transport.clustername): " + clusterName);
            LOGGER.info("Remote host (node.transport.host): " + hostName);
            LOGGER.info("Remote port (node.transport.port): " + tcpPort);
        }
        ESConfiguration esConfig = new ESConfiguration();
        esConfig.setTcpPort(tcpPort);
        esConfig.setHostName(hostName);
        esConfig.setClusterName(clusterName);
        // Set for both client kinds.
        esConfig.setIsTransport(true);
        esConfig.setHttpPort(httpPort);
        ESStartupHandler.updateESConfig(esConfig);
    }

    /**
     * Start ES process as a process
     * 
     * @param restartIfAlreadyRunning
     *            if the ES Process is already running then restart
     * @throws Exception
     */
    private static synchronized void startElasticsearchProcess(boolean restartIfAlreadyRunning)
            throws Exception
    {
        String lockFileLocation = ESUtils.getESFolderPath();
        // The lock file is <ES folder>/temp/startup_lock.
        File lockFile = Paths.get(lockFileLocation).resolve("temp").resolve("startup_lock").toFile();
        // FileChannel.lock blocks until no other process holds the lock, so startups from
        // different JVMs on the same folder run one at a time.
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw"))
        {
            // The file lock is released when the file is closed
            raf.getChannel().lock();
            ESConfiguration esConfig = ESStartupHandler.getESConfig();
            String clusterName = ESFileUtils.getESProperty("node.transport.clustername");
            String hostName = ESClusterUtil.getLocalHostName();
            String ipAddress = CommonUtil.getIPAddress("localhost");
            String bindScope = ESFileUtils.getESProperty("node.bind.scope");
            esConfig.setBindScope(bindScope);
            esConfig.update(hostName, clusterName, ipAddress);
            esConfig.setAttributes(ESUtils.getAttributes(hostName));
            int tcpPort = -1;
            // A bundled node runs as a separate process with unicast hosts from
            // getUnicastHosts(true, …) and TCP port node.integrated.tcp.port (default 9322).
            // Otherwise it uses node.transport.local.port (default 9300).
            if (ESUtils.isBundled)
            {
                esConfig.setStartSeparateProcess(true);
                esConfig.setUnicastHosts(ESUtils.getUnicastHosts(true, esConfig));
                tcpPort = ESFileUtils.getESProperty("node.integrated.tcp.port", Integer.class, 9322);
            }
            else
            {
                esConfig.setStartSeparateProcess(false);
                String unicastHostList = ESUtils.getUnicastHosts(false, esConfig);
                // A null or empty list leaves the unicast hosts null instead of an empty string.
                if (unicastHostList != null && !unicastHostList.isEmpty())
                {
                    esConfig.setUnicastHosts(unicastHostList);
                }
                else
                {
                    esConfig.setUnicastHosts(null);
                    LOGGER.info("unicastHost not provided.");
                }
                tcpPort = ESFileUtils.getESProperty("node.transport.local.port", Integer.class, 9300);
            }
            int httpPort = ESUtils.getHttpPort();
            esConfig.setESPath(ESUtils.getESPath());
            esConfig.setDataPath(ESUtils.getESDataPath());
            esConfig.setSnapshotPath(ESUtils.getSnapShotPath());

            // After the kill, the running check below decides whether a fresh start is needed.
            if (restartIfAlreadyRunning)
            {
                ESStartupHandler.killESIfRunning();
            }
            // A node that is running and answering on the configured ports is reused: only the
            // host IP is saved before returning, and the port checks, security pre-start and
            // startES are skipped. A node that is running but not answering falls through to a
            // fresh start.
            if (ESStartupHandler.isESRunning())
            {
                esConfig.setTcpPort(tcpPort);
                esConfig.setHttpPort(httpPort);
                if (ESStartupHandler.isESResponding(esConfig))
                {
                    LOGGER.info("ES is already running from :: " + esConfig.getESPath() + " at - TCP port : " + tcpPort + (ESStartupHandler.isRestClient ? " HTTP port : " + httpPort : ""));
                    ESUtils.saveHostNameToFile(ipAddress);
                    return;
                }
            }
            // Boolean.parseBoolean gives false for null or for any text other than "true" in any
            // case, so dynamic ports are off unless explicitly enabled.
            Boolean dynamicPortEnabled = Boolean.parseBoolean(ESUtils.getESProperty("enable.dynamic_port"));
            LOGGER.info("Is Dynamic port enabled " + dynamicPortEnabled);
            // Example: if 9300 is busy and dynamic ports are enabled, a free port between 9300 and
            // 9400 is taken. If they are disabled, init fails with "Failed to start ES :: TCP
            // Port: 9300 not available".
            if (!ESClusterUtil.isPortAvailable(hostName, tcpPort))
            {
                LOGGER.log(Level.WARNING, "tcpPort :: {0}  not available", tcpPort);
                if (!dynamicPortEnabled)
                {
                    throw new Exception("TCP Port: " + tcpPort + " not available");
                }
                LOGGER.info("A free port from 9300-9400 range will be selected");
                tcpPort = ESClusterUtil.getFreeTCPPortInRange(hostName, 9300, 9400);
                LOGGER.info("Port:: " + tcpPort + " is available.");
            }
            // The HTTP port is only checked for a REST client; its fallback range is 9200 to 9300.
            if (ESStartupHandler.isRestClient && !ESClusterUtil.isPortAvailable(hostName, httpPort))
            {
                LOGGER.log(Level.WARNING, "httpPort :: {0}  not available", httpPort);
                if (!dynamicPortEnabled)
                {
                    throw new Exception("HTTP Port: " + httpPort + " not available");
                }
                LOGGER.info("A free port from 9200-9300 range will be selected");
                httpPort = ESClusterUtil.getFreeTCPPortInRange(hostName, 9200, 9300);
                LOGGER.info("Port:: " + httpPort + " is available.");
            }
            // Set after any port replacement so that the config given to the handler matches the
            // ports actually used.
            esConfig.setTcpPort(tcpPort);
            esConfig.setHttpPort(httpPort);
            ESStartupHandler.updateESConfig(esConfig);
            LOGGER.info("Starting ES from " + esConfig.getESPath() + " at - TCP port : " + tcpPort + (ESStartupHandler.isRestClient ? " HTTP port : " + httpPort : ""));
            LOGGER.info("DATA_PATHS :: " + ESFileUtils.getESYmlValue("path.data", List.class, null));
            LOGGER.info("REPO_PATH  :: " + ESFileUtils.getESYmlValue("path.repo"));

            LOGGER.info("Security Enabled :: " + ESSecurityHandler.isSecurityEnabled());
            // A certificate problem becomes an ExecutionException, which init wraps again.
            try
            {
                ESSecurityHandler.preStartElasticsearch(esConfig);
            }
            catch (Exception ex)
            {
                throw new ExecutionException("Problem loading certificates :: ", ex);
            }
            ESStartupHandler.startES();
            // Ports and host are persisted only after startES returns; the HTTP port only for a
            // REST client.
            ESUtils.saveTcpPortToFile(tcpPort);
            ESUtils.saveHostNameToFile(ipAddress);
            if (ESStartupHandler.isRestClient)
            {
                ESUtils.saveHttpPortToFile(httpPort);
            }
        }
        finally
        {
            // Try-with-resources closes the file, releasing the lock, before this finally runs.
            // The file is then deleted on normal return, on early return and on failure.
            ESFileUtils.deleteFile(lockFile);
        }
    }

    /**
     * Method for destroying ES process. After destroying ES, ES can no longer be accessed from this VM
     */
    public static synchronized void destroy()
    {
        // The bundle check is not overridden here.
        destroy(false);
    }

    /**
     * Method for destroying ES process. After destroying ES, ES can no longer be accessed from this VM
     * 
     * @param overrideBundlecheck
     *            is the parameter whether ES should be stopped if it is in bundle mode
     */
    public static synchronized void destroy(boolean overrideBundlecheck)
    {
        // Failures are only logged, so callers cannot tell whether the stop succeeded.
        try
        {
            LOGGER.info("Destroying ES process");
            ESStartupHandler.stopES(overrideBundlecheck);
            LOGGER.info("ES process destroyed");
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while Destroying ES process", ex);
        }
    }

    /*
     * Method to Reload ES properties
     */
    public static void reloadESProperties()
    {
        ESFileUtils.reloadESProperties();
    }

    public static void checkForElasticSearchLock()
    {
        ESStartupHandler.checkForElasticSearchLock();
    }

    /**
     * Stops ES
     */
    public static void stopElasticsearch(boolean isProductShutdown)
    {
        try
        {
            // compareAndSet lets only the first caller, the shutdown hook included, run the stop
            // sequence until init resets the flag. The flag stays true even if stopping throws.
            if (STOPPING_ES.compareAndSet(false, true))
            {
                // Only a product shutdown destroys the default indexer before the client is closed
                // and stops the product-tagged cluster afterwards.
                if (isProductShutdown)
                {
                    ESHandler.destroyDefaultIndexer();
                }

                ESStartupHandler.closeClient();
                // Unlike destroy(), this always passes true to override the bundle check.
                ESStartupHandler.stopES(true);
                if (isProductShutdown)
                {
                    ClusterActions.stopCluster(CommonUtil.getProductTagName());
                }
            }
            else
            {
                LOGGER.info("ES already shutdown");
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error while stopping esProcess  ", ex);
        }
    }
}
