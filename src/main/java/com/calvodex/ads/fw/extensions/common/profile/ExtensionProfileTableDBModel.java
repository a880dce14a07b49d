/*
 * Supplies the database side of the client table that lists extension profiles. The base query
 * selects the UID of rows in FwExtensionProfile and by default sorts by CREATED_ON in the order
 * given by the false flag. addSearchCriteria turns the client's SEARCH JSON into one Criteria.
 * Each condition in SEARCH_DATA is ANDed in, with the two date columns handled as a FROM/TO range
 * and every other column matched as text. The resulting criteria is handed to the data adapter.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionProfileTableDBModel extends ClientTableDBModel {
    private static final Logger LOGGER=Logger.getLogger(ExtensionProfileTableDBModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery(){
        // Only the UID column is selected here; other columns shown in the table are expected to
        // come from the client table framework.
        SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("FwExtensionProfile"));
        selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "UID"));
        return selectQuery;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
        return new SortColumn("FwExtensionProfile", "CREATED_ON", false);
    }

    @Override
    public void addSearchCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler, ClientTableDBDataAdapter clientTableDBDataAdapter, SearchType searchType) {
        try {
            JSONObject searchRequest = new JSONObject(clientTableDBRequestHandler.getString("SEARCH"));
            JSONArray searchData = searchRequest.getJSONArray("SEARCH_DATA");
            // Starts as null and is ANDed with each new condition through DBUtil.andCriteria, so
            // the first condition joins with a null value.
            Criteria searchCriteria = null;
            for (int i = 0; i < searchData.length(); i++) {
                JSONObject currCondition = searchData.getJSONObject(i);
                // Each condition ID has the form table_column; the text before the first
                // underscore is the table and the rest is the column, e.g.
                // "FwExtensionProfile_CREATED_ON" gives table "FwExtensionProfile" and column
                // "CREATED_ON". Underscores later in the column name survive because only the
                // first one splits.
                String columnId = currCondition.optString("ID", null);
                String value = currCondition.optString("VALUE", null);
                int firstOcc = columnId.indexOf("_");
                String tableName = columnId.substring(0, firstOcc);
                String columnName = columnId.substring(firstOcc + 1);

                if(columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("LAST_MODIFIED_ON")){
                    // Date columns are searched as a FROM/TO range
                    JSONObject searchValue=new JSONObject(value);
                    // A date value is a JSON object with millisecond bounds; when FROM is present
                    // both FROM and TO are read, with comparator codes 4 and 6. A date value
                    // without FROM adds no condition.
                    if(searchValue.has("FROM")){
                        searchCriteria= DBUtil.andCriteria(new Criteria[]{searchCriteria,new Criteria(Column.getColumn(tableName,columnName),searchValue.getLong("FROM"),4,false)});
                        searchCriteria= DBUtil.andCriteria(new Criteria[]{searchCriteria,new Criteria(Column.getColumn(tableName,columnName),searchValue.getLong("TO"),6,false)});
                    }
                }
                else{
                    // Non-date values pass through StringUtil.formatCriteriaValue and use
                    // comparator code 12.
                    searchCriteria = DBUtil.andCriteria(new Criteria[]{searchCriteria, new Criteria(Column.getColumn(tableName, columnName), StringUtil.formatCriteriaValue(value), 12, false)});
                }
            }
            clientTableDBDataAdapter.addCriteria(searchCriteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while search Criteria for FWEXTENSIONPROFILE", e);
        }

    }
}
