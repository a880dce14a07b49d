/*
 * Holds one long time value for a session-limit layout field and moves it between several stores:
 * a JSON form, a row in the component's layout table keyed by layout field id, a bulk-management
 * row keyed by object index id and type, a CSV row, and the first attribute of the field that is
 * sent to or read from AD. A zero value counts as empty unless defaultValueUserInput is set, and
 * every read and write path checks that pair. Values loaded by init can be overridden by
 * applyTemplate or setValuesFromAD before being persisted with addRow or updateRow and pushed with
 * setAttributesToAD. Display text comes from matching the value against option rows read from
 * ADSMSessionLimitValues.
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
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcSessionLimit extends Component 
{
	/**
	 * Session limit value; 0 together with a false defaultValueUserInput means the field is empty.
	 */
	private long timeValue=0;
	/**
	 * Set when a zero was supplied deliberately, so hasEmptyValue treats a zero as a real value.
	 */
	private boolean defaultValueUserInput=false;

	public FcSessionLimit() {
	}

	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		try{
			Thread.dumpStack();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * JSON input wins whenever it has any key; otherwise the VALUE column of this field's
	 * layout-table row is used. If timeValue is missing from the JSON, getLong throws before the
	 * flag is read, and both fields keep their previous values.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length()>0){
			try {
				timeValue = fcComponentJsonObject.getLong("timeValue");
				if(fcComponentJsonObject.has("defaultValueUserInput")){
					defaultValueUserInput=fcComponentJsonObject.getBoolean("defaultValueUserInput");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(dataObject!=null){  
			try{
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
				Row r = dataObject.getRow(layoutDatatableName,cri);
				if(r !=null ){
					this.timeValue = (Long)r.get("VALUE");
				}
			}catch(Exception e){
				e.printStackTrace();
			} 
		}
		else{
			try{
				Thread.dumpStack();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the same two keys that the JSON branch of init reads, so the output can be fed back
	 * to restore the component.
	 */
	public JSONObject serializeToJSONObject(){
		JSONObject fcSessionLimitJsonObject = new JSONObject();
		try {
			fcSessionLimitJsonObject.put("defaultValueUserInput", defaultValueUserInput);
			fcSessionLimitJsonObject.put("timeValue", getTimeValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSessionLimitJsonObject;
	}

	/**
	 * Always adds a new layout-table row linked through the field row's LAYOUT_FIELD_ID; it does
	 * not look for an existing row first.
	 */
	public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException{
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("VALUE", getTimeValue());
		dataObj.addRow(r);
	}

	/**
	 * Two lookups: the FcLayoutFields row found by field id supplies LAYOUT_FIELD_ID, which then
	 * locates this component's row. A missing field row records a FIELD_UNAVAILABILITY entry under
	 * the field id. A missing component row, or any exception, returns false without an entry.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		try{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null){
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			Row r = dataObj.getRow(layoutDatatableName,cri);

			if(r==null)
			{
				return false;
			}
			r.set("VALUE",getTimeValue());
			dataObj.updateRow(r);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the user field's value over this template value only for the component id checked
	 * below; for any other component the template value stays. The cast assumes that field's
	 * component is an FcSessionLimit.
	 */
	public void applyTemplate(FcLayoutField userDataField) 
	{
		Long componentId = userDataField.getComponentId();
		// 39 is the component id of the session limit field
		if(componentId.intValue()==39) 
		{
			FcSessionLimit userC = (FcSessionLimit)userDataField.getIComponent();
			long tmpTimeValue=userC.getTimeValue();

			logg.log(Level.INFO, " User Value updated over the template value for FcSessionLimit ");
			setTimeValue(tmpTimeValue);
		}
	}

	/**
	 * Reports whether the client value differs from this one, and as a side effect marks this side
	 * as user-set. For example, client 30 and this 0 returns true and sets the flag, so
	 * hasEmptyValue is false from then on.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue=false;

		FcSessionLimit toClientC = (FcSessionLimit)toClientField.getIComponent();

		if(toClientC.getTimeValue()!=this.getTimeValue())
		{
			returnValue = true;
		}
		
		if(toClientC.getTimeValue()!=0 && this.getTimeValue()==0)
		{
			defaultValueUserInput=true;
		}
		return returnValue;
	}

	/**
	 * This function sets the value to be written to AD on the FcField's attribute.
	 * @param fcLayoutField the FcLayoutField from which the attributes will be obtained
	 * @param isModification true when it is a modify operation.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	/**
	 * Chooses the value for the first attribute: null on create when the value is empty, null when
	 * the field is enabled for bulk modification, otherwise timeValue. For example, 0 with the
	 * flag false gives null on create, but 0 on modify.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField,  boolean isModification, Properties configProps)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList(); 
		FcAttributes fcAttribute = fcAttributesList.get(0); 

		if( !isModification && hasEmptyValue() )
		{	
			fcAttribute.setAttributeValue(null);
		}
		else if(fcLayoutField.getIsEnabledForBulkModification()==1)
		{
			fcAttribute.setAttributeValue(null);
		}	
		else
		{
			fcAttribute.setAttributeValue(getTimeValue());
		}

		// An attribute whose LDAP name appears among the CSV columns but not among the selected
		// ones is held back from AD. Both lists must be present in configProps.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames =(ArrayList) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName)){
				if(!selectedLdapNames.contains(ldapName)){
					dontUpdateAttributeInAD(fcAttribute);
				}
			}
		}
	}

	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// Empty values, as defined by hasEmptyValue, display as null.
		if(!hasEmptyValue()) {
			fcAttribute.setAttributeValue(getTimeValue());
		}
		else
		{
			fcAttribute.setAttributeValue(null);
		}
	}

	/**
	 * This will set the value of the attribute from the CSV row.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,ArrayList filledheaders,Properties prop) throws Exception 
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();

		// Header names are matched to the attribute's LDAP name without regard to case; each
		// matching column is parsed into timeValue.
		for(int i =0 ; i<headerVector.size();i++)	
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				String value = valueVector.get(i).toString();
				try
				{
					// A non-numeric cell leaves timeValue at its earlier value, so the zero check
					// below sees that earlier value.
					timeValue = Long.valueOf((value));
				}
				catch(Exception e)
				{
					// not converted
				}
				// Mark that the field has been changed by the user, in-order to ensure that the value wont get override by the template.
				if(timeValue==0)
				{
					defaultValueUserInput=true;
				}
				// The header is recorded and isFilled set even when parsing failed.
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	/**
	 * Insert a row in the bulk layout table corresponding to the bulk layout table attribute .
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		// Custom fields are skipped, and only non-empty values are written; this condition is the
		// negation of hasEmptyValue.
		if(!fcLayoutField.getIsCustomField()){
			if( timeValue!=0||defaultValueUserInput==true){
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !(bulkLayoutTableName.equals(""))){
					// The row for this object index is reused when present; otherwise a new row is
					// added first and then updated with the value.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null){
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row); 
					}
					// Stored as a decimal string; fillFromBulkLayoutTable parses it back with
					// Long.valueOf.
					row.set(fcAttr.getAttribColumnName(),Long.valueOf(timeValue).toString());
					dataObj.updateRow(row); 
				}
			}
		}
	}

	/**
	 * Fill values for bulk management field from csv import
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException 
	{
		// Reads only the first row of the bulk table. A null column gives hasValue false and
		// timeValue 0. The flag is not restored, so a stored "0" reads back as empty.
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

		if(bulkLayoutTableName != null && !(bulkLayoutTableName.equals("")))
		{
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null){
					if(row.get(fcAttr.getAttribColumnName())!= null){
						hasValue = true;
					}
					this.timeValue=row.get(fcAttr.getAttribColumnName())==null?0:(Long.valueOf((String)row.get(fcAttr.getAttribColumnName()))).longValue();
				}
			}
		}
		return hasValue;
	}

	/**
	 * Examples: 0 with the flag false returns true; 0 with the flag true returns false; 30 returns
	 * false.
	 */
	public boolean hasEmptyValue()
	{
		if(this.timeValue==0 && !this.defaultValueUserInput)
		{
			return true;
		}
		return false;
	}

	/**
	 * This will set the value to the FcLayoutField from the adObject.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop, boolean showADValue)
	{
		// The AD value is looked up by LDAP name and parsed with Long.valueOf, which throws on
		// non-numeric text. A clone carrying the AD value goes into the container under the field
		// id. This component takes the AD value only when showADValue is set and the template
		// value was 0.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_TimeValue = fcAttributesList.get(0); 

		// Captured before any change so the check below sees the template value.
		Long templateValue=this.timeValue;
		String timeValue_str = (String)valuesList.get(fcAttr_TimeValue.getAttribLdapName());
		if(timeValue_str != null)	
		{
			Long longValue = Long.valueOf(timeValue_str);
			FcLayoutField adField = fcLayoutField.clone(); 
			((FcSessionLimit)adField.getIComponent()).setTimeValue(longValue);
			adDataContainer.put(adField.getFieldId(),adField);
			if(showADValue && templateValue==0) {
				setTimeValue(longValue);
			}
		}
	}


	/**
	 * This component supports no rule matching: this method ignores its input, the input list
	 * below is empty, and isConditionSatisfied returns false.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj){
	}

	public ArrayList<AdmpInput> getAdmpInputList(){
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}


	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		return false;
	}

	/**
	 * Zero shows the default text. Otherwise the option whose value string equals timeValue in
	 * decimal gives the label key, which is resolved through the bundle; with no match the result
	 * is an empty string. Each call reloads the options from the database.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		if(this.timeValue==0)
		{
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		ArrayList<FcOption> fcOptionList = getFcOptionList();
		String selectedValue="";
		for(FcOption fcOption : fcOptionList){
			if(fcOption.getValue().equals(this.timeValue+""))
			{
				selectedValue = rb.getString(fcOption.getLabel());
				break;
			}
		}
		return selectedValue;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		// When help text is requested it is appended after three spaces.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.never");
		if(canAddHelpTxt)
		{
			returnValue+="   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}


	public void setTimeValue(long timeValue) {
		this.timeValue = timeValue;
	}

	public long getTimeValue() {
		return this.timeValue;
	}

	/**
	 * Reads every row of ADSMSessionLimitValues, using a null criteria, and turns each row into an
	 * unselected option with VALUE as a string and LABEL as its resource key. On an exception the
	 * options built so far are returned.
	 */
	public ArrayList<FcOption> getFcOptionList(){
		ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
		try
		{
			Criteria cri = null;
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMSessionLimitValues", cri);
			if(!dataObject.isEmpty())
			{
				Iterator itr = dataObject.getRows("ADSMSessionLimitValues");
				while(itr.hasNext())
				{
					Row r = (Row)itr.next();
					String labelVal = (String)r.get("LABEL");
					Long timeVal = (Long)r.get("VALUE");
					FcOption optionObject = new FcOption(timeVal.toString(),labelVal,false);
					fcOptionList.add(optionObject);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return fcOptionList;
	}
}
