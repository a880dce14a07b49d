package com.calvodex.o365.server.security.content;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ReportProfileType;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.security.ContentSearchJob;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one content-search pass for a file content report profile: the files of each target user's
 * drive (the DRIVE_ITEMS request, by the user's OBJECT_ID) are checked against the profile's rule,
 * and the matching ones are stored in the profile's tables.
 */
public class FileContentListener extends ContentAbstractListener implements RestAPILifeCycleListener {

    Rule rule = null;
    JSONTransformer jsonTransformer = null;
    ContentSearchJob job = null;
    private String ownerUpn = null;
    private Long reportProfileId;
    private Long lastModified = System.currentTimeMillis();

    @Override
    public void updateData(JSONObject data) {
        try {
            // folders are walked by the request, only files are checked
            if (!data.has("file")) {
                return;
            }
            // A failed transform is logged, and the item is still checked against the rule as it
            // then stands.
            if (jsonTransformer != null) {
                try {
                    jsonTransformer.transformInOld(data);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "", e);
                }
            }
            // Only matching files raise the job count and are stored. The account id goes in under
            // both key spellings.
            if (rule.validate(data)) {
                job.increaseCount();
                data.put("ownerUpn", ownerUpn);
                data.put("reportProfileId", auditProps.getLong("REPORT_PROFILE_ID"));
                data.put("o365accountid", auditProps.getLong("O365_ACCOUNT_ID"));
                data.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
                super.updateData(data);
            }
        } catch (Exception e) {
            // A failure on one item is only logged, so the rest of the drive is still read.
            logger.log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void run() {
        String status = null;
        try {
            reportProfileId = auditProps.getLong("REPORT_PROFILE_ID");
            // The job must already be registered under this profile id in ContentSearchQueue; it
            // is looked up here, not created.
            job = ContentSearchQueue.jobReference.get(reportProfileId);
            job.setReportProfileType(ReportProfileType.getReportProfileType(ProfileConstants.CONTENT_PROFILE.intValue()));
            job.setRunning(true);
            getQueueProps();
            Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
            RestAPIRequest driveItems = RestAPIUtil.getRestAPIRequest("DRIVE_ITEMS", accountId);
            String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
            // For Graph requests, the host comes from the account's AZURE_ENVIRONMENT instead of
            // the fixed graph.microsoft.com.
            if (driveItems.getName().equalsIgnoreCase("GRAPH_API")) {
                driveItems.setEndpoint(Environment.getEnvironmentName(env).msGraph());
                driveItems.setUrl(driveItems.getUrl().replace("https://graph.microsoft.com", driveItems.getEndpoint()));
            }
            driveItems.setHeader("BEARER_TOKEN", driveItems.getTokenClass().getToken(driveItems.getEndpoint()));
            ArrayList<JSONObject> targets = ProfileHandler.getProfileTargets(reportProfileId);
            rule = RuleUtil.getRuleById(Long.valueOf(auditProps.getLong("RULE_ID")));
            jsonTransformer = ProfileHandler.getJSONTransformer((Long) auditProps.get("PROFILE_ID"));
            // Stop is checked between users. collectData gets this listener, whose isStopped
            // reports the same job flag.
            for (int i = 0; i < targets.size() && !job.isStopped(); i++) {
                JSONObject target = targets.get(i);
                try {
                    logger.log(Level.FINE, "Content Search Profile " + reportProfileId + " target - " + target);
                    ownerUpn = target.optString("USER_PRINCIPAL_NAME", null);
                    driveItems.setPathValue("{user_id}", target.optString("OBJECT_ID", null));
                    // Each user's call works on its own copy of the request, which carries that
                    // user's OBJECT_ID.
                    RestAPIRequest driveItemsClone = driveItems.clone();
                    MSRestAPIDataCollector.collectData(driveItemsClone, this);
                    // a token refreshed during the call is kept for the next user
                    driveItems.setHeader("BEARER_TOKEN", driveItemsClone.getHeadersMap().get("BEARER_TOKEN"));
                } catch (MSRestAPIException msRestAPIException) {
                    // An MSRestAPIException ends the whole pass with an error; any other failure
                    // skips only that user.
                    throw msRestAPIException;
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception getting files:::", e);
                }
            }
            countIds = 0;
            // A stopped run is recorded as STOPPED even when every user was read.
            status = job.isStopped() ? "STOPPED" : "SUCCESS";
        } catch (Exception e) {
            logger.log(Level.INFO, "Report Profile Id:" + reportProfileId + " Profile Name:" + auditProps.optString("REPORT_PROFILE_NAME"), e);
            String errorMessage = "o365.job.unexpected_exception";
            // The error key comes from the API's own message, from a wrapped RestAPIException, or
            // from the timeout key, and otherwise falls back to the generic key.
            if (e instanceof MSRestAPIException) {
                errorMessage = ((MSRestAPIException) e).getCustomMessage();
            } else if (e instanceof RestAPIException) {
                errorMessage = new MSRestAPIException(-1, e.getMessage(), ((RestAPIException) e).getException()).getCustomMessage();
            } else if (e instanceof ConnectTimeoutException || e instanceof UnknownHostException) {
                errorMessage = "o365.rest_api.exception.connection_timed_out";
            }
            job.completeJobWithError(errorMessage, true);
            status = "ERROR";
        } finally {
            try {
                // Table instances are updated on every outcome, stopped and failed runs included.
                JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
                Iterator<String> it = tables.keys();
                while (it.hasNext()) {
                    JSONObject tableDetails = tables.getJSONObject(it.next());
                    queue.updateTableInstance(tableDetails.optString("DB_TABLE_INSTANCE_ID", null));
                }
            } catch (JSONException e) {
                logger.log(Level.INFO, "Update Table", e);
            }
            // Pending index writes are flushed and awaited before the job is marked complete.
            if (ProductHandler.isESEnabled) {
                this.esIndexer.flush();
                this.esIndexer.waitForCompletion();
                this.esIndexer.destroy();
            }
            try {
                // The admin mail goes out only when at least one file matched. A failure to send
                // it does not stop the completion below.
                if (job.getCount() > 0) {
                    new EmailNotificationHandler().notifyAdmin(reportProfileId, lastModified, auditProps);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in notification", e);
            }
            job.completeJob();
            // lastModified, the listener's creation time, is recorded only when something matched.
            // On an error, completeJobWithError runs before completeJob.
            ProfileHandler.updateProfileGenerationStatus(reportProfileId, job.getGenerationId(), status, job.getCount() > 0 ? lastModified : null);
            logger.log(Level.FINE, "Content Search Profile " + reportProfileId + " profile generation completed");
        }
    }

    @Override
    public boolean isStopped() {
        return this.job.isStopped();
    }
}
