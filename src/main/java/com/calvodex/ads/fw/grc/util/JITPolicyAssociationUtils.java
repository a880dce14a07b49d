/*
 * Stores and reads the mapping rows that link a JIT policy id to app configs, entitlements, access
 * templates, an approver, notification templates and eligible requestors. Each associate method
 * puts one row per id into a WritableDataObject and writes them in a single persistence.add call,
 * and the matching delete method removes every row for the policy with one criteria delete. The
 * read methods turn mapping rows into JSON arrays of string ids and put them into the caller's
 * responseData, while the batch method returns per-policy counts. Every method except the
 * requestor one uses the Persistence passed in by the caller.
 */
package com.calvodex.ads.fw.grc.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.grc.constants.JITConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers with no state; each method works only on its arguments and the persistence layer.
 */
public class JITPolicyAssociationUtils {
    
    /**
     * Gets its own Persistence from CommonUtil rather than taking one as a parameter.
     * requesterConfig must hold a "user_ids" array, because org.json getJSONArray throws when the
     * key is missing or is not an array.
     */
    public static void associateJITPolicyEligibleRequestors(Long jitPolicyId, JSONObject requesterConfig) throws DataAccessException{
        Persistence persistence = CommonUtil.getPersistence();
        List<Object> jitUserIds = JSONUtil.convertJSONArrayToList(requesterConfig.getJSONArray("user_ids"));
        JSONObject jitEligibleDetails = new JSONObject();
        // Requestors stored here are always marked as the specific-users type, whatever else
        // requesterConfig holds.
        jitEligibleDetails.put("type", JITConstants.REQUESTOR_CONFIGURATION.SPECIFIC_USERS.toString());
        // Policy-specific requestors use the negated policy id as their generation id
        jitEligibleDetails.put("GENERATION_ID", -jitPolicyId);
        // Row creation is left to JITEligibleRequestorsTableUtils; this method only shapes the id
        // list and the details object.
        JITEligibleRequestorsTableUtils.addJITEligibleRequesters(jitPolicyId, jitUserIds, jitEligibleDetails, persistence);
    }
    
    /**
     * There is no null guard here, so a null appConfigIds list throws NullPointerException in the
     * loop. Ids are stored as given, without any type conversion.
     */
    public static void associateJITPolicyAndAppConfig(Long jitPolicyId, List<Object> appConfigIds, Persistence persistence) throws DataAccessException{
        DataObject dataObject = new WritableDataObject();
        for(Object appConfigId: appConfigIds){
            Row mappingRow = new Row("JITPolicyVsAppConfig");
            mappingRow.set("JIT_POLICY_ID", jitPolicyId);
            mappingRow.set("APP_CONFIG_ID", appConfigId);
            dataObject.addRow(mappingRow);
        }
        // One add call writes the rows for every app config id together.
        persistence.add(dataObject);
    }
    
