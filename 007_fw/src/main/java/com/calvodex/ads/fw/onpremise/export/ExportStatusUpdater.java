/*
 * Describes the state of one export that the history and the worker threads share. This covers its
 * id, owner, credential, worker thread, progress counts, times, output file and current status.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.Credential;

import org.json.JSONObject;

public interface ExportStatusUpdater {
	
    /**
     * Each status number groups the stages. STARTED, INITIALIZING and SCHEDULED have 1. EXPORTING
     * and CANCELLING have 2. COMPLETED, FAILED and STOPPED have 3. Each string value equals its
     * constant's name, so EXPORT_STATUS.valueOf(getValue()) returns the same constant.
     */
    public static enum EXPORT_STATUS {
        STARTED("STARTED", 1), 
        COMPLETED("COMPLETED", 3), 
        INITIALIZING("INITIALIZING", 1), 
        EXPORTING("EXPORTING", 2), 
        FAILED("FAILED", 3), 
        SCHEDULED("SCHEDULED", 1), 
        CANCELLING("CANCELLING", 2), 
        STOPPED("STOPPED", 3);

        String value;
        int status;

        private EXPORT_STATUS(final String value, final int status) {
            this.value = value;
            this.status = status;
        }

        public String getValue() {
            return value;
        }

        public int getStatus() {
            return status;
        }
    }

	long getStartedTime();
	void setStartedTime(long startedTime);
	long getCreatedTime();
	void setCreatedTime(long createdTime);
	String getOutputFileName();
	void setOutputFileName(String outputFileName);
	long getExportedEntries();
	void setExportedEntries(long exportedEntries);
	long getTotalEntries();
	void setTotalEntries(long totalEntries);
	JSONObject getExportParams();
	void setExportParams(JSONObject exportParams);
	long getExportId();
	void setExportId(long exportId);
    Credential getCredential();
    void setCredential(final Credential credential);
    Thread getThread();
    void setThread(final Thread thread);
    boolean isCompleted();
	String getExportName();
	void setExportName(String exportName);
	long getUserId();
	void setUserId(long userId);
    EXPORT_STATUS getExportStatus();
    void setExportStatus(EXPORT_STATUS exportStatus);
    String getType();
	void setType(String type);
    /**
     * OnPremExportImpl sets this flag on every single-status update, together with the new status.
     */
    boolean isForceStop();
    void setForceStop(boolean forceStop);
    String getFilePath();
    void setFilePath(String filePath);

}
