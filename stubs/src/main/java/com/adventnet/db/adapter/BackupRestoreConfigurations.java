// Stand-in for the host's persistence layer: the kinds and states of database backups and restores.
package com.adventnet.db.adapter;

public final class BackupRestoreConfigurations {

    private BackupRestoreConfigurations() {
    }

    public enum BACKUP_TYPE {
        FULL_BACKUP, INCREMENTAL_BACKUP
    }

    public enum BACKUP_MODE {
        ONLINE_BACKUP, OFFLINE_BACKUP
    }

    /** DUMP: the data as statements and rows; BINARY: the database files. */
    public enum BACKUP_CONTENT_TYPE {
        DUMP, BINARY
    }

    public enum BACKUP_STATUS {
        BACKUP_PROCESS_STARTED, BACKUP_PROCESS_IN_PROGRESS, GOING_TO_CREATE_BACKUPZIP, BACKUPZIP_CREATION_COMPLETED,
        BACKUP_SUCCESSFULLY_COMPLETED, BACKUP_PROCESS_FAILED, BACKUP_PROCESS_TERMINATED
    }

    public enum RESTORE_STATUS {
        RESTORE_PROCESS_STARTED, UNZIPPED_BACKUP, DROPPED_TABLES, RESTORED_DATA, RESTORE_SUCCESSFULLY_COMPLETED,
        RESTORE_PROCESS_FAILED
    }
}
