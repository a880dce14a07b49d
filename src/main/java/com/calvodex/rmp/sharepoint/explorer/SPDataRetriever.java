/*
 * Builds Elasticsearch aggregation requests over backed-up SharePoint list data and channel posts,
 * and turns the responses into pages that hold the newest surviving revision of each item, into
 * counts, and into reshaped source maps. Every query is narrowed by getQueryBuilder or
 * getPostsQueryBuilder to one list and web or one channel and team, one item type and backups up
 * to the chosen operation. Most readers then group documents with a composite aggregation whose
 * buckets carry a size-1 top-hits sub-aggregation for the latest revision, plus a bucket selector
 * that drops deleted items. The paging methods read and write the passed SearchFilter: they may
 * set totalItemsCount, shrink size for a final page and advance afterKey, so a caller reusing the
 * same filter continues where the previous page stopped. The static helpers at the end split,
 * filter and nest the returned source maps into files, folders, trees and restore entries.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.sharepoint.SPConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. Each call creates its own ESRetriever instances, and
 * the only state carried between calls is what the paging methods write back into the
 * SearchFilter.
 */
public class SPDataRetriever{
    
    /**
     * Shared filter for the SharePoint methods. All clauses are must clauses, so a document
     * matches only if it belongs to the given list and web, has the requested item type (compared
     * by enum ordinal), and comes from a backup operation at or before sf.backupOperationId; the
     * range keeps later backups out of a point-in-time view. sf.additionalQuery, when set, is
     * ANDed in as one more clause. A new builder is returned on each call, so callers may add must
     * clauses without affecting other requests.
     */
    private static BoolQueryBuilder getQueryBuilder(SearchFilter sf) {
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID", sf.parentListId));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", sf.parentWebId));
        query.must(ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", sf.backupOperationId));
        if (sf.additionalQuery != null)
            query.must(sf.additionalQuery);
        return query;
    }
    
    /**
     * Estimates how many distinct values aggregationField has and how many 10000-sized slices that
     * needs. The cardinality count is approximate, so it is padded by half plus one before
     * dividing: a cardinality of 20000 gives ceil(30000) + 1 = 30001 items and ceil(30001 / 10000)
     * = 4 partitions, and a cardinality of 0 gives 1 item and 1 partition. Both numbers are
     * returned under APPROX_ITEMS_COUNT and PARTITIONS_COUNT, and search failures propagate to the
     * caller.
     */
    private static JSONObject getPartitionsCount(SearchFilter sf, String aggregationField) throws Exception {
        JSONObject partitionsInfo = new JSONObject();
        ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
        // Source is fully excluded and size is 0, so the response carries only the aggregation and
        // no documents.
        retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
        retriever.setQuery(getQueryBuilder(sf));
        retriever.setSize(0);

        retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", aggregationField));
        retriever.executeWithRetry();

        Aggregations aggregations = retriever.getAggregations();
        Cardinality uniqueItemsAgg = aggregations.get("CARDINALITY");
        long approximateItems = (long) Math.ceil(1.5 * uniqueItemsAgg.getValue()) + 1;

        int numberOfPartitions = (int) Math.ceil(approximateItems / 10000d);
        // Keeps the partition count at one or more, so callers run their loop at least once.
        if (numberOfPartitions == 0)
            numberOfPartitions = 1;
        
        partitionsInfo.put("APPROX_ITEMS_COUNT", approximateItems);
        partitionsInfo.put("PARTITIONS_COUNT", numberOfPartitions);
        return partitionsInfo;
    }
    
    /**
     * Counts distinct list items that are not deleted by paging a composite aggregation 10000
     * buckets at a time and summing the buckets that survive the bucket selector. Its key
     * (UniqueId, ParentUniqueId, FileDirRef) is the one getListItemRetriever uses when no sort
     * field is set, so the count matches what getListItems pages through. Any exception is logged
     * and turns into 0, which getListItems reports as NO_ITEMS_AVAILABLE.
     */
    public static long getListItemTotalHits(SearchFilter sf) {
        long totalHits = 0;
        try {
            BoolQueryBuilder query = getQueryBuilder(sf);
            
            // Folder filtering applies only to list items and only when foldersRetrieval is set:
            // true keeps folders, false keeps files, null keeps both.
            if (sf.itemType == SPConstants.ESItemType.LIST_ITEM && sf.foldersRetrieval != null) {
                query.must(ESQueryUtil.getTermQueryBuilder("FileSystemObjectType",
                        sf.foldersRetrieval ? SPConstants.FileSystemObjectType.Folder.ordinal() : SPConstants.FileSystemObjectType.File.ordinal()));
            }
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
            sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId"));
            sources.add(new TermsValuesSourceBuilder("BY_PARENT_UNIQUE_ID").field("ParentUniqueId"));
            sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
            
            // A null key makes the first request start at the beginning of the composite order.
            Map<String, Object> afterKey = null;
            Map<String, String> bucketsPathsMap = new HashMap<String, String>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
            // Each pass sends one request that resumes after afterKey, and the loop ends once a
            // response carries no after key.
            do {    // do while pagination
                ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
                retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
                retriever.setQuery(query);
                retriever.setSize(0);
                
                CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
                aggregationBuilder.size(10000);

                if (afterKey != null) {
                    aggregationBuilder.aggregateAfter(afterKey);
                }

                // The maximum DeletionIndicator across all revisions in a bucket feeds the bucket
                // selector, which keeps the bucket only when that maximum has its lowest bit
                // clear. A maximum of 2 gives 2 & 1 = 0 and stays, while a maximum of 3 gives 1
                // and is dropped. The top hit under REMOVE_DELETED is not read by this count.
                aggregationBuilder
                .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()))
                    .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID", 1, "BACKUP_OPERATION_ID", "desc", false))
                        )
                        .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
                        .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 )== 0")));

                retriever.setAggregation(aggregationBuilder);
                retriever.executeWithRetry();
                Aggregations aggregations = retriever.getAggregations();
                ParsedComposite composite = aggregations.get("SP_LIST_ITEMS");
                // Only buckets left after the selector are added, so a page can add fewer than
                // 10000 to the total.
                totalHits += composite.getBuckets().size();
                afterKey = composite.afterKey();
            } while (afterKey != null);
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SearchObject.getListItemTotalHits: "+LogWriter.getStackTrace(e));
            return 0;
        }
        return totalHits;
    }
    
    /**
     * Counts attachments or web parts that have no deleted revision. Unlike the list-item count,
     * the number of pages is capped by getPartitionsCount on UniqueId: with 20000 distinct ids the
     * loop runs at most 4 requests of 10000 buckets, and it stops earlier when a response has no
     * after key. A failure in either the estimate or a page is logged and returns 0.
     */
    public static long getAttachmentsTotalHits(SearchFilter sf) {
        long totalHits = 0;
        try {
            int numberOfPartitions = getPartitionsCount(sf, "UniqueId").getInt("PARTITIONS_COUNT");
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
            sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId").order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
            // fetch the last Attachment and Web part revision in order to remove deleted Attachments and web parts from results
            Map<String, String> bucketsPathsMap = new HashMap<String, String>();
            // The path goes into REMOVE_DELETED and then IS_DELETED_COUNT and takes its document
            // count, so the selector sees how many revisions of this UniqueId and item type are
            // flagged IsDeleted.
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "REMOVE_DELETED>IS_DELETED_COUNT._count");
            Map<String, Object> afterKey = null;
            for (int i = 0; i < numberOfPartitions; i++) {
                ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
                retriever.setSize(0);
                retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
                retriever.setQuery(getQueryBuilder(sf));
                
                CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_ATTACHMENTS_WEB_PARTS", sources);
                aggregationBuilder.size(10000);
                // The composite aggregation resumes after the last bucket of the previous request
                // in this count.
                if (afterKey != null) {
                    aggregationBuilder.aggregateAfter(afterKey);
                }
                List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
                sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
                // Any revision flagged IsDeleted drops the whole UniqueId, because the script
                // keeps a bucket only when that count is below 1, that is, exactly 0. The
                // newest-revision top hit is built here as well but is not read by this count.
                aggregationBuilder
                        .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()))
                                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, sortBuilders, sf.includeFields, sf.excludeFields))
                                .subAggregation(AggregationBuilders.filter("IS_DELETED_COUNT", QueryBuilders.termQuery("IsDeleted", true))))
                        .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("params.DELETED_ITEMS_REMOVER < 1")));

                retriever.setAggregation(aggregationBuilder);
                retriever.executeWithRetry();
                Aggregations aggregations = retriever.getAggregations();
                ParsedComposite composite = aggregations.get("SP_ATTACHMENTS_WEB_PARTS");
                totalHits += composite.getBuckets().size();
                afterKey = composite.afterKey();
                if (afterKey == null)
                    break;
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SearchObject.getAttachmentsTotalHits: "+LogWriter.getStackTrace(e));
            return 0;
        }
        return totalHits;
    }
    
    /**
     * Counts distinct VersionId values, the buckets that getListItemData pages over. The terms
     * aggregation runs once for each of the numberOfPartitions slices from getPartitionsCount on
     * VersionId, and the bucket counts of all slices are summed. No deletion filtering is applied.
     * Failures are logged and give 0.
     */
    public static long getSubItemsTotalHits(SearchFilter sf) {
        long totalHits = 0;
        try {
            BoolQueryBuilder query = getQueryBuilder(sf);

            JSONObject partitionsInfo = getPartitionsCount(sf, "VersionId");
            long approxItemsCount = partitionsInfo.getLong("APPROX_ITEMS_COUNT");
            int numberOfPartitions = partitionsInfo.getInt("PARTITIONS_COUNT");

            for (int i = 0; i < numberOfPartitions; i++) {
                ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
                retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
                retriever.setQuery(query);
                retriever.setSize(0);

                // Every request gets the same padded estimate and partition count; only the index
                // i changes from one iteration to the next.
                retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "VersionId", approxItemsCount, i, numberOfPartitions));
                retriever.executeWithRetry();

                Aggregations aggregations = retriever.getAggregations();
                Terms terms = aggregations.get("TERMS");
                List<? extends Terms.Bucket> termsList = terms.getBuckets();
                totalHits += termsList.size();
            }            
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SearchObject.getSubItemsTotalHits: "+LogWriter.getStackTrace(e));
            return 0;
        }
        return totalHits;
    }
    
    /**
     * Builds, without running it, the request for one page of list items from sf.size,
     * sf.afterKey, sf.sortField and sf.isAscendingSort. Composite sources are ordered: an optional
     * sort-field source first, then UniqueId in the same direction, then ParentUniqueId and
     * FileDirRef, so buckets come back sorted by the sort field with ties broken by UniqueId. A
     * size of -1 means 100 buckets per request. Because getListItems rewrites sf.afterKey between
     * calls, each call yields the request for the next page.
     */
    private static ESRetriever getListItemRetriever(SearchFilter sf,boolean getVersionsCount) {
        ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
        retriever.setSize(0);
        retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
        
        BoolQueryBuilder query = getQueryBuilder(sf);
        
        if (sf.itemType == SPConstants.ESItemType.LIST_ITEM && sf.foldersRetrieval != null) {
            query.must(ESQueryUtil.getTermQueryBuilder("FileSystemObjectType",
                    sf.foldersRetrieval ? SPConstants.FileSystemObjectType.Folder.ordinal() : SPConstants.FileSystemObjectType.File.ordinal()));
        }
        retriever.setQuery(query);
        
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
        if (sf.sortField != null) {
            CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD");
            sortFieldBuilder.field(sf.sortField).order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC);
            sources.add(sortFieldBuilder);
        }
        sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId").order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
        sources.add(new TermsValuesSourceBuilder("BY_PARENT_UNIQUE_ID").field("ParentUniqueId"));
        sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
        // A size of -1 stands for fetching everything, which is done in batches of 100 buckets.
        aggregationBuilder.size(sf.size != -1 ? sf.size : 100);
        if (sf.afterKey != null) {
            aggregationBuilder.aggregateAfter(sf.afterKey);
        }
        
        Map<String, String> bucketsPathsMap = new HashMap<String, String>();
        bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
        // The top hits sort by VersionId and then BACKUP_OPERATION_ID, both descending, so the
        // single hit kept per bucket is the highest version and, among equal versions, the one
        // from the latest backup.
        List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("VersionId", SortOrder.DESC));
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
        
        // With getVersionsCount, a terms aggregation on VersionId sits beside the top hit inside
        // REMOVE_DELETED. getListItems takes its bucket count as the number of versions, which
        // counts at most 25000 distinct versions per item.
        if(getVersionsCount) {
            aggregationBuilder
            .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()))
                    .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID", 1, sortBuilders, sf.includeFields, new String[] {}))
                        .subAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS_BY_VERSION_ID", "VersionId").size(25000))
                        )
            .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR")
                    .field("DeletionIndicator")).subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 )== 0")));
        }
        else {
            aggregationBuilder
            .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()))
                    .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID", 1, sortBuilders, sf.includeFields, new String[] {}))
                  )
            .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR")
                    .field("DeletionIndicator")).subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 )== 0")));
        }
        retriever.setAggregation(aggregationBuilder);
        return retriever;
    }
    
    /**
     * Returns one page of the newest non-deleted list items and advances sf for the next page. The
     * total is fetched first when it is requested or when size is -1 (fetch everything), and an
     * empty list returns only NO_ITEMS_AVAILABLE=true. Pages are then requested until the target
     * count is collected, because the bucket selector can leave a response with fewer buckets than
     * asked. Nothing here catches exceptions from the search requests.
     */
    public static JSONObject getListItems(SearchFilter sf,boolean getVersionsCount) throws JSONException {
        JSONObject retVal = new JSONObject();
        if(sf.needTotalItemsCount || sf.size == -1){
            sf.totalItemsCount = getListItemTotalHits(sf);
            if(sf.totalItemsCount == 0){
                retVal.put("NO_ITEMS_AVAILABLE", true);
                return retVal;
            }
        }
        // On a forward page whose number equals total / size, size is cut to the remainder. For
        // example, 250 items at 100 per page give 250 / 100 = 2, so for pageNo 2 size becomes 250
        // % 100 = 50 and collection stops after the last 50. When the total divides evenly the
        // remainder is 0 and size stays. sf.totalItemsCount must already hold the total when
        // needTotalItemsCount is false, and the reduced size is written back into sf.
        if(sf.size != -1 && !sf.reverseSearch){
            if ((sf.totalItemsCount/sf.size) == sf.pageNo) {
                if((sf.totalItemsCount % sf.size)>0){
                    sf.size = (int)(sf.totalItemsCount % sf.size);
                }
            }
        }
        List<SearchHit> processedSearchHits = new ArrayList<SearchHit>();
        // Starting from the caller's key means a first response with no buckets returns the same
        // position unchanged.
        Map<String, Object> afterKey = sf.afterKey;
        do {
            // Each request is built from the current sf, whose afterKey is advanced at the end of
            // every pass.
            ESRetriever retriever = getListItemRetriever(sf,getVersionsCount);

            retriever.executeWithRetry();
            ParsedComposite composite = retriever.getAggregations().get("SP_LIST_ITEMS");
            // An empty page has no after key; paging then ends at the position already reached.
            if (composite.afterKey() == null)
                break;
            afterKey = composite.afterKey();
            List<? extends ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
            
            for (ParsedComposite.ParsedBucket bucket : buckets) {
                Filter deletedItemsFilter = bucket.getAggregations().get("REMOVE_DELETED");
                TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HITS_BY_VID_BOID");
                // The query already limits documents to sf.itemType, so the REMOVE_DELETED filter
                // sees every document in the bucket and its top hit holds at least one.
                SearchHit hit = topHits.getHits().getHits()[0];
                processedSearchHits.add(hit);
                
                if(getVersionsCount){
                    Terms termsByVersionId = deletedItemsFilter.getAggregations().get("TERMS_BY_VERSION_ID");
                    // Versions_Count is the number of distinct VersionId values among the item's
                    // revisions, written into the hit's source map.
                    hit.getSourceAsMap().put("Versions_Count", termsByVersionId.getBuckets().size());
                }

                // When the target is reached partway through a page, the key of the last bucket
                // taken replaces the page's after key. The next request then resumes right after
                // that bucket, and the rest of the page is fetched again later instead of being
                // skipped. With size -1 the target is the full total.
                if((sf.size == -1 & processedSearchHits.size() == sf.totalItemsCount) || (sf.size != -1 && processedSearchHits.size() == sf.size)) {
                    afterKey = bucket.getKey();
                    break;
                }
            }
            // Storing the key in sf makes the next getListItemRetriever call continue from it,
            // both inside this loop and on the caller's next page.
            sf.afterKey = afterKey;
        } while (processedSearchHits.size() < (sf.size != -1 ? sf.size : sf.totalItemsCount));

        // Reversal happens after collection, so reverseSearch flips only the order of this page's
        // hits; the after key still points past the last bucket in aggregation order.
        if (sf.reverseSearch) {
            Collections.reverse(processedSearchHits);
        }
        // AFTER_KEY always equals sf.afterKey at this point, so a caller can resume either from
        // the result or from the filter.
        retVal.put("SEARCH_HITS", (Object) processedSearchHits);
        retVal.put("AFTER_KEY", (Object) afterKey);
        retVal.put("NO_ITEMS_AVAILABLE", false);
        retVal.put("TOTAL_ITEMS_COUNT", sf.totalItemsCount);
        return retVal;
    }
    
    /**
     * Returns one page of an item's per-version revisions in one request. Buckets are distinct
     * VersionId values in the chosen order, and each contributes its revision from the latest
     * backup. There is no deletion filtering and no refill loop, so a page holds at most size
     * buckets (100 when size is -1). When needTotalItemsCount is set, getSubItemsTotalHits adds
     * the count, which is 0 if that count fails.
     */
    public static JSONObject getListItemData(SearchFilter sf) throws Exception {
        JSONObject result = new JSONObject();
        List<SearchHit> searchHits = new ArrayList<SearchHit>();
        
        ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
        retriever.setSize(0);
        retriever.setIncludeAndExcludeFields(sf.includeFields, sf.excludeFields);
        
        BoolQueryBuilder query = getQueryBuilder(sf);
        retriever.setQuery(query);
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
        sources.add(new TermsValuesSourceBuilder("BY_VERSION_ID_WITH_SORT").order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC).field("VersionId"));
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_LIST_ITEMS", sources);
        aggregationBuilder.size(sf.size != -1 ? sf.size : 100);
        if (sf.afterKey != null) {
            aggregationBuilder.aggregateAfter(sf.afterKey);
        }
        List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
        aggregationBuilder.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, sortBuilders, sf.includeFields, new String[] {}));
        retriever.setAggregation(aggregationBuilder);
        retriever.executeWithRetry();
        Aggregations aggregations = retriever.getAggregations();
        ParsedComposite composite = aggregations.get("SP_LIST_ITEMS");
        List<? extends ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
        for(ParsedComposite.ParsedBucket bucket : buckets) {
            TopHits topHits = bucket.getAggregations().get("TOP_HITS_BY_BOID");
            SearchHit hit = topHits.getHits().getHits()[0];
            searchHits.add(hit);
        }
        if (sf.reverseSearch) {
            Collections.reverse(searchHits);
        }
        result.put("SEARCH_HITS", (Object) searchHits);
        // The after key comes straight from the response and is null when the response carries
        // none.
        result.put("AFTER_KEY", (Object) composite.afterKey());
        if(sf.needTotalItemsCount){
            result.put("TOTAL_ITEMS_COUNT", getSubItemsTotalHits(sf));
        }
        return result;
    }
    
    /**
     * Lists the items that, by their DeletionIndicator, are deleted (retrieveDeletedItems true) or
     * not deleted (false). A cardinality request on UniqueId sizes the work with the same padding
     * as getPartitionsCount, and then a partitioned terms aggregation on UniqueId runs for each
     * slice. Deleted items are returned as the UniqueId from their source, and others as the
     * Elasticsearch id of their newest revision. Any exception is logged on the office365 logger
     * and gives an empty list.
     */
    public static ArrayList<String> getItemsIdsUsingAggregation(SearchFilter sf,boolean retrieveDeletedItems){
        ArrayList<String> itemIds = new ArrayList<String>();
        try {
            
            // The selector compares the low bit of the maximum DeletionIndicator with 1 or 0. For
            // deleted items a maximum of 3 passes (3 & 1 = 1), and for live items a maximum of 2
            // passes (2 & 1 = 0).
            String script = "((long)params.DELETED_ITEMS_REMOVER & 1 )=="+ (retrieveDeletedItems ? "1" : "0");
            String indexName = sf.indexNameToSearch;
            ESRetriever retriever = new ESRetriever(indexName);
            BoolQueryBuilder query = getQueryBuilder(sf);
            retriever.setQuery(query);
            retriever.setSize(0);
            retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "UniqueId"));
            retriever.executeWithRetry();

            Aggregations aggregations = retriever.getAggregations();
            Map<String, String> bucketsPathsMap = new HashMap<String, String>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");

            List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
            // The top hit is the highest VersionId, then the latest backup, and only UniqueId is
            // requested from its source.
            sortBuilders.add(ESQueryUtil.getFieldSortBuilder("VersionId", SortOrder.DESC));
            sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));

            Cardinality uniqueItemsAgg = aggregations.get("CARDINALITY");

            // This is the same padding as getPartitionsCount: a cardinality of 5000 gives 7501
            // items and ceil(0.7501) = 1 partition.
            long approximateItems = (long) Math.ceil(1.5 * uniqueItemsAgg.getValue()) + 1;

            int numberOfPartitions = (int) Math.ceil(approximateItems / 10000d);
            if (numberOfPartitions == 0)
                numberOfPartitions = 1;

            for (int i = 0; i < numberOfPartitions; i++) {
                // A new retriever is created for each slice, reusing the query from the sizing
                // request.
                retriever = new ESRetriever(indexName);
                retriever.setQuery(query);
                retriever.setSize(0);

                retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "UniqueId", approximateItems, i, numberOfPartitions)
                        .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_VID_BOID", 1, sortBuilders,new String[] {"UniqueId"},new String[] {}))
                        .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
                        .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script(script))));

                retriever.executeWithRetry();

                aggregations = retriever.getAggregations();
                Terms terms = aggregations.get("TERMS");
                List<? extends Terms.Bucket> termsList = terms.getBuckets();
                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = termsList.get(j).getAggregations().get("TOP_HITS_BY_VID_BOID");
                    SearchHit hit = topHits.getHits().getHits()[0];
                    if (retrieveDeletedItems) {
                        // Deleted items report the UniqueId read from the top hit's source, the
                        // only field requested for it.
                        itemIds.add(hit.getSourceAsMap().get("UniqueId").toString());
                    } else {
                        // Live items report the document id of their newest revision.
                        itemIds.add(hit.getId());
                    }
                }

            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in SearchObject.getItemsIdsUsingAggregation: " + LogWriter.getStackTrace(e));
            return new ArrayList<String>();
        }
        return itemIds;
    }
    
    //preparing list of objects for restore by adding es_doc_id and index name in source map
    public static ArrayList<Object> processSearchHitsForRestore(List<SearchHit> searchHits){
        // Each hit's source map is cast to HashMap and gains the document id and index name, and
        // that same map is added to the result. The cast throws ClassCastException if the map is
        // of another type.
        ArrayList<Object> processedSearchHits = new ArrayList<Object>();
        for(SearchHit searchHit : searchHits){
            HashMap sourceMap = (HashMap)searchHit.getSourceAsMap();
            sourceMap.put("ES_DOC_ID", searchHit.getId());
            sourceMap.put("INDEX_NAME", searchHit.getIndex());
            processedSearchHits.add(sourceMap);
        }
        return processedSearchHits;
    }
    
    /**
     * Keeps, in order, every map whose FileSystemObjectType is not the Folder ordinal, and returns
     * them under FILES. Each entry must be a HashMap with a FileSystemObjectType whose string form
     * parses as an int; otherwise a ClassCastException, NullPointerException or
     * NumberFormatException ends the call.
     */
    public static JSONObject getOnlyFiles(ArrayList<Object> listItems) throws JSONException {
        JSONObject retVal = new JSONObject();
        ArrayList<Object> files = new ArrayList<Object>();
        for (Object listItemData : listItems) {
            if (Integer.parseInt(((HashMap) listItemData).get("FileSystemObjectType").toString()) != SPConstants.FileSystemObjectType.Folder.ordinal()) {
                files.add(listItemData);
                
            }
        }
        retVal.put("FILES", (Object) files);
        return retVal;
    }
    
    /**
     * Splits list-item maps into FOLDERS and FILES in two passes. The first pass gathers every
     * folder with its UniqueId and FileRef. The second pass keeps a non-folder only if its
     * ParentUniqueId is among those ids and its FileDirRef is among those urls, or without any
     * check for a discussion board. Items whose parent folder is missing from listItems are left
     * out of FILES.
     */
    public static JSONObject separateFilesAndFoldersData(ArrayList<Object> listItems, String rootFolderUrl, String rootFolderId, boolean isDiscussionBoard) throws JSONException {
        JSONObject retVal = new JSONObject();
        ArrayList<Object> folders = new ArrayList<Object>();
        ArrayList<String> folderUniqueIds = new ArrayList<String>();
        ArrayList<String> folderUrls = new ArrayList<String>();
        ArrayList<Object> files = new ArrayList<Object>();
        for (Object listItemData : listItems) {
            if (Integer.parseInt(((HashMap) listItemData).get("FileSystemObjectType").toString()) == SPConstants.FileSystemObjectType.Folder.ordinal()) {
                folders.add(listItemData);
                folderUniqueIds.add(((HashMap) listItemData).get("UniqueId").toString());
                folderUrls.add(((HashMap) listItemData).get("FileRef").toString());
            }
        }
        // The root id and url are added only to the lookup lists, so items directly under the root
        // qualify while FOLDERS stays limited to real folder entries.
        folderUniqueIds.add(rootFolderId);
        folderUrls.add(rootFolderUrl);
        for (Object listItemData : listItems) {
            if (Integer.parseInt(((HashMap) listItemData).get("FileSystemObjectType").toString()) != SPConstants.FileSystemObjectType.Folder.ordinal()) {
                // The id and url are looked up in separate lists, so a file passes when its parent
                // id matches one folder and its directory matches any collected url. Each contains
                // call is a linear scan, so this pass costs files times folders.
                if(isDiscussionBoard || (folderUniqueIds.contains(((HashMap) listItemData).get("ParentUniqueId").toString())&& folderUrls.contains(((HashMap) listItemData).get("FileDirRef").toString()))){
                    files.add(listItemData);
                }
            }
        }
        retVal.put("FILES", (Object) files);
        retVal.put("FOLDERS", (Object) folders);
        return retVal;
    }
    
    /**
     * Empty input is returned as is, without building an ItemSelectionProcessor. Otherwise
     * filtering by the selected and unselected item sets is handed to that processor, together
     * with the library and version-restore flags.
     */
    public static ArrayList<Object> processSearchHitsBasedOnSelection(ArrayList<Object> searchHits, JSONObject selectedItems, JSONObject unselectedItems, boolean isDocumentLibrary, boolean isItemVersionRestore) {
        if (searchHits.size() == 0) {
            return searchHits;
        }
        ItemSelectionProcessor itemSelectionProcessor = new ItemSelectionProcessor(selectedItems, unselectedItems, searchHits,isDocumentLibrary,isItemVersionRestore);
        return itemSelectionProcessor.processSearchHitsBasedOnSelection();
    }
    
    /**
     * Returns one page of attachments or web parts from a single request: one bucket per UniqueId
     * in the chosen direction, each yielding its revision from the latest backup. Any UniqueId
     * with a revision flagged IsDeleted is dropped. There is no refill loop, so a page can hold
     * fewer than size hits when buckets are removed. TOTAL_ITEMS_COUNT comes from
     * getAttachmentsTotalHits when needTotalItemsCount is set.
     */
    public static JSONObject getAttachmentsOrWebPartsData(SearchFilter sf) throws JSONException{
        JSONObject attachmentsResult = new JSONObject();
        
        ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
        retriever.setSize(0);
        retriever.setIncludeAndExcludeFields(sf.includeFields, sf.excludeFields);
        BoolQueryBuilder query = getQueryBuilder(sf);
        retriever.setQuery(query);
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
        sources.add(new TermsValuesSourceBuilder("BY_UNIQUE_ID").field("UniqueId").order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("SP_ATTACHMENTS_WEB_PARTS", sources);
        aggregationBuilder.size(sf.size != -1 ? sf.size : 100);
        if (sf.afterKey != null) {
            aggregationBuilder.aggregateAfter(sf.afterKey);
        }
        Map<String, String> bucketsPathsMap = new HashMap<String, String>();
        bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "REMOVE_DELETED>IS_DELETED_COUNT._count");
        List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
        // The top hit here gets sf.excludeFields as well, whereas the list-item and post pages
        // pass an empty exclude list.
        aggregationBuilder
        .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()))
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, sortBuilders, sf.includeFields, sf.excludeFields))
                .subAggregation(AggregationBuilders.filter("IS_DELETED_COUNT", QueryBuilders.termQuery("IsDeleted", true))))
        .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("params.DELETED_ITEMS_REMOVER < 1")));
        retriever.setAggregation(aggregationBuilder);
        retriever.executeWithRetry();

        Aggregations aggregations = retriever.getAggregations();
        ParsedComposite composite = aggregations.get("SP_ATTACHMENTS_WEB_PARTS");
        List<? extends ParsedComposite.ParsedBucket> terms = composite.getBuckets();
        List<SearchHit> searchHits = new ArrayList<SearchHit>();
        for (ParsedComposite.ParsedBucket bucket : terms) {
            Filter deletedItemsFilter = bucket.getAggregations().get("REMOVE_DELETED");
            TopHits topHits = deletedItemsFilter.getAggregations().get("TOP_HITS_BY_BOID");
            SearchHit hit = topHits.getHits().getHits()[0];
            searchHits.add(hit);
        }
        if (sf.reverseSearch) {
            Collections.reverse(searchHits);
        }
        attachmentsResult.put("SEARCH_HITS", (Object) searchHits);
        attachmentsResult.put("AFTER_KEY", (Object) composite.afterKey());
        if(sf.needTotalItemsCount){
            attachmentsResult.put("TOTAL_ITEMS_COUNT", getAttachmentsTotalHits(sf));
        }
        return attachmentsResult;
    }
    
    /**
     * Builds the tree under parentId by a linear scan plus recursion. Each folder whose
     * ParentUniqueId equals parentId is taken, its own children are found by recursing with its
     * UniqueId, and a non-empty child list is stored under CHILDREN in that folder's map, so the
     * maps in foldersList are changed in place. Parent links must not form a cycle, because
     * nothing stops the recursion from revisiting a folder.
     */
    public static ArrayList<Object> getChildFolders(ArrayList<Object> foldersList, String parentId) {
        ArrayList<Object> foldersInTreeStructure = new ArrayList<Object>(); 
        for(Object folderDetails : foldersList){
            if(((HashMap) folderDetails).get("ParentUniqueId").toString().equals(parentId)){
                foldersInTreeStructure.add(folderDetails);
                // Each level of recursion rescans the whole list, so a folder three levels down is
                // reached through three nested calls, each a full scan.
                ArrayList<Object> childFolders = getChildFolders(foldersList, ((HashMap) folderDetails).get("UniqueId").toString());
                if(childFolders.size()>0){
                    ((HashMap)folderDetails).put("CHILDREN", childFolders);
                }
            }
        }
        return foldersInTreeStructure;
    }
    
    /**
     * Top-level entries are folders whose ParentUniqueId equals rootFolderUniqueId, and deeper
     * levels hang off them through CHILDREN. A folder whose parent is neither the root nor in the
     * list does not appear in the tree.
     */
    public static ArrayList<Object> buildFolderTreeStructure(ArrayList<Object> folderSearchHits,String rootFolderUniqueId){
        ArrayList<Object> foldersInTreeStructure = getChildFolders(folderSearchHits, rootFolderUniqueId);
        return foldersInTreeStructure;
    }
    
    /**
     * Channel-post version of getQueryBuilder: it matches channel, team, item type and backups up
     * to sf.backupOperationId, plus sf.additionalQuery when set.
     */
    private static BoolQueryBuilder getPostsQueryBuilder(SearchFilter sf) {
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("channelGuid", sf.channelGuid));
        query.must(ESQueryUtil.getTermQueryBuilder("teamGuid", sf.teamGuid));
        query.must(ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", sf.backupOperationId));
        if(sf.additionalQuery != null)
            query.must(sf.additionalQuery);
        // getReplies takes precedence: with it set, the query narrows to replies of sf.replyToId
        // and postId is ignored. Otherwise a postId other than -1 narrows the query to that single
        // post id.
        if (sf.getReplies) {
            query.must(ESQueryUtil.getTermQueryBuilder("replyToId", sf.replyToId));
        } else if (sf.postId != -1) {
            query.must(ESQueryUtil.getTermQueryBuilder("id", sf.postId));
        }
        return query;
    }
    
    /**
     * Builds the request for one page of posts in the same way as getListItemRetriever, grouped by
     * the optional sort field, then id in the sort direction, then channelGuid and FileDirRef. The
     * revision kept per bucket is the one from the latest backup, with no version ordering, and
     * the same low-bit DeletionIndicator rule drops deleted posts.
     */
    private static ESRetriever getPostMessageRetriever(SearchFilter sf) {
        ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
        retriever.setSize(0);
        retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
        
        BoolQueryBuilder query = getPostsQueryBuilder(sf);
        retriever.setQuery(query);
        
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
        if (sf.sortField != null) {
            CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD");
            sortFieldBuilder.field(sf.sortField).order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC);
            sources.add(sortFieldBuilder);
        }
        sources.add(new TermsValuesSourceBuilder("BY_ID").field("id").order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
        sources.add(new TermsValuesSourceBuilder("BY_CHANNEL_GUID").field("channelGuid"));
        sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("CHANNEL_POSTS", sources);
        aggregationBuilder.size(sf.size != -1 ? sf.size : 100);
        if (sf.afterKey != null) {
            aggregationBuilder.aggregateAfter(sf.afterKey);
        }
        
        Map<String, String> bucketsPathsMap = new HashMap<String, String>();
        bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
        List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
        aggregationBuilder
        .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()))
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, sortBuilders, sf.includeFields,new String[] {}))
                  )
        .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
        .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 ) == 0")));
        retriever.setAggregation(aggregationBuilder);

        return retriever;
    }
    
    /**
     * Counts non-deleted posts the way getListItemTotalHits counts list items. It sums surviving
     * buckets over composite pages of 10000 keyed by id, channelGuid and FileDirRef until a
     * response has no after key. Failures are logged on the msTeams logger and give 0.
     */
    public static long getPostsTotalHits(SearchFilter sf) {
        long totalHits = 0;
        try {
            BoolQueryBuilder query = getPostsQueryBuilder(sf);
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
            sources.add(new TermsValuesSourceBuilder("BY_ID").field("id"));
            sources.add(new TermsValuesSourceBuilder("BY_CHANNEL_GUID").field("channelGuid"));
            sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
            Map<String, Object> afterKey = null;
            Map<String, String> bucketsPathsMap = new HashMap<String, String>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
            do {
                ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
                retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
                retriever.setQuery(query);
                retriever.setSize(0);
                CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("CHANNEL_POSTS", sources);
                aggregationBuilder.size(10000);
                if (afterKey != null) {
                    aggregationBuilder.aggregateAfter(afterKey);
                }
                aggregationBuilder
                .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal())).subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, "BACKUP_OPERATION_ID", "desc", false)))
                .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
                .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 ) == 0")));
                retriever.setAggregation(aggregationBuilder);
                retriever.executeWithRetry();
                ParsedComposite composite = retriever.getAggregations().get("CHANNEL_POSTS");
                totalHits += composite.getBuckets().size();
                afterKey = composite.afterKey();
            } while (afterKey != null);
        } catch (Exception e) {
            LogWriter.msTeams.severe("Exception in SearchObject.getPostsTotalHits: " + LogWriter.getStackTrace(e));
            return 0;
        }
        return totalHits;
    }
    
    /**
     * Post version of getListItems, with the same total lookup, last-page size reduction, refill
     * loop and updates to sf, and with requests built by getPostMessageRetriever. For example, 45
     * posts at size 20 with pageNo 2 give 45 / 20 = 2, so size becomes 45 % 20 = 5.
     */
    public static JSONObject getPosts(SearchFilter sf) throws JSONException {
        JSONObject retVal = new JSONObject();
        if (sf.needTotalItemsCount || sf.size == -1) {
            sf.totalItemsCount = getPostsTotalHits(sf);
            if (sf.totalItemsCount == 0) {
                retVal.put("NO_ITEMS_AVAILABLE", true);
                return retVal;
            }
        }
        if (sf.size != -1 && !sf.reverseSearch) {
            if ((sf.totalItemsCount / sf.size) == sf.pageNo) {
                if ((sf.totalItemsCount % sf.size) > 0) {
                    sf.size = (int) (sf.totalItemsCount % sf.size);
                }
            }
        }
        List<SearchHit> processedSearchHits = new ArrayList<SearchHit>();
        Map<String, Object> afterKey = sf.afterKey;
        do {
            ESRetriever retriever = getPostMessageRetriever(sf);
            retriever.executeWithRetry();
            ParsedComposite composite = retriever.getAggregations().get("CHANNEL_POSTS");
            // An empty page has no after key; paging then ends at the position already reached.
            if (composite.afterKey() == null)
                break;
            afterKey = composite.afterKey();
            List<? extends ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
            for (ParsedComposite.ParsedBucket bucket : buckets) {
                Filter postItemsFilter = bucket.getAggregations().get("REMOVE_DELETED");
                TopHits topHits = postItemsFilter.getAggregations().get("TOP_HITS_BY_BOID");
                SearchHit hit = topHits.getHits().getHits()[0];
                processedSearchHits.add(hit);
                // The target is the full total when size is -1 and otherwise the page size, which
                // may have been reduced. Reaching it partway through a page makes this bucket's
                // key the resume point.
                if ((sf.size == -1 && processedSearchHits.size() == sf.totalItemsCount) || (sf.size != -1 && processedSearchHits.size() == sf.size)) {
                    afterKey = bucket.getKey();
                    break;
                }
            }
            sf.afterKey = afterKey;
        } while (processedSearchHits.size() < (sf.size != -1 ? sf.size : sf.totalItemsCount));
        if (sf.reverseSearch) {
            Collections.reverse(processedSearchHits);
        }
        retVal.put("SEARCH_HITS", (Object) processedSearchHits);
        retVal.put("AFTER_KEY", (Object) afterKey);
        retVal.put("NO_ITEMS_AVAILABLE", false);
        retVal.put("TOTAL_ITEMS_COUNT", sf.totalItemsCount);
        return retVal;
    }
    
    
    /**
     * Uses the same empty-input shortcut as processSearchHitsBasedOnSelection; otherwise the
     * selection is applied by PostsItemSelectionProcessor.
     */
    public static ArrayList<Object> processPostsSearchHitsBasedOnSelection(ArrayList<Object> searchHits, JSONObject selectedItems, JSONObject unselectedItems) {
        if (searchHits.size() == 0) {
            return searchHits;
        }
        PostsItemSelectionProcessor postsItemSelectionProcessor = new PostsItemSelectionProcessor(selectedItems, unselectedItems, searchHits);
        return postsItemSelectionProcessor.processSearchHitsBasedOnSelection();
    }

    /**
     * Builds the request for one page of replies. replyToId comes after the optional sort field
     * and before id in the composite key, so replies are grouped under the post they answer and
     * ordered by id within it, both in the sort direction.
     */
    private static ESRetriever getPostReplyMessageRetriever(SearchFilter sf) {
        ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
        retriever.setSize(0);
        retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
        
        BoolQueryBuilder query = getPostsQueryBuilder(sf);
        retriever.setQuery(query);
        
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
        if (sf.sortField != null) {
            CompositeValuesSourceBuilder<?> sortFieldBuilder = new TermsValuesSourceBuilder("BY_SORT_FIELD");
            sortFieldBuilder.field(sf.sortField).order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC);
            sources.add(sortFieldBuilder);
        }
        sources.add(new TermsValuesSourceBuilder("BY_REPLY_TO_ID").field("replyToId").order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
        sources.add(new TermsValuesSourceBuilder("BY_ID").field("id").order(sf.isAscendingSort ? SortOrder.ASC : SortOrder.DESC));
        sources.add(new TermsValuesSourceBuilder("BY_CHANNEL_GUID").field("channelGuid"));
        sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("CHANNEL_POST_REPLIES", sources);
        aggregationBuilder.size(sf.size != -1 ? sf.size : 100);
        if (sf.afterKey != null) {
            aggregationBuilder.aggregateAfter(sf.afterKey);
        }
        
        Map<String, String> bucketsPathsMap = new HashMap<String, String>();
        bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
        List<SortBuilder<?>> sortBuilders = new ArrayList<SortBuilder<?>>();
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("BACKUP_OPERATION_ID", SortOrder.DESC));
        aggregationBuilder
        .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal()))
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, sortBuilders, sf.includeFields, new String[] {}))
                  )
        .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
        .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 ) == 0")));
        
        retriever.setAggregation(aggregationBuilder);
        return retriever;
    }
    
    /**
     * Counts non-deleted replies over composite pages of 10000 keyed by id, channelGuid and
     * FileDirRef. replyToId is not part of this key, though getPostsQueryBuilder still restricts
     * the query to sf.replyToId when getReplies is set. Failures are logged and give 0.
     */
    public static long getPostRepliesTotalHits(SearchFilter sf) {
        long totalHits = 0;
        try {
            BoolQueryBuilder query = getPostsQueryBuilder(sf);
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<CompositeValuesSourceBuilder<?>>();
            sources.add(new TermsValuesSourceBuilder("BY_ID").field("id"));
            sources.add(new TermsValuesSourceBuilder("BY_CHANNEL_GUID").field("channelGuid"));
            sources.add(new TermsValuesSourceBuilder("BY_FILE_DIR_REF").field("FileDirRef"));
            Map<String, Object> afterKey = null;
            Map<String, String> bucketsPathsMap = new HashMap<String, String>();
            bucketsPathsMap.put("DELETED_ITEMS_REMOVER", "MAX_DEL_INDICATOR");
            do {
                ESRetriever retriever = new ESRetriever(sf.indexNameToSearch);
                retriever.setIncludeAndExcludeFields(new String[] {}, new String[] { "*" });
                retriever.setQuery(query);
                retriever.setSize(0);
                CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("CHANNEL_POST_REPLIES", sources);
                aggregationBuilder.size(10000);
                if (afterKey != null) {
                    aggregationBuilder.aggregateAfter(afterKey);
                }
                aggregationBuilder
                .subAggregation(AggregationBuilders.filter("REMOVE_DELETED", ESQueryUtil.getTermQueryBuilder("ItemType", sf.itemType.ordinal())).subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS_BY_BOID", 1, "BACKUP_OPERATION_ID", "desc", false)))
                .subAggregation(AggregationBuilders.max("MAX_DEL_INDICATOR").field("DeletionIndicator"))
                .subAggregation(PipelineAggregatorBuilders.bucketSelector("FILTER_BUCKET", bucketsPathsMap, new Script("((long)params.DELETED_ITEMS_REMOVER & 1 ) == 0")));
                retriever.setAggregation(aggregationBuilder);
                retriever.executeWithRetry();
                ParsedComposite composite = retriever.getAggregations().get("CHANNEL_POST_REPLIES");
                totalHits += composite.getBuckets().size();
                afterKey = composite.afterKey();
            } while (afterKey != null);
        } catch (Exception e) {
            LogWriter.msTeams.severe("Exception in SearchObject.getPostRepliesTotalHits: " + LogWriter.getStackTrace(e));
            return 0;
        }
        return totalHits;
    }
    
    /**
     * Reply version of getPosts: the total comes from getPostRepliesTotalHits and the pages from
     * getPostReplyMessageRetriever. It applies the same size reduction and refill loop, and
     * updates sf.totalItemsCount, sf.size and sf.afterKey in the same way.
     */
    public static JSONObject getPostReplies(SearchFilter sf) throws JSONException {
        JSONObject retVal = new JSONObject();
        if (sf.needTotalItemsCount || sf.size == -1) {
            sf.totalItemsCount = getPostRepliesTotalHits(sf);
            if (sf.totalItemsCount == 0) {
                retVal.put("NO_ITEMS_AVAILABLE", true);
                return retVal;
            }
        }
        if (sf.size != -1 && !sf.reverseSearch) {
            if ((sf.totalItemsCount / sf.size) == sf.pageNo) {
                if ((sf.totalItemsCount % sf.size) > 0) {
                    sf.size = (int) (sf.totalItemsCount % sf.size);
                }
            }
        }
        List<SearchHit> processedSearchHits = new ArrayList<SearchHit>();
        Map<String, Object> afterKey = sf.afterKey;
        do {
            ESRetriever retriever = getPostReplyMessageRetriever(sf);
            retriever.executeWithRetry();
            ParsedComposite composite = retriever.getAggregations().get("CHANNEL_POST_REPLIES");
            // An empty page has no after key; paging then ends at the position already reached.
            if (composite.afterKey() == null)
                break;
            afterKey = composite.afterKey();
            List<? extends ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
            
            for (ParsedComposite.ParsedBucket bucket : buckets) {
                Filter postRepliesItemsFilter = bucket.getAggregations().get("REMOVE_DELETED");
                TopHits topHits = postRepliesItemsFilter.getAggregations().get("TOP_HITS_BY_BOID");
                SearchHit hit = topHits.getHits().getHits()[0];
                processedSearchHits.add(hit);
                // Reaching the target partway through a page sets the resume key to this bucket's
                // key, so the following replies are fetched on the next page.
                if ((sf.size == -1 && processedSearchHits.size() == sf.totalItemsCount) || (sf.size != -1 && processedSearchHits.size() == sf.size)) {
                    afterKey = bucket.getKey();
                    break;
                }
            }
            sf.afterKey = afterKey;
        } while (processedSearchHits.size() < (sf.size != -1 ? sf.size : sf.totalItemsCount));
        if (sf.reverseSearch) {
            Collections.reverse(processedSearchHits);
        }
        retVal.put("SEARCH_HITS", (Object) processedSearchHits);
        retVal.put("AFTER_KEY", (Object) afterKey);
        retVal.put("NO_ITEMS_AVAILABLE", false);
        retVal.put("TOTAL_ITEMS_COUNT", sf.totalItemsCount);
        return retVal;
    }
    
}
