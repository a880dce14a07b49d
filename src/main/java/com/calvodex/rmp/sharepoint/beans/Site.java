package com.calvodex.rmp.sharepoint.beans;

import com.calvodex.rmp.sharepoint.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

//Objects of this class represent a SharePoint, OneDrive or Teams site (a row of RMPSPSites).
public class Site {
    public Long siteUvh;
    public String guid;
    public String parentGuid;
    public Long siteCollectionId;
    public boolean isDeleted;
    public String title;
    public String url;
    public String teamGuid;
    private final ReentrantLock operationsLock = new ReentrantLock(true); //fair, so site operations run in arrival order
    /**
     * Guarded by ongoingOperationsLock, since ArrayList is not thread-safe.
     */
    private final List<WorkerThread> ongoingOperations = new ArrayList<>();
    private final Object ongoingOperationsLock = new Object();

    public Site(Long siteUvh, String guid, String parentGuid, Long siteCollectionId, Boolean isDeleted, String title, String url) {
        this.siteUvh = siteUvh;
        this.guid = guid;
        this.parentGuid = parentGuid;
        this.siteCollectionId = siteCollectionId;
        // A null column value counts as not deleted; unboxing null would throw
        // NullPointerException.
        this.isDeleted = isDeleted != null && isDeleted;
        this.title = title;
        this.url = url;
    }

    /**
     * Releases the operations lock when the calling thread holds it; a thread that never took it
     * leaves it as it is.
     */
    public void releaseOperationsLock() {
        // unlock() from a thread that does not hold the lock would throw
        // IllegalMonitorStateException. Reentrant: each lock by the same thread needs its own
        // release.
        if (operationsLock.isHeldByCurrentThread()) {
            operationsLock.unlock();
        }
    }

    public void registerOperation(WorkerThread thread) {
        synchronized (ongoingOperationsLock) {
            ongoingOperations.add(thread);
        }
    }

    public void deleteOperation(WorkerThread thread) {
        synchronized (ongoingOperationsLock) {
            // Removes only the first matching entry.
            ongoingOperations.remove(thread);
        }
    }
}
