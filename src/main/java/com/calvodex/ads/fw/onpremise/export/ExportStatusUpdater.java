package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.Credential;

import org.json.JSONObject;

/**
 * Per-export state shared between the queue worker, ExportHistory and listeners.
 */
public interface ExportStatusUpdater {

    /**
     * The second number groups states: 1 waiting to run, 2 running, 3 finished as completed,
     * failed or stopped.
     */
    public static enum EXPORT_STATUS {
        STARTED ("STARTED", 1),
        COMPLETED ("COMPLETED", 3),
        /**
         * Shares group 1 with STARTED and SCHEDULED, so comparing getStatus alone cannot tell
         * these apart.
         */
        INITIALIZING ("INITIALIZING", 1),
        EXPORTING ("EXPORTING", 2),
        FAILED ("FAILED", 3),
        SCHEDULED("SCHEDULED", 1),
        /**
         * Still counted as running; removeAll stops the thread of exports in SCHEDULED, EXPORTING
         * or CANCELLING.
         */
        CANCELLING("CANCELLING", 2),
        STOPPED ("STOPPED", 3);

        String value;
        int status;

        private EXPORT_STATUS (String value, int status) {
            this.value = value;
            this.status = status;
        }

        public String getValue() {
            return this.value;
        }

        public int getStatus() {
            return this.status;
        }
    };

    /*
     * Function to get the start time of export
     */
    public long getStartedTime();

    /*
     * Function to set the start time of export
     */
    public void setStartedTime(long startedTime);

    /*
     * Function to get the created time of export
     */
    public long getCreatedTime();

    /*
     * Function to set the created time of export
     */
    public void setCreatedTime(long createdTime);

    /*
     *Function to get the export file name
     */
    public String getOutputFileName();

    /*
     * Function to set the export file name
     */
    public void setOutputFileName(String outputFileName);

    /*
     * Function to get the count of exported records
     */
    public long getExportedEntries();

    /*
     * Function to set the count of exported records
     */
    public void setExportedEntries(long exportedEntries);

    /*
     * Function to get total entries to be exported.
     */
    public long getTotalEntries();

    /*
     * Function to set total entries to be exported
     */
    public void setTotalEntries(long totalEntries);

    /*
     * Function to get JSONObject containing export params
     */
    public JSONObject getExportParams();

    /*
     * Function to set export params.
     */
    public void setExportParams(JSONObject exportParams);

    /*
     * Function to get Id of export
     */
    public long getExportId();

    /*
     * Function to set id of export
     */
    public void setExportId(long exportId);

    /*
     * Function to get credential object
     */
    public Credential getCredential();

    /*
     * Function to set credential object
     */
    public void setCredential(Credential credential);

    /*
     * Function to get the running thread
     */
    public Thread getThread();

    /*
     * Function to set the running thread
     */
    public void setThread(Thread thread);

    /*
     * Function to check whether the export job completed or not
     */
    public boolean isCompleted();

    /*
     * Function to get export name
     */
    public String getExportName();

    /*
     * Function to set export name
     */
    public void setExportName(String name);

    /*
     * Function to get User Id
     */
    public long getUserId();

    /*
     * Function to set User Id
     */
    public void setUserId(long userId);

    /*
     * Function to get Exporting status
     */
    public EXPORT_STATUS getExportStatus();

    /*
     * Function to set Exporting status
     */
    public void setExportStatus(EXPORT_STATUS exportStatus);

    /*
     * Function to get the Export Type
     */
    public String getType();

    /*
     * Function to set the Export Type
     */
    public void setType(String type);

    /*
     * Function to check if export is to be force stopped
     */

    public boolean isForceStop();

    /*
     * Function to set force stop of export
     */
    public void setForceStop(boolean isForceStop);

    /*
     * Function to set the file path
     */
    public void setFilePath(String filePath);

    /*
     * Function to get the file path
     */
    public String getFilePath();

    /**
     * Function to set custom message to the export task
     *
     * @param message - Message to be set to the export task.
     */
    void setCustomStatusMessage(String message);

    /**
     * Function to get custom message.
     */
    String getCustomStatusMessage();

    /**
     * Function to set loading message.
     */
    void setLoadingMessage(String message);

    /**
     * Function to get loading message.
     */
    String getLoadingMessage();
}
