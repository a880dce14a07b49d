package com.calvodex.rmp.ad.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The backed up objects of a domain as they are in its current info table.
 */
public class BackedupObjectsCache {

	private static final BackedupObjectsCache INSTANCE = new BackedupObjectsCache();

	private BackedupObjectsCache() {
	}

	public static BackedupObjectsCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Rows of RMPObjCurrentInfo_<domainId> keyed by OBJECT_GUID, each with CURRENTINFO_ID,
	 * OBJECT_GUID and OBJECT_DN. Rows read before a failure are kept.
	 */
	public HashMap<String, JSONObject> getCurrentInfoData(Long domainId) {
		HashMap<String, JSONObject> currentInfoData = new HashMap<String, JSONObject>();
		String tableName = "RMPObjCurrentInfo_" + domainId;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "CURRENTINFO_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_DN"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement = connection.createStatement();
			// Rows are fetched 1000 at a time rather than in one go.
			statement.setFetchSize(1000);
			resultSet = statement.executeQuery(relationalAPI.getSelectSQL(query));
			while (resultSet.next()) {
				JSONObject objectDetails = new JSONObject();
				// Column numbers follow the order of addSelectColumn above: CURRENTINFO_ID,
				// OBJECT_GUID, OBJECT_DN.
				objectDetails.put("CURRENTINFO_ID", resultSet.getLong(1));
				objectDetails.put("OBJECT_GUID", resultSet.getString(2));
				objectDetails.put("OBJECT_DN", resultSet.getString(3));
				// When two rows share a GUID, the later one read replaces the earlier.
				currentInfoData.put(resultSet.getString(2), objectDetails);
			}
		} catch (Exception e) {
			// The failure is only logged; the caller gets the rows read so far, empty when none
			// were.
			LogWriter.backup.severe("Unable to load the current info of domain " + domainId + " : " + e.getMessage());
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				LogWriter.backup.severe("Unable to close the connection : " + e.getMessage());
			}
		}
		return currentInfoData;
	}
}
