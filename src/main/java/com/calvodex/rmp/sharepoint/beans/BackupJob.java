package com.calvodex.rmp.sharepoint.beans;

import com.calvodex.rmp.sharepoint.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

//Objects of this class represent a SharePoint backup job (a row of RMPSPBackupJobs).
public class BackupJob {
    public long backupJobId;
    /**
     * Fair, so waiting runs get the lock in the order they asked for it; lock() in
     * acquireBackupJobLock waits with no timeout.
     */
    private final ReentrantLock backupJobLock = new ReentrantLock(true); //one run of the job at a time, in arrival order
    /**
     * Guarded by ongoingOperationsLock; an ArrayList is not safe for concurrent add and remove.
     */
    private final List<WorkerThread> ongoingOperations = new ArrayList<>();
    private final Object ongoingOperationsLock = new Object();

    public BackupJob(long backupJobId) {
        this.backupJobId = backupJobId;
    }

    /**
     * Blocks until no other run of the job holds the lock; always returns true.
     */
    public boolean acquireBackupJobLock() {
        backupJobLock.lock();
        return true;
    }

    /**
     * Releases the job lock when the calling thread holds it.
     */
    public void releaseBackupJobLock() {
        // Unlocking from a thread that does not hold the lock would throw
        // IllegalMonitorStateException, so a release on a path that never acquired is harmless.
        // The lock is reentrant: n acquires by one thread need n releases.
        if (backupJobLock.isHeldByCurrentThread()) {
            backupJobLock.unlock();
        }
    }

    /**
     * Operations (for example downloads) that read the job's backups while they run.
     */
    public void registerOperation(WorkerThread thread) {
        synchronized (ongoingOperationsLock) {
            ongoingOperations.add(thread);
        }
    }

    public void unRegisterOperation(WorkerThread thread) {
        synchronized (ongoingOperationsLock) {
            // Removes one matching entry; a worker registered twice stays listed until
            // unregistered twice.
            ongoingOperations.remove(thread);
        }
    }
}
