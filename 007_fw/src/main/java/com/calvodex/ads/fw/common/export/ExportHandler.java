package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common class for all modules To do Export function
 *
 */
public class ExportHandler {

    private static ExportHandler instance = null;

    private ExportHandler() {

    }

    /**
     * Synchronized lazy singleton, so concurrent first calls share one instance.
     */
    public static synchronized ExportHandler getInstance() {
        if (instance == null) {
            instance = new ExportHandler();
        }
        return instance;
    }

    /**
     * The Method used to To export the content for the request
     *
     * @param userId
     * @param exportDetails
     * @return
     * @throws java.lang.Exception
     *
     */
    public boolean export(long userId, JSONObject exportDetails) throws Exception {
        // Writes USER_ID into the caller's JSON so ExportData.init can read it back from the
        // stored params.
        exportDetails.put("USER_ID", userId);
        ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        long exportId = exportAdapter.addToHistory(userId, exportDetails);
        // -1 means no history entry was created. Nothing is scheduled, and false is returned.
        if (exportId == -1) {
            return false;
        }
        exportAdapter.setExportParams(exportId, exportDetails);
        return exportAdapter.scheduleExport(userId, exportId);
    }

    /**
     * The Method used to remove the export history entry
     *
     * @param exportDetails
     * @param userId
     * @return
     * @throws java.lang.Exception
     *
     */
    public JSONArray removeHistory(JSONObject exportDetails, Long userId) throws Exception {
        // A missing EXPORT_ID becomes 0. The refreshed history is returned, with LIMIT defaulting
        // to 5.
        Long exportId = exportDetails.optLong("EXPORT_ID", 0);
        ObjectFactory.getInstance().getExportAdapter().remove(exportId, userId);
        return history(exportDetails.optLong("LIMIT", 5), userId);
    }

    /**
     * The method used to delete all export history
     *
     * @param userId
     * @return
     * @throws java.lang.Exception
     *
     */
    public boolean removeAll(Long userId) throws Exception {
        return ObjectFactory.getInstance().getExportAdapter().removeAll(userId);
    }

    /**
     * The method used to get the export history
     *
     * @param limit
     * @param userId
     * @return
     * @throws java.lang.Exception
     *
     */
    public JSONArray history(Long limit, Long userId) throws Exception {
        return ObjectFactory.getInstance().getExportAdapter().getHistory(userId, limit);
    }

    /**
     * The method used to cancel the export tasks
     *
     * @param reqJSONObject
     * @throws java.lang.Exception
     *
     */
    public void cancelExport(JSONObject reqJSONObject) throws Exception {
        // Only records the CANCELLING status.
        ObjectFactory.getInstance().getExportAdapter().updateExportStatus(reqJSONObject.optLong("EXPORT_ID"), "CANCELLING");
    }
}
