/*
 * Manages one Elasticsearch transport client held in a static field shared by every instance.
 * `connectClient` closes any previous client and builds a new one, adding the Search Guard plugin
 * and certificate settings when security is on. It then verifies the client with a cluster-state
 * request and drops it on failure; the retry overload repeats this after a five-second pause.
 * Testing, flushing and closing work on the shared client, while `isESResponding` probes with a
 * short-lived separate client. It also writes a bcrypt-hashed random password line for the
 * security user file and creates YAML parsers.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.fasterxml.jackson.core.JsonParser;
import com.floragunn.searchguard.SearchGuardPlugin;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESConnector;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFailureHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RandomStringUtils;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.mindrot.jbcrypt.BCrypt;

public class ESConnections implements ESConnector {

	private static final Logger LOGGER = Logger.getLogger("ESLogger");
	/**
	 * Static, so `setClient`, `connectClient` and `closeClient` on any instance replace the client
	 * seen by all of them.
	 */
	private static TransportClient transportClient;

	/**
	 * Resolves the host (UnknownHostException propagates) and adds a single transport address. The
	 * listener may be null, as `isESResponding` passes.
	 */
	private static TransportClient createNewClient(String hostName, int port, TransportClient.HostFailureListener hostFailureListener) throws UnknownHostException {

		List<Class<? extends Plugin>> PLUGINS;
		Settings transportSettings;

		if(!ESSecurityHandler.isSecurityEnabled())
		{
			transportSettings = ESSecurityHandler.getSettingsWithOutCertConfiguration();
			PLUGINS = Collections.emptyList();
		}
		else
		{
			transportSettings = ESSecurityHandler.getSettingsWithCertConfiguration();
			PLUGINS = Collections.singletonList(SearchGuardPlugin.class);
		}

		final InetAddress address = InetAddress.getByName(hostName);

		return new PreBuiltTransportClient(transportSettings, PLUGINS, hostFailureListener).addTransportAddress(new InetSocketTransportAddress(address, port));
	}

    public static void verifyClientConnection(TransportClient client) throws ExecutionException {
        try {
            // The 30-second bound keeps a dead cluster from blocking forever. Any failure,
            // including a null client, comes out as ExecutionException.
            client.admin().cluster().prepareState().get(TimeValue.timeValueSeconds(30));
        } catch (Exception e) {
            throw new ExecutionException("Failed to verify client. Probably ES is down :: " + e.getMessage(), e);
        }
    }

	@Override
	public Object getClient() {
		return transportClient;
	}

	@Override
	public void setClient(Object tmpClient) {
		transportClient = (TransportClient) tmpClient;
	}

	@Override
	public Object getClientForRetry(String hostName, String clusterName, int port, int retryCount) {
		return null;
	}

	@Override
	public void connectClient(String hostName, String clusterName, int tcpPort) throws Exception {

		LOGGER.info("Building new ES transport client, connection host: " + hostName + " Port: " + tcpPort);

		// The old client is closed before replacement so its connections are released.
		if(transportClient != null)
		{
			transportClient.close();
		}

		transportClient = createNewClient(hostName,tcpPort,new ESConnections.TransportFailureListener());

		try {
			verifyClientConnection(transportClient);
        }
        catch (Exception e)
        {
			// The field is reset to null so `getClient` never hands out a client that failed
			// verification.
			transportClient.close();
			transportClient = null;
			throw new ExecutionException("Unable to connect ES with new client " + e.getMessage(), e);
		}
    	LOGGER.log(Level.INFO, "Created a new client to node [{0}:{1}]", new Object[]{hostName, tcpPort});
	}

	@Override
	public void connectClient(String hostName, String clusterName, int port, int retryCount) throws Exception {
		try {
            connectClient(hostName, clusterName, port);
        } catch (Exception e) {
            // retryCount counts total attempts. With 3: the first failure leaves 2, wait, retry;
            // the next leaves 1, wait, retry; the next leaves 0 and the exception is rethrown. A
            // retryCount of 0 or 1 makes a single attempt, and each retry adds one level of
            // recursion.
            int retriesLeft = Math.max(retryCount - 1, 0);
            LOGGER.severe("Failed to connect to ES :: " + e.getMessage());
            if (retriesLeft == 0) {
                throw e;
            }
            int waitTimeInMillis = 5_000; // wait for 5 seconds
            LOGGER.info("ES is not responding, retries left " + retriesLeft + ", will try again in " + TimeValue.timeValueMillis(waitTimeInMillis));
            TimeUnit.MILLISECONDS.sleep(waitTimeInMillis);
            connectClient(hostName, clusterName, port, retriesLeft);
        }
	}

	@Override
	public boolean isESResponding(ESConfiguration configuration) {
		//to ensure that connection pool is released
		try(TransportClient testClient = createNewClient(configuration.getHostName(),configuration.getTcpPort(),null)) {
			verifyClientConnection(testClient);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void closeClient()
	{
		// Reads the static field once, so the close and the null check use the same reference.
		TransportClient ref = transportClient;
		if (ref != null) {
			ref.close();
			transportClient = null;
		}
	}

	@Override
	public void flushShards() {
		try {
			// Starting at `Integer.MAX_VALUE` makes any positive first count look like progress.
			// With failed counts 5, 3, 3, the third flush ends the loop because 3 is not below 3.
			int failedShards = Integer.MAX_VALUE;
			int previousFailedShards;
			// The flush is repeated while shards report failure and the count keeps falling; any
			// exception ends the loop and is only logged.
			do {
				previousFailedShards = failedShards;
				// An empty index array flushes all indices.
				ActionFuture<FlushResponse> response = transportClient.admin().indices().flush(new FlushRequest(new String[0]));
				FlushResponse flushResponse = response.actionGet();
				failedShards = flushResponse.getFailedShards();
			} while (failedShards > 0 && failedShards < previousFailedShards);
		} catch (Exception e) {
			LOGGER.severe("Exception while flushing shards: " + e.getMessage());
		}
	}

	@Override
	public boolean testClientConnection() {
		try {
			// A null shared client makes the verification throw ExecutionException, so this
			// returns false instead of failing.
			verifyClientConnection(transportClient);
			return true;
		} catch (ExecutionException e) {
			return false;
		} catch (Exception e) {
			throw new IllegalStateException("Encountered exception while connecting to ES: " + e.getMessage(), e);
		}
	}

	@Override
    public boolean setDynamicPassword() throws IOException {
        String validChars="ABCDEFGHIJKLMNOPQUSTUVWXYZ";
        String passwordChars = new StringBuilder(validChars).append(validChars.toLowerCase()).append("1234567890").append("!@#$%^&*()").toString();
        // Draws 15 characters from the pool built above using SecureRandom.
        String dynamicPassword = RandomStringUtils.random(15, 0, passwordChars.length(), false, false, passwordChars.toCharArray(), new SecureRandom());
        // Only the cost-12 bcrypt hash is written, as an indented "hash:" YAML line; the plain
        // password is neither returned nor stored. The result is the file update's own success
        // flag.
        String hashedPassword = BCrypt.hashpw(dynamicPassword, BCrypt.gensalt(12));
        String newPasswordConfig = "  hash: "+hashedPassword;
        return ESSecurityHandler.updateUserInfoPasswordInFile(newPasswordConfig, null);
    }

	@Override
    public YamlXContentParser getYMLParser(JsonParser yamlParser) {
	    // The empty registry means the parser cannot resolve named objects.
	    return new YamlXContentParser(new NamedXContentRegistry(new ArrayList<>()), yamlParser);
    }

	/**
	 * Forwards each node disconnect, with the node's name, to the asynchronous failure handler. It
	 * is attached only to clients built by `connectClient`.
	 */
	private static class TransportFailureListener implements TransportClient.HostFailureListener {
		@Override
		public void onNodeDisconnected(DiscoveryNode discoveryNode, Exception e) {
            ESFailureHandler.handleFailureAsync(discoveryNode.getName(), e);
		}
	}
}
