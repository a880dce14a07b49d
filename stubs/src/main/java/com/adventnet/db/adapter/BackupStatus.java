// Stand-in for the host's persistence layer: the progress of one backup.
package com.adventnet.db.adapter;

public class BackupStatus {

    private final String zipFileName;
    private BackupRestoreConfigurations.BACKUP_STATUS status;
    private long backupStartTime;
    private long backupEndTime;

    public BackupStatus(String zipFileName, long backupStartTime) {
        this.zipFileName = zipFileName;
        this.backupStartTime = backupStartTime;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getStatus() {
        return status;
    }

    public void setStatus(BackupRestoreConfigurations.BACKUP_STATUS status) {
        this.status = status;
    }

    public long getBackupStartTime() {
        return backupStartTime;
    }

    public void setBackupEndTime(long backupEndTime) {
        this.backupEndTime = backupEndTime;
    }

    @Override
    public String toString() {
        return "BackupStatus[" + zipFileName + ", " + status + "]";
    }
}
