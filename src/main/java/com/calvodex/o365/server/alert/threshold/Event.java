/*
 * Holds one row's unique id and its creation time in epoch milliseconds; neither changes after
 * construction.
 */
package com.calvodex.o365.server.alert.threshold;

class Event {

    private Long creationTime;
    private String uniqueId;

    Event(String uniqueId, long creationTime) {
        this.creationTime = creationTime;
        this.uniqueId = uniqueId;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public Object getUniqueId() {
        return uniqueId;
    }
}
