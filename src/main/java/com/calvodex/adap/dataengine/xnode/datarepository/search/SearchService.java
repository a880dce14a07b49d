/*
 * Runs searches and aggregations over the Lucene indexes of data-repository blocks, and offers
 * static helpers that read counts, bounds and raw contents from those indexes. executeSearch turns
 * a SearchRequest into a SearchContext. It parses the query, builds the sort and search-after
 * position, copies paging and business-hour settings, takes an IndexSearcher for the referenced
 * blocks and attaches an aggregator chosen by aggregation type. A QueryPhase then runs that
 * context. Each place that takes a searcher from LuceneIndexHandler hands it back through
 * releaseIndexSearcher, with the same blocks, in a finally or catch block. Field data types for
 * sorting and for parsing search-after values are looked up in the first data repository of the
 * request.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search;

import com.calvodex.adap.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.file.GzipUtil;
import com.calvodex.adap.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.adap.dataengine.xnode.datarepository.DRBlock;
import com.calvodex.adap.dataengine.xnode.datarepository.DRQueryParser;
import com.calvodex.adap.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.adap.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.adap.dataengine.xnode.datarepository.LuceneIndexHandler;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogramAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsHistogramAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsStatsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsSummaryAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsDHAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsStatsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsSummaryAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsHistogramAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsStatsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsSummaryAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.StringTermsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms.StringTermsStatsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.SortedDVOrdinalsFieldData;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.metrics.AvgAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.metrics.MaxAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.metrics.MinAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.metrics.StatsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.metrics.SumAggregator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * Its only instance state is the current search phase; every helper except executeSearch is static
 * and can be called without an instance.
 */
public class SearchService {

    /**
     * Set to a fresh QueryPhase on every executeSearch call, just before the built context is run.
     */
    private SearchPhase searchPhase;
    /**
     * Name of the default time field: it is set as the context's time field and used by both
     * histogram builders when the request names no time field.
     */
    public final static String TIME_FIELD = "TIME_GENERATED";
    /**
     * Receives the parsed query of each search at info level; the Xnode logger below carries
     * warnings about indexes that are missing or have no bound.
     */
    private static final Logger LOGGER = LogManager.getLogger("ActionTrace");
    private static final Logger XNODE_LOGGER = LogManager.getLogger("Xnode");

    /**
     * Builds the context, runs the query phase on it and returns the phase's result. Exceptions
     * are printed and rethrown unchanged. The finally block releases the searcher whether the
     * phase succeeded or not, and clears it on the context so the null check cannot release it a
     * second time.
     */
    public TransportResponse executeSearch(SearchRequest searchRequest) throws Exception {
        SearchContext searchContext = null;
        try {
            searchContext = buildSearchContext(searchRequest);
            // A new phase for each call; it runs against the fully built context, including the
            // collector the aggregation builders set.
            searchPhase = new QueryPhase();
            searchPhase.execute(searchContext);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // searchContext stays null when buildSearchContext throws; in that case the builder
            // has already released any searcher it took.
            if(searchContext != null && searchContext.indexSearcher() != null) {
                LuceneIndexHandler.releaseIndexSearcher(searchContext.indexSearcher(),searchRequest.refDRBlocks());
                searchContext.indexSearcher(null);
            }
        }

        // The result is read after the searcher has been released and cleared, so it must already
        // hold everything the caller needs.
        return searchContext.queryResult();
    }

