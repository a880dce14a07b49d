/*
 * Declares the state an export job exposes and updates as it runs: timing, progress counts, output
 * file name and path, parameters, owner, worker thread and a status from EXPORT_STATUS.
 * ExportHistory assigns the id and filters by owner id and by IS_CHILD_EXPORT in the parameters.
 * When it removes jobs, it uses the thread, status, file name and path.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.Credential;

import org.json.JSONObject;

/**
 * ExportStatusUpdater is used to provide APIs that update the status of export module.
 */
public interface ExportStatusUpdater {

    public long getStartedTime();
    
    public void setStartedTime(long startedTime);
    
    public long getCreatedTime();
    
    public void setCreatedTime(long createdTime);
    
    /**
     * A null name makes ExportHistory skip file deletion for this job.
     */
    public String getOutputFileName();
    
    public void setOutputFileName(String outputFileName);
    
    public long getExportedEntries();
    
    public void setExportedEntries(long exportedEntries);
    
    public long getTotalEntries();
    
    public void setTotalEntries(long totalEntries);
    
    public JSONObject getExportParams();
    
    public void setExportParams(JSONObject exportParams);
    
    public long getExportId();
    
    /**
     * Set by ExportHistory.add from its counter, replacing any earlier value.
     */
    public void setExportId(long exportId);
    
    public Credential getCredential();
    
    public void setCredential(Credential credential);
    
    /**
     * ExportHistory.removeAll interrupts this thread when the job is SCHEDULED, EXPORTING or
     * CANCELLING.
     */
    public Thread getThread();
    
    public void setThread(Thread thread);
    
    public boolean isCompleted();
    
    public String getExportName();
    
    public void setExportName(String exportName);
    
    /**
     * An owner id of 0 makes the job visible and removable only by admins in ExportHistory.
     */
    public long getUserId();
    
    public void setUserId(long userId);
    
    public EXPORT_STATUS getExportStatus();
    
    public void setExportStatus(EXPORT_STATUS exportStatus);
    
    public String getType();
    
    public void setType(String type);
    
    public boolean isForceStop();
    
    public void setForceStop(boolean forceStop);

    public String getFilePath();

    public void setFilePath(String filePath);

    public void setCustomStatusMessage(String customStatusMessage);

    public String getCustomStatusMessage();
    
    /**
     * Each constant pairs its name with a number that splits the states into three sets: 1 for
     * STARTED, INITIALIZING and SCHEDULED, 2 for EXPORTING and CANCELLING, 3 for COMPLETED, FAILED
     * and STOPPED.
     */
    public enum EXPORT_STATUS {
        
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
        
        EXPORT_STATUS(String value, int status) {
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
}
