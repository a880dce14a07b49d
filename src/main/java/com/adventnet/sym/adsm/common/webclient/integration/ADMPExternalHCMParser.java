package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common part of the parsers of the responses of a custom HR application endpoint. The parsed
 * employees are collected in parsedResponseList, keyed by the value of the main matching path.
 */
public abstract class ADMPExternalHCMParser {

    /**
     * Static, so every parser constructed for a data source replaces the bundle for all parsers,
     * including ones already built.
     */
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    protected static AdventNetResourceBundle rb = null;
    protected ADMPMacroParser macroParser = null;
    protected JSONObject constraintsCheckObj = new JSONObject();
    protected HashMap<String, HashMap<String, String>> parsedResponseList = new HashMap<>();
    protected HashMap<String, String> currentEmployee = new HashMap<>();
    protected JSONArray matchingAttribArr = new JSONArray();
    protected String mainMatchingKeyPath = "";
    protected String matchingKeyPath = "";
    /**
     * Per parser and per webhook id: only the last response of each webhook is kept, to detect a
     * page that repeats.
     */
    private HashMap<Long, String> lastResponses = new HashMap<>();

    public ADMPExternalHCMParser() {
    }

    /**
     * A parser working for a data source shares its resource bundle, macro parser, constraints
     * and the list of parsed employees.
     */
    public ADMPExternalHCMParser(ADMPExternalHCMInputDataSource requester) throws Exception {
        rb = requester.rb;
        this.macroParser = requester.macroParser;
        this.constraintsCheckObj = requester.constraintsCheckObj;
        // The same map object as the requester's, so employees added here are seen by the data
        // source without copying back.
        this.parsedResponseList = requester.parsedResponseList;
        this.matchingAttribArr = requester.matchingAttribArr;
        this.mainMatchingKeyPath = requester.mainMatchingAttribPath;
        // Always a new map, never shared with the requester.
        this.currentEmployee = new HashMap<>();
    }

    public abstract boolean getResponseAndParse(Long webhookId, JSONObject authJSON, boolean checkRepeatCall, JSONObject columnsObj, String matchPath);

    public abstract Boolean processSingleCondition(int matchCriteria, int attribId, String conditionValue, JSONObject resObj, String iterColName, String iterColValue, int index) throws Exception;

    public abstract String checkForEmptyResponse(String response);

    public abstract String getIteratorColumnValue(JSONObject authJSON, String iterColName) throws Exception;

    public abstract JSONObject updateAuthJSON(JSONObject authJSON, Long webhookId, JSONObject resObj);

    public abstract String getUpdatedMessageBody(String messageBody, String path, Integer incBy);

    protected abstract void parseForDependents(HashMap<String, String> currentEmployee, Long webhookId, JSONArray dependentWebhooks, JSONObject baseColumnObj) throws Exception;

    /**
     * Closes the employee read so far. An employee of the main endpoint is added under the value of
     * its matching path (a second one with the same value only fills the fields still missing); an
     * employee of another endpoint, or read for a dependent endpoint, fills the fields of the main
     * employee with the same matching value. An employee without a matching value is left out.
     */
    protected void checkAndAddCurrentEmployee(HashMap<String, String> employee, Long webhookId, JSONObject columnsObj, JSONObject baseColumnObj, int duplicateEntriesCount) {
        if (employee == null || employee.isEmpty()) {
            return;
        }
        String matchValue = employee.get(matchingKeyPath);
        if (matchValue == null || matchValue.trim().isEmpty()) {
            sIMFLogger.log(Level.INFO, "Skipping a record of the webhook " + webhookId + " without a value for the matching path " + matchingKeyPath);
            return;
        }
        boolean isDependent = baseColumnObj != null && baseColumnObj.length() > 0;
        HashMap<String, String> existing = parsedResponseList.get(matchValue);
        // Main endpoint: not a dependent call, and either no main path is set or the current
        // matching path is the main one.
        if (!isDependent && (mainMatchingKeyPath == null || mainMatchingKeyPath.isEmpty() || matchingKeyPath.equals(mainMatchingKeyPath))) {
            if (existing == null) {
                // Stored as a copy, so later changes to the map passed in do not alter the stored
                // employee.
                parsedResponseList.put(matchValue, new HashMap<String, String>(employee));
            } else {
                sIMFLogger.log(Level.INFO, "Duplicate record for the matching value " + matchValue + " of the webhook " + webhookId);
                for (String key : employee.keySet()) {
                    // putIfAbsent keeps the first value read for a key; a key that holds null is
                    // filled in.
                    existing.putIfAbsent(key, employee.get(key));
                }
            }
            return;
        }
        if (existing == null) {
            sIMFLogger.log(Level.INFO, "No record of the main endpoint has the matching value " + matchValue + " read from the webhook " + webhookId);
            return;
        }
        for (String key : employee.keySet()) {
            existing.putIfAbsent(key, employee.get(key));
        }
    }

