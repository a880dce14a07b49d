package com.calvodex.rmp.respository.onpremises;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data paths (RMPESDataPaths) of the search nodes that keep the backups of on-premises
 * repositories.
 */
public class OnPremStorageUtil {

	private static final String DATA_PATHS_TABLE = "RMPESDataPaths";
	private static final String NODES_TABLE = "RMPESNodesDetails";

	private static DataObject getDataPaths(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(DATA_PATHS_TABLE));
		// Inner join: a data path whose NODE_ID has no row in RMPESNodesDetails is left out of
		// every result.
		query.addJoin(new Join(DATA_PATHS_TABLE, NODES_TABLE, new String[] { "NODE_ID" }, new String[] { "UNIQUE_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(DATA_PATHS_TABLE, "*"));
		query.addSelectColumn(Column.getColumn(NODES_TABLE, "*"));
		query.setCriteria(criteria);
		// Ascending PATH_ID fixes the output order, and getServicePathDetails relies on it to take
		// the first row as the service path.
		query.addSortColumn(new SortColumn(Column.getColumn(DATA_PATHS_TABLE, "PATH_ID"), true));
		return DataAccess.get(query);
	}

	private static JSONObject toDetails(Row pathRow, DataObject dataObject) throws Exception {
		JSONObject details = new JSONObject();
		details.put("PATH_ID", pathRow.get("PATH_ID"));
		details.put("NODE_ID", pathRow.get("NODE_ID"));
		String dataPath = String.valueOf(pathRow.get("DATA_PATH"));
		details.put("DATA_PATH", dataPath);
		// The node row comes from the same joined result, so no further query is made per path.
		Row nodeRow = dataObject.getRow(NODES_TABLE, new Criteria(Column.getColumn(NODES_TABLE, "UNIQUE_ID"), pathRow.get("NODE_ID"), QueryConstants.EQUAL));
		if (nodeRow != null) {
			details.put("REPOSITORY_ID", nodeRow.get("REPOSITORY_ID"));
		}
		File path = new File(dataPath);
		// Sizes are read from the file system of the machine running this code. File returns 0 for
		// a path it cannot resolve, so a missing path shows zero sizes instead of failing.
		details.put("CAPACITY", GeneralUtil.formatSize(path.getTotalSpace()));
		details.put("FREE_SPACE", GeneralUtil.formatSize(path.getUsableSpace()));
		return details;
	}

	/**
	 * The data paths of the node(s) of the repository, in PATH_ID order, each with its node and
	 * repository, and its capacity and free space as sizes (e.g. "120 GB").
	 */
	public static JSONArray getDataPathsDetails(Long repositoryId) {
		JSONArray dataPaths = new JSONArray();
		try {
			DataObject dataObject = getDataPaths(new Criteria(Column.getColumn(NODES_TABLE, "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			// An exception partway through leaves the paths already added in the array, and that
			// partial array is returned.
			for (Iterator<?> rows = dataObject.getRows(DATA_PATHS_TABLE); rows.hasNext();) {
				dataPaths.put(toDetails((Row) rows.next(), dataObject));
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in OnPremStorageUtil.getDataPathsDetails : " + LogWriter.getStackTrace(e));
		}
		return dataPaths;
	}

	/** The node's service path, the first of its data paths, where its data goes by default; empty when it has none. */
	public static JSONObject getServicePathDetails(Long nodeId) {
		try {
			DataObject dataObject = getDataPaths(new Criteria(Column.getColumn(DATA_PATHS_TABLE, "NODE_ID"), nodeId, QueryConstants.EQUAL));
			Iterator<?> rows = dataObject.getRows(DATA_PATHS_TABLE);
			if (rows.hasNext()) {
				return toDetails((Row) rows.next(), dataObject);
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in OnPremStorageUtil.getServicePathDetails : " + LogWriter.getStackTrace(e));
		}
		return new JSONObject();
	}
}
