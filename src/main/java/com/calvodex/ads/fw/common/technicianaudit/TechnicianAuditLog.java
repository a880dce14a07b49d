package com.calvodex.ads.fw.common.technicianaudit;

/**
 * One entry of the technician audit: the module, operation and action a technician performed,
 * its status and message, the values before and after (JSON text), when it happened and how long
 * it took (ms).
 */
public class TechnicianAuditLog {

    private final String module;
    private final String operation;
    private final String action;
    /**
     * Set once, when the entry is made; no setter changes it.
     */
    private final long time;
    /**
     * Status, message and the values can be set after construction.
     */
    private String status;
    private String message;
    private String oldValue;
    private String newValue;
    /**
     * Stays 0 until setProcessTime is called.
     */
    private long processTime;

    public TechnicianAuditLog(String module, String operation, String action) {
        // No old or new value: both stay null until set.
        this(module, operation, action, null, null);
    }

    public TechnicianAuditLog(String module, String operation, String action, String oldValue, String newValue) {
        this.module = module;
        this.operation = operation;
        this.action = action;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.time = System.currentTimeMillis();
    }

    public String getModule() {
        return module;
    }

    public String getOperation() {
        return operation;
    }

    public String getAction() {
        return action;
    }

    /** When the entry was made, in epoch milliseconds. */
    public long getTime() {
        return time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public long getProcessTime() {
        return processTime;
    }

    public void setProcessTime(long processTime) {
        this.processTime = processTime;
    }
}
