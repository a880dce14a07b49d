// Stand-in for the maker's high-availability module: reads the HA nodes' rows (FOSNodeDetails)
// through the persistence layer.
package com.zoho.mickey.ha;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DBUtil {

    private DBUtil() {
    }

    /** The FOSNodeDetails rows that carry the highest BUILD_NUMBER (empty when there are none). */
    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        DataObject all = DataAccess.get("FOSNodeDetails", (Criteria) null);
        List<Row> best = new ArrayList<>();
        long max = Long.MIN_VALUE;
        Iterator<?> rows = all.getRows("FOSNodeDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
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
}
