/*
 * Models a single checkbox form field that holds a checked flag, a numeric value and a flag
 * recording that the user moved the box off its default. Its state can come from a layout table
 * row, a JSON object, CSV cells, a bulk layout table row, directory values or a rule value. It
 * leaves as JSON, as a persisted row, or as the value set on the field's first attribute. Most
 * methods branch on that attribute's LDAP name: for msExchPoliciesExcluded and the four ts* names,
 * the unchecked state is the one that sends a value, while the checked state sends null.
 * isUserChangedValue and fillValuesFromCSV set defaultValueUserInput, and addRowForBulkMgmt later
 * reads it.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcSingleCheckBox  extends Component {	
	
	/**
	 * Numeric value read from and written to the VALUE column and the JSON "value" key; it starts
	 * at 0.
	 */
	private Long value=0l;
	private boolean checked=false;
	/**
	 * Set when the checkbox state differs from its attribute's usual default; addRowForBulkMgmt
	 * writes a default-valued box to the bulk table only when this is true.
	 */
	private boolean defaultValueUserInput=false;
	
	/**
	 * Passes an empty JSON object, so the state is loaded from the layout table.
	 */
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField,new JSONObject());
	}
	
	/**
	 * An empty JSON object means the state is loaded from persistence: the first
	 * layoutDatatableName row matching the field's layout id supplies CHECKED and VALUE. A
	 * non-empty object is parsed by init(JSONObject) instead. With no matching row, the defaults
	 * (unchecked, 0) stay.
	 */
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		if (fcComponentJsonObject.length()==0) {				
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),QueryConstants.EQUAL);					
			try {					
				DataObject dataObject=CommonUtil.getPersistence().get(layoutDatatableName, cri);		
				if (!dataObject.isEmpty()) {						
					Row r = dataObject.getFirstRow(layoutDatatableName);					
					checked = (boolean)r.get("CHECKED");
					value = (Long) r.get("VALUE");
				}
			} catch (Exception e) {					
				// Any query or cast failure is only printed, so init completes with whatever state
				// was set before the failure.
				e.printStackTrace();
			}	
		}else
			init(fcComponentJsonObject);
	}
	
	
	/**
	 * Works like the two-argument init but reads from a DataObject the caller already fetched, so
	 * no query is made per field; a null DataObject falls back to the querying version.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		if (dataObject==null) {
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		
		super.init(fcLayoutField);
		if (fcComponentJsonObject.length()==0) {				
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),QueryConstants.EQUAL);					
			try {					
				// getRow with a criteria returns the matching row or null, so a field with no
				// stored checkbox row keeps its defaults.
				Row r = dataObject.getRow(layoutDatatableName, cri);		
				if(r != null){
					checked = (boolean)r.get("CHECKED");
					value = (Long) r.get("VALUE");			
				}
			} catch (Exception e) {					
				e.printStackTrace();
			}	
		}else
			init(fcComponentJsonObject);
	}
	
	/**
	 * checked and value are required keys and are read in that order; if "checked" is missing, the
	 * JSONException stops parsing, so value and defaultValueUserInput are left as they were.
	 */
	public void 	init(JSONObject fcComponentJsonObject) {
		try {
			checked = fcComponentJsonObject.getBoolean("checked");
			value = fcComponentJsonObject.getLong("value");
			// The key is optional, so a payload without it leaves defaultValueUserInput at its
			// current value.
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes all three fields under the same keys init(JSONObject) reads, so the output can
	 * rebuild this state.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject fcSingleCheckBoxJsonObject = new JSONObject();		
		try {
			fcSingleCheckBoxJsonObject.put("checked", checked);
			fcSingleCheckBoxJsonObject.put("value", value);
			fcSingleCheckBoxJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) {		
			e.printStackTrace();
		}		
		return fcSingleCheckBoxJsonObject;
	}
	
	/**
	 * Builds a new layout-table row keyed by the field row's LAYOUT_FIELD_ID and only adds it to
	 * dataObj; this method does not write to the database itself.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		
		Row r = new Row(layoutDatatableName);		
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));		
		r.set("CHECKED", checked);		
		r.set("VALUE", value);
		
		dataObj.addRow(r);
	}
	
	/**
	 * Returns false in three cases: when the field id is absent from FcLayoutFields, in which case
	 * a FIELD_UNAVAILABILITY entry keyed by field id is put into errorHandler; when no checkbox
	 * row exists for the layout id; or on any exception. It returns true only after the row is
	 * updated in dataObj.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj,Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb)throws DataAccessException {
		
		// check the field is exists or not
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),QueryConstants.EQUAL);					
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);			
			if (fieldsRow==null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
	       		errorHandler.put(fcLayoutField.getFieldId(), json);
	       		return false;
			}
			
			// The layout id comes from the FcLayoutFields row found in dataObj, not from
			// fcLayoutField, so the row updated is the one linked to the stored field.
			cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"),QueryConstants.EQUAL);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if(r==null){
				return false; 
			}
			r.set("CHECKED", checked);
			r.set("VALUE", value);
			
			dataObj.updateRow(r);
			return true;
			
		}catch (Exception e) {			
			e.printStackTrace();
		}
	return false;
	}
	
	/**
	 * this holds the state sent back from the client, and toClientField holds the state sent to
	 * it. The method returns true when their checked flags differ. Independently,
	 * defaultValueUserInput is set when the box moved off its default, where the default depends
	 * on the LDAP name.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField){
		
		boolean returnValue = false;
		
		// The cast assumes the other field also holds an FcSingleCheckBox; any other component
		// type throws ClassCastException.
		FcSingleCheckBox toClientC = (FcSingleCheckBox)toClientField.getIComponent();
		boolean toClientValue = toClientC.isChecked();
		
		//The value sentBackFromClient can be assumed as the changed value
		boolean fromClientValue = this.isChecked();
		
		if(fromClientValue!=toClientValue){
			returnValue  =  true;
		}	
		
		ArrayList<FcAttributes> fcAttributesList = toClientField.getFcAttributeList();
		// Only the first attribute is consulted; an empty attribute list throws
		// IndexOutOfBoundsException.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		
		// Example: tsAllowLogon sent unchecked and returned checked sets the flag; sent checked
		// and returned unchecked sets nothing here, although the method still returns true.
		if(ldapName.equals("msExchPoliciesExcluded") || ldapName.equals("tsAllowLogon") || ldapName.equalsIgnoreCase("tsDeviceClientDrives") ||
				ldapName.equalsIgnoreCase("tsDeviceClientPrinters") || ldapName.equalsIgnoreCase("tsDeviceClientDefaultPrinter")){
			if(!toClientValue && fromClientValue){
				defaultValueUserInput = true; // When admn disabled a return, means by default the value is true, but changed to false by user 
			}
		}else{
			if(toClientValue && !fromClientValue){
				defaultValueUserInput = true; // When admn enabled a return, means by default the value is false, but changed to true by user 
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Copies the user's checked flag and defaultValueUserInput onto this template component only
	 * when the user field's component id is 4; for any other id the template keeps its own state.
	 */
	public void applyTemplate(FcLayoutField userDataField){
		
		Long componentId  = userDataField.getComponentId();
		
		if(componentId.intValue() == 4){
			
			FcSingleCheckBox userC = (FcSingleCheckBox)userDataField.getIComponent();
			boolean userValue = userC.isChecked();
			
			logg.log(Level.INFO," Apply Template User field update over the template value "+userValue);

			this.setChecked(userValue);
			this.defaultValueUserInput = userC.defaultValueUserInput;
		}
	}
	
	/**
	 * Same as the three-argument form, without CSV column filtering.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	/**
	 * Turns checked into the value written to the directory attribute. On create, each group of
	 * names has its own encoding. In bulk modification, the enablement code 1 sends null and any
	 * other non-zero code sends the strings "true" or "false". In plain modification, a Boolean is
	 * sent, replaced by "1" or "0" for names starting with ts.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
				
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		
		if(!isModification){
			if (ldapName.equals("msExchPoliciesExcluded")){
				if(checked){
					fcAttribute.setAttributeValue(null); //We need to set null as the default value for the mail
				}else{
					fcAttribute.setAttributeValue(false);
				}
				
			}
			else if(ldapName.equals("tsAllowLogon") || ldapName.equalsIgnoreCase("tsDeviceClientDrives") ||
					ldapName.equalsIgnoreCase("tsDeviceClientPrinters") || ldapName.equalsIgnoreCase("tsDeviceClientDefaultPrinter")){
				if(checked){
					fcAttribute.setAttributeValue(null);//Set null when admin clicks the checkbox
				}else{
					fcAttribute.setAttributeValue("0");//// In AD this value has to be set to 0 for ts attributes
				}
			}
			else if(ldapName.equals("msExchRequireAuthToSendTo")){
				fcAttribute.setAttributeValue(checked);
			}
			else if(ldapName.equalsIgnoreCase("ForwardRequestsToDelegates")|| ldapName.equalsIgnoreCase("OrganizerInfo")||
					ldapName.equalsIgnoreCase("RemovePrivateProperty")|| ldapName.equalsIgnoreCase("AddOrganizerToSubject")||
					ldapName.equalsIgnoreCase("DeleteNonCalendarItems")|| ldapName.equalsIgnoreCase("DeleteSubject")||
					ldapName.equalsIgnoreCase("DeleteComments")|| ldapName.equalsIgnoreCase("DeleteAttachments")||
					ldapName.equalsIgnoreCase("EnforceSchedulingHorizon") ||ldapName.equalsIgnoreCase("AllowRecurringMeetings")||
					ldapName.equalsIgnoreCase("TentativePendingApproval")){
				// For these calendar settings, checked sends null and only an unchecked box sends
				// an explicit false.
				if(checked){
					fcAttribute.setAttributeValue(null);
				}
				else{
					fcAttribute.setAttributeValue(checked);
				}
			}
			else{
				// For any other name, an unchecked box (which hasEmptyValue reports as empty)
				// leaves the attribute value untouched by this call.
				if(!this.hasEmptyValue()) {
					fcAttribute.setAttributeValue(checked);
				}
			}
		}
		else if(fcLayoutField.getIsEnabledForBulkModification() != 0){
			// Strings are sent here, not Boolean objects; enablement code 1 sends null whatever
			// the checkbox state.
			if(fcLayoutField.getIsEnabledForBulkModification()  == 1) {
				fcAttribute.setAttributeValue(null);
			} else if(isChecked()){
				fcAttribute.setAttributeValue("true");
			} else {
				fcAttribute.setAttributeValue("false");
			}	//Sending value as false explicitly so that while check is unticked value is False
		}
		else{
			// The Boolean is set first and then overwritten for ts names; for example, a checked
			// tsDeviceClientDrives ends as "1".
			fcAttribute.setAttributeValue(isChecked());
			if(fcAttribute.getAttribLdapName().startsWith("ts")){
				if(isChecked()){
					fcAttribute.setAttributeValue("1");
				}else{
					fcAttribute.setAttributeValue("0");
				}
			}
		}

		// When configProps is given, it must hold both the csvLdapNames and the selectedLdapNames
		// lists; a missing list throws NullPointerException at the contains call.
		if(configProps != null) {
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

			// A name that appears in the CSV header but was not selected is passed to
			// dontUpdateAttributeInAD after its value has already been set above.
			if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
				this.dontUpdateAttributeInAD(fcAttribute);
			}
		}
	}
	
	/**
	 * Passes no user data field, so an unchecked managerCanUpdateMembers sends null rather than
	 * false.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop, FcFormDataContainer resultDataContainer){
		setValueForBulkDisplay(fcLayoutField, null, prop, resultDataContainer);
	}
	
	/**
	 * Sets the first attribute's display value from checked, using other fields in
	 * resultDataContainer as context: field 4110's checkbox gates field 4130, and a missing or
	 * empty field 4031 makes field 4039 send null. In modification, an unchecked box that the CSV
	 * does not show sends null.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userDataField, Properties prop, FcFormDataContainer resultDataContainer){
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Stays false unless this is field 4130 and field 4110 is present in the container and
		// checked.
		boolean isRemoteMbxEnabled=Boolean.FALSE;

		if(fcLayoutField.getFieldId().equals(4130l)){//4130 for isAutoUpdateEmailBasedOnPolicy
			FcLayoutField enableRemoteMbxField=resultDataContainer.get(4110l);//4110 for enableRemoteMailbox
			if(enableRemoteMbxField!=null){
				FcSingleCheckBox enableRemoteMbxComponent= (FcSingleCheckBox) enableRemoteMbxField.getIComponent();
				isRemoteMbxEnabled=enableRemoteMbxComponent.isChecked();
			}
		}

		// Stays true for every field other than 4039, and for 4039 whenever field 4031 has a
		// non-empty value.
		boolean isExchMailEnabled = Boolean.TRUE;
		
		if(fcLayoutField.getFieldId().equals(4039l)){//4039 for msExchPoliciesExcluded
			FcLayoutField mbxServerField = resultDataContainer.get(4031l);//4031 for mbxServer
			if(mbxServerField == null || mbxServerField.getIComponent().hasEmptyValue()){
				isExchMailEnabled = Boolean.FALSE;
			}
		}

		// True only when prop lists this attribute in csvLdapNames and the field is neither hidden
		// nor read-only.
		boolean showInUI = false;

		if(prop.get("csvLdapNames") != null){
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");

			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()){
				showInUI = true;
			}
		}
		
		// A missing isModification entry is treated as create.
		boolean isModification = prop.get("isModification") != null ? (Boolean) prop.get("isModification") : false;
		if(!isModification){
			if (fcAttribute.getAttribLdapName().equals("isAutoUpdateEmailBasedOnPolicy")){
				if(isRemoteMbxEnabled){//Send this value only when enableRemoteMailbox is true, To avoid GUI validation error
					if(checked){
						fcAttribute.setAttributeValue(true);
					}
					else
					{
						fcAttribute.setAttributeValue(false);
					}
				}
				else
				{
					fcAttribute.setAttributeValue(null);
				}
			}
			else if (fcAttribute.getAttribLdapName().equals("msExchPoliciesExcluded")){
				if(isExchMailEnabled){
					if(checked){
						fcAttribute.setAttributeValue(null); //We need to set null as the default value for the mail
					}else{
						// Unchecked sends this fixed string, the same string that
						// fillValuesFromCSV and setValuesFromAD read back as unchecked.
						fcAttribute.setAttributeValue("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}");
					}
				}else{
					fcAttribute.setAttributeValue(null);
				}
				
			}
			else if(fcAttribute.getAttribLdapName().equals("tsAllowLogon") || fcAttribute.getAttribLdapName().equals("tsDeviceClientDrives") ||
					fcAttribute.getAttribLdapName().equals("tsDeviceClientPrinters") || fcAttribute.getAttribLdapName().equals("tsDeviceClientDefaultPrinter")){
				if(checked){
					fcAttribute.setAttributeValue(null);//Set null when admin clicks the checkbox
				}else{
					fcAttribute.setAttributeValue("0");//// In AD this value has to be set to 0 for ts attributes
				}

			}else if(fcAttribute.getAttribLdapName().equals("O365HiddenFromAddressListsEnabled")){
				if(checked){
					fcAttribute.setAttributeValue(true);
				}else{
					fcAttribute.setAttributeValue(false);
				}
			}
			else if (fcAttribute.getAttribLdapName().equals("managerCanUpdateMembers")) {
				// An unchecked box sends false only when a user data field was passed through the
				// four-argument call; through the three-argument overload it sends null.
				if (checked) {
					fcAttribute.setAttributeValue(true);//When the checkbox is checked, set its value to true;
				} else if(userDataField != null){
					fcAttribute.setAttributeValue(false);
				} else{
					fcAttribute.setAttributeValue(null); //Send in Create Group, when checkbox is disabled
				}
			}
			else
			{
				// On create, the remaining names send true or null, never false.
				if(checked){
					fcAttribute.setAttributeValue(true);
				}
				else{
					fcAttribute.setAttributeValue(null);
				}
			}
		}
		else{
			// Example: in modification, an unchecked box whose name is not in csvLdapNames sends
			// null; the same box listed in the CSV and visible sends false, or "0" for a ts name.
			if(!checked && !showInUI){
				fcAttribute.setAttributeValue(null); //Set null for default value when the value is untiked in group modification
			}
			else{
				fcAttribute.setAttributeValue(isChecked());
				if(fcAttribute.getAttribLdapName().startsWith("ts")){
					if(isChecked()){
						fcAttribute.setAttributeValue("1");
					}else{
						fcAttribute.setAttributeValue("0");
					}
				}
			}
		}		
	}
	
	/**
	 * Scans every CSV header that matches the attribute's LDAP name, ignoring case, and sets
	 * checked from the matching cell: "1" or "true" (any case) checks the box, and anything else
	 * unchecks it. Each matched header is added to filledheaders and the method returns true; with
	 * no match it returns false and changes no state.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception{
		
		boolean isFilled=false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		boolean isModification = prop.get("isModification") != null ? (Boolean) prop.get("isModification") : false;
		for(int i=0;i<headerVector.size();i++){
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)){
				String value = valueVector.get(i).toString();
				// In modification, a blank cell, or for any name other than msExchPoliciesExcluded
				// a value outside 1/0/true/false, returns at once and leaves checked unchanged;
				// isFilled is returned as it stands, so an earlier match still yields true.
				if(isModification){
					if(value.trim().isEmpty()) {
						return isFilled;
					} else if(!ldapName.equals("msExchPoliciesExcluded") && !("1".equals(value)) &&
					   !(value.equalsIgnoreCase("true")) && !("0".equals(value)) &&
					   !(value.equalsIgnoreCase("false"))) {
						return isFilled;
					}
				}
				
				if("1".equals(value) || (value.equalsIgnoreCase("true"))){
					checked = true;
				}
				else{
					checked = false;
				}
				
				// For msExchPoliciesExcluded, the fixed string unchecks the box, and on create an
				// empty cell checks it, which reverses the general rule above.
				if (ldapName.equals("msExchPoliciesExcluded")){
					if(value.toUpperCase().equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}")){
						checked = false;
					}
					else if(value.equals("")){
						checked = true;
					}
				}
				
				// The flag is only ever set here, never cleared: by a checked value for the five
				// reversed names, and by an unchecked value for every other name.
				if(ldapName.equals("msExchPoliciesExcluded") || ldapName.equals("tsAllowLogon") || ldapName.equalsIgnoreCase("tsDeviceClientDrives") ||
						ldapName.equalsIgnoreCase("tsDeviceClientPrinters") || ldapName.equalsIgnoreCase("tsDeviceClientDefaultPrinter")){
					if(checked){
						defaultValueUserInput = true; // When admn disabled a return, means by default the value is true, but changed to false by user 
					}
				}else{
					if(!checked){
						defaultValueUserInput = true; // When admn enabled a return, means by default the value is false, but changed to true by user 
					}
				}
				
				filledheaders.add(headerLdapName);
				isFilled=true;
			}
		}
		return isFilled;
	}

	/**
	 * Stores checked as the string "true" or "false" in the field's column of the bulk layout row
	 * for this object index. If FcLayoutUtil finds no row, a new one is created and added. Custom
	 * fields, and attributes with no bulk table name, are skipped.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
				
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		String ldapName = fcAttr.getAttribLdapName();
		
		if(!fcLayoutField.getIsCustomField()){
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				
				if(row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					
					dataObj.addRow(row);
				}
				
				// For the directory data index type the value is always written. Otherwise a
				// default value (checked for the five reversed names, unchecked for the rest) is
				// written only when defaultValueUserInput is set.
				if(objectIndexType.intValue() == FcExecuteActionConstants.adDataId){
					row.set(fcAttr.getAttribColumnName(), Boolean.valueOf(checked).toString());
				}else{
					if(ldapName.equals("msExchPoliciesExcluded") || ldapName.equals("tsAllowLogon") || ldapName.equalsIgnoreCase("tsDeviceClientDrives") ||
							ldapName.equalsIgnoreCase("tsDeviceClientPrinters") || ldapName.equalsIgnoreCase("tsDeviceClientDefaultPrinter")){
						if(!checked || defaultValueUserInput){
							row.set(fcAttr.getAttribColumnName(), Boolean.valueOf(checked).toString());
						}
					}
					else{
						if(checked || defaultValueUserInput){
							row.set(fcAttr.getAttribColumnName(), Boolean.valueOf(checked).toString());
						}
					}
				}
				
				// Called for both new and existing rows, so the column set above is recorded in
				// dataObj.
				dataObj.updateRow(row);
			}
		}
	}
	
	/**
	 * Reads the first row of the field's bulk layout table and sets checked from the stored
	 * string. It returns true only when that column is non-null. If the table name is empty,
	 * dataObj is empty or the table is absent, nothing changes and false is returned.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String ldapName = fcAttr.getAttribLdapName();
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		boolean isModification = prop.get("isModification") != null ? (Boolean) prop.get("isModification") : false;
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			
			if(row != null){
				if(row.get(fcAttr.getAttribColumnName()) != null){
					hasValue = true;
				}
				// Example: on create, a null column for tsAllowLogon gives checked true; for any
				// other name, or any name in modification, a null gives false. Any stored string
				// other than "true" (any case) reads as false.
				if(!isModification && (ldapName.equals("msExchPoliciesExcluded") || ldapName.equals("tsAllowLogon") || ldapName.equalsIgnoreCase("tsDeviceClientDrives") ||
						ldapName.equalsIgnoreCase("tsDeviceClientPrinters") || ldapName.equalsIgnoreCase("tsDeviceClientDefaultPrinter"))){
					checked = (row.get(fcAttr.getAttribColumnName()) == null) ? true: (Boolean.valueOf((String)row.get(fcAttr.getAttribColumnName()))).booleanValue();	 //In ad data the meanigs of the check box is reverse for this field. Only for Create User
				}else{
					checked = (row.get(fcAttr.getAttribColumnName()) == null) ? false: (Boolean.valueOf((String)row.get(fcAttr.getAttribColumnName()))).booleanValue();
				}
			}
		}
		
		return hasValue;
	}

	public boolean hasEmptyValueForWorkFlow(){
		return false;
	}
	
	/**
	 * An unchecked box counts as empty; setAttributesToAD relies on this to skip writing other
	 * attributes.
	 */
	public boolean hasEmptyValue(){
		if(!checked){
			return true;
		}
		return false;
	}

	/**
	 * Puts a cloned field holding the directory's value into adDataContainer and, when showADValue
	 * is true, merges that value into this component. ts names are read from valuesList as a
	 * single String; other names are read as a list whose first element is used.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		String ldapName = fcAttribute.getAttribLdapName();
		
		ArrayList valueList = null;
		String valueString = null;
		if(ldapName.startsWith("ts")) {
			valueString = (String)valuesList.get(ldapName);
		} else {
			valueList = (ArrayList) valuesList.get(ldapName);
		}
		// With no directory value, msExchPoliciesExcluded is taken as checked;
		// managerCanUpdateMembers and preventDeletion use a Boolean from prop when one is present;
		// any other name adds nothing to adDataContainer.
		if (valueList==null && valueString==null){
			if (ldapName.equals("msExchPoliciesExcluded")){
				FcLayoutField adField = fcLayoutField.clone();
				((FcSingleCheckBox)adField.getIComponent()).setChecked(true); //When AD doesn't have any value just set check to true
				adDataContainer.put(adField.getFieldId(), adField);

				if(showADValue)
				{
					checked = true;
				}
			}
			else if ((ldapName.equals("managerCanUpdateMembers") || ldapName.equals("preventDeletion"))&& prop.get(ldapName)!=null) {
				Boolean adValue = (Boolean)prop.get(ldapName);
				FcLayoutField adField = fcLayoutField.clone();
				((FcSingleCheckBox) adField.getIComponent()).setChecked(adValue);
				adDataContainer.put(adField.getFieldId(),adField);
				
				// Only a true value is merged, so a false from prop never unchecks this component.
				if (showADValue && adValue) {
					checked = adValue;
				}
			}
		}
		else{
			if (valueList!=null) {
				valueString = (String) valueList.get(0);
			}
			boolean adValue=false;
			// Example: "1" or "TRUE" give true, while "0" or other text give false. The exceptions
			// are AutoAccept for AutomateProcessing, which gives true, and the fixed string for
			// msExchPoliciesExcluded, which forces false.
			if(("1".equals(valueString) || ("true".equalsIgnoreCase(valueString)))){
				adValue=true;
			}
			if(ldapName.equals("AutomateProcessing") && "AutoAccept".equalsIgnoreCase(valueString)){
				adValue=true;
			}
			if (ldapName.equals("msExchPoliciesExcluded")){
				if(valueString.toUpperCase().equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}")){
					adValue = false;
				}
			}
			
			FcLayoutField adField = fcLayoutField.clone();
			((FcSingleCheckBox)adField.getIComponent()).setChecked(adValue);
			adDataContainer.put(adField.getFieldId(), adField);
			// Merging only turns the box on, except for msExchPoliciesExcluded, where a false
			// directory value also turns it off.
			if(showADValue && !checked && adValue)
			{
				checked = true;
			}
			else if(showADValue && ldapName.equals("msExchPoliciesExcluded") && !adValue)
			{
				checked = false;
			}
		}
	}
	
	/**
	 * Reads the first entry of fieldValues into an AdmpInput and, if it is single-valued, sets
	 * checked from its value; any text other than "true" (any case) unchecks the box. If
	 * fieldValues is missing or any step fails, checked is left unchanged.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj){
		try{
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()){
					checked = Boolean.valueOf(admpInput.getValue());
				}
			}
		}catch(Exception e){
	    	   e.printStackTrace();
		}    		
	}
	
	/**
	 * Returns true only for the MATCH_CRITERIA_IS criterion with a single value equal to checked;
	 * any other criterion, multiple values, missing fieldValues or an exception gives false.
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try{
			if(!valueObj.has("fieldValues")){
				return false;
			}
				
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple()){
				return false;	
			}
			else{
				boolean dbValue = Boolean.valueOf(admpInput.getValue());
				if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS && checked == dbValue){
					return true;
				}
			}
			
		}catch(Exception e){
	    	   e.printStackTrace();
		}
		return false;
	}
	
	public Object getValueForValidation(){
		return checked;
	}
	
	@Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
    	
    	// Checked shows the localized true text; unchecked falls back to the default display
    	// value, which is the localized false text.
    	if(checked){
    		return rb.getString("admp.mgmt.fc_layout.component_text.true");
    	}
        
    	return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}
	
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
                        
        return rb.getString("admp.mgmt.fc_layout.component_text.false");
	}
	
	public void setChecked(boolean userValue) {
		this.checked = userValue;
	}
	

	public boolean isChecked() {
		return checked;
	}

	public Long getValue() {
		return value;
	}
	
	/**
	 * Builds the single-value rule JSON from a CSV cell. supportedProps must carry lineNo as an
	 * Integer, plus rb and ldapName. Any other cell value raises an Exception whose localized
	 * message is formatted with the value, the name and the line number.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,
			Properties supportedProps) throws Exception {
		
		int lineNo = (int) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		String ldapName = (String) supportedProps.get("ldapName");
		JSONObject fieldValuesObj = new JSONObject();
		
		String val = inputValue.trim();
		
		// Only true or false in any case is accepted; the trimmed input is stored, so
		// surrounding spaces are dropped.
		if(val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))
		{
			fieldValuesObj.put("isMultiple", "false");
			fieldValuesObj.put("value", val);
			fieldValuesObj.put("multipleInput", new JSONArray());
			fieldValuesObj.put("name", "");
		}
		else
		{
			throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.notSupportedCheckbox"), val, ldapName, lineNo));
		}
		
		return fieldValuesObj;
	}
	
	/**
	 * Exports the first field value: empty text becomes "false", and any other text is URL-decoded
	 * with the platform default charset, so "true" stays "true".
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		
		if(((String) fieldValueJson.get("value")).equals(""))
		{
			fieldProp.put("value", "false");
		}
		else
		{
			fieldProp.put("value", URLDecoder.decode((String) fieldValueJson.get("value")));
		}
		
		return fieldProp;
	}	

}
