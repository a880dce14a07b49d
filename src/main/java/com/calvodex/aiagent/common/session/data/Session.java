/*
 * Read-only record of a session: its ID, name, feature ID, status text and creation and update
 * times in milliseconds. The constructor sets every field once, and only Lombok getters expose
 * them.
 */
package com.calvodex.aiagent.common.session.data;

import lombok.Getter;

@Getter
public class Session {

    private long sessionId;
    private String sessionName;
    private long featureId;
    private String status;
    private long createdTimeMs;
    private long updatedTimeMs;

    public Session(long sessionId, String sessionName, long featureId, String status, long createdTimeMs, long updatedTimeMs) {
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.featureId = featureId;
        this.status = status;
        this.createdTimeMs = createdTimeMs;
        this.updatedTimeMs = updatedTimeMs;
    }
}
