/*
 * Callbacks the upgrade handler runs around each job: before reindexing, after it, and after a
 * failure with its exception.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces;

public interface ESIndexUpgradeListener {

    void beforeReindexing(ESIndexMetadata indexMetadata) throws Exception;

    void afterReindexing(ESIndexMetadata indexMetadata);

    void afterReindexing(ESIndexMetadata indexMetadata, Exception e);
}
