package com.calvodex.rmp.workdrive.search;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.IterableWithSize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * Reads the WorkDrive resources kept in the backup's indices (one document per resource and
 * backup run; deletion_indicator_flag is the run's backup identifier shifted left by one, its low
 * bit 1 for a live entry and 0 for a deleted one).
 */
public class WDResourceExplorerServer
{
	/** Pattern of the indices of the backup schedule. */
	public static String getIndexPattern(long backupId)
	{
		// The trailing wildcard covers every index of the schedule, one per suffix.
		return "workdrivedata_" + backupId + "_*";
	}

	/**
	 * The resources with the ids given as they stood at the run backupIdentifier of the schedule:
	 * for each, its newest document of that run or an earlier one, left out when that document marks
	 * it deleted. userUniqueId -1 stands for the team folders. fields limits the source read (null
	 * for all of it).
	 */
	public static ArrayList<Map<String, Object>> getFiles(long userUniqueId, long backupId, long backupIdentifier, IterableWithSize<String> resourceIds, ArrayList<String> fields)
	{
		ArrayList<Map<String, Object>> files = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		// The ids are copied into a list so emptiness can be tested and the terms query can take
		// an array.
		for (String resourceId : resourceIds)
		{
			ids.add(resourceId);
		}
		// No ids or no index gives an empty list without searching.
		if (ids.isEmpty() || !ESIndexer.indexExitsWithRetry(getIndexPattern(backupId)))
		{
			return files;
		}
		BoolQueryBuilder query = new BoolQueryBuilder();
		query.must(ESQueryUtil.getTermsQueryBuilder("resource_id", ids.toArray()));
		query.must(ESQueryUtil.getTermQueryBuilder("user_unique_id", userUniqueId));
		// The bound is inclusive, so documents of the run itself count and later runs are ignored.
		query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("backup_identifier", backupIdentifier));

		ArrayList<String> include = new ArrayList<>();
		// resource_id and is_deleted are fetched even when not asked for, because the loop below
		// reads them; retainAll strips them afterwards.
		if (fields != null)
		{
			include.addAll(fields);
			include.add("resource_id");
			include.add("is_deleted");
		}
		else
		{
			include.add("*");
		}
		ESRetriever retriever = new ESRetriever(getIndexPattern(backupId));
		retriever.setQuery(query);
		// With the encoding above, run 7 gives 15 for a live entry and 14 for a deleted one. A
		// newer run therefore always sorts first, and within a run the live entry sorts before the
		// deleted one.
		retriever.addSortField("deletion_indicator_flag", false);
		retriever.setIncludeAndExcludeFields(include.toArray(new String[0]), new String[] {});
		try
		{
			retriever.executeWithRetry(true);
		}
		catch (Exception e)
		{
			// Search failures surface unchecked, so callers are not forced to declare them.
			throw new IllegalStateException(e);
		}
		// Hits come newest first, so the first hit of each resource is its state at the run.
		HashSet<Object> seen = new HashSet<>();
		for (SearchHit hit : retriever.getSearchHits())
		{
			Map<String, Object> source = hit.getSourceAsMap();
			// seen.add runs first, so a resource whose newest hit is deleted is still marked seen.
			// Its older live hits are then skipped and it stays out of the result.
			if (!seen.add(source.get("resource_id")) || Boolean.TRUE.equals(source.get("is_deleted")))
			{
				continue;
			}
			if (fields != null)
			{
				// This trims the hit's own source map through its key set view.
				source.keySet().retainAll(fields);
			}
			files.add(source);
		}
		return files;
	}
}
