/*
 * Builds an Elasticsearch search from state that the setters pile up (query, sorts, aggregations,
 * fields, range, scroll settings). It runs the search through the client from ESHandler and keeps
 * the hits, aggregations, took time and total hit count in fields that the getters read
 * afterwards. Configure the retriever first, then call search or one of its variants, then read
 * the results. A failed search is retried in two cases: the size is cut by 30% when the response
 * entity is too long, and a retry client is used for exceptions that ESUtils counts as retryable.
 * The async variants run the same search on this instance's single worker thread, so they share
 * and overwrite the same result fields.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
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

/**
 * ES Retriever to retrieve data from ES for the configured indices
 * using the configured query
 * OR
 * a search source configured using {@link #setSearchSourceBuilder(SearchSourceBuilder)}
 */
public class ESDataRetriever implements ESRetriever
{

    /**
     * Tasks from both async methods queue on this one thread, so searches submitted to the same
     * retriever run one after another in submission order.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    private static Logger logger=Logger.getLogger("ESLogger");
    /**
     * Indices to be searched
     */
    private String[] indices;

    /**
     * Query to be scrolled
     */
    private QueryBuilder queryBuilder;

    /**
     * Query Result size
     */
    private int size = -1;

    /**
     * Query result from index
     */
    private int from = -1;

    /**
     * Query max result size. Should be less than configured one;
     */
    private int maxSize = 3000;


    /**
     * When true, the first search asks for a scroll kept alive for scrollTimeOut minutes. Later
     * searches that find a stored scrollId continue that scroll instead of sending a new query.
     */
    private boolean isScroll;

    /**
     * ES Results scroll id
     */
    private String scrollId;

    /**
     * ES scroll timeout
     */
    private long scrollTimeOut = 1;

    /**
     * Search content
     */
    private SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

    /**
     * Search results
     */
    private ArrayList<SearchHit> searchHits = new ArrayList<>();


    /**
     * Search Aggregation
     */
    private Aggregations aggregations;

    /**
     * Query items scrolled
     */
    private long itemsScrolled = 0;

    /**
     * Set by addScriptField and added to the source builder in getSearchRequest. A later
     * addScriptField call replaces both the name and the script.
     */
    private String scriptFieldName = null;

    private Script script = null;

    /**
     * When non-null, getSearchRequest reapplies these includes, together with the excludes below,
     * on every request it builds.
     */
    private String[] fetchSourceIncludes = null;

    private String[] fetchSourceExcludes = null;

    /**
     * Took time of the last successful response; replaced on each successful page.
     */
    private Long tookTimeInMillis=0L;

    /**
     * Null leaves the request with the client's default index options.
     */
    private IndicesOptions indicesOptions;

    /**
     * The size must be above this value for another "entity content is too long" retry; at or
     * below it the exception is rethrown.
     */
    private static final int MIN_RETRIEVER_SIZE = 3;
    /**
     * Each such retry removes this share of the size, truncated to an int.
     */
    private static final int REDUCER_SIZE_IN_PERCENT = 30;
    /**
     * Marks a size that was never set; getSearchRequest swaps it for maxSize.
     */
    private static final int MAX_RETRIEVER_SIZE_DEFAULT = -1;

    /**
     * Total hit count from the last successful response; getResultSize returns it while a scroll
     * is active.
     */
    private long totalHits;

    /**
     *
     * @param indices specified indices to be searched
     */
    public ESDataRetriever(String... indices)
    {
        // Null or no indices becomes the wildcard "*", which searches every index the client can
        // see.
        if(null == indices || indices.length == 0)
        {
            this.indices = new String[] {"*"};
        }
        else
        {
            this.indices = indices;
        }
    }

    /**
     * Leaves indices null until setIndices is called.
     */
    public ESDataRetriever()
    {
    }

