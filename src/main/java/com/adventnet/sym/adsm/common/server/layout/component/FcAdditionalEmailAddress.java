/*
 * Holds a multi-valued list of protocol-prefixed e-mail addresses for one layout field and moves
 * it between layout tables, bulk-management tables, CSV input, rule JSON and the directory
 * attribute. Values enter the list from the directory (setValuesFromAD, mergeADValues), from CSV
 * or bulk rows (fillValuesFromCSV, fillFromBulkLayoutTable) or from rule JSON (fillMgmtRuleValue).
 * They leave through setAttributesToAD, addRowForBulkMgmt, updateRow and getAdmpInputList. The
 * userModifiedInUI flag is state shared by these paths: when it is true, mergeADValues returns
 * early, and on modification it is stored in the bulk table as a '-' marker row so it survives a
 * round trip. When two lists are combined and the kept list already has an uppercase 'SMTP:'
 * entry, incoming uppercase entries are rewritten with a lowercase prefix.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multiple-selection component; the inherited fcOptionList is the working list that every method
 * reads or replaces, and options built here use the address as both value and label.
 * userModifiedInUI starts true, is set false by fillValuesFromCSV and fillFromBulkLayoutTable, and
 * travels in serialized JSON through serializeToJSONObject and init.
 */
public class FcAdditionalEmailAddress extends FcMultipleSelection {
   
    // This will be true if the field has been modified in UI, and this will help us in differrentiating 
    // if we need to insert default values from additionaladdress layout
    
    boolean userModifiedInUI = true;
    
    /**
     * Delegates to the two-argument init with an empty JSON object.
     */
    public void init(FcLayoutField fcLayoutField) {
        init(fcLayoutField, new JSONObject());
    }

    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(dataObj, fcLayoutField, fcComponentJsonObject);
        try {
            // The flag is restored only when the serialized JSON carries the key; otherwise the
            // default true stays, so a component without saved state is treated as UI-modified.
            if(fcComponentJsonObject.length() != 0 && fcComponentJsonObject.has("userModifiedInUI")){
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
        } catch (Exception ex) {
            // A non-boolean value under the key lands here and is only printed, leaving the flag
            // as it was.
            ex.printStackTrace();
        }
    }
    
