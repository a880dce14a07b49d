/*
 * Supplies the rows of one scheduled export's history to the client table framework.
 * selectColumnsForTable builds a query over ExportScheduleHistory joined to
 * ExportScheduleConfigurations on EXPORT_ID and gives it to the DB adapter. addSortColumnsForTable
 * orders that query by export start time. getDefaultCriteria limits rows to the requested export
 * and, for non-admins, to the caller's own schedules. postAction then trims and rewrites the
 * fetched rows, reading keys of the form ExportScheduleHistory_EXPORT_STATUS.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportHistoryTableModel extends ClientTableDBModel implements Serializable {

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleHistory"));
        // The table names here are written as literals, matching TableNameConstants. The joined
        // configuration table is needed because getDefaultCriteria filters on its USER_ID.
        selectQuery.addJoin(new Join("ExportScheduleHistory", "ExportScheduleConfigurations", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 2));

        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_START_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_END_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_DETAILS"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_FREQUENCY"));

        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The query is set on the adapter before super runs, so the parent works with this query.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) {
        ((ClientTableDBDataAdapter) tableDataAdapter).addSortColumn(new SortColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_START_TIME"), false));
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        long currentUserId = UserHandler.getUserId();
        boolean isAdmin = false;
        try {
            if(UserHandler.isAdmin(currentUserId))isAdmin = true;
        } catch (Exception e) {
            // A failed admin check is rethrown unchecked, since this method declares only
            // BaseStatusCode.
            throw new RuntimeException(e);
        }
        // EXPORT_ID is read from the table request, so every returned row belongs to that one
        // export.
        long exportId = tableRequestHandler.getLong(ScheduleExportConstants.ColumnNameConstants.EXPORT_ID);
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleHistory","EXPORT_ID"), exportId, 0);
        if(!isAdmin) {
            // Non-admins get only rows whose owning configuration has their USER_ID. An export ID
            // owned by another user therefore returns no rows.
            criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", ScheduleExportConstants.ColumnNameConstants.USER_ID), currentUserId, 0));

        }
        return criteria;
    }

    @Override
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        try {
            String tableName = tableRequestHandler.getString(ScheduleExportConstants.ColumnNameConstants.TABLE_NAME);
            JSONObject response = responseBuilder.getResponseJson();
            JSONArray resultArray = response.optJSONArray("response");
            // A reply without a "response" array is rejected with 7426. An empty array passes and
            // stays empty.
            if(resultArray == null) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            for (int i=0; i<resultArray.length(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                // For SCHEDULE_HISTORY_TABLE, compared ignoring case, rows from index 5 onward are
                // dropped. Removing a row shifts the next one into slot i, and i-- makes the loop
                // recheck that slot. With 7 rows, i=5 removes row 5, i=5 again removes the old row
                // 6, and five rows remain, all decorated by the else branch.
                if(tableName.equalsIgnoreCase(ScheduleExportConstants.SCHEDULE_HISTORY_TABLE) && i>=5){
                    resultArray.remove(i);
                    i--;
                } else {
                    // The value is parsed through toString, so a number and a numeric string both
                    // work. Anything non-numeric throws NumberFormatException, which is reported
                    // as 65535.
                    long statusCode = Long.parseLong(result.get("ExportScheduleHistory_EXPORT_STATUS").toString());
                    JSONObject exportStatus = new JSONObject();
                    exportStatus.put("statusCode",statusCode);
                    // The lookup is by ordinal: 0 gives INPROGRESS, 1 COMPLETED and 2 FAILED. Any
                    // other value returns null, requireNonNull throws, and the reply becomes
                    // 65535.
                    exportStatus.put("statusMessage", Objects.requireNonNull(ScheduleExportConstants.ExportStatus.getExportStatus(statusCode)).exportStatus);
                    result.put("ExportScheduleHistory"+"_"+ScheduleExportConstants.ColumnNameConstants.TABLE_NAME, tableName);
                    // This is the same key read above, so the raw number is replaced by an object
                    // holding statusCode and statusMessage. TABLE_NAME echoes the requested table
                    // name.
                    result.put("ExportScheduleHistory"+"_"+ScheduleExportConstants.ColumnNameConstants.EXPORT_STATUS, exportStatus);
                }
            }
            responseBuilder.setResponse(resultArray);
        } catch (BaseStatusCode bsc){
            // Rethrown unchanged so that 7426 is not turned into 65535 by the general catch below.
            throw bsc;
        } catch (Exception e){
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
