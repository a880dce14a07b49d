/*
 * Lists the view tabs of a single report for the generic table framework, ordered by their
 * PRIORITY column.
 */
package com.calvodex.ads.fw.common.reports.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import org.json.JSONObject;

public class ReportsViewsManagementTableModel extends ClientTableDBModel {
    
    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        // The ordering is set on the base query itself rather than through a sort-column override.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));
        return selectQuery;
    }
    
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,
            ClientTableDBRequestHandler tableRequestHandler)
            throws BaseStatusCode {
        // REPORT_ID comes from the JSON in the request parameter. optLong turns a missing or
        // non-numeric value into 0, so such a request filters on report 0.
        JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("request"));
        long reportId = reqJSONObject.optLong("REPORT_ID");
        return new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), Long.valueOf(reportId), 0);
    }
}
