/*
 * Collects search settings (indices, query, paging, sorting, aggregations, source filters, script
 * field) into one shared SearchSourceBuilder and runs them against Elasticsearch through the
 * transport client from ESHandler. A caller configures the instance with the setters, then calls
 * search() or one of its wrappers, and reads hits, aggregations, scroll id, total hits and timing
 * from fields that the last search filled. In scroll mode search() can loop over several scroll
 * pages and append them, while in plain mode it sends one request. Count helpers send separate
 * size-zero requests, or add a temporary cardinality aggregation. Async variants submit search()
 * to one single-thread executor, so queued searches on an instance run one at a time in submission
 * order.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortMode;
import org.elasticsearch.search.sort.SortOrder;

public class ESDataRetriever implements ESRetriever{

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * One thread per instance, so tasks from the async methods never run at the same time, but
     * they do share this object's fields with the calling thread.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    private String[] indices;
    private QueryBuilder queryBuilder;
    /**
     * A value of -1 marks the size or offset as unset; getSearchRequest then uses maxSize or
     * offset 0.
     */
    private int size = -1;
    private int from = -1;


    /**
     * Upper bound on the page size sent per request; any larger or unset size is replaced by this
     * value.
     */
    private int maxSize = 3000;
    private boolean isScroll =false;
    private String scrollId;
    /**
     * Used as a number of minutes when building scroll keep-alive values in search().
     */
    private long scrollTimeOut = 1;


    private SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    private ArrayList<SearchHit> searchHits = new ArrayList<SearchHit>();
    private Aggregations aggregations;
    /**
     * Running count of hits received across every search() call on this instance; nothing resets
     * it.
     */
    private long itemsScrolled = 0;
    private String scriptFieldName = null;
    private Script script = null;
    private String[] fetchSourceIncludes = null;
    private String[] fetchSourceExcludes = null;
    private IndicesOptions indicesOptions = null;
    private Long tookTimeInMillis = 0l;
    private String nextScrollId;
    /**
     * Total hit count reported by the most recent response, returned by getResultSize() while a
     * scroll is active.
     */
    private long totalHits;

    public ESDataRetriever(String...indices)
    {
        // A null varargs array falls back to the "*" pattern; the no-argument constructor instead
        // leaves indices null.
        if(indices == null)
            this.indices = new String[]{"*"};
        else
            this.indices = indices;
    }

    public ESDataRetriever(){

    }

    @Override
    public void setRange(int from, int size) {
        this.size = size;
        // Stored only; these values are written into the builder when getSearchRequest() runs.
        this.from = from;
    }

    @Override
    public void setRange(int size) {
        this.size = size;
    }

    @Override
    public void setQuery(QueryBuilder query) {
        this.queryBuilder = query;
        // The query is also kept on its own so getResultSize() can count matches without the
        // paging, sorting and aggregations on the builder.
        sourceBuilder.query(query);

    }

    @Override
    public void addAggregation(AggregationBuilder aggrigation) {
        sourceBuilder.aggregation(aggrigation);
    }

    @Override
    public void addAggregation(PipelineAggregationBuilder aggregation) {
        sourceBuilder.aggregation(aggregation);
    }

    @Override
    public void setFields(String[] includeFields, String[] excludeFields) {
        sourceBuilder.fetchSource(includeFields,excludeFields);
    }

    @Override
    public void setSearchTimeout(long seconds) {
        sourceBuilder.timeout(TimeValue.timeValueSeconds(seconds));
    }

    @Override
    public void setScrollTimeOut(long second) {
        this.scrollTimeOut = second;
    }

    @Override
    public void setScrollId(String scrollId) {
        this.scrollId = scrollId;
    }

    @Override
    public void setIsScroll(boolean flag) {
        this.isScroll = flag;
    }

    @Override
    public void addSortField(String fieldName, boolean ascendingOrder) {
        addSortField(fieldName,ascendingOrder,null);
    }

    @Override
    public void addSortField(String fieldName, boolean ascendingOrder, SortMode sortMode) {
        addSortField(fieldName,ascendingOrder,sortMode,null);
    }

    @Override
    public void addSortField(String fieldName, boolean ascendingOrder, SortMode sortMode, String unmappedType) {
        // Several calls add several sort clauses, applied in the order they were added.
        final FieldSortBuilder sort = SortBuilders.fieldSort(fieldName).order(ascendingOrder ? SortOrder.ASC : SortOrder.DESC);
        if(unmappedType != null)
        {
            sort.unmappedType(unmappedType);
        }
        if(sortMode != null)
        {
            sort.sortMode(sortMode);
        }
        this.sourceBuilder.sort(sort);
    }

    @Override
    public void setSearchAfter(Object[] after) {
        sourceBuilder.searchAfter(after);
    }

    @Override
    public void setSearchSourceBuilder(SearchSourceBuilder builder) {
        // Works on a copy of the passed builder with its slice cleared, so replacing the builder
        // object here does not swap the caller's reference.
        sourceBuilder = builder.copyWithNewSlice(null);
    }

    @Override
    public ESDocument getDoc(String indexName, String docId) {
        return getDoc(indexName,docId,null);
    }

    @Override
    public ESDocument getDoc(String indexName, String docId, String docType) {
        try {
            GetRequest getRequest = new GetRequest(indexName);
            getRequest.id(docId);
            if(docType != null)
                getRequest.type(docType);
            // Blocks on the returned future until the get finishes; a missing document gives null,
            // and any failure is logged and also gives null.
            GetResponse response = ESHandler.getClient().get(getRequest).get();
            if (!response.isExists())
                return null;
            else
                return new ESDocument(indexName, response.getType(), docId, response.getSource());

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Get Elastic Search Document error : " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void addScriptField(String scriptName, Script script) {
        // Only one script field is held; a later call replaces the earlier name and script.
        this.scriptFieldName = scriptName;
        this.script = script;
    }

    @Override
    public ESRetriever setIndicesOption(IndicesOptions indicesOptions) {
        this.indicesOptions = indicesOptions;
        return this;
    }

    @Override
    public ESRetriever setIndices(String... indices) {
        this.indices = indices;
        return this;
    }

    @Override
    public void search() throws Exception {
        // A fresh list per call, so results of a previous search are dropped while itemsScrolled
        // keeps growing.
        searchHits = new ArrayList();
        SearchResponse searchResponse;
        do{
            // Once a scroll id is known in scroll mode, the next page is fetched by id and the
            // builder settings are not sent again.
            if(scrollId != null && isScroll) {
                SearchScrollRequest scrollSearch = new SearchScrollRequest(scrollId);
                scrollSearch = scrollSearch.scroll(TimeValue.timeValueMinutes(scrollTimeOut));
                searchResponse = ESHandler.getClient().searchScroll(scrollSearch).actionGet();
            } else {
                final SearchRequest searchRequest = getSearchRequest();
                logger.log(Level.INFO, "ES Execution Query : " + searchRequest.toString());
                if (isScroll) {
                    searchRequest.scroll(new Scroll(TimeValue.timeValueMinutes(scrollTimeOut)));
                }
                searchResponse = ESHandler.getClient().search(searchRequest).actionGet();
            }
            // Recorded before the status check, so it also reflects responses that then lead to an
            // exception.
            totalHits = searchResponse.getHits().getTotalHits();
            if (!searchResponse.isTimedOut() && searchResponse.status() == RestStatus.OK) {
                tookTimeInMillis = searchResponse.getTook().getMillis();
                if(searchResponse.getAggregations() != null) {
                    aggregations = searchResponse.getAggregations();
                }
                SearchHit[] scrollHits = searchResponse.getHits().getHits();
                // An empty page ends the loop at once, which stops a scroll that has run out of
                // data.
                if(scrollHits.length == 0)
                    break;
                itemsScrolled += scrollHits.length;
                if(searchResponse.getScrollId()!=null){
                    scrollId = searchResponse.getScrollId();
                }

                searchHits.addAll(Arrays.asList(scrollHits));


            }
            else{
                // Index health is checked first so a red cluster is reported ahead of the timeout
                // or status reason.
                ClusterHealthStatus indicesHealth = ESHandler.getIndicesHealth(indices);
                if (indicesHealth == ClusterHealthStatus.RED) {
                    throw new Exception("Search is not executed because of Indices health is red : " + Arrays.toString(indices));

                }
                else if (searchResponse.isTimedOut()) {
                    throw new Exception("Search Terminated because of timeout : " + Arrays.toString(indices));

                }
                else if (searchResponse.status() != RestStatus.OK) {
                    throw new Exception("Search Terminated because of RestStatus. Status is: " + searchResponse.status());
                }
            }
        }
        while(isScroll && itemsScrolled < (from + sourceBuilder.size()) && itemsScrolled >= size);
    }

    @Override
    public String getScrollId() {
        return scrollId;
    }

    @Override
    public Aggregations getAggregations() {
        return aggregations;
    }

    @Override
    public ArrayList<SearchHit> getSearchedResults(){
        return searchHits;
    }


    @Override
    public long getTotalSourceSize() {
        try{
            // Counts every document in the configured indices with match_all and size zero,
            // ignoring the query set on this instance; failures are logged and give 0.
            SearchSourceBuilder builder = new SearchSourceBuilder().size(0).query(QueryBuilders.matchAllQuery());
            SearchRequest searchRequest = new SearchRequest(indices);
            searchRequest.source(builder);
            SearchResponse server = ESHandler.getClient().search(searchRequest).actionGet();
            SearchHits resultHits = server.getHits();
            return resultHits.getTotalHits();
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error while getting Query Result size : " + e.getMessage(), e);
            return 0;
        }
    }

    @Override
    public ArrayList<SearchHit> searchAndRetrieve() throws Exception {
        this.search();
        // Returns the list object held by the field, so a later search() replaces what this
        // instance holds but not the list already returned.
        return searchHits;
    }

    @Override
    public ArrayList<Map<String, Object>> searchAndRetrieveAsList() {
        // Converts the hits of the last search only; no request is sent here.
        ArrayList<Map<String,Object>> result = new ArrayList<Map<String, Object>>();
        for(SearchHit hit : searchHits)
            result.add(hit.getSourceAsMap());
        return result;
    }
    @Override
    public SearchSourceBuilder getSearchSourceBuilder(){
        return sourceBuilder;
    }
    private SearchRequest getSearchRequest(){
        // The local copy lets the cap apply to this request while the configured size field stays
        // unchanged.
        int size = this.size;
        if(!isScroll) {
            if(sourceBuilder.searchAfter() != null){
                // Search-after paging is driven by sort values, so the offset is set back to zero
                // and that zero stays in the from field.
                from = 0;
            }
            if(from == -1)
                from=0;
            // Unset or too large sizes are capped, so setRange(0, 5000) sends size 3000 and
            // setRange(-1) also sends 3000.
            if(this.size == -1 || this.size > maxSize)
                size = maxSize;
            this.sourceBuilder.from(from);
            this.sourceBuilder.size(size);
        }
        else
        {
            // In scroll mode only the page size is set; from is left as it is on the builder.
            if(this.size == -1 || this.size > maxSize)
                size = maxSize;
            this.sourceBuilder.size(size);

        }
        SearchRequest searchRequest = new SearchRequest(indices);

        if(scriptFieldName != null){
            this.sourceBuilder.scriptField(scriptFieldName, script);
        }
        if(fetchSourceIncludes != null){
            this.sourceBuilder.fetchSource(fetchSourceIncludes, fetchSourceIncludes);
        }
        searchRequest.source(this.sourceBuilder);

        // Options are only applied when set, otherwise the request keeps the client's default
        // index handling.
        if(indicesOptions != null)
            searchRequest.indicesOptions(indicesOptions);

        return searchRequest;
    }
    @Override
    public long getResultSize() {
        long resultSize = 0;
        try {
        // While a scroll is active the total from the last response is reused instead of sending a
        // new count request.
        if(scrollId != null && isScroll)
        {
            return totalHits;
        }
        // A size-zero request returns only the hit total; a query that was never set is passed as
        // null here.
        SearchSourceBuilder builder = new SearchSourceBuilder().size(0).query(queryBuilder);
        SearchRequest searchRequest = new SearchRequest(indices);
        searchRequest.source(builder);

            SearchResponse server = ESHandler.getClient().search(searchRequest).actionGet();
            SearchHits resultHits = server.getHits();
            resultSize = resultHits.getTotalHits();

        } catch (Exception  e) {
            logger.log(Level.INFO, "Error while getting Query Result size : " + e.getMessage(), e);
        }
        return resultSize;
    }

    @Override
    public long getAggregationResultSize(Map<String,ValueType> fields){
        return getAggregationResultSize(fields,null);
    }

    @Override
    public long getAggregationResultSize(Map<String,ValueType> fields, TimeZone timeZone) {
        // Converts the raw offset from milliseconds to minutes, ignoring daylight saving; an
        // offset of 19,800,000 ms gives 330 minutes.
        int offSet = timeZone != null ? timeZone.getRawOffset() / 60000 : 0;
        // Snapshot taken before the temporary aggregation is added, and restored after the search
        // so that aggregation does not stay on this retriever.
        SearchSourceBuilder searchSourceBuilder = sourceBuilder.copyWithNewSlice(null);
        AggregatorFactories.Builder builders = searchSourceBuilder.aggregations();
        boolean isCountAggAvail = false;
        if(builders != null && builders.count() > 0){
            Collection<AggregationBuilder> aggregationBuilders = builders.getAggregatorFactories();
            for(AggregationBuilder builder: aggregationBuilders){
                // An aggregation already named this way, compared without case, is reused and no
                // new one is built.
                if(builder.getName().equalsIgnoreCase("RESULT_COUNT")){
                    isCountAggAvail = true;
                    break;
                }
            }
        }

        // Counts distinct combinations of the given field values through a cardinality script
        if(!isCountAggAvail) {
            CardinalityAggregationBuilder builder = new CardinalityAggregationBuilder("RESULT_COUNT", ValueType.LONG);
            StringBuilder scriptCode = new StringBuilder("[");
            Object[] keys = fields.keySet().toArray();
            for(int i=0; i< keys.length; i++)
            {
                String key = keys[i].toString();

                if(fields.get(key) != null && fields.get(key).isA(ValueType.DATE)) {
                    // Date fields are shifted by the offset and cut to a calendar day, so two
                    // values on the same local day count once.
                    scriptCode.append("(doc['").append(key).append("'].date.plusMinutes(").append(offSet).append(").toLocalDate())");
                }
                else{
                    scriptCode.append("doc['").append(key).append("'].value");
                }
                if(i < keys.length-1) {
                    // Values are joined with a space, so fields a (a date) and b with offset 330
                    // give [(doc['a'].date.plusMinutes(330).toLocalDate())+' '+doc['b'].value];
                    // the key order comes from the map's key set.
                    scriptCode.append("+' '+");
                }
            }
            scriptCode.append("]");
            builder.script(new Script(scriptCode.toString()));
            this.addAggregation(builder);
        }
        try {
            // This runs a full search, so hits, scroll id and totals on this instance are replaced
            // as a side effect; a failure is only logged.
            search();
        } catch (Exception e) {
        logger.log(Level.INFO, "Error while search data in ES : " + e.getMessage(), e);
        }

        setSearchSourceBuilder(searchSourceBuilder);
        if(aggregations != null){
        final Cardinality result = aggregations.get("RESULT_COUNT");
        // Cardinality values are approximate counts of the distinct combinations built by the
        // script.
        return result.getValue();
        }
        return 0;
    }

    @Override
    public Long getTookTimeInMillis() {
        return tookTimeInMillis;
    }

    @Override
    public void setTookTimeInMillis(Long tookTimeInMillis) {
        this.tookTimeInMillis  = tookTimeInMillis;
    }
    @Override
    public void setHighlighter(HighlightBuilder highlightBuilder) {
        this.sourceBuilder.highlighter(highlightBuilder);
    }

    @Override
    public Future<ArrayList<SearchHit>> searchAndRetrieveAsync(){
        Callable<ArrayList<SearchHit>> task = new Callable<ArrayList<SearchHit>>() {
            @Override
            public ArrayList<SearchHit> call() throws Exception {
                // Runs on the executor thread and then reads the searchHits field, which that
                // search has just replaced.
                ESDataRetriever.this.search();
                return searchHits;
            }
        };
        final Future<ArrayList<SearchHit>> future = executorService.submit(task);
        return future;
    }

    @Override
    public Future<ESRetriever> searchAsync(){
        ESRetriever thisRetriever = this;
        Callable<ESRetriever> task = new Callable<ESRetriever>() {
            @Override
            public ESRetriever call() throws Exception {
                // Returns this same instance, so the caller reads results through its getters once
                // the future completes.
                thisRetriever.search();
                return thisRetriever;
            }
        };
        final Future<ESRetriever> future = executorService.submit(task);
        return future;
    }

    @Override
    public void clearScroll(String scrollId)
    {
        try
        {
            ClearScrollRequest request = ESHandler.getClient().prepareClearScroll().request();
            request.addScrollId(scrollId);
            // The future returned by the client is not waited on, so this method can return before
            // the scroll is released, and only errors thrown while sending are logged.
            ESHandler.getClient().clearScroll(request);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Error while clearing scroll in ES : " + e.getMessage(), e);
        }

    }

}
