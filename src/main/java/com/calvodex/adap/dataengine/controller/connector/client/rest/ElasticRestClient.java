/*
 * Builds one low-level Elasticsearch RestClient in the constructor from the node's host and REST
 * port settings. getRestClient hands out that same instance, so every caller shares one client.
 */
package com.calvodex.adap.dataengine.controller.connector.client.rest;

import com.calvodex.adap.dataengine.controller.engine.node.ElasticNode;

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
        this.elasticNode=elasticNode;
        // The settings values are cast directly, so a host that is not a String or a port that is
        // not an Integer fails here with a ClassCastException before any client is built.
        String host = (String) elasticNode.getSettings().elastic_host.value();
        int port = (Integer) elasticNode.getSettings().elastic_connector_rest_port.value();
        client = RestClient.builder(new HttpHost(host, port))
                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        // Limits the async HTTP client to two I/O reactor threads.
                        return httpClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(2).build());
                    }
                })
                .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                    @Override
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                        // 5 * 60000 ms is 300000 ms, or five minutes, for both connecting and
                        // waiting on socket reads; the max retry timeout below uses the same
                        // five-minute budget.
                        return requestConfigBuilder.setConnectTimeout(5 * 60000).setSocketTimeout(5 * 60000);
                    }
                })
                .setMaxRetryTimeoutMillis(5 * 60000)
                .build();
        LOGGER.info("ES :: ES Rest Client initialized! Host : " + host + ", Port : " + port);
        executorService = Executors.newFixedThreadPool(2);
    }

    public RestClient getRestClient() {
        return client;
    }
}
