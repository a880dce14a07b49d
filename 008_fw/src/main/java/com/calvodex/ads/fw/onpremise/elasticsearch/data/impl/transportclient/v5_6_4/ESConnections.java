/*
 * Keeps one Elasticsearch TransportClient in a static field that every instance shares.
 * connectClient closes any current client and builds a new one, adding the SearchGuard plugin and
 * certificate settings when security is on. It then checks the new client with a cluster-state
 * request and can retry every five seconds. getClient, flushShards and testClientConnection use
 * that shared client, so connectClient or setClient must come first. isESResponding probes with a
 * separate short-lived client, and setDynamicPassword writes a freshly hashed random password
 * through ESSecurityHandler.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.fasterxml.jackson.core.JsonParser;
import com.floragunn.searchguard.SearchGuardPlugin;
import com.floragunn.searchguard.tools.Hasher;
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

public class ESConnections implements ESConnector {

    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * Static, so it is replaced or closed for all instances at once, and it is null until
     * connectClient or setClient succeeds.
     */
    private static TransportClient transportClient;

    /**
     * Builds an unverified client for one resolved address; a host that cannot be resolved fails
     * here with UnknownHostException before any client exists.
     */
    private static TransportClient createNewClient(String host, int port, TransportClient.HostFailureListener hostFailureListener) throws UnknownHostException {
        Settings settings;
        List<Class<? extends Plugin>> PLUGINS;
        boolean isSecurityEnabled = ESSecurityHandler.isSecurityEnabled();
        LOGGER.info("Security Enabled :: "+isSecurityEnabled);
        if(!isSecurityEnabled){
            settings = ESSecurityHandler.getSettingsWithOutCertConfiguration();
            PLUGINS = Collections.emptyList();
        }
        else {
            settings = ESSecurityHandler.getSettingsWithCertConfiguration();
            PLUGINS = Collections.singletonList(SearchGuardPlugin.class);
        }
        InetAddress address = InetAddress.getByName(host);

        return new PreBuiltTransportClient(settings, PLUGINS, hostFailureListener)
                        .addTransportAddress(new InetSocketTransportAddress(address, port));
    }

    /**
     * Hands the disconnected node's name and the cause to ESFailureHandler.handleFailureAsync for
     * each node that drops.
     */
    private static class TransportFailureListener implements TransportClient.HostFailureListener {
        @Override
        public void onNodeDisconnected(DiscoveryNode node, Exception e) {
            ESFailureHandler.handleFailureAsync(node.getName(),e);
        }
    }

    /**
     * Waits up to 30 seconds for the cluster state, and any failure, including a null client,
     * comes back as ExecutionException; testClientConnection reads that type as "not connected".
     */
    public static void verifyClientConnection(TransportClient client) throws ExecutionException {
        try {
            client.admin().cluster().prepareState().get(TimeValue.timeValueSeconds(30));
        }catch (Exception e){
            throw new ExecutionException("Failed to verify client. Probably ES is down :: "+e.getMessage(),e);
        }
    }

    @Override
    public Object getClient() {
        return transportClient;
    }

    @Override
    public void setClient(Object object) {
        transportClient = (TransportClient) object;
    }

    @Override
    public Object getClientForRetry(String host, String clusterName, int port,int retryCount) {
        return null;
    }

    @Override
    public void connectClient(String host, String clusterName,int port) throws Exception {
            LOGGER.info("Building new ES transport client, connection host: " + host + " Port: " + port);
            // The old client is closed before it is replaced, so its connections are not left open
            // once the field points at the new one.
            if (transportClient != null) {
                transportClient.close();
            }

            transportClient = createNewClient(host, port, new TransportFailureListener());
            try {
                verifyClientConnection(transportClient);
            } catch (Exception e) {
                // The failed client is closed and the field cleared so that getClient never hands
                // out a client that failed verification.
                transportClient.close();
                transportClient = null;
                throw new ExecutionException("Unable to connect ES with new client "+e.getMessage(),e);
            }
            LOGGER.log(Level.INFO, "Created a new client to node [{0}:{1}]", new Object[]{host, port});

    }

    @Override
    public void connectClient(String host,String clusterName, int port, int retryCount) throws Exception {
        try {
            connectClient(host,clusterName, port);
        } catch (Exception e){
            // Math.max keeps the count from going negative. With retryCount 3, a run of failures
            // goes 3→2→1→0, which is three attempts with two five-second waits. A retryCount of 0
            // or 1 allows a single attempt.
            final int retriesLeft = Math.max(retryCount - 1, 0);
            LOGGER.severe("Failed to connect to ES :: "+e.getMessage());
            if (retriesLeft == 0) {
                throw e;
            } else {
                final int waitTimeInMillis= 5 * 1000;
                LOGGER.info("ES is not responding, retries left " + retriesLeft + ", will try again in " + TimeValue.timeValueMillis(waitTimeInMillis));
                TimeUnit.MILLISECONDS.sleep(waitTimeInMillis);
                connectClient(host,clusterName, port, retriesLeft);
            }
        }
    }

    @Override
    public boolean isESResponding(ESConfiguration esConfiguration) {
        // No failure listener is passed, and try-with-resources closes this probe client. The
        // shared client is never touched, and any failure, including an unknown host, gives false.
        try (TransportClient client = createNewClient(esConfiguration.getHostName(),esConfiguration.getTcpPort(),null)){
                verifyClientConnection(client);
                return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void closeClient() {
        if(transportClient != null) {
            transportClient.close();
            transportClient = null;
        }

    }

    @Override
    public void flushShards() {
        try {
            // MAX_VALUE lets the first real count pass the "fewer than before" test, so a second
            // round can follow the first.
            int flushedCount = Integer.MAX_VALUE;
            int previousCount;
            // Flush again while fewer shards report a failure each time, until none do
            do {
                previousCount = flushedCount;
                ActionFuture<FlushResponse> result = transportClient.admin().indices().flush(new FlushRequest());
                // Failed-shard counts of 5, then 2, then 2 stop the loop after the third flush
                // because the count did not fall. Any exception is only logged.
                flushedCount = result.actionGet().getFailedShards();
            } while (flushedCount > 0 && flushedCount < previousCount);
        } catch (Exception e){
            LOGGER.severe("Exception while flushing shards: "+e.getMessage());
        }
    }

    @Override
    public boolean testClientConnection() {
        try {
            verifyClientConnection(transportClient);
            return true;
        } catch (ExecutionException e) {
            return false;
        } catch (Exception e) {
            throw new IllegalStateException("Encountered exception while connecting to ES: "+e.getMessage(),e);
        }

    }

    @Override
    public boolean setDynamicPassword() throws IOException {
        String validChars="ABCDEFGHIJKLMNOPQUSTUVWXYZ";
        String passwordChars = new StringBuilder(validChars).append(validChars.toLowerCase()).append("1234567890").append("!@#$%^&*()").toString();
        // Draws 15 characters with SecureRandom from the upper-case letters, their lower-case
        // forms, digits and symbols combined above.
        String dynamicPassword = RandomStringUtils.random(15, 0, passwordChars.length(), false, false, passwordChars.toCharArray(), new SecureRandom());
        String hashedPassword = Hasher.hash(dynamicPassword.getBytes());
        // The hash is written as an indented YAML "hash:" entry, and the method returns what
        // updateUserInfoPasswordInFile returns.
        String newPasswordConfig = "  hash: "+hashedPassword;
        return ESSecurityHandler.updateUserInfoPasswordInFile(newPasswordConfig, null);
    }

    @Override
    public YamlXContentParser getYMLParser(JsonParser parser){
        // Wraps the given Jackson parser with an empty NamedXContentRegistry, so no named objects
        // are registered for this parser.
        return new YamlXContentParser(new NamedXContentRegistry(new ArrayList<>()),parser);
    }
}
