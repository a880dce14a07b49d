package com.calvodex.ads.fw.common.export.adapter;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store behind exports, supplied per edition (ObjectFactory.getExportAdapter, or the
 * EXPORT_IMPL_CLASS implementation): the export history and its status, counts and parameters,
 * the per-user export settings, the file of a finished export, and the checks of whether an
 * export may go on or be downloaded.
 */
public interface ExportAdapter {

    /**
     * Returns the id of the new history entry, which the other methods take as exportId.
     */
    long addToHistory(long userId, JSONObject exportDetails) throws Exception;

    void updateExportHistory(long exportId, JSONObject historyParams) throws Exception;

    /**
     * isChildExport marks an export that is part of a larger one.
     */
    boolean scheduleExport(long userId, long exportId, boolean isChildExport) throws Exception;

    void remove(Long exportId, Long userId) throws Exception;

    boolean removeAll(Long userId) throws Exception;

    /**
     * Three forms: a user's history as an array, the same filtered by status from an offset, and
     * one export by its id.
     */
    JSONArray getHistory(Long userId, Long limit) throws Exception;

    JSONObject getHistory(Long userId, Long limit, String exportStatus, Long offset) throws Exception;

    JSONObject getHistory(Long exportId) throws Exception;

    void updateExportStatus(Long exportId, String status) throws Exception;

    void updateExportStatus(Long exportId, String status, Long userID) throws Exception;

    JSONObject getExportParams(Long exportId) throws Exception;

    /**
     * This form also records the export's file name and start time.
     */
    void updateExportStatus(Long exportId, String status, String fileName, long startedTime) throws Exception;

    void setExportParams(Long exportId, JSONObject exportParams) throws Exception;

    void setExportPassword(Long exportId, JSONObject exportParams);

    void updateTotalEntries(long exportId, long totalEntries) throws Exception;

    /**
     * Adds progress to the count that getCompletedCount reads against getTotalEntries.
     */
    boolean updateExportedEntries(long exportId, long exportedEntries) throws Exception;

    long getTotalEntries(long exportId) throws Exception;

    long getCompletedCount(long exportId) throws Exception;

    void setExportName(Long exportId, String exportName) throws Exception;

    String getFileName(Long exportId, boolean isSchedule) throws Exception;

    String getExportStatus(long exportId) throws Exception;

    JSONObject getExportDetails();

    JSONObject getExportSetting(long exportEntityID, long userID) throws Exception;

    void addUpdateExportSetting(JSONObject exportSettings, long userID) throws Exception;

    String getDefaultDescription(Long exportEntityID) throws Exception;

    Boolean getDefaultLogoInHeadersSetting(Long exportEntityID) throws Exception;

    String formReadableFileName(String exportName) throws Exception;

    JSONObject getFileInfo(Long exportId, boolean isSchedule) throws Exception;

    /**
     * Given the file info from getFileInfo for the same export, decides whether the file may be
     * downloaded.
     */
    boolean isExportDownloadAllowed(JSONObject fileInfo) throws Exception;

    /**
     * Decides, from when the export started, whether it should stop now.
     */
    boolean shouldStopExport(long exportStartTime) throws Exception;

    JSONObject customisePdfIndexPage(JSONObject indexParams) throws Exception;

    /**
     * Gives one zip stream for the files of the child exports, protected with the given password.
     */
    ZipOutputStream getZipChildExportHandler(Long userID, Long exportID, JSONArray childExportData, String outputFileName, String password) throws Exception;
}
