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
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcSamAccountName extends FcNamingFormat
{
	private String domainName = "";
	/**
		 * Default Constructor with no parameters
		 */
	@SuppressWarnings("unused")
	public FcSamAccountName()
	{
	}

	/**
	 * Methods to initialise the Object.
	 */
	public void init(FcLayoutField fcLayoutField)
	{
		init(fcLayoutField,new JSONObject());
	}
	
	/**
	 * Methods to initialise the Object.
	 */
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		try {
			Thread.dumpStack();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Methods to initialise the Object.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject)
	{
		super.init(dataObject,fcLayoutField,fcComponentJsonObject);
		// A non-empty JSON object takes priority over the stored row; the database is read only
		// when the JSON is empty.
		if(fcComponentJsonObject.length()>0)
		{
			this.init(fcComponentJsonObject);
		}
		else if(dataObject!=null)
		{
			try 
			{
				Criteria cri = new Criteria (Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),QueryConstants.EQUAL);
				Row r = dataObject.getRow(layoutDatatableName,cri);
				if(r != null)
				{
					// A missing DOMAIN_NAME column value becomes "", so domainName is never set to
					// null by this path.
					this.domainName = (String) (r.get("DOMAIN_NAME") != null? r.get("DOMAIN_NAME") : "");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else{
			try {
				Thread.dumpStack();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	
	}
	
	
	/**
	 * This method is used to initialize this FcComponent Object with the give data in json format
	 */
	public void init(JSONObject fcComponentJsonObject)
	{
		try{
			super.init(fcComponentJsonObject);
			// getString throws when "domainName" is absent; the exception is only printed, so
			// domainName keeps its previous value while the superclass part is already applied.
			this.domainName = fcComponentJsonObject.getString("domainName");		
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to add a row for this component in the layout data table,
	 * which stores the configured values.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		Row r =	new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("FORMAT_ID", this.getFormatId());
		r.set("DOMAIN_NAME", domainName);
		dataObj.addRow(r);
	}

	/**
	 * This method is used to update the row for this component in the layout data table.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb) 
	throws DataAccessException
	{
		Criteria cri = new Criteria (Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),QueryConstants.EQUAL);
		try 
		{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// A missing field row is recorded against the field id in errorHandler before
			// returning false, whereas a missing component row below returns false with no error
			// entry.
			if( fieldsRow == null)
			{
				JSONObject json = new JSONObject();
				json.put( "SEVERITY" , "FIELD_UNAVAILABILITY" );
				json.put( "MESSAGE" , "FIELD_UNAVAILABILITY" );
				errorHandler.put( fcLayoutField.getFieldId(),json );
				return false;
			}

			cri = new Criteria (Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"),QueryConstants.EQUAL);
			Row r =	dataObj.getRow(layoutDatatableName,cri);
			if(r ==null)
			{
				return false;
			}

			r.set("FORMAT_ID", this.getFormatId());
			r.set("DOMAIN_NAME", domainName);
			dataObj.updateRow(r);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This method is used to construct a new FcSamAccountName Object
	 * from the existing passed FcLayoutField Object for applying template.
	 */
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		
		// 25 is the SAM account name component
		if (componentId.intValue() == 25)
		{
			FcSamAccountName fcSamAccountName = (FcSamAccountName) userDataField.getIComponent();
			this.setFormattedValue(fcSamAccountName.getFormattedValue());
			// Only setFormatId is guarded by this if; setDomainName runs whenever the component id
			// matches.
			if(userDataField.getIsEnabledForBulkModification()==2)
			this.setFormatId(fcSamAccountName.getFormatId());
			this.setDomainName(fcSamAccountName.getDomainName());
		}
	}
	
	/**
	 * This method is used to check the user changed SamAccountName value in admin console while editing the user from the client side (i.e) toClientField
	 * @param toClientField is the FcLayoutField used in ui side.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField){
		boolean returnValue = false;
		FcSamAccountName toClientC = (FcSamAccountName) toClientField.getIComponent();
		String toClientValue = toClientC.getFormattedValue();
		String fromClientValue = this.getFormattedValue();
		// Throws NullPointerException if this component's formatted value is null; a null value on
		// the client side simply counts as changed.
		if( !(fromClientValue.equals(toClientValue)) ){
			returnValue = true;
		}
		return returnValue;
	}


	/**
	 * This method is used to serialize and return a JSONObject of this FcSamAccountName Object
	 */
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcSamAccountNameJsonObject = new JSONObject();
		try {
			fcSamAccountNameJsonObject = super.serializeToJSONObject();
			fcSamAccountNameJsonObject.put("domainName", this.domainName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSamAccountNameJsonObject;
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification){
		this.setAttributesToAD(fcLayoutField, isModification, null);
	}

	
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();		
		// Only the first attribute of the field is used; the field must have at least one,
		// otherwise get(0) throws.
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// Order matters: an empty value on creation clears the attribute before the
		// bulk-modification flag is looked at, while on modification an empty value still falls
		// through to the flag checks.
		if(!isModification && this.hasEmptyValue()){
			//Removes any attribute value from AD.
			fcAttribute.setAttributeValue(null);
		}
		else if(fcLayoutField.getIsEnabledForBulkModification() == 1)
		{
			fcAttribute.setAttributeValue(null);
		}
		else if(fcLayoutField.getIsEnabledForBulkModification() == 2)
		{
			fcAttribute.setAttributeValue(Long.toString(this.getFormatId()));
		}
		else{
			fcAttribute.setAttributeValue(this.getFormattedValue());
		}
		//If configProps are set explicitly there are atleast some csv attributes defined.We need to verify which of those attributes are to be updated now			
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			// csvLdapNames - to identify the csv ldap names - avoids excluding general ldap names(i.e) ldap names which does not configured csv import ldap names.
			// selectedLdapNames - to identify the selected to import ldap name
			if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){ 
				dontUpdateAttributeInAD(fcAttribute);
			}				
		}
	}

	/**
	 * This method is used to set the FcAttributes value for bulk display.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(!this.hasEmptyValue())
			fcAttribute.setAttributeValue(this.getFormattedValue());
		else
			fcAttribute.setAttributeValue(null);
	}

	/**
	 * This method returns either the attribute is filled or not (The values are filled manually here from the csv data).
	 * This method will be used to import the attributes from the csv file, this must be implemented in all the attribute fields.
	 * According to the the configuration done by the user in the settings (i.e) which attributes are to be imported only those attributes values will be filled here.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop)  throws Exception {
		boolean isFilled = false; //indicates whether the formatVal set for the namingFormatComponent.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName  = fcAttribute.getAttribLdapName();
		for(int i = 0; i < headerVector.size(); i++) {
			String headerLdapName= headerVector.get(i).toString();
			// Assumes valueVector is at least as long as headerVector and holds no null entries,
			// since toString is called on each one.
			String val= valueVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)){
				// A blank CSV cell does not overwrite the current value, yet the header is still
				// recorded as filled so it counts as handled. If a header repeats, the last
				// non-blank cell wins.
				if(val != null && !val.trim().equals("")) {
					this.setFormattedValue(val);
					isFilled = true;
				}
				filledheaders.add(headerLdapName);
			}			
		}
		return isFilled;
	}

	/**
	 * This method is used to add the value into the bulk layout table for the object identified by the passed objectIndex details.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if(!fcLayoutField.getIsCustomField())
		{
			// Nothing is written for custom fields or for an empty value, so an empty value never
			// creates a bulk row.
			if(this.getFormattedValue()!=null && !this.getFormattedValue().equals(""))
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

				if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals(""))
				{
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
					if(row == null)
					{
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE",objectIndexType);
						dataObj.addRow(row);
					}
					// The stored value comes from the attribute, not from getFormattedValue, so
					// setAttributesToAD or setValueForBulkDisplay must have filled it first.
					row.set(fcAttr.getAttribColumnName(), fcAttr.getAttribValue());
					dataObj.updateRow(row);
				}
			}
		}
	}

	/**
	 * This method is used to fill the value of this Object from the bulk layout table in the passed DataObject.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId,Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")){
			// Only the first row of the bulk table is read. A null column yields "" as the value
			// but returns false, so callers can tell a stored empty value from no value.
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null)
				{
				   if(row.get(fcAttr.getAttribColumnName())!=null)
				   {
					   hasValue = true;
				   }
				   String value = row.get(fcAttr.getAttribColumnName())==null?("") : (String)row.get(fcAttr.getAttribColumnName()); 
				   this.setFormattedValue(value);
				}
			}
		}
		return hasValue;
	}

	/***
	 * This method is used to check whether the condition passed satisfies the current value for this FcLayoutField.
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
	{
		try
		{
			if(!valueObj.has("fieldValues")){
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			// Only a single value is compared; a multi-valued rule input never satisfies any
			// criterion, and only the first entry of fieldValues is read.
			if(admpInput.getIsMultiple()){
				return false;
			}
			String dbValue= admpInput.getValue();
			String userData = this.getFormattedValue();
			// All text criteria ignore case: with userData "JSmith", IS "jsmith" and CONTAINS
			// "SMI" are both true. A null dbValue makes equalsIgnoreCase false but contains or
			// startsWith throw; the catch below then turns that into false.
			if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
				if(userData.equalsIgnoreCase(dbValue))
				{
					return true;
				}
				return false;
			}
			if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS){
				if(userData.toLowerCase().contains(dbValue.toLowerCase()))
				{
					return true;
				}
				return false;
			}
			if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
				// Only dbValue is lowercased here, and the comparison ignores case anyway, so a
				// mixed-case rule value still matches, e.g. "JSmith" against "jsmith" gives false
				// for IS NOT.
				if (!userData.equalsIgnoreCase(dbValue.toLowerCase()))
				{
					return true;
				}
				return false;
			}
			// starts with
			if (matchCriteriaId == 6){
				if(userData.toLowerCase().startsWith(dbValue.toLowerCase()))
				{
					return true;
				}
				return false;
			}
			// value is empty
			if (matchCriteriaId == 4){
				if(this.hasEmptyValue())
				{
					return true;
				}
				return false;
			}
			// value is not empty
			if (matchCriteriaId == 5){
				if(!this.hasEmptyValue())
				{
					return true;
				}
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached for an unknown criteria id or after any exception, so an unrecognised condition
		// counts as not satisfied.
		return false;
	}
	
	/**
	 * This method is used to check whether the FcLayoutField Object has empty value or not.
	 */
	public boolean hasEmptyValue()
	{
		// Throws NullPointerException if the formatted value is null; every caller that tests
		// emptiness through here, such as setAttributesToAD and the criteria 4 and 5 checks,
		// therefore assumes a non-null value.
		if(this.getFormattedValue().equals(""))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * This method is used to retrieve the corresponding Value of this FcLayoutField Object to bypass into the importBulkDataAction object for validation in ImportBulkDataDAO Class
	 */
	public Object getValueForValidation()
	{
		return this.getFormattedValue();
	}

	
	/**
	 * This method is used to set the display value for this FcLayoutField Object passed, 
	 * calling this method will display the corresponding values for this FcLayoutField Object fetched from AD dynamic attribute in UI rule configuration page
	 * @param adDataContainer
	 * @param prop
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
    	String ldapName = fcAttribute.getAttribLdapName();
    	ArrayList valueList = (ArrayList)valuesList.get(ldapName);
    	
    	String templateValue = this.getFormattedValue();
    	if(valueList != null){
    		String adValue = (String)valueList.get(0);
    		// The AD value goes into a clone so the template field keeps its own value; only the
    		// first AD value is used.
    		FcLayoutField adField = fcLayoutField.clone();
    		((FcSamAccountName)adField.getIComponent()).setFormattedValue(adValue);
    		adDataContainer.put(adField.getFieldId(),adField);
    		// The AD value replaces the template value only when showADValue is set and the
    		// template value is empty.
    		if(showADValue)
    		{
    			if(templateValue == null || templateValue.equals(""))
    			{
    				setFormattedValue(adValue);
    			}	
			}
    	}
	}
	
	/**
	 * This method is used to return the value to be shown in UI, for this FcFieldComponent, which is shown in the ui
	 * if a constant is enabled in active configuration object.
	 * If there are no values in the FcLayoutField Object then default string is shown
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		return getRuleFieldListDisplayValue(null,rb,canAddHelpTxt);
	}
	/**
	 * This method is used to return the value to be shown in UI, for this FcFieldComponent, which is shown in the ui
	 * if a constant is enabled in active configuration object.
	 * If there are no values in the FcLayoutField Object then default string is shown
	 */
	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField, AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{

		String formatVal = this.getFormattedValue();
		// For bulk-enabled fields an empty value shows the localized format name, left as is;
		// otherwise it falls back to the default text. Non-empty values are returned with HTML
		// escaping in this branch, as in the non-bulk path.
		if(fcLayoutField!=null && fcLayoutField.getIsEnabledForBulkModification()!=0)
		{
			if(formatVal.isEmpty() && this.getFormatDisplayName()!=null && !this.getFormatDisplayName().isEmpty()){
				formatVal = this.getFormatDisplayName();
				formatVal = rb.getString(formatVal);
				formatVal = EscapeUtil.escSplCharsAsHTML(formatVal);
			}
			else if(formatVal.equals(""))
			{
				formatVal = getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
			}
			else{
				formatVal = EscapeUtil.escSplCharsAsHTML(formatVal);
			}
		}
		else if(formatVal.equals(""))
		{
			formatVal = getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		else{
			formatVal = EscapeUtil.escSplCharsAsHTML(formatVal);
		}
		return formatVal;
	}
	
	/**
	 * This method will be used to return the value to be displayed in the UI for this Field if this FcLayoutField Object (SamAccountName) is empty.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt){
			// The help text is appended after three spaces, e.g. "<no value>   <will empty
			// attribute>".
			returnValue = returnValue+"   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	
	
	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}
	
	public String getDomainName()
	{
		return this.domainName;
	}

	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
		String value = inputValue;
		JSONObject fieldValuesObj = new JSONObject();
		// isMultiple is stored as the string "false", and name and multipleInput are left empty;
		// only value carries the CSV input.
		fieldValuesObj.put("isMultiple", "false");
		fieldValuesObj.put("value",value);
		fieldValuesObj.put("name","");
		fieldValuesObj.put("multipleInput", new JSONArray());
	    return fieldValuesObj;
	}
}
