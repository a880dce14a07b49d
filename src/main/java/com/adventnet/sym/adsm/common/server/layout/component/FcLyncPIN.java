/*
 * A form-layout component that keeps a PIN value, two choice flags (automatic PIN or manually
 * entered PIN) and whether a PIN is already set in AD. The same four fields are filled from
 * several sources: the layout table row for this field, a JSON object, a CSV row, the bulk layout
 * table or AD values. They are written back through the layout table, the first AD attribute or
 * the bulk table. Across these paths an empty PIN string stands for the automatic choice and a
 * non-empty one for the manual choice. setDefaultValues resets the PIN and both flags but keeps
 * the PIN-set state.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link FcLyncPIN} is a component where the user can set/change the Lync PIN for the user
 */
public class FcLyncPIN extends Component {

	/**
	 * Starts as "" rather than null because many methods call pinValue.equals("") directly; an
	 * empty value means no manual PIN was entered.
	 */
	private String pinValue = "";	                                                                  // Determines the saved PIN Value.
	private boolean isAutomaticPinSelected = false;                                                   // Determines whether automatic option has been selected or not

	/**
	 * Never stored in the layout table by addRow or updateRow; it moves only through JSON, the
	 * second bulk-table column and AD reads.
	 */
	private boolean isPINSet = false;						// whether the AD PIN is set or not

	private boolean isManualPinSelected = false;  			//Determines whether Set PIN option has been selected. This is used in Templates

