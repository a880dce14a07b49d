/*
 * Starts content search listeners on a shared pool of three threads and keeps one ContentSearchJob
 * per REPORT_PROFILE_ID in jobReference. addToQueue records the job and its generation id. If
 * Elasticsearch is enabled but reports an error, it marks the profile and job as failed and
 * returns without starting the listener; otherwise the listener gets its props and is handed to
 * the executor.
 */
package com.calvodex.o365.server.security.content;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.security.ContentSearchJob;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ContentSearchQueue {

    /**
     * Keyed by REPORT_PROFILE_ID; a later job for the same profile replaces the earlier entry.
     */
    public static Hashtable<Long, ContentSearchJob> jobReference = new Hashtable<>();
    static ExecutorService executor = null;
    static ContentSearchQueue contentSearchQueue = null;

    public static ContentSearchQueue getInstance() {
        if (contentSearchQueue == null) {
            synchronized (ContentSearchQueue.class) {
                contentSearchQueue = new ContentSearchQueue();
                if (executor == null) {
                    // The fixed pool runs at most three listeners at once; others wait in the
                    // pool's queue.
                    executor = Executors.newFixedThreadPool(3);
                }
            }
        }
        return contentSearchQueue;
    }

    public void addToQueue(RestAPILifeCycleListener thread, JSONObject props) throws Exception {
        ContentSearchJob searchJob = new ContentSearchJob(
                props.optString("REPORT_PROFILE_NAME", null),
                Long.valueOf(props.getLong("REPORT_PROFILE_ID")),
                Long.valueOf(props.getLong("CREATED_BY")),
                Long.valueOf(props.getLong("O365_ACCOUNT_ID")),
                props.optBoolean("IS_USER_GENERATED")
        );
        // The job is recorded before the Elasticsearch check, so a failed job also stays in
        // jobReference.
        jobReference.put(props.getLong("REPORT_PROFILE_ID"), searchJob);
        searchJob.setTemporary(props.optBoolean("IS_TEMPORARY"));
        Long genId = ProfileHandler.getReportProfileGenerationId(props);
        searchJob.setGenerationId(genId);
        if (ProductHandler.isESEnabled) {
            String errorMessage = ProductHandler.checkForESProcess();
            if (errorMessage != null) {
                ProfileHandler.updateProfileGenerationStatus(props.getLong("REPORT_PROFILE_ID"), genId, errorMessage, null);
                searchJob.completeJobWithError(errorMessage, true);
                CommonConstants.logger.severe("Elasticsearch not ready, so Security Report Profile not added to queue. Reason :"
                        + errorMessage + " report profile : " + props.getLong("REPORT_PROFILE_ID"));
                return;
            }
        }
        // Props are set before execute, so the listener is configured before its run starts on a
        // pool thread; a setProps exception propagates and the listener is not queued.
        thread.setProps(props);
        executor.execute(thread);
    }
}
