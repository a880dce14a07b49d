// Stand-in for the host framework's data access helpers: runs a select query through the
// persistence layer and gives its rows (of the query's first table) in order.
package com.zoho.mickey.ds;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Records {

    private Records() {
    }

    public static List<Record> query(SelectQuery query) {
        try {
            DataObject result = DataAccess.get(query);
            String table = query.getTableList().get(0).getTableName();
            List<Record> records = new ArrayList<>();
            Iterator<?> rows = result.getRows(table);
            while (rows.hasNext()) {
                records.add(new Record((Row) rows.next()));
            }
            return records;
        } catch (DataAccessException e) {
            throw new IllegalStateException("Query failed: " + e.getMessage(), e);
        }
    }
}
