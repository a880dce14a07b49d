package com.calvodex.rmp.workdrive.licensemanager;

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
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WorkDrive user licenses: a user of an enabled team (RMPWDUsers) takes a license while it is in
 * a backup (RMPWDBackupObjects) and active.
 */
public class WDLicenseManagerServer
{
	private static final String USERS_TABLE = "RMPWDUsers";
	private static final String ACCOUNT_TABLE = "RMPWDAccountConfiguration";
	private static final String BACKUP_OBJECTS_TABLE = "RMPWDBackupObjects";

	/** The purchased number of WorkDrive users as LICENSED_USERS_COUNT (-1 for unlimited). */
	public static JSONObject getLicenseDetails()
	{
		return new JSONObject().put("LICENSED_USERS_COUNT", LicenseUtil.licenseSubscriptionCount(Environment.workdrive));
	}

	/**
	 * The licensed users of the team named team_name (of every team when it is absent or "All") as
	 * USERS, each with UNIQUE_ID, TEAM_NAME and TOTAL_LICENSED_USERS_COUNT, the number of them;
	 * COUNT is the number of entries in USERS.
	 */
	public static WDResponse getLicensedUsers(JSONObject params)
	{
		WDResponse result = new WDResponse();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(USERS_TABLE));
			// The inner join drops users with no account row; IS_ENABLED and TEAM_NAME below come
			// from that account.
			query.addJoin(new Join(USERS_TABLE, ACCOUNT_TABLE, new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
			// The inner join keeps only users held by at least one backup. A user in several
			// backups yields one joined row per backup, hence the grouping below.
			query.addJoin(new Join(USERS_TABLE, BACKUP_OBJECTS_TABLE, new Criteria(Column.getColumn(USERS_TABLE, "UNIQUE_ID"), Column.getColumn(BACKUP_OBJECTS_TABLE, "USER_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
			List<Column> columns = new ArrayList<>();
			columns.add(Column.getColumn(USERS_TABLE, "UNIQUE_ID"));
			columns.add(Column.getColumn(ACCOUNT_TABLE, "TEAM_NAME"));
			for (Column column : columns)
			{
				query.addSelectColumn(column);
			}
			// One row per user, however many backups hold it.
			query.setGroupByClause(new GroupByClause(columns));

			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_ENABLED"), true, QueryConstants.EQUAL);
			// Users whose STATUS is in INACTIVE_USER_STATUSES take no license.
			criteria = criteria.and(new Criteria(Column.getColumn(USERS_TABLE, "STATUS"), WDConstants.INACTIVE_USER_STATUSES, QueryConstants.NOT_IN));
			// An absent team_name is treated the same as "All", so every enabled team is counted.
			String teamName = params.optString("team_name", "All");
			if (!"All".equals(teamName))
			{
				criteria = criteria.and(new Criteria(Column.getColumn(ACCOUNT_TABLE, "TEAM_NAME"), teamName, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(USERS_TABLE, "UNIQUE_ID", true));
			// No paging, so total below is the full number of licensed users.
			query.setRange(DBUtil.FULL_RANGE);
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			// Every entry carries the same total; for example, three users give three entries,
			// each with TOTAL_LICENSED_USERS_COUNT 3. No match gives 0 and an empty USERS.
			int total = dataObject.isEmpty() ? 0 : dataObject.size(USERS_TABLE);
			JSONArray users = new JSONArray();
			for (Iterator<?> rows = dataObject.getRows(USERS_TABLE); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				// TEAM_NAME becomes "" when the grouped result holds no account row for the user.
				Row accountRow = dataObject.getRow(ACCOUNT_TABLE, row);
				users.put(new JSONObject().put("UNIQUE_ID", row.get("UNIQUE_ID"))
						.put("TEAM_NAME", accountRow == null ? "" : accountRow.get("TEAM_NAME"))
						.put("TOTAL_LICENSED_USERS_COUNT", total));
			}
			result.put("USERS", users);
			result.put("COUNT", users.length());
			result.success();
		}
		catch (Exception e)
		{
			// Any failure is logged and returned as a failed response, not thrown.
			WDUtil.getLogger().logExceptionStackTrace(e);
			result.failed();
		}
		return result;
	}
}
