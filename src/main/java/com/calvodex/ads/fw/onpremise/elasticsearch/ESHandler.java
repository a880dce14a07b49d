/*
 * A static facade over an Elasticsearch setup whose live objects sit in static fields of
 * ESStartupHandler: esIndexer, esStatsRetriever and esConnector. Nearly every method here forwards
 * to one of those fields, or to ESStarter, ESRecoveryHandler or ESFailureHandler. Startup runs
 * startESNode first and then init, which installs the default indexer that the indexing and
 * index-admin methods use. Health, stats, refresh and shard-count calls first pass their names
 * through getIndicesStrings, which expands wildcards and keeps only indices that exist. The close
 * helpers and the connection check log failures instead of throwing them.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.fasterxml.jackson.core.JsonParser;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESArchiver;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRecoveryHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESStatsRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFailureHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;
import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and holds no instance state, so each setter or init call here changes
 * what every later call in the process uses.
 */
public class ESHandler {
	
	/**
	 * The logger is named "ESLogger" rather than after this class, so its output is configured
	 * under that shared name.
	 */
	private static final Logger LOGGER = Logger.getLogger("ESLogger");
	
	/**
	 * The three steps run in sequence. An exception from any of them propagates and skips the
	 * steps after it.
	 */
	public static void startESNode() throws Exception {
    	ESUtils.reloadVariables();
		ESUtils.loadSnapShotPath();
		ESStarter.init();
    }

	/**
	 * Sets the shared default indexer, which most methods in this class use through
	 * ESStartupHandler.esIndexer. Call this before them.
	 */
	public static void init() {
		ESStartupHandler.esIndexer = getESIndexer("DefaultListener");
	}
	
	/**
	 * The null check makes this a no-op when init never ran. The field keeps its reference after
	 * destroy is called.
	 */
	public static void destroyDefaultIndexer() {
		if(ESStartupHandler.esIndexer != null) {
			ESStartupHandler.esIndexer.destroy();
		}
	}

	/**
	 * Unlike destroyDefaultIndexer, this method does not check for null, so it requires init to
	 * have run.
	 */
	public static void flushDefaultIndexer() {
		ESStartupHandler.esIndexer.flush();
	}

	/**
	 * Goes through esConnector rather than the indexer, so it needs the connector to be set, not
	 * init.
	 */
	public static void flushShards() {
		ESStartupHandler.esConnector.flushShards();
	}
	
	/**
	 * Unlike the REST getters below, this transport-client getter does not call
	 * checkForElasticSearchLock.
	 */
	public static Client getClient(){
		return ESStartupHandler.getClient();
	}
	
	/**
	 * Every REST client getter first calls ESStarter.checkForElasticSearchLock before handing out
	 * a client.
	 */
	public static RestHighLevelClient getRestClient() {
		ESStarter.checkForElasticSearchLock();
		return ESStartupHandler.getRestClient();
	}
	
	/**
	 * retryCount is passed to ESStartupHandler unchanged.
	 */
	public static RestHighLevelClient getRestClientForRetry(int retryCount) {
		ESStarter.checkForElasticSearchLock();
		return ESStartupHandler.getRestClientForRetry(retryCount);
	}
	
	public static RestClient getLowLevelRestClient() {
		ESStarter.checkForElasticSearchLock();
		return ESStartupHandler.getLowLevelRestClient();
	}
	
	public static RestClient getLowLevelRestClientForRetry(int retryCount) {
		ESStarter.checkForElasticSearchLock();
		return ESStartupHandler.getLowLevelRestClientForRetry(retryCount);
	}

	/**
	 * Closes the shared client held by ESStartupHandler, while the overloads below close a client
	 * the caller supplies.
	 */
	public static void closeClient() {
		ESStartupHandler.closeClient();
	}

	/**
	 * Close failures are only logged at INFO and never rethrown, so these overloads can be called
	 * during shutdown without interrupting it.
	 */
	public static void closeClient(Client client) {
		try {
			// A null client throws NullPointerException here, which the catch logs at INFO like
			// any other close failure.
			client.close();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while closing transport client : ", e);
		}
	}
	
	public static void closeClient(RestHighLevelClient client) {
		try {
			client.close();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while closing restHighLevelClient : ", e);
		}
	}

	public static void closeClient(RestClient client) {
		try {
			client.close();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while closing RestClient : ", e);
		}
	}

	/**
	 * The document is returned after it is handed to the default indexer. Callers must not assume
	 * it has already been written when this returns.
	 */
	public static ESDocument indexRecord(String indexName, String type,String id,String source) {
		ESDocument document = new ESDocument(indexName, type, id, source);
		ESStartupHandler.esIndexer.indexRecord(document);
		return document;
	}

