/*
 * Backs a multi-select form field whose options are value and label pairs held in the inherited
 * fcOptionList, used here for Microsoft Teams channel and team ids. Options come in from a
 * component JSON, layout data rows, a CSV row, the bulk layout table (display names are looked up
 * through O365TeamsMgmtUtil) or rule JSON. They go back out as attribute values, bulk table rows,
 * layout data rows or rule display text. Some loaders append to the list and others replace it, so
 * whichever runs last decides what the writers see. In rule data, an option labelled "appendValue"
 * is a flag rather than a selection, and the static helpers convert that rule layout to and from
 * CSV text.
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
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcO365TeamsChannels extends FcMultipleSelection {

	protected JSONObject groupTypeObj = new JSONObject();

	public void init(FcLayoutField fcLayoutField) {

		// Runs the two-argument init with an empty JSON object, so only the superclass setup takes
		// place.
		init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {

		super.init(fcLayoutField, fcComponentJsonObject);
	}	

	/**
	 * Appends to the current list without clearing it. Each array entry must carry value, label
	 * and isSelected. A missing key throws JSONException, which is caught, so entries parsed
	 * before it stay and the rest are dropped.
	 */
	public void init(JSONObject fcComponentJsonObject) {

		try {
			
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			
			for(int i=0; i < fcOptionsJsonArr.length(); i++) {
				
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				
				// An entry is kept when either part is non-empty, so value "" with label "General"
				// is still added, while "" and "" is skipped.
				if(!fcOption.getValue().equals("") || !fcOption.getLabel().equals("")) {
					fcOptionList.add(fcOption);
				}
			}			
		}
		catch(JSONException e) {
			
			e.printStackTrace();
		}		
	}

	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {

		// Runs the field init first so the superclass state exists before any options are
		// appended. A non-empty JSON takes precedence over the data object.
		init(fcLayoutField);

		if (fcComponentJsonObject.length() > 0) {
			init(fcComponentJsonObject);
		}
		else if(dataObject != null) {
			
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			
			try {

				Iterator it = dataObject.getRows(layoutDatatableName, cri);

				while (it.hasNext()) {

					Row r = (Row) it.next();					

					// VALUE and LABEL are stored as resource keys and resolved through the field's
					// resource bundle, and a null column becomes "" before the emptiness check.
					String value = (String)r.get("VALUE") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("VALUE")) : "";
					String label = (String)r.get("LABEL") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("LABEL")) : "";
					
					if(!value.equals("") || !label.equals("")) {						
						boolean isSelected = (Boolean) r.get("IS_SELECTED");
						FcOption optionObject = new FcOption(value, label, isSelected);
						fcOptionList.add(optionObject);
					}
				}
			}
			catch(Exception e) {
				// Any failure stops the row walk, and options added from earlier rows remain in
				// the list.
				e.printStackTrace();
			}
		}
		else {

			try {
				// With neither JSON nor a data object, only the current stack is printed to stderr
				// and the option list is left unchanged.
				Thread.dumpStack();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void applyTemplate(FcLayoutField userDataField) {

		Long componentId = userDataField.getComponentId();

		// Only when the user field's component id is 87 is its component cast to this class and
		// its options taken over the template's. Any other id leaves the template options as they
		// are.
		if (componentId.intValue() == 87) {
			
			FcO365TeamsChannels userC = (FcO365TeamsChannels) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO, " User Value updated over the template value for MS Teams Selection ");
			
			setFcOptionList(userValue);
		}
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// On creation an empty selection writes null to the first attribute. On modification an
		// empty list is written instead, so the stored value is cleared rather than left unset.
		if (!isModification && hasEmptyValue()) {

			fcAttribute.setAttributeValue(null);
		}
		else {

			ArrayList<String> tempList = new ArrayList<String>();

			for (int i = 0; i < fcOptionList.size(); i++) {

				FcOption option = fcOptionList.get(i);

				tempList.add(option.getValue());
			}

			fcAttribute.setAttributeValue(tempList);
		}
	}

	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// Writes labels rather than values for display. Unlike setAttributesToAD, an empty
		// selection gives null whether or not this is a modification.
		if (!hasEmptyValue()) {

			ArrayList<String> tempList = new ArrayList<String>();

			for (int i = 0; i < fcOptionList.size(); i++) {

				FcOption option = fcOptionList.get(i);

				tempList.add(option.getLabel());
			}

			fcAttribute.setAttributeValue(tempList);
		}
		else {
			fcAttribute.setAttributeValue(null);
		}
	}

	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		try {

			for (int i = 0; i < headerVector.size(); i++) {
				
				String headerLdapName = headerVector.get(i).toString();
				
				// Header names are matched to the attribute's LDAP name without regard to case.
				// The matching cell is split into several values, each is trimmed and then escaped
				// for the attribute column.
				if (ldapName.equalsIgnoreCase(headerLdapName)) {

					String value = valueVector.get(i).toString();
					
					String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);

					ArrayList list = new ArrayList();
					for (String string : multiValuesArray) {
						
						list.add(string.trim());
					}

					ArrayList escapedList = FcLayoutUtil.getEscapedList(list, fcAttribute.getAttribColumnName());
					ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
					if(fcAttribute.getAttribColumnName().equals("OBJECT_ID")) {
						// For the OBJECT_ID column, the escaped list is replaced by the ids that
						// getTeamsChannelValidIds returns for the raw, untrimmed split values.
						escapedList = O365TeamsMgmtUtil.getTeamsChannelValidIds(multiValuesArray);
					}
					for (String dnString : (ArrayList<String>) escapedList) {

						// Each resulting string serves as both value and label and is not
						// selected. The new list replaces the old one, so a second matching header
						// would overwrite the first.
						FcOption fcOption = new FcOption(dnString, dnString, false);
						fcOptionList.add(fcOption);
					}

					setFcOptionList(fcOptionList);
					filledheaders.add(headerLdapName);

					isFilled = true;
				}
			}
		}
		catch (Exception e) {

			e.printStackTrace();
		}

		return isFilled;
	}

	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
	throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		if (!fcLayoutField.getIsCustomField()) {

			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

			// Stale rows for this object are deleted only when the index type is user data or AD
			// data. For other types the new rows are added alongside any existing ones.
			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && (objectIndexType == FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.adDataId)) {

				Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));

				dataObj.deleteRows(bulkLayoutTableName, cri);
			}

			if (!hasEmptyValue()) {

				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

					for(FcOption fcOption : this.getFcOptionList()) {

						Row row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						row.set(fcAttr.getAttribColumnName(), fcOption.getValue());

						dataObj.addRow(row);
					}
				}
			} 
			else if(hasEmptyValue()) {

				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

					// An empty selection is kept as one marker row holding "" in the attribute
					// column. fillFromBulkLayoutTable skips this row when it reads the table back.
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(), "");

					dataObj.addRow(row);
				}
			} 
		}
	}

	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, final Properties prop) throws DataAccessException {

		boolean hasValue = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		Long loginId = (Long) prop.get("loginId");
		String domainName = (String) prop.get("domainName");

		// Every row of the bulk table in the data object is read. hasValue becomes true for any
		// non-null row, including the empty marker, so a stored empty selection returns true with
		// an empty list. When the table is absent, the list is untouched and false is returned.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			
			Iterator it = dataObj.getRows(bulkLayoutTableName);
			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			ArrayList<String> valueList = new ArrayList<String>();
			while (it.hasNext()) {

				Row r = (Row) it.next();

				if (r != null) {

					hasValue = true;			
					
					
					String objectId = (String) r.get(fcAttr.getAttribColumnName());
					
					if(!objectId.equals("")) {

						// The display name for each object id is looked up per row, using the
						// domainName taken from prop.
						String dispName = O365TeamsMgmtUtil.getTeamDisplayName(objectId, domainName);

						FcOption fcOption = new FcOption(objectId, dispName);

						fcOptionList.add(fcOption);
					}
				}
			}

			setFcOptionList(fcOptionList);
		}

		return hasValue;
	}

	public boolean hasEmptyValue() {

		// True only when the list has no entries. An option with an empty value still counts as a
		// value here.
		if (fcOptionList.size() == 0) {
			return true;
		}

		return false;
	}

	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {

	}
	
	
	//----------------------------------------------Rule Component Values------------------------//
	
	
	public void fillMgmtRuleValue(JSONObject valueObj){
		
		try {
			// Reads the first fieldValues entry as an AdmpInput. The list becomes its multiple
			// input when isMultiple is set, and an empty list otherwise.
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);			
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> fcOptionListOld = fcOptionList;
				fcOptionList = new ArrayList<FcOption>();
				
				if(admpInput.getIsMultiple()){
					
					fcOptionList = admpInput.getMultipleInput();
				}
				
				/**  
				 *   Append value Comparison 
				 *   If Append value is false keep only the new values.
				 *   Else do a union operation with the old values.
				*/
					
					for(FcOption temp : fcOptionList){
						// A marker whose value is "true" sets the flag. Nothing here sets it back
						// to false, so a flag already set stays set.
						if(temp.getLabel().equalsIgnoreCase("appendValue")){
							if(temp.getValue().equalsIgnoreCase("true")){
							   setAppendValue(true);
							}
						}else{
							// Every non-marker option is also merged into the old list when
							// contains does not find it. For example, old [A, B] and new [B, C]
							// give [A, B, C] if B counts as contained.
							if(!(fcOptionListOld.contains(temp))){
							  fcOptionListOld.add(temp);
							}
						}
					}
				
				if(appendValue){
					// With appending on, the merged old list becomes current. Without it, the new
					// list is kept, and that list still includes the appendValue marker option.
					fcOptionList=fcOptionListOld;
				}
				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Wraps every current option, including any appendValue marker, in one multi-valued AdmpInput
	 * and returns it as a single-element list.
	 */
	public ArrayList<AdmpInput> getAdmpInputList(){
		
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try{
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);
			
			for (FcOption option : fcOptionList) {
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> dbList = admpInput.getMultipleInput();
				boolean isAvailable =false;
				
				// Only the contains criterion is evaluated. Any other matchCriteriaId returns
				// false whenever fieldValues is present.
				if(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS){
					
					for(int i=0;i<dbList.size();i++){
						
						FcOption dbValueObj = dbList.get(i);
						if(dbValueObj.getLabel().equalsIgnoreCase("appendValue")){
							continue;
						}
						else{
							
							String dbValue = dbValueObj.getValue();
								for(int j=0;j<fcOptionList.size();j++){
									FcOption option = fcOptionList.get(j);
									// The condition holds when any non-marker rule value equals
									// any current option value without regard to case. For
									// example, rule values [X, appendValue] and options [x] return
									// true.
									if(option.getValue().equalsIgnoreCase(dbValue)){
										isAvailable = true;
										break;
									}
								}
							
							if(isAvailable)
							{
								break;
							}
						}
					}		
					
					
				}
				
				return isAvailable;	
			}	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		// Reached when fieldValues is missing or the JSON cannot be read.
		return false;
	}
	
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		
		// Adds a bold localized "append values" caption followed by the current flag, true or
		// false, after the regular display text.
		return getRuleFieldListDisplayValue(rb,canAddHelpTxt)+"<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+this.appendValue;
	}

	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){

		// With no options, the "no group added" text is returned, followed by the help text about
		// emptying the attribute when canAddHelpTxt is set.
		if (fcOptionList.size() == 0) {
			String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");
			if (canAddHelpTxt) {
				returnValue = returnValue + "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
			}
			return returnValue;
		}
		String commaSeparatedValue = "";
		for(int i=0;i<fcOptionList.size();i++){
			FcOption fcOption = fcOptionList.get(i);
			if(fcOption.getLabel().equalsIgnoreCase("appendValue")){
				continue;
			}
			// The separator check on both index and accumulated text prevents a leading comma when
			// the marker comes first. For example, [marker, A, B] gives "A, B", with labels
			// HTML-escaped.
			if(i!=0&&(!commaSeparatedValue.equalsIgnoreCase("")))			
					{
					commaSeparatedValue +=", ";					
					}
				commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel()) ;							
		}
		
		return commaSeparatedValue;
	}

	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){

		// Returns the "no team added" text whatever the list holds, and adds the help text about
		// emptying the attribute when asked.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_team_added");
			if (canAddHelpTxt) {
				returnValue = returnValue + "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_team");
			}
			return returnValue;
	}
	
	
	//--------------------------Custom Field-----------//
	
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {

		// Writes one layout data row per option under the LAYOUT_FIELD_ID of fcFieldRow. Values
		// are stored as they are, while init resolves them through the resource bundle when
		// reading. Rows added before a failure stay in dataObj.
		try {
			for(int i=0; i< this.fcOptionList.size();i++) {
				Row r = new Row(layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));

				FcOption option = this.fcOptionList.get(i);
				r.set("VALUE", option.getValue());
				r.set("LABEL", option.getLabel());
				r.set("IS_SELECTED", option.getIsSelected());

				dataObj.addRow(r);
			}
		}
		catch(Exception e) {

			e.printStackTrace();
		}
	}
	
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {

		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);

		try {
			// Finds the field row by FIELD_ID, deletes all option rows under its LAYOUT_FIELD_ID
			// and adds one row per current option, so the stored set matches the list.
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);

			if(fieldsRow != null) {

				Long fieldId = (Long)fieldsRow.get("LAYOUT_FIELD_ID");

				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, 0);
				Iterator it = dataObj.getRows(layoutDatatableName, cri);
	
				while (it.hasNext()) {
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}
	
				for(int i=0; i< this.fcOptionList.size();i++) {
					FcOption option = this.fcOptionList.get(i);
					Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fieldId);
					r.set("VALUE", option.getValue());
					r.set("LABEL", option.getLabel());
					r.set("IS_SELECTED", option.getIsSelected());
	
					dataObj.addRow(r);
				}
			}
			else {
				
				// A missing field row is reported in errorHandler under the field id with
				// FIELD_UNAVAILABILITY. The method returns false in every case.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");

				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		}
		catch(Exception e) {

			e.printStackTrace();
		}

		return false;
	}
	
	
	//-------------------------------------------------Rule Import component------------------------//

	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,Properties supportedProps) throws Exception{
		// Builds rule JSON from one CSV cell. Each value's label is looked up by its lowercase
		// form in the teamValDetails table, and the appendValue marker is always added last.
		JSONObject fieldValuesObj = new JSONObject();
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		Hashtable valueProps = (Hashtable)((Hashtable)supportedProps.get("valueProps")).get("teamValDetails");
		String appendValue = (String)supportedProps.get("appendValue");
		ArrayList values = (ArrayList)FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		for(int i=0;i<values.size();i++){
			multipleInputobj = new JSONObject();
			// The regex matches each pair of backslashes and the replacement writes one, so a
			// doubled backslash in the CSV becomes a single backslash in the value.
			multipleInputobj.put("value", ((String)values.get(i)).replaceAll("\\\\\\\\", "\\\\"));
			multipleInputobj.put("label",valueProps.get(((String)values.get(i)).toLowerCase()) );
			multipleInputobj.put("isSelected", "true");
			multipleInput.put(multipleInputobj);
		
		}		
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value", appendValue);
		multipleInputobj.put("label", "appendValue");
		multipleInputobj.put("isSelected", "false");		
		multipleInput.put(multipleInputobj);
		fieldValuesObj.put("multipleInput", multipleInput);
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("isMultiple", "true");
		return fieldValuesObj;

	}
	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
		Properties fieldProp = new Properties();
		// Reverses fillRuleValuesFormCSV. Non-marker values are joined with ";" and the trailing
		// separator is cut, so values a and b with marker "true" give value "a;b" and appendValue
		// "true".
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		JSONArray multipleInput = (JSONArray)fieldValueJson.get("multipleInput");
		String val="";	 
		String appendValue = "";
			for(Object multiInp: multipleInput){
				JSONObject multipleInputJson  = (JSONObject)multiInp;
				if(((String)multipleInputJson.get("label")).equalsIgnoreCase("appendValue")){
					appendValue = (String)multipleInputJson.get("value");
				}else{
				val += (String)multipleInputJson.get("value");				
				val+= ";";
				}
			}	
		if(val.length()>0)
			val = val.substring(0,val.length()-1);		
		// URL decoding turns "+" into a space and percent sequences into characters. An absent or
		// empty marker value is exported as "false".
		fieldProp.put("value",  URLDecoder.decode(val));
		if(appendValue.equals("")){
			fieldProp.put("appendValue", "false");
		}else{
			fieldProp.put("appendValue", appendValue);
		}	
		return fieldProp;
	}
}
