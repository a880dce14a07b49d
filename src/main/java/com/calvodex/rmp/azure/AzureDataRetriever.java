package com.calvodex.rmp.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.restore.AzureRestoreUtil;
import com.calvodex.rmp.azure.restore.RestoreWorker;
import com.calvodex.rmp.azure.settings.BackupSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;

import java.util.Iterator;
import java.util.Properties;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the Azure AD backup data of the tenants for the pages and the usage tracker.
 */
public class AzureDataRetriever {

    /**
     * Sends the usage tracker one backup record per tenant whose Azure AD backup is set up:
     * tenant_id, Backup_Scheduler (BACKUP_FREQUENCY), the count of its backups and, per object
     * type, Tracked_ and Enabled_ counts (AzureObjectWiseCounts).
     */
    public static void updateAzureBackupData() {
        try {
            // An exception for any tenant ends the loop through the outer catch. Records already
            // sent stay sent.
            JSONArray tenants = BackupSettingsServer.getBackupSettings(-1L).getJSONArray("DOMAIN_DETAILS");
            for (int i = 0; i < tenants.length(); i++) {
                JSONObject tenant = tenants.getJSONObject(i);
                // getBoolean throws when IS_BACKUP_CONFIGURED is missing.
                if (!tenant.getBoolean("IS_BACKUP_CONFIGURED")) {
                    continue;
                }
                long tenantId = tenant.getLong("DOMAIN_ID");
                Properties data = new Properties();
                data.put("tenant_id", String.valueOf(tenantId));
                // opt returns null when BACKUP_FREQUENCY is missing, and String.valueOf then gives
                // "null".
                data.put("Backup_Scheduler", String.valueOf(tenant.opt("BACKUP_FREQUENCY")));
                // Initial, full and incremental backups count together as OPERATION_TYPE 0, 1 and
                // 2.
                data.put("Backup_Count", String.valueOf(countOperations(tenantId, AzureConstants.AzureOperationType.INIT_BACKUP, AzureConstants.AzureOperationType.FULL_BACKUP, AzureConstants.AzureOperationType.INCREMENTAL_BACKUP)));
                DataObject counts = CommonUtil.getPersistence().get("AzureObjectWiseCounts", new Criteria(Column.getColumn("AzureObjectWiseCounts", "TENANT_ID"), tenantId, QueryConstants.EQUAL));
                for (Iterator<?> rows = counts.getRows("AzureObjectWiseCounts"); rows.hasNext();) {
                    Row row = (Row) rows.next();
                    // For example, OBJECT_TYPE 3 gives the keys Tracked_Directory_Role and
                    // Enabled_Directory_Role. An ordinal outside the enum reads as Other.
                    String objectType = AzureConstants.AzureObjectType.getName((Integer) row.get("OBJECT_TYPE")).replace(' ', '_');
                    data.put("Tracked_" + objectType, String.valueOf(row.get("TRACKED_COUNT")));
                    data.put("Enabled_" + objectType, String.valueOf(row.get("ENABLED_COUNT")));
                }
                // One tracker call is made per configured tenant.
                MeTrackerUtil.updateAzureBackupDataToMetracker(data);
            }
        } catch (Exception e) {
            LogWriter.azure.severe("AzureDataRetriever.updateAzureBackupData() " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Sends the usage tracker one recovery record per tenant whose Azure AD backup is set up:
     * tenant_id and the counts of its restores (Restore_Count) and rollbacks (Rollback_Count).
     */
    public static void updateAzureRecoveryData() {
        try {
            JSONArray tenants = BackupSettingsServer.getBackupSettings(-1L).getJSONArray("DOMAIN_DETAILS");
            for (int i = 0; i < tenants.length(); i++) {
                JSONObject tenant = tenants.getJSONObject(i);
                if (!tenant.getBoolean("IS_BACKUP_CONFIGURED")) {
                    continue;
                }
                long tenantId = tenant.getLong("DOMAIN_ID");
                Properties data = new Properties();
                data.put("tenant_id", String.valueOf(tenantId));
                data.put("Restore_Count", String.valueOf(countOperations(tenantId, AzureConstants.AzureOperationType.RESTORE)));
                data.put("Rollback_Count", String.valueOf(countOperations(tenantId, AzureConstants.AzureOperationType.ROLLBACK)));
                MeTrackerUtil.updateAzureRecoveryDataToMetracker(data);
            }
        } catch (Exception e) {
            LogWriter.azure.severe("AzureDataRetriever.updateAzureRecoveryData() " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The backed-up versions of OBJECT_ID of TENANT, newest first, in all its full backups, as
     * VERSIONS: BACKUP_ID, BACKUP_TIME, CHANGE_TYPE, OBJECT_NAME, IS_FULL_BACKUP and the ids of the
     * attributes that changed (ATTR_LIST). With ATTRIBUTE_ID only the versions that changed it.
     */
    public static JSONObject getVersionsData(JSONObject params) throws Exception {
        long tenantId = params.getLong("TENANT");
        // Filter context matches only and does no scoring.
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("OBJECT_ID", params.getLong("OBJECT_ID")));
        if (params.has("ATTRIBUTE_ID")) {
            // A term on the ATTR_LIST array matches any version whose list holds the id anywhere.
            query.filter(QueryBuilders.termQuery("ATTR_LIST", params.getInt("ATTRIBUTE_ID")));
        }
        ESRetriever retriever = new ESRetriever(AZURE_OBJ_BACKUP_DATA.getIndexPattern(tenantId));
        retriever.setQuery(query);
        // Only these fields come from the index; BACKUP_TIME is looked up per hit below.
        retriever.setIncludeAndExcludeFields(new String[] { "BACKUP_ID", "CHANGE_TYPE", "OBJECT_NAME", "IS_FULL_BACKUP", "ATTR_LIST" }, null);
        retriever.addSortField("BACKUP_ID", false);
        retriever.executeWithRetry(true);
        JSONArray versions = new JSONArray();
        for (SearchHit hit : retriever.getSearchHits()) {
            JSONObject version = new JSONObject(hit.getSourceAsMap());
            // Each version costs one more backup date lookup.
            version.put("BACKUP_TIME", AzureRestoreUtil.getBackupDate(tenantId, version.getLong("BACKUP_ID")));
            versions.put(version);
        }
        return new JSONObject().put("VERSIONS", versions);
    }

    /**
     * What the restore OPERATION_ID did to OBJECT_ID: OBJECT_ID, OBJECT_NAME, STATUS, ERROR_MSG and
     * the restored ATTRIBUTES (ATTRIBUTE_ID, ATTRIBUTE_NAME, VALUE); empty when the restore did not
     * handle the object.
     */
    public static JSONObject getRestoredAttrData(JSONObject params) throws Exception {
        // All restored objects of the operation are loaded and scanned, and the first entry with
        // OBJECT_ID wins.
        JSONArray restoredObjects = RestoreWorker.getRestoredObjects(params.getLong("OPERATION_ID"));
        for (int i = 0; i < restoredObjects.length(); i++) {
            JSONObject restoredObject = restoredObjects.getJSONObject(i);
            if (restoredObject.getLong("OBJECT_ID") != params.getLong("OBJECT_ID")) {
                continue;
            }
            JSONArray attributes = new JSONArray();
            // A missing ATTRIBUTES, or one that is not an object, gives an empty list.
            JSONObject restoredValues = restoredObject.optJSONObject("ATTRIBUTES") == null ? new JSONObject() : restoredObject.getJSONObject("ATTRIBUTES");
            for (Iterator<String> keys = restoredValues.keys(); keys.hasNext();) {
                String attributeId = keys.next();
                // Keys are attribute ids as text, so a non-numeric key throws out of the method.
                AzureAttribute azureAttribute = AttributeManager.getById(Integer.parseInt(attributeId));
                // An id unknown to AttributeManager shows its number as the name.
                attributes.put(new JSONObject()
                        .put("ATTRIBUTE_ID", Integer.parseInt(attributeId))
                        .put("ATTRIBUTE_NAME", azureAttribute == null ? attributeId : azureAttribute.getName())
                        .put("VALUE", restoredValues.get(attributeId)));
            }
            return new JSONObject()
                    .put("OBJECT_ID", restoredObject.getLong("OBJECT_ID"))
                    .put("OBJECT_NAME", restoredObject.opt("OBJECT_NAME"))
                    .put("STATUS", restoredObject.optString("STATUS"))
                    .put("ERROR_MSG", restoredObject.optString("ERROR_MSG", ""))
                    .put("ATTRIBUTES", attributes);
        }
        // Returns an empty object, not null, when the operation has no entry for this object.
        return new JSONObject();
    }

    /** Number of the tenant's operations (AzureOperations) of the given types. */
    private static int countOperations(long tenantId, AzureConstants.AzureOperationType... types) throws Exception {
        // Uses ordinals, because OPERATION_TYPE stores the enum by ordinal.
        Integer[] typeIds = new Integer[types.length];
        for (int i = 0; i < types.length; i++) {
            typeIds[i] = types[i].ordinal();
        }
        Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), tenantId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), typeIds, QueryConstants.IN));
        // Math.max keeps a negative size from reaching the tracker, so the count is at least 0.
        return Math.max(0, CommonUtil.getPersistence().get("AzureOperations", criteria).size("AzureOperations"));
    }
}
