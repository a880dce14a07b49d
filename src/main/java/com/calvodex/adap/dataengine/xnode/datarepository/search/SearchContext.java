/*
 * Holds all per-request search state: the query, paging window, sort, cursor, selected fields,
 * business-hour filter settings, aggregation settings, the searcher to run against and the result
 * object. build creates it from a SearchRequest and at once creates a QuerySearchResult with the
 * same request id, so the result exists before any phase runs. QueryPhase reads these values to
 * choose its search path and writes hits into queryResult. The result in turn reads selectFields
 * back when it renders JSON.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.Aggregator;

import java.util.List;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;

public class SearchContext {
	
	/**
	 * Taken from the request id, the same id given to queryResult.
	 */
	private final long id;
	
	private QuerySearchResult queryResult = null;  
		//NOTE : offset of results to return (used for pagination)
	private Integer offset = 0;
	/**
	 * Page size defaults to 10 and offset to 0, and both setters restore these defaults on null,
	 * so QueryPhase can unbox them without a null check.
	 */
	private Integer size = 10;
	private Query query;
	private Sort sortBy;
	/**
	 * QueryPhase uses it only when size exceeds 3000; otherwise paging goes by offset.
	 */
	private ScoreDoc searchAfterScoreDoc = null;
	private List<String> selectFields = null;
	
	/**
	 * Values 1 and 2 switch QueryPhase to TimeFilteredCollector, which also takes the fields
	 * below; any other value, or null, leaves results unfiltered by time.
	 */
	private Integer businessHour = null;
	private Integer businessHourFrom = null;
	private Integer businessHourTo = null;
	private List<Integer> businessDays = null;
	private String timeZoneId = null;
	private String timeField = null;

	/**
	 * Receives the hits instead of top-docs collection when aggregations has an aggregator.
	 */
	private Collector queryCollector;
	
	/**
	 * Volatile, so a write from one thread is seen by other threads; lastAccessTime stays -1 until
	 * it is first set.
	 */
	private volatile long keepAlive;
    /**
     * Fixed at construction from System.nanoTime, so it only serves for measuring elapsed time
     * within this JVM.
     */
    private final long originNanoTime = System.nanoTime();
    private volatile long lastAccessTime = -1;
    private Integer indexCount = 0;
    /**
     * While this is null, QueryPhase logs a warning and fetches nothing.
     */
    private IndexSearcher indexSearcher = null;
    
    // Aggregation variables
    private Aggregation aggregations = new Aggregation();
	
	/**
	 * Private, so instances come only from build; the result is created here with this context
	 * passed in, so it can read selectFields later.
	 */
	private SearchContext(SearchRequest request) {
		this.id = request.requestId();
		queryResult = new QuerySearchResult(request.requestId(), request.actionType(), this);
	}
	
	public static SearchContext build(SearchRequest request) {
		return new SearchContext(request);
	}
	public IndexSearcher indexSearcher() {
		return indexSearcher;
	}

	public void indexSearcher(IndexSearcher indexSearcher) {
		this.indexSearcher = indexSearcher;
	}

	public long id() {
		return this.id;
	}
	
	public QuerySearchResult queryResult() {
        return queryResult;
    }
	
	public void queryResult(QuerySearchResult queryResult) {
		 this.queryResult = queryResult;
	}
	
	public Integer offset() {
		return offset;
	}

	public void offset(Integer offset) {
		if(offset == null) {
			offset = 0;
		}
		this.offset = offset;
	}
	
	public Integer indexCount() {
		return indexCount;
	}

	public void indexCount(Integer indexCount) {
		this.indexCount = indexCount;
	}

	public Integer size() {
		return size;
	}

	public void size(Integer size) {
		if(size == null) {
			size = 10;
		}
		this.size = size;
	}

	public Query query() {
		return query;
	}

	public void query(Query query) {
		this.query = query;
	}

	public Sort sortBy() {
		return sortBy;
	}

	public void sortBy(Sort sortBy) {
		this.sortBy = sortBy;
	}
	
	public List<String> selectFields() {
		return selectFields;
	}

	public void selectFields(List<String> selectFields) {
		this.selectFields = selectFields;
	}

	public Integer businessHour() {
		return businessHour;
	}

	public void businessHour(Integer businessHour) {
		this.businessHour = businessHour;
	}

	public Integer businessHourFrom() {
		return businessHourFrom;
	}

	public void businessHourFrom(Integer businessHourFrom) {
		this.businessHourFrom = businessHourFrom;
	}

	public Integer businessHourTo() {
		return businessHourTo;
	}

	public void businessHourTo(Integer businessHourTo) {
		this.businessHourTo = businessHourTo;
	}

	public List<Integer> businessDays() {
		return businessDays;
	}

	public void businessDays(List<Integer> businessDays) {
		this.businessDays = businessDays;
	}

	public String timeZoneId() {
		return timeZoneId;
	}

	public void timeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public String timeField() {
		return timeField;
	}

	public void timeField(String timeField) {
		this.timeField = timeField;
	}

	public Collector queryCollector() {
		return queryCollector;
	}

	public void queryCollector(Collector queryCollector) {
		this.queryCollector = queryCollector;
	}

	public long keepAlive() {
		return keepAlive;
	}

	public void keepAlive(long keepAlive) {
		this.keepAlive = keepAlive;
	}

	public long lastAccessTime() {
		return lastAccessTime;
	}

	public void lastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public Aggregation aggregations() {
		return aggregations;
	}

	public void aggregations(Aggregation aggregations) {
		this.aggregations = aggregations;
	}

	public long originNanoTime() {
		return originNanoTime;
	}
	
	public ScoreDoc searchAfterScoreDoc() {
		return searchAfterScoreDoc;
	}

	public void searchAfterScoreDoc(ScoreDoc searchAfterScoreDoc) {
		this.searchAfterScoreDoc = searchAfterScoreDoc;
	}

	//Aggregation holder class
	public class Aggregation {
		/**
		 * A null aggregator makes QueryPhase collect top documents, while a non-null one routes
		 * hits to queryCollector. Being a non-static inner class, each Aggregation belongs to one
		 * SearchContext instance.
		 */
		private Aggregator aggregator = null;
		private AggregationType aggregationType = AggregationType.NONE;
		/**
		 * Defaults are no aggregation type, count-descending order, offset 0 and size 10; the
		 * offset and size setters restore 0 and 10 on null.
		 */
		private AggregationSortOrder sortOrder = AggregationSortOrder.COUNT_DESC;
		private Integer offset = 0;
		private Integer size = 10;

		public AggregationType aggregationType() {
			return aggregationType;
		}

		public void aggregationType(AggregationType aggregationType) {
			this.aggregationType = aggregationType;
		}

		public Aggregator aggregator() {
			return aggregator;
		}

		public void aggregator(Aggregator aggregator) {
			this.aggregator = aggregator;
		}

		public AggregationSortOrder sortOrder() {
			return sortOrder;
		}

		public void sortOrder(AggregationSortOrder sortOrder) {
			this.sortOrder = sortOrder;
		}

		public Integer offset() {
			return offset;
		}

		public void offset(Integer offset) {
			if(offset == null) {
				offset = 0;
			}
			this.offset = offset;
		}

		public Integer size() {
			return size;
		}

		public void size(Integer size) {
			if(size == null) {
				size = 10;
			}
			this.size = size;
		}

	}
}
