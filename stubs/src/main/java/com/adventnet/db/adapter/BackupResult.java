// Stand-in for the host's persistence layer: the outcome of one backup.
package com.adventnet.db.adapter;

import java.util.ArrayList;
import java.util.List;

public class BackupResult {

    private final String backupFile;
    private final String backupFolder;
    private BackupRestoreConfigurations.BACKUP_STATUS backupStatus;
    private BackupRestoreConfigurations.BACKUP_MODE backupMode;
    private BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType;
    private long startTime;
    private long endTime;
    private long duration;
    private long backupSize;
    private final List<String> tables = new ArrayList<>();
    private final List<String> filesToBeCleaned = new ArrayList<>();

    public BackupResult(String backupFile, String backupFolder) {
        this.backupFile = backupFile;
        this.backupFolder = backupFolder;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public String getBackupFolder() {
        return backupFolder;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS backupStatus) {
        this.backupStatus = backupStatus;
    }

    public void setBackupMode(BackupRestoreConfigurations.BACKUP_MODE backupMode) {
        this.backupMode = backupMode;
    }

    public void setBackupContentType(BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType) {
        this.backupContentType = backupContentType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void calculateDuration() {
        duration = endTime - startTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(long backupSize) {
        this.backupSize = backupSize;
    }

    public void addTable(String tableName) {
        tables.add(tableName);
    }

    public List<String> getTables() {
        return tables;
    }

    /** Work files and folders left by the backup, for doCleanup. */
    public List<String> getFilesToBeCleaned() {
        return filesToBeCleaned;
    }

    @Override
    public String toString() {
        return "BackupResult[" + backupFolder + "/" + backupFile + ", " + backupStatus + ", " + backupSize + " bytes, "
                + duration + " ms]";
    }
}
