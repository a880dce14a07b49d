package com.calvodex.o365.server.powershell;

import java.util.EnumMap;
import java.util.Map;

/**
 * The PowerShell session kinds and the sessions one execution holds. The session slots themselves
 * live in each O365Credential; an ID is the credential's offset plus the slot index.
 */
public class O365SessionHandler {

    /**
     * Multiplier of the account ID in the session IDs of a pooled credential. It has to stay above
     * the number of slots of any session type, so that ID % CONST_MULTIPLIER gives the slot back.
     */
    public static final long CONST_MULTIPLIER = 1000L;

    /**
     * The constant names are handed to the native library as module names in stopOperations and
     * removeRunSpaceCache, so renaming one changes what it receives.
     */
    public enum SessionType {
        EXCHANGE,
        MSOL,
        AZURE,
        SKYPE,
        TEAMS,
        RESTAPI
    }

    /** The sessions acquired for one credential, at most one per session type. */
    public static class SessionInfo {
        public final O365CredentialProvider.O365Credential credential;
        /**
         * One id per type: adding a type again replaces the earlier id, and releaseSession gives
         * back only the id held.
         */
        public final Map<SessionType, Long> acquiredSessions = new EnumMap<>(SessionType.class);

        public SessionInfo(O365CredentialProvider.O365Credential credential) {
            this.credential = credential;
        }

        public synchronized void addSessionId(SessionType sessionType, Long sessionId) {
            acquiredSessions.put(sessionType, sessionId);
        }

        public synchronized boolean hasSession(SessionType sessionType) {
            return acquiredSessions.containsKey(sessionType);
        }

        public synchronized Long getSessionId(SessionType sessionType) {
            return acquiredSessions.get(sessionType);
        }

        /** Gives every held slot back to the credential; a second call releases nothing. */
        public synchronized void releaseSession() {
            for (Map.Entry<SessionType, Long> session : acquiredSessions.entrySet()) {
                credential.releaseSession(session.getKey(), session.getValue());
            }
            // Cleared afterwards, so getSessionId returns null and hasSession returns false after
            // a release.
            acquiredSessions.clear();
        }

        @Override
        public synchronized String toString() {
            // Prints the held slots, for example SessionInfo{EXCHANGE=3002, MSOL=3001}.
            return "SessionInfo" + acquiredSessions;
        }
    }
}
