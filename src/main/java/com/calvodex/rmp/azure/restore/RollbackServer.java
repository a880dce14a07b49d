package com.calvodex.rmp.azure.restore;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The changes a rollback of an Azure AD tenant to an earlier backup would undo. A rollback is an
 * AzureOperations row of type ROLLBACK whose OPERATION_DETAILS hold the rollback point
 * (ROLLBACK_POINT_BACKUP_ID and its time, ROLLBACK_POINT_TIME), the latest backup it compares
 * with (LATEST_BACKUP_ID) and the optional FILTER (OBJECT_TYPES) and CHANGE_TYPES. The changes are
 * the objects with versions after the rollback point up to the latest backup; each is shown by
 * its latest version.
 */
public class RollbackServer {

    /** Changed objects on one page of the rollback changes. */
    private static final int PAGE_SIZE = 50;

    /** Most objects the change counts by change type look at. */
    private static final int MAX_COUNTED_OBJECTS = 10000;

    /**
     * Records a rollback of TENANT_ID to the backup BACKUP_ID, compared with the tenant's latest
     * backup, with the optional FILTER and CHANGE_TYPES, and returns its OPERATION_ID and the
     * number of changed objects (TOTAL_ITEMS_COUNT).
     */
    public static JSONObject identifyRollbackChanges(JSONObject params) throws Exception {
        long tenantId = params.getLong("TENANT_ID");
        long rollbackPointBackupId = params.getLong("BACKUP_ID");
        long latestBackupId = AzureRestoreUtil.getLatestBackupOperation(tenantId);
        // The changes are the versions with BACKUP_ID above the rollback point and up to the
        // latest backup, so without a later backup that range would be empty.
        if (latestBackupId <= rollbackPointBackupId) {
            throw new Exception("No backup after the selected rollback point");
        }
        JSONObject operationDetails = new JSONObject()
                .put("ROLLBACK_POINT_BACKUP_ID", rollbackPointBackupId)
                .put("ROLLBACK_POINT_TIME", AzureRestoreUtil.getBackupDate(tenantId, rollbackPointBackupId))
                .put("LATEST_BACKUP_ID", latestBackupId);
        if (params.has("FILTER")) {
            operationDetails.put("FILTER", params.getJSONObject("FILTER"));
        }
        if (params.has("CHANGE_TYPES")) {
            operationDetails.put("CHANGE_TYPES", params.getJSONArray("CHANGE_TYPES"));
        }
        // The row is added first to get its OPERATION_ID; the details, count and status are
        // written after counting. INITIATOR defaults to "admin".
        long operationId = AzureBackupUtil.populateOperation(tenantId, Calendar.getInstance().getTime(), AzureConstants.AzureOperationType.ROLLBACK, params.optString("INITIATOR", "admin"));
        long changesCount = getRollbackChangesCount(tenantId, operationDetails);
        // The details are saved as JSON text; getOperationDetails parses them back.
        AzureBackupUtil.updateOperationInfo(operationId, Calendar.getInstance().getTime(), changesCount, operationDetails.toString(), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK, null);
        return new JSONObject().put("OPERATION_ID", operationId).put("TOTAL_ITEMS_COUNT", changesCount);
    }

    private static JSONObject getOperationDetails(JSONObject operation) throws Exception {
        // A missing operation_type reads as -1, so a row without one is never taken as a rollback.
        if (operation.optInt("operation_type", -1) != AzureConstants.AzureOperationType.ROLLBACK.ordinal() || !operation.has("operation_details")) {
            throw new Exception("Not a rollback operation");
        }
        // Parsing the text form gives a new object whether the stored value is text or already a
        // JSONObject.
        return new JSONObject(operation.get("operation_details").toString());
    }

