/*
 * Wraps an Elasticsearch transport client, fetched from ESHandler.getClient() on each call, for
 * index administration and document writes. Document writes from indexRecord, upsertRecord,
 * updateRecord and deleteRecord are only queued on a BulkProcessor built in init from ESUtils
 * settings. That processor reports each bulk to the BulkProcessListener, and the status methods
 * near the end read their results from that listener. Admin calls (indices, templates, mappings,
 * health, stats, reindex, by-query) are sent directly and block on actionGet or get. A constructor
 * runs init before any bulk method can be used; destroy or awaitDestroy closes the processor,
 * after which it no longer accepts requests.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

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
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequestBuilder;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.close.CloseIndexRequest;
import org.elasticsearch.action.admin.indices.close.CloseIndexResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequest;
import org.elasticsearch.action.admin.indices.open.OpenIndexResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesRequest;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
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
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.elasticsearch.index.reindex.ReindexAction;
import org.elasticsearch.index.reindex.ReindexRequestBuilder;
import org.elasticsearch.index.reindex.UpdateByQueryAction;
import org.elasticsearch.index.reindex.UpdateByQueryRequestBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.json.JSONObject;

/**
 * One instance owns one BulkProcessor and one listener, so the outcome counters seen through it
 * cover only the requests queued through this instance.
 */
public class ESDataIndexer implements ESIndexer {

    /**
     * Looked up by the shared name "ESLogger", so its level and handlers are whatever the logging
     * configuration sets for that name.
     */
    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Stays null until init runs; flush guards against that, but the queueing methods call it
     * directly.
     */
    private BulkProcessor bulkProcessor = null;
    /**
     * Passed to the BulkProcessor as its callback and queried by waitForCompletion, isFailed, the
     * item counters, getFailureMessage, reset and hasRetryableRequests.
     */
    private BulkProcessListener listener;

    private static final long SCROLL_TIME_VALUE = 60000;
    private static final int MAX_SEARCH_HITS = 10000;


    /**
     * The custom listener class must have a public constructor taking a String and must be a
     * BulkProcessListener. If loading it fails, the error is logged and the default listener is used.
     */
    public ESDataIndexer(String listenerName) {
        // A blank or absent property selects the default listener; otherwise the value is taken as
        // a fully qualified class name.
        String customListener = ESUtils.getESProperty("custom.bulkprocesslistener");

        if(StringUtils.isNotBlank(customListener)) {

            try {

                // Needs a public one-argument String constructor; a class that is not a
                // BulkProcessListener fails at the cast, and that exception also falls into the
                // catch.
                Constructor indexerClass = Class.forName(customListener).getConstructor(String.class);
                listener = (BulkProcessListener) indexerClass.newInstance(listenerName);
            } catch (Exception e) {
                logger.log(Level.INFO,"Error while initialize log indexer : ",e);
                listener = new BulkProcessListener(listenerName);
            }
        } else {
            listener = new BulkProcessListener(listenerName);
        }
        // init must come after the listener is set, because the builder registers the listener
        // when the processor is built.
        init();
    }

    public ESDataIndexer() {
        // Uses the fixed name "DefaultListener" in place of a caller-supplied one.
        listener = new BulkProcessListener("DefaultListener");
        init();
    }

