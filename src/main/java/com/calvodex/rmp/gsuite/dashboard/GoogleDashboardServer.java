/*
 * Builds the JSON payloads for a backup dashboard from the account, user, backup, restore and
 * storage-repository tables, for one configured account at a time. Most methods take the numeric
 * ACCOUNT_ID. getGWDomainIDByName turns a domain or e-mail name into that ID, while the repository
 * and recent-action lookups filter by the name directly. The two summary-chart methods call the
 * operation-list methods, keep the newest operations that have items, and turn them into three
 * chart series. The methods catch and log exceptions from their query work and return whatever
 * they built up to that point, so callers can receive partial or empty objects.
 */
package com.calvodex.rmp.gsuite.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.licensemanager.GLicenseManagerServer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so the methods share no state and can be called in any
 * order.
 */
public class GoogleDashboardServer {

	/**
	 * Finds the ACCOUNT_ID whose USER_ID matches the given name, choosing the account TYPE by
	 * whether the name contains '@'. Returns null when nothing matches or any step throws, which
	 * includes a null name failing at contains. When several rows match, only the first row of the
	 * DataObject is used.
	 */
	public static Long getGWDomainIDByName(String domainName) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteAccountConfiguration"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"));
			Criteria c = new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, 22);
			// accounts added by e-mail address are type 0, domains are type 1
			c = c.and(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), Integer.valueOf(domainName.contains("@") ? 0 : 1), 0));
			query.setCriteria(c);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (dobj.isEmpty()) {
				return null;
			} else {
				Row r = dobj.getFirstRow("RMPGSuiteAccountConfiguration");
				// The value is converted through its string form, so any numeric type stored for
				// ACCOUNT_ID parses the same way.
				return Long.parseLong(String.valueOf(r.get("ACCOUNT_ID")));
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return null;
		}
	}
	
	
	/*
	* Get sum of backup items
	*/
	public static long getGWDomainBackupSize(long gwDomainId){
		// The total stays 0 when the account has no operations or the query fails. A failure is
		// logged at info level and not rethrown.
		long size = 0;
		Connection conn = null;
		DataSet dsub = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			Column c1 = new Column("RMPGSuiteBackupOperation", "MAIL_ITEMS_SIZE").summation();
			Column c2 = new Column("RMPGSuiteBackupOperation", "CONTACT_ITEMS_SIZE").summation();
			Column c3 = new Column("RMPGSuiteBackupOperation", "CALENDAR_ITEMS_SIZE").summation();
			Column c4 = new Column("RMPGSuiteBackupOperation", "DRIVE_ITEMS_SIZE").summation();
	
			c1.setColumnAlias("MAIL_SIZE_SUM");
			c2.setColumnAlias("CONTACT_SIZE_SUM");
			c3.setColumnAlias("CALENDAR_SIZE_SUM");
			c4.setColumnAlias("DRIVE_SIZE_SUM");
			query.addSelectColumn(c1);
			query.addSelectColumn(c2);
			query.addSelectColumn(c3);
			query.addSelectColumn(c4);
			
			// Operations are joined to their schedule because the account filter below sits on the
			// schedule's ACCOUNT_ID. The operation table is not filtered by account directly.
			Join j1 = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, 2);
			query.addJoin(j1);
			Criteria ct = new Criteria(new Column("RMPGSuiteBackupSchedule", "ACCOUNT_ID"), gwDomainId, 0);
			query.setCriteria(ct);
			// The group-by clause is built from an empty list, so no grouping columns are added
			// and the four sums cover every matched operation together.
			List gbcList = new ArrayList();
			GroupByClause gbc = new GroupByClause(gbcList);
			query.setGroupByClause(gbc);
			// The connection and data set opened here are released together in the finally block,
			// whether or not the query succeeds.
			conn = RelationalAPI.getInstance().getConnection();
			dsub = RelationalAPI.getInstance().executeQuery(query,conn);
			while (dsub.next()) {
				// Each non-null sum is added on its own. A category with only null sizes
				// contributes nothing. For example, sums of 100, 50, 20 and null contribute 170.
				for (String alias : new String[] { "MAIL_SIZE_SUM", "CONTACT_SIZE_SUM", "CALENDAR_SIZE_SUM", "DRIVE_SIZE_SUM" }) {
					if (dsub.getValue(alias) != null) {
						size += Long.parseLong(dsub.getValue(alias).toString());
					}
				}
			}
		} catch (Exception e){
			GUtil.getLogger().logInfo(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dsub, conn);
		}
		return size;
	}
	
	/**
	 * Counts the account's users that have IS_DELETED false and TYPE 0, and reports the count as
	 * DOMAIN_TOTAL_USERS. If there is at least one such user, it also asks the license manager for
	 * the account's licensed total. With no such users, the licensed count is set to 0 without
	 * calling the license manager. If an exception occurs, one or both keys may be missing from
	 * the returned object.
	 */
	public static JSONObject getGWUsersDetails(long domainId) {
		JSONObject responseObject = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteUsers"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"));
			Criteria c = new Criteria(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, 0);
			c = c.and(Column.getColumn("RMPGSuiteUsers", "TYPE"), Integer.valueOf(0), 0);
			c = c.and(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"), domainId, 0);
			query.addSortColumn(new SortColumn("RMPGSuiteUsers", "USER_UNIQUE_ID", false));
			// The full range is set so that the size counted below takes in every matching user
			// rather than one page.
			query.setRange(DBUtil.FULL_RANGE);
			query.setCriteria(c);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			responseObject.put("DOMAIN_TOTAL_USERS", dobj.size("RMPGSuiteUsers"));
			if(!dobj.isEmpty()){
				// The request carries NEED_TOTAL and the ACCOUNT_ID. Only the TOTAL value of the
				// response is copied into the result.
				GResponse groupResponse = GLicenseManagerServer.getLicensedUsers(new JSONObject().put("NEED_TOTAL", true).put("ACCOUNT_ID", domainId));
				responseObject.put("DOMAIN_LICENSED_USERS", groupResponse.get("TOTAL"));
			}else{
				responseObject.put("DOMAIN_LICENSED_USERS", 0);
			}
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return responseObject;
	}
	
	/*
	* Get all backup operation for the summary chart
	*/
	public static JSONObject getGWBackupOperationsForSummaryChart(long domainId) {
		// Lists every backup operation of the account, ordered by BACKUP_TIME with the sort flag
		// false, with no paging. getGWBackupSummaryChartData reads this list and keeps the first
		// ten operations that have items. totalRows and rowsCount both hold the full row count,
		// because the whole result is returned.
		GResponse response = new GResponse();
		try {
			// OPERATIONS is created before the query so that the array exists for callers even if
			// the query then fails.
			response.put("OPERATIONS", new JSONArray());
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			Join j2 = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, 1);
			sq.addJoin(j2);
			Join j = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteAccountConfiguration", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2);
			sq.addJoin(j);
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME"));
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_TIME"));
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_DURATION"));
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_STATUS"));
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "SUCCESS_COUNT"));
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "WARNING_COUNT"));
			sq.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "FAILURE_COUNT"));
			sq.addSortColumn(new SortColumn("RMPGSuiteBackupOperation", "BACKUP_TIME", false));
			// The account filter sits on the configuration table, reached through the schedule.
			// This limits the result to operations whose schedule belongs to this account.
			Criteria criteria = new Criteria(new Column("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"), domainId, 0);
			sq.setCriteria(criteria);
			sq.setRange(DBUtil.FULL_RANGE);
			CVTableModel df = DBUtil.getCVTableModel(sq);
			// Math.max keeps the loop bound at zero or above.
			int totalMatched = Math.max(df.getRowCount(), 0);
			response.put("totalRows", totalMatched);
			response.put("rowsCount", totalMatched);
			// Values are read by position in the addSelectColumn order above, so reordering the
			// select columns changes which value lands under each key. Duration is divided by 1000
			// with integer division before formatting; for example, 125500 becomes 125. A null
			// time or duration throws here, which leaves the array partly filled and skips
			// success().
			for (int i = 0; i < totalMatched; i++) {
				response.getJSONArray("OPERATIONS").put(new JSONObject()
				.put("OPERATION_IDENTIFIER", df.getValueAt(i, 0)).put("OPERATION_NAME", df.getValueAt(i, 1))
				.put("OPERATION_TIME",DateTimeUtil.formatDate((Long) df.getValueAt(i, 2)))
				.put("OPERATION_DURATION", GeneralUtil.formatTimeUnit(((Long) df.getValueAt(i, 3)).longValue() / 1000L))
				.put("OPERATION_STATUS", df.getValueAt(i, 4)).put("SUCCESS_COUNT", df.getValueAt(i, 5))
				.put("WARNING_COUNT", df.getValueAt(i, 6)).put("FAILURE_COUNT", df.getValueAt(i, 7)));
			}
			// success() is reached only after every row has been added. On an exception it is
			// skipped.
			response.success();
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/*
	* Get details pertaining backup summary chart
	*/
	public static JSONObject getGWBackupSummaryChartData(long domainId){
		// Builds failed, warning and success series from up to ten of the newest backup
		// operations, skipping any operation whose three counts add up to zero. Each accepted
		// operation adds one entry to each of the three arrays, so index k in every series refers
		// to the same operation. SCHEDULE_NAMES is put as an empty array.
		JSONObject retObj = new JSONObject();
		// The bundle is fetched outside the try block, so a failure here reaches the caller rather
		// than being logged.
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		// The limit counts accepted operations, not rows scanned. If the first three operations
		// all have zero counts, up to ten operations are still taken, starting from the fourth.
		int recentItemsLimit = 10;
		int count = 0;
		try {
			JSONArray scheduleNames = new JSONArray();
			JSONArray successOperations = new JSONArray();
			JSONArray failedOperations = new JSONArray();
			JSONArray warningOperations = new JSONArray();
			JSONObject operationDetails = getGWBackupOperationsForSummaryChart(domainId);
			JSONArray operations = operationDetails.getJSONArray("OPERATIONS");
			for(int i=0; i < operations.length() && count < recentItemsLimit; i++){
				JSONObject operation = operations.getJSONObject(i);
				// getInt throws when a count is missing, for example when a null value was never
				// stored under its key. The catch then returns the object without SERIES_DATA.
				if(operation.getInt("SUCCESS_COUNT") + operation.getInt("WARNING_COUNT") + operation.getInt("FAILURE_COUNT")>0){
					// Names longer than 30 characters are cut to their first 30 and given '...'. A
					// 42-character name, for example, becomes 33 characters.
					String opName = operation.getString("OPERATION_NAME").length() > 30 ? operation.getString("OPERATION_NAME").substring(0, 30)+"...":  operation.getString("OPERATION_NAME");
					// Each tooltip joins the shortened name, the formatted time and a localized
					// label with a count, using HTML line breaks. y carries the count itself.
					successOperations.put(new JSONObject().put("y",operation.getInt("SUCCESS_COUNT")).put("tooltip", opName+"<br>Time: "+operation.getString("OPERATION_TIME")+"<br>"+resBundle.getString("rmp.o365.backup.success")+": "+operation.get("SUCCESS_COUNT")));
					warningOperations.put(new JSONObject().put("y",operation.getInt("WARNING_COUNT")).put("tooltip", opName+"<br>Time: "+operation.getString("OPERATION_TIME")+"<br>"+resBundle.getString("rmp.common.text.warning")+": "+operation.get("WARNING_COUNT")));
					failedOperations.put(new JSONObject().put("y",operation.getInt("FAILURE_COUNT")).put("tooltip", opName+"<br>Time: "+operation.getString("OPERATION_TIME")+"<br>"+resBundle.getString("rmp.o365.backup.failed")+": "+operation.get("FAILURE_COUNT")));
					count++;
				}
			}
			
			JSONArray seriesData = new JSONArray();
			// The series are added as failed, then warning, then success, each with a fixed color.
			// This order is the order in which the chart receives them.
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data",failedOperations));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.common.text.warning")).put("color", "#229fe0").put("data",warningOperations));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data",successOperations));
			retObj.put("SCHEDULE_NAMES", scheduleNames);
			retObj.put("SERIES_DATA", seriesData);
			// An empty success array means that no operation passed the filter, because all three
			// arrays grow together.
			retObj.put("SHOW_NO_DATA_AVAILABLE", successOperations.isEmpty());			
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} 
		return retObj;
	}
	
	/**
	 * Has the same shape as getGWBackupSummaryChartData but works on restores. The middle series
	 * uses SKIPPED_COUNT where the backup chart uses WARNING_COUNT, and different fixed colors are
	 * used.
	 */
	public static JSONObject getGWRestoreSummaryChartData(long domainId){
		JSONObject retObj = new JSONObject();
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		int recentItemsLimit = 10;
		int count = 0;
		try {
			JSONArray scheduleNames = new JSONArray();
			JSONArray successOperations = new JSONArray();
			JSONArray failedOperations = new JSONArray();
			JSONArray warningOperations = new JSONArray();
			// No SIZE key is given, so SIZE reads as 0 and getGWRestoreOperations fetches the
			// whole restore list. isAsc false sets the RESTORE_TIME sort flag to false.
			JSONObject operationDetails = getGWRestoreOperations(new JSONObject().put("DOMAIN_ID", domainId).put("pageNo", 1).put("opType", "Restore").put("isAsc", false));
			JSONArray operations = operationDetails.getJSONArray("OPERATIONS");
			for(int i=0; i < operations.length() && count < recentItemsLimit; i++){
				JSONObject operation = operations.getJSONObject(i);
				// An operation is kept only if its success, failure and skipped counts add up to
				// more than zero.
				if(operation.getInt("SUCCESS_COUNT") + operation.getInt("FAILURE_COUNT") + operation.getInt("SKIPPED_COUNT")>0){
					String opName = operation.getString("OPERATION_NAME").length() > 30 ? operation.getString("OPERATION_NAME").substring(0, 30)+"...":  operation.getString("OPERATION_NAME");
					successOperations.put(new JSONObject().put("y",operation.getInt("SUCCESS_COUNT")).put("tooltip", opName+"<br>Time: "+operation.getString("OPERATION_TIME")+"<br>"+resBundle.getString("rmp.o365.backup.success")+": "+operation.get("SUCCESS_COUNT")));
					// This middle series holds SKIPPED_COUNT and the skipped label, although its
					// array is named warningOperations.
					warningOperations.put(new JSONObject().put("y",operation.getInt("SKIPPED_COUNT")).put("tooltip", opName+"<br>Time: "+operation.getString("OPERATION_TIME")+"<br>"+resBundle.getString("rmp.o365.backup.skipped")+": "+operation.get("SKIPPED_COUNT")));
					failedOperations.put(new JSONObject().put("y",operation.getInt("FAILURE_COUNT")).put("tooltip", opName+"<br>Time: "+operation.getString("OPERATION_TIME")+"<br>"+resBundle.getString("rmp.o365.backup.failed")+": "+operation.get("FAILURE_COUNT")));
					count++;
				}
			}
			JSONArray seriesData = new JSONArray();
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#74caa8").put("data",failedOperations));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("color", "#00B385").put("data",warningOperations));
			seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#008664").put("data",successOperations));
			retObj.put("SCHEDULE_NAMES", scheduleNames);
			retObj.put("SERIES_DATA", seriesData);
			retObj.put("SHOW_NO_DATA_AVAILABLE", successOperations.isEmpty());
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return retObj;
	}
	
	/*
	* Provides the domain licensed, other licensed and remaining license counts
	*/
	public static JSONObject getGWLicenseDetails(long domainId){
		// Counts the users that have backup objects and match the license manager's user criteria.
		// It then splits that count into this account's users and all other users, and subtracts
		// the total from the subscription count. Keys already put stay in the response even if a
		// later step throws.
		JSONObject response = new JSONObject();
		try {
			SelectQuery licenseAggregateQuery = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupObjects"));
			Join j1 = new Join("RMPGSuiteBackupObjects", "RMPGSuiteUsers", new String[] { "USER_UNIQUE_ID" }, new String[] { "USER_UNIQUE_ID" }, 2);
			licenseAggregateQuery.addJoin(j1);

			// Grouping by the user columns collapses a user's many backup objects into one row, so
			// each user is counted once in the size below.
			List<Column> groupByColumnList = new ArrayList(5);
			groupByColumnList.add(Column.getColumn("RMPGSuiteBackupObjects", "USER_UNIQUE_ID"));
			groupByColumnList.add(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			groupByColumnList.add(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"));
			groupByColumnList.add(Column.getColumn("RMPGSuiteUsers", "DISPLAY_NAME"));
			groupByColumnList.add(Column.getColumn("RMPGSuiteUsers", "PRIMARY_EMAIL"));
			groupByColumnList.add(Column.getColumn("RMPGSuiteUsers", "TYPE"));
			GroupByClause gc = new GroupByClause(groupByColumnList);
			licenseAggregateQuery.setGroupByClause(gc);

			licenseAggregateQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "USER_UNIQUE_ID"));
			licenseAggregateQuery.addSelectColumn(Column.getColumn("RMPGSuiteUsers", "ACCOUNT_ID"));

			// The user filter comes from the license manager. The split by account is done in the
			// loop below, not in the query.
			licenseAggregateQuery.setCriteria(GLicenseManagerServer.getUsersCriteria(null, true));

			licenseAggregateQuery.addSortColumn(new SortColumn("RMPGSuiteUsers", "USER_UNIQUE_ID", false));
			licenseAggregateQuery.setRange(DBUtil.FULL_RANGE);
			DataObject backupLicensedUsers = CommonUtil.getPersistence().get(licenseAggregateQuery);
			//Total users licensed
			int totalLicensedUsersCount = backupLicensedUsers.size("RMPGSuiteUsers");
			int domainLicensedUsersCount = 0;
			int licenseCount = LicenseUtil.licenseSubscriptionCount(Environment.gsuite_user);
			Iterator iter =backupLicensedUsers.getRows("RMPGSuiteUsers");
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				// ACCOUNT_ID is cast to Long, so the row must hold a Long for this comparison to
				// work.
				if(((Long) row.get("ACCOUNT_ID")).longValue() == domainId){
					domainLicensedUsersCount++;
				}
			}
			// a subscription count of -1 is passed through unchanged
			int remainingLicenseCount = licenseCount == -1 ? licenseCount: (licenseCount - totalLicensedUsersCount);
			response.put("DOMAIN_LICENSED_USERS_COUNT",domainLicensedUsersCount);
			// For example, 12 licensed users in total with 5 in this account give 7 other licensed
			// users.
			response.put("OTHER_LICENSED_USERS_COUNT",totalLicensedUsersCount - domainLicensedUsersCount);
			response.put("REMAINING_LICENSES_COUNT",remainingLicenseCount);
			// The no-data flag depends only on this account, so it is true even when other
			// accounts hold licenses.
			response.put("SHOW_NO_DATA_AVAILABLE", domainLicensedUsersCount == 0);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/*
	* Get backup operations
	*/
	public static GResponse getGWBackupOperations(JSONObject params){
		// Returns one page of the account's backup operations, sorted by BACKUP_IDENTIFIER with
		// the direction taken from isAsc (default false). params supply DOMAIN_ID (default -1),
		// FROM as the range start, SIZE as the page size, and an optional URL-encoded opName that
		// filters by schedule name.
		GResponse response = new GResponse();
		Connection connection = null;
		DataSet ds = null;
		try {
			long domainId = params.optLong("DOMAIN_ID", -1l);
			int pageNo = params.optInt("FROM");
			int rows = params.optInt("SIZE");
			// opName is read through GeneralUtil.replaceChar and then URL-decoded as UTF-8. A
			// missing key gives an empty string, which means no name filter.
			String opName = params.has("opName") ? URLDecoder.decode(GeneralUtil.replaceChar(params,"opName"),"UTF-8"): "" ;
			
			response.put("pageNo", pageNo);
			response.put("OPERATIONS", new JSONArray());
			List<Column> selectColumnsList = new ArrayList<Column>();
			List<Join> joinList = new ArrayList<Join>();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			Join j1 = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] { "BACKUP_ID" } , new String[] { "BACKUP_ID" }, 2);
			joinList.add(j1);
			Join j2 = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteAccountConfiguration", new String[] { "ACCOUNT_ID" } , new String[] { "ACCOUNT_ID" }, 2);
			joinList.add(j2);
			selectColumnsList.add(new Column("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER", "OPERATION_IDENTIFIER"));
			selectColumnsList.add(new Column("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME", "OPERATION_NAME"));
			selectColumnsList.add(new Column("RMPGSuiteBackupOperation", "BACKUP_TIME", "OPERATION_TIME"));
			selectColumnsList.add(new Column("RMPGSuiteBackupOperation", "BACKUP_DURATION", "OPERATION_DURATION"));
			selectColumnsList.add(new Column("RMPGSuiteBackupOperation", "BACKUP_STATUS", "OPERATION_STATUS"));
			selectColumnsList.add(new Column("RMPGSuiteBackupOperation", "SUCCESS_COUNT", "SUCCESS_COUNT"));
			selectColumnsList.add(new Column("RMPGSuiteBackupOperation", "WARNING_COUNT", "WARNING_COUNT"));
			selectColumnsList.add(new Column("RMPGSuiteBackupOperation", "FAILURE_COUNT", "FAILURE_COUNT"));
			query.addSortColumn(new SortColumn("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER",params.optBoolean("isAsc", false)));
			query.addSelectColumns(selectColumnsList);
			Criteria criteria = new Criteria(new Column("RMPGSuiteAccountConfiguration", "ACCOUNT_ID"), domainId, 0);
			
			// Only a non-empty decoded name adds the escaped schedule-name condition. Otherwise
			// every operation of the account is listed.
			if ((opName != null) && (!opName.isEmpty())) {
				Column c = Column.getColumn("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME");
				criteria = criteria.and(c, QueryUtil.mickeyCriteriaEscape(opName), 12, false);
			}
			
			for (Join join : joinList) {
				query.addJoin(join);
			}
			query.setCriteria(criteria);
			// SIZE 0, which is also the value when the key is missing, selects the full range.
			// FROM 11 with SIZE 10, for example, builds Range(11, 10).
			query.setRange(rows != 0 ? new Range(pageNo, rows) : DBUtil.FULL_RANGE);
			
			// totalRows comes from a table model built from the same ranged query. The rows
			// themselves come from a second execution on a separate connection, which is closed in
			// finally.
			CVTableModel df = DBUtil.getCVTableModel(query);
			int totalMatched = Math.max(df.getRowCount(), 0);
			response.put("totalRows", totalMatched);
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, connection);
	
			while (ds.next()) {
				JSONObject data = new JSONObject();
				// Columns are handled by their position in selectColumnsList. Index 2
				// (OPERATION_TIME) is formatted as a date, and index 3 (OPERATION_DURATION) is
				// divided by 1000 and formatted. Inserting a column before them would therefore
				// misformat values. Keys are the aliases, so BACKUP_SCHEDULE_NAME appears as
				// OPERATION_NAME.
				for (int j = 0; j < selectColumnsList.size(); j++) {
					Column column = selectColumnsList.get(j);
					if (j == 2) {
						data.put(column.getColumnAlias(), DateTimeUtil.formatDate((Long)ds.getValue(column.getColumnAlias())));
					} else if (j == 3) {
						data.put(column.getColumnAlias(), GeneralUtil.formatTimeUnit(((Long)ds.getValue(column.getColumnAlias())).longValue()/1000));
					} else {
						data.put(column.getColumnAlias(), ds.getValue(column.getColumnAlias()));
					}
				}
				response.getJSONArray("OPERATIONS").put(data);
			}
			response.success();
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		} finally {
			DBUtil.closeDataSetAndConnection(ds, connection);
		}
		return response;
	}
	

	
	/*
	* Get restore operations
	*/
	public static GResponse getGWRestoreOperations(JSONObject params){
		// Uses the same FROM, SIZE, isAsc and opName handling as getGWBackupOperations, but over
		// restore operations sorted by RESTORE_TIME. Rows are read straight from the table model,
		// with no second query. Each row also carries the BACKUP_ID reached by joining on
		// BACKUP_IDENTIFIER. Both exits return the same response, but only the normal path calls
		// success().
		GResponse response = new GResponse();
		try {
			long domainId = params.optLong("DOMAIN_ID", -1l);
			int pageNo = params.optInt("FROM");
			int rows = params.optInt("SIZE");
			String opName = params.has("opName") ? URLDecoder.decode(GeneralUtil.replaceChar(params,"opName"),"UTF-8"):"";
			response.put("pageNo", pageNo);
			response.put("OPERATIONS", new JSONArray());

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation"));
			Join j2 = new Join("RMPGSuiteRestoreOperation", "RMPGSuiteBackupOperation", new String[] { "BACKUP_IDENTIFIER" }, new String[] { "BACKUP_IDENTIFIER" }, 1);
			query.addJoin(j2);
			Join j3 = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, 1);
			query.addJoin(j3);
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_TIME"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "STATUS"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteRestoreOperation", "SKIPPED_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPGSuiteBackupOperation", "BACKUP_ID"));
			query.addSortColumn(new SortColumn("RMPGSuiteRestoreOperation", "RESTORE_TIME", params.optBoolean("isAsc", false)));
			
			// The account filter sits on the restore table's own ACCOUNT_ID rather than on the
			// schedule.
			Criteria criteria = new Criteria(new Column("RMPGSuiteRestoreOperation", "ACCOUNT_ID"), domainId, 0);
			if ((opName != null) && (!opName.isEmpty())) {
				Column c = Column.getColumn("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME");
				// The name filter here applies to RESTORE_JOB_NAME, escaped the same way as the
				// backup schedule name.
				criteria = criteria.and(c,QueryUtil.mickeyCriteriaEscape(opName), 12, false);
			}
			query.setCriteria(criteria);
			query.setRange(rows != 0 ? new Range(pageNo, rows) : DBUtil.FULL_RANGE);
			CVTableModel df = DBUtil.getCVTableModel(query);
			int totalMatched = Math.max(df.getRowCount(), 0);
			response.put("totalRows", totalMatched);
			response.put("rowsCount", totalMatched);
			// Positions 0 to 8 follow the addSelectColumn order above. Here FAILURE_COUNT is
			// position 6 and SKIPPED_COUNT is position 7, which differs from the backup list's
			// order.
			for (int i = 0; i < totalMatched; i++) {
				JSONObject data = new JSONObject()
				.put("OPERATION_IDENTIFIER", df.getValueAt(i, 0))
				.put("OPERATION_NAME", df.getValueAt(i, 1))
				.put("OPERATION_TIME", DateTimeUtil.formatDate((Long)df.getValueAt(i, 2)))
				.put("OPERATION_DURATION", GeneralUtil.formatTimeUnit(((Long)df.getValueAt(i, 3)).longValue()/1000))
				.put("OPERATION_STATUS", df.getValueAt(i, 4))
				.put("SUCCESS_COUNT", df.getValueAt(i, 5))
				.put("FAILURE_COUNT", df.getValueAt(i, 6))
				.put("SKIPPED_COUNT", df.getValueAt(i, 7))
				.put("BACKUP_ID", df.getValueAt(i,8));
				response.getJSONArray("OPERATIONS").put(data);
			}
			response.success();
			return response;
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
			return response;
		}
	}
	
	/*
	* Get repository info for the domain
	*/
	public static JSONObject getGWRepositoryInfo(String domainName){
		// Lists the storage repositories that are joined to backup schedules of the account named
		// domainName, matching USER_ID and the '@'-based TYPE as getGWDomainIDByName does. Each
		// repository becomes an object with one string value per selected column, and null values
		// become empty strings.
		JSONObject response = new JSONObject();
		try {
			JSONArray repositoryList = new JSONArray();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			List<Column> selectColumnsList = new ArrayList<Column>();
			selectColumnsList.add(new Column("RMPStorageRepository", "REPOSITORY_NAME"));
			selectColumnsList.add(new Column("RMPStorageRepository", "REPOSITORY_PATH"));
			selectColumnsList.add(new Column("RMPStorageRepository", "REPOSITORY_CAPACITY"));
			selectColumnsList.add(new Column("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));
			selectColumnsList.add(new Column("RMPStorageRepository", "BACKUP_SIZE"));
			selectColumnsList.add(new Column("RMPStorageRepository", "REPOSITORY_TYPE"));
			selectColumnsList.add(new Column("RMPStorageRepository", "IS_DELETED"));
			selectColumnsList.add(new Column("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumns(selectColumnsList);
	
			Join j = new Join("RMPStorageRepository", "RMPGSuiteBackupSchedule", new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, 2);
			query.addJoin(j);
			
			Join j1 = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteAccountConfiguration", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2);
			query.addJoin(j1);
			
			Criteria criteria = new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, 22);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), Integer.valueOf(domainName.contains("@") ? 0 : 1), 0));
			query.setCriteria(criteria);
	
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator iter = dobj.getRows("RMPStorageRepository");
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				JSONObject repository = new JSONObject();
				for (int j2 = 0; j2 < selectColumnsList.size(); j2++) {
					Column column = selectColumnsList.get(j2);
					// getColumnName is used both to read the row and as the JSON key, so the keys
					// match the repository table's column names.
					repository.put(column.getColumnName(), r.get(column.getColumnName()) != null ? r.get(column.getColumnName()).toString() : "");
				}
				repositoryList.put(repository);
			}
			response.put("REPOSITORIES", repositoryList);
		} catch (Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return response;
	}
	
	/*
	* Get recent actions
	*/
	public static GResponse getGWRecentActions(String domainName){
		// Returns the first ten rows of a union of the account's backup and restore operations,
		// ordered by the time column. Each row becomes an alert with a severity class, a shortened
		// name with the domain in brackets, the initiator, the status text and a formatted time.
		// alertsList and success() are set in finally, so the response reports success with
		// whatever alerts were collected, even when the query fails.
		GResponse response = new GResponse();
		Connection conn = null;
		DataSet ds = null;
		JSONArray alertsList = new JSONArray();
		try{
			conn = RelationalAPI.getInstance().getConnection();
	
			// Each half of the union carries a TYPE column built from DUMMY_COL with the text
			// Backup or Restore. It is read back below as operationName.
			Column column1 = Column.createFunction("DUMMY_COL", new Object[] { "Backup" });
			column1.setDataType("CHAR");
			column1.setColumnAlias("TYPE");
			Column column2 = Column.createFunction("DUMMY_COL", new Object[] { "Restore" });
			column2.setDataType("CHAR");
			column2.setColumnAlias("TYPE");
	
			SelectQuery sq1 = new SelectQueryImpl(Table.getTable("RMPGSuiteBackupOperation"));
			sq1.addSelectColumn(new Column("RMPGSuiteBackupOperation", "BACKUP_IDENTIFIER"));
			sq1.addSelectColumn(new Column("RMPGSuiteBackupOperation", "BACKUP_TIME"));
			sq1.addSelectColumn(new Column("RMPGSuiteBackupOperation", "BACKUP_STATUS"));
			sq1.addSelectColumn(new Column("RMPGSuiteBackupOperation", "INITIATOR"));
			sq1.addSelectColumn(new Column("RMPGSuiteBackupSchedule", "BACKUP_SCHEDULE_NAME"));
			sq1.addSelectColumn(new Column("RMPGSuiteAccountConfiguration", "USER_ID"));
			sq1.addSelectColumn(column1);
			Criteria clause = new Criteria(new Column("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, 22, false);
			clause = clause.and(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), Integer.valueOf(domainName.contains("@") ? 0 : 1), 0));
			sq1.setCriteria(clause);
			Join join1 = new Join("RMPGSuiteBackupOperation", "RMPGSuiteBackupSchedule", new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, 2);
			Join join2 = new Join("RMPGSuiteBackupSchedule", "RMPGSuiteAccountConfiguration", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2);
			sq1.addJoin(join1);
			sq1.addJoin(join2);
	
			SelectQuery sq2 = new SelectQueryImpl(Table.getTable("RMPGSuiteRestoreOperation"));
			sq2.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER"));
			sq2.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "RESTORE_TIME"));
			sq2.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "STATUS"));
			sq2.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "INITIATOR"));
			sq2.addSelectColumn(new Column("RMPGSuiteRestoreOperation", "RESTORE_JOB_NAME"));
			sq2.addSelectColumn(new Column("RMPGSuiteAccountConfiguration", "USER_ID"));
			sq2.addSelectColumn(column2);
	
			// Both halves use the same USER_ID and TYPE filter, so the union covers a single
			// account.
			Criteria clause1 = new Criteria(new Column("RMPGSuiteAccountConfiguration", "USER_ID"), domainName, 22, false);
			clause1 = clause1.and(new Criteria(Column.getColumn("RMPGSuiteAccountConfiguration", "TYPE"), Integer.valueOf(domainName.contains("@") ? 0 : 1), 0));
			sq2.setCriteria(clause1);
	
			// Restores are joined directly to the account configuration by ACCOUNT_ID, with no
			// schedule join.
			Join join3 = new Join("RMPGSuiteRestoreOperation", "RMPGSuiteAccountConfiguration", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2);
			sq2.addJoin(join3);
	
			// union result columns carry the backup query's column names
			UnionQuery uq = new UnionQueryImpl(sq1, sq2, true);
			uq.setRange(new Range(1, 10));
			// The sort names BACKUP_TIME because the union takes the backup query's column names.
			// This also orders restore rows by their RESTORE_TIME.
			uq.addSortColumn(new SortColumn("RMPGSuiteBackupOperation", "BACKUP_TIME", false));
	
			ds = RelationalAPI.getInstance().executeQuery((Query) uq, conn);
			while (ds.next()) {
				JSONObject obj = new JSONObject();
				// Restore STATUS is read under BACKUP_STATUS as well. Status 1 gives success; 2,
				// -1, -2 and -4 give attention; any other value, such as 0 or 3, gives critical.
				int status = ((Integer)ds.getValue("BACKUP_STATUS")).intValue();
				obj.put("type", status == 1 ? "success" : status == 2 || status == -1 || status == -2 || status == -4 ? "attention": "critical");
				// For restore rows this column holds RESTORE_JOB_NAME. Names over 30 characters
				// are cut to 30 and given '...'.
				String backupScheduleName=ds.getAsString("BACKUP_SCHEDULE_NAME").length() > 30 ? ds.getAsString("BACKUP_SCHEDULE_NAME").substring(0, 30)+"...":ds.getAsString("BACKUP_SCHEDULE_NAME");
				
				// For an e-mail account the whole USER_ID is shown. For a domain account the text
				// after the first '@' is shown, so a USER_ID of a@b gives b. A domain USER_ID
				// without '@' makes the index [1] throw, which ends the loop through the catch.
				obj.put("domain", backupScheduleName+"("+ (domainName.contains("@") ? ds.getAsString("USER_ID"): ds.getAsString("USER_ID").split("@", 2)[1]) +")" );
				obj.put("operationName", ds.getAsString("TYPE"));
				obj.put("technician", ds.getAsString("INITIATOR"));
				obj.put("operationStatus", GConstants.OperationStatus.getStatusString(status));
				// For restore rows BACKUP_TIME carries RESTORE_TIME, under the union's column
				// naming.
				obj.put("reportedTime", DateTimeUtil.formatDate(ds.getAsLong("BACKUP_TIME")));
				alertsList.put(obj);
			}
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception at ListChartDataProvider: fetchin data set:" + LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
			response.put("alertsList", alertsList);
			response.success();
		}
		return response;
	}
}
