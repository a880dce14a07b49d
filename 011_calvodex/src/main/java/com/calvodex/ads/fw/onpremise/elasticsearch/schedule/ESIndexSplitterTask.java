/*
 * Scheduled task that rolls an Elasticsearch index over to a new numbered index once a policy
 * threshold is met. splitIndices reads every ADSESIndexSplittingPolicy row, finds the newest split
 * through getLatestIndex, and checks its stats against the document-count, size and day-span
 * thresholds. createNewIndex creates the next base_N index, records it in ADSESIndexSplitting with
 * STATUS 0, and updates the shared maps in ESIndexSplittingHandler. updateSplittedIndex is called
 * separately to store a split's event-time range and document count, set STATUS to 1, and register
 * it in the data-split map. The base name is always the text before the first underscore, so a
 * base name that itself contains an underscore is cut short.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.json.JSONObject;

public class ESIndexSplitterTask implements Task {
    private static Logger logger = Logger.getLogger("ESLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        splitIndices();
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Checks whether each index with a splitting policy needs splitting and splits it if needed.
     */
    public static void splitIndices() {
        try {
            // Runs before any policy is read; if it throws, the catch at the end ends the whole
            // run with no index checked.
            ESStarter.checkForElasticSearchLock();
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", (Criteria) null);
            Iterator it = dataObject.getRows("ADSESIndexSplittingPolicy");
            while (it.hasNext()) {
                Row policyRow = (Row) it.next();
                // Stats come from the newest split of the policy's index, or from the index itself
                // when it has no splits, so thresholds apply to that one index and not to the base
                // and its splits together.
                String statsIndex = getLatestIndex((String) policyRow.get("INDEX_NAME"));
                logger.info("Checking stats of Index  for Splitting: - " + statsIndex);
                JSONObject stats = ESHandler.getIndicesStats(statsIndex);

                Long docsThreshold = (Long) policyRow.get("DOCS_THRESHOLD");
                Double sizeThreshold = (Double) policyRow.get("SIZE_THRESHOLD");
                Long daysThreshold = (Long) policyRow.get("DAYS_THRESHOLD");
                String daysColumn = (String) policyRow.get("DAYS_COLUMN");
                JSONObject indexSettings = (policyRow.get("INDEX_SETTINGS") != null) ?
                        new JSONObject(policyRow.get("INDEX_SETTINGS").toString()) : null;

                // Thresholds are tried in the order docs, size, days, and only the first that
                // matches acts, so at most one new index is created per policy per run. A missing
                // stats key counts as 0.
                if ((docsThreshold != null && stats.optLong("DOCS_COUNT", 0) >= docsThreshold)) {
                    logger.info(statsIndex + " - Meets the Docs Threshold Limit. Going to create new index...");
                    createNewIndex(statsIndex, indexSettings);
                } else if ((sizeThreshold != null && stats.optLong("SIZE_IN_BYTES", 0) >= sizeThreshold * Math.pow(1024, 3))) {
                    logger.info(statsIndex + " - Meets the Size Threshold Limit. Going to create new index...");
                    createNewIndex(statsIndex, indexSettings);
                } else if ((daysThreshold != null && daysColumn != null)) {
                    // Get Min and Max date from index and check difference
                    ESRetriever retriever = ESHandler.getESRetriever(statsIndex);
                    retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(statsIndex, daysColumn));
                    retriever.search();

                    Aggregations aggs = retriever.getAggregations();
                    ParsedStats extendedStats = (ParsedStats) aggs.get(statsIndex);
                    // The span is the newest minus the oldest value of the days column, in
                    // milliseconds.
                    long diff = (long)extendedStats.getMax() - (long)extendedStats.getMin();
                    // Whole days are truncated and must be strictly greater than the threshold.
                    // For example, a span of 10.5 days gives 10, which does not exceed a threshold
                    // of 10, so at least 11 full days are needed.
                    if (diff > 0 && (int)(diff/(24*60*60*1000)) > daysThreshold) {
                        logger.info(statsIndex + " - Meets the Days Threshold Limit. Going to create new index...");
                        createNewIndex(statsIndex, indexSettings);
                    }
                }
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so a failure on one policy skips every policy after it
            // in this run.
            logger.log(Level.INFO, "Error while splitting indices : " + e.getMessage(), e);
        }
    }

    /**
     *  Gets the latest index that was last created after split.
     * @param baseIndexName
     * @return latest index name after split. Returns base index name if no splits yet.
     */
    private static String getLatestIndex(String baseIndexName) {
        try {
           DataObject indicesObj = CommonUtil.getPersistenceLite().get("ADSESIndexSplitting", new Criteria(Column.getColumn("ADSESIndexSplitting","BASE_INDEX_NAME"), baseIndexName,0));

           if(indicesObj.isEmpty()){
               return baseIndexName;
           }
           // Sorting by INDEX_UNIQUE_ID in descending order puts the most recently added split
           // first. On any error the method falls back to the base name.
           indicesObj.sortRows("ADSESIndexSplitting", new SortColumn[] { new SortColumn(Column.getColumn("ADSESIndexSplitting", "INDEX_UNIQUE_ID"), false) });
           Row latestIndexSpitRow = indicesObj.getFirstRow("ADSESIndexSplitting");
           return (String) latestIndexSpitRow.get("INDEX_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting latest index : ", e);
        }
    return baseIndexName;
    }

    /**
     * Creates new index and adds an entry to ADSESIndexSplitting table
     * @param statsIndex - current index name, not stats index
     * @return name of the new index, or null on failure
     */
    public static String createNewIndex(String statsIndex, JSONObject indexSettings) {
        // Splits made by the scheduled check are recorded with TYPE 1.
        return createNewIndex(statsIndex, indexSettings, 1);
    }

    public static String createNewIndex(String statsIndex, JSONObject indexSettings, Integer type) {
        int newIndexNameSuffix = 1;
        // The passed name is resolved again from the base through ESIndexSplittingHandler, so
        // callers may pass either the base or any of its splits.
        statsIndex = ESIndexSplittingHandler.getLatestIndex(statsIndex.split("_")[0]);
        if (statsIndex.contains("_")) {
            String indexNum = statsIndex.split("_")[1];
            // For example, "logs_3" gives suffix 4 and the name "logs_4", while an unsplit "logs"
            // keeps suffix 1 and gives "logs_1". A non-numeric part after the underscore throws
            // NumberFormatException here, outside the try, so it reaches the caller.
            newIndexNameSuffix = Integer.parseInt(indexNum)+1;
        }
        String baseIndex = statsIndex.split("_")[0];
        String newIndexName = baseIndex + "_" + newIndexNameSuffix;

        try {
            // Copy settings from ADSESIndexSplittingPolicy table if null
            if (indexSettings == null) {
                // When no settings are passed, they are taken from the base index's policy row. If
                // that row is missing, the index is created with null settings.
                DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", new Criteria(Column.getColumn("ADSESIndexSplittingPolicy","INDEX_NAME"), baseIndex,0));
                if (!dataObject.isEmpty()) {
                    Row policyRow = dataObject.getRow("ADSESIndexSplittingPolicy");
                    indexSettings = (policyRow.get("INDEX_SETTINGS") != null) ?
                            new JSONObject(policyRow.get("INDEX_SETTINGS").toString()) : null;
                }
            }

            // The index is created before its table row is written. If the insert below fails, the
            // index exists without a row and the method returns null.
            ESHandler.createIndex(newIndexName, indexSettings, false);
            logger.info("New index created :  " + newIndexName);
            DataObject object = new WritableDataObject();
            Row row = new Row("ADSESIndexSplitting");
            row.set("INDEX_NAME", newIndexName);
            row.set("BASE_INDEX_NAME", baseIndex);
            row.set("SPLIT_TIME", new Timestamp(new Date().getTime()));
            // STATUS 0 marks a split that is created but not yet summarized; updateSplittedIndex
            // sets it to 1.
            row.set("STATUS", 0);
            row.set("TYPE", type);
            object.addRow(row);
            CommonUtil.getPersistenceLite().add(object);

            // If the base is already tracked in memory, the new split is appended and the
            // latest-index pointer moves to it. Otherwise the base is handed to
            // addIndexToMetaData.
            if(ESIndexSplittingHandler.splitIndices.containsKey(baseIndex)){
                ESIndexSplittingHandler.splitIndices.get(baseIndex).add(new ESIndexSplittingHandler.MetaIndex((String) row.get("INDEX_NAME"), (String) row.get("BASE_INDEX_NAME"), (Timestamp) row.get("SPLIT_TIME"), (Integer) row.get("TYPE")));
                ESIndexSplittingHandler.splitIndexVsLatestIndex.put(baseIndex, newIndexName);
            } else {
                ESIndexSplittingHandler.addIndexToMetaData(baseIndex);
            }
            return newIndexName;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while adding split index data : ", e);
            return null;
        }
    }

    /**
     * Fills in the event-time range and document count for an existing split row. Unlike
     * createNewIndex, every failure is thrown to the caller.
     */
    public static void updateSplittedIndex(String newIndexName, String dateField) throws Exception {
        DataObject obj = CommonUtil.getPersistenceLite().get("ADSESIndexSplitting", new Criteria(Column.getColumn("ADSESIndexSplitting","INDEX_NAME"), newIndexName,0));
        Row row = obj.getRow("ADSESIndexSplitting");

        ESRetriever retriever = ESHandler.getESRetriever(newIndexName);
        retriever.setRange(0);
        if (dateField == null) {
            // With no date field given, the DAYS_COLUMN of the base index's policy is used.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", new Criteria(Column.getColumn("ADSESIndexSplittingPolicy","INDEX_NAME"), newIndexName.split("_")[0],0));
            Row policyRow = dataObject.getRow("ADSESIndexSplittingPolicy");
            dateField = (String) policyRow.get("DAYS_COLUMN");
        }
        retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(newIndexName, dateField));
        retriever.search();

        Aggregations aggs = retriever.getAggregations();
        ParsedStats extendedStats = (ParsedStats) aggs.get(newIndexName);

        // The stats aggregation returns doubles, which are cast to long milliseconds and stored
        // both as raw values and as Timestamps.
        row.set("MAX_EVENT_TIME_IN_MILLS", (long) extendedStats.getMax());
        row.set("MAX_EVENT_TIME", new Timestamp((long) extendedStats.getMax()));
        row.set("MIN_EVENT_TIME_IN_MILLS", (long) extendedStats.getMin());
        row.set("MIN_EVENT_TIME", new Timestamp((long) extendedStats.getMin()));
        row.set("SPLITTED_DOCS_COUNT", extendedStats.getCount());
        row.set("STATUS", 1);
        row.set("UPDATED_TIME", new Timestamp(new Date().getTime()));
        obj.updateRow(row);
        CommonUtil.getPersistenceLite().update(obj);

        String baseIndex = newIndexName.split("_")[0];
        // dataSplitIndices is kept apart from splitIndices and holds only splits whose event-time
        // range has been filled in, so the MetaIndex added here carries the min and max.
        if (ESIndexSplittingHandler.dataSplitIndices.containsKey(baseIndex)) {
            ESIndexSplittingHandler.dataSplitIndices.get(baseIndex).add(new ESIndexSplittingHandler.MetaIndex((String) row.get("INDEX_NAME"), (String) row.get("BASE_INDEX_NAME"), (Timestamp) row.get("SPLIT_TIME"), (Long) row.get("MIN_EVENT_TIME_IN_MILLS"), (Long) row.get("MAX_EVENT_TIME_IN_MILLS"), (Integer) row.get("TYPE")));
        } else {
            ESIndexSplittingHandler.addIndexToMetaData(baseIndex);
        }
    }
}
