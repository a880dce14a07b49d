/*
 * Describes a holder of the Elasticsearch client, which is stored and returned only as Object, so
 * callers cast it to the concrete client type. Clients are connected by cluster name and host,
 * with one overload adding a retry count, and are then tested, flushed and closed.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.fasterxml.jackson.core.JsonParser;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;

import java.io.IOException;

import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

public interface ESConnector {

    void setClient(Object client);

    Object getClient();

    Object getClientForRetry(String esHost, String esPort, int noOfRetry, int port);

    void connectClient(String clusterName, String esHost, int esPort) throws Exception;

    void connectClient(String clusterName, String esHost, int noOfRetry, int port) throws Exception;

    boolean isESResponding(ESConfiguration esConfiguration);

    void closeClient();

    void flushShards();

    boolean testClientConnection();

    boolean setDynamicPassword() throws IOException;

    YamlXContentParser getYMLParser(JsonParser jsonParser);

}
