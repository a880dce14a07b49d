/*
 * Runs one scheduled export job: it loads the saved parameters of the job's export, works out the
 * reporting time window, and opens a history record. It then asks a module-specific adapter for
 * the exported files and writes them through the file adapter into a uniquely named .zip, passing
 * an optional per-user password. The history record is updated along the way and ends as
 * COMPLETED, or FAILED before the exception is rethrown.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.scheduleexport.adapter.ScheduleExportModuleAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleExportManager {

    private static final Logger LOGGER = Logger.getLogger(ScheduleExportManager.class.getName());
    /**
     * Declared volatile so that the double-checked locking in getInstance never publishes a partly
     * built instance to another thread.
     */
    private static volatile ScheduleExportManager instance = null;

    /**
     * Checks once without a lock and once inside the lock, so only the first concurrent callers
     * synchronize and exactly one instance is created.
     */
    public static ScheduleExportManager getInstance() {
        if (instance == null) {
            synchronized (ScheduleExportManager.class) {
                if (instance == null) {
                    instance = new ScheduleExportManager();
                }
            }
        }
        return instance;
    }

    /**
     * historyId stays 0 until updateExportHistory returns, and the catch block marks whichever id
     * it holds at that point as FAILED.
     */
    public void execute(long jobId) throws Exception {
        long historyId = 0;
        OutputStream outputStream = null;
        try {
            LOGGER.log(Level.INFO, "Schedule export job started for scheduleId: {0}", jobId);
            long runTime = System.currentTimeMillis();
            long exportId = ScheduleExportUtil.getExportId(jobId);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
            sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "*"));
            // comparator 0: equality match on EXPORT_ID
            Criteria crit = new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportId, 0);
            sql.setCriteria(crit);
            DataObject dObj = DBHandler.getPersistence().get(sql);
            // Both values are read from rows already loaded in dObj for this exportId, so the
            // parameter rows are fetched once and reused.
            JSONObject configurationParams = new JSONObject(ScheduleExportUtil.getExportScheduleParamsValue(dObj,exportId, "SCHEDULE_CONFIGURATION_PARAMS").toString());
            long userId = Long.parseLong(ScheduleExportUtil.getExportScheduleParamsValue(dObj,exportId,"userId").toString());
            JSONObject personalizeSetting = PersonalizeUtil.getPersonalizeSettings(userId);
            SimpleDateFormat dateFormat = new SimpleDateFormat(personalizeSetting.getString("DATE_TIME_FORMAT"));
            Iterator<?> rows = dObj.getRows("ExportScheduleParams");
            // Stays -1 when no EXPORT_TIME_TYPE row exists; if several exist, the last one
            // iterated wins.
            int  exportTimeType  = -1;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (row.get("KEY").toString().equals("EXPORT_TIME_TYPE")) {
                    exportTimeType = Integer.parseInt(row.get("VALUE").toString());
                }
            }
            JSONObject time = ScheduleExportUtil.getStartAndEndTime(exportTimeType);
            // The implementation key is built from the module name, so MODULE "X" looks up
            // "X_SCHEDULE_EXPORT_IMPL_CLASS".
            ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(configurationParams.getString("MODULE") + "_" + "SCHEDULE_EXPORT_IMPL_CLASS");
            long idToWriteFile = scheduleExportModuleAdapter.getIdToReadAndWriteFile();
            long startTime = Long.parseLong(time.get("startDate").toString());
            long endTime = Long.parseLong(time.get("endDate").toString());
            historyId = ScheduleExportUtil.updateExportHistory(jobId, startTime, endTime, configurationParams.getString("MODULE"));
            // Remains null when no password adapter is registered, and is then passed as null to
            // processExportResponse.
            String password = null;
            ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
            if (passwordAdapter != null) {
                password = passwordAdapter.getPassword(userId);
            }
            JSONObject exportObj = scheduleExportModuleAdapter.getExportedFiles(jobId, historyId, dObj);
            JSONArray exportedFiles = exportObj.getJSONArray("exportedFiles");
            // The start date is formatted with the user's personalized DATE_TIME_FORMAT, and the
            // random UUID keeps names distinct when two runs share a display name and window.
            String zipFileName = configurationParams.getString("SCHEDULE_DISPLAY_NAME") + "_" + dateFormat.format(new Date(startTime)) + "_!" + UUID.randomUUID() + ".zip";
            outputStream = ObjectFactory.getInstance().getFileAdapter().writeFile(idToWriteFile, zipFileName);
            ScheduleExportUtil.processExportResponse(exportedFiles, outputStream, password);
            ScheduleExportUtil.updateHistoryTable(historyId, "DOWNLOAD_PATH", zipFileName);
            // historyId is added to the adapter's own result so that scheduleExportPostAction can
            // reach the history record.
            exportObj.put("historyId", historyId);
            scheduleExportModuleAdapter.scheduleExportPostAction(jobId, zipFileName, dObj, exportObj);
            // The status is stored as the enum ordinal written as a string.
            ScheduleExportUtil.updateHistoryTable(historyId, "EXPORT_STATUS", String.valueOf(ScheduleExportConstants.ExportStatus.COMPLETED.ordinal()));
            LOGGER.log(Level.INFO, "Schedule export job ends for scheduleId: {0} and took {1} ms to complete the job.", new Object[]{jobId, System.currentTimeMillis() - runTime});
        } catch (Exception e) {
            ScheduleExportUtil.updateHistoryTable(historyId, "EXPORT_STATUS", String.valueOf(ScheduleExportConstants.ExportStatus.FAILED.ordinal()));
            LOGGER.log(Level.SEVERE, "Exception occurred while executing scheduled job {0}", jobId);
            throw e;
        }
    }
}
