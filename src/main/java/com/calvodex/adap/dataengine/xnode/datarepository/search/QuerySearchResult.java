/*
 * Carries one search request's outcome as a transport response. QueryPhase fills in the loaded
 * documents, total hits, index count and searchAfter cursor, and an aggregation result may be
 * attached. castToJSON renders all of it into one JSON object, using the owning SearchContext only
 * to learn which stored fields each document should output.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search;

import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuerySearchResult extends TransportResponse {
	
	private int offset;
	private int size;
	private long totalHits = 0;
	private List<Document> topDocs = null;
	private Integer indexCount = 0;
	/**
	 * Text form of the last ScoreDoc returned, handed to the caller as a paging cursor; it stays
	 * null when no hits were found.
	 */
	private String searchAfter = null;
	private AggregationResult aggregations = null;
	private boolean searchTimedOut = false;
	/**
	 * Null until set, unlike the primitive searchTimedOut flag; castToJSON writes neither of them.
	 */
	private Boolean terminatedEarly = null;
	
	private SearchContext searchContext;
	
	private static final Logger LOGGER = LogManager.getLogger("ActionTrace");
	    
    
    /**
     * Package-private. SearchContext creates it and passes itself, so the output columns follow
     * its selectFields.
     */
    QuerySearchResult(long requestId, String actionType, SearchContext searchContext) {
        super(requestId, actionType);
        this.searchContext = searchContext;
    }


	public int offset() {
		return offset;
	}

	public void offset(int offset) {
		this.offset = offset;
	}


	public int size() {
		return size;
	}


	public void size(int size) {
		this.size = size;
	}


	public long totalHits() {
		return totalHits;
	}


	public void totalHits(long totalHits) {
		this.totalHits = totalHits;
	}
	
	public List<Document> topDocs() {
		return topDocs;
	}

	public void topDocs(List<Document> topDocs) {
		this.topDocs = topDocs;
	}


	public AggregationResult aggregations() {
		return aggregations;
	}


	public void aggregations(AggregationResult aggregations) {
		this.aggregations = aggregations;
	}


	public boolean searchTimedOut() {
		return searchTimedOut;
	}


	public void searchTimedOut(boolean searchTimedOut) {
		this.searchTimedOut = searchTimedOut;
	}


	public Boolean terminatedEarly() {
		return terminatedEarly;
	}


	public void terminatedEarly(Boolean terminatedEarly) {
		this.terminatedEarly = terminatedEarly;
	}
	
	public Integer indexCount() {
		return indexCount;
	}

	public void indexCount(Integer indexCount) {
		this.indexCount = indexCount;
	}

	public String searchAfter() {
		return searchAfter;
	}

	public void searchAfter(String searchAfter) {
		this.searchAfter = searchAfter;
	}

	/**
	 * Always writes search_result, total_hits, index_count and search_after, and adds aggr_result
	 * only when aggregations are set; search_result is an empty array while topDocs is null.
	 */
	@Override
	public JSONObject castToJSON() throws JSONException {
		LOGGER.info("Going to process search result");
		JSONObject jResult = new JSONObject();
		
		//Building topDocs result
		List<Document> docList = topDocs();
		
		JSONArray jResultArr = new JSONArray();
		if(docList != null) {
			List<String> colList = searchContext.selectFields();
			
			// Each document becomes one row whose values follow the order of selectFields; fields
			// [host, ts] give [hostValue, tsValue] per row.
			for(Document doc : docList) {
				JSONArray jColValueArr = new JSONArray();
				for(String colName : colList) {
					jColValueArr.put(doc.get(colName));
				}
				jResultArr.put(jColValueArr);
			}	
		}
		
		jResult.put("search_result", jResultArr);	
		jResult.put("total_hits", totalHits());
		jResult.put("index_count", indexCount());
		jResult.put("search_after", searchAfter());
		
		//Building aggregation result
		if(aggregations() != null) {
			LOGGER.info("Going to process aggregation result");
			jResult.put("aggr_result", aggregations().toJSON());
		}
		
		LOGGER.info("Processed search result");
		return jResult;
	}
	
}
