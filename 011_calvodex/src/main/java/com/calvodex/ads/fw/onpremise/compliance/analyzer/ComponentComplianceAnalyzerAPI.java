/*
 * Runs component compliance analyzers, either returning results for one rule or starting a
 * background analysis of a schedule. Both paths map a rule name to an analyzer class through the
 * FwRuleVsClassMapping table, whose rows are kept in CacheHandler. They load that class through
 * WhitelistedReflectionHandler as an AbstractComponentComplianceAnalyzer. The servlet overloads
 * turn the "request" parameter into JSON and write the JSON reply. runAnalysis replies at once and
 * hands the work to a shared fixed thread pool, which runs the analyzers and reports the final
 * schedule status through OnPremComplianceImpl.updateComplianceScheduleHistory.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleResultController;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.db.ComplianceDBUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentComplianceAnalyzerAPI {

    /**
     * Lazily created singleton; it is volatile so that the double-checked locking in getInstance
     * gives other threads a fully constructed object.
     */
    private static volatile ComponentComplianceAnalyzerAPI instance = null;
    public static final Logger LOGGER = Logger.getLogger(ComponentComplianceAnalyzerAPI.class.getName());
    /**
     * Every runAnalysis call shares this pool, which is sized to the processor count, so at most
     * that many analyses run at once and further ones wait in the pool's queue.
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static ComponentComplianceAnalyzerAPI getInstance() {

        if (instance == null) {
            synchronized (ComponentComplianceAnalyzerAPI.class) {

                if (instance == null) {
                    instance = new ComponentComplianceAnalyzerAPI();
                }
            }
        }
        return instance;
    }

    public void getAnalysisResults(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {

        JSONObject responseJSON = new JSONObject();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        // Without a "request" parameter the reply is an empty JSON object.
        if (request.getParameter("request") != null) {
            responseJSON = getAnalysisResults(new JSONObject(request.getParameter("request")));
        }
        requestHandler.writeResponse(responseJSON.toString());
    }

    /**
     * Expects {"ruleDetails": {"ruleName": ..., "selectedSources": [...]}}. These reads sit
     * outside the try, so a missing ruleDetails or selectedSources throws JSONException to the
     * caller.
     */
    public JSONObject getAnalysisResults(JSONObject requestJSON) throws JSONException {
        JSONObject responseJSON = new JSONObject();
        JSONObject ruleDetails = requestJSON.getJSONObject("ruleDetails");
        JSONArray selectedSources = ruleDetails.getJSONArray("selectedSources");
        // FAILURE is set first and the selected sources are echoed back, so a throw during class
        // lookup, loading or analysis still returns a well-formed reply. The analyzer receives
        // this same object to fill in.
        responseJSON.put("STATUS", "FAILURE");
        responseJSON.put("selectedSources", selectedSources);
        try {
            WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
            // The class name comes from the mapping table, not from the request; the request only
            // supplies the rule name used as the lookup key.
            ruleAnalyzerClassHandler.forName(getAnalyzerClassName(ruleDetails.getString("ruleName")), AbstractComponentComplianceAnalyzer.class.getName());
            AbstractComponentComplianceAnalyzer analyzerInterface = (AbstractComponentComplianceAnalyzer) ruleAnalyzerClassHandler.newInstance();
            analyzerInterface.getAnalysisResults(ruleDetails, responseJSON);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at compliance analyzer getAnalysisResults : ", e);
        }
        return responseJSON;
    }

    /**
     * On a cache miss this reads the FwRuleVsClassMapping rows whose RULE_NAME matches and caches
     * each RULE_NAME to ANALYZER_CLASS_NAME pair; the result is then read back from the cache. A
     * rule with no mapping row is never cached, so every later call queries the table again.
     */
    private String getAnalyzerClassName(String ruleName) throws DataAccessException {

        if (!CacheHandler.containsKey(ruleName)) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwRuleVsClassMapping"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FwRuleVsClassMapping", "RULE_NAME"), ruleName, 0));
            Iterator iterator = CommonUtil.getCachedPersistence().get(selectQuery).getRows("FwRuleVsClassMapping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                CacheHandler.put(row.get("RULE_NAME").toString(), row.get("ANALYZER_CLASS_NAME").toString());
            }
        }
        return (String) CacheHandler.get(ruleName);
    }

    /**
     * Unlike getAnalysisResults, this overload does not check for the "request" parameter and
     * writes straight to the response writer.
     */
    public void runAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        JSONObject responseJSON = runAnalysis(new JSONObject(request.getParameter("request")));
        response.getWriter().write(responseJSON.toString());

    }

    /**
     * Returns SUCCESS as soon as the job is queued; the outcome of the analysis reaches the
     * schedule history later, from a pool thread. STATUS becomes FAILURE only if something before
     * queuing throws, such as a missing PRODUCT_NAME, SCHEDULE_NAME or SOURCE_LIST.
     */
    public JSONObject runAnalysis(JSONObject requestJSON) throws JSONException {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("STATUS", "SUCCESS");
        try {
            Long productId = CommonUtil.getProductId(requestJSON.getString("PRODUCT_NAME"));

            String scheduleName = requestJSON.getString("SCHEDULE_NAME");
            JSONArray sourceList = requestJSON.getJSONArray("SOURCE_LIST");
            String policyUniqueName = requestJSON.optString("POLICY_UNIQUE_NAME");
            boolean isSameProductStorage = requestJSON.optBoolean("IS_SAME_PRODUCT_STORAGE", true);
            String analyzerRuleName = requestJSON.optString("RULE_NAME");
            Long tempScheduleId = null;
            // When results are stored in the same product, the schedule row is looked up and
            // marked STARTED here, before the job is queued, so that mark exists before any worker
            // runs.
            if (isSameProductStorage) {
                tempScheduleId = (Long) ComplianceDBUtil.getComplianceAnalyzerSchedulerRow(scheduleName).get("SCHEDULE_ID");
                ComplianceSchedulerUtil.updateScheduleStatus(null, policyUniqueName, tempScheduleId, "STARTED", System.currentTimeMillis(), null);
            }
            // Copied into an effectively final local so the anonymous Runnable can capture it; it
            // stays null when isSameProductStorage is false.
            Long scheduleId = tempScheduleId;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OnPremComplianceImpl onPremComplianceImpl = new OnPremComplianceImpl();
                        JSONObject reqJSONObject = new JSONObject();
                        if (isSameProductStorage) {
                            HashSet<String> successSourceList = getSuccessSourceList(scheduleId, policyUniqueName, sourceList);
                            String analysisStatus = "COMPLETED";
                            // The status depends on how many distinct sources had results saved.
                            // With 3 sources in SOURCE_LIST, 0 saved gives FAILED, 2 gives
                            // PARTIALLY_COMPLETED and 3 gives COMPLETED.
                            if (successSourceList.size() == 0) {
                                analysisStatus = "FAILED";
                            } else if (successSourceList.size() != sourceList.length()) {
                                analysisStatus = "PARTIALLY_COMPLETED";
                            }
                            reqJSONObject.put("STATUS", analysisStatus);
                            reqJSONObject.put("END_TIME", System.currentTimeMillis());
                        } else {
                            String analyzerClassName = getAnalyzerClassName(analyzerRuleName);
                            WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
                            ruleAnalyzerClassHandler.forName(analyzerClassName, AbstractComponentComplianceAnalyzer.class.getName());
                            AbstractComponentComplianceAnalyzer analyzerInterface = (AbstractComponentComplianceAnalyzer) ruleAnalyzerClassHandler.newInstance();
                            JSONObject analysisResult = analyzerInterface.runAnalysis(sourceList);
                            reqJSONObject.put("ANALYSIS_RESULT", analysisResult.toString());
                            reqJSONObject.put("IS_SAME_PRODUCT_STORAGE", false);
                        }
                        reqJSONObject.put("SCHEDULE_NAME", scheduleName);
                        reqJSONObject.put("POLICY_UNIQUE_NAME", policyUniqueName);
                        onPremComplianceImpl.updateComplianceScheduleHistory(productId, "UPDATE_COMPLIANCE_SCHEDULE_HISTORY", reqJSONObject, new Properties());

                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception at compliance analyzer runAnalysis thread : ", e);
                        // Only the same-product path reports FAILED on error; in the other path
                        // the failure is only logged and no history update is sent.
                        if (isSameProductStorage) {
                            try {
                                JSONObject failedJSONObject = new JSONObject();
                                failedJSONObject.put("STATUS", "FAILED");
                                failedJSONObject.put("END_TIME", System.currentTimeMillis());
                                failedJSONObject.put("SCHEDULE_NAME", scheduleName);
                                failedJSONObject.put("POLICY_UNIQUE_NAME", policyUniqueName);
                                new OnPremComplianceImpl().updateComplianceScheduleHistory(productId, "UPDATE_COMPLIANCE_SCHEDULE_HISTORY", failedJSONObject, new Properties());
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Exception at compliance analyzer runAnalysis thread history update : ", ex);
                            }
                        }
                    }
                }
            });
            // The Thread object serves only as a Runnable here: the pool calls its run method on
            // one of its own workers.
            EXECUTOR_SERVICE.execute(thread);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at compliance analyzer runAnalysis : ", e);
            responseJSON.put("STATUS", "FAILURE");
        }
        return responseJSON;
    }

    /**
     * Groups the schedule's FwComplianceRules rows by analyzer class, so each class is
     * instantiated once and runs all of its rules over the sources in one call. Returns the union
     * of the source names whose results were saved. Any exception from a lookup, analyzer or save
     * stops the loop and goes to the caller.
     */
    private HashSet<String> getSuccessSourceList(Long scheduleId, String policyUniqueName, JSONArray sourceList) throws Exception {

        HashMap<String, List<ComplianceRuleData>> analyzerVsRulesList = new HashMap<>();
        DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerScheduleDetailsDataObject(scheduleId, null, policyUniqueName);
        Iterator rulesIterator = dataObject.getRows("FwComplianceRules");
        while (rulesIterator.hasNext()) {
            Row rulesRow = (Row) rulesIterator.next();
            ComplianceRuleData complianceRuleData = new ComplianceRuleData(rulesRow, dataObject);
            String analyzerClassName = getAnalyzerClassName(complianceRuleData.getRuleName());
            List<ComplianceRuleData> ruleList;
            // Rules for an analyzer class not yet in the map start a fresh list; since this is a
            // HashMap, the order in which analyzers run later is not defined.
            if (!analyzerVsRulesList.containsKey(analyzerClassName)) {
                ruleList = new ArrayList<>();
            } else {
                ruleList = analyzerVsRulesList.get(analyzerClassName);
            }
            ruleList.add(complianceRuleData);
            analyzerVsRulesList.put(analyzerClassName, ruleList);
        }

        HashSet<String> successSourceList = new HashSet<>();

        for (Map.Entry<String, List<ComplianceRuleData>> analyzerVsRules : analyzerVsRulesList.entrySet()) {
            WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
            ruleAnalyzerClassHandler.forName(analyzerVsRules.getKey(), AbstractComponentComplianceAnalyzer.class.getName());
            AbstractComponentComplianceAnalyzer analyzerInterface = (AbstractComponentComplianceAnalyzer) ruleAnalyzerClassHandler.newInstance();
            List<ComplianceRuleResult> ruleResults = analyzerInterface.runAnalysis(analyzerVsRules.getValue(), sourceList);
            // Each saving analyzer adds its sources to the set. The result reflects every
            // analyzer that returned results.
            if (ruleResults.size() > 0) {
                successSourceList.addAll(ComplianceRuleResultController.saveComplianceRuleResults(ruleResults));
            }
        }
        return successSourceList;
    }

}
