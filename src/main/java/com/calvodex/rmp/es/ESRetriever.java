package com.calvodex.rmp.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.util.BitSetUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.min.Min;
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
		// Always starts from 0, which replaces any offset set earlier with setRange.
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
		// Cleared so that getSearchHits returns this run's hits, not those of an earlier scroll.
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
			// The loop relies on each search returning the next page of the scroll; it stops at
			// the first empty page.
			do
			{
				retriever.search();
				page = retriever.getSearchedResults();
				// Every hit is held in memory, so a large match gives a list just as large.
				allHits.addAll(page);
			}
			while (!page.isEmpty());
		}
		finally
		{
			// Cleared in finally, so the scroll is released even when a search throws.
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
		// Without a retrieve-all run, the framework's hits of the last search are returned.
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
		// Size 0 returns only aggregations, no hits; the methods below use the same setting.
		setSize(0);
		executeWithRetry();
		// Without a "filterAgg" aggregation, get answers null and the next line throws
		// NullPointerException.
		Filter filter = getAggregations().get("filterAgg");
		Cardinality objCount = filter.getAggregations().get("OBJ_COUNT");
		// A cardinality aggregation is approximate, so this count can be slightly off for large
		// sets.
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
		// Only as many buckets as the caller's terms size allows are present here.
		List<? extends Terms.Bucket> buckets = guids.getBuckets();
		// Takes index 99, then every 100th bucket: 250 buckets give the guids at 99 and 199. A
		// last page that is not full gives no entry.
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
			// An object with no top hit is left out of the change type counts but is still counted
			// in OBJ_COUNT.
			if (top.getHits().getHits().length == 0)
			{
				continue;
			}
			Object changeType = top.getHits().getHits()[0].getSourceAsMap().get("CHANGE_TYPE");
			// Keyed by text, so a missing CHANGE_TYPE is counted under "null".
			String key = String.valueOf(changeType);
			// For example, two objects whose latest change type is 1 give {"1": 2}.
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
		// The domain's own copy of the table, named as DomainTablesUtil creates it.
		String table = "RMPObjCurrentInfo_" + domainId;
		JSONArray suggestions = new JSONArray();
		for (Terms.Bucket bucket : guids.getBuckets())
		{
			String guid = bucket.getKeyAsString();
			// One database query is made per guid.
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

	/**
	 * Runs the search (no hits) over the "RESULT" composite aggregation of one page of objects
	 * (keyed "BY_OBJECT_NAME" on OBJECT_GUID), each with its versions under "BY_BACKUP_ID" and
	 * "top". result holds at 0 the objects as buildVersionRow makes them (objects left with no
	 * version after the attribute filter attr are dropped), at 1 the dates of the backups (filled
	 * by the caller) and, when the search has the "OBJ_COUNT" cardinality, at 2 the number of
	 * matching objects; lastObjectName is the guid the next page starts after.
	 */
	public JSONObject executeAndRetrieveAggHits(ArrayList<BitSet> attr) throws Exception
	{
		setSize(0);
		executeWithRetry();
		CompositeAggregation composite = getAggregations().get("RESULT");
		JSONArray versions = new JSONArray();
		Object lastObjectName = null;
		for (CompositeAggregation.Bucket bucket : composite.getBuckets())
		{
			// Tracks the last bucket key, so a page without an afterKey still reports where it
			// ended.
			lastObjectName = bucket.getKey().get("BY_OBJECT_NAME");
			JSONArray row = buildVersionRow(bucket.getAggregations().get("BY_BACKUP_ID"), attr, null);
			if (row != null)
			{
				versions.put(row);
			}
		}
		if (composite.afterKey() != null)
		{
			// When present, the composite's afterKey is the resume point and replaces the last
			// bucket key.
			lastObjectName = composite.afterKey().get("BY_OBJECT_NAME");
		}
		JSONArray result = new JSONArray();
		result.put(versions);
		// Placeholder for the backup dates, which the caller fills in.
		result.put(new JSONObject());
		// OBJ_COUNT is read at the top level here, not inside filterAgg. Without it, the result
		// has only two entries.
		Cardinality objCount = getAggregations().get("OBJ_COUNT");
		if (objCount != null)
		{
			result.put(objCount.getValue());
		}
		return new JSONObject().put("result", result).put("lastObjectName", lastObjectName);
	}

	/**
	 * Runs the search (no hits) over the "BY_OBJECT_GUID" objects inside "filterAgg", each with its
	 * versions under a second "BY_OBJECT_GUID" (by BACKUP_ID) and "top", and answers the objects
	 * chosen for restore with "select all": every object but the deselected guids, as
	 * buildVersionRow makes them; an object in partiallySelectedObjs (guid: the attribute ids
	 * chosen) keeps only those attributes.
	 */
	public JSONArray executeAndRetrieveAggHitsSelectall(ArrayList deselectedObjects, JSONObject partiallySelectedObjs, ArrayList<BitSet> attr) throws Exception
	{
		setSize(0);
		executeWithRetry();
		Filter filter = getAggregations().get("filterAgg");
		Terms objects = filter.getAggregations().get("BY_OBJECT_GUID");
		JSONArray rows = new JSONArray();
		for (Terms.Bucket bucket : objects.getBuckets())
		{
			String guid = bucket.getKeyAsString();
			// The deselected list is scanned once per object: n objects and m deselected guids
			// cost up to n×m comparisons.
			if (isDeselected(deselectedObjects, guid))
			{
				continue;
			}
			// This inner aggregation shares the name BY_OBJECT_GUID but holds the object's
			// versions by BACKUP_ID.
			JSONArray row = buildVersionRow(bucket.getAggregations().get("BY_OBJECT_GUID"), attr, getSelectedAttributes(partiallySelectedObjs, guid));
			if (row != null)
			{
				rows.put(row);
			}
		}
		return rows;
	}

	/**
	 * Runs the search (no hits) for the rollback of the objects chosen: every object of
	 * "BY_OBJECT_GUID" inside "filterAgg" but the deselected guids, as buildRollbackRow makes them;
	 * an object in partiallySelectedObjs (guid: the attribute ids chosen) keeps only those
	 * attributes.
	 */
	public JSONArray getRollbackObjData(ArrayList deselectedObjects, JSONObject partiallySelectedObjs, ArrayList<BitSet> attr) throws Exception
	{
		setSize(0);
		executeWithRetry();
		Filter filter = getAggregations().get("filterAgg");
		Terms objects = filter.getAggregations().get("BY_OBJECT_GUID");
		JSONArray rows = new JSONArray();
		for (Terms.Bucket bucket : objects.getBuckets())
		{
			String guid = bucket.getKeyAsString();
			if (isDeselected(deselectedObjects, guid))
			{
				continue;
			}
			JSONArray row = buildRollbackRow(bucket, attr, getSelectedAttributes(partiallySelectedObjs, guid));
			if (row != null)
			{
				rows.put(row);
			}
		}
		return rows;
	}

	/**
	 * Runs the search (no hits) for the rollback review: the objects of "BY_OBJECT_GUID" inside
	 * "filterAgg" as buildRollbackRow makes them (index 4 holds the object's guid).
	 */
	public JSONArray executeRollbackSearch(ArrayList<BitSet> attr) throws Exception
	{
		// Null lists mean nothing is deselected and all attributes are kept.
		return getRollbackObjData(null, null, attr);
	}

	/**
	 * One object of a rollback: [OBJECT_NAME, OBJECT_DN, OBJECT_TYPE, CHANGE_TYPE, OBJECT_GUID,
	 * attributes], the fields taken from its "TOP_HITS" version and attributes holding, for each
	 * attribute changed in the range (the "BY_ATTR" terms), [attribute id, the first backup that
	 * changed it ("minBackupId")]. Attributes outside the object type's filter in attr or, when
	 * given, outside selectedAttributes are left out; null when none is left.
	 */
	private static JSONArray buildRollbackRow(Terms.Bucket object, ArrayList<BitSet> attr, Set<Integer> selectedAttributes)
	{
		TopHits top = object.getAggregations().get("TOP_HITS");
		// An object with no version hit is left out.
		if (top.getHits().getHits().length == 0)
		{
			return null;
		}
		Map<String, Object> source = top.getHits().getHits()[0].getSourceAsMap();
		BitSet typeFilter = getTypeFilter(attr, source.get("OBJECT_TYPE"));
		Terms attributes = object.getAggregations().get("BY_ATTR");
		JSONArray changedAttributes = new JSONArray();
		for (Terms.Bucket attribute : attributes.getBuckets())
		{
			// The attribute id is also its bit index in the type filters.
			int attributeId = attribute.getKeyAsNumber().intValue();
			// A type with no filter in attr keeps every attribute, and so does a null
			// selectedAttributes.
			if ((typeFilter != null && !typeFilter.get(attributeId)) || (selectedAttributes != null && !selectedAttributes.contains(attributeId)))
			{
				continue;
			}
			Min minBackupId = attribute.getAggregations().get("minBackupId");
			// Min answers a double, which is cast back to a long backup id.
			changedAttributes.put(new JSONArray().put(attributeId).put((long) minBackupId.getValue()));
		}
		if (changedAttributes.length() == 0)
		{
			return null;
		}
		// A missing OBJECT_DN gives an empty string.
		return new JSONArray().put(source.get("OBJECT_NAME")).put(source.getOrDefault("OBJECT_DN", "")).put(source.get("OBJECT_TYPE"))
				.put(source.get("CHANGE_TYPE")).put(object.getKeyAsString()).put(changedAttributes);
	}

	/**
	 * One object with its versions, as the database search gives it: [OBJECT_NAME, OBJECT_DN,
	 * OBJECT_TYPE, OBJECT_GUID, CHANGE_TYPE, versionIds], the fields from its latest version, each
	 * version [BACKUP_ID, OBJECT_GUID, change mask (bytes of the ATTR_LIST bits), BACKUP_ID,
	 * CHANGE_TYPE], latest first. The mask is cut to the object type's filter in attr (for a group
	 * policy with the Gpo attribute chosen, its setting bits stay) and to selectedAttributes when
	 * given; versions left with no bit are dropped, and null is answered when none is left.
	 */
	private static JSONArray buildVersionRow(Terms backups, ArrayList<BitSet> attr, Set<Integer> selectedAttributes)
	{
		JSONArray versionIds = new JSONArray();
		Map<String, Object> latest = null;
		for (Terms.Bucket backup : backups.getBuckets())
		{
			TopHits top = backup.getAggregations().get("top");
			for (SearchHit hit : top.getHits().getHits())
			{
				Map<String, Object> source = hit.getSourceAsMap();
				// A missing ATTR_LIST, or one that is not a list, leaves the mask empty, so the
				// version is dropped below.
				BitSet changeMask = new BitSet();
				Object attrList = source.get("ATTR_LIST");
				if (attrList instanceof List)
				{
					for (Object attributeId : (List<?>) attrList)
					{
						// String.valueOf accepts ids stored as numbers or as text; anything that
						// is not an integer throws NumberFormatException.
						changeMask.set(Integer.parseInt(String.valueOf(attributeId)));
					}
				}
				BitSet typeFilter = getTypeFilter(attr, source.get("OBJECT_TYPE"));
				if (typeFilter != null)
				{
					int objectType = Integer.parseInt(String.valueOf(source.get("OBJECT_TYPE")));
					// Cloned so that adding GPO setting bits does not change the shared filter in
					// attr for later versions.
					BitSet filter = (BitSet) typeFilter.clone();
					// Type 2^k has filter index k and is compared with a GroupPolicy id of k + 1:
					// type 8 matches when GroupPolicy.id is 4.
					if (ObjectType.GroupPolicy.id.intValue() == getTypeIndex(objectType) + 1 && typeFilter.get(LdapAttribute.Gpo.ldapAttributeId))
					{
						for (int i = changeMask.nextSetBit(0); i >= 0; i = changeMask.nextSetBit(i + 1))
						{
							if (GpoUtil.isGPOSetting(ObjectType.GroupPolicy.id.intValue(), i))
							{
								filter.set(i);
							}
						}
					}
					// Clears every bit outside the type's filter; a type with no filter keeps all
					// its bits.
					changeMask.and(filter);
				}
				if (selectedAttributes != null)
				{
					for (int i = changeMask.nextSetBit(0); i >= 0; i = changeMask.nextSetBit(i + 1))
					{
						if (!selectedAttributes.contains(i))
						{
							changeMask.clear(i);
						}
					}
				}
				// A version with no bits left is dropped, so the filters can remove an object
				// entirely.
				if (changeMask.isEmpty())
				{
					continue;
				}
				// Relies on the buckets and hits coming newest first; the first version kept is
				// taken as the latest.
				if (latest == null)
				{
					latest = source;
				}
				// BACKUP_ID is placed twice, at index 0 and index 3, as the row format lists it.
				versionIds.put(new JSONArray().put(source.get("BACKUP_ID")).put(source.get("OBJECT_GUID"))
						.put(JSONArrayUtil.byteToJsonArray(BitSetUtil.bitSetToByteArray(changeMask))).put(source.get("BACKUP_ID")).put(source.get("CHANGE_TYPE")));
			}
		}
		if (latest == null)
		{
			return null;
		}
		return new JSONArray().put(latest.get("OBJECT_NAME")).put(latest.getOrDefault("OBJECT_DN", "")).put(latest.get("OBJECT_TYPE"))
				.put(latest.get("OBJECT_GUID")).put(latest.get("CHANGE_TYPE")).put(versionIds);
	}

	/** Index of the object type (a power of two) among the attribute filters: 8 gives 3. */
	private static int getTypeIndex(int objectType)
	{
		// For a value that is not a power of two, only the lowest set bit counts: 12 gives 2, and
		// 0 gives 32.
		return Integer.numberOfTrailingZeros(objectType);
	}

	/** The attribute filter of the object type in attr; null when there is none. */
	private static BitSet getTypeFilter(ArrayList<BitSet> attr, Object objectType)
	{
		if (attr == null || objectType == null)
		{
			return null;
		}
		int index = getTypeIndex(Integer.parseInt(String.valueOf(objectType)));
		// A type index past the end of the list means no filter, not an error.
		return index < attr.size() ? attr.get(index) : null;
	}

	private static boolean isDeselected(ArrayList deselectedObjects, String guid)
	{
		if (deselectedObjects == null)
		{
			return false;
		}
		for (Object deselected : deselectedObjects)
		{
			// Compared as text, so deselected entries may be strings or any objects with the same
			// text.
			if (guid.equals(String.valueOf(deselected)))
			{
				return true;
			}
		}
		return false;
	}

	/** The attribute ids chosen for the object in partiallySelectedObjs; null when all of them are. */
	private static Set<Integer> getSelectedAttributes(JSONObject partiallySelectedObjs, String guid)
	{
		// A guid that is absent, or not mapped to an array, means all attributes are chosen.
		JSONArray selected = partiallySelectedObjs == null ? null : partiallySelectedObjs.optJSONArray(guid);
		if (selected == null)
		{
			return null;
		}
		Set<Integer> attributes = new HashSet<>();
		for (int i = 0; i < selected.length(); i++)
		{
			// getInt throws for an entry that is not numeric.
			attributes.add(selected.getInt(i));
		}
		return attributes;
	}
}
