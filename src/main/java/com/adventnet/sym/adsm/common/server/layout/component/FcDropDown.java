/*
 * Models a dropdown field of a form layout as an ordered list of options. Each option has a value,
 * a label and a selected flag, and the component also keeps a name and a stored selected value.
 * The options are filled from a JSON description, from the stored option rows of the layout field,
 * or from an FcUACGrouping. They can also come from another component's value during a template
 * overlay or a component switch. The selection then flows outward into stored option rows, the
 * layout field's first attribute for AD and bulk work, display text, query criteria and LDAP
 * filter strings, though methods differ on whether the first or last flagged option counts.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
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
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcDropDown extends Component{ 
	/**
	 * Selected value as read by the JSON initializer; when several entries are flagged selected,
	 * the last one wins. isConditionSatisfied tests this field rather than the option list, and
	 * setAttributesToAD falls back to it for a modification with no selected option.
	 */
	String value = "";
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Ordered options. getValueFromComponent, getValueForValidation, isUserChangedValue and
	 * setAttributesToAD take the first selected option. getCriteria, getLdapQuery, setValuesFromAD
	 * and the display path for bulk fields loop without breaking and so end on the last one.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	/**
	 * Defaults to dropDown and a JSON name key overrides it. hasEmptyValue can only report empty
	 * while the name is dropDown, ignoring case; any other name makes the component count as never
	 * empty.
	 */
	String name = "dropDown";
	
	/**
	 * Passes an empty JSON object, so the two-argument init takes its storage path and loads the
	 * options from the layout table.
	 */
	@Override
	public void init(FcLayoutField fcLayoutField){
		init(fcLayoutField, new JSONObject());
	}
	
	/**
	 * Each FcOption entry needs value, label and isSelected. A missing key throws JSONException,
	 * which is printed and ends the loop, keeping the options already added. Options are appended
	 * to the current list without clearing it. Example: entries A(false) and B(true) add two
	 * options and set value to B. The name key is read only after the whole array, so an error in
	 * the array leaves the default name.
	 */
	@Override
	public void init(JSONObject fcComponentJsonObject){
		try {
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for(int i=0; i<fcOptionsJsonArr.length(); i++){
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				if(fcOptionJsonObj.getBoolean("isSelected"))
				{
					value = fcOptionJsonObj.getString("value");
				}
				fcOptionList.add(fcOption);
			}
			if(fcComponentJsonObject.has("name"))
			{
				name = fcComponentJsonObject.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * super.init runs first on both paths. An empty JSON object selects the storage path: the
	 * options are read from layoutDatatableName rows of this field's layout field id. A non-empty
	 * object is handed to the JSON initializer instead.
	 */
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length() == 0) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(layoutDatatableName));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			query.setCriteria(cri);
			// Options come out ordered by VALUE ascending, and that order is kept in the list and
			// in every later loop over it.
			query.addSortColumn(new SortColumn(Column.getColumn(layoutDatatableName, "VALUE"), true));
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if(!dataObject.isEmpty()) {
					@SuppressWarnings("unchecked")
					Iterator<Row> it = dataObject.getRows(layoutDatatableName);
					while(it.hasNext()) {
						Row r = it.next();
						// A null VALUE or LABEL becomes an empty string, so later trim and
						// equalsIgnoreCase calls on the option get a string. This local value is
						// separate from the field, which the storage path leaves unchanged.
						String value = (String)r.get("VALUE") != null ? (String)r.get("VALUE") : "";
						String label = (String)r.get("LABEL") != null ? (String)r.get("LABEL") : "";
						boolean isSelected = (Boolean)r.get("IS_SELECTED");
						FcOption optionObject = new FcOption(value, label, isSelected);
						fcOptionList.add(optionObject);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}
	
	/**
	 * Only an FcUACGrouping source has an effect. The list is replaced by two options, value 1
	 * with the enabled label key and value 2 with the disabled label key. An account-disabled
	 * value of 2 selects the second option and 1 selects the first. Any other value leaves both
	 * flags as the two-argument FcOption constructor set them.
	 */
	public void init(Component component) {
		if(component instanceof FcUACGrouping) {
			ArrayList<FcOption> fcOptionArrayList = new ArrayList<FcOption>();
			FcOption fcEnableOption = new FcOption("1","admp.mgmt.common.text.enabled");
			FcOption fcDisableOption = new FcOption("2","admp.mgmt.common.text.disabled");
			if (((FcUACGrouping)component).getAccountDisabledValue().intValue() == 2) {
				fcDisableOption.setIsSelected(true);
				fcEnableOption.setIsSelected(false);
			} else if(((FcUACGrouping)component).getAccountDisabledValue().intValue() == 1) {
				fcDisableOption.setIsSelected(false);
				fcEnableOption.setIsSelected(true);
			}
			fcOptionArrayList.add(fcEnableOption);
			fcOptionArrayList.add(fcDisableOption);
			// The list reference is replaced, so options loaded earlier are dropped.
			this.setFcOptionList(fcOptionArrayList);
		}
	}
	
	/**
	 * Produces one AdmpInput per selected option, carrying only the value. No selection gives an
	 * empty list, and several flagged options give several inputs.
	 */
	@Override
	public ArrayList<AdmpInput> getAdmpInputList(){
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		for (FcOption fcOption : fcOptionList) {
			if(fcOption.getIsSelected()) {
				AdmpInput admpInput = new AdmpInput();
				admpInput.setValue(fcOption.getValue());
				admpInputList.add(admpInput);
			}	
		}
		return admpInputList;
	}
	
	@Override
	public JSONObject serializeToJSONObject(){
		JSONObject fcDropDownJsonObject = new JSONObject();
		try {
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0 ; i<fcOptionList.size(); i++){
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcDropDownJsonObject.put("FcOption",fcOptionArray);
			fcDropDownJsonObject.put("name",this.getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcDropDownJsonObject;
	}
	
	@Override
	public Object getValueForValidation(){
		String val = "";
		for (FcOption fcOption : fcOptionList) {
			if(fcOption.getIsSelected()){
				val = fcOption.getValue();
				break;
			}
		}
		return val;
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws  DataAccessException{
		
		for (int i = 0; i < this.fcOptionList.size(); i++) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcOption option = this.fcOptionList.get(i);
			r.set("VALUE", option.getValue());
			r.set("LABEL", option.getLabel());
			r.set("IS_SELECTED", option.getIsSelected());
			dataObj.addRow(r);
		}
	}
	
	@Override
	public boolean updateRowWithComponentSwitch(FcLayoutField fcLayoutField,Long defaultComponetId, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException{
		try {
			super.init(fcLayoutField);
			if(defaultComponetId.intValue() == 1) {
				String value = ((FcSingleLine)(fcLayoutField.getIComponent())).getValue();
				FcOption fcOption = new FcOption(value, value, true);
				this.fcOptionList.add(fcOption);
				return updateRow(fcLayoutField,dataObj,errorHandler,rb);
			}
			else if(defaultComponetId.intValue() == 18) {
				FcEditableDropDown userC =(FcEditableDropDown) fcLayoutField.getIComponent();
				ArrayList<FcOption> fcOptionList = userC.getFcOptionList();
				this.fcOptionList.addAll(fcOptionList);
				return updateRow(fcLayoutField,dataObj,errorHandler,rb);
			}
			else if(defaultComponetId.intValue() == 74) {
				FcDatePicker userC =(FcDatePicker) fcLayoutField.getIComponent();
				Long lDateValue = userC.getDateValueAsLong();
				String value = "";
				// Null or 0 gives an empty value; otherwise the long is written in decimal, for
				// example 1700000000000 becomes "1700000000000".
				if(lDateValue != null && !lDateValue.equals(0L)) {
					value = lDateValue.toString();
				}
				FcOption fcOption = new FcOption(value, value, true);
				this.fcOptionList.add(fcOption);
				return updateRow(fcLayoutField,dataObj,errorHandler,rb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(),0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow != null){
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"),0);
				for (FcOption fcOption : fcOptionList) {
					String userValue = fcOption.getValue();
					Boolean isSelected = fcOption.getIsSelected();
					Boolean isAlreadyPresent = false;
					@SuppressWarnings("unchecked")
					Iterator<Row> it = dataObj.getRows(layoutDatatableName, cri);
					while(it.hasNext()) {
						Row r = it.next();
						String existingValue = (String) r.get("VALUE");
						// Example: the rows are A(selected) and B, and option B is selected. Row A
						// is cleared, B is set selected, and nothing is added. An unselected
						// option C with no row leaves A and B alone and is added as a new
						// unselected row.
						if(existingValue.equalsIgnoreCase(userValue)) {
							r.set("IS_SELECTED",isSelected);
							dataObj.updateRow(r);
							isAlreadyPresent = true;
						}
						else {
							if(isSelected){
								r.set("IS_SELECTED",false);
								dataObj.updateRow(r);
							}
						}
					}
					if(isAlreadyPresent == false) {
						Row r = new Row(layoutDatatableName);
						r.set("LAYOUT_FIELD_ID",(Long)fieldsRow.get("LAYOUT_FIELD_ID"));
						r.set("VALUE", userValue);
						r.set("LABEL", fcOption.getLabel());
						r.set("IS_SELECTED", fcOption.getIsSelected());
						dataObj.addRow(r);
					}
				}
				// Returns true once the field row exists, even for an empty option list, which
				// just skips the loop.
				return true;
			}
			else{
				// When the field row is missing, the field id maps to a FIELD_UNAVAILABILITY entry
				// in errorHandler and the method returns false.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		// The given field must hold an FcDropDown component; any other type throws
		// ClassCastException.
		FcDropDown toClientC = (FcDropDown)toClientField.getIComponent();
		ArrayList<FcOption> optionList = toClientC.getFcOptionList();
		String toClientValue = "";
		boolean isValueChanged = true;
		for(int indx1=0;indx1<optionList.size();indx1++) {
			FcOption option = optionList.get(indx1);
			if(option.getIsSelected()) {
				toClientValue = (option.getValue()).trim();
				break;
			}
		}
		
		String fromClientValue = "";
		for(int indx2=0;indx2<fcOptionList.size();indx2++) {
			FcOption option = fcOptionList.get(indx2);
			if(option.getIsSelected()) {
				fromClientValue = option.getValue();
				break;
			}
		}
		if(toClientValue.equalsIgnoreCase(fromClientValue)) {
			isValueChanged = false;
		}
		return isValueChanged;		
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		if(componentId.intValue() == 3) {
			FcDropDown userC =(FcDropDown) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			String selectedValue = "";
			// There is no break, so with several selected user options the last one is used; with
			// none, only an option whose value is empty gets selected.
			for(int indx1=0;indx1<userValue.size();indx1++) {
				FcOption option = userValue.get(indx1);
				if(option.getIsSelected()) {
					selectedValue = option.getValue();
				}
			}
			for(int indx2=0;indx2<fcOptionList.size();indx2++) {
				FcOption option = fcOptionList.get(indx2);
				if(option.getValue().equalsIgnoreCase(selectedValue)) {
					option.setIsSelected(true);
				}
				else {
					option.setIsSelected(false);
				}
			}
		}
		else if(componentId.intValue() == 18) {
			FcEditableDropDown userC =(FcEditableDropDown) userDataField.getIComponent();
			String selectedValue = userC.getUserTypedValue();
			for(int indx2=0;indx2<fcOptionList.size();indx2++) {
				FcOption option = fcOptionList.get(indx2);
				if(option.getValue().equalsIgnoreCase(selectedValue)) {
					option.setIsSelected(true);
				}
				else {
					option.setIsSelected(false);
				}
			}
		}
		else if(componentId.intValue() == 1) {
			FcSingleLine userC =(FcSingleLine) userDataField.getIComponent();
			String singleLineVal = userC.getValue();
			logg.log(Level.INFO, " User Value updated over the template value for DropDown ");
			for(int indx1=0;indx1<fcOptionList.size();indx1++) {
				FcOption option = fcOptionList.get(indx1);
				if(option.getValue().equalsIgnoreCase(singleLineVal)) {
					option.setIsSelected(true);
				}
				else {
					option.setIsSelected(false);
				}
			}
		}
		else if(componentId.intValue() == 74) {
			FcDatePicker userC =(FcDatePicker) userDataField.getIComponent();
			Long lDateValue = userC.getDateValueAsLong();
			String sDateValue = "";
			// Null or 0 becomes an empty string, which selects only an option whose value is
			// empty.
			if(lDateValue != null && !lDateValue.equals(0L)) {
				sDateValue = lDateValue.toString();
			}
			logg.log(Level.INFO, " User Value updated over the template value for DropDown ");
			for(int indx1=0;indx1<fcOptionList.size();indx1++) {
				FcOption option = fcOptionList.get(indx1);
				if(option.getValue().equalsIgnoreCase(sDateValue)) {
					option.setIsSelected(true);
				}
				else {
					option.setIsSelected(false);
				}
			}
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(!isModification && hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
		} else if(fcLayoutField.getIsEnabledForBulkModification() == 1){
			fcAttribute.setAttributeValue(null);
		} else if(!hasEmptyValue()){
			for(int i = 0; i < fcOptionList.size(); i ++){
				FcOption option = fcOptionList.get(i);
				if(option.getIsSelected()){
					fcAttribute.setAttributeValue(option.getValue());
					break;
				}
			}
		} else {
			fcAttribute.setAttributeValue(value);
		}
		// Once configProps is given, it must hold both csvLdapNames and selectedLdapNames as
		// lists. The exclusion is applied after the attribute value has been set above.
		if(configProps !=null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames"); //No I18N
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames"); //No I18N
			// attributes present in the CSV but not selected are left untouched in AD
			if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
				dontUpdateAttributeInAD(fcAttribute);
			} 
		}
	}
	
	@Override 
	public boolean hasEmptyValue(){
		if(name.equalsIgnoreCase("dropDown")) {
			int listSize = fcOptionList.size();
			for(int indx1=0;indx1<listSize;indx1++) {
				FcOption option = fcOptionList.get(indx1);
				if(option.getIsSelected()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")) { //No I18N
				JSONArray valueArray = valueObj.getJSONArray("fieldValues"); //No I18N
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()) {
					String selectedValue = admpInput.getValue();
					if(fcOptionList.size() > 0) {
						for (FcOption fcOption: fcOptionList) {
							String fcOptionValue = fcOption.getValue();
							String fcOptionLabel = fcOption.getLabel();
							if(fcOptionValue.trim().equalsIgnoreCase(selectedValue.trim()) || fcOptionLabel.trim().equalsIgnoreCase(selectedValue.trim())) {
								fcOption.setIsSelected(true);
							} else {
								fcOption.setIsSelected(false);
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop,boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		String templateValue = "";
		for (FcOption fcOption : fcOptionList) {
			if(fcOption.getIsSelected())
			{
				templateValue = fcOption.getValue();
			}
		}
		// No entry for the LDAP name leaves both the container and the options untouched.
		ArrayList valueList = (ArrayList)valuesList.get(ldapName);
		if(valueList != null) {
			String adValue = (String) valueList.get(0);
			FcLayoutField adField = fcLayoutField.clone();
			((FcDropDown)adField.getIComponent()).setValueInComponent(adValue);
			// The clone is stored whether or not showADValue is set.
			adDataContainer.put(adField.getFieldId(), adField);
			if(showADValue && (templateValue == null || templateValue.equals(""))) {
					for(FcOption fcOption:fcOptionList) {
						if(fcOption.getValue().trim().equalsIgnoreCase(adValue.trim())) {
								fcOption.setIsSelected(true);
						} 
						else {
								fcOption.setIsSelected(false);
						}
					}
				}
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)) {
				String value = valueVector.get(i).toString();
				this.setValueInComponent(value);
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null){
				if(row.get(fcAttr.getAttribColumnName()) != null){
					hasValue = true;
				}
				String value = (row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName()));
				this.setValueInComponent(value);
			}
		}
		return hasValue;
	}
	
	@Override
	public void fillCustomValue(FcLayoutField fcLayoutField, String ldapName, String value) throws DataAccessException {
		this.setValueInComponent(value);
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(!hasEmptyValue()){
			fcAttribute.setAttributeValue(this.getValueFromComponent());
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if(fcLayoutField.getIsCustomField()){
			FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), this.getValueFromComponent(), objectIndexId, objectIndexType);
		} else {
			String value = getValueFromComponent();
			if(value != null){
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null){
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(), value);
					dataObj.updateRow(row);
				}
			}
		}
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		return this.getRuleFieldListDisplayValue(null, rb, canAddHelpTxt);
	}
	
	@Override
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField, AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		String value = "";
		if(fcLayoutField==null || fcLayoutField.getIsEnabledForBulkModification() == 0){
			value = getValueFromComponent();
		}else{
			for(FcOption fcOption : fcOptionList){
				if(fcOption.getIsSelected()){
					if(fcLayoutField.getFieldId().compareTo(40063L)==0){
						value = fcOption.getValue();
					}else{
						value = rb.getString(fcOption.getLabel());	
					}
				}
			}
		}
		if(value.equals("")){
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		return EscapeUtil.escSplCharsAsHTML(value);
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		String returnValue =  rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt){
			returnValue += "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	
	@Override
	public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
		Criteria criteria = null;
		try {
			String value = "";
			if(fcOptionList.size() > 0) {
				for (FcOption fcOption: fcOptionList) {
					if(fcOption.getIsSelected()) {
						value = fcOption.getValue();
					}
				}
			}
			String tableName = column.getTableAlias();
			String colName = column.getColumnAlias();
			String columnName = column.getColumnName();
			if(tableName.equalsIgnoreCase("ADSMGPODetails")) {
				if(colName.equalsIgnoreCase("USER_CONFIG") && value.equalsIgnoreCase("enabled")) {
					criteria = new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"0","2"}, 8);
				} else if(colName.equalsIgnoreCase("USER_CONFIG") && value.equalsIgnoreCase("disabled")) {
					criteria = new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"3","1"}, 8);
				} else if(colName.equalsIgnoreCase("COMP_CONFIG") && value.equalsIgnoreCase("enabled")) {
					criteria = new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"0","1"}, 8);
				} else if(colName.equalsIgnoreCase("COMP_CONFIG") && value.equalsIgnoreCase("disabled")) {
					criteria = new Criteria(Column.getColumn("ADSMGPODetails","GPO_FLAGS"), new String[]{"3","2"}, 8);
				} else {
					criteria = new Criteria(column, value, ColumnFilterHandler.getComparator(matchCriteriaId));
				}
			} 
			else if (tableName.equalsIgnoreCase("LinkedObjectToGPOs") && columnName.equalsIgnoreCase("IS_INHERITED_LINK"))
			{
				// For the inherited-link column, only the two yes and no resource keys give a
				// criterion, on true or false; any other value returns null.
				if (value.equalsIgnoreCase("ads.common.text.translation.yes"))
				{
					criteria = new Criteria(Column.getColumn(tableName, columnName), true, 0);
				}
				else if (value.equalsIgnoreCase("ads.common.text.translation.no"))
				{
					criteria = new Criteria(Column.getColumn(tableName, columnName), false, 0);
				}
			}else {
				// GROUP_TYPE and GROUP_SCOPE values are rewritten to their resource keys before
				// matching, so the criterion compares key text; for example, global becomes
				// admp.reports.group_reports.group_scopes.global.
				if(columnName.equalsIgnoreCase("GROUP_TYPE")) {
					if(value.equalsIgnoreCase("security")) {
						value = "admp.reports.group_reports.group_scopes.security";
					} else if(value.equalsIgnoreCase("distribution")) {
						value = "admp.reports.group_reports.group_scopes.distribution";
					}
				} else if(columnName.equalsIgnoreCase("GROUP_SCOPE")) {
					if(value.equalsIgnoreCase("domain_local")) {
						value = "admp.reports.group_reports.group_scopes.domain_local";
					} else if(value.equalsIgnoreCase("global")) {
						value = "admp.reports.group_reports.group_scopes.global";
					} else if(value.equalsIgnoreCase("universal")) {
						value = "admp.reports.group_reports.group_scopes.universal";
					}
				}
				// Not set, in any case, becomes a null value in the criterion.
				if (value.equalsIgnoreCase("Not set")){
					value = null;
				}
				criteria = new Criteria(column, value, ColumnFilterHandler.getComparator(matchCriteriaId));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		return criteria;
	}
		
	/**
	 * Selects every option whose trimmed value equals the given trimmed value, ignoring case, and
	 * clears the others. Options that differ only in case or padding are all selected, and a value
	 * with no match leaves nothing selected. The value must not be null.
	 */
	private void setValueInComponent(String value){
		for (FcOption fcOption : fcOptionList) {
			if(fcOption.getValue().trim().equalsIgnoreCase(value.trim())){
				fcOption.setIsSelected(true);
			} else {
				fcOption.setIsSelected(false);
			}
		}
	}
	
	/**
	 * Returns the first selected value, or an empty string when nothing is selected.
	 */
	private String getValueFromComponent(){
		for (FcOption fcOption : fcOptionList) {
			if(fcOption.getIsSelected()) {
				return fcOption.getValue();
			}
		}
		return "";
	}
	
	/**
	 * Keeps the given list itself, so later changes made through the caller's reference show here;
	 * null is ignored and the current list stays.
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		if(userValue != null) {
			this.fcOptionList = userValue;
		}
	}
	
	/**
	 * Returns the live list, which updateRowWithComponentSwitch, applyTemplate and
	 * isUserChangedValue read from other components.
	 */
	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try {
			if(!valueObj.has("fieldValues")) { //No I18N
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues"); //No I18N
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple()) {
				return false;
			}
			String dbValue = admpInput.getValue();
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
				if(this.value.equalsIgnoreCase(dbValue)) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 6) {
				// Example: value 'Enabled' with input 'en' passes this starts-with test and the
				// contains tests but fails the ends-with test.
				if(this.value.toLowerCase().startsWith(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 2) {
				if(!this.value.trim().isEmpty() && (this.value.toLowerCase().contains(dbValue.toLowerCase()))) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 3) {
				if(!this.value.trim().isEmpty() && !(this.value.equalsIgnoreCase(dbValue))) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 4) {
				// Blank means empty after trimming, so a value of only spaces passes here and
				// fails the not-blank test below.
				if(this.value.trim().isEmpty()) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 5) {
				if(!this.value.trim().isEmpty()) {
					return true;
				}
				return false;
			}	
			else if(matchCriteriaId == 7) {
				if(this.value.toLowerCase().endsWith(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 8) {
				if(!this.value.trim().isEmpty() && (this.value.toLowerCase().contains(dbValue.toLowerCase()))) {
					return true;
				}
				return false;
			}
			else if(matchCriteriaId == 9) {
				if(!this.value.trim().isEmpty() && !(this.value.toLowerCase().contains(dbValue.toLowerCase()))) {
					return true;
				}
				return false;
			}
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb) {
		String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
		String ldapQuery = "";
		String value = "";
		if(fcOptionList.size() > 0) {
			for (FcOption fcOption: fcOptionList) {
				if(fcOption.getIsSelected()) {
					value = fcOption.getValue();
				}
			}
		}

		if (columnName.equalsIgnoreCase("user_account_control_flag")) {
			if (matchCriteriaId == 9)
			{
				ldapQuery = "(!";
			}
			if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.script"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=1)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.accountdisable"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=2)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.homedir_required"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=8)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.passwd_notreqd"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=32)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.passwd_cant_change"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=64)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.encrypted_text_pwd_allowed"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=128)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.temp_duplicate_account"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=256)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.normal_account"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=512)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.interdomain_trust_account"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=2048)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.workstation_trust_account"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=4096)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.server_trust_account"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=8192)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.dont_expire_password"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=65536)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.mns_logon_account"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=131072)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.smartcard_required"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=262144)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.trusted_for_delegation"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=524288)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.not_delegated"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=1048576)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.use_des_key_only"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=2097152)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.dont_req_preauth"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=4194304)";
			} else if (value.equalsIgnoreCase(rb.getString("report.user.user_account_flag.trusted_to_auth_for_delegation"))) {
				ldapQuery += "(userAccountControl:1.2.840.113556.1.4.803:=16777216)";
			}
			if (matchCriteriaId == 9)
			{
				ldapQuery += ")";
			}
		} else if(ldapName.equalsIgnoreCase("userAccountControl")) {
			if(value.equalsIgnoreCase("enabled") || value.equalsIgnoreCase("admp.reports.user.customized_column_values.Enabled")) {
				ldapQuery = "(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
			} else {
				ldapQuery = "(userAccountControl:1.2.840.113556.1.4.803:=2)";
			}
		} else if(ldapName.equalsIgnoreCase("groupType")) {
			if(value.equalsIgnoreCase("security") || value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.security")) {
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=2147483648)";
			} else if(value.equalsIgnoreCase("distribution") || value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.distribution")) {
				ldapQuery = "(!(groupType:1.2.840.113556.1.4.803:=2147483648))";
			} else if(value.equalsIgnoreCase("domain_local") || value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.domain_local")) {
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=4)";
			} else if(value.equalsIgnoreCase("global") || value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.global")) {
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=2)";
			} else if(value.equalsIgnoreCase("universal") || value.equalsIgnoreCase("admp.reports.group_reports.group_scopes.universal")) {
				ldapQuery = "(groupType:1.2.840.113556.1.4.803:=8)";
			}
		} else if(value.equalsIgnoreCase("true")) {
			ldapQuery = "("+ldapName+"=TRUE)";
		} else if (value.equalsIgnoreCase("Not set")){
			ldapQuery = "(!("+ldapName+"=*))";
		} else {
			ldapQuery = "("+ldapName+"=FALSE)";
		}
		
		// Criterion 3 negates whatever was built on any branch; for example, (x=TRUE) becomes
		// (!(x=TRUE)), and an empty filter becomes "(!)".
		if(matchCriteriaId == 3) {
			ldapQuery = "(!"+ldapQuery+")";
		}
		return ldapQuery;
	}




}
