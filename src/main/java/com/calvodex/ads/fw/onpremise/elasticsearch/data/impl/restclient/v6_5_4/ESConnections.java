/*
 * Builds and holds the process-wide Elasticsearch REST clients for one host.
 * createNewClientBuilder sets the scheme, the SSL context when security is on, the connect and
 * socket timeouts read from properties, and an optional retry timeout. connectClient turns that
 * builder into the static low-level and high-level clients. getClient, flushShards and
 * testClientConnection then read those clients, so connectClient or setClient must run first.
 * closeClient closes both clients and nulls them, while isESResponding uses a short-lived client
 * of its own.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4;

import com.fasterxml.jackson.core.JsonParser;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESConnector;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFailureHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;
import org.mindrot.jbcrypt.BCrypt;

public class ESConnections implements ESConnector {

    private static final Logger LOGGER = Logger.getLogger("ESLogger"); // No I18N
    /**
     * Static, so connectClient or setClient on any instance replaces the client that every
     * instance returns.
     */
    private static RestHighLevelClient highLevelClient = null;
    private static RestClient restClient = null;
    /**
     * Both timeouts are read once at class load, and -1 is used when the property is absent. The
     * value is passed to RequestConfig unchanged on every request.
     */
    private static final int CONNECT_TIMEOUT = ESFileUtils.getESProperty("es.connect_timeout", Integer.class, -1);
    private static final int SOCKET_TIMEOUT = ESFileUtils.getESProperty("es.socket_timeout", Integer.class, -1);

    private static RestClientBuilder createNewClientBuilder(final String hostName, final int nodePort, RestClient.FailureListener failureListener, int timeout) {
        final boolean securityEnabled = ESSecurityHandler.isSecurityEnabled();
        // A null scheme lets HttpHost fall back to plain http when security is off.
        RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(hostName, nodePort, securityEnabled ? "https" : null)).setFailureListener(failureListener) // No I18N
                .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                    @Override
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                        return requestConfigBuilder
                                .setConnectTimeout(CONNECT_TIMEOUT)
                                .setSocketTimeout(SOCKET_TIMEOUT);
                    }
                }).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        if (securityEnabled) {
                            // The callback cannot throw checked exceptions, so an SSL context
                            // failure reaches the caller as a RuntimeException while the client is
                            // being built.
                            try {
                                return httpClientBuilder.setSSLContext(ESSecurityHandler.getSSLContext()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                            } catch (IOException | GeneralSecurityException e) {
                                throw new RuntimeException("Failed to get ssl context for es rest client", e);
                            }
                        }
                        return httpClientBuilder;
                    }
                });
        // A timeout of zero or less leaves the builder's default max retry timeout; isESResponding
        // passes -1 to get this.
        if (timeout > 0) {
            restClientBuilder.setMaxRetryTimeoutMillis(timeout);
        }
        return restClientBuilder;
    }

    @Override
    public Object getClient() {
        return highLevelClient;
    }

    public static RestClient getRestClient() {
        return restClient;
    }

    @Override
    public void setClient(Object client) {
        highLevelClient = (RestHighLevelClient) client;
    }

    @Override
    public Object getClientForRetry(String hostName, String clusterName, int nodePort, int retryCount) {
        // The timeout grows with the retry count. With timeoutInSeconds 30, retryCount 0 gives
        // 30000 ms and retryCount 2 gives 30*2*2*1000 = 120000 ms. This returns an unbuilt builder
        // and leaves the static clients untouched.
        int timeout = retryCount > 0 ? ((ESUtils.timeoutInSeconds * 2) * retryCount) * 1000 : (ESUtils.timeoutInSeconds) * 1000;
        LOGGER.info("Building new ES rest client, connection host " + hostName + " port: " + nodePort + " cluster name: " + clusterName);
        return createNewClientBuilder(hostName, nodePort, new RestClient.FailureListener(), timeout);
    }

    @Override
    public void connectClient(String hostName, String clusterName, int nodePort) {
        connectClient(hostName, clusterName, nodePort, 0);
    }

    @Override
    public void connectClient(String hostName, String clusterName, int nodePort, int retryCount) {
        int timeout = retryCount > 0 ? ((ESUtils.timeoutInSeconds * 2) * retryCount) * 1000 : (ESUtils.timeoutInSeconds) * 1000;
        LOGGER.info("Building new ES rest client, connection host " + hostName + " port: " + nodePort + " cluster name: " + clusterName + ", timeout_ms : " + timeout);
        RestClientBuilder restClientBuilder = createNewClientBuilder(hostName, nodePort, new RestClient.FailureListener(), timeout);
        // The high-level client builds its own low-level client from the same builder, so
        // restClient is a separate connection. closeClient closes both.
        restClient = restClientBuilder.build();
        highLevelClient = new RestHighLevelClient(restClientBuilder);
    }

    @Override
    public boolean isESResponding(ESConfiguration esConfiguration) {
        // try-with-resources closes this temporary client on every path. The node must answer the
        // ping and report the configured cluster name, and any exception counts as not responding.
        try (RestHighLevelClient esClient = new RestHighLevelClient(createNewClientBuilder(esConfiguration.getHostName(), esConfiguration.getHttpPort(), new RestClient.FailureListener(), -1))) {
            if (esClient.ping(RequestOptions.DEFAULT)) {
                MainResponse resp = esClient.info(RequestOptions.DEFAULT);
                return resp.getClusterName().value().equals(esConfiguration.getClusterName());
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void closeClient() {
        try {
            if (highLevelClient != null) {
                highLevelClient.close();
                highLevelClient = null;
            }
            if (restClient != null) {
                restClient.close();
                restClient = null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void flushShards() {
        try {
            FlushRequest request = new FlushRequest();
            FlushResponse flushResponse;
            // The Integer.MAX_VALUE start lets the first flush always count as progress.
            int failedShards = Integer.MAX_VALUE;
            do {
                flushResponse = highLevelClient.indices().flush(request, RequestOptions.DEFAULT);
                // The loop stops once the failed-shard count stops falling. For example, 3 then 1
                // then 1 failed shards stops after the third flush, while 3 then 0 ends through
                // the while condition.
                if (flushResponse.getFailedShards() >= failedShards) {
                    break;
                }
                failedShards = flushResponse.getFailedShards();
            } while (failedShards > 0);
        } catch (Exception e) {
            // A missing client (NullPointerException) or a request error is only logged, so
            // callers get no signal that the flush failed.
            LOGGER.severe("Exception while flushing shards: " + e.getMessage());
        }
    }

    @Override
    public boolean testClientConnection() {
        try {
            // Any exception, including none of the clients having been connected yet, is reported
            // as false.
            return highLevelClient.ping(RequestOptions.DEFAULT);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * As the transport client's connector: a new random 15 character password, whose bcrypt hash
     * (the form the security plugin's hasher writes) replaces the internal user's hash.
     */
    @Override
    public boolean setDynamicPassword() throws IOException {
        String validChars = "ABCDEFGHIJKLMNOPQUSTUVWXYZ";
        String passwordChars = new StringBuilder(validChars).append(validChars.toLowerCase()).append("1234567890").append("!@#$%^&*()").toString();
        // With letters and numbers both false, each of the 15 characters is drawn from the whole
        // passwordChars array by SecureRandom.
        String dynamicPassword = RandomStringUtils.random(15, 0, passwordChars.length(), false, false, passwordChars.toCharArray(), new SecureRandom());
        // Cost factor 12 sets the bcrypt work factor stored in the hash. The plain password is not
        // kept or returned.
        String hashedPassword = BCrypt.hashpw(dynamicPassword, BCrypt.gensalt(12));
        // The two leading spaces form the indented "hash:" entry that is handed to the security
        // handler.
        String newPasswordConfig = "  hash: " + hashedPassword;
        return ESSecurityHandler.updateUserInfoPasswordInFile(newPasswordConfig, null);
    }

    @Override
    public YamlXContentParser getYMLParser(JsonParser parser) {
        // An empty registry and a null deprecation handler are enough to wrap an existing Jackson
        // parser as YAML content.
        return new YamlXContentParser(new NamedXContentRegistry(new ArrayList<>()), null, parser);
    }

    public static class ESFailureListenerForRestClient extends RestClient.FailureListener {
        @Override
        public void onFailure(Node node) {
            LOGGER.info("onFailure Called");
            ESFailureHandler.handleFailureAsync(node.getName(), new Exception("Unable To connect Rest client"));
        }
    }
}
