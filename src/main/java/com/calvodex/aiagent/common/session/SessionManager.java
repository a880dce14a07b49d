/*
 * Static factory for SessionAdapter. Every path ends in a new DBSessionImpl, because the
 * storage-type switch has only a default branch.
 */
package com.calvodex.aiagent.common.session;

import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.session.constants.StorageType;
import com.calvodex.aiagent.common.session.dao.SessionDAO;
import com.calvodex.aiagent.common.session.impl.DBSessionImpl;

public class SessionManager {
    public static SessionAdapter get() {
        return new DBSessionImpl();
    }

    public static SessionAdapter get(StorageType storageType) {
        switch (storageType){
            default:
            return new DBSessionImpl();
        }
    }

    public static SessionAdapter get(long sessionId) throws AIAgentException {
        // Fails with an AIAgentException if the id has no session row or its stored type cannot be
        // read.
        StorageType type = SessionDAO.getStorageTypeForSession(sessionId);
        return get(type);
    }

    private SessionManager(){

    }
}
