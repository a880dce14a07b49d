/*
 * Runs a Lucene query for one SearchContext, writes the loaded documents, total hits, index count
 * and paging cursor into the context's QuerySearchResult, and then passes the same context to the
 * aggregation phase. When an aggregator is configured, the query only feeds the context's own
 * collector. Otherwise, a request above 3000 results that carries a cursor takes one searchAfter
 * call. Every other request walks the hits in batches of one million, anchoring each batch on the
 * previous batch's last hit, and business-hour modes filter through TimeFilteredCollector.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationPhase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class QueryPhase implements SearchPhase {
	
	/**
	 * Runs after every query step in execute(SearchContext), on the same context.
	 */
	private final AggregationPhase aggregationPhase = new AggregationPhase();
	
	private static final Logger LOGGER = LogManager.getLogger("ActionTrace");
	
	@Override
	public void preProcess(SearchContext context) {
		//TODO: Any pre processing required for SearchContext is written here
	}

	@Override
	public void execute(SearchContext searchContext) throws IOException {
		
		// The aggregation phase below still runs when this call returns early for a null searcher.
		execute(searchContext, searchContext.indexSearcher());
		
		aggregationPhase.execute(searchContext);		
	}
	
	public void execute(SearchContext searchContext, IndexSearcher searcher) throws IOException {
		
		if (searcher == null) {
			LOGGER.warn("WARNING : No IndexReader found for this query request!");
			return;
		}	
		
		// With an aggregator set, hits go only to the context's queryCollector, and no documents,
		// totals or cursor are written to the result here.
		if(searchContext.aggregations().aggregator() == null) {
			// The cursor path is taken only above 3000 results with a cursor present; large
			// requests without one fall back to batched offset paging.
			if(searchContext.size() > 3000 && searchContext.searchAfterScoreDoc() != null) {
				searchAfter(searchContext, searcher);
			}
			else {
				if(searchContext.size() > 3000) {
					LOGGER.error("EXCEPTION : Query has resultCount > 3000 but searchAfter is set to null! Querying using normal method!!");
				}
				
				search(searchContext, searcher);
			}
		}
		else {
			LOGGER.info("Going to search using customized collector");
			searcher.search(searchContext.query(), searchContext.queryCollector());
		}
		
		return;
	}
	
	/**
	 * Reaches offset..offset+size-1 by chaining batches, each anchored on the previous batch's
	 * last hit, and loads documents only from the batch holding the offset. Example: offset
	 * 1,500,000 and size 10 first take a full batch of 1,000,000, then resultCount 1,500,009 -
	 * 1,000,000 + 1 = 500,010, loading hits 500,000 to 500,009.
	 */
	private void search(SearchContext searchContext, IndexSearcher searcher) throws IOException {

		int batchSize = 1000000;
		TopDocs topDocs = null;
		ScoreDoc afterScore = null;
		ScoreDoc[] scoreHits = null;
		int scoreLen = 0;
		int resultCount = batchSize;
		
		int resultFromIndex = searchContext.offset();
		int resultToIndex = searchContext.offset() + searchContext.size() - 1;
		QuerySearchResult searchResult = searchContext.queryResult();
		
		boolean lastBatch = false;
		for(int index = 0; index <= resultToIndex && lastBatch == false; index = index + batchSize) {
			
			// The batch containing the offset is the last and asks for everything up to
			// resultToIndex, so it can exceed batchSize; offset 20 with size 10 gives resultCount
			// 30.
			if(index <= resultFromIndex && resultFromIndex < (index + batchSize)) {
				resultCount = resultToIndex - index + 1;
				lastBatch = true;
			}
			else {
				resultCount = batchSize;
			}
			
			// Modes 1 and 2 pass the page size and the previous batch's anchor to the
			// time-filtering collector.
			if(searchContext.businessHour() != null && (searchContext.businessHour() == 1 || searchContext.businessHour() == 2)) {
				TimeFilteredCollector collector = new TimeFilteredCollector(searchContext.timeField(), searchContext.businessHourFrom(), searchContext.businessHourTo(), searchContext.businessDays(), searchContext.businessHour(), searchContext.timeZoneId(), searchContext.sortBy(), resultCount, afterScore);
				searcher.search(searchContext.query(), collector);
				topDocs = collector.collector().topDocs();
			}
			else {
				if(searchContext.sortBy() == null) {
					topDocs = searcher.searchAfter(afterScore, searchContext.query(), resultCount);
				}
				else {
					topDocs = searcher.searchAfter(afterScore, searchContext.query(), resultCount, searchContext.sortBy());
				}	
			}	
			if(topDocs != null) {
				scoreHits = topDocs.scoreDocs;
				scoreLen = scoreHits.length;
				
				if(scoreLen > 0) {
					// The final value of the cursor comes from the last batch's last hit.
					afterScore = scoreHits[scoreLen - 1];
					searchResult.searchAfter(afterScore.toString());
				}
			}
		}
		
		if(topDocs != null) {
			List<Document> topDocList = new ArrayList<>();
			// With offset 20 and size 10 this loads hits 20..29, or 20..24 when only 25 matched,
			// and nothing when 20 or fewer matched.
			int start = resultFromIndex%batchSize;
			int end = resultCount - 1;
			
			if(scoreLen - 1 < end) {
				end = scoreLen - 1;
			}
			
			for(int i = start; i <= end; i++) {
				topDocList.add(searcher.doc(scoreHits[i].doc));
			}
				
			searchResult.topDocs(topDocList);
			searchResult.totalHits(topDocs.totalHits);
			searchResult.indexCount(searchContext.indexCount());
		}	
	}
	
	/**
	 * Fetches up to size hits after the context's searchAfterScoreDoc and loads them from position
	 * 0, because the cursor already skips the earlier hits.
	 */
	private void searchAfter(SearchContext searchContext, IndexSearcher searcher) throws IOException {
		
		TopDocs topDocs = null;
		ScoreDoc[] scoreHits = null;
		int scoreLen = 0;

		int resultCount = searchContext.size();			
		
		if(searchContext.businessHour() != null && (searchContext.businessHour() == 1 || searchContext.businessHour() == 2)) {
			TimeFilteredCollector collector = new TimeFilteredCollector(searchContext.timeField(), searchContext.businessHourFrom(), searchContext.businessHourTo(), searchContext.businessDays(), searchContext.businessHour(), searchContext.timeZoneId(), searchContext.sortBy(), resultCount, searchContext.searchAfterScoreDoc());	
			searcher.search(searchContext.query(), collector);
			topDocs = collector.collector().topDocs();
		}
		else {
			if(searchContext.sortBy() == null) {
				topDocs = searcher.searchAfter(searchContext.searchAfterScoreDoc(), searchContext.query(), resultCount);
			}
			else {
				topDocs = searcher.searchAfter(searchContext.searchAfterScoreDoc(), searchContext.query(), resultCount, searchContext.sortBy());
			}	
		}
			
		ScoreDoc afterScore = null;
		QuerySearchResult searchResult = searchContext.queryResult();
		
		
		if(topDocs != null) {
			 scoreHits = topDocs.scoreDocs;
			 scoreLen = scoreHits.length;
			
			if(scoreLen > 0) {
				afterScore = scoreHits[scoreLen - 1];
				searchResult.searchAfter(afterScore.toString());
			}
				
			List<Document> topDocList = new ArrayList<>();
			int start = 0;
			// Clamped to the hits returned, so an empty result gives end -1 and loads nothing.
			int end = scoreLen < resultCount ? scoreLen - 1 : resultCount - 1;
			
			for(int i = start; i <= end; i++) {
				topDocList.add(searcher.doc(scoreHits[i].doc));
			}
			
			searchResult.topDocs(topDocList);
			searchResult.totalHits(topDocs.totalHits);
			searchResult.indexCount(searchContext.indexCount());
		}
	}
}
