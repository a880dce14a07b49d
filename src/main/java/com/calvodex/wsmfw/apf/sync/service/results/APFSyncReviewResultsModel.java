/*
 * Holds one sync review result as plain mutable state, with no validation or logic. It links a
 * review record ID to a universal directory app config, a linked app config, a linked directory
 * user and a discovered user. It also records a review status, an operation, a direction,
 * duplicate and linked flags, and free-text remarks. Each getter returns exactly what its setter
 * last stored.
 */
package com.calvodex.wsmfw.apf.sync.service.results;

import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;

public class APFSyncReviewResultsModel {

    private Long syncReviewResultsID;
    private Long universalDirectoryAppConfigID;
    private Long linkedAppConfigID;
    private Long linkedUdUserID;
    private Long discoveryUserID;
    /**
     * Status, operation and direction are enum values from SyncConstants, and each stays null
     * until set.
     */
    private SyncConstants.APFSyncReviewResultsStatus syncStatus;
    /**
     * A primitive flag, so it reads false until setIsDuplicate is called; it is exposed only
     * through isDuplicate and setIsDuplicate.
     */
    private boolean idDuplicate;
    /**
     * A boxed Boolean, so it can be null meaning never set, which differs from the duplicate flag
     * above.
     */
    private Boolean isLinked;
    private SyncConstants.APFSyncOperation syncOperation;
    private String remarks;
    private SyncConstants.APFSyncDirection syncDirection;

    public Long getSyncReviewResultsID() {
        return syncReviewResultsID;
    }

    public void setSyncReviewResultsID(Long syncReviewResultsID) {
        this.syncReviewResultsID = syncReviewResultsID;
    }

    public Long getUniversalDirectoryAppConfigID() {
        return universalDirectoryAppConfigID;
    }

    public void setUniversalDirectoryAppConfigID(Long universalDirectoryAppConfigID) {
        this.universalDirectoryAppConfigID = universalDirectoryAppConfigID;
    }

    public Long getLinkedAppConfigID() {
        return linkedAppConfigID;
    }

    public void setLinkedAppConfigID(Long linkedAppConfigID) {
        this.linkedAppConfigID = linkedAppConfigID;
    }

    public Long getLinkedUdUserID() {
        return linkedUdUserID;
    }

    public void setLinkedUdUserID(Long linkedUdUserID) {
        this.linkedUdUserID = linkedUdUserID;
    }

    public Long getDiscoveryUserID() {
        return discoveryUserID;
    }

    public void setDiscoveryUserID(Long discoveryUserID) {
        this.discoveryUserID = discoveryUserID;
    }

    public SyncConstants.APFSyncReviewResultsStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncConstants.APFSyncReviewResultsStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public boolean isDuplicate() {
        return idDuplicate;
    }

    public void setIsDuplicate(boolean isDuplicate) {
        this.idDuplicate = isDuplicate;
    }

    /**
     * Returns a Boolean that may be null; using it directly in a condition unboxes it and throws a
     * NullPointerException when it is null.
     */
    public Boolean isLinked() {
        return isLinked;
    }

    public void setLinked(Boolean linked) {
        isLinked = linked;
    }

    public SyncConstants.APFSyncOperation getSyncOperation() {
        return syncOperation;
    }

    public void setSyncOperation(SyncConstants.APFSyncOperation syncOperation) {
        this.syncOperation = syncOperation;
    }

    public SyncConstants.APFSyncDirection getSyncDirection() {
        return syncDirection;
    }

    public void setSyncDirection(SyncConstants.APFSyncDirection syncDirection) {
        this.syncDirection = syncDirection;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
