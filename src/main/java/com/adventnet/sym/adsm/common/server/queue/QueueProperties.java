package com.adventnet.sym.adsm.common.server.queue;

/**
 * What a sync registration tells its queue: the object type synced, the domain, whether it is a
 * full sync (objects not seen are then marked deleted) and the method ("usn" for a sync of the
 * changes since the last update sequence number, else a full read).
 */
public class QueueProperties {

    private String syncType = null;
    private String domainName = null;
    private boolean fullSync = false;
    /**
     * With the default "full", isUSNSync stays false until setMethod("usn"). Case is ignored, and
     * a null method counts as not "usn".
     */
    private String method = "full";

    public String getSyncType() {
        return this.syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public boolean isFullSync() {
        return this.fullSync;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isUSNSync() {
        return "usn".equalsIgnoreCase(this.method);
    }

    @Override
    public String toString() {
        return "QueueProperties[syncType=" + this.syncType + ", domainName=" + this.domainName + ", fullSync=" + this.fullSync + ", method=" + this.method + "]";
    }
}