	/**
	 * The request is forwarded as is, and no ESDocument is built or returned.
	 */
	public static void indexRecord(DocWriteRequest req) {
		ESStartupHandler.esIndexer.indexRecord(req);
	}
	/**
	 * A null id is passed on together with ESUtils.DEFAULT_DATAINDEX_TYPE.
	 */
	public static ESDocument indexRecord(String indexName,String source) {
		return indexRecord(indexName, ESUtils.DEFAULT_DATAINDEX_TYPE, null,source);
	}
	
	/**
	 * The argument order is source, then id, which is the reverse of the four-argument overload
	 * where id comes before source.
	 */
	public static ESDocument indexRecord(String indexName,String source,String id) {
		return indexRecord(indexName, ESUtils.DEFAULT_DATAINDEX_TYPE, id,source);
	}
	
	/**
	 * Names are filtered to existing indices first. If none exist, an empty string is what reaches
	 * refreshIndices.
	 */
	public static boolean refreshIndices(String... indices) {
		return ESStartupHandler.esIndexer.refreshIndices(getIndicesStrings(indices));
	}


	public static void indexRecord(ESDocument document)  {
		ESStartupHandler.esIndexer.indexRecord(document);
	}
	
	/**
	 * Returns the String that the indexer reports, unlike indexRecord(ESDocument), which returns
	 * nothing.
	 */
	public static String indexSingleRecord(ESDocument document)  {
		return ESStartupHandler.esIndexer.indexSingleRecord(document);
	}

	public static void upsertRecord(ESDocument indexDoc , ESDocument updateDoc) {
		ESStartupHandler.esIndexer.upsertRecord(indexDoc, updateDoc);
	}

	public static void updateRecord(ESDocument document) {
		ESStartupHandler.esIndexer.updateRecord(document);
	}

	public static ESDocument deleteRecord(String indexName,String type,String id) {
		// The source is null because index, type and id alone identify the document to delete.
		ESDocument document = new ESDocument(indexName, type, id, null);
		ESStartupHandler.esIndexer.deleteRecord(document);
		return document;
	}

	/**
	 * The indices are passed on without the existence filtering used by the stats and health
	 * methods.
	 */
	public static long deleteByQuery(QueryBuilder queryBuilder, String... indices) {
		return ESStartupHandler.esIndexer.deleteByQuery(queryBuilder, indices);
	}

	public static long deleteByQuery(QueryBuilder queryBuilder, Long batchSize, String requestsPerSecond, String... indices) {
		return ESStartupHandler.esIndexer.deleteByQuery(queryBuilder, batchSize, requestsPerSecond, indices);
	}

	public static long updateByQuery(QueryBuilder queryBuilder, String script , String... indices) {
		return ESStartupHandler.esIndexer.updateByQuery(queryBuilder,script, indices);
	}

	public static boolean createIndex(String indexName, JSONObject settings,boolean createIfNotExists){
		return ESStartupHandler.esIndexer.createIndex(indexName,settings,createIfNotExists);
	}

	/**
	 * Raw names go straight to deleteIndices, without any wildcard expansion or existence check.
	 */
	public static boolean deleteIndex(String... indexName) {
		return ESStartupHandler.esIndexer.deleteIndices(indexName);
	}

	public static boolean isIndexExists(String... indexNames) {
		return ESStartupHandler.esIndexer.isIndexExists(indexNames);
	}

	public static ESRetriever getESRetriever(String... indices){
		return ESStartupHandler.getESRetriever(indices);
	}

	public static ESIndexer getESIndexer(String listenerName) {
		return ESStartupHandler.getESIndexer(listenerName);
	}
	
	public static ClusterHealthStatus getIndicesHealth(String... indices) {
		return ESStartupHandler.esIndexer.getIndicesHealth(getIndicesStrings(indices));
	}

	/**
	 * With a single String argument Java picks this fixed-arity overload over the varargs one.
	 * Both overloads resolve names the same way.
	 */
	public static JSONObject getIndicesStats(String indexPattern) {
		return ESStartupHandler.esIndexer.getIndicesStats(getIndicesStrings(indexPattern));
	}

	public static JSONObject getIndicesStats(String... indices) {
		return ESStartupHandler.esIndexer.getIndicesStats(getIndicesStrings(indices));
	}
	
	/**
	 * The stats methods from here on need ESStartupHandler.esStatsRetriever to be set, and
	 * setEsStatsRetriever can replace it.
	 */
	public static JSONArray getAllNodeDetails() {
		return ESStartupHandler.esStatsRetriever.getAllNodeDetails();
	}

	public static Map<String, String> getNodeIdMap() {
		return ESStartupHandler.esStatsRetriever.getNodeVsId();
	}

	public static Integer getShardCount(String nodeId) {
		return ESStartupHandler.esStatsRetriever.getShardCount(nodeId);
	}
	