    /**
     * Fills a new SearchContext from the request in a fixed order: query, select fields, sort,
     * paging, search-after position, time and business-hour settings, then the searcher, and last
     * the aggregator, whose constructors receive this context.
     */
    private SearchContext buildSearchContext(SearchRequest searchRequest) throws Exception {
        SearchContext searchContext = SearchContext.build(searchRequest);
        // The parser is built over all repositories of the request, together with their combined
        // analyzer wrapper from DataRepositoryManager.
        DRQueryParser parser = new DRQueryParser(null, DataRepositoryManager.getAnalyzerWrapper(searchRequest.dataRepositories()),
                searchRequest.dataRepositories());
        // Parsing happens before the searcher is taken, so a malformed query fails without holding
        // any index resources.
        Query searchQuery = parser.parse(searchRequest.query());
        LOGGER.info("Search Query : " + searchQuery);
        searchContext.query(searchQuery);
        searchContext.selectFields(searchRequest.selectFields());
        // getSortBy yields null when no sort fields are given, which leaves the context without an
        // explicit sort.
        searchContext.sortBy(getSortBy(searchRequest.sortFields(), searchRequest.sortOrders(), searchRequest.dataRepositories()));
        searchContext.offset(searchRequest.offset());
        searchContext.size(searchRequest.size());
        // The index count is the number of blocks the search spans, one per DRBlock in the
        // request.
        searchContext.indexCount(searchRequest.refDRBlocks().size());
        // Uses the same sort field list as the sort, so each search-after value is typed by the
        // field at the same position.
        searchContext.searchAfterScoreDoc(getSearchAfterScoreDoc(searchRequest.searchAfter(), searchRequest.sortFields(), searchRequest.dataRepositories()));

        // Time zone and business-hour settings are copied unchanged; the histogram builders also
        // receive the time zone id directly from the request.
        searchContext.timeZoneId(searchRequest.timeZoneId());
        searchContext.businessHour(searchRequest.businessHour());
        searchContext.businessHourFrom(searchRequest.businessHourFrom());
        searchContext.businessHourTo(searchRequest.businessHourTo());
        searchContext.businessDays(searchRequest.businessDays());
        searchContext.timeField(TIME_FIELD);
        // The searcher is acquired as the last step before the aggregation is built. Any failure
        // after this point releases the searcher here, because executeSearch never receives the
        // context.
        searchContext.indexSearcher(LuceneIndexHandler.getIndexSearcher(searchRequest.refDRBlocks()));
        try {

        SearchRequest.Aggregation aggregationReq = searchRequest.aggregation();
        // Dispatch by aggregation type: metrics, plain date histogram, terms with or without
        // stats, terms with a date histogram, and terms summaries each have their own builder. A
        // type outside these groups attaches no aggregator, and only its type is recorded below.
        if(aggregationReq.aggregationType() == AggregationType.MIN_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.MAX_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.SUM_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.AVG_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.STATS_AGGREGATION) {
            buildStatsAggregationContext(searchContext,aggregationReq);
        } else if(aggregationReq.aggregationType() == AggregationType.DATE_HISTOGRAM_AGGREGATION) {
            buildDateHistogramAggregationContext(searchContext,aggregationReq,searchRequest.timeZoneId());
        } else if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.STRING_TERMS_STATS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.LONG_TERMS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.LONG_TERMS_STATS_AGGREGATION  ||
                aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_STATS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.MULTI_TERMS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.MULTI_TERMS_STATS_AGGREGATION) {
            buildTermsAggregationContext(searchContext,aggregationReq);
        } else if (aggregationReq.aggregationType() == AggregationType.STRING_TERMS_DATE_HISTOGRAM_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.LONG_TERMS_DATE_HISTOGRAM_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_DATE_HISTOGRAM_AGGREGATION) {
            buildTermsDateHistogramAggregationContext(searchContext,aggregationReq,searchRequest.timeZoneId());
        } else if (aggregationReq.aggregationType() == AggregationType.STRING_TERMS_SUMMARY_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.LONG_TERMS_SUMMARY_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_SUMMARY_AGGREGATION) {
            buildTermsSummaryAggregationContext(searchContext,aggregationReq);
        }

        // Recorded after the builder has run, so the type is set on the aggregation holder only
        // when building succeeded.
        searchContext.aggregations().aggregationType(aggregationReq.aggregationType());
        } catch (Exception e) {
            if(searchContext.indexSearcher() != null) {
                LuceneIndexHandler.releaseIndexSearcher(searchContext.indexSearcher(),searchRequest.refDRBlocks());
                searchContext.indexSearcher(null);
            }
            throw e;
        }
        return searchContext;
    }

    /**
     * Varargs form that wraps the blocks in a list and delegates.
     */
    public static JSONObject getMinMaxLongField(String field, DRBlock... refDRBlockList) throws Exception {
        return getMinMaxLongField(field,Arrays.asList(refDRBlockList));
    }

    /**
     * Finds the largest and smallest value of a numeric field across the blocks with two match-all
     * searches of one hit each: one sorted descending for max, one ascending for min. The values
     * come from the stored field of the top document, so they enter the JSON as that stored text.
     * Both keys start at -1 and keep it when the searcher is null or no document matches.
     */
    public static JSONObject getMinMaxLongField(String field, List<DRBlock> refDRBlockList) throws Exception {
        IndexSearcher searcher = null;
        JSONObject jsonResult = new JSONObject();
        Sort sortBy = null;
        TopDocs topDocs = null;
        ScoreDoc[] hits = null;
        // -1 marks a bound that was not found; it is also the value the warning below tests for.
        jsonResult.put("max", -1);
        jsonResult.put("min", -1);
        TopFieldDocs docs;
        try {
            searcher = LuceneIndexHandler.getIndexSearcher(refDRBlockList);
            if(searcher != null) {
                sortBy = new Sort();
                // With reverse set to true the highest value sorts first, so the single returned
                // hit holds the maximum.
                sortBy.setSort(new SortedNumericSortField(field, SortField.Type.LONG, true));
                // n=1 is enough, since only the top document under this sort is read.
                docs = searcher.search(new MatchAllDocsQuery(), 1, sortBy);
                if(docs != null) {
                    hits = ((TopDocs) docs).scoreDocs;
                    if(hits.length > 0) {
                        jsonResult.put("max", searcher.doc(hits[0].doc).get(field));
                    }
                }

                sortBy = new Sort();
                sortBy.setSort(new SortedNumericSortField(field, SortField.Type.LONG, false));
                docs = searcher.search(new MatchAllDocsQuery(), 1, sortBy);
                if(docs != null) {
                    hits = ((TopDocs) docs).scoreDocs;
                    if(hits.length > 0) {
                        jsonResult.put("min", searcher.doc(hits[0].doc).get(field));
                    }
                }

                // A max still at -1 means the first search found no document; the warning names
                // the reader and the field to locate the block.
                if(jsonResult.getInt("max") == -1) {
                    XNODE_LOGGER.warn("MinMax -1 : IndexPath : " + searcher.getIndexReader().toString() + " :: field : " + field + " :: searcher : " + searcher);
                }
            }
        } finally {
            if(searcher != null) {
                LuceneIndexHandler.releaseIndexSearcher(searcher,refDRBlockList);
                searcher = null;
            }
        }
        return jsonResult;
    }

    /**
     * Counts every document in the blocks. A match-all search for one hit is enough because only
     * totalHits is read. Returns -1 when no searcher could be obtained, after logging each block
     * path, and 0 if the search returns null.
     */
    public static long getDocCount(DRBlock... refDRBlockList) throws Exception {
        long totalRecords = 0;
        IndexSearcher searcher = null;
        try {
            searcher = LuceneIndexHandler.getIndexSearcher(refDRBlockList);

            // A null searcher is reported as -1 so callers can tell it apart from an empty index,
            // which counts 0.
            if (searcher == null) {
                for(DRBlock drBlock : refDRBlockList) {
                    XNODE_LOGGER.warn("Trying to access null index! : IndexPath : " + drBlock.blockPath());
                }
                totalRecords = -1;
            } else {
                TopDocs topDocs = searcher.search(new MatchAllDocsQuery(), 1);
                if (topDocs != null) {
                    totalRecords = topDocs.totalHits;
                }
            }
        } finally {
            if(searcher != null) {
                LuceneIndexHandler.releaseIndexSearcher(searcher,refDRBlockList);
                searcher = null;
            }
        }
        return totalRecords;
    }

    /**
     * Returns how many leaf reader contexts the block's index reader has, which for a Lucene index
     * is one per segment.
     */
    public static int getSegmentCount(DRBlock drBlock) throws Exception {
        int totalSegments = 0;
        IndexSearcher searcher = null;
        try {
            searcher = LuceneIndexHandler.getIndexSearcher(drBlock);
            totalSegments = searcher.getIndexReader().leaves().size();
        } finally {
            if(searcher != null) {
                LuceneIndexHandler.releaseIndexSearcher(searcher,drBlock);
                searcher = null;
            }
        }
        return totalSegments;
    }

    /**
     * Exports every document of one block to a gzip-compressed, tab-separated file in UTF-8. Each
     * line is one document, with the repository's index fields in the order getIndexFields returns
     * them. Documents are read in pages of 10000 with searchAfter, sorted ascending on the
     * schema's range field, so each page resumes after the last hit of the page before.
     */
    public static void writeIndexToRawFile(DRBlock drBlock,String destRawFile) throws Exception {
        long totalRecords = 0;
        IndexSearcher indexSearcher = null;
        GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;

        // Creates the repository's frozen-blocks directory if it is missing; mkdirs also creates
        // absent parent directories.
        File archiveDir = new File(drBlock.dataRepository().currentFrozenBlocksLocation());
        if (!archiveDir.exists()) {
            archiveDir.mkdirs();
        }
        // An existing destination file is deleted so the export starts from an empty file.
        if (new File(destRawFile).exists()) {
            new File(destRawFile).delete();
        }

        try {
            ArrayList<DRIndexField> fieldList = drBlock.dataRepository().getIndexFields();

            // The writer is opened before the searcher is taken; the finally block closes
            // whichever of the two was opened.
            gzipCsvWriteHandle = new GzipUtil().getGzipCsvWriteHandle(destRawFile,
                    "UTF-8", '\t');


            indexSearcher = LuceneIndexHandler.getIndexSearcher(drBlock);

            Sort sortBy = null;
            sortBy = new Sort();
            // Ascending order on the range field gives the output a fixed order and gives
            // searchAfter a sort key to resume from.
            SortField sortField = new SortedNumericSortField(drBlock.dataRepository().schema().getRangeField(), SortField.Type.LONG,false);
            sortBy.setSort(sortField);

            // Page size; batchNo counts the pages fetched so far and drives the stop test below.
            int batchCount = 10000;
            int batchNo = 1;
            boolean hasMore = true;
            ScoreDoc afterScoreDoc = null;
            while (hasMore) {
                // On the first page afterScoreDoc is null, so searchAfter starts from the
                // beginning. Later pages pass the last hit of the previous page, which, for a
                // sorted search, is a FieldDoc carrying its range-field value.
                TopDocs topDocs = indexSearcher.searchAfter(
                        afterScoreDoc,
                        new MatchAllDocsQuery(),
                        batchCount,
                        sortBy);

                if (topDocs != null) {
                    ScoreDoc[] scoreHits = topDocs.scoreDocs;
                    // totalHits is the full match count, not the page size, so it is the same on
                    // every page and bounds the loop.
                    totalRecords = topDocs.totalHits;
                    int currentfetchCount = scoreHits.length;
                    for(int i =0;i < currentfetchCount; i++){
                        Document doc = indexSearcher.doc(scoreHits[i].doc);
                        // One slot per index field; a field with no stored value in the document
                        // leaves null in its slot.
                        String[] lineData = new String[fieldList.size()];
                        int index = 0;
                        for (DRIndexField indexField : fieldList) {
                            lineData[index++] = doc.get(
                                    indexField.getFieldName());
                        }
                        gzipCsvWriteHandle.writeNext(lineData);
                    }
                    //Get after score doc for next batch
                    if (scoreHits.length > 0) {
                        afterScoreDoc = scoreHits[scoreHits.length - 1];
                    }
                }

                // Stops once the pages fetched cover all hits. With 25000 documents: after page 1,
                // 25000 > 10000, so batchNo becomes 2. After page 2, 25000 > 20000, so batchNo
                // becomes 3. Page 3 returns the last 5000, and 25000 <= 30000 ends the loop. A
                // null TopDocs on the first page leaves totalRecords at 0 and ends it at once.
                if (totalRecords <= (batchNo * batchCount)) {
                    hasMore = false;
                } else {
                    batchNo++;
                }
            }
        } finally {
            // The writer is closed before the searcher is released, and both happen even when a
            // page read or a write fails.
            if(gzipCsvWriteHandle != null) {
                gzipCsvWriteHandle.close();
            }
            if(indexSearcher != null) {
                LuceneIndexHandler.releaseIndexSearcher(indexSearcher,drBlock);
                indexSearcher = null;
            }
        }
    }

    public static long query(Query query,Sort sortBy, DRBlock... refDRBlockList) throws Exception {
        long totalRecords = 0;
        // This counts the documents in the blocks that match the query. The sort argument is not
        // used, and the searcher obtained here is released afterwards.
        IndexSearcher searcher = LuceneIndexHandler.getIndexSearcher(refDRBlockList);
        try {
            // Asks for one hit only, since just totalHits is returned.
            TopDocs topDocs = searcher.search(query, 1);
            if (topDocs != null) {
                totalRecords = topDocs.totalHits;
            }
        } finally {
            if(searcher != null) {
                LuceneIndexHandler.releaseIndexSearcher(searcher,refDRBlockList);
            }
        }
        return totalRecords;
    }

    //start private methods
    private Sort getSortBy(List<String> sortFieldList,List<String> sortOrderList,List<DataRepository> drList) {
        // Builds one SortField per requested field, taking the order from the same index in
        // sortOrderList, so that list must be at least as long. Returns null when either list is
        // null or no fields are given.
        Sort sortBy = null;
        if(sortFieldList != null && sortOrderList != null && sortFieldList.size() > 0) {
            sortBy = new Sort();
            int i = 0;
            SortField[] sortFields = new SortField[sortFieldList.size()];
            for(String sortField : sortFieldList) {
                DRFieldDataType drFieldDataType = DRFieldDataType.get(drList.get(0).getIndexField(sortField).getDataType());//data type is taken from the first data repository
                // Only "desc", in any letter case, reverses the order; any other value sorts
                // ascending. For fields [a, b] with orders [DESC, asc], this gives a reversed sort
                // on a and an ascending one on b, each built by DRFieldDataType.sortField for the
                // field's data type.
                sortFields[i] = drFieldDataType.sortField(sortField,sortOrderList.get(i).equalsIgnoreCase("desc") ? true : false);
                i++;
            }
            sortBy.setSort(sortFields);
        }
        return sortBy;
    }

    /**
     * Rebuilds the searchAfter position from its text form. It expects space-separated doc=,
     * score= and shardIndex= tokens, in that order, followed by fields=[...] when the search is
     * sorted. Returns null when the string is null or empty, so the search starts from the first
     * hit.
     */
    private ScoreDoc getSearchAfterScoreDoc(String searchAfterStr,List<String> sortFieldList,List<DataRepository> drList) {
        if(searchAfterStr != null && !searchAfterStr.isEmpty()) {
            ScoreDoc afterScoreDoc = null;
            String[] searchAfterStrArr = searchAfterStr.split(" ");
            // Each token is split on '=' and the part after it is parsed. For "doc=42 score=NaN
            // shardIndex=0 fields=[1500, abc]" this gives doc 42, score NaN and shard 0.
            int afterScoreDocId = Integer.parseInt(searchAfterStrArr[0].split("=")[1]);
            Float afterScoreValue = Float.parseFloat(searchAfterStrArr[1].split("=")[1]);
            int afterScoreShardIndex = Integer.parseInt(searchAfterStrArr[2].split("=")[1]);

            // With sort fields, a FieldDoc carries the sort values; without them, a plain ScoreDoc
            // holds only doc, score and shard.
            if(sortFieldList != null && sortFieldList.size() > 0) {
                // Drops everything up to and including fields=[ and every ], leaving the
                // comma-separated values. The example above yields "1500, abc", which splits into
                // "1500" and " abc"; the loop trims each.
                String afterScoreFieldsStr = searchAfterStr.replaceAll(".*fields=\\[", "").replaceAll("\\]","");
                String[] afterScoreFieldsStrArr = afterScoreFieldsStr.split(",");//comma separated
                Object[] afterScoreFieldsArr = new Object[afterScoreFieldsStrArr.length];
                // Each value must match one sort field by position, just as FieldDoc values line
                // up with the SortFields of the sort.
                if(sortFieldList.size() != afterScoreFieldsStrArr.length) {
                    throw new IllegalStateException("EXCEPTION while parsing AfterScoreDoc! sort fields length and no of values in after score sort fields doesn't match");
                }
                int i = 0;
                for(String sortField : sortFieldList) {
                    DRFieldDataType drFieldDataType = DRFieldDataType.get(drList.get(0).getIndexField(sortField).getDataType());//data type is taken from the first data repository
                    // Values are converted to the Java type of the field's data type in the first
                    // repository, and any other type stays as trimmed text. In the example, if the
                    // first sort field is LONG, 1500 becomes a Long, and abc stays a String when
                    // the second is not one of the listed types.
                    if(drFieldDataType == DRFieldDataType.INTEGER) {
                        afterScoreFieldsArr[i] = Integer.parseInt(afterScoreFieldsStrArr[i].trim());
                    } else if(drFieldDataType ==  DRFieldDataType.LONG) {
                        afterScoreFieldsArr[i] = Long.parseLong(afterScoreFieldsStrArr[i].trim());
                    } else if (drFieldDataType == DRFieldDataType.FLOAT) {
                        afterScoreFieldsArr[i] = Float.parseFloat(afterScoreFieldsStrArr[i].trim());
                    } else if (drFieldDataType == DRFieldDataType.DOUBLE) {
                        afterScoreFieldsArr[i] = Double.parseDouble(afterScoreFieldsStrArr[i].trim());
                    } else if(drFieldDataType == DRFieldDataType.BOOLEAN) {
                        afterScoreFieldsArr[i] = Boolean.parseBoolean(afterScoreFieldsStrArr[i].trim());
                    } else if(drFieldDataType == DRFieldDataType.BYTE) {
                        afterScoreFieldsArr[i] = Byte.parseByte(afterScoreFieldsStrArr[i].trim());
                    } else {
                        afterScoreFieldsArr[i] = afterScoreFieldsStrArr[i].trim();
                    }
                    i++;
                }
                afterScoreDoc = new FieldDoc(afterScoreDocId,afterScoreValue,afterScoreFieldsArr,afterScoreShardIndex);
            } else {
                afterScoreDoc = new ScoreDoc(afterScoreDocId,afterScoreValue,afterScoreShardIndex);

            }
            return afterScoreDoc;
        }
        return null;
    }

    /**
     * Builds one metric aggregator over the first requested field only; any further fields are
     * ignored. The same instance is set as the context's aggregator and as its query collector.
     */
    private void buildStatsAggregationContext(SearchContext searchContext,SearchRequest.Aggregation aggregationReq) throws Exception {
        ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
        Map<String,Object> metaData = new HashMap<>();
        Aggregator aggr = null;

       if(aggregationReq.aggregationType() == AggregationType.MIN_AGGREGATION) {
           aggr = new MinAggregator(valuesSource,searchContext,metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.MAX_AGGREGATION) {
           aggr = new MaxAggregator(valuesSource,searchContext,metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.SUM_AGGREGATION) {
           aggr = new SumAggregator(valuesSource,searchContext,metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.AVG_AGGREGATION) {
           aggr = new AvgAggregator(valuesSource,searchContext,metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.STATS_AGGREGATION) {
           aggr = new StatsAggregator(valuesSource,searchContext,metaData);
        }
       searchContext.aggregations().aggregator(aggr);
       searchContext.queryCollector(aggr);
    }


    /**
     * Builds a date histogram over the request's time field, or over TIME_FIELD when that is null
     * or empty. The bucket interval comes from DateTimeUnit.get on the request's interval. The
     * zone comes from Joda's DateTimeZone.forID, which returns the default zone for a null id and
     * throws IllegalArgumentException for an unknown one.
     */
    private void buildDateHistogramAggregationContext(SearchContext searchContext,SearchRequest.Aggregation aggregationReq,String timeZoneId) throws Exception {
        Map<String,Object> metaData = new HashMap<>();
        ValuesSource.Numeric.FieldData valuesSource = null;

        if(aggregationReq.timeField() != null && !aggregationReq.timeField().isEmpty()) {
            valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.timeField());
        } else {
           valuesSource = new ValuesSource.Numeric.FieldData(TIME_FIELD);
        }
        Aggregator aggr = new DateHistogramAggregator(valuesSource,searchContext,DateTimeUnit.get(aggregationReq.timeInterval()),DateTimeZone.forID(timeZoneId),metaData);
        searchContext.aggregations().aggregator(aggr);
        searchContext.queryCollector(aggr);
    }

    /**
     * Sets offset, size and sort order on the aggregation holder first, then picks the aggregator
     * by value kind. String kinds read ordinals, long and double kinds read numeric field data,
     * and multi-terms reads all requested fields together. The single-field kinds use only the
     * first field.
     */
    private void buildTermsAggregationContext(SearchContext searchContext,SearchRequest.Aggregation aggregationReq) throws Exception {
        searchContext.aggregations().offset(aggregationReq.offset());
        searchContext.aggregations().size(aggregationReq.size());
        searchContext.aggregations().sortOrder(aggregationReq.sortOrder());
        Map<String,Object> metaData = new HashMap<>();
        Aggregator aggr = null;
        if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.STRING_TERMS_STATS_AGGREGATION) {
            // String terms read the first field through SortedDVOrdinalsFieldData, wrapped as an
            // ordinals source for the global-ordinals aggregators.
            SortedDVOrdinalsFieldData fieldData = new SortedDVOrdinalsFieldData("",aggregationReq.fields().get(0));
            ValuesSource.Bytes.WithOrdinals valuesSource = new ValuesSource.Bytes.WithOrdinals.FieldData(fieldData);
            if(aggregationReq.aggregationType() ==  AggregationType.STRING_TERMS_AGGREGATION)  {
                aggr = new GlobalOrdinalsStringTermsAggregator(valuesSource,searchContext,metaData);
            } else if (aggregationReq.aggregationType() == AggregationType.STRING_TERMS_STATS_AGGREGATION) {
                // Stats variants add a numeric source over statsField and pass statsType; the
                // stats field's data type travels in metaData under stats_field_data_type.
                ValuesSource.Numeric.FieldData statsValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.statsField());
                metaData.put("stats_field_data_type",aggregationReq.statsFieldDataType());
                aggr = new GlobalOrdinalsStringTermsStatsAggregator(valuesSource,statsValuesSource,aggregationReq.statsType(),searchContext,metaData);
            }
        }
        else if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.LONG_TERMS_STATS_AGGREGATION) {
            ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
            if(aggregationReq.aggregationType() ==  AggregationType.LONG_TERMS_AGGREGATION)  {
                aggr = new LongTermsAggregator(valuesSource,searchContext,metaData);
            } else if (aggregationReq.aggregationType() == AggregationType.LONG_TERMS_STATS_AGGREGATION) {
                ValuesSource.Numeric.FieldData statsValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.statsField());
                 metaData.put("stats_field_data_type",aggregationReq.statsFieldDataType());
                 aggr = new LongTermsStatsAggregator(valuesSource,statsValuesSource,aggregationReq.statsType(),searchContext,metaData);
            }
        } else if (aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_AGGREGATION ||
                aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_STATS_AGGREGATION) {
            ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
            if (aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_AGGREGATION) {
                aggr = new DoubleTermsAggregator(valuesSource,searchContext,metaData);
            } else if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_STATS_AGGREGATION) {
                ValuesSource.Numeric.FieldData statsValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.statsField());
                metaData.put("stats_field_data_type",aggregationReq.statsFieldDataType());
                aggr = new DoubleTermsStatsAggregator(valuesSource,statsValuesSource,aggregationReq.statsType(),searchContext,metaData);
            }
        } else if(aggregationReq.aggregationType() == AggregationType.MULTI_TERMS_AGGREGATION ||  aggregationReq.aggregationType() == AggregationType.MULTI_TERMS_STATS_AGGREGATION) {
            // Multi-terms reads every requested field as bytes, unlike the single-field kinds
            // above.
            ValuesSource.Bytes.MultiFieldData valuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
            if(aggregationReq.aggregationType() == AggregationType.MULTI_TERMS_AGGREGATION) {
                aggr = new StringTermsAggregator(valuesSource,searchContext,metaData);
            } else if(aggregationReq.aggregationType() == AggregationType.MULTI_TERMS_STATS_AGGREGATION) {
                ValuesSource.Numeric.FieldData statsValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.statsField());
                metaData.put("stats_field_data_type",aggregationReq.statsFieldDataType());
                aggr = new StringTermsStatsAggregator(valuesSource,statsValuesSource,aggregationReq.statsType(),searchContext,metaData);
            }
        }
        else {
            // Thrown for a type routed here that has no branch; the exception reaches
            // buildSearchContext, which releases the searcher before rethrowing.
            throw new Exception("Aggregation type not handled!  : " + aggregationReq.aggregationType());
        }
       searchContext.aggregations().aggregator(aggr);
       searchContext.queryCollector(aggr);
    }


    /**
     * Combines a terms split with a date histogram. The term source is the first requested field,
     * typed by the aggregation kind, and the time source falls back to TIME_FIELD as in the plain
     * histogram. Interval and zone are resolved as in buildDateHistogramAggregationContext, and
     * offset, size and sort order are set before the aggregator is built.
     */
    private void buildTermsDateHistogramAggregationContext(SearchContext searchContext,SearchRequest.Aggregation aggregationReq,String timeZoneId) throws Exception {
        Map<String,Object> metaData = new HashMap<>();

        ValuesSource.Numeric.FieldData timeValuesSource = null;
        if(aggregationReq.timeField() != null && !aggregationReq.timeField().isEmpty()) {
            timeValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.timeField());
        } else {
            timeValuesSource = new ValuesSource.Numeric.FieldData(TIME_FIELD);
        }

        searchContext.aggregations().offset(aggregationReq.offset());
        searchContext.aggregations().size(aggregationReq.size());
        searchContext.aggregations().sortOrder(aggregationReq.sortOrder());
        Aggregator aggr = null;
        if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_DATE_HISTOGRAM_AGGREGATION) {
            SortedDVOrdinalsFieldData fieldData = new SortedDVOrdinalsFieldData("",aggregationReq.fields().get(0));
            ValuesSource.Bytes.WithOrdinals valuesSource = new ValuesSource.Bytes.WithOrdinals.FieldData(fieldData);
            aggr = new GlobalOrdinalsStringTermsDHAggregator(valuesSource,timeValuesSource,searchContext,DateTimeUnit.get(aggregationReq.timeInterval()),DateTimeZone.forID(timeZoneId),metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_DATE_HISTOGRAM_AGGREGATION) {
            ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
            aggr = new LongTermsHistogramAggregator(valuesSource,timeValuesSource,searchContext,DateTimeUnit.get(aggregationReq.timeInterval()),DateTimeZone.forID(timeZoneId),metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_DATE_HISTOGRAM_AGGREGATION) {
            ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
            aggr = new DoubleTermsHistogramAggregator(valuesSource,timeValuesSource,searchContext,DateTimeUnit.get(aggregationReq.timeInterval()),DateTimeZone.forID(timeZoneId),metaData);
        }
        else {
            throw new Exception("Aggregation type not handled!  : " + aggregationReq.aggregationType());
        }
        searchContext.aggregations().aggregator(aggr);
        searchContext.queryCollector(aggr);
    }

    /**
     * Builds a terms summary. The primary source groups by the first requested field, typed by the
     * aggregation kind, while the secondary source reads all requested fields, the first included,
     * as bytes.
     */
    private void buildTermsSummaryAggregationContext(SearchContext searchContext,SearchRequest.Aggregation aggregationReq) throws Exception {
        ValuesSource.Bytes.MultiFieldData secValuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
        searchContext.aggregations().offset(aggregationReq.offset());
        searchContext.aggregations().size(aggregationReq.size());
        searchContext.aggregations().sortOrder(aggregationReq.sortOrder());

        Map<String,Object> metaData = new HashMap<>();
        Aggregator aggr = null;

        if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_SUMMARY_AGGREGATION) {
            SortedDVOrdinalsFieldData fieldData = new SortedDVOrdinalsFieldData("",aggregationReq.fields().get(0));
            ValuesSource.Bytes.WithOrdinals primValuesSource = new ValuesSource.Bytes.WithOrdinals.FieldData(fieldData);
            aggr = new GlobalOrdinalsStringTermsSummaryAggregator(primValuesSource,secValuesSource,searchContext,metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_SUMMARY_AGGREGATION) {
            ValuesSource.Numeric.FieldData primValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
            aggr = new LongTermsSummaryAggregator(primValuesSource,secValuesSource,searchContext,metaData);
        } else if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_SUMMARY_AGGREGATION) {
            ValuesSource.Numeric.FieldData primValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
            aggr = new DoubleTermsSummaryAggregator(primValuesSource,secValuesSource,searchContext,metaData);
        }
        else {
            throw new Exception("Aggregation type not handled!  : " + aggregationReq.aggregationType());
        }
        searchContext.aggregations().aggregator(aggr);
        searchContext.queryCollector(aggr);
    }
}
