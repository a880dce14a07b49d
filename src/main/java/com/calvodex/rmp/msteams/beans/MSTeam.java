/*
 * Holds a team's identity, either a site id or a title and GUID, together with per-team
 * coordination state. A fair reentrant lock makes site operations on the team wait their turn in
 * arrival order. A list of worker threads is registered against the team and guarded by its own
 * monitor.
 */
package com.calvodex.rmp.msteams.beans;

import com.calvodex.rmp.sharepoint.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

//Objects of this class can be used to represent a MS Teams.
public class MSTeam {
    public String teamGuid;
    public String teamTitle;
    public Long siteId;
    private ReentrantLock operationsLock; //to queue up all site operations
    private List<WorkerThread> ongoingOperations = new ArrayList<>();
    private final Object ongoingOperationsLock = new Object();

    public MSTeam(long siteId) {
        this.siteId = siteId;
        // Only this constructor creates the lock, so the lock methods work only on teams built
        // from a site id.
        operationsLock = new ReentrantLock(true); //with fair params to maintain fifo order
    }

    public MSTeam(String teamTitle, String teamGuid) {
        this.teamTitle = teamTitle;
        this.teamGuid = teamGuid;
    }

    /**
     * Blocks until the lock is free and always returns true. The same thread must later call
     * releaseOperationsLock, since ReentrantLock.unlock throws IllegalMonitorStateException for a
     * non-owner.
     */
    public boolean acquireOperationsLock() {
        operationsLock.lock();
        return true;
    }

    public void releaseOperationsLock() {
        operationsLock.unlock();
    }

    /**
     * True while any thread, the caller included, holds the lock.
     */
    public boolean isAnyOperationRunning() {
        return operationsLock.isLocked();
    }

    /**
     * ArrayList is not thread-safe, so it is touched only inside ongoingOperationsLock.
     */
    public void registerOperation(WorkerThread thread) {
        synchronized (ongoingOperationsLock) {
            ongoingOperations.add(thread);
        }
    }

    public void deleteOperation(WorkerThread thread) {
        synchronized (ongoingOperationsLock) {
            // remove drops only the first equal entry, so a thread registered twice needs two
            // deletions.
            ongoingOperations.remove(thread);
        }
    }
}
