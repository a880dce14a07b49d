/*
 * Runs a report whose input objects are read from a configured database data source, sending each
 * object through a REST API request. processRequest loads the data source configuration, resolves
 * a base generation id through getLastParentGenerationId for non-normal generations, and then
 * takes one of two paths. Requests whose name lacks GRAPH_API are split into batches run by
 * ForkedObjectCollector tasks on a fixed thread pool, with failed objects re-queued for retry.
 * Other requests queue every record on an MSBatchRestAPIDataCollector. Progress comes from the
 * shared processCount and successCount counters, and completeReport shuts the pool down before the
 * parent completes.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.datasource.DataSourceUtil;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSBatchRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.ReportConstants;
import com.calvodex.o365.server.reports.collector.ForkedObjectCollector;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class DBSourceRestAPIListener extends RestAPIListener {

    /**
     * Starts true and is set to false only when getLastParentGenerationId falls back to a delta
     * generation.
     */
    boolean fullGeneration = true;
    ReportConfigImpl reportConfig;

    /**
     * Result count of the source reader, recorded once in processRequest and exposed through the
     * getter.
     */
    private int sourceInputTotalCount = 0;
    /**
     * Maps each submitted future back to its collector, so a future returned by
     * completionService.take() can be resolved to its counts and failed objects. The map size is
     * the number of batches in flight.
     */
    private HashMap<Future, ForkedObjectCollector> collectors = new HashMap<>();
    private ExecutorService threadPool = null;
    private int processCount = 0;
    private int successCount = 0;
    private int totalToProcess = 0;

    /**
     * Keep only the last error or exception merged from a batch. The exception takes precedence
     * when the threaded path throws at the end.
     */
    private String resultantError = null;
    private MSRestAPIException resultantException = null;
    private CompletionService completionService = null;

    @Override
    public void completeReport() {
        // The pool stays null on the batch path, so the guard avoids a NullPointerException there.
        if (threadPool != null) {
            threadPool.shutdown();
        }
        super.completeReport();
    }

    @Override
    void processRequest(RestAPIRequest restApi) throws Exception {
        reportConfig = new ReportConfigImpl();
        JSONObject config = DataSourceUtil.getConfiguration(getDataSourceId(),loginId);
        config.put("USER_ID", loginId);
        config.put("O365_ACCOUNT_ID", accountId);
        config.put("MODULE", "OBJECT_GENERATION");
        if(reportJob.getGenerationType() != ReportHandler.GenerationType.NORMAL) { // Non-normal generation: report data source has to provide only new records.
            // Returns null when the account has no successful prior generation, which leaves the
            // generation id of the config unset.
            Long parentReportGenId = getLastParentGenerationId(config.getLong("REPORT_ID"));
            reportConfig.setReportGenerationId(parentReportGenId);
        }
        reportConfig.setReportSourceReader(config);
        totalToProcess = reportConfig.getReportSourceReader().getResultCount();
        setSourceInputTotalCount(totalToProcess);

        // Sets the logging interval to a fifth of the total, clamped to 50..500. For example, 1000
        // objects give 200, 100 objects give 20 raised to 50, and 10000 give 2000 cut to 500. The
        // minimum of 50 also keeps the modulo in the batch path from dividing by zero.
        int printStatusFactor = totalToProcess/5;
        printStatusFactor = Math.min(500,Math.max(50, printStatusFactor));
        int addBy = printStatusFactor;

        boolean isBatchRequestAvailable = restApi.getName().contains("GRAPH_API");
        if(!isBatchRequestAvailable) {
            setMultiThreadCollection(true);
            String objectTypeDetails = reportProps.optString("OBJECT_TYPE_DETAILS");
            int threadPoolSize = 10;
            if(objectTypeDetails.equalsIgnoreCase("SHAREPOINT_MEMBERS") || objectTypeDetails.equalsIgnoreCase("SHAREPOINT_GROUPS") || objectTypeDetails.equalsIgnoreCase("SHAREPOINT_SITE_ROLES")) {
                // Instead of 10 threads, only 2 for SharePoint Members/Groups/Site Roles
                threadPoolSize = 2;
            }
            threadPool = Executors.newFixedThreadPool(threadPoolSize);
            completionService = new ExecutorCompletionService<>(threadPool);
            int batchNav = 1;
            // Small inputs are spread evenly across the threads, and larger ones get 50 per batch.
            // With 10 threads, 120 objects give ceil(12.0) = 12 per batch, and 1000 objects (at
            // least 500) give 50. With 2 threads, 30 objects give 15. Zero objects give 50.
            int recPerBatch = (totalToProcess > 0 && totalToProcess < 50 * threadPoolSize) ?  (int) Math.ceil(((double) totalToProcess)/threadPoolSize) : 50 ; // For large number of objects, giving 50 per thread .
            // Number of source pages, rounded up. 120/12 gives 10, and 1001/50 gives 20 remainder
            // 1, so 21. Zero objects give 0 pages, so the loop below does nothing.
            int maxPage = (totalToProcess == 0 || totalToProcess % recPerBatch == 0) ? (totalToProcess / recPerBatch) : (totalToProcess / recPerBatch) + 1;
            Queue<JSONObject> failedObjectsQueue = new LinkedList<>();
            // The loop continues past the last page while failed objects are queued or batches
            // still run, so each failure gets retried in later batches; it ends early if the job
            // is stopped.
            while((batchNav <= maxPage || !failedObjectsQueue.isEmpty() || !collectors.isEmpty()) && !this.isStopped()) {
                List<JSONObject> dataList = new ArrayList<>();
                // Source pages are read first. Retries only start after every page has been taken.
                if(batchNav <= maxPage) {
                    for (int i = 0; i < recPerBatch && reportConfig.getReportSourceReader().hasNext(); i++) {
                        dataList.add(reportConfig.getReportSourceReader().next());
                    }
                    batchNav += 1;
                }
                else if(!failedObjectsQueue.isEmpty()) {
                    // Clears the remembered failure before a retry batch, so an error only
                    // survives if the objects fail again later.
                    resultantError = null;
                    resultantException = null;
                    CommonConstants.logger.log(Level.INFO, "DBSourceRestAPIListener:: Failure collection started! Account Id: "+accountId+" Report Name - "+title+" Failure objects size: "+failedObjectsQueue.size());
                    // Drains at most one batch worth of failed objects per pass. Any rest stays
                    // queued for the next pass.
                    while(!failedObjectsQueue.isEmpty() && dataList.size() < recPerBatch) {
                        dataList.add(failedObjectsQueue.poll());
                    }
                }
                // With every slot busy, or with nothing new to submit while batches still run, the
                // loop blocks on the next finished collector and merges its counts before
                // submitting, so no more than threadPoolSize batches run at once.
                if(collectors.size() == threadPoolSize || (dataList.isEmpty() && !collectors.isEmpty())) {
                    // take() blocks until some running batch finishes, in whatever order they
                    // complete.
                    Future collector = completionService.take();
                    ForkedObjectCollector result = collectors.get(collector);
                    processCount += result.getProcessedCount();
                    successCount += result.getSuccessCount();
                    // Failed objects are re-queued only when the batch reported an exception or
                    // error message. Otherwise they are discarded by the clear below.
                    if(result.getMSRestAPIException() != null) {
                        resultantException = result.getMSRestAPIException();
                        failedObjectsQueue.addAll(result.getFailedObjects());
                    }
                    else if(result.getErrorMessage() != null) {
                        resultantError = result.getErrorMessage();
                        failedObjectsQueue.addAll(result.getFailedObjects());
                    }
                    // The failed objects are copied into the queue before being cleared here, so
                    // the retry keeps them.
                    result.clearFailedObjects();
                    collectors.remove(collector);
                }
                // Submits only while a slot is free. The take above frees one when all slots were
                // busy.
                if(collectors.size() < threadPoolSize && !dataList.isEmpty()) {
                    ForkedObjectCollector<JSONObject> dataCollector = new ForkedObjectCollector<>();
                    dataCollector.setRequest(restApi);
                    dataCollector.setListener(this);
                    dataCollector.setObjects(dataList);
                    Future collector = completionService.submit(dataCollector);
                    collectors.put(collector,dataCollector);
                }
                // Percentage is computed from batch results as they are merged, not from objects
                // read.
                reportJob.setPercentageCompleted(CommonUtil.getIntPercentage(processCount, totalToProcess));
                // The log threshold moves up by one interval each time, for example 200, 400, 600.
                // A single pass that jumps several intervals still logs only once.
                if(processCount >= printStatusFactor) {
                    printStatusFactor = printStatusFactor + addBy;
                    CommonConstants.logger.log(Level.INFO,"DBSourceRestAPIListener:: Account ID: "+accountId+" Report Name: "+title+" -- processed count/total: ("+processCount+"/"+totalToProcess+") success count: "+successCount);
                }
                // Counts the processed objects that did not succeed, accumulated over all merged
                // batches including retries. At 50 or more the loop ends, and the in-flight
                // batches are still drained below.
                int failedObjectCount = processCount - successCount;
                if(failedObjectCount >= 50) { // Stop the collection once too many objects have failed
                    CommonConstants.logger.log(Level.INFO, "DBSourceRestAPIListener:: Breaking the report collection due to failed count is excess! Account ID: "+accountId+" Report Name: "+title);
                    break;
                }
            }
            // Waits for every batch still running after the loop ended, whether it ended normally,
            // by stop or by break. Failures merged here are not retried but still decide what is
            // thrown.
            while(!collectors.isEmpty()) {
                Future collector = completionService.take();
                ForkedObjectCollector result = collectors.get(collector);
                processCount += result.getProcessedCount();
                successCount += result.getSuccessCount();
                if(result.getMSRestAPIException() != null) {
                    resultantException = result.getMSRestAPIException();
                }
                else if(result.getErrorMessage() != null) {
                    resultantError = result.getErrorMessage();
                }
                result.clearFailedObjects();
                collectors.remove(collector);
            }
            // Shutting down here does not stop a later completeReport from calling shutdown again,
            // because a repeated shutdown on an ExecutorService has no further effect.
            threadPool.shutdown();
            failedObjectsQueue.clear();
            // The last recorded exception wins over an error message. Each turns the whole report
            // into a failure only after all batches were merged.
            if(resultantException != null) {
                throw  resultantException;
            }
            else if(resultantError != null) {
                throw new Exception(resultantError);
            }
        }
        else {
            ReportConstants.logger.log(Level.INFO,"Batch processing going to be done for Report Display Name: "+reportJob.getReportDisplayName()+" ,Report Name: "+title+" ,Account ID: "+accountId);
            // Batch path: records are queued on the batch collector instead of being run on the
            // local thread pool.
            MSBatchRestAPIDataCollector collector = new MSBatchRestAPIDataCollector(getAccountId(), restApi);
            while(reportConfig.getReportSourceReader().hasNext() && !this.isStopped()) {
                JSONObject data = reportConfig.getReportSourceReader().next();
                // Each record is queued with its own clone of the request, together with this
                // listener.
                collector.addToBatchQueue(restApi.clone(),this,data);
                // On this path processCount counts records queued, not results received, so the
                // percentage reflects reading progress.
                processCount++;
                reportJob.setPercentageCompleted(CommonUtil.getIntPercentage(processCount, totalToProcess));
                // Logs every printStatusFactor records. The clamp above keeps the divisor at least
                // 50.
                if(processCount%printStatusFactor == 0) {
                    ReportConstants.logger.log(Level.INFO,"DBSourceRestAPIListener:: Account ID: "+accountId+" Report Name: "+title+" -- processed count/Total: ("+processCount+"/"+totalToProcess+")");
                }
            }
            // Repeats until checkAndCollectBatch returns false, so requests still queued after
            // reading are collected before close.
            while(collector.checkAndCollectBatch(this)){
                ReportConstants.logger.log(Level.FINEST, "Batch collection final queue stages started for account: " + accountId + " ,Report Name: "+title);
            }
            ReportConstants.logger.log(Level.INFO,"Batch processing completed! for Report Display Name: "+reportJob.getReportDisplayName()+" ,Report Name: "+title+" ,Account ID: "+accountId);
            collector.close();
        }
    }

    /**
     * Finds the generation id that a non-normal run should build on. First it takes the latest
     * successful generation of the reports tied to reportId for this account. A dependent id
     * stored in that row's DETAILS may replace it. Then it checks whether a report tied to
     * parentRepId had a later successful generation of type 1. If so, that generation's id is
     * returned. Otherwise the current generation is stored as type 2 and the fallback id is
     * returned. The result is null when no successful generation exists.
     */
    public Long getLastParentGenerationId(Long parentRepId) throws Exception{

        Long parentReportGenerationId = null;
        SelectQuery sQ = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
        // Note that this first query uses getParentAndSiblingReports(reportId), while the later
        // query uses the parentRepId argument.
        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"), ReportHandler.getParentAndSiblingReports(reportId), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","STATUS"),"SUCCESS",0,false));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","O365_ACCOUNT_ID"), accountId,0));
        sQ.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", new String[]{"GENERATION_TIME","REPORT_GENERATION_ID", "REPORT_GENERATION_VERSION", "DETAILS"}));
        // Sorting by generation id in descending order with a range of one row selects only the
        // latest matching generation.
        sQ.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID"),false));
        sQ.setCriteria(criteria);
        sQ.setRange(new Range(0,1));
        DataObject reportGenDO =(com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite()).get(sQ);
        /**
         * We will get the last Success status report generation id.
         * Then we need to find whether a parent report got synced after it.
         * If yes we need to use its report generation id
         * Otherwise the current generation is marked as a delta generation based on the last success report gen id
         */

        Row lastSuccessRow = reportGenDO.getRow("O365ReportGenerationDetails");
        // Without a successful generation nothing else is queried, and null is returned.
        if(lastSuccessRow != null){
            parentReportGenerationId = (Long) lastSuccessRow.get("REPORT_GENERATION_ID");

            /**
             * As the current report is a child of parent report,
             * We need to check the information of parent report's actual report generation id for this child report.
             *
             * As the original report can be parent report, re-generated report id for parent or for another parent's child.
             * Get the report generation status information of all the parent report with single select query.
             */

            boolean isPrevGenerationFound = false;
            sQ = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Long[] allParentReportIds = ReportHandler.getParentAndSiblingReports(parentRepId);
            String details = (String) lastSuccessRow.get("DETAILS");
            // DETAILS may hold a DEPENDENT_REPORT_GENERATION_IDS object keyed by report id
            // strings. The first id of allParentReportIds present in it supplies the generation
            // id, and the search stops there.
            if(details != null){
                try{
                    JSONObject object = new JSONObject(details);
                    if(object.has("DEPENDENT_REPORT_GENERATION_IDS")){
                        JSONObject dependentReportVsJobIds = object.optJSONObject("DEPENDENT_REPORT_GENERATION_IDS");
                        String[] reportIds = Arrays.stream(allParentReportIds).map(String::valueOf).toArray(String[]::new);
                        for(String report : reportIds){
                            if (dependentReportVsJobIds.has(report)){
                                parentReportGenerationId = dependentReportVsJobIds.getLong(report);
                                isPrevGenerationFound = true;
                                break;
                            }
                        }
                    }
                }
                catch (JSONException je){
                    // Malformed DETAILS is only logged, and the id of the last success row is
                    // kept.
                    reportLogger.log(Level.FINEST,"DBSourceRestAPIListener:: JSONException while getting report generation details of GEN_ID: " + lastSuccessRow.get("REPORT_GENERATION_ID"));
                }
            }
            // Second query: successful type-1 generations of the parent reports for this account,
            // filtered against the generation time of the last success row. When a dependent id
            // was found, the id is also filtered against it.
            criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"),allParentReportIds,8);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","GENERATION_TIME"),lastSuccessRow.get("GENERATION_TIME"),5));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","STATUS"),"SUCCESS",0,false));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","O365_ACCOUNT_ID"), accountId,0));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","GENERATION_TYPE"), 1, 0));
            if(isPrevGenerationFound) criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID"),parentReportGenerationId,1));
            sQ.setCriteria(criteria);
            sQ.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID"),false)); // This is used to get the latest upto date report for the parent report from the available parentreports
            sQ.setRange(new Range(0,1));
            sQ.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", new String[]{"REPORT_GENERATION_ID", "REPORT_GENERATION_VERSION", "GENERATION_TIME"}));
            DataObject parentReportGenDO =(com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite()).get(sQ);
            // A parent generation that matches the filters was synced in between, so its id
            // replaces the fallback.
            if(!parentReportGenDO.isEmpty()){
                Row parentGenRow = parentReportGenDO.getRow("O365ReportGenerationDetails");
                parentReportGenerationId = (Long) parentGenRow.get("REPORT_GENERATION_ID");
                reportLogger.log(Level.INFO,"DBSourceRestAPIListener :: Parent report was synced in-between:"+parentRepId+" lastGenerationId - "+parentReportGenerationId);
            }
            else{
                // Delta case: the current generation row (generationId) is changed to
                // GENERATION_TYPE 2 in the database. A dependent id is advanced by one, for
                // example 41 becomes 42. A plain last-success id is returned as found.
                fullGeneration = false;
                if(isPrevGenerationFound)
                    parentReportGenerationId = parentReportGenerationId+1;
                UpdateQuery updateQuery =  new UpdateQueryImpl("O365ReportGenerationDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID"),generationId,0));
                updateQuery.setUpdateColumn("GENERATION_TYPE", 2);
                com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().update(updateQuery);
                reportLogger.log(Level.INFO,"DBSourceRestAPIListener :: Using delta generation with parent report gen ID: "+parentReportGenerationId);
            }
        }

        return parentReportGenerationId;
    }

    Long getDataSourceId() throws Exception{

        // Reads the O365ReportVsDataSource row for reportId with TYPE 1 and returns its
        // DATA_SOURCE_CONFIG_ID, which processRequest passes to DataSourceUtil.getConfiguration.
        DataObject dO = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365ReportVsDataSource",new Criteria(Column.getColumn("O365ReportVsDataSource","REPORT_ID"), reportId, 0).and(new Criteria(Column.getColumn("O365ReportVsDataSource","TYPE"),1,0)));
        return (Long) dO.getRow("O365ReportVsDataSource").get("DATA_SOURCE_CONFIG_ID");
    }

    public int getSourceInputTotalCount() {
        return sourceInputTotalCount;
    }

    /**
     * Called by processRequest with the reader's result count before collection starts.
     */
    public void setSourceInputTotalCount(int sourceInputTotalCount) {
        this.sourceInputTotalCount = sourceInputTotalCount;
    }
}
