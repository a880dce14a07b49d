/*
 * Holds one reindexing job: old and new index names, size, a mutable status and an archived flag,
 * plus a reindexing time estimate derived from the size. equals and hashCode use only the old
 * index name, so the handler's queue treats two jobs for the same source index as the same job.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.impl;

import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.ESIndexMetadata;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.IndexUpgradeStatus;

public class ESIndexMetadataImpl implements ESIndexMetadata {

    private final String oldIndexName;
    private final String newIndexName;
    private final long indexSize;
    private IndexUpgradeStatus status;
    /**
     * Multiplier applied to indexSize in getEstimatedReindexingTime.
     */
    private static final double ESTIMATED_REINDEXING_TIME=0.00114440917;
    /**
     * Stays false when the four-argument constructor is used.
     */
    private boolean isArchived = false;

    public ESIndexMetadataImpl(String oldIndexName, String newIndexName, IndexUpgradeStatus indexUpgradeStatus, long indexSize){
        this.oldIndexName=oldIndexName;
        this.newIndexName=newIndexName;
        this.indexSize = indexSize;
        status = indexUpgradeStatus;
    }

    public ESIndexMetadataImpl(String oldIndexName, String newIndexName, IndexUpgradeStatus indexUpgradeStatus, long indexSize, boolean isArchived){
        this.oldIndexName=oldIndexName;
        this.newIndexName=newIndexName;
        this.indexSize = indexSize;
        status = indexUpgradeStatus;
        this.isArchived = isArchived;
    }

    @Override
    public String getOldIndexName() {
        return oldIndexName;
    }

    @Override
    public String getNewIndexName() {
        return newIndexName;
    }

    @Override
    public long getIndexSize() {
        return indexSize;
    }

    @Override
    public long getEstimatedReindexingTime() {
        // Rounds size times the factor, doubles it for archived jobs, then adds one. For indexSize
        // 10000: 10000 × 0.00114440917 = 11.44, rounded to 11, giving 12, or 22 + 1 = 23 when
        // archived. A size of 0 gives 1.
        return Math.round((indexSize * ESTIMATED_REINDEXING_TIME))* (isArchived ? 2 : 1) + 1;
    }

    @Override
    public IndexUpgradeStatus getCurrentStatus() {
        return status;
    }

    @Override
    public void updateCurrentStatus(IndexUpgradeStatus indexUpgradeStatus) {
        status=indexUpgradeStatus;
    }

    @Override
    public String toString() {
        return "New IndexName: "+newIndexName+
                " Old IndexName: "+oldIndexName+
                " Size: "+indexSize+
                " isArchived: "+isArchived+
                " Status: "+status;
    }

    @Override
    public boolean isArchived() {
        return isArchived;
    }

    @Override
    public void setIsArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ESIndexMetadataImpl that = (ESIndexMetadataImpl) o;

        // New name, size, status and archived flag are ignored, so jobs that differ only in those
        // compare equal.
        return oldIndexName.equals(that.oldIndexName);
    }

    @Override
    public int hashCode() {
        return oldIndexName.hashCode();
    }
}
