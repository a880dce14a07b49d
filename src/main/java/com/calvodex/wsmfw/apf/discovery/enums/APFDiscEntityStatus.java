/*
 * Gives each discovery entity status a status code and a separate priority, turns codes back into
 * constants through a map filled at class load, and offers predicates that group the states.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.HashMap;
import java.util.Map;

public enum APFDiscEntityStatus {
    /**
     * RUNNING carries priority 4, the largest value; every other constant's priority equals its
     * own status code.
     */
    RUNNING(0, 4),
    SUCCESS(1, 1),
    FAILED(2, 2),
    STOPPED(3, 3),
    ;

    private final int statusCode;
    private final int priority;

    private static final Map<Integer, APFDiscEntityStatus> LOOKUP = new HashMap<>();
    static {
        for(APFDiscEntityStatus discEntityStatus : APFDiscEntityStatus.values()) {
            LOOKUP.put(discEntityStatus.getStatusCode(), discEntityStatus);
        }
    }

    APFDiscEntityStatus(int statusCode, int priority) {
        this.statusCode = statusCode;
        this.priority = priority;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Codes 0 to 3 resolve; any other value throws APFDiscException.
     */
    public static APFDiscEntityStatus getStatus(int statusCode) throws APFDiscException {
        if(!LOOKUP.containsKey(statusCode)) {
            throw new APFDiscException("Invalid status code provided to get APFDiscDataFetchStatus");
        }
        return LOOKUP.get(statusCode);
    }

    public boolean isFailed() {
        return this.equals(APFDiscEntityStatus.FAILED);
    }

    public boolean isRunning() {
        return this.equals(APFDiscEntityStatus.RUNNING);
    }

    public boolean isSuccess() {
        return this.equals(APFDiscEntityStatus.SUCCESS);
    }

    public boolean isStopped() {
        return this.equals(APFDiscEntityStatus.STOPPED);
    }

    /**
     * Every constant except RUNNING counts as completed, so for these four values isCompleted is
     * the same as !isRunning().
     */
    public boolean isCompleted() {
        return this.isStopped() || this.isSuccess() || this.isFailed();
    }
}
