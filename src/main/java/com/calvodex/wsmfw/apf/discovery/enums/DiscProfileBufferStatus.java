/*
 * Tracks a discovery profile buffer through three coded stages and converts stored codes back into
 * constants, throwing APFException for unknown ones.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Map;

public enum DiscProfileBufferStatus {
    WAITING_FOR_DISC_COMPLETION(0),
    YET_TO_REMOVE_BUFFER(1),
    BUFFER_REMOVED(2);

    /**
     * Holds the numeric code despite its name; the no-argument getDiscProfileBufferStatus()
     * returns it.
     */
    private final int profileSyncStatus;
    private static final Map<Integer, DiscProfileBufferStatus> LOOKUP = new HashMap<>();


    static {
        for(DiscProfileBufferStatus discProfileBufferStatus : DiscProfileBufferStatus.values()){
            LOOKUP.put(discProfileBufferStatus.getDiscProfileBufferStatus(), discProfileBufferStatus);
        }
    }

    DiscProfileBufferStatus(int status){
        this.profileSyncStatus = status;

    }

    public int getDiscProfileBufferStatus() {
        return profileSyncStatus;
    }

    /**
     * A single map get followed by a null check stands in for containsKey; code 3, for example, is
     * absent, so it throws with the code in the message.
     */
    public static DiscProfileBufferStatus getDiscProfileBufferStatus(int profileSyncStatus) throws APFException {
        DiscProfileBufferStatus discProfileBufferStatus = LOOKUP.get(profileSyncStatus);

        if(discProfileBufferStatus == null) {
            throw new APFException("Invalid Discovery profile buffer status code :: " + profileSyncStatus);
        }

        return discProfileBufferStatus;
    }
}