	/**
	 * A call with one String resolves to getShardCount(String nodeId), not to this overload. To
	 * count shards for a single index pattern, pass an array.
	 */
	public static Integer getShardCount(String... indexPattern) {
		return ESStartupHandler.esStatsRetriever.getShardCount(getIndicesStrings(indexPattern));
	}
	
	public static JSONObject getShardDetails() {
		return ESStartupHandler.esStatsRetriever.getShardDetails();
	}
	
	public static JSONObject getClusterDetails() {
		return ESStartupHandler.esStatsRetriever.getClusterDetails();
	}
	
	public static boolean updateSettings(String setting, String value, String... indices) {
		return ESStartupHandler.esStatsRetriever.updateSettings(setting,value,indices);
    }
	
	public static ESArchiver getArchiver() {
		return ESStartupHandler.getESArchiver();
	}
	
	/**
	 * A call with one String resolves to getIndices(String) below, which appends "*". This varargs
	 * form passes the names through unchanged.
	 */
	public static List<String> getIndices(String... indices) {	
		return ESStartupHandler.esIndexer.getIndices(indices);
	}
	
	/**
	 * A trailing "*" is added when missing, so "audit" and "audit*" both match every index that
	 * starts with "audit".
	 */
	public static List<String> getIndices(String indexPattern) {
		return ESStartupHandler.esIndexer.getIndices(indexPattern.endsWith("*") ? indexPattern :  indexPattern+"*");
	}
	
	/**
	 * Same prefix rule as getIndices, with the result collected into a set so that duplicate names
	 * appear once.
	 */
	public static HashSet<String> getIndicesSet(String indexPrefix) {
		// The name handed to getIndices already ends with "*", so getIndices forwards it without
		// appending another.
		return new HashSet<String>(getIndices(indexPrefix.endsWith("*") ? indexPrefix :  indexPrefix+"*"));
	}

	public static JSONArray getRoutingNodeShard(String nodeId) {
		return ESStartupHandler.esStatsRetriever.getRoutingNodeShard(nodeId);
	}
	
	/**
	 * Joins the given names into one comma-separated string, keeping only indices that currently
	 * exist. A name containing "*" is expanded through getIndices and each match is checked again.
	 * With inputs "a", "b*" where "b*" expands to b1 and b2 and only a and b2 exist, the result is
	 * "a,b2". If nothing matches, the result is an empty string.
	 */
	private static String getIndicesStrings(String... indices) {
		StringBuilder indicesString = new StringBuilder();
		for (String index: indices) {
			if (index.contains("*")) {
				// This call resolves to getIndices(String), which appends "*" unless the name
				// already ends with it, so "a*b" is looked up as "a*b*".
				List<String> subIndices = getIndices(index);
				if (subIndices != null) {
					for (String subIndex : subIndices) {
						// Each name from the pattern lookup is checked once more, so only indices
						// that currently exist make it into the result.
						if (ESStartupHandler.esIndexer.isIndexExists(subIndex)) {
							indicesString.append(subIndex).append(",");
						}
					}
				}
			} else if (ESStartupHandler.esIndexer.isIndexExists(index)) {
				indicesString.append(index).append(",");
			}		
		}
		// Drops the trailing comma that the loop leaves after the last index.
		if(indicesString.length() > 0) {
			return indicesString.substring(0, indicesString.length() -1)	;
		}
		return indicesString.toString();
	}
	
	public static boolean updateTemplateSettings(String templateName, List<String> pattern, Map<String, Object> templateSettings){
		return ESStartupHandler.esIndexer.updateTemplateSettings(templateName, pattern, templateSettings);
	}
	
	public static boolean updateTemplateSettings(PutMappingRequest putMappingRequest) {
		return ESStartupHandler.esIndexer.updateTemplateSettings(putMappingRequest);
	}

	public static void stopElasticsearch(boolean isProductShutDown) {
		// The isProductShutDown flag is passed to ESStarter unchanged.
		ESStarter.stopElasticsearch(isProductShutDown);
	}

	public static ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> getIndexMapping(String... indices) {
		return ESStartupHandler.esStatsRetriever.getIndicesMapping(indices);
	}

	/**
	 * Collects the top-level "properties" keys of every mapping type of one index. Fields from all
	 * types are combined into one list, so a name can appear more than once. A missing index gives
	 * an empty list, and a mapping without "properties" adds no fields.
	 */
	public static List<String> getIndexFields(String index) {
		List<String> fields = new ArrayList<>();
		ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings = getIndexMapping(index);
		// The mapping result is keyed first by index name and then by mapping type. A null result
		// or an absent index both lead to the empty list.
		ImmutableOpenMap<String, MappingMetaData> indexmap = mappings == null ? null : mappings.get(index);
		if (indexmap == null) {
			return fields;
		}
		for (Iterator<String> it = indexmap.keysIt(); it.hasNext();) {
			// The "properties" value is cast to LinkedHashMap, so this relies on the parsed
			// mapping source using that map type. Its keys are the top-level field names, in map
			// order.
			LinkedHashMap map = (LinkedHashMap) indexmap.get(it.next()).getSourceAsMap().get("properties");
			if (map != null) {
				fields.addAll(map.keySet());
			}
		}
		return fields;
	}
	
