/*
 * Supplies the shared persistence behaviour for schedule-export module adapters, which subclass it
 * and may override pieces such as getIdToReadAndWriteFile. Each change is routed through
 * FeatureAdapter.validateFeatureLimitAndPersist, which gets a ScheduleExportUtil method by
 * reflection together with a flag, a count and the params it should receive. Create passes true
 * and 1, delete passes false and the number of enabled ids, and enabling passes only the ids not
 * yet enabled. Updates either edit the running trigger or, when the frequency changes or the job
 * has vanished, delete and recreate the schedule and reload its history. Downloads and
 * history-file cleanup use the adapter's file id with the file adapter.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.scheduleexport.adapter.ScheduleExportModuleAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.InputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScheduleExportImpl implements ScheduleExportModuleAdapter {

    private static final Logger LOGGER = Logger.getLogger(ScheduleExportImpl.class.getName());

    @Override
    public long createSchedule(JSONObject scheduleParams) throws Exception {
        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        JSONObject configurationParams = scheduleParams.getJSONObject("SCHEDULE_CONFIGURATION_PARAMS");
        String scheduleDisplayName = configurationParams.getString("SCHEDULE_DISPLAY_NAME");
        // Looks up existing configurations by display name; only when the size check reports -1
        // does creation go ahead, otherwise status 10003 is thrown, so names act as unique keys.
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), scheduleDisplayName, 0);
        DataObject dataObject = DBHandler.getPersistenceObject().get("ExportScheduleConfigurations", criteria);
        if (dataObject.size("ExportScheduleConfigurations") == -1) {
            // ScheduleExportUtil.addSchedule is passed as a Method for the feature adapter to
            // invoke with scheduleParams, with flag true and count 1.
            featureAdapter.validateFeatureLimitAndPersist("SCHEDULE_EXPORT", true, 1, ScheduleExportUtil.class.getMethod("addSchedule", JSONObject.class), null, scheduleParams);
            // The same name lookup is run again after the insert, because the new SCHEDULE_ID is
            // only known from the stored row.
            dataObject = DBHandler.getPersistenceObject().get("ExportScheduleConfigurations", criteria);
            return Long.parseLong(dataObject.getRow("ExportScheduleConfigurations").get("SCHEDULE_ID").toString());
        } else {
            throw BaseStatusCode.getBaseStatusCode(10003);
        }
    }

    @Override
    public long updateSchedule(JSONObject scheduleParams) throws Exception {
        long scheduleId = scheduleParams.getLong("SCHEDULE_ID");
        // The current user must be allowed to act on this schedule; otherwise status 7426 is
        // thrown before anything is read.
        if (!ScheduleExportUtil.canPerformOperation(UserHandler.getUserId(), new JSONArray().put(scheduleId))) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();

        boolean isFrequencyModified = scheduleParams.getBoolean("IS_FREQUENCY_MODIFIED");

        long exportId = ScheduleExportUtil.getExportId(scheduleId);

        // The export's schedule and history rows are captured before any delete-and-recreate, so
        // reloadExportHistory can copy them onto a new schedule id.
        DataObject dataObject = ScheduleExportUtil.getScheduleExportAndHistoryDO(exportId);

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "EXPORT_ID"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "PARAM_ID"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "KEY"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "VALUE"));

        Criteria crit = new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportId, 0);
        sql.setCriteria(crit);
        DataObject dObj = DBHandler.getPersistence().get(sql);
        // STATUS and userId are read from the stored key/value rows of this export, and userId is
        // written into scheduleParams so later steps use the schedule's stored owner rather than
        // the caller.
        boolean status = Boolean.parseBoolean(ScheduleExportUtil.getExportScheduleParamsValue(dObj, exportId, "STATUS").toString());
        long userId = Long.parseLong(ScheduleExportUtil.getExportScheduleParamsValue(dObj, exportId, "userId").toString());
        scheduleParams.put("userId", userId);

        // A frequency change always replaces the schedule: the old one is deleted and a new id is
        // returned, and a schedule that was disabled is disabled again. This path returns early
        // and skips the persist step at the end.
        if (isFrequencyModified) {
            scheduleId = createScheduleFromUpdate(scheduleId, scheduleParams, dataObject);
            if (!status) {
                enableOrDisableSchedules(new JSONArray().put(scheduleId), false);
            }
            return scheduleId;
        }
        try {
            JSONObject configurationParams = scheduleParams.getJSONObject("SCHEDULE_CONFIGURATION_PARAMS");
            ScheduleExportUtil.updateTriggeredSchedule(configurationParams, scheduleId);
        } catch (Exception e) {
            // A NullPointerException or a "No job with job id" message for this id is taken to
            // mean the trigger is gone, and the schedule is recreated as in the frequency path;
            // any other failure is rethrown.
            if (e instanceof NullPointerException || (e.getMessage() != null && e.getMessage().contains("No job with job id [ " + scheduleId + " ] is present"))) { //Scheduled job is missing, so recreate the schedule
                scheduleId = createScheduleFromUpdate(scheduleId, scheduleParams, dataObject);
                if (!status) {
                    enableOrDisableSchedules(new JSONArray().put(scheduleId), false);
                }
            } else {
                throw e;
            }
        }

        // After a recreate, scheduleId is the new id, so the final persist step works on the
        // replacement schedule together with the original exportId and the history captured
        // earlier.
        scheduleParams.put("scheduleId", scheduleId);
        scheduleParams.put("exportId", exportId);
        scheduleParams.put("exportHistoryDO", dataObject);
        // Count 0 with flag true asks the feature adapter to run ScheduleExportUtil.updateSchedule
        // without adding to the count.
        featureAdapter.validateFeatureLimitAndPersist("SCHEDULE_EXPORT", true, 0, ScheduleExportUtil.class.getMethod("updateSchedule", JSONObject.class), null, scheduleParams);

        LOGGER.log(Level.INFO, "Schedule updated successfully for ID: {0}", scheduleId);
        return scheduleId;
    }

    public long createScheduleFromUpdate(long scheduleId, JSONObject scheduleParams, DataObject dataObject) throws Exception {

        // History files are kept (deleteHistoryFiles false) because the history is re-attached to
        // the new schedule afterwards.
        JSONObject delObj = new JSONObject().put("scheduleIds", new JSONArray().put(scheduleId)).put("deleteHistoryFiles", false);
        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        featureAdapter.validateFeatureLimitAndPersist("SCHEDULE_EXPORT", false, 1, ScheduleExportUtil.class.getMethod("deleteSchedules", JSONObject.class), null, delObj);

        // The old schedule is removed before createSchedule runs, since createSchedule looks up
        // the display name and throws if a row with it still exists.
        long newScheduleId = createSchedule(scheduleParams);
        JSONObject configurationParams = scheduleParams.getJSONObject("SCHEDULE_CONFIGURATION_PARAMS");
        long frequency = Long.parseLong(configurationParams.get("EXPORT_FREQUENCY").toString());
        // EXPORT_FREQUENCY is parsed through toString, so both numeric and string values in the
        // configuration are accepted.
        ScheduleExportUtil.reloadExportHistory(newScheduleId, dataObject, frequency);

        LOGGER.log(Level.INFO, "Schedule updated successfully for ID: {0}", scheduleId);

        return newScheduleId;
    }

    /**
     * By default files are read and deleted under the current user's id; a subclass can override
     * this to use another id for its file storage.
     */
    @Override
    public long getIdToReadAndWriteFile() {
        return UserHandler.getUserId();
    }

    @Override
    public void enableOrDisableSchedules(JSONArray scheduleIds, boolean status) throws Exception {
        if (!ScheduleExportUtil.canPerformOperation(UserHandler.getUserId(), scheduleIds)) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        JSONObject enableDisableObj = new JSONObject();
        enableDisableObj.put("scheduleIds", scheduleIds);
        enableDisableObj.put("status", status);

        // When enabling, only ids that are not yet enabled are counted: 5 ids with 2 already
        // enabled gives a count of 3. When disabling, the full length is passed.
        long count = scheduleIds.length();
        if (status) {
            count -= ScheduleExportUtil.getEnabledCount(scheduleIds);
        }
        featureAdapter.validateFeatureLimitAndPersist("SCHEDULE_EXPORT", status, count, ScheduleExportUtil.class.getMethod("enableDisableSchedule", JSONObject.class), null, enableDisableObj);

        LOGGER.log(Level.INFO, "Schedules " + (status ? "enabled" : "disabled") + " successfully for Ids: " + scheduleIds);
    }

    @Override
    public void deleteSchedules(JSONArray scheduleIds) throws Exception {
        if (!ScheduleExportUtil.canPerformOperation(UserHandler.getUserId(), scheduleIds)) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        JSONObject delObj = new JSONObject().put("scheduleIds", scheduleIds).put("deleteHistoryFiles", true);
        // An empty id list makes no persist call at all; otherwise the count is the number of
        // enabled schedules among the ids, and their history files are deleted.
        if (scheduleIds.length() != 0) {
            featureAdapter.validateFeatureLimitAndPersist("SCHEDULE_EXPORT", false, ScheduleExportUtil.getEnabledCount(scheduleIds), ScheduleExportUtil.class.getMethod("deleteSchedules", JSONObject.class), null, delObj);
        }
    }

    @Override
    public void deleteUserCreatedSchedules(JSONArray userids) throws Exception {
        Long[] userIds = JSONUtil.toLongArray(userids);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));
        // Collects the schedule ids of configurations whose USER_ID matches the given users.
        Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userIds, 8);
        sql.setCriteria(crit);
        DataObject dObj = DBHandler.getPersistence().get(sql);
        Iterator rows = dObj.getRows("ExportScheduleConfigurations");
        JSONArray scheduleIds = new JSONArray();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            scheduleIds.put(row.get("SCHEDULE_ID"));
        }
        // deleteSchedules still checks the current user's rights against these ids, and does
        // nothing further when no schedules were found.
        deleteSchedules(scheduleIds);
    }

    @Override
    public void downloadExport(JSONObject downloadParams) throws Exception {

        ClientRequestHandler requestHandler = (ClientRequestHandler) downloadParams.get("requestHandler");
        HttpServletResponse response = (HttpServletResponse) downloadParams.get("response");
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) downloadParams.get("scheduleAdapter");
        // The file id comes from the adapter passed in by the handler, so a subclass override of
        // getIdToReadAndWriteFile takes effect here.
        long idToReadFile = scheduleExportModuleAdapter.getIdToReadAndWriteFile();

        long historyId = Long.parseLong(requestHandler.getRequestParameter("HISTORY_ID"));
        String outputFileName = ScheduleExportUtil.getDownloadFile(historyId);

        // A history id with no download file writes nothing to the response and raises no error.
        if (outputFileName != null) {
            String contentType = requestHandler.getRequestParameter("CONTENT_TYPE");
            String exportMode = requestHandler.getRequestParameter("EXPORT_MODE");

            // Without EXPORT_MODE the file is sent as an attachment; any given value is used as
            // the Content-Disposition type as is.
            if (exportMode == null) {
                exportMode = "attachment";
            }

            InputStream inputStream = null;
            try {
                // The format is the text after the last dot: "report.csv" gives "csv"; a name with
                // no dot yields the whole name.
                int splitLength = outputFileName.split("[.]").length;
                String format = outputFileName.split("[.]")[splitLength - 1];
                // With no CONTENT_TYPE parameter, "report.csv" is sent as "application/csv"; any
                // given CONTENT_TYPE, whatever its value, switches the response to text/html.
                contentType = contentType == null ? "application/" + format : "text/html";
                // Stored content shown as HTML is sandboxed, so scripts in it do not run.
                if ("text/html".equals(contentType)) {
                    response.addHeader("Content-Security-Policy", "sandbox");
                }
                // The client sees a readable name in Content-Disposition, while
                // DOWNLOADED_FILE_NAME carries the stored file name unchanged.
                response.addHeader("Content-Disposition", exportMode + "; filename=" + ExportHandler.formReadableFileName(outputFileName));
                response.addHeader("DOWNLOADED_FILE_NAME", outputFileName);
                inputStream = ObjectFactory.getInstance().getFileAdapter().readFile(idToReadFile, outputFileName);
                ScheduleExportUtil.fillResponse(contentType, response, inputStream);
            } catch (Exception e) {
                // Any failure while writing headers, reading or streaming is reported as status
                // 5000, and the original exception is not passed on.
                throw BaseStatusCode.getBaseStatusCode(5000);
            } finally {
                // closeQuietly also accepts a null stream, so it is safe when readFile failed
                // before returning.
                IOUtils.closeQuietly(inputStream);
            }
        }

    }

    @Override
    public void removeScheduleHistoryFiles(JSONArray scheduleids, boolean exportLimitReached) throws Exception {

        // The module, and so the file id, is resolved from the first schedule id only; an empty
        // array throws here.
        String module = ScheduleExportUtil.getModuleName(Long.parseLong(scheduleids.get(0).toString()));
        ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module + "_" + "SCHEDULE_EXPORT_IMPL_CLASS");
        long idToDeleteFile = scheduleExportModuleAdapter.getIdToReadAndWriteFile();

        Long[] scheduleIds = JSONUtil.toLongArray(scheduleids);

        SelectQuery query = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        query.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 2));
        query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));
        query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleIds, 8));
        DataObject dobj = DBHandler.getPersistence().get(query);
        Iterator iter = dobj.getRows("ExportScheduleHistory");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();

            // A failed delete is logged and the loop continues with the next history file.
            String fileName = (String) row.get("DOWNLOAD_PATH");
            try {
                ObjectFactory.getInstance().getFileAdapter().deleteFile(idToDeleteFile, fileName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while deleting file {0} from DFS : {1}", new Object[]{fileName, e});
            }
            // When exportLimitReached is true the loop stops after the first history row, so at
            // most one file is attempted.
            if (exportLimitReached) {
                break;
            }
        }
    }
}
