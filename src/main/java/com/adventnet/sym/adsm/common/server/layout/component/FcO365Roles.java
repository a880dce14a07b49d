/*
 * Holds a list of role options (value, label, selected flag) for a multi-selection form field and
 * moves it between JSON, layout table rows, bulk tables, CSV cells, directory attribute values and
 * display text. The init methods fill the inherited fcOptionList, either from a JSON "FcOption"
 * array or from layout rows keyed by the field's layout id. addRow and updateRow write that list
 * back as rows. The CSV and directory paths resolve role ids or names through the role details
 * data object from O365Util. Every path shares fcOptionList, and replacing it through
 * setFcOptionList ignores null.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Multiple selection component holding Office 365 roles as FcOption values
 *
 */

public class FcO365Roles extends FcMultipleSelection{
	
	  /**
		 * Initializes the component from the layout field with an empty JSON object.
		 * @param fcLayoutField
		 */

		public void init(FcLayoutField fcLayoutField)
		{
			init(fcLayoutField,new JSONObject());
		}
		
		/**
		 * Fills the option list from the "FcOption" array of the given JSON object.
		 * @param fcComponentJsonObject
		 */
		public void init(JSONObject fcComponentJsonObject)
		{
			try
			{
				// A missing "FcOption" key throws here; the catch only prints the trace and leaves
				// the list unchanged.
				JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
				
				for(int i=0;i<fcOptionsJsonArr.length();i++)
				{
					JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
					// getString and getBoolean throw on a missing key, so one bad entry ends the
					// loop, but options added before it stay in the list.
					FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
					
					// An entry is skipped only when both value and label are empty, so value ""
					// with label "Admin" is still kept.
					if(!fcOption.getValue().equals("") || !fcOption.getLabel().equals("")){
						fcOptionList.add(fcOption);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		/**
		 * Initializes the component from the JSON object if it has content, otherwise from the
		 * layout table rows of the field in the data object.
		 * @param dataObject
		 * @param fcLayoutField
		 * @param fcComponentJsonObject
		 */
		public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject)
		{
			// The superclass init runs first; this method only appends to fcOptionList and never
			// clears it.
			super.init(fcLayoutField,fcComponentJsonObject);
			
			// Non-empty JSON wins, and the data object is read only when the JSON has no keys.
			if(fcComponentJsonObject.length() > 0)
			{
				init(fcComponentJsonObject);
			}
			else if(dataObject!=null)
			{
				// Selects only the rows of layoutDatatableName that belong to this field's layout
				// id.
				Criteria cri=new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),QueryConstants.EQUAL);
				try {
					Iterator it=dataObject.getRows(layoutDatatableName, cri);
					Row r;
					while(it.hasNext()){
						r= (Row) it.next();
						// Both VALUE and LABEL are resolved through the field's resource bundle,
						// and a null column becomes "" so the empty check below can skip the row.
						String value = (String) r.get("VALUE") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("VALUE")) : "";
						String label = (String) r.get("LABEL") != null ? fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("LABEL")) : "";
						if(value.equals("") && label.equals("")){
							continue;
							
						}
						// A null IS_SELECTED fails on unboxing; the catch then stops loading all
						// remaining rows.
						boolean isSelected = (Boolean)r.get("IS_SELECTED");
						FcOption optionObject = new FcOption(value,label,isSelected);
						fcOptionList.add(optionObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		
		/**
		 * Adds a layout table row for each option of the field.
		 */
		public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException
		{
			try 
			{
				for(int i=0;i<fcOptionList.size();i++)
				{
					// Unlike updateRow, the rows built here get no IS_SELECTED column.
					Row r=new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
					FcOption option = fcOptionList.get(i);
					r.set("VALUE",option.getValue());
					r.set("LABEL",option.getLabel());
					dataObj.addRow(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Replaces the stored options of the field; reports FIELD_UNAVAILABILITY when the field row is missing.
		 */
		public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
		{
			// The field row is found by FIELD_ID, and its LAYOUT_FIELD_ID then keys the option
			// rows.
			Criteria cri =  new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
			try {
				Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
				if(fieldsRow !=null)
				{
					Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
					
					// deleting all the values 
					cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"), fieldId, QueryConstants.EQUAL);
					// All stored options are deleted and the current list is re-added, so the
					// table mirrors the list exactly instead of being merged with it.
					Iterator it = dataObj.getRows(layoutDatatableName, cri);
					Row r;
					while(it.hasNext())
					{
						r = (Row)it.next();
						dataObj.deleteRow(r);
					}
					// add values once again to the table
					
					for(int i=0;i<fcOptionList.size();i++)
					{
						FcOption option = fcOptionList.get(i);
						r = new Row(layoutDatatableName);
						r.set("LAYOUT_FIELD_ID", fieldId);
						r.set("VALUE",option.getValue());
						r.set("LABEL", option.getLabel());
						r.set("IS_SELECTED", Boolean.valueOf(option.getIsSelected()));
						
						dataObj.addRow(r);
					}
				}
				else
				{
					// A missing field row is reported under the field id, with SEVERITY and
					// MESSAGE both set to FIELD_UNAVAILABILITY.
					JSONObject json = new JSONObject();
					json.put("SEVERITY", "FIELD_UNAVAILABILITY");
					json.put("MESSAGE", "FIELD_UNAVAILABILITY");
					errorHandler.put(fcLayoutField.getFieldId(), json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// false is returned on every path, success included.
			return false;
			
		}
		/**
		 * This method checks the list from table is changed or not
		 */
		
		public boolean isUserChangedValue(FcLayoutField toClientField)
		{
			boolean returnValue = false;
			
			// The other field's component must be a FcMultipleSelection, or the cast throws
			// ClassCastException.
			FcMultipleSelection toClientC = (FcMultipleSelection) toClientField.getIComponent();
			ArrayList<FcOption> toClientValue = toClientC.getFcOptionList();
			ArrayList<FcOption> fromClientValue = getFcOptionList();
			
			if(!isEquals(fromClientValue, toClientValue))
			{	returnValue = true;
			}
			
			return returnValue;
		}
		
		/**
		 * Method checks the equality of two list containing FcOption object
		 */
		
		public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2)
		{
			// Compares by value only, ignoring case, order, labels and the selected flag. The
			// sizes must match, and then each value of ar1 must occur somewhere in ar2. Duplicates
			// are not counted: ar1 [A, A] against ar2 [A, B] has equal sizes and A is found both
			// times, so the result is true.
			if(ar1.size() != ar2.size())
			{
				return false;
			}
			
			for(int i =0;i<ar1.size();i++)
			{
				boolean isAvailable = false;  // whether the i-th value of the first list is present in the second list
				
				FcOption dbValueObj = ar1.get(i);
				String dbValue = dbValueObj.getValue();
				for(int j =0;j<ar2.size();j++)
				{
					FcOption option = ar2.get(j);
					if(option.getValue().equalsIgnoreCase(dbValue))
					{
						isAvailable = true;
						break;
					}
				}
				if(!isAvailable)
					return false;
			}
			
			return true;
		}
		
		/**
		 * This method adds the option values into a list and sets it as the attribute value
		 */
		
		public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification)
		{
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			// Only the first attribute is used, and an empty attribute list throws
			// IndexOutOfBoundsException.
			FcAttributes fcAttribute = fcAttributesList.get(0);
			
			// On creation an empty list sets the value to null. On modification the empty list is
			// passed on, so a change can clear the attribute.
			if (!isModification && hasEmptyValue()) 
			{
				fcAttribute.setAttributeValue(null);

			}
			else 
			{
				ArrayList<String> tempList = new ArrayList<>();
				for (int i = 0; i < fcOptionList.size(); i++) 
				{
					FcOption option = fcOptionList.get(i);
					tempList.add(option.getValue());
				}
				fcAttribute.setAttributeValue(tempList);
			}
		}
		
		/**
		 * This method check list is empty or not
		 */
		public boolean hasEmptyValue()
		{
			if(fcOptionList.size() == 0)
				return true;
			
			return false;
		}
		
		public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId) throws DataAccessException
		{
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttr = fcAttributesList.get(0);
			
			// Custom fields are never written to the bulk table.
			if(!fcLayoutField.getIsCustomField())
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				
				if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals(""))
				{
					// deleting the previous values
					if(objectIndexType.intValue()==FcExecuteActionConstants.userDataId)
					{
						Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName,"OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
						cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
						dataObj.deleteRows(bulkLayoutTableName, cri);
					}
					
					if(!hasEmptyValue())
					{
						// adding the new values
						for (FcOption fcOption : getFcOptionList()) 
						{
							Row row = new Row(bulkLayoutTableName);
							row.set("OBJECT_INDEX_ID", objectIndexId);
							row.set("OBJECT_INDEX_TYPE", objectIndexType);
							row.set("LABEL", fcOption.getLabel());
							row.set("VALUE", fcOption.getValue());
							dataObj.addRow(row);
						}
					}
					else
					{
						// An empty selection is stored as one row with empty label and value.
						// fillFromBulkLayoutTable skips such a row as an option but still returns
						// true for it.
						Row row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						row.set("LABEL", "");
						row.set("VALUE", "");
						
						dataObj.addRow(row);
					}
				}
			}
		}
		
		public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop)
		{
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute =  fcAttributesList.get(0);
			
			// Display uses labels, while setAttributesToAD uses values.
			if(!hasEmptyValue())
			{
				ArrayList<String> tempList = new ArrayList<>();
				for(int i = 0;i<fcOptionList.size();i++)
				{
					FcOption option = fcOptionList.get(i);
					tempList.add(option.getLabel());
				}
				fcAttribute.setAttributeValue(tempList);
			}
			else
			{
				fcAttribute.setAttributeValue(null);
			}
		}
		
		/**
		 * This method fills the list from any bulk table of class FcOption
		 */
		
		public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,Long templateCategoryId,Properties prop) throws DataAccessException
		{
			
			boolean hasValue = false;
			
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttr = fcAttributesList.get(0);
			
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			
			// No criteria are applied here, so every row of the bulk table in dataObj becomes part
			// of the list.
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
			{
				Iterator it = dataObj.getRows(bulkLayoutTableName);
				// This local list shadows the field and replaces it through setFcOptionList below,
				// even when it stays empty.
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					
					if(r != null)
					{
						String value = (String)r.get("VALUE");
						String label = (String)r.get("LABEL");
						// Any non-null row counts, including the empty placeholder row written by
						// addRowForBulkMgmt.
						hasValue = true;
						
						if(value != null && !value.equals(""))
						{
							// Rows with a null or empty VALUE are dropped, and the two-argument
							// constructor sets no selection state.
							FcOption  fcOption = new FcOption(value,label);
							fcOptionList.add(fcOption);
						}
						
					}
				}
				setFcOptionList(fcOptionList);
				if(fcOptionList.size()>0)
					hasValue=true;
					
			}
			
			return hasValue;
		}
		
		/**
		 * This method fills the List of FcOption with the roles matching the multi values in CSV 
		 */
		
		public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,Vector headerVector, Vector valueVector, ArrayList filledheaders,Properties prop)throws Exception
		{
			boolean isFilled = false;
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute =  fcAttributesList.get(0);
			String ldapName = fcAttribute.getAttribLdapName();
			String headerLdapName;
			for(int i = 0; i <headerVector.size();i++)
			{
				headerLdapName = headerVector.get(i).toString();
				// Every header matching the attribute name ignoring case is handled, and a later
				// match replaces the list built by an earlier one.
				if(ldapName.equalsIgnoreCase(headerLdapName))
				{
					String value = valueVector.get(i).toString();
					// The lookup below uses trimmed copies, but the untrimmed array is what
					// getDOForO365RoleDetails receives.
					String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
					ArrayList<String> list = new ArrayList<>();
					
					for(String string:multiValuesArray)
					{
						list.add(string.trim());
					}
					
					ArrayList<FcOption> fcOptionList = new ArrayList<>();
					DataObject roleDO = O365Util.getDOForO365RoleDetails(multiValuesArray);
					
					for (int j = 0; j < list.size(); j++) {
						// With no role details, the list is set to empty while the header is still
						// recorded as filled.
						if(roleDO.isEmpty()){
							break;
						}
						// A CSV entry may be either an object id or a role name. A match yields
						// that row's OBJECT_ID and ROLE_NAME, so an entry given by name is stored
						// under its id. Entries with no matching row are dropped without error.
						Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "OBJECT_ID"), list.get(j), QueryConstants.EQUAL);
						c = c.or(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "ROLE_NAME"), list.get(j), QueryConstants.EQUAL));

						Row row = roleDO.getRow("ADSMWAADO365RoleDetails", c);
						if (row != null) {
							String objectID = (String) row.get("OBJECT_ID");
							String roleName = (String) row.get("ROLE_NAME");
							FcOption fcOption = new FcOption(objectID, roleName);
							fcOptionList.add(fcOption);
						}

					}
					setFcOptionList(fcOptionList);
					filledheaders.add(headerLdapName);
					isFilled = true;
				}
			}
			return isFilled;
		}
		
		/**
		 * Takes over the user's options when the user field is an O365 role list component.
		 */
		public void applyTemplate(FcLayoutField userDataField)
		{
			Long componentId = userDataField.getComponentId();
			// Only a user field whose component id is 164 is taken over, and the cast below
			// requires that component to be a FcO365Roles.
			if(componentId.intValue() == 164) {
				FcO365Roles userC = (FcO365Roles) userDataField.getIComponent();
				ArrayList<FcOption> userValue = userC.getFcOptionList();
				
				logg.log(Level.INFO, " User Value updated over the template value for Member Of Selection ");
				// The user's list object is adopted as is, so both components then share one list
				// instance.
				setFcOptionList(userValue);
			}
		}

		@Override
		public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
			// An empty list falls back to the default "no value specified" text.
			if (fcOptionList.size() == 0) {
				return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
			}
			String commaSeparatedValue = "";
			for (int i = 0; i < fcOptionList.size(); i++) {
				if (i != 0) {
					commaSeparatedValue += ", ";
				}

				FcOption fcOption = fcOptionList.get(i);
				// Labels are HTML-escaped and joined with ", ".
				commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
			}

			return commaSeparatedValue;
		}
		
		@Override
		public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,Properties valuesList, Properties prop,boolean showADValue) {
			try
			{
				ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
				FcAttributes fcAttribute =  fcAttributesList.get(0);
				String ldapName = fcAttribute.getAttribLdapName();
				// If the attribute has no values, the method returns and adds nothing to the
				// container.
				ArrayList valueList = (ArrayList) valuesList.get(ldapName);
				ArrayList<String> existingList = new ArrayList<String>();
				if(valueList == null)
				{
					return;
				}
				ArrayList<FcOption> adList = new ArrayList<FcOption>();
				String[] roleIds = new String[valueList.size()];
				for(int i =0;i<valueList.size();i++)
				{
					String groupDetails = (String) valueList.get(i);
					// Each entry is split at its first colon and the part before it is used as the
					// role id: "abc:x:y" gives "abc", and an entry without a colon is used whole.
					String[] val = groupDetails.split(":", 2);
					roleIds[i] = val[0];
				}
				DataObject roleDO = O365Util.getDOForO365RoleDetails(roleIds);
				for(int i = 0; i <roleIds.length; i++)
				{
					if(roleDO.isEmpty()){
						break;
					}
					Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "OBJECT_ID"), roleIds[i], QueryConstants.EQUAL);

					// Only ids found in the role details are kept, and existingList records them
					// for the merge below.
					Row row = roleDO.getRow("ADSMWAADO365RoleDetails", c);
					if (row != null) {
						String roleName = (String) row.get("ROLE_NAME");
						existingList.add(roleIds[i]);
						FcOption fcOption = new FcOption(roleIds[i], roleName);
						adList.add(fcOption);
					}
					
				}
					// A clone holding only the directory options goes into the container under the
					// field id. This component's own list changes only when showADValue is set.
					FcLayoutField adField = fcLayoutField.clone();
					((FcO365Roles)adField.getIComponent()).setFcOptionList(adList);
					adDataContainer.put(adField.getFieldId(), adField);
					if(showADValue)
					{
						ArrayList<FcOption> AdAndTemplateValuesList = new ArrayList<FcOption>();
						for(FcOption fcOption : adList)
						{
							FcOption newOption = new FcOption(fcOption.getValue(), fcOption.getLabel(), fcOption.getIsSelected());
							AdAndTemplateValuesList.add(newOption);
						}
						// Directory options come first as copies, then template options whose
						// value is not among the directory ids (a case-sensitive check). For
						// example, directory [r1] and template [r1, r2] give [r1, r2], with r1's
						// label taken from the directory.
						for(FcOption tmpOption : fcOptionList	)
						{
							if(!existingList.contains(tmpOption.getValue()))
							{
								AdAndTemplateValuesList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel(), tmpOption.getIsSelected()));
							}
						}
						setFcOptionList(AdAndTemplateValuesList);
					}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId){
			// Returns false for every input.
			return false;
		}

		@Override
		public void setFcOptionList(ArrayList<FcOption> userValue) {
			// A null argument keeps the current list; any other list is adopted by reference, not
			// copied.
			if(userValue != null)
				fcOptionList = userValue;
		}
		
		@Override
		public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
			String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
			
			if (canAddHelpTxt) {
				// When help text is allowed, the empty-in-O365 note is appended after ". ".
				returnValue += ". "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
			}
			
			return returnValue;
		}
}
