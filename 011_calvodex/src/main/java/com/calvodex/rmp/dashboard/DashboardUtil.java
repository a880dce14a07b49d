package com.calvodex.rmp.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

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
}
