/*
 * Declares the write side of the Elasticsearch layer: index and template lifecycle, and
 * single-document writes built from ESDocument or raw DocWriteRequest objects. It also covers
 * query-driven delete, update and reindex, plus index and cluster health. Most index-level
 * operations take a varargs list of index names. After queuing records, a caller can wait with
 * waitForCompletion, read isFailed, the item counts, the failure message and hasRetryableRequests,
 * then call reset. These carry the names of BulkProcessListener's public methods.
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
import org.json.JSONObject;

public interface ESIndexer {

    void init();

    void destroy();

    void awaitDestroy(long maxTime) throws InterruptedException;

    void flush();

    boolean createIndex(String size, JSONObject indexJson, boolean isAck);

    boolean deleteIndices(String... index);

    boolean isIndexExists(String... index);

    List<String> getIndices(String... index);

    void indexRecord(ESDocument esDocument);

    void indexRecord(DocWriteRequest request);

    void upsertRecord(ESDocument insertDocument, ESDocument updateDocument);

    String indexSingleRecord(ESDocument esDocument);

    void updateRecord(ESDocument esDocument);

    UpdateResponse updateRecordNow(ESDocument esDocument);

    void deleteRecord(ESDocument esDocument);

    boolean closeIndices(String... index);

    boolean openIndices(String... index);

    HashSet<String> getIndicesForPrefix(String prefixString);

    long deleteByQuery(QueryBuilder query, String... indexName);

    /**
     * As deleteByQuery, reading batchSize documents per scroll batch (null for the default) and
     * throttled to requestsPerSecond (text; a value that is not a number leaves it unthrottled).
     */
    long deleteByQuery(QueryBuilder query, Long batchSize, String requestsPerSecond, String... indexName);

    /**
     * Takes the index names as a plain array rather than varargs, so callers build the array
     * explicitly.
     */
    long updateByQuery(QueryBuilder query, String script, String[] indexName);

    boolean refreshIndices(String... index);

    ClusterHealthStatus getIndicesHealth(String... indices);

    ClusterHealthStatus getIndicesHealth(ClusterHealthStatus clusterStatus, String... indices);

    ClusterHealthStatus getClusterHealth();

    JSONObject getIndicesStats(String indexName);

    boolean indexTemplate(PutIndexTemplateRequest indexTemplateRequest);

    void indexTemplate(String jsonString);

    public boolean deleteTemplate(String templateName);

    boolean isTemplateExists(String templateName);

    boolean updateTemplateSettings(String templateName, List<String> indicesName, Map<String, Object> valuesToBeUpdated);

    /**
     * The failed-item count is named failedItemsCount here, whereas the listener calls it
     * getFailedItemsCount.
     */
    void waitForCompletion();

    boolean isFailed();

    long getSuccessfulItemsCount();

    /**
     * Pairs with getSuccessfulItemsCount to give the outcome of the queued records since the last
     * reset.
     */
    long failedItemsCount();

    String getFailureMessage();

    void reset();

    boolean hasRetryableRequests();

    boolean updateIndexMapping(String indices, String docType, String... fields);

    boolean reindex(String sourceIndex, String... targetIndices);

    boolean reindex(QueryBuilder query, String sourceIndex, String... targetIndices);

    boolean reindexData(String sourceIndex, String targetIndex, DocWriteRequest.OpType opType, boolean ackReq);

    FlushResponse flushIndex(String sourceIndex);

    boolean updateTemplateSettings(PutMappingRequest mappingRequest);

}