    /**
     * These values only take effect when getSearchRequest builds the next request; -1 in either
     * means unset.
     */
    @Override
    public void setRange(int from, int size)
    {
        this.size = size;
        this.from = from;
    }

    @Override
    public void setRange(int size)
    {
        this.size = size;
    }

    /**
     * The query is kept in two places: the field is used by the count in getResultSize, and the
     * builder is used for the search. A later setSearchSourceBuilder replaces the builder but not
     * this field.
     */
    @Override
    public void setQuery(QueryBuilder query)
    {
        this.queryBuilder = query;
        sourceBuilder.query(query);
    }

    /**
     * Aggregations accumulate on the current builder until it is replaced.
     */
    @Override
    public void addAggregation(AggregationBuilder aggrigation)
    {
        sourceBuilder.aggregation(aggrigation);
    }

    @Override
    public void addAggregation(PipelineAggregationBuilder aggregation)
    {
        sourceBuilder.aggregation(aggregation);
    }

    @Override
    public void setFields(String[] includes, String[] excludes)
    {
        sourceBuilder.fetchSource(includes, excludes);
    }

    /**
     * Server-side time limit for each search. A timed-out response makes searchWithRetry throw.
     */
    @Override
    public void setSearchTimeout(long seconds)
    {
        sourceBuilder.timeout(TimeValue.timeValueSeconds(seconds));
    }

    /**
     * Interpreted in minutes by both scroll paths in searchWithRetry.
     */
    @Override
    public void setScrollTimeOut(long scrollTimeOut)
    {
        this.scrollTimeOut = scrollTimeOut;
    }

    @Override
    public void setScrollId(String scrollId)
    {
        this.scrollId = scrollId;
    }

    @Override
    public void setIsScroll(boolean isScroll){
        this.isScroll = isScroll;
    }

    @Override
    public void addSortField(String fieldName, boolean isAscending)
    {
        addSortField(fieldName, isAscending, null);
    }

    @Override
    public void addSortField(String fieldName, boolean isAscending, SortMode sortMode){
        addSortField(fieldName, isAscending, sortMode, null);
    }

    /**
     * Each call appends a sort, so the first field added is the primary sort key. unmappedType
     * lets indices that lack the field still be sorted; sortMode picks how a multi-valued field is
     * reduced to one value.
     */
    @Override
    public void addSortField(String fieldName, boolean isAscending, SortMode sortMode, String unmappedType)
    {
        FieldSortBuilder sort = SortBuilders.fieldSort(fieldName).order(isAscending ? SortOrder.ASC : SortOrder.DESC);
        if(unmappedType != null){
            sort.unmappedType(unmappedType);
        }
        if(sortMode!=null){
            sort.sortMode(sortMode);
        }
        sourceBuilder.sort(sort);
    }

    /**
     * In non-scroll mode getSearchRequest then forces from to 0 and keeps it there.
     */
    @Override
    public void setSearchAfter(Object[] searchAfter)
    {
        sourceBuilder.searchAfter(searchAfter);
    }

    /**
     * copyWithNewSlice(null) gives this retriever a new builder object carrying the caller's
     * settings with no slice. getAggregationResultSize also calls this method to put a saved
     * builder back.
     */
    @Override
    public void setSearchSourceBuilder(SearchSourceBuilder builder)
    {
        this.sourceBuilder = builder.copyWithNewSlice(null);
    }

    @Override
    public ESDocument getDoc(String index, String docId)
    {
        return getDoc(index,docId,null);
    }

    /**
     * Returns null both when the document does not exist and when the call fails with an
     * IOException, which is only logged. The type is set only when given, and the returned
     * document uses the type reported by the response.
     */
    @Override
    public ESDocument getDoc(String index, String docId, String type)
    {
        try{
            GetRequest request = new GetRequest(index);
            request.id(docId);
            if(type!=null) {
                request.type(type);
            }
            GetResponse response = ESHandler.getRestClient().get(request, RequestOptions.DEFAULT);
            if(!response.isExists())
            {
                return null;
            }
            return new ESDocument(index,response.getType(),docId,response.getSource());

        }
        catch(IOException e)
        {
            logger.log(Level.INFO,"Get Elastic Search Document error : "+e.getMessage(),e);
        }
        return null;

    }