    @Override
    public void init() {
        logger.info("Init BulkProcessor");

        // All four keys must be present, since unboxing a missing value into an int throws
        // NullPointerException.
        Map<String, Integer> settings = ESUtils.getBulkProcessorSettings();

        int bulkActions = settings.get("bulk_actions");
        int bulkSize = settings.get("bulk_size");
        int flushInterval = settings.get("flush_interval");
        int concurrentRequest = settings.get("concurrent_request");

        // A bulk is sent when the first threshold is hit: bulk_actions requests, bulk_size
        // megabytes, or flush_interval seconds. For example, 1000 / 5 / 10 sends after 1000 queued
        // requests, 5 MB of data, or 10 seconds. With noBackoff, a rejected bulk is not retried by
        // the processor, and its failure reaches the listener.
        bulkProcessor = BulkProcessor.builder(ESHandler.getClient(), listener)
                .setBulkActions(bulkActions)
                .setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.MB))
                .setFlushInterval(TimeValue.timeValueSeconds(flushInterval))
                .setConcurrentRequests(concurrentRequest)
                .setBackoffPolicy(BackoffPolicy.noBackoff())
                .build();

        logger.info("created bulkProcessor with bulk count: " + bulkActions + ", bulk size: " + bulkSize +", flush interval: " + flushInterval + " and concurrent_request: " + concurrentRequest);
        // Runs on every init call, so each constructed indexer starts the recovery polling again.
        ESRecoveryHandler.startPollingESForRecoveryStatus();
    }

    @Override
    public void destroy() {
        logger.info("Stopping BulkProcessor");
        // close does not wait for bulks already in flight; awaitDestroy waits up to its timeout.
        bulkProcessor.close();
    }

    @Override
    public void awaitDestroy(long timeoutMillis) throws InterruptedException {
        logger.info("Stopping BulkProcessor after " + timeoutMillis);
        // The boolean from awaitClose, which tells whether all bulks finished in time, is ignored.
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
        // Without createIfNotExists the create request is sent even for an existing index, and the
        // error from actionGet propagates to the caller.
        if(createIfNotExists && isIndexExists(indexName)) {
                logger.log(Level.INFO, "Index Already Exists : ", indexName);
                return true;
        }

        CreateIndexRequest indexRequest = new CreateIndexRequest(indexName);
        // A null indexSettings keeps cluster defaults. Otherwise replicas and shards each fall
        // back to 1, so {"number_of_shards":3} gives 3 shards and 1 replica, and max_terms_count
        // is set only when its key is present.
        Settings settings = Settings.EMPTY;
        if (indexSettings != null) {
            Settings.Builder builder = Settings.builder();
            builder.put("index.number_of_replicas", indexSettings.optInt("number_of_replicas",1));
            builder.put("index.number_of_shards", indexSettings.optInt("number_of_shards",1));
            if (indexSettings.has("max_terms_count")) {
                builder.put("index.max_terms_count", indexSettings.getInt("max_terms_count"));
            }
            settings = builder.build();
        }

        indexRequest.settings(settings);

        ActionFuture<CreateIndexResponse> response =  ESHandler.getClient().admin().indices().create(indexRequest);
        // Blocks until the cluster answers and returns only the acknowledgement flag.
        return response.actionGet().isAcknowledged();
    }

    @Override
    public boolean deleteIndices(String... indices) {
        // Stays false when the request fails for any reason other than a missing index.
        boolean ack = false;
        try {
            logger.log(Level.INFO, "Deleting index : " + Arrays.toString(indices));
            DeleteIndexRequest request = new DeleteIndexRequest(indices);
            ActionFuture<DeleteIndexResponse> response = ESHandler.getClient().admin().indices().delete(request);
            ack = response.actionGet().isAcknowledged();
        } catch(Exception e) {
           // A missing index counts as already deleted, so deleting twice still returns true;
           // every other exception is logged and yields false.
           if( e.getMessage().contains("no such index")) {
               return true;
           }
           logger.severe("Exception while removing the indices "+e.getMessage());
        }
        return ack;
    }


    @Override
    public boolean isIndexExists(String... indexNames) {

        // Blocks on the cluster and returns the response's exists flag for the given names.
        IndicesExistsRequest request = new IndicesExistsRequest();
        request.indices(indexNames);
        ActionFuture<IndicesExistsResponse> response = ESHandler.getClient().admin().indices().exists(request);
        return response.actionGet().isExists();
    }

    @Override
    public ClusterHealthStatus getIndicesHealth(String... indexNames) {
        return getIndicesHealth(null, indexNames);
    }


    @Override
    public ClusterHealthStatus getIndicesHealth(ClusterHealthStatus status, String... indexNames) {

        // A null array means no index filter, so health is reported for the whole cluster.
        ClusterHealthRequestBuilder builder;
        if (indexNames != null) {
            builder = ESHandler.getClient().admin().cluster().prepareHealth(indexNames);
        } else {
            builder = ESHandler.getClient().admin().cluster().prepareHealth();
        }
        // Waiting for RED is met by every status, so without a status argument the call returns
        // the current health at once. With GREEN it blocks until green or until the timeout.
        builder = (status != null) ? builder.setWaitForStatus(status) : builder.setWaitForStatus(ClusterHealthStatus.RED);
        // If the timeout passes first, the status current at that moment is returned; the
        // timed-out flag is not checked.
        ClusterHealthResponse response = builder.setTimeout(TimeValue.timeValueSeconds(ESUtils.timeoutInSeconds)).get();
        return response.getStatus();
    }

    @Override
    public List<String> getIndices(String... indices) {
        GetIndexRequest request = new GetIndexRequest();
        request.indices(indices);
        ActionFuture<GetIndexResponse> response = ESHandler.getClient().admin().indices().getIndex(request);
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from the
        // result.
        return Arrays.asList(response.actionGet().indices());
    }

    @Override
    public ClusterHealthStatus getClusterHealth() {
        // A single null is passed as the whole varargs array, so indexNames is null and the whole
        // cluster is checked.
        return getIndicesHealth(null);
    }

    @Override
    public void indexRecord(ESDocument document) {

        // Only queued; the send happens when a threshold in init is reached, and any failure is
        // reported through the listener, not thrown here.
        IndexRequest indexRequest = new IndexRequest().index(document.getIndexName())
                .type(document.getIndexType()).id(document.getDocId())
                .source(document.getDocSource());

        bulkProcessor.add(indexRequest);
    }


    @Override
    public void indexRecord(DocWriteRequest req) {
        // Accepts any index, update or delete request and queues it unchanged.
        bulkProcessor.add(req);
    }


    @Override
    public void upsertRecord(ESDocument indexDocument, ESDocument updateDocument) {
        try {
            // Built from indexDocument's map form and attached as the upsert source, which is
            // written only when the target document does not exist yet.
            IndexRequest indexRequest = new IndexRequest();
            indexRequest.index(indexDocument.getIndexName());
            indexRequest.type(indexDocument.getIndexType());
            indexRequest.id(indexDocument.getDocId());
            indexRequest.source(indexDocument.getDocSourceAsMap());


            // The target index, type and id come from updateDocument, not from indexDocument.
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.index(updateDocument.getIndexName());
            updateRequest.type(updateDocument.getIndexType());
            updateRequest.id(updateDocument.getDocId());


            // getDocSource must return a Map, or the cast throws ClassCastException; that is
            // caught below and nothing is queued.
            Map<String, Object> fields = (Map<String, Object>) updateDocument.getDocSource();
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

            // Each entry becomes a top-level field of the partial document. For example,
            // {"status":"done"} gives {"status":"done"}, which is merged into the existing
            // document and leaves its other fields as they are.
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                builder = builder.field(entry.getKey(), entry.getValue());
            }
            builder = builder.endObject();
            updateRequest.doc(builder);
            updateRequest.upsert(indexRequest);

            bulkProcessor.add(updateRequest);
        } catch (Exception ex) {
            // Build errors are only logged at INFO, so the caller is not told that the request was
            // dropped.
            logger.log(Level.INFO, ex.getMessage(),ex);
        }
    }

    @Override
    public String indexSingleRecord(ESDocument document) {
        try {
            // Sent directly, bypassing the BulkProcessor, so the result is known before the method
            // returns.
            IndexRequest indexRequest = new IndexRequest().index(document.getIndexName())
                    .type(document.getIndexType()).id(document.getDocId())
                    .source(document.getDocSource());

            if(indexRequest == null) {
                return null;
            }
            ActionFuture<IndexResponse> response = ESHandler.getClient().index(indexRequest);
            // Returns the id stored by the cluster, which is the generated one when the document
            // supplied no id; any exception gives null.
            return response.actionGet().getId();
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while indexing document : ", e);
        }
        return null;
    }

    @Override
    public void updateRecord(ESDocument document) {
        try {
            // Same partial-merge doc as upsertRecord but without an upsert, so a missing target
            // document fails on the cluster and that failure is reported through the listener.
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.index(document.getIndexName());
            updateRequest.type(document.getIndexType());
            updateRequest.id(document.getDocId());

            Map<String, Object> fields = (Map<String, Object>) document.getDocSource();
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                builder = builder.field(entry.getKey(), entry.getValue());
            }
            builder = builder.endObject();
            updateRequest.doc(builder);

            bulkProcessor.add(updateRequest);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
    }

    @Override
    public UpdateResponse updateRecordNow(ESDocument document) {
        try {
            // Sent directly and synchronously, with the source passed to setDoc as given; any
            // exception is logged and null is returned.
            return ESHandler.getClient().prepareUpdate(document.getIndexName(), document.getIndexType(), document.getDocId()).setDoc(document.getDocSource()).get();

        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void deleteRecord(ESDocument document) {

        // Queued like the other bulk writes; deleting a document that does not exist is reported
        // in the bulk response, not thrown here.
        DeleteRequest deleteRequest = new DeleteRequest();
        deleteRequest.index(document.getIndexName());
        deleteRequest.type(document.getIndexType());
        deleteRequest.id(document.getDocId());

        bulkProcessor.add(deleteRequest);

    }


    @Override
    public void indexTemplate(String filePath) {

    }

    @Override
    public boolean indexTemplate(PutIndexTemplateRequest request) {
        try {
            // Blocks on get; any exception, including interruption or a cluster rejection, is
            // logged and gives false.
            PutIndexTemplateResponse response = ESHandler.getClient().admin().indices().execute(PutIndexTemplateAction.INSTANCE, request).get();
            return response.isAcknowledged();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error While putting template req index : " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean updateTemplateSettings(String templateName, List<String> pattern, Map<String, Object> settings) {
        // Overwrites any template with the same name, since a put-template request replaces it.
        PutIndexTemplateRequest request = new PutIndexTemplateRequest();
        request.name(templateName);

        // The patterns are joined with commas into one template string, so ["logs-*","metrics-*"]
        // becomes "logs-*,metrics-*". An empty list makes the substring end -1, which throws
        // StringIndexOutOfBoundsException.
        StringBuilder patternBuilder = new StringBuilder();

        for (String indexPattern : pattern) {
            patternBuilder.append(indexPattern).append(",");
        }
        // drop the trailing comma
        request.template(patternBuilder.substring(0, patternBuilder.length() - 1));
        request.settings(settings);
        return indexTemplate(request);

    }

    @Override
    public boolean deleteTemplate(String templateName) {
        try {
            // Any exception, including a template that does not exist, is logged without its cause
            // and gives false.
            DeleteIndexTemplateRequest request = new DeleteIndexTemplateRequest(templateName);
            DeleteIndexTemplateResponse response = ESHandler.getClient().admin().indices().deleteTemplate(request).get();
            return response.isAcknowledged();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while deleting template");
        }
        return false;
    }

    @Override
    public boolean isTemplateExists(String templateName) {
        try {
            GetIndexTemplatesRequest request = new GetIndexTemplatesRequest(new String[]{templateName});
            ActionFuture<GetIndexTemplatesResponse> response = ESHandler.getClient().admin().indices().getTemplates(request);
            // True only when at least one template is returned for the name.
            return response.actionGet().getIndexTemplates().size() > 0;
        } catch (ElasticsearchStatusException e) {
            // A NOT_FOUND status gives false; other status exceptions also reach the final false,
            // and exceptions of any other type propagate.
            if (e.status() == RestStatus.NOT_FOUND) {
                logger.log(Level.FINE," Template Not found - ", templateName);
                return false;
            }
        }
        return false;
    }



    @Override
    public long deleteByQuery(QueryBuilder queryBuilder, String ...indices) {
        // Blocks until the delete-by-query finishes and returns the number of documents deleted.
        DeleteByQueryRequestBuilder request = DeleteByQueryAction.INSTANCE.newRequestBuilder(ESHandler.getClient())
                .filter(queryBuilder).source(indices);
        return request.get().getDeleted();
    }

    @Override
    public long deleteByQuery(QueryBuilder queryBuilder, Long batchSize, String requestsPerSecond, String... indices) {
        DeleteByQueryRequestBuilder request = DeleteByQueryAction.INSTANCE.newRequestBuilder(ESHandler.getClient())
                .filter(queryBuilder).source(indices);
        // batchSize sets the size of each scroll batch that the delete-by-query reads, not a limit
        // on the total deleted.
        if (batchSize != null) {
            request.source().setSize(batchSize.intValue());
        }
        // Throttling is applied only when the text parses as a number, so "500" gives 500.0
        // requests per second, while null or "abc" leaves the default throttle.
        if (NumberUtils.isCreatable(requestsPerSecond)) {
            request.setRequestsPerSecond(Float.parseFloat(requestsPerSecond));
        }
        return request.get().getDeleted();
    }

    @Override
    public JSONObject getIndicesStats(String indexPattern) {
        JSONObject stats = new JSONObject();
        try {
            IndicesStatsRequest request = new IndicesStatsRequest();
            request.indices(indexPattern);
            // store(true) is needed for the store section to be filled before getSizeInBytes is
            // read.
            IndicesStatsResponse response = ESHandler.getClient().admin().indices().stats(request.store(true)).get();
            stats.put("SIZE_IN_BYTES", response.getTotal().store.getSizeInBytes());
            stats.put("DOCS_COUNT", response.getTotal().docs.getCount());
            stats.put("DOCS_DELETED", response.getTotal().docs.getDeleted());
            stats.put("RESPONSE", response.toString());
        } catch (Exception e) {
            // On an error the object is returned holding only the keys added before the failure,
            // possibly none.
            logger.log(Level.INFO,"Error while get indices storage size : "+e.getMessage(), e);
        }
        return stats;
    }

    @Override
    public long updateByQuery(QueryBuilder queryBuilder, String script, String[] indices) {
        // With abortOnVersionConflict false, documents changed during the run are skipped and the
        // run continues; only the count of updated documents is returned.
        UpdateByQueryRequestBuilder request = UpdateByQueryAction.INSTANCE.newRequestBuilder(ESHandler.getClient())
                .filter(queryBuilder).source(indices).abortOnVersionConflict(false);
        // The string is used as the script source with the default language.
        request.script(new Script(script));
        return request.get().getUpdated();
    }

    @Override
    public boolean refreshIndices(String... indices) {
        RefreshRequest request = new RefreshRequest(indices);
        ActionFuture<RefreshResponse> response = ESHandler.getClient().admin().indices().refresh(request);
        // True when no shard failed to refresh, even if some shards were not reached.
        return response.actionGet().getFailedShards() <= 0;
    }

    /**
     * Read from the listener, so the values come from its bulk callbacks.
     */
    @Override
    public void waitForCompletion() {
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
        // Clears the listener's state, so later counts start over.
        listener.reset();
    }

    @Override
    public boolean hasRetryableRequests() {
        return listener.hasRetryableRequests();
    }

    @Override
    public boolean closeIndices(String... indexNames) {
        // Blocks for the acknowledgement; a closed index cannot be read or written until
        // openIndices reopens it.
        Client client = ESHandler.getClient();
        ActionFuture<CloseIndexResponse> response = client.admin().indices().close(new CloseIndexRequest(indexNames));
        return response.actionGet().isAcknowledged();
    }

    @Override
    public boolean openIndices(String... indexNames) {
        Client client = ESHandler.getClient();
        ActionFuture<OpenIndexResponse> response = client.admin().indices().open(new OpenIndexRequest(indexNames));
        return response.actionGet().isAcknowledged();

    }

    @Override
    public HashSet<String> getIndicesForPrefix(String indexPrefix) {

        Client client = ESHandler.getClient();
        // Reads the whole cluster state just to list the concrete index names.
        String[] indices = client.admin().cluster().prepareState().execute().actionGet().getState().getMetaData().getConcreteAllIndices();

        // A HashSet drops duplicates and keeps no order.
        HashSet<String> resultSet = new HashSet<String>();

        // For example, prefix "app_logs" matches "app_logs_x" by prefix and "app_metrics_x"
        // because it has three segments with first segment "app", but not "app_a_b_c", which has
        // four segments.
        for (String index : indices) {

            // match on the prefix itself, or on the first "_" segment for indices with fewer than four segments
            if (index.startsWith(indexPrefix) || ((index.split("_").length < 4) && (indexPrefix.split("_")[0].equals(index.split("_")[0])))) {
                resultSet.add(index);
            }
        }
        logger.info("indices for prefix '" + indexPrefix + "' are " + resultSet);
        return resultSet;
    }


    @Override
    public boolean updateIndexMapping(String type,String mapping,String ...indexName) {
        try {
            // The mapping is parsed as JSON for the given type; any exception is logged at SEVERE
            // and gives false.
            PutMappingRequest request = new PutMappingRequest(indexName);
            request.type(type);
            request.source(mapping, XContentType.JSON);
            PutMappingResponse response = ESHandler.getClient().admin().indices().putMapping(request).actionGet();
            return response.isAcknowledged();
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while updating index mapping :  ",e);
        }
        return false;

    }

    @Override
    public boolean reindex(String destIndex, String... sourceIndices) {
        // Success means not timed out and no bulk failures; search failures are not checked, and
        // exceptions propagate.
        BulkByScrollResponse response = new ReindexRequestBuilder(ESHandler.getClient(), ReindexAction.INSTANCE).source(sourceIndices)
                .destination(destIndex).get();
        return !response.isTimedOut() && response.getBulkFailures().size() <= 0;
    }

    @Override
    public boolean reindex(QueryBuilder queryBuilder, String destIndex, String... sourceIndices) {
        // Same as the unfiltered reindex, but only documents that match the query are copied.
        BulkByScrollResponse response = new ReindexRequestBuilder(ESHandler.getClient(), ReindexAction.INSTANCE).source(sourceIndices).filter(queryBuilder)
                .destination(destIndex).get();
        return !response.isTimedOut() && response.getBulkFailures().size() <= 0;
    }

    @Override
    public boolean reindexData(String sourceIndex, String destinationIndex, DocWriteRequest.OpType opType, boolean abortOnConflict) {

        try
        {
            // With opType CREATE, documents already in the destination conflict. When
            // abortOnConflict is false, those are counted as version conflicts, not bulk failures,
            // so the method can still return true.
            ReindexRequestBuilder builder = ReindexAction.INSTANCE.newRequestBuilder(ESHandler.getClient()).source(sourceIndex).destination(destinationIndex);
            builder.destination().setOpType(opType);
            builder.abortOnVersionConflict(abortOnConflict);
            List<BulkItemResponse.Failure> resp = builder.get().getBulkFailures();
            if(resp.size()==0)
            {
                return true;
            }
            else
            {
                logger.severe("Bulk failures while reindexing. Failed: "+resp.size());
                return false;
            }
        }catch(Exception e)
        {
            logger.severe("Exception while reindexing data "+e.getMessage());
            return false;
        }
    }

    @Override
    public FlushResponse flushIndex(String indexName) {
        // force(true) flushes even when the cluster would judge it unneeded; the call blocks and
        // exceptions propagate.
        FlushResponse response = ESHandler.getClient().admin().indices().flush(new FlushRequest(indexName).force(true)).actionGet();
        return response;
    }

    @Override
    public boolean updateTemplateSettings(PutMappingRequest putMappingRequest) {

        // Sends a put-mapping request despite the method name; it blocks and returns only the
        // acknowledgement, and exceptions propagate.
        AcknowledgedResponse response = ESHandler.getClient().admin().indices().putMapping(putMappingRequest).actionGet();
        return response.isAcknowledged();
    }

}