    /**
     * Removes all JITPolicyVsAppConfig rows whose JIT_POLICY_ID equals the given id.
     */
    public static void deleteJITPolicyAndAppConfig(Long jitPolicyId, Persistence persistence) throws DataAccessException{
        Criteria criteria = new Criteria(new Column("JITPolicyVsAppConfig", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }
    
    /**
     * A null list returns without touching the database. An empty list still reaches
     * persistence.add with a DataObject that has no rows.
     */
    public static void associateJITPolicyVsEntitlements(Long jitPolicyId, List<Object> entitlementIds, Persistence persistence) throws DataAccessException{
        if (entitlementIds == null) {
            return;
        }
        DataObject dataObject = new WritableDataObject();
        for(Object entitlementId : entitlementIds){
            Row mappingRow = new Row("JITPolicyVsEntitlements");
            mappingRow.set("JIT_POLICY_ID", jitPolicyId);
            mappingRow.set("ENTITLEMENT_ID", entitlementId);
            dataObject.addRow(mappingRow);
        }
        persistence.add(dataObject);
    }

    public static void deleteJITPolicyVsEntitlements(Long jitPolicyId, Persistence persistence) throws DataAccessException{
        Criteria criteria = new Criteria(new Column("JITPolicyVsEntitlements", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }
    
    /**
     * Runs two separate queries, one on the entitlement mapping table and one on the access
     * template mapping table. Ids are written as strings, so entitlement id 42 appears as "42".
     * The result is stored under the "associations" key, replacing any earlier value there, as
     * {entitlement_ids: [...], access_template_ids: [...]}. Notification templates are not
     * included here.
     */
    public static void getJITPolicyAssociations(Long jitPolicyId, JSONObject responseData, Persistence persistence) throws DataAccessException{
        Iterator<Row> entitlementIterator = persistence.get("JITPolicyVsEntitlements", new Criteria(Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL)).getRows("JITPolicyVsEntitlements");
        JSONArray entitlementArray = new JSONArray();
        // The null check on the iterator lets a result with no rows for the table produce an empty
        // array.
        while(entitlementIterator != null && entitlementIterator.hasNext()){
            Row entitlementRow = entitlementIterator.next();
            entitlementArray.put(String.valueOf(entitlementRow.getLong("ENTITLEMENT_ID")));
        }
        Iterator<Row> accessTemplateIterator = persistence.get("JITPolicyVsAccessTemplates", new Criteria(Column.getColumn("JITPolicyVsAccessTemplates", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL)).getRows("JITPolicyVsAccessTemplates");
        JSONArray accessTemplateArray = new JSONArray();
        while(accessTemplateIterator != null && accessTemplateIterator.hasNext()){
            Row accessTemplateRow = accessTemplateIterator.next();
            accessTemplateArray.put(String.valueOf(accessTemplateRow.getLong("ACCESS_TEMPLATE_ID")));
        }
        JSONObject associations = new JSONObject();
        associations.put("entitlement_ids", entitlementArray);
        associations.put("access_template_ids", accessTemplateArray);
        responseData.put("associations", associations);
    }
    
    /**
     * Counts a policy's entitlement and access template mappings without loading ids, using two IN
     * queries for the whole list instead of two queries per policy. Example: for ids [5, 9], with
     * two entitlement rows for 5 and one access template row for 9, the result is 5 →
     * {entitlement_count: 2, access_template_count: 0} and 9 → {entitlement_count: 0,
     * access_template_count: 1}.
     */
    public static Map<Long, JSONObject> getBatchJITPolicyAssociationCounts(List<Long> jitPolicyIds, Persistence persistence) throws DataAccessException{
        Map<Long, JSONObject> associationsMap = new HashMap<>();
        
        // Returning early means an IN criteria is never built from an empty array.
        if(jitPolicyIds.isEmpty()){
            return associationsMap;
        }
        
        // Every requested policy starts with zero counts, even if it has no associations
        for(Long policyId : jitPolicyIds){
            JSONObject associations = new JSONObject();
            associations.put("entitlement_count", 0);
            associations.put("access_template_count", 0);
            associationsMap.put(policyId, associations);
        }
        
        // The IN criteria limits rows to the requested policy ids, so the map lookup below always
        // finds a pre-seeded entry.
        DataObject entitlementDO = persistence.get("JITPolicyVsEntitlements", new Criteria(Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID"), jitPolicyIds.toArray(), QueryConstants.IN));
        Iterator<Row> entitlementRows = entitlementDO.getRows("JITPolicyVsEntitlements");
        while(entitlementRows != null && entitlementRows.hasNext()){
            Row row = entitlementRows.next();
            Long policyId = row.getLong("JIT_POLICY_ID");
            JSONObject associations = associationsMap.get(policyId);
            // Each matching row raises the count by one, so the count equals the number of mapping
            // rows for that policy.
            associations.put("entitlement_count", associations.getInt("entitlement_count") + 1);
        }
        
        DataObject accessTemplateDO = persistence.get("JITPolicyVsAccessTemplates", new Criteria(Column.getColumn("JITPolicyVsAccessTemplates", "JIT_POLICY_ID"), jitPolicyIds.toArray(), QueryConstants.IN));
        Iterator<Row> accessTemplateRows = accessTemplateDO.getRows("JITPolicyVsAccessTemplates");
        while(accessTemplateRows != null && accessTemplateRows.hasNext()){
            Row row = accessTemplateRows.next();
            Long policyId = row.getLong("JIT_POLICY_ID");
            JSONObject associations = associationsMap.get(policyId);
            associations.put("access_template_count", associations.getInt("access_template_count") + 1);
        }
        
        return associationsMap;
    }

    
    /**
     * Follows the same null-skip and single-add pattern as the entitlement writer, but for the
     * access template mapping table.
     */
    public static void associateJITPolicyVsAccessTemplates(Long jitPolicyId, List<Object> accessTemplateIds, Persistence persistence) throws DataAccessException{
        if (accessTemplateIds == null) {
            return;
        }
        DataObject dataObject = new WritableDataObject();
        for(Object accessTemplateId : accessTemplateIds){
            Row mappingRow = new Row("JITPolicyVsAccessTemplates");
            mappingRow.set("JIT_POLICY_ID", jitPolicyId);
            mappingRow.set("ACCESS_TEMPLATE_ID", accessTemplateId);
            dataObject.addRow(mappingRow);
        }
        persistence.add(dataObject);
    }

    public static void deleteJITPolicyVsAccessTemplates(Long jitPolicyId, Persistence persistence) throws DataAccessException{
        Criteria criteria = new Criteria(new Column("JITPolicyVsAccessTemplates", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }
    
    /**
     * Adds exactly one approver row per call, and there is no null check on the approver id.
     */
    public static void associateJITPolicyApprover(Long jitPolicyId, Long policyApproverId, Persistence persistence) throws DataAccessException{
        DataObject dataObject = new WritableDataObject();
        Row mappingRow = new Row("JITPolicyApprovers");
        mappingRow.set("JIT_POLICY_ID", jitPolicyId);
        mappingRow.set("USER_ID", policyApproverId);
        dataObject.addRow(mappingRow);
        persistence.add(dataObject);
    }

    /**
     * Deletes every approver row for the policy, not just one user.
     */
    public static void deleteJITPolicyApprover(Long jitPolicyId, Persistence persistence) throws DataAccessException{
        persistence.delete(new Criteria(new Column("JITPolicyApprovers", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL));
    }
    
    /**
     * A null list skips the write, in the same way as the entitlement and access template writers.
     */
    public static void associateJITPolicyNotificationTemplates(Long jitPolicyId, List<Object> notificationTemplateIds, Persistence persistence) throws DataAccessException{
        if (notificationTemplateIds == null) {
            return;
        }
        DataObject dataObject = new WritableDataObject();
        for(Object notificationTemplateId : notificationTemplateIds){
            Row mappingRow = new Row("JITPolicyVsNotificationTemplates");
            mappingRow.set("JIT_POLICY_ID", jitPolicyId);
            mappingRow.set("NOTIFICATION_TEMPLATE_ID", notificationTemplateId);
            dataObject.addRow(mappingRow);
        }
        persistence.add(dataObject);
    }

    public static void deleteJITPolicyNotificationTemplates(Long jitPolicyId, Persistence persistence) throws DataAccessException{
        Criteria criteria = new Criteria(new Column("JITPolicyVsNotificationTemplates", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }
    
    /**
     * Reads the notification template ids through an explicit SelectQuery that selects three
     * columns. The ids go under "notification_template_ids" in responseData, separate from the
     * "associations" object built by getJITPolicyAssociations.
     */
    public static void getJITPolicyNotificationTemplates(Long jitPolicyId, JSONObject responseData, Persistence persistence) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(new Table("JITPolicyVsNotificationTemplates"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsNotificationTemplates", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsNotificationTemplates", "JIT_POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));

        Criteria criteria = new Criteria(Column.getColumn("JITPolicyVsNotificationTemplates", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL);

        selectQuery.setCriteria(criteria);

        DataObject dataObject = persistence.get(selectQuery);
        Iterator<Row> rowIterator = dataObject.getRows("JITPolicyVsNotificationTemplates");

        JSONArray notificationTemplatesArray = new JSONArray();
        while(rowIterator.hasNext()){
            Row row = rowIterator.next();
            // Converts the value with toString, so template id 7 becomes "7", which matches the
            // string ids produced by the other readers.
            notificationTemplatesArray.put(row.get("NOTIFICATION_TEMPLATE_ID").toString());
        }

        responseData.put("notification_template_ids", notificationTemplatesArray);
    }
}