    /**
     * Returns this so that calls can be chained.
     */
    @Override
    public ESRetriever setIndicesOption(IndicesOptions options)
    {
        this.indicesOptions = options;
        return this;
    }

    @Override
    public ESRetriever setIndices(String... indices)
    {
        this.indices = indices;
        return this;
    }


    @Override
    public Long getTookTimeInMillis(){
        return tookTimeInMillis;
    }

    @Override
    public void setTookTimeInMillis(Long tookTimeInMillis){
        this.tookTimeInMillis = tookTimeInMillis;
    }


    @Override
    public String getScrollId(){
        return this.scrollId;
    }


    @Override
    public void setHighlighter(HighlightBuilder highlighter){
        this.sourceBuilder.highlighter(highlighter);
    }


    @Override
    public void addScriptField(String name, Script script){
        this.scriptFieldName = name;
        this.script = script;
    }


    /**
     * Each top-level search starts on the default client with a retry count of 0.
     */
    @Override
    public void search() throws Exception
    {
        searchWithRetry(ESHandler.getRestClient(), 0);
    }

    /**
     * Query result search and store in a collection
     *
     * @throws Exception
     */
    private void searchWithRetry(RestHighLevelClient retryClient, int retriedCount) throws Exception
    {
        // Stays null only if no response was assigned; the check after the request turns that into
        // an exception.
        SearchResponse searchResponse = null;

        /**
         * Re Initialize Query result
         */
        searchHits = new ArrayList<>();
        // Loops only in scroll mode, while the count scrolled stays below from plus the page size
        // and has reached this.size. Example: size 100, from 200, no prior items: pages bring the
        // count to 100, 200 and then 300, and the loop stops at 300. itemsScrolled is never reset,
        // so it keeps counting across searches on the same instance.
        do {
            /**
             * if scroll id available use the same instead of creating new
             * search request
             */
            if (scrollId != null && isScroll) {
                // The keep-alive is renewed on every page. An IOException from this scroll call is
                // not caught here and leaves the method.
                SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                scrollRequest = scrollRequest.scroll(TimeValue.timeValueMinutes(scrollTimeOut));
                searchResponse = retryClient.scroll(scrollRequest, RequestOptions.DEFAULT);
                ESDataRetriever.logger.log(Level.FINE, "ES Execution Query : {0}", scrollRequest.toString());

            }
            else {

                // The request is rebuilt from the current state on every pass, so a size shrunk by
                // an earlier retry is used here.
                SearchRequest searchRequest = getSearchRequest();
                if(isScroll) {
                    searchRequest.scroll(new Scroll(TimeValue.timeValueMinutes(scrollTimeOut)));
                }
                ESDataRetriever.logger.log(Level.FINE, "ES Execution Query : {0}", searchRequest.toString());

                try {
                    searchResponse = retryClient.search(searchRequest, RequestOptions.DEFAULT);
                } catch (IOException e) {
                    logger.log(Level.INFO, "Error While retrieving data from ESRetriever", e);
                    // Shrinks the size field itself, so later searches keep the smaller size.
                    // Example: unset size becomes 3000, then 3000 - 900 = 2100, then 1470, and so
                    // on. When the size reaches 4 it becomes 4 - 1 = 3, and the next failure is
                    // rethrown. This branch is bounded by the size, not by ESUtils.RETRY_COUNT.
                    if (e.getMessage().contains("entity content is too long")) {
                        if (size > MIN_RETRIEVER_SIZE || (size == MAX_RETRIEVER_SIZE_DEFAULT && retriedCount == 0)) {
                            if(size == MAX_RETRIEVER_SIZE_DEFAULT){
                                size = maxSize;
                            }
                            retriedCount++;
                            logger.log(Level.SEVERE, "Going to retry ESRetriever operation: {0}", retriedCount);
                            size = size - (int) (size * (REDUCER_SIZE_IN_PERCENT/100d));
                            logger.info("entity content is too long, so retry with new size " + size);
                            searchWithRetry(retryClient, retriedCount);
                            return;
                        } else {
                            throw e;
                        }
                    } else if (ESUtils.isRetryableException(e) && retriedCount < ESUtils.RETRY_COUNT) {
                        // Each retryable attempt gets a client for its attempt number. That client
                        // is closed once the nested search returns normally, and the nested call
                        // resets searchHits before it runs.
                        retriedCount++;
                        logger.log(Level.SEVERE, "Going to retry ESRetriever operation: {0}", retriedCount);
                        RestHighLevelClient retryRestClient = ESHandler.getRestClientForRetry(retriedCount);
                        searchWithRetry(retryRestClient, retriedCount);
                        ESHandler.closeClient(retryRestClient);
                        return;
                    } else {
                        throw e;
                    }
                }
            }
            // The index health is checked before the timeout and the status. A timed-out or non-OK
            // response on red indices is therefore reported as a health failure.
            if (searchResponse == null || searchResponse.isTimedOut() || (searchResponse.status() != RestStatus.OK)) {

                if(searchResponse == null){
                    throw new Exception("Search is not executed because no search response. Check client connection.. : " + Arrays.toString(indices)) ;
                }
                else if(ESHandler.getIndicesHealth(indices)==ClusterHealthStatus.RED){
                    throw new Exception("Search is not executed because of Indices health is red : " + Arrays.toString(indices)) ;
                }
                else if(searchResponse.isTimedOut()){
                    throw new Exception("Search Terminated because of timeout : " + Arrays.toString(indices)) ;
                }
                else if(searchResponse.status()!=RestStatus.OK){
                    throw new Exception("Search Terminated because of RestStatus. Status is: " + searchResponse.status());
                }
            }

            else{
                // Aggregations are replaced only when the response has some, so earlier
                // aggregations stay when a response carries none.
                tookTimeInMillis = searchResponse.getTook().getMillis();
                if (searchResponse.getAggregations() != null) {
                    aggregations = searchResponse.getAggregations();
                }
                SearchHit[] scrollHits = searchResponse.getHits().getHits();
                totalHits = searchResponse.getHits().getTotalHits();
                // An empty page means nothing is left to read, so collection stops without
                // touching the scroll id.
                if (scrollHits.length == 0) {
                    break;
                }
                itemsScrolled += scrollHits.length;

                if (searchResponse.getScrollId() != null) { // keep the latest scroll id
                    scrollId = searchResponse.getScrollId();
                }
                // With a non-negative page size, at least one side of this test holds. If
                // itemsScrolled is below from, it is also below from plus the size, so every
                // non-empty page is appended.
                if((itemsScrolled >= from)||(itemsScrolled < (from + sourceBuilder.size()))){ // collect the retrieved items
                    searchHits.addAll(Arrays.asList(scrollHits));
                }
            }
        } while (isScroll && (itemsScrolled < (from + sourceBuilder.size())) && (itemsScrolled >= size));
    }


