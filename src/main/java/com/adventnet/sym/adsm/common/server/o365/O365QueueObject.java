package com.adventnet.sym.adsm.common.server.o365;

import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;

/**
 * A request for a PowerShell session of one type for a tenant credential, served by
 * O365QueueHandler. The requester waits until it is completed and then reads the session, which is
 * null when none could be had for the credential.
 */
public class O365QueueObject {

    private final O365CredentialProvider.O365Credential credential;

    private final boolean isAllowedToCreate;

    private final O365SessionHandler.SessionType sessionType;

    /**
     * Both fields are volatile because the queue thread writes them and the requester thread reads
     * them.
     */
    private volatile O365SessionHandler.SessionInfo sessionInfo = null;

    private volatile boolean isCompleted = false;

    public O365QueueObject(O365CredentialProvider.O365Credential credential, boolean isAllowedToCreate, O365SessionHandler.SessionType sessionType) {
        this.credential = credential;
        this.isAllowedToCreate = isAllowedToCreate;
        this.sessionType = sessionType;
    }

    public O365CredentialProvider.O365Credential getCredential() {
        return credential;
    }

    /** Whether a new session may be opened when no existing one is free. */
    public boolean isAllowedToCreate() {
        return isAllowedToCreate;
    }

    public O365SessionHandler.SessionType getSessionType() {
        return sessionType;
    }

    public O365SessionHandler.SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public boolean getIsCompleted() {
        return isCompleted;
    }

    /** Hands the session (null when there is none) to the requester and ends its wait. */
    void complete(O365SessionHandler.SessionInfo sessionInfo) {
        // The session is written before the flag. A requester that sees isCompleted true therefore
        // also sees the session.
        this.sessionInfo = sessionInfo;
        this.isCompleted = true;
    }
}
