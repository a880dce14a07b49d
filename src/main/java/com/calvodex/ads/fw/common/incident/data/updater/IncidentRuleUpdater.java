/*
 * Creates, updates, deletes and enables or disables incident rules held in the ADSIncidentRules
 * table, always by building or loading a DataObject in memory and then writing it through
 * persistence. Create or update checks the name, fills the rule row and an optional assignee row
 * in ADSIncidentRuleVsUser, then passes each criteria entry to a field adapter chosen by its key;
 * the rule is written only if every entry is saved. The incident rule adapter is called before and
 * after each save, and after a delete or an enable change. Failures are raised as BaseStatusCode
 * with numeric codes.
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
     * The rule is created when incidentRuleId is zero or negative and updated when it is positive;
     * it must not be null, because it is unboxed for the comparison. The returned JSONObject is
     * always empty.
     */
    public static JSONObject createOrUpdateIncidentRuleDetails(Long userID, Long incidentRuleId, JSONObject incidentRuleJson) throws DataAccessException, BaseStatusCode {
        JSONObject responseJSON = new JSONObject();
        boolean isUpdateRequest = incidentRuleId > 0;

        Persistence persistence = DBHandler.getPersistenceLiteObject();
        DataObject incidentRuleDO = null;
        Row incidentRuleRow = null;

        String incidentRuleName = incidentRuleJson.getString("INCIDENT_RULE_NAME");
        // Nothing is read or written before the name check; a rejected name ends in code 7427 in
        // the final else branch.
        if(IncidentRuleDataValidator.isValidIncidentRuleName(incidentRuleName, incidentRuleId)) {

            if(isUpdateRequest) {
                SelectQuery selectQuery = IncidentDBUtil.getIncidentRuleSelectQuery(null, new Criteria(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"), incidentRuleId, 0));
                // The adapter may change the query before it runs, so any tables it adds are
                // loaded into the DataObject that the assignee and criteria steps work on later.
                IncidentAdapterFactory.getIncidentRuleAdapter().modifyRuleSelectQuery(selectQuery);
                incidentRuleDO = persistence.get(selectQuery);
                // A missing ADSIncidentRules table means no rule has this id, so code 7430 is
                // raised.
                if (incidentRuleDO.containsTable("ADSIncidentRules")) {
                    incidentRuleRow = incidentRuleDO.getFirstRow("ADSIncidentRules");
                } else {
                    throw BaseStatusCode.getBaseStatusCode(7430);
                }
            }
            else {
                incidentRuleDO = persistence.constructDataObject();
                incidentRuleRow = new Row("ADSIncidentRules");
                // Creator fields are set only on create, so an update keeps the stored creator.
                incidentRuleRow.set("CREATED_BY_USER_ID", userID);
                incidentRuleRow.set("CREATED_BY", IncidentAdapterFactory.getIncidentDetailsAdapter().getUserName(userID));
            }
            incidentRuleRow.set("INCIDENT_RULE_NAME", incidentRuleName);
            // A missing description gives null and is skipped without error, so an update keeps
            // the old text; only a description that is present but invalid raises 7427.
            String incidentRuleDescription = incidentRuleJson.optString("INCIDENT_RULE_DESCRIPTION", null);

            if (IncidentRuleDataValidator.isValidIncidentRuleDescription(incidentRuleDescription)) {
                incidentRuleRow.set("INCIDENT_RULE_DESCRIPTION", incidentRuleDescription);
            } else if (incidentRuleDescription != null){
                throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_description");
            }

            if (incidentRuleJson.has("SEVERITY")) {
                JSONObject severityJson = incidentRuleJson.getJSONObject("SEVERITY");
                incidentRuleRow.set("INCIDENT_SEVERITY_ID", severityJson.getLong("SERVER_VALUE"));
            }
            // The -1 default and any zero or negative value are skipped, so an absent threshold
            // leaves the stored value unchanged. For example, THRESHOLD_VALUE 0 is ignored, not
            // stored.
            Long thresholdValue = incidentRuleJson.optLong("THRESHOLD_VALUE", -1L);

            if (thresholdValue > 0) {
                incidentRuleRow.set("THRESHOLD_VALUE", thresholdValue);
            }

            Long thresholdTimeRange = incidentRuleJson.optLong("THRESHOLD_TIME_RANGE", -1L);

            if (thresholdTimeRange > 0) {
                incidentRuleRow.set("THRESHOLD_TIME_RANGE", thresholdTimeRange);
            }

            if (incidentRuleJson.has("ASSIGNEE")) {
                JSONObject assigneeData = incidentRuleJson.getJSONObject("ASSIGNEE");
                // Only the first assignee row is reused. If there is none, a new row is linked
                // with whatever INCIDENT_RULE_ID the rule row holds at this point.
                if(incidentRuleDO.containsTable("ADSIncidentRuleVsUser")){
                    Row incidentRuleVsUserRow = incidentRuleDO.getFirstRow("ADSIncidentRuleVsUser");
                    incidentRuleVsUserRow.set("ASSIGN_TO", assigneeData.getLong("SERVER_VALUE"));
                    incidentRuleVsUserRow.set("USER_NAME", assigneeData.getString("CLIENT_VALUE"));
                    incidentRuleDO.updateRow(incidentRuleVsUserRow);
                }
                else {
                    Row incidentRuleVsUserRow = new Row("ADSIncidentRuleVsUser");
                    incidentRuleVsUserRow.set("INCIDENT_RULE_ID", incidentRuleRow.get("INCIDENT_RULE_ID"));
                    incidentRuleVsUserRow.set("ASSIGN_TO", assigneeData.getLong("SERVER_VALUE"));
                    incidentRuleVsUserRow.set("USER_NAME", assigneeData.getString("CLIENT_VALUE"));
                    incidentRuleDO.addRow(incidentRuleVsUserRow);
                }
            }

            if(isUpdateRequest){
                incidentRuleDO.updateRow(incidentRuleRow);
            }
            else{
                incidentRuleDO.addRow(incidentRuleRow);
            }

            // On create, the id passed on is the original non-positive input, not the id of the
            // new row.
            boolean ruleConditionsSaved = saveIncidentRuleConditions(userID, incidentRuleId, incidentRuleDO, isUpdateRequest, incidentRuleJson);

            // The pre-save hook, the write and the post-save hook run only after all criteria are
            // saved. Otherwise 7432 (update) or 7431 (create) is raised, and this method has
            // written nothing.
            if(ruleConditionsSaved) {
                IncidentAdapterFactory.getIncidentRuleAdapter().preIncidentRuleSave(userID, incidentRuleId, incidentRuleName, isUpdateRequest);
                if(isUpdateRequest){
                    persistence.update(incidentRuleDO);
                }
                else{
                    persistence.add(incidentRuleDO);
                }
                IncidentAdapterFactory.getIncidentRuleAdapter().postIncidentRuleSave(userID, incidentRuleId, incidentRuleName, isUpdateRequest);
            }
            else{
                if(isUpdateRequest){
                    throw BaseStatusCode.getBaseStatusCode(7432, "ads.incident_rule.error_while_updating_rule");
                }
                else{
                    throw BaseStatusCode.getBaseStatusCode(7431, "ads.incident_rule.error_while_creating_rule");
                }
            }
        }
        else{
            throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_name");
        }
        return responseJSON;
    }

    /**
     * RULE_CRITERIA is read as a string and parsed as JSON. A missing value becomes "{}" and
     * raises 7427. The parsed object must have the shape {"crit":[{"crit":[...]}]}, and only the
     * first group is read. The loop stops at the first entry whose key has no adapter, or whose
     * adapter returns false, and then returns false. Entries saved before it stay in the
     * DataObject, but the caller does not persist it.
     */
    private static boolean saveIncidentRuleConditions(Long userId, Long incidentRuleId, DataObject incidentRuleDO, boolean isUpdateRequest, JSONObject incidentRuleJson) throws BaseStatusCode{
        boolean saveStatus = true;
        HashMap<String, IncidentRuleCriteriaFieldAdapter> fieldAdapterHashMap = IncidentRuleCriteriaFieldsMetaData.getInstance().getFieldNameVsAdapterMap();
        JSONObject ruleCriteriaJson = new JSONObject(incidentRuleJson.optString("RULE_CRITERIA","{}"));
        if(ruleCriteriaJson.length()==0){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        if(isUpdateRequest){
            // On update, existing criteria are cleared from the DataObject first, so the entries
            // below replace them instead of adding to them.
            IncidentAdapterFactory.getIncidentRuleAdapter().clearExistingRuleCriteria(incidentRuleId, incidentRuleDO);
        }
        JSONArray ruleCriteriaArray =  ruleCriteriaJson.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
        for(int i=0; i<ruleCriteriaArray.length(); i++){
            JSONObject ruleCriteriaObject = ruleCriteriaArray.getJSONObject(i);
            String key = ruleCriteriaObject.getString("key");
            IncidentRuleCriteriaFieldAdapter incidentRuleCriteriaFieldAdapter = fieldAdapterHashMap.get(key);
            // The entry's position i is passed on, so its order in the array reaches the adapter.
            if (incidentRuleCriteriaFieldAdapter == null || !incidentRuleCriteriaFieldAdapter.saveRuleCriteria(userId, incidentRuleId, incidentRuleDO, ruleCriteriaObject, i)){
                saveStatus = false;
                break;
            }
        }
        return saveStatus;
    }


    /**
     * Deletes every rule whose id is in the array. Ids with no rule are skipped. If none match,
     * nothing is deleted and the adapter is not called. The returned JSONObject is always empty.
     */
    public static JSONObject deleteIncidentRules (Long userID, Long[] incidentRuleIds) throws  DataAccessException{
        JSONObject responseJSON = new JSONObject();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"));
        // The same criteria selects the rows and later marks them for deletion, so both steps see
        // the same set of ids.
        Criteria deleteCriteria = new Criteria(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"), (Object) incidentRuleIds, 8);
        selectQuery.setCriteria(deleteCriteria);
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if (dataObject.containsTable("ADSIncidentRules")) {
            Iterator<Row> incidentRuleRows = dataObject.getRows("ADSIncidentRules");
            ArrayList<String> incidentRuleNames = new ArrayList<>();
            Row incidentRuleRow;
            // Names are collected before deleteRows, because the rows are no longer available once
            // they are deleted, and the adapter needs the names afterwards.
            while(incidentRuleRows.hasNext()) {
                incidentRuleRow = incidentRuleRows.next();
                String incidentRuleName = (String) incidentRuleRow.get("INCIDENT_RULE_NAME");
                incidentRuleNames.add(incidentRuleName);
            }
            dataObject.deleteRows("ADSIncidentRules", deleteCriteria);
            // deleteRows only changes the DataObject in memory; this update writes the deletions
            // to the database.
            DBHandler.getPersistenceObject().update(dataObject);
            IncidentAdapterFactory.getIncidentRuleAdapter().deleteIncidentRules(userID, incidentRuleIds, incidentRuleNames);
        }
        return responseJSON;
    }

    /**
     * Sets IS_ENABLED to enableStatus on every rule whose id is in the array and returns the
     * adapter's result. It returns false without calling the adapter when no id matches.
     */
    public static boolean enableOrDisableIncidentRules(Long userID, Long[] incidentRuleIds, boolean enableStatus) throws DataAccessException, BaseStatusCode{
        boolean isUpdated = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
        Criteria updateCriteria = new Criteria(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"), incidentRuleIds, 8);
        selectQuery.setCriteria(updateCriteria);
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_NAME"));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if (dataObject.containsTable("ADSIncidentRules")) {
            ArrayList<String> incidentRuleNames = new ArrayList<>();
            Iterator<Row> incidentRuleRows = dataObject.getRows("ADSIncidentRules");
            Row incidentRuleRow;
            while(incidentRuleRows.hasNext()) {
                incidentRuleRow = incidentRuleRows.next();
                String incidentRuleName = (String) incidentRuleRow.get("INCIDENT_RULE_NAME");
                incidentRuleNames.add(incidentRuleName);
                // Each row is changed and marked for update within the same DataObject, so a
                // single persistence update below writes all of them together.
                incidentRuleRow.set("IS_ENABLED", enableStatus);
                dataObject.updateRow(incidentRuleRow);
            }
            DBHandler.getPersistenceObject().update(dataObject);
            // The adapter gets the requested ids, but only the names of rules that were found, so
            // the two lists can differ in length.
            isUpdated = IncidentAdapterFactory.getIncidentRuleAdapter().enableOrDisableRules(userID, incidentRuleIds, incidentRuleNames, enableStatus);
        }
        return isUpdated;
    }


}
