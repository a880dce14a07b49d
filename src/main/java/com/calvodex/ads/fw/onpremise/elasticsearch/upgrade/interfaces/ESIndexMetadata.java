/*
 * Describes one reindexing job: source and target index names, size, time estimate, and a status
 * and archived flag that callers can change.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces;

public interface ESIndexMetadata {

    String getOldIndexName();

    String getNewIndexName();

    long getIndexSize();

    long getEstimatedReindexingTime();

    IndexUpgradeStatus getCurrentStatus();

    void updateCurrentStatus(IndexUpgradeStatus indexUpgradeStatus);

    boolean isArchived();

    void setIsArchived(boolean isArchived);
}
