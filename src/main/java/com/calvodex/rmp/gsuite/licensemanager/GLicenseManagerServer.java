package com.calvodex.rmp.gsuite.licensemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Workspace user licenses: a user (RMPGSuiteUsers of TYPE 0) takes a license while it is in
 * a backup (RMPGSuiteBackupObjects) and not deleted.
 */
public class GLicenseManagerServer
{
	/**
	 * Backup object rows are joined to users on USER_UNIQUE_ID, so only users found in some backup
	 * count.
	 */
	private static final String USERS_TABLE = "RMPGSuiteUsers";
	private static final String BACKUP_OBJECTS_TABLE = "RMPGSuiteBackupObjects";

	/**
	 * Users of the account (of every account when accountId is null); with activeOnly only those
	 * that are not deleted, i.e. the ones that can hold a license.
	 */
	public static Criteria getUsersCriteria(Long accountId, boolean activeOnly)
	{
		// TYPE 0 marks the users that can hold a license. The other conditions only narrow this.
		Criteria criteria = new Criteria(Column.getColumn(USERS_TABLE, "TYPE"), 0, QueryConstants.EQUAL);
		// A null account leaves the users of every account in.
		if (accountId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(USERS_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		}
		if (activeOnly)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(USERS_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
		}
		return criteria;
	}

	/**
	 * The licensed users of the account given as ACCOUNT_ID (of every account without it): their
	 * number as TOTAL, and, unless only NEED_TOTAL is asked for, the users (USER_UNIQUE_ID,
	 * ACCOUNT_ID, DISPLAY_NAME, PRIMARY_EMAIL) as USERS.
	 */
	public static GResponse getLicensedUsers(JSONObject params)
	{
		GResponse result = new GResponse();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(BACKUP_OBJECTS_TABLE));
			// This is an inner join, so a user with no backup object row is never counted. A user
			// in several backups gets one joined row per backup until the group by merges them.
			query.addJoin(new Join(BACKUP_OBJECTS_TABLE, USERS_TABLE, new String[] { "USER_UNIQUE_ID" }, new String[] { "USER_UNIQUE_ID" }, Join.INNER_JOIN));
			List<Column> userColumns = new ArrayList<>();
			userColumns.add(Column.getColumn(USERS_TABLE, "USER_UNIQUE_ID"));
			userColumns.add(Column.getColumn(USERS_TABLE, "ACCOUNT_ID"));
			userColumns.add(Column.getColumn(USERS_TABLE, "DISPLAY_NAME"));
			userColumns.add(Column.getColumn(USERS_TABLE, "PRIMARY_EMAIL"));
			for (Column column : userColumns)
			{
				query.addSelectColumn(column);
			}
			// One row per user, however many backups hold it.
			query.setGroupByClause(new GroupByClause(userColumns));
			// Without ACCOUNT_ID every account is counted. An ACCOUNT_ID that is not a number
			// throws and ends in failed().
			query.setCriteria(getUsersCriteria(params.has("ACCOUNT_ID") ? params.getLong("ACCOUNT_ID") : null, true));
			query.addSortColumn(new SortColumn(USERS_TABLE, "USER_UNIQUE_ID", false));
			// TOTAL is the size of the fetched rows, so the range must cover every row or TOTAL
			// would be capped.
			query.setRange(DBUtil.FULL_RANGE);
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			// Counted after grouping, so this is the number of distinct users, not of backups.
			result.put("TOTAL", dataObject.size(USERS_TABLE));
			if (!params.optBoolean("NEED_TOTAL", false))
			{
				JSONArray users = new JSONArray();
				for (Iterator<?> rows = dataObject.getRows(USERS_TABLE); rows.hasNext();)
				{
					Row row = (Row) rows.next();
					JSONObject user = new JSONObject();
					for (Column column : userColumns)
					{
						// Each user's keys are the column names selected above.
						user.put(column.getColumnName(), row.get(column.getColumnName()));
					}
					users.put(user);
				}
				result.put("USERS", users);
			}
			result.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			// On any failure no TOTAL or USERS is put.
			result.failed();
		}
		return result;
	}
}
