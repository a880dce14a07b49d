/*
 * Holds the state of an editable drop-down field: a list of options and a free value that may or
 * may not match one of them. It loads that state from layout rows or from JSON, and writes it back
 * as rows or JSON. It converts values from other component types and maps the value to the field's
 * first attribute for AD updates, CSV import, bulk tables and rule matching. Three fields are
 * shared by every method: fcOptionList, userTypedValue and defaultValueUserInput. Option matching
 * compares trimmed values case-insensitively in most paths; addRow compares exactly.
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcEditableDropDown extends Component {

	/**
	 * Options with value, label and selected flag; setFcOptionList replaces the whole list.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	/**
	 * Current field value, independent of whether any option matches it; starts empty and
	 * setUserTypedValue ignores null.
	 */
	String userTypedValue = "";
	/**
	 * Marks an empty value as set on purpose, by clearing a previous value or by an empty CSV
	 * cell, so hasEmptyValue returns false and the empty value is still sent.
	 */
	private boolean defaultValueUserInput = false;

	@Override
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object makes the two-argument init load the options from persistence rows.
		init(fcLayoutField, new JSONObject());

	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty JSON object selects the database path; any other object is parsed by
		// init(JSONObject).
		if(fcComponentJsonObject.length() == 0){
			// Fetches every option row in the layoutDatatableName table that belongs to this
			// field's LAYOUT_FIELD_ID.
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if(!dataObject.isEmpty()){
					Iterator it = dataObject.getRows(layoutDatatableName);
					while(it.hasNext()){
						Row r = (Row)it.next();
						String value = (String) r.get("VALUE") != null ? (String)r.get("VALUE") : "";
						String label = (String) r.get("LABEL") != null ? (String)r.get("LABEL") : "";
						// Both flags are unboxed, so a null column throws; the catch below keeps
						// whatever options were read before that row.
						boolean isSelected = (Boolean) r.get("IS_SELECTED");
						boolean isUserTypedValue = (Boolean) r.get("IS_USER_TYPED_VALUE");	   
						// A row flagged as typed and selected becomes both the value and an
						// option; typed but not selected only sets the value; every other row
						// becomes an option. For example, rows {A, selected} and {foo, typed} give
						// options [A] and value foo.
						if(isUserTypedValue && isSelected) {
							this.userTypedValue = value;
							FcOption optionObject = new FcOption(value, label, isSelected);
							this.fcOptionList.add(optionObject);
						}
						else if(isUserTypedValue) {	
							this.userTypedValue = value;
						}
						else { 
							FcOption optionObject = new FcOption(value, label, isSelected);
							this.fcOptionList.add(optionObject);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// userTypedValue and FcOption are required keys, the same ones serializeToJSONObject
			// writes; a missing key throws, and options after the failure point are not loaded.
			this.userTypedValue = fcComponentJsonObject.getString("userTypedValue");
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for(int i = 0 ; i < fcOptionsJsonArr.length() ; i++){
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
				this.fcOptionList.add(fcOption);
			}

			// Optional key, so older JSON leaves the flag false.
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {		
			e.printStackTrace();
		}

	}

	@Override
	public Object getValueForValidation() {
		// Validation sees only the typed value, not the option selection.
		return this.userTypedValue ;
	}

	@Override
	public boolean updateRowWithComponentSwitch(FcLayoutField fcLayoutField, Long defaultComponetId, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		try{
			// Sets up the base component from the field before updateRow uses layoutDatatableName.
			super.init(fcLayoutField);
			// Id 1 reads the field's component as an FcSingleLine; its text becomes one selected
			// option and the typed value.
			if(defaultComponetId.intValue() == 1){
				String value = ((FcSingleLine)fcLayoutField.getIComponent()).getValue(); 
				FcOption fcOption = new FcOption(value,value, true);
				this.fcOptionList.add(fcOption);
				this.userTypedValue = value;
				return updateRow(fcLayoutField, dataObj, errorHandler, rb);
			}
			else if(defaultComponetId.intValue() == 3){
				FcDropDown userC = (FcDropDown) fcLayoutField.getIComponent();
				ArrayList<FcOption> optionsList = userC.getFcOptionList();
				String value = "";
				for(FcOption fcOption : optionsList){
					this.fcOptionList.add(fcOption);
					if(fcOption.getIsSelected())
						value = fcOption.getValue();
				}
				this.userTypedValue = value;
				return updateRow(fcLayoutField, dataObj, errorHandler, rb);
			}
			else if(defaultComponetId.intValue() == 74){
				FcDatePicker userC = (FcDatePicker) fcLayoutField.getIComponent();
				Long lDateValue = userC.getDateValueAsLong();
				String value = "";
				if( lDateValue != null && !lDateValue.equals(0L) ){
					value = lDateValue.toString();
				}
				FcOption fcOption = new FcOption(value,value, true);
				this.fcOptionList.add(fcOption);
				this.userTypedValue = value;
				return updateRow(fcLayoutField, dataObj, errorHandler, rb);
			}
			// Any other id writes nothing and reports failure.
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// Looks up the field row inside the given DataObject rather than querying the database.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow != null){
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
				for(FcOption fcOption : this.fcOptionList){
					String userValue = fcOption.getValue();
					// An option is flagged as typed when its value equals userTypedValue, ignoring
					// case.
					Boolean isUserTypedValue = userValue.equalsIgnoreCase(this.userTypedValue);
					Boolean isSelected = fcOption.getIsSelected();
					Boolean isAlreadyPresent = false;
					// Each option scans every existing row. The row with the same value gets the
					// option's flags, and a selected option clears both flags on every other row.
					// With options A (selected) and B and rows A and B, pass A selects A and
					// clears B. Pass B then only rewrites B, because B is not selected.
					Iterator it = dataObj.getRows(layoutDatatableName, cri);
					while(it.hasNext()){
						Row r = (Row)it.next();
						String existingValue = (String) r.get("VALUE");
						if(existingValue.equalsIgnoreCase(userValue)){
							r.set("IS_SELECTED", isSelected);
							r.set("IS_USER_TYPED_VALUE", isUserTypedValue);
							dataObj.updateRow(r);	
							isAlreadyPresent = true;
						}
						else{
							if(isSelected){
								r.set("IS_SELECTED", false);
								r.set("IS_USER_TYPED_VALUE", false);
								dataObj.updateRow(r);
							}
						}
					}
					// Options with no existing row are appended with their own flags.
					if(!isAlreadyPresent){
						Row r = new Row(layoutDatatableName);
						r.set("LAYOUT_FIELD_ID", (Long)fieldsRow.get("LAYOUT_FIELD_ID"));
						r.set("VALUE", userValue);
						r.set("LABEL", fcOption.getLabel());
						r.set("IS_SELECTED", fcOption.getIsSelected());
						r.set("IS_USER_TYPED_VALUE", isUserTypedValue);
						dataObj.addRow(r);
					}
				}
				return true;
			}
			else{
				// A missing field row is reported under the field id in errorHandler, and the
				// method returns false.
				JSONObject json = new JSONObject();
				json.put("SEVERITY","FIELD_UNAVAILABILITY");
				json.put("MESSAGE","FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcEditableDropDownJsonObject = new JSONObject();
		try {
			JSONArray fcOptionArray = new JSONArray();
			for (int i = 0 ; i < this.fcOptionList.size() ; ++i){
				FcOption fcOption = this.fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			// Same keys that init(JSONObject) reads back.
			fcEditableDropDownJsonObject.put("FcOption", fcOptionArray);

			fcEditableDropDownJsonObject.put("userTypedValue", this.userTypedValue);
			fcEditableDropDownJsonObject.put("defaultValueUserInput",this.defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcEditableDropDownJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Records whether any option equals the typed value exactly; this comparison is
		// case-sensitive.
		boolean isUserTypedValue = false;
		for(int i = 0; i < this.fcOptionList.size(); i++){
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcOption option = this.fcOptionList.get(i);
			r.set("VALUE", option.getValue());
			r.set("LABEL", option.getLabel());
			// The matching option is stored as both selected and typed; all others get both flags
			// false.
			if(this.userTypedValue.equals(option.getValue())){
				r.set("IS_SELECTED", true);
				r.set("IS_USER_TYPED_VALUE", true);
				isUserTypedValue = true;
			}
			else{
				r.set("IS_SELECTED", false);
				r.set("IS_USER_TYPED_VALUE", false);
			}
			dataObj.addRow(r);
		}
		// A typed value that matches no option is stored as its own row, with value and label
		// equal to the text, typed but not selected. The database init reads such a row back only
		// into userTypedValue. This also runs for an empty typed value.
		if(!isUserTypedValue){
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("VALUE", this.userTypedValue);
			r.set("LABEL", this.userTypedValue);
			r.set("IS_SELECTED", false);
			r.set("IS_USER_TYPED_VALUE", true);
			dataObj.addRow(r);
		}

	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// Casts the other field's component to this class and compares typed values
		// case-sensitively.
		FcEditableDropDown toClientC = (FcEditableDropDown) toClientField.getIComponent();
		String toClientValue = toClientC.getUserTypedValue();
		String fromClientValue = this.getUserTypedValue();
		if(!(fromClientValue.equals(toClientValue))){
			returnValue = true;
		}
		// The user cleared a previously set value.
		if((!(toClientValue.equalsIgnoreCase("")))&& (fromClientValue.equalsIgnoreCase(""))){
			// With the flag set, hasEmptyValue returns false, so setAttributesToAD sends the
			// cleared value instead of null.
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		// Each branch selects the options whose trimmed value equals the source value ignoring
		// case, deselects the rest, and stores the source value even when no option matches.
		Long componentId = userDataField.getComponentId();
		// Id 18 reads another FcEditableDropDown; its typed value is copied without trimming.
		if( componentId.intValue() == 18 ){
			FcEditableDropDown userC = (FcEditableDropDown) userDataField.getIComponent();
			String userTypedValue = userC.getUserTypedValue();
			int optListLen = this.fcOptionList.size();
			for(int indx1 = 0; indx1 < optListLen; indx1++){
				FcOption option = this.fcOptionList.get(indx1);
				String optVal = option.getValue().trim();
				if( optVal.equalsIgnoreCase(userTypedValue) ){
					option.setIsSelected(true);
				}else{
					option.setIsSelected(false);
				}
			}
			setUserTypedValue( userTypedValue );
		}else if( componentId.intValue() == 1 ){
			FcSingleLine userC = (FcSingleLine) userDataField.getIComponent();
			// Id 1 reads an FcSingleLine; its text is trimmed before matching and storing.
			String singleLineVal = userC.getValue().trim();
			int optListLen = this.fcOptionList.size();
			for(int indx1 = 0; indx1 < optListLen; indx1++){
				FcOption option = this.fcOptionList.get(indx1);
				String optVal = option.getValue().trim();
				if( optVal.equalsIgnoreCase(singleLineVal) ){
					option.setIsSelected(true);
				}else{
					option.setIsSelected(false);
				}
			}
			setUserTypedValue( singleLineVal );
		}else if( componentId.intValue() == 3 ){
			FcDropDown userC = (FcDropDown) userDataField.getIComponent();
			ArrayList<FcOption> optionsList = userC.getFcOptionList();
			// Id 3 reads an FcDropDown; the last selected option's value wins, and "" when none is
			// selected.
			String selectedValue = "";
			for(int indx1 = 0; indx1 < optionsList.size(); indx1++){
				FcOption option = optionsList.get(indx1);
				if( option.getIsSelected() ){
					selectedValue  = option.getValue();
				}
			}
			int optListLen = this.fcOptionList.size();
			for(int indx2 = 0; indx2 < optListLen; indx2++){
				FcOption option = this.fcOptionList.get(indx2);
				String optVal = option.getValue().trim();
				if( optVal.equalsIgnoreCase(selectedValue) ){
					option.setIsSelected(true);
				}else{
					option.setIsSelected(false);
				}
			}
			setUserTypedValue( selectedValue );
		}else if( componentId.intValue() == 74 ){
			FcDatePicker userC = (FcDatePicker) userDataField.getIComponent();
			// Id 74 reads an FcDatePicker; a null or 0 date becomes "", which deselects options
			// whose values are not blank.
			Long lDateValue = userC.getDateValueAsLong();
			String sDateValue = "";
			if( lDateValue != null && !lDateValue.equals(0L) ){
				sDateValue = lDateValue.toString();
			}
			int optListLen = this.fcOptionList.size();
			for(int indx1 = 0; indx1 < optListLen; indx1++){
				FcOption option = this.fcOptionList.get(indx1);
				String optVal = option.getValue().trim();
				if( optVal.equalsIgnoreCase(sDateValue) ){
					option.setIsSelected(true);
				}else{
					option.setIsSelected(false);
				}
			}
			setUserTypedValue( sDateValue );
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField,isModification,null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the field's first attribute carries this component's value.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// On creation, an unintended empty value becomes null; on modification the typed value is
		// sent even when it is empty.
		if (!isModification && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		}
		else {
			fcAttribute.setAttributeValue(this.getUserTypedValue());
		}
		// With configProps, only attributes listed in csvLdapNames are filtered further; those
		// absent from selectedLdapNames are skipped in the AD update.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			if (csvLdapNames.contains(ldapName)) {
				if (!selectedLdapNames.contains(ldapName)) {
					this.dontUpdateAttributeInAD(fcAttribute);
				} else {
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					// overrideTemplateConfig must be present here or unboxing throws; when it is
					// true, the clearIfEmpty value from configProps replaces the field's own
					// setting.
					boolean overrideTemplateConfig = (boolean)configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig){
						clearIfEmpty = (boolean)configProps.get("clearIfEmpty");
					}
					// An empty value is skipped unless clearing is allowed: "" with clearIfEmpty
					// false leaves the attribute untouched, while true sends it.
					if (this.userTypedValue != null && this.userTypedValue.equals("") && !clearIfEmpty) {
						this.dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}else{
			// Without configProps, the field's own clear-if-empty setting alone decides.
			boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
			if (this.userTypedValue != null && this.userTypedValue.equals("") && !clearIfEmpty) {
				this.dontUpdateAttributeInAD(fcAttribute);
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// showInUI becomes true only for attributes listed in csvLdapNames on fields that are
		// neither hidden nor read-only; then even an unintended empty value is shown as "" instead
		// of null.
		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null){
			ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
			if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
				showInUI = true;
			}
		}
		if (this.hasEmptyValue() && !showInUI) {
			fcAttribute.setAttributeValue(null);
		}else{
			fcAttribute.setAttributeValue(this.userTypedValue);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop)  throws Exception{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// The loop does not stop at the first header match; a repeated header lets the later
		// column win and is added to filledheaders again.
		for (int i=0;i<headerVector.size();i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				this.userTypedValue = valueVector.get(i).toString();
				// Options are reselected by trimmed, case-insensitive match, while the value
				// itself is kept untrimmed.
				for(FcOption fcOption : this.fcOptionList){
					if(fcOption.getValue().trim().equalsIgnoreCase(this.userTypedValue.trim()))
						fcOption.setIsSelected(true);
					else
						fcOption.setIsSelected(false);
				}
				// An empty cell counts as an intended empty value, so later stages send it instead
				// of null.
				if(this.userTypedValue.equalsIgnoreCase("")){
					this.defaultValueUserInput = true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields are written through FcLayoutUtil.addCustomAttribRow. Other fields write
		// into the row of their bulk layout table for this object index, and a blank table name
		// writes nothing.
		if (fcLayoutField.getIsCustomField()) {
			FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), userTypedValue, objectIndexId, objectIndexType);
		}
		else {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if (row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID",objectIndexId);
					row.set("OBJECT_INDEX_TYPE",objectIndexType);
					// A new row is added before its column is set; the updateRow below then
					// records the value for both new and existing rows.
					dataObj.addRow(row);
				}
				row.set(fcAttr.getAttribColumnName(),userTypedValue);
				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// Needs a table name and a non-empty DataObject containing that table; only the first row
		// is read.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()&& dataObj.containsTable(bulkLayoutTableName)){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if (row != null) {
				// hasValue is true for any non-null stored value, including ""; a null column is
				// loaded into the component as "".
				if (row.get(fcAttr.getAttribColumnName()) != null) {
					hasValue = true;
				}
				String value = (row.get(fcAttr.getAttribColumnName())==null)? "" : (String)row.get(fcAttr.getAttribColumnName());
				setValueInComponent(value);
			}
		}
		return hasValue;
	}

	@Override
	public void fillCustomValue(FcLayoutField fcLayoutField, String ldapName, String value) throws DataAccessException {
		setValueInComponent(value);
	}

	private void setValueInComponent(String value) {
		// In every case userTypedValue ends up equal to the given value; matching only changes
		// selection flags. For example, option " Sales " with value "sales" becomes selected and
		// the value stays "sales".
		boolean isValueAvailable = false;
		for(FcOption fcOption : this.fcOptionList){
			if(fcOption.getValue().trim().equalsIgnoreCase(value.trim())){
				isValueAvailable = true;
				this.userTypedValue = value;
				fcOption.setIsSelected(true);
			}
			else
				fcOption.setIsSelected(false);
		}
		if(!isValueAvailable){
			this.userTypedValue = value;
		}
	}

	@Override
	public boolean hasEmptyValue() {
		// Empty counts only when it was not marked as intentional.
		if (this.userTypedValue.equals("") && !this.defaultValueUserInput) {
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// The template value is captured before the AD value may replace it below.
		String templateValue = getUserTypedValue();
		// valuesList maps the LDAP name to a list, and only its first element is used.
		ArrayList valueList = (ArrayList)valuesList.get(ldapName);
		if (valueList != null) {
			String adValue = (String)valueList.get(0);
			// A clone of the field carries the AD value into adDataContainer, leaving this
			// component's template value separate.
			FcLayoutField adField = fcLayoutField.clone();
			((FcEditableDropDown)adField.getIComponent()).setUserTypedValue(adValue);
			adDataContainer.put(adField.getFieldId(), adField);
			// The AD value is taken into this component only when showADValue is set and the
			// template value is null or empty; options that do not match keep their current flags.
			if(showADValue && (templateValue == null || templateValue.equals(""))){
				boolean isValueAvailable = false;
				for(FcOption fcOption : this.fcOptionList){
					if(fcOption.getValue().trim().equalsIgnoreCase(adValue.trim())){
						isValueAvailable = true;
						this.userTypedValue = adValue;
						fcOption.setIsSelected(true);
					}
				}
				if(!isValueAvailable){
					this.userTypedValue = adValue;
				}
			}
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first entry of fieldValues is read.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				// Multi-valued inputs are not handled.
				if (!admpInput.getIsMultiple()) {
					String ruleValue = admpInput.getValue();
					boolean isValueAvailable = false;
					// Matching options are selected; options that do not match keep their flags,
					// and the rule value is stored either way.
					for(FcOption fcOption : this.fcOptionList){
						if(fcOption.getValue().trim().equalsIgnoreCase(ruleValue.trim())){
							isValueAvailable = true;
							this.userTypedValue = ruleValue;
							fcOption.setIsSelected(true);
						}
					}
					if(!isValueAvailable){
						this.userTypedValue = ruleValue;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			// Always returns a one-element list holding the typed value, unless AdmpInput
			// construction throws.
			AdmpInput admpInput = new AdmpInput();
			admpInput.setValue(userTypedValue);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try{
			// A missing fieldValues entry or a multi-valued input never satisfies a condition.
			if(!valueObj.has("fieldValues")){
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");	//No I18N
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple()){
				return false;
			}
			String dbValue = admpInput.getValue();
			// Case-insensitive equality, so "Sales" matches "sales"; an empty value matches an
			// empty rule value.
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
				if(this.userTypedValue.equalsIgnoreCase(dbValue)) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 6) {
				if(this.userTypedValue.toLowerCase().startsWith(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 2) {
				if(!(this.userTypedValue.trim().isEmpty()) && this.userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 3) {
				if(!(this.userTypedValue.trim().isEmpty()) && !this.userTypedValue.equalsIgnoreCase(dbValue)) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 4) {
				if(this.userTypedValue.trim().isEmpty()) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 5) {
				if(!(this.userTypedValue.trim().isEmpty())) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 7) {
				if(this.userTypedValue.toLowerCase().endsWith(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 8) {
				if(!(this.userTypedValue.trim().isEmpty()) && this.userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 9) {
				if(!(this.userTypedValue.trim().isEmpty()) && !this.userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			// Unlisted criteria ids are never satisfied.
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// An empty value shows the default text; any other value is HTML-escaped for display.
		if(this.userTypedValue.equals(""))
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		return EscapeUtil.escSplCharsAsHTML(this.userTypedValue);

	}
	@Override
	public String getRuleFieldListDefaultDisplayValue(
			AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		// The help text follows the no-value text after three spaces.
		if(canAddHelpTxt)
			returnValue = returnValue + "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad") ;
		return returnValue ;
	}

	public void setFcOptionList(ArrayList<FcOption> userValue) {
		// null is ignored; otherwise the given list is kept by reference, so later changes to it
		// show up here.
		if(userValue != null)		this.fcOptionList = userValue;
	}

	public void setUserTypedValue(String userValue) {
		// null is ignored and the current value is kept.
		if(userValue != null)		this.userTypedValue = userValue;
	}

	public ArrayList<FcOption> getFcOptionList() {
		// Returns the live list, so changes made by callers affect this component.
		return fcOptionList;
	}

	public String getUserTypedValue() {
		return userTypedValue;
	}
}
