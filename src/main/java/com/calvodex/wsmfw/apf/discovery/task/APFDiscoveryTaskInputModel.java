/*
 * Holds one discovery job's inputs in final fields that the constructor sets once; the task and
 * its handler read them through getters.
 */
package com.calvodex.wsmfw.apf.discovery.task;

import java.util.List;

public class APFDiscoveryTaskInputModel {
	
    private final String  refId;
	private final Long discHistoryId;
    private final Long    appConfigId;
    private final String  currentUserId;
    private final List<Long> discProcessIds;
	
	public APFDiscoveryTaskInputModel(String refId, Long discHistoryId, Long appConfigId, String currentUserId, List<Long> discProcessIds)
    {
        this.refId           = refId;
		this.discHistoryId   = discHistoryId;
        this.appConfigId     = appConfigId;
        this.currentUserId   = currentUserId;
        // The list is stored as passed and not copied, so later changes the caller makes to it
        // show through getDiscProcessIds.
        this.discProcessIds  = discProcessIds;
    }
	
	public String getRefId()
    {
        return refId;
    }
	
	public Long getDiscHistoryId() {
		return discHistoryId;
	}
	
	public Long getAppConfigId() {
		return appConfigId;
	}
	
	public String getCurrentUserId() {
		return currentUserId;
	}
	
	public List<Long> getDiscProcessIds() {
		return discProcessIds;
	}
	
	/**
	 * Prints currentUserId under the key zuid.
	 */
	@Override
    public String toString() {
        return "APFDiscoveryTaskInputModel{"
            + "refId='" + refId + "'"
            + ", discHistoryId=" + discHistoryId
            + ", appConfigId=" + appConfigId
            + ", zuid=" + currentUserId
            + ", discProcessIds=" + discProcessIds
            + "}";
    }
}
