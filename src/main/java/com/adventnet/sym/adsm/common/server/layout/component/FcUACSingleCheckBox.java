/*
 * Models a checkbox that stands for one bit mask within an account-status number: value holds the
 * mask and checked says whether all of its bits are set. State comes in from a JSON object or a
 * layout table row, from CSV input, from a bulk layout row or from directory values. It goes back
 * out through table rows, bulk rows or the first FcAttributes entry of the field.
 * defaultValueUserInput marks an explicit uncheck, so an unchecked box can clear its bits instead
 * of counting as empty; hasEmptyValue, applyTemplate and addRowForBulkMgmt all depend on it.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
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

public class FcUACSingleCheckBox extends Component {
	
	/**
	 * The bit mask this box controls; it stays 0 until init or setValue supplies one.
	 */
	private Long value = 0l;
	private boolean checked = false;
	/**
	 * Set when a checked box is cleared by the user or when input asks for the mask to be removed;
	 * it lets an unchecked box still count as a value to apply.
	 */
	private boolean defaultValueUserInput = false;
	
	public FcUACSingleCheckBox() {
		super();
	}
	
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
		
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		 try{
		 	Thread.dumpStack();
		  }catch(Exception e){
			  e.printStackTrace();
		  }
	}
	
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// A non-empty JSON object takes priority over the stored row; with neither, nothing is
		// loaded and the fields keep their defaults.
		if(fcComponentJsonObject.length() > 0){
			init(fcComponentJsonObject);
		}else if(dataObject != null){
			try {
				// Reads CHECKED and VALUE from the layout row whose LAYOUT_FIELD_ID matches this
				// field; any exception is printed and the previous values stay.
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				Row r = dataObject.getRow(layoutDatatableName,cri); 
				if(!dataObject.isEmpty()){
					checked = (Boolean) r.get("CHECKED");
					value = (Long) r.get("VALUE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			 try{
				 	Thread.dumpStack();
				  }catch(Exception e){
					  e.printStackTrace();
			  	}			
		}
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		// checked and value are required keys: if one is missing, getBoolean or getLong throws,
		// the exception is printed and the keys after it are not read, while defaultValueUserInput
		// is optional.
		try {
			this.checked = fcComponentJsonObject.getBoolean("checked");
			this.value = fcComponentJsonObject.getLong("value");
			if(fcComponentJsonObject.has("defaultValueUserInput")) {
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}	
	
	@Override
	public JSONObject serializeToJSONObject() {
		// Writes the same three keys that init(JSONObject) reads, so the result can be fed back
		// into it.
		JSONObject	fcUACSingleCheckBoxJsonObject = new JSONObject();
		try {
			fcUACSingleCheckBoxJsonObject.put("checked", checked);
			fcUACSingleCheckBoxJsonObject.put("value", value);
			fcUACSingleCheckBoxJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcUACSingleCheckBoxJsonObject;
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// The new row holds only the field id and the two stored columns; defaultValueUserInput is
		// not persisted.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("CHECKED", checked);
		r.set("VALUE", value);
		dataObj.addRow(r);
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// Two lookups: FIELD_ID finds the FcLayoutFields row and its LAYOUT_FIELD_ID, which then
		// finds the component row. A missing field row records a FIELD_UNAVAILABILITY error keyed
		// by field id; a missing component row returns false with no error entry.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
			if(fieldsRow == null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(layoutDatatableName,cri); 
			if(r == null) {
				return false;
			}
			r.set("CHECKED", checked);
			r.set("VALUE", value);
			dataObj.updateRow(r);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		
		// The cast requires the field sent to the client to hold a component of this same class.
		FcUACSingleCheckBox toClientC = (FcUACSingleCheckBox) toClientField.getIComponent();
		boolean toClientValue = toClientC.isChecked();
		boolean fromClientValue = this.isChecked();
		
		// This instance carries the state from the client, so any difference in checked state
		// counts as a change.
		if(fromClientValue != toClientValue) {
			returnValue = true;
		}
		
		// A change from checked to unchecked is also recorded as an explicit clear, which keeps
		// hasEmptyValue false and lets bulk handling remove the bits.
		if (toClientValue) 
		{
			if (!fromClientValue)
			{
				defaultValueUserInput = true;
			}
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		
		if(componentId.intValue() == 33){ //apply template value only if the field is a UAC checkbox
			FcUACSingleCheckBox userC = (FcUACSingleCheckBox) userDataField.getIComponent();
			boolean userValue = userC.isChecked();
			
			logg.log(Level.INFO," Apply Template User field update over the template value "+userValue);
			
			// The user's value replaces the template's when it is checked, or when it was
			// unchecked explicitly. For example, a user box that is false with no explicit clear
			// leaves a template value of true in place.
			if (userValue || userC.getIsDefaultUserInput())
			{
				this.setChecked(userValue);
			}
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		
		try
		{
			// Only the first attribute of the field is used.
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute = fcAttributesList.get(0);
			
			// only set the attribute values if authorized or it is a template data
			if ((!fcLayoutField.getIsAuthorized()) && (!fcLayoutField.getIsTemplateData()))
			{
				fcAttribute.setAttributeValue(null);
			}
			else
			{
				// The attribute gets a JSON object holding isChecked and the mask rather than a
				// plain number.
				JSONObject valueObj = new JSONObject();
				valueObj.put("isChecked",checked);
				valueObj.put("value",value);
				
				fcAttribute.setAttributeValue(valueObj);
			}
			
			//to check whether attribute present in the configuration is manually selected to be changed. 
			if(configProps != null) {
				String ldapName = fcAttribute.getAttribLdapName();
				ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
				ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

				// An attribute listed in the CSV names but not among the selected names is marked
				// so it is not written; both properties must hold ArrayLists.
				if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
					dontUpdateAttributeInAD(fcAttribute);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		// A checked box shows its mask as a decimal string, for example "2" for mask 2; an
		// unchecked one shows null.
		if (checked) {
			fcAttribute.setAttributeValue(value+"");
		}
		else {
			fcAttribute.setAttributeValue(null);
		}
	}
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userFcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Merges this box's mask, when checked, with the number already held by the user field's
		// attribute. For example, mask 2 checked and a user value of "16" give "18"; a total of 0
		// becomes null.
		Long uacValue = 0l;
		
		if(checked)
		{
			uacValue = uacValue| value;
		}
		if (userFcLayoutField != null)
		{
			ArrayList<FcAttributes> userFcAttributesList = userFcLayoutField.getFcAttributeList();
			FcAttributes userFcAttribute = userFcAttributesList.get(0);
			// The user attribute value must be a decimal string, because Long.valueOf parses it.
			String uacString = (String)userFcAttribute.getAttribValue();
			
			if (uacString != null)
			{
				uacValue = uacValue | Long.valueOf(uacString);
			}
		}
		if (uacValue.equals(0l))
		{
			fcAttribute.setAttributeValue(null);
		}
		else
		{
			fcAttribute.setAttributeValue(uacValue.toString());
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String ldapName = fcAttr.getAttribLdapName();
		
		// Headers match the attribute's LDAP name ignoring case; every matching column is
		// processed and added to filledheaders.
		for(int i=0;i<headerVector.size();i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				String value = valueVector.get(i).toString();
				if(value != null && !value.trim().equals(""))
				{
					boolean splitInput = false;
					// Input of the form "set;remove" splits into two masks, and either part may be
					// empty. A lone number is checked against this box's bits directly. Note that
					// "5;" splits to a length of 2 with an empty remove part.
					String[] UACSplit = value.toString().split(";", -1);
					if (UACSplit.length > 1)
					{
						splitInput = true;
					}
					
					try
		    		{
						if (!splitInput)
						{
							// A lone number checks the box only if all mask bits are present. With
							// mask 2, input 6 (binary 110) checks it and input 5 (binary 101)
							// unchecks it.
							if(((Long.valueOf(value)) & (this.value)) == this.value)
							{
								checked = true;
							}
							else
							{
								checked = false;
							}
						}
						else
						{
							Long uacSetValue = 0l;
							Long uacRemoveValue = 0l;
							
							if (UACSplit[0].length() > 0)
							{
								uacSetValue  = Long.valueOf(UACSplit[0]);
							}
							if (UACSplit[1].length() > 0)
							{
								uacRemoveValue  = Long.valueOf(UACSplit[1]);
							}
							
							// The set part is tested first: if it is positive and holds the whole
							// mask, the box is checked. Otherwise a positive remove part holding
							// the mask unchecks the box and marks the clear as explicit; if
							// neither matches, checked keeps its earlier state. For example, mask
							// 2 with "0;2" gives an unchecked box with defaultValueUserInput true.
							if (uacSetValue.compareTo(0l) > 0 && (uacSetValue & this.value) == this.value)
							{
								checked = true;
							}
							else if (uacRemoveValue.compareTo(0l) > 0 && (uacRemoveValue & this.value) == this.value)
							{
								defaultValueUserInput = true;
								checked = false ;
							}
						}
		    		}
		    		catch(Exception e)
		    		{
		    			// A value that will not parse is only printed, and the header below is
		    			// still counted as filled.
		    			System.out.println("error in reading userAccountControl value--"+value);
		    		}
					filledheaders.add(headerLdapName);
		    		isFilled = true;
				}
			}
		}
    	return isFilled;
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		//custom fields should not be added to bulk layout table.
		if(fcLayoutField.getIsCustomField() || hasEmptyValue()) { 
			return;
		}
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
			return;
		}
		// All boxes of one object share a single bulk row, which is found or created by object
		// index id and type; each call merges only its own mask into it.
		Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
		if(row == null) {
			row = new Row(bulkLayoutTableName);
			row.set("OBJECT_INDEX_ID", objectIndexId);
			row.set("OBJECT_INDEX_TYPE", objectIndexType);
			dataObj.addRow(row);
		}
		
		
		// ACCOUNT_STATUS is stored as a decimal string and starts at 512 when absent or empty.
		String uacValue =  row.get("ACCOUNT_STATUS") == null ? "" : (String)row.get("ACCOUNT_STATUS");
		if(uacValue == null || uacValue.equals("")) {
			uacValue = "512";
		}
		Long uacLongVal = Long.valueOf(uacValue);
		Long nonUACVal = (Long)row.get("NON_UAC_VALUE");
		if(nonUACVal == null) {
			nonUACVal = 0L;
		}
		// A checked box sets its mask in ACCOUNT_STATUS and clears it from NON_UAC_VALUE; an
		// explicit clear does the reverse, so NON_UAC_VALUE collects the bits to remove. For
		// example, mask 2 with status 512 and non-UAC 0, explicitly cleared, gives status 512 and
		// non-UAC 2.
		if(this.checked) {
			uacLongVal = uacLongVal | this.value;
			nonUACVal = nonUACVal & ~value;
		}
		else if(defaultValueUserInput){
			nonUACVal = nonUACVal | this.value;
			uacLongVal = uacLongVal  & ~value;
		}
		
		row.set("ACCOUNT_STATUS", uacLongVal.toString());
		row.set("NON_UAC_VALUE", nonUACVal);
		dataObj.updateRow(row);
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// Only the first row of the bulk table is read; an empty or absent table returns false and
		// leaves the state unchanged.
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("") || dataObj.isEmpty()) {
			return hasValue;
		}
		
		if(!dataObj.containsTable(bulkLayoutTableName)) {
			return hasValue;
		}
		Row row = dataObj.getFirstRow(bulkLayoutTableName);		
		if(row == null) {
			return hasValue;
		}
		
		Integer objectIndexType = (Integer)row.get("OBJECT_INDEX_TYPE");
		// hasValue reports only whether ACCOUNT_STATUS was stored, but the checked state below is
		// set either way.
		if(row.get("ACCOUNT_STATUS") != null) {
			hasValue = true;
		}
		Long nonUACVal = (Long)row.get("NON_UAC_VALUE");
		if(nonUACVal == null) {
			nonUACVal = 0L;
		}
		String uacValue =  row.get("ACCOUNT_STATUS") == null ? "512" : (String)row.get("ACCOUNT_STATUS");
		// A missing status is read as 512, and the box is checked only if every one of its mask
		// bits is set in the status.
		if((Long.valueOf(uacValue) & this.value) == this.value) { //mask the account status with the UAC value 
			checked = true;
		}
		else {
			checked = false;
			if(((nonUACVal & this.value) == this.value) && objectIndexType.equals(FcExecuteActionConstants.userDataId) || objectIndexType.equals(FcExecuteActionConstants.resultDataId)) {
				this.defaultValueUserInput = true;
			} 
		}
		
		return hasValue;
	}
	
	@Override
	public boolean hasEmptyValue() {
		// An explicit clear counts as a value, so only a box that is unchecked and not explicitly
		// cleared is treated as empty.
		if(!checked && !defaultValueUserInput)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);		
		String ldapName = fcAttribute.getAttribLdapName();
		// Directory values are keyed by LDAP name; only the first entry is parsed, and it must be
		// a decimal number.
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		
		if(valueList != null)
		{
			String adValue = (String) valueList.get(0);
			boolean isCheckedInAD = false;
			if(((Long.valueOf(adValue)) & (this.value)) == this.value)
			{
				isCheckedInAD = true;
			}
			
			// A clone of the field, set to the directory's state, is stored in adDataContainer
			// under the field id.
			FcLayoutField adField = fcLayoutField.clone();
			((FcUACSingleCheckBox)adField.getIComponent()).setChecked(isCheckedInAD);
			adDataContainer.put(adField.getFieldId(), adField);
			
			// With showADValue set, a box that is set in the directory checks an unchecked form
			// box; this step never unchecks one.
			if(showADValue && !checked && isCheckedInAD)
			{
				this.checked= true;
			}
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {

	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Returns the resource text for true when checked, and the default text for false
		// otherwise.
		if(checked) {
			return rb.getString("admp.mgmt.fc_layout.component_text.true");
		}
		return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return rb.getString("admp.mgmt.fc_layout.component_text.false");
	}
	
	public void setChecked(boolean userValue) {
		this.checked = userValue;
	}
	
	public void setValue(Long userValue) {
		this.value = userValue;
	}
	
	public boolean isChecked() {
		return checked;
	}

	public Long getValue() {
		return value;
	}
	
	/**
	 * Read by applyTemplate on another instance to decide whether an unchecked user value
	 * overrides the template.
	 */
	public boolean getIsDefaultUserInput() {
		return defaultValueUserInput;
	}
}
