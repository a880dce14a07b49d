/*
 * Rolls an Elasticsearch index over to a new numbered index ("base_N") once the current latest
 * index of a configured policy reaches a document-count, size or day-span threshold. The scheduled
 * task calls splitIndices, which reads every policy row, resolves the latest index for its base
 * name, compares that index's stats with the thresholds and calls createNewIndex when one is met.
 * createNewIndex creates the index, stores a split row with STATUS 0 and updates the shared maps
 * in ESIndexSplittingHandler. updateSplittedIndex later fills that row with the index's event-time
 * range and document count, sets STATUS 1 and registers the index in dataSplitIndices.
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

    /**
     * The task context is not read; each scheduled run is one full pass over all policies.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        splitIndices();
    }

    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Runs after ESStarter.checkForElasticSearchLock; an exception from it or from any later step
     * ends the whole pass, skipping the remaining policies.
     */
    public static void splitIndices() {
        try {
            ESStarter.checkForElasticSearchLock();
            // A null criteria loads every row of the policy table.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", (Criteria) null);
            Iterator it = dataObject.getRows("ADSESIndexSplittingPolicy");
            while (it.hasNext()) {
                Row policyRow = (Row) it.next();
                String statsIndex = getLatestIndex((String) policyRow.get("INDEX_NAME"));

                logger.info("Checking stats of Index  for Splitting: - " + statsIndex);

                JSONObject stats = ESHandler.getIndicesStats(statsIndex);
                Long docsThreshold = (Long) policyRow.get("DOCS_THRESHOLD");
                Double sizeThreshold = (Double) policyRow.get("SIZE_THRESHOLD");
                Long daysThreshold = (Long) policyRow.get("DAYS_THRESHOLD");
                String daysColumn = (String) policyRow.get("DAYS_COLUMN");
                JSONObject indexSettings = policyRow.get("INDEX_SETTINGS") != null ? new JSONObject(policyRow.get("INDEX_SETTINGS").toString()) : null;

                // The three checks are exclusive, so at most one new index is created per policy
                // per pass, and the day span is queried only when neither the document nor the
                // size limit is met; a missing stat counts as 0.
                if (docsThreshold != null && stats.optLong("DOCS_COUNT",0) >= docsThreshold) {
                    logger.info(statsIndex + " - Meets the Docs Threshold Limit. Going to create new index...");
                    createNewIndex(statsIndex, indexSettings);
                } else if (sizeThreshold != null && stats.optLong("SIZE_IN_BYTES",0) >= (sizeThreshold * Math.pow(1024, 3))) {
                    logger.info(statsIndex + " - Meets the Size Threshold Limit. Going to create new index...");
                    createNewIndex(statsIndex, indexSettings);
                } else if (daysThreshold != null && daysColumn != null) {
                    ESRetriever retriever = ESHandler.getESRetriever(statsIndex);
                    retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(statsIndex, daysColumn));
                    retriever.search();
                    Aggregations aggs = retriever.getAggregations();
                    ParsedStats extendedStats = (ParsedStats)aggs.get(statsIndex);
                    // The stats aggregation over daysColumn yields the smallest and largest
                    // values, read as epoch milliseconds.
                    long diff = (long) extendedStats.getMax() - (long) extendedStats.getMin();
                    // The span is cut to whole days and must exceed the threshold: 734,400,000 ms
                    // is 8.5 days, giving 8, which triggers a split for a threshold of 7 but not
                    // for 8.
                    if ((diff > 0) && ((int) (diff / (24 * 60 * 60 * 1000L)) > daysThreshold)) {
                        logger.info(statsIndex + " - Meets the Days Threshold Limit. Going to create new index...");
                        createNewIndex(statsIndex, indexSettings);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while splitting indices : " + e.getMessage(), e);
        }

    }

    /**
     * Takes the split row with the highest INDEX_UNIQUE_ID for the base name; returns the base
     * name itself when no split exists or the lookup fails.
     */
    private static String getLatestIndex(String baseIndexName) {
        try {
            DataObject indicesObj = CommonUtil.getPersistenceLite().get("ADSESIndexSplitting",
                    new Criteria(Column.getColumn("ADSESIndexSplitting", "BASE_INDEX_NAME"), baseIndexName, 0));
            if (indicesObj.isEmpty()) {
                return baseIndexName;
            } else {
                indicesObj.sortRows("ADSESIndexSplitting", new SortColumn[]{new SortColumn(Column.getColumn("ADSESIndexSplitting", "INDEX_UNIQUE_ID"), false)});
                Row latestIndexSpitRow = indicesObj.getFirstRow("ADSESIndexSplitting");
                return (String) latestIndexSpitRow.get("INDEX_NAME");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting latest index : ", e);
            return baseIndexName;
        }
    }

    public static String createNewIndex(String statsIndex, JSONObject indexSettings) {
        // Splits made through this overload are recorded with TYPE 1.
        return createNewIndex(statsIndex, indexSettings, 1);
    }

    public static String createNewIndex(String statsIndex, JSONObject indexSettings, Integer type) {

        int newIndexNameSuffix = 1;

        // The base is the text before the first underscore, and the latest index is resolved again
        // here, so callers may pass any index of the series.
        statsIndex = ESIndexSplittingHandler.getLatestIndex(statsIndex.split("_")[0]);
        // "logs_3" yields suffix 4 and the new name "logs_4"; a bare "logs" keeps suffix 1 and
        // yields "logs_1".
        if (statsIndex.contains("_")) {

            String indexNum = statsIndex.split("_")[1];
            newIndexNameSuffix = Integer.parseInt(indexNum) + 1;
        }

        String baseIndex = statsIndex.split("_")[0];
        String newIndexName = baseIndex + "_" + newIndexNameSuffix;

        try {
            // With no settings given, the settings stored on the base index's policy row are used,
            // if such a row exists.
            if(indexSettings == null){
                DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy",
                        new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), baseIndex, 0));
                if(!dataObject.isEmpty()) {
                    Row policyRow = dataObject.getRow("ADSESIndexSplittingPolicy");
                    indexSettings = policyRow.get("INDEX_SETTINGS") != null ? new JSONObject(policyRow.get("INDEX_SETTINGS").toString()) : null;
                }
            }
            ESHandler.createIndex(newIndexName, indexSettings, false);
            logger.info("New index created :  " + newIndexName);
            // STATUS 0 marks a split index whose event-time range has not yet been filled in by
            // updateSplittedIndex.
            DataObject object = new WritableDataObject();
            Row row = new Row("ADSESIndexSplitting");
            row.set("INDEX_NAME", newIndexName);
            row.set("BASE_INDEX_NAME", baseIndex);
            row.set("SPLIT_TIME", new Timestamp(new Date().getTime()));
            row.set("STATUS", 0);
            row.set("TYPE", type);
            object.addRow(row);
            CommonUtil.getPersistenceLite().add(object);
            // A base index already in the in-memory map gets the new index appended and becomes
            // its latest; otherwise the handler builds the base's metadata itself.
            if (ESIndexSplittingHandler.splitIndices.containsKey(baseIndex)) {
                ESIndexSplittingHandler.splitIndices.get(baseIndex).add(new ESIndexSplittingHandler.MetaIndex((String) row.get("INDEX_NAME"), (String) row.get("BASE_INDEX_NAME"), (Timestamp) row.get("SPLIT_TIME"), (Integer) row.get("TYPE")));
                ESIndexSplittingHandler.splitIndexVsLatestIndex.put(baseIndex, newIndexName);
            } else {
                ESIndexSplittingHandler.addIndexToMetaData(baseIndex);
            }
            return newIndexName;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while adding split index data : ", e);
        }
        // Any failure in the lookup, index creation or persistence is logged, and the caller gets
        // null instead of a name.
        return null;
    }

    /**
     * Requires an existing split row for newIndexName; unlike the methods above, exceptions
     * propagate to the caller.
     */
    public static void updateSplittedIndex(String newIndexName, String dateField) throws Exception{
        DataObject obj = CommonUtil.getPersistenceLite().get("ADSESIndexSplitting",
                new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), newIndexName, 0));
        Row row = obj.getRow("ADSESIndexSplitting");
        ESRetriever retriever = ESHandler.getESRetriever(newIndexName);
        retriever.setRange(0);
        // Without an explicit field, the policy's DAYS_COLUMN for the base name (text before the
        // first underscore) is used.
        if(dateField==null){
            DataObject splitPolicyObj = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy",
                    new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), newIndexName.split("_")[0], 0));
            Row policyRow = splitPolicyObj.getRow("ADSESIndexSplittingPolicy");
            dateField = (String) policyRow.get("DAYS_COLUMN");
        }
        retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(newIndexName, dateField));
        retriever.search();
        Aggregations aggs = retriever.getAggregations();
        ParsedStats extendedStats = (ParsedStats) aggs.get(newIndexName);
        // Min and max are stored both as raw milliseconds and as timestamps; the document count
        // comes from the same aggregation.
        row.set("MAX_EVENT_TIME_IN_MILLS", (long) extendedStats.getMax());
        row.set("MAX_EVENT_TIME", new Timestamp((long) extendedStats.getMax()));
        row.set("MIN_EVENT_TIME_IN_MILLS", (long) extendedStats.getMin());
        row.set("MIN_EVENT_TIME", new Timestamp((long) extendedStats.getMin()));
        row.set("SPLITTED_DOCS_COUNT", extendedStats.getCount());
        row.set("STATUS",1);
        row.set("UPDATED_TIME",new Timestamp(new Date().getTime()));
        obj.updateRow(row);
        CommonUtil.getPersistenceLite().update(obj);
        String baseIndex = newIndexName.split("_")[0];
        // Registers the index with its event-time range so the handler can map time ranges to
        // split indices.
        if (ESIndexSplittingHandler.dataSplitIndices.containsKey(baseIndex)) {
            ESIndexSplittingHandler.dataSplitIndices.get(baseIndex).add(new ESIndexSplittingHandler.MetaIndex((String) row.get("INDEX_NAME"), (String) row.get("BASE_INDEX_NAME"), (Timestamp) row.get("SPLIT_TIME"), (Long) row.get("MIN_EVENT_TIME_IN_MILLS"), (Long) row.get("MAX_EVENT_TIME_IN_MILLS"), (Integer) row.get("TYPE")));
        } else {
            ESIndexSplittingHandler.addIndexToMetaData(baseIndex);
        }
    }

}
