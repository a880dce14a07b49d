// Stand-in for the host's persistence layer: takes backups of the database.
package com.adventnet.db.adapter;

import java.util.List;

public interface BackupHandler {

    BackupResult doBackup(BackupDBParams params) throws BackupRestoreException;

    /** Deletes the work files a backup left. */
    void doCleanup(List<String> filesToBeCleaned);
}
