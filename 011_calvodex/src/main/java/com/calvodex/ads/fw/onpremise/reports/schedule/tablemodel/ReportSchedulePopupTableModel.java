/*
 * Supplies the database query behind a table of report export schedules limited to one report.
 * getDefaultSelectQuery joins export configuration rows to their Schedule, Task_Input and
 * report-mapping rows, and gives the id columns aliases. getDefaultCriteria narrows the rows by
 * table name, by owner for non-admin users, and by the REPORTID request value. Rows are sorted and
 * searched on the schedule display name, and search results pass back unchanged.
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
    public SelectQuery getDefaultSelectQuery() {

        SelectQuery scheduleQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        // All three joins start from ExportScheduleConfigurations. The FwReportsVsExportSchedule
        // join, on EXPORT_ID, is what lets getDefaultCriteria filter on REPORT_ID.
        scheduleQuery.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        scheduleQuery.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        scheduleQuery.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 2));

        // Result rows carry these columns under COMP_EXPORT_ID and COMP_SCHEDULE_ID, so code
        // reading the rows must use those names. Schedule.SCHEDULE_ID is selected again as
        // EXPORT_SCHEDULE_ID.
        scheduleQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID", "COMP_EXPORT_ID"));
        scheduleQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID", "COMP_SCHEDULE_ID"));
        scheduleQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
        scheduleQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));
        scheduleQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME", "SCHEDULE_TIME"));
        return scheduleQuery;

    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        Long userId = requestHandler.getUserID();
        Criteria criteria = null;
        try {
            // The table name comes from the TABLE_UNAME request value and falls back to
            // ADS_SCHEDULED_REPORTS_TABLE.
            String tableName = tableRequestHandler.getOptString("TABLE_UNAME", "ADS_SCHEDULED_REPORTS_TABLE");
            criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), tableName, 0);
            // Only non-admin users get the USER_ID condition, so admins are not narrowed by owner.
            if (!UserHandler.isAdmin(userId)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, 0));
            }
            // getLong fails when REPORTID is missing; the catch then returns the table-name and
            // user criteria built above, so rows are no longer limited to one report.
            criteria = criteria.and(Column.getColumn("FwReportsVsExportSchedule", "REPORT_ID"), Long.valueOf(tableRequestHandler.getLong("REPORTID")), 0);
        } catch (Exception e) {
            // If building the first Criteria throws, null is returned. If the admin check throws,
            // only the table-name condition remains.
            e.printStackTrace();
        }
        return criteria;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // Rows are returned exactly as the query produced them.
        return resultJsonArray;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Sorting uses the display name with flag true, and the same column is the default search
        // target below.
        return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
    }
}
