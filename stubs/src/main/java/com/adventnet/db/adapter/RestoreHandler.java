// Stand-in for the host's persistence layer: restores the database from a backup.
package com.adventnet.db.adapter;

public interface RestoreHandler {

    RestoreResult restoreBackup(String backupZipFileName) throws BackupRestoreException;

    /** For a backup encrypted with a password. */
    RestoreResult restoreBackup(String backupZipFileName, String password) throws BackupRestoreException;
}
