/*
 * Collects Exchange data for each mailbox stored in the database by sending batches of mailboxes
 * to parallel ForkedObjectCollector tasks. run authenticates the request, waits until the job may
 * resume and merges the models of any chained child requests into one transformer before
 * collection starts. Mailbox rows are read a page at a time and turned into placeholder maps, with
 * at most 10 tasks in flight. Objects that fail are queued and retried in later batches. The
 * shared counters and the last error or exception decide progress, early stopping and what is
 * thrown at the end. processResponse handles each response, either storing it or chaining the
 * child request.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.ExchangeRestAPIDataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.ReportsUtil;
import com.calvodex.o365.server.reports.collector.ExchangeRestAPICollector;
import com.calvodex.o365.server.reports.collector.ForkedObjectCollector;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.json.JSONObject;

public class ExchangeRestAPIObjectListener extends RestAPIListener{
    
    public ExchangeRestAPIObjectListener() {
        // Sets the inherited flag that marks this listener as one that collects on several
        // threads.
        this.isMultiThreadCollection = true;
    }

    /**
     * Maps a placeholder name, wrapped in percent signs in each macro map, to an O365Mailboxes
     * column. Values are escaped with PowerShellUtil before use.
     */
    private static Map<String, String> paramMap = new HashMap<>();
    /**
     * Placeholders read from the O365MailboxProperties row. Unlike paramMap, these values are not
     * escaped, and a null column becomes the quoted text "UNKNOWN".
     */
    private static Map<String, String> propertiesParamMap = new HashMap<>();

    /**
     * Created fresh in run with 10 threads, matching the cap of 10 in-flight collectors. It is
     * shut down both at the end of collection and in run's finally block.
     */
    private ExecutorService threadPool = null;
    /**
     * The counters add up results from finished collectors. Retried objects are counted again in
     * each attempt, so the gap between processed and success counts totals every failed attempt.
     */
    private int processedCount = 0;
    private int successCount = 0;
    private int totalCount = 0;
    /**
     * Holds the last error message or exception from a finished collector. Both are cleared
     * whenever a retry batch starts, so only failures after that point are thrown at the end. The
     * exception takes priority.
     */
    private String resultantError = null;
    private MSRestAPIException resultantException = null;

    static {
        paramMap.put("mailbox_upn", "MAILBOX_UPN");
        paramMap.put("mailbox_email","MAILBOX_EMAIL");
        paramMap.put("object_id", "OBJECT_ID");
        paramMap.put("mailbox_dn", "MAILBOX_DN");
        paramMap.put("mailbox_guid","GUID");

        propertiesParamMap.put("max_item_size","MAX_ITEM_SIZE");
    }

    @Override
    public void run() {
        MSRestAPIException me = null;
        RestAPIRequest restApi;
        try {
            threadPool = Executors.newFixedThreadPool(10);
            // The token is fetched once here and reused for every batch through the Authorization
            // header.
            initRestApi(reportProps);
            restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
            String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
            // The second argument is true only when the report defines RESULT_TABLE_INDEX_NAME and
            // ES is enabled.
            dataHandler = new ExchangeRestAPIDataHandler(accountId, (reportProps.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled));
            reportProps.put("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
            reportJob.setRunning(true);
            JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
            restApi.setHeader("Authorization", "Bearer " + token);
            restApi.updateURLPathByValue("{tenant}", accountsCache.getString("O365_ACCOUNT"));
            
            // Blocks the run until the job may resume, checking once after each sleep(10000).
            while (!reportJob.canResume()) {
                sleep(10000);
            }

            if (restApi.getChildRequest() == null) {
                jsonTransformer = restApi.getJsonTransformer();
            }
            else {
                // For chained requests, each child's transformer model is merged with the parent's
                // model so a single transformer covers the whole chain. Children without a
                // transformer are skipped.
                JSONObject model = restApi.getJsonTransformer().getModelAsJSON();
                RestAPIRequest childRequest = restApi.getChildRequest();
                while (childRequest != null) {
                    JSONTransformer transformer = childRequest.getJsonTransformer();
                    if (transformer != null) {
                        JSONUtil.mergeJSON(transformer.getModelAsJSON(), model, true);
                    }
                    childRequest = childRequest.getChildRequest();
                }
                jsonTransformer = new JSONTransformer(model);
            }
            RestAPIService restAPIService = RestAPIUtil.getNewRestAPIService(restApi);
            restApi.setRestApiService(restAPIService);
            collectDataWithMultiThreading(restApi);
        } catch (RestAPIException re){
            reportLogger.log(Level.INFO,"ExchangeRestAPIObjectListener:: RestAPIException in run(): " + re.getMessage(),re);
            // A RestAPIException keeps its status code; any other failure is recorded with code
            // -1. In both cases the error message is set by the finally block.
            me = new MSRestAPIException(re.getStatusCode(), re.getMessage(), re);
        }
        catch (Exception h) {
            reportLogger.log(Level.INFO,"ExchangeRestAPIObjectListener:: Exception in run(): " + h.getMessage(),h);
            me = new MSRestAPIException(-1,h.getMessage(),h);
        }
        finally {
            if (threadPool != null) {
                threadPool.shutdown();
            }
            completeReport();
            setErrorMessage(generationId, me != null ? me.getError() : null);
            removeRunningReport();
            updateMETrack(reportId, reportJob);
        }
    }

    /**
     * Needs threadPool to have been created by run. It throws the last collector exception, or
     * else an Exception with the last error message, after every task has been waited for.
     */
    public void collectDataWithMultiThreading (RestAPIRequest request) throws Exception {
        SelectQuery query = ReportsUtil.getMailboxObjectsQuery(accountId, loginId, reportProps.getString("OBJECT_TYPE"), objectTypeDetails);
        totalCount = DBUtil.getQueryResultCount(query);
        // Logs progress every totalCount/5 objects, kept between 50 and 500. For example, 1000
        // objects give 200, so a line is logged at 200, 400 and so on.
        int printStatusFactor = Math.min(500, Math.max(50, (totalCount / 5))), addBy = printStatusFactor;
        CommonConstants.logger.log(Level.INFO, "ExchangeRestAPIObjectListener : Account Id: " + accountId + " Report Name - " + title + "  Total Objects - " + totalCount);
        HashMap<Future<ForkedObjectCollector>, ForkedObjectCollector> collectors = new HashMap<>();
        CompletionService<ForkedObjectCollector> completionService = new ExecutorCompletionService<>(threadPool);
        int batchNav = 1;
        // Fewer than 500 objects are split into about ten pages, so 123 objects give ceil(12.3) =
        // 13 per page. Any other count, including 0, uses 50.
        int recPerBatch = (totalCount > 0 && totalCount < 500) ? (int) Math.ceil(totalCount / 10.0) : 50;
        // This is ceiling division: 123 objects at 13 per page give 9 full pages plus 1 partial,
        // so 10 pages. With 0 objects there are 0 pages and the loop never starts.
        int maxPage = ((totalCount != 0) && (totalCount % recPerBatch != 0)) ? (totalCount / recPerBatch) + 1 : (totalCount / recPerBatch);
        Queue<Map<String, String>> failedObjectsQueue = new LinkedList<>();
        // Runs until every database page is read, the failure queue is empty and no task is still
        // running, or a stop is requested. The queue can refill during retries, so this loop can
        // run many times.
        while ((batchNav <= maxPage || !failedObjectsQueue.isEmpty() || !collectors.isEmpty()) && !isStopInvoked) {
            List<Map<String, String>> objects = new ArrayList<>();
            if (batchNav <= maxPage) {
                // The range start is 1-based: page 3 with 50 per page starts at 1 + 150 - 50 =
                // 101.
                int startCount = (totalCount != 0) ? (1 + ((recPerBatch * batchNav) - recPerBatch)) : 0;
                query.setRange(new Range(startCount, recPerBatch));
                DataObject dataSrc = CommonUtil.getPersistenceLite().get(query);
                batchNav++;
                Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");
                Row dataRow, propertiesRow;
                Map<String, String> macroMap;
                while (iterator.hasNext()) {
                    dataRow = iterator.next();
                    // The properties row is looked up inside the same DataObject by OBJECT_ID, so
                    // it is found only if the query fetched it along with the mailbox row.
                    propertiesRow =dataSrc.getRow("O365MailboxProperties", new Criteria(Column.getColumn("O365MailboxProperties", "OBJECT_ID"), dataRow.get("OBJECT_ID"), 0));
                    macroMap = new HashMap<>();
                    for(Map.Entry<String,String> entry : paramMap.entrySet()){
                        String value = (String) dataRow.get(entry.getValue());
                        macroMap.put("%" + entry.getKey() + "%", PowerShellUtil.getEscapedValue(value));
                    }
                    for(Map.Entry<String,String> entry : propertiesParamMap.entrySet()){
                        // If a mailbox has no properties row, its max_item_size placeholder is
                        // left out of the map entirely.
                        if(propertiesRow != null){
                            if(propertiesRow.get(entry.getValue()) != null){
                                macroMap.put("%" + entry.getKey() + "%",propertiesRow.get(entry.getValue()).toString());
                            } else {
                                macroMap.put("%" + entry.getKey() + "%","\"UNKNOWN\"");
                            }
                        }
                    }
                    objects.add(macroMap);
                }
            } else if (!failedObjectsQueue.isEmpty()) {
                // Retries run only once every database page has been read. Each retry batch takes
                // up to recPerBatch queued objects.
                resultantError = null;
                resultantException = null;
                CommonConstants.logger.log(Level.INFO, "ExchangeRestAPIObjectListener Failure collection started! Account Id: " + accountId + " Report Name - " + title + " Failure objects size: "+ failedObjectsQueue.size());
                while (!failedObjectsQueue.isEmpty() && objects.size() < recPerBatch) {
                    objects.add(failedObjectsQueue.poll());
                }
            }

            // When 10 tasks are running, or nothing new is ready while tasks still run, waits for
            // any one to finish before submitting the next, so no more than 10 are ever in flight.
            // Failed objects from that result go back into the retry queue.
            if (collectors.size() == 10 || (objects.isEmpty() && !collectors.isEmpty())) {
                // take blocks until some submitted task finishes. The map then yields the
                // collector object, which holds that task's counts and failed objects.
                Future<ForkedObjectCollector> collector = completionService.take();
                ForkedObjectCollector result = collectors.get(collector);
                processedCount +=  result.getProcessedCount();
                successCount +=  result.getSuccessCount();
                if (result.getMSRestAPIException() != null) 
                    {
                        resultantException = result.getMSRestAPIException();
                        failedObjectsQueue.addAll(result.getFailedObjects());
                    }
                else if (result.getErrorMessage() != null )
                    {
                        resultantError = result.getErrorMessage();
                        failedObjectsQueue.addAll(result.getFailedObjects());
                    }
                // The failed objects have already been copied into the retry queue, so clearing
                // them here does not lose anything that needs retrying.
                result.clearFailedObjects();
                collectors.remove(collector);
            }
            // After a take at the cap, 9 tasks remain, so the new batch is still submitted in the
            // same pass.
            if (collectors.size() < 10 && !objects.isEmpty()) {
                ForkedObjectCollector<Map<String, String>> dataCollector = new ForkedObjectCollector<>(true);
                dataCollector.setRequest(request);
                dataCollector.setListener(this);
                dataCollector.setObjects(objects);
                Future collector = completionService.submit(dataCollector);
                collectors.put(collector, dataCollector);
            }
            reportJob.setPercentageCompleted(com.calvodex.o365.server.util.CommonUtil.getIntPercentage(processedCount, totalCount));
            // The threshold moves up one step per pass, so at most one status line is logged per
            // pass even if several steps were crossed.
            if (processedCount >= printStatusFactor) {
                printStatusFactor += addBy;
                CommonConstants.logger.log(Level.INFO, "ExchangeRestAPIObjectListener:: Account ID: "+accountId+" Report Name: "+title+" -- processed count/total: (" + processedCount + "/" + totalCount + ") success count: " + successCount);
            }
            // Collection stops early once failed attempts, counted cumulatively across retries,
            // reach 50. Tasks still running are drained below.
            if ((processedCount - successCount) >= 50) 
            {
                CommonConstants.logger.log(Level.INFO, "ExchangeRestAPIObjectListener:: Breaking the report collection due to failed count is excess! Account ID: "+accountId+" Report Name: "+title);
                break;
            }
        }
        // Waits for every remaining task after the loop ends through completion, a stop or the
        // early break. Failures here set the error but are not queued for retry.
        while (!collectors.isEmpty()) {
            Future<ForkedObjectCollector> collector = completionService.take();
            ForkedObjectCollector result = collectors.get(collector);
            processedCount +=  result.getProcessedCount();
            successCount +=  result.getSuccessCount();
            if (result.getMSRestAPIException() != null) 
                resultantException = result.getMSRestAPIException();
            else if (result.getErrorMessage() != null ) 
                resultantError = result.getErrorMessage();
            result.clearFailedObjects();
            collectors.remove(collector);
        }
        CommonConstants.logger.log(Level.INFO, "Collection completed! Account ID: "+accountId+" Report Name: "+title+" --  success count: " + successCount);
        threadPool.shutdown();
        failedObjectsQueue.clear();
        if (resultantException != null ) 
            throw resultantException;
        if (resultantError != null ) 
            throw new Exception(resultantError);
    }
    
    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception {
        // Pages are appended to the previous result, so the rule and updateData see all of the
        // response gathered so far.
        JSONObject currentResult = previousResult == null ? r : JSONUtil.appendJSON(previousResult, r);
        Rule rule = request.getRule();
        RestAPIRequest childRequest = request.getChildRequest();
        // A request without a rule always passes validation.
        boolean ruleValidated = rule == null || rule.validate(currentResult);
        if(ruleValidated){
            // Returns false without storing anything when the listener is stopped or there is no
            // result.
            if (currentResult != null && !isStopped()) {
                if (childRequest == null) {
                    updateData(currentResult);
                }
                else {
                    // The child request is cloned so that filling in its headers, path and query
                    // from this result does not change the shared child template. The current
                    // result is passed on as the parent data.
                    RestAPIRequest leadingRequest = childRequest.clone();
                    if (leadingRequest.getJsonTransformer() != null) {
                        leadingRequest.getJsonTransformer().transformInOld(currentResult);
                    }
                    leadingRequest.setHeader("BEARER_TOKEN",leadingRequest.getToken());
                    leadingRequest.updatePathValues(currentResult);
                    leadingRequest.updateQueryMap(currentResult);
                    ExchangeRestAPICollector.collectData(leadingRequest,this,currentResult);
                }
                return true;
            }
        } else {
            // When the rule fails but the child is marked OPTIONAL_CHILD, the parent result is
            // still stored and true is returned. Otherwise the failure is only logged at FINEST
            // and false is returned.
            if (childRequest != null && ReportHandler.RelationShipType.getRelationShipType(childRequest.getRelationShipType()) == ReportHandler.RelationShipType.OPTIONAL_CHILD) {
                updateData(currentResult);
                return true;
            }
            LOGGER.finest("Rule validation failed : \n\tRule -> "+rule.toString()+"\n\tData -> "+currentResult);
        }
        return false;
    }
}
