package com.calvodex.rmp.sharepoint.explorer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.msteamsframework.util.TeamsCommonUtil;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state here beyond the Elasticsearch
 * indices, the database and the temp folders they read or write.
 */
public class SPExplorerServer {

    /**
     * Returns the newest SITE_PROPERTIES document for a site as of a given backup operation.
     * Example: snapshots exist at operations 5, 9 and 12 and backupOperationId is 10; the range
     * drops 12 and the descending sort puts 9 first, so that document is returned. Null comes back
     * both when nothing matches and when an exception was logged, so callers cannot tell the two
     * cases apart.
     */
    public static JSONObject getSiteProperties(long siteId, long backupJobId, long backupOperationId) {
        try {
            // The wildcard covers every index of this backup job with the spdata_1_ prefix, for
            // example spdata_1_7_* for job 7.
            String index = "spdata_1_" + backupJobId + "_*";
            ESRetriever retriever = new ESRetriever(index);
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermQueryBuilder("SITE_ID", siteId));
            // The enum ordinal is the stored OBJECT_TYPE code, so reordering SPFileType constants
            // would change which documents match.
            query.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.SITE_PROPERTIES.ordinal()));
            query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));
            // Descending order on the operation id, together with size 1 below, keeps only the
            // latest snapshot at or before the requested operation.
            retriever.addSortField("BACKUP_OPERATION_ID", false);
            retriever.setQuery(query);
            retriever.setSize(1);
            retriever.setIncludeAndExcludeFields(new String[] {"*"}, new String[] {});
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            // An empty hit list means no snapshot of the site exists up to this operation.
            if(searchHits.size() > 0) {
                // The hit's source map is converted to JSON; this conversion keeps nested fields
                // as nested objects, as the FieldValuesAsText lookup further down relies on.
                return JSONObjectUtil.fromHashMapType2(searchHits.get(0).getSourceAsMap());
            } else {
                return null;
            }
        } catch(Exception ex) {
            // Errors are only logged; the null return below is all the caller sees.
            LogWriter.sharepoint.severe(LogWriter.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Returns the newest document of one SPFileType for a web at or before a backup operation,
     * restricted to includeFields and ANDed with an optional extra query. Unlike getSiteProperties
     * it lets JSON and search exceptions reach the caller and keys on WEB_ID instead of SITE_ID.
     */
    public static JSONObject getDocumentBySPFileType(long webId, long backupJobId, long backupOperationId, int spFileType, String[] includeFields, QueryBuilder queryBuilder) throws JSONException {
        ESRetriever retriever = new ESRetriever("spdata_1_" + backupJobId + "_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
        query.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", spFileType));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));
        // A null queryBuilder leaves only the web, type and operation conditions.
        if (queryBuilder != null)
            query.must(queryBuilder);
        retriever.addSortField("BACKUP_OPERATION_ID", false);
        retriever.setQuery(query);
        retriever.setSize(1);
        // Only the named source fields come back; {"*"} returns the whole document.
        retriever.setIncludeAndExcludeFields(includeFields, new String[]{});
        ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
        if (searchHits.size() > 0) {
            return JSONObjectUtil.fromHashMapType2(searchHits.get(0).getSourceAsMap());
        } else {
            return null;
        }
    }

    /**
     * Convenience overload with no extra query.
     */
    public static JSONObject getDocumentBySPFileType(long webId, long backupJobId, long backupOperationId, int spFileType, String[] includeFields) throws JSONException {
        return getDocumentBySPFileType(webId, backupJobId, backupOperationId, spFileType, includeFields, null);
    }

    /**
     * Builds the role-assignment view of a web at a backup operation. If the job's repository is
     * not reachable, that status object is returned unchanged; otherwise the result has status
     * true plus either NO_DATA_AVAILABLE or WEB_ROLES. On an exception it is logged and the partly
     * filled object is returned without a status key.
     */
    public static JSONObject getPermissionsData(JSONObject inputParams) {
        JSONObject retVal = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            long webId = inputParams.getLong("WEB_ID");
            long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
            long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");

            // The repository check runs before any search, so an unreachable repository
            // short-circuits the whole call.
            JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
            if (!repositoryStatus.getBoolean("status")) {
                return repositoryStatus;
            }

            JSONObject documentData = getDocumentBySPFileType(webId, backupJobId, backupOperationId, SPConstants.SPFileType.WEB_ROLE_ASSIGNMENTS.ordinal(), new String[]{"*"});
            if (documentData == null) {
                retVal.put("NO_DATA_AVAILABLE", true);
            } else {
                // WEB_ROLE_ASSIGNMENTS comes back from the source map as a list of maps; each map
                // is converted to a JSON object. A differently shaped value throws a cast
                // exception, which the catch below logs.
                List<Object> arr = (ArrayList) documentData.get("WEB_ROLE_ASSIGNMENTS");
                for (int i = 0; i < arr.size(); i++) {
                    jsonArray.put(JSONObjectUtil.fromHashMapType2((HashMap) arr.get(i)));
                }
                retVal.put("WEB_ROLES", jsonArray);
            }
            // Status is set on both the data and the no-data paths.
            retVal.put("status", true);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe(LogWriter.getStackTrace(ex));
        }
        return retVal;
    }

    /**
     * Returns the newest WEB_PROPERTIES document of a web, with status true added, or
     * NO_DATA_AVAILABLE with status true when none exists. Repository failure and exception
     * handling match getPermissionsData.
     */
    public static JSONObject getWebProperties(JSONObject inputParams) {
        JSONObject retVal = new JSONObject();
        try {
            long webId = inputParams.getLong("WEB_ID");
            long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
            long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
            JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
            if (!repositoryStatus.getBoolean("status")) {
                return repositoryStatus;
            }

            JSONObject documentData = getDocumentBySPFileType(webId, backupJobId, backupOperationId, SPConstants.SPFileType.WEB_PROPERTIES.ordinal(), new String[]{"*"});
            if (documentData == null) {
                retVal.put("NO_DATA_AVAILABLE", true);
            } else {
                // The document itself becomes the result, so status is written alongside the web's
                // own fields.
                retVal = documentData;
            }
            retVal.put("status", true);
        } catch (Exception ex) {
            LogWriter.sharepoint.severe(LogWriter.getStackTrace(ex));
        }
        return retVal;
    }

    /**
     * Lists every non-deleted list of a web as of a backup operation, one entry per LIST_ID
     * holding the newest version at or before that operation. Passing false for
     * checkForRepositoryConnection skips the repository check; forReviewRestore adds tree-node
     * fields for a restore view. Exceptions propagate to the caller.
     */
    public static JSONObject getLists(JSONObject inputParams, boolean forReviewRestore, boolean checkForRepositoryConnection) throws Exception {
        JSONObject retVal = new JSONObject();
        JSONArray listsData = new JSONArray();
        // The array is stored before it is filled; org.json keeps the reference, so later puts
        // show up and an empty LISTS array is returned when no list matches.
        retVal.put("LISTS", listsData);

        long webId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");

        if (checkForRepositoryConnection) {
            JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
            if (!repositoryStatus.getBoolean("status")) {
                return repositoryStatus;
            }
        }
        ESRetriever retriever = new ESRetriever("spdata_1_" + backupJobId + "_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.LIST_PROPERTIES.ordinal()));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[]{"*"}, new String[]{});
        // Size 0 returns no top-level hits; every result comes from the aggregation.
        retriever.setSize(0);
        // One terms bucket per LIST_ID, capped at 10000 buckets, each with a top-hit sorted by
        // BACKUP_OPERATION_ID descending. Example: list A has versions at operations 3 and 8 and
        // the request is for operation 6; the range keeps only 3, so that version is the top hit.
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "LIST_ID").size(10000)
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[]{})));
        retriever.executeWithRetry();
        Aggregations aggregations = retriever.getAggregations();

        if (aggregations != null) {
            Terms terms = (Terms) aggregations.get("TERMS");
            if (terms != null) {
                List termsList = terms.getBuckets();
                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
                    // A bucket only exists if at least one document fell into it, so index 0 is
                    // present.
                    SearchHit searchHit = topHits.getHits().getHits()[0];
                    Map<String, Object> documentSource = searchHit.getSourceAsMap();
                    // The deletion check runs on the newest version only: a list whose latest
                    // version up to this operation is marked deleted is left out even if older
                    // versions were not. A missing IsDeleted key counts as not deleted.
                    if (!documentSource.containsKey("IsDeleted") || !(boolean) documentSource.get("IsDeleted")) {
                        JSONObject listData = JSONObjectUtil.fromHashMapType2(documentSource);
                        if (!listData.has("PATH_ID")) {
                            // Documents without PATH_ID get the OLDFORMAT default path id.
                            listData.put("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);
                        }
                        // The Elasticsearch document id goes back to the UI so later calls can
                        // refer to this exact version.
                        listData.put("ES_DOC_ID", searchHit.getId());
                        // In restore mode a list is shown as a leaf, yet it carries
                        // CHILD_CALL_ARGS with the web, job, operation, list id, root folder id as
                        // PARENT_FOLDER_ID and base type, the keys getListItems reads for the
                        // list's top folder.
                        if (forReviewRestore) {
                            listData.put("DISPLAY_NAME", listData.getString("Title"));
                            listData.put("OBJECT_TYPE", SPConstants.SPObjectType.LIST.ordinal());
                            listData.put("HAS_CHILDREN", false);
                            JSONObject childCallArgs = new JSONObject();
                            childCallArgs.put("WEB_ID", webId);
                            childCallArgs.put("BACKUP_OPERATION_ID", backupOperationId);
                            childCallArgs.put("BACKUP_JOB_ID", backupJobId);
                            childCallArgs.put("LIST_URL", listData.getString("Url"));
                            childCallArgs.put("LIST_ID", listData.getString("Id"));
                            childCallArgs.put("PARENT_FOLDER_ID", listData.getString("RootFolderUniqueId"));
                            childCallArgs.put("LIST_BASE_TYPE", listData.getInt("BaseType"));
                            listData.put("CHILD_CALL_ARGS", childCallArgs);
                        }
                        listsData.put(listData);
                    }
                }
            }
        }

        retVal.put("status", true);
        return retVal;
    }


    /**
     * Finds the backed-up file document whose FileRef equals the channel's channelFileUrl in the
     * job's spdata_3_ indices, grouped by LIST_ID with the newest version per list. For each
     * non-deleted bucket it writes PARENT_FOLDER_ID (the document's UniqueId), LIST_ID and
     * ES_DOC_ID into the same keys, so when several lists match, the last bucket's values remain.
     * When nothing matches, an empty object is returned.
     */
    public static JSONObject getChannelFiles(JSONObject inputParams, JSONObject channelData) throws Exception {
        JSONObject retVal = new JSONObject();
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        String channel_url = channelData.getString("channelFileUrl");
        ESRetriever retriever = new ESRetriever("spdata_3_"+backupJobId+"_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("FileRef", channel_url));
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[]{"*"}, new String[]{});
        retriever.setSize(0);
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "LIST_ID").size(10000)
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[]{})));
        retriever.executeWithRetry();
        Aggregations aggregations = retriever.getAggregations();

        if (aggregations != null) {
            Terms terms = (Terms) aggregations.get("TERMS");
            if (terms != null) {
                List termsList = terms.getBuckets();
                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
                    SearchHit searchHit = topHits.getHits().getHits()[0];
                    Map<String, Object> documentSource = searchHit.getSourceAsMap();
                    // Same deletion rule as getLists: only the newest version of each bucket is
                    // checked.
                    if (!documentSource.containsKey("IsDeleted") || !(boolean) documentSource.get("IsDeleted")) {
                        JSONObject listData = JSONObjectUtil.fromHashMapType2(documentSource);
                        retVal.put("PARENT_FOLDER_ID", listData.getString("UniqueId"));
                        retVal.put("LIST_ID", listData.getString("LIST_ID"));
                        retVal.put("ES_DOC_ID", searchHit.getId());
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Lists non-deleted channels of a web as of a backup operation, keyed by channelGuid, with the
     * newest CHANNEL_PROPERTIES document per channel. Each channel also gets its file library's
     * ES_DOC_ID, PARENT_FOLDER_ID and LIST_ID from getChannelFiles. In restore mode channels are
     * marked as having children, and their CHILD_CALL_ARGS carry CHANNEL_URL, CHANNEL_GUID and
     * TEAM_GUID for the post calls.
     */
    public static JSONObject getChannelsList(JSONObject inputParams, boolean forReviewRestore, boolean checkForRepositoryConnection) throws Exception {
        JSONObject retVal = new JSONObject();
        JSONArray channelList = new JSONArray();
        retVal.put("channelList", channelList);

        long webId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");

        if (checkForRepositoryConnection) {
            JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
            if (!repositoryStatus.getBoolean("status")) {
                return repositoryStatus;
            }
        }
        ESRetriever retriever = new ESRetriever("spdata_1_" + backupJobId + "_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal()));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[]{"*"}, new String[]{});
        retriever.setSize(0);
        // Buckets on channelGuid, up to 10000 channels, each reduced to its newest document at or
        // before the requested operation.
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "channelGuid").size(10000)
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[]{})));
        retriever.executeWithRetry();
        Aggregations aggregations = retriever.getAggregations();
        if (aggregations != null) {
            Terms terms = (Terms) aggregations.get("TERMS");
            if (terms != null) {
                List termsList = terms.getBuckets();
                for (int j = 0; j < termsList.size(); j++) {

                    TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
                    SearchHit searchHit = topHits.getHits().getHits()[0];
                    Map<String, Object> documentSource = searchHit.getSourceAsMap();
                    if (!documentSource.containsKey("IsDeleted") || !(boolean) documentSource.get("IsDeleted")) {
                        JSONObject channelData = JSONObjectUtil.fromHashMapType2(documentSource);
                        if (!channelData.has("PATH_ID")) {
                            channelData.put("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);
                        }

                        // One extra search per channel, so a web with N channels costs N+1
                        // queries.
                        JSONObject filesId = getChannelFiles(inputParams, channelData);
                        // ES_DOC_ID is absent when getChannelFiles found no matching file document,
                        // so it is copied only when present.
                        if (filesId.has("ES_DOC_ID")) {
                            channelData.put("ES_DOC_ID", filesId.getString("ES_DOC_ID"));
                        }

                        // PARENT_FOLDER_ID and LIST_ID are likewise copied only when
                        // getChannelFiles found them, so channels without a file document lack
                        // these keys.
                        if(filesId.has("PARENT_FOLDER_ID")){
                            channelData.put("PARENT_FOLDER_ID", filesId.getString("PARENT_FOLDER_ID"));
                        }
                        if(filesId.has("LIST_ID")) {
                            channelData.put("LIST_ID", filesId.getString("LIST_ID"));
                        }
                        // getString throws if channelDisplayName, channelFileUrl, channelGuid or
                        // teamGuid is missing from the channel document.
                        if (forReviewRestore) {
                            channelData.put("DISPLAY_NAME", channelData.getString("channelDisplayName"));
                            channelData.put("OBJECT_TYPE",SPConstants.SPObjectType.CHANNELS.ordinal());
                            channelData.put("HAS_CHILDREN", true);
                            JSONObject childCallArgs = new JSONObject();
                            childCallArgs.put("WEB_ID", webId);
                            childCallArgs.put("BACKUP_OPERATION_ID", backupOperationId);
                            childCallArgs.put("BACKUP_JOB_ID", backupJobId);
                            childCallArgs.put("CHANNEL_URL", channelData.getString("channelFileUrl"));
                            childCallArgs.put("CHANNEL_GUID", channelData.getString("channelGuid"));
                            childCallArgs.put("TEAM_GUID", channelData.getString("teamGuid"));
                            channelData.put("CHILD_CALL_ARGS", childCallArgs);
                        }
                        channelList.put(channelData);
                    }
                }
            }
        }

        retVal.put("status", true);
        return retVal;
    }

    /**
     * Returns the raw source maps, not JSON, of the newest non-deleted version of each view (keyed
     * by ViewId) of one list at or before a backup operation. The result is empty when no view
     * matches.
     */
    public static ArrayList getViews(long backupJobId, long backupOperationId, long webId, String listId) {
        ArrayList viewsData = new ArrayList();
        ESRetriever retriever = new ESRetriever("spdata_1_" + backupJobId + "_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID", listId));
        query.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.LIST_VIEW.ordinal()));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[]{"*"}, new String[]{});
        retriever.setSize(0);
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "ViewId").size(10000)
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[]{})));
        retriever.executeWithRetry();
        Aggregations aggregations = retriever.getAggregations();
        // The aggregation is read without the null checks the other aggregation readers use.
        Terms terms = (Terms) aggregations.get("TERMS");
        List termsList = terms.getBuckets();
        for (int j = 0; j < termsList.size(); j++) {

            TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
            SearchHit searchHit = topHits.getHits().getHits()[0];
            Map<String, Object> documentSource = searchHit.getSourceAsMap();
            // Deleted views are dropped after the newest version is picked, as in getLists.
            if (!documentSource.containsKey("IsDeleted") || !(boolean) documentSource.get("IsDeleted")) {
                viewsData.add(documentSource);
            }
        }
        return viewsData;
    }

    /**
     * Turns the UI's search filters into one bool query whose clauses are all required, each a
     * nested query on FieldValuesAsText. KEYWORD entries add a contains-wildcard match on the
     * field, and DATETIME entries add a range between two epoch values. An empty filter array
     * gives a bool query with no clauses, which matches every document.
     */
    private static BoolQueryBuilder getFilterQuery(JSONArray listItemsSearchFilter) throws JSONException {
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
        for (int index = 0; index < listItemsSearchFilter.length(); index++) {    //INTERNAL_NAME, UI_SEARCH_TYPE, VALUE, BETWEEN_DATES

            JSONObject searchFieldData = listItemsSearchFilter.getJSONObject(index);
            String fieldInternalName = searchFieldData.getString("INTERNAL_NAME");
            String modifiedFieldInternalName = fieldInternalName;
            // fromInt maps the stored number to the enum; search types other than KEYWORD and
            // DATETIME add no clause.
            SPConstants.UISearchType uiSearchType = SPConstants.UISearchType.fromInt(searchFieldData.getInt("UI_SEARCH_TYPE"));

            switch (uiSearchType) {
                case KEYWORD: {
                    // VALUE is decoded in place before use; if it is empty after decoding, no
                    // clause is added for this field.
                    GeneralUtil.decodeJsonValues(searchFieldData, Collections.singletonList("VALUE"));
                    String tempValue = searchFieldData.getString("VALUE");
                    Object fieldValue = tempValue.isEmpty() ? null : tempValue;
                    if (fieldValue != null) {
                        // The field name is used as given under the FieldValuesAsText nested path;
                        // ScoreMode.Avg only affects scoring, not which documents match.
                        queryBuilder.must(QueryBuilders.nestedQuery("FieldValuesAsText", QueryBuilders.boolQuery().must(ESQueryUtil.getContainsWildcardQueryBuilder(modifiedFieldInternalName, fieldValue.toString())), ScoreMode.Avg));
                    }
                    break;
                }

                case DATETIME: {
                    // Both bounds are read from BETWEEN_DATES as longs; getLong throws if either
                    // is missing or not numeric.
                    JSONObject jsonObject = searchFieldData.getJSONObject("BETWEEN_DATES");
                    Long startDate = jsonObject.getLong("start_date");
                    Long endDate = jsonObject.getLong("end_date");
                    if (startDate != null && endDate != null) {
                        queryBuilder.must(QueryBuilders.nestedQuery("FieldValuesAsText", QueryBuilders.boolQuery().must(ESQueryUtil.getRangeQueryBuilder(modifiedFieldInternalName, startDate, endDate)), ScoreMode.Avg));
                    }
                    break;
                }
            }
        }
        return queryBuilder;
    }

    /**
     * Returns one page of items directly under a folder of a backed-up list. It loads the list's
     * fields to choose which source fields to return, restricts to ParentUniqueId, and, when
     * search filters are given, restricts further to the item ids those filters select. It then
     * delegates paging to SPDataRetriever.getListItems and post-processes each hit. Every key read
     * from inputParams is required except AFTER_KEY, and TOTAL_ITEMS_COUNT is required when
     * NEED_TOTAL_ITEMS_COUNT is false.
     */
    public static JSONObject getListItems(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();

        long webId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
        String parentListId = inputParams.getString("LIST_ID");
        String parentFolderId = inputParams.getString("PARENT_FOLDER_ID");
        int listBaseType = inputParams.getInt("LIST_BASE_TYPE");
        JSONArray searchFilterCriteria = inputParams.getJSONArray("SEARCH_FILTER");  //INTERNAL_NAME, UI_SEARCH_TYPE, VALUE, BETWEEN_DATES

        // Scopes the search to the job's spdata_3_ indices, this web and list, and the backup
        // operation, for LIST_ITEM documents as shown in the UI.
        SearchFilter searchFilter = new SearchFilter("spdata_3_" + backupJobId + "_*", webId, parentListId, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.LIST_ITEM);

        List<Field> fields = FieldValuesHandler.getListFields(backupJobId, backupOperationId, webId, parentListId, SPConstants.BaseType.fromInt(listBaseType));
        // Turns the Field list into names. Example: fields Title and Modified give
        // {"Title","Modified"}. The array generator ignores its argument and uses fields.size(),
        // which is the same length here.
        searchFilter.includeFields = Arrays.stream(fields.toArray(new Field[0])).map(field -> field.name).toArray(size -> new String[fields.size()]);

        BoolQueryBuilder boolQueryBuilder = getFilterQuery(searchFilterCriteria);

        // The folder restriction is added to the same bool query as the search filters, so both
        // must hold.
        boolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("ParentUniqueId", parentFolderId));
        // With filters present, item ids are first collected by aggregation and then required by
        // an ids query. This lookup runs before additionalQuery is assigned below, so it sees
        // whatever additionalQuery the filter held at that point.
        if(searchFilterCriteria.length() != 0){
            boolQueryBuilder.must(ESQueryUtil.getIdsQueryBuilder(SPDataRetriever.getItemsIdsUsingAggregation(searchFilter, false).toArray(new String[0])));
        }
        searchFilter.additionalQuery = boolQueryBuilder;
        // Folders and files are ordered by FileSystemObjectType.
        searchFilter.sortField = "FileSystemObjectType";

        // SIZE and PAGE_NO are required; getInt throws if either is missing.
        searchFilter.size = inputParams.getInt("SIZE");
        searchFilter.pageNo = inputParams.getInt("PAGE_NO");
        searchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
        searchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
        // XOR lets reverseSearch flip the requested order: ascending true and reverse false gives
        // true, ascending true and reverse true gives false, ascending false and reverse true
        // gives true.
        searchFilter.isAscendingSort = searchFilter.reverseSearch ^ inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
        // The AFTER_KEY returned by the previous page is fed back to continue from there; without
        // it the search starts at the beginning.
        searchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
        // When no fresh count is requested, the caller must pass back the count it already holds,
        // or getLong throws.
        if (!searchFilter.needTotalItemsCount) {
            searchFilter.totalItemsCount = inputParams.getLong("TOTAL_ITEMS_COUNT");
        }
        JSONObject listItemsResult = SPDataRetriever.getListItems(searchFilter, true);

        // The result must contain NO_ITEMS_AVAILABLE; getBoolean throws if it is absent.
        if (!listItemsResult.getBoolean("NO_ITEMS_AVAILABLE")) {
            List<SearchHit> searchHitList = (List<SearchHit>) listItemsResult.get("SEARCH_HITS");
            JSONArray listItems = new JSONArray();
            for (SearchHit searchHit : searchHitList) {
                Map<String, Object> itemSource = searchHit.getSourceAsMap();

                // With filters active, each returned item gets Versions_Count: the number of
                // documents sharing its UniqueId under the same folder. The page query has already
                // run, so overwriting searchFilter.additionalQuery here changes only these
                // per-item count queries, one per item on the page.
                if(searchFilterCriteria.length() != 0) {
                    BoolQueryBuilder versionBoolQueryBuilder = new BoolQueryBuilder();
                    versionBoolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("ParentUniqueId", parentFolderId));
                    versionBoolQueryBuilder.must(ESQueryUtil.getTermQueryBuilder("UniqueId", itemSource.get("UniqueId")));
                    searchFilter.additionalQuery = versionBoolQueryBuilder;
                    itemSource.put("Versions_Count", SPDataRetriever.getSubItemsTotalHits(searchFilter));
                }
                // This conversion produces dotted keys such as FieldValuesAsText.File_x0020_Size,
                // which the lines below read directly.
                JSONObject listItemData = JSONObjectUtil.fromHashMapType1(itemSource);
                listItemData.put("ES_DOC_ID", searchHit.getId());

                // Only document libraries get the size and folder handling; items of other list
                // types pass through unchanged.
                if (listBaseType == SPConstants.BaseType.DocumentLibrary.ordinal()) {
                    // Files get a human-readable size; every other object type in a library
                    // (folders) gets arguments for opening it.
                    if (Integer.parseInt(listItemData.get("FileSystemObjectType").toString()) == SPConstants.FileSystemObjectType.File.ordinal()) {
                        // The stored size must parse as a long; a non-numeric value throws
                        // NumberFormatException.
                        listItemData.put("FieldValuesAsText.File_x0020_Size", GeneralUtil.formatSize(Long.parseLong(listItemData.getString("FieldValuesAsText.File_x0020_Size"))));
                    } else {
                        // The child call uses a copy of inputParams with PARENT_FOLDER_ID pointing
                        // at this folder.
                        JSONObject childCallArgs = new JSONObject(inputParams.toString());
                        // Serialising and reparsing gives an independent copy, so each folder
                        // keeps its own PARENT_FOLDER_ID while the request's other keys, including
                        // SEARCH_FILTER and paging values, carry over unchanged.
                        childCallArgs.put("PARENT_FOLDER_ID", listItemData.getString("UniqueId"));
                        listItemData.put("CHILD_CALL_ARGS", childCallArgs);
                    }
                }

                // Indexed date fields hold epoch values; 0 becomes an empty string and any other
                // value is formatted. Example: 0 gives "", while a non-zero value goes through
                // DateTimeUtil.formatDate.
                for (String dateTimeFieldName : SPConstants.indexedDateTimeFields) {
                    if (listItemData.has(dateTimeFieldName)) {
                        Object value;
                        Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
                        if (dateTime.compareTo(0L) == 0)
                            value = "";
                        else
                            value = DateTimeUtil.formatDate(dateTime);
                        listItemData.put(dateTimeFieldName, value);
                    }
                }
                listItems.put(listItemData);
            }

            retVal.put("LIST_ITEMS", listItems);
            // The paging key is returned as JSON so the client can send it back as AFTER_KEY for
            // the next page.
            retVal.put("AFTER_KEY", JSONObjectUtil.toJsonObject(listItemsResult.get("AFTER_KEY")));
            // A count is only returned when one was asked for.
            if (searchFilter.needTotalItemsCount) {
                retVal.put("TOTAL_ITEMS_COUNT", listItemsResult.getInt("TOTAL_ITEMS_COUNT"));
            }
        } else {
            retVal.put("NO_ITEMS_AVAILABLE", true);
        }

        return retVal;
    }

    /**
     * Returns one page of top-level posts of a Teams channel from the job's msteamsdata_ indices,
     * using the base fields for the Posts type and sorting by createdDateTime. Paging keys work as
     * in getListItems. It also writes WEB_URL into the caller's inputParams, which the attachment
     * handling reads later.
     */
    public static JSONObject getChannelItems(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();

        long webId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
        String channelGuid = inputParams.getString("CHANNEL_GUID");
        String teamGuid = inputParams.getString("TEAM_GUID");


        // The site URL is added to the caller's inputParams object itself, not to a copy.
        inputParams.put("WEB_URL",SPBackupUtil.getSiteURLBySiteId(webId));

        // Scopes the search to this web, team and channel at the backup operation, for
        // POST_MESSAGE documents.
        SearchFilter searchFilter = new SearchFilter("msteamsdata_" + backupJobId + "_*", webId, teamGuid, channelGuid, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.POST_MESSAGE,false,-1L);

        List<Field> fields = FieldValuesHandler.getBaseFieldsByBaseType(SPConstants.BaseType.Posts, false);
        // Field names come from the fixed Posts field set, not from a backed-up list definition.
        searchFilter.includeFields = Arrays.stream(fields.toArray(new Field[0])).map(field -> field.name).toArray(size -> new String[fields.size()]);
        searchFilter.sortField = "createdDateTime";
        searchFilter.size = inputParams.getInt("SIZE");
        searchFilter.pageNo = inputParams.getInt("PAGE_NO");
        searchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
        searchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
        searchFilter.isAscendingSort = searchFilter.reverseSearch ^ inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
        searchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
        if (!searchFilter.needTotalItemsCount) {
            searchFilter.totalItemsCount = inputParams.getLong("TOTAL_ITEMS_COUNT");
        }

        JSONObject postItemsResult = SPDataRetriever.getPosts(searchFilter);



        if (!postItemsResult.getBoolean("NO_ITEMS_AVAILABLE")) {
            List<SearchHit> searchHitList = (List<SearchHit>) postItemsResult.get("SEARCH_HITS");
            JSONArray postItems = new JSONArray();

            for (SearchHit searchHit : searchHitList) {
                Map<String, Object> itemSource = searchHit.getSourceAsMap();

                //Post Items Loading
                JSONObject postItemsdata = JSONObjectUtil.fromHashMapType1(itemSource);
                // Deleted posts are skipped and not counted
                if(postItemsdata.getBoolean("IsDeleted") == false) {
                    postItemsdata.put("ES_DOC_ID", searchHit.getId());
                    postItemsdata.put("FileSystemObjectType",0);
                    // Both timestamps are cast to String before formatting, so a non-string value
                    // throws ClassCastException.
                    postItemsdata.put("lastModifiedDateTime",(TeamsCommonUtil.formatDate((String) postItemsdata.get("lastModifiedDateTime"))));
                    postItemsdata.put("createdDateTime",(TeamsCommonUtil.formatDate((String) postItemsdata.get("createdDateTime"))));
                    postItems.put(postItemsdata);
                }else{
                    // Reads TOTAL_ITEMS_COUNT from the result, so a result without that key makes
                    // getInt throw as soon as a deleted post appears. Example: a count of 20 with
                    // two deleted posts on this page returns 18.
                    postItemsResult.put("TOTAL_ITEMS_COUNT",postItemsResult.getInt("TOTAL_ITEMS_COUNT")-1);
                }
            }

            retVal.put("LIST_ITEMS", postItems);
            // As with list items, the paging key is returned for the next request.
            retVal.put("AFTER_KEY", JSONObjectUtil.toJsonObject(postItemsResult.get("AFTER_KEY")));
            if (searchFilter.needTotalItemsCount) {
                retVal.put("TOTAL_ITEMS_COUNT", postItemsResult.getInt("TOTAL_ITEMS_COUNT"));
            }
        } else {
            retVal.put("NO_ITEMS_AVAILABLE", true);
        }



        return retVal;
    }

    /**
     * Builds the thread view for one post, identified by ID (a numeric string), in one of two
     * modes. With POST_REPLIES_NAVIGATION true it returns only a page of replies under
     * POST_REPLIES. Otherwise it loads the post under POST_ITEMS and, if found, its first page of
     * replies; if not found it returns NO_ITEMS_AVAILABLE. WEB_URL is written into inputParams
     * first because attachment handling compares against it.
     */
    public static JSONObject getPostChats(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();

        long siteId = inputParams.getLong("WEB_ID");
        inputParams.put("WEB_URL",SPBackupUtil.getSiteURLBySiteId(siteId));
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
        String channelGuid = inputParams.getString("CHANNEL_GUID");
        String teamGuid = inputParams.getString("TEAM_GUID");
        // Long.valueOf throws NumberFormatException when ID is not a decimal number.
        Long id = Long.valueOf(inputParams.getString("ID"));
        JSONObject postRepliesObj = null;

        SearchFilter postSearchFilter, postRepliesSearchFilter;

        if (inputParams.getBoolean("POST_REPLIES_NAVIGATION")) {
            //Get Replies
            postRepliesSearchFilter = new SearchFilter("msteamsdata_" + backupJobId + "_*", siteId, teamGuid, channelGuid, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.POST_MESSAGE_REPLY, true, id.longValue());
            postRepliesObj = processPostRepliesData(inputParams, postRepliesSearchFilter);
            retVal.put("POST_REPLIES", postRepliesObj);
        } else {
            //Get Parent Posts
            postSearchFilter = new SearchFilter("msteamsdata_" + backupJobId + "_*", siteId, teamGuid, channelGuid, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.POST_MESSAGE,false,id.longValue());
            JSONObject postObj = processPostItemData(inputParams, postSearchFilter);

            // Replies are only looked up once the parent post has been found.
            if (!postObj.getBoolean("NO_ITEMS_AVAILABLE")) {
                retVal.put("POST_ITEMS", postObj);

                //Get Parent Replies
                postRepliesSearchFilter = new SearchFilter("msteamsdata_" + backupJobId + "_*", siteId, teamGuid, channelGuid, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.POST_MESSAGE_REPLY, true, id.longValue());
                postRepliesObj = processPostRepliesData(inputParams, postRepliesSearchFilter);
                retVal.put("POST_REPLIES", postRepliesObj);
            } else {
                retVal.put("NO_ITEMS_AVAILABLE", true);
            }
        }

        return retVal;
    }

    /**
     * Describes the columns of a backed-up list for the UI: visible fields, the visible subset
     * shown in the versions table, and the visible attachment fields. Hidden fields are left out
     * of all three arrays. The field definitions come from FieldValuesHandler for this web, list,
     * operation and base type.
     */
    public static JSONObject getListFields(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();
        String parentListId = inputParams.getString("LIST_ID");
        int baseType = inputParams.getInt("LIST_BASE_TYPE");
        long webId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");

        List<Field> fields = FieldValuesHandler.getListFields(backupJobId, backupOperationId, webId, parentListId, SPConstants.BaseType.fromInt(baseType));
        JSONArray listItemFields = new JSONArray();
        JSONArray listItemVersionFields = new JSONArray();
        JSONArray attachmentFields = new JSONArray();

        for (Field field : fields) {
            if (!field.hidden) {
                // The same JSON object is placed in both arrays when a field also appears in the
                // versions table.
                JSONObject fieldJson = field.constructJSON();
                listItemFields.put(fieldJson);
                if (field.showInVersionsTable) {
                    listItemVersionFields.put(fieldJson);
                }
            }
        }

        // Attachment fields come from a fixed shared list, not from the list's own definition.
        for (Field field : FieldValuesHandler.attachmentFields) {
            if (!field.hidden) {
                attachmentFields.put(field.constructJSON());
            }
        }

        retVal.put("LIST_ITEM_FIELDS", listItemFields);
        retVal.put("LIST_ITEM_VERSION_FIELDS", listItemVersionFields);
        retVal.put("ATTACHMENT_FIELDS", attachmentFields);

        return retVal;
    }

    /**
     * Column description for channel posts: all visible Posts base fields under
     * CHANNEL_ITEM_FIELDS, and the visible ones also shown in the versions table under FIELDS. The
     * result does not depend on inputParams.
     */
    public static JSONObject getChannelFields(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();
        List<Field> listSpecificFields = FieldValuesHandler.getBaseFieldsByBaseType(SPConstants.BaseType.Posts, false);
        JSONArray listItemFields = new JSONArray();
        JSONArray listItemVersionFields = new JSONArray();

        for (Field field : listSpecificFields) {
            if (!field.hidden) {
                JSONObject fieldJson = field.constructJSON();
                listItemFields.put(fieldJson);
                if (field.showInVersionsTable) {
                    listItemVersionFields.put(fieldJson);
                }
            }
        }

        retVal.put("CHANNEL_ITEM_FIELDS", listItemFields);
        retVal.put("FIELDS", listItemVersionFields);
        return retVal;
    }

    /**
     * Same shape as getChannelFields, but built from the DocumentLibrary base fields for the files
     * behind a channel.
     */
    public static JSONObject getChannelFileFields(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();

        List<Field> listSpecificFields = FieldValuesHandler.getBaseFieldsByBaseType(SPConstants.BaseType.DocumentLibrary, false);
        JSONArray listItemFields = new JSONArray();
        JSONArray listItemVersionFields = new JSONArray();

        for (Field field : listSpecificFields) {
            if (!field.hidden) {
                JSONObject fieldJson = field.constructJSON();
                listItemFields.put(fieldJson);
                if (field.showInVersionsTable) {
                    listItemVersionFields.put(fieldJson);
                }
            }
        }

        retVal.put("CHANNEL_ITEM_FIELDS", listItemFields);
        retVal.put("FIELDS", listItemVersionFields);
        return retVal;
    }

    /**
     * Returns one page of stored versions of a single list item: the documents with the item's
     * UNIQUE_ID under the given folder, restricted to fields shown in the versions table. Paging
     * uses SIZE and AFTER_KEY; no PAGE_NO or sort field is set here. Sizes of files and dates are
     * formatted as in getListItems.
     */
    public static JSONObject getListItemVersions(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();
        long webId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
        String parentListId = inputParams.getString("LIST_ID");
        String parentFolderId = inputParams.getString("PARENT_FOLDER_ID");
        int listBaseType = inputParams.getInt("LIST_BASE_TYPE");

        SearchFilter searchFilter = new SearchFilter("spdata_3_" + backupJobId + "_*", webId, parentListId, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.LIST_ITEM);

        List<Field> fields = FieldValuesHandler.getListFields(backupJobId, backupOperationId, webId, parentListId, SPConstants.BaseType.fromInt(listBaseType));
        List<Field> includeFieldsList = new ArrayList<>();
        for (Field field : fields) {
            if (field.showInVersionsTable) {
                includeFieldsList.add(field);
            }
        }
        // Both UniqueId and ParentUniqueId must match, which is the same pair getListItems counts
        // for Versions_Count.
        BoolQueryBuilder additionalQuery = new BoolQueryBuilder();
        additionalQuery.must(ESQueryUtil.getTermQueryBuilder("UniqueId", inputParams.getString("UNIQUE_ID")));
        additionalQuery.must(ESQueryUtil.getTermQueryBuilder("ParentUniqueId", parentFolderId));

        searchFilter.additionalQuery = additionalQuery;
        // Only fields flagged showInVersionsTable are requested from the index.
        searchFilter.includeFields = Arrays.stream(includeFieldsList.toArray(new Field[0])).map(field -> field.name).toArray(size -> new String[includeFieldsList.size()]);

        searchFilter.size = inputParams.getInt("SIZE");
        searchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
        searchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
        searchFilter.isAscendingSort = searchFilter.reverseSearch ^ inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
        searchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
        JSONObject listItemsResult = SPDataRetriever.getListItemData(searchFilter);

        // The result must contain SEARCH_HITS; without it the loop below fails.
        List<SearchHit> searchHitList = (List<SearchHit>) listItemsResult.get("SEARCH_HITS");
        JSONArray listItems = new JSONArray();

        for (SearchHit searchHit : searchHitList) {
            Map<String, Object> itemSource = searchHit.getSourceAsMap();

            JSONObject listItemData = JSONObjectUtil.fromHashMapType1(itemSource);
            listItemData.put("ES_DOC_ID", searchHit.getId());

            // Size formatting applies only to files in document libraries; folders and other list
            // types keep the raw value.
            if (listBaseType == SPConstants.BaseType.DocumentLibrary.ordinal()
                    && Integer.parseInt(listItemData.get("FileSystemObjectType").toString()) == SPConstants.FileSystemObjectType.File.ordinal()) {
                listItemData.put("FieldValuesAsText.File_x0020_Size", GeneralUtil.formatSize(Long.parseLong(listItemData.getString("FieldValuesAsText.File_x0020_Size"))));
            }
            for (String dateTimeFieldName : SPConstants.indexedDateTimeFields) {
                if (listItemData.has(dateTimeFieldName)) {
                    Object value;
                    Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
                    if (dateTime.compareTo(0L) == 0)
                        value = "";
                    else
                        value = DateTimeUtil.formatDate(dateTime);
                    listItemData.put(dateTimeFieldName, value);
                }
            }
            listItems.put(listItemData);
        }
        retVal.put("ITEMS", listItems);
        retVal.put("AFTER_KEY", JSONObjectUtil.toJsonObject(listItemsResult.get("AFTER_KEY")));

        if (searchFilter.needTotalItemsCount) {
            retVal.put("TOTAL_ITEMS_COUNT", listItemsResult.getInt("TOTAL_ITEMS_COUNT"));
        }
        return retVal;
    }

    /**
     * Returns one page of attachments of a list item, matched by ItemUniqueId, for one web, list
     * and backup operation, with the fixed attachment fields. The index pattern spdata_3_* is not
     * tied to a backup job, so every job's spdata_3_ indices are searched. Lengths and dates are
     * formatted for display.
     */
    public static JSONObject getListItemAttachments(JSONObject inputParams) throws Exception {
        JSONObject retVal = new JSONObject();
        long webId = inputParams.getLong("WEB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
        String parentListId = inputParams.getString("LIST_ID");

        // The shared static list is only read here.
        List<Field> includeFieldsList = FieldValuesHandler.attachmentFields;

        SearchFilter searchFilter = new SearchFilter("spdata_3_*", webId, parentListId, backupOperationId, null, SPConstants.DataRetrievalType.UI, SPConstants.ESItemType.ATTACHMENT);
        searchFilter.additionalQuery = ESQueryUtil.getTermQueryBuilder("ItemUniqueId",inputParams.getString("UNIQUE_ID"));

        searchFilter.includeFields = Arrays.stream(includeFieldsList.toArray(new Field[0])).map(field -> field.name).toArray(size -> new String[includeFieldsList.size()]);

        searchFilter.size = inputParams.getInt("SIZE");
        searchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
        searchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
        searchFilter.isAscendingSort = searchFilter.reverseSearch ^ inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
        searchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
        searchFilter.additionalQuery = ESQueryUtil.getTermQueryBuilder("ItemUniqueId",inputParams.getString("UNIQUE_ID"));

        JSONObject listItemsResult = SPDataRetriever.getAttachmentsOrWebPartsData(searchFilter);

        List<SearchHit> searchHitList = (List<SearchHit>) listItemsResult.get("SEARCH_HITS");
        JSONArray listItems = new JSONArray();

        for (SearchHit searchHit : searchHitList) {
            Map<String, Object> itemSource = searchHit.getSourceAsMap();

            JSONObject listItemData = JSONObjectUtil.fromHashMapType1(itemSource);
            listItemData.put("ES_DOC_ID", searchHit.getId());

            // The array holds a reference to the object, so the formatting applied after this put
            // still shows up in the returned ITEMS.
            listItems.put(listItemData);
            if(listItemData.has("Length")){
                // Length is a byte count turned into a readable size; a non-numeric value throws
                // NumberFormatException.
                listItemData.put("Length",GeneralUtil.formatSize(Long.parseLong(listItemData.get("Length").toString())));
            }

            for (String dateTimeFieldName : SPConstants.indexedDateTimeFields) {
                if (listItemData.has(dateTimeFieldName)) {
                    Object value;
                    Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
                    if (dateTime.compareTo(0L) == 0)
                        value = "";
                    else
                        value = DateTimeUtil.formatDate(dateTime);
                    listItemData.put(dateTimeFieldName, value);
                }
            }
        }

        retVal.put("ITEMS", listItems);
        // org.json drops a key put with a null value, so AFTER_KEY is simply missing when the
        // retriever returned none.
        retVal.put("AFTER_KEY", listItemsResult.has("AFTER_KEY") ? JSONObjectUtil.toJsonObject(listItemsResult.get("AFTER_KEY")) : null);

        if (searchFilter.needTotalItemsCount) {
            retVal.put("TOTAL_ITEMS_COUNT", listItemsResult.getInt("TOTAL_ITEMS_COUNT"));
        }

        return retVal;
    }

    /**
     * Lists the lists of a live site, not backed-up data, using the stored credentials of an SP
     * account and a native call. Failures come back as STATUS false with ERROR_MSG and are not
     * logged. The two input keys are read outside the try block, so a missing key throws to the
     * caller.
     */
    public static JSONObject getLiveLists(JSONObject inputParams) {
        JSONObject retVal = new JSONObject();
        long spAccountId = inputParams.getLong("SP_ACCOUNT_ID");
        String siteUrl = inputParams.getString("SITE_URL");
        try {
            JSONObject accountCredentials = SPConfigurationServer.getSPAccountDetails(spAccountId, true);
            JSONArray lists = SPManagedNative.getLiveLists(accountCredentials, siteUrl);
            // This method uses the upper-case STATUS key, unlike the lower-case status used by the
            // backup readers above.
            retVal.put("STATUS", true);
            retVal.put("LISTS", lists);
        } catch (Exception ex) {
            retVal.put("STATUS", false);
            retVal.put("ERROR_MSG", ex.getMessage());
        }

        return retVal;
    }

    /**
     * Deletes the files directly inside server.dir/webapps/admp_rmp/tempAttachments. listFiles
     * returns null when that folder does not exist or is not a directory, and the method then does
     * nothing. A subfolder is removed only if it is already empty, and delete results are ignored.
     */
    public static void deleteTempAttachements() {
        File directory = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "admp_rmp" + File.separator + "tempAttachments");
        File files[] = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Deletes a file, or a directory with all its contents, depth first, so children are gone
     * before their parent is deleted. A path that does not exist is ignored.
     */
    public static void recursiveDelete(File file) {
        if (!file.exists())
            return;

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                recursiveDelete(f);
            }
        }
        file.delete();
        // The path is printed even when the delete above did not succeed, since its return value
        // is not checked.
        System.out.println("Deleted file/folder: " + file.getAbsolutePath());
    }

    /**
     * Finds a backup operation of a job from the RMPSPBackupOperations table together with its
     * formatted time. With initial true there is no operation-id condition, and the first two rows
     * in sort order are returned as the main and ADDITIONAL values. Otherwise the operation
     * parameter chooses one of two pairs of comparison code and sort flag relative to
     * backupOperationId, and the first row is returned. With no matching row, or on any error
     * (which is printed), the result is an empty or partly filled object.
     */
    public static JSONObject getLatestBackupOperation(JSONObject params) throws JSONException {
        JSONObject retVal = new JSONObject();
        try {
            ArrayList<Long> backupJobIds = new ArrayList<>();
            backupJobIds.add(params.getLong("backupJobId"));
            boolean sort = false;
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
            // The single job id is wrapped in an array for the multi-value criteria.
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), backupJobIds.toArray(), 8);
            if (!params.getBoolean("initial")) {
                // Operation 0 keeps the sort flag false; any other value sets it true and uses the
                // other comparison code below.
                sort = params.getInt("operation") != 0;
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"), params.getLong("backupOperationId"), params.getInt("operation") == 0 ? 7 : 5));
            }
            query.setCriteria(criteria);
            SortColumn sortclmn = new SortColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID", sort);
            query.addSortColumn(sortclmn);
            Connection connection = null;
            DataSet dataSet = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                // Only the first row becomes BACKUP_OPERATION_ID and BACKUP_TIME; column 1 is the
                // operation id and column 2 the timestamp, in select order.
                if (dataSet.next()) {
                    retVal.put("BACKUP_OPERATION_ID", dataSet.getAsLong(1));
                    retVal.put("BACKUP_TIME", DateTimeUtil.formatDate(dataSet.getAsTimestamp(2)));
                }
                // The initial call also reports the next row in the same order, if there is one.
                if (params.getBoolean("initial")) {
                    if (dataSet.next()) {
                        retVal.put("ADDITIONAL_BACKUP_OPERATION_ID", dataSet.getAsLong(1));
                        retVal.put("ADDITIONAL_BACKUP_TIME", DateTimeUtil.formatDate(dataSet.getAsTimestamp(2)));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Returning from inside the try still runs the finally block, so the data set and
                // connection are closed on this path too.
                return retVal;
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lists non-deleted channels of one team in a web as of a backup operation, optionally
     * narrowed to a single channel by CHANNEL_GUID. Each channel is the newest CHANNEL_PROPERTIES
     * document per channelGuid, with PATH_ID defaulted and ES_DOC_ID added. Unlike getChannelsList
     * it makes no per-channel file lookup and adds no restore fields.
     */
    public static JSONObject getChannels(JSONObject inputParams, boolean checkForRepositoryConnection) throws Exception {
        JSONObject retVal = new JSONObject();
        JSONArray channelsData = new JSONArray();
        retVal.put("CHANNELS", channelsData);

        long webId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
        // optString with a null default gives null when CHANNEL_GUID is absent, which leaves the
        // channel condition out.
        String channelGuid = inputParams.optString("CHANNEL_GUID", null);
        String teamGuid = inputParams.getString("TEAM_GUID");

        if (checkForRepositoryConnection) {
            JSONObject repositoryStatus = SPBackupServer.getRepositoryStatus(backupJobId);
            if (!repositoryStatus.getBoolean("status")) {
                return repositoryStatus;
            }
        }
        ESRetriever retriever = new ESRetriever("spdata_1_" + backupJobId + "_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal()));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
        query.must(ESQueryUtil.getTermQueryBuilder("teamGuid", teamGuid));
        //Restrict to a single channel when one is given
        if (channelGuid != null) {
            query.must(ESQueryUtil.getTermQueryBuilder("channelGuid", channelGuid));
        }
        // The operation bound is the same "at or before" rule used by the other point-in-time
        // reads.
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[]{"*"}, new String[]{});
        retriever.setSize(0);
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "channelGuid").size(10000)
                .subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[]{})));
        retriever.executeWithRetry();
        Aggregations aggregations = retriever.getAggregations();
        if (aggregations != null) {
            Terms terms = (Terms) aggregations.get("TERMS");
            if (terms != null) {
                List termsList = terms.getBuckets();
                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
                    SearchHit searchHit = topHits.getHits().getHits()[0];
                    Map<String, Object> documentSource = searchHit.getSourceAsMap();
                    if (!documentSource.containsKey("IsDeleted") || !(boolean) documentSource.get("IsDeleted")) {
                        JSONObject channelData = JSONObjectUtil.fromHashMapType2(documentSource);
                        if (!channelData.has("PATH_ID")) {
                            channelData.put("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);
                        }
                        channelData.put("ES_DOC_ID", searchHit.getId());
                        channelsData.put(channelData);
                    }
                }
            }
        }
        retVal.put("status", true);
        return retVal;
    }

    /**
     * Loads one post through SPDataRetriever.getPosts and prepares it for display. Only
     * non-deleted hits get formatted dates, resolved attachments and rewritten hosted content.
     * POST_ITEM holds whichever hit was converted last, and NO_ITEMS_AVAILABLE is set explicitly
     * on both paths.
     */
    private static JSONObject processPostItemData(JSONObject inputParams, SearchFilter postSearchFilter) throws Exception {
        /**
         * The processPostItemData method gets the Post Items data from ES and structure it accordingly
         */

        JSONObject processedPostData = new JSONObject();
        postSearchFilter.size = -1;
        JSONObject postItemsResult = SPDataRetriever.getPosts(postSearchFilter);
        if (!postItemsResult.getBoolean("NO_ITEMS_AVAILABLE")) {

            List<SearchHit> searchHitList = (List<SearchHit>) postItemsResult.get("SEARCH_HITS");
            JSONObject postItemsdata = new JSONObject();

            for (SearchHit searchHit : searchHitList) {
                Map<String, Object> itemSource = searchHit.getSourceAsMap();

                //Post Items Loading
                postItemsdata = JSONObjectUtil.fromHashMapType1(itemSource);

                // Only non-deleted posts are rendered
                if (postItemsdata.getBoolean("IsDeleted") == false) {
                    postItemsdata.put("lastModifiedDateTime", (TeamsCommonUtil.formatDate((String) postItemsdata.get("lastModifiedDateTime"))));
                    postItemsdata.put("createdDateTime", (TeamsCommonUtil.formatDate((String) postItemsdata.get("createdDateTime"))));

                    //Render attachments data
                    postItemsdata.put("attachments", inputParams.has("LIST_ID") ? getListItemWithPostAttachments(inputParams, (ArrayList) postItemsdata.get("attachments")) : (ArrayList) postItemsdata.get("attachments"));
                    //Render hosted content
                    if (postItemsdata.has("hostedContents")) {
                        // Hosted images are downloaded to the temp folder and the post body is
                        // rewritten to point at them; this needs body.content and
                        // BACKUP_OPERATION_ID in the post.
                        postItemsdata.put("body.content", renderHostedContents(inputParams, (ArrayList) postItemsdata.get("hostedContents"), postItemsdata.getString("body.content"), postItemsdata.getLong("BACKUP_OPERATION_ID")));
                    }
                }
            }
            processedPostData.put("POST_ITEM", postItemsdata);
            processedPostData.put("NO_ITEMS_AVAILABLE", false);
        } else {
            processedPostData.put("NO_ITEMS_AVAILABLE", true);
        }

        return processedPostData;
    }

    /**
     * Loads one page of replies to a post and prepares each non-deleted reply the way
     * processPostItemData prepares a post. Paging keys are taken from inputParams just as in
     * getChannelItems. Deleted replies are left out, and the returned count is reduced by one for
     * each deleted reply on the page.
     */
    private static JSONObject processPostRepliesData(JSONObject inputParams, SearchFilter postRepliesSearchFilter) throws Exception {
        /**
         * The processPostRepliesData method gets the Replies data from ES and structure it accordingly
         */

        JSONObject processedPostRepliesData = new JSONObject();
        postRepliesSearchFilter.size = -1;
        postRepliesSearchFilter.sortField = "createdDateTime";
        // The query uses SIZE from the request, since it is assigned after the -1 above.
        postRepliesSearchFilter.size = inputParams.getInt("SIZE");
        postRepliesSearchFilter.pageNo = inputParams.getInt("PAGE_NO");
        postRepliesSearchFilter.needTotalItemsCount = inputParams.getBoolean("NEED_TOTAL_ITEMS_COUNT");
        postRepliesSearchFilter.reverseSearch = inputParams.getBoolean("REVERSE_SEARCH");
        postRepliesSearchFilter.isAscendingSort = postRepliesSearchFilter.reverseSearch ^ inputParams.getBoolean("SORT_ORDER_IS_ASCENDING");
        postRepliesSearchFilter.afterKey = inputParams.has("AFTER_KEY") ? SearchFilter.constructAfterKey(inputParams.getJSONObject("AFTER_KEY")) : null;
        if (!postRepliesSearchFilter.needTotalItemsCount) {
            postRepliesSearchFilter.totalItemsCount = inputParams.getLong("TOTAL_ITEMS_COUNT");
        }

        JSONObject postReplies = SPDataRetriever.getPostReplies(postRepliesSearchFilter);
        if (!postReplies.getBoolean("NO_ITEMS_AVAILABLE")) {
            // A result without SEARCH_HITS is treated as an empty hit list; the hits are turned
            // into source maps before conversion.
            ArrayList<Object> postRepliesHits = SPDataRetriever.processSearchHitsForRestore((List<SearchHit>) (postReplies.has("SEARCH_HITS") ? postReplies.get("SEARCH_HITS") : new ArrayList<SearchHit>()));

            JSONArray replyItems = new JSONArray();
            JSONObject reply;
            Map<String, Object> replyData;
            for (Object replyHit : postRepliesHits) {
                replyData = (Map<String, Object>) replyHit;
                reply = JSONObjectUtil.fromHashMapType1(replyData);

                // Reads IsDeleted with getBoolean, so every reply document must carry that flag.
                if (reply.getBoolean("IsDeleted") == false) {
                    reply.put("createdDateTime", (TeamsCommonUtil.formatDate((String) reply.get("createdDateTime"))));

                    //Render attachments data
                    reply.put("attachments", inputParams.has("LIST_ID") ? getListItemWithPostAttachments(inputParams, (ArrayList) reply.get("attachments")) : (ArrayList) reply.get("attachments"));

                    //Render hosted contents data
                    if (reply.has("hostedContents")) {
                        reply.put("body.content", renderHostedContents(inputParams, (ArrayList) reply.get("hostedContents"), reply.getString("body.content"), reply.getLong("BACKUP_OPERATION_ID")));
                    }

                    replyItems.put(reply);
                } else {
                    // Example: a count of 12 with one deleted reply on this page returns 11.
                    postReplies.put("TOTAL_ITEMS_COUNT", postReplies.getInt("TOTAL_ITEMS_COUNT") - 1);
                }
            }
            processedPostRepliesData.put("POST_ITEM_REPLY", replyItems);
            // The paging key is returned so the next page of replies can continue from here.
            processedPostRepliesData.put("AFTER_KEY", JSONObjectUtil.toJsonObject(postReplies.get("AFTER_KEY")));
            if (postRepliesSearchFilter.needTotalItemsCount) {
                processedPostRepliesData.put("TOTAL_ITEMS_COUNT", postReplies.getInt("TOTAL_ITEMS_COUNT"));
            }
        } else {
            processedPostRepliesData.put("NO_ITEMS_AVAILABLE", true);
        }
        return processedPostRepliesData;
    }

    /**
     * Prepares a post's attachments for display. Unsupported attachments are skipped. Each
     * remaining attachment map is looked up as a backed-up list item and enriched in place, then
     * flagged isDifferentSiteAttachment when its web URL differs from the request's WEB_URL. The
     * returned list holds the same map objects, now modified.
     */
    public static ArrayList getListItemWithPostAttachments(JSONObject inputParams, ArrayList postAttachments) throws Exception {
        ArrayList modifiedAttachments = new ArrayList();

        long siteId = inputParams.getLong("WEB_ID");
        long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        long backupOperationId = inputParams.getLong("BACKUP_OPERATION_ID");
        String listId = inputParams.getString("LIST_ID");
        HashMap objAttachment;
        String attachmentWebUrl;

        for (int i = 0; i < postAttachments.size(); i++) {

            // Each attachment is expected to be a HashMap taken from the converted post.
            objAttachment = (HashMap) postAttachments.get(i);

            if (isUnsupportedAttachment(objAttachment)) {
                continue;
            }

            // The web URL decides the site flag below, and the app unique id, when present, is the
            // item id used for the lookup.
            attachmentWebUrl = TeamsCommonUtil.extractAttachmentWebUrl(objAttachment);
            String appUniqueId = TeamsCommonUtil.extractAppUniqueId(objAttachment);
            // query to get the list of items by matching attachement url id and item uniqueid
            getListItemDetailsWithPostAttachement(backupJobId,listId, siteId, appUniqueId, objAttachment, backupOperationId);

            // Check if the attachment webUrl is externalWebUrl and set 'isDifferentSiteAttachment' flag.
            if(attachmentWebUrl == null || inputParams.getString("WEB_URL").equals(attachmentWebUrl)){
                objAttachment.put("isDifferentSiteAttachment", false);
            }else{
                objAttachment.put("isDifferentSiteAttachment", true);
            }
            modifiedAttachments.add(objAttachment);
        }

        return modifiedAttachments;
    }

    /**
     * Finds the newest non-deleted LIST_ITEM document in the job's spdata_3_ indices for this list
     * and web at or before the backup operation. The item id is appUniqueId when given, else the
     * attachment's id. On a match it copies the item's repository location and identifiers onto
     * the attachment map, and replaces its name with the file's FileLeafRef only when appUniqueId
     * was used. When nothing matches, the map is left unchanged.
     */
    private static void getListItemDetailsWithPostAttachement(long backupJobId, String listId, long siteId, String appUniqueId, HashMap objAttachment, long backupOperationId) {
        ESRetriever retriever = new ESRetriever("spdata_3_" + backupJobId + "_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID", listId));
        query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", siteId));
        // The item is matched by appUniqueId when one was extracted, otherwise by the attachment's
        // own id.
        if (appUniqueId != null) {
            query.must(ESQueryUtil.getTermQueryBuilder("UniqueId", appUniqueId));
        } else {
            query.must(ESQueryUtil.getTermQueryBuilder("UniqueId", objAttachment.get("id")));
        }
        query.must(ESQueryUtil.getTermQueryBuilder("ItemType", SPConstants.ESItemType.LIST_ITEM.ordinal()));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[]{"UniqueId", "FileDirRef", "ParentUniqueId", "PATH_ID", "FileRef", "LIST_ID", "FileSystemObjectType", "COUNTER", "IsDeleted", "DeletionIndicator", "BACKUP_OPERATION_ID","FieldValuesAsText.FileLeafRef"}, new String[]{});
        retriever.setSize(0);
        // Buckets on UniqueId; since the query fixes a single UniqueId, at most one bucket is
        // expected.
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "UniqueId").size(10000).subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_OPERATION_ID", "desc", new String[]{"*"}, new String[]{})));
        retriever.executeWithRetry();
        Aggregations aggregations = retriever.getAggregations();
        if (aggregations != null) {
            Terms terms = (Terms) aggregations.get("TERMS");
            if (terms != null) {
                List termsList = terms.getBuckets();
                for (int j = 0; j < termsList.size(); j++) {
                    TopHits topHits = ((Terms.Bucket) termsList.get(0)).getAggregations().get("TOP_HITS");
                    SearchHit searchHit = topHits.getHits().getHits()[0];
                    Map<String, Object> documentSource = searchHit.getSourceAsMap();
                    // A missing IsDeleted counts as not deleted, as in the other readers.
                    if (!documentSource.containsKey("IsDeleted") || !(boolean) documentSource.get("IsDeleted")) {
                        JSONObject listItemData = JSONObjectUtil.fromHashMapType2(documentSource);
                        // Older documents without PATH_ID fall back to the OLDFORMAT default,
                        // which the attachment needs to locate its file.
                        if (!listItemData.has("PATH_ID")) {
                            listItemData.put("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);
                        }
                        listItemData.put("ES_DOC_ID", searchHit.getId());
                        // COUNTER, PATH_ID, LIST_ID, BACKUP_OPERATION_ID, FileRef, ES_DOC_ID and
                        // FileSystemObjectType are copied so the UI can fetch the attachment from
                        // backup.
                        objAttachment.put("COUNTER", listItemData.getString("COUNTER"));
                        objAttachment.put("PATH_ID", listItemData.getLong("PATH_ID"));
                        objAttachment.put("LIST_ID", listItemData.getString("LIST_ID"));
                        objAttachment.put("BACKUP_OPERATION_ID", listItemData.getLong("BACKUP_OPERATION_ID"));
                        objAttachment.put("FileRef", listItemData.getString("FileRef"));
                        objAttachment.put("ES_DOC_ID", listItemData.getString("ES_DOC_ID"));
                        objAttachment.put("FileSystemObjectType", listItemData.getInt("FileSystemObjectType"));
                        if (appUniqueId != null) {
                            // This conversion keeps FieldValuesAsText as a nested object, which
                            // getJSONObject relies on here.
                            objAttachment.put("name", listItemData.getJSONObject("FieldValuesAsText").getString("FileLeafRef"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Both id and contentType must be present, since toString is called on each; a missing one
     * throws NullPointerException. A placeholderCard id is rejected before the content type is
     * checked.
     */
    public static boolean isUnsupportedAttachment(HashMap objAttachment) {
        /**
         * The isUnsupportedAttachment method return true if there is an unsupported attachment or return false
         */
        return (objAttachment.get("id").toString().equals("placeholderCard"))
                || (!SPConstants.supportedAttachmentsContentTypeForTeams.contains(objAttachment.get("contentType").toString()));
    }

    /**
     * Rewrites image src attributes in a post body to point at local copies of its hosted
     * contents. For each hosted content it downloads the backed-up file, decrypted with the
     * operation's secret key, into the Teams temp folder under a name made of FileName plus a
     * 0–999 suffix. It then replaces every src containing "<id>/$value" with
     * /msteams/tempAttachments/<name>. It throws when the repository cannot be connected. The
     * returned body includes all replacements.
     */
    private static String renderHostedContents(JSONObject inputParams, ArrayList postHostedContents, String bodyContent, Long backupOperationId) throws Exception {
        String sourceFilePath = "";
        String fileName = "";
        String destinationPath;
        RepositoryManager repositoryObj = null;
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        Long backupJobId = inputParams.getLong("BACKUP_JOB_ID");
        // The repository comes from the backup job's details and is the same for every hosted
        // content in the loop.
        Long repositoryId = (SPBackupUtil.getBackupJobDetails(backupJobId).getLong("REPOSITORY_ID"));

        for (int i = 0; i < postHostedContents.size(); i++) {

            HashMap hostedContent = (HashMap) postHostedContents.get(i);
            // COUNTER is used as the source file path in the repository, together with PATH_ID
            // below.
            sourceFilePath = hostedContent.get("COUNTER").toString();
            // The suffix is the current millisecond modulo 1000. Example: FileName image at a time
            // ending in 1234567 ms gives image567.
            fileName = hostedContent.get("FileName").toString() + (System.currentTimeMillis() % 1000);
            Long pathId = Long.parseLong(hostedContent.get("PATH_ID").toString());
            destinationPath = RmpPaths.TEAMS_TEMP_ATTACHMENTS + File.separator + fileName;

            //Creating a temp file under the Teams temp attachments folder
            FileUtil.deleteFile(destinationPath);
            GeneralUtil.createDirectory(new File(RmpPaths.TEAMS_TEMP_ATTACHMENTS).getAbsoluteFile());
            new File(destinationPath).createNewFile();

            //Connecting to target repository
            JSONObject repoDetails = RepositoryUtil.getRepositoryDetails(repositoryId);
            // A RepositoryManager is built and connected for each hosted content, using the job's
            // repository details.
            repositoryObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));
            JSONObject repoStatus = repositoryObj.connectToStorage();
            if (!repoStatus.getBoolean("status")) {
                // The error message comes from the resource bundle with the repository name filled
                // in.
                String errorMsg = GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.exchange.es.connect_repository_failed"), repoDetails.getString("REPOSITORY_NAME"));
                throw new Exception(errorMsg);
            }

            //Download the attachment to the temp directory
            StorageManagedNative.downloadFileDecrypted(RepositoryUtil.getLocalRepositoryId(), destinationPath, repositoryId, pathId, sourceFilePath, SPBackupServer.getSecretKeyByBackupOperation(backupOperationId));

            //Replace the 'src' content of Hosted Content Image with the temp attachment path
            Pattern pattern = Pattern.compile("src=\"([^\"]+)\"");
            // Matching runs on the body as already rewritten by earlier iterations, so each hosted
            // content adds its own replacements on top.
            Matcher matcher = pattern.matcher(bodyContent);
            StringBuffer modifiedBodyContent = new StringBuffer();
            String tmpSrcUrl;
            while (matcher.find()) {
                tmpSrcUrl = matcher.group(1);
                // Only src values that contain this hosted content's id followed by /$value are
                // replaced; other src attributes are left as they are.
                if (tmpSrcUrl.contains(hostedContent.get("id") + "/$value")) {
                    matcher.appendReplacement(modifiedBodyContent, "src=\"/msteams/tempAttachments/" + fileName + "\"");
                }
            }
            // appendTail copies the text after the last match, including any src attributes that
            // were not replaced.
            matcher.appendTail(modifiedBodyContent);
            bodyContent = modifiedBodyContent.toString();
        }
        return bodyContent;
    }

    /**
     * Removes the whole Teams temp attachment folder, including the files renderHostedContents
     * wrote; renderHostedContents creates it again when needed. Failures are logged to the Teams
     * log and not rethrown.
     */
    public static void deleteMSTeamsTempAttachments() {
        try {
            String tempAttachmentPath = RmpPaths.TEAMS_TEMP_ATTACHMENTS;
            File dir = new File(tempAttachmentPath);
            // commons-io deletes the folder and its contents recursively; a missing folder is
            // skipped.
            if (dir.exists()) {
                FileUtils.deleteDirectory(dir);
            }
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception while deleting the MS Teams Temp attachment folder : " + LogWriter.getStackTrace(ex));
        }
    }
}
