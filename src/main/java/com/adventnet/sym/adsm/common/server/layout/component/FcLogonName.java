/*
 * Models a logon-name field as a naming-format prefix plus a UPN suffix, which lives in a separate
 * FcOrgAttribute backed by "FcOrgAttributeVals". Values arrive from JSON, CSV cells, bulk layout
 * tables, AD attribute lists and management rules. The CSV, bulk-table and AD paths split a
 * "prefix@suffix" string at its last "@": the prefix becomes the formatted value, the suffix
 * becomes the suffix component's typed value, and the matching option is marked selected.
 * setAttributesToAD and setValueForBulkDisplay join the two parts back with "@" into the field's
 * first attribute, and setAttributesToAD writes the bare prefix to the second attribute when there
 * is one. The flags isUserChangedUpnSuffix and defaultValueUserInput are set while comparing or
 * filling, and are read later by applyTemplate, mergeUserData and hasEmptyValue.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The formatted value, format id, format value and display name, defaultValueUserInput,
 * layoutDatatableName and the format id maps used below are not declared here; they come through
 * FcNamingFormat.
 */
public class FcLogonName extends FcNamingFormat {
	/**
	 * Written to JSON by serializeToJSONObject and returned by getDomainName; no method in this
	 * class assigns it, so it keeps its initial value.
	 */
	private String domainName = ""; //NO I18N
	
	/**
	 * Holds the suffix's typed value and its list of domain options; initFcUpnSuffix creates it on
	 * first need with column UPN_SUFFIX.
	 */
	FcOrgAttribute fcUpnSuffix; 
	/**
	 * Copied from the layout field by the four-argument DataObject init.
	 */
	Long layoutFieldId ;
	/**
	 * True when the suffix came from user input. Examples are an "@" in a CSV or bulk value, or a
	 * typed suffix that differs from the one sent to the client. It starts true, and JSON lacking
	 * the key also yields true. mergeUserData clears the typed suffix only when this flag is false
	 * on both the current and the previous data.
	 */
	boolean isUserChangedUpnSuffix = true;

	public FcLogonName() {
	}
	
	public void init(FcLayoutField fcLayoutField) {
		// Delegates with an empty JSON object.
		init(fcLayoutField, new JSONObject());
	}
	
