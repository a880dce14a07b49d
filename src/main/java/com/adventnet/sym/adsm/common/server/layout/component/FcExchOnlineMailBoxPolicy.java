/*
 * Backs a layout field whose value is one mailbox policy picked from a list of options, kept in
 * distinguishedName alongside the policy table and column names that the option list is loaded
 * from. State arrives through init, from a non-empty JSON object or else from this field's row in
 * the layout table, and leaves through serializeToJSONObject, addRow, updateRow and the AD and
 * bulk-table writers. defaultValueUserInput separates a value left blank on purpose from one never
 * set. hasEmptyValue reads it, and that result decides whether the AD attribute, bulk display and
 * bulk rows get the value or nothing.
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
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcExchOnlineMailBoxPolicy extends Component {

	/**
	 * These fields start empty rather than null, so the string calls made on them before any init
	 * do not fail.
	 */
	private String policyTableName = "";
	private String distinguishedName = "";
	private String policyColumnName = "";
	/**
	 * setFcOptionList ignores null, so this list is never null.
	 */
	private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	/**
	 * When true, an empty distinguishedName counts as a real value, and hasEmptyValue returns
	 * false.
	 */
	private boolean defaultValueUserInput = false; // user selected none value.
	/**
	 * Field ids for which a blank current value is never reported as a change by
	 * isUserChangedValue. contains matches by Long equals.
	 */
	private final Long[] emptyValueNotSupportedFields = { 22740l, 22746l, 22747l, 22748l, 22749l, 22750l, 22752l };

	@Override
	public void init(FcLayoutField fcLayoutField) {
		// The two-argument init has an empty body, so a component set up this way keeps its
		// default values.
		this.init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		
	}		

	@Override	
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// The base init runs before either data source is read.
		super.init(fcLayoutField); 
		// A non-empty JSON description takes precedence over the database row.
		if(fcComponentJsonObject.length() > 0) {
			this.init(fcComponentJsonObject);

		} else if(dataObject != null) {		
			try {
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				Row r = dataObject.getRow(layoutDatatableName, cri);
				// With no row, the names stay empty, but the option lookup below still runs with
				// them.
				if (r != null) {
					policyTableName = (String) r.get("POLICY_TABLE_NAME");
					distinguishedName = (String) r.get("DISTINGUISHED_NAME");
					policyColumnName = (String) r.get("POLICY_COLUMN_NAME");
				}
				// Options are loaded only when the field has a non-empty domain name; otherwise
				// the list stays empty.
				if(fcLayoutField.getDomainName() != null && !fcLayoutField.getDomainName().equals("")){
					setFcOptionList(FcLayoutUtil.getExchOnlineMailBoxPolicies(policyTableName, policyColumnName,fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try { 
				// With neither source, the current stack is printed to stderr and all fields stay
				// at their defaults.
				Thread.dumpStack();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			 
			// getString throws when a key is missing, so one absent key skips every later key,
			// including the options and the flag.
			policyTableName = fcComponentJsonObject.getString("policyTableName");
			distinguishedName = fcComponentJsonObject.getString("distinguishedName");
			policyColumnName = fcComponentJsonObject.getString("policyColumnName");
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			// Options are appended to the existing list, so calling init twice on one instance
			// duplicates them.
			for(int i = 0; i < fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				fcOptionList.add(fcOption);
			}
			
            // The flag is optional and stays false when absent.
            if(fcComponentJsonObject.has("defaultValueUserInput")) {
                    defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
            }		
            
		} catch (JSONException e) {
			 e.printStackTrace();
		}
	}

	 
	@Override
	public JSONObject serializeToJSONObject() {
		
		// Uses the same keys that init(JSONObject) reads, so the output can be read back by it.
		JSONObject fcComponentJsonObject = new JSONObject();
		try {
			fcComponentJsonObject.put("policyTableName", policyTableName);
			fcComponentJsonObject.put("distinguishedName", distinguishedName);
			fcComponentJsonObject.put("policyColumnName", policyColumnName);
			
			JSONArray fcOptionArray = new JSONArray();
			for(int i = 0; i < fcOptionList.size(); i++) {
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcComponentJsonObject.put("FcOption", fcOptionArray);
			
            fcComponentJsonObject.put("defaultValueUserInput",defaultValueUserInput);
			
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return fcComponentJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Only the three names go into the layout row; the options and the flag are not stored
		// there.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("POLICY_TABLE_NAME", policyTableName);
		r.set("DISTINGUISHED_NAME", distinguishedName);
		r.set("POLICY_COLUMN_NAME", policyColumnName);
		dataObj.addRow(r);

	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
        // Example: for field 22740 with a blank current value, this returns false and leaves the
        // flag unchanged, whatever the other side holds.
        if (Arrays.asList(emptyValueNotSupportedFields).contains(toClientField.getFieldId())
                && distinguishedName.isEmpty()) {
            return false;
        }
		boolean returnValue = false;
		// The cast assumes the compared field holds this same component type.
		FcExchOnlineMailBoxPolicy toClientC = (FcExchOnlineMailBoxPolicy) toClientField.getIComponent();
		// The comparison ignores case, so "PolicyA" against "policya" is not a change.
		if (!distinguishedName.equalsIgnoreCase(toClientC.getDistinguishedName())) {
			returnValue = true;
		}
		String toClientValue = toClientC.getDistinguishedName();
        String fromClientValue = this.distinguishedName;
        // If the compared field has a value but this one is blank, the blank is marked as
        // deliberate, so setAttributesToAD later writes it instead of null.
        if (!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")) {
            defaultValueUserInput = true;
        }
		return returnValue;
	}

	 
	@Override
	public void applyTemplate(FcLayoutField userDataField) {

		Long componentId = userDataField.getComponentId();
		// Values are copied only from a user field whose component id is 86; any other leaves the
		// template values in place.
		if (componentId.intValue() == 86) { 
			FcExchOnlineMailBoxPolicy userC = (FcExchOnlineMailBoxPolicy) userDataField.getIComponent();
			// The user field values override the template values
			this.setDistinguishedName(userC.getDistinguishedName());
			// The user's list is shared by reference, and a null list leaves the template's list
			// in place.
			this.setFcOptionList(userC.getFcOptionList());
			this.setPolicyTableName(userC.getPolicyTableName());
			this.setPolicyColumnName(userC.getPolicyColumnName());
			
			logg.log(Level.INFO, " Apply Template User field update over the template value " + this.distinguishedName);
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Only the first attribute is used. On creation an unset value becomes null, while a
		// modification writes distinguishedName even when it is blank.
		if(!isModification && hasEmptyValue())
		{
			fcAttribute.setAttributeValue(null);		
		}
		else
		{
		fcAttribute.setAttributeValue(this.getDistinguishedName());
		}
	}

	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// A value that counts as empty is shown as null.
		if(!hasEmptyValue())
		{
		fcAttribute.setAttributeValue(this.distinguishedName);
		}
		else
		{
			fcAttribute.setAttributeValue(null);		
		}
	
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,
			Vector headerVector, Vector valueVector,ArrayList filledheaders,Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// Every header is checked, ignoring case, so if the attribute's LDAP name appears twice
		// the last matching column wins.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				this.distinguishedName = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
                // A blank CSV cell marks a deliberate blank.
                if (this.distinguishedName.equalsIgnoreCase("")) {
                    this.defaultValueUserInput = true;
                }
				// Only the exact uppercase words are lowered; "True" stays as it is.
				if (distinguishedName.equals("TRUE")|| distinguishedName.equals("FALSE"))
				{
					distinguishedName=distinguishedName.toLowerCase();
				}
				isFilled = true;
			}
		}	
		
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
         ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
         FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields and empty values write nothing to the bulk table.
		if(!fcLayoutField.getIsCustomField() && !hasEmptyValue() )
		{
         String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
         if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
         {	 
           // Reuses the row for this object index if one exists; otherwise creates and adds one
           // keyed by index id and type before setting the column.
           Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName, objectIndexId, objectIndexType);
           if(row == null)
           {
            row = new Row(bulkLayoutTableName);
            row.set("OBJECT_INDEX_ID", objectIndexId);
            row.set("OBJECT_INDEX_TYPE", objectIndexType);
            dataObj.addRow(row);
           }
           row.set(fcAttr.getAttribColumnName(), distinguishedName);
           dataObj.updateRow(row);
         }
		}
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
	        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // Reads only when a bulk table is named and the data object holds that table.
        if((bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) && (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)))
        {
             Row row = dataObj.getFirstRow(bulkLayoutTableName);
             if(row != null)
             {
             	if(row.get(fcAttr.getAttribColumnName()) != null)
             	{
             	    hasValue = true;
             	}
             	 	// A null column sets distinguishedName to "" but leaves hasValue false, so an
             	 	// existing value is overwritten even when nothing was stored.
             	 	this.distinguishedName=(row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName()));
         	
             }
             return hasValue;
        }

		return false;
	}

	
	@Override
	public boolean hasEmptyValue() {

        // Example: "" with the flag false gives true, "" with the flag true gives false, and any
        // non-empty value gives false.
        if (this.distinguishedName.equalsIgnoreCase("") && !this.defaultValueUserInput) {
			return true;
		}

		return false;
	}

	@Override
	public void	setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop,boolean showADValue) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// The AD values for the attribute are expected as an ArrayList; only its first element is
		// used.
		ArrayList policy = (ArrayList)valuesList.get(fcAttribute.getAttribLdapName());
		FcLayoutField adField;
		String adDistinguishedValue ="";
		// ArrayList.clone is shallow, so setIsSelected below also changes the FcOption objects in
		// this component's own list.
		ArrayList<FcOption> adFcOptionList = (ArrayList<FcOption>)this.fcOptionList.clone();
		if(policy != null){
			String policyName = (String)policy.get(0);
			if(policyName != null){
				for(FcOption temp:adFcOptionList){
					// The policy name is matched against label or value, ignoring case; the last
					// match sets the value and every other option is deselected.
					if(temp.getLabel().equalsIgnoreCase(policyName) || temp.getValue().equalsIgnoreCase(policyName)){
						adDistinguishedValue = temp.getValue();
						temp.setIsSelected(true);
					}else {
						temp.setIsSelected(false);
					}
				}
			}	
			 // The AD view goes into the container under the field id, even when no option matched
			 // and the value is "".
			 adField = fcLayoutField.clone();
			 ((FcExchOnlineMailBoxPolicy)adField.getIComponent()).setFcOptionList(adFcOptionList);
			 ((FcExchOnlineMailBoxPolicy)adField.getIComponent()).setDistinguishedName(adDistinguishedValue);
			adDataContainer.put(adField.getFieldId(), adField);
			// This component takes the AD value only when asked to show it and its own value is
			// null or empty.
			if(showADValue && (this.distinguishedName == null || this.distinguishedName.equals(""))){
				setFcOptionList(adFcOptionList);
				setDistinguishedName(adDistinguishedValue);
			}
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {

	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {

		// Always reports the condition as not satisfied.
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
     
	    // The default display value is distinguishedName itself.
	    return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
	}
	
	@Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException
	{
		// Finds the field's row by FIELD_ID to get its LAYOUT_FIELD_ID. A missing field adds an
		// error entry for this field id and returns false.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try
        {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null)
			{	
			JSONObject json = new JSONObject();
			json.put("SEVERITY", "FIELD_UNAVAILABILITY");
            json.put("MESSAGE", "FIELD_UNAVAILABILITY");
			errorHandler.put(fcLayoutField.getFieldId(),json);
			return false;
			}
		cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);	
		Row r  = dataObj.getRow(layoutDatatableName, cri);
		// A missing component row returns false without adding an error entry.
		if(r == null)
		{
			return false;
		}
		// Only the selected value is updated; the table and column names stay as stored.
		r.set("DISTINGUISHED_NAME", distinguishedName);
		dataObj.updateRow(r);
		
		}catch(Exception e)
		{
			 // Any exception, including one while building the error JSON, yields false.
			 e.printStackTrace();
			 return false;
		}
		return true;
	}

	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return getDistinguishedName();
	}
	
	public String getPolicyTableName() {
		
		return policyTableName;
	}

	public String getDistinguishedName() {
		
		return distinguishedName;
	}

	public String getPolicyColumnName() {
		
		return policyColumnName;
	}

	public ArrayList<FcOption> getFcOptionList() {
		
		return fcOptionList;
	}

	public void setPolicyTableName(String userValue) {
		
		this.policyTableName = userValue;
	}

	public void setDistinguishedName(String userValue) {
		
		this.distinguishedName = userValue;
	}

	public void setPolicyColumnName(String userValue) {
		
		this.policyColumnName = userValue;
	}

	public void setFcOptionList(ArrayList<FcOption> userValue) {
		
		// A null argument is ignored and the current list kept.
		if(userValue != null)
		{
		this.fcOptionList = userValue;
		}
	}
}
