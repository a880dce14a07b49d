/*
 * Extends the single-value component to represent an AD group scope held as "global",
 * "domainLocal" or "universal", plus a disableValue that marks which choices are disabled. Values
 * arrive from the layout table row keyed by LAYOUT_FIELD_ID, from a component JSON object, from an
 * AD groupType number, from CSV columns or from a bulk layout table. They leave as layout rows,
 * bulk rows, JSON, and a groupType bit flag set on the field's first FcAttributes. The init
 * overloads choose the source: an empty JSON object means read persistence, while a non-empty one
 * is used instead of the database.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instances of this class represents a Group Scope component for form creation layout.
 *
 */
public class FcGroupScope extends FcGroupProperties {

    /**
     * Holds "all" or a scope name chosen by setValuesFromAD; it is serialized next to value but
     * never written to the layout table.
     */
    private String disableValue = "";

    /**
     * A default constructor to create a instance of FcGroupScope.
     */

    public FcGroupScope() {
        super();
    }

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // Passing an empty JSON object forces the database lookup path in the two-argument init.
        this.init(fcLayoutField, new JSONObject());        
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try
        {
            this.setValue(fcComponentJsonObject.getString("value"));
            // Both keys must be present; getString throws on a missing key, and because setValue
            // has already run, a missing disableValue leaves the new value set but disableValue
            // unchanged.
            this.disableValue = fcComponentJsonObject.getString("disableValue");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
        public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
            super.init(fcLayoutField);
            if(fcComponentJsonObject.length() == 0)
            {
                Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Object)fcLayoutField.getLayoutFieldId(),0);
                try
                {
                    DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
                    if(!dataObject.isEmpty())
                    {
                        // Only the first matching row is used; with no row the value stays at its
                        // previous content.
                        Row r = dataObject.getFirstRow(this.layoutDatatableName);
                        this.setValue((String)r.get("VALUE"));
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A non-empty JSON object is used instead of the database, which is then not
                // queried.
                this.init(fcComponentJsonObject);
            }
    }

