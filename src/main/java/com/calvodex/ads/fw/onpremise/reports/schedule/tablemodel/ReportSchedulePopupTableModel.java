/*
 * Supplies the table query for schedules of one report. It reads ExportScheduleConfigurations,
 * joined with Schedule and Task_Input on SCHEDULE_ID and with FwReportsVsExportSchedule on
 * EXPORT_ID. The default criteria keep rows for the scheduled-reports table, limit non-admins to
 * their own rows, and keep only the report given by REPORTID. Rows are sorted and searched by
 * schedule display name, and results are returned unchanged.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.tablemodel;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import org.json.JSONArray;

public class ReportSchedulePopupTableModel extends ClientTableDBModel {

    @Override
    public SelectQuery getDefaultSelectQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        // Each join to Schedule and Task_Input matches on SCHEDULE_ID, which links a configuration
        // to its timing data.
        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        // This join on EXPORT_ID brings in REPORT_ID, so the criteria below can filter by report.
        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 2));
        // The COMP_ aliases become the keys the client reads for the configuration's own ids,
        // which keeps them apart from the joined Schedule id.
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","EXPORT_ID", "COMP_EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","SCHEDULE_ID", "COMP_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input","INSTANCE_ID", "EXP_INSTANCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input","SCHEDULE_TIME", "SCHEDULE_TIME"));
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
    {
        Long userId = requestHandler.getUserID();
        Criteria criteria = null;
        try
        {
            criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "ADS_SCHEDULED_REPORTS_TABLE", 0);
            // Admins skip the owner filter and see the schedules of every user for the report.
            if (!UserHandler.isAdmin(userId))
            {
                criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, 0));
            }
            // Narrows the rows to the report given by REPORTID; a failure reading it is caught
            // below and leaves criteria holding the TABLE_NAME and user filters.
            criteria = criteria.and(Column.getColumn("FwReportsVsExportSchedule", "REPORT_ID"), tableRequestHandler.getLong("REPORTID"), 0);
        } catch (Exception e)
        {
            // Any failure is printed and whatever criteria was built so far is returned; it is
            // null if the first criterion failed, and only the TABLE_NAME filter remains if the
            // admin check fails.
            e.printStackTrace();
        }
        return criteria;
    }

    @Override
    public JSONArray customizeSearchResults(final ClientRequestHandler clientRequestHandler, final BaseClientTableRequestHandler requestHandler, final JSONArray resultJsonArray) throws BaseStatusCode {
        // Rows are passed through as the query produced them.
        return resultJsonArray;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
    }

}
