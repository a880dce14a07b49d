/*
 * Holds a logon-to-computers restriction for one layout field: either every computer is allowed,
 * or a specific list held as one string. The state can be loaded from the field's row in
 * layoutDatatableName, a JSON object, a CSV row, a bulk layout table row or AD values. It is
 * written back to layout rows, bulk rows, JSON, and the first FcAttributes value sent to AD.
 * isAllComputersSelected being true counts as the empty value, and logonToComputers matters only
 * when it is false. defaultValueUserInput marks a switch from a specific list back to all
 * computers; it travels only through JSON and steers bulk row writing.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FcLogonRestriction extends Component
{

	/**
	 * Defaults to all computers with an empty list, and these defaults stay in place when no
	 * stored row or input is found.
	 */
	private boolean isAllComputersSelected = true;
	private String logonToComputers = "";
	/**
	 * Set by isUserChangedValue or JSON input, and read only by addRowForBulkMgmt. addRow and
	 * updateRow never store it.
	 */
	private boolean defaultValueUserInput = false;

	
	
	/**
	 * Passes an empty JSON object so that the state is loaded from the database.
	 */
	public void init(FcLayoutField fcLayoutField)
	{		
		init(fcLayoutField, new JSONObject());
		
	}
	
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField);		
		
		// An empty JSON object selects the database path, which looks up the layout table row by
		// the field's layout field id. Otherwise the JSON values are used.
		if(fcComponentJsonObject.length() == 0)
		{
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try 
			{
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) 
				{
					Row r = dataObject.getFirstRow(layoutDatatableName);
					
					this.isAllComputersSelected = (Boolean) r.get("ALL_COMPUTERS");
					// A null LOGON_TO becomes "" so that later equals calls on logonToComputers
					// have a non-null receiver.
					this.logonToComputers = (String) r.get("LOGON_TO") != null ? (String) r.get("LOGON_TO") : "";
					
				}
				
			}
			catch (Exception e) 
			{
				// Any failure is only printed, and whatever field values were already set are
				// kept.
				e.printStackTrace();
			}
		}
		else
		{
			init(fcComponentJsonObject);
		}
	}
		

	/**
	 * getBoolean and getString throw when a key is missing. The flag may then already be set while
	 * the list keeps its earlier value. defaultValueUserInput is optional and keeps its value when
	 * absent.
	 */
	public void init(JSONObject fcComponentJsonObject)
	{
		
		try
		{
			
			this.isAllComputersSelected = fcComponentJsonObject.getBoolean("isAllComputersSelected");
			this.logonToComputers = fcComponentJsonObject.getString("logonToComputers");
			
			if(fcComponentJsonObject.has("defaultValueUserInput"))
			{
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Produces the three keys that init(JSONObject) reads back.
	 */
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcLogonRestrictionJsonObject = new JSONObject();

		try {
			fcLogonRestrictionJsonObject.put("isAllComputersSelected", this.isAllComputersSelected);
			fcLogonRestrictionJsonObject.put("logonToComputers", this.logonToComputers);
			fcLogonRestrictionJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return fcLogonRestrictionJsonObject;
}
	
	/**
	 * Inserts a new component row linked to the given field row's LAYOUT_FIELD_ID.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("ALL_COMPUTERS", this.isAllComputersSelected);
		r.set("LOGON_TO", this.logonToComputers);
		dataObj.addRow(r);	
	}
	
	/**
	 * Locates the FcLayoutFields row by field id in dataObj, then this component's row through
	 * that row's LAYOUT_FIELD_ID. A missing field row records a FIELD_UNAVAILABILITY entry keyed
	 * by field id. A missing component row returns false without recording an error.
	 */
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		
		try
		{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null)
			{
				JSONObject json = new JSONObject();
				json.put("SEVERITY","FIELD_UNAVAILABILITY");
				json.put("MESSAGE","FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if (r == null)
			{
				return false;
			}

			r.set("ALL_COMPUTERS", this.isAllComputersSelected);
			r.set("LOGON_TO", this.logonToComputers);
			dataObj.updateRow(r);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		

		return true;	
	}
	
	/**
	 * Compares this submitted value with the value sent to the client. A change is reported when
	 * the all-computers flags differ, or when both hold specific lists whose strings differ. When
	 * both mean all computers, the strings are ignored.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue = false;
		
		FcLogonRestriction toClientC = (FcLogonRestriction) toClientField.getIComponent();
		
		boolean toClientValue = toClientC.getIsAllComputersSelected();
		boolean fromClientValue = this.isAllComputersSelected;
		
		if(toClientValue != fromClientValue)
		{
			returnValue = true;
		}
		else if(fromClientValue == false)
		{
			String toClientValueString = toClientC.getLogonToComputers();
			String fromClientValueString = this.logonToComputers;
			
			if(!fromClientValueString.equals(toClientValueString))
			{
				returnValue = true;
			}
		}
		// Example: sent false with "PC1", received true, so the method returns true and
		// defaultValueUserInput becomes true, which later clears the bulk column.
		if(toClientValue == false && fromClientValue == true)
			this.defaultValueUserInput = true;
		
		return returnValue;
	}
	
	public void applyTemplate(FcLayoutField userDataField)
	{
		
		Long componentId = userDataField.getComponentId();
		
		// Copies only when the user field's component id is 23; that field's component is then
		// cast to this type.
		if(componentId.intValue() == 23)
		{
			FcLogonRestriction userC = (FcLogonRestriction) userDataField.getIComponent();
			this.isAllComputersSelected = userC.getIsAllComputersSelected();
			this.logonToComputers = userC.getLogonToComputers();
		}
		
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		this.setAttributesToAD(fcLayoutField, isModification, null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute of the field is used.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Examples: on modification with all computers selected, the value becomes "". On creation
		// with all computers selected, hasEmptyValue is true, so the value is null. In every other
		// case, whether modifying or creating, a specific list is sent as is.
		if(isModification || !hasEmptyValue()){
			if(!getIsAllComputersSelected())
			{
				fcAttribute.setAttributeValue(getLogonToComputers());
			}
			else
			{
				fcAttribute.setAttributeValue("");
			}
		}else{
			fcAttribute.setAttributeValue(null);
		}

		// For attributes that appear among the CSV columns, the AD update is skipped when the
		// column is not selected. It is also skipped when the value is empty and clearing is off.
		// overrideTemplateConfig replaces the field's own clear-if-empty setting with the one in
		// configProps.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName))
			{
				if(!selectedLdapNames.contains(ldapName))
				{
					super.dontUpdateAttributeInAD(fcAttribute);
				}
				else
				{
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (boolean) configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig)
					{
						clearIfEmpty = (boolean) configProps.get("clearIfEmpty");
					}
					if(hasEmptyValue() && !clearIfEmpty)
					{
						super.dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}

		}

	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// showInUI holds only for attributes in the CSV columns on fields that are neither hidden
		// nor read-only. For those fields even an empty value shows the stored string instead of
		// null.
		boolean showInUI = false;
		
		if(prop.get("csvLdapNames")!=null){
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && (!fcLayoutField.getIsHidden()) && (!fcLayoutField.getIsReadOnly())){
				showInUI = true;
			}
		}
		if(hasEmptyValue() && !showInUI){
			fcAttribute.setAttributeValue(null);
		}
		else
		{
			fcAttribute.setAttributeValue(getLogonToComputers());
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders,Properties prop) throws Exception
	{
		boolean isFilled = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		String ldapName = fcAttribute.getAttribLdapName();
		
		// Header matching ignores case. With duplicate headers the last value wins and each match
		// is added to filledheaders. Any match selects a specific list, even an empty one.
		for(int i=0; i<headerVector.size(); i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				this.logonToComputers = valueVector.get(i).toString();
				isAllComputersSelected = false;
				filledheaders.add(headerLdapName);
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
		
		// Custom fields are skipped. Other fields write only when a specific list is chosen or the
		// user switched back to all computers.
		if(!fcLayoutField.getIsCustomField() && (!isAllComputersSelected || this.defaultValueUserInput == true))
		{
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
			{
				// Reuses the bulk row for this object index when dataObj has one, and otherwise
				// adds a new row.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				
				if(row == null)
				{
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				// Example: with the user-switched flag set, all computers selected and a leftover
				// "PC1", the column gets "". With the flag set and an empty list it gets null.
				// Otherwise it gets the list string.
				if(this.defaultValueUserInput == true && this.isAllComputersSelected == true && !this.logonToComputers.equals(""))
				{
					row.set(fcAttr.getAttribColumnName(), "");
				}
				else if(this.defaultValueUserInput == true)
				{
					row.set(fcAttr.getAttribColumnName(), null);
				}
				else
					row.set(fcAttr.getAttribColumnName(), this.logonToComputers);
				dataObj.updateRow(row);
			}
		}
		
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		
		// Reads the first row of the bulk table. A non-null column counts as a value, and "" maps
		// back to all computers.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			
			if(row != null && row.get(fcAttr.getAttribColumnName()) !=null)
			{
				hasValue = true;
				this.logonToComputers = (String) row.get(fcAttr.getAttribColumnName());
				if(!this.logonToComputers.equals(""))
				{
					this.isAllComputersSelected = false;
				}
				else
					this.isAllComputersSelected = true;
			}
		
			else
			{
				if(prop.get("csvLdapNames")!=null){
					ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
					if(csvLdapNames.contains(fcAttr.getAttribLdapName())){
						hasValue = true;
					}
				}
				this.isAllComputersSelected = true;
			}
		}
		
		return hasValue;
	}
	

	/**
	 * Empty means all computers, whatever string logonToComputers holds.
	 */
	public boolean hasEmptyValue()
	{
		if(isAllComputersSelected)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		String ldapName = fcAttribute.getAttribLdapName();


		// valuesList maps an LDAP name to its AD values. When no entry exists, nothing changes.
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		if(valueList!=null)
		{
			ArrayList<String> adValueList = new ArrayList<String>();

			String adValue = "";

			// Join the AD values into a comma separated list
			for(int i=0; i<valueList.size(); i++)
			{
				if(i != 0)
					adValue += ",";
				adValue += (String) valueList.get(i);
			}

			// The clone carries the AD value as a specific list in adDataContainer, leaving this
			// component unchanged.
			FcLayoutField adField = fcLayoutField.clone();
			((FcLogonRestriction) adField.getIComponent()).setLogonToComputers(adValue);
			((FcLogonRestriction) adField.getIComponent()).setIsAllComputersSelected(false);
			adDataContainer.put(adField.getFieldId(), adField);

			// The AD value replaces this component's state only when showADValue is set and all
			// computers is currently selected. An empty join keeps all computers selected.
			if(showADValue && this.isAllComputersSelected)
			{	this.setLogonToComputers(adValue);
				if(!logonToComputers.equals(""))
				{
					this.isAllComputersSelected = false;
				}
			}
		}
	}
	
	/**
	 * Rules get nothing from this component: no fill, no inputs, and no condition is ever
	 * satisfied.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj){}
	
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}
	
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
	{
		return false;
	}
	
	/**
	 * A specific list is shown as a bold localized label followed by the HTML-escaped list.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		if(isAllComputersSelected)
		{
			return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		else
			return "<strong>" + rb.getString("admp.mgmt.fc_layout.component_text.computer_names_are")+"</strong> "+ escapeHtml(logonToComputers);
	}
	
	/**
	 * Escapes the five HTML-special characters so the list can sit inside the markup. For example,
	 * "a<b" becomes "a&lt;b", and null becomes "".
	 */
	private static String escapeHtml(String value)
	{
		if(value == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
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
	
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		return rb.getString("admp.mgmt.fc_layout.component_text.all_computer_selected");
	}

	public void setIsAllComputersSelected(boolean isAllComputersSelected) 
	{
		this.isAllComputersSelected = isAllComputersSelected;
	}

	public void setLogonToComputers(String logonToComputers) 
	{
		this.logonToComputers = logonToComputers;
	}
	public String getLogonToComputers() 
	{
		return logonToComputers;
	}
	
	public boolean getIsAllComputersSelected()
	{
		return isAllComputersSelected;
	}
}
