/*
 * Declares the indexing service contract: index and template administration, single and bulk
 * document writes, query-driven delete, update and reindex, health and stats checks. It also
 * declares the same bulk status methods that BulkProcessListener exposes (waitForCompletion,
 * isFailed, counters, failure message, reset, hasRetryableRequests).
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;
import org.json.JSONObject;

public interface ESIndexer
{
	void init();

	void destroy();

	void awaitDestroy(long millis) throws InterruptedException;

	void flush();

	boolean createIndex(String indexName, JSONObject indexMapping, boolean prepareIndex);

	boolean deleteIndices(String... indexNames);

	void deleteIndicesAsync(String... indices);

	boolean isIndexExists(String... indices);

	List<String> getIndices(String... pattern);

	/**
	 * Takes an ESDocument, while the next overload takes a raw DocWriteRequest; both return
	 * nothing, unlike indexSingleRecord.
	 */
	void indexRecord(ESDocument record);

	void indexRecord(DocWriteRequest request);

	void upsertRecord(final ESDocument upsertRecord, final ESDocument upsertRecordObj);

	/**
	 * Unlike indexRecord, this returns a String result for the one record.
	 */
	String indexSingleRecord(ESDocument record);

	void updateRecord(ESDocument record);

	/**
	 * Unlike updateRecord, this returns the UpdateResponse of the update.
	 */
	UpdateResponse updateRecordNow(ESDocument updateRecord);

	void deleteRecord(ESDocument esDocument);

	boolean closeIndices(String... indexNames);

	boolean openIndices(String... indexNames);

	HashSet<String> getIndicesForPrefix(String startWith);

	long deleteByQuery(QueryBuilder query, String... indexN);

	/**
	 * batchSize and requestsPerSecond let a caller size and throttle the delete, where the shorter
	 * overload takes only the query and indices.
	 */
	long deleteByQuery(QueryBuilder query, Long batchSize, String requestsPerSecond, final String... indices);

	long updateByQuery(QueryBuilder query, Script script, final String[] indexes);

	boolean refreshIndices(String... indexNames);

	ClusterHealthStatus getIndicesHealth(final String... indices);

	/**
	 * healthToWaitFor names the cluster health status to wait for before answering.
	 */
	ClusterHealthStatus getIndicesHealth(ClusterHealthStatus healthToWaitFor, final String... indices);

	ClusterHealthStatus getClusterHealth();

	JSONObject getIndicesStats(String indices);

	boolean indexTemplate(PutIndexTemplateRequest putIndexTemplateRequest);

	void indexTemplate(String templateFileName);

	boolean deleteTemplate(String patternStr);

	boolean isTemplateExists(String templateName);

	boolean updateTemplateSettings(String patternStr, List<String> indexPatterns, Map<String, Object> customSettingsMap);

	void waitForCompletion();

	boolean isFailed();

	long getSuccessfulItemsCount();

	long failedItemsCount();

	String getFailureMessage();

	void reset();

	boolean hasRetryableRequests();

	boolean updateIndexMapping(String acsIndices, String acsConstant, String... mappingPath);

	boolean reindex(final String destIndexName, final String... sourceIndexName);

	boolean reindex(final QueryBuilder query, String destIndexName, String... sourceIndexName);

	/**
	 * settings is an extra JSONObject passed alongside the query, the destination and the sources.
	 */
	boolean reindex(final QueryBuilder query, final JSONObject settings, String destIndexName, String... sourceIndexName);

	/**
	 * opType sets the write operation used for each copied document, and ignoreVersionConflict
	 * says whether version conflicts are tolerated.
	 */
	boolean reindexData(final String oldIndexName, final String newIndexName, final DocWriteRequest.OpType opType,final boolean ignoreVersionConflict);

	FlushResponse flushIndex(String indexName);

	boolean updateTemplateSettings(PutMappingRequest request);
}
