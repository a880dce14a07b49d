package com.calvodex.rmp.azure.restore;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_BACKUP_DATA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the Azure AD backups for the recovery views. Every backup writes a version of each object
 * it saw changed into the index of its full backup (AZURE_OBJ_BACKUP_DATA), with the values that
 * changed under "b" + attribute id; a full backup writes every object with all its values. The
 * state of an object at a backup is therefore its versions in that full backup's index up to the
 * backup, applied in order. Relations are kept the same way, as ADDED / REMOVED entries
 * (AZURE_RELATIONS_BACKUP_DATA).
 */
public class AzureRestoreServer {

    /** Objects shown on one page of the snapshot and changes views when the request gives no LIMIT. */
    private static final int DEFAULT_PAGE_SIZE = 50;

    /** The object index of the full backup the backup belongs to. */
    public static String getObjectIndex(long tenantId, long backupId) {
        return AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId, AzureRestoreUtil.getFullBackupId(tenantId, backupId));
    }

    private static long getLong(Map<String, Object> source, String field) {
        Object value = source.get(field);
        // A missing field reads as -1. A missing CHANGE_TYPE therefore never equals DELETED, and
        // the object counts as existing. A non-numeric value throws ClassCastException.
        return value == null ? -1L : ((Number) value).longValue();
    }

    /** The versions of the object up to the backup, oldest first, as their ES sources. */
    private static List<Map<String, Object>> getObjectVersions(long tenantId, long objectId, long backupId) throws Exception {
        ESRetriever retriever = new ESRetriever(getObjectIndex(tenantId, backupId));
        retriever.setQuery(QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("OBJECT_ID", objectId))
                .filter(QueryBuilders.rangeQuery("BACKUP_ID").lte(backupId)));
        // The order must be ascending. getObjectStateAtBackup lets each later version overwrite
        // the values of earlier ones.
        retriever.addSortField("BACKUP_ID", true);
        retriever.executeWithRetry(true);
        List<Map<String, Object>> versions = new ArrayList<>();
        for (SearchHit hit : retriever.getSearchHits()) {
            versions.add(hit.getSourceAsMap());
        }
        return versions;
    }

    /**
     * The object as it was at the backup: OBJECT_ID, OBJECT_GUID, OBJECT_NAME, OBJECT_TYPE,
     * CHANGE_TYPE and VALUES ("b" + attribute id: value); null when the backup has no version of
     * it.
     */
    public static JSONObject getObjectStateAtBackup(long tenantId, long objectId, long backupId) throws Exception {
        List<Map<String, Object>> versions = getObjectVersions(tenantId, objectId, backupId);
        if (versions.isEmpty()) {
            return null;
        }
        JSONObject values = new JSONObject();
        Map<String, Object> latest = null;
        // Each version overwrites only the keys it carries, so an untouched value keeps its
        // earlier one. Say full backup 10 writes b5="a" and b6="x", and backup 12 writes b5="b".
        // The state at 12 is b5="b", b6="x"; at 11 it is b5="a", b6="x".
        for (Map<String, Object> version : versions) {
            latest = version;
            Object backupData = version.get("BACKUP_DATA");
            // A version without BACKUP_DATA still becomes the latest and so sets identity and
            // change type. It just adds no values.
            if (backupData == null) {
                continue;
            }
            JSONObject changeData = new JSONObject(backupData.toString());
            for (Iterator<String> keys = changeData.keys(); keys.hasNext();) {
                String key = keys.next();
                // Only attribute values ("b" + id) are merged. Other keys of the change data never
                // reach VALUES.
                if (key.startsWith("b")) {
                    values.put(key, changeData.get(key));
                }
            }
        }
        // Identity and CHANGE_TYPE come from the newest version only. A DELETED latest version
        // still returns the values gathered from earlier versions.
        return new JSONObject()
                .put("OBJECT_ID", objectId)
                .put("OBJECT_GUID", latest.get("OBJECT_GUID"))
                .put("OBJECT_NAME", latest.get("OBJECT_NAME") == null ? JSONObject.NULL : latest.get("OBJECT_NAME"))
                .put("OBJECT_TYPE", getLong(latest, "OBJECT_TYPE"))
                .put("CHANGE_TYPE", getLong(latest, "CHANGE_TYPE"))
                .put("BACKUP_ID", getLong(latest, "BACKUP_ID"))
                .put("VALUES", values);
    }

    private static JSONObject toObjectJson(Map<String, Object> source) {
        return new JSONObject()
                .put("OBJECT_ID", getLong(source, "OBJECT_ID"))
                .put("OBJECT_GUID", source.get("OBJECT_GUID"))
                .put("OBJECT_NAME", source.get("OBJECT_NAME") == null ? JSONObject.NULL : source.get("OBJECT_NAME"))
                .put("OBJECT_TYPE", getLong(source, "OBJECT_TYPE"))
                .put("CHANGE_TYPE", getLong(source, "CHANGE_TYPE"))
                .put("BACKUP_ID", getLong(source, "BACKUP_ID"));
    }

    /** The page of the list given by START_INDEX (from 0) and LIMIT, with TOTAL_COUNT. */
    private static JSONObject toPage(List<JSONObject> objects, JSONObject params) {
        // A negative START_INDEX is taken as 0. A LIMIT of 0 or less gives an empty page. With 120
        // objects, START_INDEX 100 and LIMIT 50, the page holds 20 objects and TOTAL_COUNT is 120.
        int startIndex = Math.max(0, params.optInt("START_INDEX", 0));
        int limit = params.optInt("LIMIT", DEFAULT_PAGE_SIZE);
        JSONArray page = new JSONArray();
        for (int index = startIndex; index < objects.size() && index < startIndex + limit; index++) {
            page.put(objects.get(index));
        }
        return new JSONObject().put("OBJECTS", page).put("TOTAL_COUNT", objects.size());
    }

    /** The OBJECT_TYPE filter of the request (-1 or none for all types) and an optional SEARCH_TEXT on the name. */
    private static void addRequestFilters(BoolQueryBuilder query, JSONObject params) {
        int objectType = params.optInt("OBJECT_TYPE", -1);
        if (objectType >= 0) {
            query.filter(QueryBuilders.termQuery("OBJECT_TYPE", objectType));
        }
        String searchText = params.optString("SEARCH_TEXT", "").trim();
        if (!searchText.isEmpty()) {
            // The text is placed inside the pattern as it is, so any * or ? it contains also acts
            // as a wildcard.
            query.filter(QueryBuilders.wildcardQuery("OBJECT_NAME", "*" + searchText + "*"));
        }
    }

    /**
     * The objects of TENANT as they were at BACKUP_ID (those not deleted then), by name, one page
     * (START_INDEX, LIMIT) as OBJECTS, with TOTAL_COUNT.
     */
    public static JSONObject getSnapshotViewData(JSONObject params) throws Exception {
        long tenantId = params.getLong("TENANT");
        long backupId = params.getLong("BACKUP_ID");
        // Every version up to the backup is fetched, not just those of this backup. Only the
        // latest one per object is kept below.
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery("BACKUP_ID").lte(backupId));
        addRequestFilters(query, params);
        ESRetriever retriever = new ESRetriever(getObjectIndex(tenantId, backupId));
        retriever.setQuery(query);
        // BACKUP_DATA is not loaded, since the view lists identities only.
        retriever.setIncludeAndExcludeFields(new String[] { "OBJECT_ID", "OBJECT_GUID", "OBJECT_NAME", "OBJECT_TYPE", "CHANGE_TYPE", "BACKUP_ID" }, null);
        // The ascending order lets each later hit replace the earlier one in latestVersions.
        retriever.addSortField("BACKUP_ID", true);
        retriever.executeWithRetry(true);
        // The latest version of each object up to the backup decides whether it existed then.
        Map<Long, Map<String, Object>> latestVersions = new LinkedHashMap<>();
        for (SearchHit hit : retriever.getSearchHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            latestVersions.put(getLong(source, "OBJECT_ID"), source);
        }
        List<JSONObject> objects = new ArrayList<>();
        for (Map<String, Object> source : latestVersions.values()) {
            // An object whose last version up to the backup is a deletion is not part of the
            // snapshot.
            if (getLong(source, "CHANGE_TYPE") != AzureConstants.ChangeType.DELETED.getId()) {
                objects.add(toObjectJson(source));
            }
        }
        // Names are compared ignoring case; a missing name sorts with optString's default.
        objects.sort((first, second) -> first.optString("OBJECT_NAME").compareToIgnoreCase(second.optString("OBJECT_NAME")));
        return toPage(objects, params);
    }

    /**
     * The objects of TENANT that BACKUP_ID recorded a change of (created, updated or deleted), with
     * the ids of the changed attributes (ATTR_LIST), by name, one page as OBJECTS, with TOTAL_COUNT.
     */
    public static JSONObject getChangesViewData(JSONObject params) throws Exception {
        long tenantId = params.getLong("TENANT");
        long backupId = params.getLong("BACKUP_ID");
        // This is an exact match, so only changes this backup recorded are listed. For a full
        // backup that is every object.
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("BACKUP_ID", backupId));
        addRequestFilters(query, params);
        ESRetriever retriever = new ESRetriever(getObjectIndex(tenantId, backupId));
        retriever.setQuery(query);
        retriever.setIncludeAndExcludeFields(new String[] { "OBJECT_ID", "OBJECT_GUID", "OBJECT_NAME", "OBJECT_TYPE", "CHANGE_TYPE", "BACKUP_ID", "ATTR_LIST" }, null);
        retriever.executeWithRetry(true);
        List<JSONObject> objects = new ArrayList<>();
        for (SearchHit hit : retriever.getSearchHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            // A version without ATTR_LIST gets an empty list.
            objects.add(toObjectJson(source).put("ATTR_LIST", source.get("ATTR_LIST") == null ? new JSONArray() : new JSONArray((List<?>) source.get("ATTR_LIST"))));
        }
        objects.sort((first, second) -> first.optString("OBJECT_NAME").compareToIgnoreCase(second.optString("OBJECT_NAME")));
        return toPage(objects, params);
    }

    /**
     * The object as it was at the backup: its identity and, for each attribute of its type (TYPE,
     * an object type ordinal), ATTRIBUTE_ID, ATTRIBUTE_NAME and VALUE (null when the backup holds
     * none). Empty when the backup has no version of the object.
     */
    public static JSONObject getObjectDataByBackupId(Long tenantId, Long objectId, Long operationId, Integer type) throws Exception {
        JSONObject objectState = getObjectStateAtBackup(tenantId, objectId, operationId);
        if (objectState == null) {
            return new JSONObject();
        }
        // VALUES is taken out so the raw "b" keys do not appear beside ATTRIBUTES.
        JSONObject values = (JSONObject) objectState.remove("VALUES");
        JSONArray attributes = new JSONArray();
        // type indexes the object type values directly; an out-of-range ordinal throws. Every
        // attribute of the type is listed, including those the backup has no value for. Values
        // under keys not in this list are dropped.
        for (AzureAttribute azureAttribute : AttributeManager.getAttributes(AzureConstants.AzureObjectType.getValues()[type])) {
            attributes.put(new JSONObject()
                    .put("ATTRIBUTE_ID", azureAttribute.getAttributeId())
                    .put("ATTRIBUTE_NAME", azureAttribute.getName())
                    .put("VALUE", values.has(azureAttribute.getBackupValueKey()) ? values.get(azureAttribute.getBackupValueKey()) : JSONObject.NULL));
        }
        return objectState.put("ATTRIBUTES", attributes);
    }

    /** The live related objects of OBJECT_ID of TENANT for the relational ATTRIBUTE_ID, as CURRENT_DATA. */
    public static JSONObject getCurrentRelationalAttrData(JSONObject params) throws Exception {
        AzureAttribute azureAttribute = AttributeManager.getById(params.getInt("ATTRIBUTE_ID"));
        if (azureAttribute == null || !azureAttribute.isRelational()) {
            throw new Exception("Not a relational Azure attribute: " + params.get("ATTRIBUTE_ID"));
        }
        return AzureRestoreUtil.getCurrentRelationData(params.getLong("TENANT"), params.getLong("OBJECT_ID"), azureAttribute);
    }

    /**
     * The related objects of OBJECT_ID of TENANT for the relational ATTRIBUTE_ID as they were at
     * BACKUP_ID, as BACKUP_DATA (OBJECT_ID, OBJECT_GUID, OBJECT_NAME, OBJECT_TYPE): the relation
     * entries of the full backup up to BACKUP_ID, an ADDED entry adding the object and a REMOVED
     * one taking it away again.
     */
    public static JSONObject getBackupRelationalAttrData(JSONObject params) throws Exception {
        long tenantId = params.getLong("TENANT");
        long objectId = params.getLong("OBJECT_ID");
        long backupId = params.getLong("BACKUP_ID");
        AzureAttribute azureAttribute = AttributeManager.getById(params.getInt("ATTRIBUTE_ID"));
        if (azureAttribute == null || !azureAttribute.isRelational()) {
            throw new Exception("Not a relational Azure attribute: " + params.get("ATTRIBUTE_ID"));
        }
        AzureConstants.ForwardRelation forwardRelation = AzureConstants.ForwardRelation.parse(azureAttribute);
        boolean isForward = azureAttribute.isForwardRelational();
        // An entry stores both ends. The query matches this object's end and reports the other end
        // as the related object.
        String ownSide = isForward ? "FORWARD" : "BACKWARD";
        String otherSide = isForward ? "BACKWARD" : "FORWARD";
        ESRetriever retriever = new ESRetriever(AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId, AzureRestoreUtil.getFullBackupId(tenantId, backupId)));
        retriever.setQuery(QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery(ownSide + "_OBJECT_ID", objectId))
                .filter(QueryBuilders.termQuery("RELATION_TYPE", forwardRelation.getId()))
                .filter(QueryBuilders.rangeQuery("BACKUP_ID").lte(backupId)));
        // The entries must be replayed oldest first, so an ADDED followed by a REMOVED leaves the
        // object out. Say 7 is ADDED at 10, REMOVED at 11, and ADDED again at 12. It is present at
        // 10 and 12 but absent at 11.
        retriever.addSortField("BACKUP_ID", true);
        retriever.executeWithRetry(true);
        int objectType;
        if (isForward) {
            // A forward relation with no backward relation points at subscribed licenses, so those
            // related objects are typed SUBSCRIBED_SKU.
            objectType = forwardRelation.getBackwardRelation() != null ? forwardRelation.getBackwardRelation().getAzureObjectType().ordinal() : AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal();
        } else {
            objectType = forwardRelation.getAzureObjectType().ordinal();
        }
        Map<Long, JSONObject> relatedObjects = new LinkedHashMap<>();
        for (SearchHit hit : retriever.getSearchHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            long relatedId = getLong(source, otherSide + "_OBJECT_ID");
            // Every change type other than REMOVED counts as an addition. Removing an object not
            // present does nothing.
            if (getLong(source, "RELATION_CHANGE_TYPE") == AzureConstants.RelationChangeType.REMOVED.ordinal()) {
                relatedObjects.remove(relatedId);
            } else {
                relatedObjects.put(relatedId, new JSONObject()
                        .put("OBJECT_ID", relatedId)
                        .put("OBJECT_GUID", source.get(otherSide + "_OBJECT_GUID"))
                        .put("OBJECT_NAME", source.get(otherSide + "_OBJECT_NAME") == null ? JSONObject.NULL : source.get(otherSide + "_OBJECT_NAME"))
                        .put("OBJECT_TYPE", objectType));
            }
        }
        return new JSONObject().put("BACKUP_DATA", new JSONArray(relatedObjects.values()));
    }

    /**
     * The objects restored by the restore OPERATION_ID (as RestoreWorker recorded them in the
     * operation's details), each with OBJECT_ID, OBJECT_GUID, OBJECT_NAME, OBJECT_TYPE, STATUS and
     * ERROR_MSG, as OBJECTS.
     */
    public static JSONObject getRestoredObjects(JSONObject params) throws Exception {
        JSONArray restoredObjects = RestoreWorker.getRestoredObjects(params.getLong("OPERATION_ID"));
        JSONArray objects = new JSONArray();
        for (int index = 0; index < restoredObjects.length(); index++) {
            // The removal acts on a copy, not on the array RestoreWorker returned.
            JSONObject restoredObject = new JSONObject(restoredObjects.getJSONObject(index).toString());
            // The list carries only identity and outcome; the restored values stay in the
            // operation details.
            restoredObject.remove("ATTRIBUTES");
            objects.put(restoredObject);
        }
        return new JSONObject().put("OBJECTS", objects);
    }
}
