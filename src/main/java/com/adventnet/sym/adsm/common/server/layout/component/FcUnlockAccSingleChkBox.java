/*
 * Checkbox for unlocking an account, built on FcSingleCheckBox, that passes most calls straight to
 * it. It differs in three places. applyTemplate copies the user's state outright for component id
 * 63. setAttributesToAD writes "0" to the first attribute only when the box is unchecked.
 * setValuesFromAD checks the box when UserHandler reports the account locked and showADValue is
 * set.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONObject;

public class FcUnlockAccSingleChkBox extends FcSingleCheckBox {

	public FcUnlockAccSingleChkBox() {
		super();
	}

	@Override
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
	}
	@Override
	public JSONObject serializeToJSONObject() {
		return super.serializeToJSONObject();
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		super.addRow(fcFieldRow, dataObj);
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		return super.isUserChangedValue(toClientField);
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		if (componentId.intValue() == 63) { // apply template value only if the field is an unlock account checkbox
			// The cast requires the user field's component to be an FcSingleCheckBox or a subclass
			// of it.
			FcSingleCheckBox userC = (FcSingleCheckBox) userDataField.getIComponent();
			boolean userValue = userC.isChecked();

			logg.log(Level.INFO, " Apply Template User field update over the template value " + userValue);

			// The user's value always replaces the template's, unchecked included, unlike the UAC
			// box, which keeps the template unless the clear was explicit.
			setChecked(userValue);
		}
	}

	/**
	 * Sets the attributes to the AD specified in the FcLayoutField.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		// Only the first attribute is changed, and isModification is not read.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		fcAttribute.getAttribLdapName();
		// A checked box leaves the attribute with whatever value it already held.
		if (!isChecked()) { // unchecked box sets the attribute value to "0"
			fcAttribute.setAttributeValue("0");
		}
	}
	/**
	 * Bulk display, CSV input, bulk table handling and emptiness checks all behave exactly as in
	 * FcSingleCheckBox.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		super.setValueForBulkDisplay(fcLayoutField, prop);
	}
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		return super.fillValuesFromCSV(fcLayoutField, headerVector, valueVector, filledheaders, prop);
	}
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		super.addRowForBulkMgmt(fcLayoutField, dataObj, objectIndexId, objectIndexType, templateCategoryId);
	}
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		return super.fillFromBulkLayoutTable(fcLayoutField, dataObj, templateCategoryId, prop);
	}
	@Override
	public boolean hasEmptyValue() {
		return super.hasEmptyValue();
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList valueList = (ArrayList) valuesList.get("lockoutTime");
		String domainName = (String) prop.get("domainName");
		Long loginId = (Long) prop.get("loginId");
		boolean locked = false;
		
		// The lock state comes from UserHandler, using the directory values plus domainName and
		// loginId from prop, which must be a String and a Long for these casts to succeed.
		locked = UserHandler.getLockoutStatus(domainName, loginId, valuesList);
		
		// A locked account checks the box and stores a clone of the field in adDataContainer. An
		// unlocked account adds nothing and leaves the box as it was, so this method never
		// unchecks it.
		if (locked && showADValue)
		{
			setChecked(true);
			
			FcLayoutField adField = fcLayoutField.clone();
			adDataContainer.put(adField.getFieldId(), adField);
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		super.fillMgmtRuleValue(valueObj);
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// The rule, display and accessor overrides only delegate, so their results are exactly
		// those of the parent.
		return super.isConditionSatisfied(valueObj, matchCriteriaId);
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return super.getRuleFieldListDisplayValue(rb, canAddHelpTxt);
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return super.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}
	
	@Override
	public void setChecked(boolean userValue) {
		super.setChecked(userValue);
	}
	
	
	@Override
	public boolean isChecked() {
		return super.isChecked();
	}

	@Override
	public Long getValue() {
		return super.getValue();
	}
}
