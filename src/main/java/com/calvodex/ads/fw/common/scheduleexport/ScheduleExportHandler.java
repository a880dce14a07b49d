/*
 * Routes schedule-export requests to a per-module adapter. Each entry point resolves a module
 * name, then fetches the implementation registered under "<module>_SCHEDULE_EXPORT_IMPL_CLASS"
 * from ObjectFactory and delegates to it. For create the module comes from the request; for edit,
 * enable/disable, delete and detail lookups it comes from a stored schedule id; for download it
 * comes from a request parameter. Create and edit first ask an optional ExportStartChecker for
 * permission. getInitialData is self-contained and builds the localized option lists for the
 * client.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportStartChecker;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.scheduleexport.adapter.ScheduleExportModuleAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleExportHandler {

    //ignore demo check when downloading exports
    private static final boolean IGNORE_DEMO_CHECK = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.schedule_export.ignore_demo_check", "false"));

    public static void createSchedule(JSONObject reqJSONObject) throws Exception {
        String module = reqJSONObject.getString("MODULE");
        // The second argument makes the checker optional: when it is null the start check is
        // skipped and creation proceeds.
        ExportStartChecker exportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS", true);
        // The checker sees only the module name, wrapped as EXPORT_MODULE, and its own status
        // message is carried in the thrown status.
        if (exportStartChecker != null && !exportStartChecker.canStartExport(new JSONObject().put("EXPORT_MODULE", module))) {
            throw BaseStatusCode.getBaseStatusCode(65535, exportStartChecker.getstatusMsg());
        }
        // The registry key joins module and suffix, so module "X" resolves
        // "X_SCHEDULE_EXPORT_IMPL_CLASS"; every other method here builds the same key.
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module + "_" + "SCHEDULE_EXPORT_IMPL_CLASS");
        scheduleExportModuleAdapter.createSchedule(reqJSONObject);
    }

    public static void editSchedule(JSONObject reqJSONObject) throws Exception {
        long scheduleId = reqJSONObject.getLong("SCHEDULE_ID");
        // Unlike createSchedule, the module is taken from the stored schedule rather than from the
        // request, so a client cannot move a schedule to another module's adapter.
        String module = ScheduleExportUtil.getModuleName(scheduleId);
        ExportStartChecker exportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS", true);
        if (exportStartChecker != null && !exportStartChecker.canStartExport(new JSONObject().put("EXPORT_MODULE", module))) {
            throw BaseStatusCode.getBaseStatusCode(65535, exportStartChecker.getstatusMsg());
        }
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module + "_" + "SCHEDULE_EXPORT_IMPL_CLASS");
        scheduleExportModuleAdapter.updateSchedule(reqJSONObject);
    }

    public static void enableOrDisableSchedule(JSONObject reqJSONObject) throws Exception {
        boolean enableOrDisable = reqJSONObject.getBoolean("STATUS");
        JSONArray scheduleIds = reqJSONObject.getJSONArray("SCHEDULE_IDS");
        // Only the first id decides the module, and all ids then go to that one adapter, so a
        // mixed-module batch is handled by the first id's module; an empty SCHEDULE_IDS array
        // makes getLong(0) throw.
        String module = ScheduleExportUtil.getModuleName(scheduleIds.getLong(0));
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module + "_" + "SCHEDULE_EXPORT_IMPL_CLASS");
        scheduleExportModuleAdapter.enableOrDisableSchedules(scheduleIds, enableOrDisable);
    }

    public static void deleteSchedule(JSONObject reqJSONObject) throws Exception {
        JSONArray scheduleIds = reqJSONObject.getJSONArray("SCHEDULE_IDS");
        // Same first-id module resolution as enableOrDisableSchedule, with the same failure on an
        // empty array.
        String module = ScheduleExportUtil.getModuleName(scheduleIds.getLong(0));
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module + "_" + "SCHEDULE_EXPORT_IMPL_CLASS");
        scheduleExportModuleAdapter.deleteSchedules(scheduleIds);
    }

    public static JSONObject getScheduleDetails(JSONObject reqJSONObject) throws Exception {
        long scheduleId = reqJSONObject.getLong("SCHEDULE_ID");
        String module = ScheduleExportUtil.getModuleName(scheduleId);
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module + "_" + "SCHEDULE_EXPORT_IMPL_CLASS");
        return scheduleExportModuleAdapter.getScheduleDetails(scheduleId);
    }

    /**
     * Builds the client's option lists from the ScheduleExportConstants enums, pairing a numeric
     * SERVER_VALUE with a localized CLIENT_VALUE from the current resource bundle.
     */
    public static JSONObject getInitialData() throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject result = new JSONObject();
        // Adding EXPORT_TIME_RANGE
        JSONArray arrayObj = new JSONArray();
        for (ScheduleExportConstants.ExportTimeRange exportTimeRange : ScheduleExportConstants.ExportTimeRange.values()) {
            JSONObject jsonObj = new JSONObject();
            // Time ranges and frequencies are sent 0-based by ordinal, while days and formats
            // below are sent 1-based, so the server must decode each list with its own offset.
            jsonObj.put("SERVER_VALUE", exportTimeRange.ordinal());
            jsonObj.put("CLIENT_VALUE", rb.getString(exportTimeRange.exportTimeRange));
            arrayObj.put(jsonObj);
        }
        result.put("exportTimeRange", arrayObj);

        // Adding EXPORT_FREQUENCY
        arrayObj = new JSONArray();
        for (ScheduleExportConstants.ExportFrequency exportFrequency : ScheduleExportConstants.ExportFrequency.values()) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("SERVER_VALUE", exportFrequency.ordinal());
            jsonObj.put("CLIENT_VALUE", rb.getString(exportFrequency.frequency));
            arrayObj.put(jsonObj);
        }
        result.put("exportFrequency", arrayObj);

        // Adding DAYS
        arrayObj = new JSONArray();
        for (ScheduleExportConstants.Days days : ScheduleExportConstants.Days.values()) {
            JSONObject jsonObj = new JSONObject();
            // The first day constant goes out as 1, not 0.
            jsonObj.put("SERVER_VALUE", days.ordinal() + 1);
            jsonObj.put("CLIENT_VALUE", rb.getString(days.day));
            arrayObj.put(jsonObj);
        }
        result.put("days", arrayObj);

        // Adding EXPORT_FORMAT
        arrayObj = new JSONArray();
        for (ScheduleExportConstants.ExportFormat exportFormat : ScheduleExportConstants.ExportFormat.values()) {
            JSONObject jsonObj = new JSONObject();
            // Formats are 1-based too, so the first format constant goes out as 1.
            jsonObj.put("SERVER_VALUE", exportFormat.ordinal() + 1);
            jsonObj.put("CLIENT_VALUE", rb.getString(exportFormat.format));
            arrayObj.put(jsonObj);
        }
        result.put("exportFormat", arrayObj);

        JSONArray hourlyArr = new JSONArray();
        JSONArray dailyArr = new JSONArray();
        JSONArray weeklyArr = new JSONArray();
        JSONArray monthlyArr = new JSONArray();

        // Grouping time ranges by frequency
        for (ScheduleExportConstants.ExportTimeRange exportTimeRange : ScheduleExportConstants.ExportTimeRange.values()) {
            JSONObject jsonObj = new JSONObject();
            // Ranges are grouped by ordinal pairs: 0 and 1 go to hourly, 2 and 3 to daily, 4 and 5
            // to weekly, 6 and 7 to monthly; any ordinal from 8 up lands in no group, and its
            // object is built then dropped.
            if (exportTimeRange.ordinal() == 0 || exportTimeRange.ordinal() == 1) {
                jsonObj.put("SERVER_VALUE", exportTimeRange.ordinal());
                jsonObj.put("CLIENT_VALUE", rb.getString(exportTimeRange.exportTimeRange));
                hourlyArr.put(jsonObj);
            }
            if (exportTimeRange.ordinal() == 2 || exportTimeRange.ordinal() == 3) {
                jsonObj.put("SERVER_VALUE", exportTimeRange.ordinal());
                jsonObj.put("CLIENT_VALUE", rb.getString(exportTimeRange.exportTimeRange));
                dailyArr.put(jsonObj);
            }
            if (exportTimeRange.ordinal() == 4 || exportTimeRange.ordinal() == 5) {
                jsonObj.put("SERVER_VALUE", exportTimeRange.ordinal());
                jsonObj.put("CLIENT_VALUE", rb.getString(exportTimeRange.exportTimeRange));
                weeklyArr.put(jsonObj);
            }
            if (exportTimeRange.ordinal() == 6 || exportTimeRange.ordinal() == 7) {
                jsonObj.put("SERVER_VALUE", exportTimeRange.ordinal());
                jsonObj.put("CLIENT_VALUE", rb.getString(exportTimeRange.exportTimeRange));
                monthlyArr.put(jsonObj);
            }
        }
        result.put("hourlyTimeRange", hourlyArr);
        result.put("dailyTimeRange", dailyArr);
        result.put("weeklyTimeRange", weeklyArr);
        result.put("monthlyTimeRange", monthlyArr);
        return result;
    }

    public static void downloadExport(ClientRequestHandler requestHandler, HttpServletResponse response) throws Exception {
        // Demo installations are refused unless IGNORE_DEMO_CHECK is set.
        if (!IGNORE_DEMO_CHECK && CommonUtil.isDemo()) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        String module = requestHandler.getRequestParameter("MODULE");
        // The module comes straight from the MODULE request parameter, not from a stored schedule.
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module + "_SCHEDULE_EXPORT_IMPL_CLASS");
        JSONObject downloadParams = new JSONObject();
        downloadParams.put("requestHandler", requestHandler);
        downloadParams.put("response", response);
        // The adapter is handed itself so the shared download code can call its
        // getIdToReadAndWriteFile and read files under that adapter's id.
        downloadParams.put("scheduleAdapter", scheduleExportModuleAdapter);
        scheduleExportModuleAdapter.downloadExport(downloadParams);
    }

}
