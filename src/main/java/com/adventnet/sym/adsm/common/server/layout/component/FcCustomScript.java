/*
 * A form-layout component that holds one custom-script setting: an enabled flag, the command text,
 * an ignore-warning flag, a wait time, and a flag for a user-supplied default. The init overloads
 * choose the source. An empty JSON object means a row is read from the layout data table, either
 * by a fresh query or from a supplied DataObject; a non-empty one is read directly. The same state
 * is then written to table rows, JSON, attribute properties, bulk-management rows and rule inputs,
 * and read back from CSV, bulk layout rows and rule JSON. The static helpers convert between CSV
 * text and rule JSON for import and export without touching instance state.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcCustomScript extends Component {

	private boolean	scriptEnabled			= false;
	private String	scriptCommand			= "";
	private boolean	ignoreWarning			= true;
	/**
	 * Set only from JSON or by isUserChangedValue and never written to table rows; when true it
	 * makes hasEmptyValue report a value even with an empty command.
	 */
	private boolean defaultValueUserInput	= false;
	/**
	 * Fallback wait time of 5, used whenever a stored row or JSON object supplies none.
	 */
	private long		defaultWaitTime		= 5l;
	/**
	 * Boxed so a null can arrive through setMaxWaitTime; every row writer below skips the
	 * MAX_WAIT_TIME column when it is null.
	 */
	private Long maxWaitTime				= defaultWaitTime;	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passes an empty JSON object, so the values always come from the persistence lookup in
		// the overload below.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// Empty JSON means load from the database by this field's layout field id; only the first
		// matching row is used, and with no row the field defaults stay. Any exception is printed,
		// and fields assigned before it keep their new values.
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
					fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					scriptEnabled = (Boolean) r.get("SCRIPT_ENABLED");
					scriptCommand = (String) r.get("SCRIPT_COMMAND");
					ignoreWarning = (Boolean) r.get("IGNORE_WARNING");
					maxWaitTime = (Long) r.get("MAX_WAIT_TIME");
					// The MAX_WAIT_TIME column may hold null, so it falls back to the 5 held in
					// defaultWaitTime.
					if(maxWaitTime == null){
						maxWaitTime = defaultWaitTime;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {

		// Without a preloaded DataObject this falls back to the overload that queries persistence
		// itself.
		if (dataObject == null) {
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}

		super.init(fcLayoutField);

		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
					fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			try {
				// Looks up the row inside the caller's DataObject instead of issuing a new query.
				Row r = dataObject.getRow(layoutDatatableName, cri);
				if (r != null) {
					scriptEnabled = (Boolean) r.get("SCRIPT_ENABLED");
					scriptCommand = (String) r.get("SCRIPT_COMMAND");
					ignoreWarning = (Boolean) r.get("IGNORE_WARNING");
					maxWaitTime = (Long) r.get("MAX_WAIT_TIME");
					if(maxWaitTime == null){
						maxWaitTime = defaultWaitTime;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getBoolean and getString throw JSONException when a key is absent, which ends the
			// parse, leaving later fields as they were. maxWaitTime is reset to the default before
			// the optional key so a re-init does not keep an old value; defaultValueUserInput is
			// not reset when its key is missing.
			scriptEnabled = fcComponentJsonObject.getBoolean("scriptEnabled");
			scriptCommand = fcComponentJsonObject.getString("scriptCommand");
			ignoreWarning = fcComponentJsonObject.getBoolean("ignoreWarning");
			maxWaitTime = defaultWaitTime;
			if(fcComponentJsonObject.has("maxWaitTime")){
				maxWaitTime = fcComponentJsonObject.getLong("maxWaitTime");
			}
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		// Writes every key that init(JSONObject) reads, including defaultValueUserInput, which the
		// table rows do not hold.
		JSONObject fcCustomScriptJsonObject = new JSONObject();
		try {
			fcCustomScriptJsonObject.put("scriptEnabled", scriptEnabled);
			fcCustomScriptJsonObject.put("scriptCommand", scriptCommand);
			fcCustomScriptJsonObject.put("ignoreWarning", ignoreWarning);
			fcCustomScriptJsonObject.put("defaultValueUserInput", defaultValueUserInput);
			fcCustomScriptJsonObject.put("maxWaitTime", maxWaitTime);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcCustomScriptJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// The new row is keyed by the LAYOUT_FIELD_ID already present on the field row passed in.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("SCRIPT_ENABLED", scriptEnabled);
		r.set("SCRIPT_COMMAND", scriptCommand);
		r.set("IGNORE_WARNING", ignoreWarning);
		if (maxWaitTime != null) {
			r.set("MAX_WAIT_TIME", maxWaitTime);
		}
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler,
			AdventNetResourceBundle rb) throws DataAccessException {
		// The FcLayoutFields row is found by field id only to get its layout field id. If it is
		// missing, an error entry keyed by field id is recorded and false is returned; a missing
		// component row returns false with no error entry.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(),
				QueryConstants.EQUAL);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow == null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}

			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
					(Long) fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if (r == null) {
				return false;
			}

			r.set("SCRIPT_ENABLED", scriptEnabled);
			r.set("SCRIPT_COMMAND", scriptCommand);
			r.set("IGNORE_WARNING", ignoreWarning);
			if (maxWaitTime != null) {
				r.set("MAX_WAIT_TIME", maxWaitTime);
			}
			dataObj.updateRow(r);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField){
		boolean returnValue = false;		
		// The cast requires the client field's component to be an FcCustomScript. Commands are
		// compared ignoring case, so "Run.bat" and "run.bat" count as unchanged.
		FcCustomScript toClientC = (FcCustomScript)toClientField.getIComponent();	
		if(getScriptEnabled() != toClientC.getScriptEnabled() || !getScriptCommand().equalsIgnoreCase(toClientC.getScriptCommand()) || 
				getIgnoreWarning() != toClientC.getIgnoreWarning() || getMaxWaitTime().compareTo(toClientC.getMaxWaitTime()) != 0){
			returnValue = true;	
		}
		// A script enabled on the client but disabled here marks the default as user input, so
		// hasEmptyValue then returns false even for an empty command.
		if(toClientC.getScriptEnabled() && !getScriptEnabled()) {
			defaultValueUserInput = true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();	
		// Copies the user's values only when the field's component id is 57; defaultValueUserInput
		// is not copied.
		if(componentId.intValue() == 57){
			FcCustomScript userC = (FcCustomScript)userDataField.getIComponent();
			setScriptEnabled(userC.getScriptEnabled());
			setScriptCommand(userC.getScriptCommand());
			setIgnoreWarning(userC.getIgnoreWarning());
			setMaxWaitTime(userC.getMaxWaitTime());
			logg.log(Level.INFO, " Apply Template User field update over the template value "+getScriptCommand());
		}
	}
	
	@Override
	public boolean hasEmptyValue() {
		// A value exists when scripting is enabled with a non-blank command or the default came
		// from user input; for example, enabled with command "  " counts as empty unless that flag
		// is set.
		if((getScriptEnabled() && getScriptCommand().trim().length() > 0) || defaultValueUserInput) {
			return false;
		}
		return true;
	}
	
	@Override
	public Object getValueForValidation() {
		// Validation always receives an empty string, whatever the script settings are.
		return "";
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Uses only the first attribute, so the list must not be empty. A modification writes the
		// properties even when empty, so a cleared setting can still be saved.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if (isModification || !hasEmptyValue()) {
			Properties attribProp = new Properties();
			try {
				attribProp.put("SCRIPT_ENABLED", scriptEnabled);
				attribProp.put("SCRIPT_COMMAND", scriptCommand);
				attribProp.put("IGNORE_WARNING", ignoreWarning);
				attribProp.put("MAX_WAIT_TIME", maxWaitTime);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			fcAttribute.setAttributeValue(attribProp);
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,
			Properties prop, boolean showADValue) {
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Bulk display shows only the command text, not the flags or the wait time.
		if (!hasEmptyValue()) {
			fcAttribute.setAttributeValue(scriptCommand);
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,
			ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// Headers are matched to the attribute's LDAP name ignoring case. Each match overwrites
		// the command and enables scripting, so the last duplicate header wins; ignoreWarning and
		// maxWaitTime are left unchanged.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				scriptCommand = valueVector.get(i).toString();
				scriptEnabled = true;
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId,
			Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Only non-custom fields with a bulk layout table name write here; an existing row for the
		// object index is updated, otherwise a new row is added.
		if (!fcLayoutField.getIsCustomField()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if (row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set("SCRIPT_ENABLED", scriptEnabled);
					row.set("SCRIPT_COMMAND", scriptCommand);
					row.set("IGNORE_WARNING", ignoreWarning);
					if (maxWaitTime != null) {
						row.set("MAX_WAIT_TIME", maxWaitTime);
					}
					dataObj.addRow(row);
				} else {
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set("SCRIPT_ENABLED", scriptEnabled);
					row.set("SCRIPT_COMMAND", scriptCommand);
					row.set("IGNORE_WARNING", ignoreWarning);
					if (maxWaitTime != null) {
						row.set("MAX_WAIT_TIME", maxWaitTime);
					}
					dataObj.updateRow(row);
				}
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,
			Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// Requires the bulk table to be present in a non-empty DataObject, and reads only its
		// first row.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()
				&& dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if (row != null) {
				// hasValue follows only whether the attribute column is non-null, so an
				// empty-string command still reports true.
				if (row.get(fcAttr.getAttribColumnName()) != null) {
					hasValue = true;
				}

				scriptCommand = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr
						.getAttribColumnName());
				// Only a non-empty command enables scripting and reloads the flag and wait time.
				// Missing IGNORE_WARNING becomes true, and an absent column or null MAX_WAIT_TIME
				// becomes the default. An empty command leaves scriptEnabled and the other fields
				// as they were.
				if(!scriptCommand.equals("")){
					scriptEnabled = true;
					ignoreWarning = row.get("IGNORE_WARNING") == null ? true : (Boolean) row.get("IGNORE_WARNING");
					if(row.getColumns().contains("MAX_WAIT_TIME")){
						maxWaitTime = row.get("MAX_WAIT_TIME") == null ? defaultWaitTime : (Long) row.get("MAX_WAIT_TIME");
					}else{
						maxWaitTime = defaultWaitTime;
					}
				}
			}
		}
		return hasValue;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){
		try {
			// Reads only the first element of fieldValues. Options are matched by label ignoring
			// case, and only a multiple input enables scripting; the wait time is not read from
			// rule values.
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				
				if (admpInput.getIsMultiple()) {
					scriptEnabled = true;
					ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
					for (int i = 0; i < fcOptionList.size(); i++) {
						FcOption fcOption = fcOptionList.get(i);
						if (fcOption.getLabel().equalsIgnoreCase("script_command")) {
							scriptCommand = fcOption.getValue();
						}
						if (fcOption.getLabel().equalsIgnoreCase("ignore_warning")) {
							ignoreWarning = Boolean.parseBoolean(fcOption.getValue());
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
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Builds one multiple input with the two labels that fillMgmtRuleValue reads back; the
		// wait time is not included.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();

			admpInput.setIsMultiple(true);
			FcOption option = new FcOption(scriptCommand, "script_command", true);
			multipleInputList.add(option);
			option = new FcOption(Boolean.toString(ignoreWarning), "ignore_warning", true);
			multipleInputList.add(option);
			
			admpInput.setMultipleInput(multipleInputList);

			admpInputList.add(admpInput);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return admpInputList;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// Conditions on this field never match.
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Shows "-" while disabled; otherwise the command is HTML-escaped and the ignore-warning
		// flag is shown as a raw boolean.
		String returnValue = "-";
		if(scriptEnabled){
			returnValue="<b>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.script_command")+" : </b>"+EscapeUtil.escSplCharsAsHTML(scriptCommand);
			returnValue+="<br><b>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ignore_warning")+" : </b>"+ignoreWarning;
		}
		return returnValue;
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Always the resource text for no value, whatever the current settings.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		return returnValue;
	}
	
	public void setScriptEnabled(boolean userValue){
		this.scriptEnabled = userValue;
	}
	
	public void setScriptCommand(String userValue){
		this.scriptCommand = userValue;
	}
	
	public void setIgnoreWarning(boolean userValue){
		this.ignoreWarning = userValue;
	}

	public void setMaxWaitTime(Long timeInSeconds){
		this.maxWaitTime = timeInSeconds;
	}
	
	public boolean getScriptEnabled(){
		return this.scriptEnabled;
	}
	
	public String getScriptCommand(){
		return this.scriptCommand;
	}
	
	public boolean getIgnoreWarning(){
		return this.ignoreWarning;
	}
	
	public Long getMaxWaitTime(){
		return this.maxWaitTime;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps)
			throws Exception {
		JSONObject fieldValuesObj = new JSONObject();

		JSONArray multipleInput = new JSONArray();
		String ignoreWarnings = "";
		// The first list item is taken as the command and a second item equal to "true" (any case)
		// sets the ignore flag; anything else leaves an empty string rather than "false". get(0)
		// needs at least one item.
		ArrayList scriptWithIgnoreWarning = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		if(scriptWithIgnoreWarning.size()>1 && ((String)scriptWithIgnoreWarning.get(1)).equalsIgnoreCase("true")){
			ignoreWarnings = "true";
		}
		JSONObject multipleInputobj = new JSONObject();

		// Script value
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value", (String)scriptWithIgnoreWarning.get(0));
		multipleInputobj.put("label", "script_command");
		multipleInputobj.put("isSelected", "false");
		multipleInput.put(multipleInputobj);

		// Ignore warning boolean value
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value",ignoreWarnings);
		multipleInputobj.put("label", "ignore_warning");
		multipleInputobj.put("isSelected", "false");
		multipleInput.put(multipleInputobj);

		// isMultiple is stored as the string "true", which marks the entry as a multiple input
		// holding the two options built above.
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("isselected", "false");
		fieldValuesObj.put("isMultiple", "true");
		fieldValuesObj.put("multipleInput", multipleInput);

		return fieldValuesObj;
	}
	
	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
		Properties fieldProp = new Properties();

		String scriptVal = "";
		String ignoreWaring = "false";
		// Uses the first field value only. The last script_command option wins, and any
		// ignore_warning value of "true" (any case) sets the flag, so "run.bat" with "TRUE"
		// exports as "run.bat;true".
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");

		for(Object object : multipleInput)
		{
			JSONObject inp = (JSONObject) object;
			if(inp.getString("label").equalsIgnoreCase("script_command")){
				scriptVal = inp.getString("value");
			}
			if(inp.getString("label").equalsIgnoreCase("ignore_warning") && inp.getString("value").equalsIgnoreCase("true")){
				ignoreWaring = "true";
			}
		}
		scriptVal = scriptVal+";"+ ignoreWaring;
		// The joined text is URL-decoded, turning %xx escapes into characters and '+' into a
		// space. The regex then collapses each pair of backslashes into one, so "a\\b" becomes
		// "a\b".
		fieldProp.put("value", URLDecoder.decode( scriptVal ).replaceAll("\\\\\\\\" , "\\\\"));

		return fieldProp;
	}
}
