/*
 * Splits one Exchange report request into seventeen filtered copies and runs them on a private
 * six-thread pool, and also sends single requests to the generic REST collector after filling in
 * path values. collectWithObjectIdFilter builds each copy's filter and hands the copy to a
 * ForkedDataCollector. It then polls the returned futures and reads each collector's error fields
 * once its future is done. getObjects substitutes path values into an InvokeCommand payload before
 * delegating to MSRestAPIDataCollector, and collectData dispatches to getObjects by response type.
 * getTimeFilter returns the incremental-sync condition in either of the two filter syntaxes used
 * here.
 */
package com.calvodex.o365.server.reports.collector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.RestAPIListener;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExchangeRestAPICollector {

    protected static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Results reach the caller only through the shared listener. Once every task has finished, the
     * method throws the last MSRestAPIException seen, or failing that an Exception carrying the
     * last error message.
     */
    public void collectWithObjectIdFilter(RestAPIRequest request, RestAPIListener listener) throws Exception {
        String errorMessage = null;
        MSRestAPIException restAPIException = null;
        HashMap<Future, ForkedDataCollector> collectors = new HashMap<Future, ForkedDataCollector>();
        // A new pool is created on each call and shut down only after every submitted future has
        // been drained.
        ExecutorService THREAD_POOL = Executors.newFixedThreadPool(6);
        // The sixteen lowercase hex digits split IDs by first character, and '*' marks the extra
        // task that selects objects whose ExternalDirectoryObjectId is null.
        char[] values = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', '*' };
        int i = 0;
        // one request per leading character of ExternalDirectoryObjectId, at most 6 running at a time
        while (i < 17) {
            // When six futures are pending, the else branch blocks until one finishes and frees a
            // slot; i advances only on submission, so each of the 17 entries is submitted exactly
            // once.
            if (collectors.size() < 6) {
                ForkedDataCollector dataCollector = new ForkedDataCollector();
                RestAPIRequest clonedRequest = request.clone();
                // InvokeCommand requests carry a cmdlet payload and take PowerShell-style filter
                // syntax; any other URL takes an OData $filter query parameter.
                if (clonedRequest.getUrl().endsWith("/InvokeCommand")) {
                    // For i = 10 this yields "ExternalDirectoryObjectId  -like 'a*'", and for the
                    // '*' entry the -eq $null condition.
                    String extDirectoryOBjectIDFilter = values[i] == '*' ? "ExternalDirectoryObjectId -eq $null"
                            : "ExternalDirectoryObjectId  -like '{0}*'".replace("{0}", String.valueOf(values[i]));
                    JsonObject payload = clonedRequest.getPayload();
                    // A payload without CmdletInput is left untouched, so that task runs without
                    // the object-ID filter.
                    if (payload.size() > 0 && payload.has("CmdletInput")) {
                        JsonObject cmdletInput = payload.getAsJsonObject("CmdletInput");
                        if (cmdletInput.has("Parameters")) {
                            JsonObject parameters = cmdletInput.getAsJsonObject("Parameters");
                            if (parameters.has("Filter")) {
                                JsonPrimitive existingFilters = parameters.getAsJsonPrimitive("Filter");
                                String existingFilter = existingFilters.getAsString();
                                // An existing filter is kept and joined with -and, e.g. "Name
                                // -like 'x*'" becomes "Name -like 'x*' -and
                                // ExternalDirectoryObjectId  -like '3*'".
                                parameters.addProperty("Filter", existingFilter + " -and " + extDirectoryOBjectIDFilter);
                            } else {
                                CommandHandler.addPayloadParameter(payload, "Filter", extDirectoryOBjectIDFilter);
                            }
                        } else {
                            JsonObject parameters = new JsonObject();
                            parameters.addProperty("Filter", extDirectoryOBjectIDFilter);
                            cmdletInput.add("Parameters", parameters);
                        }
                    }
                } else {
                    Map<String, String> queryMap = clonedRequest.getQueryMap();
                    // For i = 0 this yields "(startswith(ExternalDirectoryObjectId,'0'))"; the
                    // parentheses keep it grouped when it is joined with " and " to an existing
                    // $filter.
                    String extDirectoryOBjectIDFilter = values[i] == '*' ? "(ExternalDirectoryObjectId eq null)"
                            : "(startswith(ExternalDirectoryObjectId,'{0}'))".replace("{0}", String.valueOf(values[i]));
                    if (queryMap != null) {
                        String filter = queryMap.get("$filter");
                        if (filter != null) { // append to the existing filter
                            filter = filter + " and " + extDirectoryOBjectIDFilter;
                            queryMap.put("$filter", filter);
                        } else {
                            queryMap.put("$filter", extDirectoryOBjectIDFilter);
                        }
                    } else {
                        queryMap = new HashMap<String, String>();
                        queryMap.put("$filter", extDirectoryOBjectIDFilter);
                    }
                    clonedRequest.setQueryMap(queryMap);
                }
                dataCollector.setRequest(clonedRequest);
                dataCollector.setListener(listener);
                // The listener is the same object for every task, so it can receive data from up
                // to six threads at once.
                Future collector = THREAD_POOL.submit(dataCollector);
                collectors.put(collector, dataCollector);
                i++;
            } else {
                boolean completed = false;
                while (!completed) {
                    // Sleeps 500 ms after each pending future it checks, so one scan over six
                    // unfinished tasks takes about three seconds before it starts over.
                    for (Future collector : collectors.keySet()) {
                        if (collector.isDone()) {
                            // Only the most recent failure is kept; a later task's exception or
                            // message overwrites an earlier one.
                            if (collectors.get(collector).getMSRestAPIException() != null) {
                                restAPIException = collectors.get(collector).getMSRestAPIException();
                            }
                            if (collectors.get(collector).getErrorMessage() != null) {
                                errorMessage = collectors.get(collector).getErrorMessage();
                            }
                            // The removal during key-set iteration is followed at once by break,
                            // so the loop is left before the iterator can detect the change.
                            collectors.remove(collector);
                            completed = true;
                            break;
                        }
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            CommonConstants.logger.log(Level.INFO, "", e);
                        }
                    }
                }
            }

        }
        // Drains the remaining futures with the same polling and error capture, removing one per
        // pass until the map is empty.
        while (!collectors.isEmpty()) {
            for (Future collector : collectors.keySet()) {
                if (collector.isDone()) {
                    if (collectors.get(collector).getMSRestAPIException() != null) {
                        restAPIException = collectors.get(collector).getMSRestAPIException();
                    }
                    if (collectors.get(collector).getErrorMessage() != null) {
                        errorMessage = collectors.get(collector).getErrorMessage();
                    }
                    collectors.remove(collector);
                    break;
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    CommonConstants.logger.log(Level.INFO, "", e);
                }
            }
        }
        THREAD_POOL.shutdown();

        if (restAPIException != null) {
            throw restAPIException;
        }
        if (errorMessage != null) {
            throw new Exception(errorMessage);
        }
    }

    /**
     * Returns null for a full sync or when no earlier successful generation is recorded, so no
     * time condition is added.
     */
    public static String getTimeFilter(Long reportId, Long accountID, boolean isFullSync, boolean isInvokeAPI, String attribName) {
        String timeFilter = null;
        if (!isFullSync) {
            Long generationStartTime = ReportHandler.getLastSuccessGenerationTime(reportId, accountID);
            if (generationStartTime != null) {
                // Goes back 3,600,000 ms, one hour, from the last successful start, so items
                // changed just before that run are fetched again.
                generationStartTime = generationStartTime - 1000 * 60 * 60;
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
                sdf.applyPattern("MM/dd/yyyy HH:mm:ss");
                // With attribName "X" the result is "X -gt '<UTC time>'" for InvokeCommand and "X
                // gt '<UTC time>'" otherwise, with the time in MM/dd/yyyy HH:mm:ss.
                timeFilter = attribName + (isInvokeAPI ? " -gt '" : " gt '") + sdf.format(new Date(generationStartTime)) + "'";
            }
        }
        return timeFilter;
    }

    public static JSONObject getObjects(RestAPIRequest request, RestAPIDataListener listener, JSONObject data) throws Exception {
        RestAPIRequest clonedRequest = request.clone();
        if (clonedRequest.getUrl().endsWith("/InvokeCommand")) {
            JsonObject payload = clonedRequest.getPayload();
            if (payload.size() > 0 && payload.has("CmdletInput")) {
                JsonObject cmdletInput = payload.getAsJsonObject("CmdletInput");
                if (cmdletInput.has("Parameters")) {
                    JsonObject parameters = cmdletInput.getAsJsonObject("Parameters");
                    // Path values are substituted by plain text replacement on the serialized
                    // Parameters, so each key is replaced wherever it occurs, in names as well as
                    // values; the keys come from the original request, not the clone.
                    String paramsAsString = parameters.toString();
                    Map<String, String> pathValues = request.getPathValues();
                    for (Iterator<String> it = pathValues.keySet().iterator(); it.hasNext(); ) {
                        String k = it.next();
                        paramsAsString = paramsAsString.replace(k, pathValues.get(k));
                    }
                    boolean isValidJson = JSONUtil.isValidJSONString(paramsAsString);
                    // A substituted value containing quotes or similar characters can break the
                    // JSON; escaping is tried once and the result is checked again.
                    if (!isValidJson) {
                        paramsAsString = JSONUtil.escapeJsonString(paramsAsString);
                        isValidJson = JSONUtil.isValidJSONString(paramsAsString);// check again after escaping
                    }
                    if (isValidJson) {
                        parameters = JsonParser.parseString(paramsAsString).getAsJsonObject();
                        cmdletInput.add("Parameters", parameters);
                    } else {
                        // When both checks fail, Parameters keeps its pre-substitution content and
                        // the request still goes ahead.
                        logger.log(Level.INFO, "ExchangeRestAPICollector:: Skipping replacing Parameters, due to invalid JSON");
                        logger.log(Level.INFO, paramsAsString);
                    }
                } else {
                    JsonObject parameters = new JsonObject();
                    cmdletInput.add("Parameters", parameters);
                }
            }
        } else {
            Map<String, String> queryMap = clonedRequest.getQueryMap();
            clonedRequest.setQueryMap(queryMap);
        }
        return MSRestAPIDataCollector.collectData(clonedRequest, listener, data);
    }

    public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener, JSONObject data) throws Exception {
        // Only the JSONObject response type is collected; any other type returns null without
        // making a request.
        switch (request.getResponseType()) {

            case JSONObject:
                return getObjects(request, restApiDataListener, data);
            default:
                return null;
        }
    }
}
