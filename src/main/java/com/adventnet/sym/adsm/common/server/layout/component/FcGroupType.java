/*
 * Holds one group-type form value, either "security" or "distribution", plus a flag saying whether
 * the type may be changed. It moves that pair between a layout table row, a JSON form object, CSV
 * input, a bulk layout table and directory attribute values. The init overloads take state from
 * the JSON object when it is non-empty, and otherwise from the layout row keyed by the field's
 * layout id. serializeToJSONObject writes the same two keys that init(JSONObject) reads. Directory
 * group types are decoded bitwise: bit 0x80000000 gives security and bit 0x01 clears the
 * changeable flag.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class FcGroupType extends FcGroupProperties {
	/**
	 * Defaults to true; the table-row load paths never touch it, so a field loaded that way stays
	 * changeable.
	 */
	private boolean isChangeable = true;

	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passing an empty JSON object sends the call down the persistence-lookup path of the
		// two-argument init.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// A non-empty JSON object wins over the stored row; otherwise VALUE is read from
		// layoutDatatableName for this LAYOUT_FIELD_ID. If no row exists, this method leaves the
		// value untouched, and lookup errors are printed and swallowed.
		if(fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			DataObject dataObject = null;
			try {
				dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if(!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					setValue((String)r.get("VALUE"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		// With a null DataObject this falls back to querying persistence; otherwise the row is
		// looked up inside the given DataObject without a new query.
		if( dataObject == null) {
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			try {
				Row r = dataObject.getRow(layoutDatatableName, cri);
				if(r != null) {
					setValue((String)r.get("VALUE"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		// The value is set before the flag is read, so JSON lacking "isChangeable" still updates
		// the value but throws before the flag changes.
		try {
			setValue(fcComponentJsonObject.getString("value"));
			isChangeable = fcComponentJsonObject.getBoolean("isChangeable");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcGroupTypeJsonObject = new JSONObject();
		try {
			fcGroupTypeJsonObject.put("value", getValue());
			fcGroupTypeJsonObject.put("isChangeable", isChangeable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcGroupTypeJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// An empty value adds no row, so a later table load finds nothing to read.
		if(!getValue().equalsIgnoreCase("")) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("VALUE", getValue());
			dataObj.addRow(r);
		}
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;

		FcGroupType toClientC = (FcGroupType)toClientField.getIComponent();
		String fromClientValue = getValue();		
		String toClientValue = toClientC.getValue();
		// Counts as a user change only if the client value differs, is non-empty, and the outgoing
		// component allows changes. For example, with an outgoing value of "security" that is not
		// changeable, an incoming "distribution" returns false.
		if(!fromClientValue.equals(toClientValue) && !fromClientValue.isEmpty() && toClientC.getIsChangeable()){
			returnValue = true;
		}

		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField){
		Long componentId = userDataField.getComponentId();
		// The user value and flag replace the template's only for component id 65; any other id
		// keeps the template value.
		if(componentId.intValue() == 65){
			FcGroupType userC  = (FcGroupType)userDataField.getIComponent();
			String userValue = userC.getValue();
			logg.log(Level.INFO," Apply Template User field update over the template value "+userValue);
			setValue(userValue);	
			setIsChangeable(userC.getIsChangeable());
		}
	}

	@Override
	public boolean hasEmptyValue(){
		// A null value is not treated as empty; only an exact "" is.
		if( ( getValue() != null ) && getValue().equals("") ){
			return true;	
		}
		return false;		    
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute;
		fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		String headerLdapName;
		// Every header matching the attribute's LDAP name sets the value and is added to
		// filledheaders, so the last match wins.
		for(int i=0; i<headerVector.size(); i++){
			headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)){
				Long groupType = 0l;
				String tempValue = "distribution";
				String value = valueVector.get(i).toString().trim();
				// A number is decoded by its bits. The int literal is sign-extended to long, so a
				// signed 32-bit form such as -2147483646 matches and gives security. Non-numeric
				// input maps to security only for the word "security", ignoring case; anything
				// else, including empty text, gives distribution.
				try{
					groupType = Long.parseLong(value);
					// bit 0x80000000 marks a security group
					if ((groupType & 0x80000000) == 0x80000000) {
						tempValue = "security";
					}
				}catch(NumberFormatException nfe){
					if(value.equalsIgnoreCase("security")){
						tempValue = "security";
					}
				}
				setValue(tempValue);
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields are always written through the custom-attribute row, even when empty.
		// Other fields skip empty values and fields with no bulk table name.
		if(fcLayoutField.getIsCustomField()) {
			FcLayoutUtil.addCustomAttribRow(dataObj,templateCategoryId, fcAttr.getAttribLdapName(), getValue(), objectIndexId, objectIndexType);
		} else if(!hasEmptyValue()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
				return;
			}
			// Reuses an existing row for this object index so several fields fill one row; a new
			// row is added first and then updated with the column value.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
			if(row == null) {
				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				dataObj.addRow(row);
			}
			row.set(fcAttr.getAttribColumnName(), getValue());
			dataObj.updateRow(row);
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
	 	ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
			return hasValue;
		}
		// hasValue is true only when the column holds a non-null value, but a null column still
		// overwrites the current value with "".
		if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null) {
				if(row.get(fcAttr.getAttribColumnName()) != null) {
					hasValue = true;
				}
				setValue(row.get(fcAttr.getAttribColumnName()) == null ? "" :(String)row.get(fcAttr.getAttribColumnName()));
			}
		}
		return hasValue;
	}
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification)
	{
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute;
		fcAttribute = fcAttributesList.get(0);
		// The flag starts at 0 and gets only the security bit, so the written value is either 0 or
		// 0x80000000 and the 0x01 bit is never sent.
		int flag = 0;
		fcAttribute.getAttribValue();
		if(getValue().equals("security")){
			flag |=  0x80000000;
		}
		fcAttribute.setAttributeValue(flag);
		// When config is supplied, it must hold both lists. An attribute named in the CSV but not
		// among the selected names is marked not to be updated.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){
				dontUpdateAttributeInAD(fcAttribute);
			}
		}
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop,  boolean showADValue)  {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcAttribute;
		fcAttribute = fcAttributesList.get(0);
		String ldapName =  fcAttribute.getAttribLdapName();
		ArrayList valueList = null;
		String tempValue = null;
		// This local flag shadows the field; the field itself changes only on the showADValue path
		// below.
		boolean isChangeable = true;

		valueList = (ArrayList)valuesList.get(ldapName);
		if(valueList != null){
			// Only the first listed value is parsed, and non-numeric text throws
			// NumberFormatException.
			Long groupType = Long.parseLong((String)valueList.get(0));
			if ((groupType & 0x80000000) == 0x80000000) {
				tempValue = "security";
			} else {
				tempValue = "distribution";
			}

			// bit 0x01 marks a group whose type cannot be changed
			if ((groupType & 0x01) == 0x01) {
				isChangeable = false;
			}else{
				isChangeable = true;
			}

			// The directory view is stored on a clone in adDataContainer, so this component keeps
			// the user's value. That value is replaced by the directory value only when
			// showADValue is set and the current value is "".
			FcLayoutField adField = fcLayoutField.clone();
			((FcGroupType)adField.getIComponent()).setValue(tempValue);
			((FcGroupType)adField.getIComponent()).setIsChangeable(isChangeable);
			adDataContainer.put(adField.getFieldId(),adField);
			if(showADValue && hasEmptyValue()){
				setValue(tempValue);
				setIsChangeable(isChangeable);
			}
		}
	}

	public boolean getIsChangeable() {
		return isChangeable;
	}
	public void setIsChangeable(boolean isChangeable) {
		this.isChangeable = isChangeable;
	}

	/**
	 * Validates a rule CSV cell: "security" or "distribution" is accepted in any case, and
	 * anything else throws a localized message formatted with the line number. supportedProps must
	 * supply lineNo and rb. The returned value keeps the input's original casing.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,Properties supportedProps) throws Exception {
		JSONObject fieldValuesObj = new JSONObject();
		ArrayList<String> groupType = new ArrayList<>(Arrays.asList("security","distribution"));
		int lineNo = (int) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		if(!groupType.contains(inputValue.toLowerCase())){
			throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.incorrect_grptype"), lineNo));
		}
		fieldValuesObj.put("isMultiple", "false");
		fieldValuesObj.put("value", inputValue);
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("multipleInput", new JSONArray());
		return fieldValuesObj;	
	}
}
