/*
 * Supplies the database query behind the table of report export schedules for one table name. It
 * joins export configurations to Schedule and Task_Input, filters by table name and, for non-admin
 * users, by owner. Rows are sorted and searched on the schedule display name. Unlike the popup
 * model, it has no report-mapping join and no REPORTID filter.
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

public class ReportScheduleTableModel extends ClientTableDBModel {


    @Override
    public SelectQuery getDefaultSelectQuery() {

        SelectQuery scheduleQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        scheduleQuery.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        scheduleQuery.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
        // EXPORT_ID and SCHEDULE_ID keep their own names here, while the popup model uses COMP_
        // aliases, so rows from the two models use different keys for these columns.
        scheduleQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
        scheduleQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"));
        // Schedule.SCHEDULE_ID repeats the configuration's SCHEDULE_ID under the alias
        // EXPORT_SCHEDULE_ID. Task_Input's instance id and time follow as EXP_INSTANCE_ID and
        // SCHEDULE_TIME.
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
            // Reads TABLE_NAME and defaults to ADS_SCHEDULED_REPORTS_TABLE, so a request without
            // it lists schedules stored under that name.
            String tableName = tableRequestHandler.getOptString("TABLE_NAME", "ADS_SCHEDULED_REPORTS_TABLE");
            criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), tableName, 0);
            // Only non-admin users get the USER_ID condition. For an admin, the criteria stop at
            // the table name.
            if (!UserHandler.isAdmin(userId)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, 0));
            }
        } catch (Exception e) {
            // On an exception the criteria built so far is returned. That is null if the first
            // Criteria failed, or the table-name condition alone if the admin check failed.
            e.printStackTrace();
        }
        return criteria;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // Search results are passed through untouched.
        return resultJsonArray;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        // Rows are sorted on the display name, which is also the default search column below.
        return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
        return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
    }
}
