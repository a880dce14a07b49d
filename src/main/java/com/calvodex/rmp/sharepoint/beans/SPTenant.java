package com.calvodex.rmp.sharepoint.beans;

import com.calvodex.rmp.sharepoint.WorkerThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

//Objects of this class represent a configured SharePoint account (a row of RMPSPConfiguration) and the operations running on it.
public class SPTenant {
    public long spAccountId;
    /**
     * Not fair; tryLock never waits in any case.
     */
    private final ReentrantLock siteEnumerationLock = new ReentrantLock();
    /**
     * Volatile so a thread other than the registering one sees the latest enumerator, or null.
     */
    private volatile Runnable siteEnumerator;
    private final Map<Long, WorkerThread> backupOperations = new ConcurrentHashMap<>(); //backup job id to its running worker
    private final Map<Long, WorkerThread> restoreOperations = new ConcurrentHashMap<>(); //restore (or download) operation id to its worker

    public SPTenant(long spAccountId) {
        this.spAccountId = spAccountId;
    }

    /**
     * Takes the site enumeration lock when no other enumeration of the account runs; false when
     * one does, without waiting.
     */
    public boolean acquireSiteEnumerationLock() {
        // Returns at once; a caller that gets false must not call work that assumes the lock.
        return siteEnumerationLock.tryLock();
    }

    /**
     * Releases the site enumeration lock when the calling thread holds it.
     */
    public void releaseSiteEnumerationLock() {
        if (siteEnumerationLock.isHeldByCurrentThread()) {
            // Cleared before unlock: clearing after would let a new holder register its enumerator
            // and then lose it to this null.
            siteEnumerator = null;
            siteEnumerationLock.unlock();
        }
    }

    public void registerSiteEnumerator(Runnable siteEnumerator) {
        this.siteEnumerator = siteEnumerator;
    }

    public void registerBackupOperation(long backupJobId, WorkerThread backupWorker) {
        // A second put for the same job id replaces the first worker.
        backupOperations.put(backupJobId, backupWorker);
    }

    public void unRegisterBackupOperation(long backupJobId) {
        backupOperations.remove(backupJobId);
    }

    public void registerDownloadOperation(long downloadOperationId, WorkerThread downloadWorker) {
        restoreOperations.put(downloadOperationId, downloadWorker);
    }

    public void unRegisterDownloadOperation(long downloadOperationId) {
        restoreOperations.remove(downloadOperationId);
    }

    /**
     * The running restore (or download) operation with the id; null when none runs.
     */
    public WorkerThread getRestoreWorker(long restoreId) {
        // Reads the concurrent map without any lock.
        return restoreOperations.get(restoreId);
    }
}
