/*
 * Runs one worker thread that takes work items from a shared static priority queue and acquires
 * the PowerShell sessions each item lists in requiredSessions. When all sessions are acquired, it
 * hands them over through onSessionPrepared; otherwise it releases any partial sessions, waits,
 * and lets the item requeue itself. Callers get the worker from getInstance and submit through
 * addToQueue, which starts the thread on first use. Once run finds the queue empty, it marks the
 * worker drained and exits, after which getInstance and addToQueue move to a fresh thread.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeExecutionQueue extends Thread {
    private static volatile NativeExecutionQueue nativeExecutionQueue = null;
    /**
     * Reversing compareTo makes the item that compares greatest come out of poll first. The 11 is
     * only the initial capacity.
     */
    private static PriorityBlockingQueue<QueueObject> priorityQueue = new PriorityBlockingQueue<QueueObject>(11, new Comparator<QueueObject>() {
        @Override
        public int compare(QueueObject o1, QueueObject o2) {
            return o2.compareTo(o1); //Reverse order
        }
    });

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Written by hasMoreWork and read by addToQueue, both under this worker's monitor. An add
     * therefore either lands before the emptiness check or is redirected to a new worker.
     */
    private volatile boolean drained = false;

    public static synchronized NativeExecutionQueue getInstance() {
        // A Thread can be started only once, so a terminated or drained worker is replaced by a
        // fresh instance instead of being restarted.
        if (nativeExecutionQueue == null || nativeExecutionQueue.drained || nativeExecutionQueue.getState() == Thread.State.TERMINATED) {
            nativeExecutionQueue = new NativeExecutionQueue();
        }
        return nativeExecutionQueue;
    }

    public static String getQueueInfo() {
        return priorityQueue.toString();
    }

    public synchronized QueueObject addToQueue(QueueObject queueObject) {
        if (drained) {
            // A drained worker will not poll again, so the item goes to the replacement from
            // getInstance, which starts itself.
            return getInstance().addToQueue(queueObject);
        }
        priorityQueue.add(queueObject);
        // Only the first add starts the thread; later adds just enqueue for the running loop.
        if (getState() == Thread.State.NEW) {
            this.start();
        }
        return queueObject;
    }

    public boolean removeFromQueue(QueueObject queueObject) {
        // Sessions are released only when no thread is executing the item; an executing item keeps
        // its sessions and is just removed from the queue.
        if(queueObject.executingThread == null) {
            if(queueObject.sessionInfo != null) {
                queueObject.sessionInfo.releaseSession();
            }
            for (O365SessionHandler.SessionInfo sessionInfo : queueObject.sessionInfos) {
                sessionInfo.releaseSession();
            }
        }
        return priorityQueue.remove(queueObject);
    }

    @Override
    public void run() {
        while (hasMoreWork()) {
            QueueObject queueObject = priorityQueue.poll();
            try {
                boolean holdGeneration = queueObject.holdReportGeneration();
                // With no required sessions, the loop below still runs once and acquires using the
                // empty array itself.
                boolean localGeneration = queueObject.requiredSessions.length == 0;
                // Duplicate types mark a multi-session collection; for example, [A, A, B] has 2
                // distinct out of 3, so the acquired sessions stay separate instead of being
                // merged.
                boolean isMultiSessionCollection = Arrays.stream(queueObject.requiredSessions).distinct().count() != queueObject.requiredSessions.length;
                Job job = queueObject.getJob();
                // An item whose job has already failed is reported as failed without acquiring
                // anything.
                if(job != null && job.isHasError()) {
                    queueObject.onFailed(new IllegalStateException(queueObject.getJob().getMessage()));
                    continue;
                }

                int i = 0;
                // Each pass acquires one session type. The do-while guarantees one pass even when
                // requiredSessions is empty.
                do {
                    O365SessionHandler.SessionInfo sessionInfo = null;
                    O365SessionHandler.SessionType sessionType = null;
                    if(!localGeneration) {
                        sessionType = queueObject.requiredSessions[i];
                    }

                    //For Secondary Creds
                    if ((job == null || job.canResume()) && queueObject.credential != null && queueObject.credential.isSecond() && !holdGeneration && queueObject.proceedExecution(queueObject.credential)) {
                        O365CredentialProvider.O365Credential primaryCred = Office365Handler.getCredential(Long.parseLong(queueObject.credential.getCreds().get("O365_ACCOUNT_ID").toString()));
                        if (queueObject.proceedExecution(primaryCred)) {
                            O365SessionHandler.SessionInfo sessionInfo1;
                            if(localGeneration) {
                                sessionInfo1 = PSNativeHandler.acquireSessions(primaryCred, queueObject.isAllowedToCreate, queueObject.requiredSessions);
                            }
                            else {
                                sessionInfo1 = PSNativeHandler.acquireSessions(primaryCred, queueObject.isAllowedToCreate, new O365SessionHandler.SessionType[]{sessionType});
                            }
                            if (sessionInfo1 != null) {
                                // Switching the item's credential means later passes and the
                                // merged SessionInfo below use the primary account.
                                queueObject.credential = primaryCred;
                                sessionInfo = sessionInfo1;
                            }
                        } else {
                            logger.fine("Primary sessions occupied..");
                        }
                    }

                    // Falls back to the item's current credential when the primary path was
                    // skipped or yielded nothing.
                    if (sessionInfo == null) {
                        if ((job == null || job.canResume()) && !holdGeneration && queueObject.proceedExecution(queueObject.credential)) {
                            if(localGeneration) {
                                sessionInfo = PSNativeHandler.acquireSessions(queueObject.credential, queueObject.isAllowedToCreate, queueObject.requiredSessions);
                            }
                            else {
                                sessionInfo = PSNativeHandler.acquireSessions(queueObject.credential, queueObject.isAllowedToCreate, new O365SessionHandler.SessionType[]{sessionType});
                            }
                        } else {
                            if (queueObject.holdReportGeneration()) {
                                logger.log(Level.FINEST, "Archiving is in progress, or some other reports are using the base table");
                            }
                        }
                    }

                    // One failed acquisition stops the loop; sessions already gathered stay in
                    // sessionInfos for release below.
                    if (sessionInfo == null) {
                        break;
                    }
                    queueObject.sessionInfos.add(sessionInfo);
                    i++;
                }while (i < queueObject.requiredSessions.length);

                // Success requires one session per required type, or one session for local
                // generation (0 required, 1 acquired).
                if (queueObject.sessionInfos.size() > 0 && queueObject.sessionInfos.size() >= queueObject.requiredSessions.length) {

                    if(queueObject.requiredSessions.length < 2) {
                        // Moves the only session into sessionInfo, leaving sessionInfos empty.
                        queueObject.sessionInfo = queueObject.sessionInfos.remove(0);
                    }
                    else {
                        if(!isMultiSessionCollection) {
                            // Distinct types are merged into one SessionInfo holding every
                            // acquired session id. Multi-session collections leave sessionInfo
                            // null and work from sessionInfos.
                            queueObject.sessionInfo = new O365SessionHandler.SessionInfo(queueObject.credential);
                            for(O365SessionHandler.SessionInfo each : queueObject.sessionInfos) {
                                for(Map.Entry<O365SessionHandler.SessionType, Long> session : each.acquiredSessions.entrySet()) {
                                    queueObject.sessionInfo.addSessionId(session.getKey(), session.getValue());
                                }
                            }
                        }
                    }

                    try {
                        queueObject.onSessionPrepared();
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(),e);
                        if(queueObject.sessionInfo != null) {
                            queueObject.sessionInfo.releaseSession();
                        }
                        for (O365SessionHandler.SessionInfo session : queueObject.sessionInfos) {
                            session.releaseSession();
                        }
                        queueObject.onFailed(e);
                    }
                } else {
                    if (queueObject.sessionInfo != null) {
                        queueObject.sessionInfo.releaseSession();
                    }
                    // Removing while releasing empties the list, so a retry starts from no
                    // sessions.
                    Iterator<O365SessionHandler.SessionInfo> itr = queueObject.sessionInfos.iterator();
                    while(itr.hasNext()) {
                        O365SessionHandler.SessionInfo session = itr.next();
                        session.releaseSession();
                        itr.remove();
                    }

                    //Wait longer before requeueing when several sessions are needed
                    if(queueObject.requiredSessions.length > 1) {
                        SchedulerUtil.safeSleep(2000);
                    }
                    else {
                        SchedulerUtil.safeSleep(200);
                    }
                    // The item decides whether it goes back on the queue.
                    queueObject.addAgainIfPossible();
                }
            } catch (NativeException e) {
                // A NativeException from acquisition or the item's callbacks fails only this item;
                // the loop continues with the next one.
                queueObject.onFailed(e);
            }
        }
    }

    /**
     * Synchronized with addToQueue so that setting drained and adding an item cannot interleave on
     * this worker.
     */
    private synchronized boolean hasMoreWork() {
        if (priorityQueue.isEmpty()) {
            drained = true;
            return false;
        }
        return true;
    }
}
