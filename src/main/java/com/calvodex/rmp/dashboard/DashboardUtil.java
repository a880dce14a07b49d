package com.calvodex.rmp.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of the Active Directory dashboard: the tabs of a layout, the latest backup of a domain and
 * the operations run on it.
 */
public class DashboardUtil {

	/** Tab name to tab id of the tabs of the layout. */
	public static HashMap<String, Integer> getTabsVsIds(Long layoutId) {
		HashMap<String, Integer> tabsVsIds = new HashMap<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutTabs", criteria);
			for (Iterator<?> rows = dataObject.getRows("ADSLayoutTabs"); rows.hasNext();) {
				Row row = (Row) rows.next();
				tabsVsIds.put(String.valueOf(row.get("TAB_NAME")), ((Number) row.get("TAB_ID")).intValue());
			}
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception in DashboardUtil.getTabsVsIds : " + LogWriter.getStackTrace(e));
		}
		return tabsVsIds;
	}

	/** Id of the latest backup of the domain as kept in RMPBackupStat; -1 when it has none. */
	public static Long getLatestBackupId(Long domainId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPBackupStat", criteria);
			if (!dataObject.isEmpty()) {
				Object latestBackupId = dataObject.getFirstRow("RMPBackupStat").get("LATEST_BACKUP_ID");
				if (latestBackupId != null) {
					return ((Number) latestBackupId).longValue();
				}
			}
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception in DashboardUtil.getLatestBackupId : " + LogWriter.getStackTrace(e));
		}
		return -1L;
	}

	/** Number of operations (of every type) run on the domain. */
	public static long getTotalOperationsCount(long domainId) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
			Column countColumn = Column.getColumn("RMPOperationInfo", "OPERATION_ID").count();
			countColumn.setColumnAlias("OPERATIONS_COUNT");
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			query.addSelectColumn(countColumn);
			query.setCriteria(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			if (dataSet.next()) {
				Long count = dataSet.getAsLong("OPERATIONS_COUNT");
				return count == null ? 0L : count;
			}
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception in DashboardUtil.getTotalOperationsCount : " + LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return 0L;
	}

	/**
	 * One page (rows from rangeStart, 1-based) of the operations run on the domain, newest first.
	 * Each entry is an array: OPERATION_TYPE, COUNTS, STATUS, START_TIME (formatted), TIME_TAKEN
	 * (formatted), INITIATOR, OPERATION_ID, STATUS_ID, DOMAIN_ID and, for backups, BACKUP_TYPE of
	 * RMPFullBackupInfo (-1 otherwise).
	 */
	public static JSONArray getOperationInfoData(long domainId, int rangeStart, int pageSize) {
		JSONArray operations = new JSONArray();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
			query.addJoin(new Join("RMPOperationInfo", "RMPFullBackupInfo", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.LEFT_JOIN));
			for (String column : new String[] { "OPERATION_ID", "DOMAIN_ID", "OPERATION_TYPE", "COUNTS", "STATUS", "STATUS_ID", "START_TIME", "TIME_TAKEN", "INITIATOR" }) {
				query.addSelectColumn(Column.getColumn("RMPOperationInfo", column));
			}
			query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"));
			query.setCriteria(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", false));
			query.setRange(new Range(rangeStart, pageSize));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet.next()) {
				Timestamp startTime = dataSet.getAsTimestamp("START_TIME");
				Long timeTaken = dataSet.getAsLong("TIME_TAKEN");
				Object backupType = dataSet.getValue("BACKUP_TYPE");
				JSONArray operation = new JSONArray();
				operation.put(dataSet.getAsLong("OPERATION_TYPE"));
				operation.put(dataSet.getAsLong("COUNTS") == null ? 0 : dataSet.getAsLong("COUNTS"));
				operation.put(dataSet.getAsLong("STATUS"));
				operation.put(startTime == null ? "" : DateTimeUtil.formatDate(startTime));
				operation.put(timeTaken == null ? "" : DateUtil.millisecondsToTime(timeTaken));
				operation.put(String.valueOf(dataSet.getAsString("INITIATOR")));
				operation.put(dataSet.getAsLong("OPERATION_ID"));
				operation.put(dataSet.getAsLong("STATUS_ID") == null ? -1 : dataSet.getAsLong("STATUS_ID"));
				operation.put(domainId);
				operation.put(backupType == null ? -1 : ((Number) backupType).intValue());
				operations.put(operation);
			}
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception in DashboardUtil.getOperationInfoData : " + LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return operations;
	}
	/**
	 * The user's layout (ADSLayout) of this product in the host product's dashboard: the layout in
	 * the layout group whose name starts with the prefix; null when there is none.
	 */
	private static Row getADSDashboardLayout(Long userId, String layoutPrefix, Integer layoutGroupId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), layoutGroupId.longValue(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutPrefix + "*", QueryConstants.LIKE));
		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow("ADSLayout");
	}

	/** LAYOUT_NAME of the user's layout of this product in the host product (see getADSDashboardLayout); null when there is none. */
	public static String getADSDashboardLayoutName(Long userId, String layoutPrefix, Integer layoutGroupId) {
		try {
			Row row = getADSDashboardLayout(userId, layoutPrefix, layoutGroupId);
			return row == null ? null : String.valueOf(row.get("LAYOUT_NAME"));
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception in DashboardUtil.getADSDashboardLayoutName : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/** LAYOUT_ID of the user's layout of this product in the host product (see getADSDashboardLayout); -1 when there is none. */
	public static Long getLayoutId(Long userId, String layoutPrefix, int layoutGroupId) {
		try {
			Row row = getADSDashboardLayout(userId, layoutPrefix, layoutGroupId);
			if (row != null) {
				return ((Number) row.get("LAYOUT_ID")).longValue();
			}
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception in DashboardUtil.getLayoutId : " + LogWriter.getStackTrace(e));
		}
		return -1L;
	}

	/**
	 * Info box of the domain's dashboard: the domain id, the latest and the oldest backup id
	 * (RMPBackupStat, -1 when none), the number of operations, and at index 4 the object counts of
	 * RMPADObjectsInfo (JSON array text, one object per OBJECT_TYPE in type order); empty on error.
	 */
	public static JSONArray getInfoBoxObject(long domainId) {
		JSONArray infoBox = new JSONArray();
		try {
			long oldestBackupId = -1L;
			Criteria statCriteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject statObject = CommonUtil.getPersistence().get("RMPBackupStat", statCriteria);
			if (!statObject.isEmpty() && statObject.getFirstRow("RMPBackupStat").get("OLDEST_BACKUP_ID") != null) {
				oldestBackupId = ((Number) statObject.getFirstRow("RMPBackupStat").get("OLDEST_BACKUP_ID")).longValue();
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPADObjectsInfo"));
			query.addSelectColumn(Column.getColumn("RMPADObjectsInfo", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			JSONArray objectCounts = new JSONArray();
			Iterator rows = dataObject.getRows("RMPADObjectsInfo");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject count = new JSONObject();
				for (String column : row.getColumns()) {
					count.put(column, row.get(column));
				}
				objectCounts.put(count);
			}
			infoBox.put(domainId);
			infoBox.put(getLatestBackupId(domainId));
			infoBox.put(oldestBackupId);
			infoBox.put(getTotalOperationsCount(domainId));
			infoBox.put(objectCounts.toString());
		} catch (Exception e) {
			LogWriter.dashboard.severe("Exception in DashboardUtil.getInfoBoxObject : " + LogWriter.getStackTrace(e));
			return new JSONArray();
		}
		return infoBox;
	}
}
