/*
 * Manages the Elasticsearch REST connection for the process. connectClient builds one
 * RestClientBuilder and uses it to create both a low-level RestClient and a RestHighLevelClient,
 * which are kept in static fields shared by every instance. createNewClientBuilder is the common
 * setup for every connection: it applies timeouts read from ES properties and, when security is
 * enabled, switches to HTTPS with an SSL context. flushShards and testClientConnection work on the
 * stored high-level client, so connectClient or setClient must run first, and closeClient closes
 * both clients and clears them. isESResponding opens its own short-lived client and does not touch
 * the shared fields.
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
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.NoopUserTokenHandler;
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

public class ESConnections implements ESConnector
{
	private static final Logger LOGGER = Logger.getLogger("ESLogger");

	/**
	 * Static, so every ESConnections instance reads and replaces the same pair of clients;
	 * connectClient overwrites both, and closeClient nulls both.
	 */
	private static RestHighLevelClient highLevelClient= null;
	private static RestClient restClient = null;
	
	/**
	 * Read once when the class loads, with -1 used when the property is absent; both timeouts are
	 * passed unchanged to every RequestConfig built by createNewClientBuilder.
	 */
	private static final int CONNECT_TIMEOUT = ESFileUtils.getESProperty("es.connect_timeout", Integer.class, -1);
    private static final int SOCKET_TIMEOUT = ESFileUtils.getESProperty("es.socket_timeout", Integer.class, -1);
    
    /**
     * When the rest client reports a failed node, this listener logs the event and passes the node
     * name and a new exception to ESFailureHandler to handle asynchronously.
     */
    public static class ESFailureListenerForRestClient extends RestClient.FailureListener {

    	 @Override
    	 public void onFailure(Node node)
    	 {
    		 LOGGER.info("onFailure Called");
    		 ESFailureHandler.handleFailureAsync(node.getName(), new Exception("Unable To connect Rest client"));
    	 }
    }
    
    /**
     * Single place where connection settings are applied: scheme, failure listener, connect and
     * socket timeouts, user-token handling and optional SSL. It returns the builder unbuilt, so
     * callers can build one or more clients from it.
     */
    private static RestClientBuilder createNewClientBuilder(String hostName, int port, RestClient.FailureListener failureListener, int timeout)
    {
        boolean securityEnabled = ESSecurityHandler.isSecurityEnabled();
        // A null scheme makes HttpHost fall back to plain http, so https is used only when
        // security is enabled.
        RestClientBuilder builder = RestClient.builder(new HttpHost(hostName, port, securityEnabled ? "https" : null))
                .setFailureListener(failureListener)
                .setRequestConfigCallback((final RequestConfig.Builder builder1) -> builder1.setConnectTimeout(CONNECT_TIMEOUT)
                        .setSocketTimeout(SOCKET_TIMEOUT))
                .setHttpClientConfigCallback((final HttpAsyncClientBuilder builder1) -> {
                    builder1.setUserTokenHandler(NoopUserTokenHandler.INSTANCE);
                    if (securityEnabled)
                    {
                        try
                        {
                            // Hostname verification is replaced by NoopHostnameVerifier, so the
                            // server certificate's host name is not matched against hostName.
                            builder1.setSSLContext(ESSecurityHandler.getSSLContext()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                        }
                        catch (IOException | GeneralSecurityException e)
                        {
                            // The callback cannot throw checked exceptions, so SSL setup failures
                            // are rethrown unchecked when the client is built.
                            throw new RuntimeException("Failed to get ssl context for es rest client", e);
                        }
                    }
                    return builder1;
                });
        // Only a positive value sets the maximum retry timeout; isESResponding passes -1, so its
        // client keeps the builder's default.
        if (timeout > 0)
        {
            builder.setMaxRetryTimeoutMillis(timeout);
        }
        return builder;
    }
    
	public Object getClient() 
	{
		return highLevelClient;
	}

	public static RestClient getRestClient()
    {
		return restClient;
    }
	
	public void setClient(Object client) 
	{
		ESConnections.highLevelClient = (RestHighLevelClient) client;
	}

	@Override
    public Object getClientForRetry(String hostName, String clusterName, int port, int retryCount)
    {
	    // The retry timeout doubles the base and grows linearly with retryCount: if
	    // timeoutInSeconds were 30, retryCount 0 gives 30000 ms and retryCount 2 gives 30*2*2*1000
	    // = 120000 ms. Unlike connectClient, this returns the unbuilt builder and leaves the
	    // static clients unchanged.
	    int timeout = retryCount > 0 ? (ESUtils.timeoutInSeconds * 2 * retryCount * 1000) : (ESUtils.timeoutInSeconds * 1000);
	    LOGGER.info("Building new ES rest client, connection host " + hostName + " port: " + port + " cluster name: " + clusterName);
	    return createNewClientBuilder(hostName, port, new RestClient.FailureListener(), timeout);
    }

    public void connectClient(String hostName, String clusterName, int port)
    {
        connectClient(hostName, clusterName, port, 0);
    }

    @Override
    public void connectClient(String hostName, String clusterName, int port, int retryCount)
    {
        int timeout = retryCount > 0 ? (ESUtils.timeoutInSeconds * 2 * retryCount * 1000) : (ESUtils.timeoutInSeconds * 1000);
        LOGGER.info("Building new ES rest client, connection host " + hostName + " port: " + port + " cluster name: " + clusterName + ", timeout_ms : " + timeout);
        // The same builder is used twice: build() creates restClient, and RestHighLevelClient
        // creates its own low-level client from the builder.
        RestClientBuilder restClientBuilder = createNewClientBuilder(hostName, port, new RestClient.FailureListener(), timeout);
        restClient = restClientBuilder.build();
        highLevelClient = new RestHighLevelClient(restClientBuilder);
    }
    
    public boolean isESResponding(ESConfiguration configuration)
    {
        // try-with-resources closes this temporary client on every path. It returns true only when
        // the ping succeeds and the reported cluster name matches the configured one; any
        // exception counts as not responding.
        try (RestHighLevelClient client = new RestHighLevelClient(createNewClientBuilder(configuration.getHostName(), configuration.getHttpPort(), new RestClient.FailureListener(), -1)))
        {
            if(client.ping(RequestOptions.DEFAULT)){
                MainResponse response = client.info(RequestOptions.DEFAULT);
                return  response.getClusterName().value().equals(configuration.getClusterName());
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

	/**
	 * Closes the high-level client before the low-level one. An exception from either close is
	 * logged at INFO and ends the method, so any later close step is skipped.
	 */
	public void closeClient() 
	{
		 try{
             if(highLevelClient != null)
             {
                 highLevelClient.close();			
                 highLevelClient = null;
             }
             if(restClient != null){
                 restClient.close();
                 restClient=null;
             }

	        }catch(Exception e)
	        {
	        	LOGGER.log(Level.INFO, e.getMessage(), e);
	        }
	}
	
	public void flushShards() 
	{
		try {
			FlushRequest request = new FlushRequest();
			FlushResponse response;
			// Starting at Integer.MAX_VALUE means the first response is always accepted. The flush
			// repeats while the failed-shard count keeps falling: failures 3, then 1, then 1 stop
			// at the second 1, and a count of 0 ends the loop. A null client or any error is
			// logged as severe and not rethrown.
			int failedShards = Integer.MAX_VALUE;
			do {
				response = highLevelClient.indices().flush(request, RequestOptions.DEFAULT);
				if (response.getFailedShards() >= failedShards) {
					break;
				}
				failedShards = response.getFailedShards();
			} while (failedShards > 0);
		} catch (Exception e) {
			LOGGER.severe("Exception while flushing shards: " + e.getMessage());
		}
	}

    @Override
    public boolean testClientConnection()
    {
        try
        {
            // If no client has been connected, the resulting exception is caught and the method
            // returns false.
            return highLevelClient.ping(RequestOptions.DEFAULT);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public YamlXContentParser getYMLParser(JsonParser parser) {
       return new YamlXContentParser(new NamedXContentRegistry(new ArrayList<NamedXContentRegistry.Entry>()), null, parser);
    }
}
