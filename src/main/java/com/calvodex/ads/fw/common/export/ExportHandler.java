package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.adapter.ExportStartChecker;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point for user requests. Work is stored through the export adapter and runs later when
 * scheduled.
 */
public class ExportHandler {

    private static ExportHandler instance = null;

    private ExportHandler() {
    }

    public static synchronized ExportHandler getInstance() {
        if (instance == null) {
            instance = new ExportHandler();
        }
        return instance;
    }

    /**
     * USER_ID and LOCALE are written into the caller's details before they are stored, so init can
     * read USER_ID later.
     */
    public JSONObject export(long userId, Locale locale, JSONObject exportDetails) throws Exception {
        JSONObject response = new JSONObject();
        exportDetails.put("USER_ID", userId);
        exportDetails.put("LOCALE", locale);

        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        ExportStartChecker exportStartChecker = (ExportStartChecker) ObjectFactory.getInstance().getImpl("EXPORT_START_CHECKER_IMPL_CLASS", true);
        // An optional checker can veto the start. Its status code is returned as is, and no
        // history row is created.
        if (exportStartChecker != null && !exportStartChecker.canStartExport(exportDetails)) {
            response.put("STATUS", exportStartChecker.getStatusCode());
            String statusMsg = exportStartChecker.getstatusMsg();
            if (statusMsg != null) {
                response.put("STATUS_MSG", exportStartChecker.getstatusMsg());
            }
            return response;
        }
        long exportId = exportAdapter.addToHistory(userId, exportDetails);
        // The adapter returns -1 when its limit is hit. Status 2 tells the caller no job was made.
        if(exportId == -1){
            response.put("STATUS", 2);
            response.put("STATUS_MSG", "ads.export.threshold_reached");
            return response;
        }
        // Params must be stored before scheduling, because ExportManager.export reads them by id.
        exportAdapter.setExportParams(exportId, exportDetails);
        boolean status = exportAdapter.scheduleExport(userId, exportId, exportDetails.optBoolean("IS_CHILD_EXPORT", false));
        if (status) {
            response.put("STATUS", 1);
            response.put("STATUS_MSG", "ads.export.started");
        } else {
            response.put("STATUS", 0);
            response.put("STATUS_MSG", "ads.export.failed");
        }
        return response;
    }

    public JSONArray removeHistory(JSONObject exportDetails, Long userId) throws Exception {
        // A missing id becomes 0 and is passed on to the adapter. The result is the refreshed
        // history, 5 rows by default.
        Long exportId = exportDetails.optLong("EXPORT_ID",0);
        ObjectFactory.getInstance().getExportAdapter().remove(exportId, userId);
        return history(exportDetails.optLong("limit", 5l), userId);
    }

    /**
    *
    * @param userId
    * @return true if the histories are deleted successfully
    * @throws Exception
    */
   public boolean removeAll (Long userId) throws Exception {
       return ObjectFactory.getInstance().getExportAdapter().removeAll(userId);
   }

    public JSONArray history(Long limit, Long userId) throws Exception {
        return ObjectFactory.getInstance().getExportAdapter().getHistory(userId, limit);
    }

    public JSONObject history(Long limit, long offset, String exportStatus, Long userId) throws Exception {
        return ObjectFactory.getInstance().getExportAdapter().getHistory(userId, limit, exportStatus, offset);
    }

    public void cancelExport(JSONObject reqJSONObject) throws Exception{
        long exportId = reqJSONObject.optLong("EXPORT_ID");
        ExportAdapter exportAdapter =ObjectFactory.getInstance().getExportAdapter();
        String currentStatus = exportAdapter.getExportStatus(exportId);
        // Jobs that have already finished keep their final status. Any other state becomes
        // CANCELLING, which the running export checks.
        if(!("FAILED".equals(currentStatus) || "COMPLETED".equals(currentStatus) || "STOPPED".equals(currentStatus))) {
            exportAdapter.updateExportStatus(exportId, "CANCELLING");
        }
    }

    public static String formReadableFileName(String fileName) throws Exception {
        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        String readableFileName = exportAdapter.formReadableFileName(fileName);
        if (readableFileName != null) {
            return readableFileName;
        }

        String pattern = Pattern.quote(File.separator);
        // Keeps only the last path part, because the split uses the quoted platform separator.
        fileName = fileName.split(pattern)[fileName.split(pattern).length - 1];
        if (fileName.contains("_!")) {
            // This strips the "_!<uuid>" tail added by ExportManager. For example,
            // "M_2024-01-01_10-00-00_!abc.csv" becomes "M_2024-01-01_10-00-00.csv". The extension
            // is taken from the first dot, so a dot in the module name cuts too early.
            return fileName.substring(0, fileName.lastIndexOf("!")-1) + fileName.substring(fileName.indexOf("."));
        }
        return fileName;
    }

    /**
     * returns the export setting for the {@code exportEntityID} of user {@code userID}
     * @param exportEntityID long primary key
     * @param userID long export user
     * @return {@code JSONObject} a json object with details if the export setting exists in DB.
     *         If not, the default description and logo-in-headers values are returned.
     * @throws Exception
     */
    public static JSONObject getExportSetting(Long exportEntityID, Long userID) throws Exception {
        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        JSONObject exportSetting = exportAdapter.getExportSetting(exportEntityID, userID);
        if (exportSetting.length() < 1) {
            exportSetting.put("EXPORT_DESCRIPTION", exportAdapter.getDefaultDescription(exportEntityID));
            exportSetting.put("LOGO_IN_ALL_HEADERS", exportAdapter.getDefaultLogoInHeadersSetting(exportEntityID));
        }
        return exportSetting;
    }

    public static String getExportName(Long exportId) {
        try {
            ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
            // On any failure the id itself serves as the name.
            return  exportAdapter.getExportParams(exportId).getString("EXPORT_NAME");
        } catch (Exception e) {
            return exportId.toString();
        }
    }

    /**
     * adds a new export setting to DB if it doesnt exists or updates any one of the modified parameters.
     * @param reqJSONObject settings used to save in DB.
     * @throws Exception
     */
    public static void addUpdateExportSetting(JSONObject reqJSONObject, Long userID) throws Exception {
        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        exportAdapter.addUpdateExportSetting(reqJSONObject, userID);
    }

    /**
     * Number of written entries between two progress updates: one per cent of the total, and at
     * least every 1000 entries.
     */
    public static long getUpdateInterval(long totalEntries) {
        return Math.max(1000L, totalEntries / 100);
    }

    /**
     * Every updateInterval entries, stores the exported count (when the export keeps it) and reads
     * the status again; returns true once the export is being cancelled.
     */
    public static boolean checkUpdatedOrStopped(long exportedEntries, long updateInterval, ExportData exportData, boolean isStopped, ExportAdapter exportAdapter) throws Exception {
        if (isStopped || updateInterval <= 0 || exportedEntries % updateInterval != 0) {
            return isStopped;
        }
        if (exportData.isupdateExportEntries()) {
            exportAdapter.updateExportedEntries(exportData.getExportId(), exportedEntries);
        }
        return "CANCELLING".equals(exportAdapter.getExportStatus(exportData.getExportId()));
    }

    /**
     * The text of the key in the product bundle, or the key itself when the bundle has none.
     */
    public static String i18nText(String key) throws Exception {
        Object text = I18N.getInstance().getBundle().handleGetObject(key);
        return text != null ? text.toString() : key;
    }
}
