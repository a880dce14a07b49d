/*
 * Runs an Exchange object report with a single ExchangeRestAPICollector, filtered by object ID,
 * and can fetch only changed objects. Before any request, roles listed in the report's extended
 * properties are checked against the token. A missing role fails the run with a key that depends
 * on whether the credential is a CBAAppCredential. The request gets its bearer token and tenant
 * path, plus an anchor-mailbox header for CBAAppCredential tokens. It then waits until the job may
 * resume and adds a time filter when one is returned. Every outcome ends with completion, the
 * recorded error, removal of the running entry and tracking.
 */
package com.calvodex.o365.server.reports.listener;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ExchangeRestAPIDataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.reports.collector.ExchangeRestAPICollector;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class ExchangeRestAPIObjectSyncListener extends RestAPIListener {
    
    public ExchangeRestAPIObjectSyncListener() {
        this.isMultiThreadCollection = true;
    }

    @Override
    public void run() {
        MSRestAPIException me = null;
        RestAPIRequest restApi;
        try {
            initRestApi(reportProps);
            restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
            String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
            // The role check runs only when EXTENDED_PROPERTIES contains REQUIRED_M365_ROLES.
            // Without it, any token is accepted.
            if (reportProps.has("EXTENDED_PROPERTIES") && reportProps.getJSONObject("EXTENDED_PROPERTIES").has("REQUIRED_M365_ROLES")) {
                List<Object> requiredRoles = reportProps.getJSONObject("EXTENDED_PROPERTIES").getJSONArray("REQUIRED_M365_ROLES").toList();
                if (!RestAPIUtil.hasTokenContainRoles(token, requiredRoles, false)) {
                    if (restApi.getTokenClass() instanceof CBAAppCredential) {
                        // The error text is a key, not a message, and is stored through
                        // setErrorMessage in the finally block.
                        throw new Exception("REQUIRED_APP_ROLES_NOT_PRESENT");
                    } else {
                        throw new Exception("REQUIRED_ROLES_NOT_PRESENT");
                    }
                }
            }
            dataHandler = new ExchangeRestAPIDataHandler(accountId, (reportProps.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled));
            reportProps.put("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
            reportJob.setRunning(true);
            jsonTransformer = ReportHandler.getJSONTransformer(reportId);
            JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
            restApi.setHeader("Authorization", "Bearer " + token);
            restApi.updateURLPathByValue("{tenant}", accountsCache.getString("O365_ACCOUNT"));
            // This extra routing header is sent only when the token comes from a CBAAppCredential.
            if (restApi.getTokenClass() instanceof CBAAppCredential) {
                restApi.setHeader("X-AnchorMailbox", "UPN:SystemMailbox{bb558c35-97f1-4cb9-8ff7-d53741dc928c}@" + accountsCache.getString("O365_ACCOUNT"));
            }
            while (!reportJob.canResume()) {
                sleep(10000);
            }
            // The filter is built on WhenChangedUTC and takes into account a forced full sync and
            // whether the URL ends in /InvokeCommand. A null result means no filter is added and
            // every object is requested.
            String timeFilter = ExchangeRestAPICollector.getTimeFilter(reportId, accountId, isForceFullSync(), restApi.getUrl().endsWith("/InvokeCommand"), "WhenChangedUTC");
            if (timeFilter != null) {
                JsonObject restApiPayload = restApi.getPayload();
                // A request with a non-empty payload gets the filter as the command's Filter
                // parameter. Otherwise it goes into the $filter query.
                if (restApiPayload.size() > 0) {
                    CommandHandler.addPayloadParameter(restApiPayload, "Filter", timeFilter);
                } else {
                    restApi.getQueryMap().put("$filter", timeFilter);
                }
            }
            // The request's own transformer replaces the one loaded by report ID before collection
            // starts.
            jsonTransformer = restApi.getJsonTransformer();
            ExchangeRestAPICollector collector = new ExchangeRestAPICollector();
            reportLogger.log(Level.INFO, "Collecting data for report-" + title + " REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId);
            collector.collectWithObjectIdFilter(restApi, this);
        } catch (RestAPIException re){
            reportLogger.log(Level.INFO,"ExchangeRestAPIObjectSyncListener:: RestAPIException" + re.getMessage(),re);
            me = new MSRestAPIException(re.getStatusCode(), re.getMessage(), re);
        }
        catch (Exception h) {
            reportLogger.log(Level.INFO,"ExchangeRestAPIObjectSyncListener:: Exception" + h.getMessage(),h);
            me = new MSRestAPIException(-1,h.getMessage(),h);
        }
        finally {
        completeReport();
        setErrorMessage(generationId, me != null ? me.getError() : null);
        removeRunningReport();
        updateMETrack(reportId, reportJob);
        }
    }
}
