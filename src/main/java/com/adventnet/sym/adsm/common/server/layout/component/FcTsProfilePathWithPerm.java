/*
 * Holds one layout form field made of a path string, a create-profile flag, an inherit-permissions
 * flag and a list of folder permission entries, and moves it between database rows, JSON, CSV
 * input, bulk tables and directory attributes. State comes in through init (database rows keyed by
 * layout field id, or a JSON object), applyTemplate, fillValuesFromCSV, fillFromBulkLayoutTable or
 * fillMgmtRuleValue. It goes back out through addRow, updateRow, serializeToJSONObject,
 * addRowForBulkMgmt or setAttributesToAD. Only the path string reaches directory attributes and
 * bulk tables. The flags and permissions travel only through the layout table, the permission
 * table, JSON and applyTemplate.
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
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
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

public class FcTsProfilePathWithPerm extends  Component{
	private String value = "";
	private boolean createProfile = false;
	private boolean inheritPermissions = true;
	private ArrayList<FcPermission> folderPermissions = new ArrayList<FcPermission>();
	/**
	 * Set by isUserChangedValue when the incoming value was emptied, and by fillValuesFromCSV when
	 * a matching column is blank. hasEmptyValue reads it to treat a blank value as deliberate
	 * rather than absent.
	 */
	private boolean defaultValueUserInput = false; // indicates if any default value is provided by user
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object sends the two-argument init down its database path.
		init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// Only an empty object loads from the database. Any non-empty object is parsed by
		// init(JSONObject) instead, with no database read. The layout table name used here is
		// inherited, not declared in this class.
		if(fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			DataObject dataObject = null;
			try {
				dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if(!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					// A null VALUE column becomes "", so the later equals calls in
					// isUserChangedValue and getRuleFieldListDisplayValue are made on a non-null
					// string.
					value = (String)(r.get("VALUE") != null ? r.get("VALUE"): "");
					// Only the first matching row is used. Any exception is printed and swallowed,
					// so the fields not yet assigned keep their defaults ("", false, true).
					createProfile = ((Boolean)r.get("CREATE_PROFILE"));
					inheritPermissions = ((Boolean)r.get("INHERIT_PERMISSIONS"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// The share-permission filter limits this query to folder permission rows. Each row is
			// appended to folderPermissions, so calling this path twice grows the list rather than
			// replacing it.
			cri = new Criteria(Column.getColumn("FcPermissionVals", "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("FcPermissionVals", "IS_SHARE_PERMISSION"), false, QueryConstants.EQUAL));
			try {
				dataObject = CommonUtil.getCachedPersistence().get("FcPermissionVals", cri);
				if(!dataObject.isEmpty()) {
					Row r;
					for(Iterator<Row> it=dataObject.getRows("FcPermissionVals"); it.hasNext();) {
						r = it.next();
						FcPermission permissionObj = new FcPermission();
						permissionObj.setValuesFromDataRow(r);
						folderPermissions.add(permissionObj);
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// The four required keys throw JSONException when absent. The catch then stops
			// parsing, so fields read before the missing key are set and the rest keep their prior
			// values. Only defaultValueUserInput is optional and is guarded with has.
			value = fcComponentJsonObject.getString("value");
			createProfile = fcComponentJsonObject.getBoolean("createProfile");
			inheritPermissions = fcComponentJsonObject.getBoolean("inheritPermissions");
			JSONArray folderPermsJSONArray = fcComponentJsonObject.getJSONArray("folderPermissions");
			for(int index = 0; index < folderPermsJSONArray.length(); index++) {
				JSONObject permissionObject = folderPermsJSONArray.getJSONObject(index);
				FcPermission permission = new FcPermission(permissionObject);
				folderPermissions.add(permission);
			}
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Serialize
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcProfilePathJsonObject = new JSONObject();
		try {
			// These keys mirror the ones read by init(JSONObject), so a serialized object fed back
			// to init restores the same state, including defaultValueUserInput.
			fcProfilePathJsonObject.put("value", value);
			fcProfilePathJsonObject.put("createProfile", createProfile);
			fcProfilePathJsonObject.put("inheritPermissions", inheritPermissions);
			JSONArray folderPermsJSONArray = new JSONArray();
			for(int index = 0; index < folderPermissions.size(); index++) {
				FcPermission permissionObj = folderPermissions.get(index);
				folderPermsJSONArray.put(permissionObj.serializeToJSONObject());
			}
			fcProfilePathJsonObject.put("folderPermissions", folderPermsJSONArray);
			fcProfilePathJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcProfilePathJsonObject;
	}
	
	// Add
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// A template component id of zero selects the normal, non-cross-copy insert.
		addRow(fcFieldRow, dataObj, (long)0);
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj, Long crossCopyTemplateComponentId) throws DataAccessException {
		// Zero writes the layout row plus one row per folder permission. Otherwise the component
		// class name for the template id is looked up. Only when it equals FcSingleLine's simple
		// name, ignoring case, is a single FcSingleLineVals row written with the path. Flags and
		// permissions are not copied, and any other class name adds nothing.
		if(crossCopyTemplateComponentId == 0) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("VALUE", value);
			r.set("CREATE_PROFILE", createProfile);
			r.set("INHERIT_PERMISSIONS", inheritPermissions);
			dataObj.addRow(r);
			
			for(int index = 0; index < folderPermissions.size(); index++) {
				FcPermission permissionObj = folderPermissions.get(index);
				// Each permission row is tied to the field through fcFieldRow.
				dataObj.addRow(permissionObj.getDataRow(fcFieldRow));
			}
		} else {
			String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
			if(dpClassName.equalsIgnoreCase(FcSingleLine.class.getSimpleName())) {
				FcSingleLine.addRowForCrossCopyTemplate(fcFieldRow, dataObj, "FcSingleLineVals", value);
			}
		}
	}
	
	// Add row
	public static void addRowForCrossCopyTemplate(Row fcFieldRow, DataObject dataObj, String argLayoutTableName, String argValue) throws DataAccessException {
		// Static, so the instance's flags are not used: every row gets CREATE_PROFILE false and
		// INHERIT_PERMISSIONS true, with the given table and value.
		Row r = new Row(argLayoutTableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("VALUE", argValue);
		r.set("CREATE_PROFILE", false);
		r.set("INHERIT_PERMISSIONS", true);
		dataObj.addRow(r);
	}
	
	//  Update
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// The field row is searched in the supplied DataObject, not in persistence. When it is
		// missing, a FIELD_UNAVAILABILITY entry keyed by the field id is recorded and false
		// returned.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		JSONObject json;
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null)
			{
				json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			// A missing value row returns false without recording an error entry.
			if(r == null) {
				return false;
			}
			r.set("VALUE", value); 
			r.set("CREATE_PROFILE", createProfile); 
			r.set("INHERIT_PERMISSIONS", inheritPermissions); 
			dataObj.updateRow(r);
			
			Long fieldId = (Long)fieldsRow.get("LAYOUT_FIELD_ID");
			// As in init, this criteria filters on IS_SHARE_PERMISSION, so only folder permission
			// rows are replaced and share permission rows for the field are kept.
			cri = new Criteria(Column.getColumn("FcPermissionVals", "LAYOUT_FIELD_ID"), fieldId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("FcPermissionVals", "IS_SHARE_PERMISSION"), false, QueryConstants.EQUAL));
			// Existing permission rows are merged into dataObj first so they can be deleted there.
			// The current list is then added, giving a replace-all on commit. Any exception is
			// printed and makes the method return false.
			dataObj.merge(CommonUtil.getCachedPersistence().get("FcPermissionVals", cri));
			Row r1;
			for(Iterator<Row> it=dataObj.getRows("FcPermissionVals",cri); it.hasNext();) {
				r1 = it.next();
				dataObj.deleteRow(r1);
			}
			
			for(int index = 0; index < folderPermissions.size(); index++) {
				FcPermission permissionObj = folderPermissions.get(index);
				dataObj.addRow(permissionObj.getDataRow(fieldsRow));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// The cast requires the other field's component to be of this same class. Example: the
		// outgoing value is "p" and the incoming value is "". Then the result is true and
		// defaultValueUserInput becomes true, so hasEmptyValue later treats the cleared value as
		// deliberate.
		FcTsProfilePathWithPerm toClientC = (FcTsProfilePathWithPerm)toClientField.getIComponent();
		String toClientValue = toClientC.getValue();
		String fromClientValue = this.getValue();
		if(!fromClientValue.equals(toClientValue)) {
			returnValue = true;
		}
		if(!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")){
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// The copy happens only when the user field's component id is 46. setValue ignores a null
		// path. setFolderPermission stores the user component's list itself, so both components
		// then share one list.
		if(componentId.intValue() == 46) {
			FcTsProfilePathWithPerm userC = (FcTsProfilePathWithPerm)userDataField.getIComponent();
			String userValue = userC.getValue();
			logg.log(Level.INFO, " APply Template User field update over the template value " + userValue);
			setValue(userValue);
			setCreateProfile(userC.getCreateProfile());
			setInheritPermissions(userC.getInheritPermissions());
			setFolderPermission(userC.getFolderPermission());
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		// A null configProps skips all bulk-management filtering below.
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first mapped attribute is used, so the list must hold at least one entry.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Example: an add request with value "  " and defaultValueUserInput false sends null. A
		// modification sends getValue() unchanged, even when blank.
		if(!isModification && hasEmptyValue()) {
			//Set attribute value as null for add request if field value is empty
			fcAttribute.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(getValue());
		}
		// Dont update the attribute in AD if called from bulk management and 
		// the attribute is not selected for the corresponding operation,
		// or the value is empty and clearing is not enabled
		// (IsClearInADIfEmpty property or its overridden value through config)
		if(configProps != null) {
			String ldapName = fcAttribute.getAttribLdapName();
			// When configProps is given it must hold both lists. Attributes absent from
			// csvLdapNames are left as set above. overrideTemplateConfig is read only for selected
			// attributes, and clearIfEmpty only when the override is true.
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName)) {
				if(!selectedLdapNames.contains(ldapName)) {
					dontUpdateAttributeInAD(fcAttribute);
				} else {
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					// Example: the field clears when empty, but the override is true with
					// clearIfEmpty false. An empty value is then not updated in AD.
					boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig) {
						clearIfEmpty = (Boolean)configProps.get("clearIfEmpty");
					}
					if(hasEmptyValue() && !clearIfEmpty) {
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		boolean showInUI = false;
		// The field counts as shown only when its attribute is a CSV column and it is neither
		// hidden nor read-only.
		if(prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames"); 
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) 
			&&!fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
				showInUI = true;
			}
		}
		if(hasEmptyValue() && !showInUI) {
			// Empty values are not displayed unless the field is shown in the UI
			fcAttribute.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(value);
		}
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		//Always get the first attribute if using multi attribute mapping in bulk management
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// The loop does not stop at a match, so with duplicate headers (compared ignoring case)
		// the last matching column wins and each match is added to filledheaders.
		for(int i=0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			// Take the value from the CSV column matching this attribute
			if(ldapName.equalsIgnoreCase(headerLdapName)) {
				this.value = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
				// A blank cell marks the value as deliberately empty, so hasEmptyValue returns
				// false and addRowForBulkMgmt still stores it.
				if(this.value.equalsIgnoreCase("")) {
					this.defaultValueUserInput = true;
				}
			}
		}
		return isFilled;
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Following list of conditions has to be satisfied to add all non custom field values to Bulk Table
		// 1) Field is not custom
		// 2) Value in this field is filled in the CSV column
		if(!fcLayoutField.getIsCustomField()) {
			// Blank values as judged by hasEmptyValue are skipped. Otherwise the existing row for
			// this object index is reused or a new one is created, then the path is written to the
			// attribute's column.
			if(!hasEmptyValue())
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null) {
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
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				// Only the first row of the bulk table is read. A null column sets the value to ""
				// and leaves hasValue false, while a present row always overwrites the value.
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null) {
					if(row.get(fcAttr.getAttribColumnName()) != null) {
						hasValue = true;
					}
					this.value = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName());
				}
			}
		}
		return hasValue;
	}
	
	@Override
	public boolean hasEmptyValue() {
		// Examples: "  " with the flag false gives true, "" with the flag true gives false, and a
		// null value gives false.
		if(value != null && value.trim().equals("") && !defaultValueUserInput) {
			return true;
		}
		return false;
	}
	
	// Mgmt Rule
	@Override
	@SuppressWarnings("rawtypes")
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first entry of fieldValues is read. A multi-valued input leaves the
				// value unchanged.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()) {
					this.value = admpInput.getValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Always returns exactly one input holding the current path, even when it is empty.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput admpInput = new AdmpInput();
			admpInput.setValue(value);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// This component never satisfies a rule condition.
		return false;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId, Hashtable requestdetails, String PropertyName, AdventNetResourceBundle rb) {
		// Like the two-argument form, this always returns false.
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Only an exact "" falls back to the default text. Whitespace-only values are returned as
		// they are.
		if(value.equals("")) {
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		return value;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt) {
			// The help text is appended after three spaces.
			returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	
	// Getter and setters
	public void setValue(String userValue) {
		// A null argument is ignored, so this setter never makes the value null.
		if(userValue != null) {
			value = userValue;
		}
	}
	public String getValue() {
		return value;
	}
	public void setCreateProfile(boolean userValue) {
		createProfile = userValue;
	}
	public boolean getCreateProfile() {
		return createProfile;
	}
	public void setInheritPermissions(boolean userValue) {
		inheritPermissions = userValue;
	}
	public boolean getInheritPermissions() {
		return inheritPermissions;
	}
	
	public void setFolderPermission(ArrayList<FcPermission> userValue) {
		if(userValue != null) {
			folderPermissions = userValue;
		}
	}
	
	public ArrayList<FcPermission> getFolderPermission() {
		return folderPermissions;
	}
}
