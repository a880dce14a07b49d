package com.calvodex.rmp.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

import java.util.ArrayList;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;

/**
 * One search over an index (or an index pattern such as "spdata_1_12_*"): set the query, the
 * aggregations, the page and the source fields, run it, then read the hits or aggregations. The
 * search itself is the framework's retriever, which already retries on a failed connection.
 */
public class ESRetriever
{
	private final com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever retriever;

	/** All hits of the last search run with executeWithRetry(true); null after any other run. */
	private ArrayList<SearchHit> allHits;

	public ESRetriever(String index)
	{
		this.retriever = ESHandler.getESRetriever(index);
	}

	public void setQuery(QueryBuilder query)
	{
		retriever.setQuery(query);
	}

	/**
	 * Adds the aggregation to the search; each call adds one more.
	 */
	public void setAggregation(AggregationBuilder aggregation)
	{
		retriever.addAggregation(aggregation);
	}

	/**
	 * Number of hits to return; 0 when only aggregations are wanted.
	 */
	public void setSize(int size)
	{
		retriever.setRange(0, size);
	}

	public void setRange(int from, int size)
	{
		retriever.setRange(from, size);
	}

	/**
	 * Source fields the hits carry: the include patterns minus the exclude patterns.
	 */
	public void setIncludeAndExcludeFields(String[] includeFields, String[] excludeFields)
	{
		// The framework's implementation takes the includes first.
		retriever.setFields(includeFields, excludeFields);
	}

	public void addSortField(String field, boolean isAscending)
	{
		retriever.addSortField(field, isAscending);
	}

	/**
	 * Runs the search; hits and aggregations are then read with getAggregations or the hits.
	 */
	public void executeWithRetry() throws Exception
	{
		allHits = null;
		retriever.search();
	}

	/**
	 * Runs the search; with retrieveAll every matching hit is fetched, page by page through a
	 * scroll, and read afterwards with getSearchHits.
	 */
	public void executeWithRetry(boolean retrieveAll) throws Exception
	{
		if (!retrieveAll)
		{
			executeWithRetry();
			return;
		}
		allHits = new ArrayList<>();
		retriever.setIsScroll(true);
		try
		{
			ArrayList<SearchHit> page;
			do
			{
				retriever.search();
				page = retriever.getSearchedResults();
				allHits.addAll(page);
			}
			while (!page.isEmpty());
		}
		finally
		{
			if (retriever.getScrollId() != null)
			{
				retriever.clearScroll(retriever.getScrollId());
			}
		}
	}

	/**
	 * Hits of the last search run.
	 */
	public ArrayList<SearchHit> getSearchHits()
	{
		return allHits != null ? allHits : retriever.getSearchedResults();
	}

	/**
	 * Runs the search and returns its hits.
	 */
	public ArrayList<SearchHit> executeAndRetrieveHits() throws Exception
	{
		allHits = null;
		return retriever.searchAndRetrieve();
	}

	/**
	 * Aggregations of the last search run; null before any.
	 */
	public Aggregations getAggregations()
	{
		return retriever.getAggregations();
	}
}
