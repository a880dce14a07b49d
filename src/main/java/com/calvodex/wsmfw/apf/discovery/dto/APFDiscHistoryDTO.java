/*
 * Mutable record of one discovery run: history id, start and end times, status and remarks. All
 * are set by the constructor and can be replaced later through setters. The fields have
 * package-private access, so classes in the same package can also read and write them directly.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;

public final class APFDiscHistoryDTO {

    /**
     * The id and both times are primitive longs, so none of them can be null; an unknown time has
     * to be given as some number the caller chooses.
     */
    long discHistoryId;
    long startTIme;
    long endTime;
    APFDiscoveryStatus discoveryStatus;
    String remarks;

    public APFDiscHistoryDTO(long discHistoryId, long startTIme, long endTime, APFDiscoveryStatus discoveryStatus, String remarks) {
        this.discHistoryId = discHistoryId;
        this.startTIme = startTIme;
        this.endTime = endTime;
        this.discoveryStatus = discoveryStatus;
        this.remarks = remarks;
    }

    public long getDiscHistoryId() {
        return discHistoryId;
    }

    public void setDiscHistoryId(long discHistoryId) {
        this.discHistoryId = discHistoryId;
    }

    public long getStartTIme() {
        return startTIme;
    }

    public void setStartTIme(long startTIme) {
        this.startTIme = startTIme;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public APFDiscoveryStatus getDiscoveryStatus() {
        return discoveryStatus;
    }

    public void setDiscoveryStatus(APFDiscoveryStatus discoveryStatus) {
        this.discoveryStatus = discoveryStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
