/*
 * Lists the current user's embed links as a client table, drawn from either the dashboard-link
 * table or the widget-link table. preAction reads the request's TABLE_NAME and stores the chosen
 * table in the shared tableName field. The query, criteria, sort and post-processing methods all
 * read that field, so they rely on preAction having run first on the same instance.
 * postProcessResult then adds an EMBED_INFO object to each result row, built from that row's
 * prefixed column values.
 */
package com.calvodex.ads.fw.common.layout.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmbedDashboardTableModel extends ClientTableDBModel{

    /**
     * Holds either ADSEmbedDashboardDetails or ADSEmbedWidgetDetails once preAction has run, and
     * is null before then.
     */
    private String tableName;
    
    @Override
    public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        String reqString =  requestHandler.getRequestParameter("request");
        // The request parameter must hold JSON text, and getString throws if TABLE_NAME is absent.
        JSONObject request = new JSONObject(reqString);
        // Only the exact value EmbedDashboardManageLinks selects the dashboard table; any other
        // value, such as EmbedWidgetManageLinks, falls through to the widget table.
        tableName = request.getString("TABLE_NAME").equals("EmbedDashboardManageLinks") ? "ADSEmbedDashboardDetails" : "ADSEmbedWidgetDetails"; 
    }
    
    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        // Because this is a left join, link rows whose TAB_ID matches no tab are still returned,
        // with a null TAB_NAME.
        Join dbjoin = new Join(tableName, "ADSLayoutTabs",new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(dbjoin);
        
        selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "LINK_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "TAB_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "TIME_RANGE"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "EXPIRY_ON"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "CREATED_ON"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "ACCESS_TOKEN"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "REFRESH_INTERVAL"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "EXPIRY_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "EXPIRY_UNIT"));
        
        // Only widget links carry a container, so only they get the extra container join and
        // CONTAINER_NAME column.
        if (tableName.equals("ADSEmbedWidgetDetails")) {
            Join dbjoinContainerId = new Join(tableName, "ADSLayoutContainers",new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(dbjoinContainerId);
            selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"));
        }
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // Restricts rows to those whose USER_ID equals the id UserHandler returns for the current
        // request.
        return new Criteria(Column.getColumn(tableName, "USER_ID"), UserHandler.getUserId(), QueryConstants.EQUAL);
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tablerequestHandler) throws BaseStatusCode {
        // Orders rows by the link name of whichever table preAction chose.
        return new SortColumn(Column.getColumn(tableName, "LINK_NAME"), true);
    }
    
    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) {
        String context = null;
        // A null result is passed straight back rather than iterated.
        if (resultJSONArray == null) {
            return null;
        }
        // CONTEXT is set only when both the ReverseProxy and ProductContext headers are present;
        // if either is missing, no row gets a CONTEXT key.
        if(requestHandler.getRequest().getHeader("ReverseProxy") != null && requestHandler.getRequest().getHeader("ProductContext")!= null) {
            context = requestHandler.getRequest().getHeader("ProductContext"); 
        }
        for (int i = 0; i < resultJSONArray.length(); i++) {
            JSONObject row = resultJSONArray.getJSONObject(i);
            JSONObject embedInfo = new JSONObject();
            // Column keys follow the pattern table_column, for example ADSLayoutTabs_TAB_NAME;
            // optString yields an empty string if the joined name is missing.
            String embedName = tableName.equals("ADSEmbedWidgetDetails") ? row.optString("ADSLayoutContainers_CONTAINER_NAME") : row.optString("ADSLayoutTabs_TAB_NAME");
            embedInfo.put("EMBED_NAME", embedName);
            // Unlike optString, get throws a JSONException when the prefixed key, such as
            // ADSEmbedDashboardDetails_UNIQUE_ID, is not in the row.
            embedInfo.put("UNIQUE_ID", row.get(tableName+"_"+"UNIQUE_ID"));
            embedInfo.put("LINK_NAME", row.get(tableName+"_"+"LINK_NAME"));
            embedInfo.put("REFRESH_INTERVAL", row.get(tableName+"_"+"REFRESH_INTERVAL"));
            embedInfo.put("TIME_VALUE", row.optString(tableName+"_"+"TIME_VALUE"));
            embedInfo.put("EXPIRY_UNIT", row.get(tableName+"_"+"EXPIRY_UNIT"));
            embedInfo.put("EXPIRY_VALUE", row.get(tableName+"_"+"EXPIRY_VALUE"));
            embedInfo.put("ADDITIONAL_PARAMS", row.optString(tableName+"_"+"ADDITIONAL_PARAMS"));
            embedInfo.put("ACCESS_TOKEN", row.optString(tableName+"_"+"ACCESS_TOKEN"));
            if(context != null) {
                embedInfo.put("CONTEXT", context);
            }
            // Each row object is changed in place, and put(i, row) writes it back to the same
            // index, so the array's length and order stay the same.
            row.put("EMBED_INFO", embedInfo);
            resultJSONArray.put(i, row);
        }
        return resultJSONArray;
    }

}
