/*
 * Holds the settings of one Exchange mailbox-policy form field: a policy table name, a selected
 * distinguished name, and the policy options offered for it. State arrives from the field's layout
 * row plus a domain policy lookup, or from JSON, a CSV row, a bulk layout table, a template or
 * directory values. It leaves as JSON, a layout row, a bulk-table column, or the first attribute's
 * value for the directory. The distinguishedName and defaultValueUserInput fields decide through
 * hasEmptyValue whether a blank selection is written or skipped.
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
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcExchMailBoxPolicy extends Component {

	/**
	 * Source table for the option lookup; it is persisted with the layout row and is used only to
	 * fetch options and in the not-found message.
	 */
	private String policyTableName="";
	private String distinguishedName="";
	/**
	 * Options offered for selection; setValuesFromAD accepts a directory value only if it matches
	 * one of their values.
	 */
	private ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();

	/**
	 * Set from JSON, from isUserChangedValue when a template blank gets a value, and from
	 * fillValuesFromCSV when a CSV cell is blank.
	 */
	private boolean defaultValueUserInput=false; //This property will be true if the template value is "" and user choose to modify it.

	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		// Passes an empty JSON object, so this overload ends up in the two-argument init below and
		// sets no fields.
		this.init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		try
		{
			// Only prints the current stack trace; every field keeps its default.
			Thread.dumpStack();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	} 
	
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// A non-empty JSON object takes priority over the data object; with neither, only the
		// stack is printed.
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length() > 0){
			this.init(fcComponentJsonObject);
		}
		else if (dataObject != null) {
			try {
				// Looks up this field's row in the layout table by its layout field id.
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				Row r = dataObject.getRow(layoutDatatableName,cri);
				if(r!=null)
				{
					this.policyTableName = (String) r.get("POLICY_TABLE_NAME");
					this.distinguishedName = (String) r.get("DISTINGUISHED_NAME");
				}
				// Options are fetched only when the field has a non-empty domain; otherwise the
				// list stays as it was.
				if(fcLayoutField.getDomainName()!=null && !fcLayoutField.getDomainName().equals(""))
				{
					this.setFcOptionList(FcLayoutUtil.getMailBoxPolicies(policyTableName,fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try
			{
				Thread.dumpStack();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}



	@Override
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{			 
			// A missing key throws JSONException, which is caught below, so fields read before it
			// keep their new values and later ones do not.
			policyTableName=fcComponentJsonObject.getString("policyTableName");
			distinguishedName=fcComponentJsonObject.getString("distinguishedName");

			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");

			for(int i=0;i<fcOptionsJsonArr.length();i++)
			{
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption=new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				// Appends without clearing, so calling this twice repeats the options.
				fcOptionList.add(fcOption);
			}
			// Optional key; when absent the flag keeps its current value.
			if(fcComponentJsonObject.has("defaultValueUserInput"))
			{
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcComponentJsonObject = new JSONObject();

		try
		{
			// Writes the same keys that init(JSONObject) reads, so the output can be fed back into
			// it.
			fcComponentJsonObject.put("policyTableName",policyTableName);
			fcComponentJsonObject.put("distinguishedName",distinguishedName);

			JSONArray fcOptionArray = new JSONArray();
			FcOption fcOption=null;

			for(int i=0;i<fcOptionList.size();i++)
			{
				fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcComponentJsonObject.put("FcOption", fcOptionArray);

			fcComponentJsonObject.put("defaultValueUserInput",defaultValueUserInput);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return fcComponentJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Only the table name and distinguished name are stored; options are reloaded from the
		// domain on the next init.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID")); 
		r.set("POLICY_TABLE_NAME",policyTableName);          
		r.set("DISTINGUISHED_NAME",distinguishedName);
		dataObj.addRow(r);
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue= false;
		FcExchMailBoxPolicy toClientC =  (FcExchMailBoxPolicy)toClientField.getIComponent();
		// The comparison ignores case, so "CN=A" and "cn=a" count as unchanged.
		if(!this.distinguishedName.equalsIgnoreCase(toClientC.getDistinguishedName()))
			returnValue = true;

		// A blank template value that the client fills in marks the blank as user input, which
		// makes hasEmptyValue return false later.
		if(!toClientC.getDistinguishedName().equalsIgnoreCase("") && this.distinguishedName.equalsIgnoreCase(""))
			defaultValueUserInput = true;
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Copies the user's values only when the component id is 59. The option list is shared by
		// reference, not copied.
		if((componentId).intValue()==59) {
			FcExchMailBoxPolicy userC = (FcExchMailBoxPolicy)userDataField.getIComponent();
			this.setDistinguishedName(userC.getDistinguishedName());
			this.setFcOptionList(userC.getFcOptionList());
			this.setPolicyTableName(userC.getPolicyTableName());
			logg.log(Level.INFO, " Apply Template User field update over the template value "+ distinguishedName);
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		// Only the first attribute of the field is written.
		FcAttributes fcAttribute=fcAttributesList.get(0);
		// An empty value or a field flagged for bulk modification both send null; only other cases
		// send the distinguished name.
		if(hasEmptyValue())
			fcAttribute.setAttributeValue(null);
		else if(fcLayoutField.getIsEnabledForBulkModification() == 1)
			fcAttribute.setAttributeValue(null);
		else
			fcAttribute.setAttributeValue(this.getDistinguishedName());

		// When the attribute came from a CSV column that was not selected, it is kept out of the
		// directory update.
		if(configProps != null){
        	String ldapName = fcAttribute.getAttribLdapName();
        	ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
        	ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
        	if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){
        		dontUpdateAttributeInAD(fcAttribute);
        	}
        }
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) {
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0);
		
		// A blank that the user chose on purpose is not empty here, so "" is written rather than
		// null.
		if(!this.hasEmptyValue()) {
			fcAttribute.setAttributeValue(distinguishedName);
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders,Properties prop) throws Exception {
		boolean isFilled=false;
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0); 
		String ldapName=fcAttribute.getAttribLdapName();
		// The loop does not stop at a match, so with repeated headers the last column wins and
		// each match is added to filledheaders.
		for(int i=0; i<headerVector.size(); i++)
		{
			String headerLdapName=headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				distinguishedName=valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
				if(distinguishedName.equalsIgnoreCase(""))
				{
					// Marks the blank cell as a deliberate value so hasEmptyValue does not treat
					// it as unset.
					defaultValueUserInput=true;
				}
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr=fcAttributesList.get(0);

		// Custom fields and empty values write nothing to the bulk table.
		if(!fcLayoutField.getIsCustomField() && !this.hasEmptyValue()){
			String bulkLayoutTableName=fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
			{
				// Reuses this object's existing row so all attributes of one object share a single
				// row.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if(row == null) {
					row=  new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID",objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);		
					dataObj.addRow(row);
				}
				row.set(fcAttr.getAttribColumnName(), distinguishedName);
				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue=false;
		ArrayList<FcAttributes> fcAttributesList= fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr=fcAttributesList.get(0);

		String bulkLayoutTableName=fcAttr.getBulkLayoutTableName();

		// Needs a configured table and a non-empty data object; otherwise distinguishedName is
		// left untouched and false is returned.
		if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()) {
			if(dataObj.containsTable(bulkLayoutTableName)) {
				Row row=dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null) {
					if(row.get(fcAttr.getAttribColumnName()) != null)
						hasValue=true;
					// A null column turns into "" and false is returned, although the value is
					// still overwritten.
					this.distinguishedName=row.get(fcAttr.getAttribColumnName())==null?"":(String)row.get(fcAttr.getAttribColumnName());
				}
			}
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		// Only "" counts as empty, and only while no user has chosen it; a null distinguished name
		// is not empty.
		if(this.distinguishedName != null && this.distinguishedName.equals("") && !defaultValueUserInput)
			return true;
		else 
			return false;

	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer,Properties valuesList,Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes exchPolicyAttr=fcAttributesList.get(0);

		String exchPolicyLdapName = exchPolicyAttr.getAttribLdapName();
		ArrayList valueList = (ArrayList)valuesList.get(exchPolicyLdapName);

		// Without msExchVersion the type stays 2010, so neither version check below skips the
		// value.
		Long valueListMsExchVersion = (Long)prop.get("msExchVersion");

		Integer exchangeType = 2010;

		if(valueListMsExchVersion != null){
			String exchVersion = ExchangeUtil.getExchangeVersion(valueListMsExchVersion);
			exchangeType = ExchangeUtil.getExchType(exchVersion); 
		}

		// For the recipient-template attribute, the second attribute's values are read when one
		// exists, yet the checks below still use the first attribute's name.
		if(exchPolicyLdapName.equalsIgnoreCase("msExchMailboxRecipientTemplate") && fcAttributesList.size() > 1) {
			FcAttributes exchPolicyAttr1=fcAttributesList.get(1);
			valueList = (ArrayList)valuesList.get(exchPolicyAttr1.getAttribLdapName());
		}

		if(valueList != null) {
			// Only the first directory value is considered.
			String adValue=(String)valueList.get(0);
			boolean valueExists=false;
			// A case-insensitive match against the offered options; an unknown policy is only
			// reported.
			for(FcOption fcOption : fcOptionList)
			{
				if(adValue.equalsIgnoreCase(fcOption.getValue()))
				{
					valueExists=true;
					break;
				}
			}
			if(valueExists)
			{
				//Skip attributes that do not apply to the mailbox's Exchange version
				if(exchPolicyLdapName.equalsIgnoreCase("msExchMailboxTemplateLink") && exchangeType < 2010){
					// With the type below 2010, for example 2007, template links are not added to
					// the container.
					return;
				}
				// For the recipient template, only types 2007 and 2010 continue.
				if(exchPolicyLdapName.equalsIgnoreCase("msExchMailboxRecipientTemplate") && !(exchangeType == 2007 || exchangeType == 2010)){
					return;
				}
				// The directory value goes into a clone, so this component's own value changes
				// only under showADValue below.
				FcLayoutField adField=fcLayoutField.clone();	
				((FcExchMailBoxPolicy)adField.getIComponent()).setDistinguishedName(adValue);
				adDataContainer.put(adField.getFieldId(), adField);
				if(showADValue)
				{
					// showADValue fills in the directory value only when no value is set yet.
					if(distinguishedName==null || distinguishedName.equals(""))
						setDistinguishedName(adValue);
				}
			}
			else
			{
				System.out.println("policy "+adValue+"not found in table "+policyTableName);
			}
		} 
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){

	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj , int matchCriteriaId){
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// Both display methods return the distinguished name as it is.
		return getDistinguishedName();
	}

	public String getPolicyTableName()
	{
		return this.policyTableName;
	}

	public String getDistinguishedName()
	{
		return this.distinguishedName;
	}

	public ArrayList<FcOption> getFcOptionList()
	{
		return this.fcOptionList;
	}

	public void setPolicyTableName(String userValue)
	{
		this.policyTableName=userValue;
	}

	public void setDistinguishedName(String userValue)
	{
		this.distinguishedName=userValue;
	}

	public void setFcOptionList(ArrayList<FcOption> userValue)
	{
		// Null is ignored, so the current options stay.
		if(userValue!=null){
			this.fcOptionList=userValue;
		}
	}
}