	public static JSONObject getIndexMappingAsJSON(String... indices) {
		return ESStartupHandler.esStatsRetriever.getIndicesMappingAsJSON(indices);
	}
	
	public static JSONObject getIndexSettingsAsJSON(String... indices) {
		return ESStartupHandler.esStatsRetriever.getIndicesSettingsAsJSON(indices);
	}
	
	public static boolean reindex(String destIndex, String... sourceindices){
		return ESStartupHandler.esIndexer.reindex(destIndex, sourceindices);
	}

	public static boolean reindex(QueryBuilder queryBuilder,String destIndex, String... sourceIndices){
		return ESStartupHandler.esIndexer.reindex(queryBuilder, destIndex, sourceIndices);
	}

	public static boolean waitForClusterStatus(ClusterHealthStatus status, Long timeOutInSec){
		return ESStartupHandler.esStatsRetriever.waitForClusterStatus(status, timeOutInSec);
	}

	/**
	 * An IOException from the connector propagates to the caller.
	 */
	public static boolean setDynamicPassword() throws IOException {
		return ESStartupHandler.esConnector.setDynamicPassword();
	}
	
	public static ESStatsRetriever getEsStatsRetriever() {
		return ESStartupHandler.esStatsRetriever;
	}
	
	public static void setEsStatsRetriever(ESStatsRetriever esStatsRetriever) {
		// Replaces the retriever that every stats, mapping, settings and cluster-health method in
		// this class reads.
		ESStartupHandler.esStatsRetriever = esStatsRetriever;
	}

	/**
	 * Reads the routing table through the given transport client. Any failure, including an
	 * unknown nodeId, is logged and null is returned instead of throwing.
	 */
	public static Integer getShardCount(Client client,String nodeId) {
		try {
			// actionGet blocks until the cluster state comes back or the request fails.
			ClusterStateResponse resp = client.admin().cluster().state(new ClusterStateRequest()).actionGet();
			Integer shardCount = resp.getState().getRoutingNodes().node(nodeId).numberOfOwningShards();
			return shardCount;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getShardCount" + e.getMessage(), e);
			return null;
		}

	}
	
	public static JSONObject fetchNodesStats() {
		return ESStartupHandler.esStatsRetriever.fetchNodesStats();
	}

	public static void waitForESRecovery() throws InterruptedException {
		// Blocks the calling thread until recovery is done. An interrupt surfaces as
		// InterruptedException.
		ESRecoveryHandler.waitForESRecovery();
	}
	
	public static boolean isESRecoveryDone() {
		return ESRecoveryHandler.isESRecoveryDone();
	}
	
	public static boolean reindexData(String sourceIndex, String destinationIndex,DocWriteRequest.OpType opType, boolean abortOnConflict) {
		return ESStartupHandler.esIndexer.reindexData(sourceIndex, destinationIndex, opType, abortOnConflict);
	}
	
	public static ClusterHealthResponse getClusterHealth(boolean waitForGreenStatus, final Long timeout){
		// Both waitForGreenStatus and the timeout go to the stats retriever unchanged.
		return ESStartupHandler.esStatsRetriever.getClusterHealth(waitForGreenStatus,timeout);
	}
	
	public static FlushResponse flushIndex(String indexName){
		return ESStartupHandler.esIndexer.flushIndex(indexName);
	}

	public static void handleESConnection(String nodeName, Exception exception) {
		// The failure handling runs asynchronously, so this returns without waiting for it to
		// finish.
		ESFailureHandler.handleFailureAsync(nodeName, exception);
	}

	/**
	 * An exception from the connection test is logged and reported as not connected.
	 */
	public static boolean isESConnected() {
		try {
			// A false result from the test is returned as is. Only an exception leads to the
			// logged false below.
			return ESStartupHandler.testClientConnection();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while checking for ES connection : ", e);
		}
		return false;
	}
	
	public static void indexTemplate(String filePath) {
		ESStartupHandler.esIndexer.indexTemplate(filePath);
	}

	public static YamlXContentParser getYMLParser(JsonParser parser ){
		// Building the parser is left entirely to the connector.
		return ESStartupHandler.esConnector.getYMLParser(parser);
	}

	public static ESIndexer getDefaultESIndexer() {
		// Returns the same shared indexer that init sets, or null if init has not run.
		return ESStartupHandler.esIndexer;
	}

}
