/*
 * Base for entries of the native execution queue. Each entry names a module, the credential it
 * runs with, the session types it needs and a priority. The priority is either given or drawn from
 * a shared static counter. proceedExecution compares the module's session limit with the
 * credential's free and maximum slot counts for the first required session type.
 * addAgainIfPossible assigns a fresh counter priority and puts the entry back on the queue.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.jobs.Job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Queue entries run in order of lower priority value first, and by latest added time when
 * priorities are equal.
 */
public abstract class QueueObject implements QueueListener, Comparable<QueueObject> {
    public static final int RUNNING = 0, WAITING = 1, STOPPING = 2;
    /**
     * Shared by all entries and starting at 3, so the first entry without max priority gets 4. It
     * is read and incremented without locking.
     */
    static int priorityItr = 3;
    protected O365CredentialProvider.O365Credential credential;
    private final long addedTime = System.currentTimeMillis();
    public O365SessionHandler.SessionType[] requiredSessions;
    public O365SessionHandler.SessionInfo sessionInfo;
    public List<O365SessionHandler.SessionInfo> sessionInfos = new ArrayList<>();
    public Thread executingThread;
    public int runningStatus;
    int priority;
    boolean isAllowedToCreate = true;
    boolean canUseSecondCred = false;
    int sessionLimit =-1;
    protected String module;
    private Job job = null;

    public QueueObject(String module, boolean isMaxPriority, O365CredentialProvider.O365Credential credential, O365SessionHandler.SessionType... requiredSessions) {
        this(module, isMaxPriority ,credential, 3, requiredSessions);
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public boolean holdReportGeneration() {
        return false;
    }

    public QueueObject(String module, boolean isMaxPriority, O365CredentialProvider.O365Credential credential,int priority, O365SessionHandler.SessionType... requiredSessions) {
        if(isMaxPriority) {
            this.priority = priority;
        }else{
            // Each entry without max priority takes the next counter value. Because lower values
            // sort first, older entries of this kind run ahead of newer ones.
            priorityItr++;
            this.priority = priorityItr;
        }
        this.requiredSessions = requiredSessions;
        this.credential = credential;
        this.runningStatus = WAITING;
        this.module = module;
        // The limit is resolved once, from the credential's isSecond flag. A null credential uses
        // the plain module name.
        if(credential != null && credential.isSecond()) {
            setSessionLimit(PSNativeHandler.getSessionLimit(module + "2"));
        } else {
            setSessionLimit(PSNativeHandler.getSessionLimit(module));
        }
    }
    public boolean proceedExecution(O365CredentialProvider.O365Credential credential) {
        int availableFreeSessions = -1;
        int moduleLimit = -1;
        int maxSessionCount = 0;
        if(requiredSessions.length>0) {
            O365SessionHandler.SessionType sessionType = requiredSessions[0];
            availableFreeSessions = credential.getFreeSessionCount(sessionType);
            maxSessionCount = credential.getMaxSessionCount(sessionType);
            // Looked up again for the credential passed in, not for this.credential, so the stored
            // sessionLimit field is not used here.
            int sessionLimit = -1;
            if(credential.isSecond()) {
                sessionLimit = PSNativeHandler.getSessionLimit(module + "2");
            }else{
                sessionLimit = PSNativeHandler.getSessionLimit(module);
            }
            // A limit outside the range -1 to maxSessionCount counts as -1, meaning no limit.
            // Example: with 3 slots, a limit of 5 becomes -1.
            moduleLimit = (sessionLimit >= -1 && sessionLimit <= maxSessionCount ) ? sessionLimit : -1;
        }
        // Example with max 3 and limit 2: with 2 free, 3 - 2 = 1 < 2, so it proceeds. With 1 free,
        // it falls to the last test, which passes with the base running count of 0. With 0 free,
        // it stops. A limit of 0 always stops, since the free count never exceeds the maximum.
        boolean proceed = moduleLimit == -1
                || availableFreeSessions == -1
                || (maxSessionCount-moduleLimit) < availableFreeSessions
                || (availableFreeSessions > 0 && getRunningCount() < moduleLimit) ;
        return proceed;
    }

    /**
     * Always 0 in this class, so an override decides how the last test in proceedExecution
     * behaves.
     */
    public int getRunningCount() {
            return 0;
    }

    boolean addAgainIfPossible() {
        // If priorityItr + 1 overflows past Integer.MAX_VALUE it wraps negative, and Math.max
        // resets both values to 0.
        priority = priorityItr = Math.max(0,priorityItr+1);
        NativeExecutionQueue.getInstance().addToQueue(this);
        return true;
    }

    @Override
    public int compareTo(QueueObject o) {
        // Negative when this priority is larger, so in ascending order larger priority values come
        // first. Example: priorities 5 and 4 sort as 5, then 4. Equal priorities put the earlier
        // addedTime first.
        if (this.priority != o.priority) {
            return Integer.compare(o.priority, this.priority);
        } else {
            return Long.compare(addedTime, o.addedTime);
        }
    }

    public long getAddedTime() {
        return addedTime;
    }

    public void setSessionLimit(int limit) {
        this.sessionLimit = limit;
    }
    public int getSessionLimit(){
        return this.sessionLimit;
    }

    public boolean canUseSecondCred() {
        return canUseSecondCred;
    }

    public void setCanUseSecondCred(boolean canUseSecondCred) {
        this.canUseSecondCred = canUseSecondCred;
    }

    @Override
    public String toString() {
        return "QueueObject{" +
                "priority=" + priority +
                ", requiredSessions=" + Arrays.toString(requiredSessions) +
                ", isAllowedToCreate=" + isAllowedToCreate +
                ", sessionInfo=" + sessionInfo +
                ", runningStatus=" + runningStatus +
                ", addedTime=" + addedTime +
                ", canUseSecondCred=" + canUseSecondCred +
                '}';
    }
}
