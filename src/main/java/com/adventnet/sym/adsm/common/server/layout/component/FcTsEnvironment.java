/*
 * Holds one layout field's terminal-session environment settings: an enabled flag, a program file
 * name and a start-in path, plus a flag marking that "disabled" was set on purpose rather than
 * left at its default. The component is filled from one of several sources: its layout table row
 * or a JSON object in init, a CSV row, a bulk layout table row, or directory values in
 * setValuesFromAD. It writes them back to its layout table, a bulk table, JSON, display text, or
 * the field's three FcAttributes. Each attribute-based method reads the field's attribute list by
 * position: index 0 is the enabled flag, 1 the program file, 2 the working directory. Wherever the
 * flag is written as a string it is inverted, so enabled becomes "0" and disabled "1".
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
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcTsEnvironment extends Component {


    /**
     * Defaults to false, so a component that is never loaded counts as disabled and hasEmptyValue
     * reports it as empty.
     */
    private boolean isEnabled = false;
    private String programFileName = "";
    private String startInPath = "";
    /**
     * True only when something explicitly marked the component as disabled: a CSV flag value other
     * than "true" or "0", a JSON value, or isUserChangedValue. It is not stored by addRow or
     * updateRow, so a reload from the table sets it back to false.
     */
    private boolean defaultValueUserInput = false;

    public void init(FcLayoutField fcLayoutField) {
        // Delegates with an empty JSON object, which makes the two-argument init load from the
        // layout table.
        this.init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // An empty JSON object means there is no client data, so values are read from the
        // persisted row keyed by this field's layout field ID. defaultValueUserInput keeps its
        // false default on this path.
        if(fcComponentJsonObject.length()==0){

            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                    fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                
                // With no matching row, the fields keep their defaults: disabled, with empty
                // strings.
                if(!dataObject.isEmpty()){
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    this.isEnabled = (Boolean) r.get("INHERIT_INITIAL_PROGRAM");
                    this.programFileName = (String) r.get("INITIAL_PROGRAM");
                    this.startInPath = (String) r.get("WORKING_DIRECTORY");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        else{
            // isEnabled and programFileName are required keys, and defaultValueUserInput is
            // optional. If a required key is missing, the exception stops the remaining
            // assignments, but values already set are kept.
            try {
                isEnabled = fcComponentJsonObject.getBoolean("isEnabled");
                programFileName = fcComponentJsonObject.getString("programFileName");
                // Read with get(...).toString(), so a non-string JSON value is still accepted as
                // text.
                startInPath = fcComponentJsonObject.get("startInPath").toString();
                if (fcComponentJsonObject.has("defaultValueUserInput")) {
                    defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the same four keys that init reads, so the output can be passed back into init(field,
     * json) to rebuild an equal component.
     */
    public JSONObject serializeToJSONObject() {
        JSONObject fcTsEnvironmentObject = new JSONObject();
        try {
            fcTsEnvironmentObject.put("isEnabled", this.isEnabled);
            fcTsEnvironmentObject.put("programFileName",this.programFileName);
            fcTsEnvironmentObject.put("startInPath",this.startInPath);
            fcTsEnvironmentObject.put("defaultValueUserInput",this.defaultValueUserInput);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcTsEnvironmentObject;
    }

    /**
     * Only the three persisted columns are written; the caller's DataObject owns the new row and
     * must commit it.
     */
    public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException {
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("INHERIT_INITIAL_PROGRAM", this.isEnabled);
        r.set("INITIAL_PROGRAM", this.programFileName);
        r.set("WORKING_DIRECTORY", this.startInPath);
        dataObj.addRow(r);

    }

    /**
     * Finds the layout-fields row by field ID, then this component's row through that row's
     * LAYOUT_FIELD_ID, and overwrites the three columns in memory. It returns true only when both
     * rows exist.
     */
    public boolean updateRow( FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),
                fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
            // A missing field row is the only failure that adds an entry to errorHandler, keyed by
            // field ID. A missing component row returns false without one.
            if(fieldsRow ==null){
                   JSONObject json = new JSONObject();
                   json.put("SEVERITY","FIELD_UNAVAILABILITY");
                   json.put("MESSAGE","FIELD_UNAVAILABILITY");
                   errorHandler.put(fcLayoutField.getFieldId(),json);
                return false;
            }
            else {
                cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                        (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
                Row r = dataObj.getRow(layoutDatatableName,cri);
                if(r == null){
                    return false;
                }
                else {
                    r.set("INHERIT_INITIAL_PROGRAM", this.isEnabled);
                    r.set("INITIAL_PROGRAM", this.programFileName);
                    r.set("WORKING_DIRECTORY", this.startInPath);
                    dataObj.updateRow(r);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
    /**
     * Returns true if any of the three values differs from the client's copy. As a side effect,
     * when the client has the component enabled and this copy does not, it marks this copy's
     * disabled state as explicit user input.
     */
    public boolean isUserChangedValue(FcLayoutField toClientField)
    {
        boolean returnValue = false;
        FcTsEnvironment toClientC = (FcTsEnvironment) toClientField.getIComponent();


        if(( toClientC.getIsEnabled() != this.getIsEnabled() )
                || !toClientC.getProgramFileName().equals(this.getProgramFileName())
                || !toClientC.getStartInPath().equals(this.getStartInPath())
                )
        {
            returnValue = true;
        }
        if(toClientC.getIsEnabled() && !this.getIsEnabled()){
            defaultValueUserInput = true;
        }
        return returnValue;
    }

    /**
     * Copies the user field's three values over the template's values, but only when the user
     * field's component ID is 41. defaultValueUserInput is not copied.
     */
    public void applyTemplate(FcLayoutField userDataField){

            Long componentId = userDataField.getComponentId();
            if(componentId.intValue() == 41) {
                FcTsEnvironment userC = (FcTsEnvironment) userDataField.getIComponent();
                this.setIsEnabled(userC.getIsEnabled());
                this.setProgramFileName(userC.getProgramFileName());
                this.setStartInPath(userC.getStartInPath());
                logg.log(Level.INFO, " Apply Template User field update over the template value " + this.getIsEnabled()  + this.getProgramFileName() + this.getStartInPath());
            }

    }

    /**
     * "Empty" means disabled and never explicitly set. For example, a CSV flag of "1" gives
     * isEnabled false and defaultValueUserInput true, so the result is false and the disabled
     * state is still written out.
     */
    public boolean hasEmptyValue(){
        if(this.getIsEnabled()==false && this.defaultValueUserInput==false)
            return true;
        else
            return false;
    }


   /**
    * Passes null config properties, which skips the CSV/selection check below.
    */
   public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification){
       setAttributesToAD(fcLayoutField , isModification , null);
   }

    public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps){
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

        FcAttributes profilePathSpecifiedAttr = fcAttributesList.get(0);
        FcAttributes profilePathAttr = fcAttributesList.get(1);
        FcAttributes WorkingDirAttr = fcAttributesList.get(2);

        // A new object (not a modification) with no value gets null on all three attributes, so
        // nothing is written for them.
        if( !isModification && hasEmptyValue() ) {
            profilePathSpecifiedAttr.setAttributeValue(null);
            profilePathAttr.setAttributeValue(null);
            WorkingDirAttr.setAttributeValue(null);
        }
        else{
            // A value of 1 for bulk modification also nulls all three attributes, even when this
            // component holds values.
            if(fcLayoutField.getIsEnabledForBulkModification() == 1){
                profilePathSpecifiedAttr.setAttributeValue(null);
                profilePathAttr.setAttributeValue(null);
                WorkingDirAttr.setAttributeValue(null);
            }
            else {
                profilePathSpecifiedAttr.setAttributeValue((getIsEnabled()) ? "0" : "1");
                profilePathAttr.setAttributeValue(this.getProgramFileName());
                WorkingDirAttr.setAttributeValue(this.getStartInPath());
            }
        }
        // If any of the three LDAP names came from the CSV, but not all three are among the
        // selected names, all three attributes are excluded from the update together. This keeps a
        // partly supplied set from being written. For example, a CSV with only the program file
        // column and nothing selected takes this branch.
        if(configProps != null) {
            String ldapName1 = profilePathSpecifiedAttr.getAttribLdapName();
            String ldapName2 = profilePathAttr.getAttribLdapName();
            String ldapName3 = WorkingDirAttr.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames" );
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames" );
            if (( csvLdapNames.contains(ldapName1) || csvLdapNames.contains(ldapName2) || csvLdapNames.contains(ldapName3))
                    && !(selectedLdapNames.contains(ldapName1) &&
                         selectedLdapNames.contains(ldapName2) &&
                         selectedLdapNames.contains(ldapName3) )){
                dontUpdateAttributeInAD(profilePathSpecifiedAttr);
                dontUpdateAttributeInAD(profilePathAttr);
                dontUpdateAttributeInAD(WorkingDirAttr);
            }
        }

    }

/**
 * Like setAttributesToAD, but decides only on hasEmptyValue, with no check for modification or
 * bulk mode.
 */
public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes profilePathSpecifiedAttr = fcAttributesList.get(0);
        FcAttributes profilePathAttr = fcAttributesList.get(1);
        FcAttributes WorkingDirAttr = fcAttributesList.get(2);

        if(!this.hasEmptyValue()){
            // Only reached when hasEmptyValue() is false. The flag uses the same inverted form as
            // the AD attribute, so a component disabled by explicit user input writes "1".
            profilePathSpecifiedAttr.setAttributeValue((getIsEnabled()) ? "0" : "1");
            profilePathAttr.setAttributeValue(this.getProgramFileName());
            WorkingDirAttr.setAttributeValue(this.getStartInPath());
        }
        else{

            profilePathSpecifiedAttr.setAttributeValue(null);
            profilePathAttr.setAttributeValue(null);
            WorkingDirAttr.setAttributeValue(null);
        }
    }

/**
 * Matches each CSV header to the three attributes' LDAP names, ignoring case, and takes the value
 * at the same index in valueVector. Headers that match nothing are skipped.
 */
public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

        boolean isFilled = false;

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes isEnabledAttr = fcAttributesList.get(0);
        FcAttributes progFileNameAttr = fcAttributesList.get(1);
        FcAttributes startInAttr = fcAttributesList.get(2);

    for(int i =0;i<headerVector.size();i++){
        String headerLdapName = headerVector.get(i).toString();

        if(isEnabledAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
            String value = valueVector.get(i).toString();
            // Accepts both the inverted directory form ("0") and "true" as enabled. Any other
            // value, including "false", "1" or an empty string, counts as an explicit disable.
            if(value.equalsIgnoreCase("true") || value.equals("0")){
                this.isEnabled = true;
            }
            else {
                this.isEnabled = false;
                this.defaultValueUserInput = true;
            }
            isFilled = true;
        }
        else if(progFileNameAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
            this.programFileName = valueVector.get(i).toString();
            isFilled = true;
        }
        else if(startInAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
            this.startInPath = valueVector.get(i).toString();
            isFilled = true;
        }
    }
        // Once any one of the three columns is found, all three LDAP names are reported as filled,
        // so callers treat the set as a unit.
        if(isFilled){
            filledheaders.add(isEnabledAttr.getAttribLdapName());
            filledheaders.add(progFileNameAttr.getAttribLdapName());
            filledheaders.add(startInAttr.getAttribLdapName());
        }
    return isFilled;
}

    /**
     * Skips custom fields and components with no value. Otherwise it reuses the bulk row for this
     * object index ID and type, or creates and adds one, then writes the three columns.
     */
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes isEnabledAttr = fcAttributesList.get(0);
        FcAttributes progFileNameAttr = fcAttributesList.get(1);
        FcAttributes startInAttr = fcAttributesList.get(2);
        if (!fcLayoutField.getIsCustomField() && !this.hasEmptyValue()) {
            // The table name comes from the flag attribute only; the other two columns are assumed
            // to be in the same table.
            String bulkLayoutTableName = isEnabledAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                if (row == null) {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }

                // Stored inverted: enabled gives "0" and disabled gives "1", matching the
                // directory flag.
                row.set(isEnabledAttr.getAttribColumnName(), this.getIsEnabled() == true ? "0" : "1");
                row.set(progFileNameAttr.getAttribColumnName(), this.programFileName);
                row.set(startInAttr.getAttribColumnName(), this.startInPath);
                dataObj.updateRow(row);
            }
        }
    }

    /**
     * Loads values from the first row of the bulk layout table in dataObj. It returns true when at
     * least one of the three columns is non-null in that row.
     */
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,Long templateCategoryId,Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes isEnabledAttr = fcAttributesList.get(0);
        FcAttributes progFileNameAttr = fcAttributesList.get(1);
        FcAttributes startInAttr = fcAttributesList.get(2);

            String bulkLayoutTableName = isEnabledAttr.getBulkLayoutTableName();
            if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")) {
                if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
                    Row row = dataObj.getFirstRow(bulkLayoutTableName);
                    if(row !=null){

                    // A null flag column reads as disabled, and null text columns read as empty
                    // strings. defaultValueUserInput is not set here, so a disabled result still
                    // counts as empty.
                    if(row.get(isEnabledAttr.getAttribColumnName())==null)
                    {
                        this.isEnabled = false;
                    }
                    else {
                        String value = (String) row.get(isEnabledAttr.getAttribColumnName());
                        // Only the string "0" means enabled; any other stored value means
                        // disabled.
                        this.isEnabled = value.equals("0") ? true : false;
                    }
                    this.programFileName  = row.get(progFileNameAttr.getAttribColumnName())==null?"":((String) row.get(progFileNameAttr.getAttribColumnName()));
                    this.startInPath  = row.get(startInAttr.getAttribColumnName())==null?"":((String) row.get(startInAttr.getAttribColumnName()));
                    if(row.get(isEnabledAttr.getAttribColumnName())!=null || row.get(progFileNameAttr.getAttribColumnName())!=null || row.get(startInAttr.getAttribColumnName())!=null){
                        hasValue = true;
                    }
                }
                }
            }


        return hasValue;
    }

    /**
     * Builds an AD-side copy of the field when the directory holds a usable environment, and can
     * also show those values in place of the template's.
     */
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes isEnabledAttr = fcAttributesList.get(0);
        FcAttributes progFileNameAttr = fcAttributesList.get(1);
        FcAttributes startInAttr = fcAttributesList.get(2);

        String ldapName_isEnabled = isEnabledAttr.getAttribLdapName();
        String ldapName_progFileName = progFileNameAttr.getAttribLdapName();
        String ldapName_startin = startInAttr.getAttribLdapName();

        // Captures the template's flag before any overwrite, so the later decision uses the
        // template state and not the directory state.
        boolean template_enabled = this.isEnabled;
        String template_ProgFile = this.programFileName;
        String template_startin = this.startInPath;

        String enabled_str = (String) valuesList.get(ldapName_isEnabled);
        String progFile_str = (String) valuesList.get(ldapName_progFileName);
        String startin_str = (String) valuesList.get(ldapName_startin);

        boolean enabled_value;
        boolean adValueAvailable = false;

            // Directory values count as available only when both the program file and the working
            // directory are non-empty. A flag alone is not enough.
            if((progFile_str != null && !progFile_str.isEmpty()) && (startin_str != null && !startin_str.isEmpty())){
                adValueAvailable = true;
            }

            // Acts only when the directory flag is "0" (enabled) and both strings are present;
            // otherwise neither adDataContainer nor this component changes.
            if(enabled_str!=null && enabled_str.equals("0") && adValueAvailable){
                // The clone gets the directory values and is stored in adDataContainer under the
                // field ID, so this template's values stay separate.
                FcLayoutField adField = fcLayoutField.clone();
                enabled_value = true;
                ((FcTsEnvironment) adField.getIComponent()).setIsEnabled(enabled_value);
                if(progFile_str!=null)
                    ((FcTsEnvironment) adField.getIComponent()).setProgramFileName(progFile_str);
                if(startin_str!=null)
                    ((FcTsEnvironment)adField.getIComponent()).setStartInPath(startin_str);

                adDataContainer.put(adField.getFieldId(),adField);

                // The directory values replace the template's only when showADValue is set and the
                // template itself is disabled. An enabled template keeps its own values.
                if(showADValue && !template_enabled){
                    this.setIsEnabled(enabled_value);
                    if (progFile_str != null) {
                        this.setProgramFileName(progFile_str);
                    }
                    if (startin_str != null) {
                        this.setStartInPath(startin_str);
                    }
                }
            }


    }

    /**
     * Does nothing; this component reads no values from a management rule.
     */
    public void fillMgmtRuleValue(JSONObject valueObj) {
    }

    /**
     * Returns a new empty list on each call, so the component supplies no inputs.
     */
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList=new ArrayList<>();
        return admpInputList;
    }

    /**
     * Always returns false for any criterion.
     */
    public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId) {
        return false;
    }

    /**
     * A disabled component shows the default "no program" text. Otherwise it shows two labeled
     * lines with HTML-escaped values, using "-" for an empty value. For example, program "a.exe"
     * with an empty path gives "<program label> : a.exe <br><start-in label> : - ".
     */
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        if (!isEnabled)
            return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
        String returnValue="";
        if (!programFileName.equals("")){
            returnValue=rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_pgm_file_name")+" : "+ EscapeUtil.escSplCharsAsHTML(programFileName)+" <br>";
        }
        else
            returnValue=rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_pgm_file_name")+" : "+ "-"+" <br>";
        if (!startInPath.equals("")){
            returnValue+=rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_start_in")+" : "+EscapeUtil.escSplCharsAsHTML(startInPath);
        }
        else
            returnValue+=rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_start_in")+" : "+ "- ";
        return returnValue;
    }

    /**
     * Appends the help text, separated by three spaces, only when canAddHelpTxt is true.
     */
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnValue=rb.getString("admp.mgmt.fc_layout.component_text.no_program_files_specified");
            if (canAddHelpTxt)
                returnValue=returnValue+"   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
            return returnValue;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setProgramFileName(String programFileName) {
        this.programFileName = programFileName;
    }

    public void setStartInPath(String startInPath) {
        this.startInPath = startInPath;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public String getProgramFileName() {
        return programFileName;
    }

    public String getStartInPath() {
        return startInPath;
    }
}
