/*
 * Moves documents older than an archive cutoff out of an Elasticsearch index pattern into new
 * indices, but only when the oldest document is older than the cutoff and the matched count
 * exceeds a threshold. splitIndex copies its arguments into instance fields, then runs a scrolling
 * retriever with a "before cutoff" query and a stats aggregation on the date field. In
 * multiple-indices mode it copies each hit through a bulk indexer into a series of new indices,
 * checks the indexed count, and deletes the source documents. Otherwise it cuts the date span into
 * time slices and reindexes each slice on the server, deleting the source data after each success.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESIndexSplitterTask;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.json.JSONObject;

public class ESIndexSplitter {

    private static Logger logger = Logger.getLogger("ESLogger");

    private String indexPattern;
    /**
     * Only a starting value: each splitIndex call overwrites it with its argument.
     */
    private long docsThreshold = 500000L;
    private int archiveDays;
    private String dateField;
    private static ESIndexSplitter instance = null;
    /**
     * Static, so every split in the JVM runs one at a time and the shared fields are set and read
     * under it.
     */
    private static final Object INDEX_SPLITTING_LOCK = new Object();

    /**
     * Returns one shared instance, created on the first call.
     */
    public static ESIndexSplitter getInstance() {
        if (instance == null) {
            instance = new ESIndexSplitter();
        }
        return instance;
    }

    /**
     * Uses a batch size of 1000 and the time-slice mode.
     */
    public void splitIndex(String indexPattern, JSONObject indexSettings, String dateField, int archiveDays, long docsThreshold) throws Exception {
        splitIndex(indexPattern, indexSettings, dateField, archiveDays, docsThreshold, 1000, false);
    }

    /**
     * A null retrieveSize keeps the retriever's own batch size; the method throws when the
     * criteria fail or a copy does not complete.
     */
    public void splitIndex(String indexPattern, JSONObject indexSettings, String dateField, int archiveDays, long docsThreshold, Integer retrieveSize, boolean isMultipleIndices) throws Exception {
        synchronized(INDEX_SPLITTING_LOCK) {
            this.indexPattern = indexPattern;
            this.dateField = dateField;
            this.docsThreshold = docsThreshold;
            this.archiveDays = archiveDays;
            ESRetriever retriever = ESHandler.getESRetriever(this.indexPattern);
            BoolQueryBuilder builder = new BoolQueryBuilder();
            // The cutoff is fixed here, so the final delete targets the same range that was
            // copied; e.g. archiveDays 30 subtracts 2,592,000,000 ms from now.
            QueryBuilder query = ESQueryUtil.getLessThanRangeQueryBuilder(dateField,System.currentTimeMillis() - this.archiveDays * 24 * 60 * 60 * 1000L);
            builder.must(query);

            if (retrieveSize != null)  {
                retriever.setRange(retrieveSize);
            }
            retriever.setIsScroll(true);
            retriever.addSortField(dateField, true);
            retriever.setQuery(builder);
            // The aggregation is keyed by the index pattern, which is how it is read back below.
            retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(this.indexPattern, this.dateField));

            // This returns the first scroll batch; the loop below fetches the rest until an empty
            // batch comes back.
            ArrayList<SearchHit> result = retriever.searchAndRetrieve();
            Aggregations aggs = retriever.getAggregations();
            ParsedStats extendedStats = aggs.get(this.indexPattern);
            long totalDocs = extendedStats.getCount();
            long minDayToArchive = System.currentTimeMillis() - archiveDays  * 24 * 60 * 60 * 1000L;

            // A minimum of 0 means no dated document matched, so that case fails the check.
            boolean archiveDaysCriteria = extendedStats.getMin() > 0 && extendedStats.getMin() < minDayToArchive;
            boolean docsThresholdCriteria = totalDocs > this.docsThreshold;
            if(archiveDaysCriteria && docsThresholdCriteria) {
                logger.info("Going to split index. Pattern : "+indexPattern);
                if (isMultipleIndices) {
                    // calculate splitCount
                    long splitCount = totalDocs / docsThreshold;
                    long migratedCount = 0L, migratedIndexCount = 0L;
                    String newIndex = null;
                    ArrayList<String> newIndices = new ArrayList<String>();
                    ESIndexer indexer = ESHandler.getESIndexer("IndexSplitAndMigrate");
                    while (!result.isEmpty()){
                        for (SearchHit hit : result) {
                            // create new index
                            if ((migratedCount == 0L || migratedCount % docsThreshold == 0L) && ( migratedIndexCount == 0L || migratedIndexCount != splitCount)) {
                                // A new index opens at document 0 and at each multiple of
                                // docsThreshold until splitCount indices exist, and the remainder
                                // stays in the last one; e.g. 1,250,000 docs with threshold
                                // 500,000 gives splitCount 2, indices opened at 0 and 500,000, and
                                // the last 250,000 docs join the second.
                                newIndex = ESIndexSplitterTask.createNewIndex(hit.getIndex(), indexSettings);
                                logger.info("New index name while index splitting	 : " + newIndex);
                                migratedIndexCount++;
                                newIndices.add(newIndex);
                            }
                            // ready to migrate
                            ESDocument document = new ESDocument(newIndex, hit.getType());
                            document.setDocId(hit.getId());
                            document.setDocSource(hit.getSourceAsMap());
                            indexer.indexRecord(document);
                            migratedCount++;
                        }
                        // fetch the next batch of records
                        result = retriever.searchAndRetrieve();
                        // Flushing after each batch sends the queued bulk requests before the next
                        // scroll page is processed.
                        indexer.flush();
                    }
                    indexer.waitForCompletion();
                    indexer.destroy();
                    // The successful count must equal the aggregation count; on a mismatch only
                    // the new indices are dropped and the source stays intact.
                    if (indexer.getSuccessfulItemsCount() != totalDocs) {
                        logger.severe("Index Splitting Error: " + indexPattern + " Indexed data Count Mismatch");
                        ESHandler.deleteIndex(newIndices.toArray(new String[0]));
                        throw new Exception(ESConstants.ErrorCodes.ARCHIVE_INDEX_SPLIT_FAIL.getError());
                    }
                    logger.info("Index Splitting process completed for index pattern : " + indexPattern);
                    // delete old index data
                    ESHandler.deleteByQuery(query, indexPattern);
                    logger.info("Index Splitting deleted process completed for index pattern : " + indexPattern);
                } else {
                    //need to split data into specific buckets
                    int splits = totalDocs > (2 * docsThreshold) ? (int)(totalDocs / (2 * docsThreshold)) : 1;
                    // The span in whole days, truncated, from the oldest to the newest matched
                    // date.
                    int totalDays = (int) ((extendedStats.getMax() - extendedStats.getMin()) / (1000 * 60 * 60 * 24));;
                    long endTime = (long) extendedStats.getMax();
                    int splitThreshold = totalDays / splits;
                    int splitCount = 0;
                    do {
                        splitCount++;
                        // endTime stays at the maximum, so each pass's range reaches further back,
                        // and data from earlier passes is already deleted; e.g. with 10-day
                        // slices, pass 1 covers the 10 days before the max, and pass 2 covers the
                        // 20 days before it.
                        long startTime = endTime - splitThreshold * splitCount * 24 * 60 * 60 * 1000L;

                        // The last pass drops the lower bound so that every remaining older
                        // document is taken.
                        QueryBuilder splitQuery = splitCount == splits ?
                                ESQueryUtil.getLessThanRangeQueryBuilder(dateField,Long.valueOf(endTime)) :
                                ESQueryUtil.getRangeQueryBuilder(dateField, Long.valueOf(startTime), Long.valueOf(endTime));

                        ESRetriever tempRetriever = ESHandler.getESRetriever(indexPattern);
                        tempRetriever.setQuery(splitQuery);
                        // A size of 0 means only the match count is used to skip empty slices.
                        tempRetriever.setRange(0);
                        if (tempRetriever.getResultSize() > 0) {
                            String newIndex = ESIndexSplitterTask.createNewIndex(indexPattern ,indexSettings);
                            logger.info("Going to reindex : " + indexPattern + " new Index - " + newIndex);
                            // On failure the new index is removed and the method throws, stopping
                            // later slices while earlier slices stay moved.
                            if(ESHandler.reindex(splitQuery, newIndex, indexPattern)) {
                                logger.info("Index Splitting process completed for index pattern : " + indexPattern + " for Index: " + newIndex);
                                ESIndexSplitterTask.updateSplittedIndex(newIndex, dateField);
                                //delete old index data
                                logger.info("Index Splitting deleted process started for index pattern : " + indexPattern + " for Index : " + newIndex);
                                ESHandler.deleteByQuery(splitQuery, indexPattern);
                                logger.info("Index Splitting - Old data deleted for index pattern : " + indexPattern + " for Index : " + newIndex);
                            } else {
                                ESHandler.deleteIndex(newIndex);
                                logger.severe("Index Splitting Error while reindexing: " + indexPattern);
                                throw new Exception(ESConstants.ErrorCodes.ARCHIVE_REINDEX_FAIL.getError());
                            }
                        }
                    } while (splits > splitCount);
                }
            } else {
                logger.info("Criteria not matched for index pattern :  "+ indexPattern +". So terminating index Splitting. Criteria " +
                        "docsThresholdCriteria - : " + docsThresholdCriteria + ",archiveDaysCriteria " + archiveDaysCriteria );
                // Thrown when either the age check or the count check fails, after logging both
                // results.
                throw new Exception(ESConstants.ErrorCodes.ARCHIVE_DAYS_CRITERIA_NOT_MEET.getError());
            }
        }
    }
}
