package com.calvodex.rmp.sharepoint.beans.manager;

import com.calvodex.rmp.sharepoint.beans.BackupJob;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One {@link BackupJob} per SharePoint backup job, shared by every operation of the server.
 */
public class BackupJobManager {

    private static final BackupJobManager COLLECTION_MANAGER = new BackupJobManager();

    private final ConcurrentHashMap<Long, BackupJob> backupJobs = new ConcurrentHashMap<>();

    private BackupJobManager() {
    }

    public static BackupJobManager getCollectionManager() {
        return COLLECTION_MANAGER;
    }

    public BackupJob getBackupObject(long backupJobId) {
        // Atomic, so concurrent callers for one id all get the same BackupJob and so share its
        // lock. Entries are never removed.
        return backupJobs.computeIfAbsent(backupJobId, BackupJob::new);
    }
}
