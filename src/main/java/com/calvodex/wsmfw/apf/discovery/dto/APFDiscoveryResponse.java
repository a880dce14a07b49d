package com.calvodex.wsmfw.apf.discovery.dto;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscEntityStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;

import java.util.Map;

/**
 * DTO class for returning the execution response of a discovery process to the caller method.
 */
public class APFDiscoveryResponse {
    /**
     * All fields are final; the map is stored by reference, not copied.
     */
    private final String refId;
    private final Long discHistoryId;
    private final APFDiscoveryStatus discoveryStatus;
    /**
     * Keyed by profile id; each value is that profile's entity discovery status.
     */
    private final Map<Long, APFDiscEntityStatus> entityDiscStatus;

    /**
     * initializes the object.
     *
     * @param refId           Unique reference id that an app can use to refer to the onGoing discovery.
     * @param discHistoryId   id of the process that corresponds to this discovery
     * @param discoveryStatus APFDiscoveryStatus
     * @param entityDiscStatus Map containing Profile Ids as keys and
     *                         their APFDiscEntityStatus as values
     */
    public APFDiscoveryResponse(String refId, Long discHistoryId, APFDiscoveryStatus discoveryStatus, Map<Long, APFDiscEntityStatus> entityDiscStatus) {
        this.refId = refId;
        this.discHistoryId = discHistoryId;
        this.discoveryStatus = discoveryStatus;
        this.entityDiscStatus = entityDiscStatus;
    }

    public String getRefId() {
        return refId;
    }

    public Long getDiscHistoryId() {
        return discHistoryId;
    }

    public APFDiscoveryStatus getDiscoveryStatus() {
        return discoveryStatus;
    }

    /**
     * The getter is named for app entities, yet it returns the profile-id map passed to the
     * constructor.
     */
    public Map<Long, APFDiscEntityStatus> getAppEntityDiscStatus() {
        return entityDiscStatus;
    }

    @Override
    public String toString() {
        // The label reads APFDiscoveryCallbackDTO and leaves out the entity status map.
        return "APFDiscoveryCallbackDTO{" +
                "refId='" + refId + '\'' +
                ", discHistoryId=" + discHistoryId +
                ", discoveryStatus=" + discoveryStatus +
                '}';
    }
}
