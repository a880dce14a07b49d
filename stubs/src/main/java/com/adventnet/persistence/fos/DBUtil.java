// Stand-in for the host's persistence layer: the fail-over nodes' rows (FOSNodeDetails: IP,
// BUILD_NUMBER, LAST_SERVING_TIME) through the persistence layer.
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DBUtil {

    private static final String TABLE = "FOSNodeDetails";

    private DBUtil() {
    }

    /** The rows of the nodes with the highest BUILD_NUMBER (empty when there are none). */
    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        DataObject all = DataAccess.get(TABLE, (Criteria) null);
        List<Row> best = new ArrayList<>();
        long max = Long.MIN_VALUE;
        for (Iterator<?> it = all.getRows(TABLE); it.hasNext();) {
            Row row = (Row) it.next();
            Object value = row.get("BUILD_NUMBER");
            if (value == null) {
                continue;
            }
            long build = Long.parseLong(value.toString());
            if (build > max) {
                max = build;
                best.clear();
            }
            if (build == max) {
                best.add(row);
            }
        }
        DataObject result = DataAccess.constructDataObject();
        for (Row row : best) {
            result.addRow(row);
        }
        return result;
    }

    private static void setForNode(String ip, String column, Object value) throws DataAccessException {
        DataObject d = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "IP"), ip, QueryConstants.EQUAL));
        Row row = d.getRow(TABLE);
        if (row == null) {
            row = new Row(TABLE);
            row.set("IP", ip);
            row.set(column, value);
            d.addRow(row);
        } else {
            row.set(column, value);
            d.updateRow(row);
        }
        DataAccess.update(d);
    }

    public static void updateBuildNumber(String ip, long buildNumber) throws DataAccessException {
        setForNode(ip, "BUILD_NUMBER", buildNumber);
    }

    /** Records that the node is serving now. */
    public static void updateServingTime(String ip) throws DataAccessException {
        setForNode(ip, "LAST_SERVING_TIME", System.currentTimeMillis());
    }

    /** When the node last served, or 0. */
    static long getServingTime(String ip) throws DataAccessException {
        DataObject d = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "IP"), ip, QueryConstants.EQUAL));
        Row row = d.getRow(TABLE);
        Object v = row == null ? null : row.get("LAST_SERVING_TIME");
        return v == null ? 0L : Long.parseLong(v.toString());
    }
}
