/*
 * Runs one scheduled export job from start to finish. It loads the job's stored parameters and
 * works out the reporting time window. A module-specific ScheduleExportModuleAdapter then produces
 * the exported files, which ScheduleExportUtil packs into a named file written through the file
 * adapter, and each stage is recorded in the export history table. The history entry is created
 * before the export work starts, gets its DOWNLOAD_PATH once the file is written, and is marked
 * COMPLETED only after the module's post action. Any exception marks it FAILED and is rethrown to
 * the caller, and getInstance lazily creates one shared manager with double-checked locking.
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

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleExportManager {
    private static final Logger LOGGER = Logger.getLogger(ScheduleExportManager.class.getName());

    private static volatile ScheduleExportManager instance = null;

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

    public void execute(long jobId) throws Exception {
        // Stays 0 until updateExportHistory creates the history entry; the catch block passes
        // whatever value it holds when marking the job FAILED.
        long historyId = 0L;
        OutputStream outputStream = null;
        try {
            LOGGER.log(Level.INFO, "Schedule export job started for scheduleId: {0}", jobId);
            long runTime = System.currentTimeMillis();
            long exportId = ScheduleExportUtil.getExportId(jobId);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
            sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "*"));
            // Loads all key/value rows stored for this export in one query, filtered on EXPORT_ID;
            // later parameter lookups read from this DataObject instead of querying again.
            Criteria crit = new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportId, 0);
            sql.setCriteria(crit);
            DataObject dObj = DBHandler.getPersistence().get(sql);
            JSONObject configurationParams = new JSONObject((ScheduleExportUtil.getExportScheduleParamsValue(dObj, exportId, "SCHEDULE_CONFIGURATION_PARAMS")).toString());
            long userId = Long.parseLong((ScheduleExportUtil.getExportScheduleParamsValue(dObj, exportId,"userId")).toString());
            JSONObject personalizeSetting = PersonalizeUtil.getPersonalizeSettings(userId);
            SimpleDateFormat dateFormat = new SimpleDateFormat(personalizeSetting.getString("DATE_TIME_FORMAT"));
            Iterator<?> rows = dObj.getRows("ExportScheduleParams");
            // If no EXPORT_TIME_TYPE row exists, -1 is passed to getStartAndEndTime, and if there
            // are several such rows the last one read wins.
            int exportTimeType = -1;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (row.get("KEY").toString().equals("EXPORT_TIME_TYPE")) {
                    exportTimeType = Integer.parseInt(row.get("VALUE").toString());
                }
            }
            JSONObject time = ScheduleExportUtil.getStartAndEndTime(exportTimeType);
            // The module adapter is chosen by key: a MODULE value of "X" looks up
            // "X_SCHEDULE_EXPORT_IMPL_CLASS".
            ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(configurationParams.getString("MODULE") +"_"+ "SCHEDULE_EXPORT_IMPL_CLASS");
            long idToWriteFile = scheduleExportModuleAdapter.getIdToReadAndWriteFile();
            long startTime = Long.parseLong(time.get("startDate").toString());
            long endTime = Long.parseLong(time.get("endDate").toString());
            historyId = ScheduleExportUtil.updateExportHistory(jobId, startTime, endTime, configurationParams.getString("MODULE"));
            String password = null;
            // The password adapter is optional; without one, password stays null and is passed on
            // as null to processExportResponse.
            ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
            if (passwordAdapter != null) {
                password = passwordAdapter.getPassword(userId);
            }
            JSONObject exportObj = scheduleExportModuleAdapter.getExportedFiles(jobId, historyId, dObj);
            JSONArray exportedFiles = exportObj.getJSONArray("exportedFiles");
            // The name joins the display name, the window start in the user's DATE_TIME_FORMAT (in
            // the JVM default time zone, since none is set here), "_!" and a random UUID, so
            // reruns over the same window get distinct names.
            String zipFileName = configurationParams.getString("SCHEDULE_DISPLAY_NAME")+"_"+dateFormat.format(new Date(startTime)) + "_!" + UUID.randomUUID() + ".zip";
            outputStream = ObjectFactory.getInstance().getFileAdapter().writeFile(idToWriteFile, zipFileName);
            ScheduleExportUtil.processExportResponse(exportedFiles, outputStream, password);
            ScheduleExportUtil.updateHistoryTable(historyId, "DOWNLOAD_PATH", zipFileName);
            // historyId is added so that the post action can link its work to this run's history
            // entry.
            exportObj.put("historyId", historyId);
            scheduleExportModuleAdapter.scheduleExportPostAction(jobId, zipFileName, dObj, exportObj);
            // Status is stored as the enum ordinal, so reordering the ExportStatus constants would
            // change the meaning of rows already saved.
            ScheduleExportUtil.updateHistoryTable(historyId, "EXPORT_STATUS", String.valueOf(ScheduleExportConstants.ExportStatus.COMPLETED.ordinal()));
            LOGGER.log(Level.INFO, "Schedule export job ends for scheduleId: {0} and took {1} ms to complete the job.",
                    new Object[]{jobId, System.currentTimeMillis() - runTime});
        } catch (Exception e) {
            ScheduleExportUtil.updateHistoryTable(historyId, "EXPORT_STATUS", String.valueOf(ScheduleExportConstants.ExportStatus.FAILED.ordinal()));
            LOGGER.log(Level.SEVERE, "Exception occurred while executing scheduled job {0}", jobId);
            throw e;
        }finally {
            // Closed quietly in finally so that an error on close cannot hide the job's own
            // exception or success.
            IOUtils.closeQuietly(outputStream);
        }
    }

}
