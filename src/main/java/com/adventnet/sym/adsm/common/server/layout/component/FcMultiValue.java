/*
 * Keeps a multi-valued field as a list of FcOption entries and converts it between the layout
 * JSON, CSV cells, bulk-management table rows, directory (AD) values and management-rule inputs
 * and queries. The inherited fcOptionList and appendValue are the state these paths read or
 * replace, together with the userModifiedInUI flag declared here. A pseudo-option labelled
 * appendValue can sit in the list to carry the append setting, so several output paths skip that
 * label. The flag survives round trips through serializeToJSONObject and the JSON init overloads,
 * and through a "-" marker row that addRowForBulkMgmt writes and fillFromBulkLayoutTable reads
 * back.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMultiValue extends FcMultipleSelection {

    /**
     * Tells whether the value counts as edited by a user rather than loaded from CSV or the bulk
     * table. It starts true and is cleared by fillValuesFromCSV and fillFromBulkLayoutTable. When
     * it is true on the user-side copy, mergeADValues leaves the template's values untouched.
     */
    boolean userModifiedInUI = true;

    @Override
    public void init( FcLayoutField fcLayoutField )
    {
        // Passes an empty JSON object, so the two-argument overload runs with no component
        // settings.
        init( fcLayoutField, new JSONObject() );
    }

    @Override
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject )
    {
        super.init( dataObj, fcLayoutField, fcComponentJsonObject );
        try {
            // The flag is only overwritten when the JSON carries the key, so an empty object keeps
            // the default of true. A non-boolean value throws, is printed, and also leaves the
            // flag unchanged.
            if (fcComponentJsonObject.length() == 0 || !fcComponentJsonObject.has("userModifiedInUI")) {
                //Do Nothing
            } else {
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void init( JSONObject fcComponentJsonObject )
    {
        try
        {
            // FcOption and appendValue are required keys. A missing key at any point ends the loop
            // through the JSONException and keeps the options added before it. Options already in
            // fcOptionList stay, and new ones are appended after them.
            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
            appendValue                = fcComponentJsonObject.getBoolean("appendValue");
            if(fcComponentJsonObject.has("userModifiedInUI")){
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
            for(int i = 0; i<fcOptionsJsonArr.length(); i++){
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),
                                        fcOptionJsonObj.getBoolean("isSelected"));
                // Entries whose value and label are both empty are dropped.
                if(fcOption.getValue().equals("") && fcOption.getLabel().equals("")){
                    continue;
                }
                // A pseudo-option with label appendValue and value "true" switches appendValue on
                // but is still added to the list, which is why later outputs filter that label.
                if(fcOption.getValue().equals("true") && fcOption.getLabel().equals("appendValue")){
                    this.setAppendValue(true);
                }
                fcOptionList.add(fcOption);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only a user field whose component id is 79 replaces this template's options. The cast
        // expects such a field's component to be an FcMultiValue.
        if (componentId.intValue() == 79) {
            FcMultiValue userC = (FcMultiValue) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for FcMultiValue ");
            this.setFcOptionList(userValue);
        }
    }
    
    @Override
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField,Properties configProps) {
        try {
            // When a user-side copy exists and was edited in the UI, the template's options stay
            // exactly as they are and no directory values are merged.
            if (userDataField != null) {
                FcMultiValue userCom = (FcMultiValue) userDataField.getIComponent();
                if(userCom.userModifiedInUI){
                    return;
                }
            }
            // Merging happens only when configProps is given, overrideTemplateConfig is true and
            // appendValues is true. Both keys must hold Boolean values, since unboxing a missing
            // one throws and the catch below then ends the merge.
            boolean appendToAD = false;
            if (configProps != null) {
                boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
                if (overrideTemplateConfig) {
                    appendToAD = (Boolean) configProps.get("appendValues");
                }
            } 
            if (appendToAD) {
                adDataField.getComponentId();
                FcMultiValue adCom = (FcMultiValue) adDataField.getIComponent();
                ArrayList<FcOption> thisValue = this.getFcOptionList();
                ArrayList<FcOption> adValue = adCom.getFcOptionList();

                // Each directory option that contains does not find in this list is appended, so
                // the existing order comes first. For example, this [a, b] and directory [b, c]
                // give [a, b, c] when contains matches b.
                for (int i = 0; i < adValue.size(); i++) {
                    FcOption adValueObj = adValue.get(i);
                    if (!contains(thisValue, adValueObj)) {
                        thisValue.add(adValueObj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        // Same as the three-argument form with no config, so no attribute is excluded from the
        // update.
        setAttributesToAD(fcLayoutField, isModification, null);
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is used, so the field must have at least one.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // On creation an empty list sends null. On modification an empty list is sent as an empty
        // list.
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            ArrayList<String> tempList = new ArrayList<String>();
            // Values are collected in list order with the appendValue pseudo-option left out. A
            // list holding only that entry is not empty by hasEmptyValue, so it sends an empty
            // list even on creation.
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                if (!option.getLabel().equalsIgnoreCase("appendValue")) {
                    tempList.add(option.getValue());
                }
            }
            fcAttribute.setAttributeValue(tempList);
        }
        // With a config, an attribute named in csvLdapNames but not in selectedLdapNames is handed
        // to dontUpdateAttributeInAD. Both lists must be present once configProps is non-null.
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            if (csvLdapNames.contains(ldapName) && (!selectedLdapNames.contains(ldapName))) {
                this.dontUpdateAttributeInAD(fcAttribute);
            }

        }

    }
    
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        boolean showInUI = false;
        if (prop.get("csvLdapNames") != null) {
            ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
            if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }
        }
        // Unlike setAttributesToAD, every option is copied, including an appendValue
        // pseudo-option, and an empty list always yields null.
        if (!hasEmptyValue()) {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                tempList.add(option.getValue());
            }
            fcAttribute.setAttributeValue(tempList);
        } else {
            fcAttribute.setAttributeValue(null);
        }
    }
    
    @Override
    public boolean fillValuesFromCSV( FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders,Properties prop) throws Exception
    {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get( 0 );
        String ldapName = fcAttribute.getAttribLdapName();
        // Each header that matches the attribute's LDAP name, ignoring case, replaces the whole
        // option list. If the name repeats, the last match wins and the header is added to
        // filledheaders each time.
        for ( int i = 0; i<headerVector.size(); i++ ) {
            String headerLdapName = headerVector.get( i ).toString();
            if ( ldapName.equalsIgnoreCase( headerLdapName ) ) {
                String value = valueVector.get( i ).toString();
                String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                ArrayList<String> escapedList = new ArrayList<String>();
                for(String string : multiValuesArray){
                    // Each piece loses its leading and trailing double quotes, has \; turned back
                    // into ;, and is trimmed before de-duplication. For the pieces a wrapped in
                    // quotes, a with a leading space, and b\;c, the list becomes [a, b;c].
                    String escapedString = string.replaceAll("(^\"+)|(\"+$)","");
                    escapedString = escapedString.replace("\\;", ";");
                    escapedString = escapedString.trim();
                    if(!escapedList.contains(escapedString)){
                        escapedList.add(escapedString);
                    }
                }
                // Value and label are both set to the cleaned string.
                ArrayList <FcOption>  fcOptionList = new ArrayList<FcOption>();
                for ( String dnString: escapedList ) {
                    FcOption fcOption = new FcOption( dnString, dnString );
                    fcOptionList.add( fcOption );
                }
                setFcOptionList( fcOptionList );
                filledheaders.add( headerLdapName );
                isFilled = true;
                // Values from CSV count as not edited in the UI, so no marker row is written for
                // them later.
                userModifiedInUI = false;
            }
        }
        return isFilled;
    }
    
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // isModification only decides whether the UI-edited marker row below is written.
        boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
        // Only custom fields are stored; nothing is written for any other field.
        if (fcLayoutField.getIsCustomField()) {
            String bulkLayoutTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            // For the two object index types checked here, existing rows for this object and
            // attribute are removed first so that the rows below replace them. For other types the
            // new rows are added beside any old ones.
            if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId) {
                Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
                cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
                cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "CUSTOM_ATTRIB_NAME"), fcAttr.getAttribLdapName(), 0));
                dataObj.deleteRows(bulkLayoutTableName, cri);
            }
            // One row is written per option value, skipping the appendValue pseudo-option;
            // duplicate values give duplicate rows.
            for (FcOption fcOption : this.getFcOptionList()) {
                if (fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                    continue;
                }
                Row customAttribRow = new Row(bulkLayoutTableName);
                customAttribRow.set("OBJECT_INDEX_ID", objectIndexId);
                customAttribRow.set("OBJECT_INDEX_TYPE", objectIndexType);
                customAttribRow.set("CUSTOM_ATTRIB_NAME", fcAttr.getAttribLdapName());
                customAttribRow.set("CUSTOM_ATTRIB_VALUE", fcOption.getValue());
                dataObj.addRow(customAttribRow);
            }
            // Marker row recording that the value was modified in the UI
            if (isModification && objectIndexType.intValue() == FcExecuteActionConstants.userDataId && userModifiedInUI) {
                // fillFromBulkLayoutTable reads any row with value "-" as this marker rather than
                // as an option.
                Row customAttribRow = new Row(bulkLayoutTableName);
                customAttribRow.set("OBJECT_INDEX_ID", objectIndexId);
                customAttribRow.set("OBJECT_INDEX_TYPE", objectIndexType);
                customAttribRow.set("CUSTOM_ATTRIB_NAME", fcAttr.getAttribLdapName());
                customAttribRow.set("CUSTOM_ATTRIB_VALUE", "-");
                dataObj.addRow(customAttribRow);
            }
        }
    }
    
    @Override
    public boolean updateRow( FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // Looks up the stored field row by FIELD_ID. When it is found, every row of this
        // component's layout data table with its LAYOUT_FIELD_ID is deleted, and addRow writes the
        // current state afresh.
        Criteria cri = new Criteria( Column.getColumn( "FcLayoutFields", "FIELD_ID" ), fcLayoutField.getFieldId(), 0 );
        try {
            Row fieldsRow = dataObj.getRow( "FcLayoutFields", cri );
            if ( fieldsRow != null ) {
                cri = new Criteria( Column.getColumn( this.layoutDatatableName, "LAYOUT_FIELD_ID" ), (Long) fieldsRow.get( "LAYOUT_FIELD_ID" ), 0 );
                dataObj.deleteRows( this.layoutDatatableName, cri );
                addRow( fieldsRow, dataObj );
                return true;
            }
            // A missing field is recorded in errorHandler under the field id and false is
            // returned. An exception is printed and also yields false.
            JSONObject json = new JSONObject();
            json.put("SEVERITY", "FIELD_UNAVAILABILITY");
            json.put("MESSAGE", "FIELD_UNAVAILABILITY");
            errorHandler.put( fcLayoutField.getFieldId(), json );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
        // The flag is reset first so it ends true only when a "-" marker row is found.
        userModifiedInUI = false;
        // With no table name, an empty data object or no such table, the option list is left
        // unchanged and false is returned.
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()) {
            if (dataObj.containsTable(bulkLayoutTableName)) {
                Criteria criter = new Criteria(Column.getColumn(bulkLayoutTableName, "CUSTOM_ATTRIB_NAME"), fcAttr.getAttribLdapName(), 0);
                // Rows are matched on the attribute name alone, so every row for this attribute in
                // the data object feeds the list.
                Iterator it = dataObj.getRows(bulkLayoutTableName, criter);
                ArrayList <FcOption>  fcOptionList = new ArrayList<FcOption>();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    if (r != null) {
                        // A null value becomes an empty-string option.
                        String dnStr = r.get("CUSTOM_ATTRIB_VALUE") == null ? "" : (String) r.get("CUSTOM_ATTRIB_VALUE");
                        // A marker row counts as a value even when no real options follow, so a
                        // field cleared in the UI returns true with an empty list.
                        if (dnStr.equals("-")) {//UI Modified.
                            hasValue = true;
                            userModifiedInUI = true;
                            continue;
                        }
                        FcOption fcOption = new FcOption(dnStr, dnStr);
                        fcOptionList.add(fcOption);
                    }
                }
                // The list is replaced even when no rows matched, which leaves it empty.
                this.setFcOptionList(fcOptionList);
                if (fcOptionList.size() > 0) {
                    hasValue = true;
                }
            }
        }
        return hasValue;
    }
    
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        // Without a config, appendToAD stays false.
        setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, null);
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        boolean appendToAD = false;
        if (configProps != null) {
            // As in mergeADValues, the keys must hold Boolean values. Here nothing catches the
            // failed unboxing, so it propagates out of this method.
            boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
            if (overrideTemplateConfig) {
                appendToAD = (Boolean) configProps.get("appendValues");
            }
        }
        // Directory values arrive as a list of strings keyed by LDAP name. With none, nothing
        // changes and nothing is put into adDataContainer.
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        if (valueList != null) {
            ArrayList<FcOption> adList = new ArrayList<FcOption>();
            for (int i = 0; i < valueList.size(); i++) {
                String str = (String) valueList.get(i);
                FcOption fcOption = new FcOption(str, str);
                adList.add(fcOption);
            }
            // A clone of the field holding only the directory values is stored in adDataContainer
            // under the field id, keeping the directory state apart from the template's. The cast
            // expects the clone's component to be an FcMultiValue.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcMultiValue) adField.getIComponent()).setFcOptionList(adList);
            adDataContainer.put(adField.getFieldId(), adField);
            ArrayList<FcOption> adAndTemplateList = new ArrayList<FcOption>();
            // With appending on, the merged list starts with the directory values and then adds
            // each template value not yet present, comparing by value only. For example, directory
            // [x, y] and template [y, z] give [x, y, z].
            if (appendToAD) {
                adAndTemplateList = (ArrayList) adList.clone();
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
            // The template changes only when showADValue is set. An empty template takes the
            // directory list, a non-empty one takes the merged list when appending, and otherwise
            // it keeps its own values.
            if (showADValue) {
                if (fcOptionList.size() == 0) {
                    this.setFcOptionList(adList);
                } else if(appendToAD){
                    this.setFcOptionList(adAndTemplateList);
                }
            }
        }
    }
    
    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            // Without fieldValues nothing changes, and only the first element of fieldValues is
            // read.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // The previous list is set aside. The new list is the multiple input when the
                // input is marked multiple, and empty otherwise.
                ArrayList<FcOption> fcOptionListOld = fcOptionList;
                fcOptionList = new ArrayList<FcOption>();
                if (admpInput.getIsMultiple()) {
                    fcOptionList = admpInput.getMultipleInput();
                }
                // An appendValue pseudo-option with value true, in any case, turns appendValue on
                // and is not merged. Other options are appended to the old list when
                // List.contains, through FcOption's equals, does not already find them.
                for (FcOption temp : fcOptionList) {
                    if (temp.getLabel().equalsIgnoreCase("appendValue")) {
                        if (temp.getValue().equalsIgnoreCase("true")) {
                            this.setAppendValue(true);
                        }
                    } else {
                        if (!fcOptionListOld.contains(temp)) {
                            fcOptionListOld.add(temp);
                        }
                    }
                }
                // With appendValue on, whether set now or earlier, the result is the old options
                // plus the new ones. Otherwise the new input replaces the list. For example, old
                // [a] and new [b, appendValue=true] give [a, b].
                if (appendValue) {
                    fcOptionList = fcOptionListOld;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        // Wraps a new list of the same FcOption objects, pseudo-option included, in one
        // multiple-valued AdmpInput. The result has one element unless an exception occurs before
        // it is added, in which case it is empty.
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
            AdmpInput admpInput = new AdmpInput();
            ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
            admpInput.setIsMultiple(true);
            for (FcOption option : fcOptionList) {
                multipleInputList.add(option);
            }
            admpInput.setMultipleInput(multipleInputList);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }
    
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        try {
            // Only the first element of fieldValues is compared. Missing fieldValues, any other
            // matchCriteriaId or an exception yields false.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                ArrayList<FcOption> dbList = admpInput.getMultipleInput();
                // For MATCH_CRITERIA_IS the stored list and this list are compared by isEquals.
                if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                    if (isEquals(dbList, fcOptionList)) {
                        return true;
                    }
                    return false;
                } else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {
                    // For MATCH_CRITERIA_CONTAINS, every stored value other than the appendValue
                    // pseudo-option must equal some value here, ignoring case, and an empty stored
                    // list is satisfied. For example, stored [A, b] against [a, B, c] gives true,
                    // and against [a] gives false.
                    for (int i = 0; i < dbList.size(); i++) {
                        boolean isAvailable = false;
                        FcOption dbValueObj = dbList.get(i);
                        if (dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
                            continue;
                        }
                        String dbValue = dbValueObj.getValue();
                        for (int j = 0; j < fcOptionList.size(); j++) {
                            FcOption option = fcOptionList.get(j);
                            if (option.getValue().equalsIgnoreCase(dbValue)) {
                                isAvailable = true;
                                break;
                            }
                        }
                        if (!isAvailable) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        // An empty list shows the default no-value text instead.
        if (fcOptionList.size() == 0) {
            return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
        }
        String commaSeparatedValue = "";
        // Labels other than appendValue are HTML-escaped and joined with ", ", so labels a and b
        // give "a, b".
        for (int i = 0; i < fcOptionList.size(); i++) {
            FcOption fcOption = fcOptionList.get(i);
            if (!fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                if (i != 0) {
                    commaSeparatedValue += ", ";
                }
                commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
            }
        }
        return commaSeparatedValue;
    }
    
    @Override
    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        String commaSeparatedValue = "";
        if (fcOptionList.size() == 0) {
            return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
        }
        for (int i = 0; i < fcOptionList.size(); i++) {
            // Here the separator is added only once something has been written. Afterwards the
            // localized append-values caption and the appendValue flag follow an HTML line break.
            if (!(i == 0) && !(commaSeparatedValue.equalsIgnoreCase(""))) {
                commaSeparatedValue += ", ";
            }
            FcOption fcOption = fcOptionList.get(i);
            if (!fcOption.getLabel().equalsIgnoreCase("appendValue")) {
                commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
            }
        }
        commaSeparatedValue += ("<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+appendValue);
        return commaSeparatedValue;
    }
    
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        // With canAddHelpTxt, a second localized sentence follows after three spaces.
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
        if (canAddHelpTxt)
        {
            returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        return returnValue;
    }
    
    @Override
    public Criteria getCriteria(Column column, int matchCriteriaId,AdventNetResourceBundle rb) {
        Criteria criteria = null;
        // Only ids 8 and 51 build a criteria, and both build the same OR of one Criteria per
        // option value using comparator 2. An empty list or any other id returns null.
        if (matchCriteriaId == 8 || matchCriteriaId == 51) {
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                if (i == 0) {
                    criteria = new Criteria(column, option.getValue(), 2);
                } else {
                    criteria = criteria.or(new Criteria(column, option.getValue(), 2));
                }
            }
        }
        return criteria;
    }
    
    @Override
    public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList,AdventNetResourceBundle rb) {
        String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
        String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
        String ldapQuery = "";
        // For id 8, each non-empty value is passed through StrUtil.ldapEscape, becomes a substring
        // filter, and is OR-ed around what was already built. For example, mail with a and b gives
        // (|(mail=*a*)(mail=*b*)), and an empty list gives (mail=**).
        if (matchCriteriaId == 8) {
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                String value = option.getValue();
                if (value != null && !value.equalsIgnoreCase("")) {
                    value = StrUtil.ldapEscape(value);
                    if (i == 0) {
                        ldapQuery = "(" + ldapName + "=*" + value + "*)";
                    } else {
                        ldapQuery = "(|" + ldapQuery + "(" + ldapName + "=*" + value + "*))";
                    }
                }
            }
            if (fcOptionList.size() == 0) {
                ldapQuery = "(" + ldapName + "=**)";
            }
        }
        // For id 51, each value becomes a negated substring filter AND-ed around the earlier ones,
        // so a and b give (&(!(mail=*a*))(!(mail=*b*))). An empty list leaves the query empty.
        if (matchCriteriaId == 51) {
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                String value = option.getValue();
                if (value != null && !value.equalsIgnoreCase("")) {
                    value = StrUtil.ldapEscape(value);
                    if (i == 0) {
                        ldapQuery = "(!(" + ldapName + "=*" + value + "*))";
                    } else {
                        ldapQuery = "(&" + ldapQuery + "(!(" + ldapName + "=*" + value + "*)))";
                    }
                }
            }
        }
        // Any id other than 8 or 51 returns an empty string.
        return ldapQuery;
    }
    
    @Override
    public boolean hasEmptyValue() {
        // Empty means no options at all; a list holding only the appendValue pseudo-option counts
        // as non-empty.
        if(fcOptionList.size() == 0){
            return true;
        }
        return false;
    }
    
    @Override
    public JSONObject serializeToJSONObject() {
        // Adds appendValue and userModifiedInUI to the inherited serialization so the JSON init
        // overloads can restore both.
        JSONObject serializedJSONObject = super.serializeToJSONObject();
        try{
            serializedJSONObject.put("appendValue", this.getAppendValue());
            serializedJSONObject.put("userModifiedInUI", userModifiedInUI);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return serializedJSONObject;
    }
    /**
     * Builds the rule field-value JSON from a CSV cell: one selected option per value with equal
     * value and label, then an appendValue pseudo-option. That option's value is the boolean
     * parsed from supportedProps, which is false when absent or not "true". isMultiple is the
     * string "true", and value and name are empty strings.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception{
        JSONObject fieldValuesObj = new JSONObject();
        JSONArray multipleInput = new JSONArray();
        boolean appendValue = Boolean.parseBoolean((String) supportedProps.get("appendValue"));
        ArrayList values = FcLayoutUtil.getMultiValueListFromCSV( inputValue.trim() );
            for(int i =0; i<values.size(); i++){
                JSONObject multipleInputobj = new JSONObject();
                multipleInputobj.put("value",values.get(i));
                multipleInputobj.put("label",values.get(i));
                multipleInputobj.put("isSelected","true");
                multipleInput.put(multipleInputobj);
            }
            JSONObject multipleInputobj = new JSONObject();
            multipleInputobj.put("value",appendValue);
            multipleInputobj.put("label","appendValue");
            multipleInputobj.put("isSelected","false");
            multipleInput.put(multipleInputobj);
            fieldValuesObj.put("multipleInput",multipleInput);
            fieldValuesObj.put("isMultiple","true");
            fieldValuesObj.put("value","");
            fieldValuesObj.put("name","");
        return fieldValuesObj;
    }

    /**
     * Turns rule field values back into export properties. It reads the multipleInput of the first
     * field value, pulls out an appendValue pseudo-option whose value is true, and joins the
     * remaining values with semicolons.
     */
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
        String val = "";
        String appendValue = "false";
        for (Object multiInp : multipleInput) {
            JSONObject multipleInputJson = (JSONObject) multiInp;
            // appendValue stays "false" unless an entry labelled appendValue has the value true in
            // any case, and then its value is stored as written.
            if (((String) multipleInputJson.get("label")).equals("appendValue") && String.valueOf(multipleInputJson.get("value")).equalsIgnoreCase("true")) {
                appendValue = String.valueOf(multipleInputJson.get("value"));
                continue;
            }
            val += String.valueOf(multipleInputJson.get("value"));
            val += ";";
        }
        // Values are joined with ";" and the trailing separator is removed, for example [a, b]
        // gives "a;b".
        if(val.length()>0){
            val = val.substring(0, val.length() - 1);
        } 
        // Both keys are always set, and value is empty when no other entries exist.
        fieldProp.put("appendValue", appendValue);
        fieldProp.put("value", val);
        return fieldProp;

    }
}
