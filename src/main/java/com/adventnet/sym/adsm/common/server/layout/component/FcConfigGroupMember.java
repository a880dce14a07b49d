/*
 * A group-membership form component that adds one setting: whether existing members are replaced
 * rather than appended to. The setting comes from the component JSON when it is given, and from
 * the stored layout row otherwise. The option list is merged with values read from AD according to
 * that setting, unless an override in config properties decides instead. The list is then written
 * back as one layout row per option, or pushed as values into the field's first attribute for an
 * AD write. Static helpers convert a CSV cell into the multipleInput JSON shape, and convert that
 * shape back into a semicolon-joined export value.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcConfigGroupMember extends FcGroupMember {

    /**
     * When true, members are replaced instead of appended. AD values are not merged by default, an
     * empty option list is still persisted as a placeholder row, and hasEmptyValue reports false.
     */
    boolean isRemoveExistingMembers = false;

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // An empty JSON object sends the two-argument init down its database branch, so the flag
        // is read from the stored layout row.
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        try {
            super.init(fcLayoutField, fcComponentJsonObject);
            // Without component JSON the setting is read from the stored layout row
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    // Only the first row's flag is read. addRow writes the same flag on every row
                    // it creates, so any row carries it.
                    isRemoveExistingMembers = (Boolean) r.get("IS_REMOVE_EXISTING_MEMBERS");
                }
            } else {
                // org.json's getBoolean throws when the key is absent. The catch below then prints
                // the trace, and the flag keeps its false default.
                isRemoveExistingMembers = fcComponentJsonObject.getBoolean("isRemoveExistingMembers");
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Same as the two-argument init, but the layout row is looked up in a DataObject the
        // caller already loaded instead of in a fresh query.
        super.init(dataObject, fcLayoutField, fcComponentJsonObject);
        try {
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
                if (dataObject != null) {
                    Row r = dataObject.getRow(layoutDatatableName, cri);
                    if (r != null) {
                        isRemoveExistingMembers = (Boolean) r.get("IS_REMOVE_EXISTING_MEMBERS");
                    }
                } else {
                    // When no DataObject is given, the flag stays false and only a stack trace is
                    // printed.
                    try {
                        throw new Exception("FcConfigMemberOfWithPG -- Exception in init with DataObject");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                isRemoveExistingMembers = fcComponentJsonObject.getBoolean("isRemoveExistingMembers");
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
                setFcOptionList(this.fcOptionList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
        try {
            // If the user edited this field in the UI, their values stand and nothing from AD is
            // merged in.
            if (userDataField != null) {
                FcConfigGroupMember userCom = (FcConfigGroupMember) userDataField.getIComponent();
                if (userCom.userModifiedInUI) {
                    return;
                }
            }
            // Appending is the default unless the flag is set. When overrideTemplateConfig is
            // true, appendValues decides instead. For example, flag true, override true and
            // appendValues true still appends.
            boolean appendToAD = !this.isRemoveExistingMembers;

            if (configProps != null) {
                boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
                if (overrideTemplateConfig) {
                    appendToAD = (Boolean) configProps.get("appendValues");
                }
            }

            if (appendToAD) {
                Long componentId = adDataField.getComponentId();
                // The merge runs only when the AD field's component id is 73. The cast below
                // assumes that field holds this class.
                if (componentId.intValue() == 73) {
                    FcConfigGroupMember adCom = (FcConfigGroupMember) adDataField.getIComponent();

                    ArrayList<FcOption> thisValue = getFcOptionList();
                    ArrayList<FcOption> adValue = adCom.getFcOptionList();

                    // AD options that contains does not find are added to this list in place,
                    // after the existing ones. For example, this [A,B] and AD [B,C] give [A,B,C].
                    for (int i = 0; i < adValue.size(); i++) {
                        FcOption adValueObj = adValue.get(i);
                        if (!contains(thisValue, adValueObj)) {
                            thisValue.add(adValueObj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // For component id 73, the user's option list replaces this template's list outright, with
        // no merging.
        if (componentId.intValue() == 73) {
            FcConfigGroupMember userC = (FcConfigGroupMember) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for Member Of Selection ");
            setFcOptionList(userValue);
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcMultipleSelectionJsonObject = new JSONObject();
        try {
            // The two flags are added on top of the parent's JSON so that init with component JSON
            // can restore them.
            fcMultipleSelectionJsonObject = super.serializeToJSONObject();
            fcMultipleSelectionJsonObject.put("isRemoveExistingMembers", isRemoveExistingMembers);
            fcMultipleSelectionJsonObject.put("userModifiedInUI", userModifiedInUI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fcMultipleSelectionJsonObject;
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // A placeholder row with an empty VALUE and LABEL keeps the remove flag stored when there
        // are no members. Without it, no row would be saved, init would find none, and the flag
        // would reload as false.
        if (isRemoveExistingMembers && fcOptionList.size() == 0) {
            Row r = new Row(layoutDatatableName);
            r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
            r.set("VALUE", "");
            r.set("LABEL", "");
            r.set("IS_REMOVE_EXISTING_MEMBERS", isRemoveExistingMembers);
            dataObj.addRow(r);
        } else {
            // Otherwise one row is written per option. With the flag false and an empty list, no
            // rows are written at all.
            for (int i = 0; i < fcOptionList.size(); i++) {
                Row r = new Row(layoutDatatableName);
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                FcOption option = fcOptionList.get(i);
                r.set("VALUE", option.getValue());
                r.set("LABEL", option.getLabel());
                r.set("IS_REMOVE_EXISTING_MEMBERS", isRemoveExistingMembers);
                dataObj.addRow(r);
            }
        }
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        this.setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, null);
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue, Properties configProps) {
        // Only the first attribute is used. Its LDAP name is the key for the raw values in
        // valuesList.
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        ArrayList excludedMembersList = (ArrayList) prop.get("excludedMembersList");
        HashMap adCrossForestMembersMap = (HashMap) prop.get("adCrossForestMembersMap");
        boolean appendToAD = !this.isRemoveExistingMembers;
        if (configProps != null) {
            boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
            if (overrideTemplateConfig) {
                appendToAD = (Boolean) configProps.get("appendValues");
            }
        }

        if (valueList != null) {
            ArrayList<FcOption> adList = new ArrayList<FcOption>();
            String domainName = (String) prop.get("domainName");
            // Members whose container is this domain's ForeignSecurityPrincipals DN take their
            // label from adCrossForestMembersMap when the map has an entry for them.
            String foreignSecurityPrincipalContainerDN = "CN=ForeignSecurityPrincipals,"+DomainUtil.getDefaultNamingContext(domainName);
            for (int i = 0; i < valueList.size(); i++) {
                String str = (String) valueList.get(i);
                // Null and empty values are skipped. Excluded members are skipped as well, unless
                // the field's default value is "skipOUandGrpRestriction".
                if (str != null && !str.equals("") && (!excludedMembersList.contains(str) || fcLayoutField.getDefaultValue().equals("skipOUandGrpRestriction"))) {
                    String name = StrUtil.getNameFromDN(str);
                    if(StrUtil.getContainerDNFromDN(str).equalsIgnoreCase(foreignSecurityPrincipalContainerDN) && (String) adCrossForestMembersMap.get(str)!=null){
                        name = (String) adCrossForestMembersMap.get(str);
                    }
                    FcOption fcOption = new FcOption(str, name);
                    adList.add(fcOption);
                }
            }
            // A clone holding only the AD values is stored in adDataContainer under the field id,
            // which keeps the AD state apart from this component's own list.
            FcLayoutField adField = fcLayoutField.clone();

            ((FcConfigGroupMember) adField.getIComponent()).setFcOptionList(adList);
            adDataContainer.put(adField.getFieldId(), adField);

            // The result is the AD values first, then this list's values not already present,
            // compared by value only. For example, AD [X,Y] and this [Y,Z] give [X,Y,Z], with Y
            // keeping its AD label.
            if (appendToAD && showADValue) {
                ArrayList<FcOption> tmpList = (ArrayList<FcOption>) adList.clone();
                ArrayList<String> tmpListValues = new ArrayList<>();
                for (FcOption tmpOption : tmpList) {
                    tmpListValues.add(tmpOption.getValue());
                }
                for (FcOption tmpOption : this.fcOptionList) {
                    if (!tmpListValues.contains(tmpOption.getValue())) {
                        tmpList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel()));
                        tmpListValues.add(tmpOption.getValue());
                    }
                }
                this.setFcOptionList(tmpList);
            }
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        this.setAttributesToAD(fcLayoutField, isModification, null);
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // A single option is sent as a scalar value. Any other count, including zero, is sent as a
        // list together with its size.
        if (this.fcOptionList.size() == 1) {
            FcOption option = this.fcOptionList.get(0);
            fcAttribute.setAttributeValue(option.getValue());
        } else {
            ArrayList members = new ArrayList();
            for (int i = 0; i < this.fcOptionList.size(); i++) {
                FcOption option = this.fcOptionList.get(i);
                members.add(option.getValue());
            }
            fcAttribute.setAttributeValue(members);
            fcAttribute.setAttributeValueCount((long) this.fcOptionList.size());
        }
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
            // An attribute named in the CSV but not among the selected names is marked so that AD
            // does not update it.
            if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
                this.dontUpdateAttributeInAD(fcAttribute);
            }
        }

    }

    @Override
    public boolean clearExistingADData() {
        // The flag tells callers to clear the existing AD members before writing.
        return isRemoveExistingMembers;
    }

    @Override
    public boolean hasEmptyValue() {
        // Remove-existing with no members counts as a value, because clearing the members is
        // itself the intended change.
        if (isRemoveExistingMembers) {
            return false;
        } else {
            return super.hasEmptyValue();
        }
    }

    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
        JSONObject fieldValuesObj = new JSONObject();
        // Each value from the trimmed input becomes an unselected option. Its label is the name
        // part of the trimmed value's DN, while the value is stored untrimmed.
        ArrayList<String> multiValueList = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
        JSONArray multipleInput = new JSONArray();
        JSONObject multipleInputobj = new JSONObject();
        for (String value : multiValueList) {
            multipleInputobj = new JSONObject();
            String label = StrUtil.getNameFromDN(value.trim());
            multipleInputobj.put("value", value);
            multipleInputobj.put("label", label);
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
        }
        // The top-level value and name are left empty, so only multipleInput carries the data.
        fieldValuesObj.put("value", "");
        fieldValuesObj.put("name", "");
        fieldValuesObj.put("isMultiple", "true");
        fieldValuesObj.put("multipleInput", multipleInput);
        return fieldValuesObj;
    }

    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
        String val = "";
        // The primary value leads, followed by each multipleInput value that differs from it, each
        // ending in ";". Entries labelled "appendValue" are left out of the joined string.
        String primaryGroup = (String) fieldValueJson.get("value");
        val = val + primaryGroup;
        if (!primaryGroup.equalsIgnoreCase("")) {
            val = val + ";";
        }
        String appendValue = "";
        for (Object multiInp : multipleInput) {
            JSONObject multipleInputJson = (JSONObject) multiInp;
            if (((String)multipleInputJson.get("label")).equals("appendValue")) {
               appendValue = (String) multipleInputJson.get("value");
            } else {
                if (!primaryGroup.equals((String) multipleInputJson.get("value"))) {
                    val = val + (String) multipleInputJson.get("value") + ";";
                }
            }
        }
        // Drops the trailing ";". For example, primary "A" with inputs A and B gives "A;", then
        // "A;B;", then "A;B". An empty result is left as it is.
        if(!val.trim().equalsIgnoreCase("")){
            val = val.substring(0, val.length()-1);
        }
        fieldProp.put("value", val);
        
        // URL-decodes the joined value, then collapses each pair of backslashes into a single one.
        fieldProp.put("value", URLDecoder.decode((String) fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\"));
        return fieldProp;
    }

}
