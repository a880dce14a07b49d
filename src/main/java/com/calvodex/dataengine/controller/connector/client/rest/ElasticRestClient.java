/*
 * Builds one Elasticsearch low-level REST client for the host and REST port read from the node's
 * settings, and hands it out through getRestClient. The HTTP client is tuned at construction time,
 * with two I/O reactor threads and five-minute connect, socket and retry limits.
 */
package com.calvodex.dataengine.controller.connector.client.rest;

import com.calvodex.dataengine.controller.engine.node.ElasticNode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ElasticRestClient {

    private RestClient client;
    private ExecutorService executorService;
    private ElasticNode elasticNode;
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public ElasticRestClient(ElasticNode elasticNode) throws Exception {
        LOGGER.info("ES :: Going to initialize ES Rest Client...");
        this.elasticNode = elasticNode;
        // The settings values are cast directly, so a host that is not a String or a port that is
        // not an Integer makes construction fail with a ClassCastException.
        String host = (String)elasticNode.getSettings().elastic_host.value();
        int port = (Integer)elasticNode.getSettings().elastic_connector_rest_port.value();

        client = RestClient.builder(new HttpHost(host, port))
                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        // Caps the async reactor at two I/O threads instead of the library
                        // default.
                        return httpClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(2).build());
                    }
                })
                .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                    @Override
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                        // 300000 ms is five minutes, used both for setting up the connection and
                        // for waiting on socket data.
                        return requestConfigBuilder.setConnectTimeout(300000).setSocketTimeout(300000);
                    }
                })
                .setMaxRetryTimeoutMillis(300000).build();

        LOGGER.info("ES :: ES Rest Client initialized! Host : " + host + ", Port : " + port);
        executorService = Executors.newFixedThreadPool(2);
    }

    public RestClient getRestClient() {
        return client;
    }
}