    @Override
    public void init(DataObject dataObject,FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Without a preloaded DataObject, this delegates to the overload that queries persistence
        // itself.
        if (dataObject == null) {
            init(fcLayoutField, fcComponentJsonObject);
            return;
        }
        super.init(fcLayoutField);
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Object) fcLayoutField.getLayoutFieldId(), 0);
            try {
                // Searches the supplied DataObject rather than the database; a null row leaves the
                // value untouched.
                Row r = dataObject.getRow(this.layoutDatatableName, cri);
                    if (r != null) {
                        this.setValue((String) r.get("VALUE"));
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.init(fcComponentJsonObject);
        }
    }

    @Override
    public JSONObject serializeToJSONObject(){
        JSONObject fcGroupScopeJsonObject = new JSONObject();
        try
        {
            fcGroupScopeJsonObject.put("value", this.getValue());
            fcGroupScopeJsonObject.put("disableValue", this.disableValue);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return fcGroupScopeJsonObject;
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj)throws DataAccessException {

        // An empty value writes no row, so a later init from the table finds nothing and keeps the
        // empty default.
        if(!this.getValue().equalsIgnoreCase("")){
            Row r = new Row(this.layoutDatatableName);
            r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
            r.set("VALUE", this.getValue());
            dataObj.addRow(r);
        }

    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {

        boolean returnValue = false;

        // Assumes the other field's component is also an FcGroupScope; any other type throws
        // ClassCastException.
        FcGroupScope toClientC = (FcGroupScope) toClientField.getIComponent();
        String fromClientValue = this.getValue();
        String toClientValue = toClientC.getValue();
        // Reports a change only when the values differ and the client value is non-empty. For
        // example, client "global" against "universal" gives true, while client "" against
        // "universal" gives false.
        if(!(fromClientValue.equals(toClientValue))) {
            if(!fromClientValue.isEmpty()) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {

        Long componentId = userDataField.getComponentId();
        String userValue = "";

        // 64 identifies the group scope component
        if (componentId.intValue() == 64) {
            FcGroupScope userC = (FcGroupScope) userDataField.getIComponent();
            userValue = userC.getValue();

            logg.log(Level.INFO, " Apply Template User field update over the template value "+userValue);

            // Other component ids leave the template value as it was; for id 64 the user value
            // replaces it even when empty.
            this.setValue(userValue);

        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) {
        this.setAttributesToAD(fcLayoutField, isModification, null);
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps)
    {
        /*
         * BIT1 - Value === Global   Group Scope
         * BIT2 - Value === DomainLocal  Group Scope
         * BIT3 - Value === Universal  Group Scope
         */
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute is used, so the field must carry at least one.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        fcAttribute.getAttribValue();

        // Exactly one bit is set per scope: "global" gives 2, "domainLocal" gives 4 and
        // "universal" gives 8. Any other string, including "", writes 0; matching is
        // case-sensitive, so "Global" also gives 0.
        int flag = 0;
        if(this.getValue().equals("global")){
            flag |= 0x02;
        }else if(this.getValue().equals("domainLocal")){
            flag |= 0x04;
        }else if(this.getValue().equals("universal")){
            flag |= 0x08;
        }

        fcAttribute.setAttributeValue(flag);
        
       if(configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();

            // When configProps is given, it must hold both lists; a missing entry yields null and
            // the contains calls below throw.
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

            if(csvLdapNames.contains(ldapName)){
                //If attribute in CSV not checked in GUI component Mapping window then not overwrite the attribute in AD.
                if(!selectedLdapNames.contains(ldapName)) {
                    //Make sure attribute is not sent to AD.
                    dontUpdateAttributeInAD(fcAttribute);
                }
            }
        }

    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer, Properties valuesList,Properties prop, boolean showADValue) {
        /*
         * BIT0 - Value === All scopes disabled
         * BIT1 - Value === Global   Group Scope
         * BIT2 - Value === DomainLocal  Group Scope
         * BIT3 - Value === Universal  Group Scope
         */
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        ArrayList valueList = null;
        String tempValue = null;
        valueList = (ArrayList) valuesList.get(ldapName);
        if(valueList != null ){
            // Parses the first AD value for this attribute's LDAP name. Bit 0x02 wins over 0x04,
            // and anything with neither bit counts as universal. For example, "4" gives
            // domainLocal with disableValue "global", while "8" gives universal and leaves
            // disableValue as it was.
            Long groupType = Long.parseLong((String)valueList.get(0));
            if((groupType & 0x02) == 0x02){
                tempValue = "global"; 
                this.setDisableValue("domainLocal");
            }else if((groupType & 0x04) == 0x04){
                tempValue = "domainLocal";
                this.setDisableValue("global");
            } else {
                tempValue = "universal"; 
            }
            // Bit 0x01 overrides any disable value chosen above with "all"; for example, "3" gives
            // global with disableValue "all".
            if((groupType & 0x01) == 0x01){
                this.disableValue = "all";
            }

            // The AD value goes into a clone stored in adDataContainer under the field id. This
            // component itself takes the AD value only when showADValue is true and its own value
            // is still empty.
            FcLayoutField adField = fcLayoutField.clone();

            FcGroupScope groupScope = (FcGroupScope)adField.getIComponent();
            groupScope.setValue(tempValue);

            adDataContainer.put(adField.getFieldId(), adField);

            if(showADValue && this.hasEmptyValue() ) {
                this.setValue(tempValue);
            }
        }
    }

    @Override
    public boolean hasEmptyValue(){            
        // A null value returns false; only the empty string counts as empty.
        if(this.getValue() != null){
            if(this.getValue().equals("")){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

        boolean isFilled=false;        

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        // Headers match case-insensitively and every matching column is processed, so with
        // duplicate columns the last one wins and the header is added to filledheaders once per
        // match.
        for(int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            //Attribute must exist in FormDesigner 
            if (ldapName.equalsIgnoreCase(headerLdapName)) {                  
                Long groupType = 0L;
                String tempValue = "universal"; // Default Universal group
                String value =  valueVector.get(i).toString().trim();
                try{
                    // The cell must be a number. A text cell such as "global" fails to parse and
                    // becomes universal, while "2" becomes global and "4" becomes domainLocal.
                    groupType = Long.parseLong(value);
                    if((groupType & 0x02) == 0x02){
                        tempValue = "global"; 
                    }else if((groupType & 0x04) == 0x04){
                        tempValue = "domainLocal";
                    } else {
                        tempValue = "universal"; 
                    }
                } catch(NumberFormatException e){
                    logg.log(Level.INFO,"Invalid Value in groupScope :: procceding with universal");
                }
                this.setValue(tempValue);

                filledheaders.add(headerLdapName);
                isFilled=true;
            }
        }//Loop end for all headers
        return isFilled;

    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType,Long templateCategoryId)throws DataAccessException {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // Custom fields are written through addCustomAttribRow even when empty; standard fields
        // need a non-empty value and a non-blank bulk table name.
        if(fcLayoutField.getIsCustomField()) {
            FcLayoutUtil.addCustomAttribRow(dataObj,templateCategoryId,fcAttr.getAttribLdapName(),this.getValue(),objectIndexId,objectIndexType);
        }else if(!this.hasEmptyValue()){
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                // Reuses the row already present for this object index if there is one, otherwise
                // adds a new one, and then writes the attribute column.
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
                if(row == null) {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }
                row.set(fcAttr.getAttribColumnName(),this.getValue());
                dataObj.updateRow(row);
            }
        }
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,Long templateCategoryId, Properties prop) throws DataAccessException {

        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
            if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
                // Only the first row is read. A null column sets value to "" and returns false, so
                // the result reports whether the column held data, not whether value changed.
                Row row = dataObj.getFirstRow(bulkLayoutTableName);
                if(row != null) {
                    if(row.get(fcAttr.getAttribColumnName()) != null){
                        hasValue = true;
                    }
                    this.setValue(row.get(fcAttr.getAttribColumnName()) == null ?"":(String)row.get(fcAttr.getAttribColumnName()));
                }
            }
        }
        return hasValue;
    }

    public void setDisableValue(String disableValue) {
        this.disableValue = disableValue;
    }

    public String getDisableValue() {
        return this.disableValue;
    }

    /**
     * Builds a single-value fieldValues entry for a rule imported from CSV; supportedProps must
     * contain "lineNo" as an Integer, since it is unboxed to int, and "rb" as the resource bundle.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception{

        JSONObject fieldValuesObj = new JSONObject();
        // Values are matched case-insensitively and stored in the internal spelling.
        // "DomainLocal" is stored as "domainLocal", which setAttributesToAD matches.
        ArrayList<String> groupScope = new ArrayList<>(Arrays.asList("universal", "global", "domainlocal"));
        int lineNo = (int)supportedProps.get("lineNo");
        AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
        // Input such as "local" throws before anything is written, with the localized message
        // formatted with the CSV line number; "GLOBAL" passes and is stored as "global".
        if(!groupScope.contains(inputValue.toLowerCase())) {
            throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.incorrect_grptype"), lineNo));
        }
        // The entry carries isMultiple "false", an empty name and an empty multipleInput array
        // alongside the normalized value.
        fieldValuesObj.put("isMultiple", "false");
        String lowerValue = inputValue.toLowerCase();
        fieldValuesObj.put("value", lowerValue.equals("domainlocal") ? "domainLocal" : lowerValue);
        fieldValuesObj.put("name", "");
        fieldValuesObj.put("multipleInput", new JSONArray());

        return fieldValuesObj;
    }
}
