/*
 * Builds and edits the rows that record a layout field's group memberships during a bulk edit,
 * including which group is the primary one. init must run first: it fills the add, remove and
 * primary options and the group-type and GUID lookup objects from the component JSON, and both
 * addRow and updateRow read that state. addRow writes a fresh set of rows: one primary row marked
 * IS_SELECTED true, then one unselected row per added group. updateRow changes rows already in the
 * DataObject in a fixed order: switch the primary, then clear or remove groups, then add the new
 * ones.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Across the rows this class writes and reads, the row whose IS_SELECTED is true stands for the
 * primary group and every other row is an ordinary membership.
 */
public class FcBulkEditMemberOfWithPG extends FcMemberOfWithPG
{
	/**
	 * Options from the "AddToGroup" array; each value is a group DN and each label is that group's
	 * display name.
	 */
	ArrayList<FcOption> addToGroupFcOptionList = new ArrayList<FcOption>();
	ArrayList<FcOption> removefromGroupFcOptionList = new ArrayList<FcOption>();
	/**
	 * When true, updateRow deletes every row but the primary one and ignores the remove list.
	 */
	private Boolean clearAllExistingGroups = Boolean.FALSE;
	/**
	 * Holds a single option, the last element of the "primaryGroup" array. If it is null or has an
	 * empty value, addRow falls back to the domain users group and updateRow keeps the current
	 * primary.
	 */
	FcOption primaryGroupFcOptionList = null;
	/**
	 * Comes from the JSON when that key is present, or from the layout's tab row when init gets an
	 * empty JSON object.
	 */
	protected Long templateCategoryId = null;
	/**
	 * Read from the JSON in init; that key must be present whenever the JSON is non-empty.
	 */
	private boolean isMemberOfAuthorized = true;
	private boolean isSetPGAuthorized = true;
	private String errorMessage = null;
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj,
						Properties prop) throws DataAccessException
	{
		try
		{
			String domainName = prop.getProperty("domainName");

			Properties groupProps = GroupHandler.getDomainUsersGroupProps(domainName, com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID);
			String currentPrimaryGroupDN = null;
			// An option with an empty value counts as no primary choice, so the else branch uses
			// the domain users group instead.
			if((primaryGroupFcOptionList!=null) && !primaryGroupFcOptionList.getValue().equalsIgnoreCase(""))
			{
				Row toBeUpdatedPrimaryGroupRow = new Row(layoutDatatableName);

				toBeUpdatedPrimaryGroupRow.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				toBeUpdatedPrimaryGroupRow.set("VALUE", primaryGroupFcOptionList.getValue());
				toBeUpdatedPrimaryGroupRow.set("LABEL", primaryGroupFcOptionList.getLabel());
				// Prefers the type cached in the JSON from init and asks GroupHandler only for DNs
				// it lacks. A non-numeric type string makes parseInt throw, which the catch at the
				// end swallows.
				if (groupTypeObj.has(primaryGroupFcOptionList.getValue())) {
                    toBeUpdatedPrimaryGroupRow.set("GROUPTYPE",groupTypeObj.getInt(primaryGroupFcOptionList.getValue()));
                } else {
                    toBeUpdatedPrimaryGroupRow.set("GROUPTYPE",Integer.parseInt(GroupHandler.getGroupType(primaryGroupFcOptionList.getValue())));
                }
                if (guidObj.has(primaryGroupFcOptionList.getValue())) {
                    toBeUpdatedPrimaryGroupRow.set("OBJECT_GUID", guidObj.getString(primaryGroupFcOptionList.getValue()));
                } else {
                    toBeUpdatedPrimaryGroupRow.set("OBJECT_GUID",GroupHandler.getGUID(primaryGroupFcOptionList.getValue()));
                }
				toBeUpdatedPrimaryGroupRow.set("IS_SELECTED", Boolean.TRUE);
				dataObj.addRow(toBeUpdatedPrimaryGroupRow);
				// Remembered so the add loop below does not write a second row for the primary
				// group.
				currentPrimaryGroupDN = primaryGroupFcOptionList.getValue();
			}
			else
			{
				// The fallback primary comes from the properties fetched above, which only this
				// branch reads.
				String distinguishName = (String)groupProps.get("DISTINGUISHED_NAME");
				String groupName =  (String)groupProps.get("GROUP_NAME");
				Row toBeUpdatedPrimaryGroupRow = new Row(layoutDatatableName);

				toBeUpdatedPrimaryGroupRow.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				toBeUpdatedPrimaryGroupRow.set("VALUE", distinguishName);
				toBeUpdatedPrimaryGroupRow.set("LABEL", groupName);
				if (groupTypeObj.has(distinguishName)) 
                    toBeUpdatedPrimaryGroupRow.set("GROUPTYPE",groupTypeObj.getInt(distinguishName));
                else 
                    toBeUpdatedPrimaryGroupRow.set("GROUPTYPE",Integer.parseInt(GroupHandler.getGroupType(distinguishName)));
                if (guidObj.has(distinguishName)) 
                    toBeUpdatedPrimaryGroupRow.set("OBJECT_GUID", guidObj.getString(distinguishName));
                else 
                    toBeUpdatedPrimaryGroupRow.set("OBJECT_GUID",GroupHandler.getGUID(distinguishName));
				toBeUpdatedPrimaryGroupRow.set("IS_SELECTED", Boolean.TRUE);
				dataObj.addRow(toBeUpdatedPrimaryGroupRow);
				currentPrimaryGroupDN = distinguishName;
			}
			
			
			if(addToGroupFcOptionList!=null && !addToGroupFcOptionList.isEmpty())
			{
				for (FcOption fcOption : addToGroupFcOptionList) 
				{
					String dN = fcOption.getValue();
					String objectGuid = "";
					String groupType = "";
					if (groupTypeObj.has(dN)) 
                        groupType = groupTypeObj.getString(dN);
                    else 
                        groupType = GroupHandler.getGroupType(dN);
                    if (guidObj.has(dN)) 
                        objectGuid = guidObj.getString(dN);
                    else 
                        objectGuid = GroupHandler.getGUID(dN);
                    
                    // The match ignores case, so "CN=Sales,DC=corp" and "cn=sales,dc=corp" count
                    // as the same group and yield only the primary row.
                    if(!currentPrimaryGroupDN.equalsIgnoreCase(dN))
                    {
                        Row r = new Row(layoutDatatableName);
                        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                        r.set("VALUE", dN);
                        r.set("LABEL", fcOption.getLabel());
                        r.set("GROUPTYPE",Integer.parseInt(groupType));
                        r.set("OBJECT_GUID", objectGuid);
                        // Added groups are plain memberships, never the primary one.
                        r.set("IS_SELECTED", Boolean.FALSE);
                        dataObj.addRow(r);
                    }
				}
			}

		}
		catch (Exception e) 
		{
			// Errors are printed and swallowed, so rows added to dataObj before the failure stay
			// there and the caller gets no exception.
			e.printStackTrace();
		}
	}

	/**
	 * Each element needs "value" and "label" strings. A missing key throws, which ends the loop,
	 * and the options appended so far stay in the list.
	 */
	private void fillAddToGroupList(JSONArray fcOptionsJsonArr) 
	{
		try 
		{
			for(int i=0;i<fcOptionsJsonArr.length();i++)
			{	
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), Boolean.FALSE);
				addToGroupFcOptionList.add(fcOption);
			}

		} 
		catch(JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like fillAddToGroupList but fills the list that updateRow uses to delete rows.
	 */
	private void fillRemoveFromGroupList(JSONArray fcOptionsJsonArr) 
	{
		try 
		{
			for(int i=0;i<fcOptionsJsonArr.length();i++)
			{	
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), Boolean.FALSE);
				removefromGroupFcOptionList.add(fcOption);
			}

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each pass overwrites the field, so given [{A},{B}] only B stays as the primary choice.
	 */
	private void fillPrimaryGroupOption(JSONArray fcOptionsJsonArr) 
	{
		try 
		{
			for(int i=0;i<fcOptionsJsonArr.length();i++)
			{	
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), Boolean.FALSE);
				primaryGroupFcOptionList = fcOption;
			}

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(DataObject dataObject,FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		// The parent gets only the layout field; the DataObject is used here only on the
		// empty-JSON path.
		super.init(fcLayoutField);
		try
		{
			// A non-empty JSON carries the user's bulk edit choices; an empty one means there is
			// nothing to apply, so only the template category is resolved.
			if(fcComponentJsonObject.length()>0)
			{

				JSONArray addToGroupJsonArr = null;
				JSONArray removeFromGroupJsonArr = null;
				JSONArray primaryGroupJSON = null;
				
				if(fcComponentJsonObject.has("AddToGroup"))
					addToGroupJsonArr = fcComponentJsonObject.getJSONArray("AddToGroup");
				if(fcComponentJsonObject.has("RemoveFromGroup"))
					removeFromGroupJsonArr = fcComponentJsonObject.getJSONArray("RemoveFromGroup");
				if(fcComponentJsonObject.has("primaryGroup"))
					primaryGroupJSON = fcComponentJsonObject.getJSONArray("primaryGroup");
				// Both lookups arrive as JSON text inside a string and are parsed here. They
				// replace the inherited objects only when their keys are present.
				if (fcComponentJsonObject.has("GroupTypeJSON")) {
                    groupTypeObj = new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
                }
                if (fcComponentJsonObject.has("guidJSON")) {
                    guidObj = new JSONObject(fcComponentJsonObject.getString("guidJSON"));
                }
                if (addToGroupJsonArr != null) {
                    fillAddToGroupList(addToGroupJsonArr);
                }
                if (removeFromGroupJsonArr != null) {
                    fillRemoveFromGroupList(removeFromGroupJsonArr);
                }
                if (primaryGroupJSON != null) {
                    fillPrimaryGroupOption(primaryGroupJSON);
                }
				if(fcComponentJsonObject.has("templateCategoryId")) {
					templateCategoryId = fcComponentJsonObject.getLong("templateCategoryId");
				}
				if(fcComponentJsonObject.has("clearAllGroup")) {
					this.clearAllExistingGroups = fcComponentJsonObject.getBoolean("clearAllGroup");
				}
				// getBoolean throws when the key is missing. The catch below swallows that, and
				// every field set above keeps its new value.
				this.isMemberOfAuthorized = fcComponentJsonObject.getBoolean("isMemberOfAuthorized");
				this.isSetPGAuthorized = fcComponentJsonObject.getBoolean("isSetPGAuthorized");
			}
			else
			{
				setTemplateCategoryId(dataObject);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true once the field's rows have been processed, and false when the field row is
	 * absent or an exception is caught. Warnings go into errorHandler, keyed by the field id.
	 */
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj,Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {

		try
		{
			// Finds this field's FcLayoutFields row. Its LAYOUT_FIELD_ID then selects the
			// membership rows that every later step reads.
			Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);

			if(fieldsRow != null)
			{
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
				Row toBeUpdatedPrimaryGroupRow = null;
				String currentPrimaryGroupDN = null;
				// An empty string here means the caller chose no new primary, so the whole
				// switching block is skipped.
				String toBeUpdatedPrimaryGroupDN = (primaryGroupFcOptionList != null) ? primaryGroupFcOptionList.getValue() : "";
				// Must be taken before any row is changed, because the block below clears the
				// selected flag on this row.
				Row currentPrimaryGroupRow = getCurrentPrimaryRow(dataObj,cri);
				if(currentPrimaryGroupRow!=null)
				{
					currentPrimaryGroupDN = (String)currentPrimaryGroupRow.get("VALUE");
				}
				
				if(!toBeUpdatedPrimaryGroupDN.equals(""))
				{
					if(primaryGroupFcOptionList!=null)
					{
						// Reuses an existing membership row for the new primary, matched
						// case-insensitively, so no duplicate row is added for that DN.
						Iterator it = dataObj.getRows(layoutDatatableName, cri);
						while(it.hasNext())
						{
							Row r = (Row)it.next();
							String DN = (String)r.get("VALUE");
							if(toBeUpdatedPrimaryGroupDN.equalsIgnoreCase(DN)) 
							{
								toBeUpdatedPrimaryGroupRow = r;
								break;
							}
						}
					}
					
					if(toBeUpdatedPrimaryGroupRow==null)
					{
						toBeUpdatedPrimaryGroupRow = new Row(layoutDatatableName);
						toBeUpdatedPrimaryGroupRow.set("LAYOUT_FIELD_ID", (Long)fieldsRow.get("LAYOUT_FIELD_ID"));
						toBeUpdatedPrimaryGroupRow.set("VALUE", primaryGroupFcOptionList.getValue());
						toBeUpdatedPrimaryGroupRow.set("LABEL", primaryGroupFcOptionList.getLabel());
						if (groupTypeObj.has(primaryGroupFcOptionList.getValue())) 
                            toBeUpdatedPrimaryGroupRow.set("GROUPTYPE",groupTypeObj.getInt(primaryGroupFcOptionList.getValue()));
                        else 
                            toBeUpdatedPrimaryGroupRow.set("GROUPTYPE",Integer.parseInt(GroupHandler.getGroupType(primaryGroupFcOptionList.getValue())));
                        if (guidObj.has(primaryGroupFcOptionList.getValue())) 
                            toBeUpdatedPrimaryGroupRow.set("OBJECT_GUID", guidObj.getString(primaryGroupFcOptionList.getValue()));
                        else 
                            toBeUpdatedPrimaryGroupRow.set("OBJECT_GUID",GroupHandler.getGUID(primaryGroupFcOptionList.getValue()));
						toBeUpdatedPrimaryGroupRow.set("IS_SELECTED", Boolean.TRUE);
						dataObj.addRow(toBeUpdatedPrimaryGroupRow);
					}
					else
					{
						// An ordinary membership is promoted in place by setting its flag.
						toBeUpdatedPrimaryGroupRow.set("IS_SELECTED", Boolean.TRUE);
						dataObj.updateRow(toBeUpdatedPrimaryGroupRow);						
					}
					
					// Only when the primary actually changes does the old row need to be
					// unselected.
					if((currentPrimaryGroupRow!=null) && !currentPrimaryGroupDN.equalsIgnoreCase(primaryGroupFcOptionList.getValue()))
					{
						Boolean removeExistingPrimaryGroup = Boolean.FALSE;
						for (FcOption fcoption : removefromGroupFcOptionList) 
						{
							if(currentPrimaryGroupDN.equalsIgnoreCase(fcoption.getValue()))
							{
								removeExistingPrimaryGroup = Boolean.TRUE;
							}	
						}
						// From here on currentPrimaryGroupDN names the new primary, so the clear
						// and remove steps protect it and not the old one. Example: current A, new
						// B, remove list holds A. A's row is not unselected here, and the remove
						// step deletes it because it no longer matches B.
						currentPrimaryGroupDN = primaryGroupFcOptionList.getValue();
						if((currentPrimaryGroupRow!=null) && !removeExistingPrimaryGroup)
						{
							currentPrimaryGroupRow.set("IS_SELECTED", Boolean.FALSE);
							dataObj.updateRow(currentPrimaryGroupRow);
						}
					}
				}
				
				// If no row was selected and no new primary was given, currentPrimaryGroupDN is
				// null and nothing is deleted.
				if(clearAllExistingGroups)
				{
					Iterator it = dataObj.getRows(layoutDatatableName, cri);
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						String DN = (String)r.get("VALUE");
						if((currentPrimaryGroupDN!=null) && (!DN.equalsIgnoreCase(currentPrimaryGroupDN)))
						{
							dataObj.deleteRow(r);
						}
					}
				}
				else
				{	
					// Each row whose DN matches a remove option, ignoring case, is deleted. Rows
					// not named in the list are left alone.
					if(removefromGroupFcOptionList!=null && !removefromGroupFcOptionList.isEmpty())
					{
						Iterator it = dataObj.getRows(layoutDatatableName, cri);
						while(it.hasNext())
						{
							Row r = (Row)it.next();
							String DN = (String)r.get("VALUE");
							FcOption fcoptionFound = null;
							for (FcOption fcoption : removefromGroupFcOptionList) 
							{
								if(DN.equalsIgnoreCase(fcoption.getValue()))
								{
									fcoptionFound = fcoption;
									break;
								}						
							}
							if(fcoptionFound!=null)
							{
								// the primary group cannot be removed; warn and go on with the other rows
								if(currentPrimaryGroupDN!=null && DN.equalsIgnoreCase(currentPrimaryGroupDN))
								{
									// errorHandler is keyed by field id, so a later warning for
									// this field replaces an earlier one.
									JSONObject json = new JSONObject();
									json.put("SEVERITY", "WARNING");
									json.put("MESSAGE",java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_common.warning.remove_failed_cannot_remove_primary_group"), currentPrimaryGroupDN));
									errorHandler.put(fcLayoutField.getFieldId(), json);
								}
								else
								{
									dataObj.deleteRow(r);
								}			
							}
						}
					}
				}
				
				if(addToGroupFcOptionList!=null && !addToGroupFcOptionList.isEmpty())
				{
					// Read after the deletions above, so a group removed earlier in this call can
					// be added back. Adding the primary DN stops the primary from getting a
					// duplicate membership row.
					ArrayList groupDNList = getExistingGroupDN(dataObj,cri);
					if(currentPrimaryGroupDN != null)
					{
						groupDNList.add(currentPrimaryGroupDN);
					}
					for (FcOption fcOption : addToGroupFcOptionList) 
					{
						String dN = fcOption.getValue();
						// contains compares exactly, so this check depends on the case of the DN
						// strings.
						if(!groupDNList.contains(dN))
						{
							Row r = new Row(layoutDatatableName);
							String objectGuid = "";
							String groupType = "";
							if (groupTypeObj.has(dN)) 
                                groupType = groupTypeObj.getString(dN);
                            else 
                                groupType = GroupHandler.getGroupType(dN);
                            if (guidObj.has(dN)) 
                                objectGuid = guidObj.getString(dN);
                            else 
                                objectGuid = GroupHandler.getGUID(dN);
							
							r.set("LAYOUT_FIELD_ID", (Long)fieldsRow.get("LAYOUT_FIELD_ID"));
							r.set("VALUE", dN);
							r.set("LABEL", fcOption.getLabel());
							r.set("GROUPTYPE",Integer.parseInt(groupType));
							r.set("OBJECT_GUID", objectGuid);
							// As in addRow, groups added here are never marked as the primary.
							r.set("IS_SELECTED", Boolean.FALSE);
							dataObj.addRow(r);
						}
					}
				}

				return true;
			}
			else
			{
				// The field is not in the DataObject, so nothing is changed and the method returns
				// false after recording the warning.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the first row for the field whose IS_SELECTED is true, in iteration order, or null
	 * if no row is selected.
	 */
	private Row getCurrentPrimaryRow(DataObject dataObj, Criteria cri) throws DataAccessException 
	{
			Iterator it = dataObj.getRows(layoutDatatableName, cri);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				Boolean isSelected = (Boolean)r.get("IS_SELECTED");
				if(isSelected)
				{
					return r;
				}
			}
			return null;
	}

	/**
	 * Lists the VALUE of every row that matches the criteria, duplicates included, in iteration
	 * order.
	 */
	private ArrayList<String> getExistingGroupDN(DataObject dataObj, Criteria cri) throws DataAccessException 
	{
		ArrayList<String> groupDNList = new ArrayList<String>();
		Iterator it = dataObj.getRows(layoutDatatableName, cri);
		while(it.hasNext())
		{
			Row r = (Row)it.next();
			groupDNList.add((String)r.get("VALUE"));
		}
		return groupDNList;
	}
	/**
	 * Takes LAYOUT_ID from the FcLayoutTab row and asks FcLayoutViewHandler for its category. A
	 * null or empty DataObject, or a missing tab row, leaves templateCategoryId unchanged.
	 */
	private void setTemplateCategoryId(DataObject dataObj) {
		if(dataObj != null && !dataObj.isEmpty()) {
			try {
				Row row = dataObj.getRow("FcLayoutTab");
				if(row != null) {
					Long layoutId = (Long)row.get("LAYOUT_ID");
					templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
				} 
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns errorMessage as set through setErrorMessage; it stays null until that is called.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
