// Stand-in for the host's persistence layer: the progress of one restore.
package com.adventnet.db.adapter;

public class RestoreStatus {

    private final String zipFileName;
    private BackupRestoreConfigurations.RESTORE_STATUS status;

    public RestoreStatus(String zipFileName, BackupRestoreConfigurations.RESTORE_STATUS status) {
        this.zipFileName = zipFileName;
        this.status = status;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public BackupRestoreConfigurations.RESTORE_STATUS getStatus() {
        return status;
    }

    public void setStatus(BackupRestoreConfigurations.RESTORE_STATUS status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "RestoreStatus[" + zipFileName + ", " + status + "]";
    }
}
