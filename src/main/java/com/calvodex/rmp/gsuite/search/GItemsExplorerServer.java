package com.calvodex.rmp.gsuite.search;

import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.util.GExplorerConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.util.IterableWithSize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the backed up Google Workspace items from the search indices of a backup schedule
 * (gsuitedata_BACKUP_ID_*). Every document carries the user or team drive it belongs to
 * (user_unique_id), the run that backed it up (backup_identifier), its kind (item_type) and its
 * folder, label, contact group or calendar (parent_id); a run shows what runs up to it backed up.
 */
public class GItemsExplorerServer
{
	/** Kinds of backed up items, per service TYPE (0 mail, 1 contacts, 2 calendar, 3 drive). */
	private static final String[] ITEM_TYPES = { "mail", "contact", "event", "file" };

	/** The indices of the backup schedule's items. */
	static String getIndexName(long backupId)
	{
		// For example, backupId 12 gives "gsuitedata_12_*".
		return "gsuitedata_" + backupId + "_*";
	}

	/** Items of the user in the run: of kind itemType, backed up by that run or an earlier one. */
	static BoolQueryBuilder getItemsQuery(long userUniqueId, long backupIdentifier, String itemType)
	{
		// lte includes the items of every earlier run. Filters do not score, so the order comes
		// from the sort fields alone.
		return QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("user_unique_id", userUniqueId))
				.filter(QueryBuilders.rangeQuery("backup_identifier").lte(backupIdentifier))
				.filter(QueryBuilders.termQuery("item_type", itemType));
	}

	/** Sources of the hits, with the document id as docId. */
	static List<Map<String, Object>> getSources(List<SearchHit> hits)
	{
		List<Map<String, Object>> sources = new ArrayList<>(hits.size());
		for (SearchHit hit : hits)
		{
			Map<String, Object> source = hit.getSourceAsMap();
			// docId is written into the source map and replaces a stored field of the same name,
			// if there is one.
			source.put("docId", hit.getId());
			sources.add(source);
		}
		return sources;
	}

	/**
	 * The backed up items of USER_UNIQUE_ID in the run BACKUP_IDENTIFIER of BACKUP_ID for the service
	 * TYPE, as ITEMS with their number as TOTAL_COUNT. Optional: PARENT_ID (the label, contact group,
	 * calendar or folder), searchQuery (looked for in SEARCH_FIELD, or in the service's default
	 * search fields), SORT_FIELD with isAsc, FROM (first row, 0-based) and SIZE.
	 */
	public static GResponse getItemsForUI(JSONObject params) throws Exception
	{
		GResponse result = new GResponse();
		int type = params.getInt("TYPE");
		// TYPE indexes ITEM_TYPES, so a TYPE outside 0–3 throws ArrayIndexOutOfBoundsException.
		BoolQueryBuilder query = getItemsQuery(params.getLong("USER_UNIQUE_ID"), params.getLong("BACKUP_IDENTIFIER"), ITEM_TYPES[type]);
		if (params.has("PARENT_ID"))
		{
			// A term query needs an exact match on parent_id.
			query.filter(QueryBuilders.termQuery("parent_id", params.getString("PARENT_ID")));
		}
		String searchQuery = params.optString("searchQuery", "");
		if (!searchQuery.isEmpty())
		{
			// At least one of the should clauses has to match. Because the block is added with
			// must, a search narrows the items.
			BoolQueryBuilder search = QueryBuilders.boolQuery().minimumShouldMatch(1);
			// SEARCH_FIELD replaces the default fields. A TYPE with no defaults makes getJSONArray
			// throw.
			JSONArray fields = params.has("SEARCH_FIELD") ? new JSONArray().put(params.getString("SEARCH_FIELD")) : GExplorerConstants.defaultSearchFields.getJSONArray(String.valueOf(type));
			for (int i = 0; i < fields.length(); i++)
			{
				search.should(ESQueryUtil.getContainsWildcardQueryBuilder(fields.getString(i), searchQuery));
			}
			query.must(search);
		}
		ESRetriever retriever = new ESRetriever(getIndexName(params.getLong("BACKUP_ID")));
		retriever.setQuery(query);
		// The defaults are the first 100 rows. For example, FROM 200 with SIZE 100 gives rows
		// 200–299.
		retriever.setRange(params.optInt("FROM", 0), params.optInt("SIZE", 100));
		// File content, raw messages and attachment bodies are left out of the listing to keep it
		// small.
		retriever.setIncludeAndExcludeFields(new String[0], new String[] { "file_binary_data", "raw", "attachments.content" });
		if (params.has("SORT_FIELD"))
		{
			retriever.addSortField(params.getString("SORT_FIELD"), params.optBoolean("isAsc", true));
		}
		JSONArray items = new JSONArray();
		for (Map<String, Object> source : getSources(retriever.executeAndRetrieveHits()))
		{
			items.put(new JSONObject(source));
		}
		result.put("ITEMS", items);
		result.put("TOTAL_COUNT", retriever.getObjCount());
		return result.success();
	}

	/**
	 * The backed up attachment ATTACHMENT_ID of the mail or event ITEM_ID (its document id) in
	 * BACKUP_ID: its name, mime type and content; empty when the item has no such attachment.
	 */
	public static JSONObject getEmbeddedAttachment(JSONObject params) throws Exception
	{
		ESRetriever retriever = new ESRetriever(getIndexName(params.getLong("BACKUP_ID")));
		retriever.setQuery(ESQueryUtil.getIdsQueryBuilder(params.getString("ITEM_ID")));
		// The ids query matches at most the one document, so a single hit is enough.
		retriever.setSize(1);
		retriever.setIncludeAndExcludeFields(new String[] { "attachments" }, new String[0]);
		for (SearchHit hit : retriever.executeAndRetrieveHits())
		{
			Object attachments = hit.getSourceAsMap().get("attachments");
			if (attachments instanceof List)
			{
				for (Object attachment : (List<?>) attachments)
				{
					// Both ids are compared as strings, so a numeric stored id still matches.
					if (attachment instanceof Map && params.getString("ATTACHMENT_ID").equals(String.valueOf(((Map<?, ?>) attachment).get("id"))))
					{
						return new JSONObject((Map<?, ?>) attachment);
					}
				}
			}
		}
		// Also returned when the item itself is not found.
		return new JSONObject();
	}

	/**
	 * The documents of kind itemType (such as file_binary_data, where a Drive file's content is kept
	 * in the repository) of the Drive files with the ids given, as the user had them in the run;
	 * only the fields asked for. retrieveAll returns every match; otherwise only the latest copy of
	 * each id (with "id" added to the fields).
	 */
	public static List<Map<String, Object>> getDriveFilesBinaryData(long userUniqueId, long backupId, long backupIdentifier, IterableWithSize<String> ids, String itemType,
			ArrayList<String> fields, boolean retrieveAll) throws Exception
	{
		List<String> idList = new ArrayList<>(ids.size());
		for (String id : ids)
		{
			idList.add(id);
		}
		ESRetriever retriever = new ESRetriever(getIndexName(backupId));
		retriever.setQuery(getItemsQuery(userUniqueId, backupIdentifier, itemType).filter(QueryBuilders.termsQuery("id", idList)));
		List<String> includes = new ArrayList<>(fields);
		// The latest-copy pass below groups hits by "id", so it is added to a non-empty field
		// list. An empty list is left as it is.
		if (!retrieveAll && !includes.isEmpty() && !includes.contains("id"))
		{
			includes.add("id");
		}
		retriever.setIncludeAndExcludeFields(includes.toArray(new String[0]), new String[0]);
		// Newest run first, so the first hit of an id is its latest copy. retrieveAll also returns
		// every copy in this order.
		retriever.addSortField("backup_identifier", false);
		if (retrieveAll)
		{
			retriever.executeWithRetry(true);
			return getSources(retriever.getSearchHits());
		}
		retriever.executeWithRetry(true);
		List<SearchHit> latest = new ArrayList<>(idList.size());
		Set<Object> seen = new HashSet<>();
		for (SearchHit hit : retriever.getSearchHits())
		{
			// Hits without an id collapse into one entry.
			if (seen.add(hit.getSourceAsMap().get("id")))
			{
				latest.add(hit);
			}
		}
		return getSources(latest);
	}
}