    /** The versions after the rollback point up to the latest backup, narrowed by the rollback's filters. */
    private static BoolQueryBuilder getChangesQuery(JSONObject operationDetails) {
        // The rollback point itself is left out and the latest backup kept: point 5 and latest 9
        // take the versions of backups 6 to 9.
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("BACKUP_ID").gt(operationDetails.getLong("ROLLBACK_POINT_BACKUP_ID")).lte(operationDetails.getLong("LATEST_BACKUP_ID")));
        JSONObject filter = operationDetails.optJSONObject("FILTER");
        // An empty OBJECT_TYPES list counts as no filter, as does a FILTER without it.
        if (filter != null && filter.optJSONArray("OBJECT_TYPES") != null && filter.getJSONArray("OBJECT_TYPES").length() > 0) {
            query.filter(QueryBuilders.termsQuery("OBJECT_TYPE", filter.getJSONArray("OBJECT_TYPES").toList()));
        }
        // CHANGE_TYPES narrows the versions, not the objects, so an object is shown by its latest
        // version among those with a listed change type, which need not be its latest overall.
        JSONArray changeTypes = operationDetails.optJSONArray("CHANGE_TYPES");
        if (changeTypes != null && changeTypes.length() > 0) {
            query.filter(QueryBuilders.termsQuery("CHANGE_TYPE", changeTypes.toList()));
        }
        return query;
    }

    /** [changed objects, {change type: objects whose latest version has it}] for the rollback. */
    private static JSONArray getRollbackObjectCount(long tenantId, JSONObject operationDetails) throws Exception {
        ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexPattern(tenantId));
        // OBJ_COUNT counts all distinct changed objects, but BY_OBJECT looks at no more than
        // MAX_COUNTED_OBJECTS of them, so above 10000 objects the counts by change type cover only
        // part. Elasticsearch's cardinality is approximate for large counts. Each object's top hit
        // is its highest BACKUP_ID, and only its CHANGE_TYPE is fetched.
        retriever.setAggregation(AggregationBuilders.filter("filterAgg", getChangesQuery(operationDetails))
                .subAggregation(AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_ID"))
                .subAggregation(AggregationBuilders.terms("BY_OBJECT").field("OBJECT_ID").size(MAX_COUNTED_OBJECTS)
                        .subAggregation(AggregationBuilders.topHits("top").size(1).sort("BACKUP_ID", SortOrder.DESC).fetchSource(new String[] { "CHANGE_TYPE" }, null))));
        return retriever.getRollbackObjectCount();
    }

    private static long getRollbackChangesCount(long tenantId, JSONObject operationDetails) throws Exception {
        // Element 0 is the number of changed objects.
        return getRollbackObjectCount(tenantId, operationDetails).getLong(0);
    }

    /** The number of objects the rollback would change. */
    public static long getRollbackChangesCount(long operationId) throws Exception {
        JSONObject operation = AzureBackupUtil.getOperationRow(operationId);
        return getRollbackChangesCount(operation.getLong("tenant_id"), getOperationDetails(operation));
    }

    /**
     * One page of the objects the rollback would change, by OBJECT_ID (descending with
     * reverseSearch), starting after afterKey (BY_OBJECT_ID; null for the first page), as CHANGES
     * (the latest version of each: OBJECT_ID, OBJECT_GUID, OBJECT_NAME, OBJECT_TYPE, CHANGE_TYPE,
     * BACKUP_ID, ATTR_LIST), with AFTER_KEY for the next page when this page is full.
     */
    public static JSONObject getRollbackChanges(long operationId, Map<String, Object> afterKey, boolean reverseSearch) throws Exception {
        JSONObject operation = AzureBackupUtil.getOperationRow(operationId);
        JSONObject operationDetails = getOperationDetails(operation);
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
        // An afterKey is only valid with the same reverseSearch as the page it came from.
        sources.add(new TermsValuesSourceBuilder("BY_OBJECT_ID").field("OBJECT_ID").order(reverseSearch ? SortOrder.DESC : SortOrder.ASC));
        // One bucket per object; its top hit, the highest BACKUP_ID within the changes query, is
        // the version shown.
        CompositeAggregationBuilder byObject = new CompositeAggregationBuilder("BY_OBJECT_ID", sources).size(PAGE_SIZE)
                .subAggregation(AggregationBuilders.topHits("top").size(1).sort("BACKUP_ID", SortOrder.DESC)
                        .fetchSource(new String[] { "OBJECT_ID", "OBJECT_GUID", "OBJECT_NAME", "OBJECT_TYPE", "CHANGE_TYPE", "BACKUP_ID", "ATTR_LIST" }, null));
        if (afterKey != null) {
            // afterKey is the AFTER_KEY of the page before, e.g. {BY_OBJECT_ID: 1234}.
            byObject.aggregateAfter(afterKey);
        }
        ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexPattern(operation.getLong("tenant_id")));
        retriever.setQuery(getChangesQuery(operationDetails));
        // Only the aggregation is read, so no hits are fetched.
        retriever.setSize(0);
        retriever.setAggregation(byObject);
        retriever.executeWithRetry();
        CompositeAggregation objects = retriever.getAggregations().get("BY_OBJECT_ID");
        JSONArray changes = new JSONArray();
        for (CompositeAggregation.Bucket bucket : objects.getBuckets()) {
            TopHits top = bucket.getAggregations().get("top");
            SearchHit[] hits = top.getHits().getHits();
            // A bucket without a hit adds nothing, so CHANGES can be shorter than the page.
            if (hits.length > 0) {
                changes.put(new JSONObject(hits[0].getSourceAsMap()));
            }
        }
        JSONObject result = new JSONObject().put("CHANGES", changes);
        // A short page is the last. When the total is a multiple of PAGE_SIZE the last full page
        // still gives AFTER_KEY: 100 objects give pages of 50 and 50 and then an empty page
        // without it.
        if (objects.getBuckets().size() == PAGE_SIZE && objects.afterKey() != null) {
            result.put("AFTER_KEY", new JSONObject(objects.afterKey()));
        }
        return result;
    }

    /** The rollback's changed objects in all (TOTAL_COUNT) and by the change type of their latest version (CHANGE_TYPE_COUNTS). */
    public static JSONObject getRollbackChartData(long operationId) throws Exception {
        JSONObject operation = AzureBackupUtil.getOperationRow(operationId);
        JSONArray counts = getRollbackObjectCount(operation.getLong("tenant_id"), getOperationDetails(operation));
        // Element 1 maps each change type to its object count.
        return new JSONObject().put("TOTAL_COUNT", counts.getLong(0)).put("CHANGE_TYPE_COUNTS", counts.getJSONObject(1));
    }
}