    @Override
    public Aggregations getAggregations()
    {
        return aggregations;
    }

    @Override
    public ArrayList<SearchHit> getSearchedResults()
    {
        return searchHits;
    }

    /**
     * Counts every document in the configured indices with match_all, ignoring the configured
     * query. Any failure is logged and reported as 0, which looks the same as empty indices.
     */
    @Override
    public long getTotalSourceSize()
    {
        try
        {
            SearchSourceBuilder builder = new SearchSourceBuilder().size(0).query(QueryBuilders.matchAllQuery());
            SearchRequest request = new SearchRequest(indices);
            request.source(builder);
            return ESHandler.getRestClient().search(request, RequestOptions.DEFAULT).getHits().getTotalHits();
        }
        catch(Exception e){
            logger.log(Level.INFO,"Error while getting Query Result size : "+e.getMessage(),e);

        }
        return 0;
    }


    /**
     * Returns the same list object that the field holds, not a copy.
     */
    @Override
    public ArrayList<SearchHit> searchAndRetrieve() throws Exception
    {
        search();
        return searchHits;
    }

    /**
     * Return data in key value
     */
    @Override
    public ArrayList<Map<String, Object>> searchAndRetrieveAsList()
    {
        // Does not search; it only converts the hits of the last search into source maps, and
        // gives an empty list before any search.
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (SearchHit hit : searchHits)
        {
            list.add( hit.getSourceAsMap());
        }

        return list;
    }

