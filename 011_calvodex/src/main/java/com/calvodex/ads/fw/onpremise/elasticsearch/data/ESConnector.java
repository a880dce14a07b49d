/*
 * Declares the lifecycle of the Elasticsearch client held by an implementation: set or connect it,
 * with an optional timeout, then test it, check that the cluster responds, flush shards, and close
 * it. getClientForRetry additionally takes a transport port.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.fasterxml.jackson.core.JsonParser;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;

import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

public interface ESConnector
{
	void setClient(Object obj);

	Object getClient();

	Object getClientForRetry(String esDataDir, String esClusterName, int apiTrafficPort, int transportPort);

	void connectClient(String esDataDir, String esClusterName, int apiTrafficPort) throws Exception;

	void connectClient(String esDataDir, String esClusterName, int apiTrafficPort, int timeoutInSeconds) throws Exception;

	boolean isESResponding(ESConfiguration esConfig);

	void closeClient();
	
	void flushShards();
	
	boolean testClientConnection();
	
	YamlXContentParser getYMLParser(JsonParser parser);
}
