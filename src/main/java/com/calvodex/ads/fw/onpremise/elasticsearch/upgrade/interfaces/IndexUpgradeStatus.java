/*
 * States of a reindexing job; the handler and default listener treat only COMPLETED as finished.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces;

public enum IndexUpgradeStatus {

    RUNNING,
    STOPPED,
    FAILED,
    COMPLETED,
    QUEUED,
    NOT_STARTED,
    IGNORED
}