    /**
     * Returns the live builder, so changes made through it apply to the next search.
     */
    @Override
    public SearchSourceBuilder getSearchSourceBuilder()
    {
        return sourceBuilder;
    }


    /**
     * The local size caps what is sent at maxSize without changing the size field. For example,
     * 5000 or -1 both send 3000. In non-scroll mode from is written back to the field: it is set
     * to 0 when search-after is set, and -1 also becomes 0. In scroll mode from is not sent at
     * all.
     */
    private SearchRequest getSearchRequest()
    {
        int size = this.size;
        if (!isScroll) // scroll allows to retrieve items more than maxSize, only if size specified
        {
            if (sourceBuilder.searchAfter() != null) { // for search after from must be zero
                this.from = 0;
            }
            if (from == -1)
            {
                from = 0;
            }
            if (this.size == -1 || this.size > maxSize)
            {
                size = maxSize;
            }
            sourceBuilder.from(from);
            sourceBuilder.size(size);

        }
        else
        {
            if (this.size == -1 || this.size >  maxSize) {
                size = maxSize;
            }
            sourceBuilder.size(size);
        }

        // Applied on every request build, so the script field follows the builder even after it
        // has been replaced.
        if(scriptFieldName!=null) {
            sourceBuilder.scriptField(scriptFieldName, script);
        }
        if(fetchSourceIncludes!=null) {
            sourceBuilder.fetchSource(fetchSourceIncludes, fetchSourceExcludes);
        }
        SearchRequest searchRequest = new SearchRequest(indices);
        searchRequest.source(sourceBuilder);

        if (indicesOptions != null)
        {
            searchRequest.indicesOptions(indicesOptions);
        }
        return searchRequest;
    }

    /**
     * During an active scroll this answers from the last response without a request. Otherwise it
     * counts hits for the stored query with size 0. Errors are logged and return 0.
     */
    @Override
    public long getResultSize()
    {
        long resultSize=0;
        try
        {
            if (scrollId !=null && isScroll){
               return totalHits;
            }
            SearchSourceBuilder builder = new SearchSourceBuilder().size(0).query(queryBuilder);
            SearchRequest request = new SearchRequest(indices);
            request.source(builder);
            resultSize = ESHandler.getRestClient().search(request, RequestOptions.DEFAULT).getHits().getTotalHits();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Error while getting Query Result size : "+e.getMessage(),e);

        }
        return resultSize;
    }

    @Override
    public long getAggregationResultSize(Map<String, ValueType> fields) {
        return getAggregationResultSize(fields, null);
    }

