/*
 * Collects event records for a report in time slices from a computed start time up to now.
 * processRequest picks the start from the last stored event time, the product installation time or
 * a 30-day cap, then steps forward in batches of AUDIT_FRAGMENT_HOURS, kept between 0.5 and 24
 * hours. Each batch fills {0} and {1} in the request's $filter with UTC timestamps and collects
 * through MSRestAPIDataCollector with this listener as the callback. updateData counts rows and
 * records the first event time per batch, and completeCurrentBatch writes the queued tables,
 * flushes the search index and saves that time for the next run. run follows the parent's flow.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.logging.Level;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class RestAPIPeriodicListener extends RestAPIListener {

    /**
     * First activityDateTime or createdDateTime seen in the current batch; when no record has
     * either, no time is saved for that batch.
     */
    Object lastLogTime = null;

    /**
     * Rows passed to updateData in the current batch, used only in the batch log line.
     */
    int batchCount = 0;

    @Override
    public void run() {
        MSRestAPIException me = null;
        try {
            try {
                // The parent's preparation sets the ids and job state used by processRequest and
                // the queries below.
                RestAPIRequest restApi = getPreProcessedRequest();

                while (!reportJob.canResume()) {
                    sleep(10000);
                }

                if (reportJob.isHasError()) {
                    throw new Exception(reportJob.getMessage());
                }

                try {
                    restApi.setHeader("BEARER_TOKEN", restApi.getToken());

                    processRequest(restApi);
                } catch (RestAPIException ex) {
                    me = new MSRestAPIException(ex);
                    reportLogger.log(Level.INFO,
                            "RestAPIPeriodicListener:: Status Code:{0} {1} {2} ",
                            new String[]{String.valueOf(me.getStatusCode()),
                                me.getErrorMessage(), me.getMessage()});
                    reportJob.setError(me.getCustomMessage(), true);
                }

            } catch (IOException h) {
                reportLogger.log(Level.INFO, "RestAPIPeriodicListener:: IOException in run(): " + h.getMessage(), h);
                me = new MSRestAPIException(-1, h.getMessage(), h);
                reportJob.setError(me.getCustomMessage(), true);

            } catch (DataAccessException d) {
                reportLogger.log(Level.INFO, "RestAPIPeriodicListener:: DataAccessException in run(): " + d.getMessage(), d);
                me = new MSRestAPIException(-1, d.getMessage(), d);
                reportJob.setError(me.getCustomMessage(), true);
            } catch (Exception e) {
                reportLogger.log(Level.INFO, "RestAPIPeriodicListener:: Exception in run(): " + e.getMessage(), e);
                reportJob.setError(e.getMessage(), true);
            }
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

    @Override
    void processRequest(RestAPIRequest restApi) throws Exception {
        // one day in milliseconds
        Long msOneDay = 24 * 60 * 60 * 1000L;

        // The maximum time range of event log for auditing (days)
        int maxDays = 30;
        // An int times a Long unboxes to long arithmetic, giving 2,592,000,000 ms with no
        // overflow.
        long maxInterval = maxDays * msOneDay;
        
        // Default fragmentation time interval (hours)
        Double defaultThreshold = 24.0;
        // The time range of event that is fragmented and processed in an iteration (hours)(min = 0.5 & max = defaultThreshold)
        Double customThreshold = ProductHandler.getExecutionPolicy().optDouble("AUDIT_FRAGMENT_HOURS", defaultThreshold);
        
        // The policy value is clamped, so 0.25 becomes 0.5 and 48 becomes 24.
        if(customThreshold < 0.5) customThreshold = 0.5;
        if(customThreshold > defaultThreshold) customThreshold = defaultThreshold;
        
        // The values are compared as doubles, since != on two Double objects would compare
        // references.
        if (customThreshold.doubleValue() != defaultThreshold.doubleValue()) reportLogger.log(Level.FINE, "RestAPIPeriodicListener:: Audit fragmentation is set as " + customThreshold + " hours");
        // Hours to milliseconds: 0.5 gives 1,800,000 and 24 gives 86,400,000; longValue drops any
        // fraction.
        customThreshold = customThreshold*60*60*1000;
        long periodThreshold = customThreshold.longValue();  // milliseconds
        
        
        // -1 means no earlier usable generation was found or the query failed.
        Long lastEventTime = getLastEventTime();
        Long endTime = System.currentTimeMillis();

        // startTime to be set depending on the actual products installation time & last collected time
        Calendar cal = Calendar.getInstance();
        // With no history, the start is the install time if that is within 30 days but at least
        // one day back: installed 5 hours ago starts 24 hours back, 10 days ago starts at install,
        // 40 days ago or unknown starts 30 days back.
        if (lastEventTime != null && lastEventTime == -1) {
            Long productInstallationTime = ProductHandler.getProductInstallationTime();
            if (    (productInstallationTime != null) && 
                    ((endTime - productInstallationTime) < maxInterval)    ) {  // to consider the threshold = 30 days
                if ((endTime - productInstallationTime) < msOneDay) {
                    cal.setTimeInMillis((endTime - msOneDay));
                } else {
                    cal.setTimeInMillis(productInstallationTime);
                }
            } else {
                cal.add(Calendar.DAY_OF_MONTH, -1 * maxDays);  // always remains the threshold = last 30 days
            }
        } else if (lastEventTime != null && (endTime - lastEventTime) < maxInterval) {
            // A stored event time within 30 days resumes from there; an older or null one falls
            // back to 30 days.
            cal.setTimeInMillis(lastEventTime);

        } else {
            cal.add(Calendar.DAY_OF_MONTH, -1 * maxDays);
        }
        long startTime = cal.getTimeInMillis();

        reportLogger.log(Level.INFO, "Collecting data for report-" + title + " REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId
                + " Duration - " + (new Date(startTime)) + " to " + (new Date(endTime)));

        // Query initialization
        String filterValue = restApi.getQueryMap().get("$filter");
        // Produces the UTC timestamps written into the $filter placeholders.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));

        // Loop for fragmented data collection
        while (((endTime - startTime) > 0) && !isStopInvoked) {

            // Used only to log how long this batch took.
            Long executionStartTime = System.currentTimeMillis();

            // fragmented time interval
            Long batchStartTime = startTime;
            Long batchEndTime;
            // With a 24-hour slice and 30 hours left, the first batch covers 24 hours and the next
            // one the last 6, ending at endTime.
            if ((endTime - startTime) > periodThreshold) {
                batchEndTime = startTime + periodThreshold;
            } else {
                batchEndTime = endTime;
            }
            // Start always advances by a full slice, so after the last short batch endTime -
            // startTime is not positive and the loop ends; endTime is fixed, so later events wait
            // for the next run.
            startTime += periodThreshold;

            reportLogger.log(Level.FINE, "RestAPIPeriodicListener - Batch collection started for "
                    + " REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId
                    + " Duration - " + (new Date(batchStartTime)) + " to " + (new Date(batchEndTime)));

            RestAPIRequest clone = restApi.clone();
            // The request must carry a $filter with {0} and {1}; without one, replace is called on
            // null and throws a NullPointerException.
            clone.setQuery("$filter", filterValue.replace("{0}", sdf.format(new Date(batchStartTime))).replace("{1}", sdf.format(new Date(batchEndTime))));

            // Both are per batch, so they are reset before updateData starts counting for this
            // slice.
            batchCount = 0;
            lastLogTime = null;
            MSRestAPIDataCollector.collectData(clone, this, null);

            // Runs after each batch so the saved event time never runs ahead of stored data.
            completeCurrentBatch();

            reportLogger.log(Level.FINE, "RestAPIPeriodicListener - Batch collection completed for  REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId
                    + " Duration - " + (new Date(batchStartTime)) + " to " + (new Date(batchEndTime))
                    + " Time Taken - " + CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - executionStartTime) + " Count - " + batchCount);

        }
    }

    @Override
    public void updateData(JSONObject data) {

        batchCount++;

        // Only the first record of the batch sets the time; later records leave it unchanged.
        if (lastLogTime == null) {
            if (data.has("activityDateTime")) {
                lastLogTime = data.get("activityDateTime");
            } else if (data.has("createdDateTime")) {
                lastLogTime = data.get("createdDateTime");
            }
        }

        // Storage itself is left to the parent.
        super.updateData(data);
    }

    /**
     * Writes every queued table, then waits for the ES indexer when the report indexes results; an
     * exception is logged and rethrown, so processRequest stops and run records the error.
     */
    private void completeCurrentBatch() {
        boolean batchStored = false;
        try {
            for (DBTable table : tables) {
                dbQueue.updateTable(table);
            }

            if (ProductHandler.isESEnabled && reportProps.has("RESULT_TABLE_INDEX_NAME")) {
                ESHandler.flushDefaultIndexer();
                ESStartupHandler.esIndexer.waitForCompletion();
            }
            batchStored = true;
            
        } catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
            throw e;
        } finally {
            // The time is saved only after the batch was stored and flushed, unless a stop was
            // requested.
            if (batchStored && !isStopInvoked) {
                setLastEventTime();
            }
        }
    }

    /**
     * Reads the newest other generation of this account and report that either has a stored event
     * time or has none but SUCCESS status; it also puts that row's generation time into
     * reportProps as LAST_RUN_TIME.
     */
    private Long getLastEventTime() {
        Object lastReportActivityTime = -1;
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            // The current generation is excluded because its row may already hold this run's event
            // times.
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.NOT_EQUAL));

            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "LAST_EVENT_DATE_IN_MILLIS"), null, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL, false));
            c = c.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "LAST_EVENT_DATE_IN_MILLIS"), null, QueryConstants.NOT_EQUAL));
            // The built grouping is (no event time AND SUCCESS) OR (event time present).
            crit = crit.and(c);

            selectQuery.setCriteria(crit);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false));
            // Sorting by generation id descending with a one-row range keeps only the latest
            // match.
            selectQuery.setRange(new Range(1, 1));

            DataObject dObj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(selectQuery);

            if (!dObj.isEmpty()) {
                Row genRow = dObj.getFirstRow("O365ReportGenerationDetails");

                lastReportActivityTime = genRow.get("LAST_EVENT_DATE_IN_MILLIS");

                if (lastReportActivityTime == null) {
                    // A generation with no event time resumes one day before it ran:
                    // GENERATION_TIME minus 86,400,000 ms.
                    lastReportActivityTime = (Long) genRow.get("GENERATION_TIME") - (1 * 24 * 60 * 60 * 1000);
                }

                reportProps.put("LAST_RUN_TIME", ((Long) genRow.get("GENERATION_TIME")).longValue());
            }
        } catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
        }
        // The value goes through toString so any numeric column type parses into a Long.
        return lastReportActivityTime == null ? null : new Long(lastReportActivityTime.toString());
    }

    /**
     * Parses lastLogTime as an ISO date-time and writes its milliseconds into this generation's
     * row, which the next run's getLastEventTime reads; a failure is logged and the earlier saved
     * value stays.
     */
    private void setLastEventTime() {
        try {
            if (lastLogTime != null) {
                Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
                updateQuery.setCriteria(criteria);
                DateTime d = DateTime.parse(lastLogTime.toString());
                updateQuery.setUpdateColumn("LAST_EVENT_DATE_IN_MILLIS", d.getMillis());
                com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().update(updateQuery);
            }
        } catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
        }
    }

}
