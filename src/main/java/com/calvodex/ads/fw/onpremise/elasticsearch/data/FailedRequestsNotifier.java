/*
 * Receives the failed-request file count once the periodic directory check reaches its threshold.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

public interface FailedRequestsNotifier {
    void sendNotification(int failedFileCount);
}