    @Override
    public long getAggregationResultSize(Map<String, ValueType> fields, TimeZone timeZone)
    {
        // The raw offset ignores daylight saving and is converted from milliseconds to minutes.
        // For example, UTC+5:30 gives 19,800,000 / 60000 = 330.
        int offSet = (timeZone != null) ? timeZone.getRawOffset()/ 60000 : 0;
        SearchSourceBuilder searchSourceBuilder = sourceBuilder.copyWithNewSlice(null);
        AggregatorFactories.Builder builders = searchSourceBuilder.aggregations();
        boolean isCountAggAvail = false;
        // The name match ignores case, so an existing aggregation called result_count also blocks
        // adding a second one.
        if (builders != null && builders.count() > 0) {
            Collection<AggregationBuilder> aggregationBuilders = builders.getAggregatorFactories();
            for (AggregationBuilder builder : aggregationBuilders) {
                if (builder.getName().equalsIgnoreCase("RESULT_COUNT")) {
                    isCountAggAvail = true;
                    break;
                }
            }

        }

        if (!isCountAggAvail)// Avoid duplication of count aggregations.
        {
            // The script joins the field values with spaces inside brackets, in the map's key
            // order. Example: {status: STRING, created: DATE} with offset 330 gives
            // [doc['status'].value+' '+(doc['created'].date.plusMinutes(330).toLocalDate())]. Date
            // fields are shifted by the offset and reduced to a local date before the distinct
            // values are counted.
            CardinalityAggregationBuilder builder = new CardinalityAggregationBuilder("RESULT_COUNT", ValueType.LONG);

            StringBuilder scriptCode = new StringBuilder("[");
            Object[] keys = fields.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i].toString();
                if (fields.get(key)!=null &&fields.get(key)
                        .isA(ValueType.DATE)) {
                    scriptCode.append("(doc['").append(key).append("'].date.plusMinutes(").append(offSet).append(").toLocalDate())");
                } else {
                    scriptCode.append("doc['").append(key).append("'].value");
                }
                if (i < keys.length - 1) {
                    scriptCode.append("+' '+");
                }
            }
            scriptCode.append("]");
            Script script = new Script(scriptCode.toString());
            builder.script(script);
            this.addAggregation(builder);
        }
        try
        {
            // Runs a full search, hits included. A failure is only logged, and the aggregations
            // from any earlier search are left in place.
            search();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Error while search data in ES : "+e.getMessage(),e);
        }
        // Puts back the builder object that was captured before the count aggregation was added.
        this.setSearchSourceBuilder(searchSourceBuilder);// After completion of work, reset to original state.
        if (aggregations != null)
        {
            Cardinality result = aggregations.get("RESULT_COUNT");
            // A cardinality aggregation returns an approximate count of the distinct values.
            return result.getValue();
        }
        return 0;
    }

    @Override
    public Future<ArrayList<SearchHit>> searchAndRetrieveAsync() {
        // Reads searchHits after search finishes on the worker thread, so the future holds the
        // list from this run.
        Callable<ArrayList<SearchHit>> task = new Callable<ArrayList<SearchHit>>() {
            @Override
            public ArrayList<SearchHit> call() throws Exception {
                search();
                return searchHits;
            }
        };
        Future<ArrayList<SearchHit>> future = executorService.submit(task);
        return future;
    }

    @Override
    public Future<ESRetriever> searchAsync() {
        ESRetriever retriever = this;
        // Returns this retriever once the search is done. Exceptions from search reach the caller
        // through Future.get.
        Callable<ESRetriever> task = new Callable<ESRetriever>() {
            @Override
            public ESRetriever call() throws Exception {
                retriever.search();
                return retriever;
            }
        };
        Future<ESRetriever> future = executorService.submit(task);
        return future;
    }

    @Override
    public void clearScroll(String scrollId){
        try
        {
            // Clears the scroll id passed in, not the stored field, which keeps its value.
            // Failures are only logged.
            ClearScrollRequest request = new ClearScrollRequest();
            request.addScrollId(scrollId);
            ESHandler.getRestClient().clearScroll(request, RequestOptions.DEFAULT);
        }
        catch (Exception e){
            ESDataRetriever.logger.log(Level.INFO, "Error while clearing scroll in ES : " + e.getMessage(), e);
        }
    }

}
