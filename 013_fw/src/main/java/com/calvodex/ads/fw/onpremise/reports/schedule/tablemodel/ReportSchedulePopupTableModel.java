/*
 * Supplies the database query behind a popup table of export schedules. getDefaultSelectQuery
 * joins ExportScheduleConfigurations to Schedule, Task_Input and FwReportsVsExportSchedule, and
 * getDefaultCriteria filters those rows by table name, report and, for non-admin users, owner. The
 * criteria's REPORT_ID condition works only because the select query joins
 * FwReportsVsExportSchedule. Sorting and searching both use the schedule display name.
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
    
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        query.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},  2));
        // Task_Input is joined from ExportScheduleConfigurations on SCHEDULE_ID, not through the
        // Schedule table.
        query.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},  2));
        // This join supplies the REPORT_ID column that getDefaultCriteria filters on.
        query.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 2));

        // The aliases keep the two SCHEDULE_ID columns, from ExportScheduleConfigurations and
        // Schedule, apart in each result row.
        query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID","COMP_EXPORT_ID"));
        query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID","COMP_SCHEDULE_ID"));

        query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID","EXPORT_SCHEDULE_ID"));
        query.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID","EXP_INSTANCE_ID"));
        query.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME", "SCHEDULE_TIME"));

        return query;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        final Long userId = requestHandler.getUserID();
        Criteria criteria = null;
        try {
            // When the request has no TABLE_UNAME, schedules for ADS_SCHEDULED_REPORTS_TABLE are
            // listed.
            final String tableName = tableRequestHandler.getOptString("TABLE_UNAME", "ADS_SCHEDULED_REPORTS_TABLE");
            criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), tableName, 0);
            // Admins see schedules from every user for the table; other users see only the rows
            // whose USER_ID is their own.
            if (!UserHandler.isAdmin(userId)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, 0));
            }
            // If this or an earlier step throws, the trace is printed and the method returns the
            // conditions built so far, or null if the first one was never made.
            criteria = criteria.and(Column.getColumn("FwReportsVsExportSchedule","REPORT_ID"), tableRequestHandler.getLong("REPORTID"), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler clientTableRequestHandler, JSONArray result) throws BaseStatusCode {
        // Rows are returned unchanged.
        return result;
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableRequestHandler) {
        return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
    }

    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableRequestHandler) {
        // Searches match against the same column that the default sort uses.
        return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
    }

}
