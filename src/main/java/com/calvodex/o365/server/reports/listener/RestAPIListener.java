/*
 * Runs the data collection for one report and account through a REST request. run() first calls
 * getPreProcessedRequest, which loads state from reportProps through initRestApi and executeTask,
 * waits while another thread holds the same base table, and adjusts the Graph URL for the China
 * cloud. It then hands the request to processRequest, which calls
 * MSRestAPIDataCollector.collectData with this listener as the callback. Responses come back
 * through the two processResponse overloads, which either follow a child request or store the
 * merged row with updateData. Errors from any stage are recorded on the report job, and the
 * finally block updates tracking and removes the running report.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.RestAPIDataHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIListener extends AbstractListener implements RestAPILifeCycleListener {

    protected static final int REPORT_STOP_THRESHOLD = 50;
    
    @Override
    public State getReportStatus() {
        return this.getState();
    }
    
    @Override
    public void setProps(JSONObject prop) {
        // Only replaces reportProps; unlike executeTask it sets no account, report or data handler
        // fields.
        reportProps = prop;
    }

    @Override
    public void executeTask(JSONObject prop) {
        // Any exception, including a missing key in prop, is logged and swallowed, so every field
        // after the failing line keeps its earlier value.
        try {
            reportProps = prop;
            setPostDBUpdation();

            accountId = prop.getLong("O365_ACCOUNT_ID");
            reportId = prop.getLong("REPORT_ID");
            sessionType = O365SessionHandler.SessionType.RESTAPI;
            isGraph = prop.getBoolean("IS_GRAPH");
            setName("RId : " + reportId + " :" + title + " SId :" + sessionInfo);
            // Unlimited licensing applies only when the user license count is -1 and the account's
            // LICENSE_MANAGED parameter is "false", which is also its default when unset.
            isUnlimitedLicenseApplicable = LicenseHandler.getUserLicenseCount() == -1 && ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false");
            // The flag is true only when the props name a result index and ES is enabled.
            dataHandler = new RestAPIDataHandler(accountId, (prop.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled));

        } catch (Exception e) {
            reportLogger.log(Level.INFO, "RestAPIListener:: executeTask() Exception: " + e.getMessage(), e);
        }
    }

    /**
     * accountId and reportId used below are set by initRestApi through executeTask, so that call
     * has to run before the base table check and the report lookups.
     */
    protected RestAPIRequest getPreProcessedRequest() throws Exception {
        reportProps.put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME");
        initRestApi(reportProps);
        reportJob.setRunning(true);

        // wait if another thread is processing for the same accountID/baseTable
        List<String> baseTables = ReportHandler.baseTableList.get(accountId);
        // The list is fetched once and re-checked every 5 seconds, so the wait ends only when
        // another thread removes this lowercased table name from that same list; a null list means
        // no wait.
        while (baseTables != null && baseTables.contains(baseTableName.toLowerCase())) {
            try {
                // An interrupt is logged and the wait goes on.
                Thread.sleep(5000);
            } catch (Exception e) {
                reportLogger.log(Level.FINE, "Exception in RestAPIListener :: run() -> while waiting for duplicate handling operation to be completed :: ", e);
            }
        }

        jsonTransformer = ReportHandler.getJSONTransformer(reportId);
        RestAPIRequest restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);

        String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
        reportProps.put("AZURE_ENVIRONMENT", env);

        // Only requests named GRAPH_API get the China cloud URL rewrite.
        if (restApi.getName().equalsIgnoreCase("GRAPH_API")) {

            String objectType = reportProps.optString("OBJECT_TYPE");

            if ("AzureChinaCloud".equalsIgnoreCase(env) && "MS_GRAPH_REPORT".equalsIgnoreCase(objectType)) {
                // graph reports in the China cloud use the beta endpoint
                String modUrl = restApi.getUrl();
                // String.replace swaps every "v1.0" in the URL, so a path like /v1.0/reports/x
                // becomes /beta/reports/x.
                modUrl = modUrl.replace("v1.0", "beta");
                restApi.setUrl(modUrl);
            }
        }

        return restApi;
    }

    @Override
    public void run() {
        // Holds only REST, IO and data access failures; a generic Exception leaves it null, so
        // setErrorMessage gets null even though the job error is set.
        MSRestAPIException me = null;
        try {
            try {
                reportLogger.log(Level.INFO, "Using Rest API");

                RestAPIRequest restApi = getPreProcessedRequest();

                // Polls every 10 seconds until the job allows work to go on.
                while (!reportJob.canResume()) {
                    sleep(10000);
                }

                // A job that already has an error is turned into an exception so it takes the
                // generic catch path below.
                if (reportJob.isHasError()) {
                    throw new Exception(reportJob.getMessage());
                }
                reportLogger.log(Level.INFO, "Collecting data for report-" + title + " REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId);

                try {
                    restApi.setHeader("BEARER_TOKEN", restApi.getToken());
                    processRequest(restApi);

                } catch (RestAPIException ex) {
                    me = new MSRestAPIException(ex);
                    reportLogger.log(Level.INFO,
                            "RestAPIListener:: Status Code:{0} {1} {2} ",
                            new String[]{String.valueOf(me.getStatusCode()),
                                me.getErrorMessage(), me.getMessage()});
                    reportJob.setError(me.getCustomMessage(), true);
                }

            } catch (IOException h) {
                reportLogger.log(Level.INFO, "RestAPIListener:: run() IOException: " + h.getMessage(), h);
                me = new MSRestAPIException(-1, h.getMessage(), h);
                reportJob.setError(me.getCustomMessage(), true);

            } catch (DataAccessException d) {
                reportLogger.log(Level.INFO, "RestAPIListener:: run() DataAccessException: " + d.getMessage(), d);
                me = new MSRestAPIException(-1, d.getMessage(), d);
                reportJob.setError(me.getCustomMessage(), true);
            } catch (Exception e) {
                reportLogger.log(Level.INFO, "RestAPIListener:: run() Exception: " + e.getMessage(), e);
                reportJob.setError(e.getMessage(), true);
            }
            // Runs after success and after every caught Exception, so the report is completed in
            // both cases.
            completeReport();
            if (me != null) {
                setErrorMessage(generationId, me.getError());
            } else {
                setErrorMessage(generationId, null);
            }
        } finally {
            updateMETrack(reportId, reportJob);
            removeRunningReport();
        }
    }

    /**
     * The URL placeholder picks one of three modes: one call per day, one call per period, or a
     * single call.
     */
    void processRequest(RestAPIRequest restApi) throws Exception {
        if (restApi.getUrl().contains("date_value")) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The instant is taken once so all nine daily dates come from the same base time.
            Long millis = System.currentTimeMillis();
            PostBuildUpdateUtil.DailyReportsPKChangeHandler.preCollectionProcess(title, reportId, accountId, millis, baseTableName);
            // collect day by day, from 10 days ago up to 2 days ago
            for (long i = 10; i >= 2 && !isStopped(); i--) {
                // i is long, so the product stays in long arithmetic; for i = 10 it subtracts
                // 864,000,000 ms, and i from 10 to 2 gives nine UTC dates.
                Date today = new Date(millis - (i * 24 * 60 * 60 * 1000));
                restApi.setPathValue("{date_value}", formatter.format(today));
                MSRestAPIDataCollector.collectData(restApi, this, null);
                // isStopped is checked before each day, so a stop ends the loop after the current
                // day's collection and pause.
                Thread.sleep(10000);
            }
        } else if (restApi.getUrl().contains("period_value")) {
            String[] periodValues = {"D7", "D30", "D90", "D180"};
            // collect from the longest period down to the shortest
            for (int i = 3; i >= 0 && !isStopped(); i--) {
                restApi.setPathValue("{period_value}", periodValues[i]);
                MSRestAPIDataCollector.collectData(restApi, this, null);
                Thread.sleep(5000);
            }
        } else {
            MSRestAPIDataCollector.collectData(restApi, this, null);
        }
    }

    /**
     * init receives the reportProps field, not the parameter; in getPreProcessedRequest both are
     * the same object.
     */
    public void initRestApi(JSONObject request) throws Exception {
        setGenerationId(request.getLong("GENERATION_ID"));
        setAccountId(request.getLong("O365_ACCOUNT_ID"));
        setLoginId(request.getLong("USER_ID"));
        setReportJob((ReportsJob) request.get("JOB"));
        init(reportProps);
        executeTask(request);
    }

    @Override
    public void onError() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        // The call is on the left of || so every element is processed even after one returns true.
        boolean processed = false;
        for (int i = 0; i < values.length(); i++) {
            processed = processResponse(request, previousResult, values.optJSONObject(i)) || processed;
        }
        ReportHandler.RelationShipType type = ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType());
        boolean updateParentResult = type == ReportHandler.RelationShipType.OPTIONAL_SIBLING;
        // When no element was stored, including an empty array, an OPTIONAL_SIBLING relationship
        // stores the parent result as it stands.
        if (!processed && updateParentResult) {
            updateData(previousResult);
        }

    }

    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject response) throws Exception {
        // Each level merges its response into the parent's result, so nested requests build up one
        // combined row.
        JSONObject currentResult = previousResult == null ? response : JSONUtil.appendJSON(previousResult, response);
        Rule rule = request.getRule(); // a missing rule counts as validated
        RestAPIRequest childRequest = request.getChildRequest();
        boolean ruleValidated = rule == null || rule.validate(currentResult);
        ReportHandler.RelationShipType relationshipType = ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType());
        if (ruleValidated) {
            // currentResult is null only when there is no parent and the array element was not a
            // JSON object; that case returns false.
            if (currentResult != null) {
                if (!isStopped()) {
                    if (childRequest != null) {
                        // The child is cloned before its token, path values and query map are
                        // filled from this row.
                        RestAPIRequest leadingRequest = childRequest.clone();
                        if (leadingRequest.getJsonTransformer() != null) {
                            leadingRequest.getJsonTransformer().transformInOld(currentResult);
                        }
                        leadingRequest.setHeader("BEARER_TOKEN", leadingRequest.getToken());
                        leadingRequest.updatePathValues(currentResult);
                        leadingRequest.updateQueryMap(currentResult);
                        // collectData calls back into processResponse with currentResult as the
                        // parent, so the chain recurses until a request without a child stores the
                        // merged data.
                        MSRestAPIDataCollector.collectData(leadingRequest, this, currentResult);
                    } else {
                        updateData(currentResult);
                    }
                    return true;
                } else {
                    // A stop returns false, which lets the array overload store the parent for
                    // OPTIONAL_SIBLING.
                    return false;
                }
            }
        } else {
            // A failed rule with an OPTIONAL_CHILD relationship still stores the merged data,
            // without fetching the child.
            if (childRequest != null && relationshipType == ReportHandler.RelationShipType.OPTIONAL_CHILD) {
                updateData(currentResult);
                return true;
            }
            // rule is non-null here because a null rule always validates.
            LOGGER.finest("Rule validation failed : \n\tRule -> " + rule.toString() + "\n\tData -> " + currentResult);
        }
        return false;
    }


}
