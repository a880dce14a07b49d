/*
 * Represents an orchestration profile: a name, a description, a rule group of criteria and a set
 * of template ids. It is built either from request JSON or from separate values, and it is
 * evaluated against a triggering action, login, domain, OU, object GUID and layout.
 * isRuleConditionsSatisfied walks each rule's fields and records a pass or fail status for every
 * field that has multiple-input values, then hands those statuses to
 * FcLayoutUtil.isConditionsSatisfied. When the new-UI flag is set, the first field of each rule
 * may be split off and judged by isActionSatisfied instead. addRow and update write the profile
 * row and then call addRuleAndTemplates on the same DataObject, so profileId must already hold the
 * profile's id before that call.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrchestrationProfile {
    /**
     * Becomes 0 when the JSON has no profileId; addRow replaces it with the id the persistence
     * layer generates.
     */
    Long profileId;
    String name;
    String description;
    /**
     * Read without a null check by isRuleConditionsSatisfied, addRuleAndTemplates and
     * serializeToJsonObject, so it must be set before any of them runs.
     */
    MgmtRuleGroup profileRuleGroup;
    /**
     * Stays null unless the JSON carried selectedTemplateIds or setTemplateIds was called.
     */
    Long[] templateIds;
    boolean isNewUserInterface;

    public OrchestrationProfile(JSONObject jsonObject){
        try {
            this.profileId = jsonObject.optLong("profileId", 0);
            this.name = jsonObject.has("profileName") ? jsonObject.getString("profileName") : "";
            this.description = jsonObject.has("description") ? jsonObject.getString("description") : "";

            if (jsonObject.has("ruleCriteria")) {
                // The value is re-parsed from its text form, so both a nested JSON object and a
                // string holding JSON are accepted.
                JSONObject ruleDetails = new JSONObject(jsonObject.get("ruleCriteria").toString());
                this.profileRuleGroup = new MgmtRuleGroup(ruleDetails);
            }

            if(jsonObject.has("selectedTemplateIds")){
                // The value must be a comma-separated string, for example "5,8" gives {5, 8}.
                // Other types make the cast throw, and an empty string makes parseLong throw; the
                // catch below prints either exception.
                String selectedTemplateIdStr = (String) jsonObject.get("selectedTemplateIds");
                String[] selectedTemplateIds = selectedTemplateIdStr.split(",");
                this.templateIds = new Long[selectedTemplateIds.length];
                for(int i =0; i< selectedTemplateIds.length; i++){
                    this.templateIds[i] = Long.parseLong(selectedTemplateIds[i]);
                }
            }
            this.isNewUserInterface = jsonObject.optBoolean("isNewUI");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves templateIds null and isNewUserInterface false; callers fill them through
     * setTemplateIds and setIsNewUI.
     */
    public OrchestrationProfile(Long profileId, String name, String description, MgmtRuleGroup profileRuleGroup){
        this.profileId = profileId;
        this.name = name;
        this.description = description;
        this.profileRuleGroup = profileRuleGroup;
    }

    /**
     * Returns the captured action id when the combined conditions hold, and null otherwise. The id
     * is "0" if no option of field 19101 matched an entry in actionIdList. Any exception leaves
     * returnValue false, so it also yields null.
     */
    public String isRuleConditionsSatisfied(List<String> actionIdList,Long loginId, String domainName, String ouName, String objectGUID, String layoutId) {
        boolean returnValue = false;
        String objectOU = "";
        String actionId = "0";
        try {
            JSONArray critFieldsStatusArray = new JSONArray();
            ArrayList<MgmtRule> assignedRules = profileRuleGroup.getMgmtRuleList();
            // Shared across all rules; each isActionSatisfied call overwrites all three keys.
            // After the loop it therefore reflects the last rule whose field list was non-empty.
            JSONObject actionDetails = new JSONObject();
            for (MgmtRule rule : assignedRules) {
                // Copied so that removing the first field below does not change the rule's own
                // field list.
                ArrayList<MgmtRuleField> fieldsArrayInRule = new ArrayList<MgmtRuleField>(rule.getMgmtRuleFieldList());

                if(this.isNewUserInterface && fieldsArrayInRule.size() > 0){
                    // When isActionSatisfied finds field 19101 in first place, that field is
                    // removed here and gets no status entry. Its outcome is instead combined with
                    // the result after FcLayoutUtil runs.
                    isActionSatisfied(actionIdList, actionDetails, fieldsArrayInRule.get(0));
                    if(actionDetails.optBoolean("hasActionField")){
                        fieldsArrayInRule.remove(0);
                    }
                }

                for (MgmtRuleField profileRuleField : fieldsArrayInRule) {
                    Long fieldId =  profileRuleField.getFieldId();
                    JSONObject valueObj = profileRuleField.serializeToJsonObject();
                    Integer matchCriteriaId = profileRuleField.getMatchCriteriaId();
                    boolean isSatisified = false;

                    // IS_NOT starts true and turns false on the first matching option; IS and
                    // CONTAINS start false and turn true on a match.
                    if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {
                        isSatisified = true;
                    }

                    // Only fields with fieldValues whose input is multiple add a status, so any
                    // other field does not take part in the combined result.
                    if (valueObj.has("fieldValues")) {
                        JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                        // Only the first element of fieldValues is examined.
                        JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                        AdmpInput admpInput = new AdmpInput(admpInputJsonObj);

                        if (admpInput.getIsMultiple()) {

                            ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
                            Iterator<FcOption> iterator = multipleInput.iterator();
                            while (iterator.hasNext()) {
                                FcOption input = iterator.next();

                                if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {

                                    // For field 19101 the option value is looked up in
                                    // actionIdList; a hit also keeps that value as the returned
                                    // action id.
                                    if (fieldId.equals(19101L)) {
                                        if (actionIdList.contains(input.getValue())) {
                                            actionId = input.getValue();
                                            isSatisified = true;
                                            break;
                                        }
                                    } else if (fieldId.equals(19103L)) {
                                        String value = input.getValue();
                                        // A "Group_<id>" value matches any login that belongs to
                                        // that group, for example "Group_42" checks the logins of
                                        // group 42. Any other value is compared with the login id
                                        // as text. IS_NOT uses the same test.
                                        if (value.startsWith("Group_")) {
                                            Long groupId = Long.parseLong(value.split("_")[1]);
                                            isSatisified = ADMPGroupDelegationUtil.getLoginIdsForGroupId(groupId).contains(loginId);
                                            if (isSatisified) {
                                                break;
                                            }
                                        } else {
                                            if (value.equals(loginId.toString())) {
                                                isSatisified = true;
                                                break;
                                            }
                                        }
                                    } else if (fieldId.equals(19102L)) {
                                        // For a domain that is not configured as AD, domainName is
                                        // used as a tenant id. The option value is an AD domain
                                        // name that must be linked to that tenant. IS_NOT uses
                                        // the same test.
                                        if(!isADDomain(domainName)){
                                            // Otherwise isSatisified is left at its current value
                                            // and the next option is tried.
                                            isSatisified = isO365DomainCriteriaSatisfied(input.getValue(), domainName);
                                            if (isSatisified) {
                                                break;
                                            }
                                        } else if (input.getValue().equalsIgnoreCase(domainName)) {
                                            isSatisified = true;
                                            break;
                                        }
                                    } else if (fieldId.equals(19104L)) {
                                        // A null or empty ouName never matches, so IS stays false
                                        // and IS_NOT stays true for this field.
                                        if (ouName != null && !ouName.equals("")) {
                                            if (ouName.equals(input.getValue())) {
                                                isSatisified = true;
                                                break;
                                            }
                                        }
                                    } else if (fieldId.equals(19106L)) {
                                        if (layoutId != null && !layoutId.equals("")) {
                                            // The option value must be JSON holding an array under
                                            // key "1", whose first element is compared with
                                            // domainName ignoring case. The whole option text must
                                            // also appear inside layoutId. Text that does not
                                            // parse throws to the outer catch, which makes the
                                            // method return null.
                                            JSONObject json = new JSONObject(input.getValue());
                                            JSONArray jsonArray = json.getJSONArray("1");
                                            String domain = jsonArray.getString(0);
                                            if (layoutId.contains(input.getValue()) && domain.equalsIgnoreCase(domainName)) {
                                                isSatisified = true;
                                                break;
                                            }
                                        }
                                    } else if (fieldId.equals(19107L)) {
                                        if (objectGUID != null && !objectGUID.equals("")) {
                                            if (objectGUID.equals(input.getValue())) {
                                                isSatisified = true;
                                                break;
                                            }
                                        }
                                    }
                                } else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {

                                    // A match under IS_NOT still records the option as actionId,
                                    // even though the field's status becomes false.
                                    if (fieldId.equals(19101L)) {
                                        if (actionIdList.contains(input.getValue())) {
                                            actionId = input.getValue();
                                            isSatisified = false;
                                            break;
                                        }
                                    } else if (fieldId.equals(19103L)) {
                                        String value = input.getValue();
                                        // Same membership test as the IS branch: "Group_<id>"
                                        // values check the group's logins, and any other value is
                                        // compared with the login id as text.
                                        boolean isMember = value.startsWith("Group_")
                                                ? ADMPGroupDelegationUtil.getLoginIdsForGroupId(Long.parseLong(value.split("_")[1])).contains(loginId)
                                                : value.equals(loginId.toString());
                                        if (isMember) {
                                            isSatisified = false;
                                            break;
                                        }
                                    } else if (fieldId.equals(19102L)) {
                                        // For a configured AD domain the names are compared
                                        // ignoring case; otherwise domainName is treated as a
                                        // tenant and checked through its linked domains.
                                        boolean isMatch = isADDomain(domainName)
                                                ? input.getValue().equalsIgnoreCase(domainName)
                                                : isO365DomainCriteriaSatisfied(input.getValue(), domainName);
                                        if (isMatch) {
                                            isSatisified = false;
                                            break;
                                        }
                                    } else if (fieldId.equals(19104L)) {
                                        if (ouName != null && !ouName.equals("")) {
                                            if (ouName.equals(input.getValue())) {
                                                isSatisified = false;
                                                break;
                                            }
                                        }
                                    }else if (fieldId.equals(19106L)) {
                                        if (layoutId != null && !layoutId.equals("")) {
                                            JSONObject json = new JSONObject(input.getValue());
                                            JSONArray jsonArray = json.getJSONArray("1");
                                            String domain = jsonArray.getString(0);
                                            if (layoutId.contains(input.getValue()) && domain.equalsIgnoreCase(domainName)) {
                                                isSatisified = false;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // This check is a separate if rather than an else, so it runs
                                // after the IS and IS_NOT chains for the same option. It only
                                // changes anything when the criteria id is CONTAINS.
                                if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {

                                    if (fieldId.equals(19104L)) {
                                        if (ouName != null && !ouName.equals("")) {
                                            // Suffix match on the OU name. For example, ouName
                                            // "OU=Sales,DC=ex,DC=com" with value "DC=ex,DC=com" is
                                            // satisfied.
                                            if (ouName.endsWith(input.getValue())) {
                                                isSatisified = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // One status object is added per evaluated field. It carries the
                            // field's processing order, match criteria and level, which
                            // FcLayoutUtil uses when combining the statuses.
                            JSONObject critFieldObj = new JSONObject();
                            critFieldObj.put("processingOrder", profileRuleField.getProcessingOrder());
                            critFieldObj.put("processMatchCriteria", profileRuleField.getProcessMatchCriteria());
                            critFieldObj.put("processingLevel", profileRuleField.getProcessingLevel());
                            critFieldObj.put("status", isSatisified);
                            critFieldsStatusArray.put(critFieldObj);
                        }
                    }
                }
            }
            returnValue = FcLayoutUtil.isConditionsSatisfied(critFieldsStatusArray, false);
            // In the new UI the action outcome is ANDed with the field result. The action id then
            // comes from actionDetails, replacing any id captured in the loop.
            if(this.isNewUserInterface){
                if(actionDetails.optBoolean("hasActionField")){
                    returnValue = returnValue && actionDetails.optBoolean("isSatisfied");
                    actionId = actionDetails.optString("actionId", "0");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue ? actionId : null;
    }

    /**
     * Writes its result into actionDetails instead of returning it. A field other than 19101
     * yields hasActionField false, isSatisfied false and actionId "0". Example: IS with options
     * "3" and "7" and actionIdList ["7"] gives isSatisfied true and actionId "7". IS_NOT with the
     * same input gives isSatisfied false and actionId "7". Only multiple-input values are
     * examined; without them IS yields false and IS_NOT yields true.
     */
    public void isActionSatisfied(List<String> actionIdList, JSONObject actionDetails, MgmtRuleField actionCriteria){
        boolean isSatisfied = false;
        String actionId = "0";
        boolean hasActionField = false;
        if(actionCriteria.getFieldId().equals(19101L)){
            hasActionField = true;
            JSONObject valueObj = actionCriteria.serializeToJsonObject();
            Integer matchCriteriaId = actionCriteria.getMatchCriteriaId();

            // IS_NOT holds until a listed action appears in actionIdList.
            if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {
                isSatisfied = true;
            }
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if (admpInput.getIsMultiple()) {
                    ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
                    Iterator<FcOption> iterator = multipleInput.iterator();
                    while (iterator.hasNext()) {
                        FcOption input = iterator.next();
                        if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                            if (actionIdList.contains(input.getValue())) {
                                actionId = input.getValue();
                                isSatisfied = true;
                                break;
                            }
                        } else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {
                            if (actionIdList.contains(input.getValue())) {
                                actionId = input.getValue();
                                isSatisfied = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        actionDetails.put("isSatisfied", isSatisfied);
        actionDetails.put("hasActionField", hasActionField);
        actionDetails.put("actionId", actionId);
    }

    /**
     * Creation and modification times come from the same clock reading. generateValues fills the
     * profile id before the add, so addRuleAndTemplates can write link rows that point at the new
     * profile in the same DataObject.
     */
    public Long addRow(Long loginId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("OrchestrationProfile");
            row.set("ORCHESTRATION_PROFILE_NAME", this.name);
            row.set("DESCRIPTION", this.description);
            Long currentTimeMillis = System.currentTimeMillis();
            row.set("CREATED_TIME", currentTimeMillis);
            row.set("MODIFIED_TIME", currentTimeMillis);
            row.set("CREATED_BY", loginId);
            row.set("IS_NEW_UI", Boolean.valueOf(this.isNewUserInterface));
            dataObj.addRow(row);

            DataAccess.generateValues(row);
            this.profileId = (Long) row.get("ORCHESTRATION_PROFILE_ID");
            // Must follow the id assignment above, because every link row copies this.profileId.
            addRuleAndTemplates(dataObj);

            // A single add call writes the profile row, the rule rows and both kinds of link rows
            // together.
            CommonUtil.getPersistence().add(dataObj);

        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        // If any step fails, the exception is printed and 0 is returned.
        return this.profileId;
    }

    /**
     * Loads the stored row for profileId and overwrites its name, description, modification time
     * and UI flag. It then adds rule and template rows for the current rule group to the same
     * DataObject before a single update call. Any exception returns EDIT_TEMPLATE_FAILURE.
     */
    public Integer update() {
        try {
            Criteria updateCriteria = new Criteria(new Column("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), this.profileId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("OrchestrationProfile", updateCriteria);
            Row row = dataObj.getRow("OrchestrationProfile");
            row.set("ORCHESTRATION_PROFILE_NAME", this.name);
            row.set("DESCRIPTION", this.description);
            row.set("MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
            row.set("IS_NEW_UI", Boolean.valueOf(this.isNewUserInterface));
            dataObj.updateRow(row);
            addRuleAndTemplates(dataObj);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
            return OrchestrationConstants.EDIT_TEMPLATE_FAILURE;
        }
        return OrchestrationConstants.EDIT_TEMPLATE_SUCCESS;
    }

    /**
     * Each MgmtRule writes its own rows into dataObj and returns the id used for its
     * OrchestrationProfileVsCriteria link. One OrchestrationProfileVsTemplate row is added per
     * template id. Exceptions are printed and swallowed, so the caller's add or update still runs
     * with whatever rows were added before the failure.
     */
    public void addRuleAndTemplates(DataObject dataObj) {
        try {
            ArrayList<MgmtRule> ruleList = this.profileRuleGroup.getMgmtRuleList();
            for(MgmtRule rule : ruleList) {
                Long ruleId = rule.addRow(dataObj);
                Row ruleToLayoutRow = new Row("OrchestrationProfileVsCriteria");
                ruleToLayoutRow.set("ORCHESTRATION_PROFILE_ID", this.profileId);
                ruleToLayoutRow.set("RULE_ID", ruleId);
                dataObj.addRow(ruleToLayoutRow);
            }

            for(Long templateId : this.templateIds) {
                Row templateRow = new Row("OrchestrationProfileVsTemplate");
                templateRow.set("ORCHESTRATION_PROFILE_ID", this.profileId);
                templateRow.set("TEMPLATE_ID", templateId);
                dataObj.addRow(templateRow);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are printed and the object built so far is returned.
     */
    public JSONObject serializeToJsonObject() {
        JSONObject profileRuleJsonObj = new JSONObject();
        try {
            profileRuleJsonObj.put("ORCHESTRATION_PROFILE_ID", profileId);
            profileRuleJsonObj.put("ORCHESTRATION_PROFILE_NAME", name);
            profileRuleJsonObj.put("DESCRIPTION", description);
            // The template ids appear twice: as the raw array under associatedTemplates and as a
            // JSONArray under selectedTemplates.
            profileRuleJsonObj.put("associatedTemplates", templateIds);
            profileRuleJsonObj.put("selectedTemplates", new JSONArray(Arrays.asList(templateIds)));

            profileRuleJsonObj.put("associatedRules", profileRuleGroup.serializeToJsonObject());
            profileRuleJsonObj.put("isNewUI", this.isNewUserInterface);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileRuleJsonObj;
    }

    public void setTemplateIds(Long[] templateIds) {
        this.templateIds = templateIds;
    }

    /**
     * Returns true when domainName equals any configured domain, ignoring case; an empty
     * configured list gives false.
     */
    private boolean isADDomain(String domainName) {
        ArrayList<String> configuredDomains = DomainInfoCache.getInstance().getconfiguredDomainList();
        Iterator<String> itr = configuredDomains.iterator();
        while(itr.hasNext()){
            String domain = itr.next();
            if(domain.equalsIgnoreCase(domainName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the AD domain names linked to the tenant and tests adDomainName against them
     * ignoring case. When the cache returns null for the tenant, the result is false.
     */
    private boolean isO365DomainCriteriaSatisfied(String adDomainName, String tenantId) {
        ArrayList<String> linkedADDomainNames = O365InfoCache.getInstance().getLinkedADDomains(tenantId);
        if(linkedADDomainNames != null) {
            Iterator<String> applicableIterator = linkedADDomainNames.iterator();
            while(applicableIterator.hasNext()) {
                String adDomain=  applicableIterator.next();
                if(adDomain.equalsIgnoreCase(adDomainName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null value gives false. Otherwise the text form decides, so Boolean.TRUE, "true" and
     * "TRUE" give true and any other text gives false.
     */
    protected void setIsNewUI(Object dbData) {
        this.isNewUserInterface = dbData != null && Boolean.parseBoolean(dbData.toString());

    }
}
