package com.calvodex.wsmfw.apf.discovery.dto;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscEntityStatus;

/**
 * Discovery status of one application entity in a discovery run: entity display name, status,
 * remarks (a resource bundle key) and start/end times in milliseconds.
 */
public class APFDiscEntityStatusDTO {

    private final String entityName;
    /**
     * This is the only field that can change after construction. A run can move an entity's status
     * while its name, remarks and times stay fixed.
     */
    private APFDiscEntityStatus entityStatus;
    private final String remarks;
    private final Long startTime;
    private final Long endTime;

    /**
     * No argument is checked, and any of them may be null.
     */
    public APFDiscEntityStatusDTO(String entityName, APFDiscEntityStatus entityStatus, String remarks, Long startTime, Long endTime) {
        this.entityName = entityName;
        this.entityStatus = entityStatus;
        this.remarks = remarks;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getEntityName() {
        return entityName;
    }

    public APFDiscEntityStatus getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(APFDiscEntityStatus entityStatus) {
        this.entityStatus = entityStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return "APFDiscEntityStatusDTO{entityName=" + entityName + ", entityStatus=" + entityStatus + ", remarks=" + remarks
                + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}
