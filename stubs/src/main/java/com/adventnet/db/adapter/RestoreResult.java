// Stand-in for the host's persistence layer: the outcome of one restore.
package com.adventnet.db.adapter;

public class RestoreResult {

    private final String backupZipName;
    private BackupRestoreConfigurations.RESTORE_STATUS restoreStatus;
    private long startTime;
    private long endTime;

    public RestoreResult(String backupZipName) {
        this.backupZipName = backupZipName;
    }

    public BackupRestoreConfigurations.RESTORE_STATUS getRestoreStatus() {
        return restoreStatus;
    }

    public void setRestoreStatus(BackupRestoreConfigurations.RESTORE_STATUS restoreStatus) {
        this.restoreStatus = restoreStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "RestoreResult[" + backupZipName + ", " + restoreStatus + "]";
    }
}
