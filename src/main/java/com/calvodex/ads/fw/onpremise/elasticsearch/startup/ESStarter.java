/*
 * Starts, reconnects to and stops Elasticsearch. It either launches a local process or points
 * clients at a remote cluster, depending on the node.type property. init resets the stop flag,
 * blocks clients, reloads properties and configures one of the two modes, then rebuilds clients
 * and loads dynamic settings. On any failure it removes all client locks instead. In process mode
 * a file lock under the temp folder serialises startups across processes, and the chosen ports and
 * host are saved to files after a successful start. A JVM shutdown hook and explicit callers share
 * one compare-and-set flag, so only the first stop request does the teardown.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterActions;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESStarter {

	private static final Logger LOGGER = Logger.getLogger("ESLogger");
	
	private static final String ESPROCESS = "esprocess";
	
	private static final String TRANSPORT = "transport";

	private static final AtomicBoolean STARTING_ES = new AtomicBoolean(true);

	//Shutdown initiated indicator
	private static final AtomicBoolean STOPPING_ES = new AtomicBoolean(false);

	/**
	 * Lets a reconnect finish destroying and rebuilding the indexer and client before another
	 * reconnect begins.
	 */
	private static final Lock LOCK = new ReentrantLock();

	static {
		//Shutdown hook 
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				// The STOPPING_ES check inside stopElasticsearch makes this a no-op if a stop has
				// already run since the last init.
				ESStarter.stopElasticsearch(true);
			}

		}));
	}

	public static void refreshClientConnection() {
		refreshClientConnection(0);
	}

	/**
	 * The indexer is destroyed and the client closed before connectClient, so no stale connection
	 * survives the refresh.
	 */
	public static void refreshClientConnection(int retryCount) {
		LOCK.lock();
		try {
			ESStartupHandler.esIndexer.destroy();
			ESStartupHandler.esConnector.closeClient();
			ESStartupHandler.connectClient();
		} finally {
			LOCK.unlock();
		}
	}

	public static Properties getESProperties() {
		return ESFileUtils.getESProperties();
	}

	public static synchronized void init() throws Exception {
		init(false);
	}

	public static synchronized void init( boolean restartESIfAlreadyRunning) throws Exception {
			
			try{
			// Clearing the flag re-arms stopElasticsearch, so a stop after a restart is not
			// ignored as already done.
			STOPPING_ES.set(false);
			ESUtils.createRequiredFolder();

			ESStartupHandler.initializeConnector();

			// This must pair with releaseLockAndRebuildClients on success or
			// removeAllLocksOnClient on failure, or clients stay blocked.
			ESStartupHandler.setLockAndDestroyClients();

			ESFileUtils.reloadESProperties();

			String nodeType = ESFileUtils.getESProperty("node.type");
			// A missing node.type makes the String switch throw NullPointerException, which the
			// catch below wraps like any other startup failure.
			switch (nodeType) {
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

			ESStartupHandler.releaseLockAndRebuildClients();
			ClusterConfigHandler.loadDynamicSettings();
			
			}
			catch(Exception e){
				
				// Locks are dropped on failure so callers are not left waiting on a startup that
				// will never finish.
				ESStartupHandler.removeAllLocksOnClient();
				
				throw new Exception("Failed to start ES :: "+e.getMessage(),e);
			}

	}


	/**
	 * The REST flag decides whether the cluster name and host come from node.http.remote.* or
	 * node.transport.*. Both ports are read either way, and the config is marked as transport in
	 * both cases.
	 */
	private static void setupTransportConfig() {
		LOGGER.info("Starting as transport/remote mode");

		String clusterName = ESStartupHandler.isRestClient ? ESFileUtils.getESProperty("node.http.remote.clustername")
				: ESFileUtils.getESProperty("node.transport.clustername");

		String hostName = ESStartupHandler.isRestClient ? ESFileUtils.getESProperty("node.http.remote.host")
				: ESFileUtils.getESProperty("node.transport.host");

		Integer tcpPort = ESFileUtils.getESProperty("node.transport.port", Integer.class);

		Integer httpPort = ESFileUtils.getESProperty("node.http.remote.port", Integer.class);

		if (ESStartupHandler.isRestClient) {
			LOGGER.info("Using rest client");
			LOGGER.info("Remote cluster name (node.http.remote.clustername): " + clusterName);
			LOGGER.info("Remote host (node.http.remote.host): " + hostName);
			LOGGER.info("Remote port (node.http.remote.port): " + httpPort);
		}else {
			LOGGER.info("Using transport client");
			LOGGER.info("Remote cluster name (node.transport.clustername): " + clusterName);
			LOGGER.info("Remote host (node.transport.host): " + hostName);
			LOGGER.info("Remote port (node.transport.port): " + tcpPort);
		}


		ESConfiguration esConfig = new ESConfiguration();

		esConfig.setTcpPort(tcpPort);
		esConfig.setHostName(hostName);
		esConfig.setClusterName(clusterName);
		esConfig.setIsTransport(true);


		esConfig.setHttpPort(httpPort);

		ESStartupHandler.updateESConfig(esConfig);
	}



	/**
	 * channel.lock blocks until any other holder of temp/startup_lock releases it. The lock goes
	 * when try-with-resources closes the file, and the finally block then deletes the file.
	 */
	private static synchronized void startElasticsearchProcess(boolean restartIfAlreadyRunning) throws Exception {
		File startupLockFile = Paths.get(ESUtils.getESFolderPath()).resolve("temp").resolve("startup_lock")
				.toFile();

		try (RandomAccessFile raf = new RandomAccessFile(startupLockFile, "rw")) {

			FileChannel channel = raf.getChannel();

			channel.lock();

			ESConfiguration esConfig = ESStartupHandler.getESConfig();
			String clusterName = ESFileUtils.getESProperty("node.transport.clustername");
			
			// Local node and process are on same box

			String transportHost  = ESClusterUtil.getLocalHostName();
			String hostIP = CommonUtil.getIPAddress("localhost");
			esConfig.update(transportHost , clusterName, hostIP);
			esConfig.setAttributes(ESUtils.getAttributes(transportHost ));
			
			int tcpPort = 0;

			// The default TCP port is 9322 when bundled and 9300 otherwise, each used only when
			// its property is absent.
			if (ESUtils.isBundled) {
				esConfig.setStartSeparateProcess(true);
				esConfig.setUnicastHosts(ESUtils.getUnicastHosts(true, esConfig));
				tcpPort = ESFileUtils.getESProperty("node.integrated.tcp.port", Integer.class,Integer.valueOf(9322)).intValue();
			} else {
				esConfig.setStartSeparateProcess(false);
				String unicastHost=ESUtils.getUnicastHosts(false, esConfig);
				// A null or empty unicast list is stored as null rather than an empty string.
				if(unicastHost != null && !unicastHost.isEmpty()) {
				esConfig.setUnicastHosts(unicastHost);
				}
				else {
					esConfig.setUnicastHosts(null);
					LOGGER.info("unicastHost not provided.");
				}
				tcpPort = ESFileUtils.getESProperty("node.transport.local.port", Integer.class,Integer.valueOf(9300)).intValue();
			}
			int httpPort = ESUtils.getHttpPort();

			esConfig.setESPath(ESUtils.getESPath());
			esConfig.setDataPath(ESUtils.getESDataPath());
			esConfig.setSnapshotPath(ESUtils.getSnapShotPath());
			
			// Killing first means an existing process is not reused by the check below.
			if (restartIfAlreadyRunning) {
				ESStartupHandler.killESIfRunning();
			}

			// Ports are set before the probe so isESResponding contacts the expected ports. On a
			// reuse, the port checks and port files are skipped and only the host name is
			// rewritten.
			if (ESStartupHandler.isESRunning()) {
				esConfig.setTcpPort(tcpPort);
				esConfig.setHttpPort(httpPort);
				if (ESStartupHandler.isESResponding(esConfig)) {
					LOGGER.info("ES is already running from :: " + esConfig.getESPath() 
							+ " at - TCP port : " + tcpPort + (ESStartupHandler.isRestClient ? " HTTP port : " + httpPort : ""));
					ESUtils.saveHostNameToFile(hostIP);
					return;
				}
			}
			
			// A missing property parses as false, which disables the port fallback.
			Boolean dynamicPortEnabled = Boolean.parseBoolean(ESUtils.getESProperty("enable.dynamic_port"));
			LOGGER.info("Is Dynamic port enabled " +dynamicPortEnabled);

			// For example, if 9300 is taken and dynamic ports are on, a free port in 9300 to 9400
			// replaces it. If dynamic ports are off, startup fails instead.
			if (!ESClusterUtil.isPortAvailable(transportHost ,tcpPort)) {
				LOGGER.log(Level.WARNING, "tcpPort :: {0}  not available", tcpPort);

				if (!dynamicPortEnabled) {
					throw new Exception("TCP Port: " + tcpPort + " not available");
				}

				LOGGER.info("A free port from 9300-9400 range will be selected");
				tcpPort = ESClusterUtil.getFreeTCPPortInRange(transportHost, 9300, 9400);
				LOGGER.info("Port:: " + tcpPort + " is available.");
			}

			// The HTTP port is only checked in REST mode, with 9200 to 9300 as the fallback range.
			if (ESStartupHandler.isRestClient) {
				if (!ESClusterUtil.isPortAvailable(transportHost ,httpPort)) {
					LOGGER.log(Level.WARNING, "httpPort :: {0}  not available", httpPort);

					if (!dynamicPortEnabled) {
						throw new Exception("HTTP Port: " + httpPort + " not available");
					}
					LOGGER.info("A free port from 9200-9300 range will be selected");
					httpPort =  ESClusterUtil.getFreeTCPPortInRange(transportHost, 9200, 9300);
					LOGGER.info("Port:: " + httpPort + " is available.");
				}
			}

			// These values are set after any port reassignment, so the stored config matches the
			// ports the process is started on.
			esConfig.setTcpPort(tcpPort);
			esConfig.setHttpPort(httpPort);
			ESStartupHandler.updateESConfig(esConfig);
			
			LOGGER.info("Starting ES from " + esConfig.getESPath()
					+ " at - TCP port : " + tcpPort + (ESStartupHandler.isRestClient ? " HTTP port : " + httpPort : ""));

			LOGGER.info("DATA_PATHS :: "+ESFileUtils.getESYmlValue("path.data", List.class,null));
			LOGGER.info("REPO_PATH  :: "+ESFileUtils.getESYmlValue("path.repo"));
			
			// Certificate setup errors are rethrown as ExecutionException before the process is
			// launched.
			try {
			ESSecurityHandler.preStartElasticsearch(esConfig);
			}catch(Exception certificateError) {
				throw new ExecutionException("Problem loading certificates :: ",certificateError);
			}
			ESStartupHandler.startES();
			ESSecurityHandler.postStartElasticsearch();
			
			// Ports and host are written only after startES and postStartElasticsearch return
			// without throwing.
			ESUtils.saveTcpPortToFile(tcpPort);
			ESUtils.saveHostNameToFile(hostIP);
			if (ESStartupHandler.isRestClient) {
				ESUtils.saveHttpPortToFile(httpPort);
			}
		} finally {
			ESFileUtils.deleteFile(startupLockFile);
		}

	}

	public static synchronized void destroy() {
		destroy(false);
	}

	/**
	 * Failures are logged rather than thrown, so callers of destroy never see a stop error.
	 */
	public static synchronized void destroy(boolean overrideBundlecheck) {
		try {
			LOGGER.info("Destroying ES process");
			ESStartupHandler.stopES(overrideBundlecheck);
			LOGGER.info("ES process destroyed");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while Destroying ES process", e);
		}
	}

	public static void reloadESProperties() {
		ESFileUtils.reloadESProperties();
	}

	public static void checkForElasticSearchLock() {
		ESStartupHandler.checkForElasticSearchLock();
	}

	public static void stopElasticsearch(boolean isProductShutdown) {
		try {
			// Only the first caller since the last init gets past this check. Later calls just
			// log.
			if (STOPPING_ES.compareAndSet(false, true)) {
				
				if (isProductShutdown) {
					// On product shutdown the default indexer goes down before the client closes,
					// and the cluster is stopped last under the product tag.
					ESHandler.destroyDefaultIndexer();
				}
				
				ESStartupHandler.closeClient();
				ESStartupHandler.stopES(true);
								
				if (isProductShutdown) {
					ClusterActions.stopCluster(CommonUtil.getProductTagName());
				}
				
			} else {
				LOGGER.info("ES already shutdown");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while stopping esProcess  ", e);
		}
	}

}
