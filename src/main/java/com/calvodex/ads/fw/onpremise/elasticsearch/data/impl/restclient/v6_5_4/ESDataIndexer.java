/*
 * Implements the indexer on the Elasticsearch REST high-level client. Document writes are queued
 * on one BulkProcessor that the constructor builds through init, so bulk methods rely on that
 * order, and per-item results come back through the listener, which also answers the status
 * methods. Admin and single-document calls run synchronously and fetch the current client from
 * ESHandler on every call. On failure some of them throw IllegalStateException, while others log
 * and return false, null or a partial result. destroy and awaitDestroy close the processor.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.BulkProcessListener;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRecoveryHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.indices.close.CloseIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The indexer of the 6.5.4 REST client: the same jobs as the transport client's indexer, sent
 * through the high-level REST client (and the low-level one for the calls it has no method for).
 */
public class ESDataIndexer implements ESIndexer {

    /**
     * Logger.getLogger returns the same named logger to every class that asks for "ESLogger", so
     * this output mixes with theirs.
     */
    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Stays null until init runs; flush checks for null, but the add calls in the bulk methods do
     * not.
     */
    private BulkProcessor bulkProcessor = null;
    /**
     * Set once in the constructor and handed to the processor, so every bulk outcome and every
     * status query goes through this one object.
     */
    private BulkProcessListener listener;

    /**
     * The custom listener class must have a public constructor taking a String and must be a
     * BulkProcessListener. If loading it fails, the error is logged and the default listener is used.
     */
    public ESDataIndexer(String listenerName) {
        String customListener = ESUtils.getESProperty("custom.bulkprocesslistener");

        if (StringUtils.isNotBlank(customListener)) {
            try {
                // Class lookup, a missing String constructor, a failing constructor and a class
                // that is not a BulkProcessListener (the cast below) all land in the catch.
                Constructor indexerClass = Class.forName(customListener).getConstructor(String.class);
                listener = (BulkProcessListener) indexerClass.newInstance(listenerName);
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while initialize log indexer : ", e);
                listener = new BulkProcessListener(listenerName);
            }
        } else {
            listener = new BulkProcessListener(listenerName);
        }
        // Runs last, so the processor exists before any caller can queue a request; each
        // construction also starts recovery polling again.
        init();
    }

    /**
     * No client is kept in a field; each call asks ESHandler, so a replaced client is picked up at
     * once.
     */
    private static RestHighLevelClient client() {
        return ESHandler.getRestClient();
    }