    public JSONObject serializeToJSONObject() {
        JSONObject fcMultipleSelectionJsonObject = new JSONObject();
        try {
            // The parent's JSON is built first and the flag is added so the three-argument init
            // can read it back; if the parent call throws, an empty object is returned.
            fcMultipleSelectionJsonObject = super.serializeToJSONObject();
            fcMultipleSelectionJsonObject.put("userModifiedInUI", this.userModifiedInUI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fcMultipleSelectionJsonObject;
    }
    
    /**
     * Compares two option lists by value only, ignoring order and labels: sizes must match and
     * each value of the first list must occur somewhere in the second. For example [SMTP:a,
     * smtp:b] and [smtp:b, SMTP:a] are equal, and lists of different size return false without
     * scanning.
     */
    public boolean isEquals(ArrayList<FcOption> firstList, ArrayList<FcOption> secondList){
        
        if(firstList.size() != secondList.size()){
            return false;
        }
        
        for(int i=0; i<firstList.size(); i++){
            boolean isAvailable = false;
            FcOption dbValueObj = firstList.get(i);
            String dbValue = dbValueObj.getValue();
            for(int j=0; j<secondList.size(); j++){
                FcOption option = secondList.get(j);
                if(option.getValue().equals(dbValue)){
                    isAvailable = true;
                    break;
                }
            }
            if(!isAvailable){
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
        try {
            // A user field whose flag is true keeps its own values untouched; directory values are
            // merged only into data that did not come from the UI.
            if(userDataField != null){
                FcAdditionalEmailAddress userCom = (FcAdditionalEmailAddress) userDataField.getIComponent();
                if(userCom.userModifiedInUI){
                    return;
                }
            }
            boolean appendToAD = false;
            if(configProps != null) {
                // When configProps is given, both keys must hold Booleans; a missing key fails the
                // unboxing, the exception is caught below and the list stays as it was. Appending
                // needs both overrideTemplateConfig and appendValues to be true.
                boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
                if (overrideTemplateConfig) {
                    appendToAD = (Boolean)configProps.get("appendValues");
                }
            }
            if (appendToAD) {
                FcAdditionalEmailAddress adCom = (FcAdditionalEmailAddress) adDataField.getIComponent();
                ArrayList<FcOption> thisValue = this.getFcOptionList();
                boolean userDatacontainsPrimarySMTP = false;
                // Detects whether the current list already has a primary address, marked by the
                // uppercase 'SMTP:' prefix.
                for (int i = 0; i < thisValue.size(); i++) {
                    FcOption valueObj = thisValue.get(i);
                    String value = valueObj.getValue();
                    if (value.startsWith("SMTP:")) {
                        userDatacontainsPrimarySMTP = true;
                        break;
                    }
                }
                ArrayList<FcOption> adValue = adCom.getFcOptionList();
                for (int i = 0; i < adValue.size(); i++) {
                    FcOption adValueObj = adValue.get(i);
                    // Only directory options that contains reports as absent are added, after the
                    // current entries.
                    if(!contains(thisValue, adValueObj)) {
                        String value = adValueObj.getValue();
                        if (value.startsWith("SMTP:") && userDatacontainsPrimarySMTP) {
                            value = "smtp:" + value.substring(5);
                            adValueObj.setValue(value);
                        }
                        thisValue.add(adValueObj);
                    }
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     /**
      * Only when the user field's component id is 11 does this component take over the user's
      * option list in place of its own template values; the cast needs that component to be of
      * this class.
      */
     public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        if(componentId.intValue() == 11){
            FcAdditionalEmailAddress userC = (FcAdditionalEmailAddress) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for FcAdditionalEmailAddress ");
            this.setFcOptionList(userValue);
        }
    }
    
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        setAttributesToAD(fcLayoutField, isModification, null);
    }
    
    @SuppressWarnings("unchecked")
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // On create, an empty list gives the attribute a null value; on modification even an empty
        // list reaches the else branch and is passed as an empty list of strings.
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                tempList.add(option.getValue());
            }
            /* During create Always actual values should send to ad */
            if (isModification || tempList.size()>0) {
                fcAttribute.setAttributeValue(tempList);
            }
        }
        // With CSV config, an attribute that is a CSV column but was not selected is excluded from
        // the update; both lists must be present in configProps or this throws.
        if(configProps!=null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList<String> csvLdapNames = (ArrayList<String>)configProps.get("csvLdapNames");
            ArrayList<String> selectedLdapNames = (ArrayList<String>)configProps.get("selectedLdapNames");
            if( csvLdapNames.contains(ldapName) && (!selectedLdapNames.contains(ldapName))) {
                dontUpdateAttributeInAD(fcAttribute);
            }
        }
        
    }

    @SuppressWarnings("unchecked")
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        boolean showInUI = false;
        // The field counts as shown when its attribute is a CSV column and the field is neither
        // hidden nor read-only; then an empty list is passed as [] instead of null.
        if(prop.get("csvLdapNames")!= null) {
            ArrayList<String> csvLdapNames = (ArrayList<String>)prop.get("csvLdapNames");
            if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) 
                    && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }  
        }
        if(hasEmptyValue() && !showInUI) {
            fcAttribute.setAttributeValue(null);
        } else {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                tempList.add(option.getValue());
            }
           fcAttribute.setAttributeValue(tempList);
        }
        
    }

    @SuppressWarnings("unchecked")
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            // Headers match the attribute's LDAP name ignoring case, and valueVector must line up
            // with headerVector by index.
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                String value = valueVector.get(i).toString();
                // One cell holds several addresses; each piece is trimmed and escaped for the
                // attribute's column before becoming an option.
                String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                ArrayList list = new ArrayList();
                for (String string : multiValuesArray) {
                    list.add(string.trim());
                }
                ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list, fcAttribute.getAttribColumnName());
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                for (String dnString : escapedList) {
                        FcOption fcOption = new FcOption(dnString, dnString);
                        fcOptionList.add(fcOption);
                }
                this.setFcOptionList(fcOptionList);
                filledheaders.add(headerLdapName);
                isFilled = true;
                // Marks the values as CSV-sourced, so a later mergeADValues call given this field
                // as the user field does not return early. If several headers match, the last
                // one's values remain and every match is added to filledheaders.
                userModifiedInUI = false;
            }
        }
        return isFilled;
    }
    
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
        // Custom fields are never written to the bulk table.
        if (!fcLayoutField.getIsCustomField()) {
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            // Old rows for this object index id and type are deleted first, only for user-data and
            // AD-data types, so rewriting the field does not duplicate rows.
            if(bulkLayoutTableName != null  && !bulkLayoutTableName.equals("") 
                    && (objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId)){
                Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
                    cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
                    dataObj.deleteRows(bulkLayoutTableName, cri);
            }
            // Each option becomes one row keyed by object index id and type, with the address in
            // the attribute's column.
            if (!hasEmptyValue() && bulkLayoutTableName != null  && !bulkLayoutTableName.equals("")) {
                for (FcOption fcOption : this.getFcOptionList()) {
                    Row row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
                    dataObj.addRow(row);
                }
            }
            // For a modification of user data changed in the UI, an extra '-' row is written as a
            // marker, even when the list is empty; fillFromBulkLayoutTable turns it back into
            // userModifiedInUI = true and does not add it as an address.
            if(isModification && objectIndexType.intValue() == FcExecuteActionConstants.userDataId && this.userModifiedInUI
                    && bulkLayoutTableName != null  && !bulkLayoutTableName.equals("")){
                Row row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                row.set(fcAttr.getAttribColumnName(), "-");
                dataObj.addRow(row);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // The flag is cleared first and set again only when a '-' marker row is read.
        this.userModifiedInUI = false;
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
            // Every row of the table in this DataObject is read, with no filter on object index;
            // each non-marker row becomes an option.
            if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
                Iterator it = dataObj.getRows(bulkLayoutTableName);
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    if (r != null) {
                        String dnStr = (String) r.get(fcAttr.getAttribColumnName());
                        // A marker row counts as a value even without addresses, e.g. rows ['-']
                        // give an empty list, hasValue true and the flag set.
                        if(dnStr.equals("-")){
                            hasValue = true;
                            this.userModifiedInUI = true;
                            continue;
                        }
                        FcOption fcOption = new FcOption(dnStr, dnStr);
                        fcOptionList.add(fcOption);
                    }
                }
                this.setFcOptionList(fcOptionList);
                if(fcOptionList.size()>0){
                    hasValue = true;
                }
            } else {
                // Without the table, the list is emptied and false is returned.
                hasValue = false;
                this.setFcOptionList(new ArrayList<FcOption>());
            }
        }
        // For FC additional Proxy Addresses:
        // If this value exist we need to ignore the addtional address Layout value
        if(bulkLayoutTableName != null && (bulkLayoutTableName.equalsIgnoreCase("FcBulkUserProxyAddressesVals") || 
                bulkLayoutTableName.equalsIgnoreCase("FcRemoteMBProxyAddressesVals")) 
                && !dataObj.isEmpty() && dataObj.containsTable("FcBulkUserSingleVals") && !hasValue){
            // For the two proxy-address tables, when nothing was found and the single-value row
            // has MS_EXCH_EXCLUDE_POLICIES equal to 'true' in any case, an empty list is reported
            // as a value.
            Row row = dataObj.getFirstRow("FcBulkUserSingleVals");
            if(row != null && row.get("MS_EXCH_EXCLUDE_POLICIES") != null){
                String value = (String)row.get("MS_EXCH_EXCLUDE_POLICIES");
                if(value.equalsIgnoreCase("true")){
                    ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                    this.setFcOptionList(fcOptionList);
                    hasValue = true;
                }
            }
        }
        return hasValue;
    }

    /**
     * Used by setAttributesToAD, setValueForBulkDisplay and addRowForBulkMgmt to choose between
     * null, no rows and real values.
     */
    public boolean hasEmptyValue() {
        if (fcOptionList.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the list from the first element of 'fieldValues'; a non-multiple input yields an
     * empty list. Each option is then marked selected only when its value equals the input's
     * single value ignoring case, so equal duplicates are all selected.
     */
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                fcOptionList = new ArrayList<FcOption>();
                if(admpInput.getIsMultiple()){
                    fcOptionList = admpInput.getMultipleInput();
                }
                for (int i = 0; i < fcOptionList.size(); i++) { /* Traversing here - To Update isSelected in individual options */
                    FcOption option = fcOptionList.get(i);
                    if(admpInput.getValue().equalsIgnoreCase(option.getValue())){
                        option.setIsSelected(true);
                    } else {
                        option.setIsSelected(false);
                    }
                }
            }
        } catch (Exception e) {
            // A JSON or parse failure is printed, and the list keeps whatever was assigned before
            // the failure.
            e.printStackTrace();
        }
    }

    /**
     * Returns the plain address strings in list order, without labels or selection state.
     */
    public Object getValueForValidation() {
        ArrayList<String> proxyAddrList = new ArrayList();
        for (FcOption tmpProxyOpt : fcOptionList) {
            proxyAddrList.add(tmpProxyOpt.getValue());
        }
        return proxyAddrList;
    }
    
    /**
     * Produces a single multiple-type input holding every option; its value is the last selected
     * option's value, or stays unset if none is selected. On failure an empty list is returned.
     */
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList();

        try {
            AdmpInput admpInput = new AdmpInput();
            ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
            
            admpInput.setIsMultiple(true); /* FcAdditionalEmailAddress is MultipleSelect */
            for (FcOption option : fcOptionList) {
                if (option.getIsSelected()) { /* Actual selected option is set as value here */
                    admpInput.setValue(option.getValue());
                }
                multipleInputList.add(option);
            }
            admpInput.setMultipleInput(multipleInputList);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }
    
    

    @SuppressWarnings("unchecked")
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue,null);
    }
    
    /**
     * Unlike mergeADValues, this path does not consult userModifiedInUI; configProps plays the
     * same append role, and null disables appending.
     */
    @SuppressWarnings("unchecked")
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue,Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName(); 
        // valuesList maps LDAP names to lists of directory values; a missing entry leaves both the
        // container and this list untouched.
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        boolean appendToAD = false;
        if(configProps != null) {
            boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
            if (overrideTemplateConfig) {
                appendToAD = (Boolean)configProps.get("appendValues");
            }
        }
        if (valueList != null) {
            ArrayList<FcOption> adList = new ArrayList<FcOption>();
            for (int i = 0; i < valueList.size(); i++) {
                String address = (String) valueList.get(i);
                FcOption fcOption = new FcOption(address, address);
                adList.add(fcOption);
            }
            // A clone of the field holding only the directory values is stored in adDataContainer
            // under the field id, separate from the display list built below.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcAdditionalEmailAddress) adField.getIComponent()).setFcOptionList(adList);
            adDataContainer.put(adField.getFieldId(), adField);
            ArrayList<FcOption> adAndTemplateList = new ArrayList<FcOption>();
            if (appendToAD) {
                // The merge starts from a shallow copy of the directory list, so template options
                // are appended after directory options.
                adAndTemplateList = (ArrayList<FcOption>) adList.clone();
                boolean templateDatacontainsPrimarySMTP = false;
                for (int i = 0; i < fcOptionList.size(); i++) {
                    FcOption templateValueObj = fcOptionList.get(i);
                    String value = templateValueObj.getValue();
                    if (value.startsWith("SMTP:")) {
                        templateDatacontainsPrimarySMTP = true;
                        break;
                    }
                }
                // Only the first uppercase 'SMTP:' directory entry is demoted, so the template's
                // primary takes that role.
                if(templateDatacontainsPrimarySMTP){
                    for (int i = 0; i < adAndTemplateList.size(); i++) {
                        FcOption adValueObj = adAndTemplateList.get(i);
                        String value = adValueObj.getValue();
                        if (value.startsWith("SMTP:")) {
                            value = "smtp:" + value.substring(5);
                            adValueObj.setValue(value);
                            break;
                        }
                    }
                }
                ArrayList<String> tmpListValues = new ArrayList<String>();
                for (FcOption tmpOption : adAndTemplateList) {
                    tmpListValues.add(tmpOption.getValue());
                }
                for (FcOption tmpOption : fcOptionList) {
                    if (!tmpListValues.contains(tmpOption.getValue())) {
                        adAndTemplateList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel()));
                        tmpListValues.add(tmpOption.getValue());
                    }
                }
            }
            // With showADValue, an empty list takes the directory values and a non-empty one takes
            // the merged list only when appending; otherwise template values stay. Without
            // showADValue this list is left unchanged.
            if (showADValue) {
                if(fcOptionList.size() == 0){
                    this.setFcOptionList(adList);
                }else if (appendToAD) {
                    this.setFcOptionList(adAndTemplateList);
                }
            }
        }
    }

    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // Looks up the field's layout row by FIELD_ID to get its LAYOUT_FIELD_ID, then replaces
        // every layout data row for it with one row per option carrying value, label and selection
        // state.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            if(fieldsRow != null){
                Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
                cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, 0);
                Iterator it = dataObj.getRows(layoutDatatableName, cri);
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    dataObj.deleteRow(r);
                }
                for(int i=0; i<fcOptionList.size(); i++){
                    FcOption option = fcOptionList.get(i);
                    Row r = new Row(layoutDatatableName);
                    r.set("LAYOUT_FIELD_ID", fieldId);
                    r.set("VALUE", option.getValue());
                    r.set("LABEL", option.getLabel());
                    r.set("IS_SELECTED", option.getIsSelected());
                    dataObj.addRow(r);
                }
            }else{
                // A missing layout row is recorded in errorHandler under the field id instead of
                // throwing.
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false in every path, including success.
        return false;
    }
    
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        if(fcOptionList.size() == 0) {
            return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        }
        String commaSeparatedValue = "";
            for (int i = 0; i < fcOptionList.size(); i++) {
                if(i != 0) {
                    commaSeparatedValue += ", ";
                }
                FcOption fcOption = fcOptionList.get(i);
                commaSeparatedValue += fcOption.getLabel();
            }
       return commaSeparatedValue;
        }
    
    /**
     * Starts from the no-value text and, when help text is allowed, appends the empty-attribute
     * notice after three spaces.
     */
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
        if (canAddHelpTxt) {
            returnValue += "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        return returnValue;
    }

    /**
     * Parses one CSV cell into rule JSON: a 'multipleInput' array of entries with equal value and
     * label and isSelected 'false', plus 'isMultiple' 'true' and empty 'value' and 'name'.
     * supportedProps must hold the resource bundle under 'rb' and an Integer under 'lineNo'.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
        JSONObject fieldValuesObj = new JSONObject();

        JSONArray multipleInput = new JSONArray();
        
        AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
        int lineNo = (int) supportedProps.get("lineNo");

        ArrayList<String> values = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
        fieldValuesObj.put("value", "");
        for (int i = 0; i < values.size(); i++) { 
            JSONObject multipleInputobj = new JSONObject();
            String val = values.get(i).trim();
            // The first entry failing validation aborts the whole cell with a message carrying
            // that entry and the line number.
            if (!validatemailWithProtocol(val)) {
                throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.proxyaddress_error"), val, lineNo));
            }
            multipleInputobj.put("value", val);
            multipleInputobj.put("label", val);
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
        }
        fieldValuesObj.put("multipleInput", multipleInput);
        fieldValuesObj.put("isMultiple", "true");
        fieldValuesObj.put("name", "");
        return fieldValuesObj;
    }
    
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
        String val="";
        for (Object multiInp : multipleInput) { 
            JSONObject multipleInputJson=(JSONObject)multiInp;
            val += (String) multipleInputJson.get("value");
            val += ";";
        }
        // The loop leaves one trailing ';', which is removed; an empty array gives ''.
        if (val.length()>0) {
            val=val.substring(0, val.length()-1);
        }
        fieldProp.put("value", val);
        return fieldProp;
    } 
    
    /**
     * Accepts the address when the case-insensitive pattern matches a local part, '@' and
     * dot-separated domain labels, with a '%'-based fallback below.
     */
    public static Boolean isValidEmail(String mail) {
        String emailRegex = "^[A-Z0-9_\'%=+!`#~$*?^{}&|-]+([.][A-Z0-9_\'%=+!`#~$*?^{}&|-]+)*@[A-Z0-9-]+(.[A-Z0-9-]+)+$";
        Pattern pattern = Pattern.compile(emailRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(mail);
        // The matcher already holds the string from before this change; the added space only
        // affects split, which drops trailing empty strings, so a trailing '%' still yields a
        // piece and the piece count is the number of '%' plus one.
        mail+=" ";
        //  If the pattern isn't matched and if the pattern not contains odd number of '%' this condition is invalid.
        if(!matcher.matches() && !(mail.split("%").length%2==1 && mail.indexOf('%')>-1)){
            // Reached for a non-matching string unless split gives an odd piece count and a '%' is
            // present. Tracing: 'a%b' gives 2 pieces and is rejected, while 'a%b%c' gives 3 pieces
            // and is accepted.
            return false;
        }
        return true;
    }
    
     public static Boolean validatemailWithProtocol(String emailWithProtocol) {
        String[] protAndEmail = emailWithProtocol.split(":");
        if (protAndEmail.length != 2){
            return false;
        }
        if (emailWithProtocol.length()<6) { // minimum length of the 'protocol:address' format is 6
            return false;
        }
        if (!isValidEmail(protAndEmail[1])){
            return false;
        }
        if(emailWithProtocol.indexOf(":")>9){ // protocol prefix may be at most 9 characters long
            return false;
        }
        return true;
    }
    
}
