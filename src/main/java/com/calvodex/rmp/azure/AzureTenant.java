package com.calvodex.rmp.azure;

import com.calvodex.rmp.azure.backup.BackupWorker;
import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.Semaphore;

/**
 * An Azure tenant as its operations share it: one operation of any kind at a time (the all
 * operation lock), one backup at a time (the backup operation lock), and the backup now running.
 * The locks are not bound to a thread; whoever acquired one releases it.
 */
public class AzureTenant {

    private final long tenantId;
    /**
     * Fair, so waiting operations get the lock in the order they asked for it.
     */
    private final Semaphore allOperationLock = new Semaphore(1, true);
    private final Semaphore backupOperationLock = new Semaphore(1, true);
    private volatile BackupWorker backupWorker;

    AzureTenant(long tenantId) {
        this.tenantId = tenantId;
    }

    /** Waits until no other operation of the tenant runs; false when the wait is interrupted. */
    public boolean acquireAllOperationLock() {
        // Returns false with the thread's interrupt flag set again, and the lock not held; the
        // caller must not release it then.
        return acquire(allOperationLock, "all operation");
    }

    public void releaseAllOperationLock() {
        allOperationLock.release();
    }

    /** Waits until no other backup of the tenant runs; false when the wait is interrupted. */
    public boolean acquireBackupOperationLock() {
        return acquire(backupOperationLock, "backup operation");
    }

    public void releaseBackupOperationLock() {
        backupOperationLock.release();
    }

    public void registerBackupWorker(BackupWorker backupWorker) {
        // Volatile, so a thread other than the registering one sees the worker now running, or
        // null once it is unregistered.
        this.backupWorker = backupWorker;
    }

    public void unRegisterBackupWorker() {
        this.backupWorker = null;
    }

    private boolean acquire(Semaphore lock, String lockName) {
        try {
            lock.acquire();
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt status that catching the exception cleared, so the caller's
            // thread still sees it.
            Thread.currentThread().interrupt();
            LogWriter.azure.info("Interrupted while waiting for the " + lockName + " lock of tenant " + tenantId);
            return false;
        }
    }
}