	@Override
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object sends the two-argument init down its database path.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// No serialized state, so values come from this field's row in the layout table, matched
		// by LAYOUT_FIELD_ID; otherwise the JSON object supplies everything.
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					// PIN value may be null
					if(r.get("PIN_VALUE") != null) {
						pinValue = (String)r.get("PIN_VALUE"); 
					}
					// The manual flag is not stored in the table and is derived here, e.g. a
					// stored "1234" marks manual, a stored "" leaves it false.
					if (!pinValue.equals("")) { // Determination of whether MANUAL Option has been chosen by user
						isManualPinSelected = true;
					}
					// A null column value would fail on unboxing and land in the catch below,
					// after the PIN and manual flag were already set.
					isAutomaticPinSelected = (Boolean) r.get("IS_AUTOMATIC_PIN");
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
		try {
			// Keys are read in this order; a missing key throws at that point, so the fields after
			// it keep their previous values.
			pinValue = fcComponentJsonObject.getString("pinValue");
			isAutomaticPinSelected = fcComponentJsonObject.getBoolean("isAutomaticPinSelected");
			isManualPinSelected = fcComponentJsonObject.getBoolean("isManualPinSelected");
			isPINSet = fcComponentJsonObject.getBoolean("isPINSet");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			// Writes exactly the four keys that init(JSONObject) reads, so the state round-trips.
			jsonObj.put("pinValue", pinValue);
			jsonObj.put("isAutomaticPinSelected", isAutomaticPinSelected);
			jsonObj.put("isManualPinSelected", isManualPinSelected);
			jsonObj.put("isPINSet", isPINSet);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Only the PIN and the automatic flag are persisted, keyed by the field row's
		// LAYOUT_FIELD_ID; the manual flag is re-derived from a non-empty PIN on load.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		
		r.set("PIN_VALUE", pinValue); // Empty unless a PIN value has been set
		r.set("IS_AUTOMATIC_PIN", isAutomaticPinSelected);
		
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// The FcLayoutFields row is looked up by FIELD_ID first to get the LAYOUT_FIELD_ID; if
		// absent, a FIELD_UNAVAILABILITY entry keyed by field id is added to errorHandler and
		// false returned.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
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
			r.set("PIN_VALUE", pinValue);
			r.set("IS_AUTOMATIC_PIN", isAutomaticPinSelected);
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
		FcLyncPIN toClientC = (FcLyncPIN) toClientField.getIComponent();
		// Only the PIN and the automatic flag are compared, so a change in the manual flag or
		// PIN-set state alone reports no change; the cast expects the other field to hold this
		// component type.
		if (!pinValue.equals(toClientC.getPinValue()) || isAutomaticPinSelected != (toClientC.isAutomaticPinSelected())) {
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Copies the PIN and both flags only when the user field's component id is 84; the PIN-set
		// state is not copied.
		if (componentId.intValue() == 84) {
			FcLyncPIN userC = (FcLyncPIN) userDataField.getIComponent();
			this.pinValue = userC.getPinValue();
			this.isAutomaticPinSelected = userC.isAutomaticPinSelected();
			this.isManualPinSelected = userC.isManualPinSelected();
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// A non-empty PIN wins even if the automatic flag is also true; automatic alone gives "",
		// and neither gives null, e.g. PIN "" with automatic false sets null.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		if(!getPinValue().equals("")) { // A PIN value has been set
			fcAttribute.setAttributeValue(getPinValue());
		} else if (isAutomaticPinSelected()) { // Automatic PIN: empty value
			fcAttribute.setAttributeValue("");
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}


	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Same three-way mapping as setAttributesToAD on the first attribute.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		if(!getPinValue().equals("")) { // A PIN value has been set
			fcAttribute.setAttributeValue(getPinValue());
		} else if (isAutomaticPinSelected()) { // Automatic PIN: empty value
			fcAttribute.setAttributeValue("");
		} else {
			fcAttribute.setAttributeValue(null);
		}
		
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);  // Index 0 holds the PIN value attribute
		String ldapName = fcAttribute.getAttribLdapName();

		// Headers are matched case-insensitively against the first attribute's LDAP name; an empty
		// cell selects automatic, a non-empty one sets the PIN and manual. Flags are only ever set
		// to true here, never cleared.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {

				// Based on whether value present in csv or not, we will setAutomatic Properties
				if (valueVector.get(i).toString().equals("")) {
					this.isAutomaticPinSelected = true;
				} else {
					pinValue = valueVector.get(i).toString();
					this.isManualPinSelected = true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	/**
	 * Inserts or updates this component's values in the bulk layout table row of the given object.
	 * @throws DataAccessException 
	 */
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Index 0 is the PIN column and index 1 the PIN-set column; custom fields and fields
		// without a bulk table name write nothing.
		FcAttributes fcAttr = fcAttributesList.get(0);
		FcAttributes fcAttr1 = fcAttributesList.get(1);

		String bulkLayoutTableName = null;

		if (!fcLayoutField.getIsCustomField()) {
			bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
				return;
			}

			// Reuses the row for this object index if present, otherwise adds a new one.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
			if (row == null) {

				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				dataObj.addRow(row);
			}

			// Automatic is checked first, so with both flags true the column gets "" instead of
			// the PIN; with neither flag the PIN column is left as it was.
			if (this.isAutomaticPinSelected) {
				row.set(fcAttr.getAttribColumnName(), "");
			} else if (this.isManualPinSelected) {
				row.set(fcAttr.getAttribColumnName(), this.pinValue);
			}

			// Written in every case, independent of which PIN branch ran.
			row.set(fcAttr1.getAttribColumnName(), isPINSet); // Assigning the PIN state i.e. PIN set state in AD

			dataObj.updateRow(row);
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {

		boolean hasValue = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		FcAttributes fcAttr1 = fcAttributesList.get(1);

		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

		// Returns false when there is no bulk table name or the data object lacks that table.
		if (bulkLayoutTableName == null || bulkLayoutTableName.equals("") || dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName)) {
			return hasValue;
		}

		Row row = dataObj.getFirstRow(bulkLayoutTableName);
		if (row != null) {

			if (row.get(fcAttr.getAttribColumnName()) != null) {
				hasValue = true;
				String dbValue = (String) row.get(fcAttr.getAttribColumnName());

				// Based on whether value present in db or not, we will setAutomatic Properties
				if (dbValue.equals("")) {
					this.isAutomaticPinSelected = true; // Automatic PIN State!
					pinValue = "";
					this.isManualPinSelected = false;
				} else {
					pinValue = dbValue;
				}
				// Tested on pinValue after the branch above, which clears any earlier PIN when the
				// column held the automatic empty value.
				if (!pinValue.equals("")) { // Determination of whether MANUAL Option has been chosen by user
					this.isManualPinSelected = true;
				}
			} else if (isModification) {	// No PIN value on modification: clear the old values
				hasValue = true;
				pinValue = "";
				this.isAutomaticPinSelected = false;
				this.isManualPinSelected = false;
			}

			// Runs whenever a row exists, even when hasValue stays false.
			this.isPINSet = (Boolean) row.get(fcAttr1.getAttribColumnName());
		}

		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		// Empty means neither choice was made; the PIN text itself is not checked.
		if (!isManualPinSelected && !isAutomaticPinSelected) {
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Index 1 is the PIN-set attribute, not the PIN; a null list for its LDAP name leaves
		// everything unchanged.
		FcAttributes fcAttribute = fcAttributesList.get(1);
		String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);

		if (valueList != null) {
			ArrayList<String> adValue = new ArrayList<String>();
				boolean value =false;
				if(valueList.size() > 0) {
				String stringValue = (String) valueList.get(0);  // Only the first value is considered
				// Only a case-insensitive "true" gives true; an empty list or any other string
				// gives false.
				if(stringValue != null && stringValue.equalsIgnoreCase("true")) {
					value =  true;
				} 
			}
			// The clone carries the AD PIN-set state with the PIN and flags reset, stored in
			// adDataContainer by field id; the casts expect the clone to hold this component type.
			FcLayoutField adField = fcLayoutField.clone();
			((FcLyncPIN) adField.getIComponent()).setIsPINSet(value);
			((FcLyncPIN) adField.getIComponent()).setDefaultValues();
			adDataContainer.put(adField.getFieldId(), adField);	

			// The component's own PIN set state is only updated when the AD value is to be shown.
			if(showADValue) {
				setIsPINSet(value);
			}
		} 
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// A new empty list on each call.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// Never satisfied, whatever the value or criteria id.
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// "-" when neither a PIN nor automatic is chosen; a non-empty PIN is shown as is and takes
		// precedence over the automatic label.
		String returnValue = "-";
		if(!getPinValue().equals("")) {
			returnValue = getPinValue();
		} else if (isAutomaticPinSelected()) {
			returnValue = rb.getString("admp.mgmt.fc_layout_common.text_automatic_pin");
		}
		return returnValue;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return rb.getString("admp.mgmt.fc_layout.component_text.set_pin");
	}

	@Override
	public Object getValueForValidation() {
		JSONObject valueObj = new JSONObject();
		try {
			valueObj.put("pinValue", this.pinValue);
			// Only the PIN and manual flag are passed on; the automatic flag and PIN-set state are
			// left out.
			valueObj.put("isManualPinSelected", isManualPinSelected);   // PIN has to be verified only in case of Manual PIN Selection
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valueObj;
	}

	/*
	 * Sets whether a PIN has been set for the user in AD.
	 * */
	public void setIsPINSet(boolean isPINSetValue) {
		this.isPINSet = isPINSetValue;
	}

	public boolean isPINSet() {
		return this.isPINSet;
	}

	public void setPinValue(String pinValue) {
		this.pinValue = pinValue;
	}

	public String getPinValue() {
		return this.pinValue;
	}

	public void setIsAutomaticPinSelected(boolean value) {
		this.isAutomaticPinSelected = value;
	}

	public boolean isAutomaticPinSelected() {
		return this.isAutomaticPinSelected;
	}

	public void setIsManualPinSelected(boolean value) {
		this.isManualPinSelected = value;
	}

	public boolean isManualPinSelected() {
		return this.isManualPinSelected;
	}

	public void setDefaultValues() {
		// The PIN-set state is left untouched, which lets setValuesFromAD set it before calling
		// this.
		this.pinValue = "";
		this.isAutomaticPinSelected = false;
		this.isManualPinSelected = false;
	}

}
