/*
 * Creates, edits, deletes and enables or disables incident rules stored in the ADSIncidentRules
 * table. For a create or an update, the rule row, an optional ADSIncidentRuleVsUser assignee row
 * and the rule's criteria are staged in one DataObject. That object is written to the database
 * only after every criterion has been accepted by its field adapter. The incident rule adapter is
 * called around each write: before and after a save, and after a delete or an enable change, when
 * it also receives the affected rule names.
 */
package com.calvodex.ads.fw.common.incident.data.updater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentRuleCriteriaFieldsMetaData;
import com.calvodex.ads.fw.common.incident.data.validator.IncidentRuleDataValidator;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentRuleUpdater {
    /**
     * Builds the rule from incidentRuleJson. A positive incidentRuleId loads and edits that rule,
     * and any other value starts a new rule stamped with the creating user's id and name. Invalid
     * input throws a BaseStatusCode, and the returned JSONObject is left empty.
     */
    public static JSONObject createOrUpdateIncidentRuleDetails(Long userID, Long incidentRuleId, JSONObject incidentRuleJson) throws DataAccessException, BaseStatusCode {
        JSONObject responseJSON = new JSONObject();
        boolean isUpdateRequest = incidentRuleId > 0;
        Persistence persistence = DBHandler.getPersistenceLiteObject();
        DataObject incidentRuleDO = null;
        Row incidentRuleRow = null;
        String incidentRuleName = incidentRuleJson.getString("INCIDENT_RULE_NAME");

        if(IncidentRuleDataValidator.isValidIncidentRuleName(incidentRuleName,incidentRuleId)){
            if (isUpdateRequest){
                // 0 = equality comparison
                SelectQuery selectQuery = IncidentDBUtil.getIncidentRuleSelectQuery(null,new Criteria(Column.getColumn("ADSIncidentRules","INCIDENT_RULE_ID"),incidentRuleId,0));
                IncidentAdapterFactory.getIncidentRuleAdapter().modifyRuleSelectQuery(selectQuery);
                incidentRuleDO = persistence.get(selectQuery);
                // When the id matches no rule, the loaded DataObject lacks the table, so the
                // request fails with 7430 instead of quietly creating a new rule.
                if (!incidentRuleDO.containsTable("ADSIncidentRules")){
                    throw BaseStatusCode.getBaseStatusCode(7430);
                }
                incidentRuleRow = incidentRuleDO.getFirstRow("ADSIncidentRules");
            }
            else{
                // A new rule starts from an empty DataObject, and its row is added to it only
                // after all fields are set.
                incidentRuleDO = persistence.constructDataObject();
                incidentRuleRow = new Row("ADSIncidentRules");
                incidentRuleRow.set("CREATED_BY_USER_ID", userID);
                incidentRuleRow.set("CREATED_BY",IncidentAdapterFactory.getIncidentDetailsAdapter().getUserName(userID));
            }
            incidentRuleRow.set("INCIDENT_RULE_NAME",incidentRuleName);
            String incidentRuleDescription = incidentRuleJson.optString("INCIDENT_RULE_DESCRIPTION",null);

            // A rejected description is an error only when the key was sent; a rejected null is
            // skipped, leaving the stored description as it was.
            if(IncidentRuleDataValidator.isValidIncidentRuleDescription(incidentRuleDescription)){
                incidentRuleRow.set("INCIDENT_RULE_DESCRIPTION",incidentRuleDescription);
            }
            else if(incidentRuleDescription != null){
                throw BaseStatusCode.getBaseStatusCode(7427,"ads.incident.invalid_description");
            }
            // Severity and assignee arrive as objects whose SERVER_VALUE holds the stored id; the
            // assignee's CLIENT_VALUE is kept as the user name.
            if(incidentRuleJson.has("SEVERITY")){
                JSONObject severityJson = incidentRuleJson.getJSONObject("SEVERITY");
                incidentRuleRow.set("INCIDENT_SEVERITY_ID", severityJson.getLong("SERVER_VALUE"));
            }
            // The -1 default and the > 0 test mean a missing, zero or negative threshold leaves
            // the column as it was; for example, THRESHOLD_VALUE 5 is stored and 0 is ignored.
            Long thresholdValue = incidentRuleJson.optLong("THRESHOLD_VALUE", -1);
            if (thresholdValue > 0){
                incidentRuleRow.set("THRESHOLD_VALUE", thresholdValue);
            }
            Long thresholdTimeRange = incidentRuleJson.optLong("THRESHOLD_TIME_RANGE", -1);
            if (thresholdTimeRange > 0){
                incidentRuleRow.set("THRESHOLD_TIME_RANGE", thresholdTimeRange);
            }
            if (incidentRuleJson.has("ASSIGNEE")){
                JSONObject assigneeData = incidentRuleJson.getJSONObject("ASSIGNEE");
                // An edited rule that already has an assignee row gets its first row overwritten
                // in place; otherwise a new link row is added.
                if (incidentRuleDO.containsTable("ADSIncidentRuleVsUser")){
                    Row incidentRuleVsUserRow = incidentRuleDO.getFirstRow("ADSIncidentRuleVsUser");
                    incidentRuleVsUserRow.set("ASSIGN_TO", assigneeData.getLong("SERVER_VALUE"));
                    incidentRuleVsUserRow.set("USER_NAME", assigneeData.getString("CLIENT_VALUE"));
                    incidentRuleDO.updateRow(incidentRuleVsUserRow);
                }
                else{
                    Row incidentRuleVsUserRow = new Row("ADSIncidentRuleVsUser");
                    incidentRuleVsUserRow.set("INCIDENT_RULE_ID",incidentRuleRow.get("INCIDENT_RULE_ID"));
                    incidentRuleVsUserRow.set("ASSIGN_TO", assigneeData.getLong("SERVER_VALUE"));
                    incidentRuleVsUserRow.set("USER_NAME", assigneeData.getString("CLIENT_VALUE"));
                    incidentRuleDO.addRow(incidentRuleVsUserRow);
                }
            }
            // The rule row is marked as updated or added before the criteria are saved, so the
            // field adapters work on a DataObject that already holds it.
            if (isUpdateRequest){
                incidentRuleDO.updateRow(incidentRuleRow);
            }
            else{
                incidentRuleDO.addRow(incidentRuleRow);
            }

            // Nothing reaches the database until every criterion is saved. On failure the staged
            // DataObject is dropped, neither hook runs, and 7432 or 7431 is thrown.
            if (saveIncidentRuleConditions(userID, incidentRuleId ,incidentRuleDO,isUpdateRequest, incidentRuleJson)){
                // The pre-save hook runs before the write, and the post-save hook runs only after
                // the write succeeds, because a DataAccessException from add or update leaves the
                // method first.
                IncidentAdapterFactory.getIncidentRuleAdapter().preIncidentRuleSave(userID, incidentRuleId ,incidentRuleName,isUpdateRequest);
                if (isUpdateRequest) {
                    persistence.update(incidentRuleDO);
                } else {
                    persistence.add(incidentRuleDO);
                }
                IncidentAdapterFactory.getIncidentRuleAdapter().postIncidentRuleSave(userID, incidentRuleId ,incidentRuleName,isUpdateRequest);
            }
            else{
                if (isUpdateRequest){
                    throw BaseStatusCode.getBaseStatusCode(7432,"ads.incident_rule.error_while_updating_rule");
                }
                else{
                    throw BaseStatusCode.getBaseStatusCode(7431,"ads.incident_rule.error_while_creating_rule");
                }
            }
        }
        else{
            // A rejected name fails the request before anything is loaded or staged.
            throw BaseStatusCode.getBaseStatusCode(7427,"ads.incident.invalid_name");
        }

        return responseJSON;
    }

    /**
     * Hands each criterion in the request to the adapter registered for its key, which records it
     * in incidentRuleDO. Returns false at the first unknown key or rejected criterion, leaving
     * later criteria unprocessed. A missing or empty RULE_CRITERIA object throws 7427.
     */
    private static boolean saveIncidentRuleConditions(Long userId, Long incidentRuleId, DataObject incidentRuleDO, boolean isUpdateRequest, JSONObject incidentRuleJson) throws BaseStatusCode {
        boolean saveStatus = true;
        HashMap<String, IncidentRuleCriteriaFieldAdapter> fieldAdapterHashMap = IncidentRuleCriteriaFieldsMetaData.getInstance().getFieldNameVsAdapterMap();
        JSONObject ruleCriteriaJson = incidentRuleJson.optJSONObject("RULE_CRITERIA");
        if (ruleCriteriaJson == null || ruleCriteriaJson.length() == 0) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        // On an edit the existing criteria are cleared from the DataObject first, so the request's
        // list replaces them instead of adding to them.
        if (isUpdateRequest){
            IncidentAdapterFactory.getIncidentRuleAdapter().clearExistingRuleCriteria(incidentRuleId,incidentRuleDO);
        }
        // Only the first group is read: for {"crit":[{"crit":[{"key":"a"},{"key":"b"}]}]} the loop
        // sees criteria a and b, passing 0 and 1 as their positions.
        JSONArray ruleCriteriaArray = ruleCriteriaJson.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
        for(int i=0;i< ruleCriteriaArray.length();i++){
            JSONObject ruleCriteriaObject = ruleCriteriaArray.getJSONObject(i);
            String key = ruleCriteriaObject.getString("key");
            IncidentRuleCriteriaFieldAdapter incidentRuleCriteriaFieldAdapter = fieldAdapterHashMap.get(key);
            if (incidentRuleCriteriaFieldAdapter == null ||  !incidentRuleCriteriaFieldAdapter.saveRuleCriteria(userId, incidentRuleId, incidentRuleDO, ruleCriteriaObject, i)){
                saveStatus = false;
                break;
            }
        }
        return saveStatus;
    }

    /**
     * Deletes the rules whose ids appear in incidentRuleIds. Ids that match no row are ignored,
     * and if none match, nothing is deleted and the adapter is not called. The returned JSONObject
     * is left empty.
     */
    public static JSONObject deleteIncidentRules(Long userID, Long[] incidentRuleIds) throws DataAccessException {
        JSONObject responseJSON = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules","INCIDENT_RULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules","INCIDENT_RULE_ID"));
        // 8 = "in" comparison
        Criteria deleteCriteria = new Criteria(Column.getColumn("ADSIncidentRules","INCIDENT_RULE_ID"),incidentRuleIds,8);
        selectQuery.setCriteria(deleteCriteria);
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if (dataObject.containsTable("ADSIncidentRules")) {
            Iterator<Row> incidentRuleRows = dataObject.getRows("ADSIncidentRules");
            // Names are collected before the delete so the adapter can still report which rules
            // were removed.
            ArrayList<String> incidentRuleNames = new ArrayList<>();

            while (incidentRuleRows.hasNext()) {
                Row incidentRuleRow = incidentRuleRows.next();
                String incidentRuleName = (String)incidentRuleRow.get("INCIDENT_RULE_NAME");
                incidentRuleNames.add(incidentRuleName);
            }
            // The rows are removed from the DataObject with the same IN criteria, and the update
            // call then writes those deletions to the database.
            dataObject.deleteRows("ADSIncidentRules", deleteCriteria);
            DBHandler.getPersistenceObject().update(dataObject);
            IncidentAdapterFactory.getIncidentRuleAdapter().deleteIncidentRules(userID, incidentRuleIds ,incidentRuleNames);
        }
        return responseJSON;
    }

    /**
     * Sets IS_ENABLED to the request's value on every rule whose id is in incidentRuleIds and
     * returns the adapter's result. The result is false when no id matches a rule. IS_ENABLED must
     * be present, since getBoolean throws otherwise.
     */
    public static boolean enableOrDisableIncidentRules(Long userID, Long[] incidentRuleIds, JSONObject requestJSON) throws DataAccessException, BaseStatusCode {
        boolean isUpdated = false;
        Boolean enableStatus = requestJSON.getBoolean("IS_ENABLED");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
        Criteria updateCriteria = new Criteria(Column.getColumn("ADSIncidentRules","INCIDENT_RULE_ID"),incidentRuleIds,8);
        selectQuery.setCriteria(updateCriteria);
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules","IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules","INCIDENT_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules","INCIDENT_RULE_NAME"));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

        if (dataObject.containsTable("ADSIncidentRules")) {
            ArrayList<String> incidentRuleNames = new ArrayList<>();

            Iterator<Row> incidentRuleRows = dataObject.getRows("ADSIncidentRules");
            while (incidentRuleRows.hasNext()) {
                Row incidentRuleRow = incidentRuleRows.next();
                String incidentRuleName = (String)incidentRuleRow.get("INCIDENT_RULE_NAME");
                incidentRuleNames.add(incidentRuleName);
                incidentRuleRow.set("IS_ENABLED",enableStatus);
                dataObject.updateRow(incidentRuleRow);
            }
            DBHandler.getPersistenceObject().update(dataObject);
            // The returned flag comes from the adapter, called after the database write has
            // already succeeded.
            isUpdated = IncidentAdapterFactory.getIncidentRuleAdapter().enableOrDisableRules(userID, incidentRuleIds ,incidentRuleNames,enableStatus);
        }
        return isUpdated;
    }
}
