// Stand-in for the host's persistence layer: what a backup is asked to do and what it did.
package com.adventnet.db.adapter;

import java.io.File;

public class BackupDBParams {

    public File backupFolder;
    public String zipFileName;
    public BackupRestoreConfigurations.BACKUP_TYPE backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
    public BackupRestoreConfigurations.BACKUP_MODE backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
    public BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType =
            BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
    public boolean incrementalBackupEnabled;
    /** For an incremental backup: the full backup it follows, and the incremental ones between. */
    public String fullbackup_zipname;
    public String previous_incr_backup_zipnames;
    public long backupStartTime;
    public long backupEndTime;
    public long backupSize;
    /** Seconds an online backup waits for the database's backup label. */
    public int backupLabelWaitDuration = 60;
    /** A password encrypts the backup file; the algorithm is named for the archive. */
    public String archivePassword;
    public String archiveEncAlgo;

    @Override
    public String toString() {
        return "BackupDBParams[" + backupFolder + "/" + zipFileName + ", " + backupType + ", " + backupMode + ", "
                + backupContentType + "]";
    }
}
