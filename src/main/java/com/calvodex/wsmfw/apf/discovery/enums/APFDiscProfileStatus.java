/*
 * Lists the lifecycle states of a discovery profile, each with an integer code, and sorts them
 * into waiting, queued, running and completed groups through static lists and instance predicates.
 * A map filled once at class load turns a code back into its constant.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum APFDiscProfileStatus {
    WAITING_FOR_INITIALIZATION(0),
    WAITING_FOR_DEPENDANT_PROFILE_COMPLETION(1),
    ADDED_TO_QUEUE(2),
    SUCCESS(3),
    FAILED(4),
    STARTED(5),
    STOPPED(6),
    DATA_FETCH_STARTED(7),
    PROCESSING_RECEIVED_DATA(8),
    ;

    private final int statusCode;

    private static final Map<Integer, APFDiscProfileStatus> LOOKUP = new HashMap<>();
    static {
        for(APFDiscProfileStatus discProfileStatus : APFDiscProfileStatus.values()) {
            LOOKUP.put(discProfileStatus.getStatusCode(), discProfileStatus);
        }
    }

    private APFDiscProfileStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Codes 0 through 8 resolve; any other value throws APFDiscException instead of returning
     * null.
     */
    public static APFDiscProfileStatus getStatus(int statusCode) throws APFDiscException {
        if(!LOOKUP.containsKey(statusCode)) {
            throw new APFDiscException("Invalid status code provided to get APFDiscProfileStatus");
        }
        return LOOKUP.get(statusCode);
    }

    /**
     * Arrays.asList builds a new fixed-size list on each call, so callers cannot add to it; it
     * holds the same members that isCompleted accepts.
     */
    public static List<APFDiscProfileStatus> getCompletedStatus() {
        return Arrays.asList(SUCCESS, FAILED, STOPPED);
    }

    public static List<APFDiscProfileStatus> getRunningStatus() {
        return Arrays.asList(STARTED, DATA_FETCH_STARTED, PROCESSING_RECEIVED_DATA);
    }

    public boolean isStopped() {
        return this.equals(STOPPED);
    }

    public boolean isFailed() {
        return this.equals(FAILED);
    }

    public boolean isSuccess() {
        return this.equals(SUCCESS);
    }

    public boolean isCompleted() {
        return this.equals(FAILED) || this.equals(STOPPED) || this.equals(SUCCESS);
    }

    /**
     * Matches exactly the three members of getRunningStatus; ADDED_TO_QUEUE and the two waiting
     * states are neither running nor completed.
     */
    public boolean isRunning() {
        return this.equals(STARTED) || this.equals(DATA_FETCH_STARTED) || this.equals(PROCESSING_RECEIVED_DATA);
    }

    public boolean isWaiting() {
        return this.equals(WAITING_FOR_INITIALIZATION);
    }

    public boolean isWaitingForDependantProfileCompletion() {
        return this.equals(WAITING_FOR_DEPENDANT_PROFILE_COMPLETION);
    }

    public boolean isQueued() {
        return this.equals(ADDED_TO_QUEUE);
    }
}
