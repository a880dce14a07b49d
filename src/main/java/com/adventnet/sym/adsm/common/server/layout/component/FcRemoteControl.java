/*
 * Holds the remote-control settings of one layout field as three flags (enabled, permission
 * required, view-only rather than interactive), plus a marker for a default that was chosen on
 * purpose. It moves these settings between the component's database table, a JSON form, CSV
 * columns, bulk-layout tables and a directory attribute. The CSV, bulk-table and directory paths
 * use the single number from getShadowSettings, and each reader decodes it with the same mapping,
 * where any number outside 0 to 3 means no permission with view-only. The flag combination for 1
 * is the default, and hasEmptyValue treats it as empty unless defaultValueUserInput is set. That
 * check decides whether a blank or the number is written out. init fills the flags from the
 * field's database row or, when given non-empty JSON, from the keys serializeToJSONObject writes.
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

public class FcRemoteControl extends Component
{
    /**
     * Together with the next two fields, these starting values give encoding 1, the default that
     * hasEmptyValue reports as empty.
     */
    private boolean remoteEnable=true;
    private boolean requirePermission=true;
    private boolean viewUserSession=false;
    /**
     * Set when value 1 was chosen on purpose rather than left at its default, so hasEmptyValue
     * returns false and the value is still written out. addRow and the database branch of init
     * neither store nor read it, so it stays false after a database load.
     */
    private boolean defaultValueUserInput=false;
    
    /**
     * Passing an empty JSON object selects the database branch of the two-argument init.
     */
    public void init(FcLayoutField fcLayoutField) {
        this.init(fcLayoutField,new JSONObject());
    }

    public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);   
        //Initializing from DB.
        if (fcComponentJsonObject.length()==0 ) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    remoteEnable = (Boolean)r.get("REMOTE_ENABLE");
                    requirePermission = (Boolean)r.get("REQUIRE_PERMISSION");
                    viewUserSession = (Boolean)r.get("VIEW_USER_SESSION");
                }
            }
            catch (Exception e) {
                // A lookup failure, or a null flag column that fails the Boolean unboxing, is only
                // printed; flags assigned before the failure keep their new values.
                e.printStackTrace();
            }
        }
        else {
            try {
                // getBoolean throws when a key is missing or not a boolean, so a missing
                // remoteEnable also skips the later keys and they keep their current values; only
                // defaultValueUserInput is optional.
                remoteEnable = fcComponentJsonObject.getBoolean("remoteEnable");
                requirePermission = fcComponentJsonObject.getBoolean("requirePermission");
                viewUserSession = fcComponentJsonObject.getBoolean("viewUserSession");
                if(fcComponentJsonObject.has("defaultValueUserInput")) {
                    defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public JSONObject serializeToJSONObject() {
        // Writes the four keys that the JSON branch of init reads back, including
        // defaultValueUserInput, which addRow and updateRow do not write.
        JSONObject fcRemoteControlJsonObject=new JSONObject();
        try {
            fcRemoteControlJsonObject.put("remoteEnable", remoteEnable);
            fcRemoteControlJsonObject.put("requirePermission", requirePermission);
            fcRemoteControlJsonObject.put("viewUserSession", viewUserSession);
            fcRemoteControlJsonObject.put("defaultValueUserInput", defaultValueUserInput);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return fcRemoteControlJsonObject;
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // Builds the component-table row linked to the field through LAYOUT_FIELD_ID, storing the
        // three flags but not defaultValueUserInput.
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("REMOTE_ENABLE", Boolean.valueOf(remoteEnable));
        r.set("REQUIRE_PERMISSION", Boolean.valueOf(requirePermission));
        r.set("VIEW_USER_SESSION", Boolean.valueOf(viewUserSession));
        dataObj.addRow(r);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // The field row is looked up by FIELD_ID first, because the component row is keyed by the
        // LAYOUT_FIELD_ID that the field row holds.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // A missing field row is recorded in errorHandler under the field id, with the same
            // code as severity and message, and the update returns false.
            if (fieldsRow == null) {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(layoutDatatableName, cri);
            // A missing component row returns false without recording an error.
            if (r == null) {
                return false;
            }
            r.set("REMOTE_ENABLE", Boolean.valueOf(remoteEnable));
            r.set("REQUIRE_PERMISSION", Boolean.valueOf(requirePermission));
            r.set("VIEW_USER_SESSION", Boolean.valueOf(viewUserSession));
            dataObj.updateRow(r);
            return true;
        }
        catch (Exception e) {
            // Any other failure, such as LAYOUT_FIELD_ID not being a Long, is printed and reported
            // as false.
            e.printStackTrace();
            return false;
        }
    }

	public boolean isUserChangedValue(FcLayoutField toClientField) {
		// Returns true when any of the three flags differs from the copy sent to the client;
		// toClientField must hold an FcRemoteControl or the cast throws.
		boolean returnValue=false;
        FcRemoteControl toClientC=(FcRemoteControl)toClientField.getIComponent();
        if(toClientC.getRemoteEnable()!=getRemoteEnable() || toClientC.getRequirePermission()!=getRequirePermission() || toClientC.getViewUserSession()!=getViewUserSession()) {
        	returnValue=true;
        }
        // Independently of the return value, if the client copy did not encode 1 but this one
        // does, defaultValueUserInput is set. hasEmptyValue then returns false, and
        // setAttributesToAD writes 1 instead of a blank. Example: client encoding 3 and current
        // encoding 1 return true and set the marker.
        if(toClientC.getShadowSettings() != (long) 1 && getShadowSettings() == (long)1) {
        	defaultValueUserInput = true;
        }
		return returnValue;
	}
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId=userDataField.getComponentId();
        // Only a user field whose component id is 35 overrides the template; its three flags
        // replace this component's, while defaultValueUserInput is left as it was.
        if(componentId.intValue()==35) {
            FcRemoteControl userC=((FcRemoteControl)userDataField.getIComponent());
            setRemoteEnable(userC.getRemoteEnable());
            setRequirePermission(userC.getRequirePermission());
            setViewUserSession(userC.getViewUserSession());
            logg.log(Level.INFO, " Apply Template User field update over the template value "+getRemoteEnable() +getRequirePermission() +getViewUserSession());
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        // Delegates with no config properties, so the CSV filtering step is skipped.
        setAttributesToAD(fcLayoutField, isModification, null);
    }
    
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        
        ArrayList<FcAttributes> fcAttributesList= fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is used, so the list must not be empty.
        FcAttributes fcAttribute = fcAttributesList.get(0);

        // In modify mode the number is written even when it is 1; otherwise an unmarked default
        // gives a blank. Example: default flags with the marker unset give null on creation and 1
        // on modification.
        if (isModification || !(hasEmptyValue())) {
            fcAttribute.setAttributeValue(getShadowSettings());
        }
        else {
            //Not in modify mode and component has empty value, so update to AD as blank.
            fcAttribute.setAttributeValue((String) null);
        }
        // When config properties are given, both the csvLdapNames and selectedLdapNames lists must
        // be present. An attribute named in the CSV but not selected is marked not to be updated.
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            if ((csvLdapNames.contains(ldapName)) && (!(selectedLdapNames.contains(ldapName)))) {
                dontUpdateAttributeInAD(fcAttribute);
            }
        }
     
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        
        ArrayList<FcAttributes> fcAttributesList= fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        
        // Shows the encoding as text, or a blank for the unmarked default, matching what
        // setAttributesToAD writes on creation.
        if (!(hasEmptyValue())) {
            fcAttribute.setAttributeValue(((Long) getShadowSettings()).toString());
        }
        else {
            fcAttribute.setAttributeValue((String) null);
        }
        
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        
        boolean isFilled = false;
        
        ArrayList<FcAttributes> fcAttributesList= fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        
        // Every header is checked, so if the attribute's name appears more than once the last
        // parsable value wins, and the header is added to filledheaders once per match.
        for(int i=0; i<headerVector.size();i++){
                    
            String headerLdapName = headerVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                String value = valueVector.get(i).toString();
                int intValue = -1;
                try {
                    // A value that is not an integer skips this column without changing the flags
                    // or marking it filled.
                    intValue = Integer.valueOf(value);
                } catch (Exception ex) {
                    continue;
                }
                // Decodes with the getShadowSettings mapping. 0 only clears remoteEnable and keeps
                // the other flags, 1 also marks the default as chosen, and any other number, such
                // as 4, 7 or -2, means no permission with view-only.
                if (intValue == 0) {
                    remoteEnable = false;
                } else if (intValue == 1) {
                    remoteEnable = true;
                    requirePermission = true;
                    viewUserSession = false;
                    defaultValueUserInput = true;
                } else if (intValue == 2) {
                    remoteEnable = true;
                    requirePermission = false;
                    viewUserSession = false;
                } else if (intValue == 3){
                    remoteEnable = true;
                    requirePermission = true;
                    viewUserSession = true;
                } else {
                    remoteEnable = true;
                    requirePermission = false;
                    viewUserSession = true;
                }
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
        
        ArrayList<FcAttributes> fcAttributesList= fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        
        // Custom fields and the unmarked default write nothing to the bulk table.
        if(!(fcLayoutField.getIsCustomField()) && !(hasEmptyValue())){
        
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

            if (bulkLayoutTableName != null && !(bulkLayoutTableName.equals(""))) {
        
                // Reuses the data object's row for this object index id and type when one exists;
                // otherwise a new row keyed by them is created and added.
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName, objectIndexId, objectIndexType);
                if(row == null){
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }
                // Stores the encoding as a string, the form that fillFromBulkLayoutTable parses
                // back.
                row.set(fcAttr.getAttribColumnName(), ((Long) getShadowSettings()).toString());
                dataObj.updateRow(row);
            }
        }
        
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId,Properties prop) throws DataAccessException{
         
        boolean hasValue = false;
        
        ArrayList<FcAttributes> fcAttributesList= fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        if (bulkLayoutTableName != null && !(bulkLayoutTableName.equals("")) && !(dataObj.isEmpty()) && dataObj.containsTable(bulkLayoutTableName)) {
            // Only the first row of the bulk table in the data object is read.
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null ) {
                // hasValue reports whether the column is non-null, even when it holds an empty
                // string.
                if ((row.get(fcAttr.getAttribColumnName()))!=null ) {
                    hasValue = true;
                }
                // The column is cast to String; a non-numeric string makes Integer.valueOf throw
                // NumberFormatException out of the method.
                String value = (String) row.get(fcAttr.getAttribColumnName())==null ? "" : (String) row.get(fcAttr.getAttribColumnName()) ;
                if(!value.equals("")){
                    int intValue = Integer.valueOf(value);
                    // Same decoding as fillValuesFromCSV, including the marker being set for 1.
                    if(intValue == 0){
                        remoteEnable = false;
                    }
                    else if (intValue == 1) {
                        remoteEnable = true;
                        requirePermission = true;
                        viewUserSession = false;
                        defaultValueUserInput = true;
                    }
                    else if (intValue == 2) {
                        remoteEnable = true;
                        requirePermission = false;
                        viewUserSession = false;                   
                    }
                    else if (intValue == 3) {
                        remoteEnable = true;
                        requirePermission = true;
                        viewUserSession = true;
                    }
                    else{
                        remoteEnable = true;
                        requirePermission = false;
                        viewUserSession = true;
                    }
                }
                else{
                    // An empty string resets the flags to the default encoding 1 without setting
                    // defaultValueUserInput, so the field counts as empty.
                    remoteEnable = true;
                    requirePermission = true;
                    viewUserSession = false;
                }
            }
        }
        
        return hasValue;
    }
    
    public boolean hasEmptyValue(){
        // Empty means encoding 1 without the marker. Any other combination, or 1 with the marker,
        // is a real value.
        if(remoteEnable==true && requirePermission==true && viewUserSession==false && defaultValueUserInput == false){
            return true;
        }
        return false;
    }
    
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop,boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList= fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // The directory value is looked up by the attribute's LDAP name; a missing entry leaves
        // both this component and the container untouched.
        String valueString = (String)valuesList.get(fcAttribute.getAttribLdapName());
        
        if(valueString != null)
        {
            // The value must be an integer string or NumberFormatException is thrown. It is
            // decoded into a clone of the field with the shared mapping, and unlike the CSV and
            // bulk readers, value 1 does not set defaultValueUserInput.
            int adValue = Integer.valueOf(valueString);
            FcLayoutField adField = fcLayoutField.clone();
            if (adValue ==0) {
                ((FcRemoteControl)adField.getIComponent()).setRemoteEnable(false);
            } else if (adValue ==1) {
                ((FcRemoteControl)adField.getIComponent()).setRemoteEnable(true);
                ((FcRemoteControl)adField.getIComponent()).setRequirePermission(true);
                ((FcRemoteControl)adField.getIComponent()).setViewUserSession(false);
            } else if (adValue ==2){
                ((FcRemoteControl)adField.getIComponent()).setRemoteEnable(true);
                ((FcRemoteControl)adField.getIComponent()).setRequirePermission(false);
                ((FcRemoteControl)adField.getIComponent()).setViewUserSession(false);
            } else if (adValue ==3){
                ((FcRemoteControl)adField.getIComponent()).setRemoteEnable(true);
                ((FcRemoteControl)adField.getIComponent()).setRequirePermission(true);
                ((FcRemoteControl)adField.getIComponent()).setViewUserSession(true);
            } else {
                ((FcRemoteControl)adField.getIComponent()).setRemoteEnable(true);
                ((FcRemoteControl)adField.getIComponent()).setRequirePermission(false);
                ((FcRemoteControl)adField.getIComponent()).setViewUserSession(true);
            }


            // The decoded clone is stored in the container under the field id, separate from this
            // component.
            adDataContainer.put(adField.getFieldId(), adField);

            if (showADValue) {
                // Take the AD values over the current default settings.
                if (getShadowSettings() == (long) 1) {
                    this.setRemoteEnable(((FcRemoteControl) adField.getIComponent()).getRemoteEnable());
                    this.setRequirePermission(((FcRemoteControl) adField.getIComponent()).getRequirePermission());
                    this.setViewUserSession(((FcRemoteControl) adField.getIComponent()).getViewUserSession());
                }
            }

        }
    }

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList=new ArrayList<AdmpInput>();
        return admpInputList;
    }

    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        // Builds an HTML fragment of localized labels separated by HTML line breaks. The
        // permission and level lines appear only when remote control is enabled, and the level
        // reads view-only when viewUserSession is set, interactive otherwise.
        String returnValue=rb.getString("admp.mgmt.fc_layout.component_text.enable_remote_control")+" : "+remoteEnable +" <br>";
        if(remoteEnable) {
            returnValue=returnValue+rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_require_user_permission")+" : "+requirePermission +" <br>";
            returnValue=returnValue+rb.getString("admp.mgmt.fc_layout.component_text.level_of_control")+" : ";
            if(viewUserSession) {
            	returnValue=returnValue+rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_view_user_permission");
            }
            else {
            	returnValue=returnValue+rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_interact_with_session");
            }
        }
        return returnValue;
    }
    
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        return "";
    }

    public void setRemoteEnable(boolean remoteEnable){
        this.remoteEnable = remoteEnable;
    }
    public void setRequirePermission(boolean requirePermission){
        this.requirePermission = requirePermission;
    }
    public void setViewUserSession(boolean viewUserSession){
        this.viewUserSession = viewUserSession;
    }
    public boolean getRemoteEnable(){
        return this.remoteEnable;
    }
    public boolean getRequirePermission(){
        return this.requirePermission;
    }
    public boolean getViewUserSession(){
        return this.viewUserSession;
    }

    // Encodes the settings as 0 (disabled), 1 (permission, interact), 2 (no permission, interact), 3 (permission, view) or 4 (no permission, view).
    public long getShadowSettings(){
        long shadowSettings =(long) 0;
        // When remote control is off the other two flags are ignored, so any disabled combination
        // encodes as 0. Example: enabled, no permission and view-only follow the else and inner if
        // branches to give 4.
        if(getRemoteEnable()){
            if(getRequirePermission()){
                if(getViewUserSession()){
                    shadowSettings = (long)  3;
                }
                else{
                    shadowSettings = (long) 1;
                }
            }
            else{
                if(getViewUserSession()){
                    shadowSettings = (long) 4;
                }
                else{
                    shadowSettings = (long) 2;
                }
            }
        }
        else{
            shadowSettings = (long) 0;
        }
        return shadowSettings;
    }
}
