/*
 * Supplies the query, row filter, default sort, default search column and data adapter for a
 * client table that lists compliance-schedule export configurations. The base table model calls
 * these overrides: selectColumnsForTable builds a query joining each configuration row to its
 * schedule and task input, hands it to the adapter, then defers to the base class.
 * getDefaultCriteria keeps only compliance-schedule rows and, for non-admins, only the caller's
 * own. loadAdapter must return a ClientTableDBDataAdapter, because selectColumnsForTable casts the
 * adapter to that type.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class ComplianceScheduleDataHandler extends ClientTableDBModel {

    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler requestHandler, ClientTableDataAdapter adapter) throws BaseStatusCode, JSONException {
        // The query is rooted at ExportScheduleConfigurations, and Schedule and Task_Input are
        // joined to it on SCHEDULE_ID.
        SelectQuery compExpScheQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        compExpScheQuery.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        compExpScheQuery.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        // The aliases give SCHEDULE_ID from two tables distinct keys in each result row,
        // COMP_SCHEDULE_ID and EXPORT_SCHEDULE_ID, so neither value overwrites the other.
        compExpScheQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID", "COMP_EXPORT_ID"));
        compExpScheQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID", "COMP_SCHEDULE_ID"));
        compExpScheQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID","EXPORT_SCHEDULE_ID"));
        compExpScheQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID","EXP_INSTANCE_ID"));
        compExpScheQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME","SCHEDULE_TIME"));
        ((ClientTableDBDataAdapter) adapter).setSelectQuery(compExpScheQuery);
        // The query is set on the adapter before the base call, which receives that same adapter;
        // the cast throws ClassCastException if loadAdapter returns any other adapter type.
        super.selectColumnsForTable(clientRequestHandler, requestHandler, adapter);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        Long loggedInUserID = clientRequestHandler.getUserID();
        // Every request starts from the TABLE_NAME filter, so only COMPLIANCE_SCHEDULE rows are
        // listed; an admin gets all such rows, whoever owns them.
        Criteria filterTypeCriteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "COMPLIANCE_SCHEDULE", 0);
        try {
            // For a non-admin the USER_ID match is ANDed onto the table filter, so each user sees
            // only the schedules they own.
            if (!UserHandler.isAdmin(loggedInUserID)) {
                filterTypeCriteria = filterTypeCriteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), loggedInUserID, 0));
            }
        } catch (Exception ex) {
            // If the admin check throws, the rows are limited to the logged-in user's own.
            ex.printStackTrace();
            filterTypeCriteria = filterTypeCriteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), loggedInUserID, 0));
        }
        return filterTypeCriteria;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray jsonArray) throws BaseStatusCode {
        // Search results are passed back unchanged.
        return jsonArray;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Sorting and searching both default to SCHEDULE_DISPLAY_NAME, so the list is ordered by
        // the same name users search on.
        return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
    }

    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler requestHandler) throws BaseStatusCode {
        // The adapter's time zone comes from the request's TIME_ZONE_STRING value;
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        return new ClientTableDBDataAdapter(requestHandler.getTableIdentifier(), clientRequestHandler.getLocale(), TimeZone.getTimeZone(requestHandler.getString("TIME_ZONE_STRING")), clientRequestHandler.getDateFormat());
    }
}