    /**
     * Decides whether the repeated calling of the endpoint goes on after the page at index: the
     * filters of the endpoint are taken in their processing order, each one joined to the result so
     * far by its own "or" / "and". Without filters the calling goes on; it stops on a failure or
     * when the same response comes again.
     */
    public Boolean processCondition(String response, Long webhookId, JSONObject authJSON, JSONObject resObj, int index) {
        try {
            // The response is recorded before the filters run, so it counts even when the filters
            // fail. Two identical pages in a row stop the calls; a null response never matches.
            String previousResponse = lastResponses.put(webhookId, response);
            if (response != null && response.equals(previousResponse)) {
                return false;
            }
            JSONArray filters = authJSON.optJSONArray("filters");
            if (filters == null || filters.length() == 0) {
                return true;
            }
            List<JSONObject> filterList = new ArrayList<>();
            for (int i = 0; i < filters.length(); i++) {
                filterList.add(filters.getJSONObject(i));
            }
            // Collections.sort is stable, so filters with equal processingOrder keep their array
            // order. A filter without processingOrder sorts as 0.
            Collections.sort(filterList, new Comparator<JSONObject>() {
                public int compare(JSONObject o1, JSONObject o2) {
                    return Integer.compare(o1.optInt("processingOrder"), o2.optInt("processingOrder"));
                }
            });
            String iterColName = authJSON.optString("iteratorColName");
            String iterColValue = iterColName.isEmpty() ? "" : getIteratorColumnValue(authJSON, iterColName);
            Boolean satisfied = null;
            for (JSONObject filter : filterList) {
                // Accepts a number or a numeric string. Anything else throws, which stops the
                // calls and sets the status to false.
                int matchCriteria = Integer.parseInt(String.valueOf(filter.get("matchCriteriaId")));
                int attribId = Integer.parseInt(String.valueOf(filter.get("attribId")));
                JSONObject componentVals = filter.optJSONObject("componentVals");
                String conditionValue = componentVals == null ? "" : componentVals.optString("value");
                boolean result = processSingleCondition(matchCriteria, attribId, conditionValue, resObj, iterColName, iterColValue, index);
                // The first filter's own "or" / "and" is ignored. There is no precedence: A and B
                // or C is evaluated as (A and B) or C.
                if (satisfied == null) {
                    satisfied = result;
                } else if ("or".equalsIgnoreCase(filter.optString("processMatchCriteria"))) {
                    satisfied = satisfied || result;
                } else {
                    satisfied = satisfied && result;
                }
            }
            // Never null here, since the filter list is not empty.
            return satisfied;
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while processing the repeat call condition of the webhook " + webhookId + ". Error message: " + e.getMessage());
            e.printStackTrace();
            // A failed condition marks the whole constraint check as failed, not only this
            // webhook.
            constraintsCheckObj.put("status", false);
        }
        return false;
    }
}
