/*
 * Holds one integer selection for a layout field and carries it between JSON, the layout data
 * table, directory attributes, bulk-management tables and display text. One of the init overloads
 * sets the value, from JSON, from a stored row or from the domain's account properties.
 * applyTemplate or fillFromBulkLayoutTable may then overwrite it, and addRow, updateRow,
 * setAttributesToAD or addRowForBulkMgmt write it out. A selection of 0 counts as empty unless
 * defaultValueUserInput is set, either from JSON or by isUserChangedValue. Values 1 and 2 have
 * display labels, and any other value shows as "-" or null.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcWAADObjectSyncType extends Component{

    Integer selectionType = 2;  //By default without dir sync user.
    /**
     * Marks a 0 selection as chosen on purpose. While it is false, hasEmptyValue treats 0 as empty
     * and addRowForBulkMgmt skips the value unless a matching app row exists.
     */
    private boolean defaultValueUserInput = false;
    @Override
    public void init(FcLayoutField fcLayoutField){
        // Delegates with an empty JSON object, so the next overload only logs and selectionType
        // keeps its default.
        this.init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // An empty object leaves both fields at their defaults. Only a non-empty object is parsed.
        if(fcComponentJsonObject.length() == 0){
            logg.log(Level.INFO, "Some error occurred with Office 365 Selection Type.. ");
        }
        else{
            this.init(fcComponentJsonObject);
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // With no data object there is no stored row to read, so this takes the JSON-only path.
        if(dataObject == null){
            init(fcLayoutField, fcComponentJsonObject);
            return;
        }
        super.init(fcLayoutField);
        // Non-empty JSON takes precedence, and the table is read only when no JSON configuration
        // is given.
        if (fcComponentJsonObject.length() == 0){
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                Row r = dataObject.getRow(layoutDatatableName, cri);
                if(r != null){
                    // VALUE is cast straight to Integer. A failed cast is caught below and leaves
                    // selectionType unchanged.
                    this.selectionType = (Integer)r.get("VALUE");
                }
                else{
                    // Fall back to the domain level configuration
                    Properties p = DomainInfoCache.getInstance().getO356AccountProperties(fcLayoutField.getDomainName());
                    Boolean isDirSyncEnabled = (Boolean)p.get("IS_DIR_SYNC_ENABLED");
                    // Only an explicit true switches the selection to 1. A missing or false flag
                    // keeps the default of 2.
                    if((isDirSyncEnabled != null) && isDirSyncEnabled){
                        this.selectionType = 1;
                    }
                }
            } 
            catch (Exception ex) {
                // Any failure in the lookup or cast is printed and swallowed, leaving
                // selectionType as it was.
                ex.printStackTrace();
            }
        }
        else{
            this.init(fcComponentJsonObject);
        }                
        
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {
            // If selectionType is missing or not numeric, getInt throws and the catch also skips
            // reading defaultValueUserInput, so both fields keep their earlier values.
            selectionType = fcComponentJsonObject.getInt("selectionType");
            if(fcComponentJsonObject.has("defaultValueUserInput")){
            	defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
            }
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcComponentJsonObject = new JSONObject();
        try {
            // Writes both keys that init(JSONObject) reads, so the serialized form can be fed back
            // into init.
            fcComponentJsonObject.put("selectionType", selectionType);
            fcComponentJsonObject.put("defaultValueUserInput", defaultValueUserInput);
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
        return fcComponentJsonObject;
    }
    
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException{
        // Always inserts a new row keyed by the field row's LAYOUT_FIELD_ID. Changing an existing
        // row is done by updateRow.
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("VALUE", this.selectionType);
        dataObj.addRow(r);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException{
	    // Two lookups: the FcLayoutFields row by FIELD_ID supplies LAYOUT_FIELD_ID, which then
	    // finds the value row in the layout data table.
	    Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
	    try {
	        Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
	        // A missing field row is recorded in errorHandler under the field id. A missing value
	        // row returns false with no error entry.
	        if(fieldsRow == null){
	            JSONObject json = new JSONObject();
	            json.put("SEVERITY", "FIELD_UNAVAILABILITY");
	            json.put("MESSAGE", "FIELD_UNAVAILABILITY");
	            errorHandler.put(fcLayoutField.getFieldId(), json);
	            return false;
	        }
	        cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
	        Row r = dataObj.getRow(layoutDatatableName, cri);
	        if(r == null){
	            return false;
	        }
	        r.set("VALUE", this.selectionType);
	        dataObj.updateRow(r);
	        return true;
	    } 
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    return false;
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        // The other field's component must be this type, otherwise the cast throws.
        FcWAADObjectSyncType toClientC = (FcWAADObjectSyncType)toClientField.getIComponent();
        Integer toClientValue = toClientC.getSelectionType();
        Integer fromClientValue = this.getSelectionType();
        if(fromClientValue.equals(toClientValue) == false){
            returnValue = true;
        }

        //selection type of the fromClientValue is default value and db value is not default value(selected option from UI)
        if(toClientValue.equals(0) == false && fromClientValue.equals(0)){
        	defaultValueUserInput = true;
        }
        return returnValue;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
    	String returnVal = "";
        // Any value other than 1 or 2, including 0, leaves the empty string, which is returned as
        // "-".
        if(selectionType.intValue() == 1) {
        	returnVal = rb.getString("admp.mgmt.fc_layout.office365.text.office365_dirsync_user");    	
        }else if(selectionType.intValue() == 2) {
        	returnVal = rb.getString("admp.mgmt.fc_layout.office365.text.office365_user_without_dirsync");
        }
        return returnVal.equals("")? "-": returnVal;
    }
    
    @Override    
    public void applyTemplate(FcLayoutField userDataField){
        // Copies the user's value onto this template component. setSelectionType ignores null, so
        // a null user value keeps the template's value.
        FcWAADObjectSyncType userC = (FcWAADObjectSyncType)userDataField.getIComponent();
        Integer userValue = userC.getSelectionType();
        logg.log(Level.INFO, " APply Template User field update over the template value "+userValue);
        this.setSelectionType(userValue);
    }
    
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification){
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // Only the first attribute is written, so the list must be non-empty. On creation an empty
        // value (0 without the flag) becomes null, while a modification always sends the integer,
        // 0 included.
        if(!isModification && this.hasEmptyValue()){
            fcAttribute.setAttributeValue(null);
        }
        else{
            fcAttribute.setAttributeValue(this.selectionType);
        }
    }
 
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
        // Same mapping as getRuleFieldListDisplayValue, except that other values set null instead
        // of "-".
        if(this.selectionType.equals(1)) {
            fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.office365.text.office365_dirsync_user"));
        }
        else if(this.selectionType.equals(2)) {
            fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.office365.text.office365_user_without_dirsync"));
        }
        else {
            fcAttribute.setAttributeValue(null);
        }
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception{
	    boolean isFilled = false;
	    //TODO: implement the reading logic for OFFICE 365 FIELDS
	    return isFilled;
	}

	@Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // Custom fields write nothing to the bulk table.
        if(!fcLayoutField.getIsCustomField()){
        	Iterator objIndexIt = dataObj.getRows("FcBulkUserSelectedIamAppVals");
        	Boolean isIamappSelected = false;
        	// Scans every selected-app row. The flag is set if any row has IAMAPP_ID 3.
        	while(objIndexIt.hasNext()){
        		Row objIndexRow = (Row)objIndexIt.next();
                Integer iamAppId = (Integer) objIndexRow.get("IAMAPP_ID");
                if ( iamAppId == 3 ) {
                	isIamappSelected = true;
                }
        	}
        	// The value is stored only when such an app row exists or a default value was chosen
        	// on purpose.
        	if(this.selectionType != null && (isIamappSelected || defaultValueUserInput) ){
	            String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
	            if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {                
	                return;
	            }
	            // Reuses this object's existing index row or adds one with its index id and type.
	            // The selection is then stored as text, for example 2 becomes "2".
	            Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
	            if (row == null) {
	                row = new Row(bulkLayoutTableName);
	                row.set("OBJECT_INDEX_ID", objectIndexId);
	                row.set("OBJECT_INDEX_TYPE", objectIndexType);
	                dataObj.addRow(row);
	            }
	            row.set(fcAttribute.getAttribColumnName(), this.selectionType.toString());
	            dataObj.updateRow(row);
	        }
        }
    }
	
	@Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop)
            throws DataAccessException{
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
        // Without a table name or matching table data, this returns false and leaves selectionType
        // untouched.
        if (bulkLayoutTableName == null || bulkLayoutTableName.equals("") || dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName)) {
            return hasValue;
        }
        Row row = dataObj.getFirstRow(bulkLayoutTableName);
        if (row != null) {
            // hasValue only reports whether the column was non-null, but a null column still
            // resets selectionType to 0. Only the first row is read, and non-numeric text makes
            // Integer.valueOf throw NumberFormatException out of this method.
            if (row.get(fcAttribute.getAttribColumnName()) != null) {
                hasValue = true;
            }
            String selectionTypeStr = (String)row.get(fcAttribute.getAttribColumnName());
            if(selectionTypeStr == null){
                this.setSelectionType(0);
            }
            else{
                this.setSelectionType(Integer.valueOf(selectionTypeStr));
            }
        }
        return hasValue;
    }

	@Override
	public boolean hasEmptyValue() {
		// Example: 0 with the flag false is empty, 0 with the flag true is not, and 1 or 2 is
		// never empty.
		if(defaultValueUserInput==false && this.selectionType.equals(0)){
			return true;
		}
		return false;
	}
	@Override
    public Object getValueForValidation() {
        return this.selectionType;
    }

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
	     
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		
	}

	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Returns a new empty list on each call.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}
	
    public void setSelectionType(Integer userValue){
        // Null is ignored, so callers passing an absent value keep the current selection.
        if(userValue != null){
            this.selectionType = userValue;
        }
    }
    
    public Integer getSelectionType(){
        return this.selectionType;
    }
}
