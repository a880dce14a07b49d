/*
 * Concrete Job subclass that passes user, account and name to Job and leaves the status,
 * failure-details and error-notification hooks empty.
 */
package com.calvodex.o365.server.jobs;

import java.util.Set;

import org.json.JSONObject;

public class CommonJob extends Job {

    public CommonJob() {
    }

    public CommonJob(Long userId, String jobName) {
        super(userId, jobName);
    }

    public CommonJob(Long userId, Long jobAccountId, String jobName) {
        super(userId, jobAccountId, jobName);
    }

    @Override
    protected void printJobStatus() {

    }

    @Override
    protected JSONObject getFailureDetails() {
        // Returning null means this job supplies no failure details JSON.
        return null;
    }

    @Override
    protected void notifyError(Set<String> errors) {

    }
}
