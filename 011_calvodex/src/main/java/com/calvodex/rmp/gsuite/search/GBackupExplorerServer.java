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
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.Iterator;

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
			if (params.has("BACKUP_ID"))
			{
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
				users.put(new JSONObject().put("USER_UNIQUE_ID", row.get("USER_UNIQUE_ID")).put("ACCOUNT_ID", row.get("ACCOUNT_ID"))
						.put("DISPLAY_NAME", row.get("DISPLAY_NAME")).put("PRIMARY_EMAIL", row.get("PRIMARY_EMAIL"))
						.put("TYPE", row.get("TYPE")).put("IS_DELETED", row.get("IS_DELETED")));
			}
			result.put("USERS", users);
			result.put("COUNT", users.length());
			result.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			result.failed();
		}
		return result;
	}
}
