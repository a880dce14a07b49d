/*
 * Holds one management rule, with its id, name, domain, priority and list of MgmtRuleField
 * objects, and moves it between stored details, JSON and new database rows. A rule is built either
 * through MgmtRuleHandler from a stored rule id or from JSON in the shape serializeToJsonObject
 * produces. addRow writes a new rule row, takes the id generated for it, and then has each field
 * add its own rows under that id. When cross-copy properties are supplied, both init and addRow
 * count the non-ruling (result) fields and treat a rule with none as invalid.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtRule {

    /**
     * These defaults of 1 hold until an init or setter runs; priority is serialized but addRow
     * does not write it.
     */
    private Long ruleId = 1L;
    private String ruleName = "";
    private String domainName = "";
    private Long priority = 1L;
    private ArrayList<MgmtRuleField> mgmtRuleFieldList = new ArrayList<>();

    public void init(Long ruleId, AdventNetResourceBundle rb) {
        init(ruleId, rb, null);
    }
    /**
     * Returns false only when cross-copy properties are given and no non-ruling field is found. A
     * load failure is printed and still returns true, with the fields set so far kept.
     */
    public boolean init(Long ruleId, AdventNetResourceBundle rb,Hashtable crossCopyTemplateProps)
    {
        boolean isRuleValid = true;
        try {
            JSONObject ruleDetailsObj = MgmtRuleHandler.getRuleDetails(ruleId, rb);
            this.ruleId = ruleId;
            this.ruleName = ruleDetailsObj.getString("ruleName");
            this.domainName = ruleDetailsObj.getString("domainName");
            mgmtRuleFieldList = MgmtRuleHandler.getFieldsDetailsInRule(ruleId, rb,crossCopyTemplateProps);
            if(crossCopyTemplateProps != null)
            {
                int conditionFieldCount = 0;
                int resultFieldCount = 0;
                // Every field counts here; addRow, by contrast, counts only the fields that are
                // compatible with the target.
                for (MgmtRuleField mgmtRuleField : mgmtRuleFieldList) {
                    if (mgmtRuleField.getIsRulingField()) {
                        conditionFieldCount++;
                    } else {
                        resultFieldCount++;
                    }
                }
                if(resultFieldCount == 0)
                {
                    isRuleValid = false;
                }
            }
            // Priority is optional; when it is absent, the current value stays.
            if (ruleDetailsObj.has("priority")) {
                this.priority = ruleDetailsObj.getLong("priority");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isRuleValid;
    }

    public void init(JSONObject mgmtRuleJsonObject) {
        try {
            this.ruleId = mgmtRuleJsonObject.getLong("ruleId");
            this.ruleName = mgmtRuleJsonObject.getString("ruleName");
            this.domainName = mgmtRuleJsonObject.getString("domainName");
            if (mgmtRuleJsonObject.has("priority")) {
                this.priority = mgmtRuleJsonObject.getLong("priority");
            }
            // The list is replaced rather than appended to, so calling init again does not
            // duplicate fields. A missing "fieldsDetails" key then leaves the list empty.
            mgmtRuleFieldList = new ArrayList<>();
            JSONArray fieldJsonArr = mgmtRuleJsonObject.getJSONArray("fieldsDetails");
            for (int i = 0; i < fieldJsonArr.length(); i++) {
                JSONObject mgmtRuleFieldJsonObj = fieldJsonArr.getJSONObject(i);
                MgmtRuleField mgmtRuleField = new MgmtRuleField();
                mgmtRuleField.init(mgmtRuleFieldJsonObj);
                mgmtRuleFieldList.add(mgmtRuleField);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJsonObject() {
        JSONObject mgmtRuleJsonObj = new JSONObject();
        JSONArray mgmtRuleFieldArray = new JSONArray();
        try {
            mgmtRuleJsonObj.put("ruleId", this.ruleId);
            mgmtRuleJsonObj.put("ruleName", this.ruleName);
            mgmtRuleJsonObj.put("domainName", this.domainName);
            mgmtRuleJsonObj.put("priority", this.priority);
            for (MgmtRuleField mgmtRuleField : mgmtRuleFieldList) {
                JSONObject mgmtRuleFieldJsonObj = mgmtRuleField.serializeToJsonObject();
                mgmtRuleFieldArray.put(mgmtRuleFieldJsonObj);
            }
            mgmtRuleJsonObj.put("fieldsDetails", mgmtRuleFieldArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mgmtRuleJsonObj;
    }
    public Long addRow(DataObject dataObj) {
        return addRow(dataObj, null);
    }

    /**
     * Returns -1 without adding anything when cross-copy leaves no compatible result field;
     * otherwise returns the generated rule id.
     */
    public Long addRow(DataObject dataObj, Hashtable crossCopyTemplateProps) {
        // A failure while saving is thrown to the caller, so the value is never mistaken for a
        // rule id.
        Long ruleId = 1L;
        try {
            if (crossCopyTemplateProps != null) {
                int conditionFieldCount = 0;
                int resultFieldCount = 0;
                Hashtable fieldDetailsForCrossCopy = (Hashtable) crossCopyTemplateProps.get("fieldDetailsForCrossCopy");
               
                Hashtable crossTemplateCategoryCustomFieldsHash = (Hashtable) crossCopyTemplateProps.get("crossTemplateCategoryCustomFieldsHash");
                for (MgmtRuleField mgmtRuleField : mgmtRuleFieldList) {
                    Long fieldId = mgmtRuleField.getFieldId();
                    boolean fieldCompatible = false;
                    
                    // Ids listed in CROSS_COPY_DENIED_RULE_FIELDS are skipped and never counted.
                    boolean isCrossCopyDeniedField = Arrays.stream(MgmtRuleConstants.CROSS_COPY_DENIED_RULE_FIELDS).anyMatch(fieldId::equals);
                    if (isCrossCopyDeniedField) {
                        continue;
                    }
                    // A field is compatible if its id is in fieldDetailsForCrossCopy, or if its
                    // nonzero custom id is in the custom-fields table. For example, a field
                    // missing from the first table whose custom id 12 is in the second still
                    // counts.
                    if (fieldDetailsForCrossCopy.get(fieldId) == null) {
                        Long customId = FcLayoutViewHandler.getCustomIdForFieldId(fieldId);
                        if (customId != 0 && crossTemplateCategoryCustomFieldsHash.get(customId) != null) {
                            fieldCompatible = true;
                        }
                    } else {
                        fieldCompatible = true;
                    }
                    if (fieldCompatible) {
                        if (mgmtRuleField.getIsRulingField()) {
                            conditionFieldCount++;
                        } else {
                            resultFieldCount++;
                        }
                    }
                }
                // For example, a rule with one condition field and one result field whose id is on
                // the denied list returns -1.
                if(resultFieldCount == 0)
                {
                    return -1L;
                }
                
            }
            Row mgmtRuleRow = new Row(MgmtRuleConstants.ADMP_MGMT_RULES);
            // A name longer than 250 characters is cut to its first 249, so a 251-character name
            // is stored with 249 characters, while a 250-character name is stored whole.
            if(ruleName.length() > 250)
            {
                ruleName = ruleName.substring(0, 249);
            }
            mgmtRuleRow.set(MgmtRuleConstants.RULE_NAME, ruleName);
            mgmtRuleRow.set(MgmtRuleConstants.DOMAIN_NAME, domainName);
            dataObj.addRow(mgmtRuleRow);
            // The generated RULE_ID must be filled in before the field rows are added, because
            // each field row is written under that id.
            DataAccess.generateValues(mgmtRuleRow);
            ruleId = (Long) mgmtRuleRow.get(MgmtRuleConstants.RULE_ID);
            for (MgmtRuleField mgmtRuleField : mgmtRuleFieldList) {
                    // Each field receives the same cross-copy properties that were passed to this
                    // method.
                    mgmtRuleField.addRow(dataObj, ruleId, crossCopyTemplateProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return ruleId;
    }

    public Long getRuleId()
    {
        return this.ruleId;
    }

    public String getRuleName()
    {
        return this.ruleName;
    }

    public String getDomainName()
    {
        return this.domainName;
    }

    public ArrayList<MgmtRuleField> getMgmtRuleFieldList()
    {
        // Returns the rule's own list, so changes made by the caller alter this rule.
        return this.mgmtRuleFieldList;
    }

    public void setRuleId(Long ruleId)
    {
        this.ruleId = ruleId;
    }

    public void setRuleName(String ruleName)
    {
        this.ruleName = ruleName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public void setMgmtRuleFieldList(ArrayList<MgmtRuleField> mgmtRuleFieldList)
    {
        this.mgmtRuleFieldList = mgmtRuleFieldList;
    }
}
