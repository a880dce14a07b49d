/*
 * Models a form-layout component that holds two linked values, a litigation-hold enabled flag and
 * a duration string that defaults to "Unlimited". It moves them between component JSON, a layout
 * data table, a bulk-management table, CSV rows and a pair of directory attributes. init loads
 * state from the component JSON when that JSON is non-empty, otherwise from the row of
 * layoutDatatableName keyed by the layout field id; addRow and updateRow write that state back.
 * Every attribute-facing method expects the enabled attribute at index 0 of the field's attribute
 * list and the duration at index 1. defaultValueUserInput records an explicit switch-off and
 * steers what addRowForBulkMgmt stores.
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

// Class representing litigation hold field.
public class FcLitigationHold extends Component{
	/**
	 * Drives most branches: when false the component counts as empty (hasEmptyValue), and the
	 * duration is withheld from the directory and from validation.
	 */
	private boolean litigationHoldEnabled = false;
	// Duration of how long the mailbox will be on litigation hold. 
	private String litigationHoldDuration = "Unlimited";
	// Set to true when admin updates the user created value to disable(false) this field.
	private boolean defaultValueUserInput = false;

	/**
	 * Delegates with an empty JSONObject into the two-argument overload, which loads nothing, so
	 * every field keeps its default value.
	 */
	@Override
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField,new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Doesn't support this signature
		try {
			// Prints the current call stack to standard error and changes no field.
			Thread.dumpStack();
		}catch(Exception e) {
			e.printStackTrace(); 
		}
	}
	
	@Override
	public void init(DataObject dataObject,FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Base-class setup runs first, whichever source the values are then read from.
		super.init(fcLayoutField);
		// Non-empty JSON takes precedence over the data object; for example
		// {"litigationHoldEnabled":true,"litigationHoldDuration":"30"} is used and the table row
		// is never read.
		if(fcComponentJsonObject.length()>0) {
			init(fcComponentJsonObject);
		}else if (dataObject != null) {
			Row r = null;
			try {
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
				r = dataObject.getRow(layoutDatatableName,cri);
				if(r != null) {
					// A null LITIGATION_HOLD_ENABLED value throws on unboxing before the duration
					// is read; the catch below then leaves both fields at their prior values.
					litigationHoldEnabled = (Boolean)r.get("LITIGATION_HOLD_ENABLED");
					litigationHoldDuration = (String)r.get("LITIGATION_HOLD_DURATION");
				}						
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}else {
			try {
				// Neither JSON nor a data object was given, so only the stack is printed and the
				// defaults stay.
				Thread.dumpStack();
			}catch(Exception e) {
				e.printStackTrace(); 
			}
		}	
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getBoolean needs the key to be present; a missing key throws JSONException, and the
			// fields after it keep their prior values. get().toString() turns a numeric duration
			// such as 30 into "30".
			litigationHoldEnabled = fcComponentJsonObject.getBoolean("litigationHoldEnabled");
			litigationHoldDuration = fcComponentJsonObject.get("litigationHoldDuration").toString();
			// defaultValueUserInput is optional in the JSON and keeps its current value when the
			// key is absent.
			if(fcComponentJsonObject.has("defaultValueUserInput")) {
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public JSONObject serializeToJSONObject() {
		// Writes all three keys that init(JSONObject) reads, so the output can be fed straight
		// back into it.
		JSONObject fcLitigationHoldJsonObject = new JSONObject();
		try {
			fcLitigationHoldJsonObject.put("litigationHoldEnabled", litigationHoldEnabled);
			fcLitigationHoldJsonObject.put("litigationHoldDuration", litigationHoldDuration);
			fcLitigationHoldJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcLitigationHoldJsonObject;
	}				

	@Override
	public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException {
		// The row is keyed by the caller's LAYOUT_FIELD_ID; defaultValueUserInput has no column
		// here and survives only through JSON.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("LITIGATION_HOLD_ENABLED",litigationHoldEnabled);
		r.set("LITIGATION_HOLD_DURATION",litigationHoldDuration);
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// Two-step lookup: the FcLayoutFields row found by field id supplies LAYOUT_FIELD_ID,
		// which then keys this component's row.
		Criteria cri=new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),0);
		try {
			Row fieldsRow=dataObj.getRow("FcLayoutFields",cri);		
			// Only this case records an error entry, keyed by field id; a missing component row or
			// an exception returns false with no entry.
			if(fieldsRow == null){
				JSONObject json = new JSONObject();
				json.put("SEVERITY","FIELD_UNAVAILABILITY");
				json.put("MESSAGE","FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri=new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"),0);

			Row r = dataObj.getRow(layoutDatatableName,cri);
			if(r == null) {
				return false;
			}
			r.set("LITIGATION_HOLD_ENABLED",litigationHoldEnabled);
			r.set("LITIGATION_HOLD_DURATION",litigationHoldDuration);
			dataObj.updateRow(r);
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		// Compares this instance, the incoming value, with the component of toClientField. A
		// changed flag counts as a change, and so does a changed duration when the flags match:
		// both true with "30" against "Unlimited" returns true.
		boolean returnValue = false;
		FcLitigationHold toClientC = (FcLitigationHold) toClientField.getIComponent();
		boolean toClientValue = toClientC.isLitigationHoldEnabled();
		boolean fromClientValue = isLitigationHoldEnabled();
		if(fromClientValue != toClientValue) {
			returnValue = true;
		}else {
			String toClientDuration = toClientC.getLitigationHoldDuration();
			String fromClientDuration = getLitigationHoldDuration();
			if(toClientDuration.compareTo(fromClientDuration) != 0) {
				returnValue = true;
			}
		}

		// Only a true-to-false switch marks defaultValueUserInput; nothing here clears it again.
		if(toClientValue == true &&  fromClientValue == false) {
			//Here user can edit only true to false, for any other scenario user value will be over written by admin
			defaultValueUserInput = true;
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		// Overlays the user's values on this template component. An enabled hold copies the flag
		// and the duration, while a disabled one copies only the flag, so the template's duration
		// stays.
		Long componentId = userDataField.getComponentId();
		// 80 is the litigation hold component type
		if(componentId.intValue() == 80) {
			FcLitigationHold userC = (FcLitigationHold) userDataField.getIComponent();
			boolean litigationHold = userC.isLitigationHoldEnabled();
			if(litigationHold) {
				setLitigationHoldEnabled(litigationHold);
				String duration = userC.getLitigationHoldDuration();
				setLitigationHoldDuration(duration);
			}else{
				setLitigationHoldEnabled(litigationHold);
			}
			logg.log(Level.INFO," Apply Template User field update over the template value "+litigationHold);
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		// Passing null configProps skips the CSV selection filter below.
		setAttributesToAD(fcLayoutField,isModification,null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		// This field mapped with two attributes. so no need to verify the attribType. set to respective attributes.
		// If this field available in configProps, update AD or not based on configProps
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_holdEnabled = fcAttributesList.get(0);								//0->LitigationHoldEnabled
		FcAttributes fcAttr_holdDuration = fcAttributesList.get(1);   							//1->LitigationHoldDuration
		// On creation a disabled hold sends null for both attributes. On modification it sends
		// false for the flag and null for the duration, which the else branch also yields.
		if(!isModification && hasEmptyValue()) {
			fcAttr_holdEnabled.setAttributeValue(null);
			fcAttr_holdDuration.setAttributeValue(null);
		}else {
			fcAttr_holdEnabled.setAttributeValue(litigationHoldEnabled);
			if(litigationHoldEnabled) {
				fcAttr_holdDuration.setAttributeValue(litigationHoldDuration);			
			}else {
				fcAttr_holdDuration.setAttributeValue(null);
			}	
		}
		if(configProps!=null) {
			String ldapName1 = fcAttr_holdEnabled.getAttribLdapName();   
			String ldapName2 = fcAttr_holdDuration.getAttribLdapName();  

			ArrayList  csvLdapNames     = (ArrayList)configProps.get("csvLdapNames");
			ArrayList  selectedLdapNames  = (ArrayList)configProps.get("selectedLdapNames");
			// If either attribute is a CSV column, both must be selected before either is written.
			// For example, with both in csvLdapNames but only the enabled name selected, both
			// attributes are marked not to update.
			if(csvLdapNames.contains(ldapName1) || csvLdapNames.contains(ldapName2)){
				if( !selectedLdapNames.contains(ldapName1) || !selectedLdapNames.contains(ldapName2)){
					// that attribute should not be updated. so set dontUpdateAD attribute.
					dontUpdateAttributeInAD(fcAttr_holdEnabled);
					dontUpdateAttributeInAD(fcAttr_holdDuration);
				}
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		// According to template value, set to respective attributes
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_holdEnabled = fcAttributesList.get(0);								//0->LitigationHoldEnabled
		FcAttributes fcAttr_holdDuration = fcAttributesList.get(1);   							//1->LitigationHoldDuration
		// Unlike setAttributesToAD, an enabled hold shows the duration unconditionally, and a
		// disabled one blanks both values.
		if(!hasEmptyValue()) {
			fcAttr_holdEnabled.setAttributeValue(litigationHoldEnabled);
			fcAttr_holdDuration.setAttributeValue(litigationHoldDuration);
		}else {
			fcAttr_holdEnabled.setAttributeValue(null);
			fcAttr_holdDuration.setAttributeValue(null);
		}	
	}

	@Override
	public  boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,  ArrayList filledheaders ,Properties prop) throws Exception{
		// All attributes available, so fill if present
		boolean isFilled=false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_holdEnabled = fcAttributesList.get(0);								//0->LitigationHoldEnabled
		FcAttributes fcAttr_holdDuration = fcAttributesList.get(1);   							//1->LitigationHoldDuration
		String holdEnabled_ldapName = fcAttr_holdEnabled.getAttribLdapName();        	
		String holdDuration_ldapName = fcAttr_holdDuration.getAttribLdapName();      	

		// Headers are matched case-insensitively against the two LDAP names, and each match is
		// appended to filledheaders. The return value is true if at least one column matched.
		for(int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if(holdEnabled_ldapName.equalsIgnoreCase(headerLdapName)) {
				String value = valueVector.get(i).toString();
				// A value other than "true" leaves the flag as it is and marks
				// defaultValueUserInput instead, so "no" with an already true flag keeps it true.
				if(value.equalsIgnoreCase("true")) {
					litigationHoldEnabled = true;
				}else {
					//Here only set to false enabling this field value by admin. so user update will not affect.
					defaultValueUserInput = true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}else if(holdDuration_ldapName.equalsIgnoreCase(headerLdapName)) {
				String value = valueVector.get(i).toString();
				// The CSV text is copied verbatim, including an empty string.
				litigationHoldDuration = value;	
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}


	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj,Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_holdEnabled = fcAttributesList.get(0);    
		FcAttributes fcAttr_holdDuration = fcAttributesList.get(1);     
		// Custom fields are skipped entirely.
		if(!fcLayoutField.getIsCustomField()) {
			// When neither a user nor an admin set anything, both columns are stored as null.
			// Otherwise the flag is stored as the string "true" or "false"; for example, disabled
			// with defaultValueUserInput true stores "false" and the current duration.
			if(litigationHoldEnabled == false && (defaultValueUserInput == false)) { //No changes from user or admin
				//Null or empty data from add handler
				String bulkLayoutTableName = fcAttr_holdEnabled.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					// Both columns live in the table named by the enabled attribute. An existing
					// row for this object index is reused; otherwise a new row is added first and
					// then filled by updateRow.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null) {
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}	
					row.set(fcAttr_holdEnabled.getAttribColumnName(),null);
					row.set(fcAttr_holdDuration.getAttribColumnName(),null);
					dataObj.updateRow(row);
				}	
			}else {
				// Fill if admin enabled this field or user specified the value.
				String bulkLayoutTableName = fcAttr_holdEnabled.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null) {
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}	
					row.set(fcAttr_holdEnabled.getAttribColumnName(),Boolean.valueOf(litigationHoldEnabled).toString());
					row.set(fcAttr_holdDuration.getAttribColumnName(),litigationHoldDuration);
					dataObj.updateRow(row);
				}	
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId, Properties prop) throws DataAccessException {
		// Reads only the first row of the bulk table. hasValue is true when the enabled column is
		// non-null, matching what addRowForBulkMgmt writes.
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_holdEnabled = fcAttributesList.get(0);    
		FcAttributes fcAttr_holdDuration = fcAttributesList.get(1);     
		String bulkLayoutTableName = fcAttr_holdEnabled.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null) {
					if(row.get(fcAttr_holdEnabled.getAttribColumnName()) != null) {
						hasValue = true;
					}
					String value = row.get(fcAttr_holdEnabled.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_holdEnabled.getAttribColumnName());
					// Only the case-insensitive string "true" enables the hold; null, "" and
					// "false" all disable it.
					if(value.equalsIgnoreCase("true")) {
						litigationHoldEnabled = true;
					}else {
						litigationHoldEnabled = false;
					}
					// The duration is loaded only when a flag value was stored, and an empty or
					// null duration falls back to "Unlimited".
					if(hasValue) {
						String duration =row.get(fcAttr_holdDuration.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_holdDuration.getAttribColumnName());
						if(!duration.equals("")) {
							setLitigationHoldDuration(duration);
						}else {
							//default hold duration
							setLitigationHoldDuration("Unlimited");
						}
					}
				}
			}	
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		// A disabled hold counts as empty whatever its duration holds.
		if(!litigationHoldEnabled) {
			return true;
		}

		return false;
	}
	
	@Override
	public Object getValueForValidation() {
		// Returns the duration only for an enabled hold with a limited duration: enabled with "30"
		// gives "30", while "unlimited" in any case or a disabled hold gives null.
		if (litigationHoldEnabled) {
			if(!litigationHoldDuration.equalsIgnoreCase(
					"Unlimited")) {
				return litigationHoldDuration;
			}
		}
		return null;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop,boolean showADValue) {	
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_holdEnabled = fcAttributesList.get(0);    
		FcAttributes fcAttr_holdDuration = fcAttributesList.get(1);     
		String holdEnabled_ldapName = fcAttr_holdEnabled.getAttribLdapName();        	
		String holdDuration_ldapName = fcAttr_holdDuration.getAttribLdapName();    

		// Acts only when the directory returned values for the enabled attribute. Boolean.valueOf
		// makes only "true", ignoring case, true, and the first duration value is used, or
		// "Unlimited" when none came back.
		ArrayList holdEnabled_valueList = (ArrayList) valuesList.get(holdEnabled_ldapName);
		if(holdEnabled_valueList != null) {
			String value = (String)holdEnabled_valueList.get(0);
			Boolean adValue = Boolean.valueOf(value);
			String adDuration = "Unlimited";
			if(holdDuration_ldapName != null){
				ArrayList holdDuration_valueList = (ArrayList) valuesList.get(holdDuration_ldapName);
				if(holdDuration_valueList != null) {
					String duration = (String)holdDuration_valueList.get(0);
					adDuration = duration;
				}
			}
			// The directory values go into a clone stored in adDataContainer under the field id,
			// so this component itself is unchanged unless showADValue is set.
			FcLayoutField adField = fcLayoutField.clone();
			((FcLitigationHold)adField.getIComponent()).setLitigationHoldEnabled(adValue);
			((FcLitigationHold)adField.getIComponent()).setLitigationHoldDuration(adDuration);
			adDataContainer.put(adField.getFieldId(), adField);

			// Directory values fill gaps only. A false flag takes the directory flag, and a null
			// or "Unlimited" duration takes the directory duration, so false/"Unlimited" with
			// directory true/"365" becomes true/"365".
			if(showADValue) {
				if(litigationHoldEnabled == false) {
					litigationHoldEnabled = adValue ;
				}
				if(litigationHoldDuration == null || litigationHoldDuration.equals("Unlimited")) {
					setLitigationHoldDuration(adDuration) ; 
				}
			}	
		}
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		// Management-rule matching does not use this component: nothing is filled, and
		// isConditionSatisfied below always returns false.
		return;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId) {
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// A disabled hold shows the default text. An enabled one shows the enabled label, a <br>,
		// then the duration label with either the localized "unlimited" text or the raw duration.
		if(!litigationHoldEnabled) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		String returnStr = rb.getString("admp.reports.o365.lit_hold_enabled");
		String duration = litigationHoldDuration;
		if(litigationHoldDuration.equalsIgnoreCase("Unlimited")) {
			duration = rb.getString("admp.reports.reportinput.unlimited");
		}
		returnStr += "<br>"+rb.getString("admp.report.o365.lit_hold_duration")+": "+duration;
		return returnStr;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
			return rb.getString("admp.mgmt.fc_layout.component_text.litigation_hold_disabled");
	}
	
	/**
	 * Plain setter used by applyTemplate, fillFromBulkLayoutTable and setValuesFromAD; it does not
	 * touch defaultValueUserInput.
	 */
	public void setLitigationHoldEnabled(boolean userValue) {
		this.litigationHoldEnabled = userValue;
	}

	public boolean isLitigationHoldEnabled() {
		return this.litigationHoldEnabled;
	}

	public void setLitigationHoldDuration(String value) {
		this.litigationHoldDuration = value;
	}

	public String getLitigationHoldDuration() {
		return this.litigationHoldDuration;
	}
}
