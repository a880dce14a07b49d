/*
 * Holds a notification profile (name, description, rule group and selected template ids), built
 * either from request JSON or from already loaded parts, and stores it or tests it against an
 * event. isRuleConditionsSatisfied walks every field of every rule in mgmtRuleGroup and matches
 * the field's inputs against the action ids, login, domain, object OUs or object list passed in.
 * It turns each such field into a status entry and hands all entries to FcLayoutUtil to combine.
 * addRow and updateRow fill one DataObject with the profile row and, through addRuleAndTemplates,
 * the rule and template mapping rows, then make a single persistence call. Most methods catch and
 * print their exceptions rather than throw them.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.naming.ldap.LdapName;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationProfile {
    
    /**
     * Holds 0 for a profile read from JSON without an id until addRow replaces it with the
     * generated key.
     */
    Long profileId;
    String name;
    String description;
    MgmtRuleGroup mgmtRuleGroup;
    ArrayList<NotificationTemplate> notificationTemplates;
    
    /**
     * Filled by the JSON constructor or setTemplateIds, and read by addRuleAndTemplates and
     * serializeToJsonObject.
     */
    Long[] templateIds;
    public NotificationProfile(JSONObject jsonObject) {
        
        // One catch covers every step, so an exception leaves the fields after the failing step at
        // null.
        try {
            // The id must arrive as a string value, which is then parsed; a missing key gives 0.
            profileId = jsonObject.has("profileId") ? Long.parseLong((String) jsonObject.get("profileId")) : 0;
            name = jsonObject.has("profileName") ? jsonObject.getString("profileName") : "";
            description = jsonObject.has("description") ? jsonObject.getString("description") : "";
            if (jsonObject.has("ruleCriteria")) {
                // Rebuilding from toString accepts ruleCriteria either as a nested JSON object or
                // as a string holding JSON text.
                JSONObject ruleDetails = new JSONObject(jsonObject.get("ruleCriteria").toString());
                mgmtRuleGroup = new MgmtRuleGroup(ruleDetails);
            }
            if (jsonObject.has("selectedTemplateIds")) {
                String selectedTemplateIdStr = (String) jsonObject.get("selectedTemplateIds");
                // Example: "3,7" gives templateIds {3, 7}; a part such as " 7" or an empty string
                // throws NumberFormatException and ends the constructor in the catch.
                String[] selectedTemplateIds = selectedTemplateIdStr.split(",");
                templateIds = new Long[selectedTemplateIds.length];
                for(int i=0; i<selectedTemplateIds.length; i++) {
                    templateIds[i] = Long.parseLong(selectedTemplateIds[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Leaves templateIds null, so setTemplateIds must be called before addRuleAndTemplates or
     * serializeToJsonObject can use the ids.
     */
    public NotificationProfile(Long profileId, String name, String description, MgmtRuleGroup mgmtRuleGroup, ArrayList<NotificationTemplate> notificationTemplates) {
        this.profileId = profileId;
        this.name = name;
        this.description = description;
        this.mgmtRuleGroup = mgmtRuleGroup;
        this.notificationTemplates = notificationTemplates;
    }

    
    /*
     User criteria values are either a plain login id, "User_<id>" or "Group_<id>".
     A "Group_" value is matched through the HDT group delegation of the login.
    */
    public boolean isRuleConditionsSatisfied(List<String> actionIdList, Long loginId, String domainName, ArrayList objectOUList, JSONObject parentChildActions, List objectList) {
        // Gives true only when FcLayoutUtil accepts the collected entries; any exception, a null
        // mgmtRuleGroup included, gives false.
        boolean returnValue = false;
        String objectOU = "";
        try {
            // One entry per evaluated field, carrying its processing order, level and match
            // criteria flag with the final status.
            JSONArray critFieldsStatusArray = new JSONArray();
            ArrayList<MgmtRule> assignedRules = mgmtRuleGroup.getMgmtRuleList();
            //retrieving the defined rules from the Profile
            for (MgmtRule rule : assignedRules) {
                ArrayList<MgmtRuleField> fieldsArrayInRule = rule.getMgmtRuleFieldList();
                //processing fields in the specified rule.
                for (MgmtRuleField mgmtRuleField : fieldsArrayInRule) {
                    Long fieldId = mgmtRuleField.getFieldId();
                    JSONObject valueObj = mgmtRuleField.serializeToJsonObject();
                    Integer matchCriteriaId = mgmtRuleField.getMatchCriteriaId();
                    // IS_NOT starts true and a matching input clears it; every other criterion
                    // starts false and a matching input sets it. A criterion with no handler for
                    // this field id keeps its start value.
                    boolean isSatisified = (matchCriteriaId.intValue() == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT)?true:false;
                    // A field without a field value adds no status entry.
                    if (valueObj.has("fieldValues")) {
                        JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                        //the first field value holds the inputs selected for the field.
                        JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                        AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                        if (admpInput.getIsMultiple()) {
                            ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
                            //validating all the selected field values for the field.
                            inputLoop:
                            for (FcOption input : multipleInput) {
								//The label marks DomainName entries of the OrganizationUnit field
                                String inputLabel = input.getLabel();
                                if (matchCriteriaId.intValue() == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                                    if (fieldId.equals(19101L)) {
                                        // With both parent and child ids present, an input equal
                                        // to either satisfies the field and actionIdList is not
                                        // consulted. There is no break, but no later input in this
                                        // branch clears the status.
                                        if (parentChildActions != null && parentChildActions.has("PARENT_ACTION_ID") && parentChildActions.has("CHILD_ACTION_ID")) {
                                            String inputValue = input.getValue();
                                            Long parentActionId = parentChildActions.getLong("PARENT_ACTION_ID");
                                            Long childActionId = parentChildActions.getLong("CHILD_ACTION_ID");
                                            if (inputValue.equals(parentActionId.toString())) {
                                                    isSatisified = true;
                                            }
                                            else if (inputValue.equals(childActionId.toString())) {
                                                isSatisified = true;
                                            }
                                        }
                                        else if (actionIdList != null && actionIdList.contains(input.getValue())) {
                                            
                                            isSatisified = true;
                                            break;
                                        }
                                    }
                                    else if (fieldId.equals(19103L)) {
                                        // Example: "Group_42" gives ruleLoginId 42, matched
                                        // through group delegation; "User_42" and "42" both give
                                        // 42, compared with loginId directly. The 1L start value
                                        // is always overwritten.
                                        String loginIdString = input.getValue();
                                        Long ruleLoginId = 1L;
                                        boolean isGroupHDT = false;
                                        if (loginIdString.contains("User_") || loginIdString.contains("Group_")) {
                                            ruleLoginId = Long.valueOf(loginIdString.split("_")[1]);
                                            if (loginIdString.contains("Group_")) {
                                                    isGroupHDT = true;
                                            }
                                        }else {
                                            ruleLoginId = Long.valueOf(loginIdString);
                                        }
                                        if (!isGroupHDT && ruleLoginId.equals(loginId)) {
                                            isSatisified = true;
                                            break;
                                        }
                                        else if(isGroupHDT && ADMPGroupDelegationUtil.isHDTGroup(ruleLoginId, loginId)){                                         
                                             isSatisified = true;
                                             break;                                            
                                        }
                                    }
                                    else if (fieldId.equals(19102L)) {
                                        // A domain that is not a configured AD domain is treated
                                        // as an O365 tenant id; any input linked to the tenant
                                        // satisfies the field.
                                        if(!isADDomain(domainName))
                                        {
                                            // Example: if domainName "t1" is not a configured
                                            // domain and tenant t1 is linked to corp.local, an
                                            // input "CORP.LOCAL" satisfies the field.
                                            if(isO365DomainCriteriaSatisfied(input.getValue(),domainName)){
                                                isSatisified = true;
                                                break;
                                            }
                                            // Skips the plain domain comparison below for this
                                            // input and goes on to the next one.
                                            continue;
                                        }
                                        if (input.getValue().equalsIgnoreCase(domainName)) {
                                            isSatisified = true;
                                            break;
                                        }
                                    }
                                    else if (fieldId.equals(19104L)) {
                                        //DomainName entries of the OU field are skipped.
                                        if(inputLabel.equalsIgnoreCase("DomainName")){
                                            continue;
                                            
                                        }
                                        // With no object OU the field stays unsatisfied under IS.
                                        if(objectOUList != null && objectOUList.size() > 0){
                                            String inputValue = input.getValue(); 
                                            for (int i = 0; i < objectOUList.size(); i++) {
												objectOU = (String)objectOUList.get(i);
                                                try{
                                                    // Both strings are parsed and compared with LdapName
                                                    // equality rather than raw string equality. A string
                                                    // that fails to parse prints its error, and that
                                                    // comparison is skipped.
                                                    LdapName objectOULdap = new LdapName(objectOU);                                          
                                                    LdapName inputOULdap = new LdapName(inputValue);
                                                    if (objectOULdap.equals(inputOULdap)) {
                                                        isSatisified = true;
                                                        // Leaves only the OU loop; later inputs are still
                                                        // examined, but nothing under IS resets the status.
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    else if (fieldId.equals(19105L)){
                                        // List.contains compares the input value with the objects
                                        // passed in; a null or empty objectList never satisfies
                                        // the field.
                                        if (objectList != null && objectList.size() > 0) {
                                            if(objectList.contains(input.getValue())){
                                                isSatisified = true;
                                                break;
                                            }
                                        }
                                    }
                                } else if (matchCriteriaId.intValue() == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {
                                    if (fieldId.equals(19101L)) {
                                        // Unlike the IS branch, parentChildActions is ignored here
                                        // and only actionIdList is checked.
                                        if (actionIdList != null && actionIdList.contains(input.getValue())) {
                                            
                                                isSatisified = false;
                                                break;
                                        }
                                    }

                                    else if (fieldId.equals(19103L)) {
                                        // Same id parsing as the IS branch; a match with the
                                        // login, directly or through group delegation, clears the
                                        // status.
                                        String loginIdString = input.getValue();
                                        Long ruleLoginId = 1L;
                                        boolean isGroupHDT = false;
                                        if (loginIdString.contains("User_") || loginIdString.contains("Group_")) {
                                            ruleLoginId = Long.valueOf(loginIdString.split("_")[1]);
                                            if (loginIdString.contains("Group_")) {
                                                    isGroupHDT = true;
                                            }
                                        }else {
                                            ruleLoginId = Long.valueOf(loginIdString);
                                        }
                                        if (!isGroupHDT && ruleLoginId.equals(loginId)) {
                                            isSatisified = false;
                                            break;
                                        }
                                        else if(isGroupHDT && ADMPGroupDelegationUtil.isHDTGroup(ruleLoginId, loginId)){                                            
                                                isSatisified = false;
                                                break;                                           
                                        }
                                    }
                                    else if (fieldId.equals(19102L)) {
                                        // No O365 tenant lookup happens under IS_NOT; a tenant id
                                        // in domainName only matches an input with the same text,
                                        // ignoring case.
                                        if (input.getValue().equalsIgnoreCase(domainName)) {
                                            isSatisified = false;
                                            break;
                                        }
                                    }
                                    else if (fieldId.equals(19104L)) {
                                        // Each input first sets the status to whether any object
                                        // OU is known, so an object without an OU never meets the
                                        // field; an object OU equal to an input sets false and
                                        // leaves every input at once.
                                        isSatisified = objectOUList != null && objectOUList.size() > 0;
                                        //DomainName entries of the OU field are skipped.
                                        if(inputLabel.equalsIgnoreCase("DomainName")){
                                            continue;
                                            
                                        }
                                        if(objectOUList != null && objectOUList.size() > 0){
                                            String inputValue = input.getValue(); 
                                            for (int i = 0; i < objectOUList.size(); i++) {
												objectOU = (String)objectOUList.get(i);
                                                try{
                                                    LdapName objectOULdap = new LdapName(objectOU);                                          
                                                    LdapName inputOULdap = new LdapName(inputValue);
                                                    if (objectOULdap.equals(inputOULdap)) {
                                                        isSatisified = false;
                                                        break inputLoop;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                                else if (matchCriteriaId.intValue() == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {
                                    // CONTAINS is handled only for field 19104; for any other
                                    // field the status stays false.
                                    if (fieldId.equals(19104L)) {
                                        if (!inputLabel.equalsIgnoreCase("DomainName")) {
                                            if(objectOUList != null && objectOUList.size() > 0){
                                                String inputValue = input.getValue(); 
                                                for (int i = 0; i < objectOUList.size(); i++) {
													objectOU = (String)objectOUList.get(i);
                                                    try{
                                                        String objectOULdap = new LdapName(objectOU).toString();
                                                        String inputOULdap = new LdapName(inputValue).toString();
                                                        // Example: object OU
                                                        // "OU=Sales,OU=East,DC=corp,DC=local" ends with
                                                        // input "OU=East,DC=corp,DC=local", so an object in
                                                        // or under the input OU satisfies the field and all
                                                        // remaining inputs are skipped.
                                                        if (objectOULdap.endsWith(inputOULdap)) {
                                                            isSatisified = true;
                                                            break inputLoop;
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Built after every input has been examined, so it records the field's
                            // final status.
                            JSONObject critFieldObj = new JSONObject();
                            critFieldObj.put("processingOrder", mgmtRuleField.getProcessingOrder());
                            critFieldObj.put("processingLevel", mgmtRuleField.getProcessingLevel());
                            critFieldObj.put("processMatchCriteria", mgmtRuleField.getProcessMatchCriteria());
                            critFieldObj.put("status", isSatisified);
                            critFieldsStatusArray.put(critFieldObj);
                        }
                    }
                }
            }
            // The combining rule lives in FcLayoutUtil; this method only supplies the per-field
            // statuses, and an empty array is passed as is when no field qualified.
            returnValue = FcLayoutUtil.isConditionsSatisfied(critFieldsStatusArray, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

	
	/**
	 * Builds the profile row and its mapping rows in one DataObject and stores them with a single
	 * add. Returns the generated profile id, or 0 when any step throws.
	 */
	public Long addRow(Long loginId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("MgmtNotificationProfile");
            row.set("NOTIFICATION_PROFILE_NAME", name);
            row.set("DESCRIPTION", description);
            // CREATED_TIME holds the current epoch time in milliseconds.
            row.set("CREATED_TIME", System.currentTimeMillis());
            row.set("CREATED_BY", loginId);
            dataObj.addRow(row);
            
            // Fills NOTIFICATION_PROFILE_ID before anything is stored, so the id is known when
            // addRuleAndTemplates writes it into each mapping row.
            DataAccess.generateValues(row);
            this.profileId = (Long)row.get("NOTIFICATION_PROFILE_ID");
            addRuleAndTemplates(dataObj);
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
            // profileId may already hold the generated id on this path, because it is assigned
            // before the add.
            return 0L;
        }
        // On failure this returns 0, which the caller treats as a failed create.
        return profileId;
    }


    /**
     * Loads the stored row for profileId and overwrites name and description. It stamps
     * CREATED_TIME and CREATED_BY with the current time and the editing login, then adds rule and
     * template mapping rows before one update call.
     */
    public Integer updateRow(Long loginId) {
        try {
            // Only the MgmtNotificationProfile table is fetched, so dataObj begins with just the
            // profile row before the mapping rows are appended.
            Criteria updateCriteria = new Criteria(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"), profileId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotificationProfile", updateCriteria);
            Row row = dataObj.getRow("MgmtNotificationProfile");
            row.set("NOTIFICATION_PROFILE_NAME", name);
            row.set("DESCRIPTION", description);
            row.set("CREATED_TIME", System.currentTimeMillis());
            row.set("CREATED_BY", loginId);
            dataObj.updateRow(row);
            addRuleAndTemplates(dataObj);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
            return NotificationConstants.EDIT_TEMPLATE_FAILURE;
        }
        return NotificationConstants.EDIT_TEMPLATE_SUCCESS;
    }
    
    /**
     * Appends one NotificationProfileVsCriteria row per rule, after MgmtRule.addRow has added the
     * rule's own rows, and one NotificationProfileVsTemplate row per template id. Nothing is
     * written until the caller persists dataObj, and profileId must already be set.
     */
    public void addRuleAndTemplates(DataObject dataObj) {
        try {
            ArrayList<MgmtRule> ruleList = mgmtRuleGroup.getMgmtRuleList();
            for(MgmtRule rule : ruleList) {
                Long ruleId = rule.addRow(dataObj);
                Row ruleToLayoutRow = new Row("NotificationProfileVsCriteria");
                ruleToLayoutRow.set("NOTIFICATION_PROFILE_ID", this.profileId);
                ruleToLayoutRow.set("RULE_ID", ruleId);
                dataObj.addRow(ruleToLayoutRow);
            }
            
            // An empty array adds no template rows; a null one throws into the catch after the
            // rule rows were added.
            for(Long templateId : templateIds) {
                Row templateRow = new Row("NotificationProfileVsTemplate");
                templateRow.set("NOTIFICATION_PROFILE_ID", this.profileId);
                templateRow.set("MGMT_NOTIFICATION_TEMPLATE_ID", templateId);
                dataObj.addRow(templateRow);
            }
        } catch (Exception e) {
            // Exceptions are printed, not rethrown, so addRow and updateRow still persist the rows
            // added before the failure.
            e.printStackTrace();
        }
    }
    
    /**
     * associatedTemplates receives the Long array itself and selectedTemplates a JSONArray of it.
     * A null templateIds makes Arrays.asList throw, so selectedTemplates and associatedRules are
     * left out of the result.
     */
    public JSONObject serializeToJsonObject() {
        JSONObject mgmtRuleJsonObj = new JSONObject();
        try {
            mgmtRuleJsonObj.put("NOTIFICATION_PROFILE_ID", profileId);
            mgmtRuleJsonObj.put("NOTIFICATION_PROFILE_NAME", name);
            mgmtRuleJsonObj.put("DESCRIPTION", description);
            mgmtRuleJsonObj.put("associatedTemplates", templateIds);
            mgmtRuleJsonObj.put("selectedTemplates", new JSONArray(Arrays.asList(templateIds)));
            mgmtRuleJsonObj.put("associatedRules", mgmtRuleGroup.serializeToJsonObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mgmtRuleJsonObj;
    }
    
    /**
     * Stores the given array itself, not a copy; later changes to it show in the mapping rows and
     * the serialized output.
     */
    public void setTemplateIds(Long[] templateIds) {
        this.templateIds = templateIds;
    }
    
    /**
     * True when domainName equals, ignoring case, a configured domain in DomainInfoCache; a null
     * domainName gives false.
     */
    private boolean isADDomain(String domainName)
    {
        ArrayList<String> configuredDomains = DomainInfoCache.getInstance().getconfiguredDomainList();
        for(String domain : configuredDomains){
            if(domain.equalsIgnoreCase(domainName)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads the AD domains linked to tenantId from O365InfoCache and matches adDomainName against
     * them, ignoring case; a tenant with no linked list gives false.
     */
    private boolean isO365DomainCriteriaSatisfied(String adDomainName,String tenantId)
    {
        ArrayList<String> linkedADDomainNames = O365InfoCache.getInstance().getLinkedADDomains(tenantId);
        if(linkedADDomainNames!=null){
            for(String adDomain : linkedADDomainNames){
                if(adDomain.equalsIgnoreCase(adDomainName)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Evaluates the profile once per entry of objectProperties, each a HashMap with ouName and
     * objectId, and collects the objectId of every entry that passes. parentChildActions and
     * objectList are passed as null, so neither helps a field match; an exception stops the loop
     * and returns the ids gathered so far.
     */
    public ArrayList<Long> getMatchingObjectIdsForProfile(List<String> actionIdList, Long loginId, String domainName, JSONObject objectProperties){
        ArrayList<Long> objectIds = new ArrayList<>();
        try {
            Iterator ite = objectProperties.keys();
            while(ite.hasNext()){
                HashMap hash = (HashMap)objectProperties.get((String)ite.next());
                String objectOU = (String)hash.get("ouName");
                ArrayList objectOUList = new ArrayList();
                // A missing or empty ouName gives an empty list, which neither satisfies field
                // 19104 under IS nor passes it under IS_NOT.
                if(objectOU != null && !objectOU.isEmpty()){
                    objectOUList.add(objectOU);
                }
                if(isRuleConditionsSatisfied(actionIdList, loginId, domainName, objectOUList, null, null)){
                    objectIds.add((Long)hash.get("objectId"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return objectIds;
    }
    
    /**
     * True as soon as any field of any rule has id 19105, the field checked against objectList in
     * isRuleConditionsSatisfied. Any exception, including a null mgmtRuleGroup, gives false.
     */
    public boolean isHaveObjectNameCriteria(){
        try {
            ArrayList<MgmtRule> assignedRules = mgmtRuleGroup.getMgmtRuleList();
            for (MgmtRule rule : assignedRules) {
                ArrayList<MgmtRuleField> fieldsArrayInRule = rule.getMgmtRuleFieldList();
                for (MgmtRuleField mgmtRuleField : fieldsArrayInRule) {
                    Long fieldId = mgmtRuleField.getFieldId();
                    if(fieldId.equals(19105L)){
                        return true;
                    }
                }
                
            } 
            return false;
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        
    }
}
