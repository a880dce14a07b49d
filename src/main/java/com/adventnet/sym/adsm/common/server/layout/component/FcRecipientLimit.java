/*
 * Holds a recipient-limit setting as two values: a flag for using the default limit and an
 * explicit maximum. The values are loaded either from a JSON object or from the layout table row
 * matched by layout field id. They are written back with addRow and updateRow, and serialized to
 * JSON. For directory writes and bulk rows, the default case becomes "-1" and an explicit limit
 * becomes its decimal string; fillFromBulkLayoutTable reverses that mapping. defaultValueUserInput
 * marks a default choice as deliberate, which decides whether that default overrides a template or
 * is stored in a bulk row.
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

public class FcRecipientLimit extends Component {
	
	/**
	 * When true, maxLimit is ignored by validation, display and directory output; maxLimit only
	 * matters when this is false.
	 */
	private boolean useDefault = true;
	private long maxLimit = 0;
	public boolean defaultValueUserInput = false;
	
	public void init(FcLayoutField fcLayoutField) {
		this.init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty JSON object selects the database path, so the one-argument init always reads
		// the table.
		if(fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			try{
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
				// With no matching row, the initial values (default on, limit 0) stay.
				if(!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(layoutDatatableName);
					// Unboxing a null column value throws, which the catch below swallows, so
					// useDefault may already be set while maxLimit is not.
					useDefault = (Boolean) row.get("IS_DEFAULT_RECIPIENT_LIMIT");
					maxLimit = (Long)row.get("MAX_RECIPIENT_LIMIT");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				// getBoolean and getLong throw when a key is missing, so keys after the missing
				// one are not read and keep their earlier values.
				useDefault = fcComponentJsonObject.getBoolean("useDefault");
				maxLimit = fcComponentJsonObject.getLong("maxLimit");
				if(fcComponentJsonObject.has("defaultValueUserInput"))	
					defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			} catch (JSONException e) { e.printStackTrace(); }
		}
	}

	public JSONObject serializeToJSONObject() {
		JSONObject fcRecipientLimitJsonObject = new JSONObject();
		try {
			fcRecipientLimitJsonObject.put("useDefault", useDefault);
			fcRecipientLimitJsonObject.put("maxLimit", maxLimit);
			// Writing all three keys lets init(field, json) restore the same state, including the
			// optional defaultValueUserInput.
			fcRecipientLimitJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) { e.printStackTrace(); }
		return fcRecipientLimitJsonObject;
	}

	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		Row row = new Row (layoutDatatableName);
		row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		row.set("IS_DEFAULT_RECIPIENT_LIMIT", useDefault);
		row.set("MAX_RECIPIENT_LIMIT", maxLimit);
		dataObj.addRow(row);
	}
	
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// Two lookups: FIELD_ID finds the FcLayoutFields row, whose LAYOUT_FIELD_ID then finds
		// this component's row.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				// Only a missing field row records an error, keyed by field id; a missing
				// component row or an exception returns false with no entry.
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			Row row = dataObj.getRow(layoutDatatableName, cri);
			if(row == null) return false;
			row.set("IS_DEFAULT_RECIPIENT_LIMIT", useDefault);
			row.set("MAX_RECIPIENT_LIMIT", maxLimit); 
			dataObj.updateRow(row);
		} catch (Exception e) { e.printStackTrace();return false; }
		return true;
	}

	// when toClientField is supplied in field copy, we'll check if the field has been modified by user (received from client)
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue = false;
		FcRecipientLimit toClientC = (FcRecipientLimit) toClientField.getIComponent();
		boolean toClientValue = toClientC.getUseDefault();
		boolean fromClientValue = this.getUseDefault();
		// Changed if the flags differ, or if the flags match but the limits differ. For example,
		// both explicit with 100 versus 200 gives true; both default with different stored limits
		// also gives true.
		if(fromClientValue != toClientValue){
			returnValue = true;
		}else{
			long toClientMaxLimit = toClientC.getMaxLimit();
			long fromClientMaxLimit = this.getMaxLimit();
			if(toClientMaxLimit != fromClientMaxLimit)
				returnValue = true;
		}
		// Switching from explicit (toClient false) to default (this true) marks the default as
		// user-chosen, so applyTemplate and addRowForBulkMgmt keep it.
		if(!toClientValue && fromClientValue){
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}
	
	public void applyTemplate(FcLayoutField userDataField){
		Long componentId = userDataField.getComponentId();
		// Only component id 27 is handled, and the cast below relies on that; any other id leaves
		// the template unchanged.
		if(componentId.intValue() == 27)
		{
			FcRecipientLimit userC = (FcRecipientLimit) userDataField.getIComponent();
			boolean useDefault = userC.getUseDefault();
			// Three outcomes. A user-chosen default sets only the flag and keeps the template's
			// maxLimit. An explicit user limit copies both values. A default that was not
			// user-chosen leaves the template as it is.
			if(useDefault && userC.defaultValueUserInput){
				this.setUseDefault(useDefault);
			}else if(!useDefault){
				long maxLimit = userC.getMaxLimit();
				this.setUseDefault(false);
				this.setMaxLimit(maxLimit);
			}
			logg.log(Level.INFO," Apply Template User field update over the template value "+useDefault);
		}
	}
	
	public boolean hasEmptyValue() {
		// Empty means the default limit is in use, whatever maxLimit holds.
		if(this.useDefault){
			return true;
		}
		return false;
	}

	public Object getValueForValidation() {
		// Returns a boxed Long for an explicit limit, so null signals the default.
		if(this.useDefault){
			return null;
		}else{
			return this.maxLimit;
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification,null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Checks run in order. Creation with the default gives null, a bulk-enabled field gives
		// null, and an explicit limit gives its string (500 becomes "500"). Otherwise a
		// modification that keeps the default writes "-1".
		if (!isModification && this.hasEmptyValue())
		{
			fcAttribute.setAttributeValue(null);
		}else if(fcLayoutField.getIsEnabledForBulkModification() == 1){
			fcAttribute.setAttributeValue(null);
		}else if(!this.useDefault)
		{
			fcAttribute.setAttributeValue(Long.valueOf(this.maxLimit).toString());
		}else{
			fcAttribute.setAttributeValue("-1");
		}
		// With CSV settings, an attribute present in csvLdapNames but not in selectedLdapNames is
		// excluded from the update.
		if(configProps != null){
			String attributeName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames"); 
			ArrayList<String> selectedLdapNames=(ArrayList<String>) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(attributeName) && !selectedLdapNames.contains(attributeName)){
				dontUpdateAttributeInAD(fcAttribute);
			}
		}
	}
	
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Unlike directory output, bulk display never uses "-1": the default shows as null.
		if(!this.hasEmptyValue()){
			fcAttribute.setAttributeValue(Long.valueOf(this.maxLimit).toString());
		}else{
			fcAttribute.setAttributeValue(null);
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception 
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		String headerLdapName;
		String value;
		for(int i=0; i<headerVector.size(); i++) {
			headerLdapName = headerVector.get(i).toString();
			// Headers match case-insensitively, and a later matching header overwrites an earlier
			// one.
			if(ldapName.equalsIgnoreCase(headerLdapName)) {
			value = valueVector.get(i).toString();
			try {
					this.maxLimit = Long.valueOf(value);
					this.useDefault = false;
				}catch(Exception e){}
			filledheaders.add(headerLdapName);
			isFilled = true;
			}
		}
		return isFilled;
	}
	
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if(!fcLayoutField.getIsCustomField()){
			// Custom fields are skipped, and a default that was not user-chosen writes nothing.
			if(!this.useDefault || this.defaultValueUserInput)
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					// Reuses the row for this object index if one exists; otherwise it creates one
					// keyed by index id and type before setting the column.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null) {
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(), (this.useDefault ? "-1" : Long.valueOf(this.maxLimit).toString()));
					dataObj.updateRow(row);
				}
			}
		}
	}	
	
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// Only the first row of the bulk table is read.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null) {
				// hasValue is true for any non-null column value, including "-1".
				if(row.get(fcAttr.getAttribColumnName()) != null){
					hasValue =  true;
				}
				String value = (row.get(fcAttr.getAttribColumnName()) == null) ? "" : (String)row.get(fcAttr.getAttribColumnName());
					// Examples: "-1" marks a user-chosen default with limit 0, "250" gives an
					// explicit limit of 250, and null gives the default without marking it. A
					// non-numeric string throws NumberFormatException.
					if(value.equals("-1")){
							this.defaultValueUserInput = true;
							value = "";
					}
					if(!value.equals("")) {
						this.maxLimit = Long.valueOf(value);
						this.useDefault = false;
					} else {
						this.useDefault = true;
						this.maxLimit = 0;
					}
			}
		}
		return hasValue;
	}
	
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// Directory values are keyed by LDAP name, and only the first value is parsed as a long.
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		if(valueList != null){
			long adValue = Long.valueOf((String) valueList.get(0));
			// The clone carries the directory value as an explicit limit into the container under
			// the field id, leaving this field untouched at that point.
			FcLayoutField adField = fcLayoutField.clone();
			((FcRecipientLimit) adField.getIComponent()).setMaxLimit(adValue);
			((FcRecipientLimit) adField.getIComponent()).setUseDefault(false);
			adDataContainer.put(adField.getFieldId(),adField);
			// This field takes the directory value only when showADValue is set and it currently
			// uses the default.
			if(showADValue && this.getUseDefault()){
				this.setMaxLimit(adValue);
				this.setUseDefault(false);
			}
		}
	}

	/**
	 * Intentionally empty: rule values do not affect this component.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) {
	}
	
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		// Returned empty, so the component contributes no inputs.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		
		return admpInputList;
	}

	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId){
		// Always false, so no match criteria are satisfied by this component.
		return false;
	}
	

	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb , boolean canAddHelpTxt){
		// Text comes from the resource bundle; an explicit limit is appended after " : ", for
		// example "... : 100".
		if(this.useDefault){
			return rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_use_def_limit");
		}else{
			return rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_maximum_recipients")+" : "+this.maxLimit;
		}
	}
	
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb , boolean canAddHelpTxt){
		// No default display text is given.
		return "";
	}
	
	public void setUseDefault(boolean useDefault) {
		this.useDefault = useDefault;
	}

	public boolean getUseDefault() {
		return useDefault;
	}

	public void setMaxLimit(long maxLimit) {
		this.maxLimit = maxLimit;
	}

	public long getMaxLimit() {
		return maxLimit;
	}
}
