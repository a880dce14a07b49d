/*
 * Loads a query profile and builds its enabled queries. A single persistence fetch, filtered on
 * the profile id, brings back the profile together with its queries, column details and every link
 * table. Link rows are sorted by QUERY_ORDER and only the enabled ones are kept. Each one is
 * narrowed to a per-query DataObject that QueryProfileUtil.getProfileQuery turns into a
 * ProfileQuery.
 */
package com.calvodex.o365.server.profiles.queryprofile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class QueryProfileHandler {

    /**
     * Returns the enabled queries of the profile in ascending QUERY_ORDER. The params object is
     * passed unchanged to each query, which uses it for rule criteria, the date range and
     * operation custom params. An exception thrown while building any one query aborts the whole
     * call.
     */
    public static ArrayList<ProfileQuery> getQueries(long queryProfileId,JSONObject params) throws Exception {
        ArrayList<ProfileQuery> queries = new ArrayList<>();

        ArrayList<String> tables = new ArrayList<>();
        ArrayList<String> optionalTables = new ArrayList<>();

        tables.add(QueryProfileConstants.QUERY_PROFILE_TABLE);
        tables.add(QueryProfileConstants.QUERY_TABLE);
        tables.add(QueryProfileConstants.QUERY_PROFILE_VS_QUERY_TABLE);
        tables.add(QueryProfileConstants.PROFILE_COLUMNS_TABLE);
        tables.add(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE);
        tables.add(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE);
        tables.add(QueryProfileConstants.QUERY_VS_OPERATION_TABLE);
        tables.add(QueryProfileConstants.SELECT_COLUMN_VS_OPERATION_TABLE);
        tables.add(QueryProfileConstants.QUERY_VS_OUTPUT_COLUMNS);
        tables.add(QueryProfileConstants.OPERATION_VS_OUTPUT_COLUMN_TABLE);

        // The six link tables are passed as the optional set. QUERY_PROFILE_TABLE, QUERY_TABLE,
        // QUERY_PROFILE_VS_QUERY_TABLE and PROFILE_COLUMNS_TABLE are not in it.
        optionalTables.add(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE);
        optionalTables.add(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE);
        optionalTables.add(QueryProfileConstants.QUERY_VS_OPERATION_TABLE);
        optionalTables.add(QueryProfileConstants.SELECT_COLUMN_VS_OPERATION_TABLE);
        optionalTables.add(QueryProfileConstants.QUERY_VS_OUTPUT_COLUMNS);
        optionalTables.add(QueryProfileConstants.OPERATION_VS_OUTPUT_COLUMN_TABLE);

        Criteria queryProfileCriteria = new Criteria(Column.getColumn(QueryProfileConstants.QUERY_PROFILE_TABLE,QueryProfileConstants.QUERY_PROFILE_ID), queryProfileId, QueryConstants.EQUAL);
        DataObject queryProfileDO = CommonUtil.getPersistenceLite().get(tables,optionalTables,queryProfileCriteria);

        // An empty DataObject means the fetch returned nothing for this id, which is reported as
        // an exception rather than as an empty list.
        if(!queryProfileDO.isEmpty())
        {
            // Sorting the link rows before iterating makes the list come out in query order. For
            // example, rows with QUERY_ORDER 3, 1, 2 are added as 1, 2, 3.
            queryProfileDO.sortRows(QueryProfileConstants.QUERY_PROFILE_VS_QUERY_TABLE, new SortColumn[]{new SortColumn(Column.getColumn(QueryProfileConstants.QUERY_PROFILE_VS_QUERY_TABLE, QueryProfileConstants.QUERY_ORDER), true)});
            // Link rows whose IS_ENABLED is not true are skipped, so a disabled query never
            // reaches QueryProfileUtil.
            Iterator queryRows = queryProfileDO.getRows(QueryProfileConstants.QUERY_PROFILE_VS_QUERY_TABLE, new Criteria(Column.getColumn(QueryProfileConstants.QUERY_PROFILE_VS_QUERY_TABLE, "IS_ENABLED"), true, QueryConstants.EQUAL));
            while (queryRows.hasNext()) {
                Row queryRow = (Row) queryRows.next();

                // The QUERY_TABLE row is matched on the link row's QUERY_ID. getDataObject then
                // pulls the rows related to that row from the shared fetch, so the helpers read
                // only this query's columns and operations.
                DataObject queryDO = queryProfileDO.getDataObject(tables,queryProfileDO.getRow(QueryProfileConstants.QUERY_TABLE, new Criteria(Column.getColumn(QueryProfileConstants.QUERY_TABLE, QueryProfileConstants.QUERY_ID), queryRow.get(QueryProfileConstants.QUERY_ID), QueryConstants.EQUAL)));

                queries.add(QueryProfileUtil.getProfileQuery(queryDO,params));
            }
        }
        else
        {
            throw new Exception("QueryProfile not found for id "+queryProfileId);
        }

        return queries;
    }
}
