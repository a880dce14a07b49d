/*
 * Drives a database-backed client table that lists the export schedules configured for one report.
 * selectColumnsForTable builds the base query, joining schedule configurations to report links on
 * EXPORT_ID. getDefaultCriteria limits rows to the requested REPORT_ID and, for users who are not
 * admins, to their own schedules. postAction then rewrites the fetched rows: each gains a next-run
 * time in the user's date-time format or COMPLETED, and its frequency value is replaced by
 * localized text. Failures while filtering by user or post-processing surface as status 7430.
 */
package com.calvodex.ads.fw.common.reports.scheduleexport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguredScheduleTableModel extends ClientTableDBModel implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(ConfiguredScheduleTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        // The inner join drops schedule configurations with no report link, so only schedules tied
        // to a report can appear.
        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_FREQUENCY"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsExportSchedule", "REPORT_ID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // REPORT_ID comes from the table request, and this criterion applies to admins and
        // non-admins alike.
        long reportId = tableRequestHandler.getLong("REPORT_ID");
        Criteria criteria = new Criteria(Column.getColumn("FwReportsVsExportSchedule", "REPORT_ID"), reportId, 0);
        boolean isAdmin = false;
        try {
            // A failed admin check is logged and treated as not admin, so the request falls
            // through to the stricter per-user filter below.
            isAdmin = UserHandler.isAdmin();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:: ", e);
        }
        if (isAdmin) {
            return criteria;
        } else {
            // If the user id lookup fails, the error is logged and the request fails.
            try {
                Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
                // ANDing the user column onto the report criterion means a non-admin sees only
                // schedules whose USER_ID equals their own ID.
                criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, 0));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception:: ", e);
                throw BaseStatusCode.getBaseStatusCode(7430);
            }
        }
        return criteria;
    }

    @Override
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            long userId = requestHandler.getUserID();
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject response = responseBuilder.getResponseJson();
            JSONArray resultArray = response.optJSONArray("response");
            // With no response array there is nothing to enrich, so the response is left as the
            // base class set it.
            if (resultArray == null) {
                return;
            }
            JSONArray scheduleids = new JSONArray();
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                // Rows use table_column keys; a row without a schedule ID makes getLong throw,
                // which ends in 7430.
                scheduleids.put(result.getLong("ExportScheduleConfigurations_SCHEDULE_ID"));
            }
            Long[] scheduleIds = JSONUtil.toLongArray(scheduleids);

            SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
            sql.addJoin(new Join("ExportScheduleParams", "ExportScheduleConfigurations", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "*"));
            Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleIds, 8);
            sql.setCriteria(crit);

            JSONObject personalizeSetting = PersonalizeUtil.getPersonalizeSettings(userId);
            // DATE_TIME_FORMAT must be present in the user's settings, or getString throws and all
            // post-processing fails with 7430.
            SimpleDateFormat dateFormat = new SimpleDateFormat(personalizeSetting.getString("DATE_TIME_FORMAT"));

            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                long scheduleId = result.getLong("ExportScheduleConfigurations_SCHEDULE_ID");
                Long executionTime = ObjectFactory.getInstance().getScheduler().getNextScheduleTime(scheduleId);
                // A next time of -1 is shown as COMPLETED; any other value is formatted as epoch
                // milliseconds, since DateFormat.format accepts a Number.
                String nextScheduleTime =  executionTime != -1 ? dateFormat.format(executionTime) : "COMPLETED";
                result.put("ExportScheduleConfigurations_NEXT_SCHEDULE", nextScheduleTime);
                // The stored frequency is used as a resource bundle key and replaced by its
                // localized text, so every frequency value needs a bundle entry.
                result.put("ExportScheduleConfigurations_EXPORT_FREQUENCY", rb.getString(result.get("ExportScheduleConfigurations_EXPORT_FREQUENCY").toString()));
            }
            // The edited rows replace the response, so the client sees the added and localized
            // columns.
            responseBuilder.setResponse(resultArray);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
            // Every failure in this method, including JSON and lookup errors, is logged and then
            // collapsed into 7430.
            throw BaseStatusCode.getBaseStatusCode(7430);
        }
    }
}
