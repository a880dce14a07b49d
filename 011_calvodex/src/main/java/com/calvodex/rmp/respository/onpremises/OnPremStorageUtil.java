package com.calvodex.rmp.respository.onpremises;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

/**
 * Data paths of the on-premises search nodes (RMPESDataPaths, one row per path of a node of
 * RMPESNodesDetails).
 */
public class OnPremStorageUtil {

    /**
     * The node's service path, its first data path (lowest PATH_ID), with every column of the row;
     * an empty object when the node has no data path.
     */
    public static JSONObject getServicePathDetails(long nodeId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPESDataPaths"));
        query.addSelectColumn(Column.getColumn("RMPESDataPaths", "*"));
        query.setCriteria(new Criteria(Column.getColumn("RMPESDataPaths", "NODE_ID"), nodeId, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"), true));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        JSONObject pathDetails = new JSONObject();
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("RMPESDataPaths");
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    pathDetails.put((String) column, value);
                }
            }
        }
        return pathDetails;
    }
}
