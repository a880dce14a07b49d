/*
 * Holds one layout field's in-place archive setting: an enabled flag and an archive name, plus a
 * defaultValueUserInput flag that records an explicit choice to leave archiving off. The state is
 * loaded from a JSON object, a row of layoutDatatableName keyed by LAYOUT_FIELD_ID, CSV
 * header/value pairs, a bulk layout table row, or a valuesList keyed by LDAP name. It is written
 * back as JSON, as database rows, or into the field's two FcAttributes. Every attribute-based
 * method assumes the enabled attribute sits at index 0 of the field's attribute list and the name
 * attribute at index 1. hasEmptyValue treats a disabled flag as empty, and that choice decides
 * whether attribute values, the validation value and the display text are blanked.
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

public class FcInPlaceArchive extends Component {

	private boolean inPlaceArchiveEnabled = false;
	/**
	 * Starts empty rather than null, but setInPlaceArchiveName accepts null, so the display and
	 * bulk methods test for null as well as empty.
	 */
	private String inPlaceArchiveName = "";
	/**
	 * Set by a CSV value other than "true", by the optional JSON key, or when isUserChangedValue
	 * sees the compared field enabled while this one is disabled; it lets addRowForBulkMgmt write
	 * a row even when the flag is false.
	 */
	private boolean defaultValueUserInput = false;	

	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Delegates with an empty JSON object to the two-argument init, which loads no field
		// state.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		
		// Only prints the current thread's stack trace to standard error; the DataObject overload
		// is the one that fills the fields.
		try{
			Thread.dumpStack();	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		
		super.init(fcLayoutField);

		// A non-empty JSON object takes precedence, and the database row is read only when the
		// JSON has no keys.
		if(fcComponentJsonObject.length() > 0){
			init(fcComponentJsonObject);
		}else{
			if (dataObject != null) {
				try {
					// 0 = equality comparison
					Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
					// Selects the row whose LAYOUT_FIELD_ID equals this field's id; if no row
					// matches, the defaults stay.
					Row r = dataObject.getRow(layoutDatatableName, cri);
					if (r != null) {
						// A null INPLACE_ARCHIVE_ENABLED makes the unboxing cast throw; the catch
						// prints it, and the name keeps its prior value because it is assigned
						// afterwards.
						inPlaceArchiveEnabled = (Boolean) r.get("INPLACE_ARCHIVE_ENABLED");
						inPlaceArchiveName = (String) r.get("INPLACE_ARCHIVE_NAME");
					}
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				
				// With neither JSON nor a DataObject, only a stack trace is printed and the fields
				// keep their current values.
				try{					
					Thread.dumpStack();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try
		{
			// Both keys are required: a missing or mistyped one throws JSONException, and if the
			// enabled key fails, the name is not read either. defaultValueUserInput is optional
			// and keeps its current value when absent.
			inPlaceArchiveEnabled = fcComponentJsonObject.getBoolean("inPlaceArchiveEnabled");
			inPlaceArchiveName = fcComponentJsonObject.getString("inPlaceArchiveName");
			
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcInPlaceArchiveJsonObject = new JSONObject();
		try {
			// Writes all three fields under the same keys that init(JSONObject) reads, so this
			// output can be fed back in.
			fcInPlaceArchiveJsonObject.put("inPlaceArchiveEnabled", inPlaceArchiveEnabled);
			fcInPlaceArchiveJsonObject.put("inPlaceArchiveName", inPlaceArchiveName);
			fcInPlaceArchiveJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcInPlaceArchiveJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Creates a new row keyed by the parent field row's LAYOUT_FIELD_ID; defaultValueUserInput
		// is not stored in this table.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("INPLACE_ARCHIVE_ENABLED", inPlaceArchiveEnabled);
		r.set("INPLACE_ARCHIVE_NAME", inPlaceArchiveName);
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException {
		
		// Resolves the field's LAYOUT_FIELD_ID through FcLayoutFields by FIELD_ID, using the same
		// comparison code 0 as init, then updates the matching component row.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try
		{
			Row fieldsRow=dataObj.getRow("FcLayoutFields",cri);
			// A missing field row is reported in errorHandler under the field id, with
			// FIELD_UNAVAILABILITY as both severity and message.
			if(fieldsRow == null)
			{
				JSONObject json =new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put( fcLayoutField.getFieldId(), json);
				return false;
			}
		
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			
			// A missing component row returns false without an errorHandler entry, unlike the
			// missing field case.
			if(r == null){
				return false;
			}
			r.set("INPLACE_ARCHIVE_ENABLED", inPlaceArchiveEnabled);
			r.set("INPLACE_ARCHIVE_NAME", inPlaceArchiveName);
			dataObj.updateRow(r);

		}
		catch(Exception e)
		{
			// Any failure, including JSON and data access errors, is printed and reported as false
			// instead of being thrown.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// Returns true when the enabled flags differ, or when they match and the names differ.
		// Examples: toClient true/"A" with this false/"A" gives true and also sets
		// defaultValueUserInput; both true with "A" and "B" gives true; both false with equal
		// names gives false.
		FcInPlaceArchive toClientC = (FcInPlaceArchive) toClientField.getIComponent();

		boolean toClientValue = toClientC.isInPlaceArchiveEnabled();
		boolean fromClientValue = this.isInPlaceArchiveEnabled();

		if (fromClientValue != toClientValue) {
			returnValue = true;
		} else {
			String toClientName = toClientC.getInPlaceArchiveName();
			String fromClientName = this.getInPlaceArchiveName();

			// Names are compared only when the flags agree, and both names must be non-null here.
			if (toClientName.compareTo(fromClientName) != 0) {
				returnValue = true;
			}
		}
		
		// Applies only to an enabled-to-disabled change, which marks the disable as an explicit
		// user choice.
		if(toClientValue && !fromClientValue)
		{
			defaultValueUserInput = true;			
		}

		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		// Only a field with component id 81 is cast to this type; other fields leave this
		// component unchanged.
		Long componentId = userDataField.getComponentId();
		// 81 = in-place archive component
		if (componentId.intValue() == 81) {
			FcInPlaceArchive userC = (FcInPlaceArchive) userDataField.getIComponent();
			boolean inPlaceArchive = userC.isInPlaceArchiveEnabled();

			// An enabled user value copies both flag and name; a disabled one copies only the
			// flag, so the template's name is kept.
			if (inPlaceArchive) {
				this.setInPlaceArchiveEnabled(inPlaceArchive);
				
				String name = userC.getInPlaceArchiveName();
				this.setInPlaceArchiveName(name);
				
			} else {
				this.setInPlaceArchiveEnabled(inPlaceArchive);
			}
			logg.log(Level.INFO, " Apply Template User field update over the template value " + inPlaceArchive);
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

 	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		
		// Assumes the list holds at least two attributes: the enabled flag at index 0 and the name
		// at index 1.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_archiveEnabled = fcAttributesList.get(0);
		FcAttributes fcAttr_archiveName = fcAttributesList.get(1);
		
		// On creation with archiving disabled, both attributes are set to null so nothing is
		// written. On modification, the current values are set even when disabled, so a disable
		// can be applied.
		if (!isModification && hasEmptyValue()) {	

			fcAttr_archiveEnabled.setAttributeValue(null);
			fcAttr_archiveName.setAttributeValue(null);
		} else {
			fcAttr_archiveEnabled.setAttributeValue(inPlaceArchiveEnabled);
			fcAttr_archiveName.setAttributeValue(inPlaceArchiveName);
		}

		// configProps must then hold ArrayLists under csvLdapNames and selectedLdapNames; an
		// attribute whose LDAP name is in the CSV list but not selected is passed to
		// dontUpdateAttributeInAD.
		if (configProps != null) {
			String ldapName1 = fcAttr_archiveEnabled.getAttribLdapName();
			String ldapName2 = fcAttr_archiveName.getAttribLdapName();

			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			
			if (csvLdapNames.contains(ldapName1)) {
				if (!selectedLdapNames.contains(ldapName1)) {
					dontUpdateAttributeInAD(fcAttr_archiveEnabled);
				}
			}
			if (csvLdapNames.contains(ldapName2)) {
				if (!selectedLdapNames.contains(ldapName2)) {
					dontUpdateAttributeInAD(fcAttr_archiveName);
				}
			}			
		}
	}
 	
 	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_archiveEnabled = fcAttributesList.get(0);
		FcAttributes fcAttr_archiveName = fcAttributesList.get(1);
		
		// When enabled, the flag is shown, and the name is shown only if non-empty, otherwise
		// null; when disabled, both are cleared.
		if (!hasEmptyValue()) {
			fcAttr_archiveEnabled.setAttributeValue(inPlaceArchiveEnabled);

			if (inPlaceArchiveName != null && !inPlaceArchiveName.isEmpty()) {
				fcAttr_archiveName.setAttributeValue(inPlaceArchiveName);
			} else {
				fcAttr_archiveName.setAttributeValue(null);
			}
			
		} else {

			fcAttr_archiveEnabled.setAttributeValue(null);
			fcAttr_archiveName.setAttributeValue(null);			
		}
	}
 	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

		// Matches each CSV header case-insensitively against the two attributes' LDAP names and
		// reads the value at the same index. Matched headers are recorded in filledheaders, and
		// the method returns true if either header was found.
		boolean isFilled = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_archiveEnabled = fcAttributesList.get(0);
		FcAttributes fcAttr_archiveName = fcAttributesList.get(1);
		
		String holdEnabled_ldapName = fcAttr_archiveEnabled.getAttribLdapName();
		// Holds the LDAP name of the attribute at index 1, which is the archive name.
		String holdDuration_ldapName = fcAttr_archiveName.getAttribLdapName();

		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = (headerVector.get(i)).toString();

			if (holdEnabled_ldapName.equalsIgnoreCase(headerLdapName)) {
				String value = (valueVector.get(i)).toString();
				if(value.equalsIgnoreCase("true"))
				{
					inPlaceArchiveEnabled = true;
				}
				else
				{
					// Any value other than "true" (case ignored), including "false" or an empty
					// string, disables archiving and marks an explicit user choice.
					inPlaceArchiveEnabled = false;
					defaultValueUserInput = true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			} 
			else if (holdDuration_ldapName.equalsIgnoreCase(headerLdapName)) {
				String value = (valueVector.get(i)).toString();
				// The name is taken as given, even when empty, regardless of the enabled column;
				// if a header repeats, the last value wins.
				inPlaceArchiveName = value ;
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}

		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_archiveEnabled = fcAttributesList.get(0);
		FcAttributes fcAttr_archiveName = fcAttributesList.get(1);
		
		// Custom fields are skipped. A disabled value is written only when defaultValueUserInput
		// marks it as explicit, so an untouched default adds no row.
		if(!fcLayoutField.getIsCustomField() && (inPlaceArchiveEnabled || defaultValueUserInput))
		{
			String bulkLayoutTableName =fcAttr_archiveEnabled.getBulkLayoutTableName();

			// Both columns are written to the table named by the enabled attribute; the name
			// attribute's table is not consulted.
			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

				// Reuses the row for this object index, or adds one keyed by OBJECT_INDEX_ID and
				// OBJECT_INDEX_TYPE before the columns are set.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if (row == null) {

					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}

				// The flag is stored as the text "true" or "false", which fillFromBulkLayoutTable
				// parses back case-insensitively.
				row.set(fcAttr_archiveEnabled.getAttribColumnName(), Boolean.valueOf(inPlaceArchiveEnabled).toString());
				row.set(fcAttr_archiveName.getAttribColumnName(), inPlaceArchiveName);
				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {

		boolean hasValue = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();		
		FcAttributes fcAttr_archiveEnabled = fcAttributesList.get(0);
		FcAttributes fcAttr_archiveName = fcAttributesList.get(1);
		
		String bulkLayoutTableName = fcAttr_archiveEnabled.getBulkLayoutTableName();

		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

			if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				// Only the table's first row is read.
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if (row != null) {

					// hasValue depends only on the enabled column being non-null; the flag becomes
					// true only for the text "true" in any case, so a null column gives false.
					if (row.get(fcAttr_archiveEnabled.getAttribColumnName()) != null) {
						hasValue = true;
					}

					String value = row.get(fcAttr_archiveEnabled.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_archiveEnabled.getAttribColumnName());
					
					if(value.equalsIgnoreCase("true"))
					{
						inPlaceArchiveEnabled = true;					
					}
					else
					{
						inPlaceArchiveEnabled = false;					
					}
					
					// The name is loaded only when the enabled column had a value, and a null name
					// is read as empty.
					if (hasValue) {
						String archiveName = row.get(fcAttr_archiveName.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_archiveName.getAttribColumnName());
						inPlaceArchiveName = archiveName;
					}
				}
			}
		}
		
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		// A disabled flag counts as empty whatever the name holds.
		if (!inPlaceArchiveEnabled) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object getValueForValidation() {
		// Validation sees null when disabled; otherwise it sees the name, which may itself be
		// empty or null.
		if (!inPlaceArchiveEnabled) {
			return null;
		} else {
			return this.inPlaceArchiveName;
		}
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();		
		FcAttributes fcAttr_archiveEnabled = fcAttributesList.get(0);
		FcAttributes fcAttr_archiveName = fcAttributesList.get(1);
		
		String archiveEnabled_ldapName = fcAttr_archiveEnabled.getAttribLdapName();
		String archiveName_ldapName = fcAttr_archiveName.getAttribLdapName();
		
		// Nothing happens unless valuesList has a list under the enabled attribute's LDAP name;
		// only the first element of each list is used.
		ArrayList archiveEnabled_valueList = (ArrayList) valuesList.get(archiveEnabled_ldapName);

		if (archiveEnabled_valueList != null) {

			String value = (String) archiveEnabled_valueList.get(0);
			// Boolean.valueOf gives true only for "true" ignoring case, so null or any other text
			// gives false.
			Boolean adValue = Boolean.valueOf(value);
			
			String archiveName = "";
			if (archiveName_ldapName != null) {
				
				ArrayList archiveName_valueList = (ArrayList) valuesList.get(archiveName_ldapName);
				if (archiveName_valueList != null) {
					String name = (String) archiveName_valueList.get(0);
					archiveName = name;
				}
			}
			
			// A clone carrying the incoming values is stored in adDataContainer under the field
			// id; this field is changed only when showADValue is set.
			FcLayoutField adField = fcLayoutField.clone();
			((FcInPlaceArchive) adField.getIComponent()).setInPlaceArchiveEnabled(adValue);
			((FcInPlaceArchive) adField.getIComponent()).setInPlaceArchiveName(archiveName);
			adDataContainer.put(adField.getFieldId(), adField);

			// Incoming values fill only gaps: a false flag takes the incoming flag, and a null or
			// empty name takes the incoming name. Example: this false/"" with incoming true/"X"
			// becomes true/"X", while this true/"Y" stays true/"Y".
			if (showADValue) {
				
				if(!inPlaceArchiveEnabled)
				{
					inPlaceArchiveEnabled = adValue;
				}
					
				if(inPlaceArchiveName == null || inPlaceArchiveName.equals(""))
				{
					inPlaceArchiveName = archiveName;
				}
					
			}
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// Reports no match for any value or match criteria id.
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// When disabled, the default text is used. When enabled and the name is non-empty, the
		// name is appended after an HTML line break.
		if (!inPlaceArchiveEnabled) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		String returnStr = rb.getString("admp.mgmt.fc_layout.component_text.inplace_archive_enabled");

		if (inPlaceArchiveName != null && inPlaceArchiveName.length() > 0) {
			// The name is escaped because it is inserted into HTML next to the resource text.
			returnStr += "<br>" + rb.getString("admp.reports.o365.in_place_archive_name") + " " + escapeHtml(inPlaceArchiveName);
		}
		return returnStr;

	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return rb.getString("admp.mgmt.fc_layout.component_text.inplace_archive_disabled");
	}

	/**
	 * Replaces the five HTML-special characters with entities. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. The input must not be null.
	 */
	private static String escapeHtml(String text) {
		// Sized to the input length as a starting capacity; each escaped character makes the
		// result longer.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void setInPlaceArchiveEnabled(boolean userValue) {
		this.inPlaceArchiveEnabled=userValue;
	}
	
	public boolean isInPlaceArchiveEnabled(){
		return this.inPlaceArchiveEnabled;
	}
	
	public void setInPlaceArchiveName(String name) {
		inPlaceArchiveName = name;		
	}	
	
	public String getInPlaceArchiveName() {
		return inPlaceArchiveName;	
	}
}
