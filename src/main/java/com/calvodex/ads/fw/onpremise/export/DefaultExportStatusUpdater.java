/*
 * Holds the mutable state of one export job (owner, timings, entry counts, params, file location,
 * status and worker thread) and reports some of its changes to registered PropertyChangeListeners.
 * The setters for startedTime, createdTime, outputFileName, totalEntries, exportParams,
 * exportStatus and filePath fire an event named after the field. exportedEntries fires only when
 * it reaches totalEntries, and the other setters fire nothing. The constructor fills name, type
 * and user from a JSON object and marks the job STARTED.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.Credential;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.json.JSONObject;

public class DefaultExportStatusUpdater implements ExportStatusUpdater {

    //Property change support object to notify the PropertyChangeListeners.

    private final PropertyChangeSupport support;

    /**
     * A listener gets only the events fired after it registers, so it never sees the constructor's
     * STARTED event.
     */
    public void addPropertyChangeListener(
            PropertyChangeListener listener)
    {
        support.addPropertyChangeListener(listener);
    }

    private String exportName;
    private String type;
    private JSONObject exportParams;
    private String outputFileName;
    private long createdTime;
    private long startedTime;

    private Credential credential;
    /**
     * Set by ExportProcessor.process to the worker running this export; ExportHistory.removeAll
     * interrupts it for scheduled, running or cancelling exports.
     */
    private Thread thread;
    private boolean isForceStop;

    private String filePath;

    @Override
    public long getStartedTime() {
        return startedTime;
    }

    @Override
    public void setStartedTime(long startedTime) {
        long oldStartedTime = this.startedTime;
        this.startedTime = startedTime;
        // PropertyChangeSupport drops events whose old and new values are equal, so calling
        // setStartedTime(5) twice fires only once.
        support.firePropertyChange("startedTime", oldStartedTime, startedTime);
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public void setCreatedTime(long createdTime) {
        long oldCreatedTime = this.createdTime;
        this.createdTime = createdTime;
        support.firePropertyChange("createdTime", oldCreatedTime, createdTime);
    }

    @Override
    public String getOutputFileName() {
        return outputFileName;
    }

    @Override
    public void setOutputFileName(String outputFileName) {
        String oldOutputFileName = this.outputFileName;
        this.outputFileName = outputFileName;
        support.firePropertyChange("outputFileName", oldOutputFileName, outputFileName);
    }

    private long exportedEntries = 0l;
    private long totalEntries;
    private long userId;

    private EXPORT_STATUS exportStatus;
    private long exportId;

    @Override
    public long getExportedEntries() {
        return exportedEntries;
    }

    @Override
    public void setExportedEntries(long exportedEntries) {
        long oldExportedEntries = this.exportedEntries;
        this.exportedEntries = exportedEntries;
        // Progress is reported only at completion: with totalEntries 100, setting 40 or 99 stays
        // silent, and setting 100 fires with the previous count as the old value.
        if (exportedEntries == getTotalEntries()) {
            support.firePropertyChange("exportedEntries", oldExportedEntries, exportedEntries);
        }
    }

    @Override
    public long getTotalEntries() {
        return totalEntries;
    }

    @Override
    public void setTotalEntries(long totalEntries) {
        long oldTotalEntries = this.totalEntries;
        this.totalEntries = totalEntries;
        support.firePropertyChange("totalEntries", oldTotalEntries, totalEntries);
    }

    @Override
    public JSONObject getExportParams() {
        return exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        JSONObject oldExportParams = this.exportParams;
        this.exportParams = exportParams;
        support.firePropertyChange("exportParams", oldExportParams, exportParams);
    }

    @Override
    public long getExportId() {
        return exportId;
    }

    @Override
    public void setExportId(long exportId) {
        this.exportId = exportId;
    }

    @Override
    public Credential getCredential() {
        return credential;
    }

    @Override
    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    @Override
    public Thread getThread() {
        return thread;
    }

    @Override
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public boolean isCompleted() {
        // Either condition is enough: 50 of 50 entries counts as complete whatever the status, as
        // does COMPLETED with any counts.
        return getExportedEntries() == getTotalEntries() || getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.COMPLETED;
    }

    @Override
    public String getExportName() {
        return exportName;
    }

    @Override
    public void setExportName(String name) {
        this.exportName = name;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public EXPORT_STATUS getExportStatus() {
        return exportStatus;
    }

    @Override
    public void setExportStatus(EXPORT_STATUS exportStatus) {
        EXPORT_STATUS oldExportStatus = this.exportStatus;
        this.exportStatus = exportStatus;
        // The old value is null on the first call, made from the constructor.
        support.firePropertyChange("exportStatus", oldExportStatus, exportStatus);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isForceStop() {
        return isForceStop;
    }

    @Override
    public void setForceStop(boolean isForceStop) {
        this.isForceStop = isForceStop;
    }

    @Override
    public String getFilePath()
    {
        return filePath;
    }

    @Override
    public void setFilePath(String filePath)
    {
        String oldFilePath = this.filePath;
        this.filePath = filePath;
        support.firePropertyChange("filePath", oldFilePath, filePath);
    }

    public DefaultExportStatusUpdater(JSONObject inputJsonObject)
    {
        support = new PropertyChangeSupport(this);

        // Missing keys fall back to org.json defaults, and a missing USER_ID gives 0, which
        // ExportHistory treats as having no owner, so only admins can list or remove such an
        // export.
        this.setExportName(inputJsonObject.optString("EXPORT_NAME"));
        this.setType(inputJsonObject.optString("EXPORT_TYPE"));

        this.setUserId(inputJsonObject.optLong("USER_ID"));

        // The event fired here reaches no one, since no listener can be registered yet.
        this.setExportStatus(EXPORT_STATUS.STARTED);
    }

    /**
     * The custom and loading messages are plain text slots that fire no events and stay null until
     * set.
     */
    private String customStatusMessage;

    @Override
    public void setCustomStatusMessage(String message) {
        customStatusMessage = message;
    }

    @Override
    public String getCustomStatusMessage() {
        return customStatusMessage;
    }

    private String loadingMessage;

    @Override
    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    @Override
    public String getLoadingMessage() {
        return loadingMessage;
    }
}
