/*
 * Turns UI query settings into query-API pieces: a Criteria over a date column, built from a
 * JSONArray range and a numeric query code, and a Column wrapped in an aggregate named by a config
 * object.
 */
package com.calvodex.ads.fw.common.table.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.table.handler.ClientTableDBHandler;

import java.sql.Types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class for client table database queries
 */
public class ClientTableDBUtil {
    /**
     * Builds a criteria on the given date column for the specified date range and query type
     */
    public static Criteria getCriteriaForDate(String tableName, String columnName, JSONArray dateRange, int query) throws JSONException {
        return getCriteriaForDate(Column.getColumn(tableName, columnName), dateRange, query);
    }

    public static Criteria getCriteriaForDate(Column tableCol, JSONArray dateRange, int query) throws JSONException {
        Criteria subCrit = null;
        // Copying the array into an Object array lets the whole range serve as one Criteria value.
        Object[] dateRangeArr = new Object[dateRange.length()];
        for (int i = 0; i < dateRange.length(); i++) {
            dateRangeArr[i] = dateRange.get(i);
        }
        // Codes 0 and 14 map to comparator 14, and codes 1 and 15 map to 15; this if is separate
        // from the chain below, but 0 and 14 match none of that chain's branches, so the result is
        // kept. Any other code returns null.
        if (query == 0 || query == 14) {
            subCrit = new Criteria(tableCol, dateRangeArr, 14);
        }
        if (query == 1 || query == 15) {
            subCrit = new Criteria(tableCol, dateRangeArr , 15);
        }
        // Range values may be held as strings in the JSONArray
        else if (query == 5) {
            // Code 5 keeps only the second element as one Long bound and code 7 only the first:
            // for ["100","200"], 5 uses 200 and 7 uses 100.
            Long endDate = Long.parseLong(dateRange.get(1).toString());
            subCrit = new Criteria(tableCol, endDate, query);
        } else if (query == 7) {
            Long startDate = Long.parseLong(dateRange.get(0).toString());
            subCrit = new Criteria(tableCol, startDate, query);
        }
        return subCrit;
    }

    public static Column getColumnFunction(Column queryColumn, JSONObject columnFunctionConfig) throws Exception {
        // Because the default is null, a missing COLUMN_FUNCTION key returns the column unchanged.
        String columnFunction=columnFunctionConfig.optString("COLUMN_FUNCTION",null);
        if(columnFunction==null)
            return queryColumn;
        Column resultColumn;
        // Names match ignoring case; distinct_count applies distinct before count, and each
        // built-in sets the result's SQL type.
        if (columnFunction.equalsIgnoreCase("count")) {
            resultColumn=queryColumn.count();
            resultColumn.setType(Types.INTEGER);
        } else if (columnFunction.equalsIgnoreCase("distinct_count")) {
            queryColumn=queryColumn.distinct();
            resultColumn=queryColumn.count();
            resultColumn.setType(Types.INTEGER);
        }
        else if (columnFunction.equalsIgnoreCase("average")) {
            resultColumn=queryColumn.average();
            resultColumn.setType(Types.FLOAT);
        }
        else if (columnFunction.equalsIgnoreCase("minimum")) {
            resultColumn=queryColumn.minimum();
            resultColumn.setType(Types.BIGINT);
        }
        else if (columnFunction.equalsIgnoreCase("maximum")) {
            resultColumn=queryColumn.maximum();
            resultColumn.setType(Types.BIGINT);
        }
        else if (columnFunction.equalsIgnoreCase("summation")) {
            resultColumn=queryColumn.summation();
            resultColumn.setType(Types.BIGINT);
        }
        else {
            // Other names try ClientTableDBHandler first, then fall back to a generic function of
            // that name over the column.
            Column functionColumn=ClientTableDBHandler.getColumnFunction(columnFunctionConfig);
            resultColumn = functionColumn!=null?functionColumn:Column.createFunction(columnFunction, new Object[]{queryColumn});
        }
        return resultColumn;
    }
}
