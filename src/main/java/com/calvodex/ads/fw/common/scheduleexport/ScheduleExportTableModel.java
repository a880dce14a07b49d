/*
 * Supplies the data for the schedule-export list table on top of ClientTableDBModel.
 * selectColumnsForTable builds the base query over ExportScheduleConfigurations joined to its
 * notification template. getDefaultCriteria limits rows to the requested module and, for
 * non-admins, to the caller's own schedules. postAction rewrites the fetched rows for display,
 * replacing raw IDs and keys with the next run time, the enabled flag, the owner's email and
 * localized template and frequency text. Result columns are addressed by Table_COLUMN names, so
 * the columns selected here and the keys read in postAction must stay in step.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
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
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleExportTableModel extends ClientTableDBModel implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(ScheduleExportTableModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        // Links each schedule to its notification template through the mapping table so that
        // TEMPLATE_NAME can be selected.
        selectQuery.addJoin(new Join("ExportScheduleConfigurations",
                "ExportScheduleVsNotificationTemplates",
                new String[]{"EXPORT_ID"},
                new String[]{"EXPORT_ID"}, 1));
        selectQuery.addJoin(new Join("ExportScheduleVsNotificationTemplates",
                "ADSNotificationTemplates",
                new String[]{"NOTIFICATION_TEMPLATE_ID"},
                new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_FREQUENCY"));
        selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"));
        // USER_ID is selected for the email lookup in postAction, which later overwrites it with
        // the email.
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "USER_ID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
        // The cast above requires the table's data adapter to be a ClientTableDBDataAdapter.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        boolean isAdmin = false;
        String module = tableRequestHandler.getString("MODULE");
        // Rows are matched on TABLE_NAME against the MODULE value sent with the table request.
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), module, 0);
        try {
            // A failure while checking admin status is logged and treated as non-admin, so the
            // narrower per-user filter applies.
            isAdmin = UserHandler.isAdmin();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:: ", e);
        }
        if (isAdmin) return criteria;
        Long userId = null;
        try {
            // If the user ID cannot be read, it stays null and the USER_ID criterion is built with
            // null.
            userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:: ", e);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, 0));
        return criteria;
    }

    @Override
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            long userId = requestHandler.getUserID();
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject response = responseBuilder.getResponseJson();
            JSONArray resultArray = response.optJSONArray("response");

            // With no row array in the response there is nothing to rewrite, and the response is
            // left unchanged.
            if (resultArray == null) return;

            // Owner IDs are gathered first so that all emails come from one getUserMailVsUserId
            // call instead of one call per row.
            Long[] userIds = new Long[resultArray.length()];
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                userIds[i] = result.getLong("ExportScheduleConfigurations_USER_ID");
            }
            JSONArray scheduleIds = new JSONArray();
            String moduleName="";
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                // The module name comes from the first row's schedule and is reused for every row;
                // it is looked up again only while the result is still empty.
                if(moduleName.isEmpty()) {
                    moduleName=ScheduleExportUtil.getModuleName(result.getLong("ExportScheduleConfigurations_SCHEDULE_ID"));
                }
                scheduleIds.put(result.getLong("ExportScheduleConfigurations_SCHEDULE_ID"));
            }
            // Schedule IDs are turned into export IDs, and their parameters are loaded into one
            // DataObject that the row loop reads STATUS from.
            Long[] exportIds = (JSONUtil.toLongArray(ScheduleExportUtil.getExportIds(scheduleIds)));
            DataObject exportScheduleParamsDO = ScheduleExportUtil.getExportScheduleParamsDO(exportIds);
            JSONObject personalizeSetting = PersonalizeUtil.getPersonalizeSettings(userId);
            // Times are shown in the requesting user's date format and TIME_ZONE, not in those of
            // the schedule's owner.
            SimpleDateFormat dateFormat = new SimpleDateFormat(personalizeSetting.getString("DATE_TIME_FORMAT"));
            JSONObject userEmails = UserHandler.getUserMailVsUserId(userIds);
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                long exportId = result.getLong("ExportScheduleConfigurations_EXPORT_ID");
                long scheduleId = result.getLong("ExportScheduleConfigurations_SCHEDULE_ID");
                Long executionTime = ObjectFactory.getInstance().getScheduler().getNextScheduleTime(scheduleId);
                String timeZone = personalizeSetting.getString("TIME_ZONE");
                TimeZone tz = TimeZone.getTimeZone(timeZone);
                dateFormat.setTimeZone(tz);
                // -1 marks a completed schedule, -2 a failed one
                String nextScheduleTime = executionTime != -1 && executionTime != -2 ? dateFormat.format(executionTime) : executionTime == -1 ? rb.getString("ads.schedule.completed") : rb.getString("ads.common.status.failed");
                String templateName =result.optString("ADSNotificationTemplates_TEMPLATE_NAME");
                // Stored template names and frequency values are resource keys and are replaced
                // with their localized text.
                result.put("ADSNotificationTemplates_TEMPLATE_NAME",rb.getString(templateName));
                result.put("ExportScheduleConfigurations_NEXT_SCHEDULE", nextScheduleTime);
                // requireNonNull turns a missing STATUS parameter into an exception, which aborts
                // the whole rewrite with the generic failure code.
                result.put("ExportScheduleConfigurations_STATUS", Boolean.parseBoolean(Objects.requireNonNull(ScheduleExportUtil.getExportScheduleParamsValue(exportScheduleParamsDO,exportId, "STATUS")).toString()));
                String currUserId = result.optString("ExportScheduleConfigurations_USER_ID");
                String emailId = userEmails.optString(currUserId,"-");
                // The numeric owner ID is replaced by its email, or "-" when no email was found;
                // the first loop has already read the numeric values.
                result.put("ExportScheduleConfigurations_USER_ID", emailId);
                result.put("ExportScheduleConfigurations_EXPORT_FREQUENCY",  rb.getString(result.get("ExportScheduleConfigurations_EXPORT_FREQUENCY").toString()));
                result.put("ExportScheduleConfigurations_MODULE", moduleName);
            }
            responseBuilder.setResponse(resultArray);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
            throw BaseStatusCode.getBaseStatusCode(7430);
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
