/*
 * Describes a reusable search object. The caller sets indices, query, paging range, sorting, field
 * filters, aggregations, highlighting, script fields and scroll or search-after state, then runs
 * search. Hits, aggregations, sizes, timing and the scroll id are read back from the same instance
 * afterwards. searchAndRetrieve and searchAndRetrieveAsList fold the run and the read into one
 * call, and the async variants return Futures instead of blocking.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.SortMode;

public interface ESRetriever {

    void setRange(int startAt);

    void setRange(int startAt, int limit);

    void setQuery(QueryBuilder queryBuilder);

    void addAggregation(AggregationBuilder aggregation);

    void addAggregation(PipelineAggregationBuilder aggregation);

    void setFields(String[] excludeFields, String[] includeFields);

    void setSearchTimeout(long searchTimeout);

    void setScrollTimeOut(long searchTimeout);

    void setScrollId(String searchScrollId);

    void setIsScroll(boolean isScroll);

    void addSortField(String fieldToSort, boolean isAsc);

    /**
     * Sort overloads add a SortMode for multi-valued fields and then a nested path for fields
     * inside nested objects.
     */
    void addSortField(String fieldToSort, boolean isAsc, SortMode sortMode);

    void addSortField(String fieldToSort, boolean isAsc, SortMode sortMode, String nestedPath);

    void setSearchAfter(Object[] searchAfter);

    void search() throws Exception;

    Aggregations getAggregations();

    ArrayList<SearchHit> getSearchedResults();

    long getTotalSourceSize();

    long getResultSize();

    long getAggregationResultSize(Map<String, ValueType> longValues);

    long getAggregationResultSize(Map<String, ValueType> longValues, TimeZone timeZone);

    ArrayList<SearchHit> searchAndRetrieve() throws Exception;

    ArrayList<Map<String, Object>> searchAndRetrieveAsList() throws Exception;

    SearchSourceBuilder getSearchSourceBuilder();

    void setSearchSourceBuilder(SearchSourceBuilder searchSourceBuilder);

    ESDocument getDoc(String indexName, String indexType);

    ESDocument getDoc(String indexName, String indexType, String recordId);

    /**
     * Returns the retriever so index settings can be chained with other calls.
     */
    ESRetriever setIndicesOption(IndicesOptions indicesOption);

    ESRetriever setIndices(String... indices);

    Long getTookTimeInMillis();

    void setTookTimeInMillis(Long timeInMillis);

    String getScrollId();

    void setHighlighter(HighlightBuilder highlightBuilder);

    void addScriptField(String name, Script script);

    Future<ArrayList<SearchHit>> searchAndRetrieveAsync();

    /**
     * The Future yields the retriever itself, whose results are then read with the getters.
     */
    Future<ESRetriever> searchAsync();

    /**
     * Takes a scroll id, such as the one getScrollId returns after a scroll search.
     */
    void clearScroll(String scrollId);

}
