package com.calvodex.rmp.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One search over an index (or an index pattern such as "spdata_1_12_*"): set the query, the
 * aggregations, the page and the source fields, run it, then read the hits or aggregations. The
 * search itself is the framework's retriever, which already retries on a failed connection.
 */
public class ESRetriever
{
	private final com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever retriever;

	/** Objects shown on one page of the backup search. */
	private static final int PAGE_SIZE = 100;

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
	 * Runs the search; hits and aggregations are then read with getAggregations or the hits. A search that
	 * still fails after the framework's retries is thrown as an IllegalStateException.
	 */
	public void executeWithRetry()
	{
		allHits = null;
		try
		{
			retriever.search();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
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
	 * Runs the search and returns its hits; a failed search is thrown as an IllegalStateException.
	 */
	public ArrayList<SearchHit> executeAndRetrieveHits()
	{
		allHits = null;
		try
		{
			return retriever.searchAndRetrieve();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Aggregations of the last search run; null before any.
	 */
	public Aggregations getAggregations()
	{
		return retriever.getAggregations();
	}

	/**
	 * Runs the search (no hits) and returns the distinct object count: the "OBJ_COUNT"
	 * cardinality inside the "filterAgg" filter the caller set.
	 */
	public long getObjCount() throws Exception
	{
		setSize(0);
		executeWithRetry();
		Filter filter = getAggregations().get("filterAgg");
		Cardinality objCount = filter.getAggregations().get("OBJ_COUNT");
		return objCount.getValue();
	}

	/**
	 * Runs the search (no hits) over the "BY_OBJECT_GUID" terms inside "filterAgg", sorted by
	 * guid, and returns the guid that ends each full page of PAGE_SIZE objects, in order. A
	 * search for the next page starts after such a guid.
	 */
	public JSONArray updatePagedGuidAgg() throws Exception
	{
		setSize(0);
		executeWithRetry();
		Filter filter = getAggregations().get("filterAgg");
		Terms guids = filter.getAggregations().get("BY_OBJECT_GUID");
		JSONArray pageEnds = new JSONArray();
		List<? extends Terms.Bucket> buckets = guids.getBuckets();
		for (int i = PAGE_SIZE - 1; i < buckets.size(); i += PAGE_SIZE)
		{
			pageEnds.put(buckets.get(i).getKeyAsString());
		}
		return pageEnds;
	}

	/**
	 * Runs the search (no hits) for the rollback count: index 0 holds the distinct object count
	 * ("OBJ_COUNT" inside "filterAgg"), index 1 the number of objects by the CHANGE_TYPE of their
	 * latest version (the "top" hit of each "BY_OBJECT" bucket), keyed by the change type.
	 */
	public JSONArray getRollbackObjectCount() throws Exception
	{
		setSize(0);
		executeWithRetry();
		Filter filter = getAggregations().get("filterAgg");
		Cardinality objCount = filter.getAggregations().get("OBJ_COUNT");
		Terms objects = filter.getAggregations().get("BY_OBJECT");
		JSONObject byChangeType = new JSONObject();
		for (Terms.Bucket bucket : objects.getBuckets())
		{
			TopHits top = bucket.getAggregations().get("top");
			if (top.getHits().getHits().length == 0)
			{
				continue;
			}
			Object changeType = top.getHits().getHits()[0].getSourceAsMap().get("CHANGE_TYPE");
			String key = String.valueOf(changeType);
			byChangeType.put(key, byChangeType.optLong(key, 0L) + 1);
		}
		JSONArray result = new JSONArray();
		result.put(objCount.getValue());
		result.put(byChangeType);
		return result;
	}

	/**
	 * Runs the search (no hits) over the "BY_OBJECT_GUID" terms inside "filterAgg" and answers,
	 * for each guid, the object's current info in the domain's RMPObjCurrentInfo table
	 * (OBJECT_GUID, OBJECT_NAME, OBJECT_DN, OBJECT_TYPE); guids not in the table are left out.
	 */
	public JSONArray getNameSugg(Long domainId) throws Exception
	{
		setSize(0);
		executeWithRetry();
		Filter filter = getAggregations().get("filterAgg");
		Terms guids = filter.getAggregations().get("BY_OBJECT_GUID");
		String table = "RMPObjCurrentInfo_" + domainId;
		JSONArray suggestions = new JSONArray();
		for (Terms.Bucket bucket : guids.getBuckets())
		{
			String guid = bucket.getKeyAsString();
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), guid, QueryConstants.EQUAL));
			if (dataObject.isEmpty())
			{
				continue;
			}
			Row row = dataObject.getFirstRow(table);
			JSONObject suggestion = new JSONObject();
			suggestion.put("OBJECT_GUID", guid);
			suggestion.put("OBJECT_NAME", row.get("OBJECT_NAME"));
			suggestion.put("OBJECT_DN", row.get("OBJECT_DN"));
			suggestion.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
			suggestions.put(suggestion);
		}
		return suggestions;
	}
}
