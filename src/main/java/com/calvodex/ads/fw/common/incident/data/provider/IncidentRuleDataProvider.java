/*
 * Builds the JSON used to view and edit incident rules. getIncidentRuleDetails loads one rule with
 * its severity, assignee and a nested criteria block filled by per-field adapters from
 * IncidentRuleCriteriaFieldsMetaData. The other public methods return criteria field definitions
 * and comparison options from that same metadata, writing localized titles into the objects it
 * returns. DataAccessException on the metadata paths is logged and turned into a BaseStatusCode.
 */
package com.calvodex.ads.fw.common.incident.data.provider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentRuleCriteriaFieldsMetaData;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentRuleDataProvider {

    private static final Logger LOGGER = Logger.getLogger(IncidentRuleDataProvider.class.getName());

    /**
     * The select query from IncidentDBUtil is filtered by rule id, and the rule adapter may change
     * it before it runs. When the result has no ADSIncidentRules row, status 7430 is thrown.
     */
    public static JSONObject getIncidentRuleDetails(Long userId, Long incidentRuleId, ADSResourceBundle adsResourceBundle) throws DataAccessException, BaseStatusCode {

        JSONObject incidentRuleDetails = new JSONObject();

        SelectQuery selectQuery = IncidentDBUtil.getIncidentRuleSelectQuery(null, new Criteria(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"), incidentRuleId, 0));
        IncidentAdapterFactory.getIncidentRuleAdapter().modifyRuleSelectQuery(selectQuery);

        DataObject incidentRuleDO = DBHandler.getPersistenceObject().get(selectQuery);

        if(incidentRuleDO.containsTable("ADSIncidentRules")){
            // Only the first row of each table is read, here and for severity and assignee below.
            Row incidentRuleRow = incidentRuleDO.getFirstRow("ADSIncidentRules");
            incidentRuleDetails.put("INCIDENT_RULE_ID", incidentRuleRow.get("INCIDENT_RULE_ID"));
            incidentRuleDetails.put("INCIDENT_RULE_NAME", incidentRuleRow.get("INCIDENT_RULE_NAME"));
            incidentRuleDetails.put("INCIDENT_RULE_DESCRIPTION", incidentRuleRow.get("INCIDENT_RULE_DESCRIPTION"));
            incidentRuleDetails.put("THRESHOLD_VALUE", incidentRuleRow.get("THRESHOLD_VALUE"));
            incidentRuleDetails.put("THRESHOLD_TIME_RANGE", incidentRuleRow.get("THRESHOLD_TIME_RANGE"));

            // SEVERITY and ASSIGNEE are added only when their tables appear in the result, so
            // callers may get neither key.
            if(incidentRuleDO.containsTable("ADSIncidentSeverity")){
                Row incidentSeverityRow = incidentRuleDO.getFirstRow("ADSIncidentSeverity");

                JSONObject incidentSeverityData = new JSONObject();
                incidentSeverityData.put("SERVER_VALUE", incidentSeverityRow.get("SEVERITY_ID"));

                // A customized severity stores its display text directly; otherwise SEVERITY is a
                // resource key and is localized.
                if((Boolean)incidentSeverityRow.get("IS_CUSTOMIZED"))
                    incidentSeverityData.put("CLIENT_VALUE", incidentSeverityRow.get("SEVERITY"));
                else
                    incidentSeverityData.put("CLIENT_VALUE", adsResourceBundle.getString((String)incidentSeverityRow.get("SEVERITY")));

                incidentRuleDetails.put("SEVERITY", incidentSeverityData);
            }

            if(incidentRuleDO.containsTable("ADSIncidentRuleVsUser")){
                Row incidentRuleVsUserRow = incidentRuleDO.getFirstRow("ADSIncidentRuleVsUser");

                JSONObject incidentRuleAssigneeData = new JSONObject();
                incidentRuleAssigneeData.put("SERVER_VALUE", incidentRuleVsUserRow.get("ASSIGN_TO"));
                incidentRuleAssigneeData.put("CLIENT_VALUE", incidentRuleVsUserRow.get("USER_NAME"));

                incidentRuleDetails.put("ASSIGNEE", incidentRuleAssigneeData);
            }

            // The criteria are nested two levels deep: the outer object's "crit" holds a single
            // inner object, whose "crit" holds the field criteria; both carry the same "isArr" and
            // "logic" values.
            JSONObject ruleCriteria = new JSONObject();
            ruleCriteria.put("isArr", true);
            ruleCriteria.put("logic", 111);


            JSONObject ruleCriteriaJSON = new JSONObject();
            // Every registered field adapter reads from the same rule DataObject and writes its
            // part into ruleCriteriaJSON. If the map is null or empty, the inner "crit" is built
            // from an empty object.
            HashMap<String, IncidentRuleCriteriaFieldAdapter> criteriaFieldAdapterHashMap = IncidentRuleCriteriaFieldsMetaData.getInstance().getFieldNameVsAdapterMap();
            if(criteriaFieldAdapterHashMap != null && criteriaFieldAdapterHashMap.size() > 0){
                for(Map.Entry<String, IncidentRuleCriteriaFieldAdapter> entry : criteriaFieldAdapterHashMap.entrySet()){
                    IncidentRuleCriteriaFieldAdapter incidentRuleCriteriaFieldAdapter = entry.getValue();
                    incidentRuleCriteriaFieldAdapter.getEditRuleCriteria(userId, incidentRuleId, entry.getKey(), incidentRuleDO, ruleCriteriaJSON);
                }
            }

            // The keyed criteria object is turned into an array by JSONUtil before it is nested.
            JSONArray ruleCriteriaArray = JSONUtil.getOrderedJSONArray(ruleCriteriaJSON);
            JSONObject innerRuleCriteria = new JSONObject();
            innerRuleCriteria.put("isArr", true);
            innerRuleCriteria.put("logic", 111);
            innerRuleCriteria.put("crit", ruleCriteriaArray);

            ruleCriteria.put("crit", new JSONArray().put(innerRuleCriteria));

            incidentRuleDetails.put("RULE_CRITERIA", ruleCriteria);

            return incidentRuleDetails;
        }
        else{
            throw BaseStatusCode.getBaseStatusCode(7430);
        }

    }

    /**
     * Wraps the field list in one group with an empty value and title, under "groups".
     */
    public static JSONObject getIncidentRuleCriteriaFieldDetails(Long userId, ADSResourceBundle resourceBundle) throws BaseStatusCode {

        JSONObject fieldDetails = new JSONObject();

        JSONObject fieldGroupObject = new JSONObject().put("value", "").put("title", "");
        JSONArray fieldOptionsArray = getRuleCriteriaFields(userId, resourceBundle);
        fieldGroupObject.put("options", fieldOptionsArray);
        JSONArray fieldGroupArray = new JSONArray();
        fieldGroupArray.put(fieldGroupObject);

        fieldDetails.put("groups", fieldGroupArray);

        return fieldDetails;
    }

    /**
     * For each field with an "id", that id's adapter fills the field's value options; a field
     * without one skips the adapter. Every field's title is replaced by its localized text.
     */
    private static JSONArray getRuleCriteriaFields(Long userId, ADSResourceBundle resourceBundle) throws BaseStatusCode {
        JSONArray fieldsArray = null;

        try{
            fieldsArray = IncidentRuleCriteriaFieldsMetaData.getInstance().getCriteriaFieldsData();

            for(int i = 0; i < fieldsArray.length(); i++) {
                JSONObject fieldObject = fieldsArray.getJSONObject(i);
                String criteriaFieldName = fieldObject.optString("id", null);
                if(criteriaFieldName != null){
                    IncidentRuleCriteriaFieldAdapter incidentRuleCriteriaFieldAdapter = IncidentRuleCriteriaFieldsMetaData.getInstance().getIncidentCriteriaFieldAdapter(criteriaFieldName);
                    incidentRuleCriteriaFieldAdapter.fillFieldValueOptions(userId, fieldObject);
                }

                // getString throws JSONException, a runtime exception in org.json, when "title" is
                // missing; it is not caught here.
                fieldObject.put("title", resourceBundle.getString(fieldObject.getString("title")));
            }

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while populating criteria fields data : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

        return  fieldsArray;
    }

    /**
     * Localizes the "title" of every entry in each key's "options" array and returns the same
     * object it got from the metadata. A key whose value lacks an "options" array makes
     * getJSONObject or getJSONArray throw JSONException, which is not caught.
     */
    public static JSONObject getCriteriaFieldComparisonOptions(ADSResourceBundle adsResourceBundle) throws BaseStatusCode {

        try{
            JSONObject criteriaComparisonOptions = IncidentRuleCriteriaFieldsMetaData.getInstance().getCriteriaFieldOptions();
            Iterator keys  = criteriaComparisonOptions.keys();
            while(keys.hasNext()){
                String key = (String) keys.next();
                JSONArray comparisonOptionsArray = criteriaComparisonOptions.getJSONObject(key).getJSONArray("options");
                for(int j = 0; j < comparisonOptionsArray.length(); j++){
                    JSONObject comparisonObject = comparisonOptionsArray.getJSONObject(j);
                    comparisonObject.put("title", adsResourceBundle.getString(comparisonObject.getString("title")));
                }

            }
            return criteriaComparisonOptions;

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting criteria comparison options data : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }
}
