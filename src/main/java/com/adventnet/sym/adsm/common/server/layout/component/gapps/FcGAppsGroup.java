/*
 * Keeps a multi-valued group email field for a layout component, held in memory as one string
 * joined with " ," and stored as one row per value in the layout data table. Values come in from
 * database rows, JSON, a CSV row, a bulk layout table or rule input. They go out through JSON,
 * rows added to a DataObject, the layout field's first attribute, and export properties. The
 * methods that write rows or compare values split the joined string on "," and trim each piece. An
 * appendValue flag travels with the value, and fillMgmtRuleValue uses it to decide whether new
 * values replace or extend the old ones.
 */
package com.adventnet.sym.adsm.common.server.layout.component.gapps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.Component;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcGAppsGroup extends Component
{

	/**
	 * Joined value, for example "a@x ,b@x"; hasEmptyValue treats only the empty string as no
	 * value.
	 */
	private String groupEmail = "";
	/**
	 * Stays false unless JSON or rule input sets it; init(JSONObject) keeps the current flag when
	 * the key is absent.
	 */
	private boolean appendValue = false;
	
	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		// An empty JSON object makes the two-argument init load the value from the database
		// instead.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField);
		// With no JSON, every layout data row for this layout field id is appended, separated by "
		// ,", so rows "a@x" and "b@x" give "a@x ,b@x"; a null GROUP_EMAIL adds an empty piece.
		if (fcComponentJsonObject.length() == 0) //creating the json object from the DB table.
		{
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			DataObject dataObject;
			try
			{
				dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty())
				{
					Iterator it = dataObject.getRows(layoutDatatableName);
					while (it.hasNext())
					{
						Row r = (Row) it.next();
						groupEmail += (r.get("GROUP_EMAIL") != null ? (String) r.get("GROUP_EMAIL") : "");
						if (it.hasNext())
							groupEmail += " ,";
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// Both keys are required here: a missing "groupEmail" throws before the flag is
				// read, and the exception is only printed.
				groupEmail = fcComponentJsonObject.getString("groupEmail");
				appendValue = fcComponentJsonObject.getBoolean("appendValue");
			}
			catch (JSONException e)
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
			groupEmail = fcComponentJsonObject.getString("groupEmail");
			if(fcComponentJsonObject.has("appendValue"))
			appendValue = fcComponentJsonObject.getBoolean("appendValue");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcSelectContainerJsonObject = new JSONObject();
		try
		{
			fcSelectContainerJsonObject.put("groupEmail", groupEmail);
			fcSelectContainerJsonObject.put("appendValue", appendValue);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return fcSelectContainerJsonObject;
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		// Only the first attribute is used. On creation an empty value becomes null, while on
		// modification the empty string is passed on so the value can be cleared.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if (!isModification && hasEmptyValue())
		{
			fcAttribute.setAttributeValue(null);
		}
		else
		{	
			fcAttribute.setAttributeValue(getGroupEmail());
		}
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		// One row per comma-separated piece, trimmed, so "a@x ,b@x" adds rows "a@x" and "b@x"; an
		// empty value splits into one empty piece and adds a single row with an empty GROUP_EMAIL.
		ArrayList<String> groupNameAndEmail = new ArrayList<String>(Arrays.asList(groupEmail.split(",")));
		for (String groupTemp : groupNameAndEmail)
		{
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("GROUP_EMAIL", (groupTemp.trim()));
			dataObj.addRow(r);
		}
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		// Only non-custom fields are written, and only when the attribute names a bulk layout
		// table. The whole joined string goes into the attribute's column of the row for this
		// object index, and that row is created with OBJECT_INDEX_ID and OBJECT_INDEX_TYPE when
		// absent.
		if (!fcLayoutField.getIsCustomField())
		{
			if (groupEmail != null)
			{

				// finding the layout custom field table name
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if (bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
				{

					// fetching the value of the field for the Object Index
					// ID
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if (row == null)
					{
						// creating row and adding
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(), groupEmail);
					dataObj.updateRow(row);
				}
			}
			else
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if (bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
				{
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if (row == null)
					{
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(), null);
					dataObj.updateRow(row);
				}
			}
		}
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue = false;
		// The other field's component must be an FcGAppsGroup or the cast throws. The check is an
		// exact string match, so "a ,b" against "b ,a" counts as changed.
		FcGAppsGroup toClientC = (FcGAppsGroup) toClientField.getIComponent();
		String toClientValue = toClientC.getGroupEmail();

		String fromClientValue = getGroupEmail();

		if (!fromClientValue.equals(toClientValue))
		{
			returnValue = true;
		}
		return returnValue;
	}

	/***
	 * Check if component Ids are same and then copy the user changed values to the template
	 * 
	 * @param userDataField
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		// Only a user field whose component id is 121 is copied; a null user value leaves the
		// template value, because setGroupEmail ignores null.
		if (componentId.intValue() == 121)
		{
			FcGAppsGroup userC = (FcGAppsGroup) userDataField.getIComponent();
			String userValue = userC.getGroupEmail();
			setGroupEmail(userValue);
			logg.log(Level.INFO, " User Value updated over the template value for gapps group" + userValue);
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Same mapping as setAttributesToAD on creation: empty becomes null.
		if (!hasEmptyValue())
		{
			fcAttribute.setAttributeValue(getGroupEmail());
		}
		else
		{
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
		// Headers and values are parallel by index, and headers are matched to the attribute's
		// LDAP name ignoring case. Blank values are skipped so the current value stays. A
		// non-blank value is stored as given, not split or re-joined, and a later matching header
		// overwrites an earlier one.
		for (int i = 0; i < headerVector.size(); i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			String value = valueVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName))
			{
				if (!(value == null || value.trim().equals("")))
				{
					groupEmail = value;
					filledheaders.add(headerLdapName);
					isFilled = true;
				}
			}
		}
		return isFilled;
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,Properties prop) throws DataAccessException
	{

		boolean hasValue = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		// finding the layout custom field table name
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// When the table is absent the value is left unchanged. Otherwise only the first row is
		// read, and a null column sets the value to "" and returns false.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			// fetching the first row of the bulk layout table
			Row row = dataObj.getFirstRow(bulkLayoutTableName);

			if (row != null)
			{
				if (row.get(fcAttr.getAttribColumnName()) != null)
				{
					hasValue = true;
				}
				groupEmail = (row.get(fcAttr.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr.getAttribColumnName()); 
			}
		}
		return hasValue;
	
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
		// Looks up the FcLayoutFields row by field id, then replaces its data rows: it deletes
		// every row for that LAYOUT_FIELD_ID before re-adding one per split piece. Without that
		// delete, old values would remain next to the new ones.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try
		{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow != null)
			{
					Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
					cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, 0);
					dataObj.deleteRows(layoutDatatableName, cri);
					ArrayList<String> groupNameAndEmail = new ArrayList<String>(Arrays.asList(groupEmail.split(",")));
					for (String groupTemp : groupNameAndEmail)
					{
						Row r = new Row(layoutDatatableName);
						r.set("LAYOUT_FIELD_ID", fieldId);
						r.set("GROUP_EMAIL", (groupTemp.trim()));
						dataObj.addRow(r);
					}
				return true;
			}
			else
			{
				// A missing field row is reported under the field id as FIELD_UNAVAILABILITY and
				// the method returns false; any exception also ends in false.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		if (groupEmail.equals(""))
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		return groupEmail;
	}
	@Override
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		if (groupEmail.equals(""))
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		String returnValue ="";
		// The value, an HTML line break, the localized append label and the flag as true or false.
		return returnValue = groupEmail + "<br><strong>" + rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+appendValue;
	}
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try
		{
			if (valueObj.has("fieldValues"))
			{

				// Only the first entry of "fieldValues" is read. When "fieldValues" is missing,
				// nothing changes.
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");

				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);

				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				// The old value is kept both as a string and as a trimmed list before the fields
				// are reset, so both branches below can use it.
				String groupEmail_old = new String(groupEmail);
				ArrayList<String> oldValueList = new ArrayList<String>();
				String oldValueArray[] = groupEmail.split(",");
				for (int i = 0; i < oldValueArray.length; i++)
				{
					oldValueList.add(oldValueArray[i].trim());
				}
				groupEmail = "";
				appendValue = false;
				ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
				// When the input is not multiple, the value stays "" and the flag false.
				if (admpInput.getIsMultiple() && true)
				{
					// First pass: the new value is every option except the one labelled
					// appendValue, joined with " ,".
					for (FcOption temp : fcOptionList)
					{
						if(!temp.getLabel().equalsIgnoreCase("appendValue"))
						{
							if (!(groupEmail.isEmpty()))
							{
								groupEmail += " ,";
							}
							groupEmail += temp.getValue();
						}
					}

					// Second pass: sets the flag and extends the old string with options not
					// already in the old list, compared untrimmed. For old "a ,b" and options a, c
					// with appendValue true, the result is "a ,b ,c"; with false it is "a ,c".
					for (FcOption temp : fcOptionList)

					{
						if (temp.getLabel().equalsIgnoreCase("appendValue"))
						{
							if (temp.getValue().equalsIgnoreCase("true"))
								appendValue = true;
							continue;
						}
						if (!oldValueList.contains(temp.getValue()))
						{
							if (!(groupEmail_old.isEmpty()))
							{
								groupEmail_old += " ,";
							}
							groupEmail_old += temp.getValue();
						}
					}
					if (appendValue)
					{
						groupEmail = groupEmail_old;
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void removeValues(IComponent removeFieldComponent)
	{
		try
		{
			String thisValue = getGroupEmail();
			String remValue = ((FcGAppsGroup) (removeFieldComponent)).getGroupEmail();
			// Both values are split on "," and trimmed so they can be compared piece by piece.
			ArrayList<String> thisValueList = new ArrayList<String>();
			String thisValueArray[] = thisValue.split(",");
			for (int i = 0; i < thisValueArray.length; i++)
			{
				thisValueList.add(thisValueArray[i].trim());
			}
			ArrayList<String> remValueList = new ArrayList<String>();
			String remValueArray[] = remValue.split(",");
			for (int i = 0; i < remValueArray.length; i++)
			{
				remValueList.add((remValueArray[i].trim()));
			}
			for (int i = 0; i < thisValueList.size(); i++)
			{
				if (remValueList.contains(thisValueList.get(i)))
				{
					// Stepping the index back after a removal checks the element that shifted into
					// this slot, so repeated matches are all removed. "a ,b ,c" minus "b" becomes
					// "a ,c".
					thisValueList.remove(i);
					i--;
				}
			}
			groupEmail = "";
			for (int i = 0; i < thisValueList.size(); i++)
			{
				if (!(groupEmail.isEmpty()))
					groupEmail += " ,";
				groupEmail += (thisValueList.get(i));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasEmptyValue()
	{
		// Whitespace-only values are not treated as empty.
		if (groupEmail.equals(""))
		{
			return true;
		}
		return false;
	}

	// Getter and Setter Methods
	public String getGroupEmail()
	{
		return groupEmail;
	}

	public void setGroupEmail(String userValue)
	{
		if (userValue != null)
		{
			groupEmail = userValue;
		}
	}


	public boolean getIsAppendValue()
	{
		return appendValue;
	}

	/**
	 * Builds the rule input shape that fillMgmtRuleValue reads: one option labelled group_mail per
	 * CSV value, then a final option labelled appendValue. supportedProps must hold "lineNo" as an
	 * Integer, or the cast and unboxing fail. A missing "appendValue" parses as false.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
		JSONObject fieldValuesObj = new JSONObject();
		int lineNo = (int) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		boolean appendValue = Boolean.parseBoolean((String) supportedProps.get("appendValue"));
		ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		
		for(String value : aL)
		{
			multipleInputobj = new JSONObject();
			multipleInputobj.put("value", value);
			multipleInputobj.put("label", "group_mail");
			multipleInputobj.put("isSelected", "false");
			multipleInput.put(multipleInputobj);
		}
		multipleInputobj = new JSONObject();
		// The flag is stored as a JSON boolean here, while "isSelected" is a string.
		multipleInputobj.put("value", appendValue);
		multipleInputobj.put("label", "appendValue");
		multipleInputobj.put("isSelected", "false");
		multipleInput.put(multipleInputobj);
		
		fieldValuesObj.put("isMultiple", "true");
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("multipleInput", multipleInput);
		fieldValuesObj.put("name", "");
		
		return fieldValuesObj;
	}
	
	/**
	 * Builds the export properties: the group values joined by ";" and the append flag.
	 * @param fieldValues
	 * @param supportedProps
	 * @return
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		Properties fieldProp = new Properties();
		// Only the first entry is read. Values are trimmed and joined with ";", and the trailing
		// ";" is dropped, so options " a " and "b" give "a;b". With no values the result stays "".
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
		String val="";
		String appendValue = "false";
		for(Object multiInp : multipleInput){
			JSONObject multipleInputJson = (JSONObject) multiInp; 
			if(((String) multipleInputJson.get("label")).equals("appendValue")){
				// The append flag is read in its string form, so a value stored as a String or as
				// a JSON boolean gives the same result.
				appendValue = String.valueOf(multipleInputJson.get("value"));
				continue;
			}
			val += ((String) multipleInputJson.get("value")).trim() + ";" ;
		}
		if(!val.trim().equalsIgnoreCase(""))
			val = val.substring(0, val.length()-1);
		fieldProp.put("appendValue", appendValue);
		// Decoded with the single-argument URLDecoder form, which uses the platform default
		// charset, so "+" becomes a space. Each pair of backslashes then becomes one.
		fieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\", "\\\\"));
		return fieldProp;
	}
}
