/*
 * Gives each overall discovery status an integer code and a message key string, resolves codes
 * back to constants through a map filled at class load, and groups the states into running and
 * completed sets, both as lists and as predicates.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum APFDiscoveryStatus {
    QUEUED(0, "apf.discovery.status.queued"),
    RUNNING(1, "apf.discovery.status.running"),
    FAILED(2, "appfw.universal-directory.sync-status.failed"),
    SUCCESS(3, "appfw.universal-directory.sync-status.completed"),
    STOPPED(4, "appfw.universal-directory.sync-status.stopped"),
    PARTIALLY_SUCCESS(5, "appfw.universal-directory.sync-status.partially.completed"),
    ;

    private final int statusCode;
    private final String remark;

    private static final Map<Integer, APFDiscoveryStatus> LOOKUP = new HashMap<>();
    static {
        for(APFDiscoveryStatus discoveryStatus : APFDiscoveryStatus.values()) {
            LOOKUP.put(discoveryStatus.getStatusCode(), discoveryStatus);
        }
    }

    APFDiscoveryStatus(int statusCode, String remark) {
        this.statusCode = statusCode;
        this.remark = remark;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Codes 0 to 5 resolve; any other value throws APFDiscException.
     */
    public static APFDiscoveryStatus getStatus(int statusCode) throws APFDiscException {
        if(!LOOKUP.containsKey(statusCode)) {
            throw new APFDiscException("Invalid status code provided to get APFDiscoveryStatus");
        }
        return LOOKUP.get(statusCode);
    }

    /**
     * QUEUED counts as running here and in isRunning, so a queued discovery is never treated as
     * completed.
     */
    public static List<APFDiscoveryStatus> getRunningStatus() {
        return Arrays.asList(QUEUED, RUNNING);
    }

    public static List<APFDiscoveryStatus> getCompleteStatus() {
        return Arrays.asList(FAILED, SUCCESS, STOPPED);
    }

    public boolean isRunning() {
        return this.equals(QUEUED) || this.equals(RUNNING);
    }

    /**
     * Counts PARTIALLY_SUCCESS as completed, while getCompleteStatus lists only FAILED, SUCCESS
     * and STOPPED; for code 5 the two checks give different answers, so code using one must not
     * assume the other agrees.
     */
    public boolean isCompleted() {
        return this.equals(SUCCESS) || this.equals(FAILED) || this.equals(STOPPED) || this.equals(PARTIALLY_SUCCESS);
    }

    public boolean isStopped() {
        return this.equals(STOPPED);
    }
}