	public void init (FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		try {
			Thread.dumpStack();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init (DataObject dataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		// Forwards with a null domain name.
		init(dataObject,  fcLayoutField, fcComponentJsonObject, null);
	}
	
	/**
	 * Records the layout field id and lets the parent load the format. The suffix options are
	 * loaded from "FcOrgAttributeVals" only when the JSON is empty and a DataObject is given. A
	 * non-empty JSON leaves fcUpnSuffix untouched here, because init(JSONObject) is the path that
	 * rebuilds it from JSON. Exceptions raised while loading the suffix are printed and swallowed.
	 */
	public void init (DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject,String domainName) {
		layoutFieldId = fcLayoutField.getLayoutFieldId();
		super.init(dataObject, fcLayoutField, fcComponentJsonObject);
		if(fcComponentJsonObject.length() <= 0) {
			if(dataObject !=null) {
				try {
					initFcUpnSuffix();
					fcUpnSuffix.init(dataObject, fcLayoutField, fcComponentJsonObject, "FcOrgAttributeVals", domainName);    //NO I18N
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				try {
					Thread.dumpStack();  
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Calling this again keeps the existing component together with its typed value and options;
	 * only the first call creates one.
	 */
	public void initFcUpnSuffix() {
		if(fcUpnSuffix ==null) {
			fcUpnSuffix =new FcOrgAttribute();
			fcUpnSuffix.setColumnName("UPN_SUFFIX");
		}
	}

	/**
	 * Reverses serializeToJSONObject: parent fields first, then the nested "fcUpnSuffix" object,
	 * then the two flags. org.json's get throws when "fcUpnSuffix" is absent. The catch below
	 * absorbs that, and the two flags then keep their previous values.
	 */
	public void init(JSONObject fcComponentJsonObject) {
		try {
			super.init(fcComponentJsonObject);

			initFcUpnSuffix();
			fcUpnSuffix.init((JSONObject)fcComponentJsonObject.get("fcUpnSuffix"));// NO I18N
			isUserChangedUpnSuffix= fcComponentJsonObject.has("isUserChangedUpnSuffix")? (Boolean) fcComponentJsonObject.get("isUserChangedUpnSuffix") :true;// NO I18N
			if(fcComponentJsonObject.has("defaultValueUserInput")){//NO I18N
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");//NO I18N
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException {
		addRow(fcFieldRow,dataObj,(String) null);
	}

	/**
	 * Adds one row to the parent's layout table, linking the field's LAYOUT_FIELD_ID to the
	 * current format id. It then lets the suffix add its own rows under "FcOrgAttributeVals" in
	 * the same DataObject.
	 */
	public void addRow(Row fcFieldRow,DataObject dataObj,String domainName) throws DataAccessException {
		Row row = new Row(layoutDatatableName);
		row.set("LAYOUT_FIELD_ID",  fcFieldRow.get("LAYOUT_FIELD_ID")); //NO I18N
		row.set("FORMAT_ID", getFormatId());//NO I18N
		dataObj.addRow(row);
		initFcUpnSuffix();
		fcUpnSuffix.addRow(fcFieldRow,dataObj,"FcOrgAttributeVals", domainName);    //NO I18N
	}

	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException {
		return updateRow(fcLayoutField,dataObj,errorHandler, rb, null);
	}

	/**
	 * Finds the FcLayoutFields row by field id, then the layout-table row through that row's
	 * LAYOUT_FIELD_ID, and rewrites its FORMAT_ID. If the field row is missing, a
	 * FIELD_UNAVAILABILITY entry keyed by field id goes into errorHandler. The suffix update runs
	 * in both cases and is ANDed into the result, so true needs both the format row and the suffix
	 * to update. On an exception the value reached so far is returned.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb,String domainName) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);		// NO I18N
		boolean isUpdated = false;
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);

			if(fieldsRow !=null) {
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);		// NO I18N
				Row row = dataObj.getRow(layoutDatatableName, cri);
				if(row != null) {
					row.set("FORMAT_ID", getFormatId());//NO I18N
					dataObj.updateRow(row);
					isUpdated = true; 
				}

			}else { 
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");    //NO I18N
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");    //NO I18N
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
			boolean isOrgUpdated = fcUpnSuffix.updateRow(fcLayoutField, dataObj, errorHandler, rb, "FcOrgAttributeVals", domainName);    //NO I18N
			isUpdated &= isOrgUpdated;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isUpdated;
	}

	/**
	 * Copies values from userDataField's component onto this one, but only when that field's
	 * component id is 24, which the code then casts to FcLogonName. The format id is copied only
	 * when the bulk-modification flag is 2. The suffix is copied only when the source typed a
	 * non-empty suffix and flagged it as user-changed; otherwise this component's own suffix
	 * stays.
	 */
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();

		if(componentId.intValue()==24) {

			FcLogonName fcLogonName = (FcLogonName)userDataField.getIComponent();
			this.setFormattedValue(fcLogonName.getFormattedValue());

			if(userDataField.getIsEnabledForBulkModification() == 2) {
				this.setFormatId(fcLogonName.getFormatId());
			}

			initFcUpnSuffix();
			String userTypedValue = fcLogonName.getFcUpnSuffix().getUserTypedValue();

			if(userTypedValue!=null && !userTypedValue.equals("") &&  fcLogonName.getIsUserChangedUpnSuffix()) {
				fcUpnSuffix.setUserTypedValue(userTypedValue);
			}
		}
	}


	/**
	 * Treats this component as the value from the client and toClientField's component as the one
	 * sent out. Formatted values are compared exactly and suffixes ignoring case; either
	 * difference makes the result true. Example: sent "user1"/"abc.local" and returned
	 * "user1"/"ABC.LOCAL" gives false and clears isUserChangedUpnSuffix.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField){
		boolean returnValue =false;
		FcLogonName toClientC= (FcLogonName)toClientField.getIComponent();
		String toClientValue = toClientC.getFormattedValue();
		String fromClientValue = this.getFormattedValue();
		if( !fromClientValue.equals(toClientValue)) {
			returnValue= true;
		}
		FcOrgAttribute toClientCOrg = toClientC.getFcUpnSuffix();
		String toClientUserTypedVal = toClientCOrg.getUserTypedValue();
		initFcUpnSuffix();
		String fromClientUserTypedVal = fcUpnSuffix.getUserTypedValue();
		if(!toClientUserTypedVal.equalsIgnoreCase(fromClientUserTypedVal)) {
			isUserChangedUpnSuffix = true;
			returnValue = true;
		}else {
			isUserChangedUpnSuffix = false;
		}

		// A value the client emptied sets defaultValueUserInput, so hasEmptyValue reports false
		// and the empty value is not dropped as unset. Nothing in this method resets the flag.
		if(!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")) {//NO I18N
			defaultValueUserInput = true;
		}
		
		return returnValue;
	}

	/**
	 * Adds domainName, both flags and the nested suffix JSON to the parent's JSON;
	 * init(JSONObject) reads back all of these except domainName.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject fcLogonNameJsonObject = new JSONObject();
		try {
			// Replaces the empty object created above. If a later put throws, the partly filled
			// parent object is still returned.
			fcLogonNameJsonObject = super.serializeToJSONObject();
			fcLogonNameJsonObject.put("domainName", domainName);//NO I18N
			fcLogonNameJsonObject.put("isUserChangedUpnSuffix", isUserChangedUpnSuffix);//NO I18N
			fcLogonNameJsonObject.put("defaultValueUserInput",defaultValueUserInput); //NO I18N
			initFcUpnSuffix();

			fcLogonNameJsonObject.put("fcUpnSuffix", fcUpnSuffix.serializeToJSONObject()); // NO I18N

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcLogonNameJsonObject;
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) {
		setAttributesToAD(fcLayoutField,  isModification, null);
	}

	/**
	 * Fills the field's attributes: index 0 carries the full UPN, and index 1, when present,
	 * carries the bare prefix. The first matching branch wins. Creating with an empty value gives
	 * null. A bulk flag of 1 gives null on both. A non-blank prefix gives the composed values. A
	 * modification with a blank prefix gives either a Properties or empty strings. Field 2078 with
	 * a blank value gives "" on index 0 only. configProps may then withhold attributes from the AD
	 * update.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// Example: on creation, formatted value "" with defaultValueUserInput false leaves index 0
		// null.
		if (!isModification && hasEmptyValue()) { 
			fcAttribute.setAttributeValue(null);
		} else if(fcLayoutField.getIsEnabledForBulkModification() == 1) {
			fcAttribute.setAttributeValue(null);
			if(fcAttributesList.size()>1) {
				FcAttributes fcUPNAttribute = fcAttributesList.get(1);
				fcUPNAttribute.setAttributeValue(null);
			}
		} else if(getFormattedValue().trim().length() > 0) {
			String upnAttibVal = getFormattedValue();
			initFcUpnSuffix();
			if(fcUpnSuffix.getUserTypedValue().length() >0) {
				upnAttibVal += "@"+fcUpnSuffix.getUserTypedValue(); //NO I18N
			}
			fcAttribute.setAttributeValue(upnAttibVal);
			if(fcAttributesList.size()>1) {
				FcAttributes fcUPNAttribute = fcAttributesList.get(1);
				fcUPNAttribute.setAttributeValue(getFormattedValue());
			}
		} else if(isModification && getFormattedValue().trim().length() == 0){
			// Under bulk flag 2 the format id and the suffix are passed as a Properties instead of
			// a string. Otherwise empty strings mark both attributes for clearing.
			if(fcLayoutField.getIsEnabledForBulkModification() == 2) {
				Properties valueProps = new Properties();
				valueProps.put("prefixFormatId", Long.toString(getFormatId()));//NO I18N
				valueProps.put("suffixDomain", fcUpnSuffix.getUserTypedValue());//NO I18N
				fcAttribute.setAttributeValue(valueProps);
			}else {
				fcAttribute.setAttributeValue("");
				if(fcAttributesList.size()>1) {
					FcAttributes fcUPNAttribute = fcAttributesList.get(1);
					fcUPNAttribute.setAttributeValue("");
				}
			}
		}else if(fcLayoutField.getFieldId().equals(2078L) && getFormattedValue().trim().length() == 0 ) {
			fcAttribute.setAttributeValue(""); 
		}
		
		// configProps must carry the lists csvLdapNames and selectedLdapNames and a Boolean
		// overrideTemplateConfig. An attribute supplied by the CSV but not selected is withheld. A
		// selected attribute with an empty value is withheld unless clear-if-empty applies. When
		// the override is true, configProps' clearIfEmpty replaces the field's own setting.
		if ( configProps != null ) {
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");// NO I18N
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");// NO I18N
			if ( csvLdapNames.contains(ldapName) ) {
				if (!selectedLdapNames.contains(ldapName)) {
					dontUpdateAttributeInAD(fcAttribute);
				} else {
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig) {
						clearIfEmpty = (Boolean)configProps.get("clearIfEmpty");
					}
					if ( getFormattedValue() != null && getFormattedValue().equals("") && !clearIfEmpty ) {
						dontUpdateAttributeInAD(fcAttribute);
						if ( fcAttributesList.size() > 1 ) {
							FcAttributes fcUPNAttribute = fcAttributesList.get(1);
							dontUpdateAttributeInAD(fcUPNAttribute);
						}
					}
				}
			}
			// The second attribute is checked by its own LDAP name. If the CSV supplied it but it
			// was not selected, both attributes are withheld together.
			if ( fcAttributesList.size() > 1 ) {
				FcAttributes fcUPNAttribute = fcAttributesList.get(1);
				String ldapName1 = fcUPNAttribute.getAttribLdapName();
				if ( csvLdapNames.contains(ldapName1) && !selectedLdapNames.contains(ldapName1) ) {
					dontUpdateAttributeInAD(fcUPNAttribute);
					dontUpdateAttributeInAD(fcAttribute);
				}
			}
		}
	}

	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userDataField,Properties prop,FcFormDataContainer resultDataContainer) {
		// userDataField is not consulted; only the three-argument overload runs.
		setValueForBulkDisplay(fcLayoutField,prop,resultDataContainer);
	}

	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop,FcFormDataContainer resultDataContainer) {
		// Fields 2078 and 4127 show a value only when a companion checkbox in resultDataContainer
		// is checked: 2077 for 2078, and 4110 otherwise. If the companion is missing or unchecked,
		// only index 0 is set to null.
		if(!fcLayoutField.getFieldId().equals(2078L) && !fcLayoutField.getFieldId().equals(4127L))
		{
			setValueForBulkDisplay(fcLayoutField,prop);
		}else{
			FcLayoutField enableRemoteMbxField = fcLayoutField.getFieldId().equals(Long.valueOf(2078L))  ?
					resultDataContainer.get(Long.valueOf(2077L)) : resultDataContainer.get(Long.valueOf(4110L));	
			boolean isValueFilled = false;
			if(enableRemoteMbxField !=null) {
				FcSingleCheckBox enableRemoteMbxComponent = (FcSingleCheckBox) enableRemoteMbxField.getIComponent();
				if(enableRemoteMbxComponent.isChecked())
				{
					setValueForBulkDisplay(fcLayoutField,prop);
					isValueFilled = true;
				}
			}
			if(!isValueFilled) {
				ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
				FcAttributes fcAttribute = fcAttributesList.get(0);
				fcAttribute.setAttributeValue(null);
			}
		}

	}

	/**
	 * A non-empty value is shown as "prefix@suffix" even when the suffix is empty, for example
	 * "user1@". An empty value is shown as "" when its LDAP name is a CSV column and the field is
	 * visible and editable. Otherwise both attributes become null.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop)	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		initFcUpnSuffix();
		boolean showInUI = false ;
		if(prop.get("csvLdapNames") != null)
		{
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly() )
			{
				showInUI = true ;
			}
		}
		if(!hasEmptyValue()) {
			fcAttribute.setAttributeValue(getFormattedValue()+"@"+fcUpnSuffix.getUserTypedValue()); //NO I18N
		}else if(showInUI){
			fcAttribute.setAttributeValue(""); // key As cannot be null
		}else {
			fcAttribute.setAttributeValue(null);
			if(fcAttributesList.size()>1) {
				FcAttributes fcUPNAttribute = fcAttributesList.get(1);
				fcUPNAttribute.setAttributeValue(null);
			}
		}
	}

	/**
	 * Scans the headers, ignoring case, for the first attribute's LDAP name. Each match is added
	 * to filledheaders. A non-blank cell is split at its last "@": the part after it becomes the
	 * typed suffix, only the option equal to it is selected, and the part before it becomes the
	 * prefix. A cell without "@" becomes the whole prefix, leaves the suffix as it was and clears
	 * isUserChangedUpnSuffix. Blank cells count as filled only when modifying.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,ArrayList filledheaders, Properties prop)
			throws Exception {		
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// A missing "isModification" entry means creation.
		boolean isModification = prop.get("isModification") != null ? (Boolean) prop.get("isModification") : false; //NO I18N

		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			String val = valueVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {

				if(val != null && !val.trim().equals("")) {

					int dnsNameIndex = val.lastIndexOf("@"); //NO I18N
					if(dnsNameIndex != -1) {
						isUserChangedUpnSuffix = true;
						initFcUpnSuffix();
						fcUpnSuffix.setUserTypedValue(val.substring(dnsNameIndex+1));
						val = val.substring(0, dnsNameIndex);
						for(FcOption fcOption : fcUpnSuffix.getFcOptionList()) {
							if(fcOption.getValue().trim().equalsIgnoreCase(fcUpnSuffix.userTypedValue.trim())) {
								fcOption.setIsSelected(true);
							}else {
								fcOption.setIsSelected(false);
							}
						}
					}else {
						isUserChangedUpnSuffix = false;
					}
					setFormattedValue(val); 
					isFilled = true;
				}else if(isModification) {
					isFilled = true;
				}
				filledheaders.add(headerLdapName);
			}
		}
		return isFilled;

	}

	/**
	 * Writes the first attribute's current value, not the formatted value, into the bulk-table row
	 * keyed by object index id and type, creating that row if it is missing. Nothing is written
	 * for custom fields, for empty values, or when no bulk table name is set.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if(!fcLayoutField.getIsCustomField() && !hasEmptyValue()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
				if(row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);//NO I18N
					row.set("OBJECT_INDEX_TYPE", objectIndexType);//NO I18N
					dataObj.addRow(row);
				}			
				row.set(fcAttr.getAttribColumnName(), fcAttr.getAttribValue());//NO I18N
				dataObj.updateRow(row);
			}
		}
	}

	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj, Long templateCategoryId,Properties prop) throws DataAccessException{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null) {
					if(row.get(fcAttr.getAttribColumnName()) != null) {
						hasValue = true;
					}else if(prop.get("csvLdapNames") != null)//NO I18N
					{
						ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");//NO I18N
						if(csvLdapNames.contains(fcAttr.getAttribLdapName()))
						{
							hasValue = true;
						}
					}
					String value = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName());//NO I18N
					setFormattedValue(value);
					int dnsNameIndex = value.lastIndexOf("@");//NO I18N
					if(dnsNameIndex != -1) {
						isUserChangedUpnSuffix = true;
						String upnPrefix = value.substring(0, dnsNameIndex);
						String upnSuffix = value.substring(dnsNameIndex+1);
						setFormattedValue(upnPrefix);
						boolean isValueAvailable = false;
						initFcUpnSuffix();
						for(FcOption fcOption : fcUpnSuffix.getFcOptionList()) {
							if(fcOption.getValue().trim().equalsIgnoreCase(upnSuffix.trim())) {
								isValueAvailable  = true;
								fcUpnSuffix.setUserTypedValue(upnSuffix);
								fcOption.setIsSelected(true);
							}else {
								fcOption.setIsSelected(false);
							}
						}
						// The suffix is kept even when no option matches, so a domain outside the
						// option list survives as typed text.
						if(!isValueAvailable) {
							fcUpnSuffix.setUserTypedValue(upnSuffix);
						}
					}else {
						isUserChangedUpnSuffix = false;
					}
				}
			}
		}
		return hasValue;
	}

	/**
	 * Only an exactly empty formatted value without an explicit user clear counts as empty; null
	 * and whitespace-only values count as filled.
	 */
	public boolean hasEmptyValue(){
		if(getFormattedValue() !=null && getFormattedValue().equals("") && !defaultValueUserInput){//NO I18N
			return true;
		}
		return false;
	}

	/**
	 * Builds {"value": prefix, "domainName": suffix}. When the typed suffix is "", it falls back
	 * to the first selected option's value, and to "" when no option is selected. fcUpnSuffix must
	 * already exist here.
	 */
	public Object getValueForValidation(){
		JSONObject valueObj = new JSONObject();
		try{
			valueObj.put("value",getFormattedValue());//NO I18N
			valueObj.put("domainName", "");//NO I18N
			if (!"".equals(fcUpnSuffix.getUserTypedValue()))
			{
				valueObj.put("domainName", fcUpnSuffix.getUserTypedValue());//NO I18N
			}
			else if(fcUpnSuffix.fcOptionList != null )
			{
				for(int i = 0; i<fcUpnSuffix.fcOptionList.size() ; i++)
				{
					FcOption fcOption = fcUpnSuffix.fcOptionList.get(i);

					if(fcOption.getIsSelected())
					{
						valueObj.put("domainName", fcOption.getValue());//NO I18N
						break;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return valueObj;
	}

	/**
	 * Takes the first AD value for the attribute's LDAP name and splits it at the last "@". A
	 * cloned field carrying the AD prefix and suffix is stored in adDataContainer under the field
	 * id. With showADValue, this component takes the AD prefix only when its own prefix is empty.
	 * It takes the AD suffix when its own suffix is null, empty, or equal to the DNS name of
	 * prop's domain. Without an AD value nothing changes.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop,boolean showADValue) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0); // FcLogonName values as List of one

		String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		String templateValue =this.getFormattedValue();
		String templateUpnSuffixValue =fcUpnSuffix.getUserTypedValue();

		if (valueList != null) {

			String adValue = (String) valueList.get(0);
			int dnsNameIndex = adValue.lastIndexOf("@"); //NO I18N
			String upnPrefix = "";
			String upnSuffix = "";
			// Without an "@", the whole AD value is the prefix and the suffix is "".
			if(dnsNameIndex > -1) {
				upnPrefix = adValue.substring(0, dnsNameIndex);
				upnSuffix = adValue.substring(dnsNameIndex+1);
			}else{
				upnPrefix = adValue;
			}
			
			FcLayoutField adField = fcLayoutField.clone();
			(((FcLogonName)adField.getIComponent())).setFormattedValue(upnPrefix);
			FcLogonName upn = (FcLogonName)adField.getIComponent();
			boolean isValueAvailable = false;
			for(FcOption fcOption : upn.getFcUpnSuffix().getFcOptionList()) {
				if(fcOption.getValue().trim().equalsIgnoreCase(upnSuffix.trim())) {
					isValueAvailable  = true;
					upn.getFcUpnSuffix().setUserTypedValue(upnSuffix);
					fcOption.setIsSelected(true);
				}else {
					fcOption.setIsSelected(false);
				}
			}
			if(!isValueAvailable) {
				upn.getFcUpnSuffix().setUserTypedValue(upnSuffix);
			}
			adDataContainer.put(adField.getFieldId(), adField);
			String defaultDomainDNSName = FcLayoutUtil.getDomainDNSName((String)prop.get("domainName"));//NO I18N
			if(showADValue && (templateValue != null && !templateValue.equals("") ))
			{
				//do nothing 
			}else if (showADValue) {
				this.setFormattedValue(upnPrefix);
			}
			if (showADValue && (templateUpnSuffixValue == null || templateUpnSuffixValue.equals("") || templateUpnSuffixValue.equals(defaultDomainDNSName))) {
				fcUpnSuffix.setUserTypedValue(upnSuffix);
			}
		}
	}

	public String getRuleFieldListDisplayValueForRuleCondition(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		// The formatted value is looked up in the resource bundle and then HTML-escaped; no suffix
		// is appended here.
		return EscapeUtil.escSplCharsAsHTML(rb.getString(getFormattedValue()));	
	}

	public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField, AdventNetResourceBundle rb,boolean canAddHelpTxt){
		return getRuleFieldListDisplayValue(rb, canAddHelpTxt);	
	}

	/**
	 * Format id -4 is shown as the localized format name in braces. Otherwise, a blank prefix
	 * together with a blank suffix returns the "no value" text, and an empty prefix falls back to
	 * the format display name. The chosen text goes through rb.getString again, and "@" plus the
	 * suffix is appended before escaping.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		String displayValue = getFormattedValue();
		if(getFormatId().intValue() == -4 ) {
			displayValue = "{"+rb.getString(getFormatDisplayName())+"}";
		}else {
			if(getFormattedValue().trim().length() ==0 && fcUpnSuffix.getUserTypedValue().trim().length() ==0) {
				return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt) ;
			}else if (displayValue.equals("") && getFormatDisplayName() != null && !getFormatDisplayName().isEmpty()) { //NO I18N
				displayValue = getFormatDisplayName();
			}
		}
		return EscapeUtil.escSplCharsAsHTML(rb.getString(displayValue)+"@"+fcUpnSuffix.getUserTypedValue());
	}

	/**
	 * The help text, when allowed, follows the base text after three spaces.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt){
			returnValue +="   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}

	/**
	 * Only a single-valued first element of "fieldValues" is used. Its value is parsed as a format
	 * id. -4 selects the template-format placeholder. A known id takes its format value and
	 * display name, which is wrapped in braces unless the id is -1; id -1 instead empties the
	 * formatted value. The input's name becomes the suffix, and the option equal to it is
	 * selected.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj){
		try{
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0); //fieldValues array of size = 1 for naming format field
				AdmpInput admpInput = new  AdmpInput(admpInputJsonObj);
				String format =""; //i18n not required
				String formatDisplayName = ""; //i18n not required
				if(!admpInput.getIsMultiple()){
					String formatIdStr = admpInput.getValue();
					Long formatId = null;
					try{
						formatId = Long.parseLong(formatIdStr);
						if(formatId.intValue() == -4 ){
							format = "%templateFormat%";
							formatDisplayName ="admp.mgmt.user_mgmt.cre_template.text.same_as_template_format";
						}else{
							if(formatIdVsValue != null && formatIdVsValue.get(formatId)!= null){
								format = formatIdVsValue.get(formatId).toString();
								if(formatIdVsName != null && formatIdVsName.get(formatId)!= null){
									formatDisplayName = formatIdVsName.get(formatId).toString();
								}
								if(formatId.longValue() != -1){
									formatDisplayName = "{"+formatDisplayName+"}";
								}else{
									this.setFormattedValue("");
								}
							}else{
								// An unknown id joins the parse-failure path. Example: "abc" gives
								// format id -1 and formatted value "abc".
								throw new NumberFormatException();
							}
						}
						this.setFormatId(formatId);
						this.setFormatValue(format);
						this.setFormatDisplayName(formatDisplayName);
					}catch(NumberFormatException e){
						this.setFormatId(-1L);
						this.setFormattedValue(formatIdStr);
					}
					initFcUpnSuffix();
					String ruleValue = admpInput.getName();
					boolean isValueAvailable = false;
					ArrayList<FcOption> fcOptionList = fcUpnSuffix.getFcOptionList();
					for(FcOption fcOption : fcOptionList) {
						if(fcOption.getValue().trim().equalsIgnoreCase(ruleValue.trim())) {
							isValueAvailable  = true;
							fcUpnSuffix.setUserTypedValue(ruleValue);
							fcOption.setIsSelected(true);
						}else {
							fcOption.setIsSelected(false);
						}
					}
					if(!isValueAvailable) {
						fcUpnSuffix.setUserTypedValue(ruleValue);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setDomainName(String domainName) {
	}

	public String getDomainName() {
		return domainName;
	}

	public FcOrgAttribute getFcUpnSuffix() {
		return fcUpnSuffix;
	}

	public Long getLayoutFieldId() {
		return layoutFieldId;
	}
	
	public  boolean getIsUserChangedUpnSuffix() {
		return isUserChangedUpnSuffix;
	}
	
	/**
	 * Works on fcLayoutField's component, not on this one. It empties that component's typed
	 * suffix when neither it nor the previous user data marked the suffix as user-changed, so a
	 * suffix the user never chose is not carried over.
	 */
	public void mergeUserData(FcLayoutField fcLayoutField,FcLayoutField previousUserDataField) {
		FcLogonName fcLogonName = (FcLogonName) fcLayoutField.getIComponent();
		boolean isPrevUpnSuffixChanged = false;
		if(previousUserDataField!=null) { 	
			FcLogonName prevLogonName = (FcLogonName) previousUserDataField.getIComponent();
			isPrevUpnSuffixChanged = prevLogonName.getIsUserChangedUpnSuffix();
		}
		
		if (!fcLogonName.getIsUserChangedUpnSuffix() && !isPrevUpnSuffixChanged) { //empty the typed value
			fcLogonName = (FcLogonName) fcLayoutField.getIComponent();
			fcLogonName.initFcUpnSuffix();
			fcLogonName.getFcUpnSuffix().setUserTypedValue("");
		} 
	}
	
	/**
	 * For fields whose IAM app id is 3, removes each suffix option that "WaadSelectedDomainsHash"
	 * maps to false; options missing from the map stay.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		try {
			ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
			String adDomainName = (String) authorizationDetails.get("domainName");//NO I18N
			if(fcLayoutField.getIamAppId().intValue() == 3)//NO I18N
			{
				Hashtable iamAppAccountDetails = authObject.getAuthorizedIamAppAccountDetails(adDomainName, 3);
				if(iamAppAccountDetails != null)
				{
					Hashtable waadSelectedDomainsHash = (Hashtable)iamAppAccountDetails.get("WaadSelectedDomainsHash");//NO I18N
					ArrayList<FcOption> fcOptionList = fcUpnSuffix.getFcOptionList();
					for(int i =0; i < fcOptionList.size() ; i++)
					{
						FcOption fcOption = fcOptionList.get(i);
						if(waadSelectedDomainsHash.containsKey(fcOption.getValue().trim()) && !(Boolean)waadSelectedDomainsHash.get(fcOption.getValue().trim()))
						{
							fcOptionList.remove(i);
							// Stepping back after a removal re-examines the option that shifted
							// into this slot, so it is not skipped.
							i--;
						}
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try{
			if(!valueObj.has("fieldValues")) { // NO i18N
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues"); // NO i18N
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0); //fieldValues array of size = 1 for naming format field
			AdmpInput admpInput = new  AdmpInput(admpInputJsonObj);
			if(admpInput.getIsMultiple()) {
				return false;
			}

			String dbValue = admpInput.getValue();

			String userData =getFormattedValue()+"@"+fcUpnSuffix.getUserTypedValue();
			// A failed "is" match falls through to the later checks and ends at false.
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS && userData.equalsIgnoreCase(dbValue)) {// value is ( =)
				return true;
			}
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) { //value contains ( like %%)
				if(userData.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			if(matchCriteriaId == 6) { //value starts with ( like 'value%')
				if(userData.toLowerCase().startsWith(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
			if(matchCriteriaId == 4) { //value will be empty
				if(hasEmptyValue()) {
					return true;
				}
				return false;
			}
			if(matchCriteriaId == 5) { //value will be not empty
				if(!hasEmptyValue()) {
					return true;
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception
	{
		JSONObject fieldValuesObj = new JSONObject();
		Boolean isRulingField = fieldDetailJsonObj.getBoolean("isRulingField"); //No I18N
		Long fieldId = fieldDetailJsonObj.getLong("fieldId"); //No I18N
		int lineNo = (Integer) supportedProps.get("lineNo"); //No I18N
		Hashtable<String, Long> formatValueVsId = (Hashtable<String, Long>) supportedProps.get("formatValueVsId"); //No I18N
		AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");

		ArrayList<Long> namingFormatFields = new ArrayList<Long>(Arrays.asList(2004L, 2504L, 2012L, 2512L));

		if(isRulingField || !namingFormatFields.contains(fieldId))
		{
			String mail = inputValue;
			fieldValuesObj.put("value", mail); //No I18N
			fieldValuesObj.put("isMultiple", "false"); //No I18N
			fieldValuesObj.put("name", ""); //No I18N
			fieldValuesObj.put("multipleInput", new JSONArray()); //No I18N
		}
		else
		{
			String mail = inputValue;
			String[] array = mail.split("@"); //NO I18N
			String val =array[0].trim();
			// A one-character prefix is not stripped and goes to the lookup as it is.
			if(val.length()>1) {
				val = val.substring(1, val.length()-1);
			}
			if(val.trim().equalsIgnoreCase("")) {
				fieldValuesObj.put("value", -1); //No I18N
			}else if(val.trim().equalsIgnoreCase("%templateFormat%")) {
				fieldValuesObj.put("value", -4); //No I18N
			}
			else if(formatValueVsId.containsKey(val.toLowerCase())) {
				fieldValuesObj.put("value", formatValueVsId.get(val.toLowerCase())); //No I18N
			}else {
				throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.notSupportedFormat"),lineNo));
			}
			if(array.length > 1) {
				fieldValuesObj.put("name",array[1]); //No I18N
			}else {
				throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.domainerror"),lineNo));
			}

			fieldValuesObj.put("isMultiple", "false"); //No I18N
			fieldValuesObj.put("multipleInput", new JSONArray()); //No I18N
		}
		return fieldValuesObj;
	}

	public static java.util.Properties getValueForExport(JSONArray fieldValues, Properties supportedProps)
	{
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		Hashtable<Long , String> formatIdVsValue = (Hashtable<Long, String> ) supportedProps.get("formatIdVsValue"); // NO I18N
		Boolean isCondition = (Boolean)supportedProps.get("isCondition"); // NO I18N
		Long fieldId = (Long)supportedProps.get("fieldId"); // NO I18N
		ArrayList<Long> namingFormatFields = new ArrayList<Long>(Arrays.asList(2004L, 2504L, 2012L, 2512L));

		if(!isCondition)
		{
			if(((String)fieldValueJson.get("value")).equalsIgnoreCase("-1")) // NO I18N
			{
				fieldProp.put("value", "@" + URLDecoder.decode((String)fieldValueJson.get("name"))); // No I18N
			}
			else if(((String)fieldValueJson.get("value")).equalsIgnoreCase("-4")) // NO I18N
			{
				fieldProp.put("value", "{%templateFormat%}@" + URLDecoder.decode((String)fieldValueJson.get("name"))); // No I18N
			}
			else if(namingFormatFields.contains(fieldId))
			{
				String mail = "{"+ formatIdVsValue.get(Long.parseLong((String)fieldValueJson.get("value")))+"}";// No I18N
				if(!((String)fieldValueJson.get("name")).equals("")) // No I18N
				{
					mail+="@" + (String)fieldValueJson.get("name"); // NO I18N
				}
				fieldProp.put("value", mail); // No I18N
			}
			else
			{
				String mail = (String)fieldValueJson.get("value"); // No I18N
				if(!((String)fieldValueJson.get("name")).equals("")) // No I18N
				{
					mail+="@" + (String)fieldValueJson.get("name"); // NO I18N
				}
				fieldProp.put("value", mail); // No I18N
				// The regex matches two consecutive backslashes and the replacement is a single
				// one, so each doubled backslash collapses after decoding.
				fieldProp.put("value", URLDecoder.decode((String)fieldProp.get("value")).replaceAll("\\\\\\\\","\\\\") ); // No I18N 
			}
		}
		else
		{
			fieldProp.put("value",URLDecoder.decode( (String)fieldValueJson.get("value")).replaceAll("\\\\\\\\","\\\\") ); // No I18N 
		}

		return fieldProp;
	}

}