    @Override
    public void init() {
        logger.info("Init BulkProcessor");

        Map<String, Integer> settings = ESUtils.getBulkProcessorSettings();

        int bulkActions = settings.get("bulk_actions");
        int bulkSize = settings.get("bulk_size");
        int flushInterval = settings.get("flush_interval");
        // A missing key gives null, and unboxing it to int throws NullPointerException here. The
        // values feed the builder below: bulk_actions is a request count, bulk_size is in
        // megabytes (5 means 5 MB), flush_interval is in seconds, and noBackoff means rejected
        // bulks are not retried by the processor but reported to the listener.
        int concurrentRequest = settings.get("concurrent_request");

        // Each bulk goes out through the client current at send time, so a rebuilt client is used.
        bulkProcessor = BulkProcessor.builder((request, bulkListener) -> client().bulkAsync(request, RequestOptions.DEFAULT, bulkListener), listener)
                .setBulkActions(bulkActions)
                .setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.MB))
                .setFlushInterval(TimeValue.timeValueSeconds(flushInterval))
                .setConcurrentRequests(concurrentRequest)
                .setBackoffPolicy(BackoffPolicy.noBackoff())
                .build();

        logger.info("created bulkProcessor with bulk count: " + bulkActions + ", bulk size: " + bulkSize + ", flush interval: " + flushInterval + " and concurrent_request: " + concurrentRequest);
        // Polling starts only after the processor is built.
        ESRecoveryHandler.startPollingESForRecoveryStatus();
    }

    @Override
    public void destroy() {
        logger.info("Stopping BulkProcessor");
        // close flushes what is still queued and does not wait for bulks already in flight.
        bulkProcessor.close();
    }

    @Override
    public void awaitDestroy(long timeoutMillis) throws InterruptedException {
        logger.info("Stopping BulkProcessor after " + timeoutMillis);
        // Waits up to timeoutMillis for in-flight bulks; awaitClose's boolean result, whether they
        // finished in time, is not passed on.
        bulkProcessor.awaitClose(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void flush() {
        if (bulkProcessor != null) {
            bulkProcessor.flush();
        }
    }

    @Override
    public boolean createIndex(String indexName, JSONObject indexSettings, boolean createIfNotExists) {
        // With createIfNotExists false no check is made, so an existing index makes the create
        // fail and surface as IllegalStateException.
        if (createIfNotExists && isIndexExists(indexName)) {
            logger.log(Level.INFO, "Index Already Exists : {0}", indexName);
            return true;
        }

        CreateIndexRequest indexRequest = new CreateIndexRequest(indexName);
        // A null indexSettings sends no settings, so cluster defaults apply. A JSON object such as
        // {"number_of_shards":3} gives 3 shards and the default of 1 replica.
        Settings settings = Settings.EMPTY;
        if (indexSettings != null) {
            Settings.Builder builder = Settings.builder();
            builder.put("index.number_of_replicas", indexSettings.optInt("number_of_replicas", 1));
            builder.put("index.number_of_shards", indexSettings.optInt("number_of_shards", 1));
            if (indexSettings.has("max_terms_count")) {
                // getInt throws a JSONException if the value is not numeric; this step sits
                // outside the try, so the exception is not wrapped.
                builder.put("index.max_terms_count", indexSettings.getInt("max_terms_count"));
            }
            settings = builder.build();
        }
        indexRequest.settings(settings);
        try {
            // A false acknowledgement, meaning the cluster did not confirm in time, is returned as
            // is rather than thrown.
            return client().indices().create(indexRequest, RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create index " + indexName + " : " + e.getMessage(), e);
        }
    }

    @Override
    public boolean deleteIndices(String... indices) {
        boolean ack = false;
        try {
            logger.log(Level.INFO, "Deleting index : " + Arrays.toString(indices));
            ack = client().indices().delete(new DeleteIndexRequest(indices), RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            // A missing index counts as deleted.
            if (e instanceof ElasticsearchStatusException && ((ElasticsearchStatusException) e).status() == RestStatus.NOT_FOUND
                    || String.valueOf(e.getMessage()).contains("no such index")) {
                return true;
            }
            // Any other failure is only logged, and ack stays false.
            logger.severe("Exception while removing the indices " + e.getMessage());
        }
        return ack;
    }

    @Override
    public boolean isIndexExists(String... indexNames) {
        try {
            GetIndexRequest request = new GetIndexRequest();
            request.indices(indexNames);
            // A failure to reach the cluster is thrown rather than reported as false, so false
            // means the cluster actually answered.
            return client().indices().exists(request, RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to check index " + Arrays.toString(indexNames) + " : " + e.getMessage(), e);
        }
    }

    @Override
    public ClusterHealthStatus getIndicesHealth(String... indexNames) {
        // A null status means the request waits for no particular state.
        return getIndicesHealth(null, indexNames);
    }

    @Override
    public ClusterHealthStatus getIndicesHealth(ClusterHealthStatus status, String... indexNames) {
        // A null array, as opposed to an empty one, asks for cluster-wide health.
        ClusterHealthRequest request = indexNames != null ? new ClusterHealthRequest(indexNames) : new ClusterHealthRequest();
        // Waiting for RED is met by any state, so only a given status makes the call wait.
        request.waitForStatus(status != null ? status : ClusterHealthStatus.RED);
        // The wait for the requested status is bounded by the shared ESUtils timeout.
        request.timeout(TimeValue.timeValueSeconds(ESUtils.timeoutInSeconds));
        try {
            return client().cluster().health(request, RequestOptions.DEFAULT).getStatus();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read cluster health : " + e.getMessage(), e);
        }
    }

    @Override
    public List<String> getIndices(String... indices) {
        GetIndexRequest request = new GetIndexRequest();
        request.indices(indices);
        try {
            // Patterns are expanded to concrete index names; Arrays.asList gives a fixed-size
            // list, so callers cannot add to it or remove from it.
            return Arrays.asList(client().indices().get(request, RequestOptions.DEFAULT).indices());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to list indices " + Arrays.toString(indices) + " : " + e.getMessage(), e);
        }
    }

    @Override
    public ClusterHealthStatus getClusterHealth() {
        // The cast makes the varargs array itself null, which sends the request to the
        // cluster-wide branch of the two-argument overload.
        return getIndicesHealth((String[]) null);
    }

    /**
     * Bulk methods only queue the request; per-item outcome is known through the listener after a
     * flush or waitForCompletion.
     */
    @Override
    public void indexRecord(ESDocument document) {
        bulkProcessor.add(toIndexRequest(document));
    }

    @Override
    public void indexRecord(DocWriteRequest req) {
        bulkProcessor.add(req);
    }

    @Override
    public void upsertRecord(ESDocument indexDocument, ESDocument updateDocument) {
        try {
            IndexRequest indexRequest = toIndexRequest(indexDocument);

            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.index(updateDocument.getIndexName());
            updateRequest.type(updateDocument.getIndexType());
            updateRequest.id(updateDocument.getDocId());
            // getDocSource must be a Map; otherwise the ClassCastException is caught below,
            // logged, and nothing is queued.
            updateRequest.doc(toPartialDocument((Map<String, Object>) updateDocument.getDocSource()));
            updateRequest.upsert(indexRequest);

            bulkProcessor.add(updateRequest);
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * A document's source is JSON text (its source type is then set) or a map of fields.
     */
    private static IndexRequest toIndexRequest(ESDocument document) {
        // The type is set because 6.x indices still carry mapping types; a null id lets
        // Elasticsearch generate one.
        IndexRequest indexRequest = new IndexRequest().index(document.getIndexName())
                .type(document.getIndexType()).id(document.getDocId());
        if (document.getSourceType() != null) {
            return indexRequest.source(document.getDocSourceAsString(), document.getSourceType());
        }
        return indexRequest.source(document.getDocSourceAsMap());
    }

    private static XContentBuilder toPartialDocument(Map<String, Object> fields) throws java.io.IOException {
        // Each map entry becomes a top-level field, with values written by XContentBuilder's type
        // handling. For example, {status=done, count=2} becomes {"status":"done","count":2}. An
        // IOException goes to the caller.
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            builder = builder.field(entry.getKey(), entry.getValue());
        }
        return builder.endObject();
    }

    @Override
    public String indexSingleRecord(ESDocument document) {
        try {
            // Bypasses the bulk queue and returns the stored id, which is the generated one when
            // none was given, or null after a logged failure.
            return client().index(toIndexRequest(document), RequestOptions.DEFAULT).getId();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while indexing document : ", e);
        }
        return null;
    }

    @Override
    public void updateRecord(ESDocument document) {
        try {
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.index(document.getIndexName());
            updateRequest.type(document.getIndexType());
            updateRequest.id(document.getDocId());
            // Unlike upsertRecord there is no fallback source, so an update of a missing document
            // fails per item in the listener rather than here.
            updateRequest.doc(toPartialDocument((Map<String, Object>) document.getDocSource()));
            bulkProcessor.add(updateRequest);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public UpdateResponse updateRecordNow(ESDocument document) {
        try {
            UpdateRequest request = new UpdateRequest(document.getIndexName(), document.getIndexType(), document.getDocId());
            // Passes the map straight to the request without toPartialDocument. Any failure, a bad
            // cast included, is logged and gives null.
            request.doc((Map<String, Object>) document.getDocSource());
            return client().update(request, RequestOptions.DEFAULT);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void deleteRecord(ESDocument document) {
        DeleteRequest deleteRequest = new DeleteRequest();
        deleteRequest.index(document.getIndexName());
        deleteRequest.type(document.getIndexType());
        deleteRequest.id(document.getDocId());
        // Only queued; a missing document comes back as a not-found item result through the
        // listener, not as an exception.
        bulkProcessor.add(deleteRequest);
    }

    @Override
    public void indexTemplate(String filePath) {

    }

    @Override
    public boolean indexTemplate(PutIndexTemplateRequest request) {
        try {
            return client().indices().putTemplate(request, RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            // Only the message is logged, without the stack trace, and the caller sees false.
            logger.log(Level.INFO, "Error While putting template req index : " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean updateTemplateSettings(String templateName, List<String> pattern, Map<String, Object> settings) {
        PutIndexTemplateRequest request = new PutIndexTemplateRequest();
        request.name(templateName);
        request.patterns(pattern);
        // A put-template call replaces any template of that name with exactly these patterns and
        // settings.
        request.settings(settings);
        return indexTemplate(request);
    }

    @Override
    public boolean deleteTemplate(String templateName) {
        try {
            // Uses the low-level client with the name appended to the path. A 404 or other error
            // status throws ResponseException, which is caught and gives false.
            Response response = client().getLowLevelClient().performRequest(new Request("DELETE", "/_template/" + templateName));
            // optBoolean yields false when the body has no acknowledged field.
            return new JSONObject(EntityUtils.toString(response.getEntity())).optBoolean("acknowledged");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while deleting template");
        }
        return false;
    }

    @Override
    public boolean isTemplateExists(String templateName) {
        try {
            // An existing template is found when at least one template comes back.
            return client().indices().getTemplate(new GetIndexTemplatesRequest(templateName), RequestOptions.DEFAULT).getIndexTemplates().size() > 0;
        } catch (ElasticsearchStatusException e) {
            if (e.status() == RestStatus.NOT_FOUND) {
                logger.log(Level.FINE, " Template Not found - {0}", templateName);
                // Statuses other than NOT_FOUND skip this branch and reach the final false without
                // a log entry.
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading template " + templateName + " : " + e.getMessage());
        }
        return false;
    }

    @Override
    public long deleteByQuery(QueryBuilder queryBuilder, String... indices) {
        // Null batch size and rate leave the request's own defaults in place.
        return deleteByQuery(queryBuilder, null, null, indices);
    }

    @Override
    public long deleteByQuery(QueryBuilder queryBuilder, Long batchSize, String requestsPerSecond, String... indices) {
        DeleteByQueryRequest request = new DeleteByQueryRequest(indices);
        request.setQuery(queryBuilder);
        if (batchSize != null) {
            request.setBatchSize(batchSize.intValue());
        }
        // isCreatable rejects null and non-numeric text. For example, "50" throttles to 50.0
        // requests per second, while "abc" or null leaves the request unthrottled by this code.
        if (NumberUtils.isCreatable(requestsPerSecond)) {
            request.setRequestsPerSecond(Float.parseFloat(requestsPerSecond));
        }
        try {
            // Returns only the deleted count; a failed request is thrown.
            return client().deleteByQuery(request, RequestOptions.DEFAULT).getDeleted();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to delete by query : " + e.getMessage(), e);
        }
    }

    @Override
    public JSONObject getIndicesStats(String indexPattern) {
        JSONObject stats = new JSONObject();
        try {
            // Only the store and docs metrics are asked for, over whatever indexPattern expands
            // to, and the sums are read from _all.total.
            Response response = client().getLowLevelClient().performRequest(new Request("GET", "/" + indexPattern + "/_stats/store,docs"));
            JSONObject body = new JSONObject(EntityUtils.toString(response.getEntity()));
            JSONObject total = body.getJSONObject("_all").getJSONObject("total");
            // Keys are added in order, so a failure midway leaves the earlier keys in the object.
            // For example, SIZE_IN_BYTES can be present without DOCS_COUNT, and callers should use
            // opt getters.
            stats.put("SIZE_IN_BYTES", total.getJSONObject("store").getLong("size_in_bytes"));
            stats.put("DOCS_COUNT", total.getJSONObject("docs").getLong("count"));
            stats.put("DOCS_DELETED", total.getJSONObject("docs").getLong("deleted"));
            // The raw body is kept so callers can read per-index figures that are not copied out
            // above.
            stats.put("RESPONSE", body.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while get indices storage size : " + e.getMessage(), e);
        }
        return stats;
    }

    @Override
    public long updateByQuery(QueryBuilder queryBuilder, String script, String[] indices) {
        UpdateByQueryRequest request = new UpdateByQueryRequest(indices);
        request.setQuery(queryBuilder);
        // Version conflicts are counted and skipped instead of aborting, and getUpdated excludes
        // them.
        request.setAbortOnVersionConflict(false);
        // A Script built from one string is an inline script in the default language.
        request.setScript(new Script(script));
        try {
            return client().updateByQuery(request, RequestOptions.DEFAULT).getUpdated();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to update by query : " + e.getMessage(), e);
        }
    }

    @Override
    public boolean refreshIndices(String... indices) {
        try {
            // Any failed shard gives false, while a request that fails outright is thrown.
            return client().indices().refresh(new RefreshRequest(indices), RequestOptions.DEFAULT).getFailedShards() <= 0;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to refresh " + Arrays.toString(indices) + " : " + e.getMessage(), e);
        }
    }

    @Override
    public void waitForCompletion() {
        // This method and the status methods below only forward to the listener chosen in the
        // constructor, so a custom listener class decides what they return.
        listener.waitForCompletion();
    }

    @Override
    public boolean isFailed() {
        return listener.isFailed();
    }

    @Override
    public long getSuccessfulItemsCount() {
        return listener.getSuccessfulItemsCount();
    }

    @Override
    public long failedItemsCount() {
        return listener.getFailedItemsCount();
    }

    @Override
    public String getFailureMessage() {
        return listener.getFailureMessage();
    }

    @Override
    public void reset() {
        listener.reset();
    }

    @Override
    public boolean hasRetryableRequests() {
        return listener.hasRetryableRequests();
    }

    @Override
    public boolean closeIndices(String... indexNames) {
        try {
            // Returns the cluster's acknowledgement; a request error becomes
            // IllegalStateException.
            return client().indices().close(new CloseIndexRequest(indexNames), RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to close " + Arrays.toString(indexNames) + " : " + e.getMessage(), e);
        }
    }

    @Override
    public boolean openIndices(String... indexNames) {
        try {
            return client().indices().open(new OpenIndexRequest(indexNames), RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to open " + Arrays.toString(indexNames) + " : " + e.getMessage(), e);
        }
    }

    @Override
    public HashSet<String> getIndicesForPrefix(String indexPrefix) {
        HashSet<String> resultSet = new HashSet<String>();
        try {
            // The concrete indices of the cluster, as the cluster state lists them.
            Response response = client().getLowLevelClient().performRequest(new Request("GET", "/_cat/indices?h=index&format=json"));
            // With h=index and format=json, each array element is an object holding only the index
            // name.
            JSONArray indices = new JSONArray(EntityUtils.toString(response.getEntity()));
            for (int i = 0; i < indices.length(); i++) {
                String index = indices.getJSONObject(i).getString("index");
                // match on the prefix itself, or on the first "_" segment for indices with fewer than four segments
                if (index.startsWith(indexPrefix) || ((index.split("_").length < 4) && (indexPrefix.split("_")[0].equals(index.split("_")[0])))) {
                    // For prefix "logs_app", "logs_app_2" matches by prefix, and "logs_x" matches
                    // because it has 2 segments and shares the first segment "logs". "logs_a_b_c"
                    // has 4 segments and does not start with the prefix, so it is left out. The
                    // set drops duplicates.
                    resultSet.add(index);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to list indices : " + e.getMessage(), e);
        }
        logger.info("indices for prefix '" + indexPrefix + "' are " + resultSet);
        return resultSet;
    }

    @Override
    public boolean updateIndexMapping(String type, String mapping, String... indexName) {
        try {
            PutMappingRequest request = new PutMappingRequest(indexName);
            request.type(type);
            // The mapping text is parsed as JSON for the given 6.x type. A failure is logged with
            // its stack trace and gives false.
            request.source(mapping, XContentType.JSON);
            return client().indices().putMapping(request, RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating index mapping :  ", e);
        }
        return false;
    }

    @Override
    public boolean reindex(String destIndex, String... sourceIndices) {
        return reindex(null, destIndex, sourceIndices);
    }

    @Override
    public boolean reindex(QueryBuilder queryBuilder, String destIndex, String... sourceIndices) {
        // A null query copies every document from the source indices.
        ReindexRequest request = new ReindexRequest().setSourceIndices(sourceIndices).setDestIndex(destIndex);
        if (queryBuilder != null) {
            request.setSourceQuery(queryBuilder);
        }
        try {
            BulkByScrollResponse response = client().reindex(request, RequestOptions.DEFAULT);
            // Success means the request did not time out and no bulk item failed.
            return !response.isTimedOut() && response.getBulkFailures().size() <= 0;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to reindex into " + destIndex + " : " + e.getMessage(), e);
        }
    }

    @Override
    public boolean reindexData(String sourceIndex, String destinationIndex, DocWriteRequest.OpType opType, boolean abortOnConflict) {
        try {
            ReindexRequest request = new ReindexRequest().setSourceIndices(sourceIndex).setDestIndex(destinationIndex);
            // getLowercase turns, for example, CREATE into "create", so existing destination
            // documents conflict. With abortOnConflict false those conflicts are counted apart
            // from bulk failures, and the method still returns true.
            request.setDestOpType(opType.getLowercase());
            request.setAbortOnVersionConflict(abortOnConflict);
            List<BulkItemResponse.Failure> resp = client().reindex(request, RequestOptions.DEFAULT).getBulkFailures();
            if (resp.size() == 0) {
                return true;
            }
            logger.severe("Bulk failures while reindexing. Failed: " + resp.size());
            return false;
        } catch (Exception e) {
            logger.severe("Exception while reindexing data " + e.getMessage());
            return false;
        }
    }

    @Override
    public FlushResponse flushIndex(String indexName) {
        try {
            // force(true) flushes even when Elasticsearch would consider it unnecessary.
            return client().indices().flush(new FlushRequest(indexName).force(true), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to flush " + indexName + " : " + e.getMessage(), e);
        }
    }

    @Override
    public boolean updateTemplateSettings(PutMappingRequest putMappingRequest) {
        try {
            // Sends the given put-mapping request as is and returns its acknowledgement, despite
            // the method's name.
            return client().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to put mapping : " + e.getMessage(), e);
        }
    }

}
