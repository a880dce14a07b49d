/*
 * Lists the views of a single report, ordered by PRIORITY, and hands result post-processing and
 * response shaping to an optional ReportsViewsAdapter from ReportsFactory. The criteria take
 * REPORT_ID from the JSON held in the "request" parameter, while postAction reads REPORT_ID
 * through the table request handler. When no adapter is configured, rows are returned as queried
 * and the response is left unchanged.
 */
package com.calvodex.ads.fw.common.reports.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.adapter.ReportsViewsAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsViewsManagementTableModel extends ClientTableDBModel
{
    private static final Logger LOGGER = Logger.getLogger(ReportsViewsManagementTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        // Here the sort is fixed into the default query itself rather than supplied through
        // getDefaultSortColumn.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));
        return selectQuery;
    }


    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,
            ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    { 
        // The "request" parameter is parsed as JSON; if REPORT_ID is missing, optLong yields 0 and
        // the criteria match REPORT_ID 0. A malformed parameter makes the JSONObject constructor
        // throw, and that is not caught here.
        long reportId = new JSONObject(requestHandler.getRequestParameter("request")).optLong("REPORT_ID");
        return new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"),reportId, QueryConstants.EQUAL);
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler,JSONArray resultJsonArray) throws BaseStatusCode 
    {
        try {
            ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
            if(reportsViewsAdapter != null)
            {
                // The adapter may return a different array, which replaces the queried rows.
                resultJsonArray = reportsViewsAdapter.manageReportsViewsPostProcess(resultJsonArray);
            }
        } catch (Exception e) {
            // Failures are logged, and whatever array is current at that point is returned.
            LOGGER.log(Level.SEVERE, "Error occurred while getting adapter class", e);
        }   
        return resultJsonArray;
    }

    @Override
    public void postAction(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try
        {
            // -1 stands in when the request has no REPORT_ID, and it is passed to the adapter as
            // is.
            long reportId = tableRequestHandler.getOptLong("REPORT_ID", -1L);
            JSONObject params = new JSONObject().put("REPORT_ID",reportId);
            ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
            if(reportsViewsAdapter != null)
            {
                // The adapter writes any structural changes directly into responseBuilder; nothing
                // is returned to this method.
                reportsViewsAdapter.modifyReportViewsTableModelStructure(params, responseBuilder);
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged rather than rethrown, so the response keeps whatever was built
            // before the failure.
            LOGGER.log(Level.SEVERE, "Error occurred while getting adapter class", e);
        }
    }
}
