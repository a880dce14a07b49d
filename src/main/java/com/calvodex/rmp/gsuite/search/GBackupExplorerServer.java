package com.calvodex.rmp.gsuite.search;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the Google Workspace backups hold, for browsing them.
 */
public class GBackupExplorerServer
{
	private static final String USERS_TABLE = "RMPGSuiteUsers";
	private static final String BACKUP_OBJECTS_TABLE = "RMPGSuiteBackupObjects";

	/**
	 * The users and team drives in the backup schedule BACKUP_ID (RMPGSuiteBackupObjects), or, without
	 * it, those of the account ACCOUNT_ID, as USERS (USER_UNIQUE_ID, ACCOUNT_ID, DISPLAY_NAME,
	 * PRIMARY_EMAIL, TYPE, IS_DELETED) ordered by name, with their number as COUNT.
	 */
	public static GResponse getUsers(JSONObject params)
	{
		GResponse result = new GResponse();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(USERS_TABLE));
			query.addSelectColumn(Column.getColumn(USERS_TABLE, "*"));
			Criteria criteria;
			// BACKUP_ID wins when both are given, and ACCOUNT_ID is then not read. With neither,
			// getLong throws and the response stays failed.
			if (params.has("BACKUP_ID"))
			{
				// The inner join leaves out users and team drives that have no row in the
				// schedule's backup objects.
				query.addJoin(new Join(USERS_TABLE, BACKUP_OBJECTS_TABLE, new String[] { "USER_UNIQUE_ID" }, new String[] { "USER_UNIQUE_ID" }, Join.INNER_JOIN));
				criteria = new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), params.getLong("BACKUP_ID"), QueryConstants.EQUAL);
			}
			else
			{
				criteria = new Criteria(Column.getColumn(USERS_TABLE, "ACCOUNT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
			}
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(USERS_TABLE, "DISPLAY_NAME", true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			JSONArray users = new JSONArray();
			for (Iterator<?> rows = dataObject.getRows(USERS_TABLE); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				// org.json drops a key whose value is null, so a null column is absent from the
				// user's object, not present as null.
				users.put(new JSONObject().put("USER_UNIQUE_ID", row.get("USER_UNIQUE_ID")).put("ACCOUNT_ID", row.get("ACCOUNT_ID"))
						.put("DISPLAY_NAME", row.get("DISPLAY_NAME")).put("PRIMARY_EMAIL", row.get("PRIMARY_EMAIL"))
						.put("TYPE", row.get("TYPE")).put("IS_DELETED", row.get("IS_DELETED")));
			}
			result.put("USERS", users);
			// COUNT is the number of rows returned; this list is not paged.
			result.put("COUNT", users.length());
			result.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			// On failure USERS and COUNT are absent; only STATUS says "failed".
			result.failed();
		}
		return result;
	}

	/**
	 * The root of the explorer's left tree: the users and team drives of the schedule BACKUP_ID as
	 * LABELS (NAME, USER_UNIQUE_ID, TYPE, CHILDREN), besides USERS and COUNT as getUsers gives them.
	 */
	public static GResponse getUsersForLeftTree(JSONObject params)
	{
		GResponse result = getUsers(params);
		// A failed getUsers is passed on as it is, without LABELS.
		if (result.isSuccessful())
		{
			JSONArray labels = new JSONArray();
			JSONArray users = result.getJSONArray("USERS");
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject user = users.getJSONObject(i);
				// CHILDREN is always true, so the tree always offers to expand a user.
				labels.put(new JSONObject().put("NAME", user.opt("DISPLAY_NAME")).put("USER_UNIQUE_ID", user.opt("USER_UNIQUE_ID"))
						.put("PRIMARY_EMAIL", user.opt("PRIMARY_EMAIL")).put("TYPE", user.opt("TYPE")).put("CHILDREN", true));
			}
			result.put("LABELS", labels);
		}
		return result;
	}

	/** The mail labels of the user backed up by the run or an earlier one, as NAME, ID, CHILDREN. */
	public static JSONArray getMailLabelsForUI(JSONObject params, long backupId, long backupIdentifier, long userUniqueId) throws Exception
	{
		return getFoldersForUI(backupId, backupIdentifier, userUniqueId, "label");
	}

	/** The contact groups of the user backed up by the run or an earlier one, as NAME, ID, CHILDREN. */
	public static JSONArray getContactGroupsForUI(JSONObject params, long backupId, long backupIdentifier, long userUniqueId) throws Exception
	{
		return getFoldersForUI(backupId, backupIdentifier, userUniqueId, "contact_group");
	}

	/** The calendars of the user backed up by the run or an earlier one, as NAME, ID, CHILDREN. */
	public static JSONArray getCalendarsForUI(JSONObject params, long backupId, long backupIdentifier, long userUniqueId) throws Exception
	{
		return getFoldersForUI(backupId, backupIdentifier, userUniqueId, "calendar");
	}

	/** The top folders of the user's Drive (or team drive) in the run, with only the fields asked for. */
	public static List<Map<String, Object>> getRootFolders(JSONObject params, long backupId, long backupIdentifier, long userUniqueId, ArrayList<String> fields) throws Exception
	{
		// The wildcard index name covers every index of the schedule, so earlier runs are searched
		// too.
		ESRetriever retriever = new ESRetriever(GItemsExplorerServer.getIndexName(backupId));
		retriever.setQuery(GItemsExplorerServer.getItemsQuery(userUniqueId, backupIdentifier, "root_folder"));
		retriever.setIncludeAndExcludeFields(fields.toArray(new String[0]), new String[0]);
		retriever.addSortField("name", true);
		retriever.executeWithRetry(true);
		List<Map<String, Object>> folders = new ArrayList<>();
		Set<Object> seen = new HashSet<>();
		for (Map<String, Object> folder : GItemsExplorerServer.getSources(retriever.getSearchHits()))
		{
			Object id = folder.get("id");
			// The same folder kept by several runs appears once; the first hit in name order is
			// kept. Folders without an id are all kept.
			if (id == null || seen.add(id))
			{
				folders.add(folder);
			}
		}
		return folders;
	}

	private static JSONArray getFoldersForUI(long backupId, long backupIdentifier, long userUniqueId, String itemType) throws Exception
	{
		ESRetriever retriever = new ESRetriever(GItemsExplorerServer.getIndexName(backupId));
		retriever.setQuery(GItemsExplorerServer.getItemsQuery(userUniqueId, backupIdentifier, itemType));
		retriever.setIncludeAndExcludeFields(new String[] { "id", "name" }, new String[0]);
		retriever.addSortField("name", true);
		retriever.executeWithRetry(true);
		JSONArray folders = new JSONArray();
		Set<Object> seen = new HashSet<>();
		for (Map<String, Object> folder : GItemsExplorerServer.getSources(retriever.getSearchHits()))
		{
			// Unlike getRootFolders, items without an id are deduplicated too: all of them
			// collapse into the first such entry.
			if (seen.add(folder.get("id")))
			{
				// CHILDREN is false because these entries are leaves of the tree.
				folders.put(new JSONObject().put("NAME", folder.get("name")).put("ID", folder.get("id")).put("CHILDREN", false));
			}
		}
		return folders;
	}
}
